/*
 * Robolectric tests of the advertising layer, each starting a GameHost through Launch and closing
 * it with try-with-resources. They check how served ad settings are parsed and kept, the delay
 * between interstitials, reloading ads from the privacy form, the exit banner's store link, reuse
 * of the cached promo image at other sizes, and the one-time feedback prompt.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import dorverex.pixel1.Launch;
import dorverex.pixel1.PlayTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsFileIsParsedAndItsSavedCopyStaysWhenTheServerHasNone() throws Exception {
        File settings = served.newFile("ad_settings.txt");
        // The lines mix entries to be used with ones that must not be. adIds ending as [3] shows
        // that neither the foreign package's 7 nor the non-numeric seven is taken.
        Files.write(settings.toPath(), Arrays.asList(
                "=[interstitial]3",
                "=dorverex.pixel1[exit]com.example.promo",
                "=[myAds]com.example.other",
                "=[javaServer]127.0.0.1:4000",
                "=[fileServer]http://127.0.0.1:4001",
                "=[admob_rewarded]1",
                "=[skin]dark",
                "=com.example.foreign[interstitial]7",
                "=[interstitial]seven",
                "no header"));
        try (GameHost host = Launch.start(served.getRoot())) {
            host.open();
            AdControl ads = host.activity.getAdControl();
            assertEquals(Arrays.asList(3), ads.adIds);
            assertEquals("com.example.promo", ads.promo.appToPromote);
            assertEquals(Arrays.asList("com.example.other"), ads.promo.relatedApps);
            assertEquals("dark", SettingsPrefs.getString("skin", app));
            // Two servers follow from one javaServer line, so the list holds one entry besides the
            // file's own.
            assertEquals(2, host.engine.network.javaServers.size());
            assertEquals(2, host.engine.network.fileServers.size());
            // With the served file gone, a second load must leave the ids parsed earlier in force.
            settings.delete();
            host.engine.adSettings.loadSettings();
            assertEquals(Arrays.asList(3), ads.adIds);
        }
    }

    @Test
    public void anInterstitialShowsAfterARunAndNotAgainWithinTheDelay() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            PlayTest.playToTheEnd(host);
            host.frames(32);
            assertTrue(host.screen() instanceof MenuScreen);
            long shown = host.activity.getAdControl().lastShownTime;
            // A nonzero time shows that an interstitial was shown after the first run.
            assertTrue(shown > 0);
            PlayTest.playToTheEnd(host);
            host.frames(32);
            // The second run ends within the delay, so the time must be unchanged.
            assertEquals(shown, host.activity.getAdControl().lastShownTime);
        }
    }

    @Test
    public void thePrivacyFormLoadsTheAdsAgainAfterTheFirstLoadHasEnded() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            // adUnits is keyed by the id given to each AdUnit's constructor.
            AdUnit unit = host.activity.getAdControl().adUnits.get(3);
            assertTrue(unit.loaded);
            // loaded is cleared so that only a new load can set it again.
            unit.loaded = false;
            host.tapAt(0.075f, 0.045f);
            // This taps the settings row at 0.65, which is row 3 (0.2 + 0.15 × 3), the privacy row
            // after three control rows.
            host.tapAt(0.5f, 0.65f);
            host.settle();
            assertTrue(unit.loaded);
        }
    }

    @Test
    public void theExitScreenBannerOpensThePromotedAppsStorePage() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            assertNotNull(host.activity.getAdControl().promo.image);
            host.back();
            assertTrue(host.screen() instanceof ExitScreen);
            host.tapAt(0.5f, 0.45f);
            Intent store = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.promo", store.getDataString());
        }
    }

    @Test
    public void thePromoImageTakenAtItsOwnSizeStillScalesToOthers() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            assertNotNull(host.activity.getAdControl().promo.image);
            // The image is fetched at 16 and then at 8. The first bitmap must stay unrecycled, and
            // the second, smaller copy must still be produced.
            Bitmap own = host.activity.bitmapCache.getFileBitmap(app, "com.example.promo.jpg", 16, 16);
            assertFalse(own.isRecycled());
            assertNotNull(host.activity.bitmapCache.getFileBitmap(app, "com.example.promo.jpg", 8, 8));
        }
    }

    @Test
    public void theFeedbackPromptComesOnceFromLevelFiveAndItsButtonOpensTheStore() throws Exception {
        // The stored level of 5 reaches the level at which the feedback prompt appears.
        SettingsPrefs.putInt("levelId", app, 5);
        try (GameHost host = Launch.start()) {
            host.open();
            // Marking an ad as just shown keeps the interstitial inside its delay, so the feedback
            // page is what follows the run.
            host.activity.getAdControl().lastShownTime = System.currentTimeMillis();
            PlayTest.playToTheEnd(host);
            host.frames(32);
            assertTrue(host.screen() instanceof FeedbackPage);
            host.tapAt(0.75f, 0.6f);
            Intent store = shadowOf(host.activity).getNextStartedActivity();
            assertEquals("https://play.google.com/store/apps/details?id=dorverex.pixel1", store.getDataString());
            assertTrue(host.screen() instanceof MenuScreen);
            // A second run returns straight to the menu, which shows the prompt appears only once.
            PlayTest.playToTheEnd(host);
            host.frames(32);
            assertTrue(host.screen() instanceof MenuScreen);
        }
    }
}
