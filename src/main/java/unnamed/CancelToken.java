package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The request worker: one page load, reload, download or upload, run on its own thread and
 * cancellable from the UI.
 * <p>
 * The route of a page is the mode it is made with (PageNavigator.resolveTarget): mode 1 goes
 * straight to the site and the HTML is parsed on the phone (HtmlFormHandler); mode 0 goes
 * through the maker's server (GameCanvas.serverAddress), which answers with a page stream for
 * DocumentSource, except for the domains the server lists as "local foxy"
 * (SidebarStore.isLocalFoxy), which are fetched directly. Modes 61 and 62 are the update
 * service's requests (SidebarStore.requestUpdate); "t:wsr|server" is the download safety check.
 * A page stream from the server starts with the head loadServerInfo reads (0x8D, version, magic
 * 1 or 11 for a deflated body, one byte, 12 bytes).
 */
public final class CancelToken implements Runnable {
	/** Scroll position of the status text; a new screen size starts it again. */
	public static int offset = 0;
	/** Requests running now. */
	public static int pendingCount = 0;
	/** Failed download safety checks; after two, downloads skip the check. */
	public static int retryCount = 0;
	/** Messages of pages ("title\nurl\ntext"), sent with the next update request (encode). */
	public static Vector messages = new Vector();
	/** "x|sn|host,port,path" of the upload service (DownloadListController). */
	public static String uploadConfig = null;

	/** The page this token loads. */
	public ItemInfo owner;
	public String requestTag;
	/** The target mode of the window the page opens in. */
	public byte mode;
	/** Uploads to run before the request (a form with files sent through the server). */
	public DownloadListController downloadController;
	/** Bit 1: delete the file of the download when it stops. */
	public byte deleteFlags = 0;
	/** 7: open a connection ahead of the first request (start-up). */
	public int task = 0;
	/** The reply being read, and how far: 1 head, 2 body, 3 done. */
	public DataInputStream input;
	public int stage = 0;
	/** Address of the page the HTML handler is reading (after redirects). */
	public String currentUrl;
	/** Number of this load, given to the page with its sub-requests. */
	public int pendingId;

	private static int loads = 0;

	private GameCanvas canvas;
	private CardList cardList;
	private String url;
	private int kind;
	private String[] names;
	private String[] values;
	private String[] extraNames;
	private String[] extraValues;
	private String[] headers;
	private int route;
	private ItemInfo source;
	private int priority;
	private DownloadItem download;

	private boolean canceled = false;
	private boolean active = true;
	private boolean running = false;
	private boolean compressedBody = false;
	/** The reply comes from the maker's server (which may send a page stream). */
	private boolean fromServer = false;
	/** Bit 1: do not show the page when it is done; bit 2: show no progress (a page loaded aside). */
	private int quiet = 0;
	private HttpConnection connection;
	private InputStream response;
	private Vector pending = new Vector();

	/**
	 * A page request: kind 1 posts the fields names/values, extraNames/extraValues are sent as
	 * request headers, headers is {referring page, content type, form charset}, mode the route,
	 * source the page the request came from and priority the target window (0 and 1 the shown
	 * one; 2 a page fetched ahead, 5 the update service: both load aside).
	 */
	public CancelToken(GameCanvas canvas, CardList cardList, ItemInfo page, String url, int kind, String[] names,
			String[] values, String[] extraNames, String[] extraValues, String[] headers, int mode, ItemInfo source,
			int priority) {
		this.canvas = canvas;
		this.cardList = cardList;
		this.owner = page;
		this.url = url;
		this.kind = kind;
		this.names = names;
		this.values = values;
		this.extraNames = extraNames;
		this.extraValues = extraValues;
		this.headers = headers == null ? new String[3] : headers;
		this.route = mode;
		this.source = source;
		this.priority = priority;
		// Priority 0 and 1 show the page and report progress. Anything higher loads with both
		// quiet bits set and inactive, so isReady holds until setActive.
		this.quiet = isImmediate() ? 0 : 3;
		this.active = isImmediate();
	}

	/** A reader of a stored page stream (SidebarStore), or with null a token of no page. */
	public CancelToken(ItemInfo page) {
		this.owner = page;
	}

