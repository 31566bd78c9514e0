package earth.map;

/**
 * Trigonometry used by the globe texture mapping.
 */
public class Trig {

	private Trig() {
	}

	/**
	 * Angle of the point (x, y) in radians, in [-PI, PI].
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}
}
