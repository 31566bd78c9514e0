/*
 * Lets the user edit a rectangular box in map coordinates on top of a navigable map. The area
 * outside the box is hatched, its edges and corners can be dragged, and its inside can be moved. A
 * plain press goes to the box handles first. A press away from them, with Ctrl held, or while a
 * zoom rectangle exists falls through to MapControllerNav's zoom selection and panning. Edits
 * publish BBoxChanging on each drag step and BBoxChanged on release or setBBox. Handle hit-testing
 * reads the screen rectangle stored by the most recent paint.
 */
package earth.viewport.controllers;

import earth.viewport.FlatMapViewPort;
import earth.viewport.ViewPort;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class MapControllerBBox extends MapControllerNav {

    /**
     * Fired from mouseDragged on every handle drag step, with the previous box array as old value
     * and the newly built one as new value.
     */
    public static final String PROPERTY_BBOX_CHANGING = "BBoxChanging";
    /**
     * Fired by setBBox and by mouseReleased outside zoom mode, with oldBBox as old value; the two
     * are distinct arrays, which compare by identity, so the event always fires.
     */
    public static final String PROPERTY_BBOX_CHANGED  = "BBoxChanged";

    /**
     * Pixel distance within which the pointer counts as on an edge; it is also the margin of the
     * hit area around the box.
     */
    private static final int DELTA = 10;
    private static final Color    lineColor       = Color.red;
    private static final TexturePaint texturedPaint   = initTexture();

    /**
     * For each handle id, multipliers applied to the screen drag delta as {minX, minY, maxX,
     * maxY}: 1 shifts that coordinate and 0 keeps it. Id 5 uses {0,1,1,0}, so a drag of (4,-2)
     * moves the right edge 4 px right and the top edge 2 px up.
     */
    private static final int[][] moves = {{1,1,1,1},{1,0,0,0},{0,0,1,0},{0,1,0,0},{1,1,0,0},{0,1,1,0},{0,0,0,1},{1,0,0,1},{0,0,1,1}};
    /**
     * Uses the same id order as moves: 0 move, 1 west, 2 east, 3 north, 4 north-west, 5
     * north-east, 6 south, 7 south-west, 8 south-east.
     */
    private static final Cursor[] handleCursors =  { Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR            ),
                                                     Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR          ),
                                                     Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR          ),
                                                     Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR          ),
                                                     Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR         ),
                                                     Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR         ),
                                                     Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR          ),
                                                     Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR         ),
                                                     Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR         )};

    /**
     * Screen bounds of the box, set only by listenerPaint, so hit-testing follows the box as last
     * drawn rather than mBbox itself.
     */
    private Rectangle2D rect;

    /**
     * Handle under the pointer or being dragged, -1 for none; it also selects the red outline in
     * listenerPaint.
     */
    private int         handleId = -1;
    /**
     * Last pointer position of a handle drag; each step measures its delta from it and then
     * replaces it.
     */
    private Point       dragPoint;
    private Path2D.Double gp = new Path2D.Double();

    /**
     * Box as {minX, minY, maxX, maxY}; setBBox copies into this array in place, while a handle
     * drag replaces it with a new array.
     */
    private double[]    mBbox    = new double[4];
    /**
     * Box at the start of the current edit, sent as the old value of BBoxChanged.
     */
    private double[]    oldBBox  = new double[4];


    public MapControllerBBox(MapControllerListener map) {
        this(map, new double[]{-100,-100,100,100});
    }
    public MapControllerBBox(MapControllerListener map, double[] bbox) {
        // true makes a plain press away from the box handles pan the map and reserves Ctrl-press
        // for the zoom rectangle.
        super(map, true);
        setBBox(bbox);
    }

    /**
     * Copies only the first four values, so later changes to the caller's array do not move the
     * box; a null argument keeps the box and only repaints.
     */
    public void setBBox(double[] bbox) {
        if (bbox != null) {
            // The snapshot has to come before the copy, because mBbox is overwritten in place.
            oldBBox = cloneBBox();
            System.arraycopy(bbox, 0, mBbox, 0, 4);
            firePropertyChange(PROPERTY_BBOX_CHANGED, oldBBox, mBbox);
        }
        repaint();
    }

    /**
     * Returns an independent copy, so callers and event listeners cannot change mBbox through it.
     */
    public double[] cloneBBox() {
        if (mBbox != null) {
            double[] bbox = new double[mBbox.length];
            System.arraycopy(mBbox, 0, bbox, 0, mBbox.length);
            return bbox;
        }
        return null;
    }


    @Override
    public void listenerPaint(Graphics g, ViewPort p) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (mBbox!= null) {

            // The viewport must be a FlatMapViewPort for this cast. A negative screen height is
            // flipped below so that the rectangle starts at its top edge with a positive height.
            Rectangle2D rectOnScreen = ((FlatMapViewPort)p).bboxToScreenCoord(mBbox);
            if (rectOnScreen.getHeight()<0) {
                rectOnScreen = new Rectangle2D.Double(rectOnScreen.getMinX(), rectOnScreen.getMaxY(), rectOnScreen.getWidth(), -rectOnScreen.getHeight());
            }
            gp.reset();
            gp.append(rectOnScreen, false);

            // Everything in the viewport except the box is hatched.
            Area area = new Area(new Rectangle(0, 0, p.getWidth(), p.getHeight()));
            area.subtract(new Area(gp));

            g2.setPaint(texturedPaint);
            g2.fill(area);

            // The outline is red while a handle is hovered or dragged, and gray otherwise.
            g2.setColor(handleId>=0 ? lineColor : Color.gray);
            g2.draw(gp);

            rect = gp.getBounds2D();
        }

        // Called after the box is drawn, so MapControllerNav's zoom shading is painted on top of
        // it.
        super.listenerPaint(g, p);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // While a zoom rectangle exists, hover feedback belongs to MapControllerNav.
        if (!isZoomRectDrawn()) {

            int handle = getHandleIdAt(e.getPoint());
            // The cursor changes and a repaint happens only when the pointer crosses into another
            // handle, not on every move.
            if (handle != handleId) {
                handleId = handle;
                setCursor(handle>=0 ? handleCursors[handle] : Cursor.getDefaultCursor());
                repaint();
            }

        } else {
            super.mouseMoved(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        // Reshapes the box only if a handle was hit at press time and no zoom rectangle is shown;
        // other drags pan through MapControllerNav.
        if (!isZoomRectDrawn() && handleId >=0) {

            ViewPort viewPort = map.getViewPort();
            int dx = e.getX()-dragPoint.x;
            int dy = e.getY()-dragPoint.y;
            dragPoint = e.getPoint();

            // This reference keeps the previous box for the event, because mBbox is replaced by a
            // new array below.
            double[] originalBBox = mBbox;
            // Each step converts the box to screen space, shifts the handle's edges by the pixel
            // delta, and converts the two corners back to map coordinates.
            Rectangle2D rectOnScreen = ((FlatMapViewPort)viewPort).bboxToScreenCoord(mBbox);
            if (rectOnScreen.getHeight()<0) {
                rectOnScreen = new Rectangle2D.Double(rectOnScreen.getMinX(), rectOnScreen.getMaxY(), rectOnScreen.getWidth(), -rectOnScreen.getHeight());
            }

            Point2D ptMin = ((FlatMapViewPort)viewPort).screenCoordToMapCoord(rectOnScreen.getMinX()+moves[handleId][0]*dx, rectOnScreen.getMinY()+moves[handleId][1]*dy);
            Point2D ptMax = ((FlatMapViewPort)viewPort).screenCoordToMapCoord(rectOnScreen.getMaxX()+moves[handleId][2]*dx, rectOnScreen.getMaxY()+moves[handleId][3]*dy);
            // Reordering with min and max keeps the box valid when an edge crosses the opposite
            // one. For example, moving the west edge 30 px right across a 20 px wide box leaves a
            // 10 px wide box.
            mBbox = new double[]{
                Math.min(ptMin.getX(), ptMax.getX()),   // MIN X
                Math.min(ptMin.getY(), ptMax.getY()),   // MIN Y
                Math.max(ptMin.getX(), ptMax.getX()),   // MAX X
                Math.max(ptMin.getY(), ptMax.getY()),   // MAX Y
            };

            repaint();

            firePropertyChange(PROPERTY_BBOX_CHANGING, originalBBox, mBbox);

        } else {
            // utiliser pour le déplacement de la carte
            super.mouseDragged(e);
        }
    }


    @Override
    public void mousePressed(MouseEvent e) {
        // A plain press with no zoom rectangle may grab a box handle; otherwise the press goes to
        // the zoom selection.
        if (!e.isControlDown() && !isZoomRectDrawn()) {

            dragPoint = e.getPoint();
            handleId = getHandleIdAt(dragPoint);

            if (handleId < 0) {
                // utiliser pour le déplacement de la carte
                super.mousePressed(e);
            } else {
                // Snapshot so that the BBoxChanged fired on release carries the box as it was
                // before this drag.
                oldBBox = cloneBBox();
            }

        } else {
            // Zoom box
            super.mousePressed(e);
            // Cleared so that the following drag is not taken as a box edit.
            handleId = -1;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!isZoomRectDrawn()) {

            // Ends a pan by starting its drag animation, or ends a handle drag. BBoxChanged is
            // then fired on every such release, including after a pan.
            super.mouseReleased(e);
            handleId = -1;
            firePropertyChange(PROPERTY_BBOX_CHANGED, oldBBox, mBbox);

        } else {
            super.mouseReleased(e);
        }
    }


    private int getHandleIdAt(Point p) {
        // Adds an x part (1 near the left edge, 2 near the right, 0 otherwise) to a y part (3 near
        // the top, 6 near the bottom, 0 otherwise). For example, a point 4 px from the right edge
        // and 3 px from the top gives 2+3 = 5. If the box is narrower than 2*DELTA, the left edge
        // wins because it is tested first.
        int id = (Math.abs(p.x-rect.getMinX())<DELTA?1:Math.abs(p.x-rect.getMaxX())<DELTA?2:0) +
                 (Math.abs(p.y-rect.getMinY())<DELTA?3:Math.abs(p.y-rect.getMaxY())<DELTA?6:0);

        // 0 inside the box means move. Points up to 10 px outside an edge still hit that edge, but
        // only beside the box, not further along the edge's line.
        Rectangle2D near = new Rectangle2D.Double(rect.getX() - DELTA, rect.getY() - DELTA, rect.getWidth() + 2 * DELTA, rect.getHeight() + 2 * DELTA);
        if (id == 0 && !rect.contains(p) || !near.contains(p)) {
            return -1;
        } else {
            return id;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Fonctions d'initialisation des textures">
    private static TexturePaint initTexture() {
        // A 6x6 translucent gray tile with one faint diagonal line, which TexturePaint repeats
        // into a hatch pattern.
        BufferedImage bi = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
        Graphics2D big = bi.createGraphics();

        big.setColor(new Color(200, 200, 200, 128));
        big.fillRect(0, 0, 6, 6);

        big.setColor(new Color(20, 20, 20, 30));
        big.drawLine(5, 5, 0, 0);

        return new TexturePaint(bi, new Rectangle(0, 0, 6, 6));
    }

    /**
     * Angle of pt around C in radians, from -pi to pi, positive when pt lies above C on screen.
     * For example, C=(0,0) and pt=(0,-5) give acos(0) = pi/2. If pt equals C, d is 0 and the
     * result is NaN.
     */
    public static double getRefAngle(Point2D pt, Point2D C) {
        double d = pt.distance(C);
        double a0 = Math.acos((pt.getX()-C.getX())/d);
        if ((C.getY()-pt.getY())<0) { a0=-a0; }
        return a0;
    }

    // </editor-fold>
}
