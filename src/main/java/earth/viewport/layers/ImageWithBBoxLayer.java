/*
 * Draws a raster image, placed by a longitude/latitude bounding box, onto a map view. On a flat
 * view the whole image is stretched into the box's screen rectangle. On a 3D globe view it is
 * resampled pixel by pixel through a per-pixel UV table. update stores the image and box, then
 * reruns setContrast, which converts the image to TYPE_INT_ARGB and derives imageWithContrast with
 * a RescaleOp; drawing reads only imageWithContrast, so update must run before anything appears.
 * The static triangle routines FillPolyMapF and LineMapF scan-convert screen triangles,
 * interpolating texture coordinates along each row and sampling the texture through the same
 * bbox-to-pixel scaling.
 */
package earth.viewport.layers;

import earth.map.Earth3DViewPort;
import earth.viewport.FlatMapViewPort;
import earth.viewport.ViewPort;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;

/** *
 * Model representing a picture localized by its bounding box on the earth's
 * surface.
 *
 */
public class ImageWithBBoxLayer extends SynLayer {

    private static final String DISPLAY_STYLE1 = "DISPLAY_STYLE1";
    private static final String BRIGHTNESS = "Brightness";
    private static final String CONTRAST = "Contrast";
    private static final int[] PIXEL_EMPTY = new int[]{0, 0, 0, 0};
    /**
     * covered area
     */
    private double[] bbox;
    /**
     * Input image as given to update, replaced by an ARGB copy in setContrast when its type
     * differs.
     */
    protected BufferedImage imageLayer;
    /**
     * Image actually drawn: the same object as imageLayer when brightness is 0 and contrast is
     * 100, otherwise a filtered copy.
     */
    protected BufferedImage imageWithContrast;
    /**
     * Viewport-sized ARGB buffer for globe rendering, reallocated only when the viewport size
     * changes.
     */
    protected BufferedImage imageForRaster = null;
    private RescaleOp contrastFilter = null;
    /**
     * Defaults 0 and 100 leave pixels unchanged; both values persist across update calls and are
     * reapplied to each new image.
     */
    private float brightness = 0.f;
    private float contrast = 100.f;

    public ImageWithBBoxLayer() {
        // Null image and bbox make drawPicture return at once until update supplies both.
        this("", "", "", null, null);
    }

    public ImageWithBBoxLayer(String layerId, String name, String description, BufferedImage image, double[] bbox) {
        super(layerId, name, description);
        // Runs setContrast with the default brightness and contrast, so imageWithContrast starts
        // out as the ARGB form of the image.
        update(image, bbox);
    }

    public ImageWithBBoxLayer(String layerId, String name, String description, BufferedImage image, double[] bbox, double opacity, boolean visible, double zlevel) {
        super(layerId, name, description, opacity, visible, zlevel);
        update(image, bbox);
    }

    /**
     * Contrast is a percentage used as a per-channel multiplier and brightness is scaled by 2.55
     * into an additive offset: contrast 150 and brightness 20 multiply each colour channel by 1.5
     * and add 51, while alpha keeps scale 1 and offset 0; RescaleOp clamps results to 0..255.
     */
    public void setContrast(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
        // The ARGB form is what mapPicture expects, since it reads the raster as int pixels with
        // alpha in bits 24..31.
        if (imageLayer != null && imageLayer.getType() != BufferedImage.TYPE_INT_ARGB) {
            BufferedImage tmp = new BufferedImage(imageLayer.getWidth(), imageLayer.getHeight(), BufferedImage.TYPE_INT_ARGB);
            tmp.getGraphics().drawImage(imageLayer, 0, 0, null);
            imageLayer = tmp;
        }
        // Identity settings skip filtering and share the image instead of copying it.
        if (contrast == 100.f && brightness == 0.f) {
            contrastFilter = null;
            imageWithContrast = imageLayer;
        } else {
            float c = contrast / 100.f;
            float b = brightness * 2.55f;
            if (imageLayer != null) {
                if (imageLayer.getColorModel().hasAlpha()) {
                    contrastFilter = new RescaleOp(new float[]{c, c, c, 1.f}, new float[]{b, b, b, 0.f}, null);
                } else {
                    contrastFilter = new RescaleOp(c, b, null);
                }
                // A null destination makes RescaleOp allocate a new image, so imageLayer itself is
                // never altered.
                imageWithContrast = contrastFilter.filter(imageLayer, null);
            } else {
                imageWithContrast = imageLayer;
            }
        }

    }

