/*
 * Holds shared render constants, here opaque white as RGBA floats.
 */
package app.ui;

import java.util.Random;

public class RenderDefaults {

    static {
        new Random();
    }

    static final float whiteColor[] = new float[]{1.0f, 1.0f, 1.0f, 1.0f};


}
