package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Pages fetched by the request worker from a web server on 127.0.0.1 (the direct route, mode 1). */
public class CancelTokenTest
{
	private static HttpServer server;
	private static String base;
	private static GameCanvas browser;
	/**
	 * Filled on the server's threads and read by the test; Vector's methods are synchronized. An
	 * absent Cookie header is stored as "".
	 */
	private static final Vector cookiesSeen = new Vector();
	/** Replies wait until the test holds the token of the load (so it can wait for its end). */
	private static volatile CountDownLatch tokenTaken = new CountDownLatch(0);

	@BeforeClass
	public static void startServerAndBrowser() throws Exception
	{
		browser = Emulator.startBrowser();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				try
				{
					// The await result is ignored: after 10 seconds the reply goes out even if the
					// latch was never counted down.
					tokenTaken.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				String path = ex.getRequestURI().getPath();
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				cookiesSeen.addElement(cookie == null ? "" : cookie);
				if ( path.equals("/old") )
				{
					ex.getResponseHeaders().add("Location", "/new");
					reply(ex, 302, "");
				}
				else if ( path.equals("/new") )
					reply(ex, 200, "<html><body><p>Moved here</p></body></html>");
				else if ( path.equals("/set") )
				{
					ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
					reply(ex, 200, "<html><body>set</body></html>");
				}
				else if ( path.equals("/page") || path.equals("/check") )
					reply(ex, 200, "<html><head><title>Test page</title></head><body><h1>Hello</h1><p>World</p></body></html>");
				else
					reply(ex, 404, "<html><body>Not found</body></html>");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String html) throws IOException
	{
		byte[] body = html.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		// -1 tells HttpServer there is no body, which the empty 302 needs; a length of 0 would
		// mean a chunked body of any length.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		// Closing the body stream ends the exchange.
		out.close();
	}

	/**
	 * The browser as WebClient starts it, with a current window; while the start-up has not
	 * opened one yet, a new window (GameCanvas.newBlankPage, as the menu's "new window" does).
	 * A dialog left open (the help a first start shows) is closed first, as its close key does.
	 */
	private static GameCanvas canvas() throws Exception
	{
		GameCanvas canvas = browser;
		assertNotNull(canvas);
		// Start-up may not have opened a window yet, so one is opened here.
		if ( canvas.currentPage() == null )
			canvas.newBlankPage();
		closeDialog(canvas);
		return canvas;
	}

	/** Closes the dialog shown (GameCanvas.onSoftKey with the dialog's right key), if any. */
	private static void closeDialog(GameCanvas canvas) throws Exception
	{
		Emulator.closeDialog(canvas);
		assertFalse(GameCanvas.isModal());
	}

	/**
	 * Opens url in mode 1 (direct) in list as the program does (GameCanvas.loadUrl), and waits
	 * until the request worker it started has ended.
	 */
	private static CancelToken load(GameCanvas canvas, CardList list, String url) throws InterruptedException
	{
		// A fresh latch must exist before loadUrl. The reply then cannot come, and the load cannot
		// end, before list.task is read.
		tokenTaken = new CountDownLatch(1);
		canvas.loadUrl(url, 1, 0, list);
		CancelToken token = list.task;
		// Releases the held reply only once the token is in hand.
		tokenTaken.countDown();
		assertNotNull(token);
		// Polls up to 200 x 50 ms = 10 s, until the token reaches stage 3 and its worker has
		// stopped.
		for ( int i = 0; i < 200 && (token.stage != 3 || token.isRunning()); i++ )
			Thread.sleep(50);
		assertEquals(3, token.stage);
		return token;
	}

	/** The text of the page's text records (record type 0), in order, as Node reads them. */
	private static String text(ItemInfo page, Node node, StringBuffer out)
	{
		// Children are either nested Nodes or byte[] records whose first byte is the record type.
		for ( int i = 0; node != null && i < node.count; i++ )
		{
			if ( node.children[i] instanceof Node )
				text(page, (Node) node.children[i], out);
			else if ( ((byte[]) node.children[i])[0] == 0 )
				out.append(Node.readString((byte[]) node.children[i], page)).append(' ');
		}
		return out.toString();
	}

	private static String text(ItemInfo page)
	{
		return text(page, page.rootNode, new StringBuffer());
	}

	@Test
	public void pageIsFetchedAndParsed() throws Exception
	{
		GameCanvas canvas = canvas();
		CardList list = canvas.currentPage();
		ItemInfo page = load(canvas, list, base + "/page").owner;
		assertEquals(base + "/page", page.url);
		assertEquals("Test page", page.getTitle());
		assertTrue(text(page).indexOf("Hello") >= 0);
		assertTrue(text(page).indexOf("World") >= 0);
		assertSame("the page is shown in its window", page, list.getCurrentCard());
		assertEquals(0, list.state);
	}

	@Test
	public void redirectIsFollowed() throws Exception
	{
		GameCanvas canvas = canvas();
		CancelToken token = load(canvas, canvas.currentPage(), base + "/old");
		assertEquals(base + "/new", token.currentUrl);
		assertEquals(base + "/new", token.owner.url);
		assertTrue(text(token.owner).indexOf("Moved here") >= 0);
	}

	@Test
	public void cookieOfOneResponseIsSentWithTheNext() throws Exception
	{
		GameCanvas canvas = canvas();
		// Clears cookies from earlier tests, so only /set can supply sid=abc.
		CookieStore.init().clear();
		load(canvas, canvas.currentPage(), base + "/set");
		assertEquals("sid=abc", CookieStore.init().cookieFor(base + "/check"));
		// Dropped here so element 0 is the header of the /check request.
		cookiesSeen.removeAllElements();
		load(canvas, canvas.currentPage(), base + "/check");
		assertEquals("sid=abc", cookiesSeen.elementAt(0));
	}

	@Test
	public void notFoundGoesToTheErrorPath() throws Exception
	{
		GameCanvas canvas = canvas();
		CardList list = canvas.currentPage();
		// showError marks the notice it shows with action -91 (a load error, not a confirmation).
		Field action = GameCanvas.class.getDeclaredField("lastAction");
		action.setAccessible(true);
		// Reset to -1 first, so reading -91 afterwards can only come from this load.
		action.setByte(canvas, (byte) -1);
		load(canvas, list, base + "/missing");
		assertEquals(-91, action.getByte(canvas));
		assertTrue("the error is shown", GameCanvas.isModal());
		assertFalse("the failed load has ended: the window takes keys and long presses", list.isBusy());
		// Leaves no modal dialog for the next test.
		closeDialog(canvas);
	}
}
