package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * The MIDlet starts headless as its users start it; after start-up the splash has handed off and
 * the display shows the main canvas with a current page, the start page with its tabs
 * (navigation, downloads, favourites).
 */
public class StartupTest
{
	@Test
	public void startUpShowsTheMainCanvasWithAPage() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();

		Displayable shown = Display.getDisplay(WebClient.instance).getCurrent();
		// A test class that started the browser before may have left an alert of its own over it.
		assertTrue(String.valueOf(shown), shown instanceof GameCanvas || shown instanceof Alert);
		assertNull("the splash screen has handed off", WebClient.instance.mainScreen);
		CardList page = canvas.currentPage();
		assertNotNull(page);
		assertNotNull(page.getCurrentCard());
		// Three launch panel entries, one per tab of the start page; the first is the navigation
		// panel.
		assertEquals(3, canvas.entryList.size());
		assertEquals("ext:lp:lp_navi", ((Object[]) canvas.entryList.elementAt(0))[0]);
		// The start page (another test class may have opened pages since) holds the launch panel's
		// entries as its tabs.
		ItemInfo start = null;
		for ( int i = 0; i < canvas.items.size(); i++ )
		{
			CardList window = (CardList) canvas.items.elementAt(i);
			for ( int j = 0; j < window.cards.size(); j++ )
				if ( "ext:startpage".equals(((ItemInfo) window.cards.elementAt(j)).url) )
					start = (ItemInfo) window.cards.elementAt(j);
		}
		assertNotNull(start);
		// Identity, not equality: the start page holds the launch panel's own list as its tabs.
		assertTrue(start.options == canvas.entryList);
		assertTrue(start.hasOptions());
	}

	/**
	 * The Options soft key shows the page's menu (the options menu, type 0) and the grid's Menu
	 * cell (-104) the popup of further commands: both open with items, and choosing New window
	 * (23) opens a window.
	 */
	@Test
	public void optionsMenuOpensWithItemsThatRunTheirAction() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		CardList page = canvas.currentPage();
		Emulator.input(() -> canvas.applyStatus((byte) -104));
		assertTrue(page.popupMenu.active);
		assertTrue(page.popupMenu.items.size() > 0);
		// Closed first so the popup is no longer the current menu when the options menu is checked
		// below.
		page.closeMenus();

		page.showHomeMenu();
		MenuList menu = page.getCurrentMenu();
		assertSame(canvas.commandMenu, menu);
		assertTrue(menu.active);
		// Counted before the action, since other tests may already have opened windows.
		int windows = canvas.items.size();
		for ( int i = 0; i < menu.items.size(); i++ )
			if ( MenuList.getItemId(menu.getItem(i)) == 23 )
				menu.setSelectedIndex(i);
		// Proves the loop found New window; without it the key would run whatever item was already
		// selected.
		assertEquals(23, MenuList.getItemId(menu.getSelectedItem()));
		// -6 is the left soft key as the emulator sends it.
		Emulator.input(() -> page.handleMenuKey(menu, -6));
		assertEquals(windows + 1, canvas.items.size());
	}
}
