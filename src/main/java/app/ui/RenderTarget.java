/*
 * Renders a list of RenderNode objects into an offscreen GL framebuffer whose color goes to an
 * RGBA texture, with an optional 16-bit depth renderbuffer. The constructor builds the framebuffer
 * at once, so it must run on the thread that holds the GL context. render() wraps draw() between
 * applyViewport() and restoreViewport(), which switch the viewport to the target size and, when
 * overrideMatrix is set, swap it into the renderer's shared 16-float matrix. Both
 * createFramebuffer() and draw() borrow the renderer's clear color and put the previous one back
 * before returning.
 */
package app.ui;

import android.opengl.GLES20;

import java.util.ArrayList;

public class RenderTarget {
    private int width;
    private int height;
    boolean hasDepth;
    public boolean clearEnabled = true;
    int textureId;
    private int framebuffer;
    private int depthBuffer;
    /**
     * Holds the renderer's matrix while overrideMatrix replaces it; applyViewport fills it and
     * restoreViewport copies it back.
     */
    float[] savedProjection = new float[16];
    public float[] overrideMatrix;
    public GlDrawable stage;
    public ArrayList<RenderNode> objects;
    private int minFilter;
    private int magFilter;
    private float[] clearColor;
    /**
     * Set to true after the first draw() that reports success; nothing here sets it back to false.
     */
    boolean rendered;

    public RenderTarget(final ArrayList<RenderNode> objects, final GlDrawable stage, final float[] clearColor, final int width, final int height, final int minFilter, final int magFilter, final float[] overrideMatrix, final boolean hasDepth) {
        this.objects = objects;
        this.stage = stage;
        this.clearColor = clearColor;
        this.width = width;
        this.height = height;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.hasDepth = hasDepth;
        // Runs after width, height, filters and hasDepth are assigned, because the framebuffer
        // setup reads all of them.
        createFramebuffer();
        this.overrideMatrix = overrideMatrix;
    }


    private void createFramebuffer() {
        int[] fbo = new int[1];
        int[] depthTex = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        framebuffer = fbo[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

        GLES20.glGenTextures(1, depthTex, 0);
        // The generated texture becomes the color attachment, and its id is kept in textureId so
        // the drawn image can be sampled later.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId = depthTex[0]);
        // Null data allocates width x height RGBA storage without uploading pixels; the clear
        // further down gives it defined contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        if (hasDepth) {
            int[] rbo = new int[1];
            GLES20.glGenRenderbuffers(1, rbo, 0);
            int rOsb_id = rbo[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rOsb_id);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            // Unbinding the renderbuffer is harmless, since the attachment below refers to it by
            // id.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, rOsb_id);
            depthBuffer = rOsb_id;
        }
        // cleared once its attachments are in place
        final float[] backgroundColor = GameApp.getEngine().getGameView().renderer.clearColor;
        GameApp.getEngine().getGameView().renderer.setClearColor(clearColor);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GameApp.getEngine().getGameView().renderer.setClearColor(backgroundColor);


        // Binding 0 sends drawing back to the default framebuffer, and draw() binds this target
        // again when needed.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);  // off
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * Frees the framebuffer, its texture and its depth buffer
     */
    void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        if (hasDepth) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depthBuffer}, 0);
        }
    }

    /**
     * Returns draw()'s result; the viewport and projection are switched before the draw and
     * restored after it, whether draw() reports success or failure.
     */
    boolean render() {
        applyViewport();
        final boolean result = draw();
        restoreViewport();
        return result;
    }

    /**
     * Восстановление viewport согласно toplevel Surface
     */
    void restoreViewport() {
        if (overrideMatrix != null) {
            // Copies back the 16 floats that applyViewport saved.
            System.arraycopy(savedProjection, 0, GameApp.getEngine().getGameView().renderer.matrices.matrix, 0, 16);
        }
        GLES20.glViewport(0, 0, GameApp.getEngine().getGameView().renderer.getScreenWidth(), GameApp.getEngine().getGameView().renderer.getScreenHeight());
    }

    public boolean draw() {
        TextureLoader.checkGlError();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        final float[] backgroundColor = GameApp.getEngine().getGameView().renderer.clearColor;
        // The clears below use this target's clearColor; the renderer's previous color is put back
        // near the end of the method.
        GameApp.getEngine().getGameView().renderer.setClearColor(clearColor);
        if (hasDepth && clearEnabled) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        } else if (clearEnabled) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Depth is cleared even when clearEnabled is false, so earlier color content is kept while
        // depth testing starts fresh on every draw.
        if (hasDepth) {
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        }
        // Whatever program last owned the shared matrices has its vertex attributes disabled
        // before stage takes over.
        if (GameApp.getEngine().getGameView().renderer.matrices.owner != null) {
            GameApp.getEngine().getGameView().renderer.matrices.owner.disableAttribs();
            GameApp.getEngine().getGameView().renderer.matrices.owner = null;
        }
        boolean ok = true;
        try {
            stage.prepare();
            // Every node is offered to stage even after one is refused; a single false from
            // accepts makes the whole draw report failure.
            for (RenderNode object : objects) {
                if (!stage.accepts(object)) {
                    ok = false;
                }
            }
        } catch (RenderException e) {
            ok = false;
        }
        if (!TextureLoader.checkGlError()) {
            ok = false;
        }
        // On both the normal path and the RenderException path, the attributes are disabled, the
        // default framebuffer is rebound and the screen clear color is restored.
        stage.disableAttribs();
        GameApp.getEngine().getGameView().renderer.matrices.owner = null;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GameApp.getEngine().getGameView().renderer.setClearColor(backgroundColor);
        if (ok) {
            rendered = true;
        }
        return ok;
    }

    /**
     * Для отрисовки на FBO
     */
    void applyViewport() {
        GLES20.glViewport(0, 0, width, height);
        if (overrideMatrix != null) {
            // The current matrix is saved before the override is copied in. restoreViewport copies
            // it back only if overrideMatrix is still non-null, so the two calls must come as a
            // pair with overrideMatrix unchanged between them.
            System.arraycopy(GameApp.getEngine().getGameView().renderer.matrices.matrix, 0, savedProjection, 0, 16);
            System.arraycopy(overrideMatrix, 0, GameApp.getEngine().getGameView().renderer.matrices.matrix, 0, 16);
        }
    }
}
