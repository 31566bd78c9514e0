/*
 * Holds a flat map view port, installs a map controller as both listener and child component, and
 * paints through the view port's affine transform, which subclasses receive in
 * paintComponentUsingTransformation. Programmatic changes copy the old view port where they can,
 * then fire a bbox property event and repaint. Controllers drive interactive changes through the
 * Begin, Modification and End callbacks: Begin saves a copy once, each modification swaps in a
 * clone and fires a scale event, and End commits and fires the bbox event only if the final view
 * port differs from the saved copy.
 */
package earth.viewport;

import earth.map.ProjectionViewPort;
import earth.viewport.controllers.MapController;
import earth.viewport.controllers.MapControllerListener;
import earth.viewport.controllers.MapControllerNav;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public abstract class MoveZoomPanel extends JPanel implements MapControllerListener {

	private static final String PROPERTY_ADJUSTING_ZOOM = "adjustingZoom";
	private static final String PROPERTY_MAP_BBOX_CHANGED = "PROPERTY_MAP_BBOX_CHANGED";
	/**
	 * Snapshot taken at the start of an interaction; null when none is in progress.
	 */
	private transient FlatMapViewPort memViewPort = null;
	/**
	 * Used unless a ProjectionViewPort is passed in; its size becomes the panel's preferred size.
	 */
	protected FlatMapViewPort viewPort = new FlatMapViewPortDefault(new Point2D.Double(0, 0), 1, 320, 200);
	protected boolean isMoving = false;
	protected MapController mapController = null;
	protected MapController simpleMapController = null;
	protected Object viewPortPreviewMaster = null;
	
	public MoveZoomPanel() {
		this(null);
	}

	public MoveZoomPanel(ProjectionViewPort proj) {
		super(new BorderLayout());
		if (proj != null)
			viewPort = proj;
		setPreferredSize(new Dimension(viewPort.getWidth(), viewPort.getHeight()));
		setDefaultMapController();
	}
	
	@Override 
	public boolean isOptimizedDrawingEnabled() {
		// Returning false tells Swing that children may overlap, so the controller child and the
		// map are repainted together.
		return false; //see in docs about paint in AWT 
	}
	
	/**
	 * Listeners are removed from the old controller before the new one is registered, so events
	 * never reach both; index 0 puts the controller in front of other children.
	 */
	public void setMapController(MapController ctrl) {
		if (mapController != ctrl) {
			if (mapController != null) {
				removeMouseListener(mapController);
				removeMouseWheelListener(mapController);
				removeMouseMotionListener(mapController);
				removeComponentListener(mapController);
				removeKeyListener(mapController);
				remove(mapController);
			}
			mapController = ctrl;
			addComponentListener(mapController);
			addMouseWheelListener(mapController);
			addMouseMotionListener(mapController);
			addMouseListener(mapController);
			addKeyListener(mapController);
			add(mapController, 0);
			revalidate();
			setInfo("");
			repaint();
		}
	}
	
	public void setDefaultMapController() {
		// One MapControllerNav is created lazily and reused on later calls.
		if (simpleMapController == null) 
			simpleMapController = new MapControllerNav(this, true);
		setMapController(simpleMapController);
	}

	public double getScale() {
		return viewPort.getScale();
	}

	public ViewPort getViewPort() {
		return viewPort;
	}

	public void setViewPort(ViewPort viewPort) {
		// The old view port is cloned before it is replaced, so the event's old bbox is taken from
		// its own copy.
		ViewPort projectionMem = this.viewPort.clone();
		this.viewPort = (FlatMapViewPort) viewPort;
		reflectProjectionChange(projectionMem, this.viewPort);
	}

	public void setCenterAndScale(Point2D center, double scale) {
		ViewPort projectionMem = viewPort.clone();
		// Mutates the live view port, hence the clone beforehand; setScale applies the view port's
		// clamping.
		viewPort.setScale(scale);
		viewPort.setCenter(center.getX(), center.getY());
    reflectProjectionChange(projectionMem, viewPort);
	}

	public void setTranslationAndZoom(double lat, double lng, double zoom) {
		Point2D c = viewPort.getCenter();
		viewPort.setScale(viewPort.getScale()/zoom);
		// lng shifts x and lat shifts y in map units; no copy is taken, so the event's old value
		// is null.
		viewPort.setCenter(c.getX()+lng, c.getY()+lat);
    reflectProjectionChange(null, viewPort);
	}

	public Image getImage() {
		// BufferedImage rejects a zero width or height, so this throws when the panel has zero
		// size.
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		paintAll(g);
		g.dispose();
		return img;
	}

	private void reflectProjectionChange(ViewPort projOld, ViewPort projNew) {
		onProjectionChanged(projOld, projNew, false);
		repaint();
	}

  protected void onProjectionChanged(ViewPort oldProj, ViewPort newProj, boolean valueIsAdjusting) {
    firePropertyChange(PROPERTY_MAP_BBOX_CHANGED, oldProj == null ? null : oldProj.getBBox(), newProj.getBBox());
  }
	
	
	public ViewPort onViewPortModificationBegin(Object master) {
		// Only the first Begin of an interaction saves a snapshot; the live view port itself is
		// handed to the controller.
		if (memViewPort == null) 
			memViewPort = (FlatMapViewPort) viewPort.clone();
		isMoving = true;
		return viewPort;
	}
	
	public void onViewPortModification(Object master, ViewPort currentProjection) {
		// Stored as a clone, so later changes the controller makes to its own instance show only
		// after the next call.
		viewPort = (FlatMapViewPort) currentProjection.clone();
		firePropertyChange(PROPERTY_ADJUSTING_ZOOM, null, viewPort.getScale());
		repaint();
	}

	public void onViewPortModificationEnd(Object master, ViewPort currentViewPort) {
		isMoving = false;
		// With a null or unchanged view port, no bbox event fires and the copy stored by the last
		// modification stays.
		if (currentViewPort != null && !currentViewPort.equals(memViewPort)) {
			viewPort = (FlatMapViewPort)currentViewPort;
			reflectProjectionChange(memViewPort, viewPort);
    }
		// Clearing the snapshot lets the next Begin take a fresh one.
		memViewPort = null;
		viewPortPreviewMaster = null;
		repaint();
	}
	
	public void setInfo(String txt) {	}
	
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The transform is rebuilt from the current view port on every paint.
    paintComponentUsingTransformation((Graphics2D) g, viewPort.getAffineTransformation());
  }

  protected abstract void paintComponentUsingTransformation(Graphics2D g, AffineTransform transform);
}
