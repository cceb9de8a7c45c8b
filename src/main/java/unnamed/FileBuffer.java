package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects writes to a file stream in a block and hands them on a block at a time, so a
 * DataOutputStream over it does not write the file byte by byte. DownloadListController.savePage
 * writes saved pages through it; CountingInputStream is the reading side.
 */
public final class FileBuffer extends OutputStream {
	private OutputStream out;
	private byte[] buf = new byte[2048];
	private int count = 0;

	public FileBuffer(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		if (count >= buf.length) {
			flushBuffer();
		}
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count >= buf.length) {
				flushBuffer();
			}
			int n = Math.min(buf.length - count, len);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * Writes out what is buffered and flushes the file stream.
	 */
	public void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buf, 0, count);
			count = 0;
		}
		out.flush();
	}

	public void close() throws IOException {
		flushBuffer();
		out.close();
	}
}
