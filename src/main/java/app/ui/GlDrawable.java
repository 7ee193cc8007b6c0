/*
 * Base for shader-backed drawers. Subclasses decide which RenderNodes they accept, bind them and
 * prepare their program. The base tracks the vertex attribute arrays it has enabled, so each one
 * is enabled once and all are disabled together.
 */
package app.ui;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;

public abstract class GlDrawable {
    public SparseArray<RenderNode> renderNodes;
    ModelDrawer[] boundDrawers;
    boolean compiled = false;
    int programHandle;
    public String name;
    final float color[] = {1f, 1f, 1f, 1f};
    int drawMode = GLES20.GL_TRIANGLES;
    /**
     * This is read when the drawable is built, so the engine's game view and its renderer must
     * already exist.
     */
    MatrixHelper matrices = GameApp.getEngine().getGameView().renderer.matrices;
    ArrayList<Integer> enabledAttribs = new ArrayList<>();
    public abstract boolean accepts(RenderNode node);
    abstract void bindNodes(SparseArray<RenderNode> nodes);

    public abstract void prepare() throws RenderException;

    public void disableAttribs() {
        for (Integer attr : enabledAttribs) {
            GLES20.glDisableVertexAttribArray(attr);
        }
        enabledAttribs.clear();
        boundDrawers = null;
    }

    void enableAttrib(int handle) {
        if (enabledAttribs.contains(handle))
            return;
        GLES20.glEnableVertexAttribArray(handle);
        enabledAttribs.add(handle);
    }


    void drawArrays(int count) {
        GLES20.glDrawArrays(drawMode, 0, count);
    }
}
