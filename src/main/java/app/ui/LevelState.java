/*
 * Holds the progress of one level and drives its win sequence. onFrame counts frames and updates
 * the renderer; after a win it counts delayFrames down and then restarts the level. win stores a
 * new best score with its bonus count and raises the stored unlocked level. It also moves the menu
 * to the next level, notifies the engine's win listener and arms the restart delay.
 */
package app.ui;

/**
 * Состояние уровня.
 */
public abstract class LevelState {
    public final int level;
    public boolean won;
    /**
     * Число бонусов, сохраняемое при победе.
     */
    public int bonuses;
    /**
     * Очки уровня; лучший результат сохраняется при победе.
     */
    public int score = 0;
    /**
     * Задержка до перезапуска в тиках.
     */
    public int maxDelay = 60;
    /**
     * Оставшиеся кадры до перезапуска после победы.
     */
    public int delayFrames;
    public Shape renderer;
    public int frames = 0;

    public LevelState(int i) {
        level = i;
    }

    /**
     * Counts as playing only while the screen controller exists and shows either the play screen
     * or the interstitial screen.
     */
    public synchronized boolean isPlaying() {
        return GameApp.getEngine().getGameView().renderer.screenController != null
                && (GameApp.getEngine().getGameView().renderer.screenController.currentFragment == GameApp.getEngine().getGameView().renderer.screenController.playFragment || GameApp.getEngine().getGameView().renderer.screenController.currentFragment == GameApp.getEngine().getGameView().renderer.screenController.interstitialFragment);
    }

    public boolean onFrame() {
        ++frames;
        renderer.update();
        if (won) {
            // win sets delayFrames to maxDelay, so with the default of 60 the restart happens on
            // the sixtieth frame after winning.
            if (--delayFrames <= 0) {
                restart();
            }
        }
        return true;
    }

    /**
     * Перезапуск игры.
     */
    public void restart() {
        GameApp.getEngine().restartLevel();
    }

    public void win() {
        Logger.logDebug("", "win");
        won = true;
        // Bonuses are written only together with a new best score, so the stored pair comes from
        // the same run.
        if (score > SettingsPrefs.getInt("level_" + level, GameApp.getAppContext())) {
            SettingsPrefs.putInt("bonusesCount_" + level, GameApp.getAppContext(), bonuses);
            SettingsPrefs.putInt("level_" + level, GameApp.getAppContext(), score);
        }
        // Math.max keeps levelId from going down. For example, winning level 3 while 7 is stored
        // leaves 7.
        if (level >= GameApp.getEngine().getUnlockedLevel()) {
            SettingsPrefs.putInt("levelId", GameApp.getAppContext(),
                    Math.max(level + 1, SettingsPrefs.getInt("levelId", GameApp.getAppContext())));
        }
        if (GameApp.getEngine().getGameView().renderer.screenController.menuFragment instanceof MenuScreen) {
            ((MenuScreen) GameApp.getEngine().getGameView().renderer.screenController.menuFragment).resetLevel(level + 1);
        }
        GameApp.getEngine().winListener.onWin();
        delayFrames = maxDelay;
    }
}
