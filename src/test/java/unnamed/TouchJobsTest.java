package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * Jobs 56, 57, 11, 8, 13 and 60 driven by pointer and key events into the canvas as the emulator
 * sends them (touch mode): pages come from a server on 127.0.0.1.
 */
public class TouchJobsTest
{
	private static HttpServer server;
	private static String base;
	/** each test loads the long page under its own address, so no earlier scroll position comes back */
	private static int loads;
	/** the window the tests load their pages in (the start page's window keeps its history) */
	private static CardList window;

	@BeforeClass
	public static void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			StringBuffer body = new StringBuffer("<html><body>");
			if ( exchange.getRequestURI().getPath().equals("/long") )
			{
				body.append("<p><a href=\"" + base + "/two\">");
				for ( int i = 0; i < 40; i++ )
					body.append("page two ");
				body.append("</a></p>");
				for ( int i = 0; i < 80; i++ )
					body.append("<p>Line " + i + " of the long page.</p>");
			}
			else
				body.append("<title>two</title><p>Page two.</p>");
			byte[] bytes = body.append("</body></html>").toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.closePageAt(canvas.items.indexOf(window));
		canvas.selectPage(0);
	}

	/** 56: a tap on a link follows it (drag: job 11, long press: job 57). */
	@Test
	public void tapFollowsALink() throws Exception
	{
		GameCanvas canvas = openLong();
		tap(40, contentTop(canvas) + 40);
		waitFor(() -> url(canvas).endsWith("/two"));
		assertEquals(base + "/two", url(canvas));

		// a tapped row of the favourites tab opens its bookmark
		BookmarksJobTest.addBookmark(canvas);
		ItemInfo tab = BookmarksJobTest.focusRow(canvas, canvas.currentPage(), base + "/two").event;
		int[] at = tab.nodeOffset(tab.focusBlock);
		int y = contentTop(canvas) + at[1] + tab.focusBlock.ys[tab.focusIndex] - tab.scrollY + 5;
		tab.focusIndex = 0;
		paint();
		tap(at[0] + tab.focusBlock.xs[tab.focusIndex] + 20, y);
		waitFor(() -> url(canvas).endsWith("/two"));
		assertEquals(base + "/two", url(canvas));
	}

	/**
	 * 57: the options popup is painted on the screen (the page stays under the bars); a long press shows the context menu, and
	 * its choice runs (close window).
	 */
	@Test
	public void popupsShowAndTheContextMenuRunsItsChoice() throws Exception
	{
		GameCanvas canvas = openLong();
		CardList page = canvas.currentPage();
		// medium text (option 2): at the default large size the last row falls off this small device's screen
		SettingsStore.level = 2;
		Geometry.flushCache();
		canvas.refreshLayout();
		Emulator.input(() -> canvas.applyStatus((byte) -104));
		Image screen = paint();
		MenuList popup = page.popupMenu;
		assertTrue(popup.active);
		int[] row = (int[]) ((Object[]) popup.getItem(popup.items.size() - 1))[0];
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, row[1] + 2, row[2] + 2, 1, 1);
		assertTrue("the popup is on the screen", row[2] > 0 && row[2] < canvas.getHeight());
		int fill = pixel[0] & 0xFFFFFF;
		assertTrue(Integer.toHexString(fill), fill == SettingsStore.counters[26] || fill == SettingsStore.counters[30]);
		// the page keeps its place under the bars while the popup is open
		assertEquals(canvas.getTotalOffset(), page.topInset);
		page.closeMenus();

		Emulator.input(() -> canvas.applyStatus((byte) 23));
		openLong();
		int windows = canvas.items.size();
		CardList window = canvas.currentPage();
		int y = contentTop(canvas) + 40;
		da().pointerPressed(40, y);
		boolean spinner = false;
		for ( int i = 0; i < 60 && !(window.popupMenu != null && window.popupMenu.active); i++ )
		{
			spinner |= spinnerAround(paint(), 40, y);
			Thread.sleep(50);
		}
		da().pointerReleased(40, y);
		settle();
		popup = window.popupMenu;
		assertTrue(popup.active);
		assertTrue("the spinner turns while the press is held", spinner);
		int close = -1;
		for ( int i = 0; i < popup.items.size(); i++ )
			if ( MenuList.getItemId(popup.getItem(i)) == 24 )
				close = i;
		row = (int[]) ((Object[]) popup.getItem(close))[0];
		tap(row[1] + 10, row[2] + 5);
		assertEquals(windows - 1, canvas.items.size());
	}

	/** 11: a drag scrolls a long page (the target, which the scroll bar shows, moves too); 102 goes back to the top. */
	@Test
	public void scrollAndJumpToTop() throws Exception
	{
		GameCanvas canvas = openLong();
		ItemInfo card = canvas.currentPage().getCurrentCard();
		int y = contentTop(canvas) + 40;
		drag(40, y + 60, y - 40);
		// the fling eases out one step a paint; the page comes to rest
		waitFor(() -> card.scrollY > 0 && Geometry.velocityX == 0 && Geometry.velocityY == 0);
		assertTrue(card.scrollY > 0);
		assertEquals(card.scrollY, card.targetX);
		// on the event thread, as a key or tap runs it: a paint amid scrollTo would ease back to the old target
		Display.getDisplay(WebClient.instance).callSerially(() -> canvas.applyStatus((byte) 102));
		waitFor(() -> card.scrollY == 0);
		assertEquals(0, card.scrollY);
	}

	/**
	 * 8: Back returns to the long page (and closes the find bar), the forward button comes on,
	 * Forward goes to page two again.
	 */
	@Test
	public void backThenForward() throws Exception
	{
		GameCanvas canvas = openLong();
		tap(40, contentTop(canvas) + 40);
		waitFor(() -> url(canvas).endsWith("/two") && !canvas.currentPage().isBusy());
		// the find bar open on page two closes when the user goes back
		InputSettings.noticeShown = true;
		Emulator.input(() -> canvas.applyStatus((byte) 35));
		assertNotNull(canvas.downloadTask);
		Emulator.input(() -> canvas.applyStatus((byte) 12));
		settle();
		assertNull(canvas.downloadTask);
		assertFalse(TextEditor.isCustomMode());
		// the editor left its menu as the window's menu (not mended here)
		canvas.currentPage().setMenu(canvas.commandMenu);
		assertEquals(base + "/long?" + loads, url(canvas));
		assertTrue(canvas.currentPage().canGoForward());
		assertTrue(((Boolean) ((Object[]) canvas.statusBar.getItemRecord(1))[4]).booleanValue());
		Emulator.input(() -> canvas.applyStatus((byte) 11));
		settle();
		assertEquals(base + "/two", url(canvas));
	}

	/** 13: the toolbar's window button lists the windows; a row's title switches, its icon closes. */
	@Test
	public void windowListSwitchesAndCloses() throws Exception
	{
		GameCanvas canvas = openLong();
		Emulator.input(() -> canvas.applyStatus((byte) 23));
		settle();
		Emulator.input(() -> canvas.applyStatus((byte) 23));
		settle();
		int windows = canvas.items.size();
		int before = canvas.activeIndex;
		tapBar(canvas, canvas.statusBar.indexOfCommand((byte) -86));
		assertTrue(GameCanvas.isItemListShown());
		ItemListScreen list = ItemListScreen.getInstance();
		Node rows = list.screen.focusBlock;
		assertEquals(2 * windows, rows.count);
		// select on the focus (the current window's title) keeps the window; the arrows move the focus
		key(-5);
		assertFalse(GameCanvas.isItemListShown());
		assertEquals(windows, canvas.items.size());
		assertEquals(before, canvas.activeIndex);
		tapBar(canvas, canvas.statusBar.indexOfCommand((byte) -86));
		// Up reaches the row above (the touch pointer mode moves a cursor over the rows), Right its
		// close icon, and select there closes that window
		for ( int i = 0; i < 3 && list.screen.focusIndex >= 2 * before; i++ )
			key(-1);
		assertEquals(2 * before - 2, list.screen.focusIndex);
		for ( int i = 0; i < 40 && list.screen.focusIndex == 2 * before - 2; i++ )
			key(-4);
		assertEquals(2 * before - 1, list.screen.focusIndex);
		key(-5);
		assertEquals(windows - 1, canvas.items.size());
		assertTrue(GameCanvas.isItemListShown());
		rows = list.screen.focusBlock;
		// the title row of the first window
		list.menu.clickBlock((byte[]) rows.children[0], list.screen);
		assertFalse(GameCanvas.isItemListShown());
		assertEquals(0, canvas.activeIndex);

		tapBar(canvas, canvas.statusBar.indexOfCommand((byte) -86));
		rows = list.screen.focusBlock;
		list.menu.clickBlock((byte[]) rows.children[2 * before - 1], list.screen);
		assertEquals(windows - 2, canvas.items.size());
		assertTrue(GameCanvas.isItemListShown());
		list.hide();
	}

	/**
	 * 60: the exit confirmation has its soft keys on the bar: OK runs the exit (-127), Back (by
	 * touch or soft key) closes it and the browser stays.
	 */
	@Test
	public void exitConfirmationAnswersByTouchAndSoftKey() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		for ( int i = 0; i < 2; i++ )
		{
			Emulator.input(() -> canvas.applyStatus((byte) -127));
			settle();
			assertTrue(GameCanvas.isModal());
			assertNotNull(canvas.canvas.getActivePage());
			assertNotNull(canvas.canvas.getBackPage());
			if ( i == 0 )
			{
				// a tap on the clear-history box ticks it, a second one clears it
				ItemInfo notice = canvas.canvas.getCurrentCard();
				Node[] box = { notice.rootNode };
				int[] index = { -1 };
				notice.navigator.findTargetAt(box[0], -2533273968155920L, null, box, index, 1);
				int[] rect = (int[]) ((Object[]) notice.boundsOf(box[0], index[0]).elementAt(0))[1];
				for ( int tick = 1; tick >= 0; tick-- )
				{
					tap(canvas.canvas.scrollOffset + rect[0] + rect[2] / 2, canvas.canvas.topInset + canvas.canvas.contentTop + rect[1] + rect[3] / 2);
					assertEquals(tick == 1, notice.navigator.collectAllValues()[1][0].length() > 0);
				}
				tapBar(canvas, 2);
			}
			else
			{
				da().keyPressed(-7);
				da().keyReleased(-7);
				settle();
			}
			assertFalse(GameCanvas.isModal());
			assertNull(canvas.canvas);
		}
	}

	/** The one-time "choose Keyboard" notice is kept with the settings, so it does not come back. */
	@Test
	public void inputNoticeIsStored() throws Exception
	{
		Emulator.startBrowser();
		InputSettings.noticeShown = true;
		SettingsStore.save();
		InputSettings.noticeShown = false;
		SettingsStore.load();
		assertTrue(InputSettings.noticeShown);
	}

	// ---- helpers: events as the emulator sends them ----

	private static GameCanvas openLong() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		// The first touch of all switches the browser to touch mode with a notice.
		if ( !Platform.hasCapability18() )
			tap(1, canvas.getHeight() / 2);
		for ( int i = 0; i < 100 && Display.getDisplay(WebClient.instance).getCurrent() != canvas; i++ )
			Emulator.dismissAlert(canvas);
		// a notice left over the page (a failed start-up request) is closed with its right soft key
		for ( int i = 0; i < 5 && GameCanvas.isModal(); i++ )
			tapBar(canvas, 2);
		if ( !canvas.items.contains(window) )
		{
			Emulator.input(() -> canvas.applyStatus((byte) 23));
			window = canvas.currentPage();
		}
		canvas.selectPage(canvas.items.indexOf(window));
		String url = base + "/long?" + ++loads;
		canvas.loadUrl(url, 1, 0, canvas.currentPage());
		waitFor(() -> url(canvas).equals(url) && !canvas.currentPage().isBusy());
		paint();
		return canvas;
	}

	private static String url(GameCanvas canvas)
	{
		return String.valueOf(canvas.currentPage().getCurrentCard().url);
	}

	private static int contentTop(GameCanvas canvas)
	{
		CardList page = canvas.currentPage();
		return page.topInset + page.contentTop;
	}

	/** Taps the bar's item with the command (toolbar) or at the index (soft keys 0 and 2). */
	private static void tapBar(GameCanvas canvas, int index) throws Exception
	{
		Menu bar = canvas.statusBar;
		short[] rect = bar.getItemRect(index);
		tap(rect[0] + rect[2] / 2, bar.getY() + rect[1] + rect[3] / 2);
	}

	private static DisplayAccess da()
	{
		return MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess();
	}

	private static void tap(int x, int y) throws Exception
	{
		da().pointerPressed(x, y);
		paint();
		da().pointerReleased(x, y);
		settle();
	}

	private static void key(int code) throws Exception
	{
		da().keyPressed(code);
		da().keyReleased(code);
		settle();
	}

	private static void drag(int x, int from, int to) throws Exception
	{
		da().pointerPressed(x, from);
		for ( int y = from; y >= to; y -= 20 )
		{
			Thread.sleep(50);
			da().pointerDragged(x, y);
		}
		da().pointerReleased(x, to);
		settle();
	}

	/** Whether a dot of the long-press spinner (TouchHandler.drawSpinner, in its colours) is on the ring around (x, y). */
	private static boolean spinnerAround(Image screen, int x, int y)
	{
		List<Integer> colors = Arrays.asList(0x5DB5F2, 0x57AFEB, 0x50A7E4, 0x49A1DD, 0x4097D2, 0x378EC9, 0x2E84BF, 0x2479B4, 0x1C70AB, 0x1367A2, 0x0D619B, 0x075A95);
		int[] pixels = new int[64 * 64];
		screen.getRGB(pixels, 0, 64, x - 32, y - 32, 64, 64);
		for ( int pixel : pixels )
			if ( colors.contains(pixel & 0xFFFFFF) )
				return true;
		return false;
	}

	/** Waits until the events sent so far have run on the emulator's event thread, then paints. */
	private static void settle() throws Exception
	{
		paint();
		Thread.sleep(100);
		paint();
	}

	/** Paints the current screen as the emulator's display does, on its event thread. */
	static Image paint() throws Exception
	{
		final Image image = Image.createImage(GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
		final boolean[] done = { false };
		Display.getDisplay(WebClient.instance).callSerially(() -> {
			da().paint(image.getGraphics());
			synchronized ( done )
			{
				done[0] = true;
				done.notify();
			}
		});
		synchronized ( done )
		{
			for ( int i = 0; i < 20 && !done[0]; i++ )
				done.wait(100);
		}
		return image;
	}

	private interface Condition
	{
		boolean holds() throws Exception;
	}

	private static void waitFor(Condition condition) throws Exception
	{
		for ( int i = 0; i < 100 && !condition.holds(); i++ )
		{
			paint();
			Thread.sleep(50);
		}
	}
}
