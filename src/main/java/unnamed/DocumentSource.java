package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The node-tree codec of the server protocols, and the reader of a page sent as such a tree.
 * <p>
 * A tree is made of Resource nodes: startIndex is the field tag, valueType says 1 optional,
 * 2 required, 3 repeated (after reading: 0 read, -1 absent), type the kind of value (1 int,
 * 12 string, 13 bytes, 14 message, whose value is an Object[] of child nodes), next links the
 * further values of a repeated field. On the wire each value is a key (tag &lt;&lt; 3 | wire type)
 * and the value in protocol-buffer form: ints as varints (wire type 0), strings (UTF-8), bytes
 * and messages with a varint length first (wire type 2). Reading fills a template tree: the
 * caller builds the nodes it expects and gets them back with the values read.
 * <p>
 * A page stream is a sequence of such fields read one after another and given to the page's
 * builder: 1 title, 2 text, 3 line breaks (int), 4 link {1 href, 2 text}, 5 image {1 src, 2 alt,
 * 3 image bytes, 4 frame table}, 6 the page's address, 7 a piece of the bookmark list the sync
 * server sends (bytes: a deflated piece, as BookmarkScreen.appendEncoded reads it), 8 the end
 * of that list (int; the pieces read replace the bookmarks). For an HTML page the object is only the
 * text source the HTML handler reads: stream, charset and setEncoding.
 */
public final class DocumentSource {
	public CancelToken cancelToken;
	/** The charset of an HTML page, from its Content-Type; null while unknown. */
	public String charset;
	/** The byte stream of an HTML page, and its characters in the charset setEncoding chose. */
	public InputStream stream;
	public Reader reader;

	private GameCanvas canvas;
	private CardList cardList;
	private ItemInfo page;
	private DataInputStream input;
	private RecordReader records;
	private int flags;
	private Object[] tables;

	/**
	 * flags packs (Geometry.packInts) a version in the high half and, in the low half, the mode
	 * the page's builder is opened and closed with (ItemInfo.initRules/releaseRules).
	 */
	public DocumentSource(GameCanvas canvas, CardList cardList, ItemInfo page, DataInputStream input,
			RecordReader records, int flags) {
		this.canvas = canvas;
		this.cardList = cardList;
		this.page = page;
		this.input = input;
		this.records = records;
		this.flags = flags;
	}

	/** tables[0] maps an image address to its slot, tables[1] an animation's address to its slot. */
	public final void setTables(Object[] tables) {
		this.tables = tables;
	}

	public final void setEncoding(InputStream in, String charset) throws UnsupportedEncodingException {
		this.reader = new InputStreamReader(in, charset);
		this.stream = in;
	}

	/**
	 * Reads the page stream into the page. The stream read is the token's input when a token is
	 * set (its head was read by CancelToken.readFrom/finishRead), else the stream given.
	 */
	public final void parse() throws IOException {
		// The token's input is preferred because its head has already been read from it.
		DataInputStream in = cancelToken != null && cancelToken.input != null ? cancelToken.input : input;
		page.initRules(flags & 0xFFFF);
		// Must match the check in finish, so the block pushed here is the one popped there.
		if (ownBlock()) {
			page.pushEmpty1();
		}
		int key;
		// The loop stops at a clean end of the stream or on cancel. A stream that ends inside a
		// field throws instead.
		while ((cancelToken == null || !cancelToken.isCanceled()) && (key = readKey(in)) != -1) {
			// Key 0x12 is tag 2 with wire type 2.
			int tag = key >>> 3;
			int wire = key & 7;
			switch (tag) {
			case 1:
				page.setTitle(readString(in));
				break;
			case 2:
				page.addText(readString(in));
				break;
			case 3:
				// The value is a count of line breaks; 0 or a negative value adds none.
				for (int n = (int) readVarint(in); n > 0; n--) {
					page.newLine();
				}
				break;
			case 4: {
				// A link with no text is still opened and closed; an absent href reaches beginLink
				// as null.
				Resource link = readMessage(in, new Resource[] { field(1, 12), field(2, 12) });
				page.beginLink((String) childAt(link, 0).value, null);
				if (childAt(link, 1).value != null) {
					page.addText((String) childAt(link, 1).value);
				}
				page.endLink();
				break;
			}
			case 5:
				addImage(readMessage(in, new Resource[] { field(1, 12), field(2, 12), field(3, 13), field(4, 13) }));
				break;
			case 6: {
				String url = readString(in);
				page.setUrl(url);
				if (cancelToken != null) {
					cancelToken.currentUrl = url;
				}
				break;
			}
			case 7:
				BookmarkScreen.appendEncoded(new String(Geometry.toChars(readBytes(in))));
				break;
			case 8:
				// The value is read only to consume it; the tag alone triggers the restore.
				readVarint(in);
				if (BookmarkScreen.restoreFromBuffer() && canvas != null) {
					canvas.refreshFavorite(true);
				}
				break;
			default:
				// Unknown tags are skipped by their wire type so that the page continues to read;
				// an unknown wire type throws.
				skip(in, wire);
				break;
			}
			if (page.checkRefresh() && canvas != null) {
				canvas.requestRepaint();
			}
			if (cancelToken != null && records != null) {
				cancelToken.progress(records.count, records.total);
			}
		}
	}

