package unnamed;

import java.util.Hashtable;

/**
 * The settings of one parse, handed to HtmlHandler (its settings field): the request's mode
 * bits (bit 1 keeps the pending sub-requests of the page, HtmlFormHandler.parseStream) and the
 * name/value pairs the page declares in its param tags (HtmlFormHandler.handleParam).
 */
public final class RenderState
{
	public int mode;

	private Hashtable values = new Hashtable();

	/** Sets a page parameter; a null value removes it. */
	public final void put(String key, String value)
	{
		// Hashtable refuses null values, so a null is taken as removing the key.
		if ( value == null )
			values.remove(key);
		else
			values.put(key, value);
	}
}
