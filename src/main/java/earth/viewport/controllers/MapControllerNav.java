/*
 * Adds a rubber-band zoom rectangle, in component pixels, to MapController's panning and wheel
 * zoom. A press can grab a handle of the existing rectangle or start a new one. When
 * selectWithCtrlKey is set and Ctrl is up, the press instead drops the rectangle and pans. Drags
 * reshape the rectangle through the pts and moves tables. A click inside it publishes its map box
 * as ZoomBBoxChanged, and any click, wheel turn, non-Ctrl key or new resize series discards it.
 * Subclasses test isZoomRectDrawn to decide whether to handle events themselves.
 */
package earth.viewport.controllers;

import earth.tool.ColorTools;
import earth.viewport.FlatMapViewPort;
import earth.viewport.ViewPort;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;

public class MapControllerNav extends MapController {

    // <editor-fold defaultstate="collapsed" desc="Attributs statiques l'interaction avec le Zoom">

    public static final transient String modeID = "Navigation";

    /**
     * Fired by mouseClicked with a null old value, so it fires on every click inside the
     * rectangle.
     */
    public static final String PROPERTY_ZOOM_BBOX_CHANGED    = "ZoomBBoxChanged";

    private static final Stroke LARGE_STROKE         = new BasicStroke(2);

    private static final int CORNER_SIZE        =  6;
    /**
     * Pixel tolerance for grabbing an edge of the zoom rectangle.
     */
    private static final int DELTA              = 10;

    private static final Color  COLOR_LINE_OVER  = Color.ORANGE;
    private static final Color  COLOR_SHADOW     = new Color(0,0,0,128);
    private static final Color  COLOR_LINE       = ColorTools.alpha(COLOR_LINE_OVER, 128);

