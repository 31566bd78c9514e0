package earth.tool;

import earth.map.LatLonPoint;

import java.awt.geom.Path2D;

/**
 * Great-circle geometry on the unit sphere. Points come in as LatLonPoint (degrees); angles and
 * the returned arrays are in radians unless said otherwise.
 */
public class EarthGeometry {

    private EarthGeometry() {
    }

    /**
     * Great-circle angle between two points, in radians (haversine formula).
     */
    public static double sphericalDistance(LatLonPoint p1, LatLonPoint p2) {
        return distance(Math.toRadians(p1.getLatitude()), Math.toRadians(p1.getLongitude()),
                Math.toRadians(p2.getLatitude()), Math.toRadians(p2.getLongitude()));
    }

    /**
     * Point at the given fraction of the great-circle arc from p1 (0) to p2 (1).
     */
    public static LatLonPoint greatCircleInterpolation(LatLonPoint p1, LatLonPoint p2, double fraction) {
        double[] ll = new double[2];
        interpolate(Math.toRadians(p1.getLatitude()), Math.toRadians(p1.getLongitude()),
                Math.toRadians(p2.getLatitude()), Math.toRadians(p2.getLongitude()), fraction, ll, 0);
        return new LatLonPoint.Double(Math.toDegrees(ll[0]), Math.toDegrees(ll[1]));
    }

    /**
     * Great-circle arc from p0 to p1 cut into nsegs segments.
     *
     * @return (lat, lon) pairs in radians: nsegs + 1 points with includeLast, else nsegs
     */
    public static double[] greatCircle(LatLonPoint p0, LatLonPoint p1, int nsegs, boolean includeLast) {
        double lat0 = Math.toRadians(p0.getLatitude());
        double lon0 = Math.toRadians(p0.getLongitude());
        double lat1 = Math.toRadians(p1.getLatitude());
        double lon1 = Math.toRadians(p1.getLongitude());
        int npts = includeLast ? nsegs + 1 : nsegs;
        double[] llpts = new double[npts * 2];
        for (int i = 0; i < npts; i++) {
            interpolate(lat0, lon0, lat1, lon1, (double) i / nsegs, llpts, i * 2);
        }
        return llpts;
    }

    /**
     * Fills out with nverts (lat, lon) pairs in radians, evenly spaced on the circle of the
     * given angular radius (radians) around center.
     */
    public static void earthCircle(LatLonPoint center, double radius, int nverts, double[] out) {
        double lat0 = Math.toRadians(center.getLatitude());
        double lon0 = Math.toRadians(center.getLongitude());
        double sinLat0 = Math.sin(lat0);
        double cosLat0 = Math.cos(lat0);
        double sinR = Math.sin(radius);
        double cosR = Math.cos(radius);
        for (int i = 0; i < nverts; i++) {
            double az = 2 * Math.PI * i / nverts;
            double lat = Math.asin(sinLat0 * cosR + cosLat0 * sinR * Math.cos(az));
            double lon = lon0 + Math.atan2(Math.sin(az) * sinR * cosLat0, cosR - sinLat0 * Math.sin(lat));
            out[i * 2] = lat;
            out[i * 2 + 1] = Math.atan2(Math.sin(lon), Math.cos(lon));
        }
    }

    /**
     * Great-circle arc as a path with x = longitude and y = latitude, in degrees.
     */
    public static Path2D greatCircleAsLonLatShape(LatLonPoint p0, LatLonPoint p1, int nsegs, boolean includeLast) {
        return toLonLatPath(greatCircle(p0, p1, nsegs, includeLast));
    }

    /**
     * Closed circle of the given angular radius (radians) as a path with x = longitude and
     * y = latitude, in degrees.
     */
    public static Path2D earthCircleShape(LatLonPoint center, double radius, int nverts) {
        double[] llpts = new double[nverts * 2];
        earthCircle(center, radius, nverts, llpts);
        Path2D path = toLonLatPath(llpts);
        path.closePath();
        return path;
    }

    /**
     * Polyline through (lat, lon) radian pairs, with x = longitude and y = latitude in degrees.
     */
    private static Path2D toLonLatPath(double[] llpts) {
        Path2D path = new Path2D.Double();
        path.moveTo(Math.toDegrees(llpts[1]), Math.toDegrees(llpts[0]));
        for (int i = 2; i < llpts.length; i += 2) {
            path.lineTo(Math.toDegrees(llpts[i + 1]), Math.toDegrees(llpts[i]));
        }
        return path;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double sinDLat = Math.sin((lat2 - lat1) / 2);
        double sinDLon = Math.sin((lon2 - lon1) / 2);
        double a = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
        return 2 * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * Writes at out[offset] the (lat, lon) in radians of the point at the given fraction of the
     * arc, by spherical linear interpolation of the unit vectors.
     */
    private static void interpolate(double lat1, double lon1, double lat2, double lon2, double fraction, double[] out, int offset) {
        double d = distance(lat1, lon1, lat2, lon2);
        if (d == 0) {
            out[offset] = lat1;
            out[offset + 1] = lon1;
            return;
        }
        double sinD = Math.sin(d);
        double a = Math.sin((1 - fraction) * d) / sinD;
        double b = Math.sin(fraction * d) / sinD;
        double x = a * Math.cos(lat1) * Math.cos(lon1) + b * Math.cos(lat2) * Math.cos(lon2);
        double y = a * Math.cos(lat1) * Math.sin(lon1) + b * Math.cos(lat2) * Math.sin(lon2);
        double z = a * Math.sin(lat1) + b * Math.sin(lat2);
        out[offset] = Math.atan2(z, Math.sqrt(x * x + y * y));
        out[offset + 1] = Math.atan2(y, x);
    }
}
