package earth.map.shapes.parser;

/**
 * A polyline (shape type 3) or polygon (shape type 5) record: one poly per part.
 */
public class ESRIPolygonRecord extends ESRIRecord {

	/** The parts of the record, each an ESRIPoly.ESRIFloatPoly. */
	public ESRIPoly[] polygons;

	/**
	 * Read the parts of the record. The content is the shape type, the bounding box (4 doubles),
	 * the number of parts, the number of points, the index of the first point of each part, then
	 * the points as (x, y) doubles.
	 */
	@Override
	public void read(byte[] b, int off) {
		int nParts = readLEInt(b, off + 36);
		int nPoints = readLEInt(b, off + 40);
		int points = off + 44 + 4 * nParts;
		polygons = new ESRIPoly[nParts];
		for (int i = 0; i < nParts; i++) {
			int first = readLEInt(b, off + 44 + 4 * i);
			// a part ends where the next one starts, the last one with the record
			int end = (i + 1 < nParts) ? readLEInt(b, off + 48 + 4 * i) : nPoints;
			polygons[i] = new ESRIPoly.ESRIFloatPoly(end - first);
			polygons[i].read(b, points + 16 * first, false);
		}
	}
}
