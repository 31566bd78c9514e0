package earth.map.shapes.parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Spatial index of the polyline and polygon records of an ESRI shape file: the offset, length and
 * bounding box of each record. It is read from the .ssx file beside the shape file when there is
 * one (see FileIndex), else found by going through the shape file record after record.
 */
public class SpatialIndex {

	/** Content of the whole shape file. */
	protected byte[] shp;

	/** The indexed records. */
	protected List<Entry> entries;

	/**
	 * Open the shape file as a class-path resource, or else as a file path, with its index.
	 * 
	 * @param shpFile
	 *            the shape file
	 * @throws IOException
	 *             when the shape file cannot be read
	 */
	public SpatialIndex(String shpFile) throws IOException {
		InputStream in = open(shpFile);
		if (in == null) {
			throw new FileNotFoundException(shpFile);
		}
		try (InputStream s = in) {
			shp = s.readAllBytes();
		}
		InputStream ssx = open(ssxFile(shpFile));
		if (ssx == null) {
			entries = scan(shp);
		} else {
			try (DataInputStream s = new DataInputStream(new BufferedInputStream(ssx))) {
				entries = FileIndex.read(s);
			}
		}
	}

	/**
	 * @return the records whose bounding box meets the given box, in degrees
	 */
	public ESRIRecord[] locateRecords(double xmin, double ymin, double xmax, double ymax) {
		List<ESRIRecord> records = new ArrayList<ESRIRecord>();
		for (Entry e : entries) {
			if (e.xmin <= xmax && e.xmax >= xmin && e.ymin <= ymax && e.ymax >= ymin) {
				records.add(readRecord(e));
			}
		}
		return records.toArray(new ESRIRecord[0]);
	}

	/**
	 * @return the record of the entry, read from the shape file
	 */
	protected ESRIRecord readRecord(Entry e) {
		ESRIRecord record = new ESRIPolygonRecord();
		// the content follows the 8-byte record header
		record.read(shp, e.offset + 8);
		return record;
	}

	/** Opens a class-path resource, or else a file; null when there is neither. */
	private static InputStream open(String name) throws IOException {
		InputStream in = SpatialIndex.class.getClassLoader().getResourceAsStream(name);
		if (in == null && new File(name).isFile()) {
			in = new FileInputStream(name);
		}
		return in;
	}

	private static String ssxFile(String shpFile) {
		return shpFile.replaceAll("\\.shp$", "") + ".ssx";
	}

	/**
	 * Goes through the shape file record after record, from the end of the 100-byte header to the
	 * file length it gives, and keeps the polyline and polygon records.
	 */
	private static List<Entry> scan(byte[] shp) {
		List<Entry> entries = new ArrayList<Entry>();
		// lengths are counted in 16-bit words
		int end = 2 * ShapeUtils.readBEInt(shp, 24);
		int off = 100;
		while (off < end) {
			int length = 2 * ShapeUtils.readBEInt(shp, off + 4);
			int type = ShapeUtils.readLEInt(shp, off + 8);
			if (type == 3 || type == 5) {
				entries.add(new Entry(off, length, ShapeUtils.readLEDouble(shp, off + 12), ShapeUtils.readLEDouble(shp, off + 20),
						ShapeUtils.readLEDouble(shp, off + 28), ShapeUtils.readLEDouble(shp, off + 36)));
			}
			off += 8 + length;
		}
		return entries;
	}

	/** A record of the shape file: its offset, its content length in bytes and its box. */
	protected static class Entry {
		final int offset;
		final int length;
		final double xmin;
		final double ymin;
		final double xmax;
		final double ymax;

		Entry(int offset, int length, double xmin, double ymin, double xmax, double ymax) {
			this.offset = offset;
			this.length = length;
			this.xmin = xmin;
			this.ymin = ymin;
			this.xmax = xmax;
			this.ymax = ymax;
		}
	}

	/**
	 * The .ssx index file: the number of records, then for each record its offset, its content
	 * length in bytes and its box (xmin, ymin, xmax, ymax), all big-endian.
	 */
	public static class FileIndex {

		/**
		 * Writes the .ssx index of a shape file beside it.
		 * 
		 * @param shpFile
		 *            path of the shape file
		 */
		public static void create(String shpFile) {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ssxFile(shpFile))))) {
				List<Entry> entries = scan(Files.readAllBytes(Paths.get(shpFile)));
				out.writeInt(entries.size());
				for (Entry e : entries) {
					out.writeInt(e.offset);
					out.writeInt(e.length);
					out.writeDouble(e.xmin);
					out.writeDouble(e.ymin);
					out.writeDouble(e.xmax);
					out.writeDouble(e.ymax);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		static List<Entry> read(DataInputStream in) throws IOException {
			int n = in.readInt();
			List<Entry> entries = new ArrayList<Entry>(n);
			for (int i = 0; i < n; i++) {
				entries.add(new Entry(in.readInt(), in.readInt(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
			}
			return entries;
		}
	}
}
