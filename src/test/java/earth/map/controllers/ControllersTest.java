/*
 * Drives the map controllers with synthetic mouse events on the Swing thread and checks the
 * property changes they fire: distance measuring, shape building, point editing of a polyline, and
 * drawing a line across the hidden side of the globe. start installs a controller with a listener
 * that records its events in order, and last reads the newest value of one property. Each event is
 * dispatched with invokeAndWait, so the recorded events are in place before an assertion reads
 * them.
 */
package earth.map.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import earth.map.Earth3DViewPort;
import earth.map.LatLonPoint;
import earth.map.ProjectionViewPort;
import earth.map.SynMap;
import earth.viewport.ViewPort;
import earth.viewport.controllers.MapController;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.DoubleStream;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class ControllersTest {

    /** Plate carrée, 0.25 degree a pixel: pixel (x, y) is at lon -100 + x / 4, lat 70 - y / 4. */
    private final ProjectionViewPort view = new ProjectionViewPort("EPSG:4326", new double[]{-100, 0, 20, 70}, 480, 280, false);
    /**
     * Filled on the Swing thread inside invokeAndWait and read only after it returns.
     */
    private final List<PropertyChangeEvent> events = new ArrayList<>();
    private SynMap map;

    /**
     * The listener is attached before the controller is set on the map, so the controller's events
     * from then on reach the list.
     */
    private void start(ViewPort vp, Function<SynMap, MapController> tool) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            map = new SynMap(vp);
            MapController controller = tool.apply(map);
            controller.addPropertyChangeListener(events::add);
            map.setMapController(controller);
        });
    }

    private void mouse(int id, Point2D at, int button) throws Exception {
        // Releases come long after the press, so no drag glides on.
        long when = System.currentTimeMillis() + (id == MouseEvent.MOUSE_RELEASED ? 1000 : 0);
        // Coordinates are rounded to the nearest pixel, and the click count is 1.
        MouseEvent e = new MouseEvent(map, id, when, 0, (int) Math.round(at.getX()), (int) Math.round(at.getY()), 1, false, button);
        SwingUtilities.invokeAndWait(() -> map.dispatchEvent(e));
    }

    /**
     * The move comes first so the controller knows the cursor position before the press.
     */
    private void moveAndClick(Point2D at, int button) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, at, MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_PRESSED, at, button);
        mouse(MouseEvent.MOUSE_RELEASED, at, button);
        mouse(MouseEvent.MOUSE_CLICKED, at, button);
    }

    /**
     * Walks every event and keeps the newest value for the property, or returns null if none was
     * fired.
     */
    private Object last(String property) {
        Object value = null;
        for (PropertyChangeEvent e : events) {
            value = e.getPropertyName().equals(property) ? e.getNewValue() : value;
        }
        return value;
    }

    /**
     * Flattens the points into longitude, latitude pairs, the order the expected arrays use.
     */
    private static double[] lonLat(Object points) {
        return Arrays.stream((LatLonPoint[]) points).flatMapToDouble(p -> DoubleStream.of(p.getLongitude(), p.getLatitude())).toArray();
    }

    @Test
    void measuringParisToNewYorkGivesTheGreatCircleLength() throws Exception {
        // 0.025 degree a pixel, so the clicks fall within 1.5 km of the towns
        ProjectionViewPort fine = new ProjectionViewPort("EPSG:4326", new double[]{-80, 35, 10, 55}, 3600, 800, false);
        start(fine, MapControllerDimension::new);
        Point2D paris = fine.forward(48.8566, 2.3522), newYork = fine.forward(40.7128, -74.0060);
        moveAndClick(paris, MouseEvent.BUTTON1);
        moveAndClick(newYork, MouseEvent.BUTTON1);
        moveAndClick(newYork, MouseEvent.BUTTON1); // a click on the last point ends the line
        // The expected length is about 5837 km, within 3 km.
        assertEquals(5837e3, (Double) last(MapControllerDimension.PROPERTY_TOTAL_LENGTH_CHANGED), 3e3);
    }

    @Test
    void aShapeEndingPastItsPointsKeepsTheLastOnes() {
        double[] x = {0, 1, 2}, y = {0, 1, 0};
        // With a start index of 0 and an end of 10, past the three points, the shape keeps all
        // points, giving bounds x 0..2, y 0..1.
        assertEquals(new Rectangle2D.Double(0, 0, 2, 1), MapControllerDimension.createShape(x, y, 0, 10, false).getBounds2D());
        // Starting at index 1 keeps (1, 1) and (2, 0), giving bounds x 1..2, y 0..1.
        assertEquals(new Rectangle2D.Double(1, 0, 1, 1), MapControllerDimension.createShape(x, y, 1, 10, false).getBounds2D());
    }

    @Test
    void polylineEditorAddsUndoesFinishesMovesAndClears() throws Exception {
        start(view, MapControllerMovablePoints::new);
        // At 0.25 degree a pixel, a is (-75, 45), b is (-50, 45) and c is (-50, 20) in longitude
        // and latitude.
        Point2D a = new Point2D.Double(100, 100), b = new Point2D.Double(200, 100), c = new Point2D.Double(200, 200);
        moveAndClick(a, MouseEvent.BUTTON1);
        moveAndClick(b, MouseEvent.BUTTON1);
        moveAndClick(b, MouseEvent.BUTTON2); // undoes b; the loose point stays under the mouse
        // The changing path holds a plus the loose point still at b.
        assertArrayEquals(new double[]{-75, 45, -50, 45}, lonLat(last(MapControllerMovablePoints.PROPERTY_LINE_PATH_CHANGING)), 1e-9);
        moveAndClick(c, MouseEvent.BUTTON1);
        moveAndClick(c, MouseEvent.BUTTON1); // finishes
        assertArrayEquals(new double[]{-75, 45, -50, 20}, lonLat(last(MapControllerMovablePoints.PROPERTY_LINE_PATH_CHANGED)), 1e-9);

        mouse(MouseEvent.MOUSE_PRESSED, c, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(205, 195), MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(240, 160), MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Double(240, 160), MouseEvent.BUTTON1);
        // The drag ends at (240, 160), which is longitude -100 + 60 = -40 and latitude 70 - 40 =
        // 30, so c moves there.
        assertArrayEquals(new double[]{-75, 45, -40, 30}, lonLat(last(MapControllerMovablePoints.PROPERTY_LINE_PATH_CHANGED)), 1e-9);
        moveAndClick(a, MouseEvent.BUTTON2); // on a finished line, undoes the last point
        assertArrayEquals(new double[]{-75, 45}, lonLat(last(MapControllerMovablePoints.PROPERTY_LINE_PATH_CHANGED)), 1e-9);
        // the point drag closed the map's move session, so a wheel zoom after it ends and is told
        List<Object> zooms = new ArrayList<>();
        // This listener is on the map itself, not on the controller.
        map.addPropertyChangeListener(SynMap.PROPERTY_PROJECTION_CHANGED, e -> zooms.add(e.getNewValue()));
        MouseWheelEvent wheel = new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 240, 160, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
        SwingUtilities.invokeAndWait(() -> map.dispatchEvent(wheel));
        // The change arrives only after the wheel session ends, later than the dispatch, so the
        // test polls for up to 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; zooms.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(1, zooms.size());

        // Button 3 clears the line.
        moveAndClick(c, MouseEvent.BUTTON3);
        assertEquals(0, ((LatLonPoint[]) last(MapControllerMovablePoints.PROPERTY_LINE_PATH_CHANGED)).length);
    }

    @Test
    void aLineStartingOnTheHiddenSideOfTheGlobeIsDrawnFromItsFirstVisiblePoint() throws Exception {
        Earth3DViewPort globe = new Earth3DViewPort(0, 0, 1500, 400, 400); // facing lon 180
        MapControllerMovablePoints[] tool = new MapControllerMovablePoints[1];
        start(globe, m -> tool[0] = new MapControllerMovablePoints(m));
        MapControllerMovablePoints line = tool[0];
        // Points are given as latitude then longitude: (0, 0) is on the hidden side, while
        // longitudes 170 and -170 face the viewer.
        line.lstCoord.addAll(List.of(new LatLonPoint.Double(0, 0), new LatLonPoint.Double(0, 170), new LatLonPoint.Double(0, -170)));
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        // Paints the controller straight onto a transparent image, without a map repaint.
        line.listenerPaint(img.createGraphics(), globe);
        Point2D between = globe.forward(0, 180);
        // Longitude 180 lies between the two visible points, so any drawn segment between them
        // leaves a non-zero pixel there.
        assertNotEquals(0, img.getRGB((int) between.getX(), (int) between.getY()));
    }
}
