package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/**
 * Test helper: the emulator context that Image, Font and RecordStore need outside the emulator,
 * set up as org.microemu.app.Headless sets up its own (no window, the default device, record
 * stores in memory).
 */
public final class Emulator
{
	private static Common common;
	private static boolean browserStarted;

	public static synchronized Common start()
	{
		return start0();
	}

	/**
	 * Starts the browser as its users do: the MIDlet WebClient launched by the emulator (its classes
	 * from the test's own class path), then waits until its start-up has shown the main canvas.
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
			initParams(start0(), params);
			common.initMIDlet(true);
		}
		for ( int i = 0; i < 300 && !(javax.microedition.lcdui.Display.getDisplay(
				cn.uc.application.app.WebClient.instance).getCurrent() instanceof GameCanvas); i++ )
			Thread.sleep(100);
		return GameCanvas.getInstance();
	}

	private static Common start0()
	{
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
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		initParams(common, params());
		return common;
	}

	private static List params()
	{
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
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
}
