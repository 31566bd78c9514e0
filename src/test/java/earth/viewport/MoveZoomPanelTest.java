/*
 * Drives a MoveZoomPanel in a real JFrame: the test thread dispatches mouse events and reads
 * pixels on the event thread with invokeAndWait, and polls for paints and
 * PROPERTY_MAP_BBOX_CHANGED events. The subclass Panel paints a white background and a blue 20x10
 * map rectangle through the panel's transform, counts its paints and keeps box events in a
 * thread-safe list. Each test opens its frame with show, which waits for the first resize to end,
 * and close disposes it afterwards. The expected values assume the default view of 1 map unit a
 * pixel, centred on the map origin, in a 320x200 panel.
 */
package earth.viewport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import earth.viewport.controllers.MapControllerBBox;
import earth.viewport.controllers.MapControllerNav;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MoveZoomPanelTest {

    /**
     * Opaque white in ARGB, the background Panel paints.
     */
    private static final int WHITE = 0xffffffff;

    /** A host's panel: white, with a blue map rectangle (0,0)-(20,10). */
    static class Panel extends MoveZoomPanel {
        /**
         * Events arrive on the event thread while the test thread reads the list.
         */
        final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
        /**
         * Set when the panel fires adjustingZoom; show waits for it.
         */
        volatile boolean sized;
        /**
         * Counted on each paint so that repaintedAfter can tell a new paint has come.
         */
        volatile int paints;

        Panel() {
            addPropertyChangeListener("PROPERTY_MAP_BBOX_CHANGED", events::add);
            addPropertyChangeListener("adjustingZoom", e -> sized = true);
        }

        @Override
        protected void paintComponentUsingTransformation(Graphics2D g, AffineTransform t) {
            paints++;
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.BLUE);
            // The rectangle is in map units; in the default view t puts map (0,0)-(20,10) on
            // pixels 160..180 by 100..110.
            g.fill(t.createTransformedShape(new Rectangle2D.Double(0, 0, 20, 10)));
        }

        int pixel(int x, int y) throws Exception {
            int[] rgb = new int[1];
            // Runs on the event thread, so pending events and layout are done before the panel's
            // image is read.
            SwingUtilities.invokeAndWait(() -> {
                validate();
                rgb[0] = ((BufferedImage) getImage()).getRGB(x, y);
            });
            return rgb[0];
        }

        /** Runs a change and waits for the screen to be painted again. */
        void repaintedAfter(Runnable change) throws Exception {
            // Otherwise a paint still pending from an earlier step could be counted for this
            // change.
            Thread.sleep(300);
            int before = paints;
            change.run();
            // Polls every 20 ms for up to 5 s.
            for (long end = System.currentTimeMillis() + 5000; paints == before && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertNotEquals(before, paints, "not repainted");
        }

        /** The box of the next PROPERTY_MAP_BBOX_CHANGED, which may wait for the 500 ms resize timer. */
        double[] nextBox(int seen) throws InterruptedException {
            // Polls for up to 10 s; if no event came, get throws IndexOutOfBoundsException.
            for (long end = System.currentTimeMillis() + 10000; events.size() <= seen && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            return (double[]) events.get(seen).getNewValue();
        }
    }

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Shows a panel in a window, as a host does, once the first resize session has closed (500 ms). */
    private Panel show() throws Exception {
        Panel p = new Panel();
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(p);
            frame.pack();
            frame.setVisible(true);
        });
        // Waits up to 10 s for the first adjustingZoom and for isMoving to clear, and returns
        // anyway on timeout.
        for (long end = System.currentTimeMillis() + 10000; !(p.sized && !p.isMoving) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return p;
    }

    static void mouse(Panel p, int id, int x, int y) throws Exception {
        long when = System.currentTimeMillis() + (id == MouseEvent.MOUSE_RELEASED ? 1000 : 0); // released at rest: no glide
        // Moves and drags carry no button; presses, releases and clicks carry button 1.
        int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, when, 0, x, y, 1, false, button)));
    }

    static void drag(Panel p, int x0, int y0, int x1, int y1) throws Exception {
        // The drag reaches its end in a single event.
        mouse(p, MouseEvent.MOUSE_MOVED, x0, y0);
        mouse(p, MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(p, MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(p, MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    @Test
    void defaultViewPortPaintsPansAndShowsTheZoomRectangle() throws Exception {
        Panel p = show();
        // Map (10,5) at pixel (170,105) is blue and (-10,-5) at (150,95) is white: x runs right
        // and y down from the centre (160,100).
        assertEquals(0xff0000ff, p.pixel(170, 105));
        assertEquals(WHITE, p.pixel(150, 95));
        assertEquals(p.getSize(), p.mapController.getSize());

        drag(p, 100, 100, 130, 100);
        // A 30-pixel drag to the right shifts the box -160,-100,160,100 by -30 in x at 1 unit a
        // pixel.
        assertArrayEquals(new double[]{-190, -100, 130, 100}, p.nextBox(0), 1e-9);
        p.setViewPort(p.getViewPort().clone());

        MapControllerNav nav = new MapControllerNav(p, false);
        List<Object> zoomBoxes = new CopyOnWriteArrayList<>();
        nav.addPropertyChangeListener(MapControllerNav.PROPERTY_ZOOM_BBOX_CHANGED, e -> zoomBoxes.add(e.getNewValue()));
        SwingUtilities.invokeAndWait(() -> p.setMapController(nav));
        // Draws a zoom rectangle over pixels (100,50)-(200,150).
        drag(p, 100, 50, 200, 150);
        assertNotEquals(WHITE, p.pixel(50, 20)); // shaded outside the rectangle
        assertEquals(WHITE, p.pixel(130, 80));
        mouse(p, MouseEvent.MOUSE_MOVED, 200, 50);
        assertEquals(Cursor.NE_RESIZE_CURSOR, p.getCursor().getType());
        mouse(p, MouseEvent.MOUSE_MOVED, 100, 150);
        assertEquals(Cursor.SW_RESIZE_CURSOR, p.getCursor().getType());
        mouse(p, MouseEvent.MOUSE_CLICKED, 150, 100);
        // With the box starting at (-190,-100), pixel x 100..200 maps to -90..10 and y 50..150 to
        // -50..50.
        assertArrayEquals(new double[]{-90, -50, 10, 50}, (double[]) zoomBoxes.get(0), 1e-9);
    }

    @Test
    void basicViewPortFollowsProgrammaticChangesAndTheWheel() throws Exception {
        Panel p = show();
        p.repaintedAfter(() -> p.setViewPort(new FlatMapViewPortBasic(new Point2D.Double(0, 0), 1, 320, 200)));
        assertEquals(0xff0000ff, p.pixel(170, 95)); // map y points up
        assertEquals(WHITE, p.pixel(170, 105));

        p.repaintedAfter(() -> p.setCenterAndScale(new Point2D.Double(10, 20), 0.5));
        p.repaintedAfter(() -> p.setTranslationAndZoom(5, 1, 2));
        assertEquals(new Point2D.Double(11, 25), p.getViewPort().getCenter());
        // A zoom of 2 halves the scale 0.5 to 0.25 map units a pixel.
        assertEquals(0.25, p.getScale());
        // At 0.25, 20 units span 80 pixels and x 0 lies 11 / 0.25 = 44 pixels left of 160; with y
        // up, map y 0 sits at 100 + 25 / 0.25 = 200.
        assertEquals(0xff0000ff, p.pixel(150, 180)); // the rectangle now spans x 116..196, y 160..200

        FlatMapViewPort vp = (FlatMapViewPort) p.getViewPort();
        // The map point under (240,150) before the wheel turns.
        Point2D underCursor = vp.screenCoordToMapCoord(240, 150);
        int seen = p.events.size();
        // One notch toward the user, rotation -1, at (240,150).
        SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 240, 150, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        p.nextBox(seen);
        vp = (FlatMapViewPort) p.getViewPort();
        // One notch divides the scale by 1.2 and keeps the map point under the cursor in place.
        assertEquals(0.25 / 1.2, vp.getScale(), 1e-12);
        assertEquals(underCursor.distance(vp.screenCoordToMapCoord(240, 150)), 0, 1e-9);
    }

    @Test
    void boxEditorMovesItsBoxEdgesAndCorners() throws Exception {
        Panel p = show();
        // In the default view the box -50..50 covers pixels 110..210 by 50..150.
        MapControllerBBox box = new MapControllerBBox(p, new double[]{-50, -50, 50, 50});
        List<Object> changed = new CopyOnWriteArrayList<>();
        box.addPropertyChangeListener(MapControllerBBox.PROPERTY_BBOX_CHANGED, e -> changed.add(e.getNewValue()));
        SwingUtilities.invokeAndWait(() -> p.setMapController(box));
        // The box is drawn at pixels (110,50)-(210,150) with the outside shaded.
        assertEquals(WHITE, p.pixel(115, 55));
        assertNotEquals(WHITE, p.pixel(105, 55));
        assertNotEquals(WHITE, p.pixel(115, 45));

        drag(p, 160, 70, 170, 80); // inside: moves
        assertArrayEquals(new double[]{-40, -40, 60, 60}, (double[]) changed.get(0), 1e-9);
        p.pixel(0, 0); // a paint places the box for the next hover
        // After the move the box covers pixels 120..220 by 60..160; dragging its left edge 20
        // pixels left takes min x from -40 to -60.
        drag(p, 120, 100, 100, 100); // left edge
        assertArrayEquals(new double[]{-60, -40, 60, 60}, (double[]) changed.get(1), 1e-9);
        p.pixel(0, 0);
        // The top right corner is at (220,60); moving it 10 right and 10 up takes max x to 70 and
        // min y to -50.
        drag(p, 220, 60, 230, 50); // top right corner
        assertArrayEquals(new double[]{-60, -50, 70, 60}, (double[]) changed.get(2), 1e-9);
        p.pixel(0, 0);
        drag(p, 100, 10, 120, 10); // in the left edge's column but far above the box: pans
        // The pan still fires a box event, with the box unchanged.
        assertArrayEquals(new double[]{-60, -50, 70, 60}, (double[]) changed.get(3), 1e-9);
        // The 20-pixel pan moves the map box from -160..160 to -180..140.
        assertArrayEquals(new double[]{-180, -100, 140, 100}, p.nextBox(0), 1e-9);
    }

    @Test
    void boxEditorOnAViewPortGivingUpsideDownScreenBoxes() throws Exception {
        Panel p = show();
        // map y points up, and a box's screen rectangle starts at its bottom with a negative height
        p.setViewPort(new FlatMapViewPortBasic(new Point2D.Double(0, 0), 1, 320, 200) {
            @Override
            public Rectangle2D bboxToScreenCoord(double[] b) {
                Point2D bottomLeft = mapCoordtoScreenCoord(b[0], b[1], new Point2D.Double());
                // The height is (bottom - top) in map units over the pixel size, so it is
                // negative: -100 for this box.
                return new Rectangle2D.Double(bottomLeft.getX(), bottomLeft.getY(), (b[2] - b[0]) / pixelToMapUnit, (b[1] - b[3]) / pixelToMapUnit);
            }
        });
        MapControllerBBox box = new MapControllerBBox(p, new double[]{-50, -50, 50, 50});
        List<Object> changed = new CopyOnWriteArrayList<>();
        box.addPropertyChangeListener(MapControllerBBox.PROPERTY_BBOX_CHANGED, e -> changed.add(e.getNewValue()));
        SwingUtilities.invokeAndWait(() -> p.setMapController(box));
        assertNotEquals(WHITE, p.pixel(105, 55)); // (110,50)-(210,150) is clear, the rest shaded
        assertEquals(WHITE, p.pixel(115, 55));
        drag(p, 160, 70, 170, 80); // inside: moves
        // With y up, a drag 10 pixels down lowers the box by 10, to y -60..40.
        assertArrayEquals(new double[]{-40, -60, 60, 40}, (double[]) changed.get(0), 1e-9);
        p.pixel(0, 0);
        // The top edge, map y 40, sits at pixel 100 - 40 = 60; moving it 10 pixels up raises it to
        // 50.
        drag(p, 150, 60, 150, 50); // top edge
        assertArrayEquals(new double[]{-40, -60, 60, 50}, (double[]) changed.get(1), 1e-9);
    }
}
