/*
 * Draws a latitude/longitude grid over a projected map view into a copy of the given Graphics. The
 * full overload picks a grid step and projects each meridian and parallel in the visible lat/lon
 * bounds into screen shapes. It then draws a rotated label wherever a shape crosses a rectangle
 * inset from the view edges, cutting each label's box out of the clip so the lines drawn
 * afterwards skip the text. Meridian 0 and the equator are red, ±180 is blue, and tropics and
 * polar circles are dashed; a globe viewport also gets a black outline circle.
 */
package earth.map.renderer;

import earth.map.Earth3DViewPort;
import earth.map.ScreenProjection;
import earth.tool.CoordinateFormater;

import fr.meteo.synopsis.client.geometry.geometry2d.Geometry;
import fr.meteo.synopsis.client.geometry.geometry2d.Geometry.Intersection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.osgeo.proj4j.ProjectionException;

/**
 * Gestion du dessin des graticules
 * <li>meridian 0 and equator: draw in red
 * <li>meridian 180 / -180: draw in blue
 * <li>special latitudes: draw dashed
 */
public class GraticuleRenderer {
	public static enum RenderMode {
		HEAVY,
		AVERAGE,
		LIGHT;
	}

	private static enum XTextAlign {
		LEFT,
		RIGHT,
		CENTER
	}

	private static final Font FONT_BOLD = new Font("Dialog", Font.BOLD, 12);
	private static final Font FONT_PLAIN = new Font("Dialog", Font.PLAIN, 10);

	/** Special latitudes (tropics and polar circles), drawn dashed. */
	private static final double[] SPECIAL_LAT = { -23.437777, 23.437777, -66.562225, 66.562225 };
	/**
	 * Dessine les graticules (latitude / longitude)
	 * 
	 * @param g
	 * @param p
	 * @param antialiasing
	 * @param displayBBox
	 */
	public static void paintGraticules(Graphics g, ScreenProjection p, boolean antialiasing, boolean displayBBox) {
		// Same as the full overload with LIGHT mode, an automatic step and default colours.
		paintGraticules(g, p, RenderMode.LIGHT, antialiasing, displayBBox);
	}

	/**
	 * Dessine les graticules (latitude / longitude)
	 * 
	 * @param g
	 * @param p
	 * @param renderMode
	 * @param antialiasing
	 * @param displayBBox
	 */
	public static void paintGraticules(Graphics g, ScreenProjection p, RenderMode renderMode, boolean antialiasing, boolean displayBBox) {
		// A step of 0 asks the full overload to derive the step from the zoom, and null colours
		// take its defaults.
		paintGraticules(g, p, Double.valueOf(0d), renderMode, null, null, null, null, antialiasing, displayBBox);
	}

