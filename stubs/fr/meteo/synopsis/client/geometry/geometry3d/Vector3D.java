// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3D vector with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * Vector in space.
 */
public class Vector3D {

    public double x, y, z;

    public Vector3D() {
    }

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The vector a - b, that is from b to a.
     */
    public Vector3D(Point3D a, Point3D b) {
        set(a, b);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Sets the vector to a - b, that is from b to a.
     */
    public void set(Point3D a, Point3D b) {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
    }

    /**
     * Makes the vector unit length.
     */
    public void normalize() {
        double l = Math.sqrt(length2());
        x /= l;
        y /= l;
        z /= l;
    }

    /**
     * Squared length.
     */
    public double length2() {
        return x * x + y * y + z * z;
    }

    /**
     * out = v / k; out may be v.
     */
    public static Vector3D div(Vector3D v, double k, Vector3D out) {
        out.x = v.x / k;
        out.y = v.y / k;
        out.z = v.z / k;
        return out;
    }

    /**
     * out = a - b; out may be a or b.
     */
    public static Point3D sub(Point3D a, Point3D b, Point3D out) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
        out.z = a.z - b.z;
        return out;
    }
}
