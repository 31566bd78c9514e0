/*
 * Measures a polyline drawn on the globe. On top of the inherited point editing, it draws
 * great-circle segments, a length label per segment, distance rings around the previous point and
 * an on-screen total. Lengths are the sum of spherical distances between consecutive points of the
 * shared lstCoord list, converted from radians to meters through Length.METER. Each change
 * reported by the inherited controller is published as the total length in meters instead of the
 * point array.
 */
package earth.map.controllers;

import earth.map.LatLonPoint;
import earth.map.ScreenProjection;
import earth.tool.ColorTools;
import earth.tool.EarthGeometry;
import earth.tool.Length;
import earth.viewport.ViewPort;
import earth.viewport.controllers.MapControllerListener;

import fr.meteo.synopsis.client.geometry.geometry2d.Vec2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.osgeo.proj4j.InvalidValueException;

public class MapControllerDimension extends MapControllerMovablePoints {

	/**
	 * Both events carry the total length in meters. CHANGING is fired while a point is being
	 * placed or dragged, and CHANGED once the edit settles.
	 */
	public static final String PROPERTY_TOTAL_LENGTH_CHANGING = "PROPERTY_TOTAL_LENGTH_CHANGING";
	public static final String PROPERTY_TOTAL_LENGTH_CHANGED = "PROPERTY_TOTAL_LENGTH_CHANGED";

	public MapControllerDimension(MapControllerListener map) {
		super(map);
	}

	/**
	 * Sums the great-circle distances of consecutive pairs, so a path A-B-C gives d(A,B)+d(B,C).
	 * With fewer than two points the total is 0.
	 */
	private double getDistanceRad() {
		if (lstCoord.size() < 2) {
			return 0;
		}
		LatLonPoint coord0 = lstCoord.get(0);
		double distanceRad = 0;
		for (int i = 1; i < lstCoord.size(); i++) {
			LatLonPoint coord1 = lstCoord.get(i);
			distanceRad += EarthGeometry.sphericalDistance(coord0, coord1);
			coord0 = coord1;
		}
		return distanceRad;
	}

	/**
	 * The list must alternate x and y arrays (x0, y0, x1, y1, ...). Each pair becomes an open
	 * sub-path appended without joining the previous one. A null or empty list gives null.
	 */
	protected GeneralPath createShapeFromMultiList(List<double[]> coordLists) {
		if (coordLists == null) {
			return null;
		}
		GeneralPath shape = null;
		GeneralPath shapeTmp;
		int count = coordLists.size();
		for (int i = 0; i < count; i += 2) {
			shapeTmp = createShape(coordLists.get(i), coordLists.get(i + 1), false);
			if (shape == null) {
				shape = shapeTmp;
			} else {
				shape.append(shapeTmp, false);
			}
		}
		return shape;
	}

	/**
	 * Returns null when the projection rejects the coordinates, and callers skip null results.
	 */
	protected Shape getGreatCircleLine(ScreenProjection proj, LatLonPoint coord1, LatLonPoint coord2) {
		try {
			return proj.forwardGreatVertices(coord1, coord2);
		} catch (InvalidValueException e) {
			return null;
		}
	}

	/**
	 * Create a polygon representing a circle (or arc) on the Earth.<br>
	 */
	protected Shape getEarthCircle(ScreenProjection proj, LatLonPoint c, double radius) {
		// Uses the same null-on-rejection contract as getGreatCircleLine. listenerPaint passes
		// radii in radians from sphericalDistance.
		try {
			return proj.forwardEarthCircle(c, radius);
		} catch (InvalidValueException e) {
			return null;
		}
	}

	/**
	 * Returns true only for a Color whose alpha byte is zero. For example, new Color(255, 0, 0, 0)
	 * has RGB 0x00ff0000 and counts as clear, while any paint that is not a Color gives false.
	 */
	public final static boolean isClear(Paint paint) {
		if (paint instanceof Color) {
			return (((Color) paint).getRGB() & 0xff000000) == 0;
		} else {
			return false;
		}
	}

	/**
	 * Create a general path
	 *
	 * @param xpoints
	 *            coordinate X in a list of double
	 * @param ypoints
	 *            coordinate Y in a list of double
	 * @param isPolygon
	 *            define if it is a closed polygon
	 * @return the general path if created else <code>null</code>
	 */
	public static GeneralPath createShape(final double[] xpoints, final double[] ypoints, final boolean isPolygon) {
		// Uses the whole x array, so ypoints must be at least as long as xpoints.
		return createShape(xpoints, ypoints, 0, xpoints.length, isPolygon);
	}