	/** A download of item into its file (or its buffer for category 3). */
	public CancelToken(GameCanvas canvas, CardList cardList, DownloadListController controller, DownloadItem item) {
		this.canvas = canvas;
		this.cardList = cardList;
		this.downloadController = controller;
		this.download = item;
		this.url = item.url;
	}

	public final void start() {
		new Thread(this).start();
	}

	/** Runs the request on this thread (async false) or on its own; one already under way is stopped. */
	public final void execute(boolean async) {
		if (async) {
			start();
		} else if (running) {
			cancel();
		} else {
			run();
		}
	}

	public final boolean isImmediate() {
		return priority < 2;
	}

	public final boolean isCanceled() {
		return canceled;
	}

	public final boolean isActive() {
		return active && !canceled;
	}

	public final boolean isRunning() {
		return running && !canceled;
	}

	/** A request loading aside (priority 2 and up) that setActive has not brought forward, not cancelled. */
	public final boolean isReady() {
		return !active && !canceled;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/** Stops the request: reads under way fail, the page is left as far as it got. */
	public final void cancel() {
		canceled = true;
		closeConnection();
	}

	/** Clears quiet bit 1 or 2, so a page loaded aside is shown (1) or reports progress (2). */
	public final void cancel(int bit) {
		quiet &= ~bit;
	}

	/** The status line of a transfer (upload progress). */
	public final void setStatus(String text) {
		// The scroll offset restarts only when the text changes, so repeated identical text keeps
		// scrolling.
		if (text != null && !text.equals(cardList == null ? null : cardList.title)) {
			offset = 0;
		}
		if (cardList != null && (quiet & 2) == 0) {
			cardList.setTitle(text, cardList.titleCode);
			cardList.requestRepaint();
		}
	}

	/** Shows count of total bytes as percent of the load. */
	final void progress(int count, int total) {
		if (cardList != null && (quiet & 2) == 0 && total > 0) {
			// The long multiply keeps count*100 from overflowing int. The shown value stops at 99,
			// and the title is only redrawn when the percent changes.
			int percent = (int) (count * 100L / total);
			if (percent != cardList.titleCode) {
				cardList.setTitle(cardList.title, percent > 99 ? 99 : percent);
				cardList.requestRepaint();
			}
		}
	}

	// ---------------------------------------------------------------- sub-requests of HTML pages

	/**
	 * A request of the HTML handler: {int[] {1, slot}, url} an image for slot, fetched when the
	 * page is read; {int[] {2}, url} a style sheet, read now into the handler's style text;
	 * {int[] {4}, command} a server command, which the direct route has nobody to send to: the
	 * waiting handler is woken. Returns whether the handler must wait for an answer.
	 */
	public final boolean request(Object[] request, HtmlHandler handler, boolean async) {
		int[] what = (int[]) request[0];
		// Resolved against the address after redirects.
		String address = Geometry.resolveUrl(currentUrl, (String) request[1]);
		switch (what[0]) {
		case 1:
			// Images are only queued here; loadImages fetches them once the page is parsed.
			pending.addElement(new Object[] { new Integer(what[1]), address });
			return false;
		case 2:
			try {
				byte[] css = fetch(address);
				if (css != null && handler.logEnabled) {
					handler.logSink.parse(address, new String(css, "UTF-8"), handler.logIndex++);
				}
			} catch (Exception e) {
			}
			return false;
		default:
			final HtmlHandler waiting = handler;
			// The new thread must take the handler's monitor, so notifyAll runs only once that
			// monitor is free, as while the handler waits on it.
			new Thread() {
				public void run() {
					synchronized (waiting) {
						waiting.notifyAll();
					}
				}
			}.start();
			return true;
		}
	}

	public final void clearPending() {
		pending.removeAllElements();
	}

	// ---------------------------------------------------------------- server packets

	/**
	 * This request as a node tree (the update service's request carries it as "nemo_data"):
	 * 1 address, 2 kind, 3 referring page, 4 fields {1 name, 2 value}, 5 headers {1 name,
	 * 2 value}, 6 session, 7 messages; with withMessages the pending page messages go along and
	 * are cleared.
	 */
	public final byte[] encode(boolean withMessages) {
		Vector nodes = new Vector();
		// Without an address, only the session and the messages are sent.
		if (url != null) {
			nodes.addElement(node(1, 12, url));
			nodes.addElement(node(2, 1, new Integer(kind)));
			nodes.addElement(node(3, 12, headers[0]));
			nodes.addElement(pairs(4, names, values));
			nodes.addElement(pairs(5, extraNames, extraValues));
		}
		nodes.addElement(node(6, 12, GameCanvas.sessionId));
		if (withMessages) {
			// The first message takes a slot and the rest are chained after it through next. The
			// list is cleared under the same lock, so messages added later wait for the next
			// request.
			synchronized (messages) {
				Resource last = null;
				for (int i = 0; i < messages.size(); i++) {
					Resource message = node(7, 12, messages.elementAt(i));
					if (last == null) {
						nodes.addElement(message);
					} else {
						last.next = message;
					}
					last = message;
				}
				messages.removeAllElements();
			}
		}
		Resource root = new Resource();
		root.type = 14;
		root.value = new Object[nodes.size()];
		nodes.copyInto((Object[]) root.value);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			DocumentSource.writeEntry(out, root);
			out.flush();
		} catch (IOException e) {
		} finally {
			// The tree is released whether or not writing failed. An IOException is swallowed and
			// the bytes written so far are returned.
			Geometry.releaseResource(root);
		}
		return bytes.toByteArray();
	}

