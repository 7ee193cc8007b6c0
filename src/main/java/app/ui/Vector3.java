/*
 * Mutable three-float vector kept in a public array. The constructors fill it from values or by
 * copying another vector or the first three entries of an array. cross returns a new vector, while
 * normalize changes this one in place. equals and hashCode compare exact component values.
 */
package app.ui;

public class Vector3 {
    public Vector3() {
        component = new float[3];
    }

    public Vector3(float eyeX, float eyeY, float eyeZ) {
        component = new float[3];
        component[0] = eyeX;
        component[1] = eyeY;
        component[2] = eyeZ;
    }

    public Vector3(Vector3 vector) {
        component = new float[3];
        component[0] = vector.component[0];
        component[1] = vector.component[1];
        component[2] = vector.component[2];
    }

    /**
     * Only the first three entries are read; a shorter array throws.
     */
    public Vector3(final float[] component) {
        this.component = new float[3];
        this.component[0] = component[0];
        this.component[1] = component[1];
        this.component[2] = component[2];
    }

    public float length() {
        return (float) Math.sqrt(component[0] * component[0] + component[1] * component[1] + component[2] * component[2]);
    }

    /**
     * Right-handed cross product, e.g. (1,0,0) x (0,1,0) = (0,0,1); neither operand is changed.
     */
    public Vector3 cross(Vector3 b) {
        return new Vector3(getY() * b.getZ() - getZ() * b.getY(), getZ() * b.getX() - getX() * b.getZ(), getX() * b.getY() - getY() * b.getX());
    }

    public void setY(float upY) {
        component[1] = upY;
    }

    public void set(float x, float y, float z) {
        component[0] = x;
        component[1] = y;
        component[2] = z;
    }

    public float[] component;

    public float getX() {
        return component[0];
    }

    public void setZ(float upZ) {
        component[2] = upZ;
    }


    public float getY() {
        return component[1];
    }

    public float getZ() {
        return component[2];
    }


    /**
     * A zero-length vector is left as it is instead of being divided by zero, so callers can still
     * get a zero vector back.
     */
    public void normalize() {
        final double len = Math.sqrt(component[0] * component[0] + component[1] * component[1] + component[2] * component[2]);
        if (len == 0.0) {
            return;
        }
        component[0] /= len;
        component[1] /= len;
        component[2] /= len;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vector3)) {
            return false;
        }
        final Vector3 vec = (Vector3) other;
        // Exact float comparison, so vectors that differ only by rounding are unequal, while 0 and
        // -0 compare equal.
        return getX() == vec.getX() && getY() == vec.getY() && getZ() == vec.getZ();
    }

    @Override
    public int hashCode() {
        // adding 0 turns -0 into 0, which equals takes for the same
        return java.util.Arrays.hashCode(new float[]{getX() + 0f, getY() + 0f, getZ() + 0f});
    }

    @Override
    public String toString() {
        return "X:" + component[0] + " Y:" + component[1] + " Z:" + component[2];
    }
}
