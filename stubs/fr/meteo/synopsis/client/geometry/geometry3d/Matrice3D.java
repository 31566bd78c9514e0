// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3x3 matrix with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * 3x3 matrix acting on vectors of space.
 */
public class Matrice3D {

    private final double[][] m;

    private Matrice3D(double[][] m) {
        this.m = m;
    }

    /**
     * Rotation (angles in degrees) that first turns by a3 about the x axis, then by a1 about the
     * y axis, then by a2 + 180 about the z axis. It takes (1, 0, 0) to
     * −(cos a1 cos a2, cos a1 sin a2, sin a1), the point opposite latitude a1, longitude a2, as
     * Geometry3D.sphericTo3D(a1, a2, -1) gives it.
     */
    public static Matrice3D getRotation(double a1, double a2, double a3) {
        final double c1 = Math.cos(Math.toRadians(a1)), s1 = Math.sin(Math.toRadians(a1));
        final double c2 = Math.cos(Math.toRadians(a2 + 180d)), s2 = Math.sin(Math.toRadians(a2 + 180d));
        final double c3 = Math.cos(Math.toRadians(a3)), s3 = Math.sin(Math.toRadians(a3));
        final double[][] rx = {{1, 0, 0}, {0, c3, -s3}, {0, s3, c3}};
        final double[][] ry = {{c1, 0, s1}, {0, 1, 0}, {-s1, 0, c1}};
        final double[][] rz = {{c2, -s2, 0}, {s2, c2, 0}, {0, 0, 1}};
        return new Matrice3D(product(rz, product(ry, rx)));
    }

    private static double[][] product(double[][] a, double[][] b) {
        final double[][] p = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                p[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return p;
    }

    /**
     * out = m·v; out may be v.
     */
    public static Vector3D mult(Matrice3D m, Vector3D v, Vector3D out) {
        final double[][] a = m.m;
        out.set(a[0][0] * v.x + a[0][1] * v.y + a[0][2] * v.z,
                a[1][0] * v.x + a[1][1] * v.y + a[1][2] * v.z,
                a[2][0] * v.x + a[2][1] * v.y + a[2][2] * v.z);
        return out;
    }
}
