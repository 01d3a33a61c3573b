package src;

import org.junit.Test;

import static org.junit.Assert.*;
import static src.MiniGamePlay.*;

/**
 * Mini-games from the menu: each game is started from the Mini-games page, shows its
 * instructions on its first play, is played with its own keys to a result, is played again with
 * Retry (straight in) and left with Quit back to the Mini-games page. Each method plays only its
 * own mode, so each sees that mode's first play whatever the order.
 */
public class MiniGameMenuTest
{
    private static final int GROUND = 0x3C7A3C, RING = 0xFEC42C;

    @Test
    public void beatGameIsPlayedWithTheDigitsToAWinThenRetriedToALossAndQuit() throws Exception
    {
        startFromPage(1);
        assertInstructionsThenPlay(1);
        assertTrue("the room is drawn", Phone.count(GROUND, 0, 0, 176, 150) > 500);
        assertTrue("the note bar is drawn", Phone.count(0x3AB0DE, 0, 200, 176, 20) > 300);

        playBeatGame(true);
        assertResult(true);
        assertEquals(3, MiniGame.lives);
        assertTrue(MiniGame.score > 0);
        assertResultMenu();

        retry();
        playBeatGame(false); // three notes let by cost the three lives
        assertEquals(0, MiniGame.lives);
        assertResult(false);
        assertResultMenu();
        quitToThePage();
    }

    @Test
    public void laneRaceIsSteeredWithUpAndDownToAWinThenRetriedAndQuit() throws Exception
    {
        startFromPage(2);
        assertInstructionsThenPlay(2);
        assertTrue("the room is drawn", Phone.count(GROUND, 0, 0, 176, 100) > 300);

        int lanesVisited = playLaneRace();
        assertTrue("the player changed lanes", lanesVisited > 1);
        assertTrue(MiniGame.score >= MiniGame.goal);
        assertResult(true);
        assertResultMenu();

        retry();
        assertEquals(0, MiniGame.score);
        int scroll = (Integer) get("scrollPos");
        Phone.waitFor("the new track to move", () -> (Integer) get("scrollPos") < scroll);
        quitFromThePause();
    }

    @Test
    public void holesAreHitWithTheDigitsToAWinThenRetriedAndQuit() throws Exception
    {
        startFromPage(3);
        assertInstructionsThenPlay(3);
        assertTrue("the field is drawn", Phone.count(0x32CCFE, 0, 0, 176, 200) > 10000);

        playHoles();
        assertTrue(MiniGame.score >= MiniGame.goal);
        assertEquals(0, MiniGame.timeLeft);
        assertResult(true);
        assertResultMenu();

        retry();
        assertEquals(0, MiniGame.score);
        int time = MiniGame.timeLeft;
        Phone.waitFor("the clock to run again", () -> MiniGame.timeLeft < time);
        quitFromThePause();
    }

    @Test
    public void gridIsWalkedWithTheDigitsToAWinThenRetriedAndQuit() throws Exception
    {
        startFromPage(4);
        assertInstructionsThenPlay(4);
        Phone.waitFor("the grid drawn", () -> Phone.count(0xE0E000, 0, 0, 176, 220) > 20);
        assertTrue("the room is drawn", Phone.count(GROUND, 0, 0, 176, 220) > 500);

        playGrid();
        assertEquals(MiniGame.goal, MiniGame.score);
        assertTrue(MiniGame.lives > 0);
        assertResult(true);
        assertResultMenu();

        retry();
        assertEquals(0, MiniGame.score);
        assertEquals(3, MiniGame.lives);
        quitFromThePause();
    }

    // ---- the page, the result and its menu ----
    private static void assertInstructionsThenPlay(int mode) throws Exception
    {
        assertEquals("first play opens the instructions", 4, MiniGame.screenState);
        String text = BrakCanvas.getString(66 + mode - 1);
        Phone.waitFor("the instructions text to scroll in", () -> BrakCanvas.lastText == text
                && Phone.count(0xffffff, 30, 60, 116, 120) > 40);
        Phone.key(Phone.SOFT_RIGHT); // Skip
        Phone.waitFor("play", () -> MiniGame.screenState == 0);
    }

    private static void assertResult(boolean won) throws Exception
    {
        assertTrue(MiniGame.finished);
        assertEquals(won, MiniGame.won);
        // the result box, ringed, with its text, in the middle of the screen
        Phone.waitFor("the result box", () -> Phone.count(RING, 30, 80, 116, 50) > 100 && Phone.count(0xffffff, 40, 90, 96, 30) > 30);
    }

    /** In a game from the menu the result gives way to a menu headed by Retry. */
    private static void assertResultMenu() throws Exception
    {
        Phone.waitFor("the result menu", () -> MiniGame.screenState == 1, 20000);
        assertEquals("Retry", label(0));
        assertEquals("Quit", label(3));
    }

    private static void retry() throws Exception
    {
        Phone.key(Phone.FIRE);
        Phone.waitFor("a new game", () -> MiniGame.screenState == 0 && !MiniGame.finished);
        assertEquals("no instructions on a later play", 0, MiniGame.screenState);
    }

