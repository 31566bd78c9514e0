package earth.map.shapes.parser;

/**
 * Readers of the numbers stored in ESRI shape files: the file and record headers are big-endian,
 * the record contents little-endian.
 */
public class ShapeUtils {

	/**
	 * Read a big-endian 4-byte integer.
	 * 
	 * @param b
	 *            array of bytes to parse
	 * @param off
	 *            offset of the integer in b
	 * @return the integer
	 */
	public static int readBEInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/**
	 * Read a little-endian 4-byte integer.
	 * 
	 * @param b
	 *            array of bytes to parse
	 * @param off
	 *            offset of the integer in b
	 * @return the integer
	 */
	public static int readLEInt(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	/**
	 * Read a little-endian 8-byte double.
	 * 
	 * @param b
	 *            array of bytes to parse
	 * @param off
	 *            offset of the double in b
	 * @return the double
	 */
	public static double readLEDouble(byte[] b, int off) {
		long bits = (readLEInt(b, off) & 0xffffffffL) | ((long) readLEInt(b, off + 4) << 32);
		return Double.longBitsToDouble(bits);
	}
}