	/** Reads the head of a server reply: 0x8D, version, magic (1 or 11: deflated body), 13 bytes. */
	public final void readFrom(DataInputStream in) throws IOException {
		input = in;
		// The head is 16 bytes: marker 141, version, magic, one byte, then 12 bytes skipped.
		if ((in.readByte() & 0xFF) != 141) {
			throw new IOException("reply head");
		}
		in.readByte();
		byte magic = in.readByte();
		in.readByte();
		in.skipBytes(12);
		compressedBody = magic == 1 || magic == 11;
		stage = 2;
	}

	/** Puts an inflater in front of a deflated body; input then reads the body. */
	public final void finishRead() {
		if (compressedBody) {
			LimitedInputStream inflater = new LimitedInputStream(input);
			// No limit: the inflater reads the body to its end.
			inflater.limit = Integer.MAX_VALUE;
			input = new DataInputStream(inflater);
		}
	}

	/**
	 * Reads the update service's reply body (its head read by readFrom/finishRead): 1 status (0
	 * accepted), 2 seconds to the next check, 3 the update address, 4 entries {1 key, 2 version,
	 * 3 ttl seconds, 4 data, 5 compressed (1)}, 5 the page server's address (GameCanvas.serverAddress). Each entry goes into the store's table as the
	 * table keeps them (title the key, url the version, record {address, check time, ""}); a new
	 * "iu_url_input" is a change to the one held (handleRefresh). Returns whether the reply was
	 * accepted.
	 */
	private boolean readUpdate(SidebarStore store) throws IOException {
		Resource item = node(4, 14, new Object[] { node(1, 12, null), node(2, 12, null), node(3, 1, null),
				node(4, 13, null), node(5, 1, null) });
		item.valueType = 3;
		Resource reply = new Resource();
		reply.type = 14;
		reply.value = new Object[] { node(1, 1, null), node(2, 1, null), node(3, 12, null), item, node(5, 12, null) };
		DocumentSource.readEntry(input, reply);
		// A missing status reads as -1, so only an explicit 0 is accepted.
		if (SidebarStore.intValue2(DocumentSource.childAt(reply, 0), -1) != 0) {
			return false;
		}
		store.setDefaultInterval(SidebarStore.intValue2(DocumentSource.childAt(reply, 1), 0));
		store.setDefaultUrl(SidebarStore.stringValue(DocumentSource.childAt(reply, 2), null));
		// The held server address stays when the reply names none.
		GameCanvas.serverAddress = SidebarStore.stringValue(DocumentSource.childAt(reply, 4), GameCanvas.serverAddress);
		Long now = new Long(System.currentTimeMillis());
		// Walks the chain from child 3 while valueType is 0; entries with no key are skipped.
		for (item = DocumentSource.childAt(reply, 3); item != null && item.valueType == 0; item = item.next) {
			String key = SidebarStore.stringValue(DocumentSource.childAt(item, 0), null);
			if (key == null) {
				continue;
			}
			Resource entry = new Resource();
			entry.title = key;
			entry.url = SidebarStore.stringValue(DocumentSource.childAt(item, 1), "");
			// record[0] is this token's own address, not the entry's.
			entry.record = new Object[] { url, now, "" };
			entry.ttl = SidebarStore.intValue2(DocumentSource.childAt(item, 2), 0);
			entry.type = 0;
			entry.valueType = 0;
			entry.value = SidebarStore.bytesValue(DocumentSource.childAt(item, 3));
			entry.compressed = SidebarStore.intValue2(DocumentSource.childAt(item, 4), 0) == 1;
			Resource held = (Resource) store.entries.get(key);
			// handleRefresh sees the held entry before put replaces it.
			if (held != null && "iu_url_input".equals(key)) {
				store.handleRefresh(held, entry);
			}
			store.entries.put(key, entry);
		}
		return true;
	}

