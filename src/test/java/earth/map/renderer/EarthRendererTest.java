package earth.map.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import earth.map.CrsBuilder;
import earth.map.Earth3DViewPort;
import earth.map.ProjectionViewPort;
import earth.map.SynMap;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.osgeo.proj4j.proj.Projection;

class EarthRendererTest {

    private static final double[] WORLD = {-180, -90, 180, 90};
    private static final int RED = Color.red.getRGB();
    private static final int BLUE = Color.blue.getRGB();
    /** Default graticule line colour (black at alpha 64), drawn without antialiasing. */
    private static final int LINE = new Color(0, 0, 0, 64).getRGB();

    /** Colour at (lon, lat) of a 720x360 plate carrée of the world: 2 pixels a degree. */
    private static int at(BufferedImage img, double lon, double lat) {
        return img.getRGB((int) ((lon + 180) * 2), (int) ((90 - lat) * 2));
    }

    @Test
    void offScreenEarthShowsLandSeaCaspianCoastsAndTheWorldInset() {
        EarthRenderer er = EarthRenderer.getInstance();
        int earth = EarthRenderer.earthColorDefault.getRGB(), sea = EarthRenderer.seaColorDefault.getRGB();
        BufferedImage img = er.getEarth(720, 360, WORLD);
        assertEquals(earth, at(img, 10, 23));    // Sahara
        assertEquals(earth, at(img, 65, 48));    // Kazakhstan
        assertEquals(sea, at(img, -150, 0));     // mid-Pacific
        // The Caspian, filled as land (a hole is a ring of its own), is painted as sea by the SEAS
        // pass: the closed coastline rings inside 46..55 x 36..48.
        assertTrue(er.getEarthShape(EarthRenderer.CONTINENTS, true).stream().anyMatch(s -> s.contains(51, 42)));
        assertTrue(er.getShapes(EarthRenderer.SEAS, false).stream().allMatch(s -> new Rectangle2D.Double(46, 36, 9, 12).contains(s.getBounds2D())));
        assertEquals(sea, at(img, 51, 42));

        // Outlines only: the coast of Ecuador on the equator, nothing painted on sea or land.
        BufferedImage lines = new BufferedImage(720, 360, BufferedImage.TYPE_INT_ARGB);
        er.drawCountries(lines.createGraphics(), new ProjectionViewPort("EPSG:4326", WORLD, 720, 360, true));
        assertEquals(EarthRenderer.continentsColorDefault.getRGB(), at(lines, -80, 0));
        assertEquals(0, at(lines, -150, 0));
        assertEquals(0, at(lines, 25, 0));

        // World inset of an 800x600 area: 300x150 pixels at (490, 440), 300/360 pixel a degree.
        BufferedImage area = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = area.createGraphics();
        er.drawBBox(g, new Rectangle2D.Double(-10, 35, 40, 30), 800, 600);
        assertTrue(g.getTransform().isIdentity());
        Color inBox = new Color(area.getRGB(656, 473), true);   // Poland (19.6E, 50N), inside the box
        assertTrue(inBox.getGreen() > 100 && inBox.getRed() == 0 && inBox.getBlue() == 0, inBox.toString());
        assertEquals(new Color(0, 0, 0, 110).getRGB(), area.getRGB(648, 496));   // Sahara, land outside the box
        assertEquals(0, area.getRGB(515, 515));   // Pacific in the inset
        assertEquals(0, area.getRGB(400, 300));   // outside the inset
    }

    @Test
    void shapesCrossingTheSeamOfAShiftedMeridianAreCutInTwo() {
        // Central meridian 150: its seam is at -30; this square spans -40..-20.
        Projection p = CrsBuilder.getInstance().getFromProj4("+proj=longlat +lon_0=150 +ellps=WGS84").getProjection();
        Shape square = new Rectangle2D.Double(-40, 0, 20, 10);

        // A filled shape becomes two areas at both edges of the map, a 1 degree strip left out.
        List<Shape> areas = EarthRenderer.projectShapes(p, List.of(square), true);
        assertEquals(2, areas.size());
        assertEquals(new Rectangle2D.Double(-179.5, 0, 9.5, 10), areas.get(0).getBounds2D());
        assertEquals(new Rectangle2D.Double(170, 0, 9.5, 10), areas.get(1).getBounds2D());

        // A line keeps no segment across the seam: each half is the square's side on its side.
        List<Shape> halves = EarthRenderer.projectShapes(p, List.of(square), false);
        assertEquals(2, halves.size());
        assertEquals(new Rectangle2D.Double(170, 0, 0, 10), halves.get(0).getBounds2D());
        assertEquals(new Rectangle2D.Double(-170, 0, 0, 10), halves.get(1).getBounds2D());
    }

