/*
 * Plays one MIDI tune loaded from a resource named after it. load must succeed before play has any
 * effect, and both play and release stop the current playback first.
 */
package src;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI music player using javax.microedition.media.
 */
public final class MidiPlayer {

    private Player player;

    /**
     * Reads /name.mid; prefetch loads the data before the stream is closed. Errors are swallowed,
     * leaving player unchanged.
     */
    public final void load(String name) {
        InputStream is = getClass().getResourceAsStream("/" + name + ".mid");
        try {
            player = Manager.createPlayer(is, "audio/midi");
            player.prefetch();
            is.close();
        } catch (Exception e) {}
    }

    public final void release() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void play(boolean loop) {
        stop();
        if (player == null)
            return;

        try {
            // Set volume
            try {
                // Sets level 33 on the 0 to 100 VolumeControl scale; a missing control is ignored.
                VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
                if (vol != null)
                    vol.setLevel(33);
            } catch (Throwable t) {}

            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {}
    }

    public final boolean isPlaying() {
        if (player != null)
            return player.getState() == Player.STARTED;
        return false;
    }

    public final void stop() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception e) {}
    }
}
