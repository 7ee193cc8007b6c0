/*
 * Abstract mesh data that binds its vertex, normal and texture-coordinate attributes to a program
 * handle, with attribute flags and counts.
 */
package app.ui;

public abstract class ModelDrawer {
    boolean hasNormals;
    boolean hasTexCoords;

    abstract void bindNormals(GlDrawable program, int handle);
    abstract void bindTexCoords(GlDrawable program, int handle);
    abstract void bindVertices(GlDrawable program, int handle);

    int triangleCount;

    public int vertexCount;

}
