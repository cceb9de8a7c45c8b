package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick access (jobs 22, 23): an own page stored in a slot through the -35 chooser shows as a cell
 * of the start page's navigation tab; the cell opens it, and the cell's menu codes edit the slot.
 */
public class QuickAccessJobTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		BookmarksJobTest.startServer();
	}

	@AfterClass
	public static void stopServer()
	{
		BookmarksJobTest.stopServer();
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

		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 83));
		assertEquals("slot", store.getTitle(0));
		assertEquals(0, store.getEntryType(0));
		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 84));
		assertEquals(1, store.getEntryType(0));
		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 86));
		assertEquals(2, store.getEntryType(0));

		// Add (85) to the empty slot: its form's pick list fills the fields, the left key stores.
		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 85));
		CardList form = canvas.currentPage();
		ItemInfo fields = form.getCurrentCard();
		assertTrue(findBlock(fields, fields.rootNode, 53));
		form.clickBlock(fields.currentBytes(), fields);
		Emulator.input(() -> form.dispatchCommand(canvas.cmdMenu));
		assertSame(window, canvas.currentPage());
		assertEquals(1, store.getEntryType(0));
		String title = store.getTitle(0);
		assertNotNull(title);
		// Edit (87) shows the slot's fields; storing them keeps the slot.
		focusCell(canvas, window, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 87));
		Emulator.input(() -> canvas.currentPage().dispatchCommand(canvas.storeOtherCommand));
		assertSame(window, canvas.currentPage());
		assertEquals(title, store.getTitle(0));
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
