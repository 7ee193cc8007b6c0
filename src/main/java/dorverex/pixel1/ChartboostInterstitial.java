/*
 * Adapts the Chartboost SDK's interstitial ads to the app's AdUnit interface. initialize() applies
 * the personalization consent, starts the SDK with the app id and signature, registers the
 * delegate and calls onCreate, so it has to run before load() or show(). load() clears the shared
 * loaded flag on a worker thread and asks the SDK to cache the "Default" location. The delegate
 * sets loaded to true when caching finishes, and show() only displays an ad while it is true. The
 * lifecycle methods forward to the matching Chartboost calls, passing the engine.
 */
package dorverex.pixel1;

import app.ui.AdUnit;
import app.ui.GameApp;
import app.ui.Logger;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

class ChartboostInterstitial extends AdUnit {
    /**
     * Future of the most recent load(); the cache-success and load-failure callbacks both cancel
     * it.
     */
    Future task;
    ChartboostDelegate delegate;
    String tag = "ChartBoostAds";
    String appId;
    String appSignature;
    ChartboostInterstitial(String appId, String appSignature) {
        super(3);
        this.appId = appId;
        this.appSignature = appSignature;
        name = "CHARTBOOST";
        // Set up the delegate
		delegate = new ChartboostDelegate() {

			// This is the only place loaded becomes true, and that flag is what lets show() go
			// ahead.
			@Override
			public void didCacheInterstitial(String location) {
				Logger.logTrace(name, "DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
				Logger.log(tag, name + " - loaded and ready");
				loaded = true;
				task.cancel(true);
			}

			@Override
			public void didCacheRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("DID CACHE REWARDED VIDEO: '%s'",
								location != null ? location : "null"));
			}

			@Override
			public void didClickInterstitial(String location) {
				Logger.logTrace(name,
						"DID CLICK INTERSTITIAL: "
								+ (location != null ? location : "null"));
			}

			@Override
			public void didClickRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("DID CLICK REWARDED VIDEO '%s'",
								location != null ? location : "null"));
			}

			// Closing an interstitial moves the game screen to the menu fragment through
			// setNextFragment on the game view's screen controller.
			@Override
			public void didCloseInterstitial(String location) {
				Logger.logTrace(name, "DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
                GameApp.getEngine().getGameView().renderer.screenController.setNextFragment(GameApp.getEngine().getGameView().renderer.screenController.menuFragment);
			}

			@Override
			public void didCloseRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("DID CLOSE REWARDED VIDEO '%s'",
								location != null ? location : "null"));
			}

			@Override
			public void didCompleteRewardedVideo(String location, int reward) {
				Logger.logTrace(
						name,
						String.format(
								"DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
								location != null ? location : "null", reward));
			}

			@Override
			public void didDismissInterstitial(String location) {
				Logger.logTrace(name,
						"DID DISMISS INTERSTITIAL: "
								+ (location != null ? location : "null"));
			}

			@Override
			public void didDismissRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("DID DISMISS REWARDED VIDEO '%s'",
								location != null ? location : "null"));
			}

			@Override
			public void didDisplayInterstitial(String location) {
				Logger.logTrace(name,
						"DID DISPLAY INTERSTITIAL: "
								+ (location != null ? location : "null"));
			}

			@Override
			public void didDisplayRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
			}

			// On failure, loaded keeps the false set in load(), so show() keeps returning false
			// until a later load() caches an ad.
			@Override
			public void didFailToLoadInterstitial(String location,
					CBError.CBImpressionError error) {
				Logger.logTrace(name,
						"DID FAIL TO LOAD INTERSTITIAL Location="
								+ (location != null ? location : "null")
								+ " Error: " + error.name());
				task.cancel(true);
			}

			@Override
			public void didFailToLoadRewardedVideo(String location,
					CBError.CBImpressionError error) {
				Logger.logTrace(
						name,
						String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
			}

			@Override
			public void didFailToRecordClick(String location, CBError.CBClickError error) {
				Logger.logTrace(name, "DID FAILED TO RECORD CLICK "
						+ (location != null ? location : "null") + ", error: "
						+ error.name());
			}

			// Returning true here and in the two should-methods below lets the SDK request and
			// display every ad with no app-side gating.
			@Override
			public boolean shouldDisplayInterstitial(String location) {
				Logger.logTrace(name,
						"SHOULD DISPLAY INTERSTITIAL '"
								+ (location != null ? location : "null"));
				return true;
			}

			@Override
			public boolean shouldDisplayRewardedVideo(String location) {
				Logger.logTrace(name,
						String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'",
								location != null ? location : "null"));
				return true;
			}

			@Override
			public boolean shouldRequestInterstitial(String location) {
				Logger.logTrace(name,
						"SHOULD REQUEST INTERSTITIAL '"
								+ (location != null ? location : "null"));
				return true;
			}

			@Override
			public void willDisplayVideo(String location) {
				Logger.logTrace(name,
						String.format("WILL DISPLAY VIDEO '%s", location));
			}
		};
    }
	@Override
	public void onStart() {
		Chartboost.onStart(GameApp.getEngine());
	}
	@Override
	public void onStop() {
		Chartboost.onStop(GameApp.getEngine());
	}
	@Override
	public void onResume() {
		Chartboost.onResume(GameApp.getEngine());
	}
	@Override
	public void onPause() {
		Chartboost.onPause(GameApp.getEngine());
	}
	/**
	 * The return value says whether showInterstitial was called, not whether an ad appeared;
	 * loaded is not cleared here, only by the next load().
	 */
	@Override
	public boolean show() {
		if (loaded) {
			Chartboost.showInterstitial("Default");
			return true;
		} else {
			Logger.log(tag, name + " - not ready! cant show");
			return false;
		}
	}
	@Override
	public void onDestroy() {
		Chartboost.onDestroy(GameApp.getEngine());
	}
	/**
	 * The Future resolves to true once cacheInterstitial returns without throwing, which means the
	 * request was issued, not that an ad arrived; arrival is signalled through
	 * didCacheInterstitial. Any Throwable is sent to the crash reporter and the result is false.
	 */
	@Override
	public Future load() {
		task = GameApp.getEngine().workerPool.submit(new Callable() {
			@Override
			public Object call() {
				boolean result = false;
				try {
					Logger.log(tag, name + " -  start load() isPersonizedLoaded=" + personalized);
					// Resetting before the request keeps show() from acting on a flag left from an
					// earlier ad while the new one is still caching.
					loaded = false;
					Chartboost.cacheInterstitial("Default");
					result = true;
				} catch (Throwable t) {
					GameApp.getEngine().getCrashReporter().logException(t, "load Chartboost error");
				}
				return result;
			}
		});
		return task;
	}

	/**
	 * The steps run in a fixed order: consent goes in before startWithAppId, and the delegate is
	 * registered before onCreate. Any Exception or Error is reported and swallowed, so a caller
	 * cannot tell from this method whether the SDK started.
	 */
	@Override
	public void initialize() {
		try {
			Logger.log(tag, name + " -  start initialize(). isPersonalized= " + personalized);
			Chartboost.setPIDataUseConsent(GameApp.getEngine(), personalized ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
			Logger.log(tag, name + " -  Chartboost.setPIDataUseConsent");
			Chartboost.startWithAppId(GameApp.getEngine(), appId, appSignature);
			Logger.log(tag, name + " -  Chartboost.startWithAppId");
			Chartboost.setShouldHideSystemUI(false);
			Chartboost.setDelegate(delegate);
			Chartboost.onCreate(GameApp.getEngine());
			Logger.log(tag, name + " end initialize()");
		} catch (Exception | Error ex){
            GameApp.getEngine().getCrashReporter().reportException(ex);
			Logger.log(tag, name + " - initialize Error");
		}
	}

	/**
	 * Uses the same mapping as initialize(): true gives YES_BEHAVIORAL and false gives
	 * NO_BEHAVIORAL.
	 */
	@Override
	public void applyConsent(boolean p) {
		Chartboost.setPIDataUseConsent(GameApp.getEngine(), p ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
	}
}
