package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServerStandIn;

/** Job 20: a bookmark-sync upload (u:bsu) followed by a download (u:bsd) brings the uploaded list back. */
public class BookmarkSyncTest
{
	private static ServerStandIn standIn;

	@BeforeClass
	public static void start() throws Exception
	{
		standIn = Emulator.proxyStandIn(new LinkedHashMap<String, String>(), 86400);
		Emulator.startBrowser();
	}

	@AfterClass
	public static void stop()
	{
		Emulator.stopStandIn(standIn);
	}

	@Test
	public void uploadedBookmarksComeBackByDownload() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		// the start-up update request finishes and shows the start page first
		for ( int i = 0; i < 100 && (canvas.currentPage() == null || canvas.currentPage().overlayTask != null); i++ )
			Thread.sleep(100);
		// A start index, URL and combined type flags that can be told apart after the round trip.
		Resource held = new Resource();
		held.startIndex = 7;
		held.title = "Round trip";
		held.url = "http://example.com/round";
		held.type = 4 | 16;
		Vector list = new Vector();
		list.addElement(new Resource());
		list.addElement(held);
		BookmarkScreen.writeBookmarks(list, 7);
		canvas.navigateTo("u:bsu");
		for ( int i = 0; i < 100 && !standIn.seen().contains("uploadfavo_fn"); i++ )
			Thread.sleep(100);
		assertTrue(standIn.seen().contains("uploadfavo_fn"));
		// The upload task must end before the local list is cut down.
		while ( canvas.currentPage().task != null )
			Thread.sleep(100);

		// Only the placeholder is left, so a second entry can only come from the download.
		BookmarkScreen.writeBookmarks(new Vector(list.subList(0, 1)), 7);
		BookmarkScreen.reloadBookmarks();
		canvas.navigateTo("u:bsd");
		for ( int i = 0; i < 100 && BookmarkScreen.bookmarks.size() < 2; i++ )
			Thread.sleep(100);
		// Reads back what the download stored, not only the list held in memory.
		BookmarkScreen.reloadBookmarks();
		assertEquals(2, BookmarkScreen.bookmarks.size());
		Resource back = (Resource) BookmarkScreen.bookmarks.elementAt(1);
		assertEquals(7, back.startIndex);
		assertEquals("http://example.com/round", back.url);
		assertEquals(4 | 16, back.type);
	}
}
