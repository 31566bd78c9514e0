package earth.map.renderer;

import earth.map.CrsBuilder;
import earth.map.Earth3DViewPort;
import earth.map.LatLonPoint;
import earth.map.ProjectionViewPort;
import earth.map.ScreenProjection;
import earth.map.shapes.parser.ShapeFileTools;
import earth.map.shapes.parser.SpatialIndex;
import earth.tool.ColorTools;

import fr.meteo.synopsis.client.geometry.geometry3d.Geometry3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Path3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.LongLatProjection;
import org.osgeo.proj4j.proj.Projection;

/**
 * Outil de rendu des formes de la planete dans une image ou sur un affichage
 *
 * @see #drawEarth(Graphics, ProjectionViewPort, Color, Color, Color, Color, Color, Color, Float, Float, boolean)
 * @see #drawEarth(Graphics, ScreenProjection)
 * @see #drawCountries(Graphics, ScreenProjection)
 * @see #drawCountries(Graphics, ScreenProjection, Color, Color, float, float, boolean)
 * @see #drawBackground(Graphics, ScreenProjection)
 *
 *
 * Graphics with channel A used for transparency for alpha = 0
 *
 */
public class EarthRenderer {


    private static EarthRenderer instance = null;

    /**
     * The first call also loads every shape file, because the constructor runs init().
     */
    public static EarthRenderer getInstance() {
        if (instance == null) {
            instance = new EarthRenderer();
        }
        return instance;
    }


    /**
     * @return the shapes with defaults qualities
     * @param shapesId One of CONTINENTS, SEAS, COASTLINES, BOUNDARIES, LAKES, RIVERS
     * @param lowQuality set to true to increase execution speed
     */
    public List<Shape> getShapes(int shapesId, boolean lowQuality) {
        // Indexes 0-5 hold the high-detail families and 6-11 the low-detail ones; the low-detail
        // COASTLINES list, for example, is at 2 + 6 = 8.
        return allShapes[shapesId + (lowQuality ? 6 : 0)];
    }

    private EarthRenderer() {
        //default constructor
        init();
    }

    public static final Color seaColorDefault = new Color(165, 191, 221);
    public static final Color lakeColorDefault = new Color(135, 161, 191);
    public static final Color riverColorDefault = null;
    public static final Color earthColorDefault = new Color(255, 248, 229);
    public static final Color continentsColorDefault = new Color(94, 94, 128);
    public static final Color boundariesColorDefault = new Color(154, 152, 128);

    public static final float boundariesThicknessDefault = 1f;
    public static final float continentsThicknessDefault = 1f;
    private static final boolean hightQualityDefault = false;

    private static final String DATA_PATH = "earth/map/shapes/data/";
    /**
     * 12 slots: six families (CONTINENTS..RIVERS), each at two detail levels.
     */
    private static List<Shape>[] allShapes = new List[12];
    private static List<Path3D>[] allShapes3D = new List[12];

    private static Map<String, ProjectedShapes> mapProjShapes = new HashMap<>();
    private static boolean isInit = false;

    /**
     * The projection used for storing the shape
     */
    public static CoordinateReferenceSystem CRS_WGS84;

    /**
     * Tag for the continents shapes
     */
    public static final int CONTINENTS = 0;

    /**
     * Tag for the seas shapes
     */
    public static final int SEAS = 1;

    /**
     * Tag for the coast lines shapes
     */
    public static final int COASTLINES = 2;

    /**
     * Tag for the country boundaries shapes
     */
    public static final int BOUNDARIES = 3;

    /**
     * Tag for the lakes shapes
     */
    public static final int LAKES = 4;

    /**
     * Tag for the rivers shapes
     */
    public static final int RIVERS = 5;

    /**
     * Draws a world inset in the bottom-right corner of a width x height area, with the lon/lat
     * box bboxLonLat on top of it. Nothing is painted when bboxLonLat is null, but the translation
     * is still undone.
     */
    public void drawBBox(Graphics2D g2, Shape bboxLonLat, int width, int height) {
        // The inset background is built once and reused: a 300x150 antialiased image where only
        // the continents are filled, in black at alpha 110.
        if (bboxBackground == null)
            bboxBackground = getEarth(300, 150, bboxProjection, true, null, null, null, new Color(0, 0, 0, 110), null, null, null, null, true);
        // The inset keeps a 10 px margin from the right and bottom edges; for an 800x600 area its
        // origin is (800-310, 600-160) = (490, 440). The same offset is subtracted again after
        // drawing.
        g2.translate(width - (bboxProjection.getWidth() + 10), height - (bboxProjection.getHeight() + 10));
        if (bboxLonLat != null) {
            // bboxLonLat is in degrees and goes through the inset viewport's affine transform to
            // reach inset pixels.
            AffineTransform af = bboxProjection.getAffineTransformation();
            Shape bbox = af.createTransformedShape(bboxLonLat);
            g2.drawImage(bboxBackground, 0, 0, null);
            g2.setStroke(new BasicStroke(1));
            g2.setColor(new Color(0, 255, 0, 110));
            g2.fill(bbox);
            g2.setColor(new Color(0, 128, 0, 110));
            g2.draw(bbox);
        }
        g2.translate(-(width - (bboxProjection.getWidth() + 10)), -(height - (bboxProjection.getHeight() + 10)));

    }

