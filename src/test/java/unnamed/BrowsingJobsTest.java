package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.DeviceDisplay;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;
import standin.ServerStandIn;

/**
 * Jobs 2, 4-6, 9, 10, 12, 14, 16 and 59 as their user reaches them: the splash screen, home, the
 * address TextBox and address bar, stop, reload, windows, the visited-page history, find in page,
 * minimise and resume. A page server on 127.0.0.1 serves pages titled by their path ("/slow" waits).
 */
public class BrowsingJobsTest
{
	private static HttpServer site;
	private static ServerStandIn standIn;
	/** The paths the page server was asked for. */
	private static final List<String> hits = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				String path = ex.getRequestURI().getPath();
				hits.add(path);
				try
				{
					// "/slow" paths hold their answer for 4 s, so a load is still running when
					// Stop is tried.
					if ( path.startsWith("/slow") )
						Thread.sleep(4000);
				}
				catch (InterruptedException e)
				{
				}
				byte[] body = ("<html><head><title>Page " + path + "</title></head><body><p>apple pie and apple tart</p></body></html>")
						.getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		site.start();
		// The maker's server (the stand-in) names 127.0.0.1 a host fetched directly.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("localfoxy_list", "localhost,127.0.0.1");
		standIn = Emulator.proxyStandIn(params, 86400);
		SidebarStore store = Emulator.startBrowser().getSettings();
		// The settings are expired first, and requestUpdate must report that it started a request.
		store.expireDefault();
		assertTrue(store.requestUpdate(true, false));
		for ( int i = 0; i < 100 && !(SidebarStore.isLocalFoxy(url("/")) && Emulator.startBrowser().currentPage().overlayTask == null); i++ )
			Thread.sleep(100);
		// The user has seen the one-time notices on typing with the on-screen keypad, and closes
		// the dialog start-up shows (the help page), with its soft key.
		InputSettings.noticeShown = true;
		GameCanvas canvas = GameCanvas.getInstance();
		if ( GameCanvas.isModal() )
			Emulator.input(() -> canvas.onSoftKey(canvas.canvas.getBackPage()));
	}

	@AfterClass
	public static void stop()
	{
		site.stop(0);
		Emulator.stopStandIn(standIn);
	}

	static int port() { return site.getAddress().getPort(); }
	static List hitList() { return hits; }

	private static String url(String path)
	{
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	private static ItemInfo awaitLoad() throws InterruptedException
	{
		GameCanvas canvas = GameCanvas.getInstance();
		// The first pause gives navigateTo time to start its task, so that task == null is not
		// taken as loaded too early.
		Thread.sleep(200);
		for ( int i = 0; i < 100 && canvas.currentPage().task != null; i++ )
			Thread.sleep(100);
		return canvas.currentPage().getCurrentCard();
	}

	private static ItemInfo open(String path) throws InterruptedException
	{
		GameCanvas.getInstance().navigateTo(url(path));
		return awaitLoad();
	}

	private static Display display()
	{
		return Display.getDisplay(WebClient.instance);
	}

	/**
	 * Job 2: while the start-up's update request waits for an answer that does not come, the
	 * splash's Start (right soft key) skips the wait to the canvas.
	 */
	@Test
	public void splashStartSkipsTheWait() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		// the browser's proxy takes the request and never answers
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		silent.setSoTimeout(10000);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try
		{
			ProgressScreen splash = new ProgressScreen(WebClient.instance);
			splash.offlineMode = true;
			WebClient.instance.mainScreen = splash;
			display().setCurrent(splash);
			canvas.getSettings().expireDefault();
			assertTrue(canvas.getSettings().requestUpdate(true, true));
			// accept returns once the update request has connected, so the splash is waiting for
			// its answer.
			silent.accept();
			for ( int i = 0; i < 100 && display().getCurrent() != splash; i++ )
				Thread.sleep(20);
			// Key -7 is the right soft key, the splash's Start.
			MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyPressed(-7);
			// Waits at most 5 s (250 × 20 ms).
			for ( int i = 0; i < 250 && display().getCurrent() != canvas; i++ )
				Thread.sleep(20);
			assertSame(canvas, display().getCurrent());
		}
		finally
		{
			System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
			silent.close();
		}
		Emulator.closeDialog(canvas);
	}

	/** Job 4: Home (code 1) brings back the start page. */
	@Test
	public void homeShowsTheStartPage() throws Exception
	{
		open("/away");
		GameCanvas canvas = GameCanvas.getInstance();
		Emulator.input(() -> canvas.applyStatus((byte) 1));
		// The start page shows its first tab, the navigation page.
		assertEquals(((Object[]) canvas.entryList.elementAt(0))[0], awaitLoad().url);
	}

	/** Job 5: the address TextBox (106): OK loads the address typed without "http://" in a window of its own. */
	@Test
	public void typedAddressLoads() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		Emulator.input(() -> canvas.applyStatus((byte) 106));
		for ( int i = 0; i < 100 && !(display().getCurrent() instanceof TextBox); i++ )
			Thread.sleep(20);
		TextBox box = (TextBox) display().getCurrent();
		box.setString(url("/typed").substring("http://".length()));
		Emulator.input(() -> MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().commandAction(canvas.confirmCommand, box));
		assertEquals("Page /typed", awaitLoad().getTitle());
		assertSame(canvas, display().getCurrent());
	}

	/**
	 * Job 6: the address bar (2) opens with the last address; OK opens the edited one. (The
	 * in-canvas suggestions are for devices with a keyboard, capability 6; this device has none.)
	 */
	@Test
	public void addressBarOpensTheAddress() throws Exception
	{
		open("/visited");
		GameCanvas canvas = GameCanvas.getInstance();
		Emulator.input(() -> canvas.applyStatus((byte) 2));
		for ( int i = 0; i < 100 && !(display().getCurrent() instanceof TextBox); i++ )
			Thread.sleep(20);
		TextBox box = (TextBox) display().getCurrent();
		// The bar opens with the last address visited.
		assertEquals(url("/visited"), box.getString());
		box.setString(url("/bar"));
		Emulator.input(() -> MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().commandAction(canvas.okCommand, box));
		assertEquals("Page /bar", awaitLoad().getTitle());
	}

	/** Job 9: while a page loads, the touch toolbar's second button is Stop (-83); it ends the load. */
	@Test
	public void stopEndsTheLoad() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.navigateTo(url("/slow9"));
		// 300 ms into the 4 s answer, the load is still busy.
		Thread.sleep(300);
		CardList page = canvas.currentPage();
		assertTrue(page.isBusy());
		canvas.updateMenu();
		// Style 3 is the toolbar whose second button, item 1, is Stop.
		assertEquals(3, canvas.statusBar.style);
		Emulator.input(() -> canvas.statusBar.activateItem(1));
		// Stop clears the task at once, with no wait.
		assertNull(page.task);
		assertTrue(!page.isBusy());
	}

	/** Job 10: Reload (14) fetches the page again; Back (12) then reaches the page before it. */
	@Test
	public void reloadFetchesAgain() throws Exception
	{
		open("/before");
		open("/again");
		int before = hits.size();
		Emulator.input(() -> GameCanvas.getInstance().applyStatus((byte) 14));
		assertEquals("Page /again", awaitLoad().getTitle());
		// Exactly one more request, and it is for /again, so the reload went to the server.
		assertEquals(before + 1, hits.size());
		assertEquals("/again", hits.get(before));
		Emulator.input(() -> GameCanvas.getInstance().applyStatus((byte) 12));
		assertEquals("Page /before", awaitLoad().getTitle());
	}

	/** Job 12: new (23), previous / next (21/22), pick (98), close (24) and close others (25) windows. */
	@Test
	public void windowsOpenSwitchAndClose() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		int n = canvas.items.size();
		Emulator.input(() -> canvas.applyStatus((byte) 23));
		assertEquals(n + 1, canvas.items.size());
		CardList added = canvas.currentPage();
		assertSame(added, canvas.items.elementAt(canvas.activeIndex));
		Emulator.input(() -> canvas.applyStatus((byte) 21));
		assertTrue(added != canvas.currentPage());
		Emulator.input(() -> canvas.applyStatus((byte) 22));
		assertSame(added, canvas.currentPage());
		Emulator.input(() -> canvas.dispatchEvent((byte) 98, (byte) 0, null));
		assertSame(canvas.items.elementAt(0), canvas.currentPage());
		// Picks the added window, so the close (24) below closes that one.
		Emulator.input(() -> canvas.dispatchEvent((byte) 98, (byte) canvas.items.indexOf(added), null));
		Emulator.input(() -> canvas.applyStatus((byte) 24));
		assertEquals(n, canvas.items.size());
		assertTrue(!canvas.items.contains(added));
		Emulator.input(() -> canvas.applyStatus((byte) 23));
		Emulator.input(() -> canvas.applyStatus((byte) 25));
		// Close others leaves only the current window.
		assertEquals(1, canvas.items.size());
	}

	/**
	 * Job 14: visited pages are listed on the history page (8), newest last; the list and the usage
	 * counters are kept across a restart; Clear (99) empties the list.
	 */
	@Test
	public void historyListsVisitsAndClears() throws Exception
	{
		open("/first");
		open("/second");
		GameCanvas canvas = GameCanvas.getInstance();
		// A search link of the server's pages (ext:as:widget:text) is counted for its widget.
		canvas.navigateTo("ext:as:w14:apple");
		Hashtable searches = (Hashtable) UsageStats.rootTables[1];
		int counted = ((int[]) searches.get("w14"))[0];
		Emulator.input(() -> canvas.applyStatus((byte) 8));
		ItemInfo history = awaitLoad();
		assertEquals("ext:lp:lp_history", history.url);
		assertTrue(history.buffer.firstMatch(0, "Page /second") != -1);

		// A restart: the preferences are stored and read back, the history and counters with them.
		SettingsStore.savePrefs();
		SettingsStore.entries.removeAllElements();
		searches.clear();
		SettingsStore.loadPrefs();
		Vector entries = SettingsStore.entries;
		assertEquals(url("/second"), ((Resource) entries.lastElement()).url);
		assertEquals(url("/first"), ((Resource) entries.elementAt(entries.size() - 2)).url);
		assertEquals(counted, ((int[]) ((Hashtable) UsageStats.rootTables[1]).get("w14"))[0]);

		Emulator.input(() -> canvas.applyStatus((byte) 99));
		// Clear shows an alert, which is dismissed before the count is checked.
		Emulator.dismissAlert(canvas);
		assertEquals(0, SettingsStore.entries.size());
	}

	/** Job 16: find in page (35): typed text finds its matches; closing it leaves the page as it was. */
	@Test
	public void findInPageFindsMatches() throws Exception
	{
		open("/find");
		GameCanvas canvas = GameCanvas.getInstance();
		MenuList menu = canvas.currentPage().getCurrentMenu();
		Emulator.input(() -> canvas.applyStatus((byte) 35));
		Emulator.input(() -> canvas.dispatchEvent((byte) -94, (byte) 0, "apple"));
		// The page text holds "apple" twice.
		assertEquals(2, canvas.downloadTask.count);
		// With the keypad put away (confirm), the page marks the current match in its own colour,
		// a box as wide as the word.
		Emulator.input(() -> canvas.dispatchEvent((byte) -94, (byte) 1, null));
		Image image = TouchJobsTest.paint();
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		int marked = 0;
		// Counts pixels in the colour counters[0x019F], alpha ignored. More than 100 means a box,
		// not a stray pixel.
		for ( int i = 0; i < pixels.length; i++ )
			if ( (pixels[i] & 0xFFFFFF) == (SettingsStore.counters[0x019F] & 0xFFFFFF) )
				marked++;
		assertTrue(marked > 100);
		Emulator.input(() -> canvas.dispatchEvent((byte) -94, (byte) 2, null));
		assertNull(canvas.downloadTask);
		// Closed, the editor gives the page its own menu back.
		assertSame(menu, canvas.currentPage().getCurrentMenu());
	}

	/** Job 59: minimise (55) leaves nothing of the browser on the display; pause and resume show the canvas again. */
	@Test
	public void minimiseAndResume() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		Display own = display();
		DeviceDisplay device = new DeviceDisplay(own);
		// The canvas and the MIDlet both use the device display, so a null setCurrent is seen. The
		// finally block restores their own display.
		canvas.display = WebClient.instance.display = device;
		try
		{
			Emulator.input(() -> canvas.applyStatus((byte) 55));
			assertNull(device.getCurrent());
			MIDletAccess access = MIDletBridge.getMIDletAccess(WebClient.instance);
			access.pauseApp();
			access.startApp();
			assertSame(canvas, device.getCurrent());
		}
		finally
		{
			canvas.display = WebClient.instance.display = own;
		}
		// The own display is checked only after a short pause.
		Thread.sleep(200);
		assertSame(canvas, own.getCurrent());
	}
}
