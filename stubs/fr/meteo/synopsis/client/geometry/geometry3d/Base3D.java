// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3D frame with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * Orthonormal frame of a camera: origin pt0, z the viewing direction, y the up direction of the
 * screen and x = y × z. The screen mirrors X (Camera3D), so east is on the right when up is north.
 */
public class Base3D {

    public Point3D pt0;
    private final Vector3D x, y, z;

    /**
     * @param origin origin of the frame (the camera)
     * @param forward viewing direction, becomes z once normalised
     * @param up upward direction; x = up × z normalised and y = z × x
     */
    public Base3D(Point3D origin, Vector3D forward, Vector3D up) {
        pt0 = new Point3D(origin.x, origin.y, origin.z);
        z = new Vector3D(forward.x, forward.y, forward.z);
        z.normalize();
        x = cross(up, z);
        x.normalize();
        y = cross(z, x);
    }

    private Base3D(Base3D b) {
        pt0 = new Point3D(b.pt0.x, b.pt0.y, b.pt0.z);
        x = new Vector3D(b.x.x, b.x.y, b.x.z);
        y = new Vector3D(b.y.x, b.y.y, b.y.z);
        z = new Vector3D(b.z.x, b.z.y, b.z.z);
    }

    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * Universe coordinates of a point given in this frame: out = pt0 + x·X + y·Y + z·Z.
     */
    public Point3D baseToUniverse(Point3D inBase, Point3D out) {
        final double X = inBase.x, Y = inBase.y, Z = inBase.z;
        out.set(pt0.x + x.x * X + y.x * Y + z.x * Z,
                pt0.y + x.y * X + y.y * Y + z.y * Z,
                pt0.z + x.z * X + y.z * Y + z.z * Z);
        return out;
    }

    /**
     * Coordinates in this frame of a point given in the universe.
     */
    Point3D universeToBase(double ux, double uy, double uz, Point3D out) {
        final double dx = ux - pt0.x, dy = uy - pt0.y, dz = uz - pt0.z;
        out.set(x.x * dx + x.y * dy + x.z * dz,
                y.x * dx + y.y * dy + y.z * dz,
                z.x * dx + z.y * dy + z.z * dz);
        return out;
    }

    @Override
    public Base3D clone() {
        return new Base3D(this);
    }
}
