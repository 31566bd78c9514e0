package earth.tool;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text of longitudes and latitudes for graticule labels, such as 10°E, 45°S, 0° or 2.5°W.
 */
public class CoordinateFormater {

    private CoordinateFormater() {
    }

    /**
     * @param lon longitude in degrees
     */
    public static String formatLongitude(double lon) {
        return format(lon, "E", "W");
    }

    /**
     * @param lat latitude in degrees
     */
    public static String formatLatitude(double lat) {
        return format(lat, "N", "S");
    }

    /**
     * Up to two decimals, so that values summed step by step print cleanly; 0 has no letter.
     */
    private static String format(double value, String positive, String negative) {
        String text = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Math.abs(value));
        if (text.equals("0")) {
            return "0°";
        }
        return text + "°" + (value > 0 ? positive : negative);
    }
}
