package earth.map;

import earth.map.layers.EarthLayer;
import earth.map.layers.GraticuleLayer;
import earth.map.layers.WMSLayer;
import earth.map.renderer.EarthRenderer;
import earth.viewport.FlatMapViewPort;
import earth.viewport.ViewPort;
import earth.viewport.controllers.MapController;
import earth.viewport.controllers.MapControllerListener;
import earth.viewport.controllers.MapControllerNav;
import earth.viewport.layers.SynLayer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

public class SynMap extends PanelWithIncrementalQuality<ViewPort> implements MapControllerListener {
	// ========== MODULE CONSTANTS ==========
	public static final LatLonPoint GEOZONE_WORLD[] = {
		new LatLonPoint.Double(-80, -170),
		new LatLonPoint.Double(80, -170),
		new LatLonPoint.Double(-80,  170),
		new LatLonPoint.Double(80,  170),
		new LatLonPoint.Double(0, 0)
	};
	public static final LatLonPoint GEOZONE_FRANCE[] = {
		new LatLonPoint.Double(48.5, 5.2),
		new LatLonPoint.Double(51.6, 2.2),
		new LatLonPoint.Double(49.0, 8.3),		// Karlsruhe (Germany)
		new LatLonPoint.Double(44.26, 7.8),
		new LatLonPoint.Double(43.0, 6.4),
		new LatLonPoint.Double(42.3, 3.2), 	// Figueras
		new LatLonPoint.Double(43.3, -2.0),
	};
	public static final String LAYER_GRATICULES = "GraticulesLayer";
	public static final String LAYER_BOUNDARIES = "PoliticalBoundariesLayer";
	public static final String LAYER_CONTINENTS = "ContinentsLayer";

	// ========== EVENTS ==========
	public static final String PROPERTY_MAP_BBOX_CHANGED = "PROPERTY_MAP_BBOX_CHANGED";
	public static final String PROPERTY_PROJECTION_CHANGED = "PROPERTY_PROJECTION_CHANGED";
	public static final String PROPERTY_PROJECTION_CHANGED_ADJUSTING = "PROPERTY_PROJECTION_CHANGED_ADJUSTING";

	// ========== MEMBERS ==========
	private final List<SynLayer> userLayers =  new ArrayList<SynLayer>();
	private final GraticuleLayer layerGraticule = new GraticuleLayer(LAYER_GRATICULES, "Graticule", "Graticule Layer");
	private final EarthLayer layerBoundaries = new EarthLayer(LAYER_BOUNDARIES, "Boundaries", "Layer with Boundaries",false,true);
	private final EarthLayer layerBackEarth = new EarthLayer(LAYER_CONTINENTS, "Earth bakground", "Layer with Earth bakground", true,false);

	// current projection
	protected MapController mapController = null;
	protected MapController defaultMapController = null;
	protected ViewPort currentViewPort = new ProjectionViewPort("EPSG:4326", GEOZONE_FRANCE, 100,50);

	private transient Object viewPortPreviewMaster = null;
	private transient ViewPort memViewPort = null;

	Timer timer;

	/**
	 * 3,600,000 ms; DAY is 86,400,000 ms.
	 */
	private final long HOUR = 3600*1000;
	private final long DAY = 24*HOUR;

	private long animTime;

	// ========== CONSTRUCTORS ==========
	public SynMap(){
		// Null keeps the default France viewport.
		this(null);
	}

