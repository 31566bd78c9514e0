/*
 * Drives a SynMap the way a host does, on the Swing event thread, in real frames, and checks the
 * result through its property events and the pixels of its picture. The helpers are shared: show
 * builds a framed map, waits for its first projection change and its high-quality picture, then
 * clears the event list, so each test starts from a settled view. edt and call run work on the
 * event thread, and await polls a condition there. pixel reads the map's image. The tests cover
 * the two drawing passes, mouse and key navigation, the zoom and box controllers, other
 * projections, the globe, programmatic view changes and the layer stack.
 */
package earth.map;

import static earth.map.SynMap.*;
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import earth.map.renderer.EarthRenderer;
import earth.viewport.ViewPort;
import earth.viewport.controllers.MapControllerBBox;
import earth.viewport.controllers.MapControllerNav;
import earth.viewport.layers.SynLayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import com.google.common.util.concurrent.SettableFuture;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The map panel as a host uses it. */
class SynMapTest {

    /**
     * The renderer's default colours; pixel checks compare against them exactly, so each sampled
     * point must lie well inside land or sea.
     */
    static final Color LAND = EarthRenderer.earthColorDefault;
    static final Color SEA = EarthRenderer.seaColorDefault;

    /**
     * Listeners add events on the event thread while the test thread reads, clears and streams the
     * list, hence the copy-on-write list.
     */
    final List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Set by each test that shows a map, so dispose can close its window; tests that never frame a
     * map leave it null.
     */
    SynMap shown;

    @AfterEach
    void dispose() throws Exception {
        // Disposing the window ancestor frees the frame between tests, which matters because every
        // shown map is a real visible window.
        if (shown != null)
            edt(() -> SwingUtilities.getWindowAncestor(shown).dispose());
    }

    /** A default map in a 600x400 frame, once its first resize has ended and its high-quality picture is drawn. */
    static SynMap show(List<PropertyChangeEvent> events) throws Exception {
        SynMap map = call(() -> {
            SynMap m = listened(new SynMap(), events);
            m.setPreferredSize(new Dimension(600, 400));
            return framed(m);
        });
        // Waiting for exactly one projection change, then the picture, then clearing the list,
        // gives each test a clean event history and a finished view.
        await(() -> count(events, PROPERTY_PROJECTION_CHANGED) == 1);
        awaitPicture(map);
        events.clear();
        return map;
    }

    /** The map in a packed frame, shown. */
    static SynMap framed(SynMap map) {
        JFrame frame = new JFrame();
        frame.add(map);
        frame.pack();
        frame.setVisible(true);
        return map;
    }

    static SynMap listened(SynMap map, List<PropertyChangeEvent> events) {
        map.addPropertyChangeListener(e -> {
            // Keeps only the map's own events; Swing's bound properties such as preferredSize do
            // not start with this prefix.
            if (e.getPropertyName().startsWith("PROPERTY_"))
                events.add(e);
        });
        return map;
    }

    static long count(List<PropertyChangeEvent> events, String name) {
        return events.stream().filter(e -> e.getPropertyName().equals(name)).count();
    }

