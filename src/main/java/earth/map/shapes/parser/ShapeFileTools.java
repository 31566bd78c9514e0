/*
 * Reads polygon records from a shapefile through a spatial index and turns them into Java2D
 * shapes, either in raw longitude/latitude or passed through a screen projection or a proj4j
 * projection. The getShapes overloads pick the records with getRecords and hand them to the
 * matching getPath2D, which walks each polygon's coordinate pairs and builds one Path2D per ring.
 * A second group of helpers works only on java.awt.Polygon: mergeShapes repeatedly glues closed
 * polygons that share a run of vertices, using mergePolygon with cyclic vertex indexing, and
 * simplify thins polygons by keeping every fourth vertex. Every method is static and no state is
 * shared between calls.
 */
package earth.map.shapes.parser;

import earth.map.ScreenProjection;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class ShapeFileTools {

  /**
   * The file argument is not stored, so an instance holds nothing; callers use the static methods.
   */
  public ShapeFileTools(final String file) {
  }

  public static List<Shape> getShapes(final String file) {
    // Yields unprojected shapes whose x is longitude and y latitude; an unreadable file gives an
    // empty list, because getRecords returns null and getPath2D treats null as no records.
    return getPath2D(getRecords(file));
  }

  public static List<Shape> getShapes(final String file, final double[] bbox) {
    return getPath2D(getRecords(file, bbox));
  }

  /**
   * Converts the polygon records into projected shapes
   * 
   * @param tabRecords
   *          the polygons
   * @param proj
   *          the projection to apply
   * @param precision
   *          to simplify the polygon, 1 should be fine
   * @return a list of shapes
   */
  public static List<Shape> getPath2D(final ESRIRecord[] tabRecords, final ScreenProjection proj,
      final int precision) {
    // Segment counter reset per record rather than per ring, so the cpt > 0 test below counts
    // lineTo calls from every ring of the current record so far.
    int cpt = 0;
    List<Shape> lstShape = new ArrayList<Shape>();
    // One point object reused for every projected vertex; its coordinates are read right after
    // each forward call, before the next call writes into it.
    Point2D pt = new Point2D.Double();
    if (tabRecords != null) {
      for (final ESRIRecord record : tabRecords) {
        if (record instanceof ESRIPolygonRecord) {
          cpt = 0;
          for (final ESRIPoly polygon : ((ESRIPolygonRecord) record).polygons) {

            if ((polygon instanceof ESRIPoly.ESRIFloatPoly)) {
              double[] tabLatlon = ((ESRIPoly.ESRIFloatPoly) polygon).getDecimalDegrees();
              if (tabLatlon.length >= 3) {
                // A ring counts as closed when its first coordinate pair equals its last; the
                // repeated pair is then left out of the loop and replaced by closePath.
                boolean isClosed = (tabLatlon[0] == tabLatlon[tabLatlon.length - 2])
                    && (tabLatlon[1] == tabLatlon[tabLatlon.length - 1]);
                Path2D shape = new Path2D.Double();
                int s = (isClosed ? tabLatlon.length - 2 : tabLatlon.length);
                // Steps over whole coordinate pairs, skipping precision minus one vertices each
                // time: precision 1 keeps every vertex, precision 2 keeps indices 0, 4, 8 and so
                // on; the skipped tail is bridged by closePath on closed rings.
                for (int i = 0; i < s; i += 2 * precision) {
                  double lat = tabLatlon[i];
                  double lon = tabLatlon[i + 1];
                  // Longitudes outside plus or minus 180 are pinned just inside the range rather
                  // than wrapped, so a value of 181 becomes 179.999.
                  if (lon > 180) {
                    lon = 179.999;
                  } else if (lon < -180) {
                    lon = -179.999;
                  }

                  proj.forward(lat, lon, pt);
                  // The first kept pair starts the subpath; each later pair adds a segment and
                  // bumps the counter.
                  if (i == 0) {
                    shape.moveTo(pt.getX(), pt.getY());
                  } else {
                    shape.lineTo(pt.getX(), pt.getY());
                    cpt++;
                  }
                }

                if (isClosed) {
                  shape.closePath();
                }

                // A ring that produced no segment, such as a single kept vertex, is dropped unless
                // an earlier ring of the same record already added segments.
                if (cpt > 0) {
                  lstShape.add(shape);
                }
              }
            }
          }
        }
      }
    }

    return lstShape;
  }

  public static ESRIRecord[] getRecords(final String file) {
    try {
      SpatialIndex si = new SpatialIndex(file);
      // Queries the whole world extent, so every record the index locates is returned; any
      // exception, not only an IOException, turns into null.
      return si.locateRecords(-180, -90, 180, 90);
    } catch (IOException ex) {

      return null;
    } catch (Exception ex) {

      return null;
    }
  }

  public static ESRIRecord[] getRecords(final String file, final double[] bbox) {
    try {
      SpatialIndexPlus si = new SpatialIndexPlus(file);
      // The box is read as four entries in the order the index expects; a null or shorter array
      // throws inside the try and so also yields null.
      return si.getRecords(bbox[0], bbox[1], bbox[2], bbox[3]);
    } catch (IOException ex) {
      return null;
    } catch (Exception ex) {
      return null;
    }
  }

  public static List<Shape> getShapes(final String file, final ScreenProjection proj,
      final int precision, final double[] bbox) {
    return getPath2D(getRecords(file, bbox), proj, precision);
  }

  public static List<Shape> getShapes(final String file, final ScreenProjection proj,
      final int precision) {
    return getPath2D(getRecords(file), proj, precision);
  }

  /**
   * Converts the polygon records into shapes in longitude/latitude
   * 
   * @param tabRecords
   *          the polygons
   * @return a list of shapes
   */
  public static List<Shape> getPath2D(final ESRIRecord[] tabRecords) {
    int cpt = 0;
    List<Shape> lstShape = new ArrayList<Shape>();
    if (tabRecords != null) {
      for (final ESRIRecord record : tabRecords) {
        if (record instanceof ESRIPolygonRecord) {
          cpt = 0;
          for (final ESRIPoly polygon : ((ESRIPolygonRecord) record).polygons) {

            if ((polygon instanceof ESRIPoly.ESRIFloatPoly)) {
              double[] tabLatlon = ((ESRIPoly.ESRIFloatPoly) polygon).getDecimalDegrees();
              if (tabLatlon.length >= 3) {
                // Same ring handling as the screen-projection version, but with a fixed stride of
                // one vertex and no projection.
                boolean isClosed = (tabLatlon[0] == tabLatlon[tabLatlon.length - 2])
                    && (tabLatlon[1] == tabLatlon[tabLatlon.length - 1]);
                Path2D shape = new Path2D.Double();
                int s = (isClosed ? tabLatlon.length - 2 : tabLatlon.length);
                for (int i = 0; i < s; i += 2) {
                  double lat = tabLatlon[i];
                  double lon = tabLatlon[i + 1];
                  if (lon > 180) {
                    lon = 179.999;
                  } else if (lon < -180) {
                    lon = -179.999;
                  }
                  if (i == 0) {
                    // Coordinates are swapped here so that x is longitude and y latitude.
                    shape.moveTo(lon, lat);
                  } else {
                    shape.lineTo(lon, lat);
                    cpt++;
                  }
                }

                if (isClosed) {
                  shape.closePath();
                }

                if (cpt > 0) {
                  lstShape.add(shape);
                }
              }
            }
          }
        }
      }
    }
    return lstShape;
  }

  public static List<Shape> getPath2D(final ESRIRecord[] tabRecords, final Projection proj) {
    int cpt = 0;
    List<Shape> lstShape = new ArrayList<Shape>();
    ProjCoordinate src = new ProjCoordinate();
    ProjCoordinate dst = new ProjCoordinate();
    if (tabRecords != null) {
      for (final ESRIRecord record : tabRecords) {
        if (record instanceof ESRIPolygonRecord) {
          cpt = 0;
          for (final ESRIPoly polygon : ((ESRIPolygonRecord) record).polygons) {

            if ((polygon instanceof ESRIPoly.ESRIFloatPoly)) {
              double[] tabLatlon = ((ESRIPoly.ESRIFloatPoly) polygon).getDecimalDegrees();
              if (tabLatlon.length >= 3) {
                boolean isClosed = (tabLatlon[0] == tabLatlon[tabLatlon.length - 2])
                    && (tabLatlon[1] == tabLatlon[tabLatlon.length - 1]);
                Path2D shape = new Path2D.Double();
                int s = (isClosed ? tabLatlon.length - 2 : tabLatlon.length);
                for (int i = 0; i < s; i += 2) {
                  double lat = tabLatlon[i];
                  double lon = tabLatlon[i + 1];
                  if (lon > 180) {
                    lon = 179.999;
                  } else if (lon < -180) {
                    lon = -179.999;
                  }
                  // proj4j expects x as longitude and y as latitude; src and dst are reused for
                  // every vertex and dst is read before the next project call.
                  src.x = lon;
                  src.y = lat;
                  proj.project(src, dst);
                  if (i == 0) {
                    shape.moveTo(dst.x, dst.y);
                  } else {
                    shape.lineTo(dst.x, dst.y);
                    cpt++;
                  }
                }

                if (isClosed) {
                  shape.closePath();
                }

                if (cpt > 0) {
                  lstShape.add(shape);
                }
              }
            }
          }
        }
      }
    }

    return lstShape;
  }

  /**
   * Only java.awt.Polygon instances whose last vertex repeats the first qualify, so the Path2D
   * shapes built above are never treated as closed by the merge code.
   */
  public static boolean isClosedPolygon(final Shape s) {
    if (s instanceof Polygon) {
      Polygon p = (Polygon) s;
      return (p.npoints > 2) && (p.xpoints[0] == p.xpoints[p.npoints - 1])
          && (p.ypoints[0] == p.ypoints[p.npoints - 1]);
    }
    return false;
  }

  private static boolean isPolygon(final int shapeType) {
    return (shapeType == 5 || shapeType == 25 || shapeType == 15);
  }

  private static boolean isPolyline(final int shapeType) {
    return (shapeType == 3 || shapeType == 23 || shapeType == 13);
  }

  /**
   * Compares integer bounding rectangles inclusively, so boxes that merely touch along an edge or
   * corner count as intersecting.
   */
  private static boolean doesIntersect(final Shape sA, final Shape sB) {
    Rectangle ra = sA.getBounds();
    Rectangle rb = sB.getBounds();
    return (ra.x <= (rb.x + rb.width)) && ((ra.x + ra.width) >= (rb.x))
        && (ra.y <= (rb.y + rb.height)) && ((ra.y + ra.height) >= (rb.y));
  }

  public static List<Shape> mergeShapes(final List<Shape> lstShapesOrigin,
      final boolean removeBoundaries) {
    // Works on a copy so the caller's list is not modified; the loop ends because each pass either
    // removes the head or replaces two shapes with one.
    List<Shape> lstShapes = new ArrayList<Shape>(lstShapesOrigin);
    List<Shape> shapesWithoutNeighbour =
        new ArrayList<Shape>();

    while (lstShapes.size() > 0) {
      Shape shapeA = lstShapes.get(0);
      if (isClosedPolygon(shapeA)) {
        boolean mergeDone = false;
        // Looks for the first later closed polygon with overlapping bounds that actually merges;
        // the merged result is appended to the end and revisited later, so chains of neighbours
        // fuse one pair at a time.
        for (int iB = 1; iB < lstShapes.size(); iB++) {
          Shape shapeB = lstShapes.get(iB);
          if (isClosedPolygon(shapeB)) {
            if (doesIntersect(shapeA, shapeB)) {
              List<Polygon> newShapes = mergePolygon((Polygon) shapeA, (Polygon) shapeB);
              if (newShapes != null) {
                // Removal goes by equals, which Polygon does not override, so exactly these
                // instances are taken out.
                lstShapes.remove(shapeA);
                lstShapes.remove(shapeB);
                lstShapes.add(newShapes.get(0));

                for (int i = 1; i < newShapes.size(); i++) {
                  shapesWithoutNeighbour.add(newShapes.get(i));
                }

                mergeDone = true;
                break;
              }
            }
          }
        }

        if (mergeDone) {
          continue;
        }
      }

      // Reached for open shapes, non-Polygon shapes and closed polygons with no mergeable partner;
      // they go to the output unchanged.
      shapesWithoutNeighbour.add(shapeA);
      lstShapes.remove(shapeA);
    }

    // With removeBoundaries the result keeps only closed polygons, dropping every other shape.
    if (removeBoundaries) {
      List<Shape> lstClosedPolys = new ArrayList<Shape>();
      for (Shape shape : shapesWithoutNeighbour) {
        if (isClosedPolygon(shape)) {
          lstClosedPolys.add(shape);
        }
      }
      return lstClosedPolys;
    }

    return shapesWithoutNeighbour;
  }

  // wraps an index onto the points of a closed polygon, ignoring the repeated closing point
  private static int cyclic(final Polygon p, int id) {
    // Indices run over npoints - 1 distinct vertices; adding ten laps first makes offsets down to
    // minus ten laps non-negative, e.g. with npoints 5, id -1 becomes 39, and 39 % 4 is 3.
    id += 10 * (p.npoints - 1);
    return id % (p.npoints - 1);
  }

  private static void addPointsToPolygon(final Polygon pDst, final Polygon pSrc, final int iStart,
      final int iEnd, final int dir) {

    // Walks from iStart in direction dir up to and including iEnd; with four distinct vertices,
    // iStart 3, iEnd 1 and dir 1 adds vertices 3, 0, 1.
    int idEnd = cyclic(pSrc, iEnd + dir);
    for (int i = cyclic(pSrc, iStart); cyclic(pSrc, i) != idEnd; i = cyclic(pSrc, i + dir)) {
      pDst.addPoint(pSrc.xpoints[i], pSrc.ypoints[i]);
    }
  }

  private static boolean isSamePoint(final Polygon pA, final int iA, final Polygon pB, final int iB) {
    return (pB.xpoints[cyclic(pB, iB)] == pA.xpoints[cyclic(pA, iA)])
        && (pB.ypoints[cyclic(pB, iB)] == pA.ypoints[cyclic(pA, iA)]);
  }

  /**
   * Finds a vertex of pA that also appears in pB and whose neighbour matches in one direction
   * along pB, measures how far the shared run goes, and stitches the two outlines together around
   * it.
   */
  private static List<Polygon> mergePolygon(final Polygon pA, final Polygon pB) {
    int nbA = pA.npoints - 1;
    int nbB = pB.npoints - 1;

    for (int iA = 0; iA < nbA; iA++) {
      int x = pA.xpoints[iA];
      int y = pA.ypoints[iA];
      // is there any point of pA within pB ?
      for (int iB = 0; iB < nbB; iB++) {
        if ((pB.xpoints[iB] == x) && (pB.ypoints[iB] == y)) {
          // test if we have the same following/preceding editPoints like this :
          // bbaaacc-cc & bbaaacc-cc
          // or like this
          // ccc-bbaaaccc & bbaaacc-cc
          int dir;
          // dir records whether pB runs the shared stretch in the same order as pA (1) or reversed
          // (-1).
          if (isSamePoint(pA, iA + 1, pB, iB + 1)) {
            dir = 1;
          } else if (isSamePoint(pA, iA + 1, pB, iB - 1)) {
            dir = -1;
          } else {
            continue;
          }

          int k;
          // Extends the match one vertex at a time; on exit k is the first offset that differs, or
          // a vertex-count limit.
          for (k = 1; (k < pA.npoints) && (k < pB.npoints) && isSamePoint(pA, iA + k, pB, iB + k
              * dir); k++) {
          }

          if (k >= pA.npoints) {
            // B is completely embedded in A
            // we will consider as B is internal
            List<Polygon> tabShape = new ArrayList<Polygon>();
            tabShape.add(pA);
            return tabShape;
          }

          // After the decrement k is the last matching offset, so the shared run covers vertices
          // iA to iA + k.
          k--;

          // Only two common vertices means a single shared edge, which is not enough to merge; the
          // search moves on.
          if (k == 1) {
            // not enough common connection
            continue;
          }
          Polygon newPolygon = new Polygon();

          // we add B and disconnect it
          addPointsToPolygon(newPolygon, pB, iB, iB + k * dir, -dir);
          // we connect A
          addPointsToPolygon(newPolygon, pA, iA + k + 1, iA, 1);
          // we return the merged polygon
          List<Polygon> tabShape = new ArrayList<Polygon>();
          tabShape.add(newPolygon);
          return tabShape;
        }
      }
    }
    return null;
  }

  private static List<Polygon> healPolygon(final Polygon p) {
    List<Polygon> lstPolygon = new ArrayList<Polygon>();

    int nb = p.npoints - 1;
    for (int i = 0; i < (p.npoints - 1); i++) {
      int x = p.xpoints[i];
      int y = p.ypoints[i];
      // is this point present elsewhere in the polygon ?
      for (int j = 0; j < nb; j++) {
        int id = cyclic(p, j);
        // Only the first other occurrence of vertex i is examined, because the break below ends
        // the inner search.
        if ((id != i) && (p.xpoints[j] == x) && (p.ypoints[j] == y)) {
          // we have a cycle
          int k1 = 1;
          // k1 counts how far the outline runs forward from i while it retraces backward from j;
          // k2 does the same in the other direction, measuring a doubled-back stretch.
          while (isSamePoint(p, i + k1, p, j - k1)) {
            k1++;
          }
          k1--;

          int k2 = 1;
          while (isSamePoint(p, i - k2, p, j + k2)) {
            k2++;
          }
          k2--;
          if ((k1 > 0) || (k2 > 0)) {
            // When the two ends of that stretch meet, the polygon is split into the outline
            // outside the stretch and a boundary piece covering half of it.
            if (isSamePoint(p, i + k1, p, i - k2)) {
              // there is only one cycle for each point, else we split the polygon
              Polygon newPolygon = new Polygon();
              addPointsToPolygon(newPolygon, p, i + k1, i - k2, 1);

              Polygon boundary = new Polygon();
              addPointsToPolygon(boundary, p, i + k1 - ((k1 + k2) / 2), i + k1, 1);
              lstPolygon.add(newPolygon);
              lstPolygon.add(boundary);
              return lstPolygon;
            }

          }
          break;
        }
      }
    }
    lstPolygon.add(p);
    return lstPolygon;
  }

  public static Polygon simplify(final Polygon p, final int precision) {
    Polygon newPolygon = new Polygon();
    // Polygons under six points are returned as the same instance.
    if (p.npoints < 6) {
      return p;
    }

    // The stride is fixed at four whatever precision is; with ten points this keeps indices 0, 4
    // and 8.
    for (int i = 0; i < p.npoints; i += 4) {
      newPolygon.addPoint(p.xpoints[i], p.ypoints[i]);
    }

    // we have to close the shape
    if (newPolygon.xpoints[newPolygon.npoints - 1] != p.xpoints[p.npoints - 1]
        || newPolygon.ypoints[newPolygon.npoints - 1] != p.ypoints[p.npoints - 1]) {
      // Appends the original last point when the stride skipped it, so a closed input stays
      // closed; in the ten-point example index 9 is added.
      newPolygon.addPoint(p.xpoints[p.npoints - 1], p.ypoints[p.npoints - 1]);
    }

    return newPolygon;

  }

  public static List<Shape> simplify(final List<Shape> lstShapes, final int precision) {
    List<Shape> lstNew = new ArrayList<Shape>();
    for (Shape shape : lstShapes) {
      // Only Polygon instances are kept; other shapes, including the Path2D shapes built above,
      // are dropped from the result.
      if (shape instanceof Polygon) {
        lstNew.add(simplify((Polygon) shape, precision));
      }
    }
    return lstNew;
  }
}
