package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;

import dorverex.pixel1.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import server.FileServer;
import server.RatesServer;

/**
 * The device's part, as the host of the game: builds GameActivity, calls the renderer as the GL thread
 * would, runs the game ticks itself between frames, hands touches and keys on, pauses and resumes.
 * The stand-in rates and file servers run on 127.0.0.1 and the "servers" setting points the game at them.
 */
public class GameHost implements AutoCloseable {
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    final DeviceInfo engine;
    public final SceneRenderer renderer;
    public final RatesServer rates;
    public final FileServer files;
    /** Runs before each tick (the game's clock, for the tests that move the runner). */
    public Runnable beforeFrame;

    /**
     * The servers start first and the "servers" setting is written before the activity is built,
     * so the game's first start already finds these addresses.
     */
    public GameHost(File serverFolder, RatesServer.Rate... records) throws IOException {
        rates = new RatesServer(records);
        files = new FileServer(serverFolder);
        Context app = RuntimeEnvironment.getApplication();
        SettingsPrefs.putString("servers", app, rates.address() + " " + files.address());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 << 20 is 512 MiB free out of 2048 MiB in total.
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Half the music stream's maximum, by integer division, so an odd maximum rounds down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        // a new device: the engine's static sound player does not outlive the one before
        try {
            Field player = AudioController.class.getDeclaredField("soundPlayer");
            player.setAccessible(true);
            // A static field takes null as its target. It is cleared before the activity is built,
            // so this host gets a new sound player.
            player.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // postCreate(null) means there is no saved state. The activity is not resumed here; open()
        // or resume() does that.
        controller = Robolectric.buildActivity(GameActivity.class).create().start().postCreate(null);
        activity = controller.get();
        engine = activity;
        renderer = activity.getGameView().renderer;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The renderer gets null for its GL and config arguments and is driven on the test thread
        // in the order a GL thread would use.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        renderer.onDrawFrame(null);
    }

    /** Draws until the plane model has loaded and the loading screen is left, then resumes the activity. */
    public void open() {
        // At most 500 frames with 5 ms sleeps, about 2.5 s plus drawing time. On timeout it
        // resumes anyway, so a slow load shows up later as the wrong screen.
        for (int i = 0; i < 500 && (screen() == null || screen() instanceof LoadingScreen); i++) {
            renderer.onDrawFrame(null);
            sleep(5);
        }
        resume();
    }

    public void resume() {
        controller.resume().visible();
        // The old timer is read before the field is replaced. It is then interrupted and joined,
        // so none of its ticks can run alongside frame().
        TimerThread timer = engine.timerThread;
        // an idle timer stands for the running one, which stops: the host ticks the game itself
        engine.timerThread = new TimerThread(1000);
        timer.interrupt();
        try {
            timer.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    public void pause() {
        controller.pause();
    }

    /** Waits for the worker pool to run out of work and runs what it posted to the main thread. */
    public void settle() {
        ThreadPoolExecutor executor = engine.workerPool.executor;
        // At most 1000 waits of 10 ms, about 10 s. On timeout it returns quietly and runs what has
        // been posted so far.
        for (int i = 0; i < 1000 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** One tick of the game, then one frame. */
    public void frame() {
        if (beforeFrame != null) {
            beforeFrame.run();
        }
        // The tick runs before the draw, so each frame shows the state that tick produced.
        engine.updateFrame();
        renderer.onDrawFrame(null);
        // Runs work posted to the main thread during the tick or draw before the next frame
        // begins.
        ShadowLooper.idleMainLooper();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A touch at screen pixels x, y, then two frames for the screens to take it. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** A tap at a point given in parts of the screen (0..1), as the screens lay their sprites out. */
    public void tapAt(float normX, float normY) {
        // For example, 0.5 on a 1080-pixel-wide screen is x = 540.
        tap(normX * renderer.getScreenWidth(), normY * renderer.getScreenHeight());
    }

    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            // Five MOVE steps, each followed by a tick. From x1 = 0 to x2 = 100 they land on 20,
            // 40, 60, 80 and 100.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state. The event is recycled once
        // dispatch returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.glContainer.dispatchTouchEvent(event);
        event.recycle();
    }

    public void back() {
        activity.onBackPressed();
        frames(2);
    }

    public void key(int keyCode) {
        // Only a key-down is sent; no key-up follows.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
    }

    /** The device's speaker: the pool the game's sounds play in. */
    public SoundPool soundPool() {
        return AudioController.getSoundPlayer().getSoundPool();
    }

    public GameFragment screen() {
        // Null until the renderer has a screen controller.
        return renderer.screenController == null ? null : renderer.screenController.currentFragment;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The activity is pause, stop and destroy in lifecycle order, and the main looper is
        // drained before the servers close.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        rates.close();
        files.close();
    }
}
