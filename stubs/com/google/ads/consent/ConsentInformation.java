// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentInformation): no network.
// requestConsentInfoUpdate answers at once with the status held in the static field `status`
// (default UNKNOWN; tests set it). d() ("in the EEA or location unknown") is always true.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {

    /** The status every update answers with; tests may set it. */
    public static volatile ConsentStatus status = ConsentStatus.UNKNOWN;

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    private ConsentInformation() {}

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Ignores publisherIds and answers on the caller's thread; the SDK answers later, after a
        // network request.
        listener.onConsentInfoUpdated(status);
    }

    /** In the EEA or location unknown. */
    public boolean d() {
        return true;
    }
}
