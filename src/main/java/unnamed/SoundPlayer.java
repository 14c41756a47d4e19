/*
 * Plays one sound at a time through the MIDP media API, each instance wrapping a Player built from
 * an in-memory clip in one of three formats. The static current instance and its VolumeControl are
 * shared: play stops whatever was current before taking over, and stopCurrent releases it. Volume
 * is the option-1 setting times a per-format scale of 20.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static final int[] VOLUME_SCALE = new int[]{20, 20, 20};
    private Player player = null;
    private static SoundPlayer current = null;
    private static VolumeControl volumeControl = null;
    /**
     * mimeIndex picks one of these and must be 0 to 2.
     */
    private static final String[] MIME_TYPES = new String[]{"audio/amr", "audio/midi", "audio/x-tone-seq"};
    private int type = 0;

    public SoundPlayer() {
    }

    public SoundPlayer(byte[] data, int mimeIndex) throws IOException {
        this.load(data, mimeIndex);
    }

    /**
     * Forgets the current sound without stopping its player.
     */
    public static final void reset() {
        current = null;
        volumeControl = null;
    }

    /**
     * A MediaException is printed and swallowed, leaving player unchanged, so later calls on a new
     * instance do nothing.
     */
    public final void load(byte[] data, int mimeIndex) throws IOException {
        try {
            this.type = mimeIndex;
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[mimeIndex]);
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public final void setLoopCount(int count) {
        if (this.player != null) {
            this.player.setLoopCount(count);
        }
    }

    public final void play(boolean forceRestart) {
        if (this.player == null) {
            return;
        }
        try {
            // Replaying the current sound without forceRestart only calls start again, skipping
            // the stop and the prefetch.
            if (this == current && !forceRestart) {
                this.player.start();
                return;
            }
            SoundPlayer.stopCurrent();
            // current is taken over before preparing, so a failing prefetch still leaves this
            // instance as current.
            current = this;
            this.player.realize();
            this.player.prefetch();
            // wait until the player reaches the PREFETCHED state
            while (this.player.getState() != 300) {
                Thread.yield();
            }
            this.player.start();
            volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            // Example: option 1 set to 3 gives level 60.
            SoundPlayer.applyVolume();
        }
        catch (MediaException mediaException) {
        }
    }

    public final boolean isCurrent() {
        return current != this ? false : true;
    }

    public static final void stopCurrent() {
        if (current != null) {
            if (current.player != null) {
                try {
                    current.player.stop();
                    current.player.deallocate();
                    // wait while the player is still STARTED
                    while (current.player.getState() == 400) {
                        Thread.yield();
                    }
                }
                catch (MediaException mediaException) {
                }
            }
            // current is cleared even when it had no player or stopping failed.
            current = null;
            volumeControl = null;
        }
    }

    public static final void applyVolume() {
        if (volumeControl != null && current != null) {
            volumeControl.setLevel(GameResources.getOption(1) * VOLUME_SCALE[current.type]);
        }
    }

    /**
     * Sets the raw level, bypassing the option scale.
     */
    public static final void setVolume(int level) {
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }

    public static final int getVolume() {
        return volumeControl != null ? volumeControl.getLevel() : 0;
    }
}
