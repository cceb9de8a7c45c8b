package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * Text entry and HTML forms (jobs 24-31), driven as the user does: pages from a server on
 * 127.0.0.1 that echoes what a form sends, fields focused and activated with the select key,
 * text typed with the keypad keys or into the system TextBox.
 */
public class FormsJobTest
{
	/**
	 * There are three forms in this order: GET with q, POST with user and pw, and multipart with
	 * note and up. Tests reach fields and submit buttons by their index in this order.
	 */
	private static final String FORM = "<html><body><form action=\"/echo\"><input type=\"text\" name=\"q\"><input type=\"submit\"></form>"
			+ "<form action=\"/echo\" method=\"post\"><input type=\"text\" name=\"user\"><input type=\"password\" name=\"pw\">"
			+ "<input type=\"submit\"></form><form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
			+ "<input type=\"text\" name=\"note\" value=\"n1\"><input type=\"file\" name=\"up\"><input type=\"submit\"></form></body></html>";

	private static final String TEXT = "<html><body><p>Line one</p><p>Line two</p><p>Line three</p><p>Line four</p><p><a href=\"/next\">Next</a></p></body></html>";

	/**
	 * The server thread adds to this and the test thread reads it, so it is a synchronized Vector.
	 */
	private static final Vector received = new Vector();
	private static String base;
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				// The whole request body is read before replying, so it can be recorded.
				for ( int c; (c = in.read()) != -1; )
					body.write(c);
				if ( ex.getRequestURI().getPath().startsWith("/echo") )
					received.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
							+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("ISO-8859-1"));
				String path = ex.getRequestURI().getPath();
				// /echo gets a short page, paths under /text get TEXT, and everything else gets
				// FORM.
				byte[] page = (path.startsWith("/echo") ? "<html><body>sent</body></html>" : path.startsWith("/text") ? TEXT : FORM).getBytes("UTF-8");
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		canvas = Emulator.startBrowser();
		// Start-up ends (its update request done, the start page shown) with the first-run help
		// dialog, which the user closes.
		for ( int i = 0; i < 100 && (canvas.currentPage() == null || canvas.currentPage().overlayTask != null || !GameCanvas.isModal()); i++ )
			Thread.sleep(100);
		Emulator.closeDialog(canvas);
		// The first touch tells the program the screen is a touch screen (as on the emulator's).
		press(1, 1);
		release(1, 1);
		// The one-time "choose Keyboard" notice has been seen.
		InputSettings.noticeShown = true;
	}

	// ---------------------------------------------------------------- driving the browser

	private static Displayable shown()
	{
		return Display.getDisplay(WebClient.instance).getCurrent();
	}

	/** Waits until the display shows a screen of that kind (setCurrent takes effect later). */
	private static Displayable shown(Class kind) throws InterruptedException
	{
		for ( int i = 0; i < 50 && !kind.isInstance(shown()); i++ )
			Thread.sleep(50);
		return shown();
	}

	private static void closeDialog() throws Exception
	{
		Emulator.closeDialog(canvas);
	}

	private static ItemInfo load() throws Exception
	{
		return load("/form");
	}

	/** Opens the page in the current window (the direct route) and waits until it is read. */
	private static ItemInfo load(String path) throws Exception
	{
		// A dialog left by an earlier test would otherwise take the input.
		closeDialog();
		CardList list = canvas.currentPage();
		Emulator.input(() -> {
			canvas.showMainScreen();
			canvas.loadUrl(base + path, 1, 0, list);
		});
		// The token is taken before waiting, since list.task may be replaced. The page is read
		// once stage is 3 and the token has stopped, within 10 s.
		CancelToken token = list.task;
		for ( int i = 0; i < 200 && (token.stage != 3 || token.isRunning()); i++ )
			Thread.sleep(50);
		return token.owner;
	}

	/** Focuses the n-th record (from 0) of one of the types in mask, as a tap or the arrows do. */
	private static byte[] focus(final ItemInfo page, final long mask, final int n)
	{
		final byte[][] item = new byte[1][];
		Emulator.input(() -> {
			Node[] nodes = { page.rootNode };
			int[] indexes = { -1 };
			// Each findTarget call goes on from where nodes and indexes left off, so n + 1 calls
			// reach the n-th match.
			for ( int i = 0; i <= n; i++ )
				item[0] = page.navigator.findTarget(page.rootNode, mask, nodes, indexes);
			page.focusBlock = nodes[0];
			page.focusIndex = indexes[0];
		});
		return item[0];
	}

	private static void key(int keyCode) throws Exception
	{
		Emulator.input(() -> canvas.keyPressed(keyCode));
		Emulator.input(() -> canvas.keyReleased(keyCode));
		// The pause gives the key's effects time to run before the next step.
		Thread.sleep(100);
	}

	private static void press(int x, int y)
	{
		Emulator.input(() -> canvas.pointerPressed(x, y));
	}

	private static void release(int x, int y)
	{
		Emulator.input(() -> canvas.pointerReleased(x, y));
	}

	/** Picks a menu choice or editor menu item (GameCanvas.dispatchEvent), as its tap does. */
	private static void choose(int action, int value)
	{
		Emulator.input(() -> canvas.dispatchEvent((byte) action, (byte) value, null));
	}

	/** Focuses the form's submit button (the n-th), presses select and waits for what the server got. */
	private static String submit(ItemInfo page, int n) throws Exception
	{
		// The list is cleared first, so the first entry is this submit's request.
		received.removeAllElements();
		focus(page, 1L << 13, n);
		key(-5);
		// This waits up to 20 s.
		for ( int i = 0; i < 400 && received.isEmpty(); i++ )
			Thread.sleep(50);
		assertFalse("the server got the form", received.isEmpty());
		return (String) received.elementAt(0);
	}

	/** The displayable's command of that label. */
	private static Command find(Displayable screen, String label) throws Exception
	{
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for ( int i = 0; i < all.size(); i++ )
			if ( ((Command) all.elementAt(i)).getLabel().equals(label) )
				return (Command) all.elementAt(i);
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Gives the displayable's command of that label to the program, as the emulator does. */
	private static void command(Displayable screen, String label) throws Exception
	{
		Command command = find(screen, label);
		Emulator.input(() -> canvas.commandAction(command, screen));
	}

	// ---------------------------------------------------------------- the jobs

	/**
	 * Job 24: a text field opens the editor; keys typed there (2 2 3 gives "bd") go into the field
	 * with Done (editor menu 1), and through the system TextBox with OK; a GET form sends them.
	 */
	@Test
	public void typedTextGoesIntoTheFieldAndIsSent() throws Exception
	{
		ItemInfo page = load();
		InputSettings.penMode = 0;
		byte[] field = focus(page, 1L << 7, 0);
		key(-5);
		assertTrue(TextEditor.isCustomMode());
		key('2');
		key('2');
		// The pauses of 1200 ms let the pending letter be taken before the next key and before
		// Done.
		Thread.sleep(1200);
		key('3');
		Thread.sleep(1200);
		choose(-126, 1);
		assertEquals("bd", page.navigator.fieldValue(field));
		assertFalse(TextEditor.isCustomMode());

		// With penMode 2 the select key opens the system TextBox. It is set back to 0 before the
		// submit.
		InputSettings.penMode = 2;
		key(-5);
		TextBox box = (TextBox) shown(TextBox.class);
		box.setString("cat");
		command(box, ResourceCache.getString(326));
		assertEquals("cat", page.navigator.fieldValue(field));
		InputSettings.penMode = 0;
		// A GET has no Content-Type, so the recorded header is "null".
		assertEquals("GET /echo?q=cat null\n", submit(page, 0));
	}

	/** Job 25: taps on the on-screen keypad type into the field; a held key repeats to its digit; OK ends. */
	@Test
	public void keypadTapsType() throws Exception
	{
		ItemInfo page = load();
		InputSettings.penMode = 0;
		byte[] field = focus(page, 1L << 7, 0);
		key(-5);
		assertTrue(KeypadPanel.isRunning());
		// The keypad's grid (KeypadPanel): 184 high at the bottom, two wide keys, then rows of three.
		int top = canvas.getHeight() - 184, column = (canvas.getWidth() - 16) / 3 + 4;
		// This is 10 px into the second column and the first key row: x2 = 92 and row1 = 180 on
		// 240 × 320.
		int x2 = 4 + column + 10, row1 = top + 34 + 10;
		press(x2, row1);
		release(x2, row1);
		Thread.sleep(1200);
		// The first tap gave "a". This press is held 1200 ms and gives the key's digit, making
		// "a2".
		press(x2, row1);
		Thread.sleep(1200);
		release(x2, row1);
		assertEquals("a2", TextEditor.getInstance().getText());
		// A held clear key deletes until it is let go, and its release is taken at once (a repaint
		// asked for in paint must not paint again there, replaying the held key each time).
		int x3 = 4 + 2 * column + 10, row4 = top + 34 + 3 * 30 + 10;
		// The clear key is in the third column, fourth row, and is held 1500 ms.
		press(x3, row4);
		Thread.sleep(1500);
		release(x3, row4);
		assertEquals("", TextEditor.getInstance().getText());
		press(x2, row1);
		release(x2, row1);
		Thread.sleep(1200);
		// OK is in the same column as clear, one row lower.
		int ok = 4 + 2 * column + 10, row5 = top + 34 + 4 * 30 + 10;
		press(ok, row5);
		release(ok, row5);
		assertEquals("a", page.navigator.fieldValue(field));
		assertFalse(KeypadPanel.isRunning());
	}

	/**
	 * Job 26: selection (89) with the keys: select places the start, right moves the end, select
	 * again opens the selection menu, whose Copy (94) puts the text into the clipboard; Copy link
	 * (91) puts the focused link's address there.
	 */
	@Test
	public void selectedTextIsCopied() throws Exception
	{
		load("/text");
		Emulator.input(() -> canvas.applyStatus((byte) 89));
		key(-5);
		for ( int i = 0; i < 4; i++ )
			key(-4);
		key(-5);
		CardList list = canvas.currentPage();
		MenuList menu = list.popupMenu;
		assertTrue(menu.active);
		for ( int i = 0; i < menu.items.size(); i++ )
			if ( MenuList.getItemId(menu.getItem(i)) == 94 )
				menu.setSelectedIndex(i);
		// The store is emptied, so element 0 is what this copy adds.
		SettingsStore.history.removeAllElements();
		Emulator.input(() -> list.handleMenuKey(menu, -6));
		assertEquals("Line", SettingsStore.history.elementAt(0));
		assertFalse(TextSelection.getInstance().isActive());
		// Copy link (91) copies the focused link's address.
		focus(list.getCurrentCard(), 1L << 14, 0);
		Emulator.input(() -> canvas.applyStatus((byte) 91));
		// The relative href comes out as a full address on the test server.
		assertEquals(base + "/next", SettingsStore.history.elementAt(0));
	}

	/**
	 * Job 27: the TextBox's paste list (after the editor's was left); a clip chosen with OK (600)
	 * goes in and the TextBox is back;
	 * Back (603) returns to it too; Delete (601) removes the clip from the list and the store; Clear all
	 * (602) asks first.
	 */
	@Test
	public void clipboardPastesIntoTheTextBoxItCameFrom() throws Exception
	{
		closeDialog();
		SettingsStore.history.removeAllElements();
		// Index 1 in the paste list is "two".
		SettingsStore.history.addElement("one");
		SettingsStore.history.addElement("two");
		// The in-canvas editor's paste list (editor menu 2), left with Back.
		Emulator.input(() -> canvas.showMainScreen());
		shown(GameCanvas.class);
		choose(-126, 2);
		command(shown(List.class), ResourceCache.getString(73));
		assertSame(canvas, shown(GameCanvas.class));
		Emulator.input(() -> TextEditor.getInstance().open((byte) 0, (byte) 0, "ab", 100, 0));
		TextBox box = (TextBox) shown(TextBox.class);
		command(box, ResourceCache.getString(338));
		List clips = (List) shown(List.class);
		clips.setSelectedIndex(1, true);
		command(clips, ResourceCache.getString(70));
		assertSame(box, shown(TextBox.class));
		// The clip goes in after the text already in the box ("ab").
		assertEquals("abtwo", box.getString());

		command(box, ResourceCache.getString(338));
		command(shown(List.class), ResourceCache.getString(73));
		assertSame(box, shown(TextBox.class));

		command(box, ResourceCache.getString(338));
		clips = (List) shown(List.class);
		clips.setSelectedIndex(0, true);
		command(clips, ResourceCache.getString(71));
		assertEquals(1, clips.size());
		// Deleting "one" removes it from the store too, leaving "two" first.
		assertEquals("two", SettingsStore.history.elementAt(0));
		command(clips, ResourceCache.getString(73));
		command(box, ResourceCache.getString(322));

		// Clear all (602) from the manager (38), as the emulator's command menu sends it: the list
		// queued back first, then the command; its confirmation shows. Its Back returns to the list
		// and keeps the clips; its OK empties the store.
		choose(38, 0);
		List manager = (List) shown(List.class);
		Command clearAll = find(manager, ResourceCache.getString(72));
		Runnable fromMenu = () -> {
			Display.getDisplay(WebClient.instance).setCurrent(manager);
			canvas.commandAction(clearAll, manager);
		};
		Emulator.input(fromMenu);
		command(shown(Alert.class), ResourceCache.getString(322));
		assertSame(manager, shown(List.class));
		// Back on the confirmation leaves the one clip that is left.
		assertEquals(1, SettingsStore.history.size());
		Emulator.input(fromMenu);
		command(shown(Alert.class), ResourceCache.getString(326));
		assertTrue(SettingsStore.history.isEmpty());
	}

	/**
	 * Job 28: Search (code 5) shows the form with the engine the stand-in's update sent; Apply opens
	 * the stand-in's results for the typed query in a new window and keeps the query.
	 */
	@Test
	public void searchOpensResultsForTheQuery() throws Exception
	{
		Map params = new LinkedHashMap();
		params.put("localfoxy_list", "localhost,127.0.0.1");
		standin.ServerStandIn standIn = Emulator.proxyStandIn(params, 7200);
		try
		{
			closeDialog();
			SidebarStore store = canvas.getSettings();
			// The default settings are expired and pageItems is cleared, so the update is really
			// requested. The wait below then sees the new items.
			store.expireDefault();
			store.pageItems = null;
			assertTrue(store.requestUpdate(true, true));
			for ( int i = 0; i < 100 && (store.pageItems == null || store.pageItems.isEmpty()); i++ )
				Thread.sleep(100);
			Emulator.input(() -> canvas.applyStatus((byte) 5));
			Form form = (Form) shown(Form.class);
			((TextField) form.get(0)).setString("cats & dogs");
			// The window count is taken before Apply, so the new window can be seen.
			int windows = canvas.items.size();
			command(form, ResourceCache.getString(330));
			for ( int i = 0; i < 100 && (canvas.currentPage().getCurrentCard() == null || canvas.currentPage().getCurrentCard().getTitle() == null); i++ )
				Thread.sleep(100);
			CardList results = canvas.currentPage();
			assertEquals(windows + 1, canvas.items.size());
			assertEquals("cats & dogs", results.getCurrentCard().getTitle());
			assertEquals("cats & dogs", SettingsStore.bookmarks.elementAt(0));
		}
		finally
		{
			Emulator.stopStandIn(standIn);
		}
	}

	/** Job 29: a POST form without enctype goes urlencoded, one with multipart/form-data as multipart. */
	@Test
	public void formsGoAsTheirEnctypeSays() throws Exception
	{
		ItemInfo page = load();
		focus(page, 1L << 7, 1);
		page.setTextChars("bob".toCharArray());
		SettingsStore.index2 = 2;
		String sent = submit(page, 1);
		// pw is sent empty because nothing was typed into it.
		assertTrue(sent, sent.startsWith("POST /echo application/x-www-form-urlencoded\nuser=bob&pw="));
		sent = submit(load(), 2);
		assertTrue(sent, sent.startsWith("POST /echo multipart/form-data;"));
		// A multipart part's value follows its headers and a blank line, and ends with CRLF.
		assertTrue(sent, sent.indexOf("name=\"note\"\r\n\r\nn1\r\n") > 0);
		SettingsStore.index2 = 0;
	}

	/**
	 * Job 30: a submit with a typed password asks to save it; Yes sends the form and keeps the
	 * values, which fill the form when it is opened again.
	 */
	@Test
	public void confirmedPasswordFillsTheFormAgain() throws Exception
	{
		ItemInfo page = load();
		focus(page, 1L << 7, 1);
		page.setTextChars("ann".toCharArray());
		focus(page, 1L << 7, 2);
		page.setTextChars("secret".toCharArray());
		received.removeAllElements();
		focus(page, 1L << 13, 1);
		key(-5);
		assertTrue("the save-password question is shown", GameCanvas.isModal());
		// The private field canvas holds the dialog's CardList. Its active page, given to
		// onSoftKey, answers Yes.
		Field dialog = GameCanvas.class.getDeclaredField("canvas");
		dialog.setAccessible(true);
		CardList question = (CardList) dialog.get(canvas);
		Emulator.input(() -> canvas.onSoftKey(question.getActivePage()));
		for ( int i = 0; i < 400 && received.isEmpty(); i++ )
			Thread.sleep(50);
		assertTrue(String.valueOf(received), ((String) received.elementAt(0)).endsWith("user=ann&pw=secret"));

		// The page is loaded again to show that the saved values fill the fields.
		page = load();
		assertEquals("ann", page.navigator.fieldValue(focus(page, 1L << 7, 1)));
		assertEquals("secret", page.navigator.fieldValue(focus(page, 1L << 7, 2)));
	}

	/** Job 31: the file input opens the file picker; the picked file's bytes go up in the multipart body. */
	@Test
	public void pickedFileIsUploaded() throws Exception
	{
		// This folder sits under target and outlives the run; hello.txt is rewritten every time.
		File root = new File("target/forms-files");
		new File(root, "c").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "c/hello.txt"));
		out.write("hello-bytes".getBytes("UTF-8"));
		out.close();
		Emulator.files(root.getAbsolutePath());
		ItemInfo page = load();
		byte[] input = focus(page, 1L << 6, 0);
		key(-5);
		CardList picker = canvas.currentPage();
		assertTrue(picker.overlay instanceof FileBrowser);
		// This closes the dialog shown over the picker, if any, before keys move through it.
		closeDialog();
		Thread.sleep(500);
		// The roots ("c/"), then the folder's entries: "..", hello.txt.
		key(-5);
		Thread.sleep(500);
		// Index 1 skips "..", so it focuses hello.txt.
		focus(picker.getCurrentCard(), 1L << 57, 1);
		key(-5);
		assertEquals("/c/hello.txt", page.navigator.fieldValue(input));

		closeDialog();
		// The multipart form's submit is the third button, index 2.
		String sent = submit(page, 2);
		assertTrue(sent, sent.indexOf("filename=\"hello.txt\"") > 0);
		assertTrue(sent, sent.indexOf("\r\n\r\nhello-bytes\r\n") > 0);
	}
}
