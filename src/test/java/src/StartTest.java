/*
 * Follows a fresh start through states 70, 71 and 64 to the menu at 32, then checks the menu is
 * drawn and that DOWN moves the cursor from 0 to 1.
 */
package src;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void startsThroughTheSplashesToTheMenuAndKeysMoveTheCursor() throws Exception
    {
        BrakCanvas canvas = Phone.start();
        Phone.waitFor("the sound prompt", () -> canvas.state == 70);
        Phone.answerSoundPrompt();
        Phone.waitFor("the first splash", () -> canvas.state == 71);
        Phone.waitFor("the second splash", () -> canvas.state == 64);
        Phone.waitFor("the main menu", () -> canvas.state == 32);
        // The first menu key only dismisses the blinking prompt, so '0' is spent on it before the
        // cursor is tested.
        Phone.key('0');
        Phone.waitFor("the menu drawn", () -> Phone.count(0xffffff, 0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight) > 50);
        assertEquals(0, canvas.menu.cursor);
        Phone.key(Phone.DOWN);
        assertEquals(1, canvas.menu.cursor);
    }
}
