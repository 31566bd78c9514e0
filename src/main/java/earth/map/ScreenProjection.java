/*
 * Declares how geographic positions map to screen pixels and back: forward turns
 * latitude/longitude points and paths into screen points and shapes, inverse turns screen
 * coordinates back into latitude/longitude, and the getters describe the screen size and the
 * raster's bounds and code.
 */
package earth.map;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.osgeo.proj4j.ProjectionException;

public interface ScreenProjection {
	Point2D forward(LatLonPoint p);
	Point2D forward(LatLonPoint p, Point2D dst);
	/**
	 * Latitude comes first, as in LatLonPoint.Double.
	 */
	Point2D forward(double lat, double lon);
	Point2D forward(double lat, double lon, Point2D dst);

	LatLonPoint inverse(Point2D p);
	LatLonPoint inverse(Point2D p, LatLonPoint dst);
	/**
	 * Screen x comes before y here, the reverse of the latitude-first forward order.
	 */
	LatLonPoint inverse(double x, double y);
	LatLonPoint inverse(double x, double y, LatLonPoint dst);

	Shape forward(Path2D p);
	Shape forwardGreatVertices(LatLonPoint p1, LatLonPoint p2);
	Shape forwardEarthCircle(LatLonPoint latLonPoint, double radius);
	/**
	 * Meridian and parallel shapes may throw the proj4j ProjectionException, which callers must
	 * handle.
	 */
	Shape forwardMeridian(double i, Rectangle2D r)throws ProjectionException;

	Shape forwardParallel(double i, Rectangle2D r)throws ProjectionException;

	int getWidth();
	int getHeight();

	Shape getBBoxLongLat();
	double getPixelPerDegresAtCenter();

	Dimension getRasterDimension();
	String getRasterEPSGCode();
	double[] getRasterBBox();
}
