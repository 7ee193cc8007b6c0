/*
 * Manages GL textures shared by reference count. Static getters build a key from the load
 * parameters, reuse or create the texture in textureCache and add one hold; release() drops a hold
 * and, at zero, deletes the GL name and any cache entry. Bitmap textures load pixels on the
 * engine's worker pool and upload them on a later getTextureId() call once the Future is done, so
 * ids stay null until then. Rendered textures draw quads into a RenderTarget; getTextureId()
 * queues them on drawQueue, which renderPending() drains.
 */
package app.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TextureManager {
    /**
     * Maps a key from getOrCreateTexture or getFileTexture to its shared texture; entries leave in
     * Texture.release() when the count reaches zero.
     */
    ConcurrentHashMap<String, Texture> textureCache = new ConcurrentHashMap<>();

    /**
     * Rendered textures waiting to draw into their targets; queueForRender fills it and
     * renderPending drains it.
     */
    public ConcurrentLinkedQueue<RenderedTexture> drawQueue = new ConcurrentLinkedQueue<>();

    // Renders every queued texture with clockwise front faces
    void renderPending()
    {
        // Counter-clockwise front faces are restored after the loop even if a render throws; a
        // throw ends the loop and leaves later entries queued for the next call.
        if (!drawQueue.isEmpty())
        {
            GLES20.glFrontFace(GLES20.GL_CW);
            try {
                RenderedTexture texture;
                while ((texture = drawQueue.poll()) != null)
                    texture.render();
            }
            catch (Throwable e)
            {
                Logger.logThrowable(e);
            }
            GLES20.glFrontFace(GLES20.GL_CCW);
        }
    }

    /**
     * Blends two source textures into one rendered target through the given model. It is never put
     * in textureCache and starts with refCount 0, so a single release() frees it.
     */
    public class CombinedTexture extends RenderedTexture{
        Texture first;
        Texture second;

        public CombinedTexture(GlDrawable model, int filterMode, int zoomMode, int s, int t, Texture first, Texture second)
        {
            // getTextureId overwrites the 16x16 size with the larger source sizes before the
            // render target is created.
            super(new ArrayList<RenderNode>(), model, new float[]{0,0,0,0}, filterMode, zoomMode, s, t, 16, 16, null);

            // With UpdateMode.once it is queued on each call until the target has rendered, and
            // then no more.
            cacheable = false;
            updateMode = UpdateMode.once;
            this.first = first;
            this.second = second;
        }

        public Integer getTextureId()
        {
            if (textureId == null)
            {
                // Returns null until both sources have GL ids, so callers keep polling.
                if (first.getTextureId() == null || second.getTextureId() == null)
                    return null;

                // The quad is built once, and must exist with width and height set before
                // super.getTextureId() creates the render target, which reads quads, width and
                // height.
                if (quads.isEmpty())
                {
                    // One node on the renderer's plane draws first as its main texture, with
                    // second passed as an extra texture.
                    RenderNode renderNode = new RenderNode(GameApp.getEngine().getGameView().renderer.plane, 0, first, 0f, 0f, 0f, 2, -2, 2, 0f, 0f, 0f);
                    Texture[] textures = new Texture[1];
                    textures[0] = second;
                    renderNode.putExtra(RenderNode.ExtraKey.ExtraTextures, textures);
                    quads.add(renderNode);
                    for (RenderNode quad : quads)
                        quad.model0.dirty = true;

                    width = Math.max(first.width, second.width);
                    height = Math.max(first.height, second.height);
                }

            }

            return super.getTextureId();
        }

        // the sources were counted when this texture took them
        public void release()
        {
            // A refCount of at most 1 means this call drops the last hold, so the sources are
            // released with it.
            if (refCount <= 1)
            {
                first.release();
                second.release();
            }
            super.release();
        }

    }

    /**
     * A texture whose image a RenderTarget draws from quads, model, color and transform;
     * getTextureId creates the target lazily and queues redraws according to updateMode.
     */
    public abstract class RenderedTexture extends Texture
    {
        public boolean cacheable = true;
        public RenderTarget renderer;
        public ArrayList<RenderNode> quads;
        public GlDrawable model;
        public float color[];
        public float transform[];

        public UpdateMode updateMode = UpdateMode.once;

        public RenderedTexture(ArrayList<RenderNode> quads, GlDrawable model, float[] color, int filterMode, int zoomMode, int s, int t, int width, int height, float[] transform)
        {
            super(filterMode, zoomMode, s, t);
            this.quads = quads;
            this.model = model;
            this.color = color;
            // Integer division by the bitmap cache's minSampleSize, e.g. 16 with minSampleSize 2
            // gives 8.
            this.width = width/ GameApp.getEngine().bitmapCache.minSampleSize;
            this.height = height/ GameApp.getEngine().bitmapCache.minSampleSize;
            this.transform = transform;

        }


        /**
         * Returns null until the target has rendered once, and adopts the target's textureId then.
         */
        public Integer getTextureId()
        {
            if (textureId==null)
            {
                if (renderer==null)
                    createRenderer();

                if (renderer.rendered)
                    textureId = renderer.textureId;
            }

            // Until the first render completes, the texture is queued on every call; after that,
            // updateMode decides.
            if (renderer.rendered) {

                switch (updateMode) {
                    case once:
                        break;
                    case eachFrame:
                        queueForRender();
                        break;
                    case quality10fps:
                        // Queued with odds of about d/30. Quality 0.5 gives d 20, so it is queued
                        // when random*30 exceeds 10, about two calls in three; quality 1 gives d
                        // 30, nearly every call.
                        int d = (int) (GameApp.getEngine().getGameView().renderer.fpsCounter.quality * 20 + 10);
                        if (30 - d < (Math.random() * 30))
                            queueForRender();
                        break;
                    case quality1fps:
                        // d runs from 1 at quality 0 to 30 at quality 1, so at low quality it
                        // redraws on about one call in 30.
                        d = (int) (GameApp.getEngine().getGameView().renderer.fpsCounter.quality * 29 + 1);
                        if (30 - d < (Math.random() * 30))
                            queueForRender();
                        break;
                }
            }
            else queueForRender();

            return textureId;
        }

        public void createRenderer()
        {
            renderer = new RenderTarget(quads, model, color, width, height, minFilter, magFilter, transform, cacheable);
        }

        /**
         * contains() scans the queue, which stops a texture being queued twice before
         * renderPending drains it.
         */
        public void queueForRender()
        {
            if (!drawQueue.contains(this))
                drawQueue.add(this);

        }


        public void render()
        {
            renderer.render();
        }

        // the last holder frees the framebuffer with the texture
        public void release()
        {
            if (refCount <= 1 && renderer != null)
            {
                // Leaving the queue stops renderPending from drawing into a released target;
                // clearing textureId makes the base release() skip its own delete of that id.
                drawQueue.remove(this);
                renderer.release();
                textureId = null;
            }
            super.release();
        }

    }

    /**
     * once means no redraws after the first render; eachFrame queues on every getTextureId call;
     * the quality modes queue at random, with odds set by the fps counter's quality.
     */
    public enum UpdateMode
    {
        once,
        eachFrame,
        quality10fps,
        quality1fps
    }

    /**
     * Uses linear filtering, repeat wrapping and no size limit, through the shared cache.
     */
    public static Texture getTextureById(int drawable)
    {
        return getOrCreateTexture(drawable, GLES20.GL_LINEAR, GLES20.GL_LINEAR,Integer.MAX_VALUE, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
    }

    public static Texture getTextureByIdLimited(int drawable, int limit)
    {
        return getOrCreateTexture(drawable, GLES20.GL_LINEAR, GLES20.GL_LINEAR,limit, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
    }

    public static Texture createCombinedTexture(GlDrawable model, int filterMode, int zoomMode, int s, int t, Texture first, Texture second)
    {
        return GameApp.getEngine().textureManager.new CombinedTexture(model, filterMode, zoomMode, s, t, first, second);
    }

    public static Texture getTextureWithSize(Integer resourceId, int filterMode, int zoomMode)
    {
        return getOrCreateTexture(resourceId, filterMode, zoomMode,Integer.MAX_VALUE, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
    }

    /**
     * Reuses the cached texture for the same parameters, or creates a ResourceTexture whose bitmap
     * loads later on the worker pool.
     */
    public static Texture getOrCreateTexture(Integer resourceId, int filterMode, int zoomMode, int size, int s, int t)
    {
        StringBuilder builder = new StringBuilder();
        // The key is the six values joined as decimal text with no separator; a null resourceId
        // appears as "null".
        builder.append(resourceId);
        builder.append(filterMode);
        builder.append(zoomMode);
        builder.append(size);
        builder.append(s);
        builder.append(t);

        String key = builder.toString();

        ConcurrentHashMap<String, Texture> textureCache = GameApp.getEngine().textureManager.textureCache;

        Texture texture = textureCache.get(builder.toString());
        if (texture == null)
        {
            texture = GameApp.getEngine().textureManager.new ResourceTexture(resourceId, filterMode, zoomMode, size, s, t);
            textureCache.put(key, texture);
            texture.cacheKey = key;
        }

        // Each call counts as one holder and must be matched by one release(); a new texture
        // starts at 0, so the first caller brings it to 1.
        texture.refCount++;

        return texture;
    }

    /**
     * Text textures are keyed by text, font size, colour and text height joined with '|'. scale
     * needs at least one slot, which receives the measured aspect whether the texture is new or
     * cached; its incoming value is not read.
     */
    public static Texture getFileTexture(String text, int fontSize, int fontColor, float scale[], Integer textHeight)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        builder.append('|');
        builder.append(fontSize);
        builder.append('|');
        builder.append(fontColor);
        builder.append('|');
        builder.append(textHeight);

        String key = builder.toString();

        ConcurrentHashMap<String, Texture> textureCache = GameApp.getEngine().textureManager.textureCache;

        Texture texture = textureCache.get(builder.toString());
        if (texture == null)
        {
            texture = GameApp.getEngine().textureManager.new FileTexture(text, fontSize, fontColor, scale, textHeight);
            textureCache.put(key, texture);
            texture.cacheKey = key;
        }
        else scale[0] = ((FileTexture)texture).scale;

        texture.refCount++;

        return texture;
    }

    /**
     * Each call builds a new, uncached combined texture; both sources come from the cache with one
     * more hold each, which the combined texture's release() gives back.
     */
    public static Texture getCombinedTexture(int d1, int d2)  {
        return createCombinedTexture(GameApp.getEngine().getGameView().renderer.mixProgram, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_REPEAT, GLES20.GL_REPEAT, TextureManager.getTextureById(d1), TextureManager.getTextureById(d2));
    }

    /**
     * Base of all textures: holds the GL name (null until uploaded), filters, wrap modes and size,
     * plus a reference count and the cache key it is removed under.
     */
    public abstract class Texture{
        int refCount = 0;
        String cacheKey;
        Integer textureId;
        int minFilter;
        int magFilter;
        public int width;
        public int height;
        public int wrapS;
        public int wrapT;

        Texture(int filterMode, int zoomMode, int wrapS, int wrapT)
        {
            this.minFilter = filterMode;
            this.magFilter = zoomMode;
            this.wrapS = wrapS;
            this.wrapT = wrapT;

        }

        public Integer getTextureId()  {

            return textureId;
        }

        public void release()
        {
            if (--refCount <= 0)
            {
                {
                    Integer textureId = this.textureId;
                    // Negative ids, such as an upload whose glGenTextures left -2, are not
                    // deleted; the glIsTexture checks before and after only log.
                    if (textureId != null && textureId >= 0) {
                        if (!GLES20.glIsTexture(textureId)) {
                            Logger.log("TMP", "texture remove.  Trouble. NotLoaded!!!");
                        }

                        int[] tex = new int[1];
                        tex[0] = textureId;
                        GLES20.glDeleteTextures(1, tex, 0);
                        this.textureId = null;
                        // glGetError also returns and clears an error left by earlier GL calls, so
                        // a logged error may not come from this delete.
                        int error = GLES20.glGetError();

                        if (error > 0)
                            Logger.log("TMP", "texture remove ERROR.  id=" + tex[0] + "  error=" + error);

                        if (GLES20.glIsTexture(textureId)) {
                            Logger.log("TMP", "texture remove ERROR.  id=" + tex[0] + "  stelLoaded!!!");
                        }
                        Logger.logTrace("TextureCash", "texture removed");
                    }

                    // Removing the entry makes the next getter create a fresh texture instead of
                    // returning this freed one; uncached textures have no key.
                    if (cacheKey!=null)
                    {
                        GameApp.getEngine().textureManager.textureCache.remove(cacheKey);
                    }
                }
            }
        }

    }

    /**
     * Loads a drawable resource through the engine's bitmap cache on the worker pool.
     */
    public class ResourceTexture extends BitmapTexture {

        Integer resourceId;


        public ResourceTexture(Integer d, int filterMode, int zoomMode, int size, int s, int t) {
            super(filterMode, zoomMode, s, t);
            resourceId = d;
            // Set after the BitmapTexture constructor, so it replaces the screen-based cap
            // computed there; getTextureById passes Integer.MAX_VALUE.
            maxSize = size;
        }

        @Override
        Future<Bitmap> createBitmapFuture() {
            return GameApp.getEngine().workerPool.submit(new Callable<Bitmap>() {
                public Bitmap call() {
                    return GameApp.getEngine().bitmapCache.loadResource(resourceId, maxSize);
                }
            });
        }

    }

    /**
     * Wraps a bitmap the caller already holds and uploads it synchronously on the first
     * getTextureId call; it is not cached.
     */
    public class DirectBitmapTexture extends Texture {
        Bitmap bitmap;
        boolean recycle;

        /**
         * Recycles the bitmap after upload by default; pass false to keep using it.
         */
        public DirectBitmapTexture(Bitmap bitmap)
        {
            this(bitmap, true);
        }
        public DirectBitmapTexture(Bitmap bitmap, boolean recycle)
        {
            this(bitmap, recycle, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
        }

        public DirectBitmapTexture(Bitmap bitmap, boolean recycle, int filterMode, int zoomMode, int s, int t) {
            super(filterMode, zoomMode, s, t);
            this.bitmap = bitmap;
            this.recycle = recycle;
        }


        @Override
        public Integer getTextureId() {

            if (textureId == null)
            {
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                textureId = TextureLoader.uploadBitmap(bitmap, minFilter, magFilter, recycle,wrapS, wrapT);

            }
            return super.getTextureId();
        }
    }

    /**
     * Text drawn into a bitmap on the worker pool, with nearest filtering and a size set by the
     * measured text aspect.
     */
    public class FileTexture extends BitmapTexture  {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        String text;
        int fontColor;
        public float scale;
        public int powerOfTwoSize;
        Integer textHeight;
        int fontSize;

        public FileTexture(String text, int fontSize, int fontColor, float scale[], Integer textHeight) {
            super(GLES20.GL_NEAREST, GLES20.GL_NEAREST, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
            this.textHeight = textHeight;
            this.text = text;
            this.fontSize = fontSize;
            this.fontColor = fontColor;

            this.scale = SceneRenderer.measureTextAspect(text, fontSize);
            scale[0] = this.scale;

            // smallest power of two above the measured size
            for (int i=0;i<13;i++) {
                // For example, a scale of 5.3 gives 8, and an exact 4 also gives 8; a scale of
                // 4096 or more leaves powerOfTwoSize at 0.
                if (this.scale < (int) Math.round(Math.pow(2, i))) {
                    powerOfTwoSize = (int) Math.round(Math.pow(2, i));
                    break;
                }
            }

        }


        @Override
        Future<Bitmap> createBitmapFuture() {
            return GameApp.getEngine().workerPool.submit(new Callable<Bitmap>() {
                public Bitmap call() {
                    return SceneRenderer.renderTextBitmap(text, fontSize, fontColor, textHeight, powerOfTwoSize, config);
                }
            });

        }
    }

    /**
     * A rendered texture viewed from eye towards target, or along lookDirection, with +Z up.
     * transform holds projection times view and is refreshed on every queueForRender, and redraws
     * follow quality10fps.
     */
    public class CameraTexture extends RenderedTexture {
        public Vector3 lookDirection;
        public float[] projection;
        public float[] viewMatrix;
        public Vector3 eye;
        public Vector3 target;
        public Vector3 up;

        public CameraTexture( ArrayList<RenderNode> quads, GlDrawable model, Vector3 eye, Vector3 target, float[] color, int filterMode, int zoomMode, int width, int height) {
            super(quads, model, color, filterMode, zoomMode, GLES20.GL_REPEAT, GLES20.GL_REPEAT, width, height, new float[16]);

            this.eye = eye;
            this.target = target;
            up = new Vector3(0,0,1);
            updateMode = UpdateMode.quality10fps;
        }

        public void queueForRender()
        {
            if (eye!=null)
                updateMatrices();

            super.queueForRender();
        }

        public void updateMatrices() {
            if (projection == null) {
                projection = new float[16];
                float ratio = 0.5f;
                // Built once from the first eye. The box is ±0.5 wide with bottom 0.5 and top
                // -0.5, so y is flipped; near and far are 0.01 and 2 times the eye distance, e.g.
                // 0.1 and 20 at distance 10.
                Matrix.orthoM(projection, 0, -ratio, ratio, ratio, -ratio, 0.01f * eye.length(), 2 * eye.length());
            }

            if (viewMatrix==null)
                viewMatrix = new float[16];

            // target wins over lookDirection; with neither set, viewMatrix keeps its last value,
            // which is all zeros the first time.
            if (eye!=null)
            {
                if (target!=null)
                {

                    Matrix.setLookAtM(viewMatrix, 0, eye.getX(), eye.getY(), eye.getZ(), target.getX(), target.getY(), target.getZ(), up.getX(), up.getY(), up.getZ());
                }
                else if (lookDirection!=null)
                    Matrix.setLookAtM(viewMatrix, 0, eye.getX(), eye.getY(), eye.getZ(), eye.getX()+lookDirection.getX(), eye.getY()+lookDirection.getY(), eye.getZ()+lookDirection.getZ(), up.getX(), up.getY(), up.getZ());
            }

            // Writes into the array passed to the superclass constructor as transform, so the
            // target's transform changes in place.
            Matrix.multiplyMM(transform, 0, projection, 0, viewMatrix, 0);

        }
    }

    /**
     * A texture whose bitmap comes from a Future made by createBitmapFuture; loadIfReady uploads
     * it on a later getTextureId call once the Future is done.
     */
    abstract class BitmapTexture extends Texture{
        Future<Bitmap> pendingBitmap;
        boolean recycle = true;
        int maxSize = 1024;
        // a load that failed is reported once and not started again
        boolean failed;

        BitmapTexture(int filterMode, int zoomMode, int s, int t)
        {
            super(filterMode, zoomMode, s, t);

            DisplayMetrics dm = new DisplayMetrics();
            GameApp.getEngine().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int minSide = Math.min(dm.widthPixels, dm.heightPixels);

            // Halves from 1024 until it is no larger than the shorter screen side or reaches 16;
            // for example, a 720x1280 screen gives 512.
            while (maxSize>minSide && maxSize>16)
                maxSize/=2;

        }

        @Override
        public Integer getTextureId() {

            // Each call polls the pending load without blocking; the id stays null until a call
            // finds the Future done.
            if (textureId == null && !failed)
            {
                loadIfReady();
            }

            return super.getTextureId();
        }

        abstract Future<Bitmap> createBitmapFuture();

        public void loadIfReady() {
            if (pendingBitmap == null) {
                pendingBitmap = createBitmapFuture();
            }
            // isDone() is true here, so get() returns without waiting.
            if (pendingBitmap.isDone()) {
                try {
                    Bitmap b = pendingBitmap.get();
                    // A null or recycled bitmap leaves textureId null; because pendingBitmap is
                    // cleared below, the next call starts a new load.
                    if (b!=null && !b.isRecycled())
                    {
                        width = b.getWidth();
                        height = b.getHeight();

                        textureId = TextureLoader.uploadBitmap(b, minFilter, magFilter, recycle, wrapS, wrapT);
                    }


                } catch (ExecutionException e) {
                    // A failure inside the task marks the texture failed, so getTextureId starts
                    // no more loads and keeps returning null.
                    GameApp.getEngine().getCrashReporter().logException(e, "loadIfReady");
                    failed = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared after every finished Future, so an unsuccessful load retries on the next
                // call unless failed is set.
                pendingBitmap = null;
            }
        }

    }
}
