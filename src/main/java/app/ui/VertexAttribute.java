/*
 * Names vertex attribute layouts as plain enum constants with no data or behavior.
 */
package app.ui;

public enum VertexAttribute {
    model,
    XY_Repeat,
    XY,
    XYZ_byNormal,
    fragCoord
}
