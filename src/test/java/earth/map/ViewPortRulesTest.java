/*
 * Tests the viewports' rules: pixel-to-latitude/longitude round trips, clones of the globe that
 * stay separate, resizing of the globe, cutting of longitude/latitude paths at the seam, and wheel
 * zoom on a shown map. Most tests build viewports directly and call them on the test thread. The
 * two wheel tests show a SynMap through helpers imported from SynMapTest, dispatch events on the
 * Swing thread, and count the projection-change events gathered in the shared list. After each
 * test the map's window is disposed.
 */
package earth.map;

import static earth.map.SynMap.PROPERTY_PROJECTION_CHANGED;
import static earth.map.SynMapTest.*;
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Shape;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The viewport and controller rules the map rests on. */
class ViewPortRulesTest {

    /**
     * A copy-on-write list, so the test thread can count events while listeners on the Swing
     * thread keep adding to it.
     */
    final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
    SynMap map;

    @AfterEach
    void dispose() throws Exception {
        // Only the wheel tests set map, so only they leave a window to close.
        if (map != null)
            edt(() -> SwingUtilities.getWindowAncestor(map).dispose());
    }

    @Test
    void forwardAndInverseAgreeOnVisiblePoints() {
        Earth3DViewPort globe = new Earth3DViewPort(SynMap.GEOZONE_WORLD, 600, 400);
        // The globe is moved away from its starting centre, so the check does not depend on how
        // the globe faces when it is built.
        globe.moveCenter(150, -80);
        ScreenProjection[] views = {
            new ProjectionViewPort("EPSG:4326", SynMap.GEOZONE_FRANCE, 600, 400),
            new ProjectionViewPort("EPSG:3857", SynMap.GEOZONE_FRANCE, 600, 400),
            new ProjectionViewPort("EPSG:3413", SynMap.GEOZONE_WORLD, 600, 400),
            globe,
        };
        for (ScreenProjection view : views) {
            int visible = 0;
            // The grid starts at 10 with a step of 45, giving 14 columns (10 to 595) and 9 rows
            // (10 to 370), 126 samples a view, of which more than 20 must be visible.
            for (int x = 10; x < 600; x += 45) {
                for (int y = 10; y < 400; y += 45) {
                    LatLonPoint ll = view.inverse(x, y);
                    // A null inverse means no map point lies under the pixel (off the globe, for
                    // example), so the pixel is neither counted nor round-tripped.
                    if (ll == null)
                        continue;
                    visible++;
                    Point2D p = view.forward(ll);
                    assertEquals(x, p.getX(), 1e-6);
                    assertEquals(y, p.getY(), 1e-6);
                }
            }
            assertTrue(visible > 20, view + " shows " + visible);
        }
        // the globe: the point behind the centre is hidden, a corner is off the globe
        LatLonPoint c = globe.inverse(300, 200);
        // The antipode of the centre point (latitude negated, longitude plus 180) lies on the far
        // side of the globe, so forward returns null.
        assertNull(globe.forward(-c.getLatitude(), c.getLongitude() + 180));
        // The corner pixel (2, 2) lies outside the globe's disc.
        assertNull(globe.inverse(2, 2));
    }

    @Test
    void aGlobeAndItsCloneKeepTheirOwnMappingsAndAResizeRenewsThem() {
        Earth3DViewPort globe = new Earth3DViewPort(0, 0, 1500, 300, 200);
        float[] mesh = globe.getUVMeshMappingFast();
        // Pixel (150, 100) is the centre of the 300 by 200 screen.
        float u = globe.getUVMapping()[150][100][0];
        Earth3DViewPort copy = globe.clone();
        assertArrayEquals(mesh, copy.getUVMeshMappingFast());
        // Turning the copy and rebuilding its mapping must leave the original's value at that
        // pixel unchanged, so a clone must not share mapping arrays with its source.
        copy.setAngles(0, 90);
        copy.getUVMapping();
        assertEquals(u, globe.getUVMapping()[150][100][0]);

        // The box is computed before the resize, so the assertions below show that the resize
        // renews it and the mesh to match a globe built at 600 by 400.
        globe.getBBoxLongLat();
        globe.setScreenDimension(600, 400);
        Earth3DViewPort big = new Earth3DViewPort(0, 0, 1500, 600, 400);
        assertEquals(big.getBBoxLongLat().getBounds2D(), globe.getBBoxLongLat().getBounds2D());
        assertArrayEquals(big.getUVMeshMappingFast(), globe.getUVMeshMappingFast());
    }

