package src;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;
import static src.MiniGamePlay.*;

/**
 * The mini-game pause menu and the rules of the four games, played from the Mini-games
 * page with keys. Where a rule needs a known board, the board is laid out while the game is
 * paused (the game does not move then) and played on after Resume. Every method starts its game
 * from the page and returns there.
 */
public class MiniGameRulesTest
{
    @Test
    public void pauseMenuResumesSwitchesSoundShowsHelpAndQuitsOnlyAfterYes() throws Exception
    {
        start(1);
        Phone.waitFor("the music", () -> BrakCanvas.isSoundPlaying(1));

        pause();
        assertEquals(Arrays.asList("Continue", "Sound on", "Help", "Quit"), labels());
        int scroll = (Integer) get("scrollPos");
        Thread.sleep(300);
        assertEquals("the notes stand still", scroll, (int) (Integer) get("scrollPos"));
        Phone.key(Phone.FIRE); // Continue
        Phone.waitFor("play", () -> MiniGame.screenState == 0);
        Phone.waitFor("the notes to move", () -> (Integer) get("scrollPos") < scroll);

        pause();
        Phone.keys(Phone.DOWN, Phone.FIRE); // Sound on -> off
        Phone.waitFor("Sound off", () -> labels().get(1).equals("Sound off"));
        assertEquals(0, BrakCanvas.settings[0]);
        assertFalse("the music stops", BrakCanvas.isSoundPlaying(1));
        Phone.key(Phone.FIRE); // Sound off -> on
        Phone.waitFor("Sound on", () -> labels().get(1).equals("Sound on"));
        assertEquals(1, BrakCanvas.settings[0]);
        Phone.waitFor("the music again", () -> BrakCanvas.isSoundPlaying(1));

        Phone.keys(Phone.DOWN, Phone.FIRE); // Help
        Phone.waitFor("the help page", () -> MiniGame.screenState == 3);
        String help = BrakCanvas.getString(66);
        Phone.waitFor("the help text", () -> BrakCanvas.lastText == help && Phone.count(0xffffff, 30, 60, 116, 120) > 40);
        Phone.key(Phone.SOFT_RIGHT); // Back
        Phone.waitFor("the pause menu", () -> MiniGame.screenState == 1);

        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit
        Phone.waitFor("the confirmation", () -> MiniGame.screenState == 2);
        assertEquals(Arrays.asList("Yes", "No"), labels());
        Phone.keys(Phone.DOWN, Phone.FIRE); // No
        Phone.waitFor("the pause menu", () -> MiniGame.screenState == 1);
        assertFalse(MiniGame.finished);
        Phone.key(Phone.SOFT_RIGHT); // Back resumes too
        Phone.waitFor("play", () -> MiniGame.screenState == 0);

        quit();
    }

    @Test
    public void beatGameScoresTheRightDigitAndTakesALifeForAWrongOneOrNone() throws Exception
    {
        start(1);
        int note = nextNote();
        hold('0' + note(note), () -> note(note) >= 10);
        assertEquals(1, MiniGame.score);
        assertEquals(3, MiniGame.lives);
        Phone.waitFor("the note turned green", () -> Phone.count(0x00FF00, 0, 190, 176, 30) > 10);

        int wrong = nextNote();
        int digit = note(wrong) % 8 + 1; // another digit, not 5 (5 is fire)
        if (digit == 5) digit = 6;
        hold('0' + digit, () -> note(wrong) >= 10);
        assertEquals(2, MiniGame.lives);
        assertEquals("missed", 20, note(wrong) / 10 * 10);
        Phone.waitFor("the note turned red", () -> Phone.count(0xFF0000, 0, 190, 176, 30) > 10);

        int passed = nextNote();
        Phone.waitFor("the note let by", () -> note(passed) >= 20);
        assertEquals(1, MiniGame.lives);
        assertEquals(1, MiniGame.score);

        Phone.waitFor("the last life lost", () -> MiniGame.finished);
        assertEquals(0, MiniGame.lives);
        assertFalse(MiniGame.won);
        Phone.waitFor("the music to stop", () -> !BrakCanvas.isSoundPlaying(1));
        quit();
    }