    /**
     * The inset viewport covers the whole globe, -180..180 by -90..90, on 300x150 pixels.
     */
    private static ProjectionViewPort bboxProjection = new ProjectionViewPort("EPSG:4326", new double[]{-180, -90, 180, 90}, 300, 150, false);
    private static BufferedImage bboxBackground = null;

    /**
     * A list contenant les formes du globe terrestre pour
     * une projection donnee.
     */
    static class ProjectedShapes {
        /**
         * Uses the same 12-slot layout as allShapes, holding the same shapes in projected
         * coordinates.
         */
        private final List<Shape>[] lstShapes = new ArrayList[allShapes.length];

        /**
         * Constructeur chargeant les shapes pour un projection memorisee
         *
         * @param crs La projection a utiliser
         */
        ProjectedShapes(CoordinateReferenceSystem crs) {
            for (int i = 0; i < lstShapes.length; i++) {
                // The filled flag decides how shapes crossing the antimeridian are split: filled
                // ones are cut as areas, the others as polylines.
                lstShapes[i] = projectShapes(crs.getProjection(), allShapes[i], isFilledShapes(i));
            }

        }

    }


    private static boolean isFilledShapes(int shapesId) {
        // Areas are CONTINENTS, SEAS and LAKES, both at high detail (0, 1, 4) and at low detail
        // (6, 7, 10). Every other index is a line family.
        return shapesId == CONTINENTS || shapesId == SEAS || shapesId == LAKES || shapesId == 6 + CONTINENTS || shapesId == 6 + SEAS || shapesId == 6 + LAKES;
    }


    /**
     * Initialize all the shapes with the requested projection
     *
     * @param crs La projection a utiliser
     */
    private static ProjectedShapes initShapesForProjection(CoordinateReferenceSystem crs) {
        ProjectedShapes result = new ProjectedShapes(crs);
        if (result != null) {
            // The cache key is the PROJ.4 description string, so CRS objects with the same
            // description share one entry.
            mapProjShapes.put(crs.getProjection().getPROJ4Description(), result);
        }
        return result;
    }

    /**
     * Draw all the shapes contours using a default set of colors
     * <ul><li>Sea color : #A5BFDD
     * <li>Lakes color : #87A1BF
     * <li>Rivers color : #none
     * <li>Background color : #FFF8E5
     * <li>Continents color : #5E5E80
     * <li>Boundaries color : #9A9880
     * <li>Continent thickness : 1
     * <li>Boundaries thickness : 1
     * </ul>
     *
     * @param g    The Graphics2D to draw in
     * @param proj The Projection to use
     */
    public void drawEarth(Graphics g, ScreenProjection proj) {
        drawEarth(g, proj, seaColorDefault, lakeColorDefault, riverColorDefault, earthColorDefault, continentsColorDefault, boundariesColorDefault, continentsThicknessDefault, boundariesThicknessDefault, false);
    }

    /**
     * Draw all the countries contours using a default set of colors
     * <ul><li>Continents color : #5E5E80
     * <li>Boundaries color : #9A9880
     * <li>Continent thickness : 1
     * <li>Boundaries thickness : 1
     * </ul>
     *
     * @param g    The Graphics2D to draw in
     * @param proj The Projection to use
     */
    public void drawCountries(Graphics g, ScreenProjection proj) {
        drawEarth(g, proj, null, null, null, null, continentsColorDefault, boundariesColorDefault, continentsThicknessDefault, boundariesThicknessDefault, false);
    }

    /**
     * Draw all the countries contours using a custom set of colors
     *
     * @param g                        The Graphics2D to draw in
     * @param proj                     The Projection to use
     * @param continentsColor          The color of the coastlines
     * @param boundariesColor          The color of the country boundaries
     * @param continentsTikness   The thicknes of the coastlines
     * @param boundariesTikness  The thicknes of the country boundaries
     * @param hightQuality         Enable or disable Anti-aliasing
     */
    public void drawCountries(Graphics g, ScreenProjection proj, Color continentsColor, Color boundariesColor, float continentsTikness, float boundariesTikness, boolean hightQuality) {
        drawEarth(g, proj, null, null, null, null, continentsColor, boundariesColor, continentsTikness, boundariesTikness, hightQuality);
    }

    /**
     * Draw all the shapes areas using a default set of colors
     * <ul><li>Sea color : #A5BFDD
     * <li>Lakes color : #87A1BF
     * <li>Rivers color : #none
     * <li>Background color : #FFF8E5
     * </ul>
     *
     * @param g    The Graphics2D to draw in
     * @param proj The Projection to use
     */
    public void drawBackground(Graphics g, ScreenProjection proj) {
        drawEarth(g, proj, seaColorDefault, lakeColorDefault, riverColorDefault, earthColorDefault, null, null, null, null, false);
    }

