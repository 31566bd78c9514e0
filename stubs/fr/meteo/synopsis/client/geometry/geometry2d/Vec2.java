// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 2D vector with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry2d;

import java.awt.geom.Point2D;

/**
 * 2D vector in screen coordinates (y pointing down).
 */
public class Vec2 {

    private final double x;
    private final double y;

    private Vec2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Vector from one point to another, made unit length when normalize is true.
     */
    public Vec2(Point2D from, Point2D to, boolean normalize) {
        double vx = to.getX() - from.getX();
        double vy = to.getY() - from.getY();
        if (normalize) {
            double l = Math.sqrt(vx * vx + vy * vy);
            vx /= l;
            vy /= l;
        }
        this.x = vx;
        this.y = vy;
    }

    /**
     * The vector turned a quarter turn: (x, y) gives (-y, x).
     */
    public Vec2 getOrtho() {
        return new Vec2(-y, x);
    }

    /**
     * Angle of the vector in radians, in [-PI, PI]. y is inverted, so counter-clockwise on screen
     * is positive.
     */
    public double getRefAngle() {
        return Math.atan2(-y, x);
    }
}
