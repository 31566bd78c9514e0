/*
 * Tests the layers: a WMS layer animated against a local server and its image cache, parsing of
 * query strings, an image stretched over a longitude/latitude box on a flat view and on the globe,
 * and station points gathered into discs. draw paints a layer onto white at the view's size. The
 * flat tests use one plate carrée view at 0.25 degree a pixel, so expected pixels follow from x =
 * (lon + 100) * 4 and y = (70 - lat) * 4.
 */
package earth.map.layers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import earth.map.Earth3DViewPort;
import earth.map.LatLonPoint;
import earth.map.ProjectionViewPort;
import earth.map.SynMap;
import earth.viewport.ViewPort;
import earth.viewport.layers.ImageWithBBoxLayer;
import earth.viewport.layers.SynLayer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import wms.WmsServer;

class LayersTest {

    /** Plate carrée, 0.25 degree a pixel: (lat 45, lon -75) is at pixel (100, 100). */
    private static final ProjectionViewPort VIEW = new ProjectionViewPort("EPSG:4326", new double[]{-100, 0, 20, 70}, 480, 280, false);
    /**
     * Opaque white, as getRGB returns it.
     */
    private static final int WHITE = 0xffffffff;

    @Test
    void wmsAnimationRequestsTheViewAndServesRepeatsFromTheCache() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = WmsServer.start(0);
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String base = host + "wms?service=WMS&version=1.1.1&request=GetMap&layers=T&format=image/png&transparent=TRUE";
            SynMap[] map = new SynMap[1];
            SwingUtilities.invokeAndWait(() -> {
                map[0] = new SynMap(VIEW.clone());
                map[0].setSize(480, 280);
                map[0].setSpeed(50);
                map[0].setWMSUrl(base);
            });
            WMSLayer layer = (WMSLayer) map[0].getLayers()[0];
            // Rounds the current time down to whole days and goes back five days; t1 is three
            // hours later.
            long day = 86400000L, loopStart = System.currentTimeMillis() / day * day - 5 * day;
            String t0 = Instant.ofEpochMilli(loopStart).toString(), t1 = Instant.ofEpochMilli(loopStart + 3 * 3600000L).toString();
            Set<String> times = new HashSet<>();
            for (long end = System.currentTimeMillis() + 10000; !times.containsAll(List.of(t0, t1)) && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                // Copies the keys before walking them, since the cache keeps filling while the
                // layer loads.
                for (Object url : new ArrayList<Object>(WMSLayer.imageCache.getKeys())) {
                    if (url.toString().startsWith(host)) {
                        Map<String, String> p = WMSLayer.getQueryParams(url.toString());
                        // Every request sent to this server must carry the view's pixel size, its
                        // projection code and GetMap.
                        assertEquals(List.of("480", "280", "EPSG:4326", "GetMap"), List.of(p.get("width"), p.get("height"), p.get("srs"), p.get("request")));
                        double[] bbox = Arrays.stream(p.get("bbox").split(",")).mapToDouble(Double::parseDouble).toArray();
                        // The requested box must be the view's own box.
                        assertArrayEquals(new double[]{-100, 0, 20, 70}, bbox, 1e-9);
                        times.add(p.get("time"));
                    }
                }
            }
            // The loop stops once both times have been requested, or after 10 seconds.
            assertTrue(times.containsAll(List.of(t0, t1)), "times asked: " + times);
            assertEquals(480, layer.getImage().getWidth(null));

            // Once the animation is off, the same view and time is answered without the server.
            SwingUtilities.invokeAndWait(() -> map[0].removeLayer(layer));
            for (long end = System.currentTimeMillis() + 10000; !layer.isReady() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // Counts the requests before the new layer so any further one would show.
            int requests = WmsServer.requestCount();
            WMSLayer again = new WMSLayer(base);
            again.setDate(loopStart);
            // The same view and the time loopStart were cached during the animation, so the image
            // comes without a new request.
            again.viewPortChanged(map[0], map[0].getViewPort());
            assertNotNull(again.getImage());
            assertEquals(requests, WmsServer.requestCount());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void queryParamsAreDecodedWithLowerCaseKeys() {
        // SRS becomes srs with %3A decoded to a colon, the repeated a keeps its last value 2, flag
        // without an equals sign maps to an empty string, and x=b=c keeps only b.
        Map<String, String> p = WMSLayer.getQueryParams("http://h/wms?SRS=EPSG%3A4326&a=1&a=2&flag&x=b=c");
        assertEquals("EPSG:4326", p.get("srs"));
        assertEquals("2", p.get("a"));
        assertEquals("", p.get("flag"));
        assertEquals("b", p.get("x"));
        // A URL with no query gives an empty map.
        assertTrue(WMSLayer.getQueryParams("http://h/wms").isEmpty());
    }

    @Test
    void imageLayerStretchesOverItsBoxWithBrightnessAndContrast() {
        // The image is one pixel wide and two high: red on top, blue below.
        BufferedImage src = new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB);
        src.setRGB(0, 0, 0xff0000);
        src.setRGB(0, 1, 0x0000ff);
        ImageWithBBoxLayer layer = new ImageWithBBoxLayer();
        layer.setContrast(10, 50); // kept for the image given next
        layer.update(src, new double[]{-75, 20, -50, 45});
        BufferedImage out = draw(layer, VIEW, 480, 280);
        // The box covers pixels 100..200 both ways, north half red: 255 * 0.5 + 25.5 = 153.
        assertColor(153, 25, 25, out.getRGB(150, 125));
        assertColor(25, 25, 153, out.getRGB(150, 175));
        // Pixel x 95 lies left of the box and y 205 lies below it, so both stay white.
        assertEquals(WHITE, out.getRGB(95, 150));
        assertEquals(WHITE, out.getRGB(150, 205));
    }