    public float getBrigthness() {
        return brightness;
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * Keeps the passed image reference unless the ARGB conversion replaces it, then rebuilds the
     * drawn image with the current brightness and contrast.
     */
    public final synchronized void update(BufferedImage image, double[] bbox) {
        this.bbox = bbox;
        imageLayer = image;
        setContrast(brightness, contrast);
    }

    /**
     * Base layer properties are set first, then the image and box.
     */
    public void update(String layerId, BufferedImage image, double[] bbox, double opacity, boolean visible, double zlevel) {
        super.update(layerId, opacity, visible, zlevel);
        update(image, bbox);
    }

    @Override
    public void draw(Graphics g, ViewPort vp, boolean fast) {
        // Hints and composite are set on a copy of the Graphics, disposed at the end, so the
        // caller's Graphics keeps its state.
        Graphics2D g2 = (Graphics2D) g.create();
        if (fast) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        }
        drawPicture(g2, vp, fast);
        g2.dispose();
    }

    /**
     * Returns the ARGB image before brightness and contrast are applied.
     */
    public Image getImage() {
        return imageLayer;
    }

    private void drawPicture(Graphics2D g2, ViewPort vp, boolean fast) {


        // Viewport types other than the two handled below also draw nothing.
        if (imageWithContrast == null || bbox == null || vp == null) {
            return;
        }

        if (vp instanceof FlatMapViewPort) {
            // The composite comes from SynLayer.setOpacity and is applied only for partial
            // opacity.
            if (opacity != 1) {
                g2.setComposite(composite);
            }
            // Screen coordinates are truncated to int before the image is stretched into the
            // rectangle.
            Rectangle2D screenPos = ((FlatMapViewPort) vp).bboxToScreenCoord(bbox);
            g2.drawImage(imageWithContrast, (int) screenPos.getMinX(), (int) screenPos.getMinY(), (int) screenPos.getWidth(), (int) screenPos.getHeight(), null);
        } else if (vp instanceof Earth3DViewPort) {
            // With scale 1 the buffer matches the viewport, and the draw offset -scale/2 is 0
            // under integer division.
            int scale = 1;
            if (imageForRaster == null || imageForRaster.getWidth() != vp.getWidth() / scale || imageForRaster.getHeight() != vp.getHeight() / scale) {
                imageForRaster = new BufferedImage(vp.getWidth() / scale, vp.getHeight() / scale, BufferedImage.TYPE_INT_ARGB);
            }

            // mapPicture writes every pixel of the buffer, either a texel or 0, so it needs no
            // clearing between frames.
            float[][][] mapping = ((Earth3DViewPort) vp).getUVMapping(false);
            mapPicture(mapping, imageWithContrast, bbox, imageForRaster, opacity);
            // Opacity is already folded into each pixel's alpha, so no composite is set on this
            // path.
            g2.drawImage(imageForRaster, -scale / 2, -scale / 2, vp.getWidth(), vp.getHeight(), null);
        }
    }

    /**
     * Maps the diagram with the sphere coordinate.
     *
     * @param _vertices 2D array representing the UV coordinates for each
     * vertex.
     * 
     * _vertices[x][y][2] = (U, V)
     * 
     * @param imageWithContrast Texture source
     * @param bbox Area covered
     * @param dstImg UV mapped surface
     * @param opacity Opacity of the raster
     */
    private static void mapPicture(float[][][] _vertices, BufferedImage imageWithContrast, double[] bbox, BufferedImage dstImg, float opacity) {

        // These sizes bound the table lookups: _vertices must cover at least dstw by dsth entries,
        // indexed [x][y].
        int srcw = imageWithContrast.getWidth();
        int srch = imageWithContrast.getHeight();
        int dstw = dstImg.getWidth();
        int dsth = dstImg.getHeight();

        // u0 and v0 are the box's top-left corner in texture space, with v measured downward: a
        // minimum x of -90 gives u0 = 0.25, and a maximum y of 45 gives v0 = 1 - 135/180 = 0.25.
        double u0 = (bbox[ViewPort.ID_MIN_X] + 180.) / 360.;
        double v0 = 1. - (bbox[ViewPort.ID_MAX_Y] + 90.) / 180.;
        // ku converts a UV offset into source pixels: a 90-degree-wide box with a 400-pixel image
        // gives ku = 400 * 4 = 1600, so u from 0.25 to 0.5 spans columns 0 to 400.
        double ku = srcw * (360. / (bbox[ViewPort.ID_MAX_X] - bbox[ViewPort.ID_MIN_X]));
        double kv = srch * (180. / (bbox[ViewPort.ID_MAX_Y] - bbox[ViewPort.ID_MIN_Y]));

        int u, v;

        // Both buffers are indexed as column + row * width, which takes one int per pixel and rows
        // packed exactly width apart.
        int[] dst = ((DataBufferInt) dstImg.getRaster().getDataBuffer()).getData();
        int[] src = ((DataBufferInt) imageWithContrast.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < dsth; y++) {
            for (int x = 0; x < dstw; x++) {
                u = (int) ((_vertices[x][y][0] - u0) * ku);
                v = (int) ((_vertices[x][y][1] - v0) * kv);
                if (u >= 0 && u < srcw && v >= 0 && v < srch) {
                    // The source alpha, in bits 24..31, is scaled by the opacity.
                    dst[x + y * dstw] = src[u + v * srcw] & 0xffffff | ((int) ((src[u + v * srcw] >>> 24) * opacity)) << 24;
                } else {
                    // Screen pixels whose UV falls outside the box become fully transparent.
                    dst[x + y * dstw] = 0;
                }
            }
        }
    }

