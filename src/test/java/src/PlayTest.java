package src;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The Play page with and without a saved game. Each test sets the saved-game flag in the stored
 * config (as the game does when it saves) and starts the MIDlet again, so its menu is built from it.
 */
public class PlayTest
{
    static BrakCanvas canvas;

    private static void menuWithSavedGame(boolean saved) throws Exception
    {
        if (canvas == null) Phone.toMenu();
        BrakCanvas.settings[6] = saved ? 1 : 0;
        BrakCanvas.saveConfig(false);
        canvas = Phone.restart();
        Phone.waitFor("the menu", () -> canvas.state == 32 && canvas.menu != null);
        Phone.key(Phone.FIRE);
        assertEquals("Play", 1, canvas.menu.currentNode);
        Phone.waitFor("the play page", () -> MenuTest.shows("New game"));
    }

    @Test
    public void withoutASavedGameNewGameStartsAtOnce() throws Exception
    {
        menuWithSavedGame(false);
        assertFalse(MenuTest.shows("Continue"));
        Phone.key(Phone.FIRE);
        assertEquals(128, canvas.state);
        Phone.waitFor("the loading screen", () -> MenuTest.shows("Loading..."));
        Phone.waitFor("the game", () -> canvas.state == 16);
    }

    @Test
    public void withASavedGameNewGameAsksFirstAndContinueLoadsIt() throws Exception
    {
        menuWithSavedGame(true);
        Phone.waitFor("Continue", () -> MenuTest.shows("Continue"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(7, canvas.menu.currentNode);
        assertEquals(0, canvas.menu.cursor);
        Phone.waitFor("the question", () -> MenuTest.shows("Start over?"));

        // No and Back both return to the Play page with the cursor on New game
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, canvas.menu.currentNode);
        assertEquals(1, canvas.menu.cursor);
        Phone.keys(Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(1, canvas.menu.currentNode);
        assertEquals(1, canvas.menu.cursor);
        assertEquals(32, canvas.state);
        assertEquals(1, BrakCanvas.settings[6]);

        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(128, canvas.state);
        assertEquals("the saved game is loaded", 2, MapScene.pendingLoad);
        Phone.waitFor("the game", () -> canvas.state == 16);
    }

    @Test
    public void withASavedGameYesStartsANewGame() throws Exception
    {
        menuWithSavedGame(true);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(128, canvas.state);
        assertEquals("the saved game is dropped", 0, BrakCanvas.settings[6]);
        Phone.waitFor("the game", () -> canvas.state == 16);
    }
}
