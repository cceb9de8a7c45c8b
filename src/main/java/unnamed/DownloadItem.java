package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * One entry of the download list (DownloadListController.tasks), saved with the task list in
 * record store "E" (DownloadListController.saveTasks/loadTasks).
 *
 * Categories: 0 a download to a file, 1 an offline (server side) download, 2 a saved page, 3 a
 * theme held in memory (buffer). Local states: -1 queued, 0 running, 1 stopped, 2 finished,
 * 3 failed; offline states are the server's states moved up by 4 (4..13).
 */
public final class DownloadItem {

	/** A new task waits as queued until scheduleDownloads starts it. */
	public byte state = -1;
	public byte category;
	public byte flags;
	public int id;

	public String url;
	public String referer;
	public String cookie;
	public byte[] postData;
	public String contentType;

	/** The name the server gives; fileName is the local name in directory. */
	public String remoteName;
	public String fileName;
	public String directory;
	public FileBase file;
	public ByteArrayOutputStream buffer;

	public int totalSize;
	public int downloaded;
	public long sessionBytes;
	public long startTime;
	public int speed;
	public int remainingTime;

	/**
	 * The running CancelToken of a local task. For an offline task the request record:
	 * {int[] {time}, byte[] {request type, retry count, delete file, result code}, String,
	 * String server task id}.
	 */
	public Object extra;

	private byte status;

	/** An offline task, with an empty request record. */
	public DownloadItem() {
		extra = new Object[] {new int[1], new byte[4], null, null};
	}

	public DownloadItem(byte category) {
		this.category = category;
	}

	public final int getRequestType() {
		return ((byte[]) ((Object[]) extra)[1])[0];
	}

	public final int getRetryCount() {
		return ((byte[]) ((Object[]) extra)[1])[1];
	}

	public final void setRetryCount(int count) {
		((byte[]) ((Object[]) extra)[1])[1] = (byte) count;
	}

	public final String getTaskId() {
		return (String) ((Object[]) extra)[3];
	}

	/** The server's status of an offline task; at 1 the list shows the time held in extra. */
	public final byte getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = (byte) status;
	}
}