    /**
     * Fills dst from a grid of nbU by nbV screen vertices stored as x,y pairs, vertex vid * nbU +
     * uid at indexes 2*id and 2*id+1. Each grid cell is split into two triangles. A vertex whose x
     * is Float.MAX_VALUE excludes every triangle using it, and the first and last rows and columns
     * of cells are skipped.
     */
    private static void mapPictureFromUVMesh(float[] vertices, int nbU, int nbV, BufferedImage imageWithContrast, double[] bbox, BufferedImage dst, float opacity) {

        Raster textureRaster = imageWithContrast.getRaster();
        WritableRaster dstRaster = dst.getRaster();

        long t0 = System.nanoTime();
        int srcw = textureRaster.getWidth();
        int srch = textureRaster.getHeight();
        int dstw = dst.getWidth();
        int dsth = dst.getHeight();
        // Grid step in texture space: nbU = 10 gives 0.1, so cell uid = 3 spans u 0.3 to 0.4.
        float pasU = 1.f / nbU;
        float pasV = 1.f / nbV;

        float umin = (float) ((bbox[ViewPort.ID_MIN_X] + 180.) / 360.);
        float vmin = (float) ((bbox[ViewPort.ID_MAX_Y] + 90.) / 180.);

        float ku = (float) (srcw * (360. / (bbox[ViewPort.ID_MAX_X] - bbox[ViewPort.ID_MIN_X])));
        // With vmin at the box's top and a negative kv, v grows downward in the source: a box from
        // -10 to 10 with 100 rows gives vmin ≈ 0.556 and kv = -900, so V = 0.5 lands on row 50.
        float kv = (float) (srch * (180. / (bbox[ViewPort.ID_MIN_Y] - bbox[ViewPort.ID_MAX_Y])));

        Graphics2D g2 = (Graphics2D) dst.getGraphics();
        // The CLEAR composite empties the buffer, because triangles write only the pixels they
        // cover.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
        g2.fillRect(0, 0, dstw, dsth);
        for (int uid = 1; uid < nbU - 1; uid++) {
            for (int vid = 1; vid < nbV - 1; vid++) {
                int id = vid * nbU + uid;
                int pt0 = 2 * id;
                int pt1 = 2 * (id + 1);
                int pt2 = 2 * (id + nbU);
                int pt3 = 2 * (id + nbU + 1);

                float u0 = uid * pasU;
                float u1 = (uid + 1) * pasU;
                float u2 = uid * pasU;
                float u3 = (uid + 1) * pasU;
                float v0 = vid * pasV;
                float v1 = vid * pasV;
                float v2 = (vid + 1) * pasV;
                float v3 = (vid + 1) * pasV;

                if (vertices[pt0] != Float.MAX_VALUE && vertices[pt1 ] != Float.MAX_VALUE && vertices[pt2] != Float.MAX_VALUE) {
                    //triangle de gauche
                    FillPolyMapF(textureRaster, vertices[pt0], vertices[pt0 + 1], vertices[pt1], vertices[pt1 + 1], vertices[pt2], vertices[pt2 + 1], u0, v0, u1, v1, u2, v2, dstRaster, umin, vmin, ku, kv, opacity);
                }
                if (vertices[pt3] != Float.MAX_VALUE && vertices[pt1] != Float.MAX_VALUE && vertices[pt2] != Float.MAX_VALUE) {
                    //triangle de droite
                    FillPolyMapF(textureRaster, vertices[pt1], vertices[pt1 + 1], vertices[pt2], vertices[pt2 + 1], vertices[pt3], vertices[pt3 + 1], u1, v1, u2, v2, u3, v3, dstRaster, umin, vmin, ku, kv, opacity);
                }
            }
        }
        long t1 = System.nanoTime();
        System.out.println("images generee en " + (t1 - t0) / 1000000l + "ms ");
    }

