/*
 * Checks the shapefile reader and shape helpers against the coastline resource on the class path
 * and against small files built byte by byte. Tests that write files work on a copy in a JUnit
 * temporary folder, so the .ssx index they create and the header they rewrite stay out of the
 * resource. The helpers widest, assertBounds and segments reduce shapes to bounds and segment
 * codes. The helper record builds one shapefile record, and the reader test writes it after a
 * hand-made 100-byte file header.
 */
package earth.map.shapes.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import earth.map.CrsBuilder;
import earth.map.ProjectionViewPort;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShapeFileToolsTest {

    /**
     * Class-path resource name; getShapes takes it as well as a file system path, and the first
     * test compares the two by shape count.
     */
    private static final String COAST = "earth/map/shapes/data/50m_coastline.shp";
    /** Around the Caspian Sea: lon 46..55, lat 36..48. */
    private static final double[] CASPIAN = {46, 36, 55, 48};
    /**
     * The same area as CASPIAN, as x, y, width, height: 46 + 9 = 55 and 36 + 12 = 48.
     */
    private static final Rectangle2D CASPIAN_BOX = new Rectangle2D.Double(46, 36, 9, 12);

    private static Shape widest(List<Shape> shapes) {
        // The widest shape is the main shore ring among its islands; get() throws on an empty
        // list, so a box that keeps nothing fails here.
        return shapes.stream().max(Comparator.comparingDouble(s -> s.getBounds2D().getWidth())).get();
    }

    private static void assertBounds(Shape s, double tolerance, double... minMax) {
        Rectangle2D r = s.getBounds2D();
        // Compared in the order min x, min y, max x, max y, each within the tolerance.
        assertArrayEquals(minMax, new double[]{r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()}, tolerance);
    }

    /** The segment types of the shape's outline. */
    private static List<Integer> segments(Shape s) {
        List<Integer> types = new ArrayList<>();
        for (PathIterator pi = s.getPathIterator(null); !pi.isDone(); pi.next()) types.add(pi.currentSegment(new double[6]));
        return types;
    }

    private static Path copyOfCoast(Path dir) throws IOException {
        Path copy = dir.resolve("coast.shp");
        // Files.copy without options throws if coast.shp already exists, so each call needs a
        // fresh directory.
        try (InputStream in = ShapeFileToolsTest.class.getClassLoader().getResourceAsStream(COAST)) {
            Files.copy(in, copy);
        }
        return copy;
    }

    @Test
    void shippedCoastlineFromClassPathAndFileInLonLatAndOnScreen(@TempDir Path dir) throws IOException {
        String file = copyOfCoast(dir).toString();
        List<Shape> all = ShapeFileTools.getShapes(COAST);
        assertTrue(all.size() > 1000);
        assertEquals(all.size(), ShapeFileTools.getShapes(file).size());

        // The box keeps the Caspian shore, a closed ring, and its islands.
        Shape caspian = widest(ShapeFileTools.getShapes(file, CASPIAN));
        assertBounds(caspian, 0.1, 46.7, 36.6, 54.7, 47.1);
        assertTrue(caspian.contains(51, 42));
        Rectangle2D shore = caspian.getBounds2D();

        // Through a screen projection, 2 pixels a degree; precision 3 keeps one point in three.
        ProjectionViewPort vp = new ProjectionViewPort("EPSG:4326", new double[]{-180, -90, 180, 90}, 720, 360, true);
        // Precision 1 keeps every point, giving the reference outline in pixels.
        Shape fine = widest(ShapeFileTools.getShapes(COAST, vp, 1, CASPIAN));
        Shape coarse = widest(ShapeFileTools.getShapes(COAST, vp, 3, CASPIAN));
        // Screen x is (lon + 180) * 2, so a shore starting near 46.7E lands near pixel 453.4.
        assertEquals((shore.getMinX() + 180) * 2, fine.getBounds2D().getMinX(), 1e-3);
        assertEquals((shore.getMaxX() + 180) * 2, fine.getBounds2D().getMaxX(), 1e-3);
        // Screen y grows downward as (90 - lat) * 2, so the northernmost shore point gives the
        // smallest y: 47.1N is near pixel 85.8.
        assertEquals((90 - shore.getMaxY()) * 2, fine.getBounds2D().getMinY(), 1e-3);
        // A ring of 300 segments at precision 1 must thin to between 98 and 102 at precision 3.
        assertEquals(segments(fine).size() / 3.0, segments(coarse).size(), 2);
        // Without a box every record is projected, and projection drops no shape.
        assertEquals(all.size(), ShapeFileTools.getShapes(COAST, vp, 1).size());

        // Mercator: x is the radius times the longitude in radians.
        Shape merc = widest(ShapeFileTools.getPath2D(ShapeFileTools.getRecords(COAST, CASPIAN),
                CrsBuilder.getInstance().getFromProj4("+proj=merc +ellps=WGS84").getProjection()));
        // At 46.7E this is 6378137 * 0.81507, about 5.199e6 m, checked to within a metre.
        assertEquals(6378137 * Math.toRadians(shore.getMinX()), merc.getBounds2D().getMinX(), 1);
    }

    @Test
    void indexPlusKeepsRecordsInsideTheBoxAndTheSsxGivesTheSameRecords(@TempDir Path dir) throws IOException {
        Path shp = copyOfCoast(dir);
        // locateRecords keeps records whose boxes meet the query; SpatialIndexPlus.getRecords
        // keeps only those lying wholly inside it.
        List<Rectangle2D> meeting = boxes(new SpatialIndex(shp.toString()).locateRecords(46, 36, 55, 48));
        List<Rectangle2D> inside = boxes(new SpatialIndexPlus(shp.toString()).getRecords(46, 36, 55, 48));
        assertTrue(!inside.isEmpty() && meeting.containsAll(inside));
        assertTrue(inside.stream().allMatch(CASPIAN_BOX::contains));
        // At least one shore crosses the box edge, so the two reads really differ.
        assertTrue(meeting.stream().anyMatch(r -> !CASPIAN_BOX.contains(r) && r.intersects(CASPIAN_BOX)));

        // Writes the .ssx beside the copy; the reads below must then give the same records, in the
        // same order, as the scan above.
        SpatialIndex.FileIndex.create(shp.toString());
        // With the header's file length cut to 100 bytes, only the .ssx can give the records.
        byte[] b = Files.readAllBytes(shp);
        // The big-endian length at byte 24 counts 16-bit words: 50 words is the 100-byte header
        // alone.
        ByteBuffer.wrap(b).putInt(24, 50);
        Files.write(shp, b);
        assertEquals(meeting, boxes(new SpatialIndex(shp.toString()).locateRecords(46, 36, 55, 48)));
        assertEquals(inside, boxes(new SpatialIndexPlus(shp.toString()).getRecords(46, 36, 55, 48)));
    }

    private static List<Rectangle2D> boxes(ESRIRecord[] records) {
        // Record order is kept, so equal lists mean the same records in the same order.
        return ShapeFileTools.getPath2D(records).stream().map(Shape::getBounds2D).collect(Collectors.toList());
    }

    /** A record with big-endian header and little-endian content: type, box, parts, points. */
    private static byte[] record(int type, double[]... parts) {
        int n = 0;
        for (double[] part : parts) n += part.length / 2;
        // Content bytes: 44 for type, box and the two counts, 4 per part start, 16 per point; the
        // polygon below, 2 parts of 5 points, gives 44 + 8 + 160 = 212.
        int length = 44 + 4 * parts.length + 16 * n;
        ByteBuffer b = ByteBuffer.allocate(8 + length);
        // The record number (always 1) and the length in 16-bit words are big-endian; the buffer
        // turns little-endian only for the content.
        b.putInt(1).putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] part : parts)
            for (int i = 0; i < part.length; i++) {
                // Even indices are x and odd ones y, so box ends as min x, min y, max x, max y.
                box[i % 2] = Math.min(box[i % 2], part[i]);
                box[2 + i % 2] = Math.max(box[2 + i % 2], part[i]);
            }
        for (double v : box) b.putDouble(v);
        b.putInt(parts.length).putInt(n);
        // Part starts are point indices summed over earlier parts: 0, then 5 for the polygon.
        for (int i = 0, first = 0; i < parts.length; first += parts[i++].length / 2) b.putInt(first);
        for (double[] part : parts)
            for (double v : part) b.putDouble(v);
        return b.array();
    }

    @Test
    void readerGivesOneShapePerPartClosingRingsOnly(@TempDir Path dir) throws IOException {
        // A polygon (outer ring, then hole) and an open polyline, as (x, y).
        byte[] polygon = record(5, new double[]{0, 0, 0, 6, 10, 6, 10, 0, 0, 0}, new double[]{3, 2, 7, 2, 7, 4, 3, 4, 3, 2});
        byte[] polyline = record(3, new double[]{20, 0, 25, 5, 30, 0});
        ByteBuffer shp = ByteBuffer.allocate(100 + polygon.length + polyline.length);
        // File code 9994 and the length in words are big-endian; version 1000 and shape type 5 go
        // in little-endian as absolute puts at bytes 28 and 32, leaving the header box zero.
        shp.putInt(9994).putInt(24, shp.capacity() / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
        // Records follow the 100-byte header, polygon first.
        shp.position(100).put(polygon).put(polyline);
        Path file = dir.resolve("tiny.shp");
        Files.write(file, shp.array());

        List<Shape> shapes = ShapeFileTools.getShapes(file.toString());
        // The polygon's two rings and the polyline give three shapes.
        assertEquals(3, shapes.size());
        assertBounds(shapes.get(0), 1e-9, 0, 0, 10, 6);
        assertTrue(segments(shapes.get(0)).contains(PathIterator.SEG_CLOSE) && segments(shapes.get(1)).contains(PathIterator.SEG_CLOSE));
        // One shape per ring: a point of the hole lies in two shapes (out, even-odd), one of the
        // polygon in one.
        assertEquals(2, shapes.stream().filter(s -> s.contains(5, 3)).count());
        assertEquals(1, shapes.stream().filter(s -> s.contains(1, 1)).count());

        assertBounds(shapes.get(2), 1e-9, 20, 0, 30, 5);
        // The open polyline gets no SEG_CLOSE.
        assertEquals(List.of(PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO, PathIterator.SEG_LINETO), segments(shapes.get(2)));
        // the records read as shapes keep their points in degrees
        ESRIRecord[] records = ShapeFileTools.getRecords(file.toString());
        // The paths are dropped; what is checked is that building them leaves the records' points
        // as read.
        ShapeFileTools.getPath2D(records);
        // Record 1 is the polyline; its only part holds (20,0), (25,5), (30,0).
        ESRIPoly.ESRIFloatPoly line = (ESRIPoly.ESRIFloatPoly) ((ESRIPolygonRecord) records[1]).polygons[0];
        assertEquals(25, line.getX(1), 1e-9);
        assertEquals(5, line.getY(1), 1e-9);
    }

    @Test
    void mergeJoinsPolygonsAlongASharedBorderAndSimplifyKeepsOnePointInFour() {
        // Two 2x2 squares sharing the border x = 2 (three points), and one apart.
        Polygon a = new Polygon(new int[]{0, 1, 2, 2, 2, 1, 0, 0, 0}, new int[]{0, 0, 0, 1, 2, 2, 2, 1, 0}, 9);
        Polygon b = new Polygon(new int[]{2, 3, 4, 4, 4, 3, 2, 2, 2}, new int[]{0, 0, 0, 1, 2, 2, 2, 1, 0}, 9);
        // apart repeats its first point at the end and shares no border with the others; the
        // Rectangle comes back untouched when removeBoundaries is false.
        Polygon apart = new Polygon(new int[]{10, 11, 11, 10}, new int[]{10, 10, 11, 10}, 4);
        Rectangle open = new Rectangle(50, 50, 1, 1);
        List<Shape> merged = ShapeFileTools.mergeShapes(List.of(a, b, apart, open), false);
        assertEquals(3, merged.size());
        // Shapes left unmerged come first and the joined polygon last, at index 2.
        Shape both = merged.get(2);
        assertEquals(new Rectangle(0, 0, 4, 2), both.getBounds());
        assertTrue(both.contains(1, 1) && both.contains(3, 1) && ShapeFileTools.isClosedPolygon(both));
        assertTrue(merged.contains(apart) && merged.contains(open));
        // removeBoundaries keeps only the closed polygons
        assertFalse(ShapeFileTools.mergeShapes(List.of(a, b, apart, open), true).contains(open));

        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) p.addPoint(i, i * i);
        Polygon s = ShapeFileTools.simplify(p, 1);
        // From (i, i*i) for i = 0..9, every fourth point from the first is kept, then the last: x
        // 0, 4, 8, 9.
        assertArrayEquals(new int[]{0, 4, 8, 9}, Arrays.copyOf(s.xpoints, s.npoints));
        // A 4-point polygon comes back as the same object.
        assertSame(apart, ShapeFileTools.simplify(apart, 1));
        // Of the polygon and the Rectangle, the list form returns a single result.
        assertEquals(1, ShapeFileTools.simplify(List.of(p, open), 1).size());
    }
}
