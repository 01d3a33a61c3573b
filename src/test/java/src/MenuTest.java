/*
 * Plays the main menu with keys on one canvas that startAtTheMenu fetches once for all tests.
 * Before each test onTheMainPage waits for state 32 with no pause and puts the node and cursor
 * back on the top page, so each test starts on the same page. Checks read MenuPage's currentNode
 * and cursor directly and check the screen through two helpers: shows, which renders a text in the
 * game's font and looks for the same white pattern on the screen, and rise, which measures how far
 * the Help or Credits text scrolls by lining up two screenshots. States used are 32 for the menu,
 * 65 for Help and 66 for Credits.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * The main menu played with keys: moving the cursor, opening pages and stepping back, Help and
 * Credits, the Exit question answered No, and pausing and resuming. Every test starts and ends on
 * the main page, so their order does not matter.
 */
public class MenuTest
{
    /**
     * TOP is a node number; the other names are cursor places on the main page, so TOP and PLAY
     * share 0 but mean different things.
     */
    static final int TOP = 0, PLAY = 0, MINI_GAMES = 1, HELP = 3, CREDITS = 4, EXIT = 5;

    static BrakCanvas canvas;

    @BeforeClass
    public static void startAtTheMenu() throws Exception
    {
        canvas = Phone.toMenu();
    }

    @Before
    public void onTheMainPage() throws Exception
    {
        // Waiting also for an unpaused canvas matters after the pause test, whose last key resumes
        // the menu.
        Phone.waitFor("the menu", () -> canvas.state == 32 && !canvas.paused);
        // only a failed test leaves the menu elsewhere
        canvas.menu.currentNode = TOP;
        canvas.menu.cursor = 0;
    }

    @Test
    public void arrowsAndTwoEightMoveTheCursorWithinThePageAndStopAtItsEnds() throws Exception
    {
        MenuPage menu = canvas.menu;
        Phone.key(Phone.UP);
        assertEquals("up stops at the first item", 0, menu.cursor);
        // DOWN and '8' both move down: five moves take the cursor from 0 to 5, the Exit item.
        Phone.keys('8', Phone.DOWN, '8', Phone.DOWN, Phone.DOWN);
        assertEquals(EXIT, menu.cursor);
        Phone.key(Phone.DOWN);
        assertEquals("down stops at the last item", EXIT, menu.cursor);
        // '2' and UP move up: two steps from 5 land on 3, the Help item.
        Phone.keys('2', Phone.UP);
        assertEquals(HELP, menu.cursor);

        // the same bounds on a shorter page: Play has New game and Back
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(1, menu.currentNode);
        Phone.keys(Phone.DOWN, Phone.DOWN, '8');
        assertEquals(1, menu.cursor);
        Phone.keys(Phone.UP, '2');
        assertEquals(0, menu.cursor);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(TOP, menu.currentNode);
    }

