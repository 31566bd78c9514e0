/*
 * Converts between WGS84 longitude/latitude and screen pixels for a flat map whose map coordinates
 * come from a proj4j projection. It also builds screen shapes for parallels, meridians, earth
 * circles, great circles and lon/lat paths. Each constructor resolves a CRS, caches its projection
 * and the projected poles, then hands a map-unit frame (a bbox, a zone, or a centre plus a scale)
 * to the inherited viewport setup. Screen mapping uses the inherited centre, pixelToMapUnit and
 * size, with y flipped so it grows downward. Many projection failures become null results instead
 * of exceptions, and longitude jumps across the meridian opposite the central one are split or
 * rerouted.
 */
package earth.map;

import earth.tool.EarthGeometry;
import earth.viewport.FlatMapViewPortBasic;

import fr.meteo.synopsis.client.geometry.geometry2d.Geometry;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.InvalidValueException;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.ProjectionException;
import org.osgeo.proj4j.proj.ConicProjection;
import org.osgeo.proj4j.proj.CylindricalProjection;
import org.osgeo.proj4j.proj.Eckert4Projection;
import org.osgeo.proj4j.proj.LongLatProjection;
import org.osgeo.proj4j.proj.Projection;
import org.osgeo.proj4j.proj.StereographicAzimuthalProjection;
import org.osgeo.proj4j.proj.VanDerGrintenProjection;
import org.osgeo.proj4j.util.ProjectionMath;

/**
 * ViewPort dont les coordonnees sont generees
 * a partir d'un objet Projection de PROJ4
 *
 */
