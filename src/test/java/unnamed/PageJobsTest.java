package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Display;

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
 * Jobs 15 (page info), 58 (low memory) and 32 (a photo for a form) on pages served from 127.0.0.1,
 * on a phone whose platform says it has a camera (a Sony Ericsson with supports.video.capture).
 */
public class PageJobsTest
{
	private static HttpServer server;
	private static String base;
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				String path = ex.getRequestURI().getPath();
				byte[] body = ("<html><head><title>Title " + path + "</title></head><body><p>one</p><p>two</p>"
						+ "<form action=\"/up\"><input type=\"file\" name=\"p\" extend=\"cameramodel\"></form></body></html>")
						.getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("com.sonyericsson.IMEI", "0");
		System.setProperty("supports.video.capture", "true");
		canvas = Emulator.startBrowser();
		SidebarStore.localFoxyDomains = new String[] { ".127.0.0.1" };
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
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
		Thread.sleep(300);
	}

	/** Shows the canvas, closes a dialog left over the page, then opens path and waits for it. */
	private static ItemInfo open(String path) throws InterruptedException
	{
		Display.getDisplay(WebClient.instance).setCurrent(canvas);
		if ( GameCanvas.isModal() )
			canvas.onSoftKey(canvas.canvas.getBackPage());
		canvas.loadUrl(base + path, 1, 0, canvas.currentPage());
		Thread.sleep(300);
		for ( int i = 0; i < 100 && canvas.currentPage().isBusy(); i++ )
			Thread.sleep(100);
		ItemInfo page = canvas.currentPage().getCurrentCard();
		assertEquals(base + path, page.url);
		return page;
	}

	/** Job 15: the '3' key (hot-key -2021, code 33) shows a dialog with the page's title, address and element count. */
	@Test
	public void pageInfoShowsTitleUrlAndElements() throws Exception
	{
		ItemInfo page = open("/info");
		int elements = page.getElementCount();
		assertTrue(elements > 3);
		key('3');
		assertTrue(GameCanvas.isModal());
		ItemInfo info = canvas.canvas.getCurrentCard();
		assertEquals("ext:pg_attribute", info.url);
		assertTrue(info.buffer.firstMatch(0, "Title /info") != -1);
		assertTrue(info.buffer.firstMatch(0, base + "/info") != -1);
		int row = info.buffer.firstMatch(0, ResourceCache.getString(85));
		assertEquals(String.valueOf(elements), info.buffer.getString((short) (row + 1)));
	}

	/**
	 * Job 58: a page load with memory to spare keeps the caches; a request for more memory than is
	 * free frees them in stages (here the cached resources of pool 2) and still reports it short.
	 */
	@Test
	public void lowMemoryFreesCachesInStages() throws Exception
	{
		Object icon = new Object();
		ImageCache.put("ext:li:test", icon);
		open("/memory");
		assertEquals(icon, ImageCache.get("ext:li:test"));
		assertFalse(canvas.isFeatureEnabled(Integer.MAX_VALUE));
		assertNull(ImageCache.get("ext:li:test"));
	}

	/** Job 32: selecting a form's camera input opens the capture screen. */
	@Test
	public void cameraInputOpensTheCaptureScreen() throws Exception
	{
		open("/camera");
		for ( int i = 0; i < 5 && (ItemInfo.bytesAt(page().focusBlock, page().focusIndex) == null
				|| ItemInfo.bytesAt(page().focusBlock, page().focusIndex)[0] != 6); i++ )
			key(-2);
		key(-5);
		Object screen = Display.getDisplay(WebClient.instance).getCurrent();
		assertNotNull(screen);
		assertEquals(PhotoCaptureCanvas.class, screen.getClass());
	}

	private static ItemInfo page()
	{
		return canvas.currentPage().getCurrentCard();
	}
}