    /**
     * Draws one horizontal span on row y3 from column x3, taking nbPixels + 1 steps. It
     * interpolates texture coordinates linearly from (x1, y1) towards (x2, y2) and maps them to
     * texels with (x - u0) * ku and (y - v0) * kv. Each texel is written with its alpha scaled by
     * opacity, while texels outside the source are left unwritten.
     */
    public static void LineMapF(Raster src, double x1, double y1, double x2, double y2,
            WritableRaster dst, double x3, double y3, double nbPixels,
            double u0, double v0, double ku, double kv, double opacity) {

        int[] coul = new int[]{0, 0, 0, 0};

        // recuperation de la composante r,g,b,a de la texture
        int srccx = src.getWidth();
        int srccy = src.getHeight();
        int dstcx = dst.getWidth();
        int dstcy = dst.getHeight();

        // A zero length would divide by zero below; rows outside dst are skipped whole.
        if (nbPixels == 0.0 || y3 < 0.0 || y3 > dstcy - 1) {
            return;
        }

        // increment xt et yt
        double v1 = (x2 - x1) / nbPixels;
        double w1 = (y2 - y1) / nbPixels;
        // coordonnees du point etudie
        double y = y1;
        double x = x1;
        double u, v;
        // evite de produire une ligne trop grande
        if (x3 + nbPixels > dstcx - 1) {
            nbPixels -= (x3 + nbPixels) - (dstcx - 1);
        }
        for (int l = 0; l <= (int) nbPixels; l += 1) {
            y = y + w1;
            x = x + v1;
            // Columns left of 0 are not written but still advance x3 and the texture position, so
            // the first visible column samples the right texel.
            if (x3 >= 0) {
                u = (x - u0) * ku;
                v = (y - v0) * kv;
                if (u >= 0.0 && u < srccx && v >= 0.0 && v < srccy) {
                    // coul is reused for every pixel and must hold four bands, matching the ARGB
                    // rasters.
                    src.getPixel((int) u, (int) v, coul);// image source
                    coul[3] = (int) (opacity * coul[3]);
                    dst.setPixel((int) x3, (int) y3, coul);
                }
            }
            x3++;
        }

    }

