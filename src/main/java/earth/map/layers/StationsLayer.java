/*
 * Draws station positions as clustered dots. Each draw projects the points given to setDrawPoints,
 * sorts the visible ones into square screen cells and paints one disc per cell at the mean
 * position of its points. Disc size, alpha and color grow with the cell's count relative to the
 * busiest cell. Until a collection is set, draw paints nothing.
 */
package earth.map.layers;

import earth.map.LatLonPoint;
import earth.map.ScreenProjection;
import earth.tool.ColorTools;
import earth.viewport.ViewPort;
import earth.viewport.layers.SynLayer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StationsLayer extends SynLayer {

    private static final int MIN_ALPHA = 200;
    private static final int MAX_ALPHA = 250;
    private static final int MIN_RADIUS = 2;
    private static final int MAX_RADIUS = 8;
    /**
     * Side of a clustering cell in pixels.
     */
    private static final int DISTANCE = 17;

    public StationsLayer() {
        super("Stations", "StationsLayer", "Stations Layer");
        setVisible(true);
    }

    /**
     * Keeps a running sum of projected x and y and a count for one cell. getX and getY return the
     * mean. The constructor always adds a first point, so nb is at least 1 when they divide.
     */
    private class ZoneCpt {

        private double x = 0;
        private double y = 0;
        private int nb = 0;

        public ZoneCpt(Point2D pt) {
            addPoint(pt);
        }

        public int getCpt() {
            return nb;
        }

        public double getX() {
            return x / nb;
        }

        public double getY() {
            return y / nb;
        }

        private void addPoint(Point2D pt) {
            nb++;
            x += pt.getX();
            y += pt.getY();
        }
    }

    @Override
    protected void draw(Graphics g, ViewPort vp, boolean fast) {
        Graphics2D g2 = (Graphics2D) g.create();
        ScreenProjection sp = (ScreenProjection) vp;
        if (coords == null) {
            g2.dispose();
            return;
        }
        int w = sp.getWidth();
        int h = sp.getHeight();
        //count points in zone
        Map<Integer, ZoneCpt> mapZones = new HashMap<>();
        // Cells are measured from the projection of coordinate (0, 0), so the grid moves with the
        // map rather than with the window.
        Point2D ptRef = sp.forward(0, 0);
        double xRef = ptRef.getX();
        double yRef = ptRef.getY();
        Point2D pt = new Point2D.Double();
        for (LatLonPoint coord : coords) {
            if (sp.forward(coord, pt) != null) {
                // Points outside the canvas, or exactly on its edges, are not counted.
                if (pt.getX() > 0 && pt.getY() > 0 && pt.getX() < w && pt.getY() < h) {
                    // id = column + w × row. Example: w = 800, with a point 40 px right of and 20
                    // px below the reference, gives column 2, row 1, id 802.
                    int id = (int) Math.floor((pt.getX() - xRef) / DISTANCE) + w * (int) Math.floor((pt.getY() - yRef) / DISTANCE);
                    ZoneCpt zoneCpt = mapZones.get(id);
                    if (zoneCpt == null) {
                        mapZones.put(id, new ZoneCpt(pt));
                    } else {
                        zoneCpt.addPoint(pt);
                    }
                }
            }
        }
        //check the max value
        double max = 0;
        for (ZoneCpt zoneCpt : mapZones.values()) {
            if (zoneCpt.getCpt() > max) {
                max = zoneCpt.getCpt();
            }
        }
        if (!fast) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        //draw points
        if (max > 0) {
            for (ZoneCpt e : mapZones.values()) {
                int n = e.getCpt();
                if (n > 0) {
                    // The busiest cell gets 2 × MAX_RADIUS = 16. Example: max 10, n 5 gives d = 8,
                    // alpha = 200 + 50 × ln 8 / ln 10 ≈ 245, and d stays 8 within [4, 16]. When
                    // max is 1, ln 1 = 0 makes the quotient infinite and alpha is clamped to 255.
                    double d = n * MAX_RADIUS * 2 / max;
                    int alpha = (int) Math.min(Math.max(MIN_ALPHA, MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * Math.log(d) / Math.log(max)), 255);
                    d = Math.min(Math.max(MIN_RADIUS * 2, d), MAX_RADIUS * 2);
                    // Cells under 20 points blend from blue to yellow by n/20. Larger cells blend
                    // from pale yellow to red by n/100.
                    if (n < 20) {
                        g2.setColor(ColorTools.gradiant(
                                new Color(0, 0, 255, alpha), new Color(255, 255, 0, alpha), e.getCpt() / 20d));
                    } else {
                        g2.setColor(ColorTools.gradiant(
                                new Color(255, 255, 128, alpha), new Color(255, 0, 0, alpha), e.getCpt() / 100d));
                    }
                    g2.fillOval((int) (e.getX() - d / 2), (int) (e.getY() - d / 2), (int) d, (int) d);
                }
            }
        }
        // Disposes the copy made by create, so the antialiasing hint never reaches the caller's
        // Graphics.
        g2.dispose();
    }
    private Collection<LatLonPoint> coords;

    public void setDrawPoints(Collection<LatLonPoint> coords) {
        this.coords = coords;
    }

    public String getLocationAt(Point point) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
