/*
 * Stand-in for cn.uc.platform.ZUCContentHandler, the maker's platform hook that opens a file
 * with the handler the platform has for it (reached only when Platform.isUcPlatform()). Here
 * both calls hand the file to the host through MIDlet.platformRequest, as MicroEmulator answers
 * it.
 */
package cn.uc.platform;

import org.microemu.MIDletBridge;

public class ZUCContentHandler {

	/** Opens the file at path. */
	public static boolean a(String path) {
		return MIDletBridge.platformRequest("file://" + path);
	}

	/** Launches the file at path. */
	public static boolean b(String path) {
		return MIDletBridge.platformRequest("file://" + path);
	}
}
