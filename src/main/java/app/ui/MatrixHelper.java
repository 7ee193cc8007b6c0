/*
 * Static helpers compose a model matrix in place on 16-float column-major arrays through
 * android.opengl.Matrix. Instance fields hold a model matrix, a scratch matrix, a view matrix and
 * a position.
 */
package app.ui;

import android.opengl.Matrix;

// matrix state and static transform helpers over android.opengl.Matrix
public class MatrixHelper {
    public float[] matrix = new float[16];
    float[] tmpMatrix = new float[16];
    public float[] viewMatrix = new float[16];
    public Vector3 position = new Vector3(0f, 0f, 0f);
   GlDrawable owner;
   public static boolean debugEnabled;

    MatrixHelper() {}

    /**
     * Uses the same hash*31+char rule as String.hashCode, and int overflow wraps around. For
     * example, "" gives 0 and "ab" gives 97*31+98 = 3105.
     */
    static int hashString(String string) {
        int length = string.length();
        int hash = 0;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                hash = hash * 31 + string.charAt(i);
            }
        }
        return hash;
    }

    public static void setIdentity(float[] transform) {
            Matrix.setIdentityM(transform, 0);
    }
    public static void translate(float x, float y, float z, float[] transform) {
            Matrix.translateM(transform, 0, x, y, z);
    }


    /**
     * Angles are in degrees. Each call post-multiplies in the order z, y, x, so a vertex is turned
     * about x first, then y, then z. Zero angles are skipped.
     */
    public static void rotate(float x, float y, float z, float[] transform) {
        if (z!=0) Matrix.rotateM(transform, 0, z, 0f, 0f, 1f);
        if (y!=0) Matrix.rotateM(transform, 0, y, 0f, 1f, 0f);
        if (x!=0) Matrix.rotateM(transform, 0, x, 1f, 0f, 0f);
    }

    /**
     * When all three factors are 1 the multiply is skipped, because it would change nothing.
     */
    public static void scale(float scaleX, float scaleY, float scaleZ, float[] transform) {
        if (scaleX!=1 || scaleY!=1 || scaleZ!=1)
        Matrix.scaleM(transform, 0, scaleX, scaleY, scaleZ);
    }

    // order is important
    public static void setTransform(float[] matrix, float translateX, float translateY, float translateZ,
                                  float rotX/*degrees about x-axis*/, float rotY, float rotZ,
                                  float scaleX, float scaleY, float scaleZ) {
        // Starting from identity is required, since each step multiplies into the current
        // contents. The result is T*R*S, so a vertex is scaled, then rotated, then moved.
        setIdentity(matrix);
        translate(translateX, translateY, translateZ, matrix);
        rotate(rotX, rotY, rotZ, matrix);
        scale(scaleX, scaleY, scaleZ, matrix);
    }

}