	private static Resource node(int tag, int kind, Object value) {
		Resource node = new Resource();
		// The tag is kept in startIndex and the kind in type.
		node.startIndex = (short) tag;
		node.valueType = 1;
		node.type = (byte) kind;
		node.value = value;
		return node;
	}

	private static Resource pairs(int tag, String[] keys, String[] values) {
		Resource first = null;
		Resource last = null;
		for (int i = 0; keys != null && i < keys.length; i++) {
			Resource pair = node(tag, 14, new Object[] { node(1, 12, keys[i]),
					node(2, 12, values == null || i >= values.length ? null : values[i]) });
			if (first == null) {
				first = pair;
			} else {
				last.next = pair;
			}
			last = pair;
		}
		return first;
	}

	// ---------------------------------------------------------------- connections

	/** An HTTP connection to scheme + host + path; null when it cannot be opened. */
	public static HttpConnection openConnection(String scheme, String host, String path) {
		try {
			// A path without a leading slash gets one. Any exception opening the connection yields
			// null.
			return (HttpConnection) Connector.open(Geometry.concat(scheme, host, path.startsWith("/") ? "" : "/", path),
					Connector.READ_WRITE, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The body of the response: inflated when the Content-Encoding is gzip or deflate, else as it
	 * comes. length[0] gets the Content-Length (-1 when not given).
	 */
	public static InputStream openResponseStream(HttpConnection connection, int[] length) throws IOException {
		// getLength gives -1 when the length is unknown.
		length[0] = (int) connection.getLength();
		InputStream in = connection.openInputStream();
		String encoding = connection.getHeaderField("Content-Encoding");
		if (encoding != null && (encoding.toLowerCase().indexOf("gzip") >= 0 || encoding.toLowerCase().indexOf("deflate") >= 0)) {
			LimitedInputStream inflater = new LimitedInputStream(in);
			inflater.limit = Integer.MAX_VALUE;
			return inflater;
		}
		return in;
	}

	/** Releases the connection of a download that ended (DownloadListController.onTaskFinished). */
	public static void finish(DownloadItem item) {
		if (item != null && item.extra instanceof CancelToken) {
			((CancelToken) item.extra).closeConnection();
		}
	}

	/**
	 * Synchronized with the assignments in open and preconnect, so a cancel from the UI thread
	 * closes whichever connection is in use and reads under way fail.
	 */
	private synchronized void closeConnection() {
		Geometry.closeQuietly(response);
		Geometry.closeQuietly(connection);
		response = null;
		connection = null;
	}

	/**
	 * Opens address (following redirects, at most five) with this token's method, fields, headers
	 * and cookies, and returns the response code; the connection is left in connection.
	 */
	private int open(String address, boolean post, byte[] body, String contentType) throws IOException {
		// Six passes allow the first request plus five redirects. A cancel ends the loop between
		// passes.
		for (int hops = 0; hops < 6 && !canceled; hops++) {
			Geometry parts = new Geometry(address, false);
			HttpConnection c = openConnection(parts.scheme + "://",
					parts.host,
					parts.query == null ? parts.path : parts.path + "?" + parts.query);
			if (c == null) {
				throw new IOException(address);
			}
			synchronized (this) {
				connection = c;
			}
			currentUrl = address;
			c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
			if (Geometry.hasText(GameCanvas.userAgent)) {
				c.setRequestProperty("User-Agent", GameCanvas.userAgent);
			}
			c.setRequestProperty("Accept-Encoding", "gzip, deflate");
			// The download's own cookie goes first, then the store's.
			String cookie = CookieStore.init().cookieFor(address);
			if (download != null && Geometry.hasText(download.cookie)) {
				cookie = Geometry.hasText(cookie) ? Geometry.concat(download.cookie, "; ", cookie, "") : download.cookie;
			}
			if (Geometry.hasText(cookie)) {
				c.setRequestProperty("Cookie", cookie);
			}
			String referer = download != null ? download.referer : headers[0];
			if (Geometry.hasText(referer)) {
				c.setRequestProperty("Referer", referer);
			}
			for (int i = 0; extraNames != null && i < extraNames.length; i++) {
				if (Geometry.hasText(extraNames[i]) && extraValues != null && i < extraValues.length) {
					c.setRequestProperty(extraNames[i], extraValues[i]);
				}
			}
			// The body must be written before getResponseCode sends the request.
			if (post) {
				c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.openOutputStream();
				if (body != null) {
					out.write(body);
				} else {
					HtmlFormHandler.writeMultipartBody(names, values, formCharset(), out, source, this);
				}
				out.close();
			}
			int code = c.getResponseCode();
			// Cookies are stored from every hop, redirects included, before Location is followed.
			for (int i = 0; c.getHeaderFieldKey(i) != null; i++) {
				if ("set-cookie".equals(c.getHeaderFieldKey(i).toLowerCase())) {
					CookieStore.init().addCookie(address, c.getHeaderField(i));
				}
			}
			String location = c.getHeaderField("Location");
			// Anything other than a 3xx with a Location is returned as is, and 304 is never
			// followed.
			if (code < 300 || code >= 400 || code == 304 || location == null) {
				return code;
			}
			address = Geometry.resolveUrl(address, location);
			// 307 and 308 keep the method and body; any other redirect becomes a GET with no body.
			if (code != 307 && code != 308) {
				post = false;
			}
			// Each hop's connection is closed before the next one opens.
			closeConnection();
		}
		throw new IOException("redirects");
	}

	private String formCharset() {
		try {
			"".getBytes(headers[2]);
			return headers[2];
		} catch (Exception e) {
			return "UTF-8";
		}
	}

	/** The fields as name=value&amp;... in the form's charset. */
	private String formQuery() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; names != null && i < names.length; i++) {
			// Empty names are skipped, and a missing or null value is sent as empty.
			if (Geometry.isEmpty(names[i])) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = values != null && i < values.length && values[i] != null ? values[i] : "";
			sb.append(Geometry.urlEncode(new String(Geometry.toChars(Geometry.encode(names[i], formCharset())))))
					.append('=')
					.append(Geometry.urlEncode(new String(Geometry.toChars(Geometry.encode(value, formCharset())))));
		}
		return sb.toString();
	}

	/** The body of address (an image or style sheet of the page); null when it is not there. */
	private byte[] fetch(String address) throws IOException {
		InputStream in = null;
		HttpConnection c = null;
		try {
			Geometry parts = new Geometry(address, false);
			c = openConnection(parts.scheme + "://", parts.host,
					parts.query == null ? parts.path : parts.path + "?" + parts.query);
			if (c == null) {
				return null;
			}
			String cookie = CookieStore.init().cookieFor(address);
			if (Geometry.hasText(cookie)) {
				c.setRequestProperty("Cookie", cookie);
			}
			// Only 200 is read here; this path follows no redirects.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			int[] length = new int[1];
			in = openResponseStream(c, length);
			return Geometry.readAll(in, -1, 4096);
		} finally {
			Geometry.closeQuietly(in);
			Geometry.closeQuietly(c);
		}
	}

	// ---------------------------------------------------------------- the work

	public final void run() {
		// The count and id change under the class lock because several tokens can run at once.
		synchronized (CancelToken.class) {
			pendingCount++;
			pendingId = ++loads;
		}
		running = true;
		stage = 1;
		try {
			if (download != null) {
				runDownload();
			} else if (task == 7) {
				preconnect();
			} else if (owner != null) {
				if (downloadController != null) {
					downloadController.uploadFiles(this, owner);
				}
				if (!canceled) {
					loadPage();
				}
			}
		} catch (OutOfMemoryError e) {
			// Out of memory is reported even after a cancel; other errors only when not cancelled.
			fail((byte) -127, (byte) 0);
		} catch (Throwable e) {
			if (!canceled) {
				fail((byte) 0, 165);
			}
		} finally {
			// Runs on every exit, cancel included, so the count and the connection always settle.
			closeConnection();
			running = false;
			stage = 3;
			synchronized (CancelToken.class) {
				pendingCount--;
			}
		}
	}

	/** Opens the network once at start-up, so the first page does not wait for it. */
	private void preconnect() throws IOException {
		if (Geometry.hasText(GameCanvas.serverAddress)) {
			String[] server = Geometry.splitHostPath(GameCanvas.serverAddress);
			HttpConnection c = openConnection("http://", server[0], server[1]);
			synchronized (this) {
				connection = c;
			}
			if (c != null) {
				// Asking for the response code makes the request go out; the code itself is
				// ignored and the connection is closed in run.
				c.getResponseCode();
			}
		}
	}

	private void loadPage() throws IOException {
		if (owner.buffer == null) {
			// a card whose page was released to free memory (ItemInfo.resetAll) is built anew
			owner.reinit();
		}
		if (cardList != null && (quiet & 2) == 0) {
			cardList.setTitle(url, 0);
			cardList.setState(1);
		}
		if (url != null && url.startsWith("t:wsr|")) {
			checkDownload(url.substring(6));
		} else if (route == 1 || route != 61 && route != 62 && SidebarStore.isLocalFoxy(url)) {
			loadDirect();
		} else {
			loadFromServer();
		}
	}

	/** The download safety check: the fields posted to the check server, its reply read there. */
	private void checkDownload(String server) throws IOException {
		int code = open(server.indexOf("://") < 0 ? "http://" + server : server, true,
				Geometry.toBytes(formQuery()), "application/x-www-form-urlencoded");
		boolean read = false;
		if (code == HttpConnection.HTTP_OK) {
			int[] length = new int[1];
			response = openResponseStream(connection, length);
			read = SidebarStore.loadServerInfo(new DataInputStream(response));
		}
		// Each failed check counts toward retryCount.
		if (!read) {
			retryCount++;
		}
		done();
	}

	/** A page from the site itself: HTML parsed on the phone, anything else handed to downloads. */
	private void loadDirect() throws IOException {
		owner.setKind(0);
		boolean post = kind == 1;
		// Multipart applies only to a post whose content type starts "multipart/"; open then
		// writes the body through writeMultipartBody.
		boolean multipart = post && headers[1] != null && headers[1].startsWith("multipart/");
		String address = url;
		String query = names == null || multipart ? "" : formQuery();
		// A GET carries the fields in the query, joined with '?' or '&' depending on what the
		// address already has.
		if (!post && query.length() > 0) {
			address = Geometry.concat(address, address.indexOf('?') < 0 ? "?" : "&", query, "");
		}
		readReply(open(address, post, multipart ? null : Geometry.toBytes(query),
				multipart ? "multipart/form-data; boundary=FlPm4LpSXsE" : "application/x-www-form-urlencoded"));
	}

	/**
	 * Reads the reply to a page request: an error code goes to the error path, a page stream
	 * (application/octet-stream) to DocumentSource, HTML and other text to the HTML handler,
	 * anything else to the download dialog.
	 */
	private void readReply(int code) throws IOException {
		// After a cancel nothing is shown.
		if (canceled) {
			return;
		}
		if (code >= 400) {
			fail((byte) 0, 173);
			return;
		}
		String[] type = Geometry.parseContentType(connection.getHeaderField("Content-Type"));
		String mime = type[0] == null ? "text/html" : type[0];
		// Only a server reply can be a page stream; a direct octet-stream reply goes to the
		// download dialog.
		boolean stream = fromServer && "application/octet-stream".equals(mime);
		if (!stream && !mime.startsWith("text/") && mime.indexOf("html") < 0 && mime.indexOf("xml") < 0) {
			int length = (int) connection.getLength();
			closeConnection();
			// Quiet bit 1 keeps done from pushing the page; renderPage gets address, cookie,
			// referer, type and length, the length null when unknown.
			quiet |= 1;
			done();
			canvas.renderPage(cardList, new String[] { currentUrl, CookieStore.init().cookieFor(currentUrl),
					headers[0], null, null, mime, length < 0 ? null : String.valueOf(length) });
			return;
		}
		int[] length = new int[1];
		response = openResponseStream(connection, length);
		RecordReader reader = new RecordReader(response);
		reader.total = length[0];
		reader.token = this;
		DataInputStream in = new DataInputStream(reader);
		// The page buffer is sized ahead only when the length is known.
		if (length[0] > 0) {
			owner.ensureBuffer(length[0]);
		}
		stage = 2;
		if (stream) {
			if (Geometry.hasText(url)) {
				owner.setUrl(url);
			}
			readFrom(in);
			finishRead();
			DocumentSource page = new DocumentSource(canvas, cardList, owner, input, reader, Geometry.packInts(0, 1));
			page.cancelToken = this;
			page.setTables(new Object[] { new Hashtable(), new Hashtable() });
			page.parse();
			page.finish();
			page.close();
		} else {
			owner.setUrl(currentUrl);
			DocumentSource text = new DocumentSource(canvas, cardList, owner, in, reader, Geometry.packInts(0, 1));
			text.cancelToken = this;
			text.charset = type[1];
			text.stream = in;
			owner.initRules(1);
			new HtmlFormHandler(owner, this, new RenderState(), text).parseStream(in, currentUrl);
			// The page connection is closed before the images, since each fetch opens its own.
			closeConnection();
			loadImages();
			text.finish();
		}
		// Traffic slots 0 and 2 grow by the bytes read; slot 1 is unchanged.
		SidebarStore.setTraffic(SidebarStore.trafficStats[0] + reader.count, SidebarStore.trafficStats[1], SidebarStore.trafficStats[2] + reader.count);
		done();
	}

	/** The images the page asked for, each put into its slot as it comes. */
	private void loadImages() {
		for (int i = 0; i < pending.size() && !canceled; i++) {
			Object[] image = (Object[]) pending.elementAt(i);
			try {
				byte[] data = fetch((String) image[1]);
				if (data != null) {
					owner.navigator.storeImage(((Integer) image[0]).intValue(), data);
				}
			} catch (Exception e) {
			}
		}
		pending.removeAllElements();
	}

	/**
	 * A request through the server. Commands (the "http://command/" addresses, and requests of
	 * fields only, which the code sends with an empty address) go to that address as form
	 * fields; a page goes to GameCanvas.serverAddress with its address as the field "url". The
	 * reply is read as any page reply. The update service's requests (61, 62) post SidebarStore's
	 * packet to their own address.
	 */
	private void loadFromServer() throws IOException {
		if (route == 61 || route == 62) {
			boolean read = false;
			try {
				canvas.setPageState(2);
				int code = open("http://" + url, true, canvas.pageLoader.buildRequestBytes(), "application/octet-stream");
				if (code != HttpConnection.HTTP_OK) {
					fail((byte) 0, 173);
				} else {
					canvas.setPageState(3);
					int[] length = new int[1];
					response = openResponseStream(connection, length);
					readFrom(new DataInputStream(response));
					finishRead();
					canvas.setPageState(50);
					read = readUpdate(canvas.pageLoader);
				}
			} finally {
				// Answered or not, the entries (new, or those kept) are applied; refresh ends the
				// splash or update screen (page state 99), whose result says how the check went.
				canvas.setMode((byte) (read ? 0 : 1));
				done();
				canvas.setPageState(51);
				canvas.pageLoader.refresh(read, route == 62);
			}
			return;
		}
		String address = url;
		fromServer = true;
		// An empty address becomes the command address, and command addresses are posted as they
		// are. Any other page goes to the server with "url" as its last field.
		if (Geometry.isEmpty(url)) {
			address = "http://command/";
		} else if (!url.startsWith("http://command/")) {
			address = Geometry.concat("http://", GameCanvas.serverAddress, GameCanvas.dataVersionQuery, "");
			// values grows to the new length of names, so the "url" pair shares one index.
			names = Geometry.grow(names, names == null ? 1 : names.length + 1);
			values = Geometry.grow(values, names.length);
			names[names.length - 1] = "url";
			values[names.length - 1] = url;
		}
		readReply(open(address, true, Geometry.toBytes(formQuery()), "application/x-www-form-urlencoded"));
	}

	/** The page is read: it is shown (unless loaded aside; a page newly shown at the anchor its address names), goes into the history, and the next page the page names is fetched ahead. */
	private void done() {
		stage = 3;
		// After a cancel, or with no card list, only the stage is set.
		if (canceled || cardList == null) {
			return;
		}
		if (cardList.task == this) {
			cardList.task = null;
		}
		if (cardList.overlayTask == this) {
			cardList.overlayTask = null;
		}
		cardList.setState(0);
		if (owner != null && (quiet & 1) == 0 && route != 61 && route != 62) {
			// A page that is already current is not pushed again.
			if (cardList.getCurrentCard() != owner) {
				cardList.pushCard(owner);
				canvas.matchesCurrentPage(url, cardList);
			}
			GameCanvas.addHistoryEntry(owner, currentUrl);
			canvas.startDownloadIfNeeded(cardList, owner);
		}
		cardList.requestRepaint();
	}

	/** Ends the request as failed: error 0 shows the string detail as a notice, others go to handleError. */
	private void fail(byte error, int detail) {
		if (cardList != null) {
			if (cardList.task == this) {
				cardList.task = null;
			}
			cardList.setState(0);
		}
		if (canvas != null && (quiet & 2) == 0) {
			if (error == 0) {
				canvas.showError(new String[] {ResourceCache.getString(detail)});
			} else {
				canvas.handleError(error, (byte) detail, download != null ? (Object) download : currentUrl);
			}
		}
	}

	/** Copies the download into its file (or buffer), then lets the list finish it. */
	private void runDownload() {
		DownloadItem item = download;
		OutputStream out = null;
		try {
			item.state = 0;
			item.startTime = System.currentTimeMillis();
			item.sessionBytes = 0;
			// Resuming applies only to file downloads that have bytes and a file; the Range header
			// asks from the byte already held.
			boolean resume = item.category != 3 && item.downloaded > 0 && item.file.exists();
			if (resume) {
				extraNames = new String[] { "Range" };
				extraValues = new String[] { "bytes=" + item.downloaded + "-" };
			}
			int code = open(item.url, item.postData != null, item.postData,
					item.contentType == null ? "application/x-www-form-urlencoded" : item.contentType);
			if (code >= 400) {
				item.state = 3;
				return;
			}
			int[] length = new int[1];
			response = openResponseStream(connection, length);
			// Only a 206 answer keeps the resume. Any other answer restarts the file from 0.
			resume = resume && code == HttpConnection.HTTP_PARTIAL;
			// A server that answers a range, or says it takes them, lets a pause resume (flag 1).
			if (resume || "bytes".equals(connection.getHeaderField("Accept-Ranges"))) {
				item.flags = (byte) Geometry.setFlag(item.flags, 1);
			}
			if (resume) {
				item.totalSize = (int) DownloadListController.parseTotalLength(connection.getHeaderField("Content-Range"));
			} else {
				item.downloaded = 0;
				if (length[0] >= 0) {
					item.totalSize = length[0];
				}
			}
			if (item.category == 3) {
				out = item.buffer = new ByteArrayOutputStream();
			} else {
				out = resume ? item.file.openOutputStreamAt(item.downloaded) : item.file.openOutputStream();
			}
			downloadController.transfer(response, out, item, this);
			// State is 1 after a cancel, 2 when complete and 3 on error.
			item.state = canceled ? (byte) 1 : (byte) 2;
		} catch (Throwable e) {
			item.state = canceled ? (byte) 1 : (byte) 3;
		} finally {
			Geometry.closeQuietly(out);
			closeConnection();
			// Always runs, and only after the stream and connection are closed.
			downloadController.onTaskFinished(item);
		}
	}
}
