/*
 * Keeps the app's settings and resources in MIDP record stores. Static fields hold the live
 * settings. save serializes them into slot 0 of the combined RecordTable named storeNames[25], and
 * load reads them back in the same fixed order. savePrefs and loadPrefs use slot 3, saveLists and
 * loadLists use slot 5, and loadSlot first moves an older per-slot store into the table when the
 * table asks for it. Other data lives in named stores that hold a single newest record: the
 * resource entry table, server info and installed themes. Theme bytes are checked, unpacked and
 * parsed into the header text and the counters and images arrays that findParam and getImage read,
 * while themeSlots, built lazily by initThemes, backs the theme manager page.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 应用设置存储：RMS 表的打开/关闭/读写、运行时配置项、主题与图片资源的持久化。
 */
public final class SettingsStore {

    /**
     * Names of the record stores the app keeps. cleanStores deletes any store on the device whose
     * name is missing here, so a new store name must be added to this list. Indices double as
     * keys: slots 0, 3 and 5 of the combined table migrate from the stores named at those indices.
     * Entry 2 holds the resource entries, entries 6 to 8 hold installed themes 2 to 4 (theme index
     * plus 4), 19 holds server info and 25 names the combined table itself.
     */
    public static final String[] storeNames = {
        "A",

        "B",

        "G1",

        "D",

        "E",

        "F",

        "t0",

        "t1",

        "t2",

        "N",

        "M",

        "GL",

        "GI",

        "GI2",

        "GI3",

        "GD",

        "TMP",

        "NAV1",

        "P",

        "CK",

        "V",

        "RBS",

        "NC",

        "App1",

        "App2",

        "coreA",

        "R"
    };
    // 运行时配置字段，由 readState / serialize 读写
    public static byte mode = 0;
    public static byte level = 3;
    public static byte rank = 3;
    public static byte speed = 1;
    public static byte scale = 1;
    /**
     * Set by reset when scale held a value other than 1. serialize does not write it, so it lasts
     * only for the running session.
     */
    public static boolean dirty = false;
    public static byte volume = 4;
    public static byte quality = 1;
    /**
     * Its default of -1 is restored by clearSession, not by reset.
     */
    public static byte lastIndex = -1;
    public static byte count = 3;
    /**
     * Bit mask: setFlag and clearFlag change single bits, and isFlagOne and isFlagTwo test masks 1
     * and 2. The default 3 sets both low bits.
     */
    public static byte flags = 3;
    public static byte pace = 1;
    public static boolean soundOn = true;
    public static boolean vibrate = false;
    public static byte phase = 0;
    public static byte stage = 0;
    public static byte tier = 0;
    /**
     * readState replaces a stored 0 with 1.
     */
    public static byte loops = 1;
    public static byte pitch = 1;
    public static boolean paused = false;
    public static boolean autoSave = true;
    public static byte tone = 0;
    public static byte gain = 0;
    public static boolean hintsOn = true;
    public static boolean trail = true;
    public static byte shade = 0;
    public static String playerName = "";
    public static String playerTag = "";
    /**
     * Restored from slot 3 by loadPrefs; resetDefaults sets it back to 0.
     */
    public static long lastSync = 0;
    /**
     * Milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day. loadPrefs overwrites it with the
     * stored value.
     */
    public static long syncPeriod = 24 * 60 * 60 * 1000;
    public static boolean smoothScroll = true;
    public static boolean locked = false;
    public static byte width = 1;
    public static byte height = 0;
    public static byte depth = 2;
    public static boolean hidden = false;
    public static boolean fullscreen = true;
    /**
     * reset lowers a value of 2 to 1 and tells NavShortcutStore to update its slot count.
     */
    public static byte slot = -2;
    public static byte index2 = 0;
    /**
     * Third text field of the last theme parsed with readHeader true (see readHeaderName).
     * findParam looks up '%'-terminated values in it.
     */
    private static String header = null;
    public static byte offset = 0;
    public static String serverId;
    public static String serverUrl;
    /** The address the quick-link action (66) opens; while it is empty the action does nothing. */
    public static String quickUrl;
    private static byte retryCount = 0;
    private static byte retryLimit = 0;
    /**
     * loadSlot migrates an old per-slot store into the combined table only while this is true.
     */
    public static boolean enabled = true;
    public static byte extra = 0;

    /**
     * Nine flags. reset replaces the array with these defaults, savePrefs writes the length and
     * each value, and loadPrefs overwrites as many leading entries as the stored count says.
     */
    public static boolean[] visibility = {
        true,
        true,
        true,
        false, false, false, false, false, false,
    };

    /**
     * loadPrefs forces stored values outside 30..999 back to 30; resetDefaults restores 30.
     */
    private static short timeout = 30;
    /**
     * Resource items written to slot 3 by savePrefs, which keeps only the newest five when the
     * table has less than 131072 bytes free.
     */
    public static Vector entries = new Vector(8);
    /**
     * Written to slot 5 with bookmarks by saveLists; clearHistory empties it.
     */
    public static Vector history = new Vector(10);
    public static Vector bookmarks = new Vector(10);
    /**
     * URLs saved in slot 3 and shown by buildRecentMenu. clearRecent empties it together with
     * bookmarks.
     */
    public static Vector recent = new Vector(6);
    /**
     * Set when reset changes mode; stored in slot 0.
     */
    public static boolean changed = false;
    /**
     * Built lazily by initThemes as five rows of {store name, display name, two flag bytes,
     * extracted image data}. Rows 0 and 1 are bundled and have no store name. An empty display
     * name marks a free row for tryInstallTheme.
     */
    private static Object[][] themeSlots;
    private static ItemInfo menu;     // 由 buildMenu 创建并复用

    /**
     * Appended to both "ext:wo:" links on the theme page.
     */
    public static String wapId;
    /**
     * Count of non-empty theme rows; installTheme refuses new themes once it reaches 5.
     */
    private static int themeCount;
    /**
     * 425 values read from a theme by readCounters; entry 247 is copied into
     * GameCanvas.backgroundColor.
     */
    public static int[] counters = new int[425];

    /**
     * Image bytes per index from the current theme, replaced as a whole by readImages. getImage
     * decodes a non-empty entry, and an empty array marks an index whose load failed.
     */
    private static byte[][] images = new byte[93][];

    private SettingsStore() { }

    /**
     * The compound OR narrows back to byte, so a bit index of 8 or more adds nothing. With flags
     * 3, setFlag(2) stores and returns 7.
     */
    public static final byte setFlag(int i) {
        return flags |= (1 << i);
    }

    /**
     * Clears bit i through Geometry.clearMask and narrows the result to byte.
     */
    public static final void clearFlag(int i) {
        flags = (byte) Geometry.clearMask(flags, (1 << i));
    }

    public static final boolean isFlagOne() {
        return Geometry.hasFlag(flags, 1);
    }

    public static final boolean isFlagTwo() {
        return Geometry.hasFlag(flags, 2);
    }

    /**
     * Serializes the fields into slot 0 of the combined table. readState must read the same layout
     * back, field for field.
     */
    public static synchronized boolean save() {
        return saveSlot((byte)0, serialize());
    }

    /**
     * Shared by load and isFirstRun.
     */
    private static synchronized boolean loadState() {
        return readState();
    }

