// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its sphere with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * Sphere given by its centre and radius.
 */
public class Sphere3D {

    private final Point3D center;
    private final double r;

    public Sphere3D(Point3D center, double r) {
        this.center = center;
        this.r = r;
    }

    /**
     * Where the line meets the sphere: near gets the first point along line.n, far the second.
     * @return near, or null when the line misses the sphere
     */
    public Point3D intersect(Line3D line, Point3D near, Point3D far) {
        final Point3D o = line.pt0;
        final Vector3D n = line.n;
        final double ox = o.x - center.x, oy = o.y - center.y, oz = o.z - center.z;
        // |o + t·n - centre|² = r² gives a·t² + 2b·t + c = 0.
        final double a = n.length2();
        final double b = ox * n.x + oy * n.y + oz * n.z;
        final double c = ox * ox + oy * oy + oz * oz - r * r;
        final double d = b * b - a * c;
        if (d < 0) {
            return null;
        }
        final double sqrtD = Math.sqrt(d);
        final double t1 = (-b - sqrtD) / a;
        final double t2 = (-b + sqrtD) / a;
        near.set(o.x + t1 * n.x, o.y + t1 * n.y, o.z + t1 * n.z);
        far.set(o.x + t2 * n.x, o.y + t2 * n.y, o.z + t2 * n.z);
        return near;
    }

    /**
     * Vertices of the unit sphere, x, y, z for each. Vertex (u, v), u in [0, nbU) and v in
     * [0, nbV], is at 3·(v·nbU + u), at longitude 360·u/nbU − 180 and latitude 90 − 180·v/nbV.
     */
    public static float[] generateVertices(int nbV, int nbU) {
        final float[] xyz = new float[3 * (nbV + 1) * nbU];
        final Point3D pt = new Point3D();
        for (int v = 0; v <= nbV; v++) {
            for (int u = 0; u < nbU; u++) {
                Geometry3D.sphericTo3D(90d - 180d * v / nbV, 360d * u / nbU - 180d, 1d, pt);
                final int i = 3 * (v * nbU + u);
                xyz[i] = (float) pt.x;
                xyz[i + 1] = (float) pt.y;
                xyz[i + 2] = (float) pt.z;
            }
        }
        return xyz;
    }
}
