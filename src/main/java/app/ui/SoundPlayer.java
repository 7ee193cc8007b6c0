/*
 * Wraps an Android SoundPool with its own stream bookkeeping. Loaded sounds are kept in a list and
 * addressed by index, and each started sound is tracked with its start time and priority. Before
 * each play, streams that have outlived their sound's duration are stopped. When the stream limit
 * is reached, the lowest-priority stream is replaced. Playback volume is the caller's volume times
 * AudioController's system volume.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class SoundPlayer {
    private final ArrayList<SoundEntry> sounds;
    /**
     * Streams counted against maxStreams. Being a copy-on-write list, it allows removal while it
     * is being walked.
     */
    private final CopyOnWriteArrayList<ActiveStream> playing;
    private SoundPool soundPool;
    private float volume;
    private int maxStreams;

    SoundPlayer(final int maxStreamsLegacy, final int maxStreamsSdk) {
        this.volume = 1.0f;
        this.sounds = new ArrayList();
        this.playing = new CopyOnWriteArrayList();
        if (this.soundPool == null) {
            // Android versions before Ice Cream Sandwich get the legacy stream count. Pools are
            // built with the builder from Lollipop on and with the older constructor before that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.maxStreams = maxStreamsLegacy;
            } else {
                this.maxStreams = maxStreamsSdk;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                this.createLegacyPool();
            } else {
                this.createModernPool();
            }
        }
    }

    @SuppressLint({"NewApi"})
    private void createModernPool() {
        final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        this.soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(this.maxStreams).build();
    }

    private void createLegacyPool() {
        this.soundPool = new SoundPool(this.maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    private void releaseFinished() {
        // Goes by elapsed wall-clock time against the recorded duration, not by any playback
        // callback.
        for (int i = this.playing.size() - 1; i >= 0; --i) {
            final ActiveStream sound = this.playing.get(i);
            if (System.currentTimeMillis() - sound.startTime > sound.sound.duration) {
                sound.stop();
            }
        }
    }

    /**
     * Returns the new entry's position in the list, which is always the last, since each entry is
     * a fresh object. A duration of zero or less is measured from the resource, and 1000 ms is
     * used when that also fails.
     */
    int loadSound(final int id, final int priority, int duration) {
        final int soundId = this.getSoundPool().load(GameApp.getAppContext(), id, 0);
        if (duration <= 0) {
            duration = (int) MediaUtils.getDuration(GameApp.getAppContext(), id);
        }
        if (duration <= 0) {
            duration = 1000;
        }
        Logger.log("load loadedSound", "duration=" + duration);
        final SoundEntry loadedSound = new SoundEntry(soundId, priority, duration);
        this.sounds.add(loadedSound);
        return this.sounds.indexOf(loadedSound);
    }

    SoundPool getSoundPool() {
        return this.soundPool;
    }

    void play(final int sndIndex, final float vol, final int priority) {
        this.releaseFinished();
        final SoundEntry sound = this.sounds.get(sndIndex);
        ActiveStream stream;
        // With a limit of 5 and priorities 3,1,2,1,4, a new priority 1 stops the first priority-1
        // stream and plays, while a new priority 0 is dropped.
        if (this.playing.size() >= this.maxStreams) {
            // Replace the lowest-priority stream unless it outranks the new one
            ActiveStream minStream = this.playing.get(0);
            for (int i = 1; i < this.playing.size(); ++i) {
                if (this.playing.get(i).priority < minStream.priority) {
                    minStream = this.playing.get(i);
                }
            }
            // Ties go to the new sound.
            if (minStream.priority > priority) {
                return;
            }
            minStream.stop();
            stream = new ActiveStream(sound, priority);
        } else {
            stream = new ActiveStream(sound, priority);
        }
        stream.start(vol);
    }

    class SoundEntry {
        final int soundId;
        final int duration;

        SoundEntry(final int s, final int p, final int d) {
            this.duration = d;
            this.soundId = s;
        }
    }

    class ActiveStream {
        SoundEntry sound;
        long startTime;
        int streamId;
        int priority;

        ActiveStream(final SoundEntry snd, final int p) {
            this.sound = snd;
            this.priority = p;
        }

        void stop() {
            // Stops through the pool of AudioController's shared player and removes this entry
            // from the list.
            AudioController.getSoundPlayer().getSoundPool().stop(this.streamId);
            synchronized (SoundPlayer.this.playing) {
                SoundPlayer.this.playing.remove(this);
            }
        }

        void start(final float vol) {
            synchronized (SoundPlayer.this.playing) {
                SoundPlayer.this.playing.add(this);
                // Left and right volume are both vol times the system volume. A loop count of 0
                // plays once, and the rate is the player's volume field, where 1.0 means normal
                // speed. startTime feeds releaseFinished.
                this.streamId = AudioController.getSoundPlayer().getSoundPool().play(this.sound.soundId, vol * AudioController.systemVolume, vol * AudioController.systemVolume, this.priority, 0, SoundPlayer.this.volume);
                this.startTime = System.currentTimeMillis();
            }
        }
    }
}
