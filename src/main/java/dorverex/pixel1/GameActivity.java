/*
 * Fills the DeviceInfo hooks for the pixel runner game. loadLevel creates the Chartboost
 * interstitial, loads the trigger sound and the single HUD display, then starts the unlocked
 * level. setLevel replaces the level state with a new PixelGame and clears the static trigger
 * flags, so each run begins with no mark fired. The remaining methods return fresh fragments,
 * input, renderer, displays, sprites and control choices for the engine to use.
 */
package dorverex.pixel1;

import android.opengl.Matrix;

import app.ui.AudioController;
import app.ui.DeviceInfo;
import app.ui.FrameEditor;
import app.ui.GameApp;
import app.ui.GameFragment;
import app.ui.GestureTouchListener;
import app.ui.LevelState;
import app.ui.MenuScreen;
import app.ui.NumberDisplay;
import app.ui.ResourceIds;
import app.ui.ResultCallback;
import app.ui.ScreenController;
import app.ui.Sprite;
import app.ui.TextureManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Стартовая активность игры.
 */
public class GameActivity extends DeviceInfo {
    // три отметки на каждый пейзаж; первая проигрывает звук один раз за забег
    static int[][] triggerMarks = new int[Scenery.all.size()][];
    /**
     * Each scenery has one flag per mark. The three columns line up with the three marks each row
     * of triggerMarks receives.
     */
    static boolean[][] triggers = new boolean[Scenery.all.size()][3];
    static int triggerSound;
    NumberDisplay hud;

    static {
        for (int i = 0; i < triggerMarks.length; i++) {
            // Scenery i gets marks 10i+3, 10i+4 and 10i+5; for example, i = 2 gives 23, 24, 25.
            // These all fall among the lines GameScene.createLine gives to scenery i, since their
            // line / 10 equals i.
            triggerMarks[i] = new int[]{10 * i + 3, 10 * i + 4, 10 * i + 5};
        }
    }

    static void onGameEnd() {
        LevelState game = GameApp.getEngine().getLevelState();
        // The level and score are sent as a plain message through the crash reporter.
        GameApp.getEngine().getCrashReporter().reportMessage("Game end", "level " + game.level + " score " + game.score);
    }

    @Override
    public void loadLevel() {
        // The interstitial is created only for what its constructor does; no reference to it is
        // kept here.
        new ChartboostInterstitial(getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature));
        triggerSound = AudioController.loadSound(R.raw.trigger);
        hud = new NumberDisplay(getGameView().renderer, null, 0);
        // This runs after the sound and the HUD exist, so the first level starts with both in
        // place.
        setLevel(getUnlockedLevel());
    }

    @Override
    public void setLevel(int newLevel) {
        currentLevel = newLevel;
        levelState = new PixelGame(newLevel);
        // Every scenery's flags go back to false, so each mark can fire once more in the new run.
        for (boolean[] row : triggers) {
            Arrays.fill(row, false);
        }
    }

    @Override
    public MenuScreen createMenuFragment(ScreenController game) {
        return new MenuScreen(game);
    }

    @Override
    public GameFragment createPlayFragment(ScreenController game) {
        return createDefaultPlayFragment(game);
    }

    @Override
    public GameFragment createEditorFragment(ScreenController game) {
        return new FrameEditor(game);
    }

    @Override
    public GestureTouchListener getInputSource() {
        return new InputHandler();
    }

    @Override
    public ResultCallback createGameRenderer() {
        return new GameScene(getGameView().renderer);
    }

    @Override
    public ArrayList<NumberDisplay> getNumberDisplays() {
        // A new list is built on each call, holding only the single HUD created in loadLevel.
        ArrayList<NumberDisplay> displays = new ArrayList<>();
        displays.add(hud);
        return displays;
    }

    @Override
    public ArrayList<NumberDisplay> getSecondaryNumberDisplays() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Sprite> getSprites() {
        ArrayList<Sprite> sprites = new ArrayList<>();
        sprites.add(new BackButton());
        return sprites;
    }

    @Override
    public HashMap<String, ControlType> getControlMap() {
        // Each key is a display label and each value is the control type it selects. A HashMap
        // gives these three entries no fixed order.
        HashMap<String, ControlType> controls = new HashMap<>();
        controls.put("Buttons", ControlType.buttons);
        controls.put("Swipes", ControlType.swipes);
        controls.put("Tap", ControlType.taptap);
        return controls;
    }

    @Override
    public String[] getPublisherIds() {
        return new String[]{getString(R.string.admob_publisher_id)};
    }

    @Override
    public void setFrustum(float left, float right, float bottom, float top, float near, float far) {
        // The frustum is written into the renderer's viewMatrix starting at index 0.
        Matrix.frustumM(getGameView().renderer.matrices.viewMatrix, 0, left, right, bottom, top, near, far);
    }

    @Override
    public void initRenderer() {
        getGameView().renderer.fontScaleFactor = 0.1f;
    }

    // кнопка на экране игры: то же, что кнопка "назад"
    class BackButton extends Sprite {
        BackButton() {
            super(getGameView().renderer, TextureManager.getTextureById(ResourceIds.back));
            sideQuad = null;
            // The button shows the localized back text as its word.
            word = getString(R.string.back);
        }

        @Override
        public void onClick() {
            // Tapping the button calls the activity's own back handling.
            onBackPressed();
        }

        @Override
        public void updateLayout() {
            normX = 0.9f;
            normY = 0.1f;
            width = 0.1f;
            height = 0.1f;
            super.updateLayout();
        }
    }
}
