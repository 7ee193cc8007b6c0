/*
 * Plays runs of the game frame by frame to test how a run ends and what it stores, how jumps and
 * obstacles meet, the pixel overlap of sprite masks, and the trigger sound for scenery marks.
 * Every frame passes through Launch.start's beforeFrame, so each tick moves the game by the same
 * step and the loops count steps, not time; each loop is capped at 400 frames so it cannot run
 * forever.
 */
package dorverex.pixel1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.ui.BitmapCache;
import app.ui.GameHost;
import app.ui.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    static final String CURTAIN = "InterstitialTimer";
    /**
     * The Robolectric application, whose preferences the runs write and the tests read.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * The level state's renderer, cast to the ticker whose lastTime beforeFrame rewinds; its
     * position and progress follow the runner.
     */
    static PixelGame.GameTicker ticker(GameHost host) {
        return (PixelGame.GameTicker) host.activity.getLevelState().renderer;
    }

    /** Plays until the run ends on an obstacle; gives the score the HUD showed last. */
    public static int playToTheEnd(GameHost host) {
        host.tapAt(0.5f, 0.4f);
        // The first tap starts play; frames run until the run ends and the interstitial screen
        // comes up, whose HUD value is then the last score shown.
        for (int i = 0; i < 400 && !NavigationTest.screen(host).equals("InterstitialTimer"); i++) {
            host.frame();
        }
        assertEquals("InterstitialTimer", NavigationTest.screen(host));
        return ((GameActivity) host.activity).hud.value;
    }

    @Test
    public void aRunThatMeetsAnObstacleEndsStoresItsBestAndUnlocksTheNextLevel() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            int score = playToTheEnd(host);
            assertTrue(score > 0);
            // The best for level 0 is stored under level_0, and levelId moves on to 1.
            assertEquals(score, SettingsPrefs.getInt("level_0", app));
            assertEquals(1, SettingsPrefs.getInt("levelId", app));
            host.frames(130);
            assertEquals("MenuScreen", NavigationTest.screen(host));
        }
    }

    @Test
    public void aLowerScoreLeavesAHigherBestAlone() throws Exception {
        // A best far above any run and a bonus count are stored before start; both must survive,
        // while levelId still moves to 1.
        SettingsPrefs.putInt("level_0", app, 100000);
        SettingsPrefs.putInt("bonusesCount_0", app, 7);
        try (GameHost host = Launch.start()) {
            host.open();
            playToTheEnd(host);
            assertEquals(100000, SettingsPrefs.getInt("level_0", app));
            assertEquals(7, SettingsPrefs.getInt("bonusesCount_0", app));
            assertEquals(1, SettingsPrefs.getInt("levelId", app));
        }
    }

    @Test
    public void aJumpStartedJustBeforeAnObstacleClearsIt() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            host.tapAt(0.5f, 0.4f);
            PixelGame game = (PixelGame) host.activity.getLevelState();
            // Frames run until the first obstacle is less than 0.2 ahead of the runner, by which
            // time the ticker's progress must be exactly 1.
            for (int i = 0; i < 400 && game.obstacles.get(0).position - ticker(host).position.getY() > 0.2f; i++) {
                host.frame();
            }
            assertEquals(1f, ticker(host).progress, 0f);
            float obstacle = game.obstacles.get(0).position;
            // A tap in raw screen pixels, then frames until the runner is 0.2 past the obstacle;
            // won staying false and play going on show the jump cleared it.
            host.tap(160, 300);
            for (int i = 0; i < 400 && ticker(host).position.getY() < obstacle + 0.2f; i++) {
                host.frame();
            }
            assertFalse(game.won);
            assertEquals("PlayFragment", NavigationTest.screen(host));
        }
    }

    @Test
    public void anObstacleRightUnderTheRunnerEndsTheRun() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            host.tapAt(0.5f, 0.4f);
            for (int i = 0; i < 400 && ticker(host).progress < 1; i++) {
                host.frame();
            }
            PixelGame game = (PixelGame) host.activity.getLevelState();
            assertFalse(game.won);
            // An obstacle at the runner's own position must set won on the very next frame.
            game.obstacles.add(game.new Obstacle(ticker(host).position.getY()));
            host.frame();
            assertTrue(game.won);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theRunnersRightEdgeMeetsAnObstacleBesideIt() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            Bitmap leftHalf = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 32; y++) leftHalf.setPixel(x, y, Color.WHITE);
            // A 32 by 32 bitmap with only its left 16 columns painted white goes into
            // BitmapCache's private map under the key create() uses for the player at 32 by 32, so
            // the runner's mask is built from it instead of from the drawable.
            Field cache = BitmapCache.class.getDeclaredField("cache");
            cache.setAccessible(true);
            ((Map<String, SoftReference<Bitmap>>) cache.get(host.activity.bitmapCache)).put(R.drawable.player + "|32|32", new SoftReference<>(leftHalf));
            SpriteMask runner = SpriteMask.create(R.drawable.player, true);
            // the obstacle 15 cells ahead and one lower: only the runner's right edge reaches it
            assertTrue(runner.overlaps(SpriteMask.create(R.drawable.obstacle, false), 0, 0, 32, 15, 1));
        }
    }

    @Test
    public void theFirstMarkOfASceneryPlaysTheTriggerSoundOncePerRun() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            PixelGame game = (PixelGame) host.activity.getLevelState();
            // Marks 3 and 4 together play the trigger once, a repeat of 3 adds nothing, and 13
            // adds a second play.
            game.markTriggered(3);
            game.markTriggered(3);
            game.markTriggered(4);
            assertEquals(1, shadowOf(host.soundPool()).getResourcePlaybacks(R.raw.trigger).size());
            game.markTriggered(13);
            assertEquals(2, shadowOf(host.soundPool()).getResourcePlaybacks(R.raw.trigger).size());
            // After the restart the mark for 3 plays again, so the once-only rule holds per run.
            host.activity.restartLevel();
            ((PixelGame) host.activity.getLevelState()).markTriggered(3);
            assertEquals(3, shadowOf(host.soundPool()).getResourcePlaybacks(R.raw.trigger).size());
        }
    }
}
