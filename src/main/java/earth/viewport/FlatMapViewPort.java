/*
 * Adds conversions between map bounding boxes, screen rectangles and screen points to the view
 * port contract, plus an affine transform for drawing map coordinates.
 */
package earth.viewport;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface FlatMapViewPort extends ViewPort {
   public AffineTransform getAffineTransformation();
   public void setBBox(double[] bbox);
   public Rectangle2D bboxToScreenCoord(double[] bbox);
   public double[] screenCoordToBBox(Rectangle2D r);
   public Point2D screenCoordToMapCoord(double x, double y);
}