	public SynMap(ViewPort proj){
		if(proj != null)
			currentViewPort = proj;

		// The controller component is placed in the CENTER region of this layout.
		setLayout(new BorderLayout());

		// set size
		setPreferredSize(new Dimension(currentViewPort.getWidth(), currentViewPort.getHeight()));

		// set default controller
		setDefaultMapController();

		showCountries(true, true);
		showGraticules(true);


		// Truncates the current time to a whole UTC day, e.g. 1,000,000,000,000 ms becomes
		// 999,993,600,000 (11,574 days of 86,400,000 ms).
		long today = (System.currentTimeMillis() / DAY)*DAY;

		animTime = today;

		// advance the WMS layers by 3 hours per tick, looping over the last days
		timer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The time only moves on once every WMS layer is ready, so a slow layer holds the
				// animation on the same frame rather than skipping it.
				if(setCurrentTime(animTime)){
					animTime = animTime + HOUR*3;
					// Loops over the window from five days to one day before today, in 3-hour
					// steps: 32 steps reach exactly today - DAY, which is still shown, and the
					// next step wraps back.
					if(animTime > today - DAY)
						animTime = today - 5*DAY;
				}
			}
		});

		timer.start();
	}

	/**
	 * The animation stops when the map leaves its window and starts again when it is added back,
	 * so the timer does not keep a discarded map.
	 */
	@Override
	public void addNotify(){
		super.addNotify();
		timer.start();
	}

	@Override
	public void removeNotify(){
		timer.stop();
		super.removeNotify();
	}

	public void setSpeed(int speed){
		// Delay in milliseconds between animation ticks.
		timer.setDelay(speed);
	}

	/**
	 * Returns false at the first WMS layer that is not ready; WMS layers earlier in the list have
	 * already taken the new date by then.
	 */
	private boolean setCurrentTime(long time){
		for(SynLayer layer : userLayers){
			if(layer instanceof WMSLayer){
				if(((WMSLayer) layer).isReady()){
					((WMSLayer) layer).setDate(time);
					layer.viewPortChanged(this, currentViewPort);
				}else
					return false;
			}
		}
		return true;
	}

	public static BufferedImage iconToImage(Image icon) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			// The image is made compatible with the default screen when possible, with a plain
			// ARGB image as fallback; the icon's size must already be known.
			BufferedImage image = gc.createCompatibleImage(icon.getWidth(null), icon.getHeight(null), Transparency.TRANSLUCENT);
			if(image == null)
				image = new BufferedImage(icon.getWidth(null), icon.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics();
		g.drawImage(icon, 0, 0,null);
		g.dispose();
		return image;
	}


	// ========== USER INTERFACE METHODS ==========
	/**
	 * Shows or hides the graticule layer.
	 * @param showGraticules to specify whether the layer must be visible or not.
	 */
	public final void showGraticules(final boolean showGraticules){
		layerGraticule.setVisible(showGraticules);
	}

	/**
	 * Shows or hides the countries boundaries.
	 * @param showCountries to specify whether the layer must be visible or not.
	 */
	public final void showCountries(final boolean showCountries, boolean showBackgroundOfCountries){
		layerBoundaries.setVisible(showCountries);
		layerBackEarth.setVisible(showBackgroundOfCountries);
	}


	public void displayBBox(boolean displayBBox){
		layerGraticule.displayBBox(displayBBox);
	}

	/**
	 * Returns list of available layers.
	 * @return array of available layers
	 */
	public SynLayer[] getLayers() {
		// Returns a copy, so changes to the array do not affect the map.
		return userLayers.toArray(new SynLayer[userLayers.size()]);

	}

	/**
	 * Find an existing layer.
	 * @param layerId layer id to search
	 * @return null if not found
	 */
	public SynLayer findLayer(final String layerId){
		for (SynLayer layer : userLayers)
			if(layer.getId().equals(layerId))
				return layer;
		return null;
	}

	/**
	 * Set list of layers.
	 * @param layers new list of layer
	 */
	public void setLayers(final SynLayer[] layers){
		userLayers.clear();
		// A null array clears all layers; null entries are skipped.
		if(layers != null)
			for(SynLayer layer : layers)
				if(layer != null)
					userLayers.add(layer);
	}

	/**
	 * Remove existing layer.
	 * @param layerId layer id to remove
	 */
	public void removeLayer(final String layerId){
		removeLayer(findLayer(layerId));
	}

	/**
	 * Remove layer.
	 * @param layer layer to remove
	 */
	public void removeLayer(final SynLayer layer){
		userLayers.remove(layer);
	}

	/**
	 * Append a new layer at the beginning of the list.
	 * @param layer layer to insert
	 */
	public final void addLayer(final SynLayer layer){
		if (layer != null && !userLayers.contains(layer)) {
			// Index 0 is drawn first, so a newly added layer paints under the existing user
			// layers.
			userLayers.add(0, layer);
			layer.setVisible(true);
		}
	}

	/**
	 * A negative position puts the layer at the front; the method always returns true.
	 */
	public boolean moveLayer(SynLayer layer, int pos){
		userLayers.remove(layer);
		userLayers.add(Math.min(Math.max(0, pos), userLayers.size()), layer);
		return true;
	}

	// ========== MOUSE AND COMPONENT EVENTS ==========
	/**
	 * Allows to set a new map controller.
	 * @param ctrl the new map controller
	 */
	public void setMapController(final MapController ctrl){
		// The identity check keeps the same controller from being registered twice as a listener.
		if(mapController != ctrl){
			if(mapController != null){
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
			add(mapController, BorderLayout.CENTER);
			revalidate();
			setInfo("");
			repaint();
		}
	}

	/**
	 * Set default map controller.
	 */
	public final void setDefaultMapController() {
		// Created once and reused on later resets.
		if(defaultMapController == null)
			defaultMapController = new MapControllerNav(this, true);
		setMapController(defaultMapController);
	}
	@Override
	public ViewPort onViewPortModificationBegin(Object master) {
		// Only the first begin call of a gesture saves the state, so repeated begin calls still
		// compare against the state before the gesture.
		viewPortPreviewMaster = master;
		if(memViewPort == null)
			memViewPort = currentViewPort.clone();
		// Hands out a copy, so the controller's edits reach the map only through
		// onViewPortModification.
		return currentViewPort.clone();
	}
	boolean bFast = true;

	@Override
	public void onViewPortModification(Object master, ViewPort currentProjection) {
		// Updates from any master other than the one that last called begin are ignored.
		if(master == viewPortPreviewMaster){
			currentViewPort = currentProjection.clone();
			repaint(true);
			informLayersOfViewPortModification(currentViewPort);
			// Fired on every step of the gesture; PROPERTY_PROJECTION_CHANGED is fired only once,
			// at the end.
			firePropertyChange(PROPERTY_PROJECTION_CHANGED_ADJUSTING, null, currentViewPort); // particularity because it's adjusting
			
			repaint();
		}
	}

	@Override
	public void onViewPortModificationEnd(Object master, ViewPort currentViewPort) {
		if(master != viewPortPreviewMaster)
			return;
		// The handed viewport becomes the map's. No event is sent when it is null or equals the
		// saved state.
		if(currentViewPort != null && !currentViewPort.equals(memViewPort)){
			this.currentViewPort = currentViewPort;
			reflectProjectionChange(memViewPort, this.currentViewPort, true);
		}else
			repaint(false);
		memViewPort = null;
		viewPortPreviewMaster = null;
	}

	/**
	 * Set new geographic area.
	 * @param bbox lon lat geographic area
	 */
	public void setBBox(final double[] bbox){
		// Ignored for viewports other than FlatMapViewPort.
		if(bbox != null && currentViewPort instanceof FlatMapViewPort){
			ViewPort projectionMem = currentViewPort.clone();
			((FlatMapViewPort)currentViewPort).setBBox(bbox);
			reflectProjectionChange(projectionMem, currentViewPort, false);
		}
	}

	/**
	 * Moves the projection to the geo zone.
	 * @param geoZone geographic zone to draw
	 */
	public void moveToGeoZone(final LatLonPoint[] geoZone){
		if(geoZone != null && currentViewPort instanceof ProjectionViewPort){
			ViewPort projection = onViewPortModificationBegin(this).clone();
			((ProjectionViewPort)projection).moveToGeoZone(geoZone);
			onViewPortModificationEnd(this, projection);
			repaint();
		}
	}

	/**
	 * Change the map projection.
	 * @param epsgCode code of new projection
	 * @param geoZone geographic zone to draw
	 */
	public void setViewPort(final String epsgCode, final LatLonPoint[] geoZone){
		ViewPort newProj;
		// "3D_VIEWPORT" selects the 3D viewport; any other string is taken as an EPSG code. The
		// code must not be null.
		if(epsgCode.equals(Earth3DViewPort.VIRTUAL_EPSG_CODE))
			newProj = new Earth3DViewPort(geoZone, getWidth(), getHeight());
		else
			newProj = new ProjectionViewPort(epsgCode, geoZone, getWidth(), getHeight());
		if(newProj != null)
			setViewPort(newProj);
	}

	public void setViewPortProj4(String proj4, final LatLonPoint[] geoZone){
		setViewPort(new ProjectionViewPort(CrsBuilder.getInstance().getFromProj4(proj4), geoZone, getWidth(), getHeight()));
	}
	/**
	 * Change the map projection.
	 * @param newViewPort the map projection
	 */
	@Override
	public void setViewPort(final ViewPort newViewPort){
		// The copy keeps the previous state for the change notification after the field is
		// replaced.
		ViewPort viewPortBeforeChange = currentViewPort.clone();
		currentViewPort = newViewPort;
		reflectProjectionChange(viewPortBeforeChange, currentViewPort, false);
	}


	/**
	 * Change the map projection.
	 * @param newViewPort the map projection
	 * @param sendEvent is change is detectable by an external class
	 */
	public void setViewPort(final ViewPort newViewPort, final boolean sendEvent, boolean fast){
		ViewPort viewPortBeforeChange = currentViewPort.clone();
		currentViewPort = newViewPort;
		// A change made by the program ends an open modification: its master's later calls are
		// ignored, so they cannot undo it.
		viewPortPreviewMaster = memViewPort = null;
		if(sendEvent)
			reflectProjectionChange(viewPortBeforeChange, currentViewPort, false);
		else
			repaint(fast);
	}

	/**
	 * Returns the map projection.
	 * @return the map projection
	 */
	@Override
	public ViewPort getViewPort(){
		return currentViewPort;
	}

	/**
	 * Set map center and scale
	 * @param center new center
	 * @param scale new scale
	 */
	public void setCenterAndScale(final Point2D center, final double scale) {
		ViewPort viewPortBeforeChange = currentViewPort.clone();
		currentViewPort.setScale(scale);
		currentViewPort.setCenter(center.getX(), center.getY());
		reflectProjectionChange(viewPortBeforeChange, currentViewPort, false);
	}

	/**
	 * Translate and zoom.
	 * @param dLat translation for latitude
	 * @param dLon translation for longitude
	 * @param zoom zoom change
	 */
	public void setTranslationAndZoom(double dLat, double dLon, double zoom) {
		if(currentViewPort instanceof ProjectionViewPort){
			ViewPort viewPortBeforeChange = currentViewPort.clone();
			((ProjectionViewPort)currentViewPort).translateAndZoom(dLat, dLon, zoom);
			reflectProjectionChange(viewPortBeforeChange, currentViewPort, false);
		}
	}

	/**
	 * Inform modifying the projection.
	 * @param oldViewPort viewport before modification
	 * @param newViewPort viewport after modification
	 * @param modifiedByUser is the projection modified by the user
	 */
	private void reflectProjectionChange(ViewPort oldViewPort, ViewPort newViewPort, boolean modifiedByUser){
		if(!modifiedByUser)
			viewPortPreviewMaster = memViewPort = null;
		repaint(false);
		onViewPortChanged(oldViewPort, newViewPort);
	}

	/**
	 * Inform modifying the projection.
	 * @param viewPortBeforeChanges viewport before modification
	 * @param viewPortAfterChanges viewport after modification
	 */
	protected void onViewPortChanged(final ViewPort viewPortBeforeChanges, final ViewPort viewPortAfterChanges){
		firePropertyChange(PROPERTY_PROJECTION_CHANGED, viewPortBeforeChanges, viewPortAfterChanges);
		firePropertyChange(PROPERTY_MAP_BBOX_CHANGED, viewPortBeforeChanges.getBBox(), viewPortAfterChanges.getBBox());
	}

	@Override
	public void setInfo(String txt) {}

	public Image getImage(){
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		paintAll(g);
		g.dispose();
		return image;
	}

	@Override
	protected ViewPort getCurrentState() {
		return currentViewPort;
	}

	@Override
	protected ViewPort getCurrentStateClone() {
		return currentViewPort.clone();
	}
	
	@Override
	protected void drawFastDisplay(Graphics g, ViewPort p) {
		drawLayers(g, p, true);
	}
	@Override
	protected void drawHighQualityDisplay(Graphics g, ViewPort p) {
		// The high quality pass draws on a copy of the viewport, so changes made to it while
		// drawing do not reach the passed state.
		drawLayers(g, p.clone(), false);
	}

	private void drawLayers(Graphics g, ViewPort vp, boolean fast) {
		// Works on a copy, so the hint set below does not reach the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();

		// Drawing order sets stacking: background, user layers, boundaries, then graticule on top.
		layerBackEarth.drawIfVisible(g2, vp, fast);
		
		for (SynLayer layer : userLayers) 
			layer.drawIfVisible(g2, vp, fast);
		
		layerBoundaries.drawIfVisible(g2, vp, fast);

		layerGraticule.drawIfVisible(g2, vp, fast);

		// Set after the layers, so only the bounding box below is antialiased.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if(fast)
			EarthRenderer.getInstance().drawBBox(g2, ((ScreenProjection)vp).getBBoxLongLat(), getWidth(), getHeight());
		g2.dispose();
	}
	
	@Override
	public void setCursor(Cursor defaultCursor) {
		
	}

	private void informLayersOfViewPortModification(ViewPort vp){
		for(SynLayer layer : userLayers){
			layer.viewPortChanged(this, vp);
		}
	}

	public void setWMSUrl(String url) {
		for(SynLayer layer : userLayers){
			// Only the first WMS layer takes the new URL. When there is none, a new one is added
			// at the front at half opacity.
			if(layer instanceof WMSLayer){
				((WMSLayer)layer).changeBaseUrl(url);
				layer.viewPortChanged(this, currentViewPort);
				onLayerChanged();
				return;
			}
		}

		SynLayer layer = new WMSLayer(url);
		layer.setOpacity(0.5);
		layer.viewPortChanged(this, currentViewPort);
		addLayer(layer);
		
		onLayerChanged();

	}

	public void onLayerChanged(){
		markAsDirty();
		repaint(false);
	}


}