    /**
     * Fills triangle a, b, c given in screen coordinates, each vertex carrying its own texture
     * coordinates (the map values). After sorting by y, the upper part between a and b is bounded
     * by edges a-c and a-b, and the lower part between b and c by edges a-c and b-c. Each row's
     * span ends and texture endpoints are stepped incrementally, and the row is passed to
     * LineMapF.
     */
    static public void FillPolyMapF(Raster src, double xa, double ya, double xb, double yb, double xc, double yc,
            double XAmap, double YAmap, double XBmap, double YBmap, double XCmap, double YCmap,
            WritableRaster dst, double u0, double v0, double ku, double kv, double opacity) {

        double dacX, dabX, dbcX;
        double pac;

        double dacXmap, dabXmap, dbcXmap;
        double dacYmap, dabYmap, dbcYmap;
        double x1m, x2m, y1m, y2m;

        double xd, xf, l;

        int dstcx = dst.getWidth();
        int dstcy = dst.getHeight();

        //triangle hors ecran
        if ((xa < 0.0) && (xb < 0.0) && (xc < 0.0)
                || (xa > dstcx) && (xb > dstcx) && (xc > dstcx)
                || (ya < 0.0) && (yb < 0.0) && (yc < 0.0)
                || (ya > dstcy) && (yb > dstcy) && (yc > dstcy)
                || (Math.abs(xa - xb) < 1.0) && (Math.abs(ya - yb) < 1.0)
                || (Math.abs(xb - xc) < 1.0) && (Math.abs(yb - yc) < 1.0)
                || (Math.abs(xc - xa) < 1.0) && (Math.abs(yc - ya) < 1.0)) {
            return;
        }


        // Three compare-and-swap steps sort the vertices so that ya <= yb <= yc, moving each
        // vertex's map coordinates with it.
        if (ya > yb) {
            double swap = xa;
            xa = xb;
            xb = swap;

            swap = ya;
            ya = yb;
            yb = swap;

            //swap Xmap et ymap.
            swap = XAmap;
            XAmap = XBmap;
            XBmap = swap;
            swap = YAmap;
            YAmap = YBmap;
            YBmap = swap;
        }

        if (ya > yc) {
            double swap = xa;
            xa = xc;
            xc = swap;

            swap = ya;
            ya = yc;
            yc = swap;


            //swap Xmap et ymap.
            swap = XAmap;
            XAmap = XCmap;
            XCmap = swap;
            swap = YAmap;
            YAmap = YCmap;
            YCmap = swap;
        }

        if (yb > yc) {
            double swap = xb;
            xb = xc;
            xc = swap;

            swap = yb;
            yb = yc;
            yc = swap;

            //swap Xmap et ymap.
            swap = XBmap;
            XBmap = XCmap;
            XCmap = swap;
            swap = YBmap;
            YBmap = YCmap;
            YCmap = swap;
        }


        // Per-row increments along the long edge a-c; if it is horizontal, all three y values are
        // equal after sorting, and neither height test below draws any rows.
        if (ya != yc) {
            pac = yc - ya;
            dacX = (xc - xa) / pac;
            dacXmap = (XCmap - XAmap) / pac;
            dacYmap = (YCmap - YAmap) / pac;
            y1m = y2m = YAmap;
            x1m = x2m = XAmap;
        } else {
            dacX = 0.0;
            dacXmap = XAmap - XCmap;
            dacYmap = YAmap - YCmap;
            y2m = YCmap;
            y1m = YAmap;
            x2m = XCmap;
            x1m = XAmap;
        }

        // Per-row increments along edge a-b; both texture endpoints restart at vertex a.
        if (ya != yb) {
            double pab = yb - ya;
            dabX = (xb - xa) / pab;
            dabXmap = (XBmap - XAmap) / pab;
            dabYmap = (YBmap - YAmap) / pab;
            y1m = y2m = YAmap;
            x1m = x2m = XAmap;
        } else {
            dabX = 0.0;
            dabYmap = YBmap - YAmap;
            dabXmap = XBmap - XAmap;
            y2m = YBmap;
            y1m = YAmap;
            x2m = XBmap;
            x1m = XAmap;
        }

        // Both span ends start at vertex a's x and move by their edge's slope each row.
        xf = xd = xa;

        // The upper part is drawn only when taller than one pixel.
        if (yb - ya > 1.0) {    // termine si la hauteur <1
            // The edge with the smaller slope is the left one, so the span runs from it; the extra
            // 2.0 widens each span: xd = 10 and xf = 20 give 13 steps.
            if (dacX < dabX) {
                for (l = ya; l <= yb + 1; l += 1.0) {
                    x1m += dacXmap;
                    y1m += dacYmap;
                    x2m += dabXmap;
                    y2m += dabYmap;
                    xd += dacX;
                    xf += dabX;
                    LineMapF(src, x1m, y1m, x2m, y2m, dst, xd, l, xf - xd + 2.0, u0, v0, ku, kv, opacity);
                }
            } else {
                for (l = ya; l <= yb + 1; l += 1.0) {
                    x1m += dacXmap;
                    y1m += dacYmap;
                    x2m += dabXmap;
                    y2m += dabYmap;
                    xd += dacX;
                    xf += dabX;
                    LineMapF(src, x2m, y2m, x1m, y1m, dst, xf, l, xd - xf + 2.0, u0, v0, ku, kv, opacity);
                }
            }
        }

        // The lower part restarts edge b-c at vertex b, while the a-c edge and its texture
        // endpoint continue from where the upper loop stopped.
        if (yc - yb > 1.0) {    // partie basse du triangle
            double pbc = yc - yb;
            dbcX = (xc - xb) / pbc;
            dbcXmap = (XCmap - XBmap) / pbc;
            dbcYmap = (YCmap - YBmap) / pbc;
            xf = xb;
            y2m = YBmap;
            x2m = XBmap;
            // The same left-edge test, now between edge b-c and edge a-c.
            if (dbcX < dacX) {
                for (l = yb; l <= yc + 1; l += 1.0) {
                    y1m += dacYmap;
                    x1m += dacXmap;
                    y2m += dbcYmap;
                    x2m += dbcXmap;
                    xd += dacX;
                    xf += dbcX;

                    LineMapF(src, x1m, y1m, x2m, y2m, dst, xd, l, xf - xd + 2.0, u0, v0, ku, kv, opacity);
                }
            } else {
                for (l = yb; l <= yc + 1; l += 1.0) {
                    y1m += dacYmap;
                    x1m += dacXmap;
                    y2m += dbcYmap;
                    x2m += dbcXmap;
                    xd += dacX;
                    xf += dbcX;
                    LineMapF(src, x2m, y2m, x1m, y1m, dst, xf, l, xd - xf + 2.0, u0, v0, ku, kv, opacity);
                }
            }
        }
    }
}