    private static void quitFromThePause() throws Exception
    {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MiniGame.screenState == 1);
        quitToThePage();
    }

    /** Quit, then Yes on the confirmation, from a mini-game menu whose cursor is on its first entry. */
    private static void quitToThePage() throws Exception
    {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("Quit", label(3));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the confirmation", () -> MiniGame.screenState == 2);
        assertEquals("Yes", label(0));
        Phone.key(Phone.FIRE);
        BrakCanvas c = Phone.canvas;
        Phone.waitFor("the Mini-games page", () -> c.state == 32 && c.menu != null && c.menu.currentNode == 2);
    }

    private static String label(int i) throws Exception
    {
        return BrakCanvas.getString(((int[]) get("menuItems"))[i]);
    }

    /** Fails once a game has run far longer than its track or clock allows. */
    private static void checkTime(long start) throws Exception
    {
        if (System.currentTimeMillis() - start > 150000) fail("the game did not end");
    }

    private static void hold(int code, long millis) throws Exception
    {
        Phone.display().keyPressed(code);
        Thread.sleep(millis);
        Phone.display().keyReleased(code);
    }

    // ---- players: they read the board as the screen shows it and answer with keys ----
    private static int worth(byte item)
    {
        switch (item)
        {
            case 2: return 1;
            case 4: return 3;
            case 3: return -1;
            case 5: return -4;
            case 6: return -100;
            default: return 0;
        }
    }

    /** Mode 2: moves to the best lane of the next column; returns how many lanes it used. */
    private static int playLaneRace() throws Exception
    {
        int visited = 1;
        long start = System.currentTimeMillis();
        while (!MiniGame.finished)
        {
            checkTime(start);
            byte[][] track = (byte[][]) get("trackGrid");
            int scroll = (Integer) get("scrollPos") >> 10;
            int lane = (Integer) get("phaseTimer");
            int col = (Integer) get("lastHitLane") + 1;
            // the player's box spans x 29..45: the next column that is neither hit, past it nor
            // empty, so that a move across two lanes starts while that column is still far
            while (col < track[0].length && (scroll + col * 36 < 28 || track[0][col] == -1 && track[1][col] == -1 && track[2][col] == -1)) col++;
            if (col < track[0].length && (Boolean) get("trackStopped"))
            {
                int best = lane;
                for (int l = 0; l < 3; l++)
                    if (worth(track[l][col]) > worth(track[best][col])) best = l;
                if (best != lane)
                {
                    hold(best < lane ? Phone.UP : Phone.DOWN, 60);
                    visited |= 1 << best;
                    Phone.waitFor("the lane change", () -> (Boolean) get("trackStopped") || MiniGame.finished, 3000);
                }
            }
            Thread.sleep(10);
        }
        return Integer.bitCount(visited);
    }

    /** Mode 3: hits every good item (digit 1-9 as the holes are laid out), never a bad one. */
    private static void playHoles() throws Exception
    {
        long start = System.currentTimeMillis();
        while (!MiniGame.finished)
        {
            checkTime(start);
            byte[][] cells = (byte[][]) get("cells");
            boolean[][] lit = (boolean[][]) get("cellLit");
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 3; row++)
                    if (cells != null && cells[col][row] == 1 && !lit[col][row])
                        hold('1' + row * 3 + col, 80);
            Thread.sleep(20);
        }
    }

    /** Mode 4: walks one cell at a time (1/9 along rows, 3/7 along columns) to the item, off the lines. */
    private static void playGrid() throws Exception
    {
        Phone.waitFor("the player on the grid", () -> MiniGame.started);
        long start = System.currentTimeMillis();
        while (!MiniGame.finished)
        {
            checkTime(start);
            Thread.sleep(20);
            if (!Actor.player.arrived) continue;
            byte[][] cells = (byte[][]) get("cells");
            int r = (Integer) get("cursorRow") - 1, c = (Integer) get("cursorCol") - 1;
            int tr = -1, tc = -1;
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    if (cells[i][j] == 1) { tr = i; tc = j; }
            int[][] steps = {{-1, 0, '1'}, {1, 0, '9'}, {0, -1, '3'}, {0, 1, '7'}};
            int bestKey = 0, bestScore = unsafe(r, c) ? 10 : (tr < 0 ? 0 : Math.abs(tr - r) + Math.abs(tc - c));
            for (int[] s : steps)
            {
                int nr = r + s[0], nc = c + s[1];
                if (nr < 0 || nr > 2 || nc < 0 || nc > 2 || unsafe(nr, nc)) continue;
                int d = tr < 0 ? 1 : Math.abs(tr - nr) + Math.abs(tc - nc);
                if (d < bestScore) { bestScore = d; bestKey = s[2]; }
            }
            if (bestKey != 0)
            {
                // held until the walk starts, so a slow frame cannot miss it
                Phone.display().keyPressed(bestKey);
                long pressed = System.currentTimeMillis();
                while (Actor.player.arrived && !MiniGame.finished && System.currentTimeMillis() - pressed < 1000) Thread.sleep(10);
                Phone.display().keyReleased(bestKey);
            }
        }
    }

    /** A cell is unsafe when it is a hazard or its row or column line is about to become one. */
    private static boolean unsafe(int r, int c) throws Exception
    {
        byte[][] cells = (byte[][]) get("cells");
        int[] warn = (int[]) get("warnTimers"), hazard = (int[]) get("hazardTimers");
        boolean[] active = (boolean[]) get("lineActive");
        return cells[r][c] >= 2
                || active[r] && (hazard[r] > 0 || warn[r] < 1600)
                || active[3 + c] && (hazard[3 + c] > 0 || warn[3 + c] < 1600);
    }
}