public class ProjectionViewPort extends FlatMapViewPortBasic
                              implements ScreenProjection {

  /**
   * Poles as proj4j coordinates, which hold (x = longitude, y = latitude), so (0, 90) is the north
   * pole.
   */
  public static final transient ProjCoordinate POLE_NORTH = new ProjCoordinate(0, 90);
  public static final transient ProjCoordinate POLE_SOUTH = new ProjCoordinate(0, -90);
  /**
   * The whole lon/lat world in degrees, x from -180 to 180 and y from -90 to 90; getBBoxLongLat
   * clips, shifts and complements against it.
   */
  private static final transient Area WORLD_AREA = new Area(new Rectangle2D.Double(-180, -90, 360, 180));
  /**
   * Number of segments used when a parallel, a meridian or a great circle has to be drawn as a
   * sampled polyline.
   */
  protected static final transient int NUM_DEFAULT_GREAT_SEGS = 512;
  protected static final transient int NUM_DEFAULT_CIRCLE_VERTS = 512;
  /**
   * A single shared builder turns EPSG code strings into CRS objects for the string-based
   * constructors.
   */
  protected final static CrsBuilder crsBuilder = CrsBuilder.getInstance();

  private final CoordinateReferenceSystem crs;
  private final transient Projection projection;
  /**
   * Projected map coordinates of the poles, filled once by every constructor; getBBoxLongLat and
   * addBBoxPartToPath compare them with the bbox edges to decide whether the view encloses a pole.
   */
  private final transient ProjCoordinate northPoleMap = new ProjCoordinate();
  private final transient ProjCoordinate southPoleMap = new ProjCoordinate();

  public ProjectionViewPort(String epsgCode, Point2D centerMap, double scale, int wScreen, int hScreen) {
    this(crsBuilder.getFromEpsgCode(epsgCode), centerMap, scale, wScreen, hScreen);
  }

  public ProjectionViewPort(String epsgCode, double[] bbox, int wScreen, int hScreen, boolean keepBBoxAspectRatio) {
    this(crsBuilder.getFromEpsgCode(epsgCode), bbox, wScreen, hScreen, keepBBoxAspectRatio);
  }

  public ProjectionViewPort(String epsgCode, LatLonPoint[] geoZone, int wScreen, int hScreen) {
    this(crsBuilder.getFromEpsgCode(epsgCode), geoZone, wScreen, hScreen);
  }

  /**
   * The bbox is read as map-unit values through the ID_MIN_X/ID_MIN_Y/ID_MAX_X/ID_MAX_Y indexes,
   * not as degrees. The poles are projected before setParams so that the cached values are ready
   * before the view is set up.
   */
  public ProjectionViewPort(CoordinateReferenceSystem crs, double[] bbox, int wScreen, int hScreen, boolean keepBBoxAspectRatio) {
    this.crs = crs;
    this.projection = crs.getProjection();
    projection.project(POLE_NORTH, northPoleMap);
    projection.project(POLE_SOUTH, southPoleMap);
    setParams(bbox[ID_MIN_X], bbox[ID_MIN_Y], bbox[ID_MAX_X], bbox[ID_MAX_Y], wScreen, hScreen, keepBBoxAspectRatio);
  }

  /**
   * Constructeur.
   *
   * @param crs coordReferenceSystem de la projection.
   * @param geoZone zone en latlon a projection dans le viewport.
   * @param wScreen : width en pixels du viewport a l'ecran
   * @param hScreen : hauteur en pixels du viewport a l'ecran
   */
  public ProjectionViewPort(CoordinateReferenceSystem crs, LatLonPoint[] geoZone, int wScreen, int hScreen) {
    this.crs = crs;
    this.projection = crs.getProjection();
    projection.project(POLE_NORTH, northPoleMap);
    projection.project(POLE_SOUTH, southPoleMap);
    // moveToGeoZone is final, so a subclass cannot override it while the object is still being
    // built here.
    moveToGeoZone(geoZone, wScreen, hScreen);
  }

  /**
   * Constructeur.
   * @param scale échelle = nombre d'unités de la projection par pixel.
   */
  public ProjectionViewPort(CoordinateReferenceSystem crs, Point2D center, double scale, int wScreen, int hScreen) {
    this.crs = crs;
    this.projection = crs.getProjection();
    projection.project(POLE_NORTH, northPoleMap);
    projection.project(POLE_SOUTH, southPoleMap);
    // Scale limits are opened to the full positive double range before setParms, so this
    // constructor accepts any scale it is given; clone then copies the original limits back.
    minscale = Double.MIN_VALUE;
    maxscale = Double.MAX_VALUE;
    setParms(center, scale, wScreen, hScreen);
  }

  /**
   * Accesseur de la projection associe a la map.
   */
  public CoordinateReferenceSystem getCrs() {
    return crs;
  }

  /**
   * Returns the name that proj4j reports for the CRS. The raster accessors below pass it on as the
   * raster's code.
   */
  public String getEPSGCode() {
    //OPTIONALTODO: retourner le vrai EPSG Code
    return crs.getName();
  }

  @Override
  public Dimension getRasterDimension() {
    return new Dimension(width,height);
  }
  @Override
  public String getRasterEPSGCode() {
    return getEPSGCode();
  }
  @Override
  public double[] getRasterBBox() {
    return getBBox();
  }

  /** Accesseur de la description de la projection en proprietes proj.4
   * @return chaine contenant la specification de cette carte au format proj.4
   */
  public String getProj4Description() {
    return projection.getPROJ4Description();
  }

  /**
   * Centre de la vue en coordonnees lon-lat WGS84.
   */
  public LatLonPoint getLatLonCenter() {
    // The map-unit centre is inverse-projected; the result has x = longitude and y = latitude, so
    // the two are swapped into LatLonPoint's (lat, lon) order.
    ProjCoordinate centerLonlat = new ProjCoordinate();
    projection.inverseProject(new ProjCoordinate(centerX, centerY), centerLonlat);
    return new LatLonPoint.Double(centerLonlat.y, centerLonlat.x);
  }

  //====================    Methodes modifiant la vue

  /**
   * Translate le centre d'une distance latitude, longitude en degres et modifie le zoom.
   * @param dLat differene en degres decimaux appliquee a la latitude du centre
   * @param dLon difference en degres decimaux appliquee a la longitude du centre */
  public void translateAndZoom(double dLat, double dLon, double zoom) {
    // Shifts the view in degrees, not map units: the centre goes to lon/lat, the deltas are added,
    // and the result is projected back. Dividing the scale by zoom magnifies the view, e.g. zoom 2
    // turns 1000 map units per pixel into 500.
    ProjCoordinate centerLonlat = new ProjCoordinate();
    projection.inverseProject(new ProjCoordinate(centerX, centerY), centerLonlat);
    centerLonlat.x += dLon;
    centerLonlat.y += dLat;
    ProjCoordinate centerMap = new ProjCoordinate();
    projection.project(centerLonlat, centerMap);
    setCenter(centerMap.x, centerMap.y);
    setScale(pixelToMapUnit / zoom);
  }

  //====================    Methodes geodesiques

  @Override
  public Point2D forward(double lat, double lon, Point2D pt) {
    try {
      ProjCoordinate dst = new ProjCoordinate();
      // The argument order is swapped here because proj4j expects longitude first. An
      // InvalidValueException from the projection gives null, so callers must check the result.
      ProjCoordinate src = new ProjCoordinate(lon, lat); //ProjCoordinate attends (lon, lat) !!
      projection.project(src, dst);
      return mapCoordtoScreenCoord(dst.x, dst.y, pt);
    } catch (InvalidValueException e) {
      return null;
    }
  }

  /**
   * The lonlat coordinate holds degrees; the map-to-screen step is done inline. For example, with
   * centerX 1000, pixelToMapUnit 10 and width 800, a map x of 1500 gives (1500-1000)/10 + 400 =
   * 450 pixels. Screen y subtracts from centerY because map y grows north. The result object is
   * reused and first receives map units.
   */
  public ProjCoordinate forward(ProjCoordinate lonlat, ProjCoordinate ptScreenResult) {
    try {
      projection.project(lonlat, ptScreenResult);
      ptScreenResult.x = (ptScreenResult.x - centerX) / pixelToMapUnit + width / 2.0;
      ptScreenResult.y = (centerY - ptScreenResult.y) / pixelToMapUnit + height / 2.0;
      return ptScreenResult;
    } catch (InvalidValueException e) {
      return null;
    }
  }

  @Override
  public Point2D forward(LatLonPoint llp) {
    return forward(llp.getLatitude(), llp.getLongitude(), new Point2D.Double());
  }

  @Override
  public Point2D forward(LatLonPoint llp, Point2D ptScreenResult) {
    return forward(llp.getLatitude(), llp.getLongitude(), ptScreenResult);
  }

  @Override
  public Point2D forward(double lat, double lon) {
    return forward(lat, lon, new Point2D.Double());
  }

  @Override
  public LatLonPoint inverse(Point2D ptScreen, LatLonPoint llpt) {
    return inverse(ptScreen.getX(), ptScreen.getY(), llpt);
  }

  @Override
  public LatLonPoint inverse(Point2D ptScreen) {
    return inverse(ptScreen.getX(), ptScreen.getY(), new LatLonPoint.Double());
  }

  @Override
  public LatLonPoint inverse(double x, double y) {
    return inverse(x, y, new LatLonPoint.Double());
  }

  /**
   * The screen point is taken back to map units and then inverse-projected. The resulting
   * longitude (x) and latitude (y) are passed to llpt.setLocation in that order. Both proj4j
   * exception types yield null, e.g. a pixel outside the projection's valid domain.
   */
  @Override
  public LatLonPoint inverse(double xScreen, double yScreen, LatLonPoint llpt) {
    try {
      Point2D ptMap = screenCoordToMapCoord(xScreen, yScreen, new Point2D.Double());
      ProjCoordinate src = new ProjCoordinate(ptMap.getX(), ptMap.getY());
      ProjCoordinate dst = new ProjCoordinate();
      projection.inverseProject(src, dst);
      llpt.setLocation(dst.x, dst.y);
      return llpt;
    } catch (InvalidValueException e) {
      return null;
    } catch (ProjectionException e) {
      return null;
    }
  }

  public void moveToGeoZone(LatLonPoint[] geoZone) {
    moveToGeoZone(geoZone, width, height);
  }

  /**
   * Projects every zone vertex and keeps the min/max of the projected x and y, so the view fits
   * the projected bounding box, stretched to the screen without keeping its aspect ratio. An empty
   * array leaves the sentinels (min at MAX_VALUE, max at -MAX_VALUE) for setParams.
   */
  public final void moveToGeoZone(LatLonPoint[] geoZone, int wScreen, int hScreen) {
    double minx = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    ProjCoordinate dst = new ProjCoordinate();
    ProjCoordinate src = new ProjCoordinate();
    Projection p = crs.getProjection();
    for (LatLonPoint coord : geoZone) {
      src.x = coord.getLongitude();
      src.y = coord.getLatitude();
      p.project(src, dst);
      if (dst.x < minx)
        minx = dst.x;
      if (dst.x > maxx)
        maxx = dst.x;
      if (dst.y < miny)
        miny = dst.y;
      if (dst.y > maxy)
        maxy = dst.y;
    }
    setParams(minx, miny, maxx, maxy, wScreen, hScreen, false);
  }

  @Override
  public void setScale(double scale) {
    // Stores map units per pixel directly; no minscale/maxscale check is made in this method.
    pixelToMapUnit = scale;
  }

  @Override
  public double getPixelPerDegresAtCenter() {
    ProjCoordinate ll0 = new ProjCoordinate();
    ProjCoordinate ll1 = new ProjCoordinate();
    // Two sample points 5 pixels from the centre in each direction, so the pair spans 10 pixels on
    // each axis in map units.
    ProjCoordinate c0 = new ProjCoordinate(centerX - 5 * pixelToMapUnit, centerY - 5 * pixelToMapUnit);
    ProjCoordinate c1 = new ProjCoordinate(centerX + 5 * pixelToMapUnit, centerY + 5 * pixelToMapUnit);
    try {
      projection.inverseProject(c0, ll0); //TODO: optimisable en reutilisant cache_ecran2latlon de EarthProjection3D ?
      projection.inverseProject(c1, ll1);
      // Falls back to 1/1000 pixel per degree when the corner lands on the 180° seam or at -90°
      // latitude, or when both corners invert to the same point, since the span would then be
      // meaningless or zero.
      if (ll0.x==180 || ll0.y==-90 || (ll0.equals(ll1)))
        return 1.0/1000.0;
      // Sums the absolute latitude and longitude differences over the 10-pixel span. For example,
      // 0.5° of latitude plus 0.5° of longitude gives 0.1° per pixel, so 10 pixels per degree are
      // returned.
      double nbDegPerPixel = (Math.abs(ll0.y-ll1.y)+Math.abs(ll0.x - ll1.x))/10;
      return 1.0/nbDegPerPixel;
    } catch (InvalidValueException e) {
      return 1.0/1000.0;
    } catch (ProjectionException e) {
      return 1.0/1000.0;
    }
  }

  /**
   *
   * @param lng
   * @return -180 <= lng <= 180
   */
  private double normalizeLongitude(double lng){
    // Adding 540 keeps the operand non-negative for inputs from -540 upward, since Java's % keeps
    // the sign of the dividend. For example, 359 gives 899 % 360 - 180 = -1 and -181 gives 179.
    return (lng+180+360)%360-180;
  }

    @Override
    public Shape forwardParallel(double lat, Rectangle2D clip) throws ProjectionException {
        // When the projection is discontinuous, stay 1 degree away from the opposite of the projection longitude to avoid discontinuities:
        double lngMin, lngMax;
        // For a central longitude of 0 the sampled range becomes -179 to 179. For continuous
        // projections the whole 0 to 360 turn is used.
        if (isDiscontinuous()) {
            double lng1 = normalizeLongitude(projection.getProjectionLongitudeDegrees()-179);
            double lng2 = normalizeLongitude(projection.getProjectionLongitudeDegrees()+179);
            lngMin = Math.min(lng1, lng2);
            lngMax = Math.max(lng1, lng2);
        } else {
            lngMin = 0;
            lngMax = 360;
        }
        
        Point2D from = forward(lat, lngMin);
        Point2D to = forward(lat, lngMax);
        
        // When parallels project as horizontal lines, one straight segment is enough. It is kept
        // only if its y lies in the clip's vertical range, and its ends are clamped to the clip's
        // x edges.
        if (doesProjectionShowsLatitudeAsLine()) {
            if (from.getY() >= clip.getMinY() && from.getY() < clip.getMaxY()) {
                return new Line2D.Double(Math.max(clip.getMinX(), from.getX()), from.getY(), Math.min(clip.getMaxX(), to.getX()), to.getY());
            } else {
                return null;
            }
        }
        
        // Stereographic projections map circles to circles, so three points on the parallel define
        // it exactly. When all three share a y the parallel is a straight line and is drawn across
        // the whole clip width.
        if (projection instanceof StereographicAzimuthalProjection) {
            Point2D pt0 = forward(lat, 80);
            Point2D pt2 = forward(lat, 178);
            Point2D pt1 = forward(lat, 0);
            
            if ((pt0.getY() == pt1.getY())&&(pt1.getY() == pt2.getY())) {
                Line2D line = new Line2D.Double(clip.getMinX(), pt0.getY(), clip.getMaxX(), pt2.getY());
                if (line.intersects(clip))
                    return line;
                else
                    return null;
            }

            Arc2D arc = Geometry.getCircle(pt0, pt1, pt2);
            if (arc != null && arc.intersects(clip)) {
                return arc;
            } else {
                return null;
            }
        }

        int nsegs = NUM_DEFAULT_GREAT_SEGS;
        // Sampled polyline case: for the 0 to 360 range each step is 360/512 = 0.703125 degrees.
        // The polyline starts at the projected start point and ends at the projected end point; it
        // is returned only if at least one sample falls inside the clip.
        double pasDeg = (lngMax-lngMin) / nsegs;

        ProjCoordinate ptMap = new ProjCoordinate();
        ProjCoordinate lonlat = new ProjCoordinate();
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        path.moveTo(from.getX(), from.getY());

        lonlat.y = lat;
        boolean isVisible = false;
        for (double lng = lngMin; lng < lngMax; lng += pasDeg) {
            lonlat.x = lng;
            projection.project(lonlat, ptMap);
            double xScr = (ptMap.x - centerX) / pixelToMapUnit + width / 2;
            double yScr = (centerY - ptMap.y) / pixelToMapUnit + height / 2;
            if (!isVisible && clip.contains(xScr, yScr)) {
                isVisible = true;
            }
            path.lineTo(xScr, yScr);
        }
        if (isVisible) {
            path.lineTo(to.getX(), to.getY());
            return path;
        } else {
            return null;
        }
    }

    @Override
    public Shape forwardMeridian(double lng, Rectangle2D clip) throws ProjectionException {
        double latMin = -90;
        double latMax = +90;
        
        Point2D from = forward(latMin, lng);
        Point2D to = forward(latMax, lng);
        
        // Meridians that project as vertical lines become one segment spanning the two projected
        // pole ends, limited to the clip's vertical range. It is kept only if its x lies inside
        // the clip.
        if (doesProjectionShowsLongitudeAsLine()) {
            if (from.getX() >= clip.getMinX() && from.getX() < clip.getMaxX()) {
                return new Line2D.Double(from.getX(), Math.max(Math.min(from.getY(), to.getY()), clip.getMinY()), to.getX(), Math.min(Math.max(from.getY(), to.getY()), clip.getMaxY()));
            } else {
                return null;
            }
        }
        
        if (projection instanceof StereographicAzimuthalProjection) {
            Point2D pt0, pt2;
            // In a polar stereographic view meridians are straight rays from the centre pole. The
            // far end stops at 85° on the other side because the opposite pole has no finite
            // stereographic image. Oblique aspects instead use the arc through the projected
            // points at 90, 0 and -90 degrees.
            if (projection.getProjectionLatitude() == Math.PI/2) {
                pt0 = forward(90, lng);
                pt2 = forward(-85, lng);
            } else if (projection.getProjectionLatitude() == -Math.PI/2) {
                pt0 = forward(85, lng);
                pt2 = forward(-90, lng);
            } else {
                Arc2D arc = Geometry.getArc(forward(90, lng), forward(0, lng), forward(-90, lng));
                if (arc != null && arc.intersects(clip)) {
                    return arc;
                } else {
                    return null;
                }
            }
            Line2D line = new Line2D.Double(pt0.getX(), pt0.getY(), pt2.getX(), pt2.getY());
            if (line.intersects(clip))
                return line;
            else
                return null;
        }

        int nsegs = NUM_DEFAULT_GREAT_SEGS;
        double pasDeg = (latMax-latMin) / nsegs;

        ProjCoordinate ptMap = new ProjCoordinate();
        ProjCoordinate lonlat = new ProjCoordinate();
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

        lonlat.x = lng;
        boolean isVisible = false;
        // xMem/yMem hold the last sample outside the clip, or null while inside. Entering the clip
        // starts a subpath at that outside point, and the first point after leaving is still
        // drawn, so visible pieces reach the clip edges while long outside runs are dropped. It
        // starts at the south pole point so a first sample inside the clip links back to it.
        Double xMem = from.getX(), yMem = from.getY();
        for (double lat = latMin; lat < latMax; lat += pasDeg) {
            lonlat.y = lat;
            projection.project(lonlat, ptMap);
            double xScr = (ptMap.x - centerX) / pixelToMapUnit + width / 2;
            double yScr = (centerY - ptMap.y) / pixelToMapUnit + height / 2;
            if (clip.contains(xScr, yScr)) {
                if (!isVisible) isVisible = true;

                if (xMem != null) {
                    path.moveTo(xMem, yMem);
                    xMem = null;
                }
                path.lineTo(xScr, yScr);
            } else {
                if (xMem == null) {
                    path.lineTo(xScr, yScr);
                }
                xMem = xScr;
                yMem = yScr;
            }
        }
        // The loop stops before +90, so the north pole end is appended here when it is visible,
        // starting a new subpath from the last outside sample if the line had left the clip.
        if (clip.contains(to.getX(), to.getY())) {
            if (xMem != null) {
                path.moveTo(xMem, yMem);
            }
            path.lineTo(to.getX(), to.getY());
        }

        if (isVisible) {
            return path;
        } else {
            return null;
        }
    }

  //TODO: s'affranchir des projections PROJ4 et de JTS pour
  //s'approcher rapidement des polygones en cordonnees viewport "normalisees"
  //par rapport a viewport.centre et viewport.zoom
  @Override
  public Shape forwardEarthCircle(LatLonPoint c, double radius) {
    // A stereographic view draws the circle exactly through three projected rim points; any other
    // projection samples 512 rim points. EarthGeometry fills the array with latitude/longitude
    // pairs in radians, hence the degree conversions before forward.
    boolean realCircle = doesProjectionShowsCircleAsCircle();
    int nverts = realCircle ? 3 : NUM_DEFAULT_CIRCLE_VERTS;
    double[] rawllpts = new double[nverts*2];
    EarthGeometry.earthCircle(c, radius, nverts, rawllpts);
    if (realCircle) {
      Arc2D circle = Geometry.getCircle(forward(Math.toDegrees(rawllpts[0]), Math.toDegrees(rawllpts[1])),
                                        forward(Math.toDegrees(rawllpts[2]), Math.toDegrees(rawllpts[3])),
                                        forward(Math.toDegrees(rawllpts[4]), Math.toDegrees(rawllpts[5])));
      // A null circle from the three points (for example when they are collinear on screen) falls
      // back to the sampled 512-vertex polygon.
      if (circle != null)
        return circle;
      else {
        rawllpts = new double[NUM_DEFAULT_CIRCLE_VERTS*2];
        EarthGeometry.earthCircle(c, radius, NUM_DEFAULT_CIRCLE_VERTS, rawllpts);
      }
    }
    return forwardPolyToShape(rawllpts);
  }

  /** le nombre de segments est NUM_DEFAULT_GREAT_SEGS */
  @Override
  public Shape forwardGreatVertices(LatLonPoint p0, LatLonPoint p1) {
    boolean realCircle = doesProjectionShowsCircleAsCircle();
    // In stereographic views the great circle arc is fitted through three points read from the
    // first six values, its two ends and the middle sample. If that fit fails, the path is sampled
    // again with NUM_DEFAULT_GREAT_SEGS segments.
    int nsegs = realCircle ? 2 : NUM_DEFAULT_GREAT_SEGS;
    double[] rawllpts = EarthGeometry.greatCircle(p0, p1, nsegs, true);
    if (realCircle) {
      Arc2D circle = Geometry.getArc(forward(Math.toDegrees(rawllpts[0]), Math.toDegrees(rawllpts[1])),
                                     forward(Math.toDegrees(rawllpts[2]), Math.toDegrees(rawllpts[3])),
                                     forward(Math.toDegrees(rawllpts[4]), Math.toDegrees(rawllpts[5])));
      if (circle != null)
        return circle;
      else {
        rawllpts = EarthGeometry.greatCircle(p0, p1, NUM_DEFAULT_GREAT_SEGS, true);
      }
    }
    return forwardPolyToShape(rawllpts);
  }

  /**
   *
   * @param rawllpts polylign en radians - lat, lon
   */
  public GeneralPath forwardPolyToShape(double[] rawllpts) {
    try {
      boolean splitDiscontinuities = true;
      GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      //TODO: Optimisable en travaillant avec "buffer" un tableau de float pour les coords projetees
      int len = rawllpts.length/2;
      // Fewer than two points give an empty path, since a single vertex cannot form a segment.
      if (len <2)
        return path;
      Point2D temp = new Point2D.Double();
      ProjCoordinate dst = new ProjCoordinate();
      ProjCoordinate src = new ProjCoordinate();
      src.x = rawllpts[1];
      src.y = rawllpts[0];
      projection.projectRadians(src, dst);
      mapCoordtoScreenCoord(dst.x, dst.y, temp);
      path.moveTo(temp.getX(), temp.getY());
      Double memx = null;
      double projectionLongitude = projection.getProjectionLongitude();
      for (int n = 1, k = 2; n < len; n++, k += 2) {
        src.x = rawllpts[k+1];
        src.y = rawllpts[k];
        projection.projectRadians(src, dst);
        mapCoordtoScreenCoord(dst.x, dst.y, temp);

        // Coupe la ligne si 2 points avec longitude separees par plus de 180 degres:
        Double x = ProjectionMath.normalizeLongitude(src.x - projectionLongitude); // Entre -180 et 180
        if (splitDiscontinuities && memx != null && Math.abs(x -memx) > Math.PI) {
          path.moveTo(temp.getX(), temp.getY());
        } else {
          path.lineTo(temp.getX(), temp.getY());
        }
        memx = x;
      }
      return path;
    } catch (ProjectionException e) {
      return null;
    }
  }


  public boolean doesProjectionShowsLatitudeAsLine() {
    return projection.parallelsAreParallel() || projection instanceof LongLatProjection;
  }
  public boolean doesProjectionShowsLongitudeAsLine() {
    return projection.isRectilinear() || projection instanceof LongLatProjection;
  }
  public boolean doesProjectionShowsCircleAsCircle() {
    return projection instanceof StereographicAzimuthalProjection;
  }
  public boolean isDiscontinuous() {
    return isDiscontinuous(projection);
  }
  // Not yet perfect
  // CylindricalProjection can be either continuous or discontinuous
  static public boolean isDiscontinuous(Projection projection) {
    // Projections whose 180° meridian away from the centre is a cut in the map. Any projection
    // with parallel parallels counts, as do the listed families.
    return projection.parallelsAreParallel()
            || projection instanceof LongLatProjection
            || projection instanceof ConicProjection
            || projection instanceof Eckert4Projection
            || projection instanceof CylindricalProjection
            || projection instanceof VanDerGrintenProjection;
  }

  /**
   * Transformation en path long lat du contour du bbox
   */
  @Override
  public Shape getBBoxLongLat(){
    double[] bboxInMap = getBBox();
    double xmin = bboxInMap[ID_MIN_X];
    double ymin = bboxInMap[ID_MIN_Y];
    double xmax = bboxInMap[ID_MAX_X];
    double ymax = bboxInMap[ID_MAX_Y];
    // The bbox perimeter is walked in 100 steps per side, in map units, and each step is
    // inverse-projected to lon/lat.
    double dw = (xmax - xmin) / 100;
    double dh = (ymax - ymin) / 100;
    Path2D path = new Path2D.Double();
    try {
      boolean bSouthPoleInside = false;
      boolean bNorthPoleInside = false;
      ProjCoordinate latlon = new ProjCoordinate();
      ProjCoordinate map = new ProjCoordinate();
      // Pole containment is tested only for continuous projections. For discontinuous ones both
      // flags stay false, so seam crossings are unwrapped by 360° in addBBoxPartToPath instead of
      // being routed over a pole.
      if (!isDiscontinuous()) {
        bNorthPoleInside = northPoleMap.x > xmin && northPoleMap.x < xmax && northPoleMap.y > ymin && northPoleMap.y < ymax;
        bSouthPoleInside = southPoleMap.x > xmin && southPoleMap.x < xmax && southPoleMap.y > ymin && southPoleMap.y < ymax;
      }
      map.setValue(xmin, ymin);
      projection.inverseProject(map, latlon);
      // Latitudes are clamped to [-90, 90] when added to the path, since inverse projection near
      // the edges can return values slightly beyond.
      path.moveTo(latlon.x, Math.min(Math.max(-90, latlon.y), 90));
      ProjCoordinate lonMem = new ProjCoordinate(latlon.x, latlon.y);
        for (map.x = xmin; map.x < xmax; map.x += dw) {
          addBBoxPartToPath(path, map, lonMem, latlon, bNorthPoleInside, bSouthPoleInside);
        }
        for (map.x = xmax, map.y = ymin; map.y < ymax; map.y += dh) {
          addBBoxPartToPath(path, map, lonMem, latlon, bNorthPoleInside, bSouthPoleInside);
        }
        for (map.y = ymax, map.x = xmax; map.x > xmin; map.x -= dw) {
          addBBoxPartToPath(path, map, lonMem, latlon, bNorthPoleInside, bSouthPoleInside);
        }
        for (map.x = xmin, map.y = ymax; map.y > ymin; map.y -= dh) {
          addBBoxPartToPath(path, map, lonMem, latlon, bNorthPoleInside, bSouthPoleInside);
        }
      path.closePath();

      // Corrige le probleme des path qui traversent le +-180 deg
      Area areaPath = null;
      // Unwrapping can push the path past ±180. The part outside WORLD_AREA is shifted by 360 to
      // the other side, the out-of-range strip is cut away, and the shifted piece is merged back
      // in.
      Rectangle2D r = path.getBounds();
      if (r.getMinX() < -180) {
        areaPath = new Area(path);
        Area areaPathLeft = (Area) areaPath.clone();
        areaPathLeft.subtract(WORLD_AREA); // Masque la parties comprise entre -180 et +180 pour ne conserver que la partie inferieure a -180 deg
        areaPathLeft.transform(AffineTransform.getTranslateInstance(360, 0)); // Deplace cette partie en +180
        areaPath.subtract(new Area(new Rectangle2D.Double(-180*3, -90, 360, 180))); // Efface la partie comprise entre -180 et -540 deg
        areaPath.add(areaPathLeft); // Remet la partie deplacee
      } else if (r.getMaxX() > 180) {
        areaPath = new Area(path);
        Area areaPathRight = (Area) areaPath.clone();
        areaPathRight.subtract(WORLD_AREA);
        areaPathRight.transform(AffineTransform.getTranslateInstance(-360, 0));
        areaPath.subtract(new Area(new Rectangle2D.Double(180, -90, 360, 180)));
        areaPath.add(areaPathRight);
      }

      Shape shapeCandidate = areaPath != null ? areaPath : path;
      // For continuous projections the polygon may enclose the complement of the view. The
      // inverse-projected bbox centre decides: if the shape does not cover it, the world minus the
      // shape is returned instead.
      if (isDiscontinuous())
        return shapeCandidate;
      // Dans le cas des projections continues, verifie que le polygone ne represente pas l'inverse de la surface que l'on souhaite.
      // Dans ce cas, on prend le negatif de la zone bbox, ce qui n'est pas une tres bonne approximation !
      map.x = (xmin + xmax) / 2;
      map.y = (ymin + ymax) / 2;
      projection.inverseProject(map, latlon);
      // A tiny square rather than the point: a centre on the world's edge (a pole, lon 180) is
      // not contained.
      if (shapeCandidate.intersects(latlon.x - 1e-6, latlon.y - 1e-6, 2e-6, 2e-6))
        return shapeCandidate;
      Area area =  (Area)WORLD_AREA.clone();
      area.subtract(new Area(shapeCandidate));
      return area;
    } catch (InvalidValueException e) {
      return null;
    } catch (ProjectionException e) {
      return null;
    } catch (InternalError e) { // Probably "latitude out of range"
      return null;
    }
  }

  /**
   * Adds one perimeter sample to the lon/lat path. A longitude jump of 180° or more is a seam
   * crossing, with sign +1 when the old longitude was larger (e.g. 179 to -179). If an enclosed
   * pole is nearer, or is the only one enclosed, the path runs along the seam to that pole's
   * latitude and back. Otherwise the new longitude is unwrapped, e.g. -179 becomes 181.
   */
  private void addBBoxPartToPath(Path2D path, ProjCoordinate map, ProjCoordinate lnglatOld, ProjCoordinate lnglatNew, boolean bNorthPoleInside, boolean bSouthPoleInside) {
    projection.inverseProject(map, lnglatNew);
        int discontinuity = Math.abs(lnglatOld.x - lnglatNew.x) < 180 ? 0 : (lnglatOld.x > lnglatNew.x ? 1 : -1);
        if (discontinuity != 0) {
            // Nearness to a pole is judged by the vertical map-unit distance between the current
            // bbox sample and each projected pole.
            boolean closestToNorth = Math.abs(northPoleMap.y - map.y) < Math.abs(southPoleMap.y - map.y);
            // Le pole est-il englobe dans le polygone ?
            if (bNorthPoleInside && (!bSouthPoleInside || closestToNorth)) {
                path.lineTo(discontinuity * 180, lnglatOld.y);
                path.lineTo(discontinuity * 180, 90);
                path.lineTo(-discontinuity * 180, 90);
                path.lineTo(-discontinuity * 180, lnglatNew.y);
            } else if (bSouthPoleInside && (!bNorthPoleInside || !closestToNorth)) {
                path.lineTo(discontinuity * 180, lnglatOld.y);
                path.lineTo(discontinuity * 180, -90);
                path.lineTo(-discontinuity * 180, -90);
                path.lineTo(-discontinuity * 180, lnglatNew.y);
            } else {
                lnglatNew.x += discontinuity*360;
            }
        }
    // The previous point keeps the unwrapped longitude, so later samples are compared against 181
    // rather than -179 and keep unwrapping consistently.
    lnglatOld.x = lnglatNew.x;
    lnglatOld.y = lnglatNew.y;
    path.lineTo(lnglatNew.x, Math.min(Math.max(-90, lnglatNew.y), 90));
  }

    @Override
    public ProjectionViewPort clone() {
        // The copy is built from the current centre, scale and size through the centre/scale
        // constructor, which opens the scale limits. The source's limits are then copied over.
        ProjectionViewPort newProj = new ProjectionViewPort(crs, new Point2D.Double(centerX, centerY), pixelToMapUnit, width, height);
        newProj.minscale = minscale;
        newProj.maxscale = maxscale;
        return newProj;
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        // Two viewports are equal when the inherited state matches and both projections give the
        // same PROJ.4 description text.
        return super.equals(o) && (crs.getProjection().getPROJ4Description().equals(((ProjectionViewPort)o).getCrs().getProjection().getPROJ4Description()));
    }

    @Override
    public Shape forward(Path2D lonlatPath) {
        boolean splitDiscontinuities = true;

        // Walks the path's segments, taking the first coordinate pair of each non-closing segment
        // as a lon/lat point in degrees. SEG_CLOSE adds nothing to the output. Projection
        // exceptions are not caught here.
        PathIterator pi = lonlatPath.getPathIterator(null);
        float[] coords = new float[6];
        Path2D path2D = new Path2D.Float();
        Point2D temp = new Point2D.Double();
        ProjCoordinate dst = new ProjCoordinate();
        ProjCoordinate src = new ProjCoordinate();
        Double memx = null;
        double projectionLongitude = projection.getProjectionLongitude();
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            if (type != PathIterator.SEG_CLOSE) {
                src.x = coords[0];
                src.y = coords[1];
                projection.project(src, dst);
                mapCoordtoScreenCoord(dst.x, dst.y, temp);

                // The same seam test as in forwardPolyToShape, with degrees converted to radians
                // first. Every SEG_MOVETO also starts a new subpath.
                Double x = ProjectionMath.normalizeLongitude(Math.toRadians(src.x) - projectionLongitude); // Entre -180 et 180
                if ((type == PathIterator.SEG_MOVETO) || (splitDiscontinuities && memx != null && Math.abs(x -memx) > Math.PI)) {
                    path2D.moveTo(temp.getX(), temp.getY());
                } else {
                    path2D.lineTo(temp.getX(), temp.getY());
                }
                memx = x;
            }

            pi.next();
        }
        return path2D;
    }
}
