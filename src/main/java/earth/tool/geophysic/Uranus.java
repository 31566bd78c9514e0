package earth.tool.geophysic;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;

public class Uranus extends Planet {
	public Uranus() {
		planetPosition = 6;
	}
	
	@Override
	public Point3D calculateHeliocentricPosAt(double jdate) {
		double l0;
		double gs;
		double g2;
		double ls;
		// arcseconds to radians
		double atr = 1 / 206264.80624709636;
		double djd = jdate - 2451545.0;
		double t = djd / 36525.0 + 1.0;

		// These arguments reuse the constants of Ms and Ls in SunAtTime.calculatePlanetPosition2.
		gs = r2r(0.993126 + 0.0027377785 * djd);
		double lm = r2r(0.606434 + 0.03660110129 * djd);
		ls = r2r(0.779072 + 0.00273790931 * djd);
		g2 = r2r(0.140023 + 0.00445036173 * djd);
		double g4 = r2r(0.053856 + 0.00145561327 * djd);
		double g5 = r2r(0.056531 + 0.00023080893 * djd);
		double pl = 6910.0 * sin(gs) + 72.0 * sin(2.0 * gs) - 17.0 * t * sin(gs);

		pl = pl - 7.0 * cos(gs - g5) + 6.0 * sin(lm - ls);
		pl += 5.0 * sin(4.0 * gs - 8.0 * g4 + 3.0 * g5);
		pl -= 5.0 * cos(2.0 * (gs - g2));

		pl = pl - 4.0 * sin(gs - g2) + 4.0 * cos(4.0 * gs - 8.0 * g4 + 3.0 * g5);
		pl = pl + 3.0 * sin(2.0 * (gs - g2)) - 3.0 * sin(g5) - 3.0 * sin(2.0 * (gs - g5));
		l0 = ls + atr * pl;

		// Latitude is fixed at zero, so cb0 is 1 and every point lies in the plane z = 0.
		double b0 = 0.0;
		double cb0 = cos(b0);
		double p0 = 1.00014 - 0.01675 * cos(gs) - 0.00014 * cos(2.0 * gs);

		p0 *= 1.49597870691E08;

		// All components are negated, reflecting the point through the origin; z comes out as -0.0
		// for positive p0.
		return new Point3D(-p0 * cb0 * cos(l0), -p0 * cb0 * sin(l0), -p0 * sin(b0));
	}
}
