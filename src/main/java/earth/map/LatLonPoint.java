package earth.map;

import java.awt.geom.Point2D;

/**
 * A geographic point in degrees, seen as a Point2D whose x is the longitude and y the latitude.
 * Values are kept as given, without normalisation.
 */
public abstract class LatLonPoint extends Point2D {

	/**
	 * Latitude in degrees (the y of the point).
	 */
	public double getLatitude() {
		return getY();
	}

	/**
	 * Longitude in degrees (the x of the point).
	 */
	public double getLongitude() {
		return getX();
	}

	/**
	 * Sets the point, latitude first.
	 */
	public void setLatLon(double lat, double lon) {
		setLocation(lon, lat);
	}

	/**
	 * LatLonPoint stored in double precision.
	 */
	public static class Double extends LatLonPoint {

		private double lat;
		private double lon;

		public Double() {
		}

		/**
		 * @param lat latitude in degrees
		 * @param lon longitude in degrees
		 */
		public Double(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public double getX() {
			return lon;
		}

		@Override
		public double getY() {
			return lat;
		}

		/**
		 * @param x longitude in degrees
		 * @param y latitude in degrees
		 */
		@Override
		public void setLocation(double x, double y) {
			lon = x;
			lat = y;
		}
	}
}