    @Test
    void imageLayerOnTheGlobeBlendsByOpacityAndKeepsTransparentPixels() {
        // The box spans longitudes -175 to -155, so the left source pixel covers -175..-165 and
        // the right covers -165..-155.
        Earth3DViewPort globe = new Earth3DViewPort(0, 0, 1500, 200, 200);
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, 0xffff0000);
        src.setRGB(1, 0, 0x00ff0000);
        ImageWithBBoxLayer layer = new ImageWithBBoxLayer("img", "img", "img", src, new double[]{-175, -15, -155, 15});
        layer.setOpacity(0.5);
        BufferedImage out = draw(layer, globe, 200, 200);
        // Longitude -170 falls on the opaque red pixel, which at opacity 0.5 over white gives 255
        // red and about 128 green and blue.
        assertColor(255, 128, 128, rgb(out, globe.forward(0, -170)));
        // Longitude -160 falls on the transparent pixel, so white shows through; longitude 170 is
        // outside the box.
        assertEquals(WHITE, rgb(out, globe.forward(0, -160)));
        assertEquals(WHITE, rgb(out, globe.forward(0, 170)));
    }

    @Test
    void stationsClusterIntoDiscsSizedAndColouredByCount() {
        List<LatLonPoint> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            points.add(new LatLonPoint.Double(45, i < 5 ? -75 : -74)); // one 17 px cell, mean at (102, 100)
        }
        points.add(new LatLonPoint.Double(20, -50)); // alone at (200, 200)
        // 17 px apart either side of the cells' reference, lon 0 (x 400): two cells
        points.add(new LatLonPoint.Double(40, -2));
        points.add(new LatLonPoint.Double(40, 2.25));
        StationsLayer layer = new StationsLayer();
        layer.setDrawPoints(points);
        BufferedImage out = draw(layer, VIEW, 480, 280);
        // Ten of ten: a 16 px disc, halfway from blue to yellow, opaque.
        assertColor(128, 128, 128, out.getRGB(102, 100));
        // Pixel x 108 is 6 pixels from the centre at 102, inside the 8-pixel radius of the
        // 16-pixel disc.
        assertColor(128, 128, 128, out.getRGB(108, 100));
        // One: the 4 px smallest disc, nearly blue.
        Color one = new Color(out.getRGB(200, 200));
        assertTrue(one.getBlue() > 200 && one.getRed() < 100, one.toString());
        // Pixel x 205 is 5 pixels from the centre, outside the 2-pixel radius.
        assertEquals(WHITE, out.getRGB(205, 200));
        // Each of the two split points is drawn as a single-point disc.
        assertColor(one.getRed(), one.getGreen(), one.getBlue(), out.getRGB(392, 120));
        assertColor(one.getRed(), one.getGreen(), one.getBlue(), out.getRGB(409, 120));
        // Pixel x 400 lies between the two discs and stays white.
        assertEquals(WHITE, out.getRGB(400, 120));
    }

    private static BufferedImage draw(SynLayer layer, ViewPort vp, int w, int h) {
        // TYPE_INT_RGB with a white fill, so translucent drawing ends up blended onto white.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        layer.drawIfVisible(g, vp, true);
        g.dispose();
        return out;
    }

    private static int rgb(BufferedImage img, Point2D p) {
        // Casts each coordinate down to the pixel that contains it.
        return img.getRGB((int) p.getX(), (int) p.getY());
    }

    private static void assertColor(int r, int g, int b, int rgb) {
        Color c = new Color(rgb);
        // Each channel may differ by 3, to allow for rounding in blending and scaling.
        assertArrayEquals(new double[]{r, g, b}, new double[]{c.getRed(), c.getGreen(), c.getBlue()}, 3, c.toString());
    }
}
