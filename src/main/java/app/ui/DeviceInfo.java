/*
 * Game activity that registers itself as the engine through GameApp.setEngine, builds a
 * full-screen view stack of a root layout, a GL container and the game view, and loads the control
 * scheme and level in onCreate. Lifecycle callbacks forward to the ad control and start a new
 * timer thread at targetFps on every resume. On the first resume only, they also run the ad
 * settings, network reset and consent refresh on the worker pool. updateFrame ties the per-frame
 * work together: level state, render requests, crash-report flushing and volume changes queued by
 * the key handlers. Screen changes go through the renderer's screenController by choosing its next
 * fragment.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceInfo extends Activity {
    public enum ControlType {
        buttons,
        swipes,
        buttonsAndSwipes,
        taptap,
        gravity,
        touch,
        touchAndSwipe,
        gravityAndSwipe
    }

    public final TextureManager textureManager = new TextureManager();
    protected LevelState levelState;
    boolean resumed;
    NetworkSettings network;
    Thread mainThread;
    TimerThread timerThread;
    public ThreadPool workerPool;
    private String packageName;
    private int levelTotal;
    public ConsentManager consentManager;
    /**
     * Three states: null means no pending press, true a volume-up press and false a volume-down
     * press; adjustVolume applies it on the next frame.
     */
    Boolean volumeKeyPressed;
    AdSettings adSettings;
    public FrameLayout rootLayout;
    public FrameLayout glContainer;
    public BitmapCache bitmapCache;
    public ControlType controlType;
    private AdControl adControl;
    public int sourceId;
    int maxLevel;
    public interface WinListener {
        void onWin();
    }
    /**
     * A win goes to showInterstitial, which makes the interstitial fragment the next screen.
     */
    public WinListener winListener = new WinListener() {
        @Override
        public void onWin() {
            showInterstitial();
        }
    };
    public void loadLevel() {
        throw null;
    }
    public void logEvent(String name, String key) {
        throw null;
    }
    public void setLevel(int newLevel) {
        throw null;
    }

    public GameFragment createPlayFragment(ScreenController game) {
        throw null;
    }

    public ResultCallback createGameRenderer() {
        throw null;
    }
    public GestureTouchListener getInputSource() {
        throw null;
    }

    public int getAdDelay() {
        return 30000;
    }

    public ArrayList<Sprite> getSprites() {
        throw null;
    }

    public MenuScreen createMenuFragment(ScreenController game) {
        throw null;
    }

    public HashMap<String, DeviceInfo.ControlType> getControlMap() {
        throw null;
    }
    /**
     * This initializer runs while the object is constructed, so an overriding createCrashReporter
     * runs before subclass field initializers and before onCreate.
     */
    private ErrorLogger crashReporter = createCrashReporter();
    public GameFragment createDefaultPlayFragment(ScreenController game) {
        return new PlayFragment(game);
    }

    /**
     * Frames per second; onResume turns this into the timer period by integer division, 1000 / 33
     * = 30 ms.
     */
    public int targetFps = 33;
    public GameView glView;

    public int getUnlockedLevel() {
        // Read from preferences under the key levelId on each call, so it follows the stored value
        // and not currentLevel.
        return SettingsPrefs.getInt("levelId", GameApp.getAppContext());
    }

    public GameView getGameView() {
        return glView;
    }

    public LevelState getLevelState() {
        // Reloads through setLevel when no state exists yet or the cached state belongs to another
        // level, then returns whatever setLevel left in levelState.
        if (levelState == null || levelState.level != currentLevel) {
            setLevel(currentLevel);
        }
        return levelState;
    }
    public ErrorLogger getCrashReporter() {
        return crashReporter;
    }

    public String[] getPublisherIds() {
        throw null;
    }

    ErrorLogger createCrashReporter() {
        return new ErrorLogger();
    }
    public int getLevelTotal() {
        return levelTotal;
    }
    public void setFrustum(float left, float right, float bottom, float top, float near, float far) {
        throw null;
    }
    public int currentLevel = 0;
    /**
     * Fallback for loadControlType when no stored value matches a ControlType name.
     */
    public ControlType defaultControlType = ControlType.swipes;
    public void runOnWorker(final Runnable toRun) {
        workerPool.execute(toRun);
    }

    /**
     * Matching ignores case, so a stored "SWIPES" yields swipes. A missing value, a value stored
     * under another type (logged ClassCastException) or an unknown name falls back to
     * defaultControlType. Any other failure is sent to the crash reporter first.
     */
    private ControlType loadControlType() {
        try {
            String controlTypeStr = null;
            try {
                controlTypeStr = SettingsPrefs.getString("controlType", GameApp.getAppContext());
            } catch (ClassCastException e) {
                Logger.logThrowable(e);
            }
            if (controlTypeStr != null) {
                for (ControlType type : ControlType.values()) {
                    if (controlTypeStr.equalsIgnoreCase(type.name())) {
                        return type;
                    }
                }
            }
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
        return defaultControlType;
    }

    private AudioController audioController;

    private boolean firstFrameDone = false;

    /**
     * When the captured UI thread is gone, logs the thread and a stack trace of the caller built
     * from a fresh Exception, then ends the process with System.exit(0).
     */
    public void checkMainThreadAlive() {
        if ((mainThread == null || !mainThread.isAlive())) {
            Exception exception = new Exception();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String stacktrace = sw.toString();
            Logger.logDebug("TMP", "mainThread is DEAD!!!\n" + mainThread + "\n" + stacktrace);
            System.exit(0);
            Logger.logDebug("TMP", "mainThread is UNDEAD!!!\n");
            finish();
        }
    }

    private void installCrashHandler() {
        // Replaces the process-wide default handler, so uncaught throwables from every thread
        // reach the crash reporter; this handler only reports and passes the throwable on to no
        // other handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                crashReporter.reportException(e);
            }
        });
    }

    /**
     * Asks at most once: a stored feedback flag stops later calls. At unlocked level 5 or above
     * the flag is set, the ad control's last-shown time is set to now and the feedback fragment
     * becomes the next screen. Below level 5 nothing changes and false is returned.
     */
    static boolean shouldAskFeedback() {
        boolean alreadySended = SettingsPrefs.getBoolean("feedback", GameApp.getAppContext());
        if (alreadySended) {
            Logger.logDebug("TMP", "askFeedback alreadySended");
            return false;
        }
        if (GameApp.getEngine().getUnlockedLevel() >= 5) {
            SettingsPrefs.putBoolean("feedback", GameApp.getAppContext(), true);
            GameApp.getEngine().getAdControl().lastShownTime = System.currentTimeMillis();
            GameApp.getEngine().getGameView().renderer.screenController.setNextFragment(GameApp.getEngine().getGameView().renderer.screenController.feedbackFragment);
            return true;
        }
        return false;
    }

    static String getPlayerName() {
        String res = SettingsPrefs.getString("login", GameApp.getAppContext());
        // Callers get an empty string instead of null when no login is stored.
        if (res == null) {
            res = "";
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Bitmap bitmap = null;
        Logger.logDebug("onActivityResult", requestCode + "  " + resultCode);
        // Only request codes 111 and 222 reach the settings reload after the switch; any other
        // code returns at once.
        switch (requestCode) {
        case 111:
            if (resultCode == RESULT_OK) {
                Uri selectedImage2 = imageReturnedIntent.getData();
                try {
                    InputStream in = getContentResolver().openInputStream(selectedImage2);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data it cannot decode; turning that into an
                    // IOException sends it to the same toast as an unreadable stream.
                    if (bitmap == null) throw new IOException("not an image: " + selectedImage2);
                    GameFragment fragment = getGameView().renderer.screenController.editorFragment;
                    if (fragment instanceof FrameEditor) {
                        FrameEditor frameEditor = (FrameEditor) fragment;
                        {
                            // Frames must be square at frameSize: a 640x480 picture with frameSize
                            // 64 becomes 64x64, unfiltered, without keeping its aspect ratio.
                            if (frameEditor.frameSize != bitmap.getHeight() || frameEditor.frameSize != bitmap.getWidth())
                                bitmap = Bitmap.createScaledBitmap(bitmap, frameEditor.frameSize, frameEditor.frameSize, false);
                            // The editor needs a mutable ARGB_8888 bitmap, so any other bitmap is
                            // copied and the original recycled, leaving only the copy in use.
                            if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                                Bitmap tmpFrame = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap.recycle();
                                bitmap = tmpFrame;
                            }
                            // The new frame is appended, given a button for its index, selected
                            // and laid out; with three frames before, the new one gets index 3.
                            frameEditor.frames.add(frameEditor.new Frame(bitmap));
                            frameEditor.new FrameButton(frameEditor.frames.size() - 1);
                            frameEditor.selectedIndex = frameEditor.frames.size() - 1;
                            frameEditor.onLayout();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "cant open image :( ", Toast.LENGTH_LONG).show();
                }
            }
            break;
        case 222:
            break;
        default:
            return;
        }
        // Both handled request codes reload the ad settings after an OK result.
        if (resultCode == RESULT_OK) {
            adSettings.loadSettings();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is handled by the current fragment alone; super is never called, so the system
            // back action does not finish the activity.
            getGameView().renderer.screenController.currentFragment.onBackPressed();
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered first because later steps, such as the input source lookup, reach this
        // activity through GameApp.getEngine().
        GameApp.setEngine(this);
        bitmapCache = new BitmapCache();
        Logger.log("TMP", " MainActivity onCreate1.");
        workerPool = new ThreadPool();
        // onCreate runs on the UI thread, which checkMainThreadAlive and updateFrame later watch.
        mainThread = Thread.currentThread();
        packageName = getPackageName();
        adSettings = new AdSettings();
        network = new NetworkSettings();
        installCrashHandler();
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        glView = new GameView(this);
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
        glContainer = new FrameLayout(this);
        rootLayout.addView(glContainer);
        glContainer.addView(glView);
        controlType = loadControlType();

        audioController = new AudioController();

        // The ad control must exist before loadLevel and the later getAdControl().onCreate call,
        // and the lifecycle callbacks below use it.
        setAdControl(new AdControl());

        loadLevel();
        // The publisher ids from getPublisherIds go to the consent manager, which the first
        // onResume refreshes on a worker thread.
        consentManager = new ConsentManager(getPublisherIds());
        getAdControl().onCreate();
        // The same listener is stored on the renderer and attached to the container, so touches on
        // the container reach the renderer's listener.
        getGameView().renderer.touchListener = GameApp.getEngine().getInputSource();
        glContainer.setOnTouchListener(getGameView().renderer.touchListener);
        Logger.log("TMP", " MainActivity onCreate2.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
            // Failures here are reported to the crash reporter instead of being rethrown.
            workerPool.shutdown();
            getAdControl().onDestroy();
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Volume keys are consumed so the system does not change the volume itself; the
            // direction is queued for adjustVolume on the next frame.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                volumeKeyPressed = true;
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                volumeKeyPressed = false;
                return true;
            }
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses and releases of the volume keys are consumed too, so none of the press
        // reaches the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public void onPause() {
		super.onPause();
        try {
            getAdControl().onPause();
            getAudioController().stopMusic();
            // Stops the frame ticks while paused; onResume starts a new timer thread.
            timerThread.interrupt();
            timerThread = null;
            if (overlay == null) {
                return;
            }
            overlay.close();
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
            return;
        }
	}

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public void onResume() {
		super.onResume();
        // resumed lets the worker task run once per activity instance, not on every resume.
        if (!resumed) {
            resumed = true;
            Runnable runIt_parallelThread = new Runnable() {
                @Override
                public void run() {
                    Logger.log("TMP", " MainActivity onCreate runIt_parallelThread start.");
                    adSettings.init();
                    // Interrupt checks between steps let an interrupt of the worker thread end the
                    // sequence before the network reset or consent refresh.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    network.reset();
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    consentManager.refreshConsent(DeviceInfo.this);
                    Logger.log("TMP", " MainActivity onCreate runIt_parallelThread end.");
                }
            };
            workerPool.execute(runIt_parallelThread);
        }
        // A leftover timer is interrupted before a new one starts, so the old one is told to stop
        // first.
        if (timerThread != null) {
            timerThread.interrupt();
        }
        timerThread = new TimerThread(1000 / targetFps);
        timerThread.start();
        try {
            // A resume during play lands on the pause screen, and a resume during the interstitial
            // returns to the menu instead.
            if (getGameView().renderer != null && getGameView().renderer.screenController != null && getGameView().renderer.screenController.currentFragment == getGameView().renderer.screenController.playFragment) {
                getGameView().renderer.screenController.setNextFragment(getGameView().renderer.screenController.pauseFragment);
            }
            if (getGameView().renderer != null && getGameView().renderer.screenController != null && getGameView().renderer.screenController.currentFragment == getGameView().renderer.screenController.interstitialFragment) {
                getGameView().renderer.screenController.setNextFragment(getGameView().renderer.screenController.menuFragment);
            }
            // The fps counter is reset so counting starts again from the resume.
            if (getGameView().renderer != null && getGameView().renderer.fpsCounter != null) {
                getGameView().renderer.fpsCounter.reset();
            }
            initRenderer();
            getAdControl().onResume();
            if (overlay == null) {
                return;
            }
            overlay.open();
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
            return;
        }
	}

    @Override
	public void onStart() {
		super.onStart();
        try {
		    getAdControl().onStart();
		} catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
	}

    @Override
	public void onStop() {
		super.onStop();
		try {
            getAdControl().onStop();
        } catch (Throwable t) {
            getCrashReporter().reportException(t);
        }
	}

   public ArrayList<NumberDisplay> getNumberDisplays() {
       throw null;
    }
   public ArrayList<NumberDisplay> getSecondaryNumberDisplays() {
       throw null;
    }

    public SceneStub overlay;

    public AudioController getAudioController() {
        return audioController;
    }

    public AdControl getAdControl() {
        return adControl;
    }

    void setAdControl(AdControl lc) {
        this.adControl = lc;
    }

    public void onFirstFrame() {

    }

    public void initRenderer() {
        throw null;
    }

    String getAppPackageName() {
        return packageName;
    }

    public ResultCallback getGameRenderer() {
        return getGameView().renderer.gameRenderer;
    }

    void showInterstitial() {
        getGameView().renderer.screenController.setNextFragment(getGameView().renderer.screenController.interstitialFragment);
    }
public  void apply() {;}
    void updateFrame() {
        // Advances the level, asks the view to render, then handles bookkeeping on every call.
        workerPool.growIfBusy();
        if (levelState != null) {
            levelState.onFrame();
        }
        getGameView().requestRender();
        // onFirstFrame fires on the first call after the mesh loader passes half its progress;
        // firstFrameDone blocks it on later calls.
        if (!firstFrameDone && (getGameView().renderer.meshLoader.progress > 0.5f)) {
            onFirstFrame();
            firstFrameDone = true;
        }
        getCrashReporter().flush();
        adjustVolume();
        // The main thread's state is only logged, and only when that thread is no longer alive.
        String mainThreadStatus = mainThread.getState().toString();
        if (!mainThread.isAlive()) {
            Logger.logDebug("TMP", "mainThreadStatus=" + mainThreadStatus + "  " + mainThread.getId());
        }
    }

    // sums the stored scores of the levels before the current one
    void computeLevelTotal() {
        int total = 0;
        // With an unlocked level of 3 this adds the stored scores of levels 0, 1 and 2; an
        // unlocked level of 0 gives a total of 0.
        for (int i = 0; i < getUnlockedLevel(); i++)
            total += loadLevelScore(i);
        levelTotal = total;
    }

    static int loadLevelScore(int index) {
        // Scores are stored under keys level_0, level_1 and so on, one per level index.
        return SettingsPrefs.getInt("level_" + index, GameApp.getAppContext());
    }

    // applies a pending volume key press as a step of a tenth of the maximum volume
    void adjustVolume() {
        if (volumeKeyPressed != null) {
            AudioManager manager = (AudioManager)GameApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            // Without an audio manager the press stays pending and is tried again on the next
            // call.
            if (manager == null) {
                return;
            }
            int realVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The step is an integer tenth of the maximum: with a maximum of 15 the step is 1, so
            // 14 goes to 15 and 0 stays 0; with a maximum below 10 the step is 0 and the volume
            // does not move. Flags are 0, so no system volume panel is shown.
            manager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volumeKeyPressed ? Math.min(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), realVolume + manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10) :
                            Math.max(0, realVolume - manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10),
                    0
            );
            // The audio controller re-reads the volume after the change, and clearing the field
            // makes each press apply once.
            AudioController.readSystemVolume();
            volumeKeyPressed = null;
        }
    }

    public GameFragment createEditorFragment(ScreenController game) {
        return null;
    }

    // starts a fresh run of the current level
    public void restartLevel() {
        setLevel(currentLevel);
    }

    // clears the rates the menu shows until a new download hands it the next list
    void cancelRates() {
        // The controller may not exist yet, and the menu fragment must be a MenuScreen before its
        // levels are set to null.
        if (getGameView().renderer.screenController != null && getGameView().renderer.screenController.menuFragment instanceof MenuScreen) {
            ((MenuScreen) getGameView().renderer.screenController.menuFragment).setLevels(null);
        }
    }

    void refreshAds() {
        getAdControl().loadAds();
    }

    // a setting of the ad settings file that the engine itself does not use is kept under its type
    void applySetting(String type, String line) {
        // The value is the text after the first ']': "[ads]on" is stored as "on" under type, and a
        // line without ']' gives indexOf -1 and is stored whole.
        SettingsPrefs.putString(type, GameApp.getAppContext(), line.substring(line.indexOf("]") + 1));
    }

    static String getDeviceName() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    String getGameVersion() {
        try {
            // Returns "-1" when the package manager does not know this package.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logThrowable(e);
            return "-1";
        }
    }
}
