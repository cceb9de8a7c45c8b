package unnamed;

import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;

/**
 * Stand-in for the maker's platform launcher (its phone desktop), the hook the program reaches at
 * start-up (run) and on the first splash paint where Platform.hasBasicSupport finds that platform.
 * MicroEmulator has no such platform: run() has nothing to register with, and start() hands the
 * screen back to the phone's own launcher the MIDP way, leaving the browser running behind it.
 */
public final class Launcher
{
	public static void run()
	{
	}

	public static void start()
	{
		Display.getDisplay(WebClient.instance).setCurrent(null);
	}
}
