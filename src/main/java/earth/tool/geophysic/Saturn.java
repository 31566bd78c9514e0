/*
 * Computes Saturn's heliocentric position in kilometres for a Julian date. Angles that grow
 * linearly with elapsed days feed three trigonometric series: one for longitude and one for
 * latitude, both in arcseconds, and one for radius in astronomical units. The spherical result is
 * converted to a Cartesian Point3D. Each call stands alone and keeps nothing between calls.
 */
package earth.tool.geophysic;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;

public class Saturn extends Planet {
	public Saturn() {
		planetPosition = 5;
	}

	@Override
	public Point3D calculateHeliocentricPosAt(double jdate) {
		double l0;
		double b0;
		double g5;
		double g6;
		double g7;
		double l6;
		// arcseconds to radians
		double atr = 1 / 206264.80624709636;
		// djd counts days from Julian day 2451545.0, and t counts 36525-day centuries from it plus
		// one. So jdate 2451545.0 gives djd 0 and t 1.0, and one century later t is 2.0.
		double djd = jdate - 2451545.0;
		double t = djd / 36525.0 + 1.0;

		// Each angle is a constant plus a daily rate times djd, passed through r2r. l6 and g6
		// share one rate, so they always differ by a fixed offset.
		g5 = r2r(0.056531 + 0.00023080893 * djd);
		l6 = r2r(0.133295 + 0.00009294371 * djd);
		g6 = r2r(0.882987 + 0.00009294371 * djd);
		g7 = r2r(0.400589 + 0.00003269438 * djd);

		// Longitude correction in arcseconds: sine and cosine terms of integer combinations of g5,
		// g6, g7 and l6, some scaled by t, plus the constant 2507.0.
		double pl = 23045.0 * sin(g6) + 5014.0 * t - 2689.0 * cos(2.0 * g5 - 5.0 * g6) + 2507.0 + 1177.0 * sin(2.0 * g5 - 5.0 * g6) - 826.0 * cos(2.0 * g5 - 4.0 * g6) + 802.0 * sin(2.0 * g6)
				+ 425.0 * sin(g5 - 2.0 * g6) - 229.0 * t * cos(g6) - 153.0 * cos(2.0 * g5 - 6.0 * g6) - 142.0 * t * sin(g6) - 114.0 * cos(g6) + 101.0 * t * sin(2.0 * g5 - 5.0 * g6)
				- 70.0 * cos(2.0 * l6) + 67.0 * sin(2.0 * l6) + 66.0 * sin(2.0 * g5 - 6.0 * g6) + 60.0 * t * cos(2.0 * g5 - 5.0 * g6) + 41.0 * sin(g5 - 3.0 * g6) + 39.0 * sin(3.0 * g6)
				+ 31.0 * sin(g5 - g6) + 31.0 * sin(2.0 * g5 - 2.0 * g6) - 29.0 * cos(2.0 * g5 - 3.0 * g6) - 28.0 * sin(2.0 * g5 - 6.0 * g6 + 3.0 * g7) + 28.0 * cos(g5 - 3.0 * g6)
				+ 22.0 * t * sin(2.0 * g5 - 4.0 * g6) - 22.0 * sin(g6 - 3.0 * g7) + 20.0 * sin(2.0 * g5 - 3.0 * g6) + 20.0 * cos(4.0 * g5 - 10.0 * g6) + 19.0 * cos(2.0 * g6 - 3.0 * g7) + 19.0 * sin(4.0 * g5 - 10.0 * g6)
				- 17.0 * t * cos(2.0 * g6) - 16.0 * cos(g6 - 3.0 * g7) - 12.0 * sin(2.0 * g5 - 4.0 * g6) + 12.0 * cos(g5) - 12.0 * sin(2.0 * g6 - 2.0 * g7)
				- 11.0 * t * sin(2.0 * g6) - 11.0 * cos(2.0 * g5 - 7.0 * g6) + 10.0 * sin(2.0 * g6 - 3.0 * g7) + 10.0 * cos(2.0 * g5 - 2.0 * g6) + 9.0 * sin(4.0 * g5 - 9.0 * g6)
				- 8.0 * sin(g6 - 2.0 * g7) - 8.0 * cos(2.0 * l6 + g6) + 8.0 * cos(2.0 * l6 - g6) + 8.0 * cos(g6 - g7) - 8.0 * sin(2.0 * l6 - g6)
				+ 7.0 * sin(2.0 * l6 + g6) - 7.0 * cos(g5 - 2.0 * g6) - 7.0 * cos(2.0 * g6) - 6.0 * t * sin(4.0 * g5 - 10.0 * g6) + 6.0 * cos(4.0 * g5 - 10.0 * g6) * t + 6.0 * t * sin(2.0 * g5 - 6.0 * g6)
				- 5.0 * sin(3.0 * g5 - 7.0 * g6) - 5.0 * cos(3.0 * g5 - 3.0 * g6) - 5.0 * cos(2.0 * g6 - 2.0 * g7) + 5.0 * sin(3.0 * g5 - 4.0 * g6) + 5.0 * sin(2.0 * g5 - 7.0 * g6)
				+ 4.0 * sin(3.0 * g5 - 3.0 * g6) + 4.0 * sin(3.0 * g5 - 5.0 * g6) + 4.0 * cos(g5 - 2.0 * g6) * t + 3.0 * t * cos(2.0 * g5 - 4.0 * g6) + 3.0 * cos(2.0 * g5 - 6.0 * g6 + 3.0 * g7) - 3.0 * t * sin(2.0 * l6) + 3.0 * cos(2.0 * g5 - 6.0 * g6) * t - 3.0 * t * cos(2.0 * l6)
				+ 3.0 * cos(3.0 * g5 - 7.0 * g6) + 3.0 * cos(4.0 * g5 - 9.0 * g6) + 3.0 * sin(3.0 * g5 - 6.0 * g6) + 3.0 * sin(2.0 * g5 - g6) + 3.0 * sin(g5 - 4.0 * g6)
				+ 2.0 * cos(3.0 * g6 - 3.0 * g7) + 2.0 * t * sin(g5 - 2.0 * g6) + 2.0 * sin(4.0 * g6) - 2.0 * cos(3.0 * g5 - 4.0 * g6) - 2.0 * cos(2.0 * g5 - g6) - 2.0 * sin(2.0 * g5 - 7.0 * g6 + 3.0 * g7)
				+ 2.0 * cos(g5 - 4.0 * g6) + 2.0 * cos(4.0 * g5 - 11.0 * g6) - 2.0 * sin(g6 - g7);

		// atr turns the arcsecond sum into radians before it is added to the mean value l6.
		l0 = l6 + atr * pl;

		// Latitude in arcseconds, built the same way around the constant 185.0.
		double plat = 8297.0 * sin(g6) - 3346.0 * cos(g6) + 462.0 * sin(2.0 * g6) - 189.0 * cos(2.0 * g6) + 185.0 + 79.0 * t * cos(g6) - 71.0 * cos(2.0 * g5 - 4.0 * g6) + 46.0 * sin(2.0 * g5 - 6.0 * g6)
				- 45.0 * cos(2.0 * g5 - 6.0 * g6) + 29.0 * sin(3.0 * g6) - 20.0 * cos(2.0 * g5 - 3.0 * g6) + 18.0 * t * sin(g6) - 14.0 * cos(2.0 * g5 - 5.0 * g6)
				- 11.0 * cos(3.0 * g6) - 10.0 * t + 9.0 * sin(g5 - 3.0 * g6) + 8.0 * sin(g5 - g6) - 6.0 * sin(2.0 * g5 - 3.0 * g6) + 5.0 * sin(2.0 * g5 - 7.0 * g6) - 5.0 * cos(2.0 * g5 - 7.0 * g6)
				+ 4.0 * sin(2.0 * g5 - 5.0 * g6) - 4.0 * sin(2.0 * g6) * t - 3.0 * cos(g5 - g6) + 3.0 * cos(g5 - 3.0 * g6) + 3.0 * t * sin(2.0 * g5 - 4.0 * g6) + 3.0 * sin(g5 - 2.0 * g6)
				+ 2.0 * sin(4.0 * g6) - 2.0 * cos(2.0 * g5 - 2.0 * g6);

		b0 = plat * atr;

		// Radius in astronomical units around 9.55774, dominated by -0.53252 cos(g6); one more
		// term is folded in on the next line before scaling.
		double p0 = 9.55774 - 0.53252 * cos(g6) - 0.01878 * sin(2.0 * g5 - 4.0 * g6) - 0.01482 * cos(2.0 * g6) + 0.00817 * sin(g5 - g6) - 0.00539 * cos(g5 - 2.0 * g6)
				- 0.00524 * t * sin(g6) + 0.00349 * sin(2.0 * g5 - 5.0 * g6) + 0.00347 * sin(2.0 * g5 - 6.0 * g6) + 0.00328 * t * cos(g6) - 0.00225 * sin(g6) + 0.00149 * cos(2.0 * g5 - 6.0 * g6) - 0.00126 * cos(2.0 * g5 - 2.0 * g6)
				+ 0.00104 * cos(g5 - g6) + 0.00101 * cos(2.0 * g5 - 5.0 * g6) + 0.00098 * cos(g5 - 3.0 * g6) - 0.00073 * cos(2.0 * g5 - 3.0 * g6) - 0.00062 * cos(3.0 * g6) + 0.00042 * sin(2.0 * g6 - 3.0 * g7)
				+ 0.00041 * sin(2.0 * g5 - 2.0 * g6) - 0.0004 * sin(g5 - 3.0 * g6) + 0.0004 * cos(2.0 * g5 - 4.0 * g6) - 0.00028 * t - 0.00023 * sin(g5);

		// Multiplying by 1.49597870691E08 kilometres per astronomical unit gives the radius in
		// kilometres, the unit of the returned point.
		p0 = (p0 + 0.0002 * sin(2.0 * g5 - 7.0 * g6)) * 1.49597870691E08;
		double cb0 = cos(b0);

		// Spherical to Cartesian with longitude l0 and latitude b0: when b0 is 0, z is 0 and the
		// point lies p0 from the origin in the reference plane.
		return new Point3D(p0 * cb0 * cos(l0), p0 * cb0 * sin(l0), p0 * sin(b0));
	}
}