    /**
     * Initiale les formes dans un thread special
     */
    public void initInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }).start();
    }

    /**
     * Draw all the shapes (contours and/or areas)
     *
     * @param g                        The Graphics2D to draw in
     * @param proj                     The Projection to use
     * @param seaColor                 The color of the Seas or null to not draw the seas areas
     * @param lakeColor                The color of the Lakes or null to not draw the Lakes areas
     * @param riverColor               The color of the Rivers or null to not draw the Rivers areas
     * @param earthColor               The color of the Continents or null not not draw the Continents areas
     * @param continentsContourColor   The color of the coastlines
     * @param boundariesContourColor   The color of the country boundaries
     * @param continentsTikness   The thicknes of the coastlines
     * @param boundariesTikness  The thicknes of the country boundaries
     * @param hightQuality         Enable or disable Anti-aliasing
     */
    public void drawEarth(Graphics g, ProjectionViewPort proj, Color seaColor, Color lakeColor, Color riverColor, Color earthColor, Color continentsContourColor, Color boundariesContourColor, Float continentsTikness, Float boundariesTikness, boolean hightQuality) {

        // Draws nothing until init() has finished, so a caller that used initInBackground gets
        // empty output before then.
        if (!isInit || proj == null) return;
        // Works on a copy so the caller's Graphics keeps its color, stroke and hints; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();

        // Below 10 pixels per degree at the center, the low-detail shape set (index + 6) is used.
        boolean lowDetail = proj.getPixelPerDegresAtCenter() < 10;
        boolean useAntialiasing = hightQuality;

        // Without antialiasing, each color is combined through ColorTools.applyColorOn with the
        // color of the layer it sits on: sea over white, earth over sea, then lakes, rivers and
        // boundaries over earth. When there is no earth layer, the color is set to alpha 255
        // instead.
        Color seaColorFast = ColorTools.isVisible(seaColor) ? ColorTools.applyColorOn(seaColor, Color.white) : null;
        Color earthColorFast = !ColorTools.isVisible(earthColor) ? null : useAntialiasing ? earthColor : ColorTools.applyColorOn(earthColor, seaColorFast);
        Color lakeColorFast = !ColorTools.isVisible(lakeColor) ? null : useAntialiasing ? lakeColor : (earthColorFast != null) ? ColorTools.applyColorOn(lakeColor, earthColorFast) : ColorTools.alpha(lakeColor, 255);
        Color riverColorFast = !ColorTools.isVisible(riverColor) ? null : useAntialiasing ? riverColor : (earthColorFast != null) ? ColorTools.applyColorOn(riverColor, earthColorFast) : ColorTools.alpha(riverColor, 255);
        // Coastline color is never blended with the earth color; it only has its alpha set to 255
        // when antialiasing is off.
        Color continentsContourColorFast = !ColorTools.isVisible(continentsContourColor) ? null : useAntialiasing ? continentsContourColor : ColorTools.alpha(continentsContourColor, 255);
        Color boundariesContourColorFast = !ColorTools.isVisible(boundariesContourColor) ? null : useAntialiasing ? boundariesContourColor : (earthColorFast != null) ? ColorTools.applyColorOn(boundariesContourColor, earthColorFast) : ColorTools.alpha(boundariesContourColor, 255);

        if (useAntialiasing)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The sea color fills the whole viewport first. The SEAS polygons are painted again after
        // the continents, over any land that overlaps them.
        if (ColorTools.isVisible(seaColorFast)) {
            g2.setColor(seaColorFast);
            g2.fillRect(0, 0, proj.getWidth(), proj.getHeight());
        }

        // Order matters because later layers cover earlier ones: land, then sea, lakes and rivers,
        // then coastlines, then boundaries on top.
        drawEarthShapes(g2, proj, CONTINENTS, earthColorFast, true, lowDetail);
        drawEarthShapes(g2, proj, SEAS, seaColorFast, true, lowDetail);
        drawEarthShapes(g2, proj, LAKES, lakeColorFast, true, lowDetail);
        drawEarthShapes(g2, proj, RIVERS, riverColorFast, false, lowDetail);

        // Line thickness only takes effect with antialiasing. Otherwise the Graphics' current
        // stroke is kept and both thickness arguments are ignored.
        if (useAntialiasing)
            g2.setStroke(new BasicStroke(continentsTikness != null ? continentsTikness : 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        drawEarthShapes(g2, proj, COASTLINES, continentsContourColorFast, false, lowDetail);

        if (useAntialiasing)
            g2.setStroke(new BasicStroke(boundariesTikness != null ? boundariesTikness : 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        drawEarthShapes(g2, proj, BOUNDARIES, boundariesContourColorFast, false, lowDetail);

        g2.dispose();
    }

    /**
     * draw shapes of the given Tag (COASTLINES, LAKES ...)
     *
     * @param g2         A Graphics2D
     * @param proj       the projection the use
     * @param shapes     The shape family
     * @param color      The draw color
     * @param fill       Set to true to fill instead of draw
     * @param lowDetail  Set to true to increase the drawing speed
     */
    private static void drawEarthShapes(Graphics2D g2, ProjectionViewPort proj, int shapes, Color color, boolean fill, boolean lowDetail) {
        if (!ColorTools.isVisible(color)) return;

        // The returned list is already mapped to screen pixels for this viewport.
        List<Shape> lstProjectedShapes = getShapesInProjection(shapes, proj, lowDetail);
        if (lstProjectedShapes == null) return;

        Rectangle clip = g2.getClipBounds();
        if (clip != null) clip = (Rectangle) clip.clone();

        g2.setColor(color);
        for (Shape shape : lstProjectedShapes) {
            // Shapes whose integer bounds miss the clip rectangle are skipped without being drawn.
            if (clip != null && !shape.getBounds().intersects(clip)) continue;
            if (fill) g2.fill(shape);
            else g2.draw(shape);
        }
    }

    /**
     * Renvoie une list de formes stockee dans le cache correspondant a la
     * projection utilisee, et sinon calcule et met en cache les formes dans la nouvelle projection.
     *
     * @param shapesId  Tag for the shape family
     * @param p         La projection a utiliser
     * @param lowDetail Set to true to accept visible differences but increase speed
     * @return La liste des formes projetees suivants le parametre <code>lowDetail</code>
     */
    public static List<Shape> getShapesInProjection(int shapesId, ProjectionViewPort p, boolean lowDetail) {

        // Projected shapes are cached per projection. Only the viewport's affine transform is
        // applied on every call, and it produces a new list, so the cached shapes are never
        // changed.
        ProjectedShapes projectedShapes = mapProjShapes.get(p.getProj4Description());

        if (projectedShapes == null)
            projectedShapes = initShapesForProjection(p.getCrs());

        List<Shape> refShapes = projectedShapes.lstShapes[shapesId + (lowDetail ? 6 : 0)];

        // A family that has no list gives null, and drawEarthShapes treats that as nothing to
        // draw.
        if (refShapes == null) return null;

        AffineTransform af = p.getAffineTransformation();
        List<Shape> lstNewShapes = new ArrayList<Shape>();
        for (Shape s : refShapes)
            lstNewShapes.add(af.createTransformedShape(s));
        return lstNewShapes;
    }

    /**
     * Initialisation des formes utilisees par cet EarthRenderer
     */
    private void init() {
        if (isInit)
            return;

        // The six high-detail families go into slots 0-5.
        allShapes[CONTINENTS] = ShapeFileTools.getShapes(DATA_PATH + "10m_land.shp");
        allShapes[SEAS] = ShapeFileTools.getShapes(DATA_PATH + "10m_coastline.shp", new double[]{46, 36, 55, 48});
        allShapes[COASTLINES] = ShapeFileTools.getShapes(DATA_PATH + "10m_coastline.shp");
        allShapes[BOUNDARIES] = ShapeFileTools.getShapes(DATA_PATH + "ne_10m_admin_0_boundary_lines_land.shp");
        allShapes[LAKES] = ShapeFileTools.getShapes(DATA_PATH + "50m-lakes.shp");
        allShapes[RIVERS] = ShapeFileTools.getShapes(DATA_PATH + "50m-rivers-lake-centerlines.shp");

        int shift = 6;
        allShapes[shift + CONTINENTS] = ShapeFileTools.getShapes(DATA_PATH + "50m_land.shp");
        // Low-detail SEAS, LAKES and RIVERS are the same list objects as their high-detail slots,
        // not separate data.
        allShapes[shift + SEAS] = allShapes[SEAS];
        allShapes[shift + COASTLINES] = ShapeFileTools.getShapes(DATA_PATH + "50m_coastline.shp");
        allShapes[shift + BOUNDARIES] = ShapeFileTools.getShapes(DATA_PATH + "ne_50m_admin_0_boundary_lines_land.shp");
        allShapes[shift + LAKES] = allShapes[LAKES];
        allShapes[shift + RIVERS] = allShapes[RIVERS];

        // Low-detail continents are cut into 45-degree cells over the whole globe, up to 8 x 4 =
        // 32 pieces per polygon, so clip culling can skip the cells that are off screen.
        allShapes[shift + CONTINENTS] = cutGeoShape(allShapes[shift + CONTINENTS], -180, 180, -90, 90, 45f);

        // For WGS84 with central meridian 0, projectShapes returns its input list, so this cache
        // entry holds the allShapes lists themselves.
        CRS_WGS84 = CrsBuilder.getInstance().getFromEpsgCode("EPSG:4326");
        initShapesForProjection(CRS_WGS84);

        // Needs allShapes fully loaded, because the 3D paths are built from it.
        init3DShapes();

        // Set last: the draw methods return early until every array has been filled.
        isInit = true;

    }

    /**
     * Creates the spatial index file for a shape file
     *
     * @param shapeFileName a shape file name to index
     */
    static void createSSXFileFromSHPFile(String shapeFileName) {
        SpatialIndex.FileIndex.create(shapeFileName);
    }


    /**
     * @param w    The desired width
     * @param h    The desired height
     * @param bbox The Bounding box
     * @return An image of the globe
     */
    public BufferedImage getEarth(int w, int h, double[] bbox) {

        if (w > 0 && h > 0 && bbox != null)
            return getEarth(new ProjectionViewPort(CRS_WGS84, bbox, w, h, true));
        return null;
    }

    /**
     * @param w       The desired width
     * @param h       The desired height
     * @param geoZone The geographical zone to use to center and make the image
     * @return An image of the globe
     */
    public BufferedImage getEarth(int w, int h, LatLonPoint[] geoZone) {
        if (w > 0 && h > 0 && geoZone != null)
            return getEarth(new ProjectionViewPort(CRS_WGS84, geoZone, w, h));
        return null;
    }

    /**
     * @param vp The ProjectionViewPort specifying the desired width and height
     * @return An image of the globe
     */
    public BufferedImage getEarth(ProjectionViewPort vp) {
        if (vp != null) {
            // ARGB keeps every pixel that is left undrawn at alpha 0.
            BufferedImage tempPicture = new BufferedImage(vp.getWidth(), vp.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = tempPicture.createGraphics();
            drawEarth(g2, vp);
            g2.dispose();
            return tempPicture;
        } else
            return null;
    }

    /**
     * @param w                   The desired width
     * @param h                   The desired height
     * @param vp                  The ProjectionViewPort
     * @param keepAspectRatio     If true, image will preserve original ratio
     * @return An image of the globe
     */
    public BufferedImage getEarth(int w, int h, ProjectionViewPort vp, boolean keepAspectRatio) {
        if (vp != null) {
            // Resizes a clone, so the caller's viewport keeps its own box and size.
            ProjectionViewPort vpResized = vp.clone();
            vpResized.setBBox(vp.getBBox(), w, h, keepAspectRatio);
            return getEarth(vpResized);
        } else
            return null;
    }

    /**
     * @param w                        The desired width
     * @param h                        The desired height
     * @param vp                       The ProjectionViewPort
     * @param keepAspectRatio          If true, image will preserve original ratio
     * @param seaColor                 The color of the Seas or null to not draw the seas areas
     * @param lakeColor                The color of the Lakes or null to not draw the Lakes areas
     * @param riverColor               The color of the Rivers or null to not draw the Rivers areas
     * @param earthColor               The color of the Continents or null not not draw the Continents areas
     * @param continentsContourColor   The color of the coastlines
     * @param boundariesContourColor   The color of the country boundaries
     * @param continentsTikness   The thicknes of the coastlines
     * @param boundariesTikness  The thicknes of the country boundaries
     * @param hightQuality         Enable or disable Anti-aliasing
     * @return An image of the globe
     * @see #drawEarth(Graphics, ProjectionViewPort, Color, Color, Color, Color, Color, Color, Float, Float, boolean)
     */
    public BufferedImage getEarth(int w, int h, ProjectionViewPort vp, boolean keepAspectRatio, Color seaColor, Color lakeColor, Color riverColor, Color earthColor, Color continentsContourColor, Color boundariesContourColor, Float continentsTikness, Float boundariesTikness, boolean hightQuality) {
        if (vp != null) {
            ProjectionViewPort vpResized = vp.clone();
            vpResized.setBBox(vp.getBBox(), w, h, keepAspectRatio);
            BufferedImage tempPicture = new BufferedImage(vpResized.getWidth(), vpResized.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = tempPicture.createGraphics();
            drawEarth(g2, vpResized, seaColor, lakeColor, riverColor, earthColor, continentsContourColor, boundariesContourColor, continentsTikness, boundariesTikness, hightQuality);
            g2.dispose();
            return tempPicture;
        } else
            return null;
    }


    /**
     * @param image The image to display
     * @param bbox  The bounding box
     * @return An image of the globe
     */
    public BufferedImage displayPicture(Image image, double[] bbox) {
        // The viewport takes the image's pixel size. The image is then scaled into the screen
        // rectangle of bbox, between the background and the country outlines.
        ProjectionViewPort vp = new ProjectionViewPort(CRS_WGS84, bbox, image.getWidth(null), image.getHeight(null), true);
        Rectangle2D r = vp.bboxToScreenCoord(bbox);
        BufferedImage tempPicture = new BufferedImage(vp.getWidth(), vp.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = tempPicture.createGraphics();
        drawBackground(g2, vp);
        g2.drawImage(image, (int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(), (int) r.getHeight(), null);
        drawCountries(g2, vp);
        g2.dispose();
        return tempPicture;
    }

    /**
     * @return La liste des formes correspondant a la projection demandee
     */
    public List<Shape> projectShapes(Projection projection, Shape shape, boolean isFilled) {
        List<Shape> lstShape = new ArrayList<Shape>();
        lstShape.add(shape);
        return projectShapes(projection, lstShape, isFilled);
    }

    /**
     * Projette des formes en 2D
     *
     * @param projection La projection a utiliser
     * @param shapes     La liste de Shape a projeter
     * @param isFilled   True si les formes doivent etre remplies
     * @return La liste des formes correspondant a la projection demandee
     */
    public static List<Shape> projectShapes(Projection projection, List<Shape> shapes, boolean isFilled) {
        double lng_0 = projection.getProjectionLongitudeDegrees();

        // For plain lon/lat with central meridian 0 nothing needs projecting, and the input list
        // itself is returned.
        if (projection instanceof LongLatProjection && lng_0 == 0)
            return shapes;

        List<Shape> newShapes = new ArrayList<Shape>();

        double lng_180 = 180.0 + lng_0;
        // Antimeridian of the central meridian, brought into -180..180. For lng_0 = 30: 210
        // becomes (210 + 540) % 360 - 180 = -150.
        lng_180 = (lng_180 + 360 + 180) % 360 - 180;

        for (Shape shape : shapes) {
            Rectangle2D r = shape.getBounds2D();

            // Only discontinuous projections with a shifted central meridian split shapes, and
            // only shapes whose bounds straddle lng_180.
            if (lng_0 != 0 && ProjectionViewPort.isDiscontinuous(projection) && r.getMinX() < lng_180 && r.getMaxX() > lng_180) {
                if (isFilled) {
                    Area area1 = new Area(shape);
                    Area area2 = (Area) area1.clone();
                    // Each half removes a 360-degree-wide band on one side of the seam, plus 0.5
                    // degree past it, so a 1-degree strip is dropped. With lng_180 = -150, area1
                    // keeps x > -149.5 and area2 keeps x < -150.5. The band's y from -100 to 100
                    // covers all latitudes.
                    area1.subtract(new Area(new Rectangle2D.Double(lng_180 + 0.5 - 360, -100, 360, 200)));
                    area2.subtract(new Area(new Rectangle2D.Double(lng_180 - 0.5, -100, 360, 200)));
                    newShapes.add(projectShape(projection, area1));
                    newShapes.add(projectShape(projection, area2));
                } else {
                    Shape[] tabShape = projectShapeSplit(projection, shape, lng_180);
                    newShapes.add(tabShape[0]);
                    newShapes.add(tabShape[1]);
                }
            } else {
                newShapes.add(projectShape(projection, shape));
            }
        }

        return newShapes;
    }

    private static Shape projectShape(Projection projection, Shape shapeLatLon) {
        // A flattened iterator yields only move, line and close segments (types 0, 1 and 4), which
        // is all this loop handles.
        PathIterator pi = shapeLatLon.getPathIterator(null, 0);
        double[] coords = new double[6];
        ProjCoordinate world = new ProjCoordinate();
        ProjCoordinate map = new ProjCoordinate();
        // Even-odd winding keeps the holes of projected polygons.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        double startX = 0, startY = 0, lastX = 0, lastY = 0;

        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);

            if (type == PathIterator.SEG_MOVETO) {
                startX = coords[0];
                startY = coords[1];
            } else if (type == PathIterator.SEG_CLOSE) {
                coords[0] = startX;
                coords[1] = startY;
            }
            // Latitudes stay 0.002 degree off the poles, which a conic projection puts on its tip
            // (the 50m land closes at -89.9989). An edge along that line, closing ones included,
            // gets a point every degree, so it projects as an arc and not as a chord.
            double y = Math.max(-89.998, Math.min(89.998, coords[1]));
            int n = type != PathIterator.SEG_MOVETO && Math.abs(y) == 89.998 && y == lastY ? (int) Math.abs(coords[0] - lastX) : 0;
            for (int i = n; i >= (type == PathIterator.SEG_CLOSE ? 1 : 0); i--) {
                world.x = coords[0] - (coords[0] - lastX) * i / (n + 1);
                world.y = y;

                projection.project(world, map);

                if (type == PathIterator.SEG_MOVETO) {
                    path.moveTo(map.x, map.y);
                } else {
                    path.lineTo(map.x, map.y);
                }
            }
            if (type == PathIterator.SEG_CLOSE) {
                path.closePath();
            }
            lastX = coords[0];
            lastY = y;

            pi.next();
        }

        return path;
    }

    /**
     * Splits a polyline at lng_180 into two paths, one per side of the seam, chosen by each
     * vertex's raw longitude.
     */
    private static Shape[] projectShapeSplit(Projection projection, Shape shapeLatLon, double lng_180) {
        PathIterator pi = shapeLatLon.getPathIterator(null, 0);
        double[] coords = new double[6];
        ProjCoordinate world = new ProjCoordinate();
        ProjCoordinate map = new ProjCoordinate();
        GeneralPath[] paths = new GeneralPath[]{new GeneralPath(GeneralPath.WIND_EVEN_ODD), new GeneralPath(GeneralPath.WIND_EVEN_ODD)};

        int lastId = -1;
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);

            world.x = coords[0];
            world.y = coords[1];

            projection.project(world, map);
            // Points exactly at lng_180 go to path 1.
            int id = (coords[0] < lng_180) ? 0 : 1;

            if (type == PathIterator.SEG_MOVETO) {
                paths[id].moveTo(map.x, map.y);
            } else if (type == PathIterator.SEG_LINETO) {
                // When the side changes between two vertices, a new subpath is started instead of
                // drawing a line across the seam, so the segment that crosses the seam is dropped.
                // Close segments add nothing to either path.
                if (lastId != id)
                    paths[id].moveTo(map.x, map.y);
                else
                    paths[id].lineTo(map.x, map.y);
            }

            lastId = id;
            pi.next();
        }

        return paths;
    }

    private void init3DShapes() {
        for (int i = 0; i < allShapes.length; i++) {
            // Seas, lakes and rivers at both detail levels (1, 7, 4, 10, 5, 11) have no 3D form.
            // Only continents, coastlines and boundaries are converted, and these are the only
            // ones the globe view draws.
            if (i == SEAS || i == 6 + SEAS || i == LAKES || i == 6 + RIVERS || i == RIVERS || i == 6 + LAKES)
                allShapes3D[i] = null;
            else {
                allShapes3D[i] = new ArrayList<Path3D>();
                for (Shape shp : allShapes[i])
                    allShapes3D[i].add(Geometry3D.sphericTo3D(shp, 1));
            }
        }

    }

    /**
     * Draw the Globe in the ScreenProjection rect. You need a Earth3DViewPort to draw the earth with perspective.
     *
     * @param g                        The Graphics2D to draw in
     * @param camera                   The Projection to use
     * @param seaColor                 The color of the Seas or null to not draw the seas areas
     * @param lakeColor                The color of the Lakes or null to not draw the Lakes areas
     * @param riverColor               The color of the Rivers or null to not draw the Rivers areas
     * @param earthColor               The color of the Continents or null not not draw the Continents areas
     * @param continentsContourColor   The color of the coastlines
     * @param boundariesContourColor   The color of the country boundaries
     * @param continentsTikness   The thicknes of the coastlines
     * @param boundariesTikness  The thicknes of the country boundaries
     * @param hightQuality         Enable or disable Anti-aliasing
     */

    public void drawEarth(Graphics g, ScreenProjection camera, Color seaColor, Color lakeColor, Color riverColor, Color earthColor, Color continentsContourColor, Color boundariesContourColor, Float continentsTikness, Float boundariesTikness, boolean hightQuality) {
        // A ScreenProjection that is neither of these two types draws nothing.
        if (camera instanceof ProjectionViewPort)
            drawEarth(g, (ProjectionViewPort) camera, seaColor, lakeColor, riverColor, earthColor, continentsContourColor, boundariesContourColor, continentsTikness, boundariesTikness, hightQuality);
        else if (camera instanceof Earth3DViewPort)
            drawEarth(g, (Earth3DViewPort) camera, seaColor, lakeColor, riverColor, earthColor, continentsContourColor, boundariesContourColor, continentsTikness, boundariesTikness, hightQuality);
    }

    /**
     * Draw the Globe in the Earth3DViewPort rect. This method is called by drawEarth(Graphics g, ScreenProjection camera, ...)
     */
    public void drawEarth(Graphics g, Earth3DViewPort camera, Color seaColor, Color lakeColor, Color riverColor, Color earthColor, Color continentsContourColor, Color boundariesContourColor, Float continentsTikness, Float boundariesTikness, boolean hightQuality) {
        if (!isInit || camera == null) return;
        Graphics2D g2 = (Graphics2D) g.create();

        boolean lowDetail = camera.getPixelPerDegresAtCenter() < 10;
        boolean useAntialiasing = hightQuality;

        Color seaColorFast = ColorTools.isVisible(seaColor) ? ColorTools.applyColorOn(seaColor, Color.white) : null;
        Color earthColorFast = !ColorTools.isVisible(earthColor) ? null : useAntialiasing ? earthColor : ColorTools.applyColorOn(earthColor, seaColorFast);
        Color continentsContourColorFast = !ColorTools.isVisible(continentsContourColor) ? null : useAntialiasing ? continentsContourColor : ColorTools.alpha(continentsContourColor, 255);
        Color boundariesContourColorFast = !ColorTools.isVisible(boundariesContourColor) ? null : useAntialiasing ? boundariesContourColor : (earthColorFast != null) ? ColorTools.applyColorOn(boundariesContourColor, earthColorFast) : ColorTools.alpha(boundariesContourColor, 255);

        if (useAntialiasing)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int w = camera.getWidth();
        int h = camera.getHeight();
        Point2D center = new Point2D.Double();
        double r = camera.getLimitRadiusOnScreen(center);

        Rectangle clipBounds = g2.getClipBounds();
        if (clipBounds != null) clipBounds = (Rectangle) clipBounds.clone();

        if (ColorTools.isVisible(seaColorFast)) {

            // The gradient radius is 4r and its stops are 0, 0.25 and 1, so the color is flat out
            // to r (0.25 x 4r) and darkens from r to 4r.
            float radius = (float) (r * 4);
            float[] dist = {0.0f, 0.25f, 1.0f};
            Color[] colors = {new Color(126, 144, 160), new Color(126, 144, 160), new Color(71, 84, 97)};
            RadialGradientPaint p = new RadialGradientPaint(center, radius, dist, colors);
            g2.setPaint(p);
            g2.fillRect(0, 0, w, h);
            g2.setColor(seaColorFast);
            // The sea disc is 1 px larger on each side than the globe radius r.
            g2.fillOval((int) (center.getX() - r - 1), (int) (center.getY() - r - 1), (int) (2 * r + 2), (int) (2 * r + 2));
        }

        if (ColorTools.isVisible(earthColorFast)) {

            // Continent fills are clipped to the globe disc, intersected with any clip already
            // set, and the previous clip is restored afterwards. Boundaries and coastlines are not
            // clipped to the disc.
            Shape clip = g2.getClip();
            Area area;
            if (clip != null) {
                area = new Area(clip);
                area.intersect(new Area(new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2 * r, 2 * r)));
            } else area = new Area(new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2 * r, 2 * r));
            g2.setClip(area);
            g2.setColor(earthColorFast);
            List<Shape> lstPath2D = camera.path3DtoScreen(allShapes3D[CONTINENTS + (lowDetail ? 6 : 0)], true);
            for (Shape shape : lstPath2D) {
                if (clipBounds != null && !shape.getBounds().intersects(clipBounds)) continue;
                g2.fill(shape);
            }
            g2.setClip(clip);
        }

        // On the globe, boundaries are drawn before coastlines, which is the reverse of the
        // flat-map order.
        if (ColorTools.isVisible(boundariesContourColorFast)) {
            List<Shape> lstPath2D = camera.path3DtoScreen(allShapes3D[BOUNDARIES + (lowDetail ? 6 : 0)], false);
            g2.setColor(boundariesContourColorFast);
            for (Shape shape : lstPath2D) {
                if (clipBounds != null && !shape.getBounds().intersects(clipBounds)) continue;
                g2.draw(shape);
            }
        }

        if (ColorTools.isVisible(continentsContourColorFast)) {
            List<Shape> lstPath2D = camera.path3DtoScreen(allShapes3D[COASTLINES + (lowDetail ? 6 : 0)], false);
            g2.setColor(continentsContourColorFast);
            for (Shape shape : lstPath2D) {
                if (clipBounds != null && !shape.getBounds().intersects(clipBounds)) continue;
                g2.draw(shape);
            }
        }

        g2.dispose();
    }

    /**
     * @param shapeId   Tag for the shape
     * @param lowDetail Set to true to increase the drawing speed
     * @return A list of spherical shapes
     */
    public List<Path3D> get3DShapes(int shapeId, boolean lowDetail) {
        // Null for seas, lakes and rivers, which have no 3D form.
        return allShapes3D[shapeId + (lowDetail ? 6 : 0)];
    }

    /**
     * Used to cut the continents shape into small pieces to allow accelerated drawing
     *
     * @param shapes
     * @param xmin
     * @param xmax
     * @param ymin
     * @param ymax
     * @return A list with the source shapes cut in small areas like rectangles
     */

    public static List<Shape> cutGeoShape(List<Shape> shapes, float xmin, float xmax, float ymin, float ymax, float pas) {
        List<Shape> lstSmallShape = new ArrayList<Shape>();
        for (Shape shape : shapes) {
            Rectangle2D bounds = shape.getBounds2D();
            Area area = new Area(shape);
            // Cells of pas x pas degrees are walked from the minimum corner. Only the shape's
            // bounding box is tested, so a cell whose intersection turns out empty still adds an
            // empty Area.
            for (float x = xmin; x < xmax; x += pas)
                for (float y = ymin; y < ymax; y += pas) {
                    Rectangle2D subPart = new Rectangle2D.Float(x, y, pas, pas);
                    if (bounds.intersects(subPart)) {
                        Area recArea = new Area(subPart);
                        recArea.intersect(area);
                        lstSmallShape.add(recArea);
                    }
                }

        }
        return lstSmallShape;
    }

    /**
     * @param shapeId   Tag for the shape
     * @param lowDetail Set to true to increase the drawing speed
     * @return a list of non projected shapes
     */
    public List<Shape> getEarthShape(int shapeId, boolean lowDetail) {
        return allShapes[shapeId + (lowDetail ? 6 : 0)];
    }

}