    @Test
    void aLambertConicViewOfFranceShowsItsSeas() {
        // proj4j's conic puts latitude -90, where Antarctica closes, on the cone's tip, next to
        // the North Pole: Antarctica must not fan out from there over Europe.
        int earth = EarthRenderer.earthColorDefault.getRGB(), sea = EarthRenderer.seaColorDefault.getRGB();
        String lcc = "+proj=lcc +lat_1=49 +lat_2=44 +lat_0=46.5 +lon_0=3 +x_0=700000 +y_0=6600000 +ellps=GRS80 +units=m +no_defs";
        for (ProjectionViewPort vp : List.of(new ProjectionViewPort("EPSG:2154", SynMap.GEOZONE_FRANCE, 600, 500),
                new ProjectionViewPort(CrsBuilder.getInstance().getFromProj4(lcc), SynMap.GEOZONE_FRANCE, 600, 500))) {
            BufferedImage img = EarthRenderer.getInstance().getEarth(vp);
            // Bay of Biscay, Channel, Gulf of Lion, then the middle of France
            for (double[] latLon : new double[][]{{46, -3}, {50, -1}, {43, 4}, {46.5, 2.5}}) {
                Point2D px = vp.forward(latLon[0], latLon[1]);
                assertEquals(latLon[0] == 46.5 ? earth : sea, img.getRGB((int) px.getX(), (int) px.getY()), latLon[0] + ", " + latLon[1]);
            }
        }
    }

    @Test
    void graticulesOnPlateCarreeAndPolarStereographic() {
        // Whole world on 720x360: the automatic step is 20 degrees.
        BufferedImage img = new BufferedImage(720, 360, BufferedImage.TYPE_INT_ARGB);
        GraticuleRenderer.paintGraticules(img.createGraphics(), new ProjectionViewPort("EPSG:4326", WORLD, 720, 360, true), false, false);
        assertEquals(BLUE, img.getRGB(0, 200));      // -180
        assertEquals(RED, img.getRGB(360, 200));     // Greenwich
        assertEquals(LINE, img.getRGB(400, 200));    // 20E
        assertEquals(0, img.getRGB(380, 200));       // no 10E
        assertEquals(RED, img.getRGB(100, 180));     // equator
        assertEquals(LINE, img.getRGB(100, 140));    // 20N
        // The 20E label, in the default text colour where the meridian meets the inner frame
        // (y = 30), cuts the line.
        assertEquals(LINE, img.getRGB(400, 5));
        assertEquals(0, img.getRGB(400, 10));
        int text = 0;
        for (int x = 390; x < 400; x++)
            for (int y = 10; y < 45; y++)
                if (img.getRGB(x, y) == new Color(0, 0, 0, 128).getRGB()) text++;
        assertTrue(text > 10, "label pixels: " + text);

        // EPSG:3413 (central meridian 45W) centred on the pole: meridians are rays from it.
        img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);
        GraticuleRenderer.paintGraticules(img.createGraphics(), new ProjectionViewPort("EPSG:3413", new double[]{-5e6, -5e6, 5e6, 5e6}, 500, 500, true), false, false);
        for (int t = 50; t <= 200; t += 50) {
            assertEquals(RED, img.getRGB(250 + t, 250 + t));
            assertEquals(BLUE, img.getRGB(250 - t, 250 - t));
        }
        assertTrue(img.getRGB(350, 258) == LINE || img.getRGB(350, 259) == LINE);
        // the "0°" label at (470, 470) interrupts the red meridian
        assertNotEquals(RED, img.getRGB(470, 470));
        assertEquals(RED, img.getRGB(490, 490));
        // The box of a view centred on the pole (or a globe facing lon 180) is its own side:
        // the 60N and 80N parallels are drawn at 35W, and the globe's box holds lon 170.
        assertEquals(LINE, img.getRGB(278, 413));
        assertEquals(LINE, img.getRGB(259, 303));
        assertTrue(new Earth3DViewPort(SynMap.GEOZONE_WORLD, 600, 400).getBBoxLongLat().contains(170, 0));
    }
}
