/*
 * Declares the view port contract shared by the flat map classes: screen size, scale, map center,
 * pan, zoom about a screen point, cloning and a four-value bounding box.
 */
package earth.viewport;

import java.awt.geom.Point2D;

public interface ViewPort extends Cloneable {
	
	/**
	 * Positions within getBBox arrays.
	 */
	public int ID_MIN_X = 0;
  public int ID_MIN_Y = 1;
  public int ID_MAX_X = 2;
  public int ID_MAX_Y = 3;
	 
	public int getWidth();
	 
	public int getHeight();
	 
	public double getScale();
	 
	public Point2D getCenter();
	 
	public void setScale(double scale);
	 
	public void setCenter(double mapX, double mapY);
	 
	public void setScreenDimension(int wScreen, int hScreen);
	 
	public void zoom(double z, Point2D ptScreen);
	 
	public void moveCenter(double dxScreen, double dyScreen);
	 
	public double[] getBBox();

	public ViewPort clone();
	public boolean equals(Object o);
}
