package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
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
							+ "/red.png\"></a></p><p>Saved text <img src=\"" + b + "/none.png\"></p></body></html>").getBytes("UTF-8"), false);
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
		Emulator.closeDialog(canvas);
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

	/**
	 * Opens url in the current window as the address bar does (mode 0); this machine is on the
	 * server's list of sites fetched directly (localfoxy_list), as start.sh gives it.
	 */
	private static ItemInfo load(String url)
	{
		CardList list = canvas.currentPage();
		SidebarStore.localFoxyDomains = new String[] {".127.0.0.1"};
		canvas.loadUrl(url, 0, 0, list);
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
	static boolean focus(ItemInfo card, int type, int n)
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
		press();
	}

	/** The select key, as the window hands it on (to a screen shown over it, or to the card). */
	private static void press()
	{
		Emulator.input(() -> canvas.currentPage().handleAction(8, 0, new int[1]));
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

	/** A tap (pointer down and up) on the n-th item of the type on the shown card. */
	private static void tap(int type, int n)
	{
		sleep(300);
		CardList list = canvas.currentPage();
		ItemInfo card = card();
		assertTrue("item " + type + "/" + n, focus(card, type, n));
		Node node = card.focusBlock;
		int i = card.focusIndex;
		int x = Node.offsetX(node) + node.xs[i] + 5 - card.scrollX;
		int y = Node.offsetY(node) + node.ys[i] + 9 - card.scrollY + list.contentTop + list.topInset;
		card.focusBlock = null;
		card.focusIndex = -1;
		canvas.sendPressEvent(x, y);
		canvas.sendReleaseEvent(x, y);
		sleep(400);
	}

	/** In a save form: a tap on the folder field opens the chooser (at the folder chosen last), "c" is chosen. */
	private static void chooseFolderC()
	{
		tap(6, 0);
		FileBrowser chooser = browser();
		if ( "/".equals(card().getTitle()) )
		{
			assertEquals("c", chooser.getSelectedName());
			press();
			sleep(300);
		}
		assertEquals("/c/", card().getTitle());
		// its left soft key ("Options", with "choose this folder") is shown in the folder
		assertSame(chooser.top, canvas.getSoftKey(1));
		Emulator.input(() -> chooser.onKey((byte) 100));
		sleep(300);
	}

	/** Waits for the task's state and for its worker to end (onTaskFinished drops it), as a pause ends before a resume. */
	private static DownloadItem waitFor(DownloadItem task, int state)
	{
		for ( int i = 0; i < 200 && (task.state != state || task.extra instanceof CancelToken); i++ )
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
		Emulator.input(() -> canvas.applyStatus((byte) 47));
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
		// the form's folder before one is chosen, "Phone memory" ("/"): the file is where the file browser lists it
		DownloadListController.pathSeparator = "/";
		List<String> listed = Arrays.asList(FileBase.open("/c/", 1).listFiles());
		assertTrue(focus(load(base + "/page.html"), 14, 0));
		Emulator.input(() -> canvas.applyStatus((byte) 47));
		sleep(300);
		select(14, 1);
		select(13, 0);
		task = waitFor(last(), 2);
		dismiss();
		assertFalse(listed.contains(task.fileName));
		assertTrue(Arrays.asList(FileBase.open("/c/", 1).listFiles()).contains(task.fileName));
	}

	/** The manager's menu choice code (menu -122), as the menu sends it. */
	private static void manager(int code)
	{
		Emulator.input(() -> canvas.dispatchEvent((byte) -122, (byte) code, null));
		sleep(300);
	}

	/** The left soft key of the dialog shown (its confirm). */
	private static void confirm() throws Exception
	{
		Field dialog = GameCanvas.class.getDeclaredField("canvas");
		dialog.setAccessible(true);
		assertTrue(GameCanvas.isModal());
		CardList shown = (CardList) dialog.get(canvas);
		Emulator.input(() -> canvas.onSoftKey(shown.getActivePage()));
	}

	/** The manager's delete list (with its "also delete the file" box) answered with its command. */
	private static void answerDeleteList(String command, boolean withFile) throws Exception
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Display.getDisplay(WebClient.instance).getCurrent();
		list.setSelectedFlags(new boolean[] {withFile});
		answer(command, list);
	}

	/** The manager's own command of the system screen shown, as the emulator sends it. */
	private static void answer(String command, Displayable shown) throws Exception
	{
		Field f = DownloadListController.class.getDeclaredField(command);
		f.setAccessible(true);
		javax.microedition.lcdui.Command action = (javax.microedition.lcdui.Command) f.get(DownloadListController.instance);
		Emulator.input(() -> org.microemu.MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess()
				.commandAction(action, shown));
		sleep(500);
	}

	/** Opens the download manager and focuses the row of task. */
	private static void focusTask(DownloadItem task)
	{
		canvas.navigateTo("ext:lp:lp_dw_manager");
		sleep(500);
		// a heading (row 56) opens its list of tasks
		for ( int h = -1; h < 0 || focus(card(), 56, h); h++ )
		{
			if ( h >= 0 )
				press();
			for ( int n = 0; focus(card(), 55, n); n++ )
			{
				DownloadItem shown = DownloadListController.instance.getSelectedTask();
				// an offline list is made anew with each reply of the server
				if ( shown == task || shown != null && task.category == 1 && shown.category == 1 && shown.url.equals(task.url) )
					return;
			}
		}
		fail("no row for the task");
	}

	@Test
	public void managerActsOnItsTasks() throws Exception
	{
		DownloadItem task = downloadLink(2);
		for ( int i = 0; i < 100 && task.downloaded == 0; i++ )
			sleep(20);
		dismiss();
		File file = new File(root, "c/" + task.fileName);
		// pause (10): the server did not say it can resume, so it asks first
		focusTask(task);
		manager(10);
		confirm();
		waitFor(task, 1);
		assertTrue(task.downloaded < BIN.length);
		// resume (11) fetches the rest
		manager(11);
		waitFor(task, 2);
		dismiss();
		assertArrayEquals(BIN, Files.readAllBytes(file.toPath()));
		// the server answered the range, so "Can resume" (flag 1) is now set
		assertTrue(Geometry.hasFlag(task.flags, 1));
		// restart (32) fetches it again from the start; pause all (18) and resume all (17)
		focusTask(task);
		manager(32);
		for ( int i = 0; i < 100 && task.state != 0; i++ )
			sleep(20);
		manager(18);
		waitFor(task, 1);
		manager(17);
		waitFor(task, 2);
		dismiss();
		assertArrayEquals(BIN, Files.readAllBytes(file.toPath()));
		// fetch again (33) asks the server ("t:ppff|" the address), at the address the update's reply gives
		standin.ServerStandIn standIn = Emulator.proxyStandIn(new java.util.HashMap(), 3600);
		GameCanvas.serverAddress = "127.0.0.1:" + standIn.port() + "/";
		try
		{
			focusTask(task);
			manager(33);
			for ( int i = 0; i < 100 && !"/bin.dat".equals(card().getTitle()); i++ )
				sleep(50);
			assertTrue(standIn.seen().contains("page t:ppff|" + task.url));
			assertEquals("/bin.dat", card().getTitle());
		}
		finally
		{
			GameCanvas.serverAddress = "";
			Emulator.stopStandIn(standIn);
		}
		// the list survives a restart (saved to "E", loaded by the manager as at start-up)
		Vector before = DownloadListController.tasks;
		DownloadListController.saveTasks(before, true);
		DownloadListController.tasks = new Vector();
		new DownloadListController(canvas, (byte) 0);
		assertEquals(before.size(), DownloadListController.tasks.size());
		DownloadItem loaded = (DownloadItem) DownloadListController.tasks.lastElement();
		assertEquals(task.url, loaded.url);
		assertEquals(task.fileName, loaded.fileName);
		assertEquals(2, loaded.state);
		// delete (13) keeps the file unless asked
		focusTask(loaded);
		manager(13);
		answerDeleteList("startCommand", false);
		assertFalse(DownloadListController.tasks.contains(loaded));
		assertTrue(file.exists());
		// delete (13) with the file
		DownloadItem other = waitFor(downloadLink(0), 2);
		dismiss();
		focusTask(other);
		manager(13);
		answerDeleteList("startCommand", true);
		assertFalse(new File(root, "c/" + other.fileName).exists());
	}

	@Test
	public void imageIsSavedUnderItsOwnName() throws Exception
	{
		ItemInfo page = load(base + "/page.html");
		assertTrue(focus(page, 14, 3));
		// the form offers the phone's root (shown by its label) until a folder is chosen
		DownloadListController.pathSeparator = "/";
		Emulator.input(() -> canvas.applyStatus((byte) 61));
		assertEquals("ext:ds", card().url);
		select(13, 0);
		dismiss();
		// "Phone memory" is kept in the first root
		assertArrayEquals(png, Files.readAllBytes(new File(root, "c/red.png").toPath()));
		// saved again, the name is taken: the save fails, and the form stays open and keeps its folder
		select(13, 0);
		dismiss();
		String[][] fields = card().navigator.collectAllValues();
		assertEquals(ResourceCache.getString(564), PageNavigator.mapValue(fields[0], fields[1], "dwurl"));
		// the form stays open; its Back soft key (right, -7) closes it
		Emulator.input(() -> canvas.currentPage().handleAction(-7, 0, new int[1]));
		sleep(300);
		assertFalse("ext:ds".equals(card().url));
	}

	/** Save page (64) into folder c: the page's title names the file. */
	private static File savePage()
	{
		load(base + "/page.html");
		Emulator.input(() -> canvas.applyStatus((byte) 64));
		assertEquals("ext:pagesave", card().url);
		chooseFolderC();
		select(13, 0);
		dismiss();
		return new File(root, "c/Files.uhtml");
	}

	@Test
	public void pageIsSavedToAFile() throws Exception
	{
		File saved = savePage();
		assertTrue(saved.length() > 0);
		DownloadItem task = (DownloadItem) DownloadListController.tasks.firstElement();
		assertEquals(2, task.category);
		assertEquals("/c/", task.directory);
		assertEquals("Files.uhtml", task.fileName);
		DownloadListController.tasks.removeElement(task);
		saved.delete();
	}

	@Test
	public void savedPageReopensFromItsFile() throws Exception
	{
		File saved = savePage();
		// the file browser (44) opens it
		Emulator.input(() -> canvas.applyStatus((byte) 44));
		FileBrowser files = browser();
		assertEquals("/c/", card().getTitle());
		for ( int n = 0; focus(card(), 57, n) && !"Files.uhtml".equals(files.getSelectedName()); n++ )
			;
		press();
		for ( int i = 0; i < 100 && !(base + "/page.html").equals(card().url); i++ )
			sleep(50);
		assertEquals(base + "/page.html", card().url);
		assertEquals("Files", card().getTitle());
		// the image that never came keeps its empty slot
		assertNull(card().groups.lastElement());
		// the manager's saved pages (mode 3): open (65), rename (3), delete (13)
		DownloadItem task = DownloadListController.tasks.firstElement() instanceof DownloadItem ? (DownloadItem) DownloadListController.tasks.firstElement() : null;
		assertEquals("Files.uhtml", task.fileName);
		focusTask(task);
		manager(65);
		for ( int i = 0; i < 100 && !(base + "/page.html").equals(card().url); i++ )
			sleep(50);
		assertEquals("Files", card().getTitle());
		focusTask(task);
		manager(3);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Display.getDisplay(WebClient.instance).getCurrent();
		box.setString("News.uhtml");
		answer("renameCommand", box);
		for ( int i = 0; i < 100 && saved.exists(); i++ )
			sleep(50);
		assertTrue(new File(root, "c/News.uhtml").exists());
		assertEquals("News.uhtml", task.fileName);
		focusTask(task);
		manager(13);
		answerDeleteList("startCommand", true);
		assertFalse(DownloadListController.tasks.contains(task));
		assertFalse(new File(root, "c/News.uhtml").exists());
	}

	/** Focuses the row of the named entry in the file browser shown. */
	private static FileBrowser row(String name)
	{
		FileBrowser files = browser();
		for ( int n = 0; focus(card(), 57, n); n++ )
			if ( name.equals(files.getSelectedName()) )
				return files;
		throw new AssertionError("no row " + name + " in " + card().getTitle());
	}

	/** The file browser's menu choice (menu -121). */
	private static void files(int code)
	{
		Emulator.input(() -> canvas.dispatchEvent((byte) -121, (byte) code, null));
		sleep(500);
	}

	@Test
	public void fileBrowserActsOnFiles() throws Exception
	{
		File c = new File(root, "c");
		File d = new File(c, "d");
		d.mkdirs();
		Files.write(new File(c, "a.png").toPath(), png);
		Files.write(new File(c, "b.gif").toPath(), png);
		Files.write(new File(c, "notes.txt").toPath(), "text".getBytes());
		Files.write(new File(c, "bad.png").toPath(), "no image".getBytes());
		Emulator.input(() -> canvas.applyStatus((byte) 44));
		if ( !"/c/".equals(browser() == null ? null : card().getTitle()) )
		{
			row("c");
			press();
		}
		// copy (23) notes.txt, paste (3) into d
		row("notes.txt");
		files(23);
		dismiss();
		// a tap on the row of d (after "..") opens it
		tap(57, 1);
		assertEquals("/c/d/", card().getTitle());
		files(3);
		for ( int i = 0; i < 50 && !new File(d, "notes.txt").exists(); i++ )
			sleep(50);
		dismiss();
		assertEquals("text", new String(Files.readAllBytes(new File(d, "notes.txt").toPath())));
		// rename (24) it: the rename form, its OK soft key
		FileBrowser files = row("notes.txt");
		files(24);
		ItemInfo form = card();
		assertEquals("ext:fls-rename", form.url);
		focus(form, 7, 0);
		form.setTextChars("copy.txt".toCharArray());
		// its left soft key's command, handed on to the browser (CardList.routeCommand)
		FileBrowser renaming = files;
		Emulator.input(() -> renaming.dispatchCommand(canvas.currentPage().getActivePage()));
		for ( int i = 0; i < 50 && !new File(d, "copy.txt").exists(); i++ )
			sleep(50);
		dismiss();
		assertEquals("text", new String(Files.readAllBytes(new File(d, "copy.txt").toPath())));
		assertFalse(new File(d, "notes.txt").exists());
		// properties (25)
		files = row("copy.txt");
		files(25);
		assertEquals("ext:fls-attribute", card().url);
		canvas.closeScreen();
		// delete (21), confirmed
		files = row("copy.txt");
		files(21);
		confirm();
		for ( int i = 0; i < 50 && new File(d, "copy.txt").exists(); i++ )
			sleep(50);
		dismiss();
		assertFalse(new File(d, "copy.txt").exists());
		// up to c, open an image; next image (109) shows the other one
		row("...");
		press();
		row("a.png");
		press();
		assertTrue(card().url == null || !card().url.startsWith("ext:fls"));
		// next image (109) steps to the next image after a.png in the folder's listing
		String[] names = FileBrowser.fileNames;
		String next = null;
		for ( int i = java.util.Arrays.asList(names).indexOf("a.png") + 1; next == null; i++ )
			if ( names[i % names.length] != null && names[i % names.length].matches(".*\\.(png|gif)") && !"bad.png".equals(names[i % names.length]) )
				next = names[i % names.length];
		Emulator.input(() -> canvas.applyStatus((byte) 109));
		assertEquals(next, card().getTitle());
		// a full round, past the end of the list and bad.png, comes back to a.png
		for ( int i = 0; i < names.length && !"a.png".equals(card().getTitle()); i++ )
			Emulator.input(() -> canvas.applyStatus((byte) 109));
		assertEquals("a.png", card().getTitle());
		// a theme file is installed
		canvas.closeScreen();
		Files.copy(DownloadJobsTest.class.getResourceAsStream("/1.uct"), new File(c, "t.uct").toPath());
		int themes = SettingsStore.getThemeCount();
		Emulator.input(() -> canvas.applyStatus((byte) 44));
		row("t.uct");
		press();
		sleep(500);
		dismiss();
		assertEquals(themes + 1, SettingsStore.getThemeCount());
	}

	private static DownloadItem offlineTask()
	{
		for ( int k = 0; k < DownloadListController.tasks.size(); k++ )
			if ( ((DownloadItem) DownloadListController.tasks.elementAt(k)).category == 1 )
				return (DownloadItem) DownloadListController.tasks.elementAt(k);
		return null;
	}

	@Test
	public void offlineAndNetDiskGoThroughTheServer() throws Exception
	{
		java.util.Map params = new java.util.HashMap();
		standin.ServerStandIn standIn = Emulator.proxyStandIn(params, 3600);
		// the offline service's address, as the server parameter uclx_server_addr sets it
		SidebarStore.lxServerAddr = "offline.vendor.example/uclx";
		try
		{
			// save to (48) on a link: the server's page offers the offline download
			ItemInfo page = load(base + "/page.html");
			assertTrue(focus(page, 14, 0));
			Emulator.input(() -> canvas.applyStatus((byte) 48));
			for ( int i = 0; i < 100 && !"Save to".equals(card().getTitle()); i++ )
				sleep(50);
			assertEquals("Save to", card().getTitle());
			select(14, 0);
			DownloadItem offline = null;
			for ( int i = 0; i < 100 && (offline = offlineTask()) == null; i++ )
				sleep(50);
			// done on the server (state 4), shown in the manager's offline list
			assertEquals(4, offline.state);
			assertEquals(base + "/bin.dat", offline.url);
			assertEquals(4, DownloadListController.currentMode);
			// "download to phone" (4) of the offline task: the save-as form
			focusTask(offline);
			manager(4);
			int before = DownloadListController.tasks.size();
			chooseFolderC();
			select(13, 0);
			DownloadItem local = waitFor(last(), 2);
			dismiss();
			assertEquals(before + 1, DownloadListController.tasks.size());
			assertArrayEquals(BIN, Files.readAllBytes(new File(root, "c/" + local.fileName).toPath()));
			// the list as a restart loads it (saved to "E", read by the manager made at start-up):
			// the finished download is still a local task, though the offline one was listed first
			Vector shown = DownloadListController.tasks;
			DownloadListController manager = DownloadListController.instance;
			DownloadListController.saveTasks(shown, true);
			DownloadListController.tasks = new Vector();
			new DownloadListController(canvas, (byte) 0);
			DownloadItem loaded = last();
			DownloadListController.tasks = shown;
			DownloadListController.instance = manager;
			assertEquals(local.fileName, loaded.fileName);
			assertEquals(0, loaded.category);
			// delete (13) of the offline task (each list reply makes new items) asks the server,
			// whose list then lacks it
			focusTask(offlineTask());
			manager(13);
			answerDeleteList("startCommand", false);
			for ( int i = 0; i < 100 && offlineTask() != null; i++ )
				sleep(50);
			assertNull(offlineTask());
			// save to (48), net disk
			page = load(base + "/page.html");
			assertTrue(focus(page, 14, 0));
			Emulator.input(() -> canvas.applyStatus((byte) 48));
			for ( int i = 0; i < 100 && !"Save to".equals(card().getTitle()); i++ )
				sleep(50);
			select(14, 1);
			for ( int i = 0; i < 100 && !"Net disk".equals(card().getTitle()); i++ )
				sleep(50);
			assertEquals("Net disk", card().getTitle());
			assertEquals("uclx", standIn.seen().get(standIn.seen().size() - 1));
		}
		finally
		{
			Emulator.stopStandIn(standIn);
		}
	}
}
