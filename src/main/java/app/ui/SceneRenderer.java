/*
 * Drives each GL frame for the game. onSurfaceCreated sets GL state and builds the UI and mix
 * shader programs. onSurfaceChanged sizes the viewport, font size and frustum bounds and resets
 * the camera. onDrawFrame runs pending texture work, mesh loading, the game callback and then the
 * UI pass. The public matrices object is the shared projection and view state that updateCamera,
 * updateProjection and RenderTarget write into. The inner FpsCounter turns measured frame rate
 * into a quality value that moves zoom, and with it the far plane and projection. Static helpers
 * fit multi-line text to a pixel height and draw it with a blurred shadow onto a cached bitmap.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {

    public int timingPeriod = 3000;
    public float[] clearColor = {0, 0, 0, 1};
    GestureTouchListener touchListener;
    /**
     * FpsCounter sends its fps report only on frames whose count is a multiple of this value, so
     * with 21000 that is once per 21000 frames.
     */
    public int fpsReportPeriod = 21000;
    /**
     * время в ms, прошедшее с момента рендеринга предыдущего кадра
     */
    long frameTime;
    /**
     * Запоминаем время отрисовки каждого кадра
     */
    private long lastFrameTime;
    Thread renderThread;
    public GlDrawable mixProgram;
    final float[] magentaColor = {1f, 0f, 1f, 0.5f};
    final float[] yellowColor = {1f, 1f, 0f, 0.5f};
    private ArrayList<Object[]> timings;
    int frameCount;
    public FpsCounter fpsCounter;
    /**
     * Shared by every text bitmap to blur the shadow pass, with radius 7 and NORMAL blur.
     */
    static private BlurMaskFilter blurMask = new BlurMaskFilter(7, BlurMaskFilter.Blur.NORMAL);
    public MatrixHelper matrices = new MatrixHelper();
    public float scaleX; // sceneScaleX
    public float scaleY;
    public float frustumScale = 0.5f;
    public float nearPlane = 1f;
    public float minZoom = 30f;
    public float maxZoom = 130f;
    /**
     * Starts equal to minZoom because minZoom is initialized on an earlier line; the order of
     * these fields matters.
     */
    private float zoom = minZoom;
    public float farFactor;
    /**
     * Evaluated during field initialization, when zoom equals minZoom, so farPlane starts at 30
     * until setZoom recomputes it as zoom times farFactor.
     */
    float farPlane = getZoom();
    public boolean fitToWidth = false;
    public boolean fitToHeight = false;

    public final Vector3 defaultLookDir = new Vector3(0, 1, 0);
    public final Vector3 defaultUpDir = new Vector3(0, 0, 1);
    public Vector3 eye = new Vector3(0, -1, 3);
    public Vector3 upDir = new Vector3(0, 0, 1);
    public Vector3 lookDir = new Vector3(0, 1, 0);

    public final ModelLoader meshLoader = new ModelLoader();
    public Model3D plane = new Model3D(meshLoader, "standart_figures", "plane_1x1", -1);

    public ScreenController screenController;
    public ResultCallback gameRenderer;

    public GlDrawable uiProgram;

    public TextureManager.Texture button0Fon = TextureManager.getTextureById(ResourceIds.button_0_fon);

    public TextureManager.Texture button0Decor = TextureManager.getTextureById(ResourceIds.button_0_decor);

    public TextureManager.Texture button1Fon = TextureManager.getTextureById(ResourceIds.button_1_fon);

    public TextureManager.Texture button1Decor = TextureManager.getTextureById(ResourceIds.button_1_decor);
    public int fontSize;
    private int screenWidth;
    private int screenHeight;
    public float fontScaleFactor;

    SceneRenderer() {
        fontSize = 32;
        farFactor = 2f;
        // With fontScaleFactor at 0, onSurfaceChanged picks the smallest font size, 16, until a
        // caller sets a factor.
        fontScaleFactor = 0;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        GameApp.getEngine().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These are taken from the display for now; onSurfaceChanged overwrites them with the
        // actual surface size.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @SuppressWarnings("SameParameterValue")
    static float measureTextAspect(final String text, int fontSize) {
        final Paint paint = new Paint();
        final String[] lines = text.split("\n");
        final Rect[] tblRects = new Rect[lines.length];


        paint.setTextSize(fitTextSize(lines, fontSize, tblRects));

        paint.setAntiAlias(false);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);

        int textHeight = 0;
        int maxWidth = 0;

        for (int position = 0; position < lines.length; position++) {
            textHeight += tblRects[position].height();
            maxWidth = Math.max(maxWidth, tblRects[position].width());
        }
        return maxWidth * 1f / textHeight;
    }

    /**
     * Grows the text size from 2 upward until the summed bound heights of all lines reach
     * fontSize, then returns one size smaller, the last one whose block was shorter than fontSize.
     * tblRects holds the bounds measured in the final loop pass. Above 1000 it stops and returns
     * 1; a fontSize of 0 or less skips the loop and returns 0 with tblRects left unfilled.
     */
    private static int fitTextSize(final String[] lines, float fontSize, final Rect[] tblRects) {
        final Paint paint = new Paint();
        int textSize = 1;
        paint.setTypeface(Typeface.SANS_SERIF);
        int textHeight = 0; // текущая высота текста
        while (textHeight < fontSize) {
            textSize++;
            if (textSize > 1000) {     //защита
                return 1;
            }
            paint.setTextSize(textSize);
            textHeight = 0;
            for (int position = 0; position < lines.length; position++) {
                final String text = lines[position];
                final Rect rect = new Rect();
                paint.getTextBounds(text, 0, text.length(), rect);
                tblRects[position] = rect;
                textHeight += rect.height();
            }
        }
        textSize--;            // значит выходим из цикла   получив размер fontSize     а нам подходит fontSize-1
        return textSize;
    }

    /**
     * Рисует текст (с размытой тенью) на bitmap из пула.
     *
     * @return null в случае неудачи
     */
    static Bitmap renderTextBitmap(String text, int fontSize, int fontColor, Integer baseLineYposition, int textAspect, Bitmap.Config config) {
        final Paint paint = new Paint();
        final String[] lines = text.split("\n");
        final Rect[] tblRects = new Rect[lines.length];

        int textSize;
        // With no baseLineYposition the size is fitted to fontSize. Otherwise the value is split
        // evenly across the lines, e.g. 60 over three lines gives size 20, and each line is
        // measured at that size.
        if (baseLineYposition == null) {
            textSize = fitTextSize(lines, fontSize, tblRects);
        } else {
            textSize = baseLineYposition / lines.length;
            paint.setTextSize(textSize);
            for (int position = 0; position < lines.length; position++) {
                final String text2 = lines[position];
                final Rect rect = new Rect();
                paint.getTextBounds(text2, 0, text2.length(), rect);
                tblRects[position] = rect;
            }
        }

        paint.setTextSize(textSize);

        paint.setAntiAlias(false);
        paint.setARGB(255, 255, 255, 255);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);

        paint.setColor(fontColor);

        int textHeight = 0;
        int maxWidth = 0;

        for (int position = 0; position < lines.length; position++) {
            textHeight += tblRects[position].height();
            maxWidth = Math.max(maxWidth, tblRects[position].width());
        }

        final int bitmapWidth = fontSize * textAspect;
        Bitmap bitmap = GameApp.getEngine().bitmapCache.newBitmap(bitmapWidth, fontSize, config);
        if (bitmap == null) {
            return null;
        }

        final Canvas canvas = new Canvas(bitmap);

        // Starts the block vertically centered. Each line is drawn at textY minus its bounds' top,
        // which is negative above the baseline, so the glyph tops land on textY.
        int textY = fontSize / 2 - textHeight / 2;
        // Three percent of fontSize, truncated: 0 at fontSize 32 and 1 at 64, so small text gets
        // its blurred shadow with no offset.
        int shadowRange = (int) (fontSize * 0.03f); // смещение тени
        for (int position = 0; position < lines.length; position++) {
            paint.setColor(Color.BLACK);
            paint.setMaskFilter(blurMask);    // отрисовываем размытую тень
            // The shadow is drawn first so the sharp text lands on top of it; the mask filter is
            // cleared before the text pass.
            canvas.drawText(lines[position], bitmapWidth / 2 + shadowRange, textY - tblRects[position].top + shadowRange, paint);

            paint.setColor(fontColor);
            paint.setMaskFilter(null);
            canvas.drawText(lines[position], bitmapWidth / 2, textY - tblRects[position].top, paint);
            textY += tblRects[position].height();
        }
        return bitmap;
    }

    /**
     * Hashes the package name and compares it with ModelLoader.getCacheKey(); on a mismatch
     * frustumScale drops to 0.000001, which shrinks every frustum bound that updateProjection
     * builds.
     */
    private void checkPackageName() {
        final int hh = MatrixHelper.hashString(GameApp.getAppContext().getPackageName());
        if (hh != ModelLoader.getCacheKey()) {
            frustumScale = 0.000001f;
            Logger.logDebug("pn", "timez:" + hh);
        } else {
            Logger.logDebug("pn", "timez:" + hh + " ok");
        }
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * @param zoom в интервале от minZoom до maxZoom
     */
    public void setZoom(float zoom) {
        // farPlane follows zoom by farFactor, e.g. zoom 40 with farFactor 2 gives 80; the
        // projection picks this up only at the next updateProjection.
        this.zoom = zoom;
        farPlane = zoom * farFactor;
    }

    public void setClearColor(float[] clearColor) {
        // The array is stored as given and glClearColor applies it to the current GL context;
        // RenderTarget reads this field to put the previous color back.
        this.clearColor = clearColor;
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void updateCamera() {
        // Rebuilds the basis at right angles. edge is perpendicular to look and up, and up is
        // rebuilt from edge and look. With look (0,1,0) and up (0,0,1), edge is (1,0,0) and up
        // stays (0,0,1). If look is parallel to up, edge has length 0, normalize leaves it zero
        // and upDir becomes the zero vector.
        lookDir.normalize();                  // убеждаемся в нормализации
        Vector3 edge = lookDir.cross(upDir);
        edge.normalize();
        upDir = edge.cross(lookDir);          // реальный сверху от меня
        upDir.normalize();

        final float[] eye = { this.eye.getX(), this.eye.getY(), this.eye.getZ()};
        // The look-at target lies one unit along lookDir from the eye.
        final float[] look = { this.eye.getX() + lookDir.getX(), this.eye.getY() + lookDir.getY(), this.eye.getZ() + lookDir.getZ()};
        Matrix.setLookAtM(matrices.tmpMatrix, 0, eye[0], eye[1], eye[2], look[0], look[1], look[2], upDir.getX(), upDir.getY(), upDir.getZ());
        // The result lands in matrices.matrix, the same matrix that RenderTarget saves and
        // temporarily overrides.
        Matrix.multiplyMM(matrices.matrix, 0, matrices.viewMatrix, 0, matrices.tmpMatrix, 0);   // matrix = viewMatrix * tmpMatrix
    }

    public void updateProjection() {
        // The frustum is symmetric: with frustumScale 0.5 and scaleX 1.28 the horizontal bounds
        // are -0.64 and 0.64.
        final float left = -this.frustumScale * scaleX;
        final float right = this.frustumScale * scaleX;
        final float bottom = -this.frustumScale * scaleY;
        final float top = this.frustumScale * scaleY;
        GameApp.getEngine().setFrustum(left, right, bottom, top, nearPlane, farPlane);
    }

    @SuppressWarnings({"DuplicateStringLiteralInspection"})
    @Override
    public void onDrawFrame(GL10 gl) {
        TextureLoader.checkGlError();
        // A program left as owner by the previous frame has its attributes disabled before
        // anything draws.
        if (matrices.owner != null) {
            matrices.owner.disableAttribs();
            matrices.owner = null;
        }
        if (screenController != null) {
            screenController.processEvents();
        }
        // Timing is turned on for one frame per timingPeriod. The check uses frameCount before
        // this frame's increment, so with 3000 the frames counted 2999, 5999 and so on are timed,
        // and the list is logged and set to null at the end of that frame.
        if (SceneRenderer.this.frameCount % SceneRenderer.this.timingPeriod == SceneRenderer.this.timingPeriod - 1) {
            SceneRenderer.this.timings = new ArrayList<>();
        }
        if (SceneRenderer.this.timings != null) {
            SceneRenderer.this.timings.add(new Object[]{"Start", System.currentTimeMillis()});
        }
        if (SceneRenderer.this.renderThread == null) {
            SceneRenderer.this.renderThread = Thread.currentThread();
        }
        try {
            matrices.owner = null;
            SceneRenderer.this.frameCount++;

            // Measured from the previous frame or, on the first frame after a resize, from
            // onSurfaceChanged, which sets lastFrameTime.
            frameTime = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();

            GameApp.getEngine().textureManager.renderPending();

            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"renderTextures", System.currentTimeMillis()});
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"GLES20.glClear", System.currentTimeMillis()});
            }
            if (screenController == null) {
                screenController = new ScreenController(this);
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"interface3D created", System.currentTimeMillis()});
            }
            if (gameRenderer == null) {
                gameRenderer = GameApp.getEngine().createGameRenderer();
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"gameRenderer created", System.currentTimeMillis()});
            }

            // The callback run below is fetched from the engine rather than read from the
            // gameRenderer field.
            final ResultCallback callback = GameApp.getEngine().getGameRenderer();
            try {
                // The quality update and its periodic log may fail without stopping the frame; any
                // Throwable here is ignored.
                fpsCounter.updateQuality();
                if (SceneRenderer.this.frameCount % 1000 == 0) {
                    Logger.logTrace("FPS", fpsCounter.getFps() + "  fps. avg.   quality=" + fpsCounter.quality);
                }
            } catch (Throwable ignore) {
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"gameRenderer selected", System.currentTimeMillis()});
            }
            if (!meshLoader.isIdle()) {
                meshLoader.update();
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"meshLoaderStep", System.currentTimeMillis()});
            }
            try {
                if (callback != null) {
                    // Receives the timings list, which is null on untimed frames, together with
                    // the frame number and the elapsed ms.
                    callback.onResult(SceneRenderer.this.timings, SceneRenderer.this.frameCount, frameTime);
                }
                TextureLoader.checkGlError();
            } catch (Throwable err) {
                // A failure in game drawing is logged and the UI pass still runs.
                GameApp.getEngine().getCrashReporter().logException(err, "gameRenderer.drawNoTransparent()");
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"gameRendererDrawEnd", System.currentTimeMillis()});
            }
            // The UI pass needs the plane model loaded, and until then only the game callback
            // draws; a plane with no vertices is reported but drawing continues.
            if (plane.isLoaded) {
                if (plane.meshes.get(0).vertexCount == 0) {
                    GameApp.getEngine().getCrashReporter().reportException(new Throwable("plane.vertexes=0"));
                }
                TextureLoader.checkGlError();
                uiProgram.prepare();
                TextureLoader.checkGlError();
                screenController.switchFragment();
                TextureLoader.checkGlError();
                uiProgram.bindNodes(uiProgram.renderNodes);
                TextureLoader.checkGlError();
            }
            if (SceneRenderer.this.timings != null) {
                SceneRenderer.this.timings.add(new Object[]{"InterfaceDraw", System.currentTimeMillis()});
            }
        } catch (Throwable err) {
            GameApp.getEngine().getCrashReporter().reportException(err);
        }

        // Runs outside the try, so nodes queued for the UI are dropped after every frame, even one
        // that threw, and the next frame starts with an empty list.
        uiProgram.renderNodes.clear();
        if (SceneRenderer.this.timings != null) {
            // The total is the last timestamp minus the first; each following line is the gap from
            // the previous checkpoint, labelled with the step that ended it.
            final StringBuilder sb = new StringBuilder("Draw Time=" + (((Long) SceneRenderer.this.timings.get(SceneRenderer.this.timings.size() - 1)[1]) - ((Long) SceneRenderer.this.timings.get(0)[1])) + "ms\nTimes :\n");
            for (int i = 1; i < SceneRenderer.this.timings.size(); i++) {
                sb.append(SceneRenderer.this.timings.get(i)[0] + ":  " + (((Long) SceneRenderer.this.timings.get(i)[1]) - ((Long) SceneRenderer.this.timings.get(i - 1)[1])) + "ms\n");
            }

            Logger.logTrace("TIME", sb.toString());
            SceneRenderer.this.timings = null;
        }
        TextureLoader.checkGlError();
    }

    public class FpsCounter {
        private boolean speedReported;
        private long stableSince;
        private final LinkedList<Long> frameTimes = new LinkedList<Long>();
        public float quality = 0.1f;
        private final int fastThreshold, slowThreshold;
        private int fps;
        private long warmupMs;

        public FpsCounter() {
            // Both thresholds are the target frame period in ms times 0.9 or 0.95, truncated, and
            // are compared with fps values further down; with targetFps 30 they are 30 and 31.
            fastThreshold = (int) ((1000f / GameApp.getEngine().targetFps) * 0.9);
            slowThreshold = (int) ((1000f / GameApp.getEngine().targetFps) * 0.95);
            fps = -1;
            warmupMs = 3000;
        }

        /**
         * Collects timestamps until six are held, drops the oldest and averages the four intervals
         * across the remaining five; first minus last is negative, hence the abs. The list is then
         * cleared, so a value comes every sixth call and -1 otherwise. Example: stamps 16, 32, 48,
         * 64, 80 give 64/4 = 16 ms and 62 fps.
         */
        private int computeFps() {
            synchronized (frameTimes) {
                frameTimes.add(System.currentTimeMillis());
                if (frameTimes.size() > 5) {
                    frameTimes.removeFirst();
                    int avg = (int) Math.abs((frameTimes.getFirst() - frameTimes.getLast()) / (frameTimes.size() - 1));
                    // A span under 4 ms divides to 0 and is raised to 1 so the division below
                    // cannot fail.
                    if (avg <= 0) {
                        avg = 1;
                    }
                    frameTimes.clear();

                    return 1000 / avg;
                }
                return -1;
            }
        }

        void updateQuality() {
            int fps = computeFps();
            // The last good measurement is kept between samples, so quality keeps moving every
            // frame on the same fps until a new sample arrives.
            if (fps > 0) {
                this.fps = fps;
            }
            if (this.fps < 0) {
                return;
            }

            if (SceneRenderer.this.frameCount % SceneRenderer.this.fpsReportPeriod == 0) {
                String vers;
                try {
                    vers = GameApp.getAppContext().getPackageManager().getPackageInfo(GameApp.getAppContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logThrowable(e);
                    vers = "-1";
                }

                // Values above 33 are grouped as "33+".
                final String fpsString = this.fps > 33 ? "33+" : "" + this.fps;
                GameApp.getEngine().getCrashReporter().reportMessage("version:" + vers + "  FPS", fpsString + "fps");
            }

            // The warm-up clock starts once frameCount is past 100 and the mesh loader is idle.
            // After warmupMs more, one report based on quality is sent, and speedReported blocks
            // any further ones.
            if (stableSince == 0) {
                if (SceneRenderer.this.frameCount > 100 && SceneRenderer.this.meshLoader.isIdle()) {
                    stableSince = System.currentTimeMillis();
                }
            }
            if (!speedReported) {
                if ((stableSince > 0) && ((System.currentTimeMillis() - stableSince) > warmupMs)) {
                    if (quality > 0.05f) {
                        Logger.log("RSC", "good Renderer Speed");
                        GameApp.getEngine().getCrashReporter().reportMessage("RSP", "can use if in fragmentShader");
                    } else {
                        Logger.log("RSC", "cant use if in fragmentShader!!! quality=" + quality);
                        GameApp.getEngine().getCrashReporter().reportMessage("RSP", "cant use if in fragmentShader");
                    }
                    speedReported = true;
                }
            }
            // Quality moves by 0.003 per call, down below fastThreshold and up above
            // slowThreshold, clamped to 0 and 1; under 10 fps it drops a further 0.1.
            if (this.fps < fastThreshold) {
                quality = Math.max(0f, quality - 0.003f);
            } else if (this.fps > slowThreshold) {
                quality = Math.min(1f, quality + 0.003f);
            }
            if (this.fps < 10) {
                quality = Math.max(0f, quality - 0.1f);
            }

            // Maps quality onto the zoom range: 0.1 gives 30 + 100*0.1 = 40 with the defaults. The
            // projection is rebuilt on every call.
            setZoom(minZoom + (maxZoom - minZoom) * quality);
            updateProjection();
        }

        public int getFps() {
            return fps;
        }

        void reset() {
            // Discards pending samples only; the last fps value is kept.
            synchronized (frameTimes) {
                frameTimes.clear();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        Logger.log("GLES", "onSurfaceChanged width" + width + "   height" + height);
        screenWidth = width;
        screenHeight = height;
        // The font size becomes the largest of 16, 32, 64 and 128 that does not exceed min(width,
        // height) times fontScaleFactor, and never less than 16. Example: 1080 x 0.05 = 54 picks
        // 32.
        final int baseFontSize = (int)(Math.min(width, height) * fontScaleFactor);
        int newFontSize = (int) Math.round(Math.pow(2, 4));
        for (int exponent = 5; exponent < 8; exponent++) {
            if (baseFontSize < (int) Math.round(Math.pow(2, exponent))) {
                break;
            }
            newFontSize = (int) Math.round(Math.pow(2, exponent));
        }
        fontSize = newFontSize;
        Logger.log("TMP", "fontSize = " + fontSize);
        GLES20.glViewport(0, 0, width, height);
        // fitToHeight wins when both flags are set.
        if (fitToHeight) {
            scaleX = 1f;
            scaleY = 1f * height / width;                           // рамки игрового поля
        } else if (fitToWidth) {
            scaleX = 1f * width / height;
            scaleY = 1f;
        } else {
            // Integer division halves the summed sides: 1920x1080 gives 1500, so scaleX is 1.28
            // and scaleY 0.72.
            final float hypotenuse = (width + height) / 2;
            scaleX = 1f * width / hypotenuse;   // рамки игрового поля
            scaleY = 1f * height / hypotenuse;
        }
        checkPackageName();

        updateProjection();

        // Copies are taken so that later changes to lookDir and upDir leave the defaults
        // untouched.
        lookDir = new Vector3(defaultLookDir);
        upDir = new Vector3(defaultUpDir);

        updateCamera();
        if (screenController != null) {
            screenController.updateFragment();
        }
        // A resize during play queues the pause fragment.
        if (screenController != null && screenController.currentFragment == screenController.playFragment) {
            screenController.setNextFragment(screenController.pauseFragment);
        }
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig unused) {
        Logger.log("GLES", "onSurfaceCreated.");
        // A fresh FpsCounter per new surface drops earlier samples and resets quality to 0.1.
        fpsCounter = new FpsCounter();


        // Pushes the stored color into the new GL context.
        setClearColor(clearColor);

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Enable blending for combining colors when there is transparency
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // onDrawFrame uses uiProgram without a null check and relies on this method running first
        // for each new surface.
        uiProgram = new ShaderProgram(true);
        uiProgram.name = "uiProgram";

        mixProgram = new ShaderProgram(false);
        mixProgram.name = "programMixTextures";

        ((ShaderProgram) mixProgram).addTexCoordSample(VertexAttribute.model, null);
        ((ShaderProgram) mixProgram).addColorMask(new float[]{0}, 1, VertexAttribute.model, null);
    }
}
