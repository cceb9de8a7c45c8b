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

	public static synchronized Common start()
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
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return common;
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
