/*
 * Lets the user draw and then edit a polyline of LatLonPoint entries on a map. While drawing, each
 * left click fixes the point that was following the mouse and appends a new loose point, which
 * mouseMoved keeps under the cursor. Clicking near the last fixed point ends drawing: the loose
 * point is dropped, bFixed is set, and the points can then be dragged. The point list, the hovered
 * and dragged points and bFixed are shared by the mouse handlers and listenerPaint. Each edit ends
 * in fireChanged, which reports CHANGING or CHANGED according to getValueIsAdjusting.
 */
package earth.map.controllers;

import earth.map.LatLonPoint;
import earth.map.ScreenProjection;
import earth.tool.ColorTools;
import earth.viewport.ViewPort;
import earth.viewport.controllers.MapController;
import earth.viewport.controllers.MapControllerListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class MapControllerMovablePoints extends MapController {

	/**
	 * Events carry an array snapshot of the current points.
	 */
	public static final String PROPERTY_LINE_PATH_CHANGING = "PROPERTY_LINE_PATH_CHANGING";
	public static final String PROPERTY_LINE_PATH_CHANGED = "PROPERTY_LINE_PATH_CHANGED";

	protected final static String INFO_START = "";
	protected final static String INFO_ADD = "";
	protected final static String INFO_DOUBLE = "";
	protected final static String INFO_FULL = " ";

	protected final static Font FONT_BIG = new Font("sansserif", Font.BOLD, 32);
	protected final static Font FONT_SMALL = new Font("sansserif", Font.BOLD, 14);
	protected final static Font FONT_PLAIN = new Font("sansserif", Font.PLAIN, 13);
	protected final static Stroke HUGE_STROKE = new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected final static Stroke LARGE_STROKE = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected final static Stroke MEDIUM_STROKE = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected final static Stroke THIN_STROKE = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected final static Color COLOR_FILL = Color.white;
	protected final static Color COLOR_DRAW = Color.black;
	protected final static Color COLOR_TEXT = Color.white;
	protected final static Color COLOR_SHADOW = ColorTools.alpha(Color.black, 100);

	/**
	 * Ordered points of the line. While drawing, the last entry is the loose point that follows
	 * the mouse.
	 */
	protected List<LatLonPoint> lstCoord;
	/**
	 * The point within 20 pixels of the cursor on a finished line, highlighted when painting, or
	 * null if there is none.
	 */
	protected LatLonPoint closestCoord;
	/**
	 * The point being dragged. It is set on the first drag near a point and cleared on release or
	 * click.
	 */
	protected LatLonPoint selectedPoint;
	/**
	 * False while points are being added, and true once stopDrawing has ended the line.
	 */
	protected boolean bFixed;

	public MapControllerMovablePoints(MapControllerListener map) {
		super(map);
		lstCoord = new ArrayList<LatLonPoint>();
		closestCoord = null;
		selectedPoint = null;
		bFixed = false;
	}

	@Override
	public void listenerPaint(Graphics g, ViewPort viewPort) {
		if (lstCoord == null || lstCoord.isEmpty() || !(viewPort instanceof ScreenProjection)) {
			return;
		}
		ScreenProjection p = (ScreenProjection) viewPort;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (lstCoord.size() > 1) {
			GeneralPath gp = new GeneralPath();
			Point2D pt;

			// draw lines
			if (lstCoord.size() > 1) {
				// One Point2D is reused as the output of each projection. Points that do not project
				// (the hidden side of the globe) are left out, and the line starts at the first one
				// that does.
				pt = new Point2D.Double();
				for (int i = 0; i < lstCoord.size(); i++) {
					if (p.forward(lstCoord.get(i), pt) == null) {
						continue;
					}
					if (gp.getCurrentPoint() == null) {
						gp.moveTo(pt.getX(), pt.getY());
					} else {
						gp.lineTo(pt.getX(), pt.getY());
					}
				}
			}

			// draw points
			Point2D lastCoord = lstCoord.get(lstCoord.size() - 1);
			for (LatLonPoint coord : lstCoord) {
				int r;
				if ((bFixed && coord == closestCoord) || (!bFixed && coord == lastCoord)) {
					g2.setColor(ColorTools.alpha(Color.red, 100));
					r = 12;
				} else {
					g2.setColor(ColorTools.alpha(Color.blue, 100));
					r = 8;
				}
				pt = p.forward(coord);
				if (pt != null) {
					g2.fillOval((int) pt.getX() - r, (int) pt.getY() - r, 2 * r, 2 * r);
				}
			}

			// The wide shadow goes first so the narrower line drawn over it stays visible. The
			// line is yellow and thicker while drawing or dragging.
			g2.setColor(COLOR_SHADOW);
			g2.setStroke(HUGE_STROKE);
			g2.draw(gp);

			if (getValueIsAdjusting()) {
				g2.setColor(Color.yellow);
				g2.setStroke(MEDIUM_STROKE);
			} else {
				g2.setColor(COLOR_FILL);
				g2.setStroke(THIN_STROKE);
			}
			g2.draw(gp);
		}
		g2.dispose();
	}

	/**
	 * Returns null when the map has no viewport or its viewport is not a ScreenProjection.
	 */
	protected ScreenProjection getViewPort() {
		ViewPort viewPort = map.getViewPort();
		if (viewPort == null) {
			return null;
		}
		if (viewPort instanceof ScreenProjection) {
			return (ScreenProjection) viewPort;
		}
		return null;
	}

	protected LatLonPoint getCoord(MouseEvent e) {
		return getViewPort().inverse(e.getPoint(), new LatLonPoint.Double());
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		// Drag edits apply only to a finished line. The point grabbed on the first drag event
		// within 20 pixels stays selected until release, so fast moves do not lose it.
		if (bFixed) {
			if (selectedPoint == null) {
				LatLonPoint closestPt = getClosestPoint(e.getPoint(), 20);
				if (closestPt != null) {
					selectedPoint = closestPt;
				}
			}

			if (selectedPoint != null) {
				LatLonPoint coord = getCoord(e);
				if (coord != null) {
					// setLocation moves the object held in lstCoord, so the line follows without
					// rebuilding the list.
					selectedPoint.setLocation(getCoord(e));
					repaint();
					fireChanged();
				}
			}
		}

		// Drags that did not grab a point go to the base controller.
		if (selectedPoint == null) {
			super.mouseDragged(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (selectedPoint == null) {
			super.mouseReleased(e);
		} else {
			// Clearing selectedPoint first makes getValueIsAdjusting false on a finished line, so
			// this fires CHANGED.
			selectedPoint = null;
			fireChanged();
			repaint();
			// Closes the move session that the press opened.
			super.mouseReleased(e);
		}
	}

	private void removeAllPoints() {
		// Acts only when there are points, so repeated clears fire no event.
		if (!lstCoord.isEmpty()) {
			lstCoord.clear();
			map.setInfo("");
			fireChanged();
			repaint();
		}
	}

	private void stopDrawing() {
		// Drops the loose point, then fixes the line so that mouse moves highlight points instead
		// of moving the last one.
		lstCoord.remove(lstCoord.size() - 1);
		map.setInfo("");
		bFixed = true;
		repaint();
		fireChanged();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		ScreenProjection p = getViewPort();
		closestCoord = null;
		selectedPoint = null;
		// The middle button removes the last placed point: the second-to-last entry while drawing,
		// keeping the loose point, or the last entry of a finished line. With one entry left, it
		// clears everything.
		if (e.getButton() == MouseEvent.BUTTON2) {
			if (lstCoord.size() > 1) {
				lstCoord.remove(lstCoord.size() - (bFixed ? 1 : 2));
				repaint();
				fireChanged();
			} else {
				removeAllPoints();
			}
		} else if (e.getButton() == MouseEvent.BUTTON3) {
			removeAllPoints();
		} else {
			// Any other button resumes drawing, even on a finished line.
			map.setInfo(INFO_FULL);
			bFixed = false;
			LatLonPoint coordUnderMouse = getCoord(e);

			if (coordUnderMouse != null) {
				if (lstCoord.isEmpty()) {
					// On the first click the point is stored twice: a clone as the first fixed
					// point, then the original as the loose point.
					lstCoord.add((LatLonPoint) coordUnderMouse.clone());
				} else if (lstCoord.size() > 1) {
					// The second-to-last entry is the last fixed point. Clicking within 20 pixels
					// of its screen position ends drawing instead of adding a point.
					Point2D pt = p.forward(lstCoord.get(lstCoord.size() - 2));
					if (pt != null && pt.distance(e.getPoint()) < 20) {
						stopDrawing();
						return;
					}
				}
				// The previous loose point stays where it is and becomes fixed, and the new
				// coordinate becomes the loose point.
				lstCoord.add(coordUnderMouse);
				fireChanged();
				repaint();
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// While drawing, each move drags the loose point and fires CHANGING. On a finished line,
		// moves only update the hover highlight.
		if (!bFixed) {
			Point2D coord = getCoord(e);
			if (coord != null && !lstCoord.isEmpty()) {
				lstCoord.get(lstCoord.size() - 1).setLocation(coord);
				fireChanged();
				repaint();
			}
		} else {
			closestCoord = getClosestPoint(e.getPoint(), 20);
			repaint();
		}
	}

	/**
	 * 
	 * @param point
	 *            current location in Frame
	 * @param maxPixel
	 *            maximum pixel to consider
	 */
	private LatLonPoint getClosestPoint(Point point, int maxPixel) {
		// Keeps the point whose projection is nearest and strictly closer than maxPixel, and skips
		// points that do not project. For example, with points at 5 and 15 pixels and maxPixel 20,
		// the 5-pixel point wins; ties keep the earlier entry.
		if (lstCoord == null) {
			return null;
		}
		double dMin = maxPixel;
		Point2D pt = new Point2D.Double();
		LatLonPoint closest = null;
		ScreenProjection p = getViewPort();
		for (LatLonPoint coord : lstCoord) {
			if (p.forward(coord, pt) != null) {
				double d = point.distance(pt);
				if (d < dMin) {
					closest = coord;
					dMin = d;
				}
			}
		}
		return closest;
	}

	protected void fireChanged() {
		onPropertyChanged(getValueIsAdjusting());
	}

	protected void onPropertyChanged(boolean isAdjusting) {
		if (isAdjusting) {
			firePropertyChange(PROPERTY_LINE_PATH_CHANGING, null, lstCoord.toArray(new LatLonPoint[lstCoord.size()]));
		} else {
			firePropertyChange(PROPERTY_LINE_PATH_CHANGED, null, lstCoord.toArray(new LatLonPoint[lstCoord.size()]));
		}
	}

	/**
	 * True while drawing or while a point is being dragged. This choice picks the event name and
	 * the yellow paint style.
	 */
	public boolean getValueIsAdjusting() {
		return !bFixed || selectedPoint != null;
	}
}
