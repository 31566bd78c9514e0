package earth.map.shapes.parser;

/**
 * Interface used by the reader to signal his work is done.
 * 
 */
public interface Closable {

	/**
	 * Called by the reader when its work ends; success tells whether it completed.
	 */
	public boolean close(boolean success);

}
