package earth.map.shapes.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Spatial index that also finds the records lying inside a box.
 */
public class SpatialIndexPlus extends SpatialIndex {

	public SpatialIndexPlus(String shpFile) throws IOException {
		super(shpFile);
	}

	/**
	 * @return the records whose bounding box lies inside the given box, in degrees; a record that
	 *         only crosses the box is left out
	 */
	public ESRIRecord[] getRecords(double xmin, double ymin, double xmax, double ymax) {
		List<ESRIRecord> records = new ArrayList<ESRIRecord>();
		for (Entry e : entries) {
			if (e.xmin >= xmin && e.xmax <= xmax && e.ymin >= ymin && e.ymax <= ymax) {
				records.add(readRecord(e));
			}
		}
		return records.toArray(new ESRIRecord[0]);
	}
}