    static void awaitPicture(SynMap map) throws Exception {
        // A non-null hightQualityPicture is taken as the sign that the high-quality pass has
        // finished.
        await(() -> map.hightQualityPicture != null);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Evaluates the condition on the event thread every 20 ms, so it sees the state left by
        // events already queued, and fails with "timed out" after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!call(done::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait blocks until r has run and throws an Error if called from the event thread
        // itself, so these helpers are for the test thread only.
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T call(Callable<T> c) throws Exception {
        // The FutureTask carries the callable's result, or its exception, back to the test thread
        // through get().
        FutureTask<T> task = new FutureTask<>(c);
        edt(task);
        return task.get();
    }

    static void mouse(SynMap map, int id, int x, int y, int mods, long when) throws Exception {
        // Drag and move events carry NOBUTTON, the others BUTTON1; each has click count 1 and is
        // not a popup trigger.
        int button = id == MOUSE_DRAGGED || id == MOUSE_MOVED ? NOBUTTON : BUTTON1;
        edt(() -> map.dispatchEvent(new MouseEvent(map, id, when, mods, x, y, 1, false, button)));
    }

    static Color pixel(SynMap map, Point2D p) throws Exception {
        // new Color(int) ignores the top byte, so the comparison is on opaque RGB; coordinates are
        // truncated to whole pixels.
        return call(() -> new Color(SynMap.iconToImage(map.getImage()).getRGB((int) p.getX(), (int) p.getY())));
    }

    @Test
    void mapPanelDrawsLandAndSeaAfterAFastPassWithTheWorldInset() throws Exception {
        SynMap map = shown = show(events);
        ProjectionViewPort vp = (ProjectionViewPort) map.getViewPort();
        assertEquals(new Dimension(600, 400), new Dimension(vp.getWidth(), vp.getHeight()));
        // A point in central France must show land and one to its west, off the Atlantic coast,
        // sea.
        assertEquals(LAND, pixel(map, vp.forward(46.5, 2.5)));
        assertEquals(SEA, pixel(map, vp.forward(46, -3)));

        // the fast pass adds the world inset (bottom right, 300x150) with the view's box in green
        Point2D inset = new Point2D.Double(600 - 310 + (2.5 + 180) / 360 * 300, 400 - 160 + (90 - 46.5) / 180 * 150);
        // The inset point works out at x = 290 + 182.5 / 360 × 300 ≈ 442 and y = 240 + 43.5 / 180
        // × 150 ≈ 276, where France sits in the world inset.
        BufferedImage fast = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // The fast pass is drawn into a separate image so it can be compared with the finished
        // picture.
        edt(() -> map.drawFastDisplay(fast.getGraphics(), vp));
        Color f = new Color(fast.getRGB((int) inset.getX(), (int) inset.getY()));
        // By default the finished picture has no inset there, so the pixel differs from the fast
        // pass.
        assertNotEquals(f, pixel(map, inset));
        assertTrue(f.getGreen() > f.getRed() && f.getGreen() > f.getBlue(), f.toString());

        // displayBBox(true) puts the inset in the finished picture too, once in either pass
        map.displayBBox(true);
        // Once enabled, the inset appears in the redrawn picture and stays, unchanged, in the fast
        // pass.
        assertEquals(f, redrawn(map, inset));
        edt(() -> map.drawFastDisplay(fast.getGraphics(), vp));
        assertEquals(f, new Color(fast.getRGB((int) inset.getX(), (int) inset.getY())));
    }

    @Test
    void aFinishedRenderNeverWaitsOnTheNewerOne() throws Exception {
        // drawing signals that the slow panel's high-quality pass has begun and release holds it
        // there; none, with a count of 0, lets the second panel draw at once.
        CountDownLatch drawing = new CountDownLatch(1), release = new CountDownLatch(1), none = new CountDownLatch(0);
        PanelWithIncrementalQuality<String> slow = panel(drawing, release), next = panel(none, none);
        slow.repaint(false);
        drawing.await();
        // by the time the render completes, its field holds a newer render queued behind it
        SettableFuture<BufferedImage> newer = SettableFuture.create();
        // The private field is swapped by reflection while the slow pass is blocked, so its
        // completion finds a newer, still unfinished future there.
        Field field = PanelWithIncrementalQuality.class.getDeclaredField("listenableFuture");
        field.setAccessible(true);
        field.set(slow, newer);
        release.countDown();
        next.repaint(false);
        try {
            // The second panel's picture appearing shows the finished render did not wait on that
            // future; the finally completes it so nothing is left blocked after the test.
            await(() -> next.hightQualityPicture != null);
        } finally {
            newer.set(null);
        }
    }

    /** A 10x10 panel whose high-quality pass counts down drawing, then waits for release. */
    static PanelWithIncrementalQuality<String> panel(CountDownLatch drawing, CountDownLatch release) {
        // A minimal panel whose state is a constant string, so only the timing of the high-quality
        // pass is under test.
        PanelWithIncrementalQuality<String> panel = new PanelWithIncrementalQuality<>() {
            @Override
            protected void drawFastDisplay(Graphics g, String state) { }

            @Override
            protected void drawHighQualityDisplay(Graphics g, String state) {
                drawing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            protected String getCurrentState() {
                return "state";
            }

            @Override
            protected String getCurrentStateClone() {
                return "state";
            }
        };
        // Without a frame, setSize gives the panel a non-empty area to draw.
        panel.setSize(10, 10);
        return panel;
    }

    @Test
    void aMapThatAlreadyFitsItsPackedFrameGetsItsHighQualityPass() throws Exception {
        // The view is given its size up front, so packing the frame needs no resize; the test only
        // requires that a picture still arrives.
        shown = call(() -> framed(new SynMap(new ProjectionViewPort("EPSG:3857", GEOZONE_WORLD, 500, 340))));
        awaitPicture(shown);
    }

    @Test
    void boxEditorSetOnAShownMapMovesItsBox() throws Exception {
        SynMap map = shown = show(events);
        // Read before the drag: the expected box shift is 10 pixels times this scale.
        double s = map.getViewPort().getScale();
        MapControllerBBox box = new MapControllerBBox(map, new double[] {-1, 44, 5, 48});
        List<Object> changed = new CopyOnWriteArrayList<>();
        box.addPropertyChangeListener(MapControllerBBox.PROPERTY_BBOX_CHANGED, e -> changed.add(e.getNewValue()));
        ProjectionViewPort vp = (ProjectionViewPort) map.getViewPort();
        // in lies inside the box (-1..5, 44..48); out, at latitude 49.5, is north of it and should
        // be shaded.
        Point2D in = vp.forward(46, 2), out = vp.forward(49.5, 2);
        // the screen, not getImage(), which lays the map out and paints it anew
        Robot robot = new Robot();
        Point o = call(map::getLocationOnScreen);
        Color plain = robot.getPixelColor(o.x + (int) out.getX(), o.y + (int) out.getY()), shaded = plain;
        edt(() -> map.setMapController(box));
        // Polls the screen for up to 5 seconds until the controller's shading reaches the pixel.
        for (long end = System.currentTimeMillis() + 5000; shaded.equals(plain) && System.currentTimeMillis() < end; Thread.sleep(20))
            shaded = robot.getPixelColor(o.x + (int) out.getX(), o.y + (int) out.getY());
        assertNotEquals(plain, shaded, "the outside of the box is shaded");
        long t = System.currentTimeMillis();
        // The move comes first so the controller knows the pointer is over the box before the
        // press.
        mouse(map, MOUSE_MOVED, (int) in.getX(), (int) in.getY(), 0, t);
        mouse(map, MOUSE_PRESSED, (int) in.getX(), (int) in.getY(), BUTTON1_DOWN_MASK, t);
        mouse(map, MOUSE_DRAGGED, (int) in.getX() + 10, (int) in.getY(), BUTTON1_DOWN_MASK, t + 10);
        mouse(map, MOUSE_RELEASED, (int) in.getX() + 10, (int) in.getY(), 0, t + 1000);
        // A 10-pixel drag to the right shifts both longitudes by 10 × s and leaves the latitudes
        // alone; with s = 0.05 the box becomes -0.5..5.5.
        assertArrayEquals(new double[] {-1 + 10 * s, 44, 5 + 10 * s, 48}, (double[]) changed.get(0), 1e-9);
    }

    @Test
    void dragPansWithInertiaAndArrowKeysPan() throws Exception {
        SynMap map = shown = show(events);
        LatLonPoint ll = ((ProjectionViewPort) map.getViewPort()).inverse(300, 200);
        long t = System.currentTimeMillis();
        // The drag covers 40 px in 40 ms, 1 px/ms, and the release comes with no rest; with
        // DragAnim's 20 ms ticks and 0.8 friction that gives moves of 20, 16, 12.8 px and so on,
        // about 99 px over 21 ticks.
        mouse(map, MOUSE_PRESSED, 300, 200, BUTTON1_DOWN_MASK, t);
        mouse(map, MOUSE_DRAGGED, 340, 200, BUTTON1_DOWN_MASK, t + 40);
        mouse(map, MOUSE_RELEASED, 340, 200, 0, t + 40);
        await(() -> count(events, PROPERTY_PROJECTION_CHANGED) == 1);
        // adjusting events while moving, then one change and its box, for the view after the glide
        int n = events.size();
        assertTrue(n > 4);
        // Every event but the last two is an adjusting one, sent during the drag and the glide.
        assertTrue(events.subList(0, n - 2).stream().allMatch(e -> e.getPropertyName().equals(PROPERTY_PROJECTION_CHANGED_ADJUSTING)));
        assertEquals(PROPERTY_MAP_BBOX_CHANGED, events.get(n - 1).getPropertyName());
        assertEquals(map.getViewPort(), events.get(n - 2).getNewValue());
        assertArrayEquals(map.getViewPort().getBBox(), (double[]) events.get(n - 1).getNewValue());
        Point2D p = ((ProjectionViewPort) map.getViewPort()).forward(ll);
        // The 40-pixel drag alone would put the point at 340; beyond 380 shows the glide went on.
        assertTrue(p.getX() > 380, "glides on after the drag: " + p);
        assertEquals(200, p.getY(), 1e-6);

        events.clear();
        // A key press dispatched straight to the map; the left arrow is expected to pan by more
        // than 100 px.
        edt(() -> map.dispatchEvent(new KeyEvent(map, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
        await(() -> count(events, PROPERTY_PROJECTION_CHANGED) == 1);
        Point2D q = ((ProjectionViewPort) map.getViewPort()).forward(ll);
        assertTrue(q.getX() > p.getX() + 100, "left arrow moves the map right: " + q);
        assertEquals(200, q.getY(), 1e-6);
    }

    @Test
    void ctrlDragDrawsAZoomRectangleAndAClickInsideReportsItsBox() throws Exception {
        SynMap map = shown = show(events);
        List<Object> boxes = new ArrayList<>();
        map.mapController.addPropertyChangeListener(MapControllerNav.PROPERTY_ZOOM_BBOX_CHANGED, e -> boxes.add(e.getNewValue()));
        Point2D outside = new Point2D.Double(50, 50);
        Color plain = pixel(map, outside);
        long t = System.currentTimeMillis();
        // Ctrl with button 1 starts the zoom rectangle from (100, 100) to (300, 250).
        mouse(map, MOUSE_PRESSED, 100, 100, CTRL_DOWN_MASK | BUTTON1_DOWN_MASK, t);
        mouse(map, MOUSE_DRAGGED, 300, 250, CTRL_DOWN_MASK | BUTTON1_DOWN_MASK, t + 50);
        mouse(map, MOUSE_RELEASED, 300, 250, CTRL_DOWN_MASK, t + 60);
        Color shaded = pixel(map, outside);
        assertTrue(shaded.getRed() < plain.getRed() && shaded.getBlue() < plain.getBlue(), "shaded outside");

        // A click at (200, 200) falls inside that rectangle.
        for (int id : new int[] {MOUSE_MOVED, MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED})
            mouse(map, id, 200, 200, 0, t + 1000);
        // The rectangle spans the dragged corners: 200 wide, 150 high.
        double[] expected = ((ProjectionViewPort) map.getViewPort()).screenCoordToBBox(new Rectangle(100, 100, 200, 150));
        assertEquals(1, boxes.size());
        assertArrayEquals(expected, (double[]) boxes.get(0), 1e-9);
        // The click clears the shading and reports the box without changing the view itself.
        assertEquals(plain, pixel(map, outside));
        assertEquals(0, count(events, PROPERTY_PROJECTION_CHANGED));

        // a controller built with selectWithCtrlKey false, set on the shown map: a plain drag draws it
        edt(() -> map.setMapController(new MapControllerNav(map)));
        mouse(map, MOUSE_PRESSED, 100, 100, BUTTON1_DOWN_MASK, t + 2000);
        mouse(map, MOUSE_DRAGGED, 300, 250, BUTTON1_DOWN_MASK, t + 2050);
        mouse(map, MOUSE_RELEASED, 300, 250, 0, t + 2060);
        // The plain drag shades the outside just as the ctrl-drag did.
        assertEquals(shaded, pixel(map, outside));
    }

    @Test
    void mapRedrawsInOtherProjections() throws Exception {
        SynMap map = shown = show(events);
        String moll = "+proj=moll +lon_0=3 +datum=WGS84 +units=m";
        for (String crs : new String[] {"EPSG:3857", moll}) {
            edt(() -> {
                if (crs.startsWith("+"))
                    map.setViewPortProj4(crs, GEOZONE_FRANCE);
                else
                    map.setViewPort(crs, GEOZONE_FRANCE);
            });
            awaitPicture(map);
            ProjectionViewPort vp = (ProjectionViewPort) map.getViewPort();
            // crs == moll compares references, which holds because crs is taken from the same
            // array entry.
            assertTrue(vp.getProj4Description().contains(crs == moll ? "+proj=moll" : "+proj=merc"));
            assertEquals(LAND, pixel(map, vp.forward(46.5, 2.5)), crs);
            assertEquals(SEA, pixel(map, vp.forward(46, -3)), crs);
        }
    }

    @Test
    void globeViewDrawsAShadedGlobe() throws Exception {
        SynMap map = shown = show(events);
        edt(() -> map.setViewPort("3D_VIEWPORT", GEOZONE_WORLD));
        awaitPicture(map);
        Earth3DViewPort vp = (Earth3DViewPort) map.getViewPort();
        // facing the Pacific: sea near the centre, land in Australia, background in a corner
        assertEquals(SEA, pixel(map, new Point2D.Double(330, 170)));
        assertEquals(LAND, pixel(map, vp.forward(-25, 135)));
        // The corner lies beyond the globe's disc, so it must be neither sea nor land.
        Color corner = pixel(map, new Point2D.Double(2, 2));
        assertNotEquals(SEA, corner);
        assertNotEquals(LAND, corner);
    }

    @Test
    void moveToGeoZoneShowsTheZoneAndSaysSo() throws Exception {
        // The map is never shown: the events are checked right after the call, with no waiting, so
        // they are sent synchronously.
        SynMap map = listened(new SynMap(), events);
        edt(() -> map.moveToGeoZone(GEOZONE_WORLD));
        double[] b = map.getViewPort().getBBox();
        assertTrue(b[0] <= -170 && b[1] <= -80 && b[2] >= 170 && b[3] >= 80);
        // One projection change carrying the viewport, then one box change carrying its box.
        assertEquals(2, events.size());
        assertSame(map.getViewPort(), events.get(0).getNewValue());
        assertArrayEquals(b, (double[]) events.get(1).getNewValue());
    }

    @Test
    void aViewSetRightAfterShowingStands() throws Exception {
        SynMap map = shown = call(() -> {
            SynMap m = new SynMap();
            m.setPreferredSize(new Dimension(600, 400));
            return framed(m);
        });
        // within the 500 ms that the first resize, from 100x50 to 600x400, stays open
        edt(() -> map.setViewPort("3D_VIEWPORT", GEOZONE_WORLD));
        // Sleeping past the 700 ms lets the first resize close; the globe view must still stand
        // afterwards.
        Thread.sleep(700);
        awaitPicture(map);
        assertInstanceOf(Earth3DViewPort.class, map.getViewPort());
    }

    @Test
    void programmaticChangesTellTheListeners() throws Exception {
        SynMap map = listened(new SynMap(), events);
        ProjectionViewPort mercator = new ProjectionViewPort("EPSG:3857", GEOZONE_WORLD, 100, 50);
        // This form of setViewPort sends no events, unlike the (true, false) form used below.
        edt(() -> map.setViewPort(new ProjectionViewPort("EPSG:3857", GEOZONE_FRANCE, 100, 50), false, true));
        assertEquals(0, events.size());
        Runnable[] changes = {
            () -> map.setViewPort(mercator, true, false),
            () -> map.setBBox(new double[] {-1e6, 4e6, 2e6, 6e6}),
            () -> map.setCenterAndScale(new Point2D.Double(5e5, 5e6), 1e4),
            () -> map.setTranslationAndZoom(1, 2, 2),
            () -> map.setViewPort(new ProjectionViewPort("EPSG:4326", GEOZONE_FRANCE, 100, 50)),
        };
        List<ViewPort> views = new ArrayList<>();
        for (Runnable change : changes) {
            events.clear();
            // Cloned before the change, since the new value must be the live viewport while the
            // old one must equal the view before it.
            ViewPort before = map.getViewPort().clone();
            edt(change);
            ViewPort after = map.getViewPort();
            views.add(after.clone());
            assertEquals(List.of(PROPERTY_PROJECTION_CHANGED, PROPERTY_MAP_BBOX_CHANGED), events.stream().map(PropertyChangeEvent::getPropertyName).toList());
            assertEquals(before, events.get(0).getOldValue());
            assertSame(after, events.get(0).getNewValue());
            assertArrayEquals(after.getBBox(), (double[]) events.get(1).getNewValue());
        }
        // Each check looks at its own change: views.get(1) comes from setBBox, 2 from
        // setCenterAndScale, 3 from setTranslationAndZoom.
        double[] b = views.get(1).getBBox();
        assertTrue(b[0] <= -1e6 && b[1] <= 4e6 && b[2] >= 2e6 && b[3] >= 6e6);
        assertEquals(new Point2D.Double(5e5, 5e6), views.get(2).getCenter());
        assertEquals(1e4, views.get(2).getScale());
        LatLonPoint c0 = ((ProjectionViewPort) views.get(2)).getLatLonCenter();
        LatLonPoint c1 = ((ProjectionViewPort) views.get(3)).getLatLonCenter();
        // setTranslationAndZoom(1, 2, 2) moves the centre 1° north and 2° east and halves the
        // scale, from 1e4 to 5e3.
        assertEquals(c0.getLatitude() + 1, c1.getLatitude(), 1e-6);
        assertEquals(c0.getLongitude() + 2, c1.getLongitude(), 1e-6);
        assertEquals(5e3, views.get(3).getScale());
    }

    @Test
    void drawnStackFollowsTheLayerList() throws Exception {
        SynMap map = shown = show(events);
        Point2D france = ((ProjectionViewPort) map.getViewPort()).forward(46.5, 2.5);
        // Each test layer fills the whole viewport, so the sampled pixel shows the topmost visible
        // layer.
        SynLayer red = fill("red", Color.RED);
        SynLayer blue = fill("blue", Color.BLUE);
        // Countries and graticules are hidden so only the test layers paint the sampled point.
        map.showCountries(false, false);
        map.showGraticules(false);
        map.addLayer(red);
        map.addLayer(blue);
        assertSame(red, map.findLayer("red"));
        assertEquals(Color.RED, redrawn(map, france));
        // moveLayer returns true, so red was not already first: addLayer had put blue before it;
        // the layer at the highest index is drawn on top.
        assertTrue(map.moveLayer(red, 0));
        assertArrayEquals(new SynLayer[] {red, blue}, map.getLayers());
        assertEquals(Color.BLUE, redrawn(map, france));
        map.moveLayer(red, 1);
        assertArrayEquals(new SynLayer[] {blue, red}, map.getLayers());
        assertEquals(Color.RED, redrawn(map, france));
        red.setVisible(false);
        assertEquals(Color.BLUE, redrawn(map, france));
        map.removeLayer("blue");
        map.moveLayer(red, 0);
        assertArrayEquals(new SynLayer[] {red}, map.getLayers());
        // With red hidden and countries off, nothing covers the point, and it shows black.
        assertEquals(Color.BLACK, redrawn(map, france));
        map.setLayers(new SynLayer[] {null, blue});
        // The null entry is dropped from the stored list.
        assertArrayEquals(new SynLayer[] {blue}, map.getLayers());
        map.removeLayer(blue);
        map.showCountries(true, true);
        assertEquals(LAND, redrawn(map, france));
    }

    /** The picture of the map once the host has told it that its layers changed. */
    static Color redrawn(SynMap map, Point2D p) throws Exception {
        // onLayerChanged is the host's signal that the layers changed; the helper then waits for
        // the picture and reads the pixel.
        edt(map::onLayerChanged);
        awaitPicture(map);
        return pixel(map, p);
    }

    static SynLayer fill(String id, Color color) {
        return new SynLayer(id, id, id) {
            @Override
            protected void draw(Graphics g, ViewPort vp, boolean fast) {
                g.setColor(color);
                g.fillRect(0, 0, vp.getWidth(), vp.getHeight());
            }
        };
    }
}
