package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates compressed data read from another stream: gzip (starts 1F 8B), zlib (a header whose
 * first byte has method 8 and whose first two bytes are a multiple of 31), otherwise raw deflate.
 * At most limit bytes of output are returned; the caller sets limit before reading.
 */
public final class LimitedInputStream extends InputStream {
	public int limit;
	private InputStream in;
	private InputStream inflater = null;
	private int produced = 0;

	public LimitedInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the first two bytes to tell the format, then puts them back in front of the rest.
	 */
	private InputStream open() throws IOException {
		if (inflater == null) {
			byte[] head = new byte[2];
			int n = 0;
			int b;
			// With fewer than two bytes the stream is short or empty, and neither header test can
			// pass, so it is treated as raw deflate.
			while (n < 2 && (b = in.read()) >= 0) {
				head[n++] = (byte) b;
			}
			// The peeked bytes are put back, so the chosen inflater reads the full stream, its own
			// header included.
			InputStream all = new SequenceInputStream(new ByteArrayInputStream(head, 0, n), in);
			int b0 = head[0] & 0xff;
			int b1 = head[1] & 0xff;
			if (n == 2 && b0 == 0x1f && b1 == 0x8b) {
				inflater = new GZIPInputStream(all);
			} else if (n == 2 && (b0 & 0x0f) == 8 && ((b0 << 8) | b1) % 31 == 0) {
				inflater = new InflaterInputStream(all);
			} else {
				// nowrap true: no zlib header or checksum is expected.
				inflater = new InflaterInputStream(all, new Inflater(true));
			}
		}
		return inflater;
	}

	public int read() throws IOException {
		// limit is checked before the format is read, so with a limit of 0 the source is never
		// touched.
		if (produced >= limit) {
			return -1;
		}
		int b = open().read();
		if (b >= 0) {
			produced++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (produced >= limit) {
			return -1;
		}
		// Clamping each request keeps the total at no more than limit across any number of reads.
		if (len > limit - produced) {
			len = limit - produced;
		}
		int n = open().read(b, off, len);
		if (n > 0) {
			produced += n;
		}
		return n;
	}

	public void close() throws IOException {
		if (inflater != null) {
			inflater.close();
		} else {
			// Before the first read there is no inflater, so the source is closed directly.
			in.close();
		}
	}
}
