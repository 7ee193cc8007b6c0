package dorverex.pixel1;

import android.view.KeyEvent;

import app.ui.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.RatesServer;

/**
 * Starts the game under Robolectric and plays a script of input from the system property "script":
 * steps split by ';', each one of tap X Y | drag X1 Y1 X2 Y2 | frames N | back | pause | resume | key volume_up|volume_down.
 * After each step it prints the current screen, the level and the score.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The host with the stand-in servers serving src/test/resources/server and three rates and the player's row. */
    public static GameHost start() throws Exception {
        // The path is relative to the working directory the tests run in.
        return start(new File("src/test/resources/server"));
    }

    public static GameHost start(File serverFolder) throws Exception {
        // The fourth record, with an empty name and rate 0, is the player's row.
        GameHost host = new GameHost(serverFolder,
                new RatesServer.Rate(1, "Ann", 500), new RatesServer.Rate(2, "Bob", 300),
                new RatesServer.Rate(3, "Cid", 100), new RatesServer.Rate(4, "", 0));
        // each tick moves the game on by its longest step, whatever time the host took
        host.beforeFrame = () -> ((PixelGame.GameTicker) host.activity.getLevelState().renderer).lastTime = System.currentTimeMillis() - 25;
        return host;
    }

    static void perform(GameHost host, String step) {
        // Words are split on runs of whitespace. A missing argument throws
        // ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException.
        String[] words = step.trim().split("\\s+");
        switch (words[0]) {
            case "tap":
                host.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "drag":
                host.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                break;
            case "frames":
                host.frames(Integer.parseInt(words[1]));
                break;
            case "back":
                host.back();
                break;
            case "pause":
                host.pause();
                break;
            case "resume":
                host.resume();
                // Two frames let the screens react to the resume, as the other steps do after
                // input.
                host.frames(2);
                break;
            case "key":
                // Any word other than volume_up sends volume down.
                host.key(words[1].equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    static String state(GameHost host) {
        // For example: "screen=MenuScreen level=0 score=0", with " finishing" added once the
        // activity is finishing.
        return "screen=" + (host.screen() == null ? "none" : host.screen().getClass().getSimpleName())
                + " level=" + host.activity.currentLevel + " score=" + host.activity.getLevelState().score
                + (host.activity.isFinishing() ? " finishing" : "");
    }

    @Test
    public void run() throws Exception {
        try (GameHost host = start()) {
            System.out.println("start: " + state(host));
            host.open();
            System.out.println("open: " + state(host));
            // With no property the script is "", giving one empty step. That step and any empty
            // step between ';' signs are skipped.
            for (String step : System.getProperty("script", "").split(";")) {
                if (step.trim().isEmpty()) {
                    continue;
                }
                perform(host, step);
                System.out.println(step.trim() + ": " + state(host));
            }
        }
    }
}
