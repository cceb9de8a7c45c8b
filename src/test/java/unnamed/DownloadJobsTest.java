package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * Jobs 33-39: downloads, the download manager, offline downloads, saving images and pages,
 * saved pages and the file browser, driven as the user does (menu choices, selecting the focused
 * item), with files served from 127.0.0.1 and the phone's files in a folder of the test.
 */
public class DownloadJobsTest
{
	private static HttpServer server;
	private static String base;
	private static GameCanvas canvas;
	private static File root;
	private static final byte[] BIN = new byte[200 * 1024];
	private static byte[] png;

	@BeforeClass
	public static void start() throws Exception
	{
		for ( int i = 0; i < BIN.length; i++ )
			BIN[i] = (byte) (i * 7 + (i >> 9));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				String path = ex.getRequestURI().getPath();
				if ( path.equals("/bin.dat") )
					send(ex, "application/octet-stream", BIN, ex.getRequestURI().getQuery() != null);
				else if ( path.equals("/red.png") )
					send(ex, "image/png", png, false);
				else if ( path.equals("/page.html") )
				{
					String b = "http://127.0.0.1:" + server.getAddress().getPort();
					send(ex, "text/html", ("<html><head><title>Files</title></head><body><p><a href=\"" + b
							+ "/bin.dat\">binary</a></p><p><a href=\"" + b + "/missing.bin\">missing</a></p><p><a href=\"" + b
							+ "/bin.dat?slow\">slow</a></p><p><a href=\"" + b + "/big.png\"><img src=\"" + b
							+ "/red.png\"></a></p><p>Saved text</p></body></html>").getBytes("UTF-8"), false);
				}
				else
				{
					ex.sendResponseHeaders(404, -1);
					ex.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		canvas = Emulator.startBrowser();
		root = Files.createTempDirectory("phone").toFile();
		new File(root, "c").mkdirs();
		Emulator.files(root.getAbsolutePath());
		if ( canvas.currentPage() == null )
			canvas.newBlankPage();
		Field dialog = GameCanvas.class.getDeclaredField("canvas");
		dialog.setAccessible(true);
		if ( GameCanvas.isModal() )
			canvas.onSoftKey(((CardList) dialog.get(canvas)).getBackPage());
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	/** Sends body from the asked range on; slow replies come in pieces. */
	private static void send(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException
	{
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
		ex.getResponseHeaders().add("Content-Type", type);
		if ( range != null )
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
		OutputStream out = ex.getResponseBody();
		try
		{
			for ( int i = from; i < body.length; i += 2048 )
			{
				out.write(body, i, Math.min(2048, body.length - i));
				out.flush();
				if ( slow )
					Thread.sleep(40);
			}
			out.close();
		}
		catch ( Exception e )
		{
			ex.close();
		}
	}

	private static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch ( InterruptedException e )
		{
		}
	}

	/** Opens url directly in the current window and waits until it has loaded. */
	private static ItemInfo load(String url)
	{
		CardList list = canvas.currentPage();
		canvas.loadUrl(url, 1, 0, list);
		for ( int i = 0; i < 100 && (list.getCurrentCard() == null || !url.equals(list.getCurrentCard().url)); i++ )
			sleep(50);
		sleep(300);
		return list.getCurrentCard();
	}

	/** The shown card (of the window or dialog on top). */
	private static ItemInfo card()
	{
		return canvas.currentPage().getCurrentCard();
	}

	/** Moves the focus to the n-th item of the given type, as the arrow keys do. */
	private static boolean focus(ItemInfo card, int type, int n)
	{
		return focus(card, card.rootNode, type, new int[] {n});
	}

	private static boolean focus(ItemInfo card, Node node, int type, int[] n)
	{
		for ( int i = 0; node != null && i < node.count; i++ )
		{
			if ( node.children[i] instanceof Node )
			{
				if ( focus(card, (Node) node.children[i], type, n) )
					return true;
			}
			else if ( ((byte[]) node.children[i])[0] == type && n[0]-- == 0 )
			{
				card.focusBlock = node;
				card.focusIndex = i;
				return true;
			}
		}
		return false;
	}

	/** Focuses the n-th item of the type on the shown card and selects it (the select key). */
	private static void select(int type, int n)
	{
		ItemInfo card = card();
		assertTrue("item " + type + "/" + n, focus(card, type, n));
		card.activate();
		sleep(400);
	}

	/** The file browser shown over the current window. */
	private static FileBrowser browser()
	{
		for ( int i = 0; i < 50 && !(canvas.currentPage().overlay instanceof FileBrowser); i++ )
			sleep(50);
		sleep(300);
		return (FileBrowser) canvas.currentPage().overlay;
	}

	/** In a save form: the folder field opens the chooser (at the folder chosen last), "c" is chosen. */
	private static void chooseFolderC()
	{
		select(6, 0);
		FileBrowser chooser = browser();
		if ( "/".equals(card().getTitle()) )
		{
			assertEquals("c", chooser.getSelectedName());
			chooser.dispatchAction(8, new int[1]);
			sleep(600);
		}
		assertEquals("/c/", card().getTitle());
		chooser.onKey((byte) 100);
		sleep(300);
	}

	private static DownloadItem waitFor(DownloadItem task, int state)
	{
		for ( int i = 0; i < 200 && task.state != state; i++ )
			sleep(50);
		assertEquals(state, task.state);
		return task;
	}

	private static DownloadItem last()
	{
		return (DownloadItem) DownloadListController.tasks.lastElement();
	}

	private static void dismiss()
	{
		Displayable shown = Display.getDisplay(WebClient.instance).getCurrent();
		if ( shown != canvas )
			try
			{
				Emulator.dismissAlert(canvas);
			}
			catch ( Throwable e )
			{
			}
	}

	/** The link's context choice "download" (47), then "save to phone" and the save-as form. */
	private static DownloadItem downloadLink(int link)
	{
		ItemInfo page = load(base + "/page.html");
		assertTrue(focus(page, 14, link));
		canvas.applyStatus((byte) 47);
		sleep(300);
		select(14, 1);
		assertEquals("ext:dwsave", card().url);
		int before = DownloadListController.tasks.size();
		chooseFolderC();
		select(13, 0);
		assertEquals(before + 1, DownloadListController.tasks.size());
		return last();
	}

	@Test
	public void linkTargetArrivesInTheChosenFolder() throws Exception
	{
		DownloadItem task = waitFor(downloadLink(0), 2);
		dismiss();
		assertEquals(base + "/bin.dat", task.url);
		assertEquals("/c/", task.directory);
		assertArrayEquals(BIN, Files.readAllBytes(new File(root, "c/" + task.fileName).toPath()));
		waitFor(downloadLink(1), 3);
		dismiss();
	}
}
