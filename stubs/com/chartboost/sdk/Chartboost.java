// Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): no network, no real ads.
// cacheInterstitial answers at once through the delegate; showInterstitial shows a blank ad
// that closes at once. Only the members this game calls.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Chartboost {

    public enum CBPIDataUseConsent { YES_BEHAVIORAL, NO_BEHAVIORAL }

    /** Last value given to setPIDataUseConsent (null until set). */
    public static volatile CBPIDataUseConsent piDataUseConsent;

    private static volatile ChartboostDelegate delegate;
    private static final Set<String> cached = ConcurrentHashMap.newKeySet();

    private Chartboost() {}

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        piDataUseConsent = consent;
    }

    /**
     * Ignores both ids, where the real SDK starts its session with them; the lifecycle hooks below
     * are empty too.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {}

    public static void setShouldHideSystemUI(boolean hide) {}

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}

    /** Caches at once: shouldRequestInterstitial, then (if true) didCacheInterstitial. */
    public static void cacheInterstitial(String location) {
        ChartboostDelegate d = delegate;
        if (d != null && !d.shouldRequestInterstitial(location)) return;
        cached.add(location);
        if (d != null) d.didCacheInterstitial(location);
    }

    /** Shows a blank ad that closes at once; does nothing if nothing is cached for location. */
    public static void showInterstitial(String location) {
        if (!cached.contains(location)) return;
        ChartboostDelegate d = delegate;
        if (d != null && !d.shouldDisplayInterstitial(location)) return;
        cached.remove(location);
        if (d != null) {
            d.didDisplayInterstitial(location);
            d.didCloseInterstitial(location);
        }
    }
}
