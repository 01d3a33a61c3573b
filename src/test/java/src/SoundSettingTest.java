/*
 * Checks that the menu music (sound 1) plays under a "Sound on" label, then toggles the third item
 * with FIRE, '5' and the left soft key, checking settings[0], the music and the label each time.
 * Last, it sets the in-memory value to on and restarts to prove that the stored off is read back.
 */
package src;

import org.junit.Test;

import static org.junit.Assert.*;

/** The menu's sound item: its label, the menu music and the setting kept in the record store. */
public class SoundSettingTest
{
    @Test
    public void theSoundItemSwitchesTheMusicAndItsLabelAndTheSettingOutlivesARestart() throws Exception
    {
        BrakCanvas canvas = Phone.toMenu();
        Phone.waitFor("the music", () -> BrakCanvas.isSoundPlaying(1));
        Phone.waitFor("the label", () -> MenuTest.shows("Sound on"));

        // Two DOWNs from cursor 0 land on index 2, the sound item.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, BrakCanvas.settings[0]);
        assertFalse("the music stops", BrakCanvas.isSoundPlaying(1));
        Phone.waitFor("the off label", () -> MenuTest.shows("Sound off") && !MenuTest.shows("Sound on"));
        assertEquals("the menu stays", 0, canvas.menu.currentNode);
        assertEquals(2, canvas.menu.cursor);

        Phone.key('5');
        assertEquals(1, BrakCanvas.settings[0]);
        Phone.waitFor("the music again", () -> BrakCanvas.isSoundPlaying(1));
        Phone.waitFor("the on label", () -> MenuTest.shows("Sound on") && !MenuTest.shows("Sound off"));

        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, BrakCanvas.settings[0]);

        // what the new MIDlet finds must come from the record store, not from memory
        BrakCanvas.settings[0] = 1;
        BrakCanvas restarted = Phone.restart();
        // State 70 is the first-run sound prompt, so its absence shows a stored config was found.
        assertNotEquals("no first-run prompt", 70, restarted.state);
        assertFalse(BrakCanvas.firstRun);
        assertEquals("sound off was stored", 0, BrakCanvas.settings[0]);
        Phone.waitFor("the menu", () -> restarted.state == 32);
        Phone.waitFor("the off label", () -> MenuTest.shows("Sound off"));
        // The pause gives music the time to start if it would, since waiting cannot prove that
        // something stays absent.
        Thread.sleep(500);
        assertFalse("no music", BrakCanvas.isSoundPlaying(1));
    }
}
