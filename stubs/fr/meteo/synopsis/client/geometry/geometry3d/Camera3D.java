// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its perspective camera with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Perspective camera. A point (X, Y, Z) in the camera base shows on the screen at
 * (width/2 − scale·X/Z, height/2 − scale·Y/Z); scale is the focal length in pixels. Points
 * farther than distMax from the camera are hidden.
 */
public class Camera3D {

    protected int width;
    protected int height;
    protected double scale;
    protected Base3D base;
    protected double distMax;

    /**
     * Screen position of a point given in the universe.
     */
    public Point2D universeToScreen(Point3D p, Point2D out) {
        final Point3D b = base.universeToBase(p.x, p.y, p.z, new Point3D());
        out.setLocation(width / 2d - scale * b.x / b.z, height / 2d - scale * b.y / b.z);
        return out;
    }

    /**
     * Screen positions of mesh vertices given in the universe (x, y, z for each).
     * @return x, y for each vertex, both Float.MAX_VALUE for a vertex hidden from the camera
     */
    public float[] mesh3DtoScreen(float[] xyz) {
        final int n = xyz.length / 3;
        final float[] result = new float[2 * n];
        final double maxDist2 = distMax * distMax;
        final Point3D b = new Point3D();
        for (int i = 0; i < n; i++) {
            final double ux = xyz[3 * i], uy = xyz[3 * i + 1], uz = xyz[3 * i + 2];
            final double dx = ux - base.pt0.x, dy = uy - base.pt0.y, dz = uz - base.pt0.z;
            if (dx * dx + dy * dy + dz * dz < maxDist2) {
                base.universeToBase(ux, uy, uz, b);
                result[2 * i] = (float) (width / 2d - scale * b.x / b.z);
                result[2 * i + 1] = (float) (height / 2d - scale * b.y / b.z);
            } else {
                result[2 * i] = Float.MAX_VALUE;
                result[2 * i + 1] = Float.MAX_VALUE;
            }
        }
        return result;
    }

    /**
     * Lines of a path given in the camera base, seen on the plane z = Z. Hidden points (farther
     * than distMax) are left out and the line starts again at the next visible point.
     * @return null if no point is visible
     */
    protected Shape viewPath3DOnZPlane(Path3D path3D, double Z) {
        final double dx = width / 2d;
        final double dy = height / 2d;
        final double maxDist2 = distMax * distMax;
        final PathIterator pi = path3D.getPathIterator(null);
        final double[] c = new double[6];
        final Path2D path2D = new Path2D.Float();
        boolean anyVisible = false;
        // State of the current subpath: its first point, whether the last point was visible and
        // whether the line was broken since the start.
        double xStart = 0, yStart = 0;
        boolean startVisible = false, lastVisible = false, broken = false;
        while (!pi.isDone()) {
            final int type = pi.currentSegment(c);
            if (type == PathIterator.SEG_CLOSE) {
                if (!broken && lastVisible) {
                    path2D.closePath();
                } else if (startVisible && lastVisible) {
                    path2D.lineTo(xStart, yStart);
                }
                broken = false;
            } else {
                final boolean visible = c[0] * c[0] + c[1] * c[1] + c[2] * c[2] < maxDist2;
                final double k = Z / c[2];
                final double x = dx - k * c[0];
                final double y = dy - k * c[1];
                if (type == PathIterator.SEG_MOVETO) {
                    xStart = x;
                    yStart = y;
                    startVisible = visible;
                    broken = !visible;
                }
                if (visible) {
                    if (type == PathIterator.SEG_LINETO && lastVisible) {
                        path2D.lineTo(x, y);
                    } else {
                        path2D.moveTo(x, y);
                    }
                    anyVisible = true;
                } else {
                    broken = true;
                }
                lastVisible = visible;
            }
            pi.next();
        }
        return anyVisible ? path2D : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Camera3D other = (Camera3D) obj;
        return width == other.width && height == other.height
                && Double.doubleToLongBits(scale) == Double.doubleToLongBits(other.scale);
    }

    @Override
    public int hashCode() {
        int hash = getClass().hashCode();
        hash = 41 * hash + width;
        hash = 41 * hash + height;
        hash = 41 * hash + Double.hashCode(scale);
        return hash;
    }
}
