package src;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.*;
import static src.MiniGamePlay.*;
import static src.World.goTo;

/**
 * Mini-games in the world: on map 0 each enabled kind-5 spot starts its game with fire; at the
 * end the world comes back with the script's won or lost message, and the mode's level in its
 * three bits of saveData[4] moves one step, within 0..4. The spots are reached by walking along
 * row 2 of map 0, so each method starts from wherever the other left the player.
 */
public class MiniGameWorldTest
{
    /** Spot tiles by mode (see the kind-5 triggers of map 0). */
    private static final int[][] SPOT = {null, {8, 2}, {10, 3}, {8, 4}, {10, 5}};

    @Test
    public void aWonGameBringsTheWonMessageAndStepsItsLevelUpToFour() throws Exception
    {
        toWorld();
        setLevel(1, 3);

        startOnSpot(1);
        playBeatGame(true);
        assertEquals("I won that game!", messageAfterTheGame());
        assertEquals(4, level(1));

        startOnSpot(1);
        playBeatGame(true);
        assertEquals("I won that game!", messageAfterTheGame());
        assertEquals("the level stays at its top", 4, level(1));
    }

    @Test
    public void aQuitGameBringsTheLostMessageAndStepsItsLevelDownToZero() throws Exception
    {
        toWorld();
        setLevel(3, 1);
        setLevel(2, 0);
        setLevel(4, 2);

        startOnSpot(3);
        assertTrue("level 1 starts the clock at 25 s, not 27", MiniGame.timeLeft >> 10 <= 25);
        quitAfterConfirming();
        assertEquals("I lost that one. Next time!", messageAfterTheGame());
        assertEquals(0, level(3));

        startOnSpot(2);
        quitAfterConfirming();
        assertEquals("I lost that one. Next time!", messageAfterTheGame());
        assertEquals("the level stays at its bottom", 0, level(2));

        startOnSpot(4);
        assertEquals("level 2 asks for 5 + 2 items", 7, MiniGame.goal);
        Phone.waitFor("the grid walk", () -> MiniGame.started);
        quitAfterConfirming();
        assertEquals("I lost that one. Next time!", messageAfterTheGame());
        assertEquals(1, level(4));
    }

    // ---- the world ----

    /** Starts a new game once per class and waits for play on map 0 (messages dismissed). */
    private static void toWorld() throws Exception
    {
        if (Phone.canvas == null) World.newGame();
        settle();
    }

    /** Closes messages and waits through fades (a day ends after three games) until play holds. */
    private static void settle() throws Exception
    {
        long[] since = {System.currentTimeMillis()};
        Phone.waitFor("play", () -> {
            if (MapScene.state == 18) Phone.key(Phone.SOFT_RIGHT);
            if (MapScene.state != 17 || MapScene.pendingState >= 0) since[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - since[0] > 1500;
        }, 60000);
    }

    private static int level(int mode)
    {
        return BrakCanvas.saveData[4] >> mode * 3 & 7;
    }

    private static void setLevel(int mode, int level)
    {
        BrakCanvas.saveData[4] = BrakCanvas.saveData[4] & ~(7 << mode * 3) | level << mode * 3;
    }
    /**
     * Walks along one tile axis (two arrows make each axis) to the middle of tile {@code to}, so
     * the collision probes keep off the neighbouring rows.
     */
    /** Walks to the mode's spot, presses fire there and waits for the game. */
    private static void startOnSpot(int mode) throws Exception
    {
        settle();
        // along row 3, clear of the object on (6,1)
        goTo(Actor.player.tileX, 3);
        goTo(SPOT[mode][0], 3);
        goTo(SPOT[mode][0], SPOT[mode][1]);
        Phone.waitFor("the spot's prompt", () -> MapScene.activeChoice == 3);
        Phone.key(Phone.FIRE);
        Phone.waitFor("mini-game " + mode, () -> MapScene.state == 4 && MiniGame.mode == mode);
        long frame = MapScene.instance.lastTickMillis;
        Phone.waitFor("the next frame", () -> MapScene.instance.lastTickMillis != frame);
        if (MiniGame.screenState == 4) Phone.key(Phone.SOFT_RIGHT); // skip the first instructions
        Phone.waitFor("play", () -> MiniGame.screenState == 0);
    }

    private static void quitAfterConfirming() throws Exception
    {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MiniGame.screenState == 1);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit
        Phone.waitFor("the confirmation", () -> MiniGame.screenState == 2);
        Phone.key(Phone.FIRE); // Yes
        Phone.waitFor("the result", () -> MiniGame.finished);
        assertFalse(MiniGame.won);
    }

    /** The first message the world shows once the game is over. */
    private static String messageAfterTheGame() throws Exception
    {
        Phone.waitFor("the world back", () -> MapScene.state == 17 || MapScene.state == 18, 20000);
        assertEquals(0, MapScene.currentMap);
        Phone.waitFor("the message", () -> MapScene.state == 18, 20000);
        Field f = MapScene.class.getDeclaredField("lines");
        f.setAccessible(true);
        return ((String[]) f.get(MapScene.instance))[0];
    }
}