    @Test
    public void laneRaceCountsEachItemOnceAndLosesOnTheEndMarkerOrShortOfTheGoal() throws Exception
    {
        start(2);
        int lane = (Integer) get("phaseTimer");
        // the next columns, two apart: +1 in the player's lane, then +3 one lane down with a -1
        // left in the player's lane, then -1 and the end marker one lane down
        int col = pauseAndClearTrack();
        byte[][] track = (byte[][]) get("trackGrid");
        int down = lane + 1;
        track[lane][col] = 2;
        track[lane][col + 2] = 3;
        track[down][col + 2] = 4;
        track[down][col + 4] = 3;
        track[down][col + 6] = 6;
        Phone.key(Phone.SOFT_RIGHT); // resume

        Phone.waitFor("+1", () -> MiniGame.score == 1);
        Phone.key(Phone.DOWN);
        Phone.waitFor("the lane below", () -> (Integer) get("phaseTimer") == down && (Boolean) get("trackStopped"));
        Phone.waitFor("+3", () -> MiniGame.score == 4);
        assertEquals("the item left behind stays", 3, track[lane][col + 2]);
        assertEquals("a taken item is used up", 7, track[down][col + 2]);
        Phone.waitFor("-1", () -> MiniGame.score == 3);
        Phone.waitFor("the end marker", () -> MiniGame.finished);
        assertFalse(MiniGame.won);
        assertEquals(3, MiniGame.score);

        // Retry, and let an empty track run out: short of the goal is a loss
        Phone.waitFor("the result menu", () -> MiniGame.screenState == 1, 20000);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a new game", () -> MiniGame.screenState == 0 && !MiniGame.finished);
        pauseAndClearTrack();
        set("scrollPos", -36 * 38 << 10); // only the last two columns left
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the end of the track", () -> MiniGame.finished);
        assertFalse(MiniGame.won);
        assertEquals(0, MiniGame.score);
        quit();
    }

    @Test
    public void holesScoreAGoodItemOnceTakeAPointForABadOneAndEndWithTheClock() throws Exception
    {
        start(3);
        pause();
        set("pulseTimer", 1 << 30); // no new items
        byte[][] cells = (byte[][]) get("cells");
        int[][] cellY = (int[][]) get("cellY"), cool = (int[][]) get("cellCool");
        int[] rowBase = (int[]) get("rowBase");
        byte[][] states = (byte[][]) get("cellStates");
        for (byte[] c : cells) Arrays.fill(c, (byte) -1);
        // hole 1 (top left) holds a good item, hole 3 (top right) a bad one, both up
        cells[0][0] = 1;
        cells[2][0] = 2;
        for (int col : new int[] {0, 2})
        {
            states[col][0] = 2;
            cellY[col][0] = rowBase[0];
            cool[col][0] = 1 << 30;
        }
        Phone.key(Phone.SOFT_RIGHT); // resume

        Phone.key('5'); // an empty hole
        assertEquals(0, MiniGame.score);
        Phone.display().keyPressed('1');
        Phone.waitFor("the hit", () -> MiniGame.score == 1);
        // the ring on hole 1: the hit colour, then the held-key colour
        Phone.waitFor("the ring", () -> Phone.count(0xFFDE42, 0, 20, 70, 50) + Phone.count(0x0CA2D3, 0, 20, 70, 50) > 20);
        Phone.display().keyReleased('1');
        Thread.sleep(500);
        Phone.key('1');
        Thread.sleep(300);
        assertEquals("an item scores once", 1, MiniGame.score);
        Phone.key('3');
        Phone.waitFor("the penalty", () -> MiniGame.score == 0);
        Thread.sleep(500);
        assertEquals(0, MiniGame.score);
        assertTrue(MiniGame.timeLeft > 0);
        assertFalse(MiniGame.finished);

        pause();
        MiniGame.timeLeft = 1500;
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the clock to run out", () -> MiniGame.finished);
        assertEquals(0, MiniGame.timeLeft);
        assertFalse("short of the goal", MiniGame.won);
        quit();
    }

    @Test
    public void gridWalkMovesInsideTheGridPicksItemsAndLosesItsLivesOnHazards() throws Exception
    {
        start(4);
        Phone.waitFor("the player on the grid", () -> MiniGame.started);
        pause();
        set("phaseTimer", 1 << 30);   // no line warnings
        set("lastHitLane", 1 << 30);  // no new items
        byte[][] cells = (byte[][]) get("cells");
        for (byte[] c : cells) Arrays.fill(c, (byte) 0);
        int[][] expiry = (int[][]) get("cellCool");
        cells[1][2] = 1; // an item one column on from the middle
        expiry[1][2] = 4000; // its expiry, as a spawned item has
        cells[2][2] = 2; // a hazard one row on from it
        Phone.key(Phone.SOFT_RIGHT); // resume
        assertCell(2, 2);
        int[] before = playerOnScreen();

        step('7', 2, 3);
        // one column on is one tile on: 18 px left and 9 px down on the screen
        int[] after = playerOnScreen();
        assertEquals(-18, after[0] - before[0], 2);
        assertEquals(9, after[1] - before[1], 2);
        assertEquals("the item is picked", 1, MiniGame.score);
        assertEquals(0, cells[1][2]);
        Phone.key('7');
        Thread.sleep(500);
        assertCell(2, 3); // against the edge: no move
        step(Phone.UP, 1, 2); // an arrow moves both ways at once
        pause();
        cells[1][2] = 2; // a hazard line now runs where the item was picked
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the item's expiry to pass", () -> expiry[1][2] <= 0);
        Thread.sleep(300);
        pause();
        assertEquals("the picked item's old expiry leaves the hazard", 2, cells[1][2]);
        cells[1][2] = 0;
        Phone.key(Phone.SOFT_RIGHT);
        step('9', 2, 2);
        step('7', 2, 3);
        assertEquals(3, MiniGame.lives);

        step('9', 3, 3);
        Phone.waitFor("a life lost", () -> MiniGame.lives == 2);
        Thread.sleep(1000);
        assertEquals("two seconds of grace", 2, MiniGame.lives);
        Phone.waitFor("the last life lost", () -> MiniGame.finished, 20000);
        assertEquals(0, MiniGame.lives);
        assertFalse(MiniGame.won);
        quit();
    }

