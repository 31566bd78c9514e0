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
		double b0;
		double g7;
		double l7;
		// arcseconds to radians
		double atr = 1 / 206264.80624709636;
		double djd = jdate - 2451545.0;

		// Mean longitude and mean anomaly of the J2000 mean orbit.
		l7 = r2r(0.870106 + 0.0000325867 * djd);
		g7 = r2r(0.395233 + 0.0000325556 * djd);

		// Equation of the centre in arcseconds.
		double pl = 19490.0 * sin(g7) + 575.0 * sin(2.0 * g7) + 24.0 * sin(3.0 * g7);

		l0 = l7 + atr * pl;

		// Latitude in arcseconds, from the inclination and the argument of the perihelion.
		double plat = 2761.0 * cos(g7) - 336.0 * sin(g7) + 130.0 * cos(2.0 * g7) - 16.0 * sin(2.0 * g7) - 130.0;

		b0 = plat * atr;

		// Radius in AU, scaled to km.
		double p0 = 19.21059 - 0.90607 * cos(g7) - 0.02143 * cos(2.0 * g7) - 0.00076 * cos(3.0 * g7);

		p0 *= 1.49597870691E08;
		double cb0 = cos(b0);

		return new Point3D(p0 * cb0 * cos(l0), p0 * cb0 * sin(l0), p0 * sin(b0));
	}
}
