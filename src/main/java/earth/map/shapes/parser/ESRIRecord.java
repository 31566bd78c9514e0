package earth.map.shapes.parser;

/**
 * A record of an ESRI shape file.
 */
public abstract class ESRIRecord extends ShapeUtils {

	/**
	 * Read the record content from a byte array.
	 * 
	 * @param b
	 *            array of bytes to parse
	 * @param off
	 *            offset in b of the record content, which starts with the shape type (the
	 *            8-byte record header is before it)
	 */
	public abstract void read(byte[] b, int off);
}
