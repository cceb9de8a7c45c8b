package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;

/**
 * Quick access (jobs 22, 23): an own page stored in a slot through the -35 chooser shows as a cell
 * of the start page's navigation tab; the cell opens it, and the cell's menu codes edit the slot.
 */
public class QuickAccessJobTest
{
	private static standin.ServerStandIn standIn;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// As start.sh: the grid of a 240 x 320 screen, the start page's tabs from the stand-in.
		Emulator.wideScreen = true;
		standIn = Emulator.proxyStandIn(new java.util.HashMap(), 86400);
		BookmarksJobTest.startServer();
		GameCanvas canvas = Emulator.startBrowser();
		// Start-up ends (its update request done) with the first-run help, which the user closes.
		for ( int i = 0; i < 100 && (canvas.currentPage() == null || canvas.currentPage().overlayTask != null || !GameCanvas.isModal()); i++ )
			Thread.sleep(100);
		Emulator.closeDialog(canvas);
	}

	@AfterClass
	public static void stopServer()
	{
		BookmarksJobTest.stopServer();
		Emulator.stopStandIn(standIn);
	}

	/** Stores the current page in slot 0 as the user does: -35, the chooser's first row, OK. */
	static void storeInSlot0(GameCanvas canvas)
	{
		Emulator.input(() -> canvas.applyStatus((byte) -35));
		CardList chooser = canvas.currentPage();
		chooser.getCurrentCard().focusIndex = 0;
		Emulator.input(() -> chooser.dispatchCommand(canvas.okCommand));
	}

	/** The start page's navigation tab in window, with the focus on the cell of slot. */
	static ItemInfo focusCell(GameCanvas canvas, CardList window, int slot)
	{
		canvas.updateView();
		window.selectOption(window.getFocusedCard(), 0);
		ItemInfo tab = window.getCurrentCard();
		assertEquals("ext:lp:lp_navi", tab.url);
		assertTrue("a cell for slot " + slot, findCell(tab, tab.rootNode, slot));
		return tab;
	}

	private static boolean findCell(ItemInfo tab, Node node, int slot)
	{
		for ( int i = 0; i < node.count; i++ )
		{
			byte[] block = ItemInfo.bytesAt(node, i);
			tab.focusBlock = node;
			tab.focusIndex = i;
			if ( block != null && block[0] == 54 && NavShortcutStore.readNavIndex(tab) == slot
					|| node.children[i] instanceof Node && findCell(tab, (Node) node.children[i], slot) )
				return true;
		}
		return false;
	}

	/** Job 22: the cell opens its page in the window. */
	@Test
	public void cellOpensItsPage() throws Exception
	{
		GameCanvas canvas = BookmarksJobTest.browser();
		CardList window = BookmarksJobTest.open(canvas, "cell");
		storeInSlot0(canvas);
		ItemInfo tab = focusCell(canvas, window, 0);
		tab.navigator.activate();
		for ( int i = 0; i < 100 && !"cell".equals(window.getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		assertEquals(BookmarksJobTest.base + "cell", window.getCurrentCard().url);
	}

	/** Job 23: -35 from a page stores it (kept in slot 9); the cell's menu pins, unpins and removes. */
	@Test
	public void slotIsStoredAndEditedFromItsCell() throws Exception
	{
		GameCanvas canvas = BookmarksJobTest.browser();
		CardList window = BookmarksJobTest.open(canvas, "slot");
		storeInSlot0(canvas);
		NavShortcutStore store = NavShortcutStore.getInstance();
		assertEquals("slot", store.getTitle(0));
		store.save();
		assertTrue(new String(SettingsStore.loadSlot((byte) 9), "ISO-8859-1").indexOf(BookmarksJobTest.base + "slot") >= 0);

		// Unpinned (83), the entry (no visits) goes behind the automatic entries with more.
		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 83));
		int at = 0;
		while ( !"slot".equals(store.getTitle(at)) )
			assertTrue(++at < 8);
		assertEquals(0, store.getEntryType(at));
		focusCell(canvas, window, at);
		Emulator.input(() -> canvas.applyStatus((byte) 84));
		assertEquals(1, store.getEntryType(at));
		focusCell(canvas, window, at);
		Emulator.input(() -> canvas.applyStatus((byte) 86));
		assertEquals(2, store.getEntryType(at));

		// Add (85) to the empty slot: its form's pick list fills the fields, the left key stores.
		focusCell(canvas, window, at);
		Emulator.input(() -> canvas.applyStatus((byte) 85));
		CardList form = canvas.currentPage();
		ItemInfo fields = form.getCurrentCard();
		assertTrue(findBlock(fields, fields.rootNode, 53));
		form.clickBlock(fields.currentBytes(), fields);
		// the picked page's address stays shown in the form, as it opened (block 200)
		assertFalse(Node.isCollapsed(fields.navigator.findById(new Node[] { fields.rootNode }, new int[] { -1 }, 200)));
		Emulator.input(() -> form.dispatchCommand(canvas.cmdMenu));
		assertSame(window, canvas.currentPage());
		assertEquals(1, store.getEntryType(at));
		String title = store.getTitle(at);
		assertNotNull(title);
		// Edit (87) shows the slot's fields; storing them keeps the slot.
		focusCell(canvas, window, at);
		Emulator.input(() -> canvas.applyStatus((byte) 87));
		Emulator.input(() -> canvas.currentPage().dispatchCommand(canvas.storeOtherCommand));
		assertSame(window, canvas.currentPage());
		assertEquals(title, store.getTitle(at));

		// Unpinned again, the automatic entry is kept over the next start's refresh of the tabs.
		focusCell(canvas, window, at);
		Emulator.input(() -> canvas.applyStatus((byte) 83));
		canvas.pageLoader.refreshSync(false);
		assertEquals(title, store.getTitle(at));
		assertEquals(0, store.getEntryType(at));
	}

	/** Job 23: setting 10 (two pages of cells), saved from the settings form, shows at once at home (1). */
	@Test
	public void secondPageOfCellsShowsOnceSaved() throws Exception
	{
		GameCanvas canvas = BookmarksJobTest.browser();
		CardList window = BookmarksJobTest.open(canvas, "pages");
		// a notice an earlier job left ("Saved.") is dismissed first, so the key reaches the page
		if ( Display.getDisplay(WebClient.instance).getCurrent() instanceof Alert )
			Emulator.dismissAlert(canvas);
		Emulator.input(() -> canvas.applyStatus((byte) -100));
		ItemInfo form = canvas.currentPage().getCurrentCard();
		assertTrue(form.navigator.setValueByName(form.navigator.formAt(0), "10", "\u0001"));
		MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyPressed(-6);
		MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyReleased(-6);
		Thread.sleep(300);
		assertEquals(2, SettingsStore.slot);
		Emulator.input(() -> canvas.applyStatus((byte) 1));
		focusCell(canvas, window, 7);
	}

	private static boolean findBlock(ItemInfo page, Node node, int type)
	{
		for ( int i = 0; i < node.count; i++ )
		{
			byte[] block = ItemInfo.bytesAt(node, i);
			page.focusBlock = node;
			page.focusIndex = i;
			if ( block != null && block[0] == type
					|| node.children[i] instanceof Node && findBlock(page, (Node) node.children[i], type) )
				return true;
		}
		return false;
	}
}
