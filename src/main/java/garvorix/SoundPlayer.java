package garvorix;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource through a javax.microedition.media Player.
 */
public final class SoundPlayer {

    private final String path;
    private Player player;
    private int volume = 100;
    /**
     * Set by play and cleared by stop: the sound is meant to be heard.
     */
    private boolean isPlaying;

    public SoundPlayer(String path) {
        this.path = path;
        open();
    }

    private void open() {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            applyVolume();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    private void applyVolume() {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    /**
     * Plays from the start.
     */
    public void play() {
        isPlaying = true;
        try {
            if (player == null || player.getState() == Player.CLOSED) {
                open();
            }
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        isPlaying = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the sound again once it has run to its end while it is meant to be heard.
     */
    public void update() {
        if (isPlaying && (player == null || player.getState() != Player.STARTED)) {
            play();
        }
    }

    /**
     * Volume 0..100, kept for a player that is opened later.
     */
    public void setVolume(int volume) {
        this.volume = volume;
        if (player != null) {
            applyVolume();
        }
    }
}
