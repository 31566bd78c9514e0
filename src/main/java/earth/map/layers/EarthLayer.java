/*
 * Draws the globe through the shared EarthRenderer instance, turning two switches fixed at
 * construction into colors or nulls. With paintContinents off, the sea, lake, river and ground
 * colors are passed as null. With drawCountries off, the continent and boundary colors are passed
 * as null. Thicknesses are always passed unchanged.
 */
package earth.map.layers;

import earth.map.ScreenProjection;
import earth.map.renderer.EarthRenderer;
import earth.viewport.ViewPort;
import earth.viewport.layers.SynLayer;

import java.awt.Color;
import java.awt.Graphics;

public class EarthLayer extends SynLayer {

    private final boolean paintContinents;
    private final boolean drawCountries;

    private Color seaColor = EarthRenderer.seaColorDefault;
    private Color lakeColor = EarthRenderer.lakeColorDefault;
    private Color riverColor = EarthRenderer.riverColorDefault;
    private Color groundColor = EarthRenderer.earthColorDefault;
    private Color continentsColor = EarthRenderer.continentsColorDefault;
    private Color boundariesColor = EarthRenderer.boundariesColorDefault;
    private float boundariesThickness = 1.f;
    private float continentsThickness = 1.f;

    public EarthLayer(String layerId, String name, String description, boolean paintContinents, boolean drawCountries) {
        super(layerId, name, description);
        this.paintContinents = paintContinents;
        this.drawCountries = drawCountries;
    }

    @Override
    protected void draw(Graphics g, ViewPort p, boolean fast) {
        // The last argument is the inverse of fast, so it is true only for a full draw. The
        // viewport is cast to ScreenProjection, so any other ViewPort type throws
        // ClassCastException.
        EarthRenderer.getInstance().drawEarth(g, (ScreenProjection) p,
                paintContinents ? seaColor : null,
                paintContinents ? lakeColor : null,
                paintContinents ? riverColor : null,
                paintContinents ? groundColor : null,
                drawCountries ? continentsColor : null,
                drawCountries ? boundariesColor : null,
                continentsThickness,
                boundariesThickness, !fast);
    }
}