	/**
	 * An image the page stream carries: the slot comes from the page's link table (one slot per
	 * address, remembered in tables[0]); the bytes go into it, a frame table into an animation.
	 */
	private void addImage(Resource image) {
		String src = (String) childAt(image, 0).value;
		String alt = (String) childAt(image, 1).value;
		// An address seen before reuses its slot, so repeated images share one slot.
		Integer known = tables == null || src == null ? null : (Integer) ((Hashtable) tables[0]).get(src);
		int slot = known != null ? known.intValue()
				: page.addImage(Geometry.toBytes(src), alt == null ? null : Geometry.toBytes(alt), null);
		if (tables != null && src != null) {
			((Hashtable) tables[0]).put(src, new Integer(slot));
		}
		byte[] frames = (byte[]) childAt(image, 3).value;
		if (frames != null) {
			// A frame table is loaded only the first time its address is seen; later occurrences
			// only reuse the slot.
			if (tables == null || src == null || ((Hashtable) tables[1]).get(src) == null) {
				page.navigator.loadFrameTable(slot, frames);
			}
			if (tables != null && src != null) {
				((Hashtable) tables[1]).put(src, new Integer(slot));
			}
		} else if (childAt(image, 2).value != null) {
			page.navigator.storeImage(slot, (byte[]) childAt(image, 2).value);
		}
	}

	/**
	 * A page built in mode 2 without the panel (state bit 14) gets no block from initRules; the
	 * stream has no record that opens one, so the reader opens and closes the page's block itself.
	 */
	private boolean ownBlock() {
		return (flags & 0xFFFF) == 2 && !page.hasStateBit(14);
	}

	/** Closes the page's builder (laying it out) and shows the result. */
	public final void finish() {
		if (ownBlock()) {
			page.popNode();
		}
		page.releaseRules(flags & 0xFFFF);
		if (cardList != null) {
			cardList.requestRepaint();
		}
	}

	public final void close() {
		Geometry.closeQuietly(input);
		Geometry.closeQuietly(records);
		Geometry.closeQuietly(stream);
		input = null;
		records = null;
		stream = null;
		reader = null;
	}

	// ---------------------------------------------------------------- the codec

	/** The index-th child of a message node; null when the node holds no message. */
	public static Resource childAt(Resource node, int index) {
		if (node == null || !(node.value instanceof Object[])) {
			return null;
		}
		Object[] children = (Object[]) node.value;
		// An index out of range gives null as well.
		return index < 0 || index >= children.length ? null : (Resource) children[index];
	}

	/** Writes the fields of the message root (its children, each with its next values). */
	public static void writeEntry(DataOutputStream out, Resource root) throws IOException {
		if (root == null || !(root.value instanceof Object[])) {
			return;
		}
		Object[] children = (Object[]) root.value;
		for (int i = 0; i < children.length; i++) {
			for (Resource node = (Resource) children[i]; node != null; node = node.next) {
				Object value = node.value;
				// A null value writes nothing, so an absent field stays absent on the wire.
				if (value == null) {
					continue;
				}
				int tag = node.startIndex;
				// Written with wire type 0. A negative int is sign-extended to long and takes 10
				// bytes: -1 becomes nine 0xFF bytes and then 0x01, and the reader's cast to int
				// restores it.
				if (node.type == 1 || node.type != 14 && value instanceof Integer) {
					writeVarint(out, tag << 3);
					writeVarint(out, ((Integer) value).intValue());
				} else if (node.type == 14 || value instanceof Object[]) {
					// A nested message is encoded into a buffer first, because its length must
					// precede it.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream body = new DataOutputStream(bytes);
					writeEntry(body, node);
					body.flush();
					writeBytes(out, tag, bytes.toByteArray());
				} else {
					writeBytes(out, tag, value instanceof byte[] ? (byte[]) value : Geometry.toBytes(value.toString()));
				}
			}
		}
	}

