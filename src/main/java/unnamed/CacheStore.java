/*
 * Keeps shared static state: a string table read from a configuration package, a size-bounded
 * in-memory byte cache, and named blobs plus a version string from the same package. loadPackage
 * takes the package from a saved record or the bundled /r.pk resource, and parseConfig dispatches
 * its sections; the string-table section must load before getString is used. Cache callers use
 * cacheData, get and release: get pins an entry, release unpins it, and eviction skips pinned
 * entries. The remaining public methods delegate to SettingsStore.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class CacheStore {
    /**
     * offsets[i] and offsets[i + 1] bound string i inside stringTable, and offsets[0] stays 0.
     */
    private static int[] offsets;
    private static String stringTable;
    private static String[] stringCache;
    /**
     * isFull reports full once currentSize reaches this byte budget or the entry count reaches
     * maxEntries.
     */
    public static int maxSize = 51200;
    public static int currentSize = 0;
    public static byte maxEntries = 50;
    /**
     * Each entry is an array of data bytes, a long[2] of expiry and packed counters, a tag or
     * null, and a Boolean pin flag.
     */
    public static Hashtable entries = new Hashtable();
    public static short sequence = 0;
    public static Hashtable blobs = new Hashtable();
    public static String version = null;

    private CacheStore() {
    }

    /**
     * Reads an int count, then a format byte (0 for one UTF string, otherwise an int length and
     * that many chars), then count short lengths summed into offsets. A null stream, a count of
     * zero or less, or an IO error gives false; both streams are closed in every case.
     */
    private static boolean loadStringTable(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            int count = dataInputStream.readInt();
            if (count <= 0) {
                return false;
            }
            if (dataInputStream.readByte() == 0) {
                stringTable = dataInputStream.readUTF();
            } else {
                char[] chars = new char[dataInputStream.readInt()];
                int i = 0;
                while (i < chars.length) {
                    chars[i] = dataInputStream.readChar();
                    ++i;
                }
                stringTable = new String(chars);
            }
            offsets = new int[count + 1];
            int index = 0;
            int offset = 0;
            // Example: lengths 3 and 5 give offsets {0, 3, 8}, so string 1 spans characters 3 to
            // 8.
            while (index < count) {
                int length = dataInputStream.readShort();
                offset += length;
                offsets[++index] = offset;
            }
            stringCache = new String[count];
            return true;
        }
        catch (IOException iOException) {
            return false;
        }
        finally {
            Geometry.closeQuietly(dataInputStream);
            Geometry.closeQuietly(inputStream);
        }
    }

    /**
     * Needs a loaded table and an index from 0 to count - 1; each substring is cut once and then
     * served from stringCache.
     */
    public static String getString(int index) {
        if (stringCache[index] == null) {
            CacheStore.stringCache[index] = stringTable.substring(offsets[index], offsets[index + 1]);
        }
        return CacheStore.stringCache[index];
    }

    public static synchronized Resource getResource(String name) {
        return SettingsStore.findEntry(name);
    }

    public static synchronized boolean saveEntries(Hashtable hashtable) {
        return SettingsStore.loadEntries(hashtable);
    }

    public static synchronized boolean restoreEntries(Hashtable hashtable) {
        return SettingsStore.saveEntries(hashtable);
    }

    public static synchronized boolean isAvailable() {
        return SettingsStore.hasActiveEntry(SettingsStore.storeNames[2]);
    }

    public static boolean isFlagSet(int slot) {
        return SettingsStore.deleteTheme(slot);
    }

    public static int getInt(int slot) {
        return SettingsStore.selectTheme(slot);
    }

    public static int getCount() {
        return SettingsStore.getThemeCount();
    }

    public static final Image getImage(int index) {
        return SettingsStore.getImage(index);
    }

    private static final boolean isFull() {
        if (currentSize < maxSize && entries.size() < maxEntries) {
            return false;
        }
        return true;
    }

    /**
     * A ttl of zero or less gives an entry that expires at once and is returned unstored.
     * Otherwise eviction runs first to make room, and the entry replaces any previous one under
     * key.
     */
    public static final Object[] cacheData(int type, Object key, byte[] data, long ttl, String tag) {
        if (ttl <= 0L) {
            return CacheStore.createEntry(type, data, 0L, null);
        }
        CacheStore.evict();
        return CacheStore.createAndStore(type, key, data, ttl, tag);
    }

    /**
     * Per-type limits: type 1 under 4096 bytes, type 2 under 6144, type 6 under 10240, types 3 and
     * 4 any non-empty size; other types and empty data are refused.
     */
    private static final boolean isCacheable(int type, int length) {
        if (length == 0) return false;
        if (type == 1 && length < 4096) return true;
        if (type == 2 && length < 6144) return true;
        if (type == 3) return true;
        if (type == 6 && length < 10240) return true;
        if (type == 4) return true;
        return false;
    }

    public static final boolean canCache(int type, byte[] data) {
        // Also needs at least 1000000 bytes of total memory and 262144 available, so smaller
        // devices cache nothing.
        if (Platform.getInstance().totalMemory >= 1000000 && Platform.getInstance().getAvailableMemory() >= 262144 && data != null && CacheStore.isCacheable(type, data.length)) {
            return true;
        }
        return false;
    }

    /**
     * Level 0 always runs. While the cache stays full, levels 1, 2 and 3 run in turn; after level
     * 3 it stops even if still full, since then only pinned entries remain.
     */
    private static final void evict() {
        int level = 0;
        CacheStore.removeEntries(0, false);
        if (CacheStore.isFull()) {
            do {
                if (!CacheStore.isFull()) return;
                CacheStore.removeEntries(++level, false);
                if (level == 3) return;
            } while (true);
        }
    }

    public static final void clearLevel(int level) {
        CacheStore.removeEntries(level, true);
    }

    /**
     * Pinned entries are skipped at every level. Level 0 removes expired entries and untagged ones
     * with more than 20 hits, level 1 those stamped at or before the medianPriority midpoint,
     * level 2 those over 2048 bytes, level 3 all. Returns the count removed.
     */
    private static int removeEntries(int level, boolean all) {
        int removed = 0;
        Enumeration enumeration = entries.keys();
        int median = -1;
        while (enumeration.hasMoreElements()) {
            Long key = (Long)enumeration.nextElement();
            Object[] entry = (Object[])entries.get(key);
            long[] meta = (long[])entry[1];
            if (((Boolean)entry[3]).booleanValue()) continue;
            switch (level) {
                case 0: {
                    byte hits = (byte)(meta[1] & 255);
                    if (meta[0] < System.currentTimeMillis() || entry[2] == null && hits > 20) {
                        CacheStore.removeEntry(key);
                        ++removed;
                    }
                    break;
                }
                case 1: {
                    // Computed once per call, before level 1 removals change the range of stamps.
                    if (median == -1) {
                        median = CacheStore.medianPriority();
                    }
                    if ((short)((meta[1] >> 16) & 65535) > median) break;
                    CacheStore.removeEntry(key);
                    ++removed;
                    break;
                }
                case 2: {
                    if (((byte[])entry[0]).length <= 2048) break;
                    CacheStore.removeEntry(key);
                    ++removed;
                    break;
                }
                case 3: {
                    CacheStore.removeEntry(key);
                    ++removed;
                    break;
                }
                default: {
                    break;
                }
            }
            // Above level 0, unless all is set, removal stops as soon as the cache has room.
            if (!CacheStore.isFull() && level != 0 && !all) break;
        }
        return removed;
    }

    /**
     * Returns the midpoint of the oldest and newest sequence stamps, not a true median: stamps 10
     * and 30 give 20. A negative midpoint falls back to oldest.
     */
    private static final int medianPriority() {
        short newest = 0;
        short oldest = sequence;
        Enumeration enumeration = entries.elements();
        while (enumeration.hasMoreElements()) {
            Object[] entry = (Object[])enumeration.nextElement();
            short entrySequence = (short)((((long[])entry[1])[1] >> 16) & 65535);
            if (newest < entrySequence) {
                newest = entrySequence;
            }
            if (oldest <= entrySequence) continue;
            oldest = entrySequence;
        }
        int middle = oldest + (newest - oldest) / 2;
        if (middle >= 0) {
            return middle;
        }
        return oldest;
    }

    /**
     * Serves an entry that is tagged, or unexpired with at most 20 hits, and pins it until
     * release; any other entry is removed and null returned.
     */
    public static final Object[] get(Object key) {
        if (key == null) {
            return null;
        }
        Object[] entry = (Object[])entries.get(key);
        if (entry != null) {
            long[] meta = (long[])entry[1];
            byte hits = (byte)(meta[1] & 255);
            if (entry[2] != null || meta[0] >= System.currentTimeMillis() && hits <= 20) {
                // The low-byte hit count is capped at 126, then the bits from 16 up get the
                // current sequence while the low 16 bits are kept.
                byte newHits = (byte)(hits + 1);
                ((long[])entry[1])[1] = meta[1] & -256L | (long)Math.min(newHits, 126);
                ((long[])entry[1])[1] = meta[1] & 65535 | (long)(sequence << 16);
                entry[3] = new Boolean(true);
            } else {
                CacheStore.removeEntry(key);
                entry = null;
            }
        }
        return entry;
    }

    /**
     * Keeps currentSize equal to the summed data lengths; an absent key changes nothing.
     */
    private static final void removeEntry(Object key) {
        Object[] entry = (Object[])entries.remove(key);
        if (entry != null) {
            currentSize = currentSize - ((byte[])entry[0]).length;
        }
    }

    private static final Object[] createAndStore(int type, Object key, byte[] data, long ttl, String tag) {
        Object[] entry = CacheStore.createEntry(type, data, ttl, tag);
        CacheStore.store(key, entry);
        return entry;
    }

    /**
     * Removing the old entry under the same key first keeps its bytes from being counted twice.
     */
    private static final boolean store(Object key, Object[] entry) {
        if (key != null && entry != null && entry.length >= 4) {
            CacheStore.removeEntry(key);
            currentSize += ((byte[])entry[0]).length;
            entries.put(key, entry);
            return true;
        }
        return false;
    }

    /**
     * Stamped with the current sequence, unpinned and with no hits; expiry is now plus ttl.
     */
    public static final Object[] createEntry(int type, byte[] data, long ttl, String tag) {
        // meta[0]: expiry time; meta[1]: hit count (bits 0-7), type (bits 8-15), sequence (bits 16+)
        long flags = 0;
        flags |= (long)(type << 8);
        flags |= (long)(sequence << 16);
        return new Object[]{data, new long[]{System.currentTimeMillis() + ttl, flags}, tag, new Boolean(false)};
    }

    /**
     * Unpins the entry so eviction may remove it; null or unknown keys are ignored.
     */
    public static final void release(Object key) {
        if (key == null) {
            return;
        }
        Object[] entry = (Object[])entries.get(key);
        if (entry != null && entry.length > 3) {
            entry[3] = new Boolean(false);
        }
    }

    /**
     * Collects keys of unexpired entries whose tag occurs inside text, so tag "b" matches text
     * "a,b". Empty text gives an empty array; each key is cast to Long.
     */
    public static final long[] findKeys(String text) {
        if (Geometry.isEmpty(text)) {
            return new long[0];
        }
        long[] keys = new long[entries.size()];
        int found = 0;
        Enumeration enumeration = entries.keys();
        while (enumeration.hasMoreElements()) {
            Long key = (Long)enumeration.nextElement();
            Object[] entry = (Object[])entries.get(key);
            String tag = (String)entry[2];
            long[] meta = (long[])entry[1];
            if (meta[0] < System.currentTimeMillis() || tag == null || text.indexOf(tag) == -1) continue;
            keys[found++] = key.longValue();
        }
        long[] result = new long[found];
        System.arraycopy(keys, 0, result, 0, found);
        return result;
    }

    /**
     * Saved to the same slot loadBlob reads, which loadPackage tries before the bundled resource.
     */
    public static void saveBlob(byte[] data) {
        SettingsStore.saveStore(SettingsStore.storeNames[26], data);
    }

    private static byte[] loadBlob() {
        return SettingsStore.readStore(SettingsStore.storeNames[26]);
    }

    /**
     * Of the header, a UTF string, two bytes, a section count and a UTF string, only the count is
     * used. Section type 0 is strings and settings, 1 blobs, 2 version; other types are skipped by
     * their int length. Any Throwable, including null or truncated data, gives false.
     */
    public static boolean parseConfig(byte[] data, boolean fromResource) throws Exception {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.readUTF();
            dataInputStream.readByte();
            dataInputStream.readByte();
            int sectionCount = dataInputStream.readByte();
            dataInputStream.readUTF();
            int i = 0;
            while (i < sectionCount) {
                switch (dataInputStream.readByte()) {
                    case 0: {
                        CacheStore.readConfigSection(dataInputStream, fromResource);
                        break;
                    }
                    case 1: {
                        CacheStore.readBlobs(dataInputStream);
                        break;
                    }
                    case 2: {
                        CacheStore.readVersion(dataInputStream);
                        break;
                    }
                    default: {
                        dataInputStream.skip(dataInputStream.readInt());
                    }
                }
                ++i;
            }
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
        finally {
            Geometry.closeQuietly(byteArrayInputStream);
            Geometry.closeQuietly(dataInputStream);
        }
    }

    /**
     * The int sizes the string-table bytes, which are then read at fixed indices into settings.
     * Locale and server id are set only for a saved package, not the bundled one; afterwards the
     * server URL is cleared and settings saved.
     */
    private static void readConfigSection(DataInputStream dataInputStream, boolean fromResource) throws Exception {
        byte[] data = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(data);
        CacheStore.loadStringTable(new ByteArrayInputStream(data));
        GameCanvas.languageCode = CacheStore.readShortSetting();
        SidebarStore.adviseMenuUrl = CacheStore.getString(426);
        if (!fromResource) {
            GameCanvas.locale = SettingsStore.serverId = CacheStore.getString(420);
        }
        SidebarStore.topLevelDomains = Geometry.split(CacheStore.getString(425), ",");
        SidebarStore.subdomainPrefixes = Geometry.split(CacheStore.getString(424), ",");
        SettingsStore.serverUrl = null;
        SettingsStore.save();
    }

    /**
     * The leading int is ignored; the blob table is replaced whole, dropping earlier blobs.
     */
    private static void readBlobs(DataInputStream dataInputStream) throws Exception {
        dataInputStream.readInt();
        int count = dataInputStream.readShort();
        blobs = new Hashtable(count);
        int i = 0;
        while (i < count) {
            String name = dataInputStream.readUTF();
            byte[] data = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(data);
            blobs.put(name, data);
            ++i;
        }
    }

    private static void readVersion(DataInputStream dataInputStream) throws Exception {
        dataInputStream.readInt();
        version = dataInputStream.readUTF();
    }

    /**
     * fromResource tells readConfigSection whether the bundled resource was used.
     */
    public static boolean loadPackage() {
        try {
            boolean fromResource = false;
            byte[] data = CacheStore.loadBlob();
            if (data == null) {
                data = Geometry.readResource("/r.pk", WebClient.instance);
                fromResource = true;
            }
            return CacheStore.parseConfig(data, fromResource);
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * A missing or non-numeric string at index 423 gives 0.
     */
    private static short readShortSetting() {
        short value = 0;
        try {
            value = Short.parseShort(CacheStore.getString(423));
        }
        catch (Exception exception) {
            // empty catch block
        }
        return value;
    }

    /**
     * Returns null unless the entry yields more than one byte; the bytes are read as text and
     * split on commas.
     */
    public static String[] getLanguageList() {
        byte[] data;
        Resource resource = SettingsStore.findEntry("lange_list");
        if ((data = SidebarStore.readNodeBytes(resource)) != null && data.length > 1) {
            return Geometry.split(Geometry.toText(data), ",");
        }
        return null;
    }

}
