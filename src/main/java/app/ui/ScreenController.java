/*
 * Owns every menu screen and routes input to the one on display. The input methods only scale
 * coordinates to fractions of the screen and add events to a concurrent queue, so producers never
 * touch the screens directly. processEvents drains that queue into the current screen.
 * switchFragment applies a pending screen change and then runs the current screen's frame. The
 * constructor builds all the screens, with the loading screen shown first.
 */
package app.ui;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Управляет экранами (меню) поверх игры и очередью событий ввода.
 */
public class ScreenController {
	private final ConcurrentLinkedQueue<InputEvent> pendingEvents = new ConcurrentLinkedQueue<>();

	public SceneRenderer game;
	public TextureManager.Texture background;
	/**
	 * Текущее отображаемое меню.
	 */
	public GameFragment currentFragment;
	/**
	 * Следующее меню; смена происходит в {@link #switchFragment()}.
	 */
	public GameFragment nextFragment;
	public GameFragment menuFragment;
	public GameFragment pauseFragment;
	public SettingsScreen settingsFragment;
	public ExitScreen exitFragment;
	public FeedbackPage feedbackFragment;
	public InterstitialTimer interstitialFragment;
	public GameFragment playFragment;
	public GameFragment loadingFragment;
	public GameFragment editorFragment;

	ScreenController(SceneRenderer engine) {
		game = engine;
		// Загрузка фона с маской
		background = TextureManager.getCombinedTexture(ResourceIds.rates_fon, ResourceIds.rates_fon_mask);
		// The loading screen is both current and next, so switchFragment changes nothing until
		// another screen is requested.
		loadingFragment = currentFragment = nextFragment = new LoadingScreen(this);
		menuFragment = GameApp.getEngine().createMenuFragment(this);
		settingsFragment = new SettingsScreen(this);
		pauseFragment = new PauseFragment(this);
		exitFragment = new ExitScreen(this);
		feedbackFragment = new FeedbackPage(this);
		interstitialFragment = new InterstitialTimer(this);
		editorFragment = GameApp.getEngine().createEditorFragment(this);
		// The paint button is created only when the engine supplies an editor screen, and the cast
		// requires the menu to be a MenuScreen.
		if (editorFragment != null) {
			((MenuScreen) menuFragment).createPaintButton();
		}
		GameApp.getEngine().maxLevel = GameApp.getEngine().getUnlockedLevel();
		playFragment = GameApp.getEngine().createPlayFragment(this);
	}

	public void deselectAll() {
		InputEvent event = new InputEvent(EventType.DeselectAll, 0, 0);
		pendingEvents.add(event);
	}

	public void click(float x, float y) {
		// For example, a tap at (540, 960) on a 1080×1920 screen becomes (0.5, 0.5).
		float _tx = x / game.getScreenWidth();
		float _ty = y / game.getScreenHeight();
		InputEvent event = new InputEvent(EventType.Click, _tx, _ty);
		pendingEvents.add(event);
	}

	public void setNextFragment(GameFragment next2) {
		// The change is only recorded here and applied by the next switchFragment, so a screen can
		// request it from its own handlers without being swapped during the call.
		nextFragment = next2;
	}

	/**
	 * Переключает меню, если назначено новое, и обновляет текущее.
	 */
	void switchFragment() {
		// The old screen gets onLeave. The new one then gets onLayout, onEnter and reportShown,
		// plus onFrame in the same call.
		if (currentFragment != nextFragment) {
			currentFragment.onLeave();
			currentFragment = nextFragment;
			currentFragment.onLayout();
			nextFragment.onEnter();
			nextFragment.reportShown();
		}
		currentFragment.onFrame();
	}

	public void move(float x, float y) {
		float _tx = x / game.getScreenWidth();
		float _ty = y / game.getScreenHeight();
		InputEvent event = new InputEvent(EventType.Move, _tx, _ty);
		pendingEvents.add(event);
	}

	void updateFragment() {
		currentFragment.onLayout();
	}

	public void select(float x, float y) {
		float _tx = x / game.getScreenWidth();
		float _ty = y / game.getScreenHeight();
		InputEvent event = new InputEvent(EventType.Select, _tx, _ty);
		pendingEvents.add(event);
	}

	/**
	 * Обрабатывает накопленные события ввода.
	 */
	void processEvents() {
		// Runs until the queue is empty, so events added during the drain are handled in the same
		// call. A failing handler is reported, and the loop goes on with the next event.
		while (!pendingEvents.isEmpty()) {
			try {
				InputEvent event = pendingEvents.poll();
				if (event != null) {
					currentFragment.handleEvent(event);
				}
			} catch (NoSuchElementException ex) {
				ex.printStackTrace();
			} catch (Throwable e) {
				GameApp.getEngine().getCrashReporter().reportException(e);
			}
		}
	}

	enum EventType {
		Select, DeselectAll, Click, Move
	}

	class InputEvent {
		EventType type;
		float x, y;
		long time;

		InputEvent(EventType type, float x, float y) {
			super();
			this.type = type;
			this.x = x;
			this.y = y;
			// The timestamp records when the event was queued, not when it is handled.
			time = System.currentTimeMillis();
		}
	}
}