	/**
	 * Reads the fields of a message into root, a template whose value holds one node per field
	 * it expects. Afterwards each slot holds the value read (valueType 0; a repeated field as a
	 * chain over next) or the template emptied with valueType -1 when the field was absent.
	 * Fields with no template are skipped. Reads up to the end of the stream.
	 */
	public static void readEntry(DataInputStream in, Resource root) throws IOException {
		Object[] templates = (Object[]) root.value;
		Object[] values = new Object[templates.length];
		int key;
		while ((key = readKey(in)) != -1) {
			int tag = key >>> 3;
			// Searching from the end means that, when two templates share a tag, the later one
			// gets the value.
			int i = templates.length - 1;
			while (i >= 0 && (templates[i] == null || ((Resource) templates[i]).startIndex != tag)) {
				i--;
			}
			if (i < 0) {
				skip(in, key & 7);
				continue;
			}
			Resource template = (Resource) templates[i];
			// The template itself is never filled, so the same template can be passed to readEntry
			// again.
			Resource node = copy(template);
			node.valueType = 0;
			switch (template.type) {
			case 1:
				node.value = new Integer((int) readVarint(in));
				break;
			case 12:
				node.value = readString(in);
				break;
			case 14: {
				// A nested message gets fresh copies of its child templates, so repeated values do
				// not share nodes.
				node.value = copyChildren((Object[]) template.value);
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(readBytes(in)));
				readEntry(body, node);
				break;
			}
			default:
				node.value = readBytes(in);
				break;
			}
			// The values of a repeated field are chained in stream order.
			if (values[i] == null) {
				values[i] = node;
			} else {
				Resource last = (Resource) values[i];
				while (last.next != null) {
					last = last.next;
				}
				last.next = node;
			}
		}
		// An absent field gets an empty copy marked -1, so callers find a node with a null value
		// rather than a null slot.
		for (int i = 0; i < templates.length; i++) {
			if (values[i] == null && templates[i] != null) {
				Resource absent = copy((Resource) templates[i]);
				absent.valueType = -1;
				values[i] = absent;
			}
		}
		// Assigned only after the whole read, so a read that throws leaves root.value as it was.
		root.value = values;
	}

	/**
	 * Reads the stored entry key of table (a server entry: its bytes, inflated if compressed) into
	 * template; the filled template, or null when there is no such entry or it does not read.
	 */
	public static Resource findEntry(Hashtable table, String key, Resource template) {
		Resource entry = table == null || key == null ? null : (Resource) table.get(key);
		byte[] bytes = SidebarStore.readNodeBytes(entry);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			readEntry(in, template);
			return template;
		} catch (Exception e) {
			return null;
		} finally {
			Geometry.closeQuietly(in);
		}
	}

	/** The trees read from the entry key of table, as a list (empty when nothing was read). */
	public static Vector fetchAll(Hashtable table, String key, Resource template) {
		// The list holds at most one tree.
		Vector results = new Vector();
		Resource tree = findEntry(table, key, template);
		if (tree != null) {
			results.addElement(tree);
		}
		return results;
	}

	private static Resource field(int tag, int kind) {
		Resource node = new Resource();
		node.startIndex = (short) tag;
		node.valueType = 1;
		node.type = (byte) kind;
		return node;
	}

	private static Resource readMessage(DataInputStream in, Resource[] fields) throws IOException {
		Resource message = new Resource();
		message.type = 14;
		message.value = fields;
		readEntry(new DataInputStream(new ByteArrayInputStream(readBytes(in))), message);
		return message;
	}

	private static Resource copy(Resource template) {
		Resource node = new Resource();
		node.startIndex = template.startIndex;
		node.valueType = template.valueType;
		node.type = template.type;
		node.compressed = template.compressed;
		return node;
	}

	private static Object[] copyChildren(Object[] templates) {
		Object[] children = new Object[templates == null ? 0 : templates.length];
		for (int i = 0; i < children.length; i++) {
			Resource template = (Resource) templates[i];
			if (template != null) {
				Resource child = copy(template);
				child.value = template.type == 14 ? copyChildren((Object[]) template.value) : null;
				children[i] = child;
			}
		}
		return children;
	}

	private static void writeVarint(DataOutputStream out, long value) throws IOException {
		// Sends 7 bits per byte, low bits first, with the high bit set on every byte but the last:
		// 300 becomes 0xAC 0x02.
		while ((value & ~0x7FL) != 0) {
			out.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.writeByte((int) value);
	}

	private static void writeBytes(DataOutputStream out, int tag, byte[] data) throws IOException {
		writeVarint(out, tag << 3 | 2);
		writeVarint(out, data.length);
		out.write(data);
	}

	/** A varint; EOFException when the stream ends before its first byte. */
	private static long readVarint(DataInputStream in) throws IOException {
		long value = 0;
		// At most 10 bytes; a longer varint throws IOException.
		for (int shift = 0; shift < 64; shift += 7) {
			int b = in.read();
			// Thrown at any byte. readKey turns it into -1, so a key cut short reads as the end of
			// the stream.
			if (b < 0) {
				throw new EOFException();
			}
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("varint");
	}

	/** The key of the next field; -1 at the end of the stream. */
	private static int readKey(DataInputStream in) throws IOException {
		try {
			return (int) readVarint(in);
		} catch (EOFException end) {
			return -1;
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[(int) readVarint(in)];
		in.readFully(data);
		return data;
	}

	private static String readString(DataInputStream in) throws IOException {
		return new String(readBytes(in), "UTF-8");
	}

	private static void skip(DataInputStream in, int wire) throws IOException {
		switch (wire) {
		case 0:
			readVarint(in);
			break;
		case 1:
			// Wire type 1 is a fixed 8 bytes, and wire type 5 a fixed 4.
			in.skipBytes(8);
			break;
		case 2:
			readBytes(in);
			break;
		case 5:
			in.skipBytes(4);
			break;
		// Other wire types, groups included, cannot be skipped and end the read.
		default:
			throw new IOException("wire type " + wire);
		}
	}
}
