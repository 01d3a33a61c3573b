/*
 * Loads the resource "tune" into a MidiPlayer after Phone.start and checks isPlaying after each
 * call: false when loaded, true after play with true or false, false after stop and release, and
 * still false when play is called after release.
 */
package src;

import org.junit.Test;

import static org.junit.Assert.*;

public class MidiPlayerTest
{
    @Test
    public void playsAMidiFileUntilStoppedOrReleased() throws Exception
    {
        Phone.start();
        MidiPlayer player = new MidiPlayer();
        player.load("tune");
        assertFalse(player.isPlaying());
        player.play(true);
        assertTrue(player.isPlaying());
        player.stop();
        assertFalse(player.isPlaying());
        player.play(false);
        assertTrue(player.isPlaying());
        player.release();
        assertFalse(player.isPlaying());
        player.play(true);
        assertFalse(player.isPlaying());
    }
}
