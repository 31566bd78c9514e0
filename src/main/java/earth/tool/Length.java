package earth.tool;

/**
 * Length units along the Earth's surface.
 */
public enum Length {

    METER(1d);

    /**
     * Mean Earth radius in metres.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8d;

    private final double meters;

    private Length(double meters) {
        this.meters = meters;
    }

    /**
     * Length in this unit of the arc of the given central angle (radians) on the Earth.
     */
    public double fromRadians(double rad) {
        return rad * EARTH_RADIUS_METERS / meters;
    }
}