	/**
	 * Dessine les graticules (latitude / longitude)
	 * 
	 * @param g
	 * @param p
	 * @param pas
	 * @param renderMode
	 * @param latitudeColor
	 * @param longitudeColor
	 * @param textColor
	 * @param textOutColor
	 * @param antialiasing
	 * @param displayBBox
	 */
	public static void paintGraticules(Graphics g, ScreenProjection p, //
			Double pas, RenderMode renderMode, //
			Color latitudeColor, Color longitudeColor, Color textColor, Color textOutColor, boolean antialiasing, boolean displayBBox) {
		if (p == null) {
			return;
		}
		// Works on a copy so the hints, clip, stroke and rotations set below never leak to the
		// caller; the copy is disposed at the end.
		final Graphics2D g2 = (Graphics2D) g.create();
		if (antialiasing) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if (latitudeColor == null) {
			latitudeColor = new Color(0, 0, 0, 64);
		}
		if (longitudeColor == null) {
			longitudeColor = new Color(0, 0, 0, 64);
		}
		if (textColor == null) {
			textColor = (renderMode == RenderMode.HEAVY) ? Color.white : new Color(0, 0, 0, 128);
		}
		final int w = p.getWidth();
		final int h = p.getHeight();
		// Aims for lines about 80 px apart: at 10 pixels per degree, ratio is 0.1, 80 * 0.1 = 8,
		// and normalizeStep(8) rounds that up to 10 degrees.
		if ((pas == null) || (pas.doubleValue() == 0d)) {
			final double ratio = 1d / p.getPixelPerDegresAtCenter();
			pas = Double.valueOf(80d * ratio);
			pas = Double.valueOf(normalizeStep(pas.doubleValue()));
		}
		final Shape bboxLatLon = p.getBBoxLongLat();
		// A null bbox falls back to the whole globe.
		final Rectangle2D latlonBounds = (bboxLatLon == null) ? new Rectangle2D.Double(-180d, -90d, 360d, 180d) : bboxLatLon.getBounds2D();

		// The int cast truncates toward zero onto a multiple of the step, e.g. minX 47 with step
		// 10 gives 40; the max bounds add one step so the last line past the edge is still
		// included.
		final double lngMin = Math.max(-180d, ((int) (latlonBounds.getMinX() / pas.doubleValue())) * pas.doubleValue());
		final double lngMax = Math.min(180d, ((int) (latlonBounds.getMaxX() / pas.doubleValue())) * pas.doubleValue() + pas.doubleValue());
		final double latMin = Math.max(-90d, ((int) (latlonBounds.getMinY() / pas.doubleValue())) * pas.doubleValue());
		final double latMax = Math.min(90d, ((int) (latlonBounds.getMaxY() / pas.doubleValue())) * pas.doubleValue() + pas.doubleValue());

		final Shape clip = g2.getClip();
		// Lines are projected against the clip bounds, or against the full viewport when there is
		// no clip.
		final Rectangle2D rClip = (clip != null) ? clip.getBounds() : new Rectangle2D.Double(0, 0, w, h);

		final Map<Double, Shape> mapLongitudeShapes = new HashMap<Double, Shape>();
		// The upper bound is exclusive and lng accumulates by repeated addition, so keys may drift
		// slightly; this is why the colour checks below use the tolerant equals.
		for (double lng = lngMin; lng < lngMax; lng += pas.doubleValue()) {
			try {
				final Shape shape = p.forwardMeridian(lng, rClip);
				if (shape != null) {
					mapLongitudeShapes.put(Double.valueOf(lng), shape);
				}
			} catch (final ProjectionException e) {
				// ok, there is no Longitude on this location
			}
		}
		final Map<Double, Shape> mapLatitudeShapes = new HashMap<Double, Shape>();
		for (double lat = latMin; lat < latMax; lat += pas.doubleValue()) {
			try {
				final Shape shape = p.forwardParallel(lat, rClip);
				if (shape != null) {
					mapLatitudeShapes.put(Double.valueOf(lat), shape);
				}
			} catch (final ProjectionException e) {
				// ok, there is no latitude on this location
			}
		}
		// draw text to avoid draw a line on text
		final Rectangle2D rText = new Rectangle2D.Double(30, 30, w - 60, h - 60);
		// Starts as the whole clip; each drawn label's rotated box is subtracted from it.
		final Area clipArea = new Area(rClip);
		// latitude/longitude text
		g2.setColor(longitudeColor);
		for (final Entry<Double, Shape> elt : mapLongitudeShapes.entrySet()) {
			// Labels sit where a line crosses rText, which is the view inset by 30 px on each
			// side, so they land near the borders.
			final List<Intersection> intersections = Geometry.calculateIntersectionWithRect(elt.getValue(), rText);
			for (final Intersection inter : intersections) {
				final double lng = elt.getKey().doubleValue();
				clipArea.subtract(drawText(g2, CoordinateFormater.formatLongitude(lng), inter, textColor));
				// Updating the clip after each label means later labels, and all lines drawn
				// below, are cut out of the boxes already occupied by text.
				g2.setClip(clipArea);
			}
		}
		g2.setColor(latitudeColor);
		for (final Entry<Double, Shape> elt : mapLatitudeShapes.entrySet()) {
			final List<Intersection> intersections = Geometry.calculateIntersectionWithRect(elt.getValue(), rText);
			for (final Intersection inter : intersections) {
				final double lat = elt.getKey().doubleValue();
				clipArea.subtract(drawText(g2, CoordinateFormater.formatLatitude(lat), inter, textColor));
				g2.setClip(clipArea);
			}
		}

		// Lines are drawn only after every label so that the clip already excludes all label
		// boxes.
		for (final Entry<Double, Shape> elt : mapLongitudeShapes.entrySet()) {
			final double lng = elt.getKey().doubleValue();
			if (equals(lng, 0d)) {
				g2.setColor(Color.red);
			}
			else if (equals(lng, 180d) || equals(lng, -180d)) {
				g2.setColor(Color.blue);
			}
			else {
				g2.setColor(longitudeColor);
			}
			g2.draw(elt.getValue());
		}
		for (final Entry<Double, Shape> elt : mapLatitudeShapes.entrySet()) {
			final double lat = elt.getKey().doubleValue();
			if (equals(lat, 0d)) { // latitude equator
				g2.setColor(Color.red);
			}
			else {
				g2.setColor(latitudeColor);
			}
			g2.draw(elt.getValue());
		}
		// special latitudes, dashed
		final float[] style = new float[2];
		style[0] = 5f;
		style[1] = 5f;
		// Dash pattern of 5 px on and 5 px off.
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, style, 0f));
		g2.setColor(new Color(0, 0, 0, 64));
		for (final double lat : SPECIAL_LAT) {
			try {
				// Only special latitudes inside the computed latitude range are projected.
				if ((lat >= latMin) && (lat <= latMax)) {
					final Shape path = p.forwardParallel(lat, rClip);
					if (path != null) {
						g2.draw(path);
					}
				}
			} catch (final ProjectionException e) {
				// ok, there is no latitude on this location
			}
		}

		// Restores the clip without the label holes so the globe outline and bbox are drawn whole.
		g2.setClip(clip != null ? clip : rClip);
		if (p instanceof Earth3DViewPort) {
			final Point2D center = new Point2D.Double();
			// center is passed to the call and then read as the circle's centre.
			double r = ((Earth3DViewPort) p).getLimitRadiusOnScreen(center);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			final float stroke = 4F;
			g2.setColor(Color.black);
			g2.setStroke(STROKE_4);
			// The oval grows by half the stroke on each side so the 4 px line falls outside the
			// limit radius: r 100 at centre (200,200) gives x = (int)(200 - 100 - 2 + 1) = 99 and
			// width 204.
			g2.drawOval((int) (center.getX() - r - stroke / 2d + 1d), (int) (center.getY() - r - stroke / 2d + 1d), (int) (2d * r + stroke),
					(int) (2d * r + stroke));

		}
		if (displayBBox) {
			EarthRenderer.getInstance().drawBBox(g2, bboxLatLon, w, h);
		}
		g2.dispose();
	}

	private static final BasicStroke STROKE_4 = new BasicStroke(4f);

	private static double distance(Point2D p1, Point2D p2) {
		return Math.sqrt((p2.getX() - p1.getX()) * (p2.getX() - p1.getX()) + (p2.getY() - p1.getY()) * (p2.getY() - p1.getY()));
	}

	/**
	 * Returns the rectangle rotated by a radians around its own centre, with each corner at the
	 * centre plus or minus the rotated half-width and half-height vectors; with a = 0 the corners
	 * are simply mx ± w2, my ± h2.
	 */
	private static GeneralPath createRotatedRectangle(Rectangle2D r, double a) {
		final double cos = Math.cos(a);
		final double sin = Math.sin(a);
		final double w2 = r.getWidth() / 2d;
		final double h2 = r.getHeight() / 2d;
		final double mx = r.getX() + w2;
		final double my = r.getY() + h2;
		final double wx = w2 * cos;
		final double wy = w2 * sin;
		final double hx = -h2 * sin;
		final double hy = h2 * cos;

		final GeneralPath gp = new GeneralPath();
		gp.moveTo(mx + wx + hx, my + wy + hy);
		gp.lineTo(mx + wx - hx, my + wy - hy);
		gp.lineTo(mx - wx - hx, my - wy - hy);
		gp.lineTo(mx - wx + hx, my - wy + hy);
		gp.closePath();

		return gp;
	}

	/**
	 * true if expected is almost equals to value
	 * 
	 * @param value
	 * @param expected
	 * @return
	 */
	private static boolean equals(double value, double expected) {
		// Open interval of ±0.001, so 179.9995 counts as 180 but 179.998 does not.
		return ((expected > (value - 0.001)) && (expected < (value + 0.001)));
	}

	/**
	 * Affiche un string à la position indiquée
	 * 
	 * @param g2
	 * @param s
	 *            Chaine à afficher
	 * @param XPos
	 *            Position abscisse
	 * @param YPos
	 *            Position ordonnée
	 * @param xAlign
	 *            Alignement en X
	 * @return zone occupée par le texte
	 */
	private static Rectangle2D printSimpleString(Graphics2D g2, String s, int XPos, int YPos, XTextAlign xAlign) {
		// Draws with the current transform, so a rotation set by the caller also rotates the text;
		// the returned box is in those same rotated coordinates.
		final Rectangle2D strBounds = g2.getFontMetrics().getStringBounds(s, g2);
		final int strWidth = (int) strBounds.getWidth();
		final int strHeight = (int) strBounds.getHeight();
		int x;
		switch (xAlign) {
		case LEFT: {
			x = XPos - 4;
			break;
		}
		case RIGHT: {
			x = XPos - strWidth;
			break;
		}
		case CENTER: {
			x = XPos - strWidth / 2 - 4;
			break;
		}
		default: {
			x = XPos - 4;
		}
		}
		// Shifts the baseline 4 px down so the text sits roughly centred vertically on YPos.
		final int y = YPos + 4;

		g2.drawString(s, x, y);

		// Pads the text bounds by 6 px left and right, starts 10 px above YPos and adds 5 px of
		// height, leaving a margin around the label that the lines will not touch.
		return new Rectangle2D.Double(x - 6, YPos - 10, strWidth + 12, strHeight + 5);
	}

	/**
	 * Rounds a raw step up to a round value: 0.3 gives 0.5, 1.2 gives 2, 7 gives 10, and 23 gives
	 * 30 which is clamped to 20; results are 0.5, 1, 2, 5, 10 or 20.
	 */
	private static double normalizeStep(double step) {
		// proportionnal
		if (step < 0.5) {
			step = 0.5d;
		}
		else if (step < 2) {
			step = (Math.ceil(step / 1d)) * 1d;
		}
		else if (step < 10) {
			step = (Math.ceil(step / 5d)) * 5d;
		}
		else {
			step = (Math.ceil(step / 10d)) * 10d;
		}
		step = Math.min(Math.max(0.2d, step), 20d);

		return step;
	}

	private static double getAngleForText(double nx, double ny) {
		// acos(ny) gives an angle in [0, π] and the sign of nx picks its side; angles beyond ±π/2
		// are turned by π so the text is never upside down, e.g. 2.5 becomes about 5.64, which
		// points the same way as -0.64. ny must lie in [-1, 1] or acos yields NaN.
		double a = Math.acos(ny) * (nx > 0d ? -1 : 1);
		if ((a < -Math.PI / 2d) || (a > Math.PI / 2d)) {
			a = a + Math.PI;
		}
		return a;
	}

	private static Area drawText(final Graphics2D g2, String text, Intersection intersection, Color textColor) {
		// Rotates around the crossing point, draws the label centred there, then rotates back; the
		// returned area is the same box rotated by the same angle in unrotated coordinates, so it
		// can be subtracted from the clip.
		final double a = getAngleForText(intersection.nx1, intersection.ny1);
		// The pivot is cast to int to match the int position passed to printSimpleString, so the
		// rotation and the text share one point.
		g2.rotate(a, (int) intersection.px, (int) intersection.py);
		g2.setColor(textColor);

		final Rectangle2D rec = printSimpleString(g2, text, (int) intersection.px, (int) intersection.py, XTextAlign.CENTER);

		g2.rotate(-a, (int) intersection.px, (int) intersection.py);
		return new Area(createRotatedRectangle(rec, a));
	}

}
