package earth.tool.geophysic;

import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;

/**
 * A planet whose heliocentric position is computed for a julian date.
 */
public abstract class Planet {

	/** Rank of the planet from the Sun, counted from 0 for Mercury. */
	protected int planetPosition;

	/**
	 * Heliocentric position of the planet, in km, at the julian date jdate.
	 */
	public abstract Point3D calculateHeliocentricPosAt(double jdate);

	/**
	 * Turns a number of revolutions into an angle in radians: the fraction of a revolution is
	 * kept, so the angle lies in [0, 2π).
	 */
	protected static double r2r(double revolutions) {
		return (revolutions - Math.floor(revolutions)) * 2 * Math.PI;
	}
}
