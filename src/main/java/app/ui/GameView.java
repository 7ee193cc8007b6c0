/*
 * Hosts the OpenGL ES 2.0 surface and its SceneRenderer. It redraws only when a render is
 * requested and keeps the EGL context across pauses.
 */
package app.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GameView extends GLSurfaceView {
    public SceneRenderer renderer;
    GameView(Context context) {
        super(context);
        Logger.log("TMP","GLESView.");
        renderer = new SceneRenderer();
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    void reset() {

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
