package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Bookmarks as a user keeps them (jobs 17, 18, 21): own pages from a web server on 127.0.0.1 are
 * bookmarked through the add form and opened from the start page's favourites tab; what is stored
 * is read back as on the next start (reloadBookmarks).
 */
public class BookmarksJobTest
{
	private static HttpServer server;
	static String base;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				// The path without its leading slash becomes the page title, which open() waits
				// for.
				String name = ex.getRequestURI().getPath().substring(1);
				byte[] body = ("<html><head><title>" + name + "</title></head><body><p>Own page " + name
						+ "</p></body></html>").getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/** The browser with no dialog left open (the first start's help, an earlier test's). */
	static GameCanvas browser() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		// Each back soft key closes one dialog, so the loop runs until none is modal.
		while ( GameCanvas.isModal() )
			Emulator.input(() -> canvas.onSoftKey(canvas.canvas.getBackPage()));
		return canvas;
	}

	/** Opens url in the current window (direct) and waits until the page's title shows. */
	static CardList open(GameCanvas canvas, String name) throws Exception
	{
		CardList window = canvas.currentPage();
		canvas.loadUrl(base + name, 1, 0, window);
		// Waits at most 5 s (100 × 50 ms) for the title.
		for ( int i = 0; i < 100 && !name.equals(window.getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		assertEquals(name, window.getCurrentCard().getTitle());
		return window;
	}

	/** Add bookmark (action 13) on the current page, then the form's Save. Returns the form's screen. */
	static BookmarkScreen addBookmark(GameCanvas canvas)
	{
		Emulator.input(() -> canvas.applyStatus((byte) 13));
		BookmarkScreen form = (BookmarkScreen) canvas.currentPage().overlay;
		// The add form shows as the card ext:bmk-add-bookmark of the current page.
		assertEquals("ext:bmk-add-bookmark", canvas.currentPage().getCurrentCard().url);
		Emulator.input(() -> form.dispatchCommand(form.top));
		return form;
	}

	static Resource stored(String url)
	{
		BookmarkScreen.reloadBookmarks();
		Resource found = null;
		// Row 0 is skipped. When url appears more than once the last match wins, and null means it
		// is not stored.
		for ( int i = 1; i < BookmarkScreen.bookmarks.size(); i++ )
			if ( url.equals(((Resource) BookmarkScreen.bookmarks.elementAt(i)).url) )
				found = (Resource) BookmarkScreen.bookmarks.elementAt(i);
		return found;
	}

	/** Job 21: with nothing stored the defaults show; the first bookmark added is kept beside them. */
	@Test
	public void freshStoreShowsTheDefaultsAndKeepsTheFirstBookmark() throws Exception
	{
		GameCanvas canvas = browser();
		// With store "B" deleted and the list emptied, reloadBookmarks falls back to the defaults.
		SettingsStore.deleteStoreByName("B");
		BookmarkScreen.bookmarks.removeAllElements();
		BookmarkScreen.reloadBookmarks();
		assertEquals(ResourceCache.getString(409), ((Resource) BookmarkScreen.bookmarks.elementAt(1)).title);
		assertEquals(ResourceCache.getString(412), ((Resource) BookmarkScreen.bookmarks.elementAt(2)).url);

		open(canvas, "first");
		addBookmark(canvas);
		assertNotNull(stored(base + "first"));
		// The defaults stay stored beside the new bookmark.
		assertNotNull(stored(ResourceCache.getString(411)));
	}

	/** Job 18: a second bookmark of the same name asks first; its OK replaces the old entry. */
	@Test
	public void sameNameIsReplacedAfterConfirmation() throws Exception
	{
		GameCanvas canvas = browser();
		CardList window = open(canvas, "twice");
		addBookmark(canvas);
		short oldId = stored(base + "twice").startIndex;
		int count = BookmarkScreen.bookmarks.size();

		BookmarkScreen form = addBookmark(canvas);
		// Adding the same name a second time opens a question instead of saving.
		assertTrue(GameCanvas.isModal());
		// The form waits under the question for its answer.
		assertSame(form, canvas.currentPage().overlay);
		// The active soft key is the question's OK, after which the window shows again.
		Emulator.input(() -> canvas.onSoftKey(canvas.canvas.getActivePage()));
		assertSame(window, canvas.currentPage());
		// Replacing keeps the count unchanged, but the entry gets a new startIndex.
		assertEquals(count, BookmarkScreen.bookmarks.size());
		assertTrue(stored(base + "twice").startIndex != oldId);
	}

	/** Job 17: a bookmark chosen in the favourites tab opens in the same window, which stays. */
	@Test
	public void bookmarkFromTheFavouritesTabOpensInTheWindow() throws Exception
	{
		GameCanvas canvas = browser();
		CardList window = open(canvas, "kept");
		addBookmark(canvas);
		canvas.updateView();
		// Option 2 of the focused card is the favourites tab.
		window.selectOption(window.getFocusedCard(), 2);
		ItemInfo tab = window.getCurrentCard();
		BookmarkScreen list = (BookmarkScreen) tab.childScreen;
		// Moves the focus row by row until the bookmark is selected. The assertion fails once the
		// rows run out.
		for ( tab.focusIndex = 0; list.getSelected() == null || !list.getSelected().url.equals(base + "kept"); tab.focusIndex++ )
			assertTrue(tab.focusIndex < tab.focusBlock.count);
		Emulator.input(() -> list.dispatchAction(-2035, new int[1]));
		assertSame(window, canvas.currentPage());
		for ( int i = 0; i < 100 && !"kept".equals(window.getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		assertEquals("kept", window.getCurrentCard().getTitle());
	}

	/** The favourites tab of window with the focus on the row of url. */
	static BookmarkScreen focusRow(GameCanvas canvas, CardList window, String url)
	{
		canvas.updateView();
		window.selectOption(window.getFocusedCard(), 2);
		ItemInfo tab = window.getCurrentCard();
		BookmarkScreen list = (BookmarkScreen) tab.childScreen;
		for ( tab.focusIndex = 0; list.getSelected() == null || !url.equals(list.getSelected().url); tab.focusIndex++ )
			assertTrue(url, tab.focusIndex < tab.focusBlock.count);
		return list;
	}

	/** Job 19: the list's menu moves a bookmark up and deletes it, the delete after its question. */
	@Test
	public void managedBookmarkMovesUpAndIsDeletedOnConfirmation() throws Exception
	{
		GameCanvas canvas = browser();
		CardList window = open(canvas, "managed");
		addBookmark(canvas);
		// This is its place before the move; moving up must make it one less.
		int at = BookmarkScreen.bookmarks.indexOf(stored(base + "managed"));

		focusRow(canvas, window, base + "managed");
		// Menu event 13 moves the focused bookmark up one place.
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 13, null));
		assertEquals(at - 1, BookmarkScreen.bookmarks.indexOf(stored(base + "managed")));

		focusRow(canvas, window, base + "managed");
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 12, null));
		assertTrue(GameCanvas.isModal());
		// Until the question is answered, the bookmark is still stored.
		assertNotNull(stored(base + "managed"));
		Emulator.input(() -> canvas.onSoftKey(canvas.canvas.getActivePage()));
		assertNull(stored(base + "managed"));
	}

	/** Types text into the form's field at row (the form's value, as the editor leaves it). */
	static void type(ItemInfo form, int row, String text)
	{
		// The field id is read at offset 24 of the row's bytes, and the value is set there
		// directly instead of through the editor.
		form.navigator.setValue(Node.readInt((byte[]) form.navigator.formAt(0).elementAt(row), 24), text.toCharArray());
	}

	/** Job 19, folders: a new folder, a bookmark renamed and moved into it, the folder opened and left by "..". */
	@Test
	public void bookmarkIsRenamedAndMovedIntoANewFolder() throws Exception
	{
		GameCanvas canvas = browser();
		CardList window = open(canvas, "filed");
		addBookmark(canvas);
		BookmarkScreen list = focusRow(canvas, window, base + "filed");
		// Menu event 22 opens the new-folder form, and its name goes in row 1.
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 22, null));
		type(window.getCurrentCard(), 1, "Folder");
		Emulator.input(() -> list.dispatchCommand(list.top));
		focusRow(canvas, window, base + "filed");
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 11, null));
		type(window.getCurrentCard(), 1, "Filed page");
		Emulator.input(() -> list.dispatchCommand(list.top));
		assertEquals("Filed page", stored(base + "filed").title);

		moveIntoFolder(canvas, window, base + "filed");
		Resource filed = stored(base + "filed");
		// The new folder is the last stored entry.
		Resource folder = (Resource) BookmarkScreen.bookmarks.elementAt(BookmarkScreen.bookmarks.size() - 1);
		assertEquals("Folder", folder.title);
		// A filed bookmark's endIndex holds its folder's startIndex.
		assertEquals(folder.startIndex, filed.endIndex);

		// The list now shows the folder: ".." first, then the bookmark; ".." goes back to the root.
		BookmarkScreen folderList = focusRow(canvas, window, base + "filed");
		ItemInfo inside = window.getCurrentCard();
		// Inside the folder the bookmark is row 1, with ".." at row 0.
		assertEquals(1, inside.focusIndex);
		inside.focusIndex = 0;
		// The ".." row's type carries flag 2.
		assertTrue(Geometry.hasFlag(folderList.getSelected().type, 2));
		Emulator.input(() -> folderList.dispatchAction(-2035, new int[1]));
		// The folder's own row has an empty url, so "" finds it at the root.
		focusRow(canvas, window, "");
		assertEquals("Folder", folderList.getSelected().title);

		// A bookmark of the same name moved into the folder takes the old one's place there, after
		// the question, also in what is stored.
		open(canvas, "again");
		addBookmark(canvas);
		focusRow(canvas, window, base + "again");
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 11, null));
		type(window.getCurrentCard(), 1, "Filed page");
		Emulator.input(() -> list.dispatchCommand(list.top));
		moveIntoFolder(canvas, window, base + "again");
		// The same title inside the folder asks first.
		assertTrue(GameCanvas.isModal());
		Emulator.input(() -> canvas.onSoftKey(canvas.canvas.getActivePage()));
		// After OK the old bookmark is gone, and the new one is filed in the same folder.
		assertNull(stored(base + "filed"));
		assertEquals(folder.startIndex, stored(base + "again").endIndex);
	}

	/** Move (15) on the row of url: the second folder of the choice list (after the root), then OK. */
	static void moveIntoFolder(GameCanvas canvas, CardList window, String url)
	{
		BookmarkScreen list = focusRow(canvas, window, url);
		Emulator.input(() -> canvas.dispatchEvent((byte) -120, (byte) 15, null));
		ItemInfo choice = window.getCurrentCard();
		window.relayout();
		int folders = 0;
		// Rows whose first byte is 5 are folders. The post-increment compares the old count, so
		// the second folder (count 1, after the root) is chosen.
		for ( int i = 0; i < choice.focusBlock.count; i++ )
			if ( ItemInfo.bytesAt(choice.focusBlock, i)[0] == 5 && folders++ == 1 )
				choice.focusIndex = i;
		// Picks the chosen folder, then the form's Save confirms the move.
		choice.navigator.activate();
		Emulator.input(() -> list.dispatchCommand(list.top));
	}
}
