/*
 * Tests moving between screens by taps and back presses: the full walk from loading until the
 * activity finishes, picking a level from the level list while a locked one is refused, and the
 * pause screen that replaces play after the activity pauses.
 */
package dorverex.pixel1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.GameHost;
import app.ui.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Simple class name of the current screen; a null screen makes getClass() throw a
     * NullPointerException.
     */
    static String screen(GameHost host) {
        return host.screen().getClass().getSimpleName();
    }

    @Test
    public void walksFromLoadingThroughTheScreensToExit() throws Exception {
        try (GameHost host = Launch.start()) {
            // Before open(), the single frame drawn at construction already shows the loading
            // screen.
            assertEquals("LoadingScreen", screen(host));
            host.open();
            assertEquals("MenuScreen", screen(host));
            host.tapAt(0.075f, 0.045f);
            assertEquals("SettingsScreen", screen(host));
            host.back();
            assertEquals("MenuScreen", screen(host));
            host.tapAt(0.225f, 0.045f);
            assertEquals("FrameEditor", screen(host));
            host.tapAt(0.16f, 0.05f);
            assertEquals("MenuScreen", screen(host));
            host.tapAt(0.5f, 0.4f);
            assertEquals("PlayFragment", screen(host));
            host.back();
            assertEquals("MenuScreen", screen(host));
            // Back from the menu brings up the exit screen, the tap at 0.75, 0.7 on it returns to
            // the menu, and a second back while the exit screen shows finishes the activity.
            host.back();
            assertEquals("ExitScreen", screen(host));
            host.tapAt(0.75f, 0.7f);
            assertEquals("MenuScreen", screen(host));
            host.back();
            host.back();
            assertTrue(host.activity.isFinishing());
        }
    }

    @Test
    public void playsTheChosenLevelAndRefusesALockedOne() throws Exception {
        // Stored before the host starts, so the opened menu is already on level 2.
        SettingsPrefs.putInt("levelId", RuntimeEnvironment.getApplication(), 2);
        try (GameHost host = Launch.start()) {
            host.open();
            assertEquals(2, host.activity.currentLevel);
            host.tapAt(0.5f, 0.045f);
            host.frames(15);
            // The tap at 0.65 leaves currentLevel at 2, while the one at 0.2 below switches to
            // level 0, which play then uses.
            host.tapAt(0.65f, 0.135f);
            host.frames(5);
            assertEquals(2, host.activity.currentLevel);
            host.tapAt(0.2f, 0.135f);
            host.frames(5);
            assertEquals(0, host.activity.currentLevel);
            host.tapAt(0.5f, 0.4f);
            assertEquals("PlayFragment", screen(host));
            assertEquals(0, host.activity.getLevelState().level);
        }
    }

    @Test
    public void leavingDuringPlayShowsThePauseScreenWhoseButtonResumes() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            host.tapAt(0.5f, 0.4f);
            // Pausing and resuming during play leaves the pause screen up instead of play.
            host.pause();
            host.resume();
            host.frames(2);
            assertEquals("PauseFragment", screen(host));
            host.tapAt(0.5f, 0.4f);
            assertEquals("PlayFragment", screen(host));
        }
    }
}