    // ---- helpers ----
    /** Starts a mode from the Mini-games page and skips its instructions. */
    private static void start(int mode) throws Exception
    {
        startFromPage(mode);
        if (MiniGame.screenState == 4) Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("play", () -> MiniGame.screenState == 0);
    }

    /** Quits to the Mini-games page from play or from the result menu. */
    private static void quit() throws Exception
    {
        if (MiniGame.finished) Phone.waitFor("the result menu", () -> MiniGame.screenState == 1, 20000);
        else pause();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // Quit, Yes
        BrakCanvas c = Phone.canvas;
        Phone.waitFor("the Mini-games page", () -> c.state == 32 && c.menu != null && c.menu.currentNode == 2);
    }

    private static void pause() throws Exception
    {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MiniGame.screenState == 1);
    }

    private static java.util.List<String> labels() throws Exception
    {
        int[] items = (int[]) get("menuItems");
        int count = (Integer) get("menuCount");
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = BrakCanvas.getString(items[i]);
        return Arrays.asList(out);
    }

    private static void hold(int code, Phone.Check until) throws Exception
    {
        Phone.display().keyPressed(code);
        try
        {
            Phone.waitFor("the key to count", until, 3000);
        }
        finally
        {
            Phone.display().keyReleased(code);
        }
    }

    // mode 1

    private static byte note(int col) throws Exception
    {
        return ((byte[][]) get("trackGrid"))[0][col];
    }

    /** Waits for the next open, judged note (not a 5) to come into the light lane; returns its column. */
    private static int nextNote() throws Exception
    {
        int laneX = (Integer) get("laneX"), laneWidth = (Integer) get("laneWidth");
        int[] found = {-1};
        Phone.waitFor("a note in the lane", () -> {
            byte[] notes = ((byte[][]) get("trackGrid"))[0];
            int scroll = (Integer) get("scrollPos") >> 10;
            for (int col = 0; col < notes.length; col++)
            {
                int x = scroll + col * 36;
                if (notes[col] < 10 && notes[col] != 5 && x > laneX + 4 && x < laneX + laneWidth) found[0] = col;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    // mode 2

    /** Pauses and empties the track; returns the first column still well right of the player. */
    private static int pauseAndClearTrack() throws Exception
    {
        pause();
        byte[][] track = (byte[][]) get("trackGrid");
        for (byte[] lane : track) Arrays.fill(lane, (byte) -1);
        int scroll = (Integer) get("scrollPos") >> 10;
        int col = 0;
        while (scroll + col * 36 < 100) col++;
        return col;
    }

    // mode 4

    private static void assertCell(int row, int col) throws Exception
    {
        assertEquals("row", row, (int) (Integer) get("cursorRow"));
        assertEquals("column", col, (int) (Integer) get("cursorCol"));
    }

    /** The middle of Brak's standing body (its fill colour) below the head-up display. */
    private static int[] playerOnScreen() throws Exception
    {
        long[] sum = new long[3];
        Phone.waitFor("Brak drawn on the grid", () -> {
            int[] rgb = Phone.screen();
            Arrays.fill(sum, 0);
            for (int i = 40 * 176; i < rgb.length; i++)
                if (rgb[i] == 0xE08020) { sum[0] += i % 176; sum[1] += i / 176; sum[2]++; }
            return sum[2] > 200;
        });
        return new int[] {(int) (sum[0] / sum[2]), (int) (sum[1] / sum[2])};
    }

    /** Presses a key and waits for the player to walk to the cell and stand there. */
    private static void step(int key, int row, int col) throws Exception
    {
        Phone.waitFor("the player to stand", () -> Actor.player.arrived);
        // held until the walk starts (a digit held on would walk on from the next cell)
        hold(key, () -> !Actor.player.arrived);
        Phone.waitFor("the step to " + row + "," + col, () -> Actor.player.arrived
                && (Integer) get("cursorRow") == row && (Integer) get("cursorCol") == col);
    }
}