    @Test
    void aLonLatPathIsCutOnlyWhereItCrossesTheSeam() {
        // The whole world on 720 by 360 pixels is half a degree a pixel.
        ProjectionViewPort plate = new ProjectionViewPort("EPSG:4326", new double[] {-180, -90, 180, 90}, 720, 360, true);
        Path2D path = new Path2D.Double();
        path.moveTo(0, 45);
        for (int lon = 5; lon <= 15; lon += 5)
            path.lineTo(lon, 45);
        // A single unbroken run of four points along latitude 45 gives one sub-path.
        assertEquals(1, moves(plate.forward(path)));
        path.moveTo(170, 0);
        path.lineTo(175, 0);
        path.lineTo(-175, 0);
        // The path is now 1 move for the first run, 1 for the second, and 1 more where the step
        // from 175 to -175 crosses the seam, making 3.
        assertEquals(3, moves(plate.forward(path)));
    }

    /**
     * Counts SEG_MOVETO segments, which is the number of sub-paths in the shape.
     */
    private static int moves(Shape s) {
        int n = 0;
        for (PathIterator pi = s.getPathIterator(null); !pi.isDone(); pi.next())
            n += pi.currentSegment(new double[6]) == PathIterator.SEG_MOVETO ? 1 : 0;
        return n;
    }

    @Test
    void wheelZoomKeepsTheMapPointUnderTheCursor() throws Exception {
        map = show(events);
        // A clone, so the scale and mapping from before the zoom stay readable after the map's
        // viewport changes.
        ProjectionViewPort before = (ProjectionViewPort) map.getViewPort().clone();
        LatLonPoint ll = before.inverse(150, 100);
        // Rotations -1, -1 and +1 net one step, and together they must give a single projection
        // change.
        for (int rotation : new int[] {-1, -1, 1})
            wheel(150, 100, rotation);
        await(() -> count(events, PROPERTY_PROJECTION_CHANGED) == 1);
        ProjectionViewPort after = (ProjectionViewPort) map.getViewPort();
        // One net step divides the scale by 1.2.
        assertEquals(before.getScale() / 1.2, after.getScale(), 1e-12);
        // The point that was under the cursor at (150, 100) must still project to that pixel.
        Point2D p = after.forward(ll);
        assertEquals(150, p.getX(), 1e-6);
        assertEquals(100, p.getY(), 1e-6);
    }

    @Test
    void wheelDuringADragEndsTheModificationOnce() throws Exception {
        map = show(events);
        ProjectionViewPort before = (ProjectionViewPort) map.getViewPort().clone();
        LatLonPoint ll = before.inverse(300, 200);
        // Event times are set from one base, so the release comes 1000 ms after the press.
        long t = System.currentTimeMillis();
        mouse(map, MOUSE_PRESSED, 300, 200, BUTTON1_DOWN_MASK, t);
        mouse(map, MOUSE_DRAGGED, 310, 200, BUTTON1_DOWN_MASK, t + 10);
        wheel(310, 200, -1);
        // the wheel's end (500 ms later) must not end the session while the button is held
        Thread.sleep(700);
        // An empty task on the Swing thread flushes any queued work, so events it would fire are
        // counted before the assertion.
        edt(() -> { });
        // The wheel step and its end timer fire no change while the button is still held.
        assertEquals(0, count(events, PROPERTY_PROJECTION_CHANGED));
        mouse(map, MOUSE_DRAGGED, 330, 200, BUTTON1_DOWN_MASK, t + 800);
        // released after a rest: no glide, the session ends at once
        mouse(map, MOUSE_RELEASED, 330, 200, 0, t + 1000);
        // The release fires exactly one change for the whole drag and zoom session.
        assertEquals(1, count(events, PROPERTY_PROJECTION_CHANGED));
        ProjectionViewPort after = (ProjectionViewPort) map.getViewPort();
        assertEquals(before.getScale() / 1.2, after.getScale(), 1e-12);
        Point2D p = after.forward(ll);
        // Traced: the point pressed at x 300 is dragged to 310, the zoom about the cursor at 310
        // keeps it there, and the drag to 330 brings it to 330.
        assertEquals(330, p.getX(), 1e-6);
        assertEquals(200, p.getY(), 1e-6);
    }

    private void wheel(int x, int y, int rotation) throws Exception {
        // Each event carries a scroll amount of 3 and the given wheel rotation.
        edt(() -> map.dispatchEvent(new MouseWheelEvent(map, MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
    }
}
