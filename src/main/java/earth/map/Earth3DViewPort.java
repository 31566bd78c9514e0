package earth.map;

import earth.tool.EarthGeometry;
import earth.viewport.ViewPort;

import fr.meteo.synopsis.client.geometry.geometry3d.Base3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Camera3D;
import fr.meteo.synopsis.client.geometry.geometry3d.FastMath;
import fr.meteo.synopsis.client.geometry.geometry3d.Geometry3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Line3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Matrice3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Path3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Sphere3D;
import fr.meteo.synopsis.client.geometry.geometry3d.Vector3D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.osgeo.proj4j.ProjectionException;

/**
 * Gestion de la perspective ou vue 3D de la terre
 *
 */
public class Earth3DViewPort extends Camera3D implements ScreenProjection, ViewPort {

    public static final String VIRTUAL_EPSG_CODE = "3D_VIEWPORT";
    /**
     * Nombre de segments par défaut de polylignes pour représenter les GreatCircles
     */
    protected static final transient int NUM_DEFAULT_GREAT_SEGS = 256;
    protected static final transient int NUM_DEFAULT_CIRCLE_VERTS = 256;
    //discretisation du globe
    public static final int MESH_DIV_U = 54;
    public static final int MESH_DIV_V = 27;


    //variables de la perspective
    private static final Point3D earthCenter = new Point3D(0d, 0d, 0d);  //centre Terre
    private static final double earthRadius = 1d;                   //rayon terrestre normalisé
    private static final Vector3D up = new Vector3D(0, 0, 1);        //axe vertical Oz
    /**
     * Built once and shared by all instances. Its screen projection is cached per instance in
     * uvMeshMappingFast.
     */
    private static final float[] earthMesh = Sphere3D.generateVertices(MESH_DIV_V, MESH_DIV_U); //Discretisation du globe (vbo)
    //Variable de la camera
    private double angle1 = 0d;   //deg
    private double angle2 = 0d;   //deg

    public Earth3DViewPort(double angle1, double angle2, double distanceEarthCam, int width, int height) {
        this.width = width;
        this.height = height;
        this.scale = distanceEarthCam;
        this.angle1 = angle1;
        this.angle2 = angle2;

        Point3D camPos = new Point3D();
        Geometry3D.sphericTo3D(angle1, angle2, -10d,/*r*/ camPos);

        //rayon max de visibilité depuis la caméra
        final double distCamSphere = Geometry3D.distance(camPos, earthCenter);
        // This is the camera-to-horizon distance: the tangent to the unit sphere forms a right
        // triangle, so the squared length is dist² − 1. A camera at distance 10 gives sqrt(99) ≈
        // 9.95. Sphere points farther away than this are on the hidden side. The camera must stay
        // outside the sphere, otherwise the square root gives NaN.
        distMax = Math.sqrt(distCamSphere * distCamSphere - 1d);

        base = new Base3D(camPos, new Vector3D(earthCenter, camPos), up);
    }

    /**
     *
     * @param geoZone ignoré dans ce cas
     * @param width
     * @param height
     */
    public Earth3DViewPort(LatLonPoint[] geoZone, int width, int height) {
        // geoZone has no effect. The view starts at angles 0, 0 with a scale of 1500.
        this(0d, 0d, 1500, width, height);
    }

    @Override
    public void setScale(double distanceEarthCam) {
        invalidate();
        scale = distanceEarthCam;
    }

    public void setDimension(int width, int height) {
        invalidate();
        this.width = width;
        this.height = height;
    }

    public void setAngles(double a1, double a2) {
        invalidate();
        this.angle1 = a1;
        this.angle2 = a2;
        Matrice3D rot = Matrice3D.getRotation(a1, a2, 0d); //rotation
        final Vector3D cam = Matrice3D.mult(rot, new Vector3D(10d, 0d, 0d), new Vector3D());
        Point3D camPos = new Point3D(cam.x, cam.y, cam.z);

        final double distCamSphere = Geometry3D.distance(camPos, earthCenter);
        distMax = Math.sqrt(distCamSphere * distCamSphere - 1d); //rayon max de visibilité

        base = new Base3D(camPos, new Vector3D(earthCenter, camPos), up);
    }

    public double getAngle1() {
        return angle1;
    }

