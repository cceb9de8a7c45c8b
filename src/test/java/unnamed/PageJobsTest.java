package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
	/**
	 * Written on the server's thread and polled by the test thread.
	 */
	private static volatile String uploaded;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				String path = ex.getRequestURI().getPath();
				java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
				// The whole body is read before the reply. ISO-8859-1 maps each byte to one char,
				// so the raw bytes survive in the string for the indexOf below.
				for ( int c; (c = ex.getRequestBody().read()) != -1; )
					sent.write(c);
				if ( path.equals("/up") )
					uploaded = sent.toString("ISO-8859-1");
				byte[] body = ("<html><head><title>Title " + path + "</title></head><body><p>one</p><p>two</p>"
						+ "<form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"p\""
						+ (path.equals("/file") ? "" : " extend=\"cameramodel\"") + "><input type=\"submit\"></form></body></html>").getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before startBrowser so the platform sees a camera when it starts.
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
		// The canvas is made current first so keys reach it and not a screen an earlier test left
		// shown.
		Emulator.input(() -> Display.getDisplay(WebClient.instance).setCurrent(canvas));
		Emulator.closeDialog(canvas);
		Emulator.input(() -> canvas.loadUrl(base + path, 1, 0, canvas.currentPage()));
		// The busy state is polled only after this pause; polled at once it could still read the
		// idle state from before the load. The poll waits up to 100 x 100 ms = 10 s.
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
		// More than three elements, so the count the dialog shows is a value taken from the page.
		assertTrue(elements > 3);
		key('3');
		assertTrue(GameCanvas.isModal());
		ItemInfo info = canvas.canvas.getCurrentCard();
		assertEquals("ext:pg_attribute", info.url);
		assertTrue(info.buffer.firstMatch(0, "Title /info") != -1);
		assertTrue(info.buffer.firstMatch(0, base + "/info") != -1);
		int row = info.buffer.firstMatch(0, ResourceCache.getString(85));
		// The count sits in the row right after the label row.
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
		// A load with memory to spare leaves the cached entry in place.
		assertEquals(icon, ImageCache.get("ext:li:test"));
		// No request for Integer.MAX_VALUE can be met, so it is reported short after the caches
		// are freed.
		assertFalse(canvas.isFeatureEnabled(Integer.MAX_VALUE));
		assertNull(ImageCache.get("ext:li:test"));
	}

	/**
	 * Job 32: selecting a form's camera input opens the capture screen, whose Exit returns to the
	 * page. Past the capture (MicroEmulator has no camera: a snapshot and state 23, as takeSnapshot
	 * leaves them) the result's Save returns to the page with the field set, and the submit sends
	 * the photo.
	 */
	@Test
	public void cameraInputOpensTheCaptureScreen() throws Exception
	{
		open("/camera");
		focus(6);
		key(-5);
		Displayable capture = shown(PhotoCaptureCanvas.class);
		assertEquals(PhotoCaptureCanvas.class, capture.getClass());
		command(capture, ResourceCache.getString(322));
		assertSame(canvas, shown(GameCanvas.class));

		key(-5);
		capture = shown(PhotoCaptureCanvas.class);
		// These two fields are set to what a capture would leave, since the emulator takes no
		// picture. snapshot is static, so it is set with a null target.
		Field snapshot = PhotoCaptureCanvas.class.getDeclaredField("snapshot");
		Field state = PhotoCaptureCanvas.class.getDeclaredField("state");
		snapshot.setAccessible(true);
		state.setAccessible(true);
		snapshot.set(null, "photo-bytes".getBytes("ISO-8859-1"));
		state.setByte(capture, (byte) 23);
		// State 23 brings up the result Form, and its Save returns to the page.
		command(shown(Form.class), ResourceCache.getString(326));
		assertSame(canvas, shown(GameCanvas.class));
		assertEquals("photo://UC_Photo_0.png", page().navigator.fieldValue(ItemInfo.bytesAt(page().focusBlock, page().focusIndex)));
		// Cleared so the poll below waits for this submit's upload and not an earlier one.
		uploaded = null;
		focus(13);
		key(-5);
		for ( int i = 0; i < 100 && uploaded == null; i++ )
			Thread.sleep(100);
		// The multipart body must carry the file part with its name, type and the raw snapshot
		// bytes.
		assertTrue(uploaded, uploaded.indexOf("filename=\"UC_Photo_0.png\"\r\nContent-Type: image/png\r\n\r\nphoto-bytes\r\n") > 0);
	}

	/**
	 * Jobs 31 and 32 on a phone with a camera: a plain file input offers a choice; its first row
	 * (136) opens the file picker, its second (137) the capture screen.
	 */
	@Test
	public void fileInputChoiceOpensPickerOrCamera() throws Exception
	{
		open("/file");
		focus(6);
		key(-5);
		// The second select takes the choice's first row, the file picker.
		key(-5);
		assertTrue(canvas.currentPage().overlay instanceof FileBrowser);
		open("/file");
		focus(6);
		key(-5);
		// Down to the second row (in touch mode the first key press leaves the focus where it is).
		for ( int i = 0; i < 3 && page().focusIndex != 1; i++ )
			key(-2);
		key(-5);
		command(shown(PhotoCaptureCanvas.class), ResourceCache.getString(322));
		assertSame(canvas, shown(GameCanvas.class));
	}

	/** Moves the focus down (at most 5 times) to the form element of that type. */
	private static void focus(int type) throws InterruptedException
	{
		// Stops when the focused block's first byte equals type. After 5 Downs it gives up, and
		// the caller's next step fails instead.
		for ( int i = 0; i < 5 && (ItemInfo.bytesAt(page().focusBlock, page().focusIndex) == null
				|| ItemInfo.bytesAt(page().focusBlock, page().focusIndex)[0] != type); i++ )
			key(-2);
	}

	/** Waits until the display shows a screen of that kind (setCurrent takes effect later). */
	private static Displayable shown(Class kind) throws InterruptedException
	{
		Display display = Display.getDisplay(WebClient.instance);
		// Up to 50 x 100 ms = 5 s. The current screen is returned even when it is of another kind,
		// so the caller's assertion shows what was there.
		for ( int i = 0; i < 50 && !kind.isInstance(display.getCurrent()); i++ )
			Thread.sleep(100);
		return display.getCurrent();
	}

	/** Gives the screen's command of that label to its listener, as the emulator does. */
	private static void command(Displayable screen, String label) throws Exception
	{
		// The command list is read through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for ( int i = 0; i < all.size(); i++ )
		{
			Command command = (Command) all.elementAt(i);
			if ( command.getLabel().equals(label) )
			{
				Emulator.input(() -> display().commandAction(command, screen));
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	private static ItemInfo page()
	{
		return canvas.currentPage().getCurrentCard();
	}
}
