/*
 * Checks the Sun and planet position classes against known values around J2000. The Sun test runs
 * both SunAtTime methods on fresh objects and reads the right ascension, declination and distance
 * each leaves in its fields. The planet test turns heliocentric Point3D results, in kilometres,
 * into distance in AU and longitude and latitude through three helpers.
 */
package earth.tool.geophysic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.meteo.synopsis.client.geometry.geometry3d.Point3D;
import org.junit.jupiter.api.Test;

class PositionsTest {

    /**
     * Astronomical unit in kilometres, the unit of SunAtTime.distance and of the planet
     * coordinates.
     */
    private static final double AU = 1.495978707e8;
    private static final double J2000 = 2451545.0;

    /** Hours of right ascension from -12 to 12, so that 23.99 h reads as -0.01 h. */
    private static double hours(double rightAscension) {
        // At J2000 the Sun stands near 18.75 h, which reads as 18.75 - 24 = -5.25 h, the first
        // case below.
        return Math.IEEEremainder(Math.toDegrees(rightAscension) / 15, 24);
    }

    @Test
    void sunRightAscensionDeclinationAndDistanceByBothSeries() {
        // J2000, the March equinox and the June solstice of 2000: {jd, RA h, dec deg, distance km}
        double[][] cases = {{J2000, -5.25, -23.03, 1.4710e8}, {2451623.8, 0, 0, 1.4898e8}, {2451716.5, 6, 23.44, 1.5203e8}};
        for (double[] c : cases) {
            SunAtTime full = new SunAtTime(c[0]);
            // Each method fills the fields of its own object, so both series are checked on their
            // own.
            full.calculatePlanetPosition();
            SunAtTime brief = new SunAtTime(c[0]);
            brief.calculatePlanetPosition2();
            for (SunAtTime s : new SunAtTime[]{full, brief}) {
                assertEquals(c[1], hours(s.rightAscention), 0.02);
                assertEquals(c[2], Math.toDegrees(s.declination), 0.05);
                assertEquals(c[3], s.distance, 0.0005e8);
            }
        }
    }

    private static double distanceAU(Point3D p) {
        return Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z) / AU;
    }

    private static double longitude(Point3D p) {
        // atan2 gives -180..180; adding 360 and taking the remainder maps it into 0..360.
        return (Math.toDegrees(Math.atan2(p.y, p.x)) + 360) % 360;
    }

    private static double latitude(Point3D p) {
        // z over the distance in km is the sine of the latitude.
        return Math.toDegrees(Math.asin(p.z / (distanceAU(p) * AU)));
    }

    @Test
    void venusSaturnAndUranusHeliocentricPositionsInKm() {
        // Every 97 days over 30 years, about 113 dates, which is longer than Saturn's orbit of
        // about 29.5 years.
        for (double jd = J2000; jd < J2000 + 30 * 365.25; jd += 97) {
            double venus = distanceAU(new Venus().calculateHeliocentricPosAt(jd));
            double saturn = distanceAU(new Saturn().calculateHeliocentricPosAt(jd));
            double uranus = distanceAU(new Uranus().calculateHeliocentricPosAt(jd));
            assertTrue(venus > 0.718 && venus < 0.729, jd + ": Venus " + venus);
            assertTrue(saturn > 9.0 && saturn < 10.1, jd + ": Saturn " + saturn);
            assertTrue(uranus > 18.2 && uranus < 20.2, jd + ": Uranus " + uranus);
        }
        // At J2000, from the mean elements: Venus's mean longitude 182.0 within its 0.8 degree
        // equation of the centre; Saturn at 45.7, 9.18 AU, 2.3 degrees south of the ecliptic;
        // Uranus at 316.4, 19.92 AU, 0.68 degree south.
        Point3D venus = new Venus().calculateHeliocentricPosAt(J2000);
        Point3D saturn = new Saturn().calculateHeliocentricPosAt(J2000);
        Point3D uranus = new Uranus().calculateHeliocentricPosAt(J2000);
        assertEquals(182.0, longitude(venus), 1.0);
        assertEquals(45.7, longitude(saturn), 1.0);
        assertEquals(9.18, distanceAU(saturn), 0.02);
        assertEquals(-2.3, latitude(saturn), 0.2);
        assertEquals(316.4, longitude(uranus), 0.3);
        assertEquals(19.92, distanceAU(uranus), 0.05);
        assertEquals(-0.68, latitude(uranus), 0.3);
    }
}
