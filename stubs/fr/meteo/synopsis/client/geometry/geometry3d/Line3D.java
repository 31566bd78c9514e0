// Stand-in for the maker's geometry library (fr.meteo.synopsis.client.geometry), which no registry
// serves. It replaces its 3D line with only what this project calls.
package fr.meteo.synopsis.client.geometry.geometry3d;

/**
 * Line through a point along a direction.
 */
public class Line3D {

    public Point3D pt0;
    public Vector3D n;

    public Line3D(Point3D origin, Vector3D n) {
        this.pt0 = origin;
        this.n = n;
    }
}
