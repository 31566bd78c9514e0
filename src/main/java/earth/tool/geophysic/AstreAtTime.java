package earth.tool.geophysic;

/**
 * A body of the sky seen from the Earth at a julian date: its right ascension, declination and
 * distance, computed by calculatePlanetPosition().
 */
public abstract class AstreAtTime {

	/** The julian date of the position. */
	protected double julianDay;

	/**
	 * Fundamental arguments in radians for that date: C[1] Moon mean longitude, C[5] longitude of
	 * the Moon's node, C[7] Sun mean longitude, C[8] Sun mean anomaly, C[13] Venus mean anomaly,
	 * C[16] Mars mean anomaly, C[19] Jupiter mean anomaly.
	 */
	protected double[] C = new double[20];

	/** Right ascension in radians. */
	public double rightAscention;
	/** Declination in radians. */
	public double declination;
	/** Sine of the declination. */
	public double sin_dec;
	/** Cosine of the declination. */
	public double cos_dec;
	/** Distance to the Earth in km. */
	public double distance;

	public AstreAtTime(double jd) {
		julianDay = jd;
		// Days since JD 2451545.0; each argument is a number of revolutions turned into radians.
		double d = jd - 2451545.0;
		C[1] = Planet.r2r(0.606434 + 0.03660110129 * d);
		C[5] = Planet.r2r(0.347343 - 0.00014709391 * d);
		C[7] = Planet.r2r(0.779072 + 0.00273790931 * d);
		C[8] = Planet.r2r(0.993126 + 0.0027377785 * d);
		C[13] = Planet.r2r(0.140023 + 0.00445036173 * d);
		C[16] = Planet.r2r(0.053856 + 0.00145561327 * d);
		C[19] = Planet.r2r(0.056531 + 0.00023080893 * d);
	}

	/**
	 * Computes rightAscention, declination, sin_dec, cos_dec and distance for julianDay.
	 */
	public abstract void calculatePlanetPosition();

	/**
	 * Sets the right ascension and the declination from the equator components v, u, w of the
	 * unscaled unit vector and the mean longitude l, in radians.
	 */
	protected void coords(double v, double u, double w, double l) {
		rightAscention = l + Math.asin(w / Math.sqrt(u - v * v));
		declination = Math.asin(v / Math.sqrt(u));
		sin_dec = Math.sin(declination);
		cos_dec = Math.cos(declination);
	}
}
