package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file stream in blocks, the reading side of FileBuffer: a saved page is read through it
 * by GameCanvas.loadSavedPage. count is the number of bytes in buf, pos the next one to return.
 */
public final class CountingInputStream extends InputStream {
	private InputStream in;
	private byte[] buf = new byte[2048];
	private int count = 0;
	private int pos = 0;

	public CountingInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Resets pos. count is 0 at the end of the stream, so pos >= count stays true.
	 */
	private boolean fill() throws IOException {
		pos = 0;
		count = in.read(buf, 0, buf.length);
		if (count < 0) {
			count = 0;
			return false;
		}
		return true;
	}

	public int read() throws IOException {
		if (pos >= count && !fill()) {
			return -1;
		}
		return buf[pos++] & 0xff;
	}

	/**
	 * Fills b with len bytes unless the file ends first.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int done = 0;
		// Refills as often as needed, so a short count comes back only at the end of the stream.
		while (done < len) {
			if (pos >= count && !fill()) {
				break;
			}
			int n = Math.min(count - pos, len - done);
			System.arraycopy(buf, pos, b, off + done, n);
			pos += n;
			done += n;
		}
		// Returns -1 only when nothing was read; a request for 0 bytes returns 0.
		return done == 0 && len > 0 ? -1 : done;
	}

	public void close() throws IOException {
		in.close();
	}
}
