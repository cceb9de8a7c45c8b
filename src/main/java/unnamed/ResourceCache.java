/*
 * Holds the program's localized string table and a small in-memory byte cache, and loads strings
 * and packed files from a resource pack. loadResources takes the pack from the store, or from the
 * bundled file when none is stored, and parseResources walks its sections, filling the string
 * table, packedResources and sourceTag and copying some strings into settings. getString must only
 * be called after a string table was read. Cache records are Object arrays of data, a long pair
 * (expiry time and packed hits/type/generation), a tag and an in-use flag. cacheData evicts in
 * rising modes until under the limits, get marks a record in use and release clears it.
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

public final class ResourceCache {
	/**
	 * Parsed string table: stringData holds all strings joined, stringOffsets[i] to
	 * stringOffsets[i+1] bounds string i, and stringCache keeps each substring once built.
	 */
	private static String[] stringCache = null;
	private static int[] stringOffsets = null;
	private static String stringData = null;
	/**
	 * Cache limits checked by isFull: total data bytes and number of stored records.
	 */
	public static int        maxCacheBytes = 51200;                    
	public static byte       maxEntries    = 50;                       
	/**
	 * Sum of the data lengths of stored records, kept in step by cacheData and remove.
	 */
	private static int       cacheBytes   = 0;                       
	private static Hashtable entries   = new Hashtable();                  
	/**
	 * Stamped into bits 16 and up of each record's meta word by createRecord and get; eviction
	 * mode 1 drops records whose stamp is in the older half.
	 */
	public static short    generation = 0;	           
	public static Hashtable packedResources = new Hashtable();
	public static String sourceTag = null;          
	private ResourceCache() {
	}
	/**
	 * Reads a count, a flag byte choosing one UTF string or an int-prefixed char array, then count
	 * short lengths turned into running offsets; e.g. lengths 3 and 5 give offsets 0, 3, 8, so
	 * string 1 is chars 3 to 8. Returns false, leaving the old table in place, when the count is
	 * not positive or a read fails; both streams are closed either way.
	 */
	private static boolean readStringTable(InputStream io) {
		if (io != null) {
			DataInputStream dis = new DataInputStream(io);
			int count = 0;
			try {
				count = dis.readInt();
				if (count > 0) {
					String text = null;
					if (dis.readByte() == 0) {
						text = dis.readUTF();
					} else {
						int charCount = dis.readInt();
						char[] chars = new char[charCount];
						for (int i = 0; i < charCount; i++) {
							chars[i] = dis.readChar();
						}

						text = new String(chars);
					}
					stringData = text;
					stringOffsets = new int[count + 1];
					int length = 0;
					for (int i = 0; i < count; i++) {
						short len = dis.readShort();
						length += len;
						stringOffsets[i + 1] = length;
					}
					stringCache = new String[count];
					return true;
				}
			} catch (IOException ex) {
				return false;
			} finally {
				Geometry.closeQuietly(dis);
				Geometry.closeQuietly(io);
			}
		}
		return false;
	}
	/**
	 * Builds the substring on first use and returns the cached one after that; an id outside 0 to
	 * count-1 throws.
	 */
	public static String getString(int id) {
		if (stringCache[id] == null)
			stringCache[id] = stringData.substring(stringOffsets[id], stringOffsets[id + 1]);
		return stringCache[id];
	}
	/**
	 * Swaps two labels wherever the string table holds them (GameCanvas.toggleFlag, with the on
	 * and off labels 360/397): every string that read s1 reads s2 afterwards and the other way
	 * round, so the entries that name the switch show the other state.
	 */
	public static void replace(String s1, String s2) {
		// stringOffsets holds one more slot than there are strings, so this visits every id.
		for (int id = 0; id < stringOffsets.length - 1; id++) {
			String s = getString(id);
			if (s.equals(s1)) {
				stringCache[id] = s2;
			} else if (s.equals(s2)) {
				stringCache[id] = s1;
			}
		}
	}
	/**
	 * These synchronized pass-throughs to SettingsStore lock on this class, so they never run at
	 * the same time as each other.
	 */
	public static synchronized Resource findResource(String url) {
		return SettingsStore.findEntry(url);
	}
	public static synchronized boolean checkTable(Hashtable hs) {
		return SettingsStore.loadEntries(hs);
	}
	public static synchronized boolean checkTableSet(Hashtable hs) {
		return SettingsStore.saveEntries(hs);
	}
	public static synchronized boolean isReady(){
		return SettingsStore.hasActiveEntry(SettingsStore.storeNames[2]);
	}
	public static boolean setActive(int id){
		return SettingsStore.deleteTheme(id);
	}
	public static int getLevel(int id){
		return SettingsStore.selectTheme(id);
	}
	public static int getCount(){
		return SettingsStore.getThemeCount();
	}
	public final static Image getImage(int id){
		return SettingsStore.getImage(id);
	}
	private final static boolean isFull() {
		return cacheBytes >= maxCacheBytes || entries.size() >= maxEntries;
	}
	/**
	 * A ttl of zero or less gives a record expiring now, with no tag, that is returned without
	 * being stored. Otherwise expired or over-read records are evicted first, then modes 1 to 3
	 * run in turn while the cache stays full, so mode 3 ends by removing releasable records until
	 * there is room.
	 */
	public final static Object[] cacheData(int type, Object key, byte[] data, long ttl, String tag) {
		if (ttl <= 0){
			return createRecord(type, data, 0L, null);		
		}	
		evict(0, false);
		if (isFull()){
			// escalate through the eviction modes while still full
			byte pass = 0;
			do {
				if (!isFull()) {
					break;
				}
				pass++;
				evict(pass, false);
			} while (pass != 3);
		}
		Object record[] = createRecord(type, data, ttl, tag);
		if (key != null && record != null && record.length >= 4) {
			// Dropping any old record under the same key first keeps cacheBytes from counting it
			// twice; a null key leaves the record unstored.
			remove(key);
			cacheBytes += ((byte[]) record[0]).length;
			entries.put(key, record);
		}
		return record;
	}
	public final static boolean canCache(int type, byte byteArray[]) {
		// Refuses when total memory is under 1,000,000 or available memory under 262,144, in the
		// units Platform reports.
		if (Platform.getInstance().totalMemory < 0xf4240L
				|| Platform.getInstance().getAvailableMemory() < 0x40000L){
			return false;		
		}
		// Size caps by type: 1 under 4096 bytes, 2 under 6144, 6 under 10240, 3 and 4 any
		// non-empty size; other types and null or empty data are refused.
		int length = 0;
		if (byteArray != null
				&& (length = byteArray.length) != 0
				&& (type == 1 && length < 4096 || type == 2 && length < 6144
						|| type == 3 || type == 6 && length < 10240 || type == 4)){
			return true;		
		}
		return false;
	}
	public final static void evictAll() {
		evict(3, true);
	}
	/**
	 * Walks all records, skipping those marked in use, and removes by mode: 0 expired ones or
	 * untagged ones read more than 20 times, 1 those of the older generations, 2 those over 2048
	 * bytes, 3 any. Outside mode 0 and unless force is set, it stops as soon as the cache is no
	 * longer full. Returns how many were removed; keys must be Long.
	 */
	private static int evict(int mode, boolean force)
	{
		int evictedCount = 0;
		Enumeration keyEnum = entries.keys();
		int threshold = -1;	    		
		while(keyEnum.hasMoreElements()) {
			Long key = (Long)keyEnum.nextElement();
			Object record[] = (Object[])entries.get(key);
			long meta[] = (long[])record[1];
			if (((Boolean) record[3]).booleanValue()) {
				continue;		
			}
			switch (mode) {
			case 0: // '\0'
				byte hits = (byte) meta[1];
				if (meta[0] >= System.currentTimeMillis()
						&& (record[2] != null || hits <= 20)) {
					continue;	
				}
				Long expiredKey = key;
				remove(expiredKey);
				evictedCount++;
				continue;

			case 1: // '\001'
				// The threshold is worked out once per call as the midpoint between the oldest and
				// newest generation over all records, in use or not; e.g. oldest 4 and newest 10
				// give 7, so generations 4 to 7 go.
				if (threshold == -1) {
					short newest = 0;
					short oldest = generation;
					Enumeration records = entries.elements();
					do {
						if (!records.hasMoreElements())
							break;
						Object other[] = (Object[]) records.nextElement();
						long otherMeta[] = (long[]) other[1];
						short entryGeneration = (short) (int) (otherMeta[1] >> 16 & 65535L);
						if (newest < entryGeneration)
							newest = entryGeneration;
						if (oldest > entryGeneration)
							oldest = entryGeneration;
					} while (true);
					int middle;
					// A negative midpoint falls back to the oldest generation.
					if ((middle = oldest + (newest - oldest) / 2) < 0)
						middle = oldest;
					threshold = middle;
				}
				if ((short) (int) (meta[1] >> 16 & 65535L) <= threshold) {
					evictedCount++;
					Long oldKey = key;
					remove(oldKey);
				}
				break;

			case 2: // '\002'
				if (((byte[]) record[0]).length > 2048) {
					evictedCount++;
					Long largeKey = key;
					remove(largeKey);
				}
				break;

			case 3: // '\003'
				evictedCount++;
				Long anyKey = key;
				remove(anyKey);
				break;
			}
			if (!isFull() && mode != 0 && !force)
				break;
		} 
		return evictedCount;
	}
	private static final void remove(Object instance) {
		
		Object record[];
		if ((record = (Object[]) entries.remove(instance)) != null)
			cacheBytes -= ((byte[]) record[0]).length;
	}
	/**
	 * A record is handed out while it has a tag, or while it is unexpired and read at most 20
	 * times; unlike eviction mode 0, a tagged record is returned here even after expiry. Otherwise
	 * it is removed and null is returned. Each hit bumps the count, capped at 126, and restamps
	 * the current generation.
	 */
	public final static Object[] get(Object instance) {
		if (instance == null){
			return null;
		}	
		Object record[];
		if ((record = (Object[]) entries.get(instance)) != null) {
			// meta[1] packs the hit count in bits 0 to 7, the type in bits 8 to 15 and the
			// generation from bit 16, as built by createRecord.
			long meta[] = (long[]) record[1];
			byte hits = (byte) meta[1];
			if (record[2] != null
					|| meta[0] >= System.currentTimeMillis()
					&& hits <= 20) {
				((long[]) record[1])[1] = meta[1] & ~0xffL
						| Math.min((byte) (hits + 1), 126);
				((long[]) record[1])[1] = meta[1] & 65535L
						| (long) generation << 16;
				// Being in use shields the record from every eviction mode until release is
				// called.
				record[3] = new Boolean(true);
				return record;
			}
			remove(instance);
			record = null;
		}
		return record;
	}
	private static Object[] createRecord(int type, byte[] data, long ttl, String s) {
		// E.g. type 2 with generation 5 gives 2<<8 | 5<<16 = 0x50200, with zero hits.
		long ret =  0L | type << 8 | generation << 16;
		return new Object[] { data,
				new long[] { System.currentTimeMillis() + ttl,ret }, s,new Boolean(false)};
	}
	public final static void release(Object instance) {
		if (instance == null)
			return;
		Object record[];
		if ((record = (Object[]) entries.get(instance)) != null && record.length > 3) {
			record[3] = new Boolean(false);
		}
	}
	/**
	 * Returns the keys of unexpired records whose tag occurs inside s, e.g. tag "img" matches s
	 * "img,css"; untagged records never match.
	 */
	public final static long[] findActiveKeys(String s) {
		if (Geometry.isEmpty(s)){
			return new long[0];			 
		}
		long keys[] = new long[entries.size()];
		int i = 0;
		 for (Enumeration keyEnum = entries.keys(); keyEnum.hasMoreElements();) {
			 Object record[];
			 Long key = (Long)keyEnum.nextElement();
			 String tag = (String)(record = (Object[]) entries.get(key))[2];
			 if (((long[]) record[1])[0] < System.currentTimeMillis()
					|| tag == null || s.indexOf(tag) == -1){
				 continue;	
			 }
			keys[i++] = key.longValue();
		 }
		 // Trims the array sized for every record down to the i matches.
		 long result[] = new long[i];
		 System.arraycopy(keys, 0, result, 0, i);
		 return result;
	}
	public static void storeResource(byte[] data)
    {
		SettingsStore.saveStore(SettingsStore.storeNames[26], data);
    }
	/**
	 * Reads a header of a UTF string, two bytes, a section count byte and another UTF string, then
	 * that many sections, each opened by a type byte; unknown types are skipped by their int
	 * length. Any error thrown anywhere makes it return false, with the sections read so far kept.
	 */
	public static boolean parseResources(byte[] data, boolean prelaunch)
    {
		ByteArrayInputStream bais = null;        
    	DataInputStream dis = null;        
        byte count = 0;
    	try
        {
        	int i = 0;
        	bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            dis.readUTF();            
            dis.readByte();            
            dis.readByte(); 
            count = dis.readByte();	  
            dis.readUTF();            
            for(i = 0; i < count; i++)
            {
                switch(dis.readByte()){
                	case 0: // Strings
		                {
		                    int tl = dis.readInt();
		                    byte string_table[] = new byte[tl];
		                    dis.readFully(string_table);		                    
		                    readStringTable(new ByteArrayInputStream(string_table));		                    
		                    GameCanvas.languageCode = readVersionCode();		       	                                  		                    
		                    // Fixed ids pull settings out of the fresh table: 426 a menu url, 425
		                    // and 424 comma lists, 423 the version code.
		                    SidebarStore.adviseMenuUrl = getString(426);
		                    // Only a stored pack sets the locale and server id; the bundled pack,
		                    // parsed with prelaunch true, leaves them as they are.
		                    if(!prelaunch){
		                    	GameCanvas.locale =  SettingsStore.serverId = getString(420);
		                    }		                    
		                    SidebarStore.topLevelDomains = Geometry.split(getString(425), ",");
		                    SidebarStore.subdomainPrefixes = Geometry.split(getString(424), ",");
		                    SettingsStore.serverUrl = null;
		                    SettingsStore.save();
		                    break;
		                }
                	case 1: // Files
                		//read file pack
                		readPackTable(dis);
		                break;
                	case 2:
		                {
		                	// The section's int length is read and not used, since the single UTF
		                	// string follows directly.
		                	dis.readInt();
		                    sourceTag = dis.readUTF();
		                    break;
		                }   
                	default:
		                {
		                    int skip_len = dis.readInt();                        
		                    dis.skip(skip_len);		                    
		                    break;
		                }
                }
            }
        }
        catch(Throwable t){
        	return false;
        }
        finally
        {
        	Geometry.closeQuietly(bais);
            Geometry.closeQuietly(dis);
        }
    	return true;
    }
	// Pack layout: an int (skipped), a short entry count, then per entry
	// a UTF key, an int length and that many bytes of data.
    private static void readPackTable(DataInputStream dis)
    throws IOException
	{
		dis.readInt();
	    int count = dis.readShort();	    
	    // Each files section replaces the whole map, so only the last such section's entries
	    // remain.
	    packedResources = new Hashtable(count);	    	    
	    for(int i = 0; i < count; i++)
	    {
	        String key = dis.readUTF();	        	      	        
	        int data_len = dis.readInt();	        
	        byte data[] = new byte[data_len];
	        dis.readFully(data);
	        packedResources.put(key, data);
	    }
	}
    public static boolean loadResources()
     {
    	try
        {
    		// stored copy first, bundled file otherwise
    		boolean premsg = false;
    		byte[] f;
    		if((f = SettingsStore.readStore(SettingsStore.storeNames[26])) == null){
    			// A null from the bundled read ends with parseResources returning false.
    			f = Geometry.readResource("/r.pk", WebClient.instance);
    			premsg = true;
    		}
    		return parseResources(f, premsg);
        }
        catch(Exception e){
            return false;
        }        
    }
	// Version code is string 423 of the string table; 0 if it does not parse.
	private static short readVersionCode()
	{
		short code = 0;
		try{
			code = Short.parseShort(getString(423));
		}
		catch (Exception e){
		}
		return code;
	}
	/**
	 * Drops the stored pack and parses the bundled one again, so the strings no longer come from
	 * a pack whose entries could not be saved.
	 */
	public static void rollback()
	{
		SettingsStore.deleteStoreByName(SettingsStore.storeNames[26]);
		loadResources();
	}
	/**
	 * Returns null when the "lange_list" entry yields no data or a single byte; otherwise splits
	 * its text on commas.
	 */
	public static String[] getLangList()
	{
		String[] langlist = null;
		byte[] data = SidebarStore.readNodeBytes(SettingsStore.findEntry("lange_list"));
		if(data != null && data.length > 1)
		{
			String list = Geometry.toText(data);
			langlist = Geometry.split(list, ",");
		}
		return langlist;
	}
}