    /**
     * Reads slot 0 in exactly the order serialize writes it. Each bare read skips a placeholder
     * that serialize writes as a constant, so adding or removing a field on one side only shifts
     * every later value. Exceptions are swallowed, and fields after a failing read keep their
     * previous values.
     */
    private static synchronized boolean readState() {
        byte[] data = loadSlot((byte)0);
        boolean ok = false;
        // A missing slot leaves every field untouched apart from the loops check below, and the
        // result is false.
        if (data != null) {
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bai);
            try {
                GameCanvas.clientId = dis.readUTF();
                GameCanvas.serverAddress = dis.readUTF();
                mode = dis.readByte();
                level = dis.readByte();
                speed = dis.readByte();
                volume = dis.readByte();
                quality = dis.readByte();
                flags = dis.readByte();
                phase = dis.readByte();
                dis.readByte();
                stage = dis.readByte();
                tier = dis.readByte();
                loops = dis.readByte();
                pitch = dis.readByte();
                tone = dis.readByte();
                dis.readByte();
                gain = dis.readByte();
                shade = dis.readByte();
                dis.readByte();
                count = dis.readByte();
                soundOn = dis.readBoolean();
                vibrate = dis.readBoolean();
                paused = dis.readBoolean();
                autoSave = dis.readBoolean();
                // serialize writes 0 here, so the loop normally reads nothing; a nonzero count
                // skips that many shorts.
                int size = dis.readInt();
                for(int i = 0; i < size; i++) {
                    dis.readShort();
                }
                // Success is reported once this first block is read. A record that ends after this
                // point still returns true, and the later fields keep their values.
                ok = true;
                SidebarStore.pageUrl = dis.readUTF();
                GameCanvas.sessionId = dis.readUTF();
                SidebarStore.cpCode = dis.readUTF();
                hintsOn = dis.readBoolean();

                dis.readByte();

                width = dis.readByte();
                height = dis.readByte();
                rank = dis.readByte();
                scale = dis.readByte();
                trail = dis.readBoolean();
                SidebarStore.lastDomain = dis.readUTF();
                dis.readBoolean();
                hidden = dis.readBoolean();
                dis.readByte();
                lastIndex = dis.readByte();
                fullscreen = dis.readBoolean();
                slot = dis.readByte();
                playerName = dis.readUTF();
                playerTag = dis.readUTF();
                index2 = dis.readByte();
                // A stored 1 turns capability 18 on; any other value leaves it as it is. This
                // matches the 1 or 0 written by serialize.
                if (1 == dis.readByte()) {
                    Platform.getInstance().setCapability(18);
                }
                dis.readByte();
                smoothScroll = dis.readBoolean();
                locked = dis.readBoolean();

                dis.readByte();

                depth = dis.readByte();
                offset = dis.readByte();
                dis.readByte();
                UsageStats.mode = dis.readByte();
                dis.readByte();
                dis.readByte();
                serverId = dis.readUTF();
                dis.readByte();
                // Key mode is stored as a full int, unlike the byte-sized fields around it.
                InputSettings.setKeyMode(dis.readInt());
                InputSettings.swapped = dis.readBoolean();
                InputSettings.repeat = dis.readBoolean();
                retryCount = dis.readByte();
                retryLimit = dis.readByte();
                changed = dis.readBoolean();
                serverUrl = dis.readUTF();
                pace = dis.readByte();
                extra = dis.readByte();
                InputSettings.layout = dis.readByte();
                InputSettings.noticeShown = dis.readBoolean();
            } catch (Exception e) {
            } finally {
                Geometry.closeQuietly((InputStream)dis);
                Geometry.closeQuietly(bai);
            }
        }
        // Runs whether or not reading succeeded, so a stored 0 becomes 1.
        if(loops == 0) {
            loops = 1;
        }
        return ok;
    }

    /**
     * Writes the fields into a byte array in the fixed slot-0 order; constant writes hold the
     * positions that readState skips. Returns null when any write throws, for example when one of
     * the GameCanvas or SidebarStore strings is null, since writeUTF rejects null. Of the strings
     * written here, only serverId and serverUrl pass through nullToEmpty.
     */
    private static byte[] serialize() {
        // 200 is only the starting capacity; the stream grows as needed.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(bao);
        byte[] bytes = null;
        try {
            dos.writeUTF(GameCanvas.clientId);
            dos.writeUTF(GameCanvas.serverAddress);
            dos.writeByte(mode);
            dos.writeByte(level);
            dos.writeByte(speed);
            dos.writeByte(volume);
            dos.writeByte(quality);
            dos.writeByte(flags);
            dos.writeByte(phase);
            dos.writeByte(0);
            dos.writeByte(stage);
            dos.writeByte(tier);
            dos.writeByte(loops);
            dos.writeByte(pitch);
            dos.writeByte(tone);
            dos.writeByte(1);
            dos.writeByte(gain);
            dos.writeByte(shade);
            dos.writeByte(0);
            dos.writeByte(count);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrate);
            dos.writeBoolean(paused);
            dos.writeBoolean(autoSave);
            // Empty short list: readState reads this count and skips that many shorts.
            dos.writeInt(0);
            dos.writeUTF(SidebarStore.pageUrl);
            dos.writeUTF(GameCanvas.sessionId);
            dos.writeUTF(SidebarStore.cpCode);
            dos.writeBoolean(hintsOn);
            dos.writeByte(0);

            dos.writeByte(width);
            dos.writeByte(height);
            dos.writeByte(rank);
            dos.writeByte(scale);
            dos.writeBoolean(trail);
            dos.writeUTF(SidebarStore.lastDomain);
            dos.writeBoolean(false);
            dos.writeBoolean(hidden);
            dos.writeByte(0);
            dos.writeByte(lastIndex);
            dos.writeBoolean(fullscreen);
            dos.writeByte(slot);
            dos.writeUTF(playerName);
            dos.writeUTF(playerTag);
            dos.writeByte(index2);
            // Capability 18 is stored as one byte, 1 or 0.
            dos.writeByte(Platform.getInstance().hasCapability(18) ? 1 : 0);
            // write(0) emits a single byte, the same as writeByte, matching the skipped readByte
            // in readState.
            dos.write(0);
            dos.writeBoolean(smoothScroll);
            dos.writeBoolean(locked);

            dos.writeByte(0);

            dos.writeByte(depth);
            dos.writeByte(offset);
            dos.writeByte(0);
            dos.writeByte(UsageStats.mode);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeUTF(Geometry.nullToEmpty(serverId));
            dos.writeByte(0);
            dos.writeInt(InputSettings.getKeyMode());
            dos.writeBoolean(InputSettings.swapped);
            dos.writeBoolean(InputSettings.repeat);
            dos.writeByte(retryCount);
            dos.writeByte(retryLimit);
            dos.writeBoolean(changed);
            dos.writeUTF(Geometry.nullToEmpty(serverUrl));
            dos.writeByte(pace);
            dos.writeByte(extra);
            dos.writeByte(InputSettings.layout);
            dos.writeBoolean(InputSettings.noticeShown);
            // Taken only after every write succeeded.
            bytes = bao.toByteArray();
        } catch (Exception e) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(bao);
        }
        return bytes;
    }

    /**
     * Clears UsageStats.state before saving. serialize does not write that state, so only the
     * in-memory value changes.
     */
    public static synchronized boolean resetAndSave() {
        UsageStats.state = 0;
        return save();
    }

    /**
     * persist, commit and update make the same call as save.
     */
    public static synchronized boolean persist() {
        return save();
    }

    /**
     * True when slot 0 held a record whose first block could be read.
     */
    public static synchronized boolean load() {
        return loadState();
    }

    /**
     * True when no settings are stored yet. Otherwise the stored settings of slot 0 are read into
     * the fields, so start-up must call this before anything saves slot 0.
     */
    public static synchronized boolean isFirstRun() {
        return !loadState();
    }

    public static synchronized boolean commit() {
        return save();
    }

    public static synchronized boolean update() {
        return save();
    }

    /**
     * Replaces the store at storeNames[1] with a single record: truncate deletes the store first,
     * and the -1 reserve means the default 3072 spare bytes in hasSpace.
     */
    public static synchronized boolean saveGeneral(byte[] data) {
        return writeStore(storeNames[1], data, true, -1);
    }

    /**
     * Null when the store is missing or empty.
     */
    public static synchronized byte[] loadGeneral() {
        return readStore(storeNames[1]);
    }

    /**
     * With appendSize false, the newest record of storeNames[4] is overwritten in place instead of
     * the store being recreated.
     */
    public static synchronized boolean saveRecord(byte[] data, boolean appendSize) {
        return writeStore(storeNames[4], data, appendSize, -1);
    }

    public static synchronized byte[] loadRecord() {
        return readStore(storeNames[4]);
    }

    /**
     * Puts display settings back to their defaults. Before overwriting, it records two changes:
     * changed when mode was not 0, and dirty when scale was not 1. The session fields (autoSave,
     * pitch, gain, lastIndex) belong to clearSession and stay as they are. Nothing is saved here;
     * callers save afterwards.
     */
    public static synchronized void reset() {

        byte oldMode = mode;
        mode = 0;
        if(oldMode != mode){
            changed = true;
        }     
        volume = 4;
        level = 3;
        rank = 3;
        stage = 0;
        vibrate = false;
        height = 0;
        // A slot of 2 drops to 1 and the navigation shortcuts are told to update their count;
        // other values are kept.
        if(slot == 2){
            slot = 1;

            NavShortcutStore.getInstance().updateSlotCount(true);
        }
        speed = 1;

        if(scale != 1) dirty = true;
        scale = 1;

        loops = 1;
        shade = 0;
        playerName = "";
        playerTag = "";
        count = 3;
        flags = 3;
        tone = 0;
        pace = 1;
        tier = 0;
        soundOn = true;
        paused = false;
        hintsOn = true;
        trail = true;
        index2 = 0;
        depth = 2;
        hidden = false;
        fullscreen = true;
        phase = 0;
        width = 1;
        UsageStats.state = 0;
        smoothScroll = true;
        locked = false;
        InputSettings.layout = 1;
        // A new array, so any reference to the old one keeps the old values.
        visibility = new boolean[]{true, true, true, false, false, false, false, false, false};
        // Called last so that it sees every reset value.
        Geometry.refreshSettings();
    }

    /**
     * Empties the session strings and resets the fields tied to the session. Like reset, it does
     * not save.
     */
    public static synchronized void clearSession() {
        GameCanvas.clientId = "";
        GameCanvas.serverAddress = "";
        GameCanvas.sessionId = "";
        GameCanvas.sessionToken = "";
        GameCanvas.sessionData = "";
        GameCanvas.userAgent = "";
        autoSave = true;
        pitch = 1;
        gain = 0;
        lastIndex = -1;
        SidebarStore.resetParams();
    }

    /**
     * Measures space through the entries store storeNames[2], which openStore creates when it is
     * absent. Returns -1 when the store cannot be opened.
     */
    public static synchronized int getFreeSize() {
        int r = -1;
        RecordStore rs = null;
        try {
            rs = openStore(storeNames[2]);
            if(rs != null){
                r = rs.getSizeAvailable();
            }
        } catch (Exception e) {
        } finally {
            if(rs != null) closeStore(rs);
        }
        return r;
    }

    /**
     * openStore creates a missing store, so an unknown name yields a new empty store and 0. The
     * result is -1 only when opening or counting fails.
     */
    public static synchronized int getRecordCount(String recordStoreName) {
        int r = -1;
        RecordStore tempStore = null;
        try {
            if((tempStore = openStore(recordStoreName)) != null) {
                r = tempStore.getNumRecords();
            }
        } catch(Exception e) {
        } finally {
            closeStore(tempStore);
        }
        return r;
    }

    /**
     * True when the named store holds at least one record.
     */
    public static synchronized boolean hasActiveEntry(String storeName) {
        return getRecordCount(storeName) > 0;
    }

    /**
     * writeStore and readStore turn away the entries store, whose records use the layout of
     * saveEntries and loadEntries.
     */
    private static boolean isOtherStore(String storeName) {
        return storeNames[2].equals(storeName) == false;
    }

    /**
     * Creates the store when it does not exist.
     */
    public static synchronized RecordStore openStore(String storeName) {
        return openStoreImpl(storeName, true);
    }

    /**
     * Opens with authorization mode 0 and writable false, the MIDP private mode. An open failure
     * becomes an Exception naming the table and is rethrown unchecked through rethrow, so callers
     * must catch Exception rather than RecordStoreException.
     */
    private static synchronized RecordStore openStoreImpl(String storeName, boolean create) {
        RecordStore result = null;
        try {
            if (storeName == null) {
                new IllegalArgumentException("openRMSStore(null)");
            }
            String error = null;
            try {
                result = RecordStore.openRecordStore(storeName, create, 0, false);
            } catch (Exception e) {
                error = e.toString();
            }
            if (error != null) {
                throw new Exception("openRecordStore[table:" + storeName + "] fail>>" + error);
            }
        } catch (Throwable thr) { throw rethrow(thr); }
        return result;
    }

    /**
     * Null is ignored and close errors are swallowed, so finally blocks can pass a store that
     * never opened.
     */
    public static synchronized void closeStore(RecordStore recordStore) {
        if(recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch(Exception e) {
        }
    }

    /**
     * True only when free space is strictly larger than the record size plus a reserve; a negative
     * reserve means 3072. With size 1000 and reserve -1, the store needs more than 4072 free
     * bytes, and exactly 4072 fails.
     */
    private static synchronized boolean hasSpace(RecordStore recordStore, int recordStorePositiveSize, int sizeAvailable)
            throws RecordStoreException {
        boolean sizeOffset = true;
        if(recordStore == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        if(sizeAvailable < 0) {
            sizeAvailable = 3072;
        }
        if(recordStore.getSizeAvailable() > (recordStorePositiveSize + sizeAvailable)) {
            sizeOffset = true;
        } else {
            sizeOffset = false;
        }
        return sizeOffset;
    }

    /**
     * Records are stored in the form Geometry.encodeRecord produces, so every read goes back
     * through decodeRecord; addRecord and writeRecord apply the encoding.
     */
    private static synchronized byte[] readRecord(RecordStore recordStore, int recordIndex) throws RecordStoreException {
        return Geometry.decodeRecord(recordStore.getRecord(recordIndex));
    }

    /**
     * Returns the new record id from RMS.
     */
    private static synchronized int addRecord(RecordStore recordStore, byte[] data) throws RecordStoreException {
        int index;
        byte[] buffer = Geometry.encodeRecord(data);
        index = recordStore.addRecord(buffer, 0, buffer.length);
        return index;
    }

    private static synchronized void writeRecord(RecordStore recordStore, byte[] data, int recordId)
            throws RecordStoreException {
        data = Geometry.encodeRecord(data);
        recordStore.setRecord(recordId, data, 0, data.length);
    }

    /**
     * Takes ownership of the open store. It deletes the records, closes the store in every case,
     * then deletes it by name, because MIDP refuses to delete a store that is still open. Returns
     * true only when deleteRecordStore succeeds; errors while deleting records are ignored.
     */
    private static synchronized boolean deleteStore(RecordStore recordStore) {
        boolean sizeOffset = false;
        if(recordStore != null) {
            String storeName = null;
            try {
                RecordEnumeration re;
                storeName = recordStore.getName();
                if((re = recordStore.enumerateRecords(null, null, false)) != null) {
                    // The count is taken once, before any record is deleted.
                    int count = re.numRecords();
                    for(int index = 0; index < count; index++) {
                        recordStore.deleteRecord(re.nextRecordId());
                    }
                }
            } catch(Exception ignore) {
            } finally {
                closeStore(recordStore);
            }
            try {
                RecordStore.deleteRecordStore(storeName);
                sizeOffset = true;
            } catch(Exception ignore) { }
        }
        return sizeOffset;
    }

    /**
     * Opening creates a missing store, so deleting a name that does not exist can still return
     * true after creating and removing it.
     */
    public static synchronized boolean deleteStoreByName(String storeName) {
        if(storeName == null) {
            return false;
        }
        boolean ok = false;
        try {
            ok = deleteStore(openStore(storeName));
        } catch(Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Keeps at most one live record. An empty store gets a new one; otherwise the record with the
     * highest id, the newest since RMS ids grow, is overwritten. maxChars is the spare-space
     * reserve passed to hasSpace. A null store or too little room returns false with nothing
     * written.
     */
    public static synchronized boolean writeLatest(RecordStore recordStore, byte[] data, int maxChars)
            throws RecordStoreException {
        RecordEnumeration re;
        boolean ok = false;
        if(recordStore != null && hasSpace(recordStore, data.length, maxChars)) {
            if((re = recordStore.enumerateRecords(null, null, false)) != null) {
                int count;
                if((count = re.numRecords()) == 0) {
                    ok = addRecord(recordStore, data) != -1;
                } else {
                    int recordId = 0;
                    for(int i = 0; i < count; i++) {
                        // Takes the maximum over all ids because the enumeration order is
                        // unspecified.
                        recordId = Math.max(recordId, re.nextRecordId());
                    }
                    writeRecord(recordStore, data, recordId);
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * With truncate, the store is deleted first and written only if that delete succeeded, which
     * leaves a single fresh record. Without it, the newest record is overwritten. Null data and
     * the entries store are refused. limit is the hasSpace reserve, -1 for the default.
     */
    private static synchronized boolean writeStore(String storeName, byte[] data, boolean truncate, int limit) {
        boolean ok = false;
        if(isOtherStore(storeName)) {
            if(data != null) {
                RecordStore rs = null;
                boolean headerOk = false;
                if(truncate)headerOk = deleteStoreByName(storeName);
                if(truncate == false || truncate && headerOk) {
                    try {
                        rs = openStore(storeName);
                        ok = writeLatest(rs, data, limit);
                    } catch(Exception e) {
                        ok = false;
                    } finally {
                        closeStore(rs);
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Replaces the contents of any named store with data.
     */
    public static boolean saveStore(String storeName, byte[] data) {
        return writeStore(storeName, data, true, -1);
    }

    /**
     * Opens without creating, so a missing store gives null instead of a new empty store.
     */
    public static synchronized byte[] readStore(String storeName) {
        byte[] data = null;
        if(isOtherStore(storeName)) {
            RecordStore recordStore = null;
            try {
                data = readLatestRecord(recordStore = openStoreImpl(storeName, false));
            } catch (Exception ignore) {
            } finally {
                closeStore(recordStore);
            }
        }
        return data;
    }

    /**
     * -1 marks an empty store; otherwise the record with the highest id is decoded and returned.
     */
    public static byte[] readLatestRecord(RecordStore recordStore) throws RecordStoreException {
        byte[] data = null;
        if(recordStore != null) {
            RecordEnumeration re;
            if((re = recordStore.enumerateRecords(null, null, false)) != null) {
                int count = re.numRecords();
                int recordId = -1;
                for(int i = 0; i < count; i++) {
                    recordId = Math.max(recordId, re.nextRecordId());
                }
                if(recordId != -1) {
                    data = readRecord(recordStore, recordId);
                }
            }
        }
        return data;
    }

    /**
     * Serializes one Resource in this order: key, url, title, the three record fields (String,
     * Long, String), ttl, type, compressed, valueType and a length-prefixed value. decodeEntry
     * reads the same order. record must hold exactly those types, or the casts throw and null is
     * returned.
     */
    private static byte[] encodeEntry(Resource resource, String entryKey) {
        byte[] tempImage;
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(entryKey);
            dos.writeUTF(resource.url);
            dos.writeUTF(resource.title);
            dos.writeUTF((String) resource.record[0]);
            dos.writeLong(((Long) resource.record[1]).longValue());
            dos.writeUTF((String) resource.record[2]);
            dos.writeInt(resource.ttl);
            dos.writeByte(resource.type);
            dos.writeBoolean(resource.compressed);
            dos.writeByte(resource.valueType);
            // Only byte[] values of resources whose type is not 1 are kept. Otherwise the
            // resource's own value is set to null and a single zero byte is stored, so after
            // loading, such an entry has a one-byte value.
            if(resource.value != null && resource.value instanceof byte[] && resource.type != 1) {
                tempImage = (byte[])resource.value;
            } else {
                resource.value = null;
                tempImage = new byte[1];
            }
            byte[] imageBytes = tempImage;
            int length = imageBytes.length;
            dos.writeInt(length);
            dos.write(imageBytes, 0, length);
            result = baos.toByteArray();
        } catch (Exception ignore) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(baos);
        }
        return result;
    }

    /**
     * Parses a record made by encodeEntry. When the table already has the key, only that
     * resource's value is replaced and the other stored fields are ignored. Otherwise a new
     * Resource is built and, if a table is given, put under the key. Returns null when parsing
     * fails before a resource is chosen.
     */
    private static Resource decodeEntry(byte[] data, Hashtable existingEntries) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Resource res = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            String key = dis.readUTF();
            String url = dis.readUTF();
            String origin = dis.readUTF();
            String dt0 = dis.readUTF();
            long dt1 = dis.readLong();
            String dt2 = dis.readUTF();
            int item8 = dis.readInt();
            byte item3 = dis.readByte();
            boolean item9 = dis.readBoolean();
            byte item4 = dis.readByte();
            byte[] item5 = new byte[dis.readInt()];
            dis.read(item5);
            if(existingEntries != null && existingEntries.containsKey(key)) {
                res = (Resource) existingEntries.get(key);
                res.value = item5;
            } else {
                res = new Resource();
                res.url = url;
                res.title = origin;
                res.record = new Object[]{dt0, new Long(dt1), dt2};
                res.ttl = item8;
                res.type = item3;
                res.compressed = item9;
                res.valueType = item4;
                res.value = item5;
                if(existingEntries != null) {
                    existingEntries.put(key, res);
                }
            }
        } catch (Exception e) {
            return res;
        } finally {
            Geometry.closeQuietly((InputStream)dis);
            Geometry.closeQuietly(bais);
        }
        return res;
    }

    /**
     * Scans every record of the entries store; Geometry.readFields(data)[0] gives the key of each.
     * The loop does not stop at a match, so with duplicate keys the last matching record wins. An
     * empty key returns null without opening the store.
     */
    public static synchronized Resource findEntry(String key) {
        if(Geometry.isEmpty(key)) {
            return null;
        }
        Resource result = null;
        RecordStore recordStore = null;
        try {
            if((recordStore = openStore(storeNames[2])) != null) {
                RecordEnumeration recordsEnum = null;
                if((recordsEnum = recordStore.enumerateRecords(null, null, false)) != null) {
                    while(recordsEnum.hasNextElement()) {
                        byte[] data = Geometry.decodeRecord(recordsEnum.nextRecord());
                        if(key.equals((String) Geometry.readFields(data)[0])) {
                            result = decodeEntry(data, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return result;
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    /**
     * Merges every stored entry into the given table through decodeEntry. True once the whole
     * enumeration was read.
     */
    public static synchronized boolean loadEntries(Hashtable entries) {
        if(entries == null) {
            return false;
        }
        RecordStore recordStore = null;
        boolean result = false;
        try {
            if((recordStore = openStore(storeNames[2])) != null) {
                RecordEnumeration recordEnumeration = null;
                if((recordEnumeration = recordStore.enumerateRecords(null, null,
                        false)) != null) {
                    while(recordEnumeration.hasNextElement()) {
                        byte[] element = recordEnumeration.nextRecord();
                        byte[] data = Geometry.decodeRecord(element);
                        decodeEntry(data, entries);
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    /**
     * Rewrites the entries store from scratch: it deletes the store, sums the byte[] values for
     * the space check, then adds one record per key. Because deletion comes first, a false result
     * after it leaves the store empty. A null or empty table returns false and leaves the store
     * untouched.
     */
    public static synchronized boolean saveEntries(Hashtable entries) {
        if(entries == null || entries.size() == 0) {
            return false;
        }
        boolean result = false;
        if(deleteStoreByName(storeNames[2])) {
            int totalSize;
            RecordStore recordStore = null;
            try {
                if((recordStore = openStore(storeNames[2])) != null) {
                    Resource resource;
                    Enumeration entriesEnum = null;
                    Enumeration keysEnum = null;
                    totalSize = 0;
                    if((entriesEnum = entries.elements()) != null) {
                        while(entriesEnum.hasMoreElements()) {
                            if((resource = (Resource) entriesEnum.nextElement()).value instanceof byte[]) {
                                totalSize += ((byte[]) resource.value).length;
                            }
                        }
                    }
                    if(hasSpace(recordStore, totalSize, -1)) {
                        if((keysEnum = entries.keys()) != null) {
                            while(keysEnum.hasMoreElements()) {
                                String entryKey = (String) keysEnum.nextElement();
                                addRecord(recordStore, encodeEntry((Resource) entries.get(entryKey), entryKey));
                            }
                            result = true;
                        }
                    }
                }
            } catch (Exception ignore) {
            } finally {
                closeStore(recordStore);
            }
        }
        return result;
    }

    /**
     * Deletes every record store on the device whose name is not in storeNames. For example, a
     * leftover store "X" is removed while "A" is kept. Errors are swallowed.
     */
    public static void cleanStores() {
        String[] availableNames;
        try {
            if((availableNames = RecordStore.listRecordStores()) != null) {
                int i = 0;
                while(i < availableNames.length) {
                    int j = 0;
                    while(j < storeNames.length && !availableNames[i].equals(storeNames[j])) {
                        j++;
                    }
                    if(j >= storeNames.length) {
                        deleteStoreByName(availableNames[i]);
                    }
                    i++;
                }
            }
        } catch(Throwable ignore) {
        }
    }

    /**
     * Builds the theme manager page into the one reused ItemInfo. The page has a title and an
     * "ext:wo:" link, one block per theme row with a non-empty name, then the link again and an
     * optional note. Each row shows the image from themeSlots[i][3] and the name, then a use link,
     * status text or delete link chosen from the row's two flag bytes. Exceptions end building
     * silently and the partly built menu is returned.
     */
    public static ItemInfo buildMenu() {
        try {
            if(menu == null){
                menu=ItemInfo.create();
            }else{
                // A reused menu has its old content released and is re-initialized before the new
                // page is added.
                menu.releaseAll(true);
                menu.reinit();
            }

            menu.setStateBit(9);
            menu.beginPage();
            menu.setMark(1);
            menu.flags |= 2;
            menu.flags |= 4;
            menu.beginSection();
            menu.url = "ext:manager_theme";
            menu.setTitle(ResourceCache.getString(47));
            menu.beginLink(new StringBuffer().append("ext:wo:").append(wapId).toString(), null);
            menu.addText(ResourceCache.getString(49));
            menu.endLink();
            // Theme rows are read lazily on first use.
            if(themeSlots == null) initThemes();
            int i, index, valid;
            index = 0;
            menu.pushEmpty19();
            valid = 0;
            for (i = 0; i < themeSlots.length; i++) {
                if (!Geometry.isEmpty((String)themeSlots[i][1])) {
                    int i2 = i;
                    index++;
                    // index counts only listed rows, so the first, third and fifth listed themes
                    // get the extra style, whatever their slot numbers.
                    if ((index & 0x1) == 1)
                    {
                        Attribute attr = new Attribute();
                        attr.set(0, 0x07f5ff, (byte) 17);
                        attr.set(28, 0xcde9fd, (byte) 17);
                        attr.set(36, 29, (byte) 16);
                        attr.set(32, 1000, (byte) 9);
                        attr.set(26, 0xcde9fd, (byte) 17);
                        attr.set(34, 29, (byte) 16);
                        attr.set(30, 1000, (byte) 9);
                        menu.addStyle(attr);
                    }
                    menu.pushEmpty20();
                    menu.pushByte0();
                    // The image key is "img" plus the slot index, for example "img3".
                    menu.addImage(Geometry.toBytes(new StringBuffer().append("img").append(i2).toString()), null, (byte[]) themeSlots[i][3]);
                    menu.closeBlock();
                    menu.pushByte0();
                    menu.addText((String)themeSlots[i][1]);
                    // Flag byte 1 equal to 0 adds a red star and turns on the note after the list.
                    if (((byte[])themeSlots[i][2])[1] == 0) {
                        Attribute attr = new Attribute();
                        attr.set(4, 0xff0000, (byte) 17);
                        menu.addStyle(attr);
                        menu.addText("*");
                        valid = 1;
                    }
                    menu.newLine();
                    // Flag byte 0 holds the isValidTheme result. A 0 shows a grey star with string
                    // 278 and no use link. Otherwise the row whose index equals phase is marked
                    // current with string 63, and other rows get an "ext:use_theme:" link.
                    byte invokeDelete = ((byte[]) themeSlots[i][2])[0];
                    if (invokeDelete == 0)
                    {
                        Attribute attr = new Attribute();
                        attr.set(4, 0x959595, (byte) 17);
                        menu.addStyle(attr);
                        menu.addText("*");
                        menu.addText(ResourceCache.getString(278));
                    }
                    else if (i2 == phase)
                    {
                        Attribute attr = new Attribute();
                        attr.set(4, 0x959595, (byte) 17);
                        menu.addStyle(attr);
                        menu.addText(ResourceCache.getString(63));
                    }
                    else if (invokeDelete == 1)
                    {
                        menu.beginLink(new StringBuffer().append("ext:use_theme:").append(i2).toString(), null);
                        menu.addText(ResourceCache.getString(48));
                        menu.endLink();
                    }
                    // Slots 0 and 1 are bundled and get no delete link, and neither does the
                    // current theme.
                    if (i2 >= 2 && i2 != phase)
                    {
                        menu.addText("  ");
                        menu.beginLink(new StringBuffer().append("ext:delete_theme:").append(i2).toString(), null);
                        menu.addText(ResourceCache.getString(71));
                        menu.endLink();
                    }
                    menu.closeBlock();
                    menu.closeBlock();
                }
            }

            menu.closeBlock();
            menu.beginLink(new StringBuffer().append("ext:wo:").append(wapId).toString(), null);
            menu.addText(ResourceCache.getString(49));
            menu.endLink();
            if (valid != 0)
            {
                menu.newLine();
                Attribute attr = new Attribute();
                attr.set(0, 0xfdf3d6, (byte) 17);
                menu.addStyle(attr);
                menu.beginSection();
                Attribute attr1 = new Attribute();
                attr1.set(0, (int) 0, (byte) 17);
                menu.addStyle(attr1);
                menu.addText(ResourceCache.getString(291));
                menu.closeBlock();
            }
            menu.endPage();
        } catch(Exception e) {
        }
        return menu;
    }

    /**
     * index is a theme slot, and its store is storeNames[index + 4], so slot 2 maps to "t0". The
     * row is cleared and the count lowered only after the store is deleted. themeSlots must
     * already be built, or the exception returns false after the store is gone.
     */
    public static boolean deleteTheme(int index) {
        try{
            if(!deleteStoreByName(storeNames[index + 4])) {
                return false;
            }
            themeCount--;
            themeSlots[index][1] = null;
            themeSlots[index][2] = null;
            themeSlots[index][3] = null;
            return true;
        } catch(Exception e) {}
        return false;
    }

    /**
     * Loads theme index (0..4) into header, counters and images, and returns index on success.
     * Otherwise it falls back once to bundled theme 0, and returns theme 0's parse code (-1, -2 or
     * -3) if that fails too. For example, selectTheme(3) with a damaged store returns 0 when theme
     * 0 parses.
     */
    public static int selectTheme(int index) {
        if(index < 0 || index > 4)
            return -1;
        int ret;
        byte data[] = readThemeFile(index);
        ret = parseTheme(unpackTheme(data), true);
        if(ret == 1) {
            ret = index;
        } else if(index == 0) {
            return ret;
        } else {
            ret = selectTheme(0);
        }
        return ret;
    }

    /**
     * Result codes: -1 for null data, a missing name or a failed store; -2 when the bytes fail
     * isValidTheme; -3 when five themes already exist; otherwise the slot index. The data must
     * already start with the header that isValidTheme expects, since it is checked before any
     * unpacking. Every negative result shows string 113 followed by any reason text.
     */
    public static int installTheme(byte data[], String fileName) {
        int invokeDelete;
        String errMsg = "";
        if(data == null)
            invokeDelete = -1;
        else
        if(!isValidTheme(data))
        {
            errMsg = (new StringBuffer()).append("\uFF0C").append(ResourceCache.getString(58)).toString();
            invokeDelete = -2;
        } else
        if(getThemeCount() >= 5)
        {
            errMsg = (new StringBuffer()).append("\uFF0C").append(ResourceCache.getString(50)).toString();
            invokeDelete = -3;
        } else
        if(Geometry.isEmpty(readThemeName(data)))
            invokeDelete = -1;
        else
        if((invokeDelete = tryInstallTheme(data, fileName)) == -1)
            errMsg = (new StringBuffer()).append("\uFF0C").append(ResourceCache.getString(290)).toString();
        if(invokeDelete < 0)
            WebClient.controller.showMessage((new StringBuffer()).append(ResourceCache.getString(113)).append(errMsg).toString());
        return invokeDelete;
    }

    /**
     * Takes the first free slot from 2 up, stores the theme there with a 20480-byte reserve and
     * fills the row. If that write fails and a file name is given, the name's bytes are stored
     * instead with a 10240-byte reserve, and flag byte 1 becomes 0, which buildMenu marks with a
     * red star. Returns -1 when no slot is free or the fallback write fails.
     */
    private static int tryInstallTheme(byte data[], String fileName) {
        int index = -1;
        try {
            if(themeSlots == null) initThemes();
            int i;
            i = 2;
            while(i < themeSlots.length) {
                if(Geometry.isEmpty((String)themeSlots[i][1])) {
                    index = i;
                    break;
                }
                i++;
            }
            if(index == -1) return index;
            boolean isNew = true;
            if(!writeStore((String)themeSlots[index][0], data, false, 20480)) {
                if(fileName != null && !writeStore((String)themeSlots[index][0], Geometry.toBytes(fileName), false, 10240))
                    return -1;
                isNew = false;
            }
            themeCount++;
            themeSlots[index][1] = readThemeName(data);
            themeSlots[index][2] = new byte[]{
                isValidTheme(data) ? (byte)1 : 0,
                    (byte)((isNew ? 1 : 0))
            };
            themeSlots[index][3] = extractThemeData(data);
        } catch(Exception e) {
            return -1;
        }
        return index;
    }

    /**
     * Builds five rows: 0 and 1 from bundled resources named by their index, 2 to 4 from the
     * stores storeNames[6..8]. A row whose data is four bytes or shorter stays empty and is not
     * counted. Data that unpacks is named from string 473, string 474 or the theme's own name.
     * Data that fails to unpack is still counted, named with string 304 and flagged invalid.
     */
    private static void initThemes() {
        boolean useLocale;
        themeSlots = new Object[5][4];
        int i = 0;
        do {
            if(i >= themeSlots.length)
                break;
            byte data[] = readThemeFile(i);
            if(i >= 2)
                themeSlots[i][0] = storeNames[i + 4];
            if(data != null && data.length > 4) {
                // Flag byte 1 records whether the raw bytes already began with the marker value
                // that unpackTheme leaves alone.
                useLocale = Geometry.readIntAt(data, 0) == 64700;
                byte[] uctData = unpackTheme(data);
                if(uctData == null) {
                    themeCount++;
                    themeSlots[i][1] = ResourceCache.getString(304);
                    themeSlots[i][2] = new byte[]{
                        0, (byte)(useLocale ? 1 : 0)
                    };
                    themeSlots[i][3] = null;
                } else {
                    themeCount++;
                    themeSlots[i][1] = i != 0 ? i != 1 ? readThemeName(uctData) : ResourceCache.getString(474) : ResourceCache.getString(473);
                    themeSlots[i][2] = new byte[]{
                        isValidTheme(uctData) ? (byte)1 : 0, (byte)(useLocale ? 1 : 0)
                    };
                    themeSlots[i][3] = extractThemeData(uctData);
                }
            }
            i++;
        } while(true);
    }

    /**
     * Slots below 2 come from the bundled resource "/<index>.uct", the others from their store.
     * Null when absent.
     */
    private static byte[] readThemeFile(int index) {
        byte ret[] = null;
        if(index < 2) {
            try {
                ret = Geometry.readResource(Geometry.concat("/", new StringBuffer().append(index).append(".uct").toString()), WebClient.instance);
            } catch(Exception e) { ret = null; }
        } else {
            ret = readStore(storeNames[index + 4]);
        }
        return ret;
    }

    /**
     * Data that already starts with the marker, or is four bytes or shorter, is returned as is;
     * anything else goes through Geometry.unpack.
     */
    private static byte[] unpackTheme(byte[] theme){
        if(theme != null && theme.length > 4  && Geometry.readIntAt(theme, 0) != 64700){
            theme = Geometry.unpack(Geometry.wrap(theme));
        }
        return theme;
    }

    /**
     * Builds the rows on the first call.
     */
    public static int getThemeCount() {
        if(themeSlots == null) initThemes();
        return themeCount;
    }

    /**
     * Looks up the image in ImageCache under "ext:li:<index>", for example "ext:li:7". On a miss,
     * theme bytes in images[index] are decoded when present. With no entry, indices outside 39..44
     * are loaded by name with one retry, and a failed load stores an empty array so later calls
     * skip loading. The result, even null, is put into the cache. index must be below 93.
     */
    public static final Image getImage(int index) {
        String key = Geometry.concat("ext:li:", String.valueOf(index));

        ImageCache.flush();
        Image img = (Image) ImageCache.get(key);
        if(img == null){
            if(images[index] == null){
                if( index < 39 || index > 44){
                    img = Geometry.loadImage(String.valueOf(index));
                    if(img == null){
                        img = Geometry.loadImage(String.valueOf(index));
                    }
                }
                // 加载失败时记为空数组，之后不再尝试加载
                if(img == null){
                    images[index] = new byte[0];
                }
            }else if(images[index].length != 0){
                img = Geometry.decodeImage(images[index], images[index].length);
            }
            ImageCache.put(key, img);
        }
        return img;
    }

    /**
     * Walks the theme header: three ints (the ones isValidTheme checks), two strings, the third
     * string, which is returned, then a short length and that many bytes. This leaves the stream
     * at the counter block, which parseTheme reads next.
     */
    private static final String readHeaderName(DataInputStream dis) throws IOException {
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readUTF();
        dis.readUTF();
        String name = dis.readUTF();
        short len = dis.readShort();
        dis.skip(len);
        return name;
    }

    /**
     * Reads a short count and that many ints, keeping the first 425. When the theme has fewer than
     * 425, counters are first filled from bundled theme 0 by a nested parseTheme. The stored
     * values then overwrite the front, and fixed tail entries are copied from entries 17, 24, 26
     * and 29. With a total of 400, entries 0 to 399 come from the theme, but 389 to 396 are then
     * replaced by entry 17, and 422 keeps the theme-0 value.
     */
    private static final void readCounters(DataInputStream dis) throws IOException {
        short total = dis.readShort();
        int size = counters.length;
        if(total < size) parseTheme(readThemeFile(0), false);
        int tempCounters[] = new int[size];
        int i = 0;
        do {
            if(i >= total)
                break;
            int v = dis.readInt();
            if(i < size) tempCounters[i] = v;
            i++;
        } while(true);
        // Only the first min(425, total) entries are replaced; later ones keep their current or
        // default values.
        System.arraycopy(tempCounters, 0, counters, 0, Math.min(size, total));
        if(total < size){
            for(i = 0; i < 8; i++) {
                counters[i + 389] = counters[17];
            }
        }
        if(total < size){
            counters[417] = counters[29];
            counters[418] = counters[24];
            counters[419] = counters[29];
            counters[420] = counters[29];
            counters[421] = counters[26];
            counters[423] = counters[26];
            counters[424] = counters[29];
        }
        GameCanvas.backgroundColor = counters[247];
    }

    /**
     * Reads a byte count, then for each image a flag byte: 0 for none, or 1 for a short length
     * followed by that many bytes. Any other flag returns -3 and keeps the old images. An image
     * past index 92 ends the loop. On success the whole images array is replaced, so indices that
     * the theme lacks become null and getImage falls back to loading by name.
     */
    private static final int readImages(DataInputStream dis) throws IOException {
        byte total = dis.readByte();
        byte imgs[][] = new byte[images.length][];
        int i = 0;
        do {
            if(i >= total)
                break;
            byte pf = dis.readByte();
            if(pf > 1 || pf < 0)
                return -3;
            if(pf == 1) {
                byte img[] = new byte[dis.readShort()];
                dis.readFully(img);
                if(i >= imgs.length)
                    break;
                imgs[i] = img;
            }
            i++;
        } while(true);
        images = imgs;
        return 1;
    }

    /**
     * Return codes: 1 for success, -1 for null, empty or invalid data, -2 when reading throws, -3
     * for a bad image flag. With readHeader, the header text is kept in header and images are
     * read. Without it, only counters change; readCounters uses this to load theme-0 defaults.
     */
    private static int parseTheme(byte theme[], boolean readHeader) {
        int ret = 0;
        if(theme != null && theme.length > 0 && isValidTheme(theme)) {
            DataInputStream dis = null;
            ByteArrayInputStream input = null;
            LimitedInputStream limited = null;
            int i;
            try {
                input = new ByteArrayInputStream(theme);
                dis = new DataInputStream(input);
                if(readHeader) {
                    header = readHeaderName(dis);
                } else {
                    readHeaderName(dis);
                }
                // The rest of the data is read through a LimitedInputStream over the same byte
                // stream, so reading continues right after the header.
                dis = null;
                (limited = new LimitedInputStream(input)).limit = Integer.MAX_VALUE;
                dis = new DataInputStream(limited);
                readCounters(dis);
                if(readHeader && (i = readImages(dis)) == -3) {
                    return i;
                }
                ret = 1;
            } catch(Throwable e) {
                ret = -2;
            } finally {
                Geometry.closeQuietly((InputStream)dis);
                Geometry.closeQuietly(input);
                Geometry.closeQuietly(limited);
            }
        } else {
            return -1;
        }
        return ret;
    }

    /**
     * Requires the ints at offsets 0, 4 and 8 to be the marker value, 1 and 1.
     */
    private static final boolean isValidTheme(byte theme[]) {
        if(Geometry.readIntAt(theme, 0) == 64700 && Geometry.readIntAt(theme, 4) == 1 && Geometry.readIntAt(theme, 8) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefers the locale-matched name from findLocaleValue and falls back to the string at offset
     * 12. Null when both fail.
     */
    private static final String readThemeName(byte theme[]) {
        String name = null;
        try {
            if(Geometry.isEmpty(name = findLocaleValue(theme))) {
                name = Geometry.readStringAt(theme, 12);
            }
        } catch(Exception e){ }
        return name;
    }

    /**
     * Skips three fields after the 12-byte header, each a two-byte length plus its bytes, then
     * copies the fourth field. With lengths 5, 3 and 10, the fourth length sits at 12 + 7 + 5 + 12
     * = 36, and its bytes start at 38.
     */
    private static final byte[] extractThemeData(byte[] theme) {
        int length = 12;
        for(int i = 0; i < 3; i++) {
            length += Geometry.readLength(theme, length) + 2;
        }
        byte data[] = new byte[Geometry.readLength(theme, length)];
        System.arraycopy(theme, length + 2, data, 0, data.length);
        return data;
    }

    /**
     * True only when phase is 1; buildMenu also compares phase with theme slot indices.
     */
    public static final boolean isBeginner() {
        if(phase == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the first occurrence of key in header, which may lie inside a longer key, and returns
     * the text from one separator character after it up to the next '%'. For header "a=1%b=2%",
     * findParam("b") finds index 4 and returns the substring from 6 to 7, "2". Null when header is
     * empty, the key is absent or no '%' follows.
     */
    public static String findParam(String key) {
        String value = null;
        try {
            int start = 0;
            int end = 0;
            if(!Geometry.hasText(header) || (start = header.indexOf(key)) == -1 || (end = header.indexOf("%", start)) == -1)
                return null;
            value = header.substring(start + key.length() + 1, end);
        } catch(Exception e){
        }
        return value;
    }

    /**
     * Server info lives in its own store, storeNames[19], as one record.
     */
    public static final byte[] loadServerInfo(){
        return readStore(storeNames[19]);
    }

    /**
     * Replaces the contents of that store.
     */
    public static boolean saveServerInfo(byte[] data){
        return writeStore(storeNames[19], data, true, -1);
    }

    /**
     * Returns speed as text, or "99" when Platform.hasCapability2 is true.
     */
    public static String getVersionCode() {
        return !Platform.hasCapability2() ? String.valueOf(speed) : "99";
    }

    /**
     * Opens the combined slot table named storeNames[25]; null when that fails. Each slot call
     * opens it anew.
     */
    public static synchronized RecordTable openSettingsStore(){
        RecordTable result = null;
        try {
            result = RecordTable.open(storeNames[25]);
        } catch (Exception ignore) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the bytes of one slot of the combined table. When the table reports that the slot
     * still needs migration and enabled is true, the newest record of the old store named
     * storeNames[slotIndex] is copied in and committed, and the old store is deleted. The old
     * store is opened without creating, so an absent one fails quietly. The slot is read from the
     * table afterwards.
     */
    public static byte[] loadSlot(byte slotIndex){
        byte[] result = null;
        RecordTable store = null;
        if((store = openSettingsStore()) == null){
            return null;
        }
        // 旧版独立表中的数据迁移到合并存储，成功后删除旧表
        if(store.needsMigration(slotIndex) && enabled){
            String storeName = storeNames[slotIndex];
            byte[] data = null;
            RecordStore recordStore = null;
            boolean readOk = false;
            try {
                data = readLatestRecord(recordStore = openStoreImpl(storeName, false));
                readOk = true;
            } catch (Exception ignore) {
            } finally{
                // After a good read the store stays open, because deleteStore or the close below
                // still needs it.
                if(!readOk) {
                    closeStore(recordStore);
                }
            }
            if(readOk){
                if(data != null){
                    // The old store is deleted only after the table accepted and committed the
                    // copy.
                    if(store.put(slotIndex, data) && store.commit()){
                        deleteStore(recordStore);
                    }
                }else{
                    closeStore(recordStore);
                }
            }
        }
        if(store != null){
            result = store.get(slotIndex);
        }
        return result;
    }

    /**
     * Puts data into the slot and commits. False if opening, put or commit fails.
     */
    public static boolean saveSlot(byte slotIndex, byte[] data){
        RecordTable store = null;
        boolean result = false;
        if((store = openSettingsStore()) == null){
            return false;
        }
        if(result = store.put(slotIndex, data)){
            result &= store.commit();
        }
        return result;
    }

    /**
     * Removes the slot and commits. It is true only when both the remove
     * and the commit succeed.
     */
    public static boolean removeSlot(byte slotIndex){
        boolean result = false;
        RecordTable store = null;
        if((store = openSettingsStore()) == null){
            return false;
        }
        result |= store.remove(slotIndex);
        result &= store.commit();
        return result;
    }

    /**
     * Restores the start page, sync times, timeout and file paths; none of this is saved here.
     */
    public static void resetDefaults() {
        GameCanvas.startPage = null;
        GameCanvas.startPageKind = 0;
        lastSync = 0;
        syncPeriod = 24 * 60 * 60 * 1000;
        FileBrowser.currentDir = "/";
        DownloadListController.pathSeparator = "/";
        timeout = 30;
        DownloadListController.rootPath = "/";
    }

    /**
     * Empties recent and bookmarks and shrinks both to their new size.
     */
    public static final void clearRecent() {
        recent.removeAllElements();
        recent.trimToSize();
        bookmarks.removeAllElements();
        bookmarks.trimToSize();
    }

    /**
     * Drops the stored settings (slot 0) and preferences (slot 3) and the session strings. The
     * caller then restores the defaults with loadDefaults and saves them.
     */
    public static synchronized void clearSystemData() {
        removeSlot((byte) 0);
        removeSlot((byte) 3);
        clearSession();
    }

    /**
     * Puts the display settings and the paths, sync times and timeout back to their defaults.
     */
    public static synchronized void loadDefaults() {
        reset();
        resetDefaults();
    }

    public static final void clearHistory() {
        history.removeAllElements();
        history.trimToSize();
    }

    /**
     * Reads slot 3 in exactly the order savePrefs writes it. Parts of the stream are handed to
     * UsageStats, the page loader, SidebarStore and PageNavigator, so each reader must consume
     * exactly what its writer produced. Any exception stops loading and leaves the remaining
     * values unchanged.
     */
    public static final void loadPrefs() {
        GameCanvas g = GameCanvas.getInstance();
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dp = null;
        try {
            byte[] prefs = loadSlot((byte) 3);
            if (prefs != null) {
                byteArrayInputStream = new ByteArrayInputStream(prefs);
                dp = new DataInputStream(byteArrayInputStream);
                // The leading version byte and the reserved int are skipped.
                dp.readByte();
                dp.readInt();
                lastSync = dp.readLong();
                syncPeriod = dp.readLong();
                // A third long, written as 0, is skipped.
                dp.readLong();
                FileBrowser.currentDir = dp.readUTF();
                DownloadListController.pathSeparator = dp.readUTF();
                byte s = dp.readByte();
                for (int i1 = 0; i1 < s; i1++) {
                    visibility[i1] = dp.readBoolean();
                }
                timeout = dp.readShort();
                // Values below 30 or above 999 fall back to 30; for example 5 becomes 30, while
                // 120 stays.
                timeout = timeout < 30 || timeout > 999 ? 30 : timeout;
                entries.removeAllElements();
                s = dp.readByte();
                for (int i2 = 0; i2 < s; i2++) {
                    Resource n = new Resource();
                    n.type = dp.readByte();
                    n.url = dp.readUTF();
                    n.title = dp.readUTF();
                    entries.addElement(n);
                }
                recent.removeAllElements();
                s = dp.readByte();
                for (int i3 = 0; i3 < s; i3++) {
                    recent.addElement(dp.readUTF());
                }
                UsageStats.readRange(dp, 0, 1);
                g.pageLoader.load(dp);
                SidebarStore.defaultUrl = dp.readUTF();
                GameCanvas.sessionToken = dp.readUTF();
                GameCanvas.sessionSaved = dp.readBoolean();
                dp.readShort();
                UsageStats.readRange(dp, 2, 3);
                DownloadListController.rootPath = dp.readUTF();
                SidebarStore.loadScanCache(dp);
                UsageStats.readRange(dp, 4, 4);
                g.pageLoader.loadInputCounts(dp);
                // A length of 0 means no cache was saved, and PageNavigator is left alone.
                int cacheLength = dp.readInt();
                if (cacheLength > 0) {
                    byte[] cache = new byte[cacheLength];
                    dp.read(cache);
                    PageNavigator.loadCache(cache);
                }
                GameCanvas.startPageKind = dp.readByte();
                GameCanvas.startPage = dp.readUTF();
                // savePrefs writes trafficStats 0 to 2 here and entry 5 below.
                SidebarStore.setTraffic(dp.readLong(), dp.readLong(), dp.readLong());
                SidebarStore.statStartDate = dp.readUTF();
                SidebarStore.trafficStats[5] = dp.readLong();
                SidebarStore.statFlag = dp.readInt();
                short domainCount = dp.readShort();
                SidebarStore.localFoxyDomains = new String[domainCount];
                for (int i4 = 0; i4 < domainCount; i4++) {
                    SidebarStore.localFoxyDomains[i4] = dp.readUTF();
                }
                GameCanvas.sessionData = dp.readUTF();
            }
        } catch (Exception ignored) {
        } finally {
            Geometry.closeQuietly((InputStream) dp);
            Geometry.closeQuietly(byteArrayInputStream);
        }
    }

    /**
     * Builds the slot 3 record that loadPrefs reads and saves it, so both sides must change their
     * layout together. Any exception, including from a null combined table or a null domain list,
     * drops the whole save.
     */
    public static final void savePrefs() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        GameCanvas g = GameCanvas.getInstance();
        try {
            // Version byte 1 and a reserved int; loadPrefs skips both.
            dos.writeByte(1);
            dos.writeInt(0);
            dos.writeLong(lastSync);
            dos.writeLong(syncPeriod);
            dos.writeLong(0L);
            dos.writeUTF(FileBrowser.currentDir);
            dos.writeUTF(DownloadListController.pathSeparator);
            dos.writeByte(visibility.length);
            for (int i = 0 ; i < visibility.length; i++) {
                dos.writeBoolean(visibility[i]);
            }
            dos.writeShort(timeout);


            int i;
            int s = i = entries.size();
            // Free space comes from the combined table; a null table throws here and nothing is
            // saved.
            int freeSize = SettingsStore.openSettingsStore().getFreeSize();
            // With at least five entries and less than 131072 bytes free, only the newest five are
            // written; for 12 entries the loop runs over offsets 7 to 11. Otherwise all entries
            // are written.
            if (s >= 5 && 131072 > freeSize) {
                s = 5;
            }
            dos.writeByte(s);
            for (int offset = i - s; offset < i; offset++) {
                Resource n = (Resource) entries.elementAt(offset);
                dos.writeByte(n.type);
                dos.writeUTF(n.url);
                dos.writeUTF(n.title);
            }

            dos.writeByte(recent.size());
            for (i = 0; i < recent.size(); i++) {
                dos.writeUTF((String) recent.elementAt(i));
            }
            UsageStats.writeRange(dos, 0, 1);
            g.pageLoader.save(dos);
            dos.writeUTF(SidebarStore.defaultUrl);
            dos.writeUTF(GameCanvas.sessionToken);
            dos.writeBoolean(GameCanvas.sessionSaved);
            dos.writeShort(0);
            UsageStats.writeRange(dos, 2, 3);
            dos.writeUTF(DownloadListController.rootPath);
            SidebarStore.saveScanCache(dos);
            UsageStats.writeRange(dos, 4, 4);
            g.pageLoader.saveInputCounts(dos);
            byte[] data = PageNavigator.saveCache();
            // A null cache is written as length 0.
            int size = data == null ? 0 : data.length;
            dos.writeInt(size);
            if (size > 0) {
                dos.write(data);
            }
            dos.writeByte(GameCanvas.startPageKind);
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.startPage));
            dos.writeLong(SidebarStore.trafficStats[0]);
            dos.writeLong(SidebarStore.trafficStats[1]);
            dos.writeLong(SidebarStore.trafficStats[2]);
            dos.writeUTF(Geometry.nullToEmpty(SidebarStore.statStartDate));
            dos.writeLong(SidebarStore.trafficStats[5]);
            dos.writeInt(SidebarStore.statFlag);
            // localFoxyDomains must be non-null; its length is written as a short.
            dos.writeShort(SidebarStore.localFoxyDomains.length);
            for (i = 0; i < SidebarStore.localFoxyDomains.length; i++) {
                dos.writeUTF(SidebarStore.localFoxyDomains[i]);
            }
            dos.writeUTF(GameCanvas.sessionData);
            saveSlot((byte) 3, baos.toByteArray());
        } catch (Exception ignored) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(baos);
        }
    }

    /**
     * Writes history, then bookmarks, to slot 5, each as a byte count followed by UTF strings.
     * loadLists reads the same order.
     */
    public static final void saveLists() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int s = history.size();
            dos.writeByte(s);
            for (int i = 0; i < s; i++) {
                dos.writeUTF((String) history.elementAt(i));
            }
            s = bookmarks.size();
            dos.writeByte(s);
            for (int i2 = 0; i2 < s; i2++) {
                dos.writeUTF((String) bookmarks.elementAt(i2));
            }
            saveSlot((byte) 5, baos.toByteArray());
        } catch (Exception ignored) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(baos);
        }
    }

    /**
     * A missing slot leaves both lists untouched; otherwise each list is cleared before its
     * strings are read.
     */
    public static final void loadLists() {
        ByteArrayInputStream bioStream = null;
        DataInputStream dio = null;
        try {
            byte[] iostate = loadSlot((byte) 5);
            if (iostate != null) {
                bioStream = new ByteArrayInputStream(iostate);
                dio = new DataInputStream(bioStream);
                history.removeAllElements();
                byte s = dio.readByte();
                for (int i2 = 0; i2 < s; i2++) {
                    history.addElement(dio.readUTF());
                }
                s = dio.readByte();
                bookmarks.removeAllElements();
                for (int i3 = 0; i3 < s; i3++) {
                    bookmarks.addElement(dio.readUTF());
                }
            }
        } catch (Exception ignored) {
        } finally {
            Geometry.closeQuietly((InputStream) dio);
            Geometry.closeQuietly(bioStream);
        }
    }

    /**
     * Lists recent URLs under title string 339, cutting each to its first 100 characters.
     */
    public static MenuText buildRecentMenu() {
        MenuText menu = new MenuText(ResourceCache.getString(339));
        int i = 0;
        while (i < recent.size()) {
            String url = (String) recent.elementAt(i);
            if (url.length() > 100) {
                url = url.substring(0, 100);
            }
            menu.append(url, null);
            i++;
        }
        return menu;
    }

    /**
     * Skips two fields with short length prefixes after the 12-byte header, then reads a string of
     * the form "locale-code,name|code,name%". It returns the name whose code equals
     * GameCanvas.locale; for example, "locale-zh,A|en,B%" with locale "en" gives "B". Returns null
     * when nothing matches.
     */
    private static String findLocaleValue(byte data[]) {
        // This third field is the same one readHeaderName returns as header.
        int start = 12;
        for(int i = 0; i < 2; i++)
            start += Geometry.readLength(data, start) + 2;
            String value;
        try {
            value = Geometry.readStringAt(data, start);
            String useT = null;
            if(Geometry.hasText(value)) {
                int index = value.indexOf("locale-");
                if(Geometry.hasText(value) && index >= 0 && index < value.length())
                {
                    int end = value.indexOf("%", index);
                    useT = value.substring("locale-".length(), end);
                }
                String locale;
                if(!Geometry.hasText(useT) || !Geometry.hasText(locale = String.valueOf(GameCanvas.locale)))
                    return null;
                String values[] = Geometry.split(useT, "|");
                for(int i = 0; values != null && i < values.length; i++) {
                    int _t;
                    // Entries without a comma or with another code are skipped, and the first
                    // match wins.
                    if((_t = values[i].indexOf(',')) < 0 || !Geometry.hasText(values[i]) || !values[i].substring(0, _t).equals(locale))
                        continue;
                    value = values[i].substring(_t + 1);
                    return value;
                }
            }
            return null;
        } catch(Exception e) { }
        return null;
    }


    /**
     * T is inferred as an unchecked type at the call site, so the cast lets any Throwable, checked
     * ones included, leave openStoreImpl without a throws clause. The RuntimeException return type
     * lets callers write throw rethrow(t) so that flow visibly ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
