package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;
import standin.ServerStandIn;

/**
 * Jobs 48-54: phone call, SMS, external handlers, ext: links, local pages, feedback / auto-refresh /
 * safety check, server messages. The stand-in is the maker's servers; a page server on another
 * loopback host (127.0.0.2, not a "local foxy" domain) is a site the server route fetches.
 */
public class ServerRouteJobsTest
{
	private static ServerStandIn standIn;
	private static HttpServer site;
	private static MicroEmulator emulator;
	/** The URLs the program handed to the device (MIDlet.platformRequest). */
	private static final List<String> requests = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("localfoxy_list", "localhost,127.0.0.1");
		params.put("advise_menu", "http://feedback.vendor.example/from-server");
		standIn = Emulator.proxyStandIn(params, 86400);
		standIn.messages.add("Hello from the server");
		site = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		site.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				byte[] body = "<html><head><title>Other host</title></head><body><p>Far <a href=\"/b\">away</a></p></body></html>"
						.getBytes("UTF-8");
				Emulator.reply(ex, "text/html; charset=utf-8", body);
			}
		});
		site.start();
		GameCanvas canvas = Emulator.startBrowser();
		emulator = MIDletBridge.getMicroEmulator();
		// Every emulator call is forwarded unchanged. platformRequest URLs are recorded first so
		// tests can check what went to the device. stop puts the original back.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if ( "platformRequest".equals(method.getName()) )
							requests.add((String) args[0]);
						return method.invoke(emulator, args);
					}
				}));
		// Start-up's update, asked of this stand-in (another test class may have started the browser).
		SidebarStore store = canvas.getSettings();
		// Forces a fresh update so this server answers even when another class started the
		// browser. The loop then waits up to 10 s for the address to name this port and for the
		// queued message to be pending.
		store.expireDefault();
		assertTrue(store.requestUpdate(true, false));
		for ( int i = 0; i < 100 && !(GameCanvas.serverAddress.endsWith(":" + standIn.port() + "/") && store.hasPendingOps()); i++ )
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop()
	{
		MIDletBridge.setMicroEmulator(emulator);
		site.stop(0);
		Emulator.stopStandIn(standIn);
	}

	private static ItemInfo open(String url) throws InterruptedException
	{
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.navigateTo(url);
		// The pause lets navigateTo set its task before the poll for it to end (up to 10 s).
		Thread.sleep(200);
		for ( int i = 0; i < 100 && canvas.currentPage().task != null; i++ )
			Thread.sleep(100);
		return canvas.currentPage().getCurrentCard();
	}

	private static void awaitRequest(String url) throws InterruptedException
	{
		// Up to 100 x 50 ms = 5 s.
		for ( int i = 0; i < 100 && !requests.contains(url); i++ )
			Thread.sleep(50);
		assertTrue(requests.toString(), requests.contains(url));
	}

	/** Job 48: a tel: link shows the number box; Call hands the number to the device. */
	@Test
	public void phoneCallGoesToTheDevice() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.navigateTo("tel:+15551234");
		Display display = Display.getDisplay(WebClient.instance);
		for ( int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++ )
			Thread.sleep(20);
		TextBox box = (TextBox) display.getCurrent();
		assertEquals("+15551234", box.getString());
		Emulator.input(() -> canvas.commandAction(new Command3("Call", (short) 800), box));
		awaitRequest("tel:+15551234");

		// Options > Contact > Call (81) opens the empty number box
		Emulator.input(() -> canvas.applyStatus((byte) 81));
		// Waits for a new TextBox, since the previous box may still be current.
		for ( int i = 0; i < 100 && (display.getCurrent() == box || !(display.getCurrent() instanceof TextBox)); i++ )
			Thread.sleep(20);
		TextBox number = (TextBox) display.getCurrent();
		assertEquals("", number.getString());
		number.setString("5550100");
		Emulator.input(() -> canvas.commandAction(new Command3("Call", (short) 800), number));
		awaitRequest("tel:5550100");
	}

	/** Job 49: ext:sms:number|body|url fills the form the right way round; Send hands it to the device. */
	@Test
	public void smsFormTakesNumberAndBodyAndSends() throws Exception
	{
		ItemInfo form = open("ext:sms:+15550003|Hi there|");
		assertEquals("ext:sms", form.url);
		Vector fields = (Vector) form.records.lastElement();
		byte[] send = (byte[]) fields.lastElement();
		Object[] request = form.navigator.buildRequestFor(send, 0);
		// request[5] holds names and request[6] the values at the same indexes.
		List<String> names = Arrays.asList((String[]) request[5]);
		String[] values = (String[]) request[6];
		assertEquals("+15550003", values[names.indexOf("ext:num")]);
		assertEquals("Hi there", values[names.indexOf("txt")]);
		form.navigator.submit(send, GameCanvas.getInstance(), GameCanvas.getInstance().currentPage());
		// The body's space is sent as '+'.
		awaitRequest("sms:+15550003?body=Hi+there");
	}

	/** Job 50: an rtsp: stream goes to the device's player. */
	@Test
	public void rtspGoesToTheDevice() throws Exception
	{
		GameCanvas.getInstance().navigateTo("rtsp://127.0.0.1/stream.sdp");
		awaitRequest("rtsp://127.0.0.1/stream.sdp");
	}

	/**
	 * Job 51: ext:asb: opens a page of another host through the server route; scan_before_dl|false|
	 * from the server's own pages turns the scan off.
	 */
	@Test
	public void extLinksReachTheServerAndSettings() throws Exception
	{
		String other = "http://127.0.0.2:" + site.getAddress().getPort() + "/a";
		ItemInfo page = open("ext:asb:" + other);
		assertEquals("Other host", page.getTitle());
		assertEquals(other, page.url);
		// The route request names the other host's address.
		assertTrue(standIn.seen().contains("page t:asb:" + other));

		// Set true first so the false below shows the setting turned it off. The server page
		// opened first is where the ext:settings link is followed from.
		SettingsStore.hidden = true;
		assertEquals("http://www.vendor.example/", open("http://www.vendor.example/").url);
		GameCanvas.getInstance().navigateTo("ext:settings/scan_before_dl|false|");
		assertFalse(SettingsStore.hidden);
	}

	/** Job 52: a local page (help) opens with its text laid out. */
	@Test
	public void helpPageOpens() throws Exception
	{
		ItemInfo help = open("ext:lp:lp_help");
		assertEquals("ext:lp:lp_help", help.url);
		assertNotNull(help.rootNode);
	}

	/** Job 53: feedback (ext:feed_back, from a page in the last window) opens the server's advise_menu page; auto-refresh and the safety check reach the server. */
	@Test
	public void feedbackRefreshAndSafetyReachTheServer() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		open("http://127.0.0.2:" + site.getAddress().getPort() + "/c");
		Emulator.input(() -> canvas.applyStatus((byte) 9));
		for ( int i = 0; i < 100 && !"Safety".equals(canvas.currentPage().getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		assertEquals("Safety", canvas.currentPage().getCurrentCard().getTitle());

		Emulator.input(() -> canvas.applyStatus((byte) 25));
		canvas.navigateTo("ext:feed_back");
		for ( int i = 0; i < 100 && !"Feedback".equals(canvas.currentPage().getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		ItemInfo feedback = canvas.currentPage().getCurrentCard();
		assertEquals("http://feedback.vendor.example/from-server", feedback.url);
		// its form (fetched directly: the stand-in lists its host as local) is sent with Send
		byte[] send = (byte[]) ((Vector) feedback.records.lastElement()).lastElement();
		feedback.navigator.submit(send, canvas, canvas.currentPage());
		// Waits until the submit replaces the feedback page.
		for ( int i = 0; i < 100 && canvas.currentPage().getCurrentCard() == feedback; i++ )
			Thread.sleep(50);
		assertTrue(canvas.currentPage().getCurrentCard() != feedback);

		Emulator.input(() -> canvas.applyStatus((byte) 54));
		for ( int i = 0; i < 100 && !standIn.seen().contains("page t:cp:"); i++ )
			Thread.sleep(50);
		assertTrue(standIn.seen().toString(), standIn.seen().contains("page t:cp:"));
		// the answer is the page last served on the route (the safety page), fetched again
		for ( int i = 0; i < 100 && !"Safety".equals(canvas.currentPage().getCurrentCard().getTitle()); i++ )
			Thread.sleep(50);
		assertEquals("Safety", canvas.currentPage().getCurrentCard().getTitle());
	}

	/** Job 54: the server's message waits behind the scroll-bar button, which shows it in a window of its own. */
	@Test
	public void serverMessagePopsUp() throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		open("ext:lp:lp_help");
		// The message added in start is still waiting here.
		assertTrue(canvas.pageLoader.hasPendingOps());
		int windows = canvas.items.size();
		canvas.pageLoader.popupIfPending();
		assertFalse(canvas.pageLoader.hasPendingOps());
		// The message opens in a window of its own, so there is one more.
		assertEquals(windows + 1, canvas.items.size());
		ItemInfo message = canvas.currentPage().getCurrentCard();
		assertNotNull(message.rootNode);
		assertTrue(message.contentHeight > 0);
	}
}
