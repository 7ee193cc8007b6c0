/*
 * A RenderNode with no model, texture or matrix that carries integer values by key.
 */
package app.ui;

import android.util.SparseArray;

public class IndexedRenderNode extends RenderNode {
    public SparseArray<Integer> intValues;

    protected IndexedRenderNode() {
        super(null, 0, null, null);
    }
}
