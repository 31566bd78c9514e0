package earth.tool;

import java.awt.Color;

/**
 * Colour helpers.
 */
public class ColorTools {

    private ColorTools() {
    }

    /**
     * Same colour with the given alpha (0 to 255).
     */
    public static Color alpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /**
     * Component-wise blend, alpha included: ratio 0 gives c1, 1 gives c2. The ratio is clamped
     * to [0, 1].
     */
    public static Color gradiant(Color c1, Color c2, double ratio) {
        double r = Math.min(Math.max(ratio, 0d), 1d);
        return new Color(mix(c1.getRed(), c2.getRed(), r), mix(c1.getGreen(), c2.getGreen(), r),
                mix(c1.getBlue(), c2.getBlue(), r), mix(c1.getAlpha(), c2.getAlpha(), r));
    }

    /**
     * True for a colour that is not null and not fully transparent.
     */
    public static boolean isVisible(Color c) {
        return c != null && c.getAlpha() > 0;
    }

    /**
     * The opaque colour seen when c is painted over the colour under. With no colour under
     * (null), c is made opaque.
     */
    public static Color applyColorOn(Color c, Color under) {
        if (under == null) {
            return alpha(c, 255);
        }
        double a = c.getAlpha() / 255d;
        return new Color(mix(under.getRed(), c.getRed(), a), mix(under.getGreen(), c.getGreen(), a),
                mix(under.getBlue(), c.getBlue(), a));
    }

    private static int mix(int v1, int v2, double ratio) {
        return (int) Math.round(v1 + (v2 - v1) * ratio);
    }
}
