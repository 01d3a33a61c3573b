package src;

import java.lang.reflect.Field;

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

    static void set(String name, int value) throws Exception
    {
        Field f = MiniGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
