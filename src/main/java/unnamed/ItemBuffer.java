package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The text store of a page: the builder adds each string's UTF-8 bytes and keeps the returned
 * index in its record. Each string is stored as a two-byte length and its bytes; ints[i] is where
 * string i starts. While the page is built the bytes go to out (out2 writes into it); when the
 * page is finished ItemInfo keeps out's bytes in bytes and drops both streams.
 */
public final class ItemBuffer {
	public byte[] bytes = null;
	public int[] ints = null;
	public short count = 0;
	// Starting size of out; 0 for the default
	public int limit;
	public ByteArrayOutputStream out = null;
	public DataOutputStream out2 = null;

	public ItemBuffer() {
		this(0);
	}

	public ItemBuffer(int limit) {
		this.limit = limit;
	}

	/**
	 * Starts an empty store.
	 */
	public final void open() {
		// The stream grows as needed; limit only sets its first capacity.
		this.out = new ByteArrayOutputStream(this.limit > 0 ? this.limit : 256);
		this.out2 = new DataOutputStream(this.out);
		this.bytes = null;
		this.ints = new int[16];
		this.count = 0;
	}

	/**
	 * Returns the index of the stored string.
	 */
	public final int addBytes(byte[] data) {
		// The offset table doubles when full, so adding a string stays cheap on average.
		if (this.count == this.ints.length) {
			int[] grown = new int[this.ints.length * 2];
			System.arraycopy(this.ints, 0, grown, 0, this.count);
			this.ints = grown;
		}
		// The offset is taken before writing, so it points at the length prefix rather than the
		// text.
		this.ints[this.count] = this.out.size();
		try {
			this.out2.writeShort(data.length);
			this.out2.write(data);
		} catch (IOException e) {
		}
		return this.count++;
	}

	/**
	 * Returns the index of the first string, from index from on, that contains text, or -1.
	 */
	public final int firstMatch(int from, String text) {
		for (int i = from; i < this.count; i++) {
			// Case-sensitive substring match; an empty text matches the first string at or after
			// from.
			if (this.getString((short) i).indexOf(text) != -1) {
				return i;
			}
		}
		return -1;
	}

	public final String getString(short id) {
		// While the page is being built, bytes is null and the text is read from a copy of out.
		byte[] data = this.bytes != null ? this.bytes : this.out.toByteArray();
		int off = this.ints[id];
		// The prefix is read unsigned and big-endian, as writeShort stored it; for example, bytes
		// 01 02 give 258.
		int len = (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
		try {
			return new String(data, off + 2, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The platform encoding is used only where UTF-8 is not supported.
			return new String(data, off + 2, len);
		}
	}
}
