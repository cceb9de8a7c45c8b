/*
 * Wraps one record store per name as an in-memory map from byte ids to byte arrays. open returns
 * the registered instance for a name, or loads the store's latest record into a new one. put, get
 * and remove change only the map; nothing reaches storage until commit writes the whole map back
 * as one record. close closes the store, unregisters the table and clears the map, so put fails
 * until the name is opened again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RecordTable {
    /**
     * Registry of loaded tables by store name, shared by open, isOpen, close and closeAll.
     */
    private static final Hashtable openTables = new Hashtable(5);
    private Hashtable records = null;
    private RecordStore store;
    private String storeName;
    private boolean loaded;

    /**
     * Fails when this table's name is not registered as loaded, as after close, or when data is
     * null; an existing id is overwritten.
     */
    public final boolean put(byte id, byte[] data) {
        if (!RecordTable.isOpen(this.storeName)) {
            return false;
        }
        if (data != null) {
            Byte key = new Byte(id);
            this.records.put(key, data);
            return true;
        }
        return false;
    }

    public final byte[] get(byte id) {
        return (byte[])this.records.get(new Byte(id));
    }

    public final boolean remove(byte id) {
        if (this.records.remove(new Byte(id)) != null) {
            return true;
        }
        return false;
    }

    /**
     * If closing the store throws, the method returns early and the table stays registered and
     * loaded.
     */
    public final synchronized void close() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
        RecordTable.openTables.remove(this.storeName);
        this.store = null;
        this.records.clear();
        this.loaded = false;
    }

    /**
     * True when the map was never loaded or holds nothing under id.
     */
    public final boolean needsMigration(byte id) {
        if (this.records != null && this.records.get(new Byte(id)) != null) {
            return false;
        }
        return true;
    }

    public final synchronized boolean commit() {
        return this.flush();
    }

    /**
     * Repeated calls with one name return the same instance; a failed load throws IOException and
     * registers nothing.
     */
    public static synchronized RecordTable open(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("the aCoreTableName is null");
        }
        if (RecordTable.isOpen(name)) {
            return (RecordTable)openTables.get(name);
        }
        RecordTable recordTable = new RecordTable();
        if (recordTable.load(name)) {
            recordTable.loaded = true;
            openTables.put(name, recordTable);
            return recordTable;
        }
        throw new IOException("load data error!");
    }

    /**
     * Calls close on each registered table; a table whose store fails to close stays registered.
     */
    public static void closeAll() {
        Enumeration enumeration = openTables.elements();
        while (enumeration.hasMoreElements()) {
            ((RecordTable)enumeration.nextElement()).close();
        }
    }

    private static boolean isOpen(String name) {
        RecordTable recordTable = (RecordTable)openTables.get(name);
        if (recordTable != null && recordTable.loaded) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when no store is open or the query throws.
     */
    public final int getFreeSize() {
        int size = -1;
        try {
            size = this.store == null ? -1 : this.store.getSizeAvailable();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return size;
    }

    /**
     * Format: a count byte, then for each entry an id byte, an int length and the bytes. Null data
     * is written as length 0. An empty map gives a single count byte of 0.
     */
    private static byte[] serialize(Hashtable hashtable) {
        int size;
        if ((size = hashtable.size()) == 0) {
            return new byte[] {0};
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Enumeration enumeration = hashtable.keys();
            // The count comes first so deserialize knows how many entries follow.
            dataOutputStream.writeByte(size);
            while (enumeration.hasMoreElements()) {
                Byte key = (Byte)enumeration.nextElement();
                byte[] data = (byte[])hashtable.get(key);
                dataOutputStream.writeByte(key.byteValue());
                if (data != null) {
                    dataOutputStream.writeInt(data.length);
                    dataOutputStream.write(data);
                    continue;
                }
                dataOutputStream.writeInt(0);
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            Geometry.closeQuietly(byteArrayOutputStream);
            Geometry.closeQuietly(dataOutputStream);
        }
    }

    /**
     * A null array gives an empty map; on malformed input the entries read before the error are
     * returned.
     */
    private static Hashtable deserialize(byte[] bytes) {
        Hashtable hashtable = new Hashtable();
        if (bytes == null) {
            return hashtable;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            byte count = dataInputStream.readByte();
            int i = 0;
            while (i < count) {
                byte id = dataInputStream.readByte();
                int length = dataInputStream.readInt();
                byte[] data = new byte[length];
                dataInputStream.read(data);
                hashtable.put(new Byte(id), data);
                ++i;
            }
        }
        catch (Exception exception) {
            return hashtable;
        }
        finally {
            Geometry.closeQuietly(byteArrayInputStream);
            Geometry.closeQuietly((InputStream)dataInputStream);
        }
        return hashtable;
    }

    /**
     * Any exception while opening or reading the store gives false, and open then throws
     * IOException.
     */
    private boolean load(String name) {
        boolean result = false;
        try {
            this.store = SettingsStore.openStore(name);
            this.records = RecordTable.deserialize(SettingsStore.readLatestRecord(this.store));
            this.storeName = name;
            result = true;
        }
        catch (Exception exception) {
            return result;
        }
        return result;
    }

    /**
     * Returns false when the data cannot be built or the write throws.
     */
    private synchronized boolean flush() {
        boolean result = false;
        // The whole map is rewritten as one record each time, so commit cost grows with all data
        // held.
        byte[] data = RecordTable.serialize(this.records);
        if (data != null) {
            try {
                result = SettingsStore.writeLatest(this.store, data, -1);
            }
            catch (Exception exception) {
                return result;
            }
        }
        return result;
    }
}
