package src;

import org.junit.Test;

import static org.junit.Assert.*;

public class MidiPlayerTest
{
    @Test
    public void playsAMidiFileUntilItEndsOrIsStoppedOrReleased() throws Exception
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
        // the tune lasts two seconds: played once, it ends even after a looped play
        Phone.waitFor("the tune to end", () -> !player.isPlaying(), 6000);
        player.release();
        assertFalse(player.isPlaying());
        player.play(true);
        assertFalse(player.isPlaying());
    }
}
