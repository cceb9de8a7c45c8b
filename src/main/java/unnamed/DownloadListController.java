/*
 * Keeps the shared list of download tasks in `tasks`, lets the user browse and manage it, runs the
 * downloads, uploads files in chunks, and talks to a server that holds offline tasks. `loadTasks`
 * and `saveTasks` persist the list as one settings record. `buildPage` lays out four collapsible
 * category headers with task rows, and `paintElement` draws them. `scheduleDownloads` starts
 * `CancelToken` threads that feed data through `transfer` and report back through
 * `onTaskFinished`. A separate service thread (`runOfflineService`) drains `requestQueue` into
 * framed binary POSTs and merges each reply into `activeList` and then `tasks`, coordinating
 * through the bits of `serviceFlags`.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class DownloadListController extends BaseScreen implements CommandListener {
	/**
	 * Created eagerly with the bare one-argument constructor, which builds no menus; the
	 * constructor taking a variant byte replaces it with a fully built controller.
	 */
	public static DownloadListController instance = new DownloadListController(GameCanvas.getInstance());

	/**
	 * Task category 0 is an ordinary download, 1 an offline server task, 2 a saved page, and 3 a
	 * download whose bytes are installed as a theme and then removed. For category 0, state -1 is
	 * queued, 0 running, 1 stopped, 2 finished and 3 failed.
	 */
	public static Vector tasks = new Vector();

	/**
	 * Each element is a String[2] of {session id, file path}, appended by `addPendingUpload` and
	 * consumed in order by `uploadFiles`.
	 */
	private Vector pendingUploads = new Vector();

	private ItemInfo currentPage = null;

	private CancelToken worker = null;

	/**
	 * Set to 1 by `addPendingUpload` when it is given a non-empty path; `isUploading` reports it.
	 */
	private byte uploadState = 0;

	/**
	 * Holds CRLF, the boundary literal and CRLF. It is rebuilt at the start of each `uploadFiles`
	 * call and released at the end.
	 */
	private byte[] boundaryBytes = null;

	/**
	 * Upper bound on the body of each upload POST, with boundaries and the file-name header
	 * counted inside it.
	 */
	public static int uploadChunkSize = 20480;

	/**
	 * Context menus chosen by `openMenu`: index 0 for unfinished downloads, 1 for finished ones, 2
	 * for saved pages and 3 for offline tasks.
	 */
	private MenuList[] menus = null;

	/**
	 * Carries Object[]{task, new name, old full path} from the rename command to `applyRename`,
	 * which runs on a WorkerThread.
	 */
	private Object pendingTaskArgs = null;

	/**
	 * Which header is expanded: 0 for none, otherwise one of the header categories 1 (unfinished),
	 * 2 (finished), 3 (saved pages) or 4 (offline).
	 */
	public static byte currentMode = 1;

	/**
	 * Remembered by `toggleMode` so that, after every header collapses (mode 0), focus lands on
	 * the header just closed.
	 */
	private byte previousMode = 0;

	/**
	 * Number of finished category-0 tasks, refreshed by `countFinishedDownloads` and read by
	 * `paintCategoryHeader`.
	 */
	private static short doneCount = 0;

	/**
	 * Number of saved-page tasks. `buildPage` recounts it, `savePage` increments it and
	 * `removeSavedPage` decrements it between rebuilds.
	 */
	private static short finishedCount = 0;

	/**
	 * The three commands share one label and are told apart only by identity in `commandAction`:
	 * this one deletes the selected task, `stopCommand` clears a whole section, and
	 * `renameCommand` applies a rename.
	 */
	private final Command startCommand = new Command(ResourceCache.getString(326), 4, 1);

	private final Command stopCommand = new Command(ResourceCache.getString(326), 4, 1);

	private final Command renameCommand = new Command(ResourceCache.getString(326), 4, 1);

	/**
	 * Buffer-size state kept between `transfer` calls. It is negated at the start of each call, so
	 * a positive value settled by an earlier transfer selects that buffer size again at once.
	 */
	public byte pollFlag = 0;

	/**
	 * `userSn`, `uploadUrlBase` and `uploadHost` are filled from `CancelToken.uploadConfig` by the
	 * two-argument constructor and are read by the upload code.
	 */
	private static String userSn = null;

	private static String uploadUrlBase = null;

	private static String uploadHost = null;

	/**
	 * The last task id handed out. It is persisted by `saveTasks` and pre-incremented for each new
	 * task, so ids stay unique across restarts.
	 */
	private static int taskSeq = 0;

	public static String pathSeparator = "/";

	public static String rootPath = "/";

	/**
	 * Offline requests waiting for the service thread; it is also the monitor the thread waits on
	 * and `enqueueRequest` notifies.
	 */
	private Vector requestQueue;

	/**
	 * Offline tasks added locally and not yet acknowledged by a server result. `parseResponse`
	 * re-inserts them into `activeList` so they stay visible meanwhile.
	 */
	private Vector downloadQueue;

	/**
	 * Offline tasks as last reported by the server, plus pending additions. `saveTasks` subtracts
	 * its size from the stored count because category-1 tasks are never written.
	 */
	private static Vector activeList;

	/**
	 * Bit 1: the server accepted the session (any result code but 2). Bit 2: the service thread
	 * should keep running. Bit 4: a request is in flight. Bit 8: at least one exchange succeeded.
	 * Bit 16: exchanges failed with no earlier success. Bit 32: the slow-download hint has been
	 * shown.
	 */
	private static byte serviceFlags;

	/**
	 * Taken from a code-2 result and used to build the link shown in the offline section while bit
	 * 1 is clear.
	 */
	private String sessionId;

	/**
	 * `cookie`, `uploadSession` and `lastSeq` come back in each server reply and are sent again in
	 * the next list request built by `buildRequestNode`.
	 */
	private String cookie;

	private String uploadSession;

	private int lastSeq;

	/**
	 * `referer` is the link text and `extraUrl` the link target appended below the offline rows
	 * when both are present.
	 */
	private String referer;

	private String extraUrl;

	private Thread serviceThread;

	/**
	 * Polls the offline list every 10 seconds while some offline task is still in progress and the
	 * offline header is expanded.
	 */
	private Timer refreshTimer;

	/**
	 * Updated on each offline user action; `onRefreshTimer` stops polling once 60 seconds pass
	 * without one.
	 */
	private long lastActionTime;

	private SidebarStore protocolCodec = canvas.getSettings();

	/**
	 * Builds a lightweight controller for a page, used to parse upload settings and trigger a
	 * page's pending actions.
	 */
	public DownloadListController(GameCanvas owner, ItemInfo currentPage) {
		super(owner, null);

		// uploadConfig is split on '|': field 1 is the user sn and field 2 is "host,port,path".
		// For example "x|42|h,80,/up" yields userSn "42", uploadHost "h:80" and uploadUrlBase
		// "/up".
		if (CancelToken.uploadConfig != null && CancelToken.uploadConfig.length() != 0) {
			String[] ss = Geometry.split(CancelToken.uploadConfig, "|");
			userSn = ss[1];

			String[] ss1 = Geometry.split(ss[2], ",");
			String s = ss1[0];
			String s1 = ss1[1];
			uploadUrlBase = ss1[2];
			uploadHost = new StringBuffer().append(s).append(":").append(s1)
					.toString();
		}

		this.currentPage = currentPage;

		// Nothing more happens for a null page, a page with status bit 1 set, or one marked dirty.
		if (this.currentPage == null || this.currentPage.hasStatusBit(1)
				|| this.currentPage.dirtyFlag) {
			return;
		}
		// Pending actions run unless the focused element's type byte is 14; they also run when
		// nothing is focused and the lookup returns null.
		int focus = this.currentPage.focusIndex;
		byte[] bs = null;
		if ((bs = ItemInfo.bytesAt(this.currentPage.focusBlock, focus)) != null
				&& bs[0] != 14) {
			this.currentPage.navigator.applyPendingActions(this);
		}
	}

	public final boolean isUploading() {
		return uploadState == 1;
	}

	/**
	 * Uploads each pending file as a series of POSTs, each at most `uploadChunkSize` bytes. The
	 * first chunk starts with a boundary and a file-name block, and the last ends with a boundary.
	 * A failed chunk abandons only the current file, and the worker's running flag is checked
	 * between steps so a cancel stops promptly.
	 */
	public final void uploadFiles(CancelToken uploadWorker, ItemInfo page) {
		worker = uploadWorker;
		if (!worker.isRunning()) {
			return;
		}

		int size = this.pendingUploads.size();
		// The same boundary bytes open the first chunk and close the last, so they are built once
		// for all files.
		boundaryBytes = buildBoundary();

		for (int i = 0; i < size && worker.isRunning(); i++) {
			String session = ((String[]) this.pendingUploads.elementAt(i))[0];

			String path = null;
			if ((path = ((String[]) this.pendingUploads.elementAt(i))[1]) == null) {
				continue;
			}

			int done = 0;
			int sent = 0;
			int seq = 0;

			FileBase file = null;
			InputStream inputstream = null;
			ByteArrayInputStream photoStream = null;
			byte[] photo = null;

			String name = path;
			int headerLength = 0;

			StringBuffer buffer = new StringBuffer(
					ResourceCache.getString(606));
			long lastStatusTime = 0L;

			// Photo paths are read from byte arrays held in `page.entries`, indexed by the number
			// between the prefix and ".png"; any other path is opened as a file.
			boolean isPhoto = path.startsWith("photo://UC_Photo_");

			try {
				while (done != 1 && worker.isRunning()) {
					// Room starts as the chunk size minus one boundary, reserving space for the
					// closing boundary that the final chunk receives.
					int room = uploadChunkSize - boundaryBytes.length;

					byte[] header = null;

					try {
						// Streams are opened lazily on the first pass and reused for every later
						// chunk of the same file.
						if (isPhoto) {
							if (inputstream == null) {
								name = path.substring(8);
								if (page != null && page.entries != null) {
									int index = Integer.parseInt(path.substring(
											"photo://UC_Photo_".length(),
											path.indexOf(".png")));
									photo = (byte[]) page.entries.elementAt(index);
								}
								if (photo != null) {
									photoStream = new ByteArrayInputStream(photo);
									inputstream = new DataInputStream(photoStream);
								}
							}
						} else {
							if (file == null) {
								file = FileBase.open(name, 3);
							}
							if (inputstream == null) {
								inputstream = file.openInputStream();
							}
						}

						// Only the first chunk carries the header, so `headerLength` doubles as
						// the "header already sent" marker.
						if (headerLength == 0) {
							String fileName = name.substring(
									name.lastIndexOf('/') + 1,
									name.length());

							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							// Field block: a count byte (1), then the UTF strings "filename" and
							// the bare file name. For "a.txt" that is 1 + 10 + 7 = 18 bytes.
							dataoutputstream.writeByte(1);
							dataoutputstream.writeUTF("filename");
							dataoutputstream.writeUTF(fileName);
							byte[] fields = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();

							bytearrayoutputstream = new ByteArrayOutputStream();
							dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							// The length prefix counts its own two bytes, so the 18-byte block
							// above gets the prefix 20 and a 20-byte part.
							dataoutputstream.writeShort(fields.length + 2);
							dataoutputstream.write(fields);
							byte[] part = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();

							// The first chunk also gives up room for its leading boundary and the
							// part. For file data this leaves chunk size minus two boundaries
							// minus the part, so header, data and closing boundary still fit.
							room = room - part.length - boundaryBytes.length;

							header = Geometry.join(boundaryBytes, part);
							headerLength = header.length;
						}

						if (!worker.isRunning()) {
							break;
						}

						byte[] chunk;
						if ((chunk = readChunk(header, inputstream, room)) != null) {
							// Only file bytes count toward `sent`; the header length is subtracted
							// from the first chunk.
							sent += chunk.length - (header != null ? header.length : 0);

							// While fewer bytes have been sent than the photo or file holds, more
							// chunks follow; otherwise this is the last chunk and the closing
							// boundary is appended.
							if (isPhoto && (photo != null & sent < photo.length)
									|| file != null && sent < file.getFileSize()) {
								done = 0;
							} else {
								done = 1;
								chunk = Geometry.join(chunk, boundaryBytes);
							}
						}

						// The query names the user, the upload session, the boundary literal, a
						// per-file sequence number starting at 0, and end=1 only on the last
						// chunk.
						StringBuffer query = new StringBuffer(40);
						query.append(uploadUrlBase).append('?');
						query.append("sn=").append(userSn).append('&');
						query.append("session=").append(session).append('&');
						query.append("boundary=").append("-----Ajzlizbchdz")
								.append('&');
						query.append("seq=").append(seq++).append('&');
						if (done == 1) {
							query.append("end=1");
						} else {
							query.append("end=0");
						}
						String url = query.toString();

						// each chunk is posted up to three times
						if (!worker.isRunning() || !postChunk(url, chunk)
								&& worker.isRunning() && !postChunk(url, chunk)
								&& worker.isRunning() && !postChunk(url, chunk)
								&& worker.isRunning() || !worker.isRunning()) {
							// Leaves this file's loop; the finally block closes its streams and
							// the outer loop moves to the next file while the worker still runs.
							break;
						}

						int count = this.pendingUploads.size();

						// Status text is refreshed at most once per second to limit UI work.
						if (System.currentTimeMillis() - lastStatusTime > 1000L) {
							// Cuts the buffer back to the fixed prefix before appending "[i/n] "
							// (only when several files are queued) and the sent/total sizes.
							buffer.setLength(ResourceCache.getString(606).length());
							if (count > 1) {
								buffer.append('[').append(i + 1).append('/')
										.append(count).append("] ");
							}
							buffer.append(Geometry.formatSize((long) sent)).append('/')
									.append(Geometry.formatSize(isPhoto ? photo.length
											: file.getFileSize()));

							worker.setStatus(buffer.toString());
							lastStatusTime = System.currentTimeMillis();
						}
					} catch (Exception exception) {
						// Any read or encoding error ends this file's upload the same way a failed
						// post does.
						break;
					}
					// Requests garbage collection after every chunk, since each chunk allocates
					// buffers of up to `uploadChunkSize` bytes.
					Platform.collectGarbage();
				}
			} finally {
				Geometry.closeQuietly(inputstream);
				Geometry.closeQuietly(photoStream);
				Geometry.closeQuietly(file);
			}
		}

		// Drops the boundary so its bytes are not held between upload runs.
		boundaryBytes = null;
		Platform.collectGarbage();
	}

	/**
	 * POSTs one chunk and reports success only when the response header upload_rst equals "0". A
	 * missing connection, a cancel after writing, or any exception yields false, and the caller
	 * decides whether to retry.
	 */
	private final boolean postChunk(String url, byte[] data) {
		boolean success = false;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		boolean retry = true;
		boolean retried = false;
		while (retry && !success) {
			try {
				retry = false;
				// A null connection means none could be opened, which counts as failure without a
				// retry.
				if ((httpconnection = CancelToken.openConnection("http://", uploadHost, url)) == null) {
					return success;
				}
				httpconnection.setRequestMethod("POST");
				outputstream = httpconnection.openOutputStream();
				outputstream.write(data);
				if (!worker.isRunning()) {
					return success;
				}
				// Closing the output stream ends the request body; the header reads below then
				// wait for the server's response.
				outputstream.close();

				String contentType;
				if ((contentType = httpconnection.getHeaderField("Content-Type")) != null) {
					String lower = contentType.toLowerCase();
					// a WML page means a gateway answered; try once more
					if (!retried && lower.indexOf("text/vnd.wap.wml") >= 0) {
						retry = true;
						retried = true;
					}
				}

				// A WML reply usually has no upload_rst header, so success stays false and the
				// loop sends the same data once more.
				success = "0".equals(httpconnection.getHeaderField("upload_rst"));
			} catch (Throwable t) {
			} finally {
				Geometry.closeQuietly(httpconnection);
				httpconnection = null;
				Geometry.closeQuietly(outputstream);
				outputstream = null;
			}
		}
		return success;
	}

	/**
	 * Returns CRLF, the boundary literal's bytes and CRLF. The same literal is sent as the
	 * boundary query parameter in `uploadFiles`.
	 */
	private static byte[] buildBoundary() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		bytearrayoutputstream.write(13);
		bytearrayoutputstream.write(10);
		try {
			bytearrayoutputstream.write("-----Ajzlizbchdz".getBytes());
		} catch (IOException e) {
		}
		bytearrayoutputstream.write(13);
		bytearrayoutputstream.write(10);
		byte[] boundary = bytearrayoutputstream.toByteArray();
		Geometry.closeQuietly(bytearrayoutputstream);
		return boundary;
	}

	/**
	 * Returns the header (if any) followed by up to `limit` bytes from the stream. A read error is
	 * swallowed and returns whatever was gathered, so the result is never null.
	 */
	private static byte[] readChunk(byte[] header, InputStream inputstream, int limit)
			throws IOException {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		if (header != null) {
			bytearrayoutputstream.write(header);
		}

		byte[] buffer = new byte[1024];
		int total = 0;
		// The read buffer never exceeds the limit, so a limit under 1024 starts with a buffer of
		// exactly that size.
		if (1024 > limit) {
			buffer = new byte[limit];
		}
		try {
			int read;
			// The buffer is shrunk to the room left, so the total stays within the limit. With
			// limit 2500 the reads are 1024, 1024 and then at most 452.
			while (-1 != (read = inputstream.read(buffer)) && total < limit) {
				total += read;

				bytearrayoutputstream.write(buffer, 0, read);
				if (total + buffer.length > limit) {
					buffer = new byte[limit - total];
				}
			}
		} catch (Exception exception) {
		}

		return bytearrayoutputstream.toByteArray();
	}

	/**
	 * Builds the full controller: the soft keys, the options menu for `currentMode`, the four
	 * context menus, and the task list restored from storage. It then registers itself as
	 * `instance`.
	 */
	public DownloadListController(GameCanvas owner, byte variant) {
		super(owner, null);

		primary = new Command3(ResourceCache.getString(321), (short) -1);
		this.secondary = owner.backCommand;

		buildMenu();

		// The item codes added below are the action codes that `onKey` switches on.
		menus = new MenuList[4];
		this.menus[0] = new MenuList(-122);
		this.menus[1] = new MenuList(-122);
		this.menus[2] = new MenuList(-122);
		this.menus[3] = new MenuList(-122);

		this.menus[0].addItem(ResourceCache.getString(592), 10);
		this.menus[0].addItem(ResourceCache.getString(593), 11);
		this.menus[0].addItem(ResourceCache.getString(594), 32);
		this.menus[0].addItem(ResourceCache.getString(621), 19);
		this.menus[0].addItem(ResourceCache.getString(595), 13);

		this.menus[1].addItem(ResourceCache.getString(618), 34);
		this.menus[1].addItem(ResourceCache.getString(543), 3);
		this.menus[1].addItem(ResourceCache.getString(600), 1);
		this.menus[1].addItem(ResourceCache.getString(595), 13);

		this.menus[2].addItem(ResourceCache.getString(539), 65);
		this.menus[2].addItem(ResourceCache.getString(543), 3);
		this.menus[2].addItem(ResourceCache.getString(595), 13);
		this.menus[2].addItem(ResourceCache.getString(544), 68);

		this.menus[3].addItem(ResourceCache.getString(301), 4);
		this.menus[3].addItem(ResourceCache.getString(643), 5);
		this.menus[3].addItem(ResourceCache.getString(640), 20);
		this.menus[3].addItem(ResourceCache.getString(639), 6);
		this.menus[3].addItem(ResourceCache.getString(641), -99);
		this.menus[3].addItem(ResourceCache.getString(595), 13);

		super.top = primary;
		super.bottom = this.secondary;

		// Fills the shared static list, replacing any tasks already in it.
		loadTasks(tasks);
		instance = this;
	}

	/**
	 * Bare instance that builds no menus and loads no tasks; used only for the static `instance`
	 * initializer.
	 */
	public DownloadListController(GameCanvas owner) {
		super(owner, null);
	}

	/**
	 * Reads the record that `saveTasks` writes: a count byte, the short `taskSeq`, one field
	 * record per task, then one post-data section per task, then one category byte per task. Any
	 * read error returns, keeping the tasks parsed so far.
	 */
	private static void loadTasks(Vector vector) {
		ByteArrayInputStream bytearrayinputstream = null;
		DataInputStream datainputstream = null;
		try {
			byte[] bs;
			if ((bs = SettingsStore.loadRecord()) != null) {
				bytearrayinputstream = new ByteArrayInputStream(bs);
				datainputstream = new DataInputStream(bytearrayinputstream);

				// Cleared only once a record exists, so a missing record leaves the list
				// untouched.
				vector.removeAllElements();

				// The count is read as a signed byte, matching the single byte `saveTasks` writes.
				byte count = datainputstream.readByte();

				taskSeq = datainputstream.readShort();
				for (int i = 0; i < count; i++) {
					DownloadItem task = new DownloadItem((byte) 0);
					task.url = datainputstream.readUTF();
					task.referer = datainputstream.readUTF();
					task.cookie = datainputstream.readUTF();
					task.remoteName = datainputstream.readUTF();
					task.id = datainputstream.readShort();
					task.flags = datainputstream.readByte();
					task.state = datainputstream.readByte();
					task.fileName = datainputstream.readUTF();
					task.directory = datainputstream.readUTF();
					task.downloaded = datainputstream.readInt();
					task.totalSize = datainputstream.readInt();
					vector.addElement(task);
				}
				// A post-data section is an int length and, only when the length is positive, that
				// many bytes followed by the UTF content type.
				for (int j = 0; j < count; j++) {
					DownloadItem task = (DownloadItem) vector.elementAt(j);
					int length;
					if ((length = datainputstream.readInt()) > 0) {
						task.postData = null;
						task.postData = new byte[length];
						datainputstream.read(task.postData);
						task.contentType = datainputstream.readUTF();
					}
				}
				// Loops to `vector.size()`, which equals `count` here because the vector was
				// cleared before parsing.
				for (int k = 0; k < vector.size(); k++) {
					((DownloadItem) vector.elementAt(k)).category = datainputstream
							.readByte();
				}
			}
		} catch (Exception exception) {
			// Parsing stops here on a truncated or malformed record.
			return;
		} finally {
			Geometry.closeQuietly((InputStream) datainputstream);
			Geometry.closeQuietly(bytearrayinputstream);
		}
	}

	/**
	 * Writes the task list in the layout loadTasks reads back. Tasks of category 1 are left out of
	 * every section, and the leading count subtracts the size of activeList for them.
	 */
	public static final void saveTasks(Vector vector, boolean flag) {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		try {
			if (vector != null) {
				bytearrayoutputstream = new ByteArrayOutputStream();
				dataoutputstream = new DataOutputStream(bytearrayoutputstream);

				int offline = activeList == null ? 0 : activeList.size();
				// Example: five tasks, one of them offline, with `activeList` holding that one,
				// writes 4, which matches the four records written below.
				dataoutputstream.writeByte(vector.size() - offline);
				dataoutputstream.writeShort(taskSeq);

				for (int j = 0; j < vector.size(); j++) {
					DownloadItem task;
					if ((task = (DownloadItem) vector.elementAt(j)).category != 1) {
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.url));
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.referer));
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.cookie));
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.remoteName));
						dataoutputstream.writeShort(task.id);
						dataoutputstream.writeByte(task.flags);
						// Queued (-1) and running (0) tasks are stored as stopped (1), so nothing
						// resumes on its own after a reload.
						dataoutputstream.writeByte(task.state <= 0 ? 1 : (int) task.state);
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.fileName));
						dataoutputstream.writeUTF(Geometry.nullToEmpty(task.directory));
						dataoutputstream.writeInt(task.downloaded);
						dataoutputstream.writeInt(task.totalSize);
					}
				}

				for (int k = 0; k < vector.size(); k++) {
					DownloadItem task;
					if ((task = (DownloadItem) vector.elementAt(k)).category != 1) {
						// Post bodies over 2048 bytes are not stored; their length is written as
						// 0, so they reload without a body.
						dataoutputstream.writeInt(task.postData != null
								&& task.postData.length <= 2048 ? task.postData.length : 0);
						if (task.postData != null && task.postData.length > 0
								&& task.postData.length <= 2048) {
							dataoutputstream.write(task.postData);
							dataoutputstream.writeUTF(Geometry.nullToEmpty(task.contentType));
						}
					}
				}

				for (int k = 0; k < vector.size(); k++) {
					DownloadItem task;
					if ((task = (DownloadItem) vector.elementAt(k)).category != 1) {
						dataoutputstream.writeByte(task.category);
					}
				}

				// Any exception before this point skips the save entirely, so a partly built
				// record is never stored.
				SettingsStore.saveRecord(bytearrayoutputstream.toByteArray(), flag);
			}
		} catch (Exception exception) {
			return;
		} finally {
			Geometry.closeQuietly(dataoutputstream);
			Geometry.closeQuietly(bytearrayoutputstream);
		}
	}

	/**
	 * Builds the page with the unfinished-downloads section (mode 1) expanded.
	 */
	public final void onEvent(ItemInfo page) {
		buildPage(page, 1);
	}

	/**
	 * Key handling order: an open options menu, then an open popup menu, then this screen's own
	 * keys, then the page's default handling.
	 */
	public final void dispatchAction(int key, int[] args) {
		// While a menu is open, every key goes to that menu.
		if (menu != null && menu.active) {
			canvas.currentPage().handleMenuKey(menu, key);
			return;
		}
		if (canvas.currentPage().popupMenu != null
				&& canvas.currentPage().popupMenu.active) {
			canvas.currentPage().handleMenuKey(canvas.currentPage().popupMenu, key);
			return;
		}
		switch (key) {
		case -2035:
		case 8: {
			boolean handled = false;
			ItemInfo page = canvas.currentPage().getCurrentCard();
			byte[] element;
			if ((element = getFocusedElement()) != null) {
				switch (element[0]) {
				// Select on a task row opens its context menu. Select on a header expands or
				// collapses that category, which is stored as the header element's single data
				// byte.
				case 55:
					openMenu();
					handled = true;
					break;
				case 56:
					toggleMode(((byte[]) getElementData(getFocusedElement()))[0]);
					handled = true;
					break;
				// Ad elements are forwarded but not marked handled, so the key also reaches the
				// page handler below.
				case 60: {
					Object data = getElementData(element);
					GameCanvas.getInstance().getSettings().handleAdClick(page, element, data);
					break;
				}
				default:
					break;
				}
			}
			if (handled) {
				return;
			}
			break;
		}
		case -2003:
			openMenu();
			return;
		// With a task row focused this key starts delete (action 13); otherwise it closes menus,
		// repaints and leaves the page.
		case -8:
			if (!hasSelectedTask()) {
				canvas.currentPage().closeMenus();
				GameCanvas.getInstance().requestRepaint(2359418);
				canvas.currentPage().goBack();
				return;
			}
			onKey((byte) 13);
			return;
		// -7 and -6 act as the soft keys numbered 3 and 1 on the canvas.
		case -7:
			dispatchCommand(canvas.getSoftKey(3));
			return;
		case -6:
			dispatchCommand(canvas.getSoftKey(1));
			return;
		default:
			break;
		}
		canvas.currentPage().dispatchAction(key, args);
	}

	/**
	 * Returns the encoded bytes of the focused element on the current card, or null when none is
	 * focused.
	 */
	private byte[] getFocusedElement() {
		ItemInfo page = canvas.currentPage().getCurrentCard();
		return ItemInfo.bytesAt(page.focusBlock, page.focusIndex);
	}

	/**
	 * The element's default int attribute indexes `page.auxList`, the data given to
	 * `CardList.addItem`: an int[]{task id} for rows and a byte[]{category} for headers.
	 */
	private Object getElementData(byte[] element) {
		ItemInfo page = canvas.currentPage().getCurrentCard();
		int index = Node.intAttribute(element, CardList.KEY_DEFAULT, 0);
		return page.auxList.elementAt(index);
	}

	/**
	 * Picks the context menu from the selected task. Offline tasks get a menu only while the
	 * server has accepted the session (bit 1), saved pages use menus[2], finished downloads
	 * menus[1], and other downloads menus[0].
	 */
	public final void openMenu() {
		DownloadItem task;

		if ((task = getSelectedTask()) != null) {
			ItemInfo page = canvas.currentPage().getCurrentCard();

			if (task.category == 1) {
				if (Geometry.hasFlag(serviceFlags, 1)) {
					canvas.currentPage().showMenu(menus[3], page, -1);
				}
			} else if (task.category == 2) {
				canvas.currentPage().showMenu(menus[2], page, -1);
			} else if (task.state == 2) {
				canvas.currentPage().showMenu(menus[1], page, -1);
			} else {
				canvas.currentPage().showMenu(menus[0], page, -1);
			}

			invalidate();
		}
	}

	/**
	 * Counts category-0 tasks in state 2; both the static cache and the return value are set.
	 */
	private static short countFinishedDownloads() {
		doneCount = 0;
		for (int i = 0; i < tasks.size(); i++) {
			DownloadItem task;
			if ((task = (DownloadItem) tasks.elementAt(i)).state == 2 && task.category == 0) {
				doneCount++;
			}
		}

		return doneCount;
	}

	/**
	 * Clears and rebuilds the page: the four headers in the order 1, 2, 4, 3, with rows inserted
	 * only under the one matching `mode`. Afterward it restores focus. The inherited `index`, when
	 * not -1, is a position to refocus, set by `deleteTask` or `refreshOfflineView`; otherwise
	 * focus goes to the expanded header, or the previously expanded one when all are collapsed.
	 * Any exception leaves the page as built so far.
	 */
	private final void buildPage(ItemInfo page, int mode) {
		try {
			countFinishedDownloads();

			finishedCount = 0;
			for (int j = 0; j < tasks.size(); j++) {
				if (((DownloadItem) tasks.elementAt(j)).category == 2) {
					finishedCount++;
				}
			}

			// `currentMode` is set before any row is laid out, so later paints and menus follow
			// the new mode.
			currentMode = (byte) mode;
			page.clearStateBit(11);
			page.clearStateBit(9);
			page.clearStateBit(15);
			page.flags |= 8;
			page.beginPage();

			Node[] layouts = { page.currentNode };
			int[] focus = { -1 };
			int width = GameCanvas.getInstance().getWidth();

			// The header height is one and a half lines: with a 16-pixel font, 16 + 8 = 24.
			int headerHeight = Geometry.fontHeight(GameCanvas.modeFlag)
					+ (Geometry.fontHeight(GameCanvas.modeFlag) >> 1);

			// Order of the headers on screen; each value is also the mode that expands it.
			byte[] categories = { 1, 2, 4, 3 };

			for (int l = 0; l < categories.length; l++) {
				Attribute header = new Attribute();
				header.set(60, 115, (byte) 16);
				page.addStyle(header);
				CardList.addItem(page, 56, width, headerHeight,
						new byte[] { categories[l] });

				// Without a remembered position, focus takes the header just added if it is the
				// expanded one, or the previous one while everything is collapsed.
				if (index == -1
						&& (mode == categories[l] || mode == 0 && previousMode == categories[l])
						&& focus[0] == -1) {
					focus[0] = page.currentNode.count - 1;
				}

				if (mode == categories[l]) {
					byte category = categories[l];

					if (tasks != null) {
						// The offline section shows only a link built from `sessionId` until the
						// server accepts the session (bit 1).
						if (category == 4 && !Geometry.hasFlag(serviceFlags, 1)) {
							if (Geometry.hasText(sessionId)) {
								Attribute linkStyle = new Attribute();
								linkStyle.set(0, SettingsStore.counters[403], (byte) 17);
								page.addStyle(linkStyle);
								page.beginSection();
								page.addText(Geometry.concat(ResourceCache.getString(644), " "));
								page.beginLink(new StringBuffer().append("ext:wo:")
										.append(sessionId).toString(), null);
								page.addText(Geometry.join(ResourceCache.getString(645),
										"/", ResourceCache.getString(646)));
								page.endLink();
								page.addText(Geometry.concat(" ", ResourceCache.getString(648)));
								page.newLine();
							}
						} else {
							// Row filter by header: 1 shows unfinished category-0 tasks, 2
							// finished ones, 4 offline tasks and 3 saved pages.
							int count = tasks.size();
							int itemWidth = GameCanvas.getInstance().getWidth();
							int shown = 0;

							for (int i2 = 0; i2 < count; i2++) {
								DownloadItem task;
								if ((task = (DownloadItem) tasks.elementAt(i2)) != null) {
									if (task.category == 0
											&& (category == 1 && task.state != 2 || category == 2 && task.state == 2)
											|| task.category == 1 && category == 4
											|| task.category == 2 && category == 3) {
										// Finished rows are 1.5 lines tall, rounded; other rows
										// are two lines plus 4. With a 16-pixel font that is (48 +
										// 1) / 2 = 24 versus 36.
										int itemHeight = task.state == 2
												? (Geometry.fontHeight(GameCanvas.modeFlag) * 3 + 1) / 2
												: (Geometry.fontHeight(GameCanvas.modeFlag) << 1) + 4;

										Attribute style = new Attribute();
										style.set(60, 115, (byte) 16);
										style.set(32, 1000, (byte) 9);
										style.set(36, 29, (byte) 16);
										style.set(28, SettingsStore.counters[215], (byte) 17);
										page.addStyle(style);
										CardList.addItem(page, 55, itemWidth, itemHeight,
												new int[] { task.id });

										shown++;
									}

									// When the node count reaches the remembered position, that
									// node takes focus and the position is cleared so this happens
									// once.
									if (index != -1 && index == page.currentNode.count - 1) {
										focus[0] = index;
										index = -1;
									}
								}
							}

							// If the remembered position was never reached, for example because
							// the last row was deleted, focus goes to the last row added.
							if (index != -1 && focus[0] == -1 && shown > 0) {
								focus[0] = page.currentNode.count - 1;
							}

							// The extra link goes below the offline rows only when both its text
							// and target came back from the server.
							if (category == 4 && Geometry.hasText(extraUrl)
									&& Geometry.hasText(referer)) {
								page.newLine();
								page.beginLink(new StringBuffer().append("ext:wo:")
										.append(extraUrl).toString(), null);
								page.addText(referer);
								page.endLink();
							}
						}
					}
				}
			}

			// Falls back to the first node when the chosen index is unset, past the end, or not a
			// focusable element type.
			if (focus[0] == -1 || focus[0] >= page.currentNode.count
					|| !ItemInfo.isBitType3(ItemInfo.bytesAt(page.currentNode, focus[0])[0])) {
				focus[0] = 0;
			}

			// The remembered position is consumed by this build whether or not it was used.
			index = -1;
			// A search field and an entry are appended only when the extension table has
			// "nlp_dlpage".
			if (this.canvas.getExtensionTable().get("nlp_dlpage") != null) {
				Attribute header = new Attribute();
				header.set(60, 115, (byte) 16);
				page.addStyle(header);
				SidebarStore.addSearchField(page, SettingsStore.getImage(92),
						ResourceCache.getString(470), 1);

				SidebarStore store = this.canvas.getSettings();
				GameCanvas owner = this.canvas;
				this.canvas.currentPage();
				store.renderEntry(page, "nlp_dlpage", owner);
				page.newLine();
			}
			page.endPage();
			page.setTitle(ResourceCache.getString(591));

			// Focus is set on the first layout node, captured before building, with the chosen
			// index.
			page.navigator.setFocus(layouts[0], focus[0], 0);
			return;
		} catch (Exception exception) {
			// An exception leaves the page partly built with no focus set.
			return;
		}
	}

	/**
	 * Paints one element. Task rows show a progress fill, an icon, a colored status, the name, and
	 * for unfinished tasks the size and remaining time. Type 56 draws a category header and type
	 * 60 an ad. Exceptions end the row silently, and the painter state is always restored.
	 */
	public static final void paintElement(Painter painter, ItemInfo page,
			byte[] element, int[] bounds, Object data) {
		switch (element[0]) {
		case 55: {
			painter.save();
			try {
				int x = bounds[0];
				int y = bounds[1];
				int w = bounds[2];
				int h = bounds[3] - 1;
				int textY = y + 2;
				int lineHeight;
				int halfLine = (lineHeight = h - 4) >> 1;
				DownloadItem task;
				// Rows are found by id on each paint, so a task removed after layout paints as an
				// empty row.
				if ((task = findTask(((int[]) data)[0])) != null) {
					int[] colors = SettingsStore.counters;
					boolean finished = task.state == 2;
					String[] texts = new String[4];

					String status;
					// Category 0 status: -1 and 1 map to fixed strings, 0 shows the speed with
					// "K/S", 2 shows the total size, and anything else (failed) a fallback string.
					// Offline tasks map states 4 to 13 to their own strings.
					if (task.category == 0) {
						switch (task.state) {
						case -1:
							status = ResourceCache.getString(596);
							break;
						case 0:
							status = new StringBuffer().append(task.speed).append("K/S").toString();
							break;
						case 1:
							status = ResourceCache.getString(597);
							break;
						case 2:
							status = Geometry.formatSize((long) task.totalSize);
							break;
						default:
							status = ResourceCache.getString(598);
							break;
						}
					} else if (task.category == 1) {
						switch (task.state) {
						case 4:
							status = ResourceCache.getString(622);
							break;
						case 5:
							status = new StringBuffer().append(ResourceCache.getString(623)).append("...").toString();
							break;
						case 6:
							status = new StringBuffer().append(ResourceCache.getString(624)).append("...").toString();
							break;
						// State 7 reads the server's result byte stored by `parseResponse`: 2
						// selects one message, and any other value is shown in parentheses.
						case 7: {
							byte code;
							status = (code = ((byte[]) ((Object[]) task.extra)[1])[3]) == 2
									? ResourceCache.getString(651)
									: Geometry.concat(ResourceCache.getString(625), "(",
											String.valueOf(code), ")");
							break;
						}
						case 8:
							status = new StringBuffer().append(ResourceCache.getString(650)).append("...").toString();
							break;
						case 9:
							status = new StringBuffer().append(ResourceCache.getString(626)).append("...").toString();
							break;
						case 11:
							status = new StringBuffer().append(ResourceCache.getString(628)).append("...").toString();
							break;
						case 12:
							status = new StringBuffer().append(ResourceCache.getString(629)).append("...").toString();
							break;
						case 13:
							status = new StringBuffer().append(ResourceCache.getString(630)).append("...").toString();
							break;
						default:
							status = ResourceCache.getString(627);
							break;
						}
					} else {
						status = "";
					}
					texts[0] = status;

					String sizeText;
					// Unfinished downloads show "downloaded/total " when the total is known,
					// otherwise just the downloaded size.
					if (task.category == 0) {
						if (task.state != 2) {
							sizeText = new StringBuffer().append(Geometry.formatSize((long) task.downloaded))
									.append(task.totalSize > 0 ? "/" : "")
									.append(task.totalSize > 0 ? Geometry.formatSize((long) task.totalSize) : "")
									.append(' ').toString();
						} else {
							sizeText = "";
						}
					} else if (task.category == 1) {
						String total = task.totalSize <= 0 ? ResourceCache.getString(649)
								: Geometry.formatSize((long) task.totalSize);
						sizeText = new StringBuffer().append(total).append(" ").toString();
					} else {
						sizeText = "";
					}
					texts[1] = sizeText;

					int remaining = task.remainingTime;
					String timeText;
					// A remaining time is shown only for running downloads with a known size on
					// screens at least 240 pixels wide.
					if (task.category == 0) {
						if (task.state == 0 && GameCanvas.getInstance().getWidth() >= 240
								&& task.totalSize > 0) {
							StringBuffer buffer = new StringBuffer();
							// `remaining` is in seconds. For 3725 s this gives 1 h, 2 min and 5 s,
							// shown as "1h2min"; under an hour it shows minutes and seconds.
							int hours = remaining / 3600;
							int minutes = remaining / 60 % 60;
							int seconds = remaining % 3600 % 60;
							if (hours > 0) {
								buffer.append(hours);
								buffer.append("h");
								buffer.append(minutes);
								buffer.append("min");
							} else if (minutes > 0) {
								buffer.append(minutes);
								buffer.append("min");
								buffer.append(seconds);
								buffer.append("s");
							} else if (seconds >= 0) {
								buffer.append(seconds);
								buffer.append("s");
							}
							timeText = buffer.toString();
						} else {
							timeText = "";
						}
					} else if (task.category == 1) {
						// Offline state 6 shows the first usable part of `splitDuration`. A -1 or
						// a value over 99 in the first part is shown against the same unit string,
						// with 99 used for -1.
						if (task.state == 6) {
							if (remaining == 0) {
								timeText = Geometry.concat(ResourceCache.getString(649), " : ",
										ResourceCache.getString(649), " ");
							} else {
								int[] parts;
								if ((parts = Geometry.splitDuration(remaining))[0] == -1) {
									timeText = Geometry.join(ResourceCache.getString(632), "99",
											ResourceCache.getString(635));
								} else if (parts[0] > 99) {
									timeText = Geometry.join(ResourceCache.getString(632),
											String.valueOf(parts[0]), ResourceCache.getString(635));
								} else if (parts[1] > 0 && parts[1] <= 59) {
									timeText = Geometry.join(ResourceCache.getString(633),
											String.valueOf(parts[1]), ResourceCache.getString(635));
								} else if (parts[2] > 0 && parts[2] <= 59) {
									timeText = Geometry.join(ResourceCache.getString(633),
											String.valueOf(parts[2]), ResourceCache.getString(636));
								} else if (parts[3] >= 0 && parts[3] <= 59) {
									timeText = Geometry.join(ResourceCache.getString(633),
											String.valueOf(parts[3]), ResourceCache.getString(637));
								} else {
									timeText = "";
								}
							}
						} else if (task.state == 4) {
							// In state 4, status 1 rounds the next smaller part up into the shown
							// part, at 24 or 60 units. For parts {2, 5, ...} this shows 2 + (5 +
							// 23) / 24 = 3.
							if (task.getStatus() == 0) {
								timeText = new StringBuffer().append(ResourceCache.getString(631)).append(" ").toString();
							} else if (task.getStatus() == 1) {
								int[] parts;
								timeText = (parts = Geometry.splitDuration(((int[]) ((Object[]) task.extra)[0])[0]))[0] > 0
										? Geometry.concat(ResourceCache.getString(638), " ",
												String.valueOf(parts[0] + (parts[1] + 23) / 24), " ",
												ResourceCache.getString(634))
										: parts[1] > 0
												? Geometry.concat(ResourceCache.getString(638), " ",
														String.valueOf(parts[1] + (parts[2] + 59) / 60), " ",
														ResourceCache.getString(635))
												: Geometry.concat(ResourceCache.getString(649), " : ",
														ResourceCache.getString(649), " ");
							} else {
								timeText = "";
							}
						} else {
							timeText = "";
						}
					} else {
						timeText = "";
					}
					texts[2] = timeText;
					texts[3] = getDisplayName(task);

					// Both sizes are quartered before scaling, with the total kept at least 1.
					// Width 200, 1000 of 4000 bytes gives 200 * 250 / 1000 = 50 pixels filled.
					long progress = 0L;
					if (!finished && task.totalSize > 0) {
						int done = task.downloaded >> 2;
						int total;
						// A total under 4 bytes quarters to 0, and forcing 1 avoids dividing by
						// zero.
						if ((total = task.totalSize >> 2) == 0) {
							total = 1;
						}
						progress = (long) w * done / total;
					}

					int background = colors[213];
					if (!finished) {
						painter.setColor(colors[217]);
						painter.fillRect(x, y, (int) progress, h);
					}

					painter.setColor(background);
					painter.fillRect(x + (int) progress, y, w - (int) progress, h);

					// Download icons follow the state, so state -1 uses icon 0 and state 2 icon 3;
					// offline and saved-page rows override it.
					int iconId = task.state + 1;
					if (task.category == 1) {
						iconId = task.getStatus() == 0 ? 65 : 66;
					}
					if (task.category == 2) {
						iconId = 28;
					}

					Image image;
					if ((image = ResourceCache.getImage(iconId)) != null) {
						int iconWidth = image.getWidth() + 2;
						int iconY = image.getHeight() > h ? y : y + (h - image.getHeight() >> 1);
						painter.drawImage(image, GameCanvas.getInstance().getBlankIcon(),
								x + 2, iconY, 20);

						x += iconWidth;
						w -= iconWidth;
					}

					// Twelve pixels of padding are added around the status text, which is
					// right-aligned, so the name on the left stops before it.
					int statusWidth = Geometry.stringWidth(Geometry.getFont(painter.getFontId()), texts[0]);
					statusWidth += 12;

					// Offline states get dedicated colors; every other row uses the default text
					// color.
					int statusColor = colors[219];
					if (task.category == 1) {
						switch (task.state) {
						case 4:
							statusColor = colors[399];
							break;
						case 6:
						case 8:
							statusColor = colors[398];
							break;
						case 7:
						case 10:
							statusColor = colors[401];
							break;
						case 11:
						case 13:
							statusColor = colors[400];
							break;
						default:
							break;
						}
					}

					painter.setColor(statusColor);
					// Finished rows use the full line height for status and name; unfinished rows
					// use the top half and leave the bottom for size and time.
					painter.drawText(texts[0], x, textY, w - 12,
							task.state == 2 ? lineHeight : halfLine, 3, 2);

					painter.setColor(colors[219]);

					if (texts[3] != null) {
						String name = texts[3];
						int nameWidth = w - statusWidth - 4;
						String tail = "";
						// For names longer than five characters, drawText also receives "..."
						// followed by the name's last five characters.
						if (name.length() > 5) {
							tail = Geometry.concat("...", name.substring(name.length() - 5));
						}
						painter.drawText(name, x + 4, textY, nameWidth,
								task.state == 2 ? lineHeight : halfLine, 1, 2, tail, true, 0);
					}

					// Size and remaining time sit on the lower half of unfinished rows only, with
					// the time placed just after the measured size text.
					if (task.state != 2) {
						painter.drawText(texts[1], x + 4, y, w - 4, h, 1, 3);

						if (Geometry.hasText(texts[2])) {
							int sizeWidth = Geometry.stringWidth(Geometry.getFont(painter.getFontId()), texts[1]);
							painter.drawText(texts[2], x + 4 + sizeWidth + 4, textY,
									w - sizeWidth - 11, lineHeight, 3, 3);
						}
					}
				}
			} catch (Exception exception) {
				return;
			} finally {
				painter.restore();
			}
			return;
		}

		case 56:
			paintCategoryHeader(painter, bounds, data);
			return;

		case 60:
			GameCanvas.getInstance().getSettings().drawAd(painter, page, element, bounds, data);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws a category header: separator lines and a gradient, an icon and title chosen by
	 * category, a count in brackets, and an arrow showing whether the section is expanded. The
	 * category must be 1 to 4, because it indexes four-entry tables.
	 */
	private static final void paintCategoryHeader(Painter painter, int[] bounds, Object data) {
		try {
			int x = bounds[0];
			int y = bounds[1];
			int w = bounds[2];
			int h = bounds[3];
			// The category byte is the header's data, as added by `buildPage`.
			byte category = ((byte[]) data)[0];
			int[] colors = SettingsStore.counters;
			painter.setColor(colors[197]);
			painter.drawLine(x, y, x + w - 1, y);
			painter.fillGradient(colors, x, y + 1, w, h - 3, 198, 4);
			painter.setColor(colors[202]);
			painter.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
			painter.setColor(colors[203]);
			painter.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
			Image image = ResourceCache.getImage((new int[] { 5, 6, 26, 64 })[category - 1]);
			int iconX = x + 4;
			if (image != null) {
				int iconY = image.getHeight() > h ? y : y + (h - image.getHeight() >> 1);
				painter.drawImage(image, GameCanvas.getInstance().getBlankIcon(), iconX, iconY, 20);
			}
			String title = ResourceCache.getString((new int[] { 609, 610, 433, 621 })[category - 1]);

			// Counts come from the caches filled by `buildPage` plus a fresh scan. Five downloads
			// (two finished), one saved page and one offline task give [3], [2], [1] and [1].
			int offline = activeList == null ? 0 : activeList.size();
			int[] counts = new int[4];
			// Starts from all tasks and removes every category 1, 2 and 3 task, leaving only
			// category-0 downloads.
			int downloads = tasks.size();
			for (int i = 0; i < tasks.size(); i++) {
				switch (((DownloadItem) tasks.elementAt(i)).category) {
				case 1:
				case 2:
				case 3:
					downloads--;
					break;
				default:
					break;
				}
			}

			counts[0] = downloads - doneCount;
			counts[1] = doneCount;
			counts[2] = finishedCount;
			counts[3] = offline;

			String label = new StringBuffer().append(title).append("[")
					.append(counts[category - 1]).append("]").toString();

			int textX = iconX + (image == null ? 0 : image.getWidth()) + 4;
			painter.setColor(colors[196]);
			painter.drawText(label, textX, y, w - (textX - x), h, 1, 2);

			Image arrow;
			// While the offline header is expanded and a request is in flight (bit 4), a busy
			// image replaces the arrow.
			if (currentMode == 4 && category == 4 && Geometry.hasFlag(serviceFlags, 4)) {
				arrow = SettingsStore.getImage(67);
			} else {
				arrow = SettingsStore.getImage(currentMode != category ? 36 : 34);

				// After failed exchanges with no earlier success (bit 16), the expanded offline
				// header also shows a waiting text between the count and the arrow.
				if (currentMode == 4 && category == 4 && Geometry.hasFlag(serviceFlags, 16)) {
					String waiting = new StringBuffer().append(ResourceCache.getString(647))
							.append("...").toString();
					int waitX = textX + Geometry.stringWidth(GameCanvas.modeFlag, label) + 4;

					painter.setColor(colors[397]);
					painter.drawText(waiting, waitX, y,
							w - (waitX - x) - (arrow.getWidth() + 8), h, 3, 2);
				}
			}
			int arrowX = x + w - 4;
			int arrowY = y + (h >> 1);
			if (arrow != null) {
				painter.drawImage(arrow, arrowX, arrowY, 10);
			}
		} catch (Exception exception) {
			return;
		} finally {
			painter.restore();
		}
	}

	/**
	 * Linear search by the locally assigned id; returns null when no task has it.
	 */
	private static final DownloadItem findTask(int id) {
		int size = tasks.size();
		for (int j = 0; j < size; j++) {
			DownloadItem task;
			if ((task = (DownloadItem) tasks.elementAt(j)).id == id) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Downloads and saved pages show the local file name, offline tasks show the remote name, and
	 * category 3 shows nothing (null).
	 */
	public static final String getDisplayName(DownloadItem task) {
		if (task.category != 0 && task.category != 2) {
			if (task.category == 1) {
				return task.remoteName;
			}
			return null;
		}
		return task.fileName;
	}

	/**
	 * Selecting the expanded header collapses everything to mode 0; selecting another header
	 * expands it instead.
	 */
	private void toggleMode(int mode) {
		previousMode = currentMode;
		currentMode = currentMode == mode ? (byte) 0 : (byte) mode;

		// Starts a WorkerThread with code 3 on this controller instead of rebuilding on the
		// caller's thread.
		refreshAsync();
	}

	/**
	 * Action 2 toggles the unfinished-downloads section.
	 */
	public final void handleAction(int action) {
		if (action == 2) {
			toggleMode(1);
		}
	}

	/**
	 * Called when a download's thread ends. It deletes the file if a delete was requested while
	 * running, fixes an unknown size from the file, and closes the file. Finished themes are
	 * installed, theme files are opened, and other finished files raise an alert. It then starts
	 * queued downloads. Synchronized so two finishing threads do not interleave this cleanup.
	 */
	public final synchronized void onTaskFinished(DownloadItem task) {
		try {
			CancelToken.finish(task);

			// `deleteTask` sets delete flag 1 instead of deleting a running download's file; the
			// deletion happens here, after the writer has stopped.
			if (task != null && task.extra != null
					&& Geometry.hasFlag(((CancelToken) task.extra).deleteFlags, 1)) {
				FileBrowser.deleteFile(new StringBuffer().append(task.directory)
						.append(task.fileName).toString());
			}
			if (task.extra != null) {
				task.extra = null;
			}
			// A finished download whose size was never known (negative) takes its size from the
			// file before the file is closed.
			if (task != null && task.totalSize < 0 && task.state == 2
					&& task.file != null) {
				task.totalSize = (int) task.file.getFileSize();
			}
			if (task.file != null) {
				task.file.close();
				task.file = null;
			}

			// A theme download that did not finish is dropped from the list and reports a failure
			// message.
			if (task.state != 2) {
				if (task.category == 3) {
					tasks.removeElement(task);
					WebClient.controller.showMessage(ResourceCache.getString(53));
				}
			} else if (task.state == 2) {
				if (task.category == 3) {
					tasks.removeElement(task);
					installTheme(task.buffer.toByteArray(), null);
				} else if (isThemeFile(task)) {
					openTask(task);
				} else {
					canvas.showAlert(ResourceCache.getString(574), false);
				}
			}
		} catch (Exception exception) {
		} finally {
			// In a finally block, so a finished or failed download always frees its slot for a
			// queued one.
			scheduleDownloads(null);
		}

		// Only a completed download saves caches and refreshes the page.
		if (task.state == 2) {
			GameCanvas.saveCaches(true);
			refreshAsync();
		}

		// Clears the canvas busy flag for theme downloads, whether or not they completed.
		if (task.category == 3) {
			canvas.busy = false;
		}
	}

	/**
	 * Every asynchronous refresh starts a new WorkerThread with code 3.
	 */
	private final void refreshAsync() {
		new WorkerThread(3, this).start();
	}

	/**
	 * Yields first, then rebuilds the page and menus for the current mode.
	 */
	public final void refresh() {
		Thread.yield();
		rebuild(currentMode);
	}

	private final synchronized void rebuild(int mode) {
		rebuild(mode, true);
	}

	/**
	 * Resets the shared page object and rebuilds it, along with the options menu, for `mode`.
	 * Synchronized so rebuilds from the UI, the timer and the service thread cannot interleave.
	 */
	private final synchronized void rebuild(int mode, boolean requestList) {
		if (event != null) {
			event.releaseAll(true);
			event.reinit();
			event.flags |= 6;
			event.clearStateBit(9);
			event.beginPage();
		}

		// The service thread passes false through `refreshOfflineView`; otherwise each service
		// cycle would queue another list request.
		if (mode == 4 && requestList) {
			requestOfflineList();
		}

		// Leaving the offline section stops background polling.
		if (mode != 4) {
			cancelRefreshTimer();
		}

		buildPage(event, mode);
		buildMenu();
		canvas.currentPage().requestRepaint();
	}

	/**
	 * The primary command opens the options menu, the back item moves focus back, and all else
	 * goes to the page.
	 */
	public final void dispatchCommand(Command3 command) {
		if (command == null) {
			return;
		}
		if (command == primary) {
			canvas.currentPage().showMenu(menu);
			return;
		}
		if (command == canvas.backItem) {
			canvas.currentPage().focusPrevious();
			return;
		}
		canvas.currentPage().dispatchCommand(command);
	}

	/**
	 * True only when the card has focus and the focused element is a task row with a matching
	 * task.
	 */
	private boolean hasSelectedTask() {
		if (canvas.currentPage().getCurrentCard().focusIndex != -1 && getSelectedTask() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when nothing is focused or the focus is not a task row, such as a header or an
	 * ad.
	 */
	public final DownloadItem getSelectedTask() {
		if (canvas.currentPage().getCurrentCard().focusIndex == -1) {
			return null;
		}

		byte[] element = getFocusedElement();

		// Without this check a header's byte[] data would be cast to int[] below.
		if (!isActive()) {
			return null;
		}
		return findTask(((int[]) getElementData(element))[0]);
	}

	/**
	 * Runs a menu or key action on the selected task or the list. The codes match those passed to
	 * `addItem` in `buildMenu` and the constructor.
	 */
	public final void onKey(byte action) {
		switch (action) {
		// Opens a dialog with an "fn" field holding the offline task's remote name;
		// `submitOfflineRename` later reads that same field.
		case -99: {
			ItemInfo form;
			(form = GameCanvas.buildMessageScreen()).setTitle(ResourceCache.getString(642));
			Geometry.fontHeight(form.font);
			String key = "fn";
			form.addText(0, key, key, getSelectedTask().remoteName, null,
					GameCanvas.modeFlag, 2, 512, -1, 2, 1, false);
			form.newLine();
			GameCanvas.drawTimeBar(form);

			canvas.showDialog(form, null, null, ResourceCache.getString(70),
					(byte) -99, null, ResourceCache.getString(108), (byte) -1, null);
			return;
		}

		case 1: {
			DownloadItem task;
			if ((task = getSelectedTask()) == null) {
				return;
			}
			// Builds a details page for a download: URL and referer when present, the local path
			// (each with a copy link), the downloaded size, and a text chosen by flag bit 1.
			if (task.category == 0) {
				DownloadItem info;
				if ((info = getSelectedTask()) != null) {
					ItemInfo infoPage;
					(infoPage = ItemInfo.create()).setStateBit(1);
					infoPage.flags |= 2;
					infoPage.childScreen = this;
					infoPage.setTitle(ResourceCache.getString(600));
					infoPage.beginPage();
					infoPage.beginSection();

					Attribute style = new Attribute();
					style.set(0, 1602765, (byte) 17);
					infoPage.addStyle(style);

					if (info.url != null && !Geometry.isBlank(info.url)) {
						infoPage.beginSection();
						infoPage.addText("URL:");
						infoPage.newLine();
						infoPage.addText(info.url);
						appendCopyLink(infoPage, info.url);
					}

					infoPage.addStyle(style);
					if (info.referer != null && !Geometry.isBlank(info.referer)) {
						infoPage.beginSection();
						infoPage.addText("REF");
						infoPage.newLine();
						infoPage.addText(info.referer);
						appendCopyLink(infoPage, info.referer);
					}

					infoPage.addStyle(style);
					infoPage.beginSection();
					infoPage.addText(Geometry.concat(ResourceCache.getString(601), ":"));
					infoPage.newLine();
					String path = Geometry.concat(info.directory, info.fileName);
					infoPage.addText(path);
					appendCopyLink(infoPage, path);

					infoPage.addStyle(style);
					infoPage.beginSection();
					infoPage.addText(Geometry.concat(ResourceCache.getString(602), ":"));
					infoPage.newLine();
					infoPage.addText(Geometry.formatSize((long) info.downloaded));

					infoPage.addStyle(style);
					infoPage.beginSection();
					infoPage.addText(Geometry.concat(ResourceCache.getString(604), ":"));
					infoPage.newLine();
					// Flag bit 1 picks between two fixed strings.
					infoPage.addText(ResourceCache.getString(Geometry.hasFlag(info.flags, 1) ? 138 : 139));
					infoPage.newLine();

					infoPage.endPage();

					canvas.currentPage().pushCard(infoPage);
					canvas.setSoftKeys((Command3) null, canvas.backItem);
				}
				return;
			}
			if (task.category == 1) {
				return;
			}
			break;
		}

		case 2:
			canvas.applyStatus((byte) 44);
			return;

		case 3: {
			if (!hasSelectedTask()) {
				return;
			}

			DownloadItem task;
			// Renaming is offered only for finished tasks. The TextBox title is the directory, its
			// text the current name, and its length capped by the platform.
			if ((task = getSelectedTask()) != null && task.state == 2) {
				String name = Geometry.nullToEmpty(task.fileName);
				int maxLength = Platform.getInstance().clampBufferSize(2048);
				TextBox textbox;
				(textbox = new TextBox(Geometry.nullToEmpty(task.directory), name, maxLength, 0))
						.addCommand(renameCommand);
				textbox.addCommand(canvas.okCommand);
				textbox.addCommand(canvas.cancelCommand);
				textbox.setCommandListener(this);
				canvas.display.setCurrent(textbox);
			}
			return;
		}

		// Re-submits the offline task's URL, referer, cookie and remote name as a new download
		// through the ext:add_dl/ route.
		case 4: {
			DownloadItem task = getSelectedTask();
			canvas.navigateTo(GameCanvas.encodeParams("ext:add_dl/",
					new String[] { task.url, task.referer, task.cookie, task.remoteName, null, null }));
			return;
		}

		// Offline actions 5 and 6 record the user action time and queue request types 4 and 5 with
		// display states 13 and 12.
		case 5:
			lastActionTime = System.currentTimeMillis();
			enqueueRequest(null, (byte) 4, (byte) 13);
			return;

		case 6:
			lastActionTime = System.currentTimeMillis();
			enqueueRequest(null, (byte) 5, (byte) 12);
			return;

		// Stopping a running or queued download that has a worker thread and no flag bit 1 is
		// offered to `canvas.handleError` first; if that returns true, the stop is not done.
		case 10: {
			if (!hasSelectedTask()) {
				return;
			}
			DownloadItem task = getSelectedTask();
			// Flag bit 1 also selects the text shown on the details page.
			if ((task.state == 0 || task.state == -1) && task.extra != null
					&& !Geometry.hasFlag(task.flags, 1)
					&& canvas.handleError((byte) -122, (byte) 10, null)) {
				return;
			}
			stopSelected();
			return;
		}

		// Stopped (1) or failed (3) tasks go back to queued and are offered to the scheduler,
		// which starts them only if fewer than two are running.
		case 11: {
			if (!hasSelectedTask()) {
				return;
			}
			try {
				DownloadItem task;
				if ((task = getSelectedTask()) != null && task.state == 1 || task.state == 3) {
					setTaskState(task, (byte) -1);
					scheduleDownloads(task);
				}
				return;
			} catch (Exception exception) {
				exception.printStackTrace();
				return;
			}
		}

		// Delete works only on the download-manager page. An offline task not in state 4 is
		// deleted at once; everything else asks first with the list that carries `startCommand`.
		case 13:
			if ("ext:lp:lp_dw_manager".equals(this.canvas.currentPage().getCurrentCard().url)
					&& hasSelectedTask()) {
				DownloadItem task;
				if ((task = getSelectedTask()) != null) {
					if (task.category == 1 && task.state != 4) {
						requestDeleteOffline(task, false);
						return;
					}
					showConfirmList(startCommand);
				}
				return;
			}
			break;

		// Clearing a whole section asks first; `stopCommand` marks the list for that in
		// `commandAction`.
		case 14:
			showConfirmList(stopCommand);
			return;

		case 16:
			canvas.applyStatus((byte) 106);
			return;

		case 17:
			resumeAll();
			return;

		case 18:
			stopAll();
			return;

		// A running or queued download is stopped before its details are handed to the ext:wo:
		// link, which packs the URL, remote name, cookie and referer separated by '|'.
		case 19: {
			DownloadItem task;
			if ((task = getSelectedTask()).state == -1 || task.state == 0) {
				stopSelected();
				canvas.showMessage(ResourceCache.getString(652));
			}
			String url = Geometry.concat("ext:wo:", Geometry.concat("ext:dl_by_netdisk:",
					task.url, "|", task.remoteName, "|", task.cookie), "|", task.referer);
			canvas.navigateTo(url);
			return;
		}

		// Action 20 always queues a list request, which `requestOfflineList` only does when no
		// request is pending.
		case 20:
			requestOfflineList();
			return;

		case 32:
			if (!hasSelectedTask()) {
				return;
			}
			restartSelected();
			return;

		// The task's URL is opened directly only when the task is neither running nor queued and
		// the URL is not empty.
		case 33: {
			if (!hasSelectedTask()) {
				return;
			}
			DownloadItem task;
			if ((task = getSelectedTask()) != null && task.state != 0 && task.state != -1) {
				if (!Geometry.isEmpty(task.url)) {
					canvas.openLink(task.url);
				}
				return;
			}
			return;
		}

		case 34:
			openTask(getSelectedTask());
			return;

		case 50:
			canvas.currentPage().scrollTo(8);
			return;

		case 61:
			toggleMode(2);
			return;

		case 62:
			toggleMode(1);
			return;

		// Sends the file name and the URL-encoded task URL to `SidebarStore.safeServerUrls[3]` and
		// shows the answer in a newly created page; failures are ignored.
		case 63:
			try {
				DownloadItem task = getSelectedTask();

				String[] names = { "resource_title", "resource_url", "x_back" };
				String[] values = { task.fileName, Geometry.urlEncode(task.url), "" };

				Object[] request = PageNavigator.createRequest(SidebarStore.safeServerUrls[3],
						1, 0, "UTF-8", null, 0, 0, names, values, null, null, null);
				ItemInfo target = PageNavigator.scopeFor(0);
				canvas.createPage((byte) 3, target, (byte) 4);
				Object[] targetInfo = PageNavigator.createContextAt(canvas.currentPage(), 3, target);
				canvas.startPageRequest(request, targetInfo);
				return;
			} catch (Exception e) {
				return;
			}

		case 64:
			canvas.applyStatus((byte) 12);
			return;

		case 65: {
			DownloadItem task = getSelectedTask();
			openFile(new StringBuffer().append(task.directory).append(task.fileName)
					.toString(), (FileBrowser) null);
			return;
		}

		// Builds an attributes page for the saved file, with this controller as the child screen.
		case 68: {
			DownloadItem task = getSelectedTask();
			ItemInfo infoPage = ItemInfo.create();
			infoPage.optionFlags |= 2;
			infoPage.childScreen = this;
			FileBrowser.showAttributes(null, infoPage, task.directory, task.fileName,
					canvas.backItem);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Handles the LCDUI screens opened here. Cancel returns to the canvas; the other three
	 * commands are told apart by identity, and unknown commands go to the canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == canvas.cancelCommand) {
			canvas.display.setCurrent(canvas);
			canvas.showMainScreen();
			return;
		}
		// The confirmation list has one checkbox; selected[0] is true when the user also wants the
		// file removed.
		if (command == startCommand) {
			List list = (List) displayable;
			boolean[] selected = new boolean[1];
			list.getSelectedFlags(selected);

			canvas.display.setCurrent(canvas);
			canvas.showMainScreen();
			// The single checkbox state becomes the delete-file flag.
			boolean deleteFile = selected[0];

			DownloadItem task;
			// Offline tasks are deleted through a server request; category 3 tasks are ignored;
			// downloads and saved pages are removed locally and the page is rebuilt.
			if ((task = getSelectedTask()).category != 0 && task.category != 2) {
				if (task.category == 1) {
					requestDeleteOffline(task, deleteFile);
				}
				return;
			}
			deleteTask(task, deleteFile);
			refreshAsync();
			return;
		}
		// Deletes all finished downloads in mode 2, or all saved pages in mode 3, honoring the
		// same delete-file checkbox.
		if (command == stopCommand) {
			List list = (List) displayable;
			boolean[] selected = new boolean[1];
			list.getSelectedFlags(selected);
			canvas.display.setCurrent(canvas);
			canvas.showMainScreen();
			boolean deleteFiles = selected[0];

			// Walks backwards because `deleteTask` removes elements from `tasks` during the loop.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				DownloadItem task = (DownloadItem) tasks.elementAt(i);
				if (currentMode == 2 && task.state == 2 && task.category != 2
						|| currentMode == 3 && task.category == 2) {
					deleteTask(task, deleteFiles);
				}
			}

			// After a bulk delete, the settings store named by entry 4 is removed as well.
			SettingsStore.deleteStoreByName(SettingsStore.storeNames[4]);

			refreshAsync();
			return;
		}
		// An empty name is rejected; otherwise the rename runs on a WorkerThread with code 4,
		// which receives its arguments through `pendingTaskArgs`.
		if (command == renameCommand) {
			String s;
			if (Geometry.isEmpty(s = ((TextBox) displayable).getString())) {
				canvas.showInputError();
				return;
			}
			canvas.showMainScreen();
			DownloadItem task = getSelectedTask();

			String path = new StringBuffer().append(task.directory)
					.append(task.fileName).toString();
			// The old full path is captured now, before the task can change.
			pendingTaskArgs = new Object[] { task, s, path };

			new WorkerThread(4, this).start();
			canvas.display.setCurrent(canvas);
			return;
		}
		canvas.commandAction(command, displayable);
	}

	/**
	 * Appends two spaces and a link whose target is "ext:cp:" followed by the given text.
	 */
	private static void appendCopyLink(ItemInfo page, String s) {
		page.addText("  ");
		page.beginLink(new StringBuffer().append("ext:cp:").append(s).toString(), null);
		page.addText(ResourceCache.getString(294));
		page.endLink();
	}

	/**
	 * Reads the task, new name and old path saved by `commandAction`, and updates the task's name
	 * only if the file rename succeeded.
	 */
	public final void applyRename() {
		DownloadItem task = (DownloadItem) ((Object[]) pendingTaskArgs)[0];
		String s = (String) ((Object[]) pendingTaskArgs)[1];
		if (FileBrowser.renameFileOk((String) ((Object[]) pendingTaskArgs)[2], s)) {
			task.fileName = s;
			refreshAsync();
			return;
		}
		canvas.showInputError();
	}

	/**
	 * Shows a List of type 2 (List.MULTIPLE) with one checkbox entry, the given confirm command
	 * and cancel, and routes the result back to `commandAction`.
	 */
	private void showConfirmList(Command command) {
		List list;
		(list = new List(ResourceCache.getString(65), 2)).append(ResourceCache.getString(599), null);
		list.addCommand(command);
		list.addCommand(canvas.cancelCommand);

		list.setCommandListener(this);
		canvas.display.setCurrent(list);
	}

	/**
	 * Removes a task, optionally with its file. A running download is only marked, so
	 * `onTaskFinished` deletes the file after its writer stops. The focus index is remembered in
	 * the inherited `index` for the next rebuild.
	 */
	private void deleteTask(DownloadItem task, boolean deleteFile) {
		if (task == null) {
			return;
		}

		// The file is deleted immediately for any task that is not running.
		if (deleteFile) {
			if (task.state == 0) {
				((CancelToken) task.extra).deleteFlags = 1;
			} else {
				FileBrowser.deleteFile(new StringBuffer().append(task.directory)
						.append(task.fileName).toString());
			}
		}

		// `buildPage` uses this value to put focus back near the deleted row.
		index = canvas.currentPage().getCurrentCard().focusIndex;
		if (task.state == 0) {
			stopSelected();
		}
		tasks.removeElement(task);

		canvas.currentPage().getCurrentCard().navigator.setFocus(
				canvas.currentPage().getCurrentCard().rootNode, -1, 2);
	}

	/**
	 * Restarts the selected task from byte 0. It retries up to five times, 200 ms apart, until the
	 * task is stopped, finished or failed. Finished tasks also move to the end of the list and the
	 * unfinished section is rebuilt. Running or queued tasks are left alone.
	 */
	private void restartSelected() {
		try {
			DownloadItem task;
			if ((task = getSelectedTask()) == null || task.state == 0 || task.state == -1) {
				return;
			}

			int attempt = 0;
			// Gives a stopping download's thread up to about a second to leave state 0.
			while (attempt++ < 5) {
				if (task != null && (task.state == 1 || task.state == 2 || task.state == 3)) {
					task.downloaded = 0;
					// A finished task restarts from the back of the list, so it appears with the
					// other unfinished downloads.
					if (task.state == 2) {
						setTaskState(task, (byte) -1);
						tasks.removeElement(task);
						tasks.addElement(task);
						rebuild(1);
					} else {
						setTaskState(task, (byte) -1);
					}
					scheduleDownloads(task);
					invalidate();
					return;
				}

				Geometry.sleep(200L);
			}
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Stops whichever task is currently selected.
	 */
	private void stopSelected() {
		stopTask(getSelectedTask());
	}

	/**
	 * A running download has its file closed and its thread cancelled, but its state is left as
	 * is. A queued one is marked stopped (1) directly, since it has no thread.
	 */
	private void stopTask(DownloadItem task) {
		if (task != null) {
			if (task.state == 0) {
				try {
					if (task.file != null && !task.file.isClosed()) {
						task.file.close();
						task.file = null;
					}
					if (task.extra != null) {
						((CancelToken) task.extra).cancel();
					}
				} catch (Exception exception) {
				}
			}
			if (task.state == -1) {
				setTaskState(task, (byte) 1);
			}
		}
	}

	/**
	 * Stops every task, then repaints.
	 */
	private void stopAll() {
		for (int i = 0; i < tasks.size(); i++) {
			stopTask((DownloadItem) tasks.elementAt(i));
		}
		invalidate();
	}

	/**
	 * Requeues every stopped or failed task. The 200 ms pause between them spaces out thread
	 * starts, and the scheduler still runs at most two at once.
	 */
	private void resumeAll() {
		for (int i = 0; i < tasks.size(); i++) {
			DownloadItem task;
			if ((task = (DownloadItem) tasks.elementAt(i)).state == 1 || task.state == 3) {
				task.state = -1;
				scheduleDownloads(task);
				Geometry.sleep(200L);
			}
		}
		invalidate();
	}

	/**
	 * Creates a task from `info`: 0 URL, 1 referer, 2 cookie, 3 remote name, 4 link marker, 5
	 * method, 6 body, 7 headers. At least six entries are needed, and eight when the method is
	 * post. Category-0 tasks get an empty file created up front. The task is appended and
	 * returned.
	 */
	public static DownloadItem addTask(String[] info, String directory, byte category) {
		DownloadItem task;
		(task = new DownloadItem((byte) 0)).id = ++taskSeq;
		task.url = Geometry.nullToEmpty(info[0]);
		task.referer = Geometry.nullToEmpty(info[1]);
		task.cookie = Geometry.nullToEmpty(info[2]);
		task.remoteName = Geometry.nullToEmpty(info[3]);
		task.category = category;
		// The file name is made unique for the directory before any file is opened.
		task.fileName = FileBase.makeFileName(directory, task.remoteName, true, false, task);

		if (task.category == 0) {
			task.fileName = FileBase.makeFileName(directory, task.remoteName, true, false, task);
			try {
			if (task.file == null) {
				task.file = FileBase.open(new StringBuffer().append(task.directory)
						.append(task.fileName).toString(), 3);
			}
			if (!task.file.exists()) {
				task.file.create();
				task.downloaded = 0;
			}
			task.file.close();
			} catch (IOException e) {
			}
			task.file = null;
			task.directory = Geometry.nullToEmpty(directory);
		}

		// A ":lnk" marker in entry 4 sets flag bit 2.
		if (info[4] != null && info[4].indexOf(":lnk") != -1) {
			task.flags = (byte) Geometry.setFlag(task.flags, 2);
		}

		// A POST with a body sets flag bit 8 and keeps the body bytes, which `saveTasks` persists
		// when they fit in 2048 bytes.
		if (Geometry.hasText(info[5]) && Geometry.sameIgnoreCase(info[5], "post")
				&& Geometry.hasText(info[6])) {
			task.flags = (byte) Geometry.setFlag(task.flags, 8);
			task.postData = Geometry.charsToBytes(info[6].toCharArray());
			String headers;
			if (Geometry.hasText(headers = info[7])) {
				String key = "content-type:";
				int start;
				// The content type is the trimmed text after "content-type:", up to CRLF or the
				// end. From "Host: h\r\nContent-Type: text/plain\r\n" this gives "text/plain".
				if ((start = headers.toLowerCase().indexOf(key)) != -1) {
					int end = headers.toLowerCase().indexOf("\r\n", start);
					task.contentType = headers.substring(key.length() + start,
							end > start ? end : headers.length()).trim();
				}
			}
		}

		tasks.addElement(task);
		return task;
	}

	/**
	 * Persists the list, starts queued downloads, and shows the unfinished section.
	 */
	public final void saveAndRefresh() {
		saveTasks(tasks, true);
		scheduleDownloads(null);
		rebuild(1);
	}

	/**
	 * Makes sure the target file exists (a new file resets `downloaded` to 0), then starts a
	 * `CancelToken` thread held in `extra`. Theme downloads (category 3) skip the file step.
	 */
	private void startDownload(DownloadItem task) {
		if (task.state == 0) {
			return;
		}

		if (task.category != 3) {
			try {
			if (task.file == null) {
				task.file = FileBase.open(new StringBuffer().append(task.directory)
						.append(task.fileName).toString(), 3);
			}
			if (!task.file.exists()) {
				task.file.create();
				task.downloaded = 0;
			}
			} catch (IOException e) {
			}
		}

		// `extra` holds the thread so `stopTask` can cancel it and `deleteTask` can flag it.
		CancelToken thread = new CancelToken(canvas, canvas.currentPage(), this, task);
		task.extra = thread;
		thread.start();
	}

	/**
	 * Copies the response stream into the output, updating the task's downloaded bytes, speed and
	 * remaining time. It picks a buffer size from the rate of the first read and may show a
	 * one-time hint for large, slow downloads. Any throwable is rethrown unchecked.
	 */
	public final void transfer(InputStream inputstream, OutputStream outputstream,
			DownloadItem task, CancelToken thread) {
		try {
			byte[] buffer = null;
			long probeTime = 0L;

			// A value settled by an earlier transfer (1, 2 or 3) becomes -1, -2 or -3 here,
			// selecting 4 KB, 64 KB or 128 KB at once. A 0 starts by probing with 64 KB.
			pollFlag = (byte) -pollFlag;
			long windowStart = System.currentTimeMillis();
			int windowBytes = 0;
			long now = 0L;
			boolean needsUpdate = true;

			// State machine: 0 probes with a 64 KB buffer; the first read sets -1, -2 or -3; the
			// next pass allocates 4 KB, 64 KB or 128 KB and flips the value positive, which ends
			// resizing. If an allocation fails, a null buffer falls back to 4 KB.
			while (true) {
				// pick the buffer size from the speed measured on the first read
				if (pollFlag <= 0) {
					try {
						if (pollFlag != -2 && pollFlag != 0) {
							if (pollFlag == -3) {
								buffer = new byte[131072];
								pollFlag = (byte) -pollFlag;
							}
						} else {
							buffer = new byte[65536];
							pollFlag = (byte) -pollFlag;
						}
					} catch (Throwable t) {
					}
					if (buffer == null || pollFlag == -1) {
						buffer = new byte[4096];
						pollFlag = 1;
					}
					probeTime = System.currentTimeMillis();
				}

				int read;
				if ((read = inputstream.read(buffer)) == -1 || !thread.isRunning()) {
					break;
				}
				// The rate is bytes per millisecond over the first read. 20000 bytes in 1000 ms is
				// 20, so 4 KB; 65536 bytes in 1000 ms is 65, so 128 KB.
				if (pollFlag == 0) {
					probeTime = Math.max(System.currentTimeMillis() - probeTime, 1L);
					int rate;
					if ((rate = (int) (read / probeTime)) < 33) {
						pollFlag = -1;
					} else if (rate < 65) {
						pollFlag = -2;
					} else {
						pollFlag = -3;
					}
				}

				outputstream.write(buffer, 0, read);

				task.downloaded += read;
				task.sessionBytes += read;
				windowBytes += read;

				// Speed is recomputed over windows longer than 300 ms in bytes per millisecond,
				// about kilobytes per second, which is how the row shows it.
				long elapsed;
				if ((elapsed = (now = System.currentTimeMillis()) - windowStart) > 300L) {
					task.speed = windowBytes / (int) elapsed;
					windowStart += elapsed;
					windowBytes = 0;

					if (task.totalSize > 0 && task.downloaded > 0 && task.speed > 0) {
						// Remaining seconds = bytes left / (speed * 1000). With 6,000,000 bytes
						// left at speed 50 this is 6,000,000 / 50,000 = 120 s.
						task.remainingTime = (task.totalSize - task.downloaded) / (task.speed * 1000);
					}
					// The window speed is replaced by the session average when it falls below it,
					// or when it exceeds it by more than twice the buffer length in KB. A 64 KB
					// buffer allows average + 128.
					int average = (int) (task.sessionBytes / (now - task.startTime));
					if (task.speed < average
							|| task.speed > average + (buffer.length << 1 >> 10)) {
						task.speed = average;
					}

					if (task.category != 3) {
						invalidate();
					}
					needsUpdate = false;
				}

				long running = System.currentTimeMillis() - task.startTime;
				boolean reported;
				// The hint appears once per run (bit 32), after 30 s on a download of at least 10
				// MiB still below speed 50. `gain`, saved each time and set to 5 by
				// `addOfflineTask`, limits it to five showings.
				if (running >= 30000L && !Geometry.hasFlag(serviceFlags, 32)
						&& SettingsStore.gain < 5 && task.totalSize >= 10485760
						&& task.speed < 50) {
					serviceFlags = (byte) Geometry.setFlag(serviceFlags, 32);
					SettingsStore.gain++;
					canvas.showMessage(ResourceCache.getString(653));
					SettingsStore.save();
					reported = true;
				} else {
					reported = false;
				}

				if (reported) {
					needsUpdate = true;
				}
			}

			// When no window closed after the last update, the speed is set to the session average
			// before returning.
			if (needsUpdate) {
				task.speed = (int) (task.sessionBytes / (now - task.startTime));
				invalidate();
			}
		} catch (Throwable thrown) {
			// Throws the original throwable through `sneakyThrow`, so callers see the stream's
			// IOException although this method declares none.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Bumping the card version marks it changed so the repaint redraws it.
	 */
	public final void invalidate() {
		if (canvas.currentPage() != null) {
			canvas.currentPage().getCurrentCard().version++;
			canvas.currentPage().requestRepaint();
		}
	}

	/**
	 * Rebuilds the options menu for `currentMode`, reusing the existing menu object. Each item's
	 * code is an `onKey` action.
	 */
	private final void buildMenu() {
		if (menu == null) {
			menu = new MenuList(-122);
		} else {
			menu.clearItems();
		}
		switch (currentMode) {
		case 0: {
			menu.addItem(ResourceCache.getString(539), 50);
			menu.addItem(ResourceCache.getString(608), 16);
			menu.addItem(ResourceCache.getString(603), 2);
			return;
		}

		case 1: {
			MenuList taskMenu;
			(taskMenu = menu.addSubmenu(ResourceCache.getString(591), 0)).addItem(ResourceCache.getString(592), 10);
			taskMenu.addItem(ResourceCache.getString(593), 11);
			MenuList restartMenu;
			(restartMenu = taskMenu.addSubmenu(ResourceCache.getString(594), 0)).addItem(ResourceCache.getString(613), 32);
			restartMenu.addItem(ResourceCache.getString(614), 33);
			taskMenu.addItem(ResourceCache.getString(608), 16);
			taskMenu.addItem(ResourceCache.getString(611), 17);
			taskMenu.addItem(ResourceCache.getString(612), 18);
			menu.addItem(ResourceCache.getString(595), 13);
			menu.addItem(ResourceCache.getString(603), 2);
			menu.addItem(ResourceCache.getString(600), 1);
			return;
		}

		case 2: {
			if (Platform.hasBasicSupport()) {
				menu.addItem(ResourceCache.getString(618), 34);
			} else {
				menu.addItem(ResourceCache.getString(616), 34);
			}
			menu.addItem(ResourceCache.getString(543), 3);
			menu.addItem(ResourceCache.getString(595), 13);
			MenuList restartMenu;
			(restartMenu = menu.addSubmenu(ResourceCache.getString(594), 0)).addItem(ResourceCache.getString(613), 32);
			restartMenu.addItem(ResourceCache.getString(614), 33);
			menu.addItem(ResourceCache.getString(600), 1);
			menu.addItem(ResourceCache.getString(603), 2);
			menu.addItem(ResourceCache.getString(605), 14);
			return;
		}

		case 3: {
			menu.addItem(ResourceCache.getString(539), 65);
			menu.addItem(ResourceCache.getString(543), 3);
			menu.addItem(ResourceCache.getString(595), 13);
			menu.addItem(ResourceCache.getString(544), 68);
			menu.addItem(ResourceCache.getString(603), 2);
			menu.addItem(ResourceCache.getString(605), 14);
			break;
		}

		case 4: {
			menu.addItem(ResourceCache.getString(301), 4);
			menu.addItem(ResourceCache.getString(643), 5);
			menu.addItem(ResourceCache.getString(640), 20);
			menu.addItem(ResourceCache.getString(639), 6);
			menu.addItem(ResourceCache.getString(641), -99);
			menu.addItem(ResourceCache.getString(595), 13);
			return;
		}

		default:
			break;
		}
	}

	/**
	 * Returns the number after the last... rather the first '/' in a range value: "bytes
	 * 0-99/1234" gives 1234. Null gives 0, and a missing or trailing '/' or an unparsable tail
	 * such as "*" gives -1.
	 */
	public static long parseTotalLength(String s) {
		if (s == null) {
			return 0L;
		}
		long length = -1L;

		try {
			int slash;
			// Only the first '/' is used, and everything after it must parse as a long.
			if ((slash = s.indexOf('/')) != -1 && slash != s.length() - 1) {
				length = Long.parseLong(s.substring(slash + 1, s.length()));
			}
		} catch (Exception exception) {
		}

		return length;
	}

	/**
	 * Returns the filename parameter of an attachment header, dropping one quote at each end:
	 * attachment; filename="a.zip" gives a.zip. Empty input gives "", and a header without
	 * "attachment" and "filename=" gives null.
	 */
	public static String parseAttachmentFilename(String s) {
		if (Geometry.isEmpty(s)) {
			return "";
		}

		String s1 = null;
		String s2 = s.toLowerCase();
		int i;
		if (s2.indexOf("attachment") != -1 && (i = s2.indexOf("filename=")) != -1) {
			String value = s.substring(i + 9, s.length());
			StringBuffer stringbuffer;

			// Anything after the file name, such as further parameters, stays in the result.
			if ((stringbuffer = new StringBuffer(value.trim())).charAt(0) == '"'
					|| stringbuffer.charAt(0) == '\'') {
				stringbuffer.deleteCharAt(0);
			}

			if (stringbuffer.charAt(stringbuffer.length() - 1) == '"'
					|| stringbuffer.charAt(stringbuffer.length() - 1) == '\'') {
				stringbuffer.deleteCharAt(stringbuffer.length() - 1);
			}
			s1 = stringbuffer.toString();
			stringbuffer.setLength(0);
		}

		return s1;
	}

	/**
	 * Renames the task's file to a unique name derived from `s`, trying at most twice. A generated
	 * name starting with "unknow_file_" aborts without renaming. The task's `fileName` must not be
	 * null.
	 */
	public static void renameTaskFile(DownloadItem task, String s) {
		if (task != null && !task.fileName.equals(s)) {
			int attempt = 0;
			while (++attempt <= 2) {
				try {
					String s1;
					// `makeFileName` here makes the name unique in the task's directory without a
					// task reference.
					if ((s1 = FileBase.makeFileName(task.directory, s, false, true, null))
							.startsWith("unknow_file_")) {
						return;
					}

					if (task.file != null) {
						task.file.rename(s1);
					}
					task.fileName = s1;
					if (!task.file.exists()) {
						task.file.create();
					}
					return;
				} catch (Exception exception) {
					// After a failure the name is released in `FileBase` before the second try.
					FileBase.release(s);
				}
			}
			return;
		}
	}

	/**
	 * True as soon as any task is running (state 0), whatever its category.
	 */
	public static boolean hasActiveDownload() {
		for (int i = 0; i < tasks.size(); i++) {
			if (((DownloadItem) tasks.elementAt(i)).state == 0) {
				return true;
			}
		}

		return false;
	}

	public final String addPendingUpload(String s) {
		if (s != null && s.length() > 0) {
			uploadState = 1;
		}

		String s1 = new StringBuffer().append(
				Long.toString(System.currentTimeMillis()))
				.append(pendingUploads.size()).toString();
		String[] entry;
		(entry = new String[2])[0] = s1;
		entry[1] = s;
		pendingUploads.addElement(entry);

		// `userSn` is null here unless an upload config was parsed earlier.
		StringBuffer stringbuffer = new StringBuffer(20);
		stringbuffer.append("file|upload://");
		stringbuffer.append(userSn).append(':');
		stringbuffer.append(s1).append(':');
		stringbuffer.append('0');
		return stringbuffer.toString();
	}

	/**
	 * Writes `data` to directory `s` plus name `s1` only when no such file exists. Names starting
	 * with '/' and any I/O error end in the save-error message.
	 */
	public final void saveFile(String s, String s1, byte[] data) {
		try {
			// Throwing here sends the absolute-name case to the same save-error path.
			if (s1.startsWith("/")) {
				throw new Exception(ResourceCache.getString(567));
			}

			String s2 = new StringBuffer().append(s).append(s1).toString();
			FileBase file;
			// An existing file is never overwritten; the user gets a message instead.
			if (!(file = FileBase.open(s2, 3)).exists()) {
				file.create();
				OutputStream outputstream;
				(outputstream = file.openOutputStream()).write(data);
				outputstream.close();
				file.close();

				super.canvas.showMessage(ResourceCache.getString(76));
				super.canvas.updateStorageInfo();
				return;
			}

			super.canvas.showMessage(ResourceCache.getString(568));
			return;
		} catch (Exception exception) {
			super.canvas.showSaveError();
			return;
		}
	}

	/**
	 * Serializes a page's state to a new file and records it as a saved-page task (category 2).
	 * Existing files are left alone and errors show the save-error message. All streams are closed
	 * in the finally block, innermost first.
	 */
	public final void savePage(String s, String s1, ItemInfo source) {
		FileBase file = null;
		OutputStream outputstream = null;
		DataOutputStream dataoutputstream = null;
		FileBuffer fileBuffer = null;
		try {
			if (!(file = FileBase.open(new StringBuffer().append(s).append(s1.trim())
					.toString(), 3)).exists()) {
				file.create();
				super.canvas.updateStorageInfo();
				outputstream = file.openOutputStream();
				fileBuffer = new FileBuffer(outputstream);
				dataoutputstream = new DataOutputStream(fileBuffer);

				// The page writes itself through a `DataOutputStream` over a `FileBuffer`, whose
				// `flushBuffer` below pushes any buffered bytes to the file.
				source.writeState(dataoutputstream);

				// Flushed before the task is recorded, so the recorded file is complete.
				fileBuffer.flushBuffer();

				// `addFinishedTask` persists the list and rebuilds the page; `finishedCount` is
				// bumped here so the header count is right before that rebuild.
				instance.addFinishedTask(s, s1, 0, (byte) 2);
				finishedCount++;
				super.canvas.showMessage(ResourceCache.getString(589));
				return;
			}

			super.canvas.showMessage(ResourceCache.getString(568));
		} catch (Exception exception) {
			super.canvas.showSaveError();
		} finally {
			if (dataoutputstream != null) {
				try {
					dataoutputstream.close();
				} catch (IOException e) {
				}
			}
			if (fileBuffer != null) {
				try {
					fileBuffer.close();
				} catch (IOException e) {
				}
			}
			if (outputstream != null) {
				try {
					outputstream.close();
				} catch (IOException e) {
				}
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Sets a task's state. A finished task moves to the top and the list is trimmed to at most 50
	 * finished downloads. Every change except on theme downloads repaints.
	 */
	public final void setTaskState(DownloadItem task, byte state) {
		task.state = state;

		// Trimming starts at the bottom, the oldest end. With 52 finished downloads the two lowest
		// are removed.
		if (task.state == 2) {
			tasks.removeElement(task);
			tasks.insertElementAt(task, 0);
			int finished = countFinishedDownloads();
			// keep at most 50 finished downloads in the list
			for (int i = tasks.size() - 1; finished > 50 && i >= 0; i--) {
				DownloadItem item;
				if ((item = (DownloadItem) tasks.elementAt(i)).state == 2 && item.category == 0) {
					tasks.removeElementAt(i);
					finished--;
				}
			}
		}
		if (task.category != 3) {
			invalidate();
		}
	}

	/**
	 * Starts downloads while fewer than two are running. A non-null target is started only if
	 * queued. With null, up to the free slots are filled from the first two queued tasks in list
	 * order. A start that throws marks that task failed (3). Synchronized so two callers cannot
	 * both see a free slot.
	 */
	private synchronized void scheduleDownloads(DownloadItem target) {
		int running = 0;

		int[] queued = new int[2];

		for (int k2 = 0; k2 < 2; k2++) {
			queued[k2] = -1;
		}

		int queuedCount = 0;
		DownloadItem task = null;
		// Theme downloads (category 3) do not count toward the two running slots. Only the first
		// two queued positions are remembered.
		for (int l1 = 0; l1 < tasks.size(); l1++) {
			if ((task = (DownloadItem) tasks.elementAt(l1)).state == 0 && task.category != 3) {
				running++;
			} else if (task.state == -1 && queuedCount < 2) {
				queued[queuedCount++] = l1;
			}

			// at most two downloads run at once
			if (running >= 2) {
				return;
			}
		}

		// A target that is not queued starts nothing, even when slots are free.
		if (target != null) {
			if (target.state == -1) {
				try {
					startDownload(target);
					return;
				} catch (Exception exception) {
					target.state = 3;
					return;
				}
			}
		} else {
			// Example: one running with queued positions [4, 7] starts only position 4, since 2 -
			// 1 = 1 slot is free.
			for (int j2 = 0; j2 < 2 - running; j2++) {
				try {
					if (queued[j2] >= 0
							&& (task = (DownloadItem) tasks.elementAt(queued[j2])).state == -1) {
						startDownload((DownloadItem) tasks.elementAt(queued[j2]));
					}
				} catch (Exception exception1) {
					task.state = 3;
				}
				task = null;
			}
		}
	}

	public static String getFileName(DownloadItem task) {
		if (task == null) {
			return "";
		}
		return task.fileName;
	}

	public final String getSelectedFileName() {
		DownloadItem task;

		if ((task = getSelectedTask()) == null) {
			return "";
		}
		return task.fileName;
	}

	/**
	 * A null argument falls back to the selected task; with nothing selected the answer is false.
	 */
	public final boolean isThemeFile(DownloadItem task) {
		if (task == null) {
			task = getSelectedTask();
		}
		if (task == null) {
			return false;
		}
		return isThemePath(task.fileName);
	}

	/**
	 * True when the extension is ".uct", compared without regard to case.
	 */
	private static boolean isThemePath(String s) {
		if (s == null) {
			return false;
		}
		String s1;
		if (Geometry.hasText(s1 = FileBase.getExtension(s))
				&& s1.toLowerCase().equals(".uct")) {
			return true;
		}

		return false;
	}

	/**
	 * A non-negative result from `SettingsStore.installTheme` is the theme level to switch to.
	 * Either way a success or failure message follows.
	 */
	private void installTheme(byte[] data, String s) {
		int theme;
		int message;
		if ((theme = SettingsStore.installTheme(data, s)) >= 0) {
			canvas.switchToLevel(theme);
			message = 52;
		} else {
			message = 53;
		}
		String s1 = ResourceCache.getString(message);
		WebClient.controller.showMessage(s1);
	}

	/**
	 * Reads the whole file, with 2048 passed to `Geometry.readAll`, and returns null on any error.
	 */
	public static byte[] readFile(String s) {
		FileBase file = null;
		InputStream inputstream = null;
		try {
			return Geometry.readAll(inputstream = (file = FileBase.open(s, 3)).openInputStream(),
					-1, 2048);
		} catch (Exception exception) {
			return null;
		} finally {
			Geometry.closeQuietly(inputstream);
			Geometry.closeQuietly(file);
		}
	}

	/**
	 * Opens the task's file by its directory plus file name.
	 */
	public final void openTask(DownloadItem task) {
		if (task == null) {
			return;
		}
		openFile(new StringBuffer().append(task.directory).append(task.fileName)
				.toString(), (FileBrowser) null);
	}

	/**
	 * Dispatches on the path's extension: a theme file is installed, ".uhtml" loads a saved page,
	 * an image is shown in the current page, and anything else goes to the platform content
	 * handler when the platform supports one.
	 */
	public final void openFile(String s, FileBrowser fileBrowser) {
		if (Geometry.isEmpty(s)) {
			return;
		}

		if (isThemePath(s)) {
			if (s != null) {
				installTheme(readFile(s), s);
			}
			return;
		}
		// This comparison is case-sensitive, unlike the theme and image checks.
		if (FileBase.getExtension(s).equals(".uhtml")) {
			if (fileBrowser != null) {
				fileBrowser.goBack();
			}
			canvas.loadSavedPage(s, ItemInfo.create(), canvas.currentPage());
			return;
		}
		// Images are read fully into memory and handed to the current page's stream loader.
		if (isImage(s)) {
			CardList cards = canvas.currentPage();
			byte[] data = readFile(s);
			canvas.loadPageStream(cards, data, s);
			return;
		}

		// With no matching platform capability, other file types do nothing.
		if (Platform.hasBasicSupport()) {
			if (Platform.hasCapability12Platform()) {
				new ZUCContentHandler();
				ZUCContentHandler.b(s);
				return;
			}
			if (Platform.isSubPlatformType3()) {
				new ZUCContentHandler();
				ZUCContentHandler.a(s);
			}
		}
	}

	/**
	 * PNG, GIF and BMP always count; JPG and JPEG count only when the platform supports JPEG.
	 */
	public static boolean isImage(String s) {
		String s1 = FileBase.getExtension(s);
		return Geometry.endsWithIgnoreCase(s1, "png")
				|| Geometry.endsWithIgnoreCase(s1, "gif")
				|| Geometry.endsWithIgnoreCase(s1, "bmp")
				|| ((Geometry.endsWithIgnoreCase(s1, "jpg") || Geometry
						.endsWithIgnoreCase(s1, "jpeg")) && Platform.supportsJpeg());
	}

	/**
	 * True when the focused element is a task row (type 55).
	 */
	public final boolean isActive() {
		byte[] element;
		if ((element = getFocusedElement()) != null && element[0] == 55) {
			return true;
		}
		return false;
	}

	/**
	 * Category 3 asks for any saved page (category 2). Category 1 asks for any other task not
	 * finished, and category 2 for any other finished task.
	 */
	public static boolean hasTasksInCategory(int category) {
		for (int i1 = 0; i1 < tasks.size(); i1++) {
			DownloadItem task = (DownloadItem) tasks.elementAt(i1);
			if (category == 3) {
				if (task != null && task.category == 2) {
					return true;
				}
			} else if (task != null && task.category != 2
					&& (category == 1 && task.state != 2 || category == 2 && task.state == 2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reports bit 1, which `parseResponse` sets for any result code other than 2 and clears on
	 * code 2.
	 */
	public static boolean isOfflineServiceRunning() {
		return Geometry.hasFlag(serviceFlags, 1);
	}

	/**
	 * Adds an offline task from an "ext:dwo_new:" link. The '|'-separated fields are status, URL,
	 * remote name, size, cookie and referer, with URL, cookie and referer URL-decoded. The task
	 * appears at once and queues an add request (type 2, state 9).
	 */
	public final void addOfflineTask(String str) {
		ensureOfflineService();
		lastActionTime = System.currentTimeMillis();
		DownloadItem newTask;
		(newTask = new DownloadItem()).id = ++taskSeq;

		// Everything after the marker is split, so the marker may be preceded by other text.
		String[] p = Geometry.split(str.substring(str.indexOf("ext:dwo_new:")
				+ "ext:dwo_new:".length()), "|");

		newTask.setStatus(Geometry.parseInt(p[0]));
		newTask.url = urlDecode(p[1]);
		newTask.remoteName = p[2];
		newTask.totalSize = Geometry.parseInt(p[3]);
		newTask.cookie = urlDecode(p[4]);
		newTask.referer = urlDecode(p[5]);
		newTask.category = 1;

		// Keeping the task in `downloadQueue` lets `parseResponse` keep it visible until a server
		// result names its id.
		downloadQueue.addElement(newTask);
		activeList.addElement(newTask);
		tasks.insertElementAt(newTask, 0);

		enqueueRequest(newTask, (byte) 2, (byte) 9);

		// Raising `gain` to 5 stops `transfer` from showing the slow-download hint again.
		SettingsStore.gain = 5;
		SettingsStore.save();
	}

	/**
	 * Decodes as UTF-8 and returns the input unchanged if decoding fails.
	 */
	static String urlDecode(String s) {
		try {
			return Geometry.urlDecode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Stores the delete-file choice in byte 2 of the task's extra byte array, which
	 * `buildRequestNode` sends with request type 3, then queues the delete with display state 11.
	 */
	private void requestDeleteOffline(DownloadItem task, boolean deleteFile) {
		lastActionTime = System.currentTimeMillis();
		if (task == null) {
			return;
		}

		((byte[]) ((Object[]) task.extra)[1])[2] = (byte) (deleteFile ? 1 : 0);

		enqueueRequest(null, (byte) 3, (byte) 11);
	}

	/**
	 * A list request is queued only when nothing is pending, so timer ticks and refreshes do not
	 * stack requests. A fresh task serves only as the request carrier with its own id.
	 */
	private void requestOfflineList() {
		ensureOfflineService();
		if (requestQueue.size() == 0) {
			DownloadItem task;
			(task = new DownloadItem()).id = ++taskSeq;
			enqueueRequest(task, (byte) 1, (byte) 5);
		}
	}

	/**
	 * Records the request type in the task's extra data, shows `state` on the task until the
	 * server answers, and wakes the service thread. A null task means the selected task.
	 */
	private void enqueueRequest(DownloadItem task, byte type, byte state) {
		DownloadItem request;
		((byte[]) ((Object[]) (request = task == null ? getSelectedTask() : task).extra)[1])[0] = type;

		request.state = state;
		// Adding and notifying under the queue's monitor pairs with the wait in
		// `runOfflineService`.
		synchronized (requestQueue) {
			requestQueue.addElement(request);
			requestQueue.notifyAll();
		}
	}

	/**
	 * Body of the service thread. It waits for requests, sends up to ten at a time with up to
	 * three attempts, and updates the status bits. Requests leave the queue when `parseResponse`
	 * sees their result, after three failed attempts, or after three sends. When bit 2 clears,
	 * offline state is dropped.
	 */
	public final void runOfflineService() {
		while (Geometry.hasFlag(serviceFlags, 2)) {
			boolean stopped = false;
			try {
				int size;

				// The size is read under the lock. Items added later are sent in the next cycle.
				synchronized (requestQueue) {
					if (requestQueue.size() == 0) {
						requestQueue.wait();
					}
					size = requestQueue.size();
				}

				// A wake-up after bit 2 cleared ends the service loop.
				if (!Geometry.hasFlag(serviceFlags, 2)) {
					stopped = true;
				} else {
					// Bit 4 marks the exchange in progress, so the offline header shows its busy
					// image while the request runs.
					serviceFlags = (byte) Geometry.setFlag(serviceFlags, 4);
					refreshOfflineView();

					byte attempts = 0;
					HttpConnection httpconnection = null;
					OutputStream outputstream = null;
					InputStream response = null;
					DataInputStream datainputstream = null;

					// At most ten requests go in one POST; the rest wait for the next cycle.
					int count = size > 10 ? 10 : size;

					byte[] request = buildRequest(count);

					while (attempts < 3) {
						try {
							String[] server = Geometry.splitHostPath(SidebarStore.lxServerAddr);

							(httpconnection = CancelToken.openConnection("http://", server[0], server[1]))
									.setRequestMethod("POST");

							httpconnection.setRequestProperty("Accept-Encoding",
									"gzip;q=1.0,identity;q=0.8");

							(outputstream = httpconnection.openOutputStream()).write(request);
							int responseCode = httpconnection.getResponseCode();
							String contentType = httpconnection.getHeaderField("Content-Type");
							// Anything but 200 with "application/octet-stream" counts as a failed
							// attempt.
							if (responseCode != 200
									|| !"application/octet-stream".equals(contentType)) {
								attempts++;
								continue;
							}

							// The response stream is opened through `CancelToken`, which may also
							// undo the gzip encoding offered in Accept-Encoding.
							response = CancelToken.openResponseStream(httpconnection, new int[1]);

							datainputstream = new DataInputStream(response);
							parseResponse(datainputstream);
							break;
						} catch (Exception exception) {
							attempts++;
						} finally {
							Geometry.closeQuietly(response);
							Geometry.closeQuietly((InputStream) datainputstream);
							Geometry.closeQuietly(outputstream);
							Geometry.closeQuietly(httpconnection);
						}
					}

					// After three failures, the requests that were sent are dropped and marked
					// state 10. The session is cleared. Bit 16 is set only if no exchange has ever
					// succeeded (bit 8).
					if (attempts >= 3) {
						for (int j1 = count - 1; j1 >= 0; j1--) {
							DownloadItem task = (DownloadItem) requestQueue.elementAt(j1);
							requestQueue.removeElementAt(j1);
							task.state = 10;
						}

						this.uploadSession = null;

						// Once one exchange succeeds, later failures no longer set bit 16.
						if (!Geometry.hasFlag(serviceFlags, 8)) {
							serviceFlags = (byte) Geometry.setFlag(serviceFlags, 16);
						}
					} else {
						// Success sets bit 8 and clears bit 16 in one step.
						serviceFlags = (byte) Geometry.clearMask(
								(byte) Geometry.setFlag(serviceFlags, 8), 16);
					}

					int remaining;
					// Requests already sent three times are dropped even if the server never
					// answered them.
					if ((remaining = requestQueue.size()) > 0) {
						for (int l1 = remaining - 1; l1 >= 0; l1--) {
							if (((DownloadItem) requestQueue.elementAt(l1)).getRetryCount() >= 3) {
								requestQueue.removeElementAt(l1);
							}
						}
					}
				}
			} catch (Exception exception1) {
			} finally {
				serviceFlags = (byte) Geometry.clearMask(serviceFlags, 4);
				refreshOfflineView();
			}
			if (stopped) {
				break;
			}
		}

		// Runs only after the loop ends; offline tasks leave the shared list and all server state
		// is cleared.
		removeOfflineTasks(tasks);
		uploadSession = null;
		cookie = null;
		referer = null;
		extraUrl = null;
		activeList = null;
		downloadQueue = null;
		requestQueue = null;
	}

	/**
	 * Frames up to `count` queued requests: the magic that `parseResponse` checks, bytes 2 and 1,
	 * ten zero bytes, then the encoded chain of request nodes. Each request sent has its retry
	 * count raised. Returns null on any failure.
	 */
	private byte[] buildRequest(int count) {
		try {
			ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
			DataOutputStream header;
			(header = new DataOutputStream(headerBytes)).write(Geometry.toBytes("UCLX"));
			header.writeByte(2);
			header.writeByte(1);
			header.write(new byte[10]);
			byte[] prefix = headerBytes.toByteArray();

			Geometry.closeQuietly(headerBytes);
			Geometry.closeQuietly(header);

			ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(bodyBytes);
			Resource root = null;
			try {
				DownloadItem first = (DownloadItem) requestQueue.elementAt(0);
				// The first node is wrapped with client info; the others are chained after it
				// through `next`.
				first.setRetryCount(first.getRetryCount() + 1);
				Resource last = buildRequestNode(first);
				root = SidebarStore.wrapWithClientInfo(last);
				for (int j = 1; j < count; j++) {
					DownloadItem task = (DownloadItem) requestQueue.elementAt(j);
					task.setRetryCount(task.getRetryCount() + 1);

					Resource node = buildRequestNode(task);
					last.next = node;
					last = node;
				}

				DocumentSource.writeEntry(body, root);
			} catch (IOException exception) {
			} finally {
				Geometry.releaseResource(root);
			}

			// Only the body is encoded; the 16-byte prefix stays as written.
			byte[] compressed = Geometry.encodePayload(bodyBytes.toByteArray());

			Geometry.closeQuietly(bodyBytes);
			Geometry.closeQuietly(body);
			return Geometry.join(prefix, compressed);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Builds the node for a request from its type, always using the local id as the request id
	 * that the server echoes. That echo lets `findBySeq` and `removeBySeq` match results. Unknown
	 * types give null.
	 */
	private Resource buildRequestNode(DownloadItem task) {
		if (task != null) {
			switch ((byte) task.getRequestType()) {
			case 1:
				return SidebarStore.buildEntryOp(String.valueOf(task.id),
						uploadSession, cookie, lastSeq);

			case 2:
				return SidebarStore.buildImageOp(String.valueOf(task.id),
						Geometry.toBytes(task.url),
						Geometry.toBytes(task.cookie),
						Geometry.toBytes(task.referer),
						Geometry.toBytes(task.remoteName),
						task.totalSize, task.getStatus());

			case 3:
				return SidebarStore.buildFlagOp(String.valueOf(task.id),
						task.getTaskId(),
						((byte[]) ((Object[]) task.extra)[1])[2]);

			case 4:
				return SidebarStore.buildKeyValueOp(String.valueOf(task.id),
						task.getTaskId());

			case 5:
				return SidebarStore.buildKeyLabelOp(String.valueOf(task.id),
						task.getTaskId());

			case 6:
				return SidebarStore.buildBlobOp(String.valueOf(task.id),
						task.getTaskId(),
						Geometry.toBytes(task.remoteName));

			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Parses a server reply. It checks the framing, reads the task list into `activeList`, applies
	 * each result code to the request queues, re-adds unacknowledged additions, and replaces the
	 * offline tasks in `tasks`. Polling starts while any offline task is in progress. Parse errors
	 * leave earlier changes in place.
	 */
	private void parseResponse(DataInputStream datainputstream) {
		ByteArrayOutputStream rawOut = null;
		ByteArrayInputStream rawIn = null;
		try {
			byte[] magic = new byte[4];
			datainputstream.read(magic);
			// The magic is compared case-insensitively; a mismatch ignores the whole reply.
			if (!new String(magic).toUpperCase().equals("UCLX")) {
				return;
			}
			byte version = datainputstream.readByte();
			// The second header byte must be 1; the ten bytes after it are skipped.
			if (datainputstream.readByte() != 1) {
				return;
			}

			datainputstream.skip(10L);

			// Versions 1 and 2 carry an extra header. The rest is buffered and the entry read from
			// an offset past it.
			if (version == 2 || version == 1) {
				rawOut = new ByteArrayOutputStream();
				int b;
				while ((b = datainputstream.read()) >= 0) {
					rawOut.write(b);
				}
				byte[] raw;
				int headerLength;
				// A reported header length of 10 starts reading at offset 8, otherwise at 2, and
				// either way spans the buffer minus that length. A 100-byte buffer with length 10
				// reads bytes 8 through 97.
				int offset = (headerLength = Geometry.getHeaderLength(raw = rawOut.toByteArray())) == 10 ? 8 : 2;
				rawIn = new ByteArrayInputStream(raw, offset, raw.length - headerLength);
				datainputstream = new DataInputStream(rawIn);
			}

			Resource root = SidebarStore.buildSyncTemplate();
			DocumentSource.readEntry(datainputstream, root);

			Resource list;
			// Child 0 is the task list; its child 1 is the cookie, child 3 the session, and child
			// 2 the links.
			if ((list = DocumentSource.childAt(root, 0)).valueType == 0) {
				cookie = readText(DocumentSource.childAt(list, 1));

				Resource item;
				// The list is replaced when the reply has items, or has none and no cookie.
				if ((item = DocumentSource.childAt(list, 0)).valueType == 0
						|| item.valueType == -1 && Geometry.isEmpty(cookie)) {
					activeList.removeAllElements();
				}

				for (; item != null && item.valueType == 0; item = item.next) {
					DownloadItem task;
					(task = new DownloadItem()).id = ++taskSeq;
					task.category = 1;

					Resource field;
					DownloadItem parsed;
					// Items without an id (child 0) are skipped. The id goes into extra slot 3,
					// which `getTaskId` matching relies on.
					if ((field = DocumentSource.childAt(item, 0)) != null && field.value != null) {
						((Object[]) task.extra)[3] = (String) field.value;

						Resource stateNode = DocumentSource.childAt(item, 1);
						// Server states are shifted by 4 into the offline range, so server 0 is
						// state 4, the default when absent.
						task.state = stateNode != null && stateNode.value != null
								? (byte) (((Integer) stateNode.value).intValue() + 4)
								: (byte) 4;

						Resource flagNode;
						// The result byte read here is what state 7 shows in `paintElement`.
						if ((flagNode = DocumentSource.childAt(item, 2)) != null && flagNode.value != null) {
							((byte[]) ((Object[]) task.extra)[1])[3] = ((Integer) flagNode.value).byteValue();
						}

						((Object[]) task.extra)[2] = readString(DocumentSource.childAt(item, 3), null);
						task.url = readString(DocumentSource.childAt(item, 4), null);
						task.cookie = readString(DocumentSource.childAt(item, 5), null);
						task.referer = readString(DocumentSource.childAt(item, 6), null);
						task.remoteName = readString(DocumentSource.childAt(item, 7), null);
						task.totalSize = readInt(DocumentSource.childAt(item, 8), 0);
						task.startTime = readInt(DocumentSource.childAt(item, 9), 0);
						task.remainingTime = readInt(DocumentSource.childAt(item, 10), 0);
						task.setStatus((byte) readInt(DocumentSource.childAt(item, 11), task.getStatus()));
						((int[]) ((Object[]) task.extra)[0])[0] = readInt(DocumentSource.childAt(item, 12), 0);
						parsed = task;
					} else {
						parsed = null;
					}

					if (parsed != null) {
						activeList.addElement(parsed);
					}
				}

				// The session is replaced on every reply with a list, becoming null when absent.
				this.uploadSession = readText(DocumentSource.childAt(list, 3));

				Resource links;
				// Without links and without a session, the link text and target are cleared.
				if ((links = DocumentSource.childAt(list, 2)).valueType == 0) {
					referer = readString(DocumentSource.childAt(links, 0), referer);
					extraUrl = readString(DocumentSource.childAt(links, 1), extraUrl);
				} else if (Geometry.isEmpty(this.uploadSession)) {
					referer = null;
					extraUrl = null;
				}
			}

			// Child 1 is a chain of results; each carries a code, the echoed request id and the
			// next `lastSeq`.
			Resource result = DocumentSource.childAt(root, 1);
			while (result != null && result.valueType == 0) {
				int code;
				// Code 2 means the session was refused: offline tasks are removed, bit 1 clears,
				// and the session id for the sign-in link is kept. Any other code sets bit 1.
				if ((code = ((Integer) DocumentSource.childAt(result, 1).value).intValue()) == 2) {
					removeOfflineTasks(tasks);
					activeList.removeAllElements();
					serviceFlags = (byte) Geometry.clearMask(serviceFlags, 1);
					sessionId = readString(DocumentSource.childAt(result, 3), sessionId);
				} else {
					serviceFlags = (byte) Geometry.setFlag(serviceFlags, 1);
				}

				String requestId = (String) DocumentSource.childAt(result, 2).value;
				// Codes 1 and 3 keep the request for another try until its retry count reaches 2;
				// all other codes remove it.
				if (code != 1 && code != 3) {
					removeBySeq(requestQueue, requestId);
				} else {
					DownloadItem request;
					if ((request = findBySeq(requestQueue, requestId)) != null) {
						// `buildRequest` also increments the count on each send, so these requests
						// get few retries.
						if (request.getRetryCount() >= 2) {
							removeBySeq(requestQueue, requestId);
						} else {
							request.setRetryCount(request.getRetryCount() + 1);
						}
					}
				}

				switch (code) {
				case 4:
					GameCanvas.getInstance().showMessage(ResourceCache.getString(654));
					break;
				case 5:
					GameCanvas.getInstance().showMessage(ResourceCache.getString(655));
					break;
				case 6:
					GameCanvas.getInstance().showMessage(ResourceCache.getString(656));
					break;
				case 7:
					GameCanvas.getInstance().showMessage(ResourceCache.getString(657));
					break;
				default:
					break;
				}

				// Any result for an id acknowledges a pending addition with that id.
				removeBySeq(downloadQueue, requestId);
				lastSeq = readInt(DocumentSource.childAt(result, 4), lastSeq);
				result = result.next;
			}

			int pending;
			// Additions that failed (state 10) are dropped. The rest are put back at the top of
			// `activeList` while the session is accepted, so they show before the server lists
			// them.
			if ((pending = downloadQueue.size()) > 0) {
				for (int j2 = pending - 1; j2 >= 0; j2--) {
					DownloadItem task;
					if ((task = (DownloadItem) downloadQueue.elementAt(j2)).state == 10) {
						downloadQueue.removeElementAt(j2);
					} else if (Geometry.hasFlag(serviceFlags, 1) && activeList.indexOf(task) < 0) {
						activeList.insertElementAt(task, 0);
					}
				}
			}

			// Requests still pending copy their display state onto the listed task with the same
			// server task id; add requests (type 2) are skipped.
			int requests = requestQueue.size();
			for (int k2 = 0; k2 < requests; k2++) {
				DownloadItem request;
				DownloadItem task;
				if ((request = (DownloadItem) requestQueue.elementAt(k2)).getRequestType() != 2
						&& (task = findByTaskId(activeList, request.getTaskId())) != null) {
					task.state = request.state;
				}
			}

			// The offline tasks in `tasks` are replaced by `activeList`, appended after the local
			// tasks.
			if (Geometry.hasFlag(serviceFlags, 1)) {
				removeOfflineTasks(tasks);
				int count = activeList.size();

				boolean active = false;
				for (int l1 = 0; l1 < count; l1++) {
					DownloadItem task;
					if ((task = (DownloadItem) activeList.elementAt(l1)).state != 4 && task.state != 7) {
						active = true;
					}

					tasks.addElement(task);
				}

				// States 4 and 7 count as settled. Any other state keeps the 10-second timer
				// running while the offline section is open; once all are settled, polling stops.
				if (active) {
					if (currentMode == 4 && Geometry.hasFlag(serviceFlags, 1) && refreshTimer == null) {
						refreshTimer = new Timer();
						lastActionTime = System.currentTimeMillis();
						refreshTimer.schedule(new RefreshTask(3, this), 10000L, 10000L);
					}
				} else {
					cancelRefreshTimer();
				}
			}
		} catch (Exception exception) {
			return;
		} finally {
			Geometry.closeQuietly((InputStream) null);
			Geometry.closeQuietly(rawIn);
			Geometry.closeQuietly(rawOut);
		}
	}

	/**
	 * Removes all category-1 tasks, walking backwards so removals do not skip elements; null or
	 * empty input is a no-op.
	 */
	private static void removeOfflineTasks(Vector vector) {
		int j;

		if (vector == null || (j = vector.size()) <= 0) {
			return;
		}

		for (int k = j - 1; k >= 0; k--) {
			if (((DownloadItem) vector.elementAt(k)).category == 1) {
				vector.removeElementAt(k);
			}
		}
	}

	/**
	 * Byte values are converted to text; a missing node or value returns the fallback.
	 */
	private static String readString(Resource node, String s) {
		if (node != null && node.value != null) {
			return Geometry.toText((byte[]) node.value);
		}
		return s;
	}

	private static String readText(Resource node) {
		if (node != null && node.value != null) {
			return (String) node.value;
		}
		return null;
	}

	private static int readInt(Resource node, int j) {
		if (node != null && node.value != null) {
			return ((Integer) node.value).intValue();
		}
		return j;
	}

	/**
	 * Matches the server task id returned by `getTaskId`; an empty id never matches.
	 */
	private static DownloadItem findByTaskId(Vector vector, String s) {
		if (Geometry.isEmpty(s)) {
			return null;
		}
		int j = vector.size();
		for (int i = 0; i < j; i++) {
			DownloadItem task = (DownloadItem) vector.elementAt(i);
			if (s.equals(task.getTaskId())) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Matches the local numeric id as text, which is the request id echoed in server results.
	 */
	private static DownloadItem findBySeq(Vector vector, String s) {
		if (Geometry.isEmpty(s)) {
			return null;
		}
		int j = vector.size();
		for (int i = 0; i < j; i++) {
			DownloadItem task = (DownloadItem) vector.elementAt(i);
			if (s.equals(String.valueOf(task.id))) {
				return task;
			}
		}

		return null;
	}

	private static boolean removeBySeq(Vector vector, String s) {
		if (Geometry.isEmpty(s)) {
			return false;
		}
		int j = vector.size();
		for (int i = 0; i < j; i++) {
			if (s.equals(String.valueOf(((DownloadItem) vector.elementAt(i)).id))) {
				vector.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Cancels and forgets the timer, so a later reply can start a new one.
	 */
	private void cancelRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Creates the three offline vectors once, and starts a new service thread (WorkerThread code
	 * 23) with bit 2 set whenever none is alive.
	 */
	private void ensureOfflineService() {
		if (requestQueue == null) {
			requestQueue = new Vector();
			downloadQueue = new Vector();
			activeList = new Vector();
		}
		if (serviceThread == null || !serviceThread.isAlive()) {
			serviceFlags = (byte) Geometry.setFlag(serviceFlags, 2);
			serviceThread = new WorkerThread(23, this);
			serviceThread.start();
		}
	}

	/**
	 * Timer tick: stops polling after 60 s without an offline user action, skips ticks while the
	 * "ext:dwsave" page is shown, and otherwise asks for the list.
	 */
	public final void onRefreshTimer() {
		try {
			if (System.currentTimeMillis() - lastActionTime >= 60000L) {
				cancelRefreshTimer();
				return;
			}
			// No list request is queued while this page is on screen.
			if ("ext:dwsave".equals(canvas.currentPage().getCurrentCard().url)) {
				return;
			}
			requestOfflineList();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void showOffline() {
		rebuild(4);
	}

	/**
	 * Reads the "fn" field of the rename dialog from action -99, sets it as the selected task's
	 * remote name, and queues request type 6 with state 9.
	 */
	public final void submitOfflineRename() {
		ItemInfo form;
		if ((form = canvas.canvas.getCurrentCard()) == null) {
			return;
		}

		String[][] values = form.navigator.collectAllValues();
		for (int i = 0; i < values[0].length; i++) {
			if ("fn".equals(values[0][i])) {
				String s = values[1][i];
				lastActionTime = System.currentTimeMillis();
				getSelectedTask().remoteName = s;
				enqueueRequest(null, (byte) 6, (byte) 9);
				return;
			}
		}
	}

	/**
	 * Redraws the offline section after a service cycle. A non-header focus position is remembered
	 * first so the rebuild restores it.
	 */
	private void refreshOfflineView() {
		if (currentMode == 4) {
			ItemInfo current;
			byte[] element;
			if ((element = (current = canvas.currentPage().getCurrentCard()).currentBytes()) != null
					&& element[0] != 56) {
				index = current.focusIndex;
			}
			// Passes false so this rebuild does not queue a list request from inside the service
			// thread.
			rebuild(4, false);
		}
	}

	/**
	 * Records an already finished item at the top of the list, persists the list, and refreshes
	 * the page.
	 */
	public final void addFinishedTask(String directory, String fileName, int size, byte category) {
		DownloadItem task;
		(task = new DownloadItem((byte) 0)).id = ++taskSeq;
		task.category = category;
		task.fileName = fileName;
		task.directory = directory;
		task.totalSize = size;
		task.state = 2;

		tasks.insertElementAt(task, 0);
		saveTasks(tasks, true);
		refreshAsync();
	}

	/**
	 * Finds the saved page whose directory plus file name equals `s`, removes it, and persists;
	 * false when none matches.
	 */
	public final boolean removeSavedPage(String s) {
		int i = tasks.size();
		for (int j = 0; j < i; j++) {
			DownloadItem task;
			if ((task = (DownloadItem) tasks.elementAt(j)).category == 2
					&& s.equals(new StringBuffer().append(task.directory)
							.append(task.fileName).toString())) {
				tasks.removeElement(task);
				finishedCount--;
				saveTasks(tasks, true);
				refreshAsync();
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds the saved page with full path `s` and changes only its stored file name; the file
	 * itself is not touched here.
	 */
	public final boolean renameSavedPage(String s, String fileName) {
		int i = tasks.size();
		for (int j = 0; j < i; j++) {
			DownloadItem task;
			if ((task = (DownloadItem) tasks.elementAt(j)).category == 2
					&& s.equals(new StringBuffer().append(task.directory)
							.append(task.fileName).toString())) {
				task.fileName = fileName;
				saveTasks(tasks, true);
				refreshAsync();
				return true;
			}
		}

		return false;
	}

	/**
	 * The cast to T is unchecked, letting a checked throwable pass through a method that declares
	 * none.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
