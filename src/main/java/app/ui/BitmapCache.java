/*
 * Loads bitmaps from app resources and from files in the app's private files directory, shrinking
 * them to fit memory and screen. The constructor fixes a minimum power-of-two sample size from
 * display size and free memory, and loadResource starts from that size when decoding textures that
 * must have power-of-two sides. getCachedBitmap and getFileBitmap share one map of soft
 * references. A key ending in "|" holds the full decoded source and a key with width and height
 * holds a scaled copy, so repeated requests can reuse either. Failures are logged to the engine's
 * crash reporter and answered with null.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
    /**
     * Set of allowed texture sides, built on first use by loadResource; looking up any other value
     * gives SparseIntArray's default of 0.
     */
    SparseIntArray powersOfTwo;
    /**
     * Smallest inSampleSize that loadResource will use, between 1 and 4, chosen once in the
     * constructor.
     */
    public int minSampleSize;

    /**
     * Created lazily by both getters. Soft references let the garbage collector drop entries under
     * memory pressure, so a hit can come back empty and trigger a new decode.
     */
    private HashMap<String, SoftReference<Bitmap>> cache;

    /**
     * Decodes a resource, shrunk by a power of two until both sides are at most size, and returns
     * it only if both decoded sides are powers of two; otherwise returns null.
     */
    Bitmap loadResource(int resID, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(GameApp.getAppContext().getResources(), resID, options);
        int w=options.outWidth;
        int h=options.outHeight;
        if(powersOfTwo==null) {
            powersOfTwo = buildPowerTable();
        }
        int inSampleSize=minSampleSize;
        // Doubles from minSampleSize until both sides fit. Example: a 2048x1024 image with size
        // 512 and minSampleSize 1 goes 1, 2, 4, and stops because 2048/4 = 512 is no longer above
        // the limit.
        while (w/inSampleSize > size||  h/inSampleSize > size) {
            inSampleSize *= 2;
        }
        Bitmap result=null;
        // Out of memory doubles the sample size and tries again; the bound of 1000 stops the
        // retries and leaves null.
        while (result == null && inSampleSize < 1000) {
            try {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = inSampleSize;
                // Density scaling is turned off so the decoded size is the source size divided by
                // the sample size, which the power-of-two check depends on.
                options2.inScaled=false;
                result = BitmapFactory.decodeResource(GameApp.getAppContext().getResources(), resID, options2);
            } catch (OutOfMemoryError ex) {
                GameApp.getEngine().getCrashReporter().logException(ex, "getBitmapForGLES");
                inSampleSize *= 2;
            }
        }

        if(result!=null){
            // A side missing from the table reads as 0. The message reports the source size from
            // the first pass, not the decoded size.
            if(powersOfTwo.get(result.getWidth()) <=0 || powersOfTwo.get(result.getHeight()) <=0 ){
                // bitmap sizes must be powers of two
                Throwable ex = new Throwable("Wrong image size:("+ w + "," + h +")!");
                GameApp.getEngine().getCrashReporter().reportException(ex);
                return null;
            }else {
                return result;
            }
        }
        return null;
    }

    /**
     * Picks minSampleSize from two limits, each doubled while still needed, keeps the larger and
     * caps it at 4.
     */
    BitmapCache()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        GameApp.getEngine().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int minSize=Math.min(metrics.widthPixels, metrics.heightPixels);
        int inSampleSize = 1;
        // Doubles until 512 divided by the sample size is no more than the shorter screen side.
        // Example: a shorter side of 200 goes 1, 2, 4, because 512/4 = 128 fits; a side of 512 or
        // more keeps 1.
        while (512.0f/inSampleSize/minSize > 1) {
            inSampleSize *= 2;
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) GameApp.getEngine().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;
        int inSampleSize2 = 1;
        // Same doubling against 100 megabytes of available memory. Example: with 30 MB available
        // it goes 1, 2, 4, since 100/4 = 25 is under 30.
        while (100.0f/inSampleSize2/availableMegs > 1) {
            inSampleSize2 *= 2;
        }
        Logger.logTrace("int inSampleSize = ", inSampleSize+"  "+inSampleSize2+ "  availableMegs="+availableMegs);
        minSampleSize=Math.min(4, Math.max(inSampleSize, inSampleSize2));

    }
    /**
     * Creates an empty bitmap of the given size. A zero side, or any throwable from creation
     * including out of memory, yields null.
     */
    Bitmap newBitmap(int tx_width,int tx_height, Bitmap.Config config)
    {
        Bitmap result= null;
        try {
            if (tx_width == 0 || tx_height == 0) {
                Logger.logDebug("UM", "width:" + tx_width + "  height:" + tx_height);
                return null;
            }
            result = Bitmap.createBitmap(tx_width, tx_height, config);
        } catch (Throwable e) {
            GameApp.getEngine().getCrashReporter().logException(e, "createBitmap");
        }
        return result;

    }
    /**
     * Returns the resource scaled to exactly width by height. A live, unrecycled scaled entry is
     * returned at once. Otherwise the full-size source is taken from the cache or decoded, then
     * scaled and cached under both keys.
     */
    public Bitmap getCachedBitmap(Context context, int resource,int width,int height) {
        Bitmap result= null;

        try {
            if (width == 0 || height == 0) {
                Logger.logDebug("UM", "width:" + width+"  height:"+height);
                    return null;
            }
            SoftReference<Bitmap> ref;
            if (cache == null) {
                cache = new HashMap<>();
            }
            ref = cache.get(resource + "|" + width + "|" + height);
            if (ref != null) {
                result = ref.get();
            }
            if (result != null && !result.isRecycled()) {
                return result;
            } else {
                Bitmap preResult = null;
                int zoom = 1;

                ref = cache.get(resource + "|");
                if (ref != null) {
                    preResult = ref.get();
                }

                // On out of memory the sample size grows by one per try (1, 2, 3, ...) rather than
                // doubling; reaching 100 gives up with null.
                while (preResult == null || preResult.isRecycled()) {
                    try {

                        if (zoom == 100) {
                            Logger.logDebug("UM", "preResult==null");
                            return null;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = zoom;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


                        preResult = BitmapFactory.decodeResource(context.getResources(), resource, options);

                        if (preResult != null)
                            cache.put(resource + "|", new SoftReference<>(preResult));

                    } catch (OutOfMemoryError e) {
                        zoom += 1;
                    }
                }

                // Filtered scaling to the exact requested size, which ignores aspect ratio; the
                // source stays cached for other sizes.
                result = Bitmap.createScaledBitmap(preResult, width, height, true);
                cache.put(resource + "|" + width + "|" + height, new SoftReference(result));

            }
        } catch (Exception e) {
                GameApp.getEngine().getCrashReporter().logException(e,"getBitmap");
        }
        return result;
    }
    /**
     * Uses the same two-level caching as getCachedBitmap, but reads the source from path under the
     * app's files directory and makes the returned bitmap mutable. A scaled entry found in the
     * cache is returned without a recycled check.
     */
    Bitmap getFileBitmap(Context context,String path,int width,int height) {
        Bitmap result = null;
        try {
            if (width == 0 || height == 0) {
                Logger.logDebug("UM", "width:" + width+"  height:"+height);
                return null;
            }
            SoftReference<Bitmap> ref;
            if (cache == null) {
                cache = new HashMap<>();
            }
            Bitmap bmp = null;
            ref = cache.get(path + "|" + width + "|" + height);
            if (ref != null) {
                bmp = ref.get();
            }
            if (bmp != null ) {
                    return bmp;
            } else {
                try {
                    Bitmap preResult = null;
                    int zoom = 1;

                    ref = cache.get(path + "|");
                    if (ref != null) {
                        preResult = ref.get();
                    }
                    PackageManager m = context.getPackageManager();
                    String s = context.getPackageName();
                    String fullFilePath = null;
                    try {
                        PackageInfo p = m.getPackageInfo(s, 0);
                        fullFilePath = p.applicationInfo.dataDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w("UM", "Error Package name not found ", e);
                    }

                    // A missing file makes FileInputStream throw, and the outer catch turns that
                    // into a logged null.
                    File file = new File(context.getFilesDir() + "/" + path);

                    while (preResult == null) {
                        try {

                            if (zoom == 100) {
                                Logger.logDebug("UM", "preResult==null");
                                return null;
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = zoom;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;


                            FileInputStream in = new FileInputStream(file);
                            try {
                                // The stream is closed in finally so a failed decode still
                                // releases the file.
                                preResult = BitmapFactory.decodeStream(in, null, options);
                            } finally {
                                in.close();
                            }
                            if (preResult != null)
                                cache.put(path + "|", new SoftReference<>(preResult));

                            // A file that cannot be decoded returns null at once rather than
                            // retrying.
                            if(preResult == null)
                                return null;

                        } catch (OutOfMemoryError e) {
                            zoom += 1;
                        }
                    }
                    result = Bitmap.createScaledBitmap(preResult, width, height, true);
                    if (result == preResult) {
                        // at its own size the source itself comes back: the cached source must not be recycled below
                        result = preResult.copy(preResult.getConfig(), true);
                    }
                }
                catch (Throwable e)
                {
                    GameApp.getEngine().getCrashReporter().logException(e, "getFileBitmap");
                    return null;
                }

                // An immutable result is replaced by a mutable copy and recycled. Recycling here
                // cannot touch the cached source, because the step above already made result a
                // separate copy. If copying or recycling throws, whichever bitmap is still usable
                // is returned uncached.
                try {
                    if (!result.isMutable()) {
                        Bitmap mutableBitmap = result.copy(result.getConfig(), true);
                        try {
                            result.recycle();
                            result = mutableBitmap;
                        }
                        catch (Throwable e)
                        {
                            return mutableBitmap;
                        }
                    }
                }
                catch (Throwable e)
                {
                    return result;
                }
                try {
                    cache.put(path + "|" + width + "|" + height, new SoftReference(result));
                }
                catch (Throwable e)
                {
                    // the bitmap is still returned when caching fails
                }
            }
        }

        catch (Throwable e)
        {
            return result;
        }
        if (result != null) {
            return result;
        }
        return null;
    }


    /**
     * Maps 1 and each power of two from 2 up to 2^20 (1048576) to itself, 21 entries in all.
     */
    SparseIntArray buildPowerTable()
    {
        SparseIntArray powerTable = new SparseIntArray();
        powerTable.put(1, 1);
        int prev=1;
        for(int i=0; i <20; i++ )
        {
            prev *= 2;
            powerTable.put(prev, prev);
        }
        return powerTable;
    }

}