	/**
	 * Create a general path
	 *
	 * @param xpoints
	 *            coordinate X in a list of double
	 * @param ypoints
	 *            coordinate Y in a list of double
	 * @param startIndex
	 *            start index
	 * @param length
	 *            end index
	 * @param isPolygon
	 *            define if it is a closed polygon
	 * @return the general path if created else <code>null</code>
	 */
	public static GeneralPath createShape(final double[] xpoints, final double[] ypoints, int startIndex, int length, final boolean isPolygon) {
		// length works as an exclusive end index. A startIndex below 0 is raised to 0, and length
		// is capped at xpoints.length, so (2, 5) on five-element arrays links points 2, 3 and 4.
		// When length does not exceed startIndex the path is empty rather than null; null comes
		// only from a null array.
		if (xpoints != null && ypoints != null) {

			if (startIndex < 0) {
				startIndex = 0;
			}
			if (length > xpoints.length) {
				length = xpoints.length;
			}

			GeneralPath path = new GeneralPath(Path2D.WIND_EVEN_ODD, length);
			if (length > startIndex) {
				path.moveTo(xpoints[startIndex], ypoints[startIndex]);
				for (int j = startIndex + 1; j < length; j++) {
					path.lineTo(xpoints[j], ypoints[j]);
				}
				if (isPolygon) {
					path.closePath();
				}
			}
			return path;
		}
		return null;
	}

	@Override
	public void listenerPaint(Graphics g, ViewPort viewPort) {
		if (!(viewPort instanceof ScreenProjection)) {
			return;
		}
		ScreenProjection vp = (ScreenProjection) viewPort;

		double distanceRad = getDistanceRad();
		double distLastRad = 0;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (lstCoord.size() > 1) {
			GeneralPath gp = new GeneralPath();

			// draw great circle
			for (int i = 1; i < lstCoord.size(); i++) {
				// Segments whose arc cannot be projected are left out. The rest are gathered into
				// one path so the outline strokes below draw them together.
				Shape path = getGreatCircleLine(getViewPort(), lstCoord.get(i - 1), lstCoord.get(i));
				if (path != null) {
					gp.append(path, false);
				}
			}

			// draw points
			Point2D lastCoord = lstCoord.get(lstCoord.size() - 1);
			for (LatLonPoint coord : lstCoord) {
				int r;
				// The larger red marker goes to the hovered point once the line is finished, or to
				// the loose last point while it is still being drawn.
				if ((bFixed && coord == closestCoord) || (!bFixed && coord == lastCoord)) {
					g2.setColor(ColorTools.alpha(Color.red, 50));
					r = 12;
				} else {
					g2.setColor(ColorTools.alpha(Color.blue, 50));
					r = 8;
				}
				Point2D pt = vp.forward(coord);
				if (pt != null) {
					g2.fillOval((int) pt.getX() - r, (int) pt.getY() - r, 2 * r, 2 * r);
				}
			}

			// draw circles around the previous point showing the length of the last segment
			distLastRad = EarthGeometry.sphericalDistance(lstCoord.get(lstCoord.size() - 2), lstCoord.get(lstCoord.size() - 1));
			if (distLastRad > 0) {
				g2.setColor(new Color(0, 128, 0, 80));
				for (int i = 1; i < 4; i++) {
					g2.setStroke(i % 2 != 0 ? THIN_STROKE : MEDIUM_STROKE);
					Shape circle = getEarthCircle(vp, lstCoord.get(lstCoord.size() - 2), i * (distLastRad / 4));
					if (circle != null) {
						g2.draw(circle);
					}
				}

				g2.setStroke(HUGE_STROKE);
				g2.setColor(ColorTools.alpha(Color.green, 100));
				Shape circle = getEarthCircle(vp, lstCoord.get(lstCoord.size() - 2), distLastRad);
				if (circle != null) {
					g2.draw(circle);
				}
			}

			// draw polyline
			g2.setColor(COLOR_DRAW);
			g2.setStroke(LARGE_STROKE);
			g2.draw(gp);
			g2.setColor(COLOR_FILL);
			g2.setStroke(MEDIUM_STROKE);
			g2.draw(gp);
		}

		// Every segment gets a label. The last one, which follows the mouse while drawing, is
		// green in the smaller font to match the last-distance figure.
		for (int i = 1; i < lstCoord.size(); i++) {
			if (i < lstCoord.size() - 1) {
				drawDistance(g2, vp, lstCoord.get(i - 1), lstCoord.get(i), Color.white, FONT_PLAIN);
			} else {
				drawDistance(g2, vp, lstCoord.get(i - 1), lstCoord.get(i), Color.green, FONT_SMALL);
			}
		}

		String text;
		int w;
		int h;

		// draw global distance
		text = distanceToString(Length.METER.fromRadians(distanceRad));
		g2.setFont(FONT_BIG);
		w = g2.getFontMetrics().stringWidth(text);
		h = g2.getFontMetrics().getHeight();
		g2.setColor(COLOR_SHADOW);
		g2.fillRoundRect(10, 15, w + 20, h + 15 + 5, 10, 10);
		g2.setColor(COLOR_TEXT);
		g2.drawString(text, 20, 28 + h / 2);

		// draw last distance
		g2.setFont(FONT_SMALL);
		text = distanceToString(Length.METER.fromRadians(distLastRad));
		int w2 = g2.getFontMetrics().stringWidth(text);
		g2.setColor(Color.green);
		// Shifting by w - w2 right-aligns this figure so it ends where the total text ends.
		g2.drawString(text, 20 + w - w2, 28 + h);

		g2.dispose();
	}

