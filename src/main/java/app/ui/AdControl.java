/*
 * Coordinates a group of ad units kept by id, with adIds giving the order in which they are tried.
 * Loading runs as one task on the engine's worker pool and cycles through the ids until a unit
 * reports loaded. Showing is posted to the UI thread and displays the first loaded unit in adIds
 * order, then restarts the minimum delay measured from lastShownTime. Lifecycle, visibility and
 * consent calls go to every unit in adUnits. PromoAd separately prepares a square, power-of-two
 * sized image for an app to promote.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class AdControl
{
    /**
     * Wall-clock millis of the last show attempt; it starts at 0, so the first delay check passes.
     * Written in the UI-thread runnable of showAd and read by isAdReady and showAd.
     */
    long lastShownTime;
    /**
     * Future of the most recent background load, null before the first one; while it is not done,
     * loadAds starts nothing new.
     */
    Future      loadTask; 
    public PromoAd promo;
    
    /**
     * Ids in priority order; both loading and showing walk this list, and an id with no entry in
     * adUnits is skipped.
     */
    List<Integer> adIds = new ArrayList();
    /**
     * Every registered unit by id; lifecycle and consent calls iterate this map rather than adIds,
     * so a unit absent from adIds still receives them.
     */
    SparseArray<AdUnit> adUnits = new SparseArray();
    
    AdControl()
    {
        promo = new PromoAd();
    }
    
    /**
     * Forwards the new visibility to every unit, then starts a load only if no earlier load task
     * is still pending.
     */
    void onVisibilityChanged(boolean visible)
    {
        for (int i=0; i<adUnits.size();i++) 
        {
            adUnits.valueAt(i).onVisibilityChanged(visible);
        }
        if (loadTask == null || loadTask.isDone()) loadAds();
    }

    // consent reaches every ad unit
    void setPersonalizedAds(boolean personalized)
    {
        // Each unit first gets the flag stored in its field and is then told to apply it.
        for (int i=0; i<adUnits.size();i++)
        {
            adUnits.valueAt(i).personalized = personalized;
            adUnits.valueAt(i).applyConsent(personalized);
        }
    }

    /**
     * True only when the delay since the last show has passed and at least one id in adIds maps to
     * a loaded unit; with a 60000 ms delay and a show 30000 ms ago it returns false whatever the
     * units' state.
     */
    public boolean isAdReady()
    {
        if ((System.currentTimeMillis() - lastShownTime) < GameApp.getEngine().getAdDelay()) {Logger.log("AD Control", "AD delay time.");return false;}  
        
        boolean ready = false;
        for (int i=0; i<adIds.size(); i++)
        {
            AdUnit unit = adUnits.get(adIds.get(i));
            if (unit!=null && unit.loaded) ready = true;
        }
        return ready;
    }
    
    /**
     * A call while the previous task is still running is a no-op, so at most one load runs at a
     * time. The task's Boolean is true only when the last unit it looked at ended up loaded.
     */
    public void loadAds()
    {
        if (loadTask != null && !loadTask.isDone()) 
        {
            Logger.logDebug("AD Control", "ads load in progress. skip load");
            return;
        }
        
        loadTask = GameApp.getEngine().workerPool.submit(new Callable()
        {
            @Override 
            public Boolean call() 
            {
                Logger.logDebug("AD Control", "ads load start.");                
                // With no ids there is nothing to try, so the task ends with false.
                if (adIds.isEmpty()) return false;

                int ind = -1;
                String message = "";
                AdUnit unit = null;
                // try the ad units in turn until one of them loads
                for (int i=0; i<50; i++) 
                {
                    // An interrupt, including one re-raised after task.get below, ends the cycle
                    // before the next attempt.
                    if (Thread.currentThread().isInterrupted()) break;           
                    // Since ind starts at -1 the first pick is index 0; with three ids the order
                    // is 0, 1, 2, 0, 1, and so on, for at most 50 passes in total.
                    ind = (ind + 1) % adIds.size();

                    unit = adUnits.get(adIds.get(ind));                    
                    if (unit != null) 
                    {
                        // A unit whose loads count has reached 50 is not loaded again, only
                        // logged.
                        if (unit.loads < 50)
                        {
                            Logger.log("AD Control", "load ads: "+unit.name);
                            // The engine's current sourceId is copied onto the unit before every
                            // load attempt.
                            unit.sourceId = GameApp.getEngine().sourceId;
                            Future task = unit.load();
                            // Blocks this worker thread until the unit's own load finishes; other
                            // exceptions are logged and the loop moves on to the next id.
                            try {task.get();} catch (InterruptedException in) {Thread.currentThread().interrupt();}
                                               catch (Exception e) {Logger.logThrowable(e);}
                            // The first unit that reports loaded ends the search; otherwise the
                            // failure text is logged and the next id is tried.
                            if (unit.loaded) {Logger.log("AD Control", "ads loaded:"+unit.name);break;}
                            else message = "ads not loaded:"+unit.name;
                        }
                        else message = "ads load failed ad="+unit.name+"  ad.loads>ad.MaxLoads";
                    }
                    else message = "ads load failed ad==null";
                    Logger.log("AD Control", message);
                }
                
                Logger.logDebug("AD Control", "ads load end.");
                // If the loop broke on success, unit is the loaded one; after 50 failed passes or
                // an interrupt it is whatever unit was tried last.
                if (unit!=null && unit.loaded) return true;
                return false;
            }
        });
    }

    /**
     * Each unit runs inside its own try block, so a unit that throws is reported to the crash
     * reporter and the remaining units are still initialized.
     */
    void onCreate()
    {
        for (int i=0; i<adUnits.size();i++) 
        {
            AdUnit unit = adUnits.valueAt(i);
            try
            {
                Logger.log("AD Control", "onCreate "+unit.name);
                unit.initialize();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}
        }
    }

    /**
     * Uses the same per-unit isolation as onCreate, as do onPause, onResume, onStart and onStop
     * below.
     */
    void onDestroy()
    {
        for (int i=0; i<adUnits.size();i++)
        {
            AdUnit unit = adUnits.valueAt(i);
            try       
            {
                Logger.log("AD Control", "onDestroy "+unit.name);
                unit.onDestroy();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}
        }
    }

    void onPause()
    {
        for (int i=0; i<adUnits.size();i++)
        {
            AdUnit unit = adUnits.valueAt(i);
            try        
            {
                Logger.log("AD Control", "onPause "+unit.name);
                unit.onPause();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}            
        }
    }

    void onResume()
    {
        for (int i=0; i<adUnits.size();i++)
        {
            AdUnit unit = adUnits.valueAt(i);
            try       
            {
                Logger.log("AD Control", "onResume "+unit.name);
                unit.onResume();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}            
        }
   }

    void onStart()
    {
        for (int i=0; i<adUnits.size();i++)
        {
            AdUnit unit = adUnits.valueAt(i);
            try      
            {
                Logger.log("AD Control", "onStart "+unit.name);
                unit.onStart();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}            
            
        }
    }

    void onStop()
    {
        for (int i=0; i<adUnits.size();i++)
        {
            AdUnit unit = adUnits.valueAt(i);
            try  
            {
                Logger.log("AD Control", "onStop "+unit.name);
                unit.onStop();
            }
            catch (Throwable th) {GameApp.getEngine().getCrashReporter().logException(th, "AD Control");}            
            
        }
    }

    /**
     * VR mode, the delay and readiness are checked on the calling thread. The actual show is
     * posted to the UI thread, so each unit's loaded flag is checked again there.
     */
    public void showAd()
    {
        Logger.log("AD Control", "showAD");
        if (GameApp.vrMode) {Logger.log("AD Control", "Cant show ads in VR mode!");return;}

        if ((System.currentTimeMillis() - lastShownTime) < GameApp.getEngine().getAdDelay()) {Logger.log("AD Control", "AD delay time."); return;}
        if (!isAdReady()) {Logger.log("AD Control", "canShowInterstitialAd==false"); return;}
        GameApp.getEngine().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdUnit unit;
                try
                {
                    // Walks adIds in priority order and shows only the first loaded unit; the
                    // return ends the runnable after that single show.
                    for (int i=0; i<adIds.size(); i++)
                    {
                        String message="";
                        unit = adUnits.get(adIds.get(i));
                        if (unit!=null && unit.loaded)
                        {
                            Logger.log("AD Control", "show ads:" + unit.name);
                            boolean res = unit.show();
                            GameApp.getEngine().getCrashReporter().reportMessage("AD Control", unit.name);
                            // The delay restarts whether or not show succeeded.
                            lastShownTime = System.currentTimeMillis();
                            // When show returns false, the screen controller is sent to its menu
                            // fragment.
                            if (!res)
                            {
                                Logger.log("AD Control", "ad return false");
                                GameApp.getEngine().getGameView().renderer.screenController.setNextFragment(GameApp.getEngine().getGameView().renderer.screenController.menuFragment);
                            }
                            return;
                        }
                        else message += "ad:"+ (unit==null? i+"==null" : unit.name+" not ready");
                        Logger.log("AD Control", message);
                    }
                }
                catch (Exception | Error th) {GameApp.getEngine().getCrashReporter().reportException(th);}
            }
        });
    }
    
    
    /**
     * Holds the name of the app to promote and its decoded image. loader is a Runnable that reads
     * the image file, and the code that runs it decides the thread.
     */
    public class PromoAd
    {
        public ArrayList<String> relatedApps = new ArrayList();
        /**
         * Base of the image file name, appToPromote + ".jpg"; null means there is nothing to
         * promote.
         */
        String appToPromote = null;
        /**
         * Updated to appToPromote only after a bitmap was obtained for it.
         */
        String promotedPackage = null;
        int adImageSize;  
        Bitmap image = null;
        /**
         * Held while a non-null image is replaced, so the old bitmap is recycled only after the
         * field already refers to the new one.
         */
        final Object imageLock = new Object();
        Runnable loader;
    
        PromoAd()
        {
            // Points the outer promo field at this instance during construction, before the outer
            // constructor's own assignment runs.
            promo = this;
            loader = new Runnable() 
            {
                @Override
                public void run()
                {
                    if (appToPromote == null) {Logger.logDebug("AD Control", "no app to promoute :(");return;}
                    // The size is based on the shorter screen side: below 128 it is 512, otherwise
                    // two thirds of that side capped at 512.
                    int screenDim = Math.min(GameApp.getEngine().getGameView().renderer.getScreenWidth(), GameApp.getEngine().getGameView().renderer.getScreenHeight());
                    if (screenDim < 128) adImageSize = 512;
                    else adImageSize = Math.min(screenDim * 2/3, 512);
                    // round the image size down to a power of two
                    int newSize = 1;
                    // For a shorter side of 400 the size is 266; the powers 8 to 256 fit and 512
                    // does not, so it becomes 256. A side of 900 gives 600, capped to 512, which
                    // stays 512.
                    for (int i=3; i<10;i++)
                        if (adImageSize >= (int) Math.round(Math.pow(2, i))) newSize = (int) Math.round(Math.pow(2, i));
                        else break; 
                    adImageSize = newSize;
                    Logger.logDebug("AD Control", "start read appToPromouteFile "+appToPromote+"  adImageSize="+adImageSize);
                    // Once an image exists, the new bitmap is loaded and assigned and the old one
                    // recycled, all under imageLock; the first load assigns directly.
                    if (image != null)
                    {
                        synchronized (imageLock)
                        {
                            Bitmap old = image;
                            image = GameApp.getEngine().bitmapCache.getFileBitmap(GameApp.getAppContext(), appToPromote+".jpg", adImageSize, adImageSize);
                            old.recycle();
                        }
                    }
                    else image = GameApp.getEngine().bitmapCache.getFileBitmap(GameApp.getAppContext(), appToPromote+".jpg", adImageSize, adImageSize);
                    if (image != null) promotedPackage = appToPromote;
                }
            };
        }
        
        boolean isReady()
        {
            // Needs both a name and an image; promotedPackage is not checked.
            if (appToPromote==null || image==null) {Logger.logDebug("AD Control", "appToPromoute="+appToPromote+"   image="+image); return false;}
            else return true;
        }
    }

}
