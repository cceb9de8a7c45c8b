package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The style table of a page (ItemInfo.ruleSet): every computed style the page's records use,
 * each kept once, scaled to the page. A record holds the index add returned. The table is saved
 * and loaded with the page (ItemInfo.writeState/readState), and size() is what it adds to the
 * saved state.
 * <p>
 * A style keeps the values and the image URL of the Attribute it was made from. Attribute keeps
 * its font names to itself, so they are not part of the table.
 */
public final class RuleSet
{
	// Attribute.UNITS index of "px"
	private static final int PX = 9;

	private Vector styles = new Vector();
	// key of a style -> Integer index
	private Hashtable indexes = new Hashtable();
	// bytes write() puts out: the count, then the styles
	private int bytes = 4;

	/**
	 * Adds a style and returns its index, the index of an equal style if the table has one.
	 * Pixel lengths are scaled by scale/256 (ItemInfo.scale: a layout made for a 240 pixel width).
	 */
	public final int add(Attribute rule, int scale)
	{
		Attribute style = new Attribute();
		style.copyFrom(rule);
		for ( int id = 0; id <= rule.maxIndex; id++ )
		{
			// Only values of type px are scaled; other units stay as they are. Example: 10 px at
			// scale 384 gives 10 * 384 >> 8 = 15. The long product keeps large values from
			// overflowing.
			if ( rule.isSet(id) && rule.getDefaultType(id) == PX )
				style.set(id, (int)((long)rule.getValueOrDefault(id) * scale >> 8), (byte)PX);
		}
		return put(style);
	}

	private int put(Attribute style)
	{
		// Styles with the same set values, types and image URL share a key, and so share one
		// index.
		String key = keyOf(style);
		Integer found = (Integer)indexes.get(key);
		if ( found != null )
			return found.intValue();
		styles.addElement(style);
		int index = styles.size() - 1;
		indexes.put(key, new Integer(index));
		// Only a new style adds to the saved size.
		bytes += sizeOf(style);
		return index;
	}

	/** Bytes this table adds to a saved page (what write puts out). */
	public final int size()
	{
		return bytes;
	}

	/** The style stored at index, or null where there is none. */
	public final Attribute get(int index)
	{
		// Any index outside the table, -1 included, gives null.
		return index >= 0 && index < styles.size() ? (Attribute)styles.elementAt(index) : null;
	}

	public final void clear()
	{
		styles.removeAllElements();
		indexes.clear();
		// 4 bytes remain for the count int that write puts first.
		bytes = 4;
	}

	public final void write(DataOutputStream out) throws IOException
	{
		out.writeInt(styles.size());
		for ( int i = 0; i < styles.size(); i++ )
		{
			Attribute style = (Attribute)styles.elementAt(i);
			out.writeByte(setCount(style));
			for ( int id = 0; id <= style.maxIndex; id++ )
			{
				if ( style.isSet(id) )
				{
					out.writeByte(id);
					out.writeByte(style.getDefaultType(id));
					out.writeInt(style.getValueOrDefault(id));
				}
			}
			out.writeBoolean(style.imageUrl != null);
			if ( style.imageUrl != null )
				out.writeUTF(style.imageUrl);
		}
	}

	/** Replaces the table by the one write put out. */
	public final void read(DataInputStream in) throws IOException
	{
		// Cleared first, so indexes and bytes describe only what is read.
		clear();
		int count = in.readInt();
		for ( int i = 0; i < count; i++ )
		{
			Attribute style = new Attribute();
			int values = in.readByte();
			for ( int j = 0; j < values; j++ )
			{
				int id = in.readByte();
				byte type = in.readByte();
				style.set(id, in.readInt(), type);
			}
			if ( in.readBoolean() )
				style.imageUrl = in.readUTF();
			// Kept at its own index even if it equals an earlier one: records point at it.
			styles.addElement(style);
			String key = keyOf(style);
			// The first of several equal styles keeps the key, so add returns the earliest index.
			if ( indexes.get(key) == null )
				indexes.put(key, new Integer(i));
			bytes += sizeOf(style);
		}
	}

	private static int setCount(Attribute style)
	{
		int n = 0;
		for ( int id = 0; id <= style.maxIndex; id++ )
			if ( style.isSet(id) )
				n++;
		return n;
	}

	private static int sizeOf(Attribute style)
	{
		// Per style: a count byte, 6 bytes per value (id byte, type byte, int), and the boolean. A
		// URL adds writeUTF's 2 length bytes plus its modified UTF-8, where char 0 takes 2 bytes.
		// Example: 2 values and "a.png" give 1 + 12 + 1 + 2 + 5 = 21.
		int size = 1 + 6 * setCount(style) + 1;
		if ( style.imageUrl != null )
		{
			size += 2;
			for ( int i = 0; i < style.imageUrl.length(); i++ )
			{
				char c = style.imageUrl.charAt(i);
				size += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
			}
		}
		return size;
	}

	private static String keyOf(Attribute style)
	{
		StringBuffer key = new StringBuffer();
		for ( int id = 0; id <= style.maxIndex; id++ )
		{
			if ( style.isSet(id) )
				key.append(id).append(':').append(style.getDefaultType(id)).append(':')
				   .append(style.getValueOrDefault(id)).append(';');
		}
		if ( style.imageUrl != null )
			key.append(style.imageUrl);
		return key.toString();
	}
}
