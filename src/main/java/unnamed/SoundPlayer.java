/*
 * Wraps one MMAPI Player, either a one-shot WAV effect or an endlessly looping MIDI track,
 * prefetched at construction so play starts quickly. Loading errors are swallowed, leaving player
 * null.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;

    public SoundPlayer(String path) {
        try {
            // Loads through the String class, so the path resolves like any class resource in the
            // application jar.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/x-wav");
            this.player.setLoopCount(1);
            this.player.realize();
            this.player.prefetch();
        } catch (Exception exception) {
        }
    }

    public SoundPlayer(String path, int loops) {
        try {
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            // A loop count of -1 repeats the track until it is stopped.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        } catch (Exception exception) {
        }
    }

    public final void play() {
        try {
            // A running player is stopped before start, which resumes from the current media time
            // rather than the beginning; call rewind first to replay from the start.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.start();
        } catch (Exception exception) {
        }
    }

    public final void rewind() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            // Sets the position to zero without starting playback.
            this.player.setMediaTime(0L);
        } catch (MediaException mediaException) {
        }
    }

    public final void setVolume(int level) {
        VolumeControl control;
        // The level uses the MMAPI 0 to 100 scale; this needs a non-null player.
        control = (VolumeControl) this.player.getControl("VolumeControl");
        control.setLevel(level);
    }

    public final void release() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            // Clearing the field leaves this object unusable; create a new SoundPlayer to play
            // again.
            this.player = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
