/*
 * Keeps two ad-consent flags, whether the user is treated as being in the EU and whether ads may
 * be personalized, and pushes the second flag to the engine's ad control. refreshConsent first
 * applies values saved in preferences. It then asks the consent SDK for an update with the
 * publisher ids and overwrites those values when the SDK answers. createForm builds the consent
 * form once on the UI thread. showForm displays the form only after its listener has set
 * formLoaded, and closing the form runs refreshConsent again.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    /**
     * Both flags start true, so until preferences or the SDK say otherwise the user is treated as
     * in the EU with personalized ads.
     */
    public boolean isEu=true;
    public boolean isPersonalized=true;
    String[] publisherIds;
    ConsentManager(String[] publisherIds)
    {
        Logger.logDebug("GDPR","crete MyGDPR.");

        this.publisherIds=publisherIds;
    }
    void createForm()
    {
        GameApp.getEngine().runOnUiThread(new Runnable(){ public void run() {
            // A form that is already built is kept, so repeated calls create only one.
            if(form!=null)return;
            try {
                Logger.logDebug("GDPR","creteFormGDPR.");

                URL privacyUrl = null;
                try {
                    // A malformed policy URL is logged, and the builder then gets null.
                    privacyUrl = new URL(GameApp.getEngine().getResources().getString(MenuResIds.admob_policy));
                } catch (MalformedURLException e) {
                    Logger.logThrowable(e);
                }
                ConsentForm.Builder b =  new ConsentForm.Builder(GameApp.getEngine(), privacyUrl);
                b.withListener(new ConsentFormListener() {
                    @Override
                    public void a() {
                        // The only place formLoaded becomes true, which showForm waits for.
                        formLoaded = true;
                    }

                    @Override
                    public void onConsentFormError(String s) {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean aBoolean) {
                        // Closing the form reloads consent so the user's choice reaches
                        // setPersonalized and the ads.
                        refreshConsent(GameApp.getEngine());
                        formLoaded = false;
                        form.a();
                    }

                    @Override
                    public void b() {

                    }
                });
                b.c();
                b.b();
                form =b.a();
                form.a();
            } catch (Exception e) {
                Logger.logError("ERROR","create gdpr Form",e);
            }
        }});
    }
    void refreshConsent(final Activity activity)
    {
        // isEu is read from the "settingsMessage" preferences; when no value has been stored, the
        // user counts as in the EU.
        SharedPreferences settings = activity.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        boolean isEUSaved = settings.contains("IS_EU_save");
        Logger.logDebug("GDPR","isEUSaved= "+ isEUSaved);
        if (isEUSaved) {
            isEu = settings.getBoolean("IS_EU_save", true);
        } else {
            isEu = true;
        }
        Logger.logDebug("GDPR","loaded isEU= "+ isEu);
        // Inside the EU the last saved personalization choice is applied again; outside it, ads
        // are personalized.
        if (isEu) {
            boolean saved= SettingsPrefs.getBoolean("GDPR_save", GameApp.getEngine());
            Logger.logDebug("GDPR","loaded.= "+ saved);
            setPersonalized(saved);
        }
        else {
            setPersonalized(true);
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                try {
                    GameApp.getEngine().refreshAds();

                // The SDK's answer replaces the saved isEu value and is stored for the next start.
                isEu= ConsentInformation.getInstance(activity).d();
                SettingsPrefs.putBoolean("IS_EU_save",GameApp.getEngine(),isEu);

                Logger.logDebug("GDPR","onConsentInfoUpdated. isEU= "+ isEu);
                Logger.logDebug("GDPR","onConsentInfoUpdated. consentStatus= "+ consentStatus);

                if (isEu) {
                    // In the EU only an explicit PERSONALIZED status enables personalized ads;
                    // UNKNOWN and NON_PERSONALIZED both turn them off.
                    switch (consentStatus) {
                        case UNKNOWN:
                            setPersonalized(false);
                            break;
                        case PERSONALIZED:
                            setPersonalized(true);
                            break;
                        case NON_PERSONALIZED:
                            setPersonalized(false);
                            break;
                    }
                } else {
                    setPersonalized(true);
                }

                    GameApp.getEngine().refreshAds();
                } catch (Throwable e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                try {
                Logger.logDebug("GDPR","onFailedToUpdateConsentInfo. isPersonalized= "+ isPersonalized);

                // When the update fails, the previously saved choice stays in effect.
                setPersonalized( SettingsPrefs.getBoolean("GDPR_save", GameApp.getEngine()));
                } catch (Throwable e) {
                    Logger.logThrowable(e);
                }
            }
        });
    }
    /**
     * Every change of the personalization flag in this class passes through here, so the field,
     * the saved GDPR_save preference and the ad control are updated together.
     */
    public void setPersonalized(boolean personalized)
    {
        isPersonalized = personalized;
        SettingsPrefs.putBoolean("GDPR_save", GameApp.getEngine(), isPersonalized);
        GameApp.getEngine().getAdControl().setPersonalizedAds(isPersonalized);

        Logger.logDebug("GDPR","statusChange. isPersonalized= "+ isPersonalized);
    }
    ConsentForm form;
    boolean formLoaded;

    public void showForm() {
        Logger.logDebug("GDPR","form.show()");
        GameApp.getEngine().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Until the form reports that it has loaded, the request is only logged and
                // dropped, not queued.
                if (formLoaded) {
                    form.b();
                } else {
                    Logger.logDebug("GDPR","form not ready");
                }
            }
        });
    }
}