    @Test
    public void selectOpensAPageAndBackReturnsToTheItemItCameFrom() throws Exception
    {
        MenuPage menu = canvas.menu;
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // Item 1 opens node 2, the Mini-games page, with its cursor at the top.
        assertEquals(2, menu.currentNode);
        assertEquals(0, menu.cursor);
        Phone.waitFor("the mini-games page", () -> shows("Mini-games") && shows("Lane Race") && !shows("Main menu"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT);
        assertEquals(TOP, menu.currentNode);
        assertEquals("back puts the cursor on the item that opened the page", MINI_GAMES, menu.cursor);
        Phone.waitFor("the main page", () -> shows("Main menu") && shows("Credits"));

        // the left soft key and 5 select too; the page's Back item steps back like the soft key
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, menu.currentNode);
        // Four DOWNs reach the fifth item of the Mini-games page, its Back, which '5' selects.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        assertEquals(TOP, menu.currentNode);
        assertEquals(MINI_GAMES, menu.cursor);

        Phone.keys(Phone.UP, '5');
        assertEquals(1, menu.currentNode);
        // Without a save the Play page offers New game and no Continue.
        Phone.waitFor("the play page", () -> shows("New game") && !shows("Continue"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(TOP, menu.currentNode);
        assertEquals(PLAY, menu.cursor);
    }

    @Test
    public void exitAsksAndNoReturnsToTheMainPage() throws Exception
    {
        MenuPage menu = canvas.menu;
        for (int i = 0; i < EXIT; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Exit opens node 5, the question; DOWN then FIRE answers No, which returns with the
        // cursor at 0, whereas Back on the question returns it to Exit.
        assertEquals(5, menu.currentNode);
        Phone.waitFor("the question", () -> shows("Quit?") && shows("Yes") && shows("No"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(TOP, menu.currentNode);
        assertEquals(0, menu.cursor);
        assertFalse(canvas.quitting);
        Phone.waitFor("the main page", () -> shows("Main menu"));

        // Back on the question returns to Exit; Back on the main page asks the question
        for (int i = 0; i < EXIT; i++) Phone.key(Phone.DOWN);
        Phone.keys(Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(TOP, menu.currentNode);
        assertEquals(EXIT, menu.cursor);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(5, menu.currentNode);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(TOP, menu.currentNode);
        // The MIDlet is still the current one, so No and Back on the question did not end it.
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpScrollsUpByItselfStopsOnTheLeftSoftKeyAndGivesBackTheMenuAtItsEnd() throws Exception
    {
        for (int i = 0; i < HELP; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(65, canvas.state);
        Phone.waitFor("the help text", () -> shows("Walk") && shows("Pause") && shows("Back"));
        // The text must climb within 800 ms with no key held.
        assertTrue("the text rises by itself", rise(800) > 0);

        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the stopped label", () -> shows("Continue"));
        assertEquals("the text stands still", 0, rise(800));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the running label", () -> shows("Pause"));
        assertTrue("the text rises again", rise(800) > 0);

        // Left alone, Help returns to the menu by itself, so up to a minute is allowed for it to
        // run to its end.
        Phone.waitFor("the end of the help", () -> canvas.state == 32, 60000);
        assertEquals(TOP, canvas.menu.currentNode);
        assertEquals(HELP, canvas.menu.cursor);
        Phone.waitFor("the main page", () -> shows("Main menu"));
    }

    @Test
    public void creditsRiseFasterWithDownOrFireHeldAndTheRightSoftKeySkipsToTheMenu() throws Exception
    {
        for (int i = 0; i < CREDITS; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(66, canvas.state);
        Phone.waitFor("the credits", () -> shows("The Brak Show"));
        // Each reading covers 400 ms; with DOWN or FIRE held the text must cover more than twice
        // the distance it covers alone.
        int alone = rise(400);
        Phone.press(Phone.DOWN);
        int down = rise(400);
        Phone.release(Phone.DOWN);
        Phone.press(Phone.FIRE);
        int fire = rise(400);
        Phone.release(Phone.FIRE);
        assertTrue("down held: " + down + " px against " + alone, down > 2 * alone);
        assertTrue("fire held: " + fire + " px against " + alone, fire > 2 * alone);
        assertEquals(66, canvas.state);

        Phone.key(Phone.SOFT_RIGHT);
        // well before the credits could end by themselves
        Phone.waitFor("the menu", () -> canvas.state == 32, 5000);
        assertEquals(TOP, canvas.menu.currentNode);
        assertEquals(CREDITS, canvas.menu.cursor);
    }

    @Test
    public void hiddenOrPausedByThePhoneItShowsThePauseTextAndAKeyResumesWhereItWas() throws Exception
    {
        // DOWN and FIRE open the Mini-games page and two DOWNs put its cursor on item 2, which
        // must be unchanged after resuming.
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);   // mini-games page, third item
        Display display = Display.getDisplay(Phone.midlet);

        // Putting a Form in place of the canvas hides it, as an incoming call would.
        display.setCurrent(new Form("Incoming call"));
        Phone.waitFor("the pause", () -> canvas.paused);
        assertFalse("the music stops", BrakCanvas.isSoundPlaying(1));
        display.setCurrent(canvas);
        Phone.waitFor("the pause text", () -> shows("Press a key") && !shows("Mini-games"));
        // Half a second after being shown again the canvas must still be paused, waiting for a
        // key.
        Thread.sleep(500);
        assertTrue("it stays paused while shown again", canvas.paused);
        // The key that resumes is used up by the resume: the cursor stays at 2.
        Phone.key(Phone.DOWN);
        assertFalse(canvas.paused);
        assertEquals(32, canvas.state);
        assertEquals(2, canvas.menu.currentNode);
        assertEquals("the resuming key does nothing else", 2, canvas.menu.cursor);
        Phone.waitFor("the page again", () -> shows("Mini-games") && !shows("Press a key"));
        Phone.waitFor("the music again", () -> BrakCanvas.isSoundPlaying(1));

        // the phone pauses the MIDlet (as when its window is minimised) and starts it again
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(canvas.paused);
        assertFalse(BrakCanvas.isSoundPlaying(1));
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor("the pause text", () -> shows("Press a key") && !shows("Mini-games"));
        // Here the right soft key only resumes; the second one is what steps back to the top page.
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(canvas.paused);
        assertEquals(2, canvas.menu.currentNode);
        Phone.waitFor("the page again", () -> shows("Mini-games"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(TOP, canvas.menu.currentNode);
    }

    /** How many pixels the text in the Help/Credits box rises in about the given time. */
    private static int rise(long millis) throws Exception
    {
        // Takes a screenshot, waits, and takes another.
        int[] before = Phone.screen();
        Thread.sleep(millis);
        int[] after = Phone.screen();
        int w = BrakCanvas.screenWidth;
        // The compared area leaves a sixteenth of the width at each side, the top quarter of the
        // screen and bottomY at the foot; on a 176-pixel-wide screen x runs from 11 to 164.
        int x0 = w >> 4, x1 = w - x0, y0 = BrakCanvas.screenHeight >> 2, y1 = BrakCanvas.screenHeight - canvas.bottomY;
        int best = -1, bestMiss = Integer.MAX_VALUE;
        // Tries each upward shift d, stopping 30 rows short of the area's height so every
        // comparison keeps at least 30 rows; row y of the later shot is matched against row y + d
        // of the earlier one.
        for (int d = 0; d < y1 - y0 - 30; d++)
        {
            int miss = 0, ink = 0;
            for (int y = y0; y + d < y1; y++)
                for (int x = x0; x < x1; x++)
                {
                    // A pixel counts as ink when it is pure white; a place where only one of the
                    // two shots has ink is a miss.
                    boolean a = after[y * w + x] == 0xffffff, b = before[(y + d) * w + x] == 0xffffff;
                    if (a || b) ink++;
                    if (a != b) miss++;
                }
            // the share of ink that does not line up, in thousandths
            int share = ink == 0 ? 1000 : miss * 1000 / ink;
            // The smallest share of misses wins, so d is the shift that best lines the two shots
            // up; with an area of 30 rows or fewer no shift is tried and -1 is returned.
            if (share < bestMiss) { bestMiss = share; best = d; }
        }
        return best;
    }

    /** Whether the text is on the screen, drawn in the game's font (white ink). */
    static boolean shows(String text)
    {
        // Renders the text white on black into an image of exactly its width and the font height.
        int w = BrakCanvas.measureText(text), h = BrakCanvas.fontHeight;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        BrakCanvas.drawText(g, text, 0, 0, 0);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // the ink's bounding box, so that nearby lines do not count
        int top = h, bottom = -1;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xffffff) == 0xffffff) { top = Math.min(top, i / w); bottom = Math.max(bottom, i / w); }
        int[] screen = Phone.screen();
        int sw = BrakCanvas.screenWidth, sh = BrakCanvas.screenHeight;
        // Slides the pattern over every place where it fits on the screen; a place matches only
        // when every compared pixel is white in both or non-white in both.
        for (int y = 0; y + bottom < sh; y++)
            for (int x = 0; x + w <= sw; x++)
            {
                boolean same = true;
                for (int j = top; j <= bottom && same; j++)
                    for (int i = 0; i < w && same; i++)
                        same = ((rgb[j * w + i] & 0xffffff) == 0xffffff) == (screen[(y + j) * sw + x + i] == 0xffffff);
                if (same) return true;
            }
        return false;
    }
}
