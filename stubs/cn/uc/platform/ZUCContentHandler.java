/*
 * Stand-in for cn.uc.platform.ZUCContentHandler, the maker's platform hook that opens (a) or
 * launches (b) a file with the handler its platform has for it. The program calls it only when
 * Platform finds that platform; that platform is not here, so both calls report that no handler
 * exists.
 */
package cn.uc.platform;

public class ZUCContentHandler {

	/** Opens the file at path with the platform's handler. */
	public static void a(String path) {
		throw new IllegalStateException("no platform content handler for " + path);
	}

	/** Launches the file at path with the platform's handler. */
	public static void b(String path) {
		throw new IllegalStateException("no platform content handler for " + path);
	}
}