    /**
     * For each handle id, two corner indexes for getPoint: the first is the corner that follows
     * the pointer (zoomPt1), the second the corner that stays. Id 5 gives {2,1}: the top-right
     * corner moves and the bottom-left stays.
     */
    protected static final int[][] pts = {              {3,0},{3,0},{0,3},
                                                        {3,0},  {3,0},{2,1},
                                                        {0,3},{1,2},{0,3}};
    /**
     * Multipliers for the drag delta as {p1.x, p1.y, p2.x, p2.y}. Only id 0 moves both corners;
     * the others move only the x and/or y of zoomPt1, so a side handle keeps the other axis fixed.
     */
    protected static final int[][] moves = {            {1,1,1,1},    {1,0,0,0},{1,0,0,0},
                                                            {0,1,0,0},{1,1,0,0},{1,1,0,0},
                                                            {0,1,0,0},  {1,1,0,0},{1,1,0,0}};
    protected static final Cursor[] handleCursors =  {  Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR        ),
                                                        Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR      ),
                                                        Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR      ),
                                                        Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR      ),
                                                        Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR     ),
                                                        Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR     ),
                                                        Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR      ),
                                                        Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR     ),
                                                        Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR     ),};


    // </editor-fold>


    private boolean     selectWithCtrlKey       = true;
    /**
     * Handle under the pointer or being dragged, -1 for none, and 4 while a new rectangle is being
     * drawn.
     */
    private int         zoomHandelId            = -1;
    /**
     * Null when no zoom selection is shown.
     */
    private Rectangle   zoomRect                = null;
    /**
     * Press point. It is non-null only between a zoom press and its release, which is how
     * mouseDragged tells a zoom drag from a pan.
     */
    private Point       zoomPt0;
    private Point       zoomPt1;
    private Point       zoomPt2;


    public MapControllerNav(MapControllerListener map) {
        // Without the flag, every press not on a handle starts a new zoom rectangle, so mouse
        // drags never pan.
        this(map, false);
    }
    public MapControllerNav(MapControllerListener map, boolean selectWithCtrlKey) {
        super(map);
        this.selectWithCtrlKey = selectWithCtrlKey;
    }

    protected boolean isZoomRectDrawn() {
        return zoomRect != null;
    }

    @Override
    public void listenerPaint(Graphics g, ViewPort p) {
        if (zoomRect == null) {
            return;
        }

        // The clip area minus the rectangle is darkened, so only the selection stays clear.
        Area area = new Area(g.getClip());
        area.subtract(new Area(zoomRect));

        // Drawing on a copy that is disposed at the end keeps the stroke and colour changes out of
        // the caller's Graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(COLOR_SHADOW);
        g2.fill(area);

        if (zoomHandelId >= 0) {
            g2.setColor(COLOR_LINE_OVER);
            g2.setStroke(LARGE_STROKE);
        } else {
            g2.setColor(COLOR_LINE);
        }
        g2.draw(zoomRect);
        int cx = (int)zoomRect.getCenterX();
        int cy = (int)zoomRect.getCenterY();
        g2.drawLine(cx-3, cy, cx+3, cy);
        g2.drawLine(cx, cy-3, cx, cy+3);
        g2.dispose();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        e.getComponent().requestFocus();

        // Set before the branches; the pan branch clears it again through closeZoom, so that later
        // drags pan.
        zoomPt0 = (Point)e.getPoint().clone();
        if (zoomRect != null && zoomHandelId >= 0) {
            zoomPt1 = getPoint(zoomRect, pts[zoomHandelId][0]);
            zoomPt2 = getPoint(zoomRect, pts[zoomHandelId][1]);

        } else if (selectWithCtrlKey && !e.isControlDown()) {
            closeZoom();
            super.mousePressed(e);
        } else {
            // A new rectangle starts as a point at the press. Handle 4 moves zoomPt1 on both axes,
            // so dragging spans the rectangle from the press point to the pointer.
            zoomPt1 = zoomPt2 = zoomPt0;
            zoomRect = new Rectangle();
            zoomHandelId = 4;
        }
    }
    @Override
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        requestFocus();
        // A click inside confirms the selection; any click, inside or not, then removes the
        // rectangle.
        if (zoomRect != null && zoomRect.contains(e.getPoint())) {
            firePropertyChange(PROPERTY_ZOOM_BBOX_CHANGED, null, ((FlatMapViewPort)map.getViewPort()).screenCoordToBBox(zoomRect));
        }
        zoomRect = null;
        map.setCursor(Cursor.getDefaultCursor());
        repaint();
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        map.setCursor(Cursor.getDefaultCursor());
        // Ends the zoom grab but leaves the rectangle shown, ready for a confirming click.
        zoomPt0 = null;
        zoomHandelId = -1;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        int w = getWidth();
        int h = getHeight();

        if (zoomPt0 != null) {
            int dx = e.getX()-zoomPt0.x;
            int dy = e.getY()-zoomPt0.y;

            // Each corner is clamped to the component, so a moved box shrinks against a border.
            // Example: press at (100,50) for a new box and drag to (40,80); dx=-60 and dy=30 give
            // p1=(40,80) and p2=(100,50), hence bounds x=40, y=50, 60x30.
            Point p1 = new Point(Math.min(Math.max(0, zoomPt1.x + moves[zoomHandelId][0] * dx), w), Math.min(Math.max(0, zoomPt1.y + moves[zoomHandelId][1] * dy), h));
            Point p2 = new Point(Math.min(Math.max(0, zoomPt2.x + moves[zoomHandelId][2] * dx), w), Math.min(Math.max(0, zoomPt2.y + moves[zoomHandelId][3] * dy), h));

            // Normalised so that the size stays positive when the pointer crosses the fixed
            // corner.
            zoomRect.setBounds(p1.x<p2.x?p1.x:p2.x, p1.y<p2.y?p1.y:p2.y, Math.abs(p2.x-p1.x), Math.abs(p2.y-p1.y));
            repaint();
        } else {
            super.mouseDragged(e);
        }
    }
    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        // Unlike MapControllerBBox, this hit test accepts points near an edge's line anywhere
        // along it.
        zoomHandelId = zoomRect!=null ? getHandleIdAt(zoomRect, e.getPoint(), DELTA) : -1;
        map.setCursor(zoomHandelId>=0 ? handleCursors[zoomHandelId] : Cursor.getDefaultCursor());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The rectangle is in screen pixels, so it is dropped once the wheel has zoomed the map
        // beneath it.
        super.mouseWheelMoved(e);
        closeZoom();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Only the first event of a resize series closes the rectangle; later events arrive with
        // bResizing already set.
        if (!bResizing) {
            closeZoom();
        }
        super.componentResized(e);
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        // Ctrl is exempt, so holding it to start a selection keeps the rectangle; arrow keys then
        // pan as in MapController.
        if (ke.getKeyCode() != KeyEvent.VK_CONTROL) {
            closeZoom();
        }
        super.keyPressed(ke);
    }

    private void closeZoom() {
        zoomRect = null;
        // Clearing zoomPt0 sends the following drags to panning.
        zoomPt0 = zoomPt2 = zoomPt1 = null;
        repaint();
    }



    private static int getHandleIdAt(Rectangle r, Point p, int delta) {
        int id = (Math.abs(p.x-r.getMinX())<delta?1:Math.abs(p.x-r.getMaxX())<delta?2:0) +
                 (Math.abs(p.y-r.getMinY())<delta?3:Math.abs(p.y-r.getMaxY())<delta?6:0);

        // A point inside gives 0 (move); a point outside and away from every edge line gives -1.
        if (id == 0 && !r.contains(p)) {
            return -1;
        } else {
            return id;
        }
    }

    /**
     * Odd ids take the left x and even ids the right; ids 0 and 1 take the bottom y, ids 2 and 3
     * the top. So 0 is bottom-right, 1 bottom-left, 2 top-right and 3 top-left.
     */
    public static Point getPoint(Rectangle r, int id) {
        return new Point(id%2 != 0 ? r.x : r.x+r.width,
                         id < 2    ? r.y+r.height:r.y);
    }
}
