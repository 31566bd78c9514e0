/*
 * Draws latitude and longitude lines by handing the stored mode, colors and spacing to the static
 * GraticuleRenderer.paintGraticules on every draw. displayBBox is the only setter shown, and it
 * takes effect on the next draw.
 */
package earth.map.layers;

import earth.map.ScreenProjection;
import earth.map.renderer.GraticuleRenderer;
import earth.viewport.ViewPort;
import earth.viewport.layers.SynLayer;

import java.awt.Color;
import java.awt.Graphics;

public class GraticuleLayer extends SynLayer {

    public final static String LINE_SPACING = "LINE_SPACING";
    public final static String LAT_COLOR = "LAT_COLOR";
    public final static String LNG_COLOR = "LNG_COLOR";
    public final static String TEXT_COLOR = "TEXT_COLOR";
    public final static String TEXT_BORDER_COLOR = "TEXT_BORDER_COLOR";

    private GraticuleRenderer.RenderMode renderMode = GraticuleRenderer.RenderMode.LIGHT;

    private Color latitudeColor = new Color(0, 0, 0, 64);
    private Color longitudeColor = new Color(0, 0, 0, 64);
    /**
     * Field initializers run in textual order, so renderMode is already LIGHT here: text is
     * half-transparent black and, in the next field, its outline is plain black.
     */
    private Color textColor = (renderMode == GraticuleRenderer.RenderMode.HEAVY)
            ? Color.white : new Color(0, 0, 0, 128);
    private Color textOutColor = (renderMode == GraticuleRenderer.RenderMode.HEAVY)
            ? new Color(0, 0, 0, 128) : Color.black;
    /**
     * Handed to the renderer as the line spacing; it starts at zero.
     */
    private Double spaccing = 0d;
    private boolean displayBBox = false;

    public GraticuleLayer(String layerId, String name, String description) {
        super(layerId, name, description);
    }

    public void displayBBox(boolean displayBBox) {
        this.displayBBox = displayBBox;
    }

    /**
     * Label rendering, the flag after the colors, is also turned off in fast mode. A viewport that
     * is not a ScreenProjection makes the cast throw.
     */
    @Override
    protected void draw(Graphics g, ViewPort vp, boolean fast) {
        // The map draws the bounding box itself in fast mode. Otherwise it follows displayBBox.
        GraticuleRenderer.paintGraticules(g, (ScreenProjection) vp, spaccing, renderMode,
                latitudeColor, longitudeColor, textColor, textOutColor, !fast, !fast && displayBBox);
    }
}
