package unnamed;

import java.util.Vector;

/**
 * The addresses opened from quick-access entries, newest first. Each entry is
 * {url, Byte slot (entry index + 1), Byte state (0 automatic, 1 pinned)}; opening an address
 * again replaces its entry.
 */
public final class Storage {
	private static Vector visits = new Vector();

	private Storage() {
	}

	public static synchronized void record(String url, byte slot, byte state) {
		if (url == null) {
			return;
		}
		// Found with any state, so opening a pinned address again replaces the pin with the new
		// state.
		Object[] entry = find(url, -1);
		if (entry != null) {
			visits.removeElement(entry);
		}
		// Newest first, at index 0.
		visits.insertElementAt(new Object[] { url, new Byte(slot), new Byte(state) }, 0);
	}

	/**
	 * Returns the entry of url recorded with the given state, or with any state when state is -1;
	 * null when there is none.
	 */
	public static synchronized Object[] find(String url, int state) {
		for (int i = 0; i < visits.size(); i++) {
			Object[] entry = (Object[]) visits.elementAt(i);
			// Recorded urls are never null, so a null url finds nothing. The entry returned is the
			// stored array itself.
			if (entry[0].equals(url) && (state == -1 || ((Byte) entry[2]).byteValue() == state)) {
				return entry;
			}
		}
		return null;
	}
}
