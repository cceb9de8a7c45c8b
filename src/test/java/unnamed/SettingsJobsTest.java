package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * Jobs 40-47: settings, reset, clear data, themes, display modes, view modes, layout and traffic
 * statistics, driven through the browser WebClient starts. "After a restart" is the stored slot
 * read back as start-up reads it (SettingsStore.isFirstRun, loadPrefs, setupScreen).
 */
public class SettingsJobsTest
{
	/** The browser with no dialog open (one left by start-up is closed with its right key). */
	private static GameCanvas browser() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		Emulator.closeDialog(canvas);
		while ( !canvas.overlayStack.isEmpty() )
			canvas.closeScreen();
		if ( canvas.currentPage() == null )
			canvas.newBlankPage();
		return canvas;
	}

	private static CardList dialog(GameCanvas canvas) throws Exception
	{
		Field field = GameCanvas.class.getDeclaredField("canvas");
		field.setAccessible(true);
		return (CardList) field.get(canvas);
	}

	/** Runs action as a menu does and confirms its dialog with the left key. */
	private static void confirmed(GameCanvas canvas, int action, Object data) throws Exception
	{
		Emulator.input(() -> canvas.dispatchEvent((byte) action, (byte) -128, data));
		assertTrue("a confirmation shows", GameCanvas.isModal());
		CardList shown = dialog(canvas);
		Emulator.input(() -> canvas.onSoftKey(shown.getActivePage()));
		assertFalse(GameCanvas.isModal());
	}

	/** Sets a form field as the user does: a select by option index, a box by "1"/"0". */
	private static void set(ItemInfo card, String name, String value)
	{
		assertTrue(name, card.navigator.setValueByName(card.navigator.formAt(0), name, value));
	}

	/** The settings page's left soft key (Save), pressed as the emulator sends it. */
	private static void save() throws InterruptedException
	{
		MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyPressed(-6);
		MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyReleased(-6);
		Thread.sleep(300);
	}

	private static String value(ItemInfo card, String name)
	{
		String[][] fields = card.navigator.collectAllValues();
		for ( int i = 0; i < fields[0].length; i++ )
			if ( name.equals(fields[0][i]) )
				return fields[1][i];
		return null;
	}

	private static void restart(GameCanvas canvas)
	{
		SettingsStore.volume = SettingsStore.mode = SettingsStore.level = SettingsStore.phase = 0;
		SettingsStore.fullscreen = SettingsStore.vibrate = false;
		GameCanvas.displayKind = 0;
		assertFalse(SettingsStore.isFirstRun());
		canvas.setupScreen();
	}

	@After
	public void defaults() throws Exception
	{
		GameCanvas canvas = browser();
		SettingsStore.reset();
		canvas.switchLevel(0, 1);
		canvas.applyDisplaySettings();
		SettingsStore.save();
		// The notices the jobs showed are dismissed as their key does, so none is left over.
		Display display = Display.getDisplay(WebClient.instance);
		for ( int i = 0; i < 100 && display.getCurrent() != canvas; i++ )
		{
			if ( display.getCurrent() instanceof Alert )
				Emulator.input(() -> MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent()));
			Thread.sleep(20);
		}
	}

	/** Job 40: changed settings are saved by Save, shown on reopening and kept after a restart. */
	@Test
	public void settingsAreSavedAndKept() throws Exception
	{
		GameCanvas canvas = browser();
		Emulator.input(() -> canvas.applyStatus((byte) -100));
		ItemInfo form = canvas.currentPage().getCurrentCard();
		set(form, "2", "\u0003");
		set(form, "1", "\u0001");
		set(form, "3", "\u0001");
		set(form, "31", "0");
		set(form, "34", "\u0000");
		save();
		assertEquals(3, SettingsStore.volume);
		assertEquals(1, SettingsStore.mode);
		assertEquals(1, SettingsStore.level);
		assertEquals("small text", Font.SIZE_SMALL, GameCanvas.modeFlag);
		assertEquals("the text size leaves the theme alone", 0, SettingsStore.phase);
		assertFalse("an unticked box clears its setting", SettingsStore.fullscreen);
		assertEquals(0, InputSettings.getKeyMode());

		restart(canvas);
		assertEquals(3, SettingsStore.volume);
		assertEquals(1, SettingsStore.mode);
		assertEquals(1, SettingsStore.level);
		assertEquals(0, SettingsStore.phase);
		assertFalse(SettingsStore.fullscreen);
		Emulator.input(() -> canvas.applyStatus((byte) -100));
		form = canvas.currentPage().getCurrentCard();
		assertEquals("3", value(form, "2"));
		assertEquals("1", value(form, "1"));
		assertEquals("", value(form, "31"));
	}

	/** Job 41: restore defaults runs once confirmed, and the defaults are what is stored. */
	@Test
	public void restoreDefaultsStoresTheDefaults() throws Exception
	{
		GameCanvas canvas = browser();
		SettingsStore.volume = 1;
		SettingsStore.mode = 2;
		SettingsStore.fullscreen = false;
		canvas.switchLevel(1, 1);
		confirmed(canvas, 46, null);
		restart(canvas);
		assertEquals(4, SettingsStore.volume);
		assertEquals(0, SettingsStore.mode);
		assertEquals(3, SettingsStore.level);
		assertTrue(SettingsStore.fullscreen);
		assertEquals("the first theme again", 0, SettingsStore.phase);

		GameCanvas.startPage = "http://127.0.0.1/";
		confirmed(canvas, 52, null);
		assertNull(GameCanvas.startPage);
	}

	/** Job 42: the ticked kinds of private data are cleared, the unticked ones kept. */
	@Test
	public void clearPrivateDataClearsWhatIsTicked() throws Exception
	{
		GameCanvas canvas = browser();
		SettingsStore.history.addElement("copied");
		SettingsStore.recent.addElement("typed");
		SettingsStore.entries.addElement(new Resource());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				Emulator.reply(ex, "text/html", ("<html><head><title>" + ex.getRequestURI().getPath() + "</title></head><body><p>Page</p></body></html>").getBytes("UTF-8"));
			}
		});
		server.start();
		CardList window = canvas.currentPage();
		for ( String path : new String[] { "/one", "/two" } )
		{
			canvas.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + path, 1, 0, window);
			for ( int i = 0; i < 200 && (window.task != null || !path.equals(window.getCurrentCard().getTitle())); i++ )
				Thread.sleep(50);
		}
		int visited = SettingsStore.entries.size();
		Emulator.input(() -> canvas.applyStatus((byte) 34));
		ItemInfo form = canvas.currentPage().getCurrentCard();
		set(form, "ext:page_cache", "1");
		set(form, "ext:input_history", "1");
		set(form, "ext:access_history", "0");
		set(form, "ext:clipboard_data", "1");
		Emulator.input(() -> canvas.currentPage().dispatchCommand(canvas.clearCommand));
		assertEquals(0, SettingsStore.history.size());
		assertEquals(0, SettingsStore.recent.size());
		assertEquals("visited pages are kept", visited, SettingsStore.entries.size());
		assertEquals("the page cache keeps only the page shown", 1, window.cards.size());
		Emulator.input(() -> canvas.applyStatus((byte) 14));
		for ( int i = 0; i < 200 && (window.task != null || window.getCurrentCard().rootNode == null); i++ )
			Thread.sleep(50);
		server.stop(0);
		assertNotNull("the page, released, is loaded again", window.getCurrentCard().rootNode);
		assertTrue(SettingsStore.visibility[6]);
		assertFalse(SettingsStore.visibility[7]);

		Emulator.input(() -> canvas.applyStatus((byte) 34));
		form = canvas.currentPage().getCurrentCard();
		assertEquals("the clipboard box shows its flag", "ext%3Aclipboard_data", value(form, "ext:clipboard_data"));
		assertEquals("", value(form, "ext:my_nav_data"));
		SettingsStore.entries.removeAllElements();
	}

	/**
	 * Job 43: the next theme is stored and comes back after a restart; the built-in themes,
	 * installing (at most five), using and deleting (confirmed) from the theme manager, which its
	 * right key leaves.
	 */
	@Test
	public void themesAreChosenStoredInstalledAndDeleted() throws Exception
	{
		GameCanvas canvas = browser();
		Emulator.input(() -> canvas.applyStatus((byte) 53));
		assertEquals(1, SettingsStore.phase);
		restart(canvas);
		assertEquals(1, SettingsStore.phase);
		Emulator.input(() -> canvas.applyStatus((byte) 67));
		assertEquals(0, SettingsStore.phase);
		Emulator.input(() -> canvas.applyStatus((byte) 68));
		assertEquals(1, SettingsStore.phase);

		byte[] theme = Geometry.readResource("/1.uct", WebClient.instance);
		for ( int slot = 2; slot < 5; slot++ )
			assertEquals(slot, SettingsStore.installTheme(theme, "t.uct"));
		assertEquals("five themes at most", -3, SettingsStore.installTheme(theme, "t.uct"));
		Emulator.input(() -> canvas.applyStatus((byte) 6));
		assertEquals("ext:manager_theme", canvas.currentPage().getCurrentCard().url);
		Emulator.input(() -> canvas.dispatchEvent((byte) 15, (byte) -128, "3"));
		// the manager's right key leaves it
		Emulator.input(() -> canvas.keyPressed(-7));
		Emulator.input(() -> canvas.keyReleased(-7));
		assertNotEquals("ext:manager_theme", canvas.currentPage().getCurrentCard().url);
		restart(canvas);
		assertEquals(3, SettingsStore.phase);
		for ( int slot = 2; slot < 5; slot++ )
			if ( slot != 3 )
				confirmed(canvas, 16, String.valueOf(slot));
		assertEquals(3, ResourceCache.getCount());
		canvas.switchLevel(0, 1);
		confirmed(canvas, 16, "3");
		assertEquals(2, ResourceCache.getCount());
	}

	/** Job 44: the display toggle is stored and taken up after a restart; dimming is stored. */
	@Test
	public void displayModeAndDimmingAreKept() throws Exception
	{
		GameCanvas canvas = browser();
		byte normal = GameCanvas.displayKind;
		Emulator.input(() -> canvas.applyStatus((byte) 123));
		byte toggled = GameCanvas.displayKind;
		assertTrue(toggled != normal);
		restart(canvas);
		assertEquals(toggled, GameCanvas.displayKind);
		Emulator.input(() -> canvas.applyStatus((byte) 123));
		assertEquals(normal, GameCanvas.displayKind);

		Emulator.input(() -> canvas.applyStatus((byte) 78));
		SettingsStore.tier = 0;
		restart(canvas);
		assertEquals(3, SettingsStore.tier);
		Emulator.input(() -> canvas.applyStatus((byte) 75));
		assertEquals(0, SettingsStore.tier);
	}

	/** Job 45: render modes 56/57/58 set and store the mode; 122 toggles the page's view. */
	@Test
	public void viewModesAreSetAndStored() throws Exception
	{
		GameCanvas canvas = browser();
		Emulator.input(() -> canvas.applyStatus((byte) 56));
		restart(canvas);
		assertEquals(2, SettingsStore.mode);
		Emulator.input(() -> canvas.applyStatus((byte) 57));
		assertEquals(1, SettingsStore.mode);
		Emulator.input(() -> canvas.applyStatus((byte) 58));
		assertEquals(0, SettingsStore.mode);
	}

	/**
	 * Job 45: Zoom image (36), chosen from the long-press menu, on an image the page could not load
	 * (its server was down) offers the zoom list; 300% shows the image from the server, three times its size.
	 */
	@Test
	public void zoomShowsTheImageFromTheServerEnlarged() throws Exception
	{
		GameCanvas canvas = browser();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] image = png.toByteArray();
		final boolean[] up = { false };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				if ( !ex.getRequestURI().getPath().equals("/pic.png") )
					Emulator.reply(ex, "text/html", "<html><body><p><img src=\"/pic.png\" alt=\"pic\"></p></body></html>".getBytes("UTF-8"));
				else if ( up[0] )
					Emulator.reply(ex, "image/png", image);
				else
				{
					ex.sendResponseHeaders(503, -1);
					ex.close();
				}
			}
		});
		server.start();
		standin.ServerStandIn standIn = Emulator.proxyStandIn(new java.util.HashMap(), 3600);
		try
		{
			CardList list = canvas.currentPage();
			String pic = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
			canvas.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", 1, 0, list);
			CancelToken token = list.task;
			for ( int i = 0; i < 200 && (token.stage != 3 || token.isRunning()); i++ )
				Thread.sleep(50);
			assertTrue(DownloadJobsTest.focus(list.getCurrentCard(), 14, 0));
			up[0] = true;
			// the long-press menu's Zoom image, chosen as its key does (a greyed item does nothing)
			Emulator.input(() -> list.onLongPress(0, 0));
			MenuList menu = list.popupMenu;
			for ( int i = 0; i < menu.items.size(); i++ )
				if ( MenuList.getItemId(menu.getItem(i)) == 36 )
					menu.setSelectedIndex(i);
			Emulator.input(() -> list.handleMenuKey(menu, -6));
			for ( int i = 0; i < 100 && !(Display.getDisplay(WebClient.instance).getCurrent() instanceof javax.microedition.lcdui.List); i++ )
				Thread.sleep(20);
			javax.microedition.lcdui.List zoom = (javax.microedition.lcdui.List) Display.getDisplay(WebClient.instance).getCurrent();
			zoom.setSelectedIndex(1, true);
			Field ok = GameCanvas.class.getDeclaredField("cancelCommand4");
			ok.setAccessible(true);
			MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().commandAction((javax.microedition.lcdui.Command) ok.get(canvas), zoom);
			for ( int i = 0; i < 200 && !pic.equals(canvas.currentPage().getCurrentCard().getTitle()); i++ )
				Thread.sleep(50);
			assertTrue(standIn.seen().contains("fullimg"));
			assertArrayEquals(new int[] { 60, 30 }, Geometry.imageSize(canvas.currentPage().getCurrentCard().navigator.linkData(0)));
		}
		finally
		{
			Emulator.stopStandIn(standIn);
			server.stop(0);
		}
	}

	/** Job 46: setting 6 (full screen) saved from the form lays the bars out again at once. */
	@Test
	public void layoutSettingRelaysTheScreen() throws Exception
	{
		GameCanvas canvas = browser();
		int bars = canvas.listSelector.state;
		Emulator.input(() -> canvas.applyStatus((byte) -100));
		set(canvas.currentPage().getCurrentCard(), "6", "1");
		save();
		assertTrue(SettingsStore.vibrate);
		assertTrue(GameCanvas.displayKind != 0);
		assertTrue(canvas.listSelector.state != bars);
	}

	/** Job 47: the bytes of loaded pages are counted (SidebarStore.trafficStats); the clear button clears them. */
	@Test
	public void trafficIsCountedAndCleared() throws Exception
	{
		GameCanvas canvas = browser();
		final byte[] body = "<html><body><p>Counted</p></body></html>".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				Emulator.reply(ex, "text/html", body);
			}
		});
		server.start();
		try
		{
			CardList list = canvas.currentPage();
			assertNotNull("counted since the first start", SidebarStore.statStartDate);
			long before = SidebarStore.trafficStats[0];
			canvas.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", 1, 0, list);
			CancelToken token = list.task;
			for ( int i = 0; i < 200 && (token.stage != 3 || token.isRunning()); i++ )
				Thread.sleep(50);
			assertEquals(before + body.length, SidebarStore.trafficStats[0]);
		}
		finally
		{
			server.stop(0);
		}
		Emulator.input(() -> canvas.applyStatus((byte) 101));
		ItemInfo page = canvas.currentPage().getCurrentCard();
		assertEquals("ext:flow_stat_page", page.url);
		Vector form = page.navigator.formAt(1);
		page.navigator.submit((byte[]) form.elementAt(form.size() - 1), canvas, canvas.currentPage());
		assertEquals(0, SidebarStore.trafficStats[0]);
	}
}
