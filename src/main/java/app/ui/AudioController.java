/*
 * Plays game sound effects through one shared SoundPlayer and scales a single music MediaPlayer by
 * a stored music level times the device's media-stream volume. The constructor reads the device
 * volume and restores the music level. setMusicVolume saves the level and applies it again to the
 * player. loadSound creates the static player on first use, so it must run before
 * playSoundWithVolume, which uses the field directly.
 */
package app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioController {
    private static SoundPlayer soundPlayer;
    /**
     * Stream limits handed to SoundPlayer: the first for Android before Ice Cream Sandwich, the
     * second otherwise.
     */
    private static int legacyStreams;
    private static int maxStreams;
    static float systemVolume;
    private float musicVolume;
    public MediaPlayer musicPlayer;

    static {
        AudioController.systemVolume = 0.0f;
        AudioController.legacyStreams = 2;
        AudioController.maxStreams = 5;
    }

    /**
     * Prefers the whole-percent setting. Without it, reads the float setting and falls back to 0.1
     * when that is not positive. The result is stored through setMusicVolume, so the integer key
     * exists afterwards.
     */
    AudioController() {
        this.readSystemVolume();
        final Integer musicVolumeInteger = SettingsPrefs.getInteger("musicVolumeInteger", GameApp.getAppContext());
        if (musicVolumeInteger == null) {
            final float v = SettingsPrefs.getFloat("musicVolume", GameApp.getAppContext());
            this.setMusicVolume((v > 0.0f) ? v : 0.1f);
        } else {
            this.musicVolume = musicVolumeInteger / 100.0f;
        }
    }

    public static int loadSound(final int sndId) {
        return getSoundPlayer().loadSound(sndId, 1, 0);
    }

    static SoundPlayer getSoundPlayer() {
        if (AudioController.soundPlayer == null) {
            AudioController.soundPlayer = new SoundPlayer(AudioController.legacyStreams, AudioController.maxStreams);
        }
        return AudioController.soundPlayer;
    }

    static void readSystemVolume() {
        final AudioManager al = (AudioManager) GameApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (al != null) {
            // Fraction of the maximum: 7 of 15 gives about 0.47. If no AudioManager comes back,
            // the previous value stays, 0 at first.
            AudioController.systemVolume = al.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / al.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public float getMusicVolume() {
        return this.musicVolume;
    }

    public void setMusicVolume(final float f) {
        this.musicVolume = f;
        // Saved as a truncated percent, so 0.555 is stored as 55.
        SettingsPrefs.putInt("musicVolumeInteger", GameApp.getAppContext(), (int) (this.musicVolume * 100.0f));
        if (this.musicPlayer != null) {
            this.musicPlayer.setVolume(AudioController.systemVolume * this.musicVolume, AudioController.systemVolume * this.musicVolume);
        }
    }

    public void playSoundWithVolume(final int snd, final float volume, final int priority) {
        // A muted device skips the sound pool entirely.
        if (AudioController.systemVolume == 0.0f) {
            return;
        }
        try {
            AudioController.soundPlayer.play(snd, volume, priority);
        } catch (Throwable e) {
            Logger.logThrowable(e);
            Logger.logDebug("ERROR", "cant play sound " + snd);
        }
    }

    public float getSystemVolume() {
        return AudioController.systemVolume;
    }

    public void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states. The player is still
                // released and dropped.
                this.musicPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.logThrowable(e);
            }
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
    }
}
