package src;

import java.lang.reflect.Field;

import static org.junit.Assert.fail;

/** Starting mini-games from the menu, and reading MiniGame's private board to play as the screen shows it. */
final class MiniGamePlay
{
    /** Starts a mode from the Mini-games page, opening the page first if needed; waits for its first frame. */
    static void startFromPage(int mode) throws Exception
    {
        if (Phone.canvas == null) Phone.toMenu();
        BrakCanvas c = Phone.canvas;
        if (c.menu.currentNode != 2)
        {
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("the Mini-games page", () -> c.state == 32 && c.menu.currentNode == 2);
        for (int i = 1; i < mode; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("mini-game " + mode, () -> c.state == 16 && MapScene.state == 4 && MiniGame.mode == mode, 30000);
        // the frame that entered the game has set it up once the next frame runs
        long frame = MapScene.instance.lastTickMillis;
        Phone.waitFor("the next frame", () -> MapScene.instance.lastTickMillis != frame);
    }

    static Object get(String name) throws Exception
    {
        Field f = MiniGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Mode 1: presses each note's digit while it is in the light lane, or lets every note by. */
    static void playBeatGame(boolean hit) throws Exception
    {
        int laneX = (Integer) get("laneX"), laneWidth = (Integer) get("laneWidth");
        long start = System.currentTimeMillis();
        while (!MiniGame.finished)
        {
            if (System.currentTimeMillis() - start > 150000) fail("the game did not end");
            byte[] notes = ((byte[][]) get("trackGrid"))[0];
            int scroll = (Integer) get("scrollPos") >> 10;
            for (int col = 0; hit && col < notes.length; col++)
            {
                int x = scroll + col * 36, c = col;
                if (notes[col] < 10 && notes[col] != 5 && x > laneX + 4 && x < laneX + laneWidth)
                {
                    int key = '0' + notes[col];
                    Phone.display().keyPressed(key);
                    Phone.waitFor("the note to be hit", () -> notes[c] >= 10 || MiniGame.finished, 3000);
                    Phone.display().keyReleased(key);
                }
            }
            Thread.sleep(10);
        }
    }

    static void set(String name, int value) throws Exception
    {
        Field f = MiniGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
