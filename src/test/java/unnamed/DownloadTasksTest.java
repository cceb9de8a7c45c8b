/*
 * Tests the download list by checking that tasks survive a round trip through the record store,
 * and that a download writes its file and can resume. The first test saves two tasks with
 * saveTasks. It then builds a DownloadListController, which reloads the static tasks list, and
 * compares every field. The second test serves a 100000-byte body from a local HttpServer that
 * honours a Range header. It queues the download through the save-as form and waits for state 2.
 * It then cuts the file to 40000 bytes and resumes, checking that only the rest arrives. Both
 * tests change the shared static DownloadListController.tasks, so each one puts the list and the
 * store back in its finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The download list: tasks saved to record store "E" and loaded back; a download run into its file. */
public class DownloadTasksTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void taskListIsSavedAndLoaded() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		// The byte given to the constructor is read back as category: 0 for this task, 2 for the
		// page task below.
		DownloadItem song = new DownloadItem((byte) 0);
		song.id = 7;
		song.url = "http://host.example/a/song.mp3";
		song.referer = "http://host.example/a/";
		song.cookie = "sid=1";
		song.remoteName = "song.mp3";
		song.fileName = "song(1).mp3";
		song.directory = "/c/";
		song.flags = 8;
		song.state = 0;
		song.downloaded = 1024;
		song.totalSize = 4096;
		song.postData = "a=1".getBytes("UTF-8");
		song.contentType = "application/x-www-form-urlencoded";
		// This task sets no postData, so the load must give null back rather than an empty array.
		DownloadItem page = new DownloadItem((byte) 2);
		page.id = 8;
		page.fileName = "news.uhtml";
		page.directory = "/c/";
		page.state = 2;
		Vector saved = new Vector();
		saved.addElement(song);
		saved.addElement(page);

		// The list is swapped for an empty one so that what is read back can only come from the
		// store; the finally block puts the earlier list back and saves it again for later tests.
		Vector before = DownloadListController.tasks;
		DownloadListController.tasks = new Vector();
		try
		{
			DownloadListController.saveTasks(saved, true);
			// the download manager page loads the list as at start-up (launch panel)
			new DownloadListController(canvas, (byte) 0);
			Vector loaded = DownloadListController.tasks;

			assertEquals(2, loaded.size());
			DownloadItem a = (DownloadItem) loaded.elementAt(0);
			assertEquals(7, a.id);
			assertEquals(song.url, a.url);
			assertEquals(song.referer, a.referer);
			assertEquals(song.cookie, a.cookie);
			assertEquals("song.mp3", a.remoteName);
			assertEquals("song(1).mp3", a.fileName);
			assertEquals("/c/", a.directory);
			assertEquals(8, a.flags);
			assertEquals("a running task comes back stopped", 1, a.state);
			assertEquals(1024, a.downloaded);
			assertEquals(4096, a.totalSize);
			assertEquals("a=1", new String(a.postData, "UTF-8"));
			assertEquals(song.contentType, a.contentType);
			assertEquals(0, a.category);
			DownloadItem b = (DownloadItem) loaded.elementAt(1);
			assertEquals(8, b.id);
			assertEquals("news.uhtml", b.fileName);
			assertEquals(2, b.state);
			assertEquals(2, b.category);
			assertNull(b.postData);
		}
		finally
		{
			DownloadListController.tasks = before;
			DownloadListController.saveTasks(before, true);
		}
	}

	@Test
	public void linkIsDownloadedIntoItsFile() throws Exception
	{
		GameCanvas canvas = Emulator.startBrowser();
		// the list repaints the shown window; while start-up has shown none, the user opens one (new window)
		if ( canvas.currentPage() == null )
			Emulator.input(() -> canvas.dispatchEvent((byte) 23, (byte) -128, null));
		File c = folder.newFolder("c");
		Emulator.files(folder.getRoot().getAbsolutePath());
		// Each byte is i * 31 cut to a byte, for example i = 9 gives 279, stored as 23, so a chunk
		// that is missing, repeated or shifted fails the array comparison.
		final byte[] body = new byte[100000];
		for ( int i = 0; i < body.length; i++ )
			body[i] = (byte) (i * 31);
		// Port 0 lets the system pick a free port, which is read back into the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a/song.mp3", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				String range = exchange.getRequestHeaders().getFirst("Range");
				// Takes the start offset from a header of the form "bytes=N-": the six characters
				// "bytes=" and the closing dash are cut off, so "bytes=40000-" gives 40000.
				int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
				if ( range != null )
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				// A ranged request gets 206 with the rest of the body, for example 100000 - 40000
				// = 60000 bytes and Content-Range "bytes 40000-99999/100000".
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				OutputStream out = exchange.getResponseBody();
				out.write(body, from, body.length - from);
				out.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/song.mp3";
		// the download page's "save to phone" link, then the save-as form's Save (into the folder
		// chosen before); saveDownload queues the task and starts the queue
		DownloadListController.pathSeparator = "/c/";
		canvas.navigateTo(GameCanvas.encodeParams("ext:add_dl/", new String[] {url, null, null, "song.mp3", null, null, null}));
		ItemInfo form = canvas.currentPage().getCurrentCard();
		Node buttons = (Node) form.rootNode.children[0];
		form.focusBlock = buttons;
		// Moves focus along the first node's children to the first one whose leading byte is 13,
		// the button that activate then presses; if there is no such child, the index runs past
		// the array and the test ends with an exception.
		for ( form.focusIndex = 0; ((byte[]) buttons.children[form.focusIndex])[0] != 13; form.focusIndex++ )
			;
		form.activate();
		// Queuing appends, so the new task is the list's last element.
		DownloadItem task = (DownloadItem) DownloadListController.tasks.lastElement();
		try
		{
			// Polls for up to 10 s (100 times 100 ms) and stops as soon as the state is 2, 3 or 1,
			// so a failed download reaches the assertion without waiting out the time.
			for ( int i = 0; i < 100 && task.state != 2 && task.state != 3 && task.state != 1; i++ )
				Thread.sleep(100);

			assertEquals(2, task.state);
			// the end of the download is told in an alert (onTaskFinished), which the user dismisses
			Emulator.dismissAlert(canvas);
			assertEquals(body.length, task.totalSize);
			assertEquals(body.length, task.downloaded);
			assertEquals("song.mp3", task.fileName);
			assertArrayEquals(body, Files.readAllBytes(new File(c, "song.mp3").toPath()));

			// stopped after 40000 bytes: resume (menu 11) asks for the rest and appends it
			Files.write(new File(c, "song.mp3").toPath(), java.util.Arrays.copyOf(body, 40000));
			task.downloaded = 40000;
			DownloadListController.instance.setTaskState(task, (byte) -1);
			DownloadListController.instance.saveAndRefresh();
			for ( int i = 0; i < 100 && task.state != 2 && task.state != 3 && task.state != 1; i++ )
				Thread.sleep(100);
			assertEquals(2, task.state);
			Emulator.dismissAlert(canvas);
			assertEquals("only the rest is fetched", body.length - 40000, task.sessionBytes);
			assertEquals(body.length, task.totalSize);
			assertEquals(body.length, task.downloaded);
			assertArrayEquals(body, Files.readAllBytes(new File(c, "song.mp3").toPath()));
		}
		finally
		{
			// The task is removed and the list is saved again so that this download does not stay
			// in the store for other tests.
			server.stop(0);
			DownloadListController.tasks.removeElement(task);
			DownloadListController.saveTasks(DownloadListController.tasks, true);
		}
	}
}