	/**
	 * Picks the unit by magnitude and truncates to one decimal. For example, 0.005 gives 5.0mm,
	 * 0.5 gives 50.0cm, 56.78 gives 56.7m, 1234 gives 1.2 km and 25000 gives 25km.
	 */
	private String distanceToString(double distMeter) {
		return "" + (distMeter < 0.01 ? (Math.floor(distMeter * 10000) / 10) + "mm" : distMeter < 1 ? (Math.floor(distMeter * 1000) / 10) + "cm"
				: distMeter < 100 ? (Math.floor(distMeter * 10) / 10) + "m" : distMeter < 10000 ? (Math.floor(distMeter / 100) / 10) + " km" : (int) Math
						.floor(distMeter / 1000) + "km");
	}

	private void drawDistance(Graphics2D g2, ScreenProjection p, LatLonPoint pt1, LatLonPoint pt2, Color c, Font font) {
		// A second point at 51% of the way gives the on-screen direction of the arc at its middle.
		// If either point does not project, no label is drawn.
		Point2D ptc = p.forward(EarthGeometry.greatCircleInterpolation(pt1, pt2, 0.5));
		Point2D ptt = p.forward(EarthGeometry.greatCircleInterpolation(pt1, pt2, 0.51));
		if (ptc != null && ptt != null) {
			Vec2 vn = new Vec2(ptc, ptt, true).getOrtho(); // vn is normalized!
			g2.setFont(font);

			// compute angle
			double angle = -vn.getRefAngle() + Math.PI / 2; // 90degree offset
			// required
			if (angle > Math.PI / 2) {
				angle -= Math.PI;
			}

			g2.rotate(angle, (int) ptc.getX(), (int) ptc.getY());
			String distance = distanceToString(Length.METER.fromRadians(EarthGeometry.sphericalDistance(pt1, pt2)));
			drawTxt(g2, distance, ptc, c);
			// Rotating back about the same center restores g2, because one Graphics2D is reused
			// for every label.
			g2.rotate(-angle, (int) ptc.getX(), (int) ptc.getY());
		}
	}

	protected void drawTxt(Graphics g2, String txt, Point2D pt, Color c) {
		drawTxt(g2, txt, pt, c, true);
	}

	/**
	 * Centers the text horizontally on pt. With up, the baseline sits 8 pixels above pt; otherwise
	 * it sits one text height below. A translucent rounded box padded 6 pixels on each side is
	 * drawn behind the text.
	 */
	protected void drawTxt(Graphics g2, String txt, Point2D pt, Color c, boolean up) {
		Rectangle2D strBounds = g2.getFontMetrics().getStringBounds(txt, g2);
		int strWidth = (int) strBounds.getWidth();
		int strHeight = (int) strBounds.getHeight();
		int x = (int) (pt.getX() - strWidth / 2);
		int y = (int) (pt.getY() + (up ? -8 : strHeight));
		g2.setColor(COLOR_SHADOW);
		g2.fillRoundRect(x - 6, y - strHeight, strWidth + 12, strHeight + 5, 8, 8);
		g2.setColor(c);
		g2.drawString(txt, x, y);
	}

	@Override
	protected void onPropertyChanged(boolean isAdjusting) {
		double distance = Length.METER.fromRadians(getDistanceRad());
		if (isAdjusting) {
			firePropertyChange(PROPERTY_TOTAL_LENGTH_CHANGING, null, distance);
		} else {
			firePropertyChange(PROPERTY_TOTAL_LENGTH_CHANGED, null, distance);
		}
	}

}
