// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentFormListener), keeping the
// obfuscated names this game overrides: a() = form loaded, b() = form opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded. */
    public void a() {}

    /** The form has opened. */
    public void b() {}

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

    public void onConsentFormError(String reason) {}
}
