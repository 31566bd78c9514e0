// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 2D geometry helpers with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry2d;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * 2D geometry helpers in screen coordinates (y pointing down).
 */
public class Geometry {

    /**
     * Flatness used to turn the curves of a shape into segments, in pixels.
     */
    private static final double FLATNESS = 0.5;

    /**
     * Place where an outline crosses the border of a rectangle.
     */
    public static class Intersection {
        /** crossing point */
        public double px, py;
        /** unit normal of the crossing segment of the outline */
        public double nx1, ny1;

        public Intersection(double px, double py, double nx1, double ny1) {
            this.px = px;
            this.py = py;
            this.nx1 = nx1;
            this.ny1 = ny1;
        }
    }

    private Geometry() {
    }

    /**
     * Largest rectangle with the w x h aspect ratio that fits in wMax x hMax.
     */
    public static Dimension scaleRect(int wMax, int hMax, int w, int h) {
        if ((long) w * hMax > (long) h * wMax) {
            return new Dimension(wMax, (int) Math.round((double) wMax * h / w));
        } else {
            return new Dimension((int) Math.round((double) hMax * w / h), hMax);
        }
    }

    /**
     * The whole circle through three points, or null when a point is null or the points are
     * collinear.
     */
    public static Arc2D getCircle(Point2D p0, Point2D p1, Point2D p2) {
        Point2D c = getCenter(p0, p1, p2);
        if (c == null) {
            return null;
        }
        double r = c.distance(p0);
        return new Arc2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r, 0, 360, Arc2D.OPEN);
    }

    /**
     * The open arc that starts at p0, passes through p1 and ends at p2, or null when a point is
     * null or the points are collinear.
     */
    public static Arc2D getArc(Point2D p0, Point2D p1, Point2D p2) {
        Point2D c = getCenter(p0, p1, p2);
        if (c == null) {
            return null;
        }
        double r = c.distance(p0);
        double a0 = getArcAngle(c, p0);
        double a1 = getArcAngle(c, p1);
        double a2 = getArcAngle(c, p2);
        // Arc2D angles run counter-clockwise on screen. If p1 is not met going that way from p0
        // to p2, the arc goes the other way.
        double extent = positiveDegrees(a2 - a0);
        if (positiveDegrees(a1 - a0) > extent) {
            extent -= 360;
        }
        return new Arc2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r, a0, extent, Arc2D.OPEN);
    }

    /**
     * Centre of the circle through three points, null when a point is null or the points are
     * collinear (cross product zero up to rounding).
     */
    private static Point2D getCenter(Point2D p0, Point2D p1, Point2D p2) {
        if (p0 == null || p1 == null || p2 == null) {
            return null;
        }
        double bx = p1.getX() - p0.getX(), by = p1.getY() - p0.getY();
        double cx = p2.getX() - p0.getX(), cy = p2.getY() - p0.getY();
        double d = 2 * (bx * cy - by * cx);
        if (Math.abs(d) <= 1e-12 * Math.hypot(bx, by) * Math.hypot(cx, cy)) {
            return null;
        }
        double b2 = bx * bx + by * by;
        double c2 = cx * cx + cy * cy;
        return new Point2D.Double(p0.getX() + (cy * b2 - by * c2) / d, p0.getY() + (bx * c2 - cx * b2) / d);
    }

    /**
     * Angle of p around c in degrees as Arc2D counts it: 0 to the right, 90 upwards on screen.
     */
    private static double getArcAngle(Point2D c, Point2D p) {
        return Math.toDegrees(Math.atan2(c.getY() - p.getY(), p.getX() - c.getX()));
    }

    private static double positiveDegrees(double a) {
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    /**
     * Every place where the outline of s, flattened, crosses the border of r.
     */
    public static List<Intersection> calculateIntersectionWithRect(Shape s, Rectangle2D r) {
        List<Intersection> result = new ArrayList<Intersection>();
        final double[][] border = {
            {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMinY()},
            {r.getMaxX(), r.getMinY(), r.getMaxX(), r.getMaxY()},
            {r.getMaxX(), r.getMaxY(), r.getMinX(), r.getMaxY()},
            {r.getMinX(), r.getMaxY(), r.getMinX(), r.getMinY()}
        };
        PathIterator pi = s.getPathIterator(null, FLATNESS);
        double[] coords = new double[6];
        double xStart = 0, yStart = 0, xLast = 0, yLast = 0;
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                xStart = xLast = coords[0];
                yStart = yLast = coords[1];
            } else {
                double x = type == PathIterator.SEG_CLOSE ? xStart : coords[0];
                double y = type == PathIterator.SEG_CLOSE ? yStart : coords[1];
                for (double[] e : border) {
                    addIntersection(result, xLast, yLast, x, y, e[0], e[1], e[2], e[3]);
                }
                xLast = x;
                yLast = y;
            }
            pi.next();
        }
        return result;
    }

    /**
     * Adds the crossing of segment a (x1, y1)-(x2, y2) with segment b (x3, y3)-(x4, y4). The ends
     * of both are left out so that a crossing on a vertex or a corner is counted once.
     */
    private static void addIntersection(List<Intersection> result, double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        double dx = x2 - x1, dy = y2 - y1;
        double ex = x4 - x3, ey = y4 - y3;
        double den = dx * ey - dy * ex;
        if (den == 0) {
            return;
        }
        double t = ((x3 - x1) * ey - (y3 - y1) * ex) / den;
        double u = ((x3 - x1) * dy - (y3 - y1) * dx) / den;
        if (t >= 0 && t < 1 && u >= 0 && u < 1) {
            double l = Math.sqrt(dx * dx + dy * dy);
            result.add(new Intersection(x1 + t * dx, y1 + t * dy, -dy / l, dx / l));
        }
    }
}
