package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.siemens.mp.io.file.EmulatorFileSystem;

import cn.uc.application.app.WebClient;

/**
 * Test helper: the emulator context that Image, Font and RecordStore need outside the emulator,
 * set up as org.microemu.app.Headless sets up its own (no window, the default device, record
 * stores in memory).
 */
public final class Emulator
{
	/**
	 * There is one Common per JVM. All test classes share it, and the MIDlet starts at most once
	 * (browserStarted).
	 */
	private static Common common;
	private static boolean browserStarted;
	/** Set before startBrowser: the browser starts on start.sh's 240 x 320 screen (the quick-access grid). */
	static boolean wideScreen;

	/**
	 * This is synchronized on the same lock as startBrowser, so two threads cannot build two
	 * contexts.
	 */
	public static synchronized Common start()
	{
		return start0();
	}

	/**
	 * Starts the browser as its users do: the MIDlet WebClient launched by the emulator (its classes
	 * from the test's own class path), then waits until its start-up has ended: the splash screen
	 * (WebClient.mainScreen, shown by startApp) has handed off to the main canvas and let go of
	 * itself. A dialog another test class left over the canvas does not delay the return.
	 */
	public static synchronized GameCanvas startBrowser() throws InterruptedException
	{
		if ( !browserStarted )
		{
			browserStarted = true;
			List params = params();
			params.add("--appclassloader");
			params.add("system");
			params.add("cn.uc.application.app.WebClient");
			// start0 may already have set the parameters without a MIDlet. This sets them again on
			// the same Common with the MIDlet's class.
			initParams(start0(), params);
			common.initMIDlet(true);
		}
		// This waits at most 30 s (3000 × 10 ms) and then returns whatever getInstance gives,
		// started or not.
		for ( int i = 0; i < 3000 && !startedUp(); i++ )
			Thread.sleep(10);
		return GameCanvas.getInstance();
	}

	/**
	 * Waits for an alert to come up over the browser, then dismisses it as the user does with its
	 * key (the emulator's command action with Alert.DISMISS_COMMAND), and waits until the display
	 * is back on next. Returns the alert's text.
	 */
	public static String dismissAlert(Displayable next) throws InterruptedException
	{
		Display display = Display.getDisplay(WebClient.instance);
		// This waits up to 5 s for the alert, and up to 5 s again for next below.
		for ( int i = 0; i < 500 && !(display.getCurrent() instanceof Alert); i++ )
			Thread.sleep(10);
		final Displayable alert = display.getCurrent();
		if ( !(alert instanceof Alert) )
			throw new AssertionError("no alert is shown but " + alert);
		// The dismiss runs on the event thread, like a real key, through input.
		input(() -> MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert));
		for ( int i = 0; i < 500 && display.getCurrent() != next; i++ )
			Thread.sleep(10);
		if ( display.getCurrent() != next )
			throw new AssertionError("the alert went to " + display.getCurrent());
		return ((Alert) alert).getString();
	}

	/** The splash screen was shown (a displayable is current) and has handed off (mainScreen let go). */
	private static boolean startedUp()
	{
		WebClient client = WebClient.instance;
		// A null mainScreen alone is not enough: it is also null before startApp has shown the
		// splash. The current displayable tells those apart.
		return client != null && client.mainScreen == null && Display.getDisplay(client).getCurrent() != null;
	}

	private static Common start0()
	{
		// Later callers get the first context, built with the wideScreen value seen at that time.
		if ( common != null )
			return common;
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources come from the test's class path.
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			// Returning false means no platform request is ever carried out.
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		initParams(common, params());
		return common;
	}

	private static List params()
	{
		List params = new ArrayList();
		// Record stores in memory do not outlive the JVM, so each run starts with empty stores.
		params.add("--rms");
		params.add("memory");
		if ( wideScreen )
		{
			params.add("--resizableDevice");
			params.add("240");
			params.add("320");
		}
		return params;
	}

	private static void initParams(Common common, List params)
	{
		common.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/**
	 * Serves the file API (the Siemens stand-in over JSR-75) as the start command's --impl does,
	 * with the roots in the folders inside root.
	 */
	public static void files(String root)
	{
		Map params = new HashMap();
		params.put("fsRoot", root);
		new EmulatorFileSystem().registerImplementation(params);
	}

	/**
	 * Starts the stand-in for the maker's servers and makes it the HTTP proxy, as start.sh does,
	 * so the code's *.example hosts and command addresses reach it.
	 */
	public static standin.ServerStandIn proxyStandIn(Map params, int interval) throws java.io.IOException
	{
		standin.ServerStandIn standIn = new standin.ServerStandIn(params, interval);
		standIn.start(0);
		// These properties apply to every HTTP connection in the JVM until stopStandIn clears
		// them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		return standIn;
	}

	public static void stopStandIn(standin.ServerStandIn standIn)
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		standIn.stop();
	}

	/** Answers a request to a test's page server: 200, the type and the body. */
	public static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is known, so the reply has a fixed Content-Length.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Closes the dialog shown over the page, if any, with its back soft key (GameCanvas.onSoftKey). */
	public static void closeDialog(final GameCanvas canvas)
	{
		// This does nothing when no dialog is modal, so it can be called before any step.
		if ( GameCanvas.isModal() )
			input(() -> canvas.onSoftKey(canvas.canvas.getBackPage()));
	}

	/**
	 * Does what a key, tap or command does on the display's event thread, as the emulator delivers
	 * input, and waits until it has run; what it throws is thrown here. An event thread that does
	 * not take it within 10 s is stuck.
	 */
	public static void input(final Runnable action)
	{
		// The future carries the outcome from the event thread back to the waiting test thread.
		final CompletableFuture<Void> done = new CompletableFuture<Void>();
		Display.getDisplay(WebClient.instance).callSerially(() -> {
			try
			{
				action.run();
				done.complete(null);
			}
			catch ( Throwable e )
			{
				// Throwable is caught so that a failed assertion inside the action also reaches
				// the caller, not just exceptions.
				done.completeExceptionally(e);
			}
		});
		try
		{
			done.get(10, TimeUnit.SECONDS);
		}
		catch ( TimeoutException e )
		{
			throw new AssertionError("the event thread did not take the input within 10 s");
		}
		catch ( ExecutionException e )
		{
			// The action's own throwable is passed on as the cause, unwrapped from
			// ExecutionException.
			throw new AssertionError("the input threw", e.getCause());
		}
		catch ( InterruptedException e )
		{
			throw new AssertionError(e);
		}
	}
}