    public double getAngle2() {
        return angle2;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Retourne le rayon en pixels du disque occupé par le globe à l'écran
     * @param centerOnScreen si non null, reçoit la position écran du centre du globe
     * @return 
     */
    public double getLimitRadiusOnScreen(Point2D centerOnScreen) {

        final double distCamSphere = Geometry3D.distance(base.pt0, earthCenter);
        final double h = distMax * earthRadius / distCamSphere;
        final double k = scale / distMax;
        if (centerOnScreen != null) {
            universeToScreen(earthCenter, centerOnScreen);
        }
        // The product reduces to scale / distance. With scale 1500 and the camera at distance 10,
        // the globe disc has a radius of 150 px.
        return k * h;
    }

    public static LatLonPoint _3DToSpheric(double x, double y, double z, LatLonPoint result) {
        double r = Math.sqrt(x * x + y * y + z * z);
        double lng = FastMath.acos(x / Math.sqrt(x * x + y * y));//angle1

        // The polar angle is z/r, so any radius works here. Longitude comes out in [0, 360), and y
        // decides the half-turn: (0, −1, 0) gives 270. A point on the polar axis gives 0/0 for the
        // longitude.
        result.setLatLon(90.0 - Math.toDegrees(FastMath.acos(z / r)), y >= 0 ? Math.toDegrees(lng) : 360.0 - Math.toDegrees(lng));
        return result;
    }

    /**
     * Convertit un point 3D en coordonnées géographiques
     * @param intersect
     * @param llptResult
     * @return
     */
    public static LatLonPoint _3DToSpheric(Point3D intersect, LatLonPoint llptResult) {
        return _3DToSpheric(intersect.x, intersect.y, intersect.z, llptResult);
    }

    public static LatLonPoint _3DToSphericNormalized(double x, double y, double z, LatLonPoint result) {
        double lng = FastMath.acos(x / Math.sqrt(x * x + y * y));//angle1
        // z is used directly as the cosine, so the point must be at unit distance. |z| > 1 falls
        // outside the domain of acos.
        double a1 = Math.toDegrees(FastMath.acos(z));

        result.setLatLon(90.0 - a1, y >= 0 ? Math.toDegrees(lng) : 360.0 - Math.toDegrees(lng));
        return result;
    }

    public static Point3D sphericTo3D(LatLonPoint geoCoord, double r, Point3D result) {
        return Geometry3D.sphericTo3D(geoCoord.getLatitude(), geoCoord.getLongitude(), r, result);
    }

    /**
     * Convertie un liste de Path3D en liste de Shape2D
     * @param lstPath3D liste de Path3D dans le repère Univers
     * @param filled (si false les faces vues de dos seront mises de côtés sous forme d'arête)
     * @return liste de Shape 2D en coordonné écran
     */
    public List<Shape> path3DtoScreen(List<Path3D> lstPath3D, boolean filled) {
        if (lstPath3D == null) {
            return null;
        }

        List<Shape> lstResult = new ArrayList<Shape>();
        for (Path3D path3D : lstPath3D) {
            Shape shape = path3DtoScreen(path3D, filled);
            if (shape != null) {
                lstResult.add(shape);
            }
        }
        return lstResult;
    }

    /**
     * Convertie un Path3D en Shape2D
     * @param path3D Path3D dans le repère Univers
     * @param filled (si false les faces vues de dos seront mises de côtés sous forme d'arête)
     * @return Shape 2D en coordonné écran
     */
    public Shape path3DtoScreen(Path3D path3D, boolean filled) {
        if (path3D == null) {
            return null;
        }

        // scale acts as the focal distance: the screen plane is z = scale in the camera base.
        final double Z = scale;
        //contiendra le path3D dans le référentiel écran
        final Path3D path3DInBase = new Path3D(path3D, base);

        if (filled) {
            return viewFilledPath3DOnZPlane(path3DInBase, Z);
        } else {
            return viewPath3DOnZPlane(path3DInBase, Z);
        }
    }

    /**
     * Retourne la vue Path2D du path3D sur le plan z=Z.
     * Les points visibles sont projetés sur l'écran, les points hors du champ visible
     * sont rejetés à l'extérieur du disque du globe.
     *
     * @param path3D
     * @param Z (le Z du plan visible)
     * @return null si aucun point n'est visible
     */
    private Shape viewFilledPath3DOnZPlane(Path3D path3D, double Z) {
        final float dx = width / 2F;
        final float dy = height / 2F;
        PathIterator pi = path3D.getPathIterator(null);
        final float[] coords = new float[6];
        Path2D path2D = new Path2D.Float();

        RECUT:
        {
            double xMem = 0, yMem = 0, x, y;
            final double maxDist2 = distMax * distMax;
            boolean bCompletelyOut = true;
            int type;
            Vector3D ray = new Vector3D();

            final double rScreen = getLimitRadiusOnScreen(new Point2D.Double());

            while (!pi.isDone()) {
                type = pi.currentSegment(coords);
                if (type == PathIterator.SEG_CLOSE) {
                    path2D.closePath();
                } else {

                    //représentation du point dans le repère écran
                    ray.set(coords[0], coords[1], coords[2]);
                    // A point with z == 0 has no projection. It is skipped entirely and leaves
                    // xMem and yMem unchanged.
                    if (ray.z != 0) {
                        //facteur de projection sur le plan z=Z
                        double k = Z / ray.z;
                        if (ray.length2() < maxDist2) {//si le point est visible
                            // Screen axes are mirrored around the centre (dx − k·x). inverse uses
                            // the same dx − xScreen convention.
                            x = (dx - k * ray.x);
                            y = (dy - k * ray.y);
                            bCompletelyOut = false;
                            if (type == PathIterator.SEG_MOVETO) {
                                path2D.moveTo(x, y);
                            } else if (type == PathIterator.SEG_LINETO) {
                                path2D.lineTo(x, y);
                            }
                        } else {//trace invisible
                            // A hidden point is pushed to a corner at twice the globe radius from
                            // the screen centre, which is outside the disc. This keeps a filled
                            // polygon closed while its hidden part falls off the globe. Example:
                            // with rScreen = 150 and dx = 400, x becomes 100 or 700.
                            x = dx - 2 * (k * ray.x > 0 ? rScreen : -rScreen);
                            y = dy - 2 * (k * ray.y > 0 ? rScreen : -rScreen);
                            // Consecutive hidden points that land on the same corner are dropped,
                            // so no repeated vertices are added.
                            if (x != xMem || y != yMem) {
                                if (type == PathIterator.SEG_MOVETO) {
                                    path2D.moveTo(x, y);
                                } else if (type == PathIterator.SEG_LINETO) {
                                    path2D.lineTo(x, y);
                                }
                            }
                        }
                        xMem = x;
                        yMem = y;
                    }
                }
                pi.next();
            }
            if (bCompletelyOut) {
                return null;
            }
        }
        return path2D;
    }

    @Override
    public Point2D forward(LatLonPoint lonlat) {
        return forward(lonlat.getLatitude(), lonlat.getLongitude(), new Point2D.Double());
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
    public Point2D forward(double lat, double lon, Point2D screenCoordResult) {
        Point3D pt3D = new Point3D();
        Geometry3D.sphericTo3D(lat, lon, earthRadius, pt3D);
        //vérification que le point est dans le cône de vision de la caméra
        if (Geometry3D.distance2(pt3D, base.pt0) < distMax * distMax) {
            return universeToScreen(pt3D, screenCoordResult);
        } else {
            return null;
        }
    }

    @Override
    public Shape forward(Path2D lonlatPath) {
        Path3D path3D = Geometry3D.sphericTo3D(lonlatPath, earthRadius);
        return path3DtoScreen(path3D, false);
    }

    @Override
    public LatLonPoint inverse(Point2D screenCoord, LatLonPoint llptResult) {
        return inverse(screenCoord.getX(), screenCoord.getY(), llptResult);
    }

    @Override
    public LatLonPoint inverse(double xScreen, double yScreen, LatLonPoint llptResult) {
        final float dx = width / 2.0f;
        final float dy = height / 2.0f;
        Sphere3D earthUnit = new Sphere3D(new Point3D(0, 0, 0), 1D);
        Line3D ray = new Line3D(base.pt0, new Vector3D());

        Point3D ptOnScreen = new Point3D();
        Point3D intersect = new Point3D(), pt2 = new Point3D(), ptScreenUniverse = new Point3D();
        ptOnScreen.set(dx - xScreen, dy - yScreen, scale);    //point écran

        base.baseToUniverse(ptOnScreen, ptScreenUniverse);//coordonnées univers de l'écran
        ray.n.set(ptScreenUniverse, base.pt0);
        ray.n.normalize();//vecteur vers le globe

        // Returns null for a screen point off the globe. llptResult is filled only on a hit.
        if (earthUnit.intersect(ray, intersect, pt2) == null) {
            return null;
        } else {
            _3DToSpheric(intersect, llptResult);
            return llptResult;
        }
    }

    @Override
    public LatLonPoint inverse(Point2D screenCoord) {
        return inverse(screenCoord.getX(), screenCoord.getY(), new LatLonPoint.Double());
    }

    @Override
    public LatLonPoint inverse(double xScreen, double yScreen) {
        return inverse(xScreen, yScreen, new LatLonPoint.Double());
    }

    @Override
    public Shape forwardGreatVertices(LatLonPoint p0, LatLonPoint p1) {
        Path2D lonLatPath = EarthGeometry.greatCircleAsLonLatShape(p0, p1, NUM_DEFAULT_GREAT_SEGS, true);
        return forward(lonLatPath);
    }

    @Override
    public Shape forwardEarthCircle(LatLonPoint center, double radiusRadian) {
        Path2D latLonPath = EarthGeometry.earthCircleShape(center, radiusRadian, NUM_DEFAULT_CIRCLE_VERTS);
        return forward(latLonPath);
    }

    @Override
    public Shape forwardMeridian(double longitude, Rectangle2D clipScreen) throws ProjectionException {
        Point3D pt3D = new Point3D();
        Path3D path3D = new Path3D();
        // 0.703125 equals 180/256, matching 256 segments. The step is an exact binary fraction, so
        // the sum is exact and the lat == −90 test holds. The loop stops at 89.296875, so the pole
        // itself is not added.
        double pas = 0.703125;

        final double cosLon = earthRadius * Math.cos(Math.toRadians(longitude));
        final double sinLon = earthRadius * Math.sin(Math.toRadians(longitude));

        for (double lat = -90; lat < 90; lat += pas) {
            double a1 = 90.0 - lat;
            final double sinLat = Math.sin(Math.toRadians(a1));
            pt3D.x = sinLat * cosLon;
            pt3D.y = sinLat * sinLon;
            pt3D.z = earthRadius * Math.cos(Math.toRadians(a1));

            if (lat == -90) {
                path3D.moveTo(pt3D);
            } else {
                path3D.lineTo(pt3D);
            }
        }

        return path3DtoScreen(path3D, false);
    }

    @Override
    public Shape forwardParallel(double latitude, Rectangle2D clip) throws ProjectionException {
        Point3D pt3D = new Point3D();
        Path3D path3D = new Path3D();
        // 1.40625 equals 360/256. The last vertex is at 178.59375° and the path is not closed.
        double pas = 1.40625;

        double a1 = (90.0 - latitude);
        final double sinLat = earthRadius * Math.sin(Math.toRadians(a1));
        pt3D.z = earthRadius * Math.cos(Math.toRadians(a1));

        for (double lon = -180; lon < 180; lon += pas) {
            pt3D.x = sinLat * Math.cos(Math.toRadians(lon));
            pt3D.y = sinLat * Math.sin(Math.toRadians(lon));
            if (lon == -180) {
                path3D.moveTo(pt3D);
            } else {
                path3D.lineTo(pt3D);
            }
        }

        return path3DtoScreen(path3D, false);
    }

    /**
     * World extent in lon/lat (x from −180 to 180, y from −90 to 90). This instance is shared and
     * static, so it is only ever cloned before being modified.
     */
    private static final transient Area WORLD_AREA = new Area(new Rectangle2D.Double(-180d, -90d, 360d, 180d));

    Shape bboxLonLat = null;

    /**
     * Détermine la bbox en coordonnées géographiques correspondant au globe tronqué par la vue.
     * 
     * On parcourt à pas angulaire constant le cercle englobant le globe à l'écran, limité au bord
     * de l'écran, et on effectue l'inverse de chaque point, ce qui donne un polygone en lonlat.
     * Les discontinuités en -180/+180 et les pôles visibles sont traités à part.
     */
    @Override
    public Shape getBBoxLongLat() {
        if (bboxLonLat != null) {
            return bboxLonLat;
        }
        final Point2D centerOnScreen = new Point2D.Double();
        // The radius is shrunk by 2 px so that edge samples stay on the globe. When inverse
        // misses, it leaves lonlat unchanged and the previous point is repeated.
        final double r0 = getLimitRadiusOnScreen(centerOnScreen) - 2;
        // The step π/64 gives 128 edge samples.
        final double pas = Math.PI / 64;
        final Point2D lonlatPt = new Point2D.Double();
        final Point2D oldLonLat = new Point2D.Double();
        final LatLonPoint lonlat = new LatLonPoint.Double();

        //gestion des pôles
        boolean bSouthPoleInside = true;
        boolean bNorthPoleInside = true;

        final Point2D poleN = forward(90d, 0d);
        final Point2D poleS = forward(-90d, 0d);
        // A pole counts as inside only when it is in front of the camera, within r0 of the globe
        // centre and inside the screen rectangle.
        if (poleN == null || poleN.distance(centerOnScreen) > r0 || poleN.getX() < 0 || poleN.getX() > width || poleN.getY() < 0 || poleN.getY() > height) {
            bNorthPoleInside = false;
        }
        if (poleS == null || poleS.distance(centerOnScreen) > r0 || poleS.getX() < 0 || poleS.getX() > width || poleS.getY() < 0 || poleS.getY() > height) {
            bSouthPoleInside = false;
        }

        Path2D path2D = new Path2D.Double();
        for (double a = 0; a < 2 * Math.PI; a += pas) {
            final double cosa = Math.cos(a);
            final double sina = Math.sin(a);
            // This is the distance from the centre to the screen edge along direction a. A zero
            // cosine or sine gives Infinity, which the min discards. For example, a = 0 gives r =
            // min(width/2, r0).
            final double rw = (width / 2) / Math.abs(cosa);
            final double rh = (height / 2) / Math.abs(sina);
            final double r = Math.min(Math.min(rw, rh), r0);

            inverse(centerOnScreen.getX() + r * cosa, centerOnScreen.getY() + r * sina, lonlat); //point du bord visible
            if (a == 0) {
                path2D.moveTo(lonlat.getX(), lonlat.getY());
                oldLonLat.setLocation(lonlat);
            } else {
                lonlatPt.setLocation(lonlat);
                addBBoxPartToPath(path2D, oldLonLat, lonlatPt, bNorthPoleInside, bSouthPoleInside);
            }
        }
        path2D.closePath();

        Area areaPath = null;

        Rectangle2D recOutside = path2D.getBounds();
        // The outline ran past −180. The part left of the world is shifted by +360 and merged back
        // in, so a vertex at −190 ends up at 170. The rectangle from −540 to −180 removes the
        // original overflow.
        if (recOutside.getMinX() < -180) { //gestion des discontinuités en -180°
            areaPath = new Area(path2D);
            Area areaPathLeft = (Area) areaPath.clone();//copie de la zone
            areaPathLeft.subtract(WORLD_AREA); //découpe la partie hors monde

            areaPathLeft.transform(AffineTransform.getTranslateInstance(360d, 0d)); //translation à droite

            areaPath.subtract(new Area(new Rectangle2D.Double(-540d, -90d, 360d, 180d))); //on enlève la partie de gauche
            areaPath.add(areaPathLeft); //on ajoute la partie de droite à la place

        } else if (recOutside.getMaxX() > +180) { //gestion des discontinuités en +180°
            areaPath = new Area(path2D);
            Area areaPathRight = (Area) areaPath.clone(); //copie de la zone
            areaPathRight.subtract(WORLD_AREA); //découpe la partie hors monde
            areaPathRight.transform(AffineTransform.getTranslateInstance(-360d, 0d)); //translation à gauche

            areaPath.subtract(new Area(new Rectangle2D.Double(180d, -90d, 360d, 180d))); //on enlève la partie de droite
            areaPath.add(areaPathRight); //on ajoute la partie de gauche à la place
        }

        //SHAPE de retour
        Shape shapeCandidate = areaPath != null ? areaPath : path2D;
        LatLonPoint latlon = inverse(centerOnScreen);

        // The test uses longitude as x and latitude as y. If the view centre lies outside the
        // outline, the outline bounds the other side of the globe, so its complement in the world
        // is returned. A tiny square around the centre is tested, so a centre on the world's edge
        // (a pole, lon 180) counts as inside. That complement is not stored in bboxLonLat, so it
        // is rebuilt on every call.
        if (!shapeCandidate.intersects(latlon.getLongitude() - 1e-6, latlon.getLatitude() - 1e-6, 2e-6, 2e-6)) {
            //le centre de la vue n'est pas dans le contour : on renvoie le complémentaire
            Area area = (Area) WORLD_AREA.clone();
            area.subtract(new Area(shapeCandidate));
            return area;
        } else {
            bboxLonLat = shapeCandidate;
            return bboxLonLat;
        }
    }

    /**
     * Ajoute une partie du polygone de bbox au chemin en traitant les discontinuités en -180/+180
     * et le contournement des pôles visibles.
     *
     * lnglatOld reçoit le nouveau point, lnglatNew peut être décalé de 360° si aucun pôle n'est visible.
     */
    private void addBBoxPartToPath(Path2D path, Point2D lnglatOld, Point2D lnglatNew, boolean bNorthPoleInside, boolean bSouthPoleInside) {

        //pas de discontinuité si l'écart est inférieur à 180 degrés, sinon discontinuité à + ou - 180
        final int discontinuity = Math.abs(lnglatOld.getX() - lnglatNew.getX()) < 180 ? 0 : (lnglatOld.getX() > lnglatNew.getX() ? 1 : -1);
        // Two successive edge samples more than 180° apart in longitude cross the antimeridian.
        // Example: old 179, new −179 gives +1. The path then runs along +180, around a visible
        // pole, and back in from −180.
        if (discontinuity != 0) {
            //gestion du pole sur les bords de -180 à +180 ou +180 à -180
            final boolean closestToNorth = (Math.abs(90d - lnglatNew.getY()) < Math.abs(-90d - lnglatNew.getY()));
            if (bNorthPoleInside && (!bSouthPoleInside || closestToNorth)) { // Pole Nord occultant
                path.lineTo(discontinuity * 180d, lnglatOld.getY());
                path.lineTo(discontinuity * 180d, 90d);
                path.lineTo(-discontinuity * 180d, 90d);
                path.lineTo(-discontinuity * 180d, lnglatNew.getY());
            } else if (bSouthPoleInside && (!bNorthPoleInside || !closestToNorth)) {
                path.lineTo(discontinuity * 180d, lnglatOld.getY());
                path.lineTo(discontinuity * 180d, -90d);
                path.lineTo(-discontinuity * 180d, -90d);
                path.lineTo(-discontinuity * 180d, lnglatNew.getY());
            } else {
                //aucun pôle visible : on poursuit au-delà de +-180
                lnglatNew.setLocation(lnglatNew.getX() + discontinuity * 360, lnglatNew.getY());
            }
        }
        lnglatOld.setLocation(lnglatNew);
        // Latitude is clamped only when drawing. lnglatOld keeps the unclamped value.
        path.lineTo(lnglatNew.getX(), Math.min(Math.max(-90d, lnglatNew.getY()), 90d));
    }

    @Override
    public Dimension getRasterDimension() {
        final double r = getLimitRadiusOnScreen(null);
        // When the whole globe fits on the screen, the raster covers the world in equirectangular
        // form at 2πr × πr. For r = 150 that is 942 × 471. Otherwise the screen size is used,
        // together with the lon/lat bbox.
        if (r * 2 < width && r * 2 < height) {
            return new Dimension((int) (2d * Math.PI * r), (int) (Math.PI * r));
        } else {
            return new Dimension(width, height);
        }
    }

    @Override
    public String getRasterEPSGCode() {
        return "EPSG:4326";
    }

    @Override
    public double[] getRasterBBox() {
        final double r = getLimitRadiusOnScreen(null);
        if (r * 2 < width && r * 2 < height) {
            return new double[]{-180, -90, 180, 90};
        } else {
            Rectangle2D rec = getBBoxLongLat().getBounds2D();
            return new double[]{rec.getMinX(), rec.getMinY(), rec.getMaxX(), rec.getMaxY()};
        }
    }

    @Override
    public double getPixelPerDegresAtCenter() {
        //On prend un accroissement de 5 dans les coordonnées écran du centre
        LatLonPoint ll0 = inverse(width / 2 - 5, height / 2 - 5);
        LatLonPoint ll1 = inverse(width / 2 + 5, height / 2 + 5);
        if (ll0 != null && ll1 != null) {
            double nbDegPerPixel = (Math.abs(ll0.getLongitude() - ll1.getLongitude()) + Math.abs(ll0.getLatitude() - ll1.getLatitude())) / 10d;
            return 1d / nbDegPerPixel;
        }
        return 0.001d;
    }

    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public Point2D getCenter() {
        return new Point2D.Double(angle1, angle2);
    }

    @Override
    public void setCenter(double angle1, double angle2) {
        setAngles(angle1, angle2);
    }

    @Override
    public void setScreenDimension(int wScreen, int hScreen) {
        invalidate();
        this.width = wScreen;
        this.height = hScreen;
    }

    @Override
    public void zoom(double zoom, Point2D invariantScreenPoint) {
        // Goes through setScale so that the caches are invalidated. A factor of 2 doubles the
        // focal distance.
        setScale(scale * zoom);
    }

    @Override
    public void moveCenter(double dxScreen, double dyScreen) {
        // Ten screen pixels equal one degree. A vertical drag changes angle1 and a horizontal drag
        // changes angle2.
        setAngles(angle1 - dyScreen / 10d, angle2 - dxScreen / 10d);
    }

    @Override
    public double[] getBBox() {
        final Shape bbox = getBBoxLongLat();
        final Rectangle2D bounds = bbox.getBounds2D();
        return new double[]{bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY()};
    }

    /**
     * Matrice de mapping entre les pixels de l'écran et les coordonnées uv de l'image du globe,
     * mémorisée avec invalidation
     */
    private transient float[][][] uvMapping = null;
    private transient boolean uvMappingInvalidated = true;

    /**
     * Retourne le maillage de correspondance entre les coordonnées écran et les coordonnées uv normalisées
     * @param fast indique si l'on souhaite le mapping pour le calcul rapide ou propre
     * @return maillage matrice uv[x,y uv(2)] floatée
     */
    public float[][][] getUVMapping(boolean fast) {
        return fast ? getUVMappingFast() : getUVMapping();
    }

    public float[][][] getUVMapping() {
        final int pas = getUVMappingGrid(false);

        // calculation
        boolean needRecalcul = false;
        // Integer division gives the grid size: the fast mapping at 800 × 600 uses 266 × 200
        // cells. Each recomputation fills a new array, as a clone may share the old one.
        int sizex = width / pas;
        int sizey = height / pas;

        if (uvMapping == null || uvMappingInvalidated || (uvMapping.length != sizex) || (uvMapping[0].length != sizey)) {
            uvMapping = new float[sizex][sizey][2];
            needRecalcul = true;
        }

        //Eventuel nouveau calcul
        if (!needRecalcul && !uvMappingInvalidated) {
            return uvMapping;
        }
        uvMappingInvalidated = false;
        //base supposée déjà affectée depuis le changement de scale et d'angles

        return calculateUVMapping(uvMapping, base.clone(), scale, width, height);
    }
    private transient float[][][] uvMappingFast = null;
    private transient boolean uvMeshMappingFastInvalidated = true;
    private transient boolean uvMappingFastInvalidated = true;
    private transient float[] uvMeshMappingFast = null;

    public int getUVMappingGrid(boolean fast) {
        return fast ? 3 : 1;
    }

    /**
     * Fonction de projection rapide sur tout les vertex du maillage
     * @return maillage projeté
     */
    public float[] getUVMeshMappingFast() {
        if (uvMeshMappingFastInvalidated) {
            uvMeshMappingFast = mesh3DtoScreen(earthMesh);
            uvMeshMappingFastInvalidated = false;
        }
        return uvMeshMappingFast;
    }

    /**
     * Mapping screen fast
     * @return
     */
    public float[][][] getUVMappingFast() {
        final int uvMappingGrid = getUVMappingGrid(true);

        // calculation
        boolean needRecalcul = false;
        int sizex = width / uvMappingGrid;
        int sizey = height / uvMappingGrid;

        if (uvMappingFast == null || uvMappingFastInvalidated || (uvMappingFast.length != sizex) || (uvMappingFast[0].length != sizey)) {
            uvMappingFast = new float[sizex][sizey][2];
            needRecalcul = true;
        }

        //Eventuel nouveau calcul
        if (!needRecalcul && !uvMappingFastInvalidated) {
            return uvMappingFast;
        }
        uvMappingFastInvalidated = false;
        //base supposée déjà affectée depuis le changement de scale et d'angles

        return calculateUVMapping(uvMappingFast, base.clone(), scale, width, height);
    }

    /**
     * Calcule pour chaque point de la grille l'intersection du rayon de visée avec le globe
     * et les coordonnées uv correspondantes (-1 hors du globe)
     */
    public static float[][][] calculateUVMapping(float[][][] uv, Base3D base, double scale, int width, int height) {
        final int dstw = uv.length, dsth = uv[0].length;
        final float cx = width / 2f;
        final float cy = height / 2f;
        final double pasx = (double) width / dstw;
        final double pasy = (double) height / dsth;

        //Calcul réductible à 2 vecteurs
        final Point3D cam = base.pt0;
        final Point3D ptOnScreen = new Point3D(cx, cy, scale); //point écran

        final Point3D ptSphere = new Point3D();
        final Point3D ptScreenUniverse = new Point3D();

        final Point3D rayN0 = new Point3D();
        final Vector3D n = new Vector3D();

        // Ray-sphere intersection for the unit globe. With a unit direction n, points cam + t·n on
        // the sphere satisfy t² + 2t(cam·n) + |cam|² − 1 = 0, so t = B ± sqrt(B² + D0), where B =
        // −cam·n and D0 = 1 − |cam|². D0 is computed once because it does not depend on the pixel.
        final double D0 = 1d - (cam.x * cam.x + cam.y * cam.y + cam.z * cam.z); //1=earthRadius

        //Points auxiliaires dans le repère de l'écran
        //origine (cx, cy)
        base.baseToUniverse(ptOnScreen, rayN0);

        //pas en y sur l'écran
        ptOnScreen.x = cx;
        ptOnScreen.y = cy - height;
        base.baseToUniverse(ptOnScreen, ptScreenUniverse);
        // dvx and dvy are the universe displacement for one screen pixel. Each is built from a
        // full width or height offset and then divided by that size. The ray for any grid pixel is
        // then rayN0 + x·dvx + y·dvy, so no base transform is needed inside the loop.
        final Vector3D dvy = new Vector3D(ptScreenUniverse, rayN0);
        Vector3D.div(dvy, height, dvy);

        //pas en x sur l'écran
        ptOnScreen.x = cx - width;
        ptOnScreen.y = cy;
        base.baseToUniverse(ptOnScreen, ptScreenUniverse);
        final Vector3D dvx = new Vector3D(ptScreenUniverse, rayN0);
        Vector3D.div(dvx, width, dvx);

        Vector3D.sub(rayN0, cam, rayN0); //vecteur caméra -> point écran univers
        double k, q, B, D, x, y;
        final double inversePi = 1d / Math.PI; //transfo pour éviter les divisions par PI
        x = 0d;
        for (int xDst = 0,  yDst; xDst < dstw; xDst++) {
            y = 0d;
            for (yDst = 0; yDst < dsth; yDst++) {
                //vecteur de visée normalisé
                 n.x = rayN0.x + dvx.x * x + dvy.x * y;
                 n.y = rayN0.y + dvx.y * x + dvy.y * y;
                 n.z = rayN0.z + dvx.z * x + dvy.z * y;
                 q = 1d / Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z);
                 n.x *= q; n.y *= q; n.z *= q;

                B = -(cam.x * n.x + cam.y * n.y + cam.z * n.z);
                D = B * B + D0;
                // A ray that only touches the sphere (D == 0) counts as a miss, just like a ray
                // that passes beside it.
                if (D > 0) {
                    // The smaller root is the nearer intersection, which is the visible face.
                    // Example: camera at distance 10 aiming at the centre gives B = 10, D0 = −99,
                    // D = 1 and k = 9, so the hit point lies at distance 1 from the centre.
                    k = B - Math.sqrt(D);
                    ptSphere.x = cam.x + k * n.x;
                    ptSphere.y = cam.y + k * n.y;
                    ptSphere.z = cam.z + k * n.z;
                    // u = 0.5 + angle/(2π) and v = 0.5 − lat/π. For example, the point (0, 1, 0)
                    // gives an angle of π/2, so u = 0.75 and v = 0.5. The north pole gives v = 0.
                    // Both values stay in [0, 1] when the angle lies in [−π, π].
                    uv[xDst][yDst][0] = (float) (0.5d + Trig.atan2(ptSphere.y, ptSphere.x) * 0.5d * inversePi);
                    uv[xDst][yDst][1] = (float) (0.5d - Trig.atan2(ptSphere.z, Math.sqrt(ptSphere.x * ptSphere.x + ptSphere.y * ptSphere.y)) * inversePi);
                } else {
                    // The value −1 marks grid cells whose ray misses the globe. Real uv values
                    // never fall below 0.
                    uv[xDst][yDst][0] = uv[xDst][yDst][1] = -1;
                }
                y+=pasy;
            }
            x+=pasx;
        }
        return uv;
    }

    /**
     * Copie de la vue, caches de mapping partagés
     * @return
     */
    @Override
    public Earth3DViewPort clone() {
        // The copy is rebuilt from the angles, so its base is recomputed. The mapping arrays are
        // shared: a view that recomputes its mapping does so in a new array.
        Earth3DViewPort newCam = new Earth3DViewPort(angle1, angle2, scale, width, height);
        if (bboxLonLat != null) {
            newCam.bboxLonLat = bboxLonLat;
        }
        newCam.uvMapping = uvMapping;
        newCam.uvMappingFast = uvMappingFast;
        newCam.uvMeshMappingFast = uvMeshMappingFast;
        newCam.uvMappingInvalidated = uvMappingInvalidated;
        newCam.uvMeshMappingFastInvalidated = uvMeshMappingFastInvalidated;
        newCam.uvMappingFastInvalidated = uvMappingFastInvalidated;
        return newCam;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        final Earth3DViewPort other = (Earth3DViewPort) obj;
        if (Double.doubleToLongBits(this.angle1) != Double.doubleToLongBits(other.angle1)) {
            return false;
        }
        if (Double.doubleToLongBits(this.angle2) != Double.doubleToLongBits(other.angle2)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Same bit mixing as Double.hashCode, consistent with equals comparing doubleToLongBits.
        hash = 41 * hash + (int) (Double.doubleToLongBits(this.angle1) ^ (Double.doubleToLongBits(this.angle1) >>> 32));
        hash = 41 * hash + (int) (Double.doubleToLongBits(this.angle2) ^ (Double.doubleToLongBits(this.angle2) >>> 32));
        return hash;
    }

    /**
     * Every change to scale, size or angles must call this. Otherwise the cached bbox and uv
     * mappings describe the previous view.
     */
    protected void invalidate() {
        bboxLonLat = null;
        uvMappingInvalidated = true;
        uvMappingFastInvalidated = true;
        uvMeshMappingFastInvalidated = true;
    }
}
