/*
 * Callback that receives drawable items with their parent render node and may throw
 * RenderException.
 */
package app.ui;

interface ItemsCallback {
    public void onResult(ModelDrawer[] items, RenderNode parent) throws RenderException;
}
