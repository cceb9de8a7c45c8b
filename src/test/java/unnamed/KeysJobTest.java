package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * Keys as the emulator sends them (the device's raw codes: Down -2, Up -1, select -5, digits,
 * '*') reach the page: arrows move the focus over links and fields, select follows a link, the
 * number keys run the help page's shortcuts, and the address TextBox's OK opens the typed page.
 */
public class KeysJobTest
{
	private static HttpServer server;
	private static String base;
	private static final Hashtable hits = new Hashtable();
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; base below is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				String path = ex.getRequestURI().getPath();
				// The handler runs on the server's thread while the test polls; get-then-put is
				// locked so two requests can't both read the same count and lose one.
				synchronized ( hits )
				{
					hits.put(path, new Integer(hits(path) + 1));
				}
				// On the touch device the arrows move the page's pointer (SettingsStore.stage 1, set at a
				// touch start), which starts at x 20 and goes straight down: the links reach under it.
				byte[] body = ("<html><head><title>" + path + "</title></head><body><a href=\"" + base
						+ "/a\">Link A</a><br><form action=\"/f\"><input type=\"text\" name=\"q\" value=\"x\"></form>"
						+ "<a href=\"" + base + "/b\">Link B</a></body></html>").getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		canvas = Emulator.startBrowser();
		Display.getDisplay(WebClient.instance).setCurrent(canvas);
		// Typed addresses on this machine go direct, as the stand-in's localfoxy_list parameter has it.
		SidebarStore.localFoxyDomains = new String[] { ".127.0.0.1" };
	}

	/** Closes a notice the first start shows over the page, as its close key does. */
	private static void closeDialog() throws Exception
	{
		Emulator.closeDialog(canvas);
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	private static int hits(String path)
	{
		Integer n = (Integer) hits.get(path);
		return n == null ? 0 : n.intValue();
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess();
	}

	/** A key press and release as the emulator hands them to the current screen. */
	private static void key(int code) throws InterruptedException
	{
		display().keyPressed(code);
		display().keyReleased(code);
		// Gives the browser time to act on the key before the next key or assertion.
		Thread.sleep(300);
	}

	private static void waitFor(String path, int count) throws InterruptedException
	{
		// Waits up to 200 x 50 ms = 10 s for the request and for the page to finish loading, since
		// a counted hit alone does not mean the page is laid out.
		for ( int i = 0; i < 200 && (hits(path) < count || canvas.currentPage().isBusy()); i++ )
			Thread.sleep(50);
		// Exact count, so an extra request fails as well as a missing one.
		assertEquals(count, hits(path));
		Thread.sleep(300);
	}

	private static int focusType()
	{
		ItemInfo page = canvas.currentPage().getCurrentCard();
		byte[] item = ItemInfo.bytesAt(page.focusBlock, page.focusIndex);
		// -1 when the focus points at no block.
		return item == null ? -1 : item[0];
	}

	/** Job 55: arrows over a link and a field, select follows the link, '1' reloads (-2002). */
	@Test
	public void arrowsSelectAndHotKeysReachThePage() throws Exception
	{
		canvas.loadUrl(base + "/keys", 1, 0, canvas.currentPage());
		waitFor("/keys", 1);
		closeDialog();
		// The first Down reaches Link A, the second leaves it for the field, and Up comes back to
		// the link.
		key(-2);
		assertEquals(14, focusType());
		key(-2);
		assertTrue(focusType() != 14);
		key(-1);
		assertEquals(14, focusType());
		key(-5);
		waitFor("/a", 1);
		assertEquals(base + "/a", canvas.currentPage().getCurrentCard().url);
		// The reload fetches /a again, so its count goes from 1 to 2.
		key('1');
		waitFor("/a", 2);
	}

	/** '*' opens the address box (-2006, action 2); its OK opens the typed address. */
	@Test
	public void typedAddressOpensWithOk() throws Exception
	{
		Object box = null;
		// On a touch device the first two presses show one-time notices on typing instead.
		for ( int i = 0; i < 3 && !(box instanceof TextBox); i++ )
		{
			closeDialog();
			key('*');
			box = Display.getDisplay(WebClient.instance).getCurrent();
		}
		assertTrue(String.valueOf(box), box instanceof TextBox);
		TextBox typed = (TextBox) box;
		typed.setString(base + "/typed");
		Emulator.input(() -> display().commandAction(canvas.okCommand, typed));
		waitFor("/typed", 1);
		assertEquals(base + "/typed", canvas.currentPage().getCurrentCard().url);
	}
}
