/*
 * Starts the MIDlet, answers the sound prompt (state 70) with FIRE and waits for the menu (state
 * 32), where the prompt must show alone and then blink. Both a disappearance and a return are
 * awaited at 95–96, because a prompt drawn steadily would pass a single check.
 */
package src;

import org.junit.Test;

import static org.junit.Assert.*;

/** The blinking "press a key" prompt over the first menu after the splashes. */
public class PromptTest
{
    @Test
    public void theFirstMenuBlinksThePromptAndItsFirstKeyOnlyDismissesIt() throws Exception
    {
        BrakCanvas canvas = Phone.start();
        Phone.waitFor("the sound prompt", () -> canvas.state == 70);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the menu", () -> canvas.state == 32);

        Phone.waitFor("the prompt", () -> MenuTest.shows("Press a key"));
        assertFalse("no items under the prompt", MenuTest.shows("Main menu") || MenuTest.shows("Select"));
        Phone.waitFor("the prompt to blink off", () -> !MenuTest.shows("Press a key"));
        Phone.waitFor("the prompt to blink on", () -> MenuTest.shows("Press a key"));
        assertTrue(BrakCanvas.promptShown);

        // DOWN is the test key because it would move the cursor from 0 to 1. A cursor still on 0
        // shows the key only cleared promptShown, and the second DOWN then reaches 1.
        Phone.key(Phone.DOWN);
        assertFalse(BrakCanvas.promptShown);
        assertEquals(32, canvas.state);
        assertEquals(0, canvas.menu.currentNode);
        assertEquals("the key does not move the cursor", 0, canvas.menu.cursor);
        Phone.waitFor("the menu items", () -> MenuTest.shows("Main menu") && MenuTest.shows("Select") && !MenuTest.shows("Press a key"));
        Phone.key(Phone.DOWN);
        assertEquals("the next key does", 1, canvas.menu.cursor);
    }
}
