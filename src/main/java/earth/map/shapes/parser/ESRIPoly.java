package earth.map.shapes.parser;

/**
 * Generic polygon data format.
 * 
 */
public abstract class ESRIPoly extends ShapeUtils {

	/**
	 * Convert an array in decimal degrees to radians.
	 * 
	 * @param degs
	 *            array of values, in decimal degrees
	 * @return the values array, converted to radians
	 */
	public static double[] arrayDegToRad(double[] degs) {
		// Converts in place and returns the same array.
		for (int i = 0; i < degs.length; i++) {
			degs[i] = Math.toRadians(degs[i]);
		}
		return degs;
	}

	/**
	 * Convert an array of values in radians to decimal degrees.
	 * 
	 * @param rads
	 *            array of values, in radians
	 * @return the values array, converted to decimal degrees
	 */
	public static double[] arrayRadToDeg(double[] rads) {
		for (int i = 0; i < rads.length; i++) {
			rads[i] = Math.toDegrees(rads[i]);
		}
		return rads;
	}

	/** Number of points contained in the polygon. */
	public int nPoints;

	/**
	 * Read the polygon data from a byte array.
	 * 
	 * @param b
	 *            array of bytes to parse
	 * @param off
	 *            starting offset in the b array
	 * @param connect
	 *            flag to close the polygon (ending point = starting point).
	 * @return number of bytes read
	 */
	public abstract int read(byte[] b, int off, boolean connect);

	/** Internal class whose coordinates are read with float precision. */
	public static class ESRIFloatPoly extends ESRIPoly {

		/** Vector of y,x coordinates, in radians or decimal degrees (see isRadians). */
		protected double[] radians;

		/**
		 * Records the current unit of the array. getRadians and getDecimalDegrees convert the
		 * array in place, so an array returned earlier changes with them.
		 */
		protected boolean isRadians = true;

		public ESRIFloatPoly(int nPts) {
			nPoints = nPts;
			// Two slots per point, stored y then x.
			radians = new double[nPoints * 2]; // coordinate pairs
		}

		public ESRIFloatPoly(double[] radians) {
			this.radians = radians;
			this.isRadians = true;
			// An odd-length array leaves its last value unused.
			nPoints = radians.length / 2;
		}

		public ESRIFloatPoly(double[] radians, boolean isRadians) {
			this.radians = radians;
			nPoints = radians.length / 2;
			this.isRadians = isRadians;
		}

		/**
		 * Get array of radians values.
		 * 
		 * @return vector of points coordinates, in radians
		 */
		public double[] getRadians() {
			if (!isRadians) {
				arrayDegToRad(radians);
				isRadians = true;
			}
			return radians;
		}

		/**
		 * Get array of decimal degrees.
		 * 
		 * @return vector of point coordinates, in decimal degrees.
		 */
		public double[] getDecimalDegrees() {
			if (isRadians) {
				arrayRadToDeg(radians);
				isRadians = false;
			}
			return radians;
		}

		/**
		 * Read the polygon data from a byte array. Each point is read as two
		 * little-endian doubles (x, y), truncated to float precision.
		 * 
		 * @param b
		 *            array of bytes to parse
		 * @param off
		 *            starting offset in the b array
		 * @param connect
		 *            flag to close the polygon (ending point = starting point).
		 * @return number of bytes read
		 */
		@Override
		public int read(byte[] b, int off, boolean connect) {
			int ptr = off;
			// When connect is set, the last pair is not read but copied from the first. With 5
			// points, 4 are read, which is 64 bytes.
			int end = connect ? (radians.length - 2) : radians.length;
			int i;

			for (i = 0; i < end; i += 2) {
				// stored as (y, x) pairs
				radians[i + 1] = Math.toRadians((float) readLEDouble(b, ptr));
				ptr += 8;
				radians[i] = Math.toRadians((float) readLEDouble(b, ptr));
				ptr += 8;
			}
			if (connect) {
				// close polygon
				radians[i] = radians[0];
				radians[i + 1] = radians[1];
			}
			return (ptr - off);
		}

		/**
		 * Get point X coordinate in decimal degrees.
		 * 
		 * @param index
		 *            point index in polygon
		 * @return x coordinate, in decimal degrees, at index
		 */
		public double getX(int index) {
			// x is the second slot of each pair.
			return isRadians ? Math.toDegrees(radians[index * 2 + 1]) : radians[index * 2 + 1];
		}

		/**
		 * Get point Y coordinate in decimal degrees.
		 * 
		 * @param index
		 *            point index in polygon
		 * @return y coordinate, in decimal degrees, at index
		 */
		public double getY(int index) {
			return isRadians ? Math.toDegrees(radians[index * 2]) : radians[index * 2];
		}

	}

}
