// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3D path with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Arrays;

/**
 * Path of straight segments in space, read back through a PathIterator whose segments carry
 * x, y, z in coords 0 to 2.
 */
public class Path3D {

    private byte[] types = new byte[16];
    private double[] coords = new double[48];
    private int nTypes = 0;
    private int nCoords = 0;

    public Path3D() {
    }

    /**
     * The universe path given in the coordinates of base.
     */
    public Path3D(Path3D universePath, Base3D base) {
        types = Arrays.copyOf(universePath.types, universePath.nTypes);
        coords = new double[universePath.nCoords];
        nTypes = universePath.nTypes;
        nCoords = universePath.nCoords;
        final Point3D pt = new Point3D();
        final double[] c = universePath.coords;
        for (int i = 0; i < nCoords; i += 3) {
            base.universeToBase(c[i], c[i + 1], c[i + 2], pt);
            coords[i] = pt.x;
            coords[i + 1] = pt.y;
            coords[i + 2] = pt.z;
        }
    }

    public void moveTo(Point3D p) {
        add(PathIterator.SEG_MOVETO, p);
    }

    public void lineTo(Point3D p) {
        add(PathIterator.SEG_LINETO, p);
    }

    public void closePath() {
        add(PathIterator.SEG_CLOSE, null);
    }

    private void add(int type, Point3D p) {
        if (nTypes == types.length) {
            types = Arrays.copyOf(types, 2 * nTypes);
        }
        types[nTypes++] = (byte) type;
        if (p != null) {
            if (nCoords + 3 > coords.length) {
                coords = Arrays.copyOf(coords, 2 * coords.length);
            }
            coords[nCoords++] = p.x;
            coords[nCoords++] = p.y;
            coords[nCoords++] = p.z;
        }
    }

    /**
     * @param at ignored, a plane transform does not apply to a 3D path
     */
    public PathIterator getPathIterator(AffineTransform at) {
        return new PathIterator() {
            private int iType = 0;
            private int iCoord = 0;

            @Override
            public int getWindingRule() {
                return WIND_NON_ZERO;
            }

            @Override
            public boolean isDone() {
                return iType >= nTypes;
            }

            @Override
            public void next() {
                if (types[iType++] != SEG_CLOSE) {
                    iCoord += 3;
                }
            }

            @Override
            public int currentSegment(float[] c) {
                if (types[iType] != SEG_CLOSE) {
                    c[0] = (float) coords[iCoord];
                    c[1] = (float) coords[iCoord + 1];
                    c[2] = (float) coords[iCoord + 2];
                }
                return types[iType];
            }

            @Override
            public int currentSegment(double[] c) {
                if (types[iType] != SEG_CLOSE) {
                    c[0] = coords[iCoord];
                    c[1] = coords[iCoord + 1];
                    c[2] = coords[iCoord + 2];
                }
                return types[iType];
            }
        };
    }
}
