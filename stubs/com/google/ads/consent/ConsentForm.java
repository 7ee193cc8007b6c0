// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentForm and its Builder): no network,
// no real form. Keeps the obfuscated names this game calls: Builder.a() builds, Builder.b()/c() are
// form options (accepted, no effect); form a() loads (listener a()), form b() shows (listener b(),
// then onConsentFormClosed with ConsentInformation.status and userPrefersAdFree = false).
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    /** Loads the form. */
    public void a() {
        if (listener != null) listener.a();
    }

    /** Shows the form, which closes at once. */
    public void b() {
        // Shows even if a() never loaded it; the SDK reports a form error then.
        if (listener != null) {
            listener.b();
            listener.onConsentFormClosed(ConsentInformation.status, Boolean.FALSE);
        }
    }

    public static final class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {}

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** A form option; no effect here. */
        public Builder b() {
            return this;
        }

        /** A form option; no effect here. */
        public Builder c() {
            return this;
        }

        /** Builds the form. */
        public ConsentForm a() {
            return new ConsentForm(listener);
        }
    }
}
