/*
 * Base for positioned objects refreshed through update. The coordinates are volatile, so other
 * threads see new values.
 */
package app.ui;

public abstract class Shape {
    public volatile float posX = 0;
    public volatile float posY = 0;
    public volatile float posZ = 0;

    public abstract void update();
}
