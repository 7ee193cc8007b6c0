package app.ui;

public abstract class ModelDrawer {
    boolean enabled;
    boolean dirty;

    abstract void drawModel(GlDrawable model, int instance);
    abstract void updateModel(GlDrawable model, int instance);
    abstract void releaseModel(GlDrawable model, int instance);

    int order;

    public int priority;

}
