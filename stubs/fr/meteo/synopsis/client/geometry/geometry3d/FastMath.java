// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its fast trigonometry with the exact JDK functions.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * Trigonometry used by the 3D view.
 */
public class FastMath {

    private FastMath() {
    }

    /**
     * Arc cosine in radians, in [0, PI].
     */
    public static double acos(double a) {
        return Math.acos(a);
    }
}
