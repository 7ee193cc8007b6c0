/*
 * Tests two settings paths: the control type picked on the settings screen, its on/off marks, its
 * saved value and its reading at a later start; and the consent status, which sets the ad unit's
 * flag and Chartboost's data-use value and is read again through the privacy form.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import dorverex.pixel1.Launch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * ConsentInformation.status is static and one test changes it, so it goes back to UNKNOWN
     * after each test.
     */
    @After
    public void unknownConsent() {
        ConsentInformation.status = ConsentStatus.UNKNOWN;
    }

    @Test
    public void theChosenControlTypeIsMarkedSavedAndReadAtTheNextStart() throws Exception {
        DeviceInfo.ControlType chosen;
        try (GameHost host = Launch.start()) {
            host.open();
            host.tapAt(0.075f, 0.045f);
            SettingsScreen settings = (SettingsScreen) host.screen();
            assertEquals(DeviceInfo.ControlType.swipes, host.activity.controlType);
            host.tapAt(0.5f, 0.2f);
            chosen = host.activity.controlType;
            // This tap must change the type the previous one chose; its item, at index 1, then
            // shows the on texture and index 0 the off one.
            host.tapAt(0.5f, 0.35f);
            assertFalse(chosen == host.activity.controlType);
            chosen = host.activity.controlType;
            assertSame(TextureManager.getTextureById(ResourceIds.on), settings.items.get(1).frontQuad.texture);
            assertSame(TextureManager.getTextureById(ResourceIds.off), settings.items.get(0).frontQuad.texture);
            assertEquals(chosen.name(), SettingsPrefs.getString("controlType", RuntimeEnvironment.getApplication()));
            host.back();
            assertTrue(host.screen() instanceof MenuScreen);
        }
        // A second host within the same test reads the same preferences, so this start must come
        // up with the saved type.
        try (GameHost host = Launch.start()) {
            assertEquals(chosen, host.activity.controlType);
        }
    }

    @Test
    public void theConsentStatusReachesTheAdUnitAndThePrivacyFormRefreshesIt() throws Exception {
        ConsentInformation.status = ConsentStatus.PERSONALIZED;
        try (GameHost host = Launch.start()) {
            host.open();
            AdUnit chartboost = host.activity.getAdControl().adUnits.get(3);
            assertTrue(chartboost.personalized);
            assertEquals(Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL, Chartboost.piDataUseConsent);
            // Changed only before the privacy form is tapped, so only the form's refresh can carry
            // it to the ad unit.
            ConsentInformation.status = ConsentStatus.NON_PERSONALIZED;
            host.tapAt(0.075f, 0.045f);
            host.tapAt(0.5f, 0.65f);
            // Waits for worker-pool work and runs what it posted to the main thread before the
            // checks.
            host.settle();
            assertFalse(chartboost.personalized);
            assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.piDataUseConsent);
            assertFalse(SettingsPrefs.getBoolean("GDPR_save", RuntimeEnvironment.getApplication()));
        }
    }
}
