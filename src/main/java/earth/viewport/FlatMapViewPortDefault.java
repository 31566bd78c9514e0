/*
 * Maps between screen pixels and flat map coordinates with the center, scale and screen-size model
 * of the y-up variant, except that map y grows downward like screen y, so no axis is negated
 * anywhere. Conversions, bbox, affine transform, pan and zoom share the same mutable fields.
 * setParams fits a bounding box by resetting the scale limits and passing the derived center and
 * scale through setParms, which clamps them.
 */
package earth.viewport;

import fr.meteo.synopsis.client.geometry.geometry2d.Geometry;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FlatMapViewPortDefault implements FlatMapViewPort {

	protected static final transient int MIN_WIDTH = 10;
	protected static final transient int MIN_HEIGHT = 10;

	/**
	 * Map units per screen pixel; a larger value shows more of the map.
	 */
	protected double pixelToMapUnit;
	protected double centerX;
	protected double centerY;
	protected int width;
	protected int height;
	protected double minscale;
	protected double maxscale;

	/**
	 * Starts at 640x480 with one map unit per pixel and a lower scale bound just above zero.
	 */
	protected FlatMapViewPortDefault() {
		pixelToMapUnit = 1;
		width = 640;
		height = 480;
		minscale = Double.MIN_VALUE;
		maxscale = Double.MAX_VALUE;
	}

	public FlatMapViewPortDefault(Point2D centerMap, double scale, int wScreen, int hScreen) {
		this();
		setParms(centerMap, scale, wScreen, hScreen);
	}

	public void setScale(double scale) {
		// Clamping takes the min last, so maxscale wins when the bounds cross.
		this.pixelToMapUnit = Math.min(Math.max(minscale, scale), maxscale);
	}

	public void setMinScale(double minScale) {
		this.minscale = minScale;
		// Tightening a bound also pulls the current scale inside it.
		if (this.pixelToMapUnit < this.minscale)
			this.pixelToMapUnit = this.minscale;
	}

	public void setMaxScale(double maxScale) {
		this.maxscale = maxScale;
		if (this.pixelToMapUnit > this.maxscale)
			this.pixelToMapUnit = this.maxscale;
	}

	public double getScale() {
		return pixelToMapUnit;
	}

	public void setCenter(Point2D mapPt) {
		setCenter(mapPt.getX(), mapPt.getY());
	}

	public void setCenter(double mapX, double mapY) {
		centerX = mapX;
		centerY = mapY;
	}

	public Point2D getCenter() {
		return getCenter(new Point2D.Double());
	}

	public Point2D getCenter(Point2D centerMapResult) {
		centerMapResult.setLocation(centerX, centerY);
		return centerMapResult;
	}

	public void setScreenDimension(int wScreen, int hScreen) {
		this.width = wScreen;
		if (this.width < MIN_WIDTH)
			this.width = MIN_WIDTH;
		this.height = hScreen;
		if (this.height < MIN_HEIGHT)
			this.height = MIN_HEIGHT;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point2D screenCoordToMapCoord(double xScreen, double yScreen) {
		return screenCoordToMapCoord(xScreen, yScreen, new Point2D.Double());
	}

	public Point2D screenCoordToMapCoord(double xScreen, double yScreen,	Point2D mapResult) {
		// the screen center maps to (centerX, centerY); the map y axis points down like the screen's
		mapResult.setLocation(
				centerX + pixelToMapUnit * (xScreen - width / 2.0),
				centerY + pixelToMapUnit * (yScreen - height / 2.0));
		return mapResult;
	}
	
	public Point2D mapCoordtoScreenCoord(double xMap, double yMap, Point2D screenResult) {
		// (centerX, centerY) maps to the screen center
		screenResult.setLocation(
				(xMap - centerX) / pixelToMapUnit + width / 2.0,
				(yMap - centerY) / pixelToMapUnit + height / 2.0);
		return screenResult;
	}
	
	/**
	 * Both map corners follow the screen corners directly because y is not flipped. Example:
	 * center (100,50), scale 0.5, screen 640x480: the full screen gives {-60,-70,260,170}.
	 */
	public double[] screenCoordToBBox(Rectangle2D rScreen) {
		Rectangle2D r = new Rectangle2D.Double(
				centerX + pixelToMapUnit * (rScreen.getX() - width/2.0), 
				centerY + pixelToMapUnit * (rScreen.getY() - height/2.0),
				rScreen.getWidth()*pixelToMapUnit, 
				rScreen.getHeight()*pixelToMapUnit);
		return new double[] {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()};
	}

	/**
	 * The top screen edge comes from min y, the inverse of screenCoordToBBox.
	 */
	public Rectangle2D bboxToScreenCoord(double[] bbox) {
		return new Rectangle2D.Double(
				(bbox[ID_MIN_X] - centerX) / pixelToMapUnit + width/2.0, 
				(bbox[ID_MIN_Y] - centerY) / pixelToMapUnit + height/2.0,
				(bbox[ID_MAX_X] - bbox[ID_MIN_X]) / pixelToMapUnit,
				(bbox[ID_MAX_Y] - bbox[ID_MIN_Y]) / pixelToMapUnit);
  }
	
	public double[] getBBox() {
		return screenCoordToBBox(new Rectangle2D.Double(0, 0, width, height));
	}

	/**
	 * Both coordinates move opposite to the drag, because both axes point the same way on map and
	 * screen.
	 */
	public void moveCenter(double dxScreen, double dyScreen) {
		centerX -= dxScreen * pixelToMapUnit; 
		centerY -= dyScreen * pixelToMapUnit;
	}

	/**
	 * The scale change precedes the center shift, which is computed with the new scale, so the map
	 * point under ptScreen stays fixed unless the scale got clamped; width / 2 and height / 2 here
	 * are integer divisions.
	 */
	public void zoom(double z, Point2D ptScreen) {
		setScale(pixelToMapUnit / z);
		moveCenter(
				(ptScreen.getX() - width / 2) * (1 - z),
				(ptScreen.getY() - height / 2) * (1 - z));
	}

  /**
   * Points are scaled by 1/scale and then translated, giving ((x - centerX)/scale + width/2, (y -
   * centerY)/scale + height/2) with integer halves of the size.
   */
  public AffineTransform getAffineTransformation() {
	  AffineTransform af = new AffineTransform();
	  af.translate(width / 2 - centerX / pixelToMapUnit, height / 2 - centerY	/ pixelToMapUnit);
	  af.scale(1 / pixelToMapUnit, 1 / pixelToMapUnit);
	  return af;
	}

  /**
   * Fits the bbox into the current screen size without aspect handling.
   */
  public void setBBox(double[] bbox) {
  	setBBox(bbox, width, height, false);
  }
  
	public void setBBox(double[] bbox, int wScreenMax, int hScreenMax, boolean keepBBoxAspectRatio) {
		setParams(bbox[ID_MIN_X], bbox[ID_MIN_Y], bbox[ID_MAX_X], bbox[ID_MAX_Y], wScreenMax, hScreenMax, keepBBoxAspectRatio);
	}

	protected final void setParms(Point2D mapCenter, double scale, int wScreen, int hScreen) {
		this.centerX = mapCenter.getX();
		this.centerY = mapCenter.getY();
		this.pixelToMapUnit = scale;
		this.width = wScreen;
		if (this.width < MIN_WIDTH)
			this.width = MIN_WIDTH;
		this.height = hScreen;
		if (this.height < MIN_HEIGHT)
			this.height = MIN_HEIGHT;

		if (pixelToMapUnit < minscale)
			pixelToMapUnit = minscale;
		else if (pixelToMapUnit > maxscale)
			pixelToMapUnit = maxscale;
	}

	public void setParams(double minx, double miny, double maxx, double maxy, int wScreenMax, int hScreenMax,
			boolean keepBBoxAspectRatio) {
		Point2D c = new Point2D.Double((minx + maxx) / 2.0, (miny + maxy) / 2.0);
		// A floor of one map unit keeps a zero extent from producing a zero scale.
		double wProj = Math.max(1, maxx - minx);
		double hProj = Math.max(1, maxy - miny);
		int w, h;
		if (keepBBoxAspectRatio) {
			// The extents are truncated to int for Geometry.scaleRect, and its returned size
			// replaces the screen size.
			Dimension newMapSize = Geometry.scaleRect(wScreenMax, hScreenMax, (int) wProj, (int) hProj);
			w = newMapSize.width;
			h = newMapSize.height;
		}
		else {
			w = wScreenMax;
			h = hScreenMax;
		}
		double sw = wProj / w;
		double sh = hProj / h;
		// Taking the larger ratio fits both axes. Example: bbox 0..400 by 0..400 on 800x200 gives
		// scale 2, so x shows -600..1000.
		double s = Math.max(sw, sh);
		// Replaces any limits set before, so fitted boxes are not bound by earlier setMinScale or
		// setMaxScale calls.
		minscale = 1e-11;
		maxscale = Double.MAX_VALUE;

		setParms(c, s, w, h);
	}

	@Override
	public String toString() {
		return " center("+centerX+":"+centerY+") scale=" + pixelToMapUnit + " maxscale=" + maxscale + 
				" minscale=" + minscale + " width=" + width + " height="+ height + "]";
	}

	@Override
	public FlatMapViewPortDefault clone() {
		try {
			// A field-by-field copy of primitives, independent of the original.
			return (FlatMapViewPortDefault) super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError();
		}
	}

	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass())
			return false;
		FlatMapViewPortDefault fmvp = (FlatMapViewPortDefault) o;
		// Exact equality on all seven fields; MoveZoomPanel uses it to decide whether an
		// interaction changed the view.
		return ((fmvp.centerX == centerX) && (fmvp.centerY == centerY) && (fmvp.pixelToMapUnit == pixelToMapUnit)
				&& (fmvp.width == width) && (fmvp.maxscale == maxscale) && (fmvp.minscale == minscale) && (fmvp.height == height));
	}
}
