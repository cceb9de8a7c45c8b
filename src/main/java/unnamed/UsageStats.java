package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Usage counters reported to the update service (SidebarStore.buildReportBytes): five tables
 * (0 clicks, 1 opens, 2 downloads, 3 csi, 4 quick-access), each mapping a key to an int[2]
 * {count since the last report, count of the last report}. The tables live in the preferences
 * (SettingsStore slot 3, readRange/writeRange); mode and state are kept with the settings.
 * The first commit named this class CancelToken in SettingsStore, SidebarStore and GameCanvas,
 * though it is not the request worker: both have a field "mode", one static, one not.
 */
public final class UsageStats {
	public static byte mode = 0;
	public static byte state = 0;
	public static Object[] rootTables = { new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable(),
			new Hashtable() };

	/** Counts one use of key in table. */
	public static synchronized void register(String key, int table) {
		// Keys that Geometry.isEmpty rejects are not counted, and they create no entry.
		if (Geometry.isEmpty(key)) {
			return;
		}
		Hashtable counts = (Hashtable) rootTables[table];
		int[] values = (int[]) counts.get(key);
		if (values == null) {
			// A key's first use stores a new {0, 0}. The increment below then acts on that same
			// stored array, so the count starts at 1.
			counts.put(key, values = new int[2]);
		}
		values[0]++;
	}

	/** Reads tables first..last as written by writeRange. */
	public static synchronized void readRange(DataInputStream in, int first, int last) throws IOException {
		for (int t = first; t <= last; t++) {
			Hashtable counts = (Hashtable) rootTables[t];
			// The table is cleared first, so keys absent from the stream are dropped rather than
			// kept from before.
			counts.clear();
			// The entry count is a signed short, so a table reads back fully only while it holds
			// at most 32767 keys. A count of zero or below reads no entries.
			for (int n = in.readShort(); n > 0; n--) {
				String key = in.readUTF();
				counts.put(key, new int[] { in.readInt(), in.readInt() });
			}
		}
	}

	/** Writes tables first..last: per table a short count, then key and both counts. */
	public static synchronized void writeRange(DataOutputStream out, int first, int last) throws IOException {
		for (int t = first; t <= last; t++) {
			Hashtable counts = (Hashtable) rootTables[t];
			// The size goes first as a short, which readRange reads back with readShort.
			out.writeShort(counts.size());
			for (Enumeration keys = counts.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				int[] values = (int[]) counts.get(key);
				out.writeUTF(key);
				out.writeInt(values[0]);
				out.writeInt(values[1]);
			}
		}
	}
}
