/*
 * Tests how the menu uses the rates server's reply: which records become level-list rows, how
 * rebuilt rows give back their textures, falling back to a second rates address, editing the
 * player's name on the on-screen keyboard, and a menu with no rates server at all. Each test
 * builds its own GameHost, opens it past loading and reads the MenuScreen's overlay.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dorverex.pixel1.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import server.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    static final File SERVED = new File("src/test/resources/server");

    @Test
    public void theReplyBecomesTheMenusRowsUntilAMalformedRecord() throws Exception {
        // Only the first two records become rows: the third, whose name holds '|', stops the list,
        // so neither it nor the record after it appears.
        try (GameHost host = new GameHost(SERVED, new RatesServer.Rate(1, "Ann", 500), new RatesServer.Rate(2, "Bob", 300),
                new RatesServer.Rate(3, "Eve|x", 100), new RatesServer.Rate(4, "", 0))) {
            host.open();
            host.frames(2);
            MenuScreen menu = (MenuScreen) host.screen();
            assertEquals(2, menu.overlay.levelList.levels.size());
            assertEquals("Bob", menu.overlay.levelList.levels.get(1).name);
            assertEquals(300, menu.overlay.levelList.levels.get(1).rate);
        }
    }

    @Test
    public void aNewListGivesBackTheTexturesOfTheRowsItReplaces() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            host.frames(2);
            host.tapAt(0.5f, 0.96f);
            host.frames(12);
            MenuScreen menu = (MenuScreen) host.screen();
            assertEquals(1, menu.overlay.levelList.medals.get(0).texture.refCount);
            // Rebuilding the rows from a copy of the same levels must leave the first medal
            // texture at one reference, so each reference the new rows take is matched by one the
            // old rows give back; otherwise the count would reach 2.
            menu.setLevels(new ArrayList<>(menu.overlay.levelList.levels));
            host.frames(2);
            assertEquals(1, menu.overlay.levelList.medals.get(0).texture.refCount);
        }
    }

    @Test
    public void whenTheFirstRatesServerIsDownTheNextOneAnswers() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        try (GameHost host = new GameHost(served, new RatesServer.Rate(1, "Ann", 500), new RatesServer.Rate(2, "", 0));
             RatesServer down = new RatesServer()) {
            // The file server hands out an ad_settings.txt naming the live rates server, while
            // "servers" now lists the closed server first, so Ann's row can only come through that
            // file.
            Files.write(new File(served, "ad_settings.txt").toPath(), Arrays.asList("=[javaServer]" + host.rates.address()));
            down.close();
            SettingsPrefs.putString("servers", RuntimeEnvironment.getApplication(), down.address() + " " + host.files.address());
            host.open();
            host.frames(2);
            MenuScreen menu = (MenuScreen) host.screen();
            assertEquals("Ann", menu.overlay.levelList.levels.get(0).name);
        }
    }

    @Test
    public void theKeyboardEditsThePlayersNameAtTheCursor() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            host.frames(2);
            MenuScreen menu = (MenuScreen) host.screen();
            host.tapAt(0.5f, 0.96f);
            host.frames(12);
            // Opens the keyboard; each following key tap runs its own two frames, and the typed
            // name is kept under "login", shown in the field with a '|' cursor and copied into the
            // row at index 3.
            host.tapAt(0.7f, 0.6f);
            assertTrue(menu.overlay.keyboardPanel.active);
            host.tapAt(0.611f, 0.895f);
            host.tapAt(0.85f, 0.755f);
            host.tapAt(0.611f, 0.895f);
            host.tapAt(0.944f, 0.895f);
            host.tapAt(0.278f, 0.895f);
            assertEquals("Box", SettingsPrefs.getString("login", RuntimeEnvironment.getApplication()));
            assertEquals("Box|", menu.overlay.nameField.lastText);
            assertEquals("Box", menu.overlay.levelList.names.get(3).name);
        }
    }

    @Test
    public void withNoRatesServerTheMenuWorksWithoutTheOverlay() throws Exception {
        try (GameHost host = Launch.start()) {
            // Closed before open(), so no reply arrives; the menu has no overlay but play still
            // starts.
            host.rates.close();
            host.open();
            host.frames(2);
            assertNull(((MenuScreen) host.screen()).overlay);
            host.tapAt(0.5f, 0.4f);
            assertTrue(host.screen() instanceof PlayFragment);
        }
    }
}
