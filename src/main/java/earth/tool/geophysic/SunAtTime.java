/*
 * Computes the Sun's position at the inherited julianDay in two variants that evaluate short
 * trigonometric series for components v, u and w. calculatePlanetPosition takes its angles from
 * the inherited C array and passes the components to coords. calculatePlanetPosition2 derives two
 * angles itself and sets right ascension and declination. Both set distance in kilometres.
 */
package earth.tool.geophysic;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class SunAtTime extends AstreAtTime {

	/** 1 astronomic unit in km */
	public static double AU = 149597870.61;
	/** scaling factor applied to the computed distance */
	public static double scalingFactor = 1.00021;

	public SunAtTime(double jd) {
		super(jd);
	}

	@Override
	public void calculatePlanetPosition() {
		// t counts 36525-day centuries from Julian day 2451545.0, and t1 is t plus one. At that
		// day, each t1-weighted term therefore equals its bare coefficient.
		double t = (julianDay - 2451545.0) / 36525.0;
		double t1 = t + 1.0;

		//Earth equator components of unscaled unit vector
		double v = 0.39785 * Math.sin(C[7]);
		v += -0.01 * Math.sin(C[7] - C[8]);
		v += 0.00333 * Math.sin(C[7] + C[8]);
		v += -0.00021 * Math.sin(C[7]) * t1;
		v += 0.00004 * Math.sin(C[7] + 2.0 * C[8]);
		v += -0.00004 * Math.cos(C[7]);
		v += -0.00004 * Math.sin(C[5] - C[7]);
		v += 0.00003 * Math.sin(C[7] - C[8]) * t1;

		double u = 1.0 - 0.03349 * Math.cos(C[8]);
		u += -0.00014 * Math.cos(C[8] * 2.0);
		u += 0.00008 * Math.cos(C[8]) * t1;
		u += -0.00003 * Math.sin(C[8] - C[19]);

		double w = 0.03211 * Math.sin(C[8]);
		w += -0.04129 * Math.sin(C[7] * 2.0);
		w += 0.00104 * Math.sin(2.0 * C[7] - C[8]);
		w += -0.00035 * Math.sin(2.0 * C[7] + C[8]);
		w += -0.00010;
		w += -0.00008 * Math.sin(C[8]) * t1;
		w += -0.00008 * Math.sin(C[5]);
		w += 0.00007 * Math.sin(2.0 * C[8]);
		w += 0.00005 * Math.sin(2.0 * C[7]) * t1;
		w += 0.00003 * Math.sin(C[1] - C[7]);
		w += -0.00002 * Math.cos(C[8] - C[19]);
		w += 0.00002 * Math.sin(4.0 * C[8] - 8.0 * C[16] + 3.0 * C[19]);
		w += -0.00002 * Math.sin(C[8] - C[13]);
		w += -0.00002 * Math.cos(2.0 * C[8] - 2.0 * C[13]);

		coords(v, u, w, C[7]);
		// AU and scalingFactor are static and not final. Both are read at call time, so
		// reassigning either changes the result for every instance.
		distance = scalingFactor * Math.sqrt(u) * AU;
	}

	public void calculatePlanetPosition2() {
		double t = julianDay - 2451545.0;
		double t0 = t / 36525.0;
		double t1 = t0 + 1;

		// At julianDay 2451545.0, t is 0, so Ls is 0.779072 revolutions, about 4.895 rad after the
		// next steps, and Ms is 0.993126, about 6.240 rad.
		double Ls = 0.779072 + 0.00273790931 * t;
		double Ms = 0.993126 + 0.0027377785 * t;

		// keep the fraction of a revolution and convert it to radians
		Ls = (Ls - Math.floor(Ls)) * 6.283185307179586;
		Ms = (Ms - Math.floor(Ms)) * 6.283185307179586;

		double v = (0.39785 - 0.00021 * t1) * sin(Ls) - 0.01 * sin(Ls - Ms) + 0.00333 * sin(Ls + Ms);
		double u = 1.0 - 0.03349 * cos(Ms) - 0.00014 * cos(2 * Ls) + 0.00008 * cos(Ls);
		double w = -0.00010 - 0.04129 * sin(2 * Ls) + (0.03211 - 0.00008 * t1) * sin(Ms) + 0.00104 * sin(2 * Ls - Ms) - 0.00035 * sin(2 * Ls + Ms);

		// arcsine written as atan(z / sqrt(1 - z * z))
		double zs = w / sqrt(u - v * v);

		// Requires u greater than v squared and zs strictly between -1 and 1; otherwise a square
		// root yields NaN, which carries into rightAscention.
		rightAscention = Ls + Math.atan(zs / sqrt(1.0 - zs * zs));
		zs = v / sqrt(u);

		declination = Math.atan(zs / sqrt(1.0 - zs * zs));
		distance = scalingFactor * sqrt(u);
		// The sine and cosine are cached only once declination is final.
		sin_dec = Math.sin(declination);
		cos_dec = Math.cos(declination);
		distance *= AU;
	}
}
