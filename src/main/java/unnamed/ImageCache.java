package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keyed cache of decoded images and looked-up resources, in two pools. Pool 1 holds the tiles of
 * pages (keys built by ImageLoader.makeTile); pool 2 holds the global entries, whose keys are
 * strings starting with "ext:" ("ext:li:" theme icons, "ext:lp:" resource nodes).
 */
public final class ImageCache {
	private static Hashtable cardPool = null;
	private static Hashtable globalPool = null;

	private ImageCache() {
	}

	/**
	 * Creates the pools on first use; called before get and put.
	 */
	public static synchronized void flush() {
		if (cardPool == null) {
			cardPool = new Hashtable();
		}
		if (globalPool == null) {
			globalPool = new Hashtable();
		}
	}

	private static Hashtable poolFor(Object key) {
		flush();
		// Only String keys starting with "ext:" go to pool 2; keys of any other type or prefix,
		// tiles included, go to pool 1.
		return key instanceof String && ((String) key).startsWith("ext:") ? globalPool : cardPool;
	}

	public static synchronized Object get(Object key) {
		if (key == null) {
			return null;
		}
		return poolFor(key).get(key);
	}

	/**
	 * A null key or value is not stored, so a failed load is looked up again next time.
	 */
	public static synchronized void put(Object key, Object value) {
		if (key == null || value == null) {
			return;
		}
		poolFor(key).put(key, value);
	}

	/**
	 * Empties pool 1 or 2. With an item, the entries whose keys belong to that item's tiles
	 * (ImageLoader.buildKeyTable) are kept, so the current page keeps its images.
	 */
	public static synchronized void release(int pool, ItemInfo keep) {
		flush();
		// Any pool number other than 1 selects pool 2.
		Hashtable table = pool == 1 ? cardPool : globalPool;
		Hashtable keys = keep == null ? null : ImageLoader.buildKeyTable(keep);
		// With no item, or an item that has no tile keys, the whole pool is emptied.
		if (keys == null || keys.isEmpty()) {
			table.clear();
			return;
		}
		// Keys of the item that the pool does not hold are not added, so kept holds only entries
		// that were already cached.
		Hashtable kept = new Hashtable(keys.size());
		Enumeration e = keys.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = table.get(key);
			if (value != null) {
				kept.put(key, value);
			}
		}
		// The pool is replaced by kept rather than trimmed in place, so every other entry is
		// dropped.
		if (pool == 1) {
			cardPool = kept;
		} else {
			globalPool = kept;
		}
	}
}
