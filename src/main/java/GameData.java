/*
 * Plays MIDI through one MMAPI Player: requests are queued in pending and acted on by update(),
 * which adopts a changed setting, switches track and lazily builds, loops and starts the player.
 * stop() only frees the player, so while enabled and above volume 0 the next update() rebuilds it
 * for the same track. Every public method is synchronized on the instance.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one looped track at a time. volume is 0..5 (the sound screen's six rows);
 * setting is the same value as record 6 saves and loads it, and update() adopts a loaded one.
 * A missing or unplayable track is silence, never an error.
 */
public class GameData {
    /**
     * The track resources by number.
     */
    static final String[] TRACKS = {"/music/0.mid", "/music/1.mid", "/music/2.mid", "/music/3.mid", "/music/4.mid", "/music/5.mid"};
    boolean enabled = true;
    int volume = 2;
    int setting = 2;
    /**
     * -1 in track means none chosen, in pending nothing queued.
     */
    private int track = -1;
    private int pending = -1;
    private Player player;
    /**
     * A track that failed once is not tried again on every frame.
     */
    private boolean[] failed = new boolean[TRACKS.length];

    /**
     * Called every frame: adopts a loaded setting, starts a pending track, and resumes the
     * current one after stop() while enabled.
     */
    public final synchronized void update() {
        if (setting != volume) {
            // Clamped before adoption, so a loaded 9 becomes 5 and -3 becomes 0; at 0 the guard
            // below keeps the player from coming back.
            volume = setting = Math.max(0, Math.min(5, setting));
            if (volume == 0) {
                stop();
            }
            applyVolume();
        }
        if (pending >= 0) {
            // Asking again for the current track leaves its player running.
            if (pending != track) {
                stop();
                track = pending;
            }
            pending = -1;
        }
        if (enabled && volume > 0 && track >= 0 && player == null && !failed[track]) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(TRACKS[track]), "audio/midi");
                player.realize();
                player.prefetch();
                // -1 loops the track forever.
                player.setLoopCount(-1);
                applyVolume();
                player.start();
            } catch (Throwable e) {
                // Marks the track so the guard above skips it from now on.
                failed[track] = true;
                stop();
            }
        }
    }

    /**
     * Switches to the track now; one already playing goes on.
     */
    public final synchronized void play(int t) {
        pending = t;
        update();
    }

    /**
     * The next update() starts the track.
     */
    public final synchronized void switchTo(int t) {
        pending = t;
    }

    /**
     * A map's music: like switchTo.
     */
    public final synchronized void switchToMapTrack(int t) {
        pending = t;
    }

    /**
     * Stops and frees the player but keeps the track for update() to resume.
     */
    public final synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /**
     * +1 or -1 on the sound screen; at 0 the music stops, above 0 it plays again.
     */
    public final synchronized void changeVolume(int d) {
        // From 1, -1 gives setting 0, which update() adopts and stops the music.
        setting = Math.max(0, Math.min(5, volume + d));
        update();
    }

    private void applyVolume() {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
        } catch (Throwable e) {
        }
    }
}
