package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a response or stored page, so the reader can show how far it is
 * (count of total; total is -1 while the length is unknown). A read after the token was
 * cancelled fails, which ends the parse under way.
 */
public final class RecordReader extends InputStream {
	public int count = 0;
	public int total = -1;
	public CancelToken token;
	private InputStream in;

	public RecordReader(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		// Checked before every read, so a cancel takes effect at the next read.
		check();
		int b = in.read();
		// End of stream (-1) is not counted.
		if (b >= 0) {
			count++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		check();
		int n = in.read(b, off, len);
		if (n > 0) {
			count += n;
			// Progress is reported only from array reads; single-byte reads count without
			// reporting.
			if (token != null) {
				token.progress(count, total);
			}
		}
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	private void check() throws IOException {
		if (token != null && token.isCanceled()) {
			throw new IOException("cancelled");
		}
	}
}
