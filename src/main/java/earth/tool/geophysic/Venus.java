/*
 * Computes Venus's heliocentric position in kilometres for a Julian date. A few periodic terms
 * correct the mean longitude and give the latitude in arcseconds, and a two-term series gives the
 * radius in astronomical units. The spherical result is returned as a Cartesian Point3D.
 */
package earth.tool.geophysic;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;

public class Venus extends Planet {
	public Venus() {
		planetPosition = 1;
	}
	
	@Override
	public Point3D calculateHeliocentricPosAt(double jdate) {
		double l0;
		double f2;
		double r;
		double cb0;
		double b0;

		// arcseconds to radians
		double atr = 1 / 206264.80624709636;
		double djd = jdate - 2451545.0;
		double t = djd / 36525.0 + 1.0;

		double gs = r2r(0.993126 + 0.0027377785 * djd);
		double l2 = r2r(0.505498 + 0.00445046867 * djd);
		double g2 = r2r(0.140023 + 0.00445036173 * djd);
		f2 = r2r(0.292498 + 0.00445040017 * djd);

		double pl = 2814.0 * sin(g2) - 181.0 * sin(2.0 * f2);

		// The terms are added in stages; gs enters only through its differences with g2.
		pl = pl - 20.0 * t * sin(g2) + 12.0 * sin(2.0 * g2);
		pl = pl - 10.0 * cos(2.0 * gs - 2.0 * g2) + 7.0 * cos(3.0 * gs - 3.0 * g2);

		l0 = l2 + atr * pl;
		b0 = 12215.0 * sin(f2) + 83.0 * sin(g2 + f2) + 83.0 * sin(g2 - f2);

		b0 *= atr;
		cb0 = cos(b0);
		r = 0.72335 - 0.00493 * cos(g2);

		r *= 1.49597870691E08;

		return new Point3D(r * cb0 * cos(l0), r * cb0 * sin(l0), r * sin(b0));
	}
}
