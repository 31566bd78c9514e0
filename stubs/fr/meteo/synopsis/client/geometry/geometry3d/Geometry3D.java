// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3D geometry helpers with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Conversions between spherical and cartesian coordinates, and distances.
 */
public class Geometry3D {

    private Geometry3D() {
    }

    /**
     * Point at latitude lat and longitude lon (degrees) on the sphere of radius r centred on the
     * origin: r·(cos lat cos lon, cos lat sin lon, sin lat). The z axis goes through the north
     * pole and the x axis through longitude 0. A negative r gives the opposite point.
     */
    public static Point3D sphericTo3D(double lat, double lon, double r, Point3D out) {
        final double la = Math.toRadians(lat);
        final double lo = Math.toRadians(lon);
        final double cosLat = Math.cos(la);
        out.set(r * cosLat * Math.cos(lo), r * cosLat * Math.sin(lo), r * Math.sin(la));
        return out;
    }

    /**
     * The shape (x longitude, y latitude, degrees) laid on the sphere of radius r. Moves, lines
     * and closes are kept.
     */
    public static Path3D sphericTo3D(Shape lonLat, double r) {
        Path3D path = new Path3D();
        Point3D pt = new Point3D();
        PathIterator pi = lonLat.getPathIterator(null);
        double[] coords = new double[6];
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                path.moveTo(sphericTo3D(coords[1], coords[0], r, pt));
            } else if (type == PathIterator.SEG_LINETO) {
                path.lineTo(sphericTo3D(coords[1], coords[0], r, pt));
            } else if (type == PathIterator.SEG_CLOSE) {
                path.closePath();
            }
            pi.next();
        }
        return path;
    }

    public static double distance(Point3D a, Point3D b) {
        return Math.sqrt(distance2(a, b));
    }

    /**
     * Squared distance.
     */
    public static double distance2(Point3D a, Point3D b) {
        final double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
