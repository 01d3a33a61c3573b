package src;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Exit, answered Yes: the config is saved and the MIDlet ends. */
public class ExitTest
{
    @Test
    public void yesSavesTheConfigAndEndsTheMIDlet() throws Exception
    {
        BrakCanvas canvas = Phone.toMenu();
        MainMIDlet midlet = Phone.midlet;
        // a setting changed in memory only: quitting must store it
        BrakCanvas.settings[0] = 0;
        Phone.keys(Phone.UP, Phone.SOFT_RIGHT);
        assertEquals("back on the main page asks", 5, canvas.menu.currentNode);
        assertEquals(0, canvas.menu.cursor);
        Phone.press(Phone.FIRE);   // no release: the MIDlet is gone
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(canvas.quitting);

        BrakCanvas.settings[0] = 1;
        BrakCanvas again = Phone.restart();
        assertNotEquals("no first-run prompt", 70, again.state);
        assertEquals("the setting was saved on quitting", 0, BrakCanvas.settings[0]);
    }
}
