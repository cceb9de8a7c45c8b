package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The browser's first start (job 1), and pages served from 127.0.0.1 on a port (job 7): a relative
 * link followed from a loaded page, an anchor on the same page and one on another page.
 */
public class PageLinksTest
{
	private static HttpServer server;
	private static String base;
	private static final Vector paths = new Vector();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				String path = ex.getRequestURI().getPath();
				// Each request path is recorded in order, so the test can count fetches and see
				// the last one.
				paths.addElement(path);
				StringBuffer html = new StringBuffer("<html><body><p><a href=\"#end\">End</a> <a href=\"b.html#end\">B</a></p>");
				// Forty fillers put the anchor below the first screen, so scrollY > 0 shows the
				// page scrolled.
				for ( int i = 0; i < 40; i++ )
					html.append("<p>Filler</p>");
				byte[] body = html.append("<p><a name=\"end\">The end</a></p></body></html>").toString().getBytes("UTF-8");
				Emulator.reply(ex, "text/html", body);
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

	/**
	 * The first start reads the resource pack before it makes the Platform (WebClient.startApp), and
	 * reading the pack saves the settings (ResourceCache.parseResources): that save works then too.
	 */
	@Test
	public void firstStartSavesTheSettingsBeforeThePlatformIsMade() throws Exception
	{
		Emulator.startBrowser();
		Field instance = Platform.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object platform = instance.get(null);
		// Platform.instance is cleared to match a first start, where no Platform exists yet.
		instance.set(null, null);
		try
		{
			assertTrue(ResourceCache.loadResources());
			// Cleared again so the save also runs without a Platform.
			instance.set(null, null);
			assertTrue(SettingsStore.save());
		}
		finally
		{
			// Restored in finally so later tests keep the same Platform.
			instance.set(null, platform);
		}
	}

	/** Waits until the request worker of list has ended; returns the page it shows then. */
	private static ItemInfo await(CardList list) throws InterruptedException
	{
		CancelToken token = list.task;
		// The token is read once. This returns at once when it is null, and otherwise waits up to
		// 200 x 50 ms = 10 s for stage 3 with the worker stopped.
		for ( int i = 0; i < 200 && token != null && (token.stage != 3 || token.isRunning()); i++ )
			Thread.sleep(50);
		return list.getCurrentCard();
	}

	/** Focuses the link of page whose address ends with suffix and follows it as the select key does. */
	private static void follow(ItemInfo page, String suffix) throws Exception
	{
		Node[] nodes = { page.rootNode };
		int[] indexes = { -1 };
		byte[] link;
		// Each call continues from nodes/indexes. The loop ends at the first link whose address
		// ends with suffix, or with null when none is left.
		while ( (link = page.navigator.findTargetAt(page.rootNode, 1L << 14, null, nodes, indexes, 1)) != null )
			if ( Node.stringAttribute(link, ItemInfo.linkSchema, 0).endsWith(suffix) )
				break;
		assertNotNull(suffix, link);
		page.focusBlock = nodes[0];
		page.focusIndex = indexes[0];
		page.activate();
	}

	@Test
	public void relativeLinkKeepsThePortAndAnAnchorScrollsItsPage() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		Emulator.closeDialog(canvas);
		if ( canvas.currentPage() == null )
			canvas.newBlankPage();
		// What the server stand-in's localfoxy_list gives (start.sh): 127.0.0.1 is fetched directly.
		SidebarStore.localFoxyDomains = new String[] { "127.0.0.1" };
		CardList list = canvas.currentPage();
		canvas.loadUrl(base + "/a.html", 1, 0, list);
		ItemInfo page = await(list);
		assertEquals(base + "/a.html", page.url);

		follow(page, "#end");
		assertSame("the anchor stays on the page", page, list.getCurrentCard());
		assertTrue("scrolled down to the anchor", page.scrollY > 0);
		// A same-page anchor causes no request, so the count stays at the one load.
		assertEquals(1, paths.size());

		page.scrollTo(0, 0);
		follow(page, "b.html#end");
		ItemInfo other = await(list);
		// The relative link reached this server, so the port was kept.
		assertEquals("/b.html", paths.lastElement());
		assertNotSame(page, other);
		assertTrue("the other page opens at its anchor", other.scrollY > 0);
	}
}
