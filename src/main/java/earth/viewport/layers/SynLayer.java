/*
 * Base of map layers: holds an id, display name, description text, visibility, a z-level for
 * ordering and an opacity kept together with a matching AlphaComposite. Subclasses implement draw,
 * and drawIfVisible calls it only while the layer is visible.
 */
package earth.viewport.layers;

import earth.map.SynMap;
import earth.viewport.ViewPort;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;

public abstract class SynLayer implements Comparable<SynLayer> {

    protected boolean isLayerVisible;
    protected float opacity;
    protected double mzLevel;
    protected String mLayerId;
    protected String mName;
    protected String mAbstract;
    /**
     * Rebuilt by every setOpacity call, so it always matches opacity.
     */
    protected Composite composite;

    public SynLayer(String layerId, String name, String description) {
        // Defaults are full opacity, visible and z-level 0.
        this(layerId, name, description, 1.0, true, 0.0);
    }

    public SynLayer(String layerId, String name, String description, double opacity, boolean visible, double zlevel) {
        mName = name;
        mAbstract = description;
        update(layerId, opacity, visible, zlevel);
    }

    public void drawIfVisible(Graphics g, ViewPort p, boolean fast) {
        if (isLayerVisible) {
            draw(g, p, fast);
        }
    }

    /**
     *
     * @param g graphics to draw into
     * @param vp viewport giving the projection
     * @param fast Doit utiliser une methode de rendu en temps reel.
     */
    protected abstract void draw(Graphics g, ViewPort vp, boolean fast);

    /**
     * Declared final, so the constructor's call cannot run a subclass override of update.
     */
    public final void update(String layerId, double opacity, boolean visible, double zlevel) {
        isLayerVisible = visible;
        mLayerId = layerId;
        mzLevel = zlevel;
        setOpacity(opacity);
    }

    public void setVisible(boolean visible) {
        isLayerVisible = visible;
    }

    /**
     * Opacity 0.5 gives a SRC_ATOP composite with alpha 0.5; values outside 0..1 make
     * AlphaComposite.getInstance throw IllegalArgumentException.
     */
    public void setOpacity(double opacity) {
        this.opacity = (float) opacity;
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, this.opacity);
    }

    public String getId() {
        return mLayerId;
    }

    public double getOpacity() {
        return opacity;
    }

    public boolean isLayerVisible() {
        return isLayerVisible;
    }

    public double getZLevel() {
        return mzLevel;
    }

    public String getHumanName() {
        return mName;
    }

    public String getTitle() {
        return getHumanName();
    }

    public String getAbstractText() {
        return mAbstract;
    }

    @Override
    public int compareTo(SynLayer o) {
        // Sorting yields ascending z-level, and equal levels compare as 0.
        return Double.compare(mzLevel, o.mzLevel);
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void viewPortChanged(SynMap map, ViewPort vp) {
    }
}
