/*
 * Keeps a table of resource entries delivered by a server and builds and decodes the tagged trees
 * exchanged with the servers. Each entry is a Resource whose record holds a URL and a last-update
 * time, and whose ttl gives its refresh interval in seconds. requestUpdate picks the most overdue
 * entry and starts a request, and buildRequestBytes serialises the queued titles and client
 * details. refresh later decodes the stored entries into ad slots, sidebar pages, start pages,
 * server settings, dialogs and queued messages, then persists the table. Static helpers keep a
 * cache of URL scan results, a table of two-letter URL parameters that fillParams splices into
 * query strings, traffic counters and channel details, and that parameter table must be built by
 * initParams before resolveParam or saveParams run.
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
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class SidebarStore {
    /**
     * Host suffixes checked by isLocalFoxy. applyUcParams fills it from a comma list and puts a
     * dot in front of each item; an empty array makes every check false.
     */
    public static String[] localFoxyDomains = new String[0];

    /**
     * Sent as the tag-3 string node of the update request whenever it has text.
     */
    public static String pageUrl = "";

    /**
     * Sent in the update request at tag 10 and in the usage report at tag 4. It is also registered
     * as the built-in parameter "cp" when the parameter table is first built.
     */
    public static String cpCode = "";

    /**
     * Title/URL pairs of the entries chosen by requestUpdate. buildRequestBytes turns them into
     * the tag-4 list and empties the vector, so a later request does not resend them.
     */
    private Vector pendingParams = new Vector();
    /**
     * Key/value pairs gathered only while one update request body is being built; they are cleared
     * right after they become the tag-6 list.
     */
    private Vector requestParams = new Vector();
    /**
     * {key, Long time} pairs read by load and held until reload copies them into the matching
     * entries. reload then sets the field to null, so load has to run before the first reload that
     * finds a table.
     */
    private Vector pendingTimestamps = new Vector();

    // 更新本地更新结果时使用
    public String pendingUrl = null;

    public static String defaultUrl = "";

    /**
     * Start time of the last update request. requestUpdate returns false while less than 600000 ms
     * (ten minutes) have passed, unless asked to refresh, which zeroes it.
     */
    private long lastCheckTime = 0;

    /**
     * Cleared while requestUpdate runs and set again on every exit, so a call made meanwhile
     * returns false instead of starting a second request.
     */
    private boolean ready = true;

    /**
     * Set from a server parameter in applyUcParams.
     */
    public static String csiPrefix = "";
    /**
     * Capped at 5 whenever applyUcParams sets it.
     */
    public static byte csiMaxAd = 5;

    /**
     * Canvas that owns the pages, menus and navigation this store drives.
     */
    private GameCanvas host;

    /**
     * Maps an entry name to its Resource. It stays null until ensureStore creates it with room for
     * 64, and most instance methods return early or do nothing while it is null.
     */
    public Hashtable entries = null;

    /**
     * Replaced by the integer value of the matching server parameter.
     */
    public static int downloadSafeFlag = 1; // 下载安全扫描

    /**
     * Default feedback page address, replaced by the "advise_menu" server parameter.
     */
    public static String adviseMenuUrl = "http://feedback.vendor.example/feedback/index/index?instance=EN";

    /**
     * Values of field 4 of the incremental items, kept in the same order as the item chain and
     * never longer than the limit given to collectItems.
     */
    public Vector cachedItems = new Vector();

    /**
     * Four counters: slot 0 holds the general count, and slots 1 to 3 hold the types that
     * inputBoxCount maps to them. They are saved and loaded as four ints in index order.
     */
    public int[] inputBoxCounts = new int[4];

    /**
     * One Object[] per ad slot: {Integer slot key, Byte last rotated index, Vector of item arrays,
     * Boolean set once expired items stop being pruned}. It is null when refresh found no slot
     * with live items.
     */
    private Vector adSlots = null;

    /**
     * Set by touchCheckTime; nextIndex rotates any ad last shown before this instant.
     */
    private long lastRefreshTime = 0;

    /**
     * An ad shown for longer than this many milliseconds is rotated on the next nextIndex call.
     */
    private int refreshIntervalMs = 60 * 1000;

    /**
     * Raised when the stored version differs from the running one, and cleared once refresh has
     * tried to show the help page.
     */
    public static boolean sidebarPending = false; // 版本变化后是否弹出帮助窗口
    /** 上次的版本号. */
    public static String lastDomain = "";

    public static String fileMdiskPrefix = "file|mdisk://";

    /**
     * Host substrings treated as sidebar hosts. The first four are fixed, and applyUcParams
     * appends the server list after them, rebuilding from those four each time.
     */
    private static String[] sidebarDomains = {"vendor.example", "vendor-nav.example", "vendor-web.example", "ext:lp:lp_help"};

    public static String acceptMark;

    /**
     * Maps a URL hash (Integer) to a 9-byte record: the expiry time written by Geometry.putLong in
     * the first eight bytes and the scan result in byte 8.
     */
    private static Hashtable scanCache = new Hashtable(32);
    /** URL缓存时间, 单位毫秒. */
    public static long cacheDurationMs = 1000 * 60 * 60 * 24 * 7;

    /**
     * Scan service endpoints by index: 0 processing, 1 download pre-scan, 2 report, 3 evaluation.
     * Each can be replaced by a server parameter, and shouldScan refuses to scan while index 0 is
     * empty.
     */
    public static String[] safeServerUrls = {
            "http://test.vendor-web.example:8020/security/urlsafe/process",
            "http://test.vendor-web.example:8030/security/downsafe/pre_scan",
            "http://test.vendor-web.example:8020/security/report/report_url",
            "http://test.vendor-web.example:8020/security/evaluate/discuss"
    };

    /**
     * Start of the current one-hour scan window. shouldScan moves it forward and zeroes
     * scanCountHour once an hour has passed.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * shouldScan allows scans only while this stays below 40 within the current hour.
     */
    public static byte scanCountHour = 0; // url安全预检调用次数

    /**
     * shouldScan allows scans only while this stays below 3.
     */
    public static byte scanCount = 0;

    /**
     * Base address of the appeal page, set from a server parameter; showScanResult does nothing
     * while it is empty.
     */
    private static String appealUrl;

    /**
     * Queue of message arrays {Resource body, Byte type, left text, left action, right text, right
     * action}. putMessage keeps at most one per type, and showNextMessage takes them from the
     * front.
     */
    private Vector pendingOps;

    /**
     * Start pages as {key, url, Image}, rebuilt from the "sl_start_search" entry by
     * loadSidebarItems.
     */
    public Vector pageItems = null;

    /**
     * Key of the selected start page; findCurrentPage looks it up in pageItems.
     */
    public String currentPage;

    public byte mode = 0;

    public static String[] topLevelDomains = {"com", "cn", "com.cn", "net", "org", "html", "xhtml", "wml"};
    public static String[] subdomainPrefixes = {"wap.", "www.", "bbs."};

    /**
     * These statics stay null until initParams and are cleared again by resetParams. A null
     * trustedDomains is the marker initParams tests.
     */
    private static String[] trustedDomains = null;
    private static String[] cdDomains = null;
    private static String wildcardTag = null;
    private static String vendorTag = null;
    private static String cdTag = null;
    private static String[] wildcardDomains = null;
    /**
     * The sixteen built-in two-letter keys, each followed by '~'; setParam refuses to overwrite
     * any of them.
     */
    private static String builtinKeys = null;
    /**
     * Number of leading paramEntries slots owned by the built-in keys; saveParams writes only the
     * slots after them.
     */
    private static byte builtinCount = 0;
    /**
     * Every registered key followed by '~', three characters per key, so a key found at position p
     * has its values at paramEntries index p / 3.
     */
    private static StringBuffer keyIndex = null;
    /**
     * One String[] per key, in keyIndex order: element 0 is the value and the rest are the host
     * patterns it may be sent to.
     */
    private static Vector paramEntries = null;
    /**
     * Four ints that applyParamHeader XORs in turn into the bytes of a parameter header, cycling
     * on byte index modulo 4.
     */
    private static int[] xorKey = null;

    /**
     * Set from a server parameter in applyUcParams.
     */
    public static String lxServerAddr;

    public static int statFlag = 0;

    /**
     * Traffic counters. setTraffic stores total, sent and received in slots 0 to 2 and copies
     * total and sent into slots 3 and 4.
     */
    public static long[] trafficStats = {0L, 0L, 0L, 0L, 0L, 0L};

    /**
     * Date the counters last restarted, shown on the traffic page and reset by resetTraffic.
     */
    public static String statStartDate = Geometry.formatDate(2, System.currentTimeMillis());

    /**
     * Sent in the usage report as "telcount" when positive; resetCounters zeroes it.
     */
    public static int telCount = 0;

    /**
     * Sent in the usage report as "smscount" when positive; resetCounters zeroes it.
     */
    public static int smsCount = 0;

    public SidebarStore(GameCanvas host) {
        this.host = host;
    }

    /**
     * 刷新导航地址.
     * @param refresh 是否检查本地资源表
     */
    public final void reload(boolean refresh) {
        // Steps run in order: the table is made to exist, stored update times are applied,
        // "default_us" is added when absent, and defaultUrl is reconciled with it. Any Throwable
        // stops the sequence where it happened and is swallowed.
        try {
            ensureStore(refresh);

            // Times are applied only to keys already present in the table; pairs for other keys
            // are dropped.
            if ((entries != null) && pendingTimestamps != null) {
                int limit = pendingTimestamps.size();
                for (int i = 0; i < limit; i++) {
                    Object[] temp = (Object[]) pendingTimestamps.elementAt(i);

                    String key = (String) temp[0];
                    Long time = (Long) temp[1];

                    if (entries.containsKey(key)) {
                        ((Resource) entries.get(key)).record[1] = time;
                    }
                }

                // Nulling the vector makes every later reload skip this block.
                pendingTimestamps.removeAllElements();
                pendingTimestamps = null;
            }

            // The fallback entry is titled "null", which requestUpdate's first pass treats as a
            // default entry. Its time of 0 makes it overdue at once, and its ttl is 86400 seconds,
            // one day.
            if ((entries != null) && !entries.containsKey("default_us")) {
                Resource entry = new Resource();
                entry.title = "null";
                entry.url = "null";
                entry.ttl = 86400;
                entry.type = 0;
                entry.record = new Object[] { "us.vendor-web.example/usquery.php", new Long(0L), "" };

                entries.put("default_us", entry);
            }

            // A non-empty defaultUrl wins, and setDefaultUrl rewrites the table to match.
            // Otherwise defaultUrl adopts the table's URL, so after the first reload both agree.
            if ((entries != null) && entries.containsKey("default_us")) {
                if (Geometry.hasText(defaultUrl)) {
                    setDefaultUrl(defaultUrl);
                    return;
                }
                defaultUrl = (String) ((Resource) entries.get("default_us")).record[0];
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Creates the host's entry list and the table when missing. With refresh set, the table is
     * also handed to ResourceCache.checkTable.
     */
    public final void ensureStore(boolean refresh) {
        if (host.entryList == null) {
            host.entryList = new Vector();
        }

        if (entries == null) {
            entries = new Hashtable(64);
        }

        if (refresh) {
            ResourceCache.checkTable(entries);
        }
    }

    /**
     * Moves every entry that shares the current default URL onto a new one. Empty input, a missing
     * table or a missing "default_us" entry leaves everything unchanged.
     */
    public final void setDefaultUrl(String defaults) {
        if (Geometry.isEmpty(defaults)) {
            return;
        }

        if ((entries != null) && entries.containsKey("default_us")) {
            Resource defaultUs = (Resource) entries.get("default_us");

            String url = defaults;
            if (url.startsWith("http://")) {
                url = url.substring(7);
            }

            if (!url.equals(defaultUs.record[0])) {
                String original = (String) defaultUs.record[0];
                Enumeration enumeration = entries.elements();

                while (enumeration.hasMoreElements()) {
                    Resource temp = (Resource) enumeration.nextElement();

                    // Every entry whose URL equals the old default is moved, including
                    // "default_us" itself; entries with other URLs keep theirs.
                    if (original.equals(temp.record[0])) {
                        temp.record[0] = url;
                    }
                }
            }
        }
    }

    /**
     * Accepts only 3600 to 604800 seconds (one hour to seven days). A value of 1800, for example,
     * is ignored and the old ttl stays.
     */
    public final void setDefaultInterval(int interval) {
        if (interval < 3600 || interval > 7 * 24 * 60 * 60) {
            return;
        }

        if ((entries != null) && entries.containsKey("default_us")) {
            ((Resource) entries.get("default_us")).ttl = interval;
        }
    }

    /**
     * A time of -1 makes now minus time exceed any ttl, so the next requestUpdate picks this
     * entry.
     */
    public final void expireDefault() {
        if ((entries != null) && entries.containsKey("default_us")) {
            ((Resource) entries.get("default_us")).record[1] = new Long(-1L);
        }
    }

    /**
     * Writes the entry count and then one key and last-update time per entry, the layout load
     * reads back. An IOException stops writing partway and is swallowed.
     */
    public final void save(DataOutputStream out) {
        if ((entries == null) || (out == null)) {
            return;
        }

        try {
            int size = entries.size();
            out.writeInt(size);

            if (size > 0) {
                Enumeration enumeration = entries.keys();

                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    Resource entry = (Resource) entries.get(key);

                    out.writeUTF(key);
                    out.writeLong(((Long) entry.record[1]).longValue());
                }
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Reads the layout written by save and only queues the pairs; reload applies them later. An
     * IOException ends reading, and the pairs read so far are kept.
     */
    public final void load(DataInputStream in) {
        try {
            int size;
            if ((size = in.readInt()) > 0) {
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    long time = in.readLong();
                    pendingTimestamps.addElement(new Object[] { key, new Long(time) });
                }
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * 删除不在导航里的url.
     * @param urls 导航所有项
     */
    public final void prune(Vector urls) {
        if (urls == null) {
            return;
        }

        // Each entry whose URL is not in urls is removed from the table, except "default_us".
        // Removed entries lose their value, except "lp_navi" and "sl_side_bar", which keep it.
        // Removal uses the entry's title as the key.
        Enumeration enumeration = entries.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Resource entry = (Resource) entries.get(key);

            String url = (String) entry.record[0];
            boolean found = false;

            if ((urls != null) && (url != null)) {
                for (int i = 0; i < urls.size(); i++) {
                    if (url.equals((String) urls.elementAt(i))) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found && !"default_us".equals(key)) {
                if (!"lp_navi".equals(key) && !"sl_side_bar".equals(key)) {
                    entry.value = null;
                }
                entries.remove(entry.title);
            }
        }
    }

    /**
     * True only when an entry titled "null", as requestUpdate's default entries are, has exactly
     * this URL. A null argument or a missing table gives false.
     */
    public final boolean hasNullEntry(String url) {
        if ((url == null) || (entries == null)) {
            return false;
        }

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            Resource entry = (Resource) enumeration.nextElement();

            if (entry.title.equals("null") && ((String) entry.record[0]).equals(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the body of an update request: a 16-byte header followed by the encoded request tree.
     * pendingParams and requestParams are emptied as they are used, and any Throwable gives null.
     */
    public final byte[] buildRequestBytes() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // 数据包头
            dos.writeByte(91);
            dos.writeByte(0);
            dos.writeByte(11);
            dos.writeByte(-58);
            // Twelve zero bytes follow the four header bytes, making the header 16 bytes long.
            dos.write(new byte[12]);

            // The header is kept apart because only the tree bytes pass through
            // Geometry.encodePayload before the two are joined.
            byte[] headerBytes = baos.toByteArray();

            Geometry.closeQuietly(baos);
            baos = null;
            Geometry.closeQuietly(dos);
            dos = null;

            // A fresh stream receives only the tree, so its bytes hold no header.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            Resource root = null;

            try {
                Resource trunk = new Resource();

                Resource appParamEntry = buildAppParams((byte) 1);
                Resource deviceParamEntry = buildDeviceParams((byte) 1);
                Resource pageParamEntry = null;
                Resource pendingParamEntry = null;
                // As the values passed throughout this class show, kind 1 nodes carry an Integer,
                // kind 12 a String, kind 13 a byte array and kind 14 an Object[] of child nodes.
                Resource pushModeEntry = newNode(5, (byte) 1, (byte) 1, new Integer(SettingsStore.quality));
                Resource flagEntry = newNode(9, (byte) 1, (byte) 1, new Integer(1));
                Resource cpCodeParamEntry = null;

                // Optional parts stay null when they have nothing to send.
                if (Geometry.hasText(pageUrl)) {
                    pageParamEntry = newNode(3, (byte) 1, (byte) 12, pageUrl);
                }

                if ((pendingParams != null) && (pendingParams.size() > 0)) {
                    pendingParamEntry = buildNodeList(4, pendingParams);
                    pendingParams.removeAllElements();
                }

                // cpCode is sent only when it has text.
                if (Geometry.hasText(cpCode)) {
                    cpCodeParamEntry = newNode(10, (byte) 1, (byte) 12, cpCode);
                }

                // The network type goes first, then every registered parameter whose host list
                // contains cdTag.
                requestParams.addElement(new Object[] { "net_type", SettingsStore.getVersionCode() });
                appendMatchingParams(requestParams, cdTag);

                // The client state encoded by a CancelToken with no item is unwrapped and sent as
                // text under "nemo_data".
                String nemoData = new String(Geometry.unwrapBytes(new CancelToken(null).encode(true)));
                requestParams.addElement(new Object[] { "nemo_data", nemoData });

                // Digest of the concatenated mode string, screen width, screen height and language
                // code; a 240 by 320 screen contributes "240320" after the mode.
                String nemoHash = Geometry.digest(Geometry.toBytes(new StringBuffer()
                        .append(Geometry.stringOf(SettingsStore.mode)).append("")
                        .append(GameCanvas.getInstance().getWidth())
                        .append(GameCanvas.getInstance().getHeight())
                        .append(GameCanvas.languageCode).toString())).toString();
                requestParams.addElement(new Object[] { "nemo_hash", nemoHash });
                requestParams.addElement(new Object[] { "osla", GameCanvas.locale });

                Resource requestParamEntry = buildNodeList(6, requestParams);

                // Emptied so the next request starts from an empty list.
                requestParams.removeAllElements();

                trunk.type = 14;
                // Each part keeps a fixed position in the array. The seventh slot is always null,
                // and absent optional parts stay null in their own slots.
                trunk.value = new Object[] {
                        appParamEntry,
                        deviceParamEntry,
                        pageParamEntry,
                        pendingParamEntry,
                        pushModeEntry,
                        requestParamEntry,
                        null,
                        flagEntry,
                        cpCodeParamEntry
                };

                // Assigned before writing, so the finally block releases the tree even when
                // writing fails.
                root = trunk;
                DocumentSource.writeEntry(dos, root);
            } catch (IOException ignore) {
            } finally {
                Geometry.releaseResource(root);
            }

            // The header is joined to the encoded tree bytes; the streams are closed in the outer
            // finally.
            return Geometry.join(headerBytes, Geometry.encodePayload(baos.toByteArray()));
        } catch (Throwable t) {
            return null;
        } finally {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
        }
    }

    /**
     * Appends {key, value} for each registered parameter, once per host pattern that contains tag
     * as a substring. Patterns start at index 1 because index 0 holds the value; a null or empty
     * table adds nothing.
     */
    private static void appendMatchingParams(Vector params, String tag) {
        if (paramEntries == null || paramEntries.size() == 0) {
            return;
        }
        // keyIndex is non-null whenever paramEntries is, since initParams sets both.
        String[] keys = Geometry.split(keyIndex.toString(), "~");
        for (int i = 0; i < keys.length; i++) {
            int idx;
            String[] values;
            // Only keys whose index lies inside paramEntries and whose array is non-empty are
            // considered.
            if ((idx = indexOfKey(keys[i])) != -1 && idx < paramEntries.size()
                    && (values = (String[]) paramEntries.elementAt(idx)) != null && values.length != 0) {
                for (int j = 1; j < values.length; j++) {
                    if (Geometry.hasText(values[j]) && values[j].indexOf(tag) != -1) {
                        params.addElement(new Object[] { keys[i], values[0] });
                    }
                }
            }
        }
    }

    /**
     * Client identity group (tag 1) with twelve string children. apnType becomes its valueType: 1
     * in the update and host requests, 2 in the report, offline and scan requests.
     */
    private static Resource buildAppParams(byte apnType) {
        Resource clientIdEntry = newNode(1, (byte) 2, (byte) 12, GameCanvas.clientId);
        // 来源
        Resource fromEntry = newNode(2, (byte) 2, (byte) 12, GameCanvas.fromSource);
        // 软件版本号
        Resource verEntry = newNode(3, (byte) 2, (byte) 12, GameCanvas.version);
        Resource buildEntry = newNode(4, (byte) 2, (byte) 12, GameCanvas.buildTag);
        Resource platformEntry = newNode(5, (byte) 2, (byte) 12, GameCanvas.platform);
        // A fixed build string, the same one wrapWithClientInfo and the version line use.
        Resource dataEntry = newNode(6, (byte) 2, (byte) 12, "12090617");
        Resource channelCodeEntry = newNode(7, (byte) 2, (byte) 12, GameCanvas.channelCode);
        Resource modelEntry = newNode(8, (byte) 1, (byte) 12, GameCanvas.product);
        // 当前语言
        Resource langEntry = newNode(9, (byte) 1, (byte) 12, GameCanvas.locale);
        Resource mobileBrowserEntry = newNode(10, (byte) 1, (byte) 12, GameCanvas.browserType);
        Resource browserModeEntry = newNode(11, (byte) 1, (byte) 12, GameCanvas.browserMode);
        Resource pageVerEntry = newNode(12, (byte) 1, (byte) 12, GameCanvas.protocolVersion);

        return newNode(1, apnType, (byte) 14, new Object[] {
                clientIdEntry,
                fromEntry,
                verEntry,
                buildEntry,
                platformEntry,
                dataEntry, channelCodeEntry, modelEntry, langEntry, mobileBrowserEntry,
                browserModeEntry, pageVerEntry });
    }

    /**
     * Device group (tag 2): device id, device info, screen width and height as ints, the UA
     * profile, the user agent, and free space as a decimal string.
     */
    private static Resource buildDeviceParams(byte apnType) {
        int freeSize = SettingsStore.getFreeSize();
        Resource phoneIdEntry = newNode(1, (byte) 1, (byte) 12, Platform.getInstance().deviceId);
        Resource mobileInfoEntry = newNode(2, (byte) 1, (byte) 12, GameCanvas.mobileInfo);
        // 屏幕宽度
        Resource dtWEntry = newNode(3, (byte) 1, (byte) 1,
                new Integer(GameCanvas.getInstance().getWidth()));
        // 屏幕高度
        Resource dtHEntry = newNode(4, (byte) 1, (byte) 1,
                new Integer(GameCanvas.getInstance().getHeight()));
        // 厂商
        Resource factoryEntry = newNode(5, (byte) 1, (byte) 12, Platform.getInstance().uaProfile);
        // 手机类型
        Resource phoneTypeEntry = newNode(6, (byte) 1, (byte) 12, Platform.getInstance().userAgent);
        Resource freeSizeEntry = newNode(7, (byte) 1, (byte) 12, String.valueOf(freeSize));

        return newNode(2, apnType, (byte) 14, new Object[] {
                phoneIdEntry,
                mobileInfoEntry,
                dtWEntry,
                dtHEntry,
                factoryEntry,
                phoneTypeEntry,
                freeSizeEntry });
    }

    /**
     * Links one tag-6 string node per element after trunk through next, in enumeration order;
     * trunk itself keeps no value.
     */
    private static void appendNodes(Enumeration urls, Resource trunk) {
        Resource entry = trunk;

        while (urls.hasMoreElements()) {
            Resource child = newNode(6, (byte) 3, (byte) 12, urls.nextElement());
            entry.next = child;
            entry = child;
        }
    }

    /**
     * Builds a leaf or group node. tag is stored in startIndex as a byte, and every tag used in
     * this class lies between 1 and 15.
     */
    public static Resource newNode(int tag, byte valueType, byte kind, Object value) {
        Resource entry = new Resource();

        entry.startIndex = (byte) tag;
        entry.valueType = valueType;
        entry.type = kind;
        entry.value = value;

        return entry;
    }

    /**
     * Returns the node's value cast to String, or defaults when the node or its value is null; a
     * value of another type throws ClassCastException.
     */
    public static String stringValue(Resource entry, String defaults) {
        if ((entry != null) && (entry.value != null)) {
            return (String) entry.value;
        }

        return defaults;
    }

    /**
     * Returns the node's Integer value, or def when the node or its value is null.
     */
    public static int intValue2(Resource entry, int def) {
        if ((entry != null) && (entry.value != null)) {
            return ((Integer) entry.value).intValue();
        }

        return def;
    }

    /**
     * Returns the node's byte array, or null when the node or its value is null.
     */
    public static byte[] bytesValue(Resource entry) {
        if ((entry != null) && (entry.value != null)) {
            return (byte[]) entry.value;
        }

        return null;
    }

    /**
     * Builds a chain of {key, value} groups, one per Object[] pair in values, all carrying tag and
     * linked through next. Returns the head, or null for an empty vector; two pairs give A with
     * A.next set to B.
     */
    private static Resource buildNodeList(int tag, Vector values) {
        Resource last = null;
        Resource first = null;

        int limit = values.size();

        for (int i = 0; i < limit; i++) {
            Resource entry = new Resource();
            // The first node is both head and tail, so linking starts from the second pair.
            if (last == null) {
                last = entry;
                first = entry;
            }

            entry.startIndex = (byte) tag;
            entry.valueType = 3;
            entry.type = 14;

            Object[] pair = (Object[]) values.elementAt(i);
            Resource keyEntry = newNode(1, (byte) 2, (byte) 12, pair[0]);
            Resource valueEntry = newNode(2, (byte) 2, (byte) 12, pair[1]);

            entry.value = new Object[] { keyEntry, valueEntry };

            if (i > 0) {
                last.next = entry;
                last = entry;
            }
        }

        return first;
    }

    /**
     * Empty template used to decode stored pages. Field 1 holds the page bytes that parseResponse
     * reads, and field 2 is a repeated group of four fields.
     */
    public static Resource buildStatParams() {
        Resource statParams = new Resource();

        Resource actorEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource timeEntry = newNode(2, (byte) 2, (byte) 13, null);
        Resource levelEntry = newNode(3, (byte) 1, (byte) 1, null);
        Resource scoreEntry = newNode(4, (byte) 1, (byte) 1, null);

        Resource statEntry = newNode(1, (byte) 2, (byte) 13, null);

        Resource globalEntry = newNode(2, (byte) 3, (byte) 14, new Object[] {
                actorEntry,
                timeEntry,
                levelEntry,
                scoreEntry
        });

        statParams.type = 14;
        statParams.value = new Object[] {
                statEntry,
                globalEntry
        };

        return statParams;
    }

    /**
     * Empty decoding template: a repeated coordinate group, six single fields, and cell and
     * wireless groups at tags 8 and 9.
     */
    public static Resource buildStartParams() {
        Resource startParams = new Resource();

        Resource coordinatesEntry = new Resource();
        coordinatesEntry.startIndex = 1;
        coordinatesEntry.valueType = 3;
        coordinatesEntry.type = 14;

        Resource latLngEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource timeEntry = newNode(2, (byte) 2, (byte) 12, null);
        Resource directEntry = newNode(3, (byte) 2, (byte) 1, null);
        Resource levelEntry = newNode(4, (byte) 2, (byte) 1, null);
        Resource powerEntry = newNode(5, (byte) 2, (byte) 1, null);
        Resource extEntry = newNode(6, (byte) 2, (byte) 1, null);
        Resource addressEntry = newNode(7, (byte) 1, (byte) 12, null);
        Resource page = newNode(8, (byte) 1, (byte) 13, null);

        coordinatesEntry.value = new Object[] { latLngEntry, timeEntry, directEntry, levelEntry, powerEntry,
                extEntry, addressEntry, page };

        Resource mccEntry = newNode(2, (byte) 1, (byte) 12, null);
        Resource mncEntry = newNode(3, (byte) 1, (byte) 12, null);
        Resource lacEntry = newNode(4, (byte) 1, (byte) 12, null);
        Resource cidEntry = newNode(5, (byte) 1, (byte) 12, null);
        Resource signalEntry = newNode(6, (byte) 1, (byte) 12, null);
        Resource energyEntry = newNode(7, (byte) 1, (byte) 1, null);

        Resource cellEntry = new Resource();
        cellEntry.startIndex = 8;
        cellEntry.valueType = 1;
        cellEntry.type = 14;

        Resource cellIdEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource cellNameEntry = newNode(2, (byte) 1, (byte) 12, null);
        Resource cellExtraEntry = newNode(3, (byte) 1, (byte) 12, null);

        cellEntry.value = new Object[] { cellIdEntry, cellNameEntry, cellExtraEntry };

        Resource wlanEntry = new Resource();
        wlanEntry.startIndex = 9;
        wlanEntry.valueType = 1;
        wlanEntry.type = 14;

        Resource bssidEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource signalEntry2 = newNode(2, (byte) 2, (byte) 12, null);

        wlanEntry.value = new Object[] { bssidEntry, signalEntry2 };

        startParams.type = 14;
        startParams.value = new Object[] { coordinatesEntry,
                mccEntry,
                mncEntry,
                lacEntry,
                cidEntry,
                signalEntry,
                energyEntry,
                cellEntry,
                wlanEntry
        };

        return startParams;
    }

    /**
     * Empty decoding template with one repeated group of five fields.
     */
    public static Resource buildShareParams() {
        Resource sharePageParams = new Resource();

        Resource pageEntry = new Resource();
        pageEntry.startIndex = 1;
        pageEntry.valueType = 3;
        pageEntry.type = 14;

        Resource phoneEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource urlEntry = newNode(2, (byte) 2, (byte) 12, null);
        Resource titleEntry = newNode(3, (byte) 1, (byte) 1, null);
        Resource typeEntry = newNode(4, (byte) 1, (byte) 1, null);
        Resource tagEntry = newNode(5, (byte) 1, (byte) 12, null);

        pageEntry.value = new Object[] { phoneEntry, urlEntry, titleEntry, typeEntry, tagEntry };

        sharePageParams.type = 14;
        sharePageParams.value = new Object[] { pageEntry };

        return sharePageParams;
    }

    /**
     * Empty decoding template for list entries. Each repeated item has string fields 1 and 2, a
     * byte field 3 and an int field 4, which the readers access as children 0 to 3.
     */
    private static Resource buildSearchParams() {
        Resource searchParams = new Resource();

        Resource pageEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource cardIndexEntry = newNode(2, (byte) 2, (byte) 12, null);
        Resource urlEntry = newNode(3, (byte) 2, (byte) 13, null);
        Resource statusEntry = newNode(4, (byte) 1, (byte) 1, null);

        Resource pageEntry2 = newNode(1, (byte) 3, (byte) 14, new Object[] {
                pageEntry,
                cardIndexEntry,
                urlEntry,
                statusEntry
        });

        searchParams.type = 14;
        searchParams.value = new Object[] { pageEntry2 };

        return searchParams;
    }

    /**
     * 解析服务器数据到卡片.
     * @param item 目标卡片
     * @param entry 本地存储
     */
    public final void handleResponse(ItemInfo item, Resource entry) {
        // Public entry to parseResponse; nothing happens when either argument is null.
        parseResponse(item, entry);
    }

    /**
     * Decodes the page bytes held in child 0 of entry into item. A CancelToken reads its part of
     * the stream first, DocumentSource parses the rest, and item gets state bit 2 only when
     * parsing completes. Exceptions are swallowed, and the source is closed whenever it was
     * created.
     */
    private void parseResponse(ItemInfo item, Resource entry) {
        if ((item == null) || (entry == null)) {
            return;
        }

        Resource child = DocumentSource.childAt(entry, 0);
        DocumentSource source = null;

        try {
            byte[] bytes = (byte[]) child.value;

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            RecordReader reader = new RecordReader(bais);
            DataInputStream dis = new DataInputStream(bais);

            int flag = Geometry.packInts(4, 2);
            source = new DocumentSource(host, host.currentPage(), item, dis, reader, flag);

            // The controller shares the data stream with the source, so its readFrom must run
            // before parse to leave the stream at the page content.
            CancelToken controller = new CancelToken(item);
            source.cancelToken = controller;
            controller.input = dis;
            controller.stage = 1;
            // The item gets fresh 14-slot extras and the source two fresh tables before any data
            // is read.
            item.extras = new Object[14];
            source.setTables(new Object[] { new Hashtable(), new Hashtable() });
            controller.readFrom(dis);
            controller.finishRead();
            source.parse();
            item.setStateBit(2);
            source.finish();
        } catch (Exception ignore) {
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Group of four children typed string, int, string and string. children needs at least four
     * elements; null values are allowed.
     */
    private static Resource newNodeWithChildren(int tag, byte type, Object[] children) {
        Resource node = new Resource();

        Resource child1 = newNode(1, (byte) 2, (byte) 12, children[0]);
        Resource child2 = newNode(2, (byte) 2, (byte) 1, children[1]);
        Resource child3 = newNode(3, (byte) 2, (byte) 12, children[2]);
        Resource child4 = newNode(4, (byte) 2, (byte) 12, children[3]);

        node.startIndex = (byte) tag;
        node.valueType = type;
        node.type = 14;
        node.value = new Object[] { child1, child2, child3, child4 };

        return node;
    }

    /**
     * A table with data becomes a chain of entry groups built with field mode 0. A null or empty
     * table becomes one group with four null children and compressed false, which appendSection
     * treats as still empty.
     */
    private static Resource buildHashNode(int tag, Hashtable table) {
        if ((table != null) && !table.isEmpty()) {
            return appendEntries(null, null, tag, (byte) 3, table, (byte) 0);
        }

        Resource trunk = newNodeWithChildren(tag, (byte) 3, new Object[4]);
        trunk.compressed = false;
        return trunk;
    }

    /**
     * Builds the four-field group for one counter. field selects how key and the first count are
     * laid out, and an unknown field gives null.
     */
    private static Resource buildEntryNode(int tag, byte type, String kind, byte field,
            String key, int[] values) {
        Object[] children = new Object[4];

        switch (field) {
            case 0:
                children[0] = key;
                children[1] = new Integer(values[0]);
                children[2] = kind;
                children[3] = null;
                break;
            // Mode 1 splits key at '@': "abc@7" gives name "abc" and extra "7". A key with no '@',
            // or with more than one, keeps the whole key and gets an empty extra.
            case 1: {
                // key格式为 "名称@附加值"
                String[] types = Geometry.split(key, "@");

                if ((types != null) && (types.length == 2)) {
                    children[0] = types[0];
                    children[3] = types[1];
                } else {
                    children[0] = key;
                    children[3] = "";
                }
                children[1] = new Integer(values[0]);
                children[2] = kind;
                break;
            }
            // Mode 2 writes values[0] into four bytes with Geometry.putInt, then sends byte 1 as
            // the count and "byte3:byte2" as the extra string.
            case 2: {
                byte[] bytes = new byte[4];

                Geometry.putInt(bytes, 0, values[0]);
                byte more = bytes[1];
                byte offset = bytes[2];
                String value2 = Geometry.join(String.valueOf(bytes[3]), ":", String.valueOf(offset));

                children[0] = key;
                children[1] = new Integer(more);
                children[2] = kind;
                children[3] = value2;
                break;
            }
            default:
                return null;
        }

        return newNodeWithChildren(tag, type, children);
    }

    /**
     * Builds one group per key of table and links them through next. Each used counter moves
     * values[0] into values[1] and resets values[0] to 0, so the next report counts afresh. The
     * first new node is returned only when trunk was null; with a trunk, the new nodes hang after
     * it and null is returned.
     */
    private static Resource appendEntries(Resource trunk, String kind, int tag, byte type,
            Hashtable table, byte field) {
        if ((table == null) || table.isEmpty()) {
            return null;
        }

        Enumeration enumeration = table.keys();

        Resource first = null;

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            int[] values = (int[]) table.get(key);

            Resource entry = buildEntryNode(tag, type, kind, field, key, values);

            if (entry != null) {
                // Only counters that produced a node are moved; keys skipped for an unknown field
                // keep their count.
                values[1] = values[0];
                values[0] = 0;

                if (trunk == null) {
                    trunk = entry;
                    first = entry;
                    continue;
                }
                trunk.next = entry;
                trunk = entry;
            }
        }

        return first;
    }

    /**
     * Adds the counters of table to the chain that starts at root, reusing root's tag and
     * valueType. An empty placeholder from buildHashNode is first filled with one counter.
     */
    private static void appendSection(Resource root, String kind, Hashtable table, byte field) {
        if ((root == null) || (table == null) || table.isEmpty()) {
            return;
        }

        // A root with compressed false takes the values of one group built from the first key. The
        // flag is then flipped, so later sections append instead of overwriting.
        if (!root.compressed) {
            String key = (String) table.keys().nextElement();

            Resource entry = buildEntryNode(5, (byte) 3, kind, field, key, (int[]) table.get(key));

            root.type = 14;
            root.value = entry.value;
            root.compressed = !root.compressed;

            // The used key is removed from the source table, so the stats table loses that
            // counter.
            table.remove(key);
        }

        // New groups go after the current tail, so earlier sections stay in order.
        Resource tail = root;

        while (tail.next != null) {
            tail = tail.next;
        }

        appendEntries(tail, kind, root.startIndex, root.valueType, table, field);
    }

    /**
     * Builds a usage report. The inner tree of client details and counters is encoded, then
     * wrapped as a byte field in an outer tree with its own 16-byte header. Any failure gives a
     * one-byte array, never null.
     */
    public final byte[] buildReportBytes() {
        byte[] result = null;
        byte[] payload = null;

        Vector attributes = new Vector();

        // The two counts are added only when positive, while "tcn", "net_type" and "de" are always
        // sent.
        if (telCount > 0) {
            attributes.addElement(new String[] { "telcount", String.valueOf(telCount) });
        }

        attributes.addElement(new String[] { "tcn", (Platform.isMobileNetwork() ? "1" : "0") });

        if (smsCount > 0) {
            attributes.addElement(new String[] { "smscount", String.valueOf(smsCount) });
        }

        attributes.addElement(new Object[] { "net_type", SettingsStore.getVersionCode() });
        attributes.addElement(new Object[] { "de", Platform.getInstance().getPlatformName() });
        // Sent only when count 0 is positive; counter slots {3, 2, 2, 1} give
        // "in:3;pr:1;hi:2;bo:2".
        if (inputBoxCount((byte) 0) > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("in:").append(inputBoxCount((byte) 0)).append(";pr:").append(inputBoxCount((byte) 8))
                    .append(";hi:").append(inputBoxCount((byte) 5)).append(";bo:").append(inputBoxCount((byte) 7));
            attributes.addElement(new String[] { "inputbox", sb.toString() });
        }

        Resource root = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // The five counter tables are read from UsageStats.rootTables by position.
            Hashtable clickTable = (Hashtable) UsageStats.rootTables[0];
            Hashtable openTable = (Hashtable) UsageStats.rootTables[1];
            Hashtable dlTable = (Hashtable) UsageStats.rootTables[2];
            Hashtable csiTable = (Hashtable) UsageStats.rootTables[3];
            Hashtable navTable = (Hashtable) UsageStats.rootTables[4];

            Resource appParamEntry = buildAppParams((byte) 2);
            Resource deviceParamEntry = buildDeviceParams((byte) 2);

            Resource acParamEntry = null;
            if (Geometry.hasText(cpCode)) {
                acParamEntry = newNode(4, (byte) 1, (byte) 12, cpCode);
            }

            // Click counters form the tag-5 chain; download, csi and navigation counters are
            // appended to the same chain with their own kind labels.
            Resource adParamEntry = buildHashNode(5, clickTable);

            // Download and csi keys use the '@' split of mode 1, and navigation keys use the
            // packed mode 2.
            appendSection(adParamEntry, "dl", dlTable, (byte) 1);
            appendSection(adParamEntry, "csi", csiTable, (byte) 1);
            appendSection(adParamEntry, "mynav", navTable, (byte) 2);

            Resource openParamEntry = buildHashNode(6, openTable);
            // A null table always gives the empty tag-7 placeholder.
            Resource emptyParamEntry = buildHashNode(7, (Hashtable) null);

            Resource attributeEntry = null;
            // Attribute pairs become the tag-8 list, and the vector is emptied after use.
            if (attributes.size() > 0) {
                attributeEntry = buildNodeList(8, attributes);
                attributes.removeAllElements();
            }

            Resource trunk = new Resource();

            trunk.type = 14;
            trunk.value = new Object[] {
                    appParamEntry,
                    deviceParamEntry,
                    null,
                    acParamEntry,
                    adParamEntry,
                    openParamEntry,
                    emptyParamEntry,
                    attributeEntry
            };

            root = trunk;
            DocumentSource.writeEntry(dos, root);
            payload = baos.toByteArray();
        } catch (IOException ignore) {
        } finally {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
            Geometry.releaseResource(root);
        }

        // The outer envelope is built only when the inner tree encoded without an IOException.
        if (payload != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            Resource entry = null;

            try {
                dout.writeByte(93);
                dout.writeByte(0);
                dout.writeByte(11);
                dout.writeByte(-54);
                // Twelve zero bytes bring the header to 16 bytes, as in the other requests.
                dout.write(new byte[12]);

                Resource lidEntry = newNode(1, (byte) 2, (byte) 12, GameCanvas.clientId);
                Resource currentTime = newNode(2, (byte) 2, (byte) 12,
                        String.valueOf(System.currentTimeMillis()));
                Resource uclogLevelEntry = newNode(3, (byte) 2, (byte) 1, new Integer(0));
                Resource flagEntry = newNode(4, (byte) 2, (byte) 1, new Integer(0));
                // The encoded inner tree travels as a byte field.
                Resource compressEntry = newNode(5, (byte) 2, (byte) 13, payload);

                Resource trunk = new Resource();
                trunk.type = 14;
                trunk.value = new Object[] { lidEntry, currentTime,
                        uclogLevelEntry, flagEntry, compressEntry };
                entry = trunk;

                // encodeNode serialises and releases the outer tree, and its bytes pass through
                // Geometry.encodePayload before being written after the header.
                dout.write(Geometry.encodePayload(encodeNode(entry)));

                result = out.toByteArray();
            } catch (IOException ignore) {
            } finally {
                Geometry.closeQuietly(out);
                Geometry.closeQuietly(dout);
                Geometry.releaseResource(entry);
            }
        }

        // A one-byte array stands for failure, so callers always get a non-null array.
        if (result == null) {
            return new byte[1];
        }

        return result;
    }

    /**
     * Serialises a tree with DocumentSource.writeEntry and releases it in every case; returns null
     * on IOException.
     */
    private static byte[] encodeNode(Resource trunk) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            DocumentSource.writeEntry(dos, trunk);
            return baos.toByteArray();
        } catch (IOException ignore) {
            return null;
        } finally {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
            Geometry.releaseResource(trunk);
        }
    }

    /**
     * Builds a request whose encoded tree follows a 16-byte header; here the tree is encoded first
     * and the header written afterwards. field is sent as the int at tag 3, and failure gives a
     * one-byte array.
     */
    public static byte[] buildOfflineBytes(byte field) {
        byte[] buf = null;
        byte[] result = null;

        Resource root = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            Resource appParamEntry = buildAppParams((byte) 2);
            Resource deviceParamEntry = buildDeviceParams((byte) 2);

            Resource fromMobEntry = newNode(3, (byte) 2, (byte) 1, new Integer(field));
            Resource fromDirectEntry = newNode(4, (byte) 2, (byte) 1, new Integer(0));
            // Tag 5 is left null, and tag 6 carries a fixed agent string.
            Resource uaEntry = newNode(6, (byte) 2, (byte) 12, "ucbrowser");

            Resource trunk = new Resource();

            trunk.type = 14;
            trunk.value = new Object[] {
                    appParamEntry,
                    deviceParamEntry,
                    fromMobEntry,
                    fromDirectEntry,
                    null,
                    uaEntry
            };

            root = trunk;
            DocumentSource.writeEntry(dos, root);

            buf = Geometry.encodePayload(baos.toByteArray());
        } catch (IOException ignore) {
        } finally {
            Geometry.closeQuietly(baos);
            // The streams are nulled so the header stage creates new ones.
            baos = null;
            Geometry.closeQuietly(dos);
            dos = null;
            Geometry.releaseResource(root);
        }

        // The header is written only when the tree was encoded.
        if (buf != null) {
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeByte(95);
                dos.writeByte(0);
                dos.writeByte(11);
                dos.writeByte(-50);
                dos.write(new byte[12]);

                dos.write(buf);

                result = baos.toByteArray();
            } catch (Exception ignore) {
            } finally {
                Geometry.closeQuietly(baos);
                Geometry.closeQuietly(dos);
            }
        }

        if (result == null) {
            return new byte[1];
        }

        return result;
    }

    /**
     * Empty decoding template of nine fields; field 6 is a group with no child fields.
     */
    public static Resource buildFullTree() {
        Resource root = newNode(1, (byte) 2, (byte) 1, null);
        Resource key = newNode(2, (byte) 2, (byte) 12, null);
        Resource expire = newNode(3, (byte) 2, (byte) 1, null);
        Resource value = newNode(4, (byte) 2, (byte) 12, null);
        Resource name = newNode(5, (byte) 2, (byte) 12, null);
        Resource field3 = newNode(6, (byte) 1, (byte) 14, null);
        Resource pmid = newNode(7, (byte) 1, (byte) 12, null);
        Resource timestamp = newNode(8, (byte) 2, (byte) 12, null);
        Resource rts = newNode(9, (byte) 2, (byte) 12, null);

        Resource trunk = new Resource();
        trunk.type = 14;
        trunk.value = new Object[] { root, key, expire, value, name,
                field3, pmid, timestamp, rts };

        return trunk;
    }

    /**
     * 按增量模板解析数据.
     * <p>字段: [0:limit 1:expect 2:reset 3:delta]</p>
     */
    private static Resource buildPreparedRoot(Resource response) {
        // Decodes response with the incremental template: three int fields and a repeated group at
        // tag 4 whose eight fields are action, source, position, id, value, icon, data and flag.
        // Returns the first decoded result, or null.
        Resource template = new Resource();
        Resource limitEntry = newNode(1, (byte) 2, (byte) 1, null);
        Resource expectEntry = newNode(2, (byte) 2, (byte) 1, null);
        Resource resetEntry = newNode(3, (byte) 2, (byte) 1, null);

        Resource deltaEntry = new Resource();
        deltaEntry.startIndex = 4;
        deltaEntry.valueType = 3;
        deltaEntry.type = 14;

        Resource actionEntry = newNode(1, (byte) 1, (byte) 1, null);
        Resource sourceEntry = newNode(2, (byte) 1, (byte) 1, null);
        Resource positionEntry = newNode(3, (byte) 1, (byte) 1, null);
        Resource lidEntry = newNode(4, (byte) 2, (byte) 12, null);
        Resource valueEntry = newNode(5, (byte) 1, (byte) 12, null);
        Resource iconEntry = newNode(6, (byte) 1, (byte) 13, null);
        Resource dataEntry = newNode(7, (byte) 1, (byte) 13, null);
        Resource flagEntry = newNode(8, (byte) 1, (byte) 1, null);

        deltaEntry.value = new Object[] { actionEntry, sourceEntry, positionEntry, lidEntry, valueEntry,
                iconEntry, dataEntry, flagEntry };

        template.type = 14;
        template.value = new Object[] { limitEntry, expectEntry, resetEntry, deltaEntry };

        // A temporary one-entry table keyed by the response title lets fetchAll find it without
        // touching entries.
        Hashtable table = new Hashtable();
        table.put(response.title, response);

        Vector results = DocumentSource.fetchAll(table, response.title, template);
        Resource result = null;
        if ((results != null) && (results.size() > 0)) {
            result = (Resource) results.elementAt(0);
        }

        return result;
    }

    /**
     * Rebuilds cachedItems from field 4 of each item in the chain, skipping items without a value
     * and stopping at limit. With limit 2 and five valued items, only the first two are kept;
     * items must not be null.
     */
    private void collectItems(Resource items, int limit) {
        if (cachedItems.size() > 0) {
            cachedItems.removeAllElements();
        }

        Resource entry = items;

        do {
            Resource value = DocumentSource.childAt(entry, 4);

            if ((value != null) && (value.value != null)) {
                // The limit is checked before adding, so exactly limit values fit.
                if (cachedItems.size() >= limit) {
                    return;
                }

                cachedItems.addElement(value.value);
            }
        } while ((entry = entry.next) != null);
    }

    /**
     * 接收增量数据.
     * @param dest 旧数据
     * @param delta 增量数据
     * <p>delta: [0:action 2:index 3:lid 4:value] <br>
     * action={0 item_insert, 1 item_delete, 2 item_replace}</p>
     */
    public final void handleRefresh(Resource dest, Resource delta) {
        // Merges incremental data. With no old data, or a reset flag of 1, the new items simply
        // become cachedItems. Otherwise each delta item inserts, deletes or replaces the old item
        // at its 1-based position, cachedItems follows, an optional checksum is checked, and the
        // merged tree is re-encoded into delta.value. Exceptions are swallowed.
        try {
            if ((delta == null) || (delta.value == null)) {
                return;
            }

            Resource meta = buildPreparedRoot(delta);
            if (meta == null) {
                return;
            }

            Resource limitEntry = DocumentSource.childAt(meta, 0);

            // 50 items are allowed when the limit field is absent.
            int limit = (limitEntry == null) ? 50
                    : ((Integer) limitEntry.value).intValue();
            Resource dataEntry = DocumentSource.childAt(meta, 3);

            if (dest == null) {
                collectItems(dataEntry, limit);
            } else {
                Resource resetEntry = DocumentSource.childAt(meta, 2);
                int reset = (resetEntry == null) ? 0 : ((Integer) resetEntry.value).intValue();

                // 全量数据
                if (reset == 1) {
                    collectItems(dataEntry, limit);
                } else {
                    // The old data is decoded and then released; the merged chain is built from
                    // the decoded copy.
                    Resource header = buildPreparedRoot(dest);
                    Geometry.releaseResource(dest);
                    if (header != null) {
                        Resource destEntry = DocumentSource.childAt(header, 3);

                        Resource element = dataEntry;
                        Resource following;

                        do {
                            // The next item is saved first because the current one is relinked
                            // into the old chain.
                            following = element.next;

                            Resource act = DocumentSource.childAt(element, 0);
                            int action = (act == null) ? -1 : ((Integer) act.value).intValue();

                            Resource index = DocumentSource.childAt(element, 2);
                            int finalExpect = (index == null) ? -1 : ((Integer) index.value).intValue();

                            // Items without an action, or with a position below 0 or above limit,
                            // are skipped. Position 0 passes this test but matches no place below,
                            // so it changes nothing.
                            if ((action != -1) && (finalExpect >= 0) && (finalExpect <= limit)) {
                                Resource maintain = destEntry;
                                int expect = 1;

                                do { // 定位插入位置
                                    // Walks to the node before the target while expect counts 1, 2
                                    // and so on as maintain advances. For position 3, the first
                                    // pass compares 1 with 2 and maintain moves to node 2; the
                                    // second pass matches, so the new item lands third. Position 1
                                    // matches at once and works on the head.
                                    if ((expect++ == (finalExpect - 1)) || (finalExpect == 1)) {
                                        Resource next = maintain.next;
                                        Resource cand = DocumentSource.childAt(element, 4);

                                        switch (action) {
                                            case 0: // item_insert
                                                // At position 1 the item becomes the new head.
                                                if (finalExpect == 1) {
                                                    element.next = destEntry;
                                                    destEntry = element;
                                                } else {
                                                    maintain.next = element;
                                                    element.next = next;
                                                }

                                                // The mirror list takes the value only when the
                                                // index is at most its size, so an insert right
                                                // after its last element is allowed.
                                                if ((finalExpect - 1) <= cachedItems.size()) {
                                                    cachedItems.insertElementAt(cand.value, finalExpect - 1);
                                                }
                                                break;
                                            // Delete unlinks the node after maintain, or the head
                                            // at position 1.
                                            case 1: // item_delete
                                                if (finalExpect == 1) {
                                                    destEntry = destEntry.next;
                                                } else {
                                                    maintain.next = (next == null) ? null : next.next;
                                                }

                                                if ((finalExpect - 1) < cachedItems.size()) {
                                                    cachedItems.removeElementAt(finalExpect - 1);
                                                }
                                                break;
                                            // Replace links the new item in place of the node
                                            // after maintain and keeps the rest of the chain.
                                            case 2: // item_replace
                                                if (finalExpect == 1) {
                                                    element.next = destEntry.next;
                                                    destEntry = element;
                                                } else {
                                                    maintain.next = element;
                                                    element.next = (next == null) ? null : next.next;
                                                }

                                                if ((finalExpect - 1) < cachedItems.size()) {
                                                    cachedItems.setElementAt(cand.value, finalExpect - 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        break;
                                    }
                                } while ((maintain = maintain.next) != null);
                            }

                            // Stops after the last delta item.
                            element = following;
                        } while (following != null);

                        // 校验
                        int expected = ((Integer) DocumentSource.childAt(meta, 1).value).intValue();
                        // An expected value of zero skips the check. Otherwise Geometry.encodeKey
                        // is folded over field 3 of each merged item, seeded with the running sum,
                        // and a mismatch clears delta.url.
                        if (expected != 0) {
                            int sum = 0;
                            Resource entry = destEntry;

                            do {
                                sum += Geometry.encodeKey((String) DocumentSource.childAt(entry, 3).value, sum);
                            } while ((entry = entry.next) != null);

                            if (expected != sum) {
                                delta.url = null;
                            }
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);

                        // The merged chain goes into field 4 of the decoded delta, and the whole
                        // tree is encoded. delta then holds plain bytes, so compressed is false,
                        // and valueType 0 makes readNodeBytes read the whole array.
                        try {
                            ((Object[]) meta.value)[3] = destEntry;
                            DocumentSource.writeEntry(dos, meta);

                            delta.value = baos.toByteArray();
                            delta.compressed = false;
                            delta.valueType = 0;
                        } catch (Exception ignore) {
                        }

                        Geometry.closeQuietly(baos);
                        Geometry.closeQuietly(dos);

                        Geometry.releaseResource(header);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // Reached on every path except the two early returns; clearFlags sets the same value.
        delta.startIndex = 1;
    }

    /**
     * Types 5 and 6 share slot 1, type 7 uses slot 2, type 8 uses slot 3, and every other type
     * uses slot 0.
     */
    private int inputBoxCount(byte type) {
        switch (type) {
            case 5:
            case 6:
                return inputBoxCounts[1];
            case 7:
                return inputBoxCounts[2];
            case 8:
                return inputBoxCounts[3];
            default:
                return inputBoxCounts[0];
        }
    }

    /**
     * Writes the four counters in index order, the order loadInputCounts reads; an exception stops
     * writing partway.
     */
    public final void saveInputCounts(DataOutputStream out) {
        try {
            out.writeInt(inputBoxCounts[0]);
            out.writeInt(inputBoxCounts[1]);
            out.writeInt(inputBoxCounts[2]);
            out.writeInt(inputBoxCounts[3]);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads four ints in index order; a short stream keeps the counters read before the failure.
     */
    public final void loadInputCounts(DataInputStream in) {
        try {
            inputBoxCounts[0] = in.readInt();
            inputBoxCounts[1] = in.readInt();
            inputBoxCounts[2] = in.readInt();
            inputBoxCounts[3] = in.readInt();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the item index to show for a slot, where item is {time shown, slot key, index, ...}.
     * A store with no slots, or an unknown slot, gives -1.
     */
    private byte nextIndex(boolean check, ItemInfo card, byte[] field, Object cache) {
        long[] item = (cache != null) ? (long[]) cache : resolveSlotKey(card, field);
        int slotKey = (int) item[1];

        if ((adSlots == null) || (adSlots.size() == 0) || (findSlot(slotKey) == null)) {
            return -1;
        }

        long shownAt = item[0];
        byte index = (byte) (int) item[2];

        // Rotation happens when forced, when the item has been shown longer than
        // refreshIntervalMs, or when it was shown before lastRefreshTime. An item shown 70 s ago
        // with the 60 s interval rotates and records now as its new time.
        if (check || ((System.currentTimeMillis() - shownAt) > refreshIntervalMs)
                || (shownAt < lastRefreshTime)) {
            item[0] = System.currentTimeMillis();

            index = rotateIndex(slotKey, index);
            item[2] = index;
        }

        return index;
    }

    /**
     * Picks the next item for a slot, first pruning expired items unless that has been switched
     * off for the slot. Returns current when there are no slots, and 0 for an unknown slot or a
     * list of at most one item.
     */
    private synchronized byte rotateIndex(int slotKey, byte current) {
        if (adSlots == null) {
            return current;
        }

        Object[] slot = findSlot(slotKey);
        if ((slot == null) || (((Vector) slot[2]).size() == 0)) {
            return 0;
        }

        Vector itemList = (Vector) slot[2];

        // Pruning runs only while slot[3] is false.
        if (!((Boolean) slot[3]).booleanValue()) {
            int size = itemList.size();
            if (size != 0) {
                // The last two items are captured before pruning, since pruning can empty the
                // list.
                Object lastButOne = (size < 2) ? null : itemList.elementAt(size - 2);
                Object lastOne = itemList.elementAt(size - 1);

                // 移除过期项
                for (int i = size - 1; i >= 0; i--) {
                    Object[] element = (Object[]) itemList.elementAt(i);

                    long expiredTime = ((Long) element[4]).longValue();
                    // An expiry of 0 or less means the item never expires.
                    if (expiredTime > 0 && System.currentTimeMillis() >= expiredTime) {
                        itemList.removeElementAt(i);
                    }
                }

                // 全部过期时保留最后两项
                if (itemList.size() == 0) {
                    // Once flagged, later calls stop pruning, so the kept items stay even though
                    // they have expired.
                    slot[3] = Boolean.TRUE;

                    if (lastButOne != null) {
                        itemList.addElement(lastButOne);
                    }

                    itemList.addElement(lastOne);
                }
            }
        }

        // One item or fewer leaves nothing to rotate to.
        if (itemList.size() <= 1) {
            return 0;
        }

        byte next = ((Byte) slot[1]).byteValue();

        int itemListSize = itemList.size();
        // Steps the slot's stored index cyclically and skips current. With 3 items, stored 2 and
        // current 0, (2+1) % 3 is 0, which equals current, so the loop goes on to 1.
        while ((next = (byte) ((byte) (next + 1) % itemListSize)) == current) {
        }

        // The chosen index is stored so the next rotation continues from it.
        slot[1] = new Byte(next);

        return next;
    }

    /**
     * Linear search by slot key; null when no slots exist or none matches.
     */
    private final Object[] findSlot(int slotKey) {
        if (adSlots != null) {
            for (int i = 0; i < adSlots.size(); i++) {
                Object[] slot = (Object[]) adSlots.elementAt(i);

                if (((Integer) slot[0]).intValue() == slotKey) {
                    return slot;
                }
            }
        }

        return null;
    }

    /**
     * Reads the attribute at CardList.KEY_DEFAULT of field (0 when absent) as an index into
     * card.auxList and returns the long[] there. nextIndex updates that array in place, so the
     * rotation state lives in it.
     */
    public static long[] resolveSlotKey(ItemInfo card, byte[] field) {
        int index = Node.intAttribute(field, CardList.KEY_DEFAULT, 0);

        return (long[]) card.auxList.elementAt(index);
    }

    /**
     * Returns the item at the stored index without rotating, or null for an unknown slot.
     */
    public final Object[] currentItem(ItemInfo card, byte[] field) {
        long[] matched = resolveSlotKey(card, field);
        int slotKey = (int) matched[1];
        byte index = (byte) (int) matched[2];

        Object[] slot;

        if ((slot = findSlot(slotKey)) == null) {
            return null;
        }

        return (Object[]) ((Vector) slot[2]).elementAt(index);
    }

    /**
     * 重置检查时间.
     */
    public final void touchCheckTime() {
        // Every ad shown before this instant rotates at its next nextIndex check.
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * 广告点击, 打开当前广告并切换到下一条.
     * @param card 当前保存该item的card
     * @param field 包含了当前item
     * @param cache 缓存的item数据
     */
    public final int handleAdClick(ItemInfo card, byte[] field, Object cache) {
        // The shown item is read before the forced rotation, so the click opens the ad that was
        // visible while the next draw shows another.
        Object[] item = currentSlotItem(false, card, field, cache);

        nextIndex(true, card, field, cache);

        String url = (String) item[1];

        // The ad URL is opened behind the "ext:wo:" prefix.
        host.navigateTo(new StringBuffer().append("ext:wo:").append(url).toString());

        return 112;
    }

    /**
     * 当前展示的广告. item: {0:title 1:url 2:text 3:logo 4:expired_time}.
     * @param card 当前保存该item的card
     * @param field 包含了当前item
     * @param cache 缓存的item数据
     */
    public final Object[] currentSlotItem(boolean check, ItemInfo card, byte[] field,
            Object cache) {
        // An index out of range, such as the -1 set by countAdsFor, forces a rotation. An index in
        // range rotates only on the timer, and only when check is set and field is not the card's
        // current field. Returns null for an unknown slot.
        long[] matched = (cache != null) ? (long[]) cache : resolveSlotKey(card, field);
        int slotKey = (int) matched[1];
        byte index = (byte) (int) matched[2];

        Object[] slot = null;
        if (adSlots != null && (slot = findSlot(slotKey)) != null) {
            Vector itemList = (Vector) slot[2];

            if ((index < itemList.size()) && (index >= 0)) {
                if (check && field != card.currentBytes()) {
                    index = nextIndex(false, card, field, cache);
                }
            } else {
                index = nextIndex(true, card, field, cache);
            }

            // slot is reused to hold the chosen item array.
            slot = (Object[]) itemList.elementAt(index);
        }

        return slot;
    }

    /**
     * Parses the slot key from the text after "sl_ad_", so "sl_ad_3" gives 3. When that slot has
     * items, adds a type-60 item one font height tall; returns that height or 0.
     */
    public final int countAdsFor(ItemInfo card, String kind) {
        int slotKey = Geometry.parseInt(kind.substring("sl_ad_".length()));
        int height = 0;
        Object[] slotList;

        if (adSlots != null && adSlots.size() > 0
                && ((slotList = findSlot(slotKey)) != null)
                && (((Vector) slotList[2]).size() > 0)) {
            short width = card.viewWidth;
            height = Geometry.fontHeight(card.font);

            // Index -1 in the state array makes the first currentSlotItem call rotate to a real
            // item.
            CardList.addItem(card, 60, width, height, new long[] {
                    System.currentTimeMillis(), slotKey, -1L, 60L
            });
        }

        return height;
    }

    /**
     * Adds ad rows only to the "ext:lp:lp_navi" page: a single slot is added twice, and two or
     * more slots give rows for the first two. Returns their total height.
     */
    public final int countAds(ItemInfo card) {
        int height = 0;
        int slotCount;

        if ("ext:lp:lp_navi".equals(card.url) && adSlots != null
                && (slotCount = adSlots.size()) > 0) {
            card.pushDirectCall(0, 0);

            if (slotCount == 1) {
                Object[] slot1 = (Object[]) adSlots.elementAt(0);
                height = countAdsFor(card, "sl_ad_" + slot1[0]);
                height += countAdsFor(card, "sl_ad_" + slot1[0]);
            } else if (slotCount > 1) {
                Object[] slot1 = (Object[]) adSlots.elementAt(0);
                height = countAdsFor(card, "sl_ad_" + slot1[0]);

                Object[] slot2 = (Object[]) adSlots.elementAt(1);
                height += countAdsFor(card, "sl_ad_" + slot2[0]);
            }

            card.closeBlock();
        }

        return height;
    }

    /**
     * Draws the current ad: the logo, clipped to the area, and then the title in the remaining
     * width with "..." on overflow. Returns true even when there is no item.
     */
    public final boolean drawAd(Painter g, ItemInfo card, byte[] field,
            int[] area, Object cache) {
        int x = area[0];
        int y = area[1];
        int width = area[2];
        int height = area[3];

        int color = SettingsStore.counters[225];
        Object[] item = currentSlotItem(true, card, field, cache);

        if (item != null) {
            String title = (String) item[0];
            Image logo = (Image) item[3];

            int right = x;

            if (logo != null) {
                // logo 垂直居中
                int imageY = (logo.getHeight() > height) ? y
                        : y + ((height - logo.getHeight()) >> 1);
                // A 12-pixel logo in a 20-pixel area starts at y + 4; a logo taller than the area
                // starts at y.
                g.save();
                g.clipRect(x, y, width, height);
                g.drawImage(logo, x, imageY, 20);
                g.restore();

                // The title starts two pixels right of the logo.
                right = x + (logo.getWidth() + 2);
            }

            if (title != null) {
                // len is the width left after the logo, e.g. 100 - 14 = 86 for a 12-pixel-wide
                // logo in a 100-pixel area.
                int len = width - (right - x);
                g.setColor(color);
                g.setColor(SettingsStore.counters[408]);
                g.setFont(card.font);

                g.drawText(title, right, y, len, height, 1, 2, "...", true, 0);
            }
        }

        return true;
    }

    /**
     * 刷新.
     * @param save 是否保存
     */
    public final synchronized void refreshSync(boolean save) {
        // Same as refresh with initialized false, which also resets the open pages.
        refresh(save, false);
    }

    /**
     * Rebuilds everything that depends on the stored entries, in a fixed order: stored resources,
     * page reset, ad slots, navigation, custom icons, sidebar, start pages, server parameters,
     * dialogs, share pages, help page, cp parameters, messages and incremental input data. The
     * finally block persists, rolls back when needed, releases entry data and repaints, even after
     * errors.
     */
    public final synchronized void refresh(boolean save, boolean initialized) {
        if ((entries == null) || entries.isEmpty()) {
            return;
        }

        boolean refresh = true;

        try {
            // The stored resource entry is read into bytes and its value cleared. The bytes are
            // stored only when ResourceCache.parseResources accepts them.
            Resource uc = (Resource) entries.get("uc_resource");
            try {
                byte[] bytes;
                if (uc != null && (bytes = readNodeBytes(uc)) != null && bytes.length > 1) {
                    uc.value = null;
                    if (ResourceCache.parseResources(bytes, false)) {
                        ResourceCache.storeResource(bytes);
                    }
                }
            } catch (Exception ignore) {
            }

            // Without initialized, the active page is closed, cookies are cleared when the network
            // is ready, a blank page opens, downloads stop and all shortcuts are marked stored.
            if (!initialized) {
                if (host.activeIndex != -1) {
                    host.closePageAt(host.activeIndex);
                }

                if (WebClient.instance.networkReady) {
                    Geometry.clearCookies();
                }
                host.newBlankPage();
                host.stopDownloads();
                NavShortcutStore.getInstance().markAllStored();
                host.refreshLayout();
            }

            Enumeration keys = entries.keys();
            Vector items = new Vector();
            boolean dirty = false;

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();

                // Each "sl_ad_N" entry is decoded with a five-field template: title, URL, text,
                // logo bytes and expiry in seconds.
                if (key.startsWith("sl_ad_")) {
                    Resource meta = new Resource();

                    Resource title = newNode(1, (byte) 2, (byte) 12, null);
                    Resource url = newNode(2, (byte) 2, (byte) 12, null);
                    Resource text = newNode(3, (byte) 2, (byte) 12, null);
                    Resource logo = newNode(4, (byte) 2, (byte) 13, null);
                    Resource expired = newNode(5, (byte) 1, (byte) 1, null);

                    Resource root = newNode(1, (byte) 3, (byte) 14, new Object[] {
                            title, url, text, logo, expired });

                    meta.type = 14;
                    meta.value = new Object[] { root };

                    ((Resource) entries.get(key)).startIndex = -1;

                    // startIndex was set to -1 just before this fetch; a missing result skips the
                    // slot.
                    Vector results = DocumentSource.fetchAll(entries, key, meta);
                    if (results == null || results.isEmpty()) {
                        continue;
                    }

                    Resource answer = (Resource) results.elementAt(0);

                    if (answer != null) {
                        Vector list = new Vector();
                        int slotKey = Geometry.parseInt(key.substring("sl_ad_".length()));
                        // Slot layout {slot key, start index, items, kept-expired flag}, the
                        // layout findSlot and rotateIndex read.
                        Object[] item = new Object[] { new Integer(slotKey), null, list, Boolean.FALSE };

                        Resource entry = DocumentSource.childAt(answer, 0);

                        do {
                            try {
                                Resource titleEntry = DocumentSource.childAt(entry, 0);
                                Resource urlEntry = DocumentSource.childAt(entry, 1);
                                Resource textEntry = DocumentSource.childAt(entry, 2);
                                Resource logoEntry = DocumentSource.childAt(entry, 3);
                                String titleValue = stringValue(titleEntry, null);

                                // 过期时间, 秒
                                long date = intValue2(DocumentSource.childAt(entry, 4), 0) * 1000L;

                                // continue inside this do-while jumps to its condition, so an
                                // expired item is skipped and the walk moves on. An expiry of 100
                                // seconds is compared as 100000 ms.
                                if ((date > 0L) && (System.currentTimeMillis() >= date)) {
                                    continue;
                                }

                                String urlValue = stringValue(urlEntry, null);
                                String textValue = stringValue(textEntry, null);
                                byte[] logoBytes = bytesValue(logoEntry);

                                Image image = null;
                                // A logo that fails to decode leaves the image null, but the item
                                // is kept.
                                if ((logoBytes != null) && (logoBytes.length > 0)) {
                                    try {
                                        image = Geometry.decodeImage(logoBytes, logoBytes.length);
                                    } catch (Exception ignore) {
                                    }
                                }

                                list.addElement(new Object[] {
                                        titleValue,
                                        urlValue,
                                        textValue,
                                        image,
                                        new Long(date)
                                });
                            } catch (Exception ignore) {
                            }
                        } while ((entry = entry.next) != null);

                        // Slots whose items all expired are dropped; the starting index is random
                        // in 0..size-1.
                        if (list.size() > 0) {
                            items.addElement(item);

                            Random random = new Random();
                            item[1] = new Byte((byte) (Math.abs(random.nextInt()) % list.size()));
                        }
                    }

                    Geometry.releaseResource(answer);
                }
            }

            // Only when initialized does a change in slot count, including from none to some, mark
            // the navigation for reopening.
            if (initialized) {
                if (((adSlots == null) && (items.size() > 0))
                        || ((adSlots != null) && (adSlots.size() != items.size()))) {
                    dirty = true;
                }
            }

            // An empty result leaves no slots, so every ad lookup returns nothing.
            adSlots = (items.size() == 0) ? null : items;
            // The navigation entry is marked -1 while host.openNavigation runs; its startIndex and
            // host.idx are then set to 0.
            if (dirty) {
                Resource naviEntry = (Resource) entries.get("lp_navi");
                if (naviEntry.startIndex != -1) {
                    naviEntry.startIndex = -1;
                }
                host.openNavigation();

                naviEntry.startIndex = 0;
                host.idx = 0;
            }

            loadCardsFromStore();

            // loadSideBar's result decides whether the table is persisted below.
            refresh = loadSideBar(initialized);

            // save doubles as the flag that lets the first marked start page become currentPage.
            loadSidebarItems(0, save);
            applyUcParams();
            showDialogs();
            loadSidebarItems(1, save);

            // 版本变化后弹出帮助窗口
            if (!sidebarPending && !lastDomain.equals(GameCanvas.version)) {
                // The version is recorded and the settings saved first, so the popup is raised
                // once per version.
                lastDomain = GameCanvas.version;
                sidebarPending = true;
                SettingsStore.save();
            }
            // The help page is reused when already open and loaded otherwise; it is shown with
            // mode 2.
            if (sidebarPending) {
                sidebarPending = false;
                ItemInfo target = host.findWindowPage("lp_help");
                if (target == null) {
                    target = host.loadLinkPage("lp_help");
                }
                if (target != null) {
                    host.showPage(target, (byte) 1);
                    host.setMode((byte) 2);
                }
            }

            applyCpParams(entries);
            loadMessages();
            // The URL-input entry is merged with no old data, so its items simply become
            // cachedItems.
            handleRefresh(null, (Resource) entries.get("iu_url_input"));
        } catch (Exception ignore) {
        } catch (OutOfMemoryError ignore) {
        } finally {
            // Persisting happens only when save is set and loadSideBar returned true; persist's
            // result then replaces that flag.
            if (save && refresh) {
                refresh = persist();
                if (initialized && (entries != null) && entries.containsKey("lp_navi")
                        && ((Resource) entries.get("lp_navi")).startIndex == -1) {
                    GameCanvas.getInstance().idx = 1;
                }
            }

            // A false flag, from loadSideBar or from persist, rolls back ResourceCache.
            if (!refresh) {
                ResourceCache.rollback();
            }

            // Every entry's cached data is released after processing.
            evictStale();

            host.setPageState(99);
            host.updateScreen();
        }
    }

    /**
     * Decodes "sl_sidebar_custom" and caches each item's logo image in host.cache under its
     * field-1 string; a bad item is skipped on its own.
     */
    private void loadCardsFromStore() {
        Resource root = null;
        try {
            if (host.cache == null) {
                host.cache = new Hashtable();
            }

            root = buildSearchParams();
            Vector results = DocumentSource.fetchAll(entries, "sl_sidebar_custom", root);
            // root is nulled so the finally block releases the decoded result rather than the
            // template.
            root = null;

            if ((results != null) && (results.size() > 0)) {
                root = (Resource) results.elementAt(0);
                Resource entry = DocumentSource.childAt(root, 0);

                do {
                    try {
                        Resource child1 = DocumentSource.childAt(entry, 1);
                        Resource child2 = DocumentSource.childAt(entry, 2);

                        String field = (String) child1.value;
                        byte[] logo = (byte[]) child2.value;

                        Image image = Geometry.decodeImage(logo, logo.length);

                        host.cache.put(field, image);
                    } catch (Exception ignore) {
                    }
                } while ((entry = entry.next) != null);

                results.removeAllElements();
            }
        } catch (Throwable ignore) {
        } finally {
            Geometry.releaseResource(root);
        }
    }

    /**
     * Releases the cached data of every entry through Geometry.releaseEntry; the entries stay in
     * the table.
     */
    private final void evictStale() {
        if (entries == null) {
            return;
        }

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            Geometry.releaseEntry((Resource) enumeration.nextElement());
        }
    }

    /**
     * Decodes the server-parameter entry into {id, key, value} triples and applies each known key
     * to a static setting. Blank values and unknown keys are skipped, and one bad triple does not
     * stop the rest.
     */
    private final void applyUcParams() {
        Resource root = new Resource();

        Resource idNode = newNode(1, (byte) 1, (byte) 12, null);
        Resource keyNode = newNode(2, (byte) 2, (byte) 12, null);
        Resource valueNode = newNode(3, (byte) 2, (byte) 12, null);
        Resource paramNode = newNode(1, (byte) 3, (byte) 14, new Object[] {
                idNode, keyNode, valueNode });

        root.type = 14;
        root.value = new Object[] { paramNode };

        Vector results = DocumentSource.fetchAll(entries, "sl_uc_param", root);

        if (results == null || results.isEmpty()) {
            return;
        }

        Resource answer = (Resource) results.elementAt(0);

        if (answer != null) {
            Resource entry = DocumentSource.childAt(answer, 0);

            do {
                try {
                    Resource child1 = DocumentSource.childAt(entry, 1);
                    Resource child2 = DocumentSource.childAt(entry, 2);

                    String key = stringValue(child1, null);
                    String value = stringValue(child2, null);

                    // continue inside this do-while still advances to the next triple through the
                    // loop condition.
                    if (!Geometry.hasText(value)) {
                        continue;
                    }

                    // Seconds become milliseconds; zero or negative keeps the current interval.
                    if ("sl_download_ad".equals(key)) {
                        int sec = Geometry.parseInt(value);
                        NavShortcutStore.getInstance().refreshIntervalMs = (sec > 0) ? sec * 1000 : NavShortcutStore.getInstance().refreshIntervalMs;
                    } else if ("csi_prefix".equals(key)) {
                        csiPrefix = value;
                    } else if ("csi_maxad".equals(key)) {
                        // At most 5: "8" gives 5 and "3" gives 3.
                        csiMaxAd = (byte) Math.min(Geometry.parseInt(value), 5);
                    } else if ("uc_themes_addr".equals(key)) {
                        SettingsStore.wapId = value;
                    } else if ("sidebar_domain".equals(key)) {
                        // The server list follows the four built-in hosts, so "a.com,b.com" yields
                        // six entries.
                        String[] strs = Geometry.split(value, ",");
                        int len;
                        if ((len = strs.length) > 0) {
                            String[] tmp = new String[len + 4];
                            System.arraycopy(sidebarDomains, 0, tmp, 0, 4);
                            System.arraycopy(strs, 0, tmp, 4, len);
                            sidebarDomains = tmp;
                        }
                    } else if ("urlsafe_server_process_addr".equals(key)) {
                        safeServerUrls[0] = value;
                    } else if ("downsafe_server_pre_scan_addr".equals(key)) {
                        safeServerUrls[1] = value;
                    } else if ("urlsafe_server_report_addr".equals(key)) {
                        safeServerUrls[2] = value;
                    } else if ("downsafe_server_evaluate_addr".equals(key)) {
                        safeServerUrls[3] = value;
                    } else if ("ucsafe_cddata_cache_day".equals(key)) {
                        // Accepts 0 to 300 days and falls back to 7 otherwise. 30 gives 2592000000
                        // ms, and 0 gives 0, which makes shouldScan refuse every scan.
                        long day = Geometry.parseInt(value);
                        cacheDurationMs = ((day >= 0L && day <= 300L) ? day : 7L) * 24L * 3600L * 1000L;
                    } else if ("uc_downloadsafe_flag".equals(key)) {
                        downloadSafeFlag = Geometry.parseInt(value);
                    } else if ("uc_accept_mark".equals(key)) {
                        acceptMark = value;
                    } else if ("navi_icon_addr".equals(key)) {
                        NavShortcutStore.getInstance().lastUrl = value;
                    } else if ("navi_icon_flag".equals(key)) {
                        // A value that does not parse becomes -1.
                        NavShortcutStore.getInstance().pendingIndex = (byte) Geometry.parseIntOr(value, -1);
                    } else if ("advise_menu".equals(key)) {
                        adviseMenuUrl = value;
                    } else if (!"weibo_index".equals(key) && !"ft_share".equals(key)) {
                        // Reached only for keys other than the two excluded just above.
                        if ("uclx_server_addr".equals(key)) {
                            lxServerAddr = value;
                        } else if ("urlsafe_server_appeal_addr".equals(key)) {
                            appealUrl = value;
                        } else if ("localfoxy_list".equals(key)) {
                            // Each host gets a leading dot, which isLocalFoxy relies on when it
                            // strips the first character.
                            localFoxyDomains = Geometry.split(value, ",");
                            for (int i = 0; i < localFoxyDomains.length; i++) {
                                if (!localFoxyDomains[i].startsWith(".")) {
                                    localFoxyDomains[i] = Geometry.concat(".", localFoxyDomains[i]);
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            } while ((entry = entry.next) != null);
        }
        Geometry.releaseResource(answer);
    }

    /**
     * Opens one "ext:lp:lp_dialog" page per decoded result, pausing 50 ms before each. Afterwards
     * one notice is shown when the device is touch-driven or has a full keyboard.
     */
    private void showDialogs() {
        Resource root = buildStatParams();

        Vector results = DocumentSource.fetchAll(entries, "lp_dialog", root);

        if (results == null || results.isEmpty()) {
            return;
        }

        int size = results.size();

        for (int i = 0; i < size; i++) {
            results.elementAt(i);

            Geometry.sleep(50L);

            ItemInfo info = ItemInfo.create(0, 4);
            info.setUrl("ext:lp:lp_dialog");

            host.showPage(info, (byte) 1);
        }

        if (size > 0) {
            String notice = null;

            if (Platform.isTouchUi()) {
                notice = ResourceCache.getString(361);
            } else if (InputSettings.hasQwertyKeyboard()) {
                notice = ResourceCache.getString(370);
            }
            if (notice != null) {
                host.showNotice(notice);
            }
        }

        // Only the template is released here.
        Geometry.releaseResource(root);
    }

    /**
     * Index 0 reads "sl_start_search" and rebuilds pageItems; index 1 reads "sl_sharepage". Runs
     * only when refresh marked the entry with startIndex -1.
     */
    private void loadSidebarItems(int index, boolean initialized) {
        String name = index == 0 ? "sl_start_search" : "sl_sharepage";
        Resource holder = (Resource) entries.get(name);

        if ((holder == null) || (holder.startIndex != -1)) {
            return;
        }

        Resource root = buildSearchParams();

        Vector results = DocumentSource.fetchAll(entries, name, root);

        if (results == null || results.isEmpty()) {
            return;
        }

        Resource answer = (Resource) results.elementAt(0);

        if (answer != null) {
            // pageItems is emptied only for index 0, so a decode with no usable items leaves it
            // empty.
            if (index == 0) {
                if (pageItems != null) {
                    pageItems.removeAllElements();
                } else {
                    pageItems = new Vector();
                }
            }

            Resource entry = DocumentSource.childAt(answer, 0);

            boolean first = true;

            do {
                try {
                    Resource child = DocumentSource.childAt(entry, 0);
                    Resource value1 = DocumentSource.childAt(entry, 1);
                    Resource value2 = DocumentSource.childAt(entry, 2);

                    String key = (String) child.value;
                    String url = (String) value1.value;
                    byte[] logo = (byte[]) value2.value;

                    if (index == 0) {
                        Image image = Geometry.decodeImage(logo, logo.length);
                        pageItems.addElement(new Object[] { key, url, image });

                        Resource value3 = DocumentSource.childAt(entry, 3);

                        // 首个标记项决定默认选中页
                        if (first && initialized && (value3.value instanceof Integer)) {
                            int offset = ((Integer) value3.value).intValue();

                            // Offset 2 always selects the item; offset 1 selects it only when
                            // nothing is selected yet. Offsets 0, 1, 2 with an empty currentPage
                            // select the second item and stop.
                            if (offset == 2 || (offset == 1 && Geometry.isEmpty(currentPage))) {
                                currentPage = key;
                            }

                            if (offset == 2 || offset == 1) {
                                first = false;
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            } while ((entry = entry.next) != null);
        }

        Geometry.releaseResource(answer);
    }

    /**
     * A plain check with no forced refresh and no delay, still subject to the ten-minute gap.
     */
    public final boolean resetRefresh() {
        return requestUpdate(false, false);
    }

    /**
     * Starts one update request if allowed; returns true only when a request was started.
     */
    public final boolean requestUpdate(boolean refresh, boolean delay) {
        if (!ready) {
            return false;
        }

        ready = false;

        if (refresh) {
            lastCheckTime = 0L;
        }

        long elapsed = System.currentTimeMillis() - lastCheckTime;

        try {
            // Within ten minutes of the last request nothing is sent; refresh zeroes lastCheckTime
            // to get past this.
            if (elapsed <= 600000L) {
                ready = true;
                return false;
            }

            String url = null;

            // A URL queued in pendingUrl is used once and takes priority over the table.
            if (pendingUrl != null) {
                url = pendingUrl;
                pendingUrl = null;
            } else if (entries != null) {
                boolean crossDomain = false;
                Resource clockEntry = null;
                long top = -1L;
                int reliance = -1;
                long now = System.currentTimeMillis();

                Enumeration keys = entries.elements();

                // 优先选择过期最久的默认地址
                while (keys.hasMoreElements()) {
                    Resource temp = (Resource) keys.nextElement();

                    if ("null".equals(temp.title)) {
                        long base = ((Long) temp.record[1]).longValue();
                        int interval = temp.ttl;
                        long advance;
                        // An entry is due when now minus its time is at least ttl * 1000. Among
                        // due entries the largest overdue time wins, and ties go to the longer
                        // ttl; a time of 0 with a ttl of 86400 is due at once.
                        if ((advance = now - base) >= interval * 1000
                                && ((advance > top) || (advance == top && interval > reliance))) {
                            top = advance;
                            reliance = interval;
                            clockEntry = temp;
                        }
                    }
                }

                // Without a due default entry, the same choice runs over the other entries,
                // skipping ttl 0, which never falls due.
                if (clockEntry == null) {
                    keys = entries.elements();

                    while (keys.hasMoreElements()) {
                        Resource temp = (Resource) keys.nextElement();
                        if (!"null".equals(temp.title)) {
                            long base = ((Long) temp.record[1]).longValue();
                            int interval = temp.ttl;
                            long advance;
                            if (interval != 0 && ((advance = now - base) >= interval * 1000
                                    && ((advance > top) || (advance == top && interval > reliance)))) {
                                top = advance;
                                reliance = interval;
                                clockEntry = temp;
                            }
                        }
                    }
                } else if (SettingsStore.changed) {
                    // Runs only when a default entry was chosen and settings changed. If it points
                    // at defaultUrl, the queued titles are sent without URLs.
                    String domain = defaultUrl;
                    if (domain.startsWith("http://")) {
                        domain = domain.substring(7);
                    }
                    crossDomain = clockEntry.record[0].equals(domain);
                }

                if (clockEntry != null) {
                    url = (String) clockEntry.record[0];

                    // The queue is cleared so only entries for this request remain.
                    if (pendingParams != null) {
                        pendingParams.removeAllElements();
                    }

                    boolean isDefault = clockEntry.title.equals("null");

                    // 同一地址的过期项一起更新
                    keys = entries.elements();
                    while (keys.hasMoreElements()) {
                        Resource temp = (Resource) keys.nextElement();

                        long base = ((Long) temp.record[1]).longValue();
                        int interval = temp.ttl;
                        // Entries with another URL are skipped. For a non-default pick, entries
                        // with a different ttl are skipped too unless they are themselves due; for
                        // a default pick, every entry with that URL is sent.
                        if (!isDefault && temp.ttl != clockEntry.ttl && now - base < interval * 1000
                                || !((String) temp.record[0]).equals((String) clockEntry.record[0])) {
                            continue;
                        }

                        // Stamping the time now keeps these entries from being picked again until
                        // their ttl runs out.
                        temp.record[1] = new Long(now);
                        pendingParams.addElement(new Object[] { temp.title, crossDomain ? null : temp.url });
                    }
                }
            }

            // No queued URL and no due entry means nothing to send.
            if (url == null) {
                ready = true;
                return false;
            }

            lastCheckTime = System.currentTimeMillis();

            String pageurl = url;

            if (pageurl.startsWith("http://")) {
                pageurl = pageurl.substring(7);
            }
            // delay selects scope 61, otherwise 62.
            int type = delay ? 61 : 62;
            ItemInfo info = PageNavigator.scopeFor(type);
            info.setMark(1);

            // Only the content type is set; the other two header slots stay null.
            String[] headers = new String[3];
            headers[0] = null;
            headers[1] = "application/x-www-form-urlencoded";
            headers[2] = null;

            CardList cards = host.currentPage();
            CancelToken controller = new CancelToken(host, cards, info, pageurl, 0, null, null, null, null,
                    headers, type, null, 5);

            host.startRequest(controller);
            controller.start();
        } catch (Throwable ignore) {
            ready = true;
            return false;
        }

        ready = true;
        return true;
    }

    /**
     * Fills card for one sidebar URL. The page name after the last ':' ("ext:lp:lp_navi" gives
     * "lp_navi") chooses between the download manager, a stored page, and the built-in navigation
     * and bookmark screens. Returns true only when a stored "lp_navi" page was parsed.
     */
    private boolean addNaviEntry(ItemInfo card, String kind) {
        boolean found = false;

        card.setUrl(kind);

        card.flags |= 4;

        card.setStateBit(9);
        if ("ext:lp:lp_navi".equals(kind)) {
            card.setStateBit(14);
        }

        int end = kind.lastIndexOf(':');
        String nav = kind.substring((end == -1) ? 0 : end + 1, kind.length());

        // The download manager gets its controller as overlay and never looks in the table.
        if ("ext:lp:lp_dw_manager".equals(kind)) {
            card.setMark(1);
            GameCanvas canvas = host;
            host.currentPage();
            DownloadListController pageController = new DownloadListController(canvas, (byte) 0);
            ((BaseScreen) pageController).onEvent(card);
            card.setOverlay(pageController);
        } else {
            // A stored page is decoded with the stat template and parsed into the card.
            Resource root = buildStatParams();
            Resource answer = DocumentSource.findEntry(entries, nav, root);

            if (answer != null) {
                parseResponse(card, answer);
                card.setStateBit(21);

                if ("lp_navi".equals(nav)) {
                    found = true;

                    host.openNavigation();

                    CardList cards = host.currentPage();
                    cards.setFocusIndex(cards.focusIndex);
                } else if ("lp_favor".equals(nav)) {
                    card.setTitle(ResourceCache.getString(3));
                    CardList.addSeparator(card);
                }
            } else if ("lp_navi".equals(nav)) {
                // Without a stored page, navigation and bookmarks fall back to pages built on the
                // device.
                GameCanvas.prepareNavigator(card);
                host.openNavigation();

                CardList cards = host.currentPage();
                cards.setFocusIndex(cards.focusIndex);
            } else if ("lp_favor".equals(nav)) {
                BookmarkScreen pageController = new BookmarkScreen(host, null, 4);
                pageController.render(card);
                card.setOverlay(pageController);
            }

            Geometry.releaseResource(answer);
        }
        // Flag bit 1 is set whichever path was taken.
        card.flags |= 1;
        return found;
    }

    /**
     * Builds the sidebar from "sl_side_bar", unless initialized is set or the host already has
     * entries, in which case it returns true. Each item becomes {url, image, card, name, logo
     * bytes} plus a start-menu entry whose byte index is its position. Without a stored sidebar,
     * the launch panel loads and false is returned.
     */
    private final boolean loadSideBar(boolean initialized) {
        if (initialized || ((host.entryList != null) && (host.entryList.size() > 0))) {
            return true;
        }

        boolean found = false;
        Resource root = buildSearchParams();
        Resource answer = DocumentSource.findEntry(entries, "sl_side_bar", root);

        if (answer != null) {
            if (host.entryList != null) {
                host.entryList.removeAllElements();
            } else {
                host.entryList = new Vector();
            }

            host.startMenu = null;
            host.startMenu = new MenuList(-124);

            Resource temp = DocumentSource.childAt(answer, 0);

            do {
                try {
                    Resource child1 = DocumentSource.childAt(temp, 0);
                    Resource child2 = DocumentSource.childAt(temp, 1);
                    Resource child3 = DocumentSource.childAt(temp, 2);

                    String name = (String) child1.value;
                    String url = (String) child2.value;
                    byte[] logo = (byte[]) child3.value;

                    ItemInfo card = ItemInfo.create(2, 4);

                    Image image;
                    // A logo that fails to decode is replaced by built-in image 29.
                    try {
                        image = Geometry.decodeImage(logo, logo.length);
                    } catch (Exception e) {
                        image = ResourceCache.getImage(29);
                    }

                    // Set for every item, so the last item's image height plus 8 remains.
                    CardList.lastFlag = (byte) (image.getHeight() + 8);

                    host.entryList.addElement(new Object[] {
                            url,
                            image,
                            card,
                            name,
                            logo
                    });
                    host.startMenu.createItem(name, (byte) (host.entryList.size() - 1));

                    // Any item that yields a stored navigation page makes the result true.
                    if (addNaviEntry(card, url)) {
                        found = true;
                    }
                } catch (OutOfMemoryError ignore) {
                } catch (Throwable ignore) {
                }
            } while ((temp = temp.next) != null);
            // The host's index map is rebuilt after all items are added.
            host.updateIndexMap();
        } else {
            host.loadLaunchPanel();
        }

        Geometry.releaseResource(answer);

        return found;
    }

    /**
     * Releases image cache group 2, drops the "reslist" value and lets ResourceCache.checkTableSet
     * store the table. Returns its result, or false for a missing or empty table.
     */
    private final boolean persist() {
        boolean changed = false;
        if ((entries != null) && !entries.isEmpty()) {
            ImageCache.release(2, null);

            if (entries.containsKey("reslist")) {
                ((Resource) entries.get("reslist")).value = null;
            }

            changed = ResourceCache.checkTableSet(entries);
        }

        return changed;
    }

    /**
     * 清除资源标识.
     */
    public final void clearFlags() {
        // Sets startIndex of every entry to 1.
        if ((entries == null) || entries.isEmpty()) {
            return;
        }

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            ((Resource) enumeration.nextElement()).startIndex = 1;
        }
    }

    /**
     * Memoised lookup under "ext:lp:" plus key; ResourceCache.findResource runs only when the
     * image cache holds nothing under that key.
     */
    public static Resource getExtNode(String key) {
        String cacheKey = new StringBuffer().append("ext:lp:").append(key).toString();
        Object obj;
        if ((obj = ImageCache.get(cacheKey)) == null) {
            obj = ResourceCache.findResource(key);
            ImageCache.put(cacheKey, obj);
        }
        return (Resource) obj;
    }

    /**
     * True when the URL's host contains any sidebar host as a substring; empty input gives false.
     */
    public static final boolean isSidebarDomain(String url) {
        if (Geometry.isEmpty(url)) {
            return false;
        }

        int end = sidebarDomains.length;
        String domain = Geometry.hostOf(url);
        for (int i = 0; i < end; i++) {
            if (domain.indexOf(sidebarDomains[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preloads the cache with the hash of each fixed domain, result -126 and an expiry one cache
     * period ahead. lookupScanResult returns -126 regardless of expiry, and saveScanCache does not
     * store these records.
     */
    public static void initScanCache() {
        String[] domains = new String[] {
                "163.com", "3g.cn", "baidu.com", "easou.com", "google.cn",
                "ifeng.com", "kaixin001.com", "kong.net", "lexun.com",
                "mop.com", "pp.cn", "qq.com", "renren.com",
                "shuqi.com", "sina.cn", "sina.com.cn", "sohu.com", "soso.com",
                "taobao.com", "tianya.cn", "tx.com.cn", "vendor.example",
                "vendor-nav.example", "vendor-web.example", "vendor-web-cn.example", "waptw.com",
                "yicha.cn", "google.com.hk"
        };

        short end = (short) domains.length;
        for (short i = 0; i < end; i++) {
            // 默认站点视为已检测
            putScanEntry(new Integer(domains[i].hashCode()),
                    System.currentTimeMillis() + cacheDurationMs, -126);
        }
    }

    /**
     * Reads the layout of saveScanCache: a short count, then a marker byte per entry. Marker 0 is
     * followed by the int key, the long expiry and the result byte; marker 1 stands alone.
     */
    public static void loadScanCache(DataInputStream in) {
        try {
            short size = in.readShort();
            for (short i = 0; i < size; i++) {
                if (in.readByte() == 0) {
                    putScanEntry(new Integer(in.readInt()), in.readLong(), in.readByte());
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes the entry count, then for each entry either 0 plus the key and the 9-byte record, or
     * a lone 1 for results -127 and -126. This way the count read back still matches the markers.
     */
    public static void saveScanCache(DataOutputStream out) throws IOException {
        out.writeShort(scanCache.size());
        Enumeration keys = scanCache.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();

            // 检测中和默认项不存储
            byte[] temp = (byte[]) scanCache.get(key);

            if (temp[8] != -127 && temp[8] != -126) {
                out.writeByte(0);
                out.writeInt(key.intValue());
                out.write(temp);
                continue;
            }
            out.writeByte(1);
        }
    }

    /**
     * Record layout: Geometry.putLong writes the expiry into the first eight bytes, and byte 8
     * holds the result.
     */
    private static void putScanEntry(Object key, long expire, int value) {
        byte[] item = new byte[9];

        item[8] = (byte) value;
        Geometry.putLong(item, expire);

        scanCache.put(key, item);
    }

    /**
     * Sends the page URL and title to report endpoint 2 through a page request. A blank or missing
     * URL does nothing, and exceptions are swallowed.
     */
    public static void openWebUrlSafe(ItemInfo base) {
        try {
            if (base == null || base.url == null || Geometry.isBlank(base.url)) {
                return;
            }

            // The encoded URL goes in both "web_url" and "x_back".
            String url = Geometry.urlEncode(base.url);

            String[] fieldNames = { "web_url", "x_back", "web_name" };
            String[] fieldValues = { url, url, base.getTitle() };

            GameCanvas host = GameCanvas.getInstance();

            Object[] options = PageNavigator.createRequest(safeServerUrls[2], 1, 0, "UTF-8", null, 0, 0,
                    fieldNames, fieldValues, null, null, null);

            ItemInfo item = PageNavigator.scopeFor(0);

            Object[] modifierContext = PageNavigator.createContextAt(host.currentPage(), 3, item);

            GameCanvas.getInstance().startPageRequest(options, modifierContext);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns 0 for an empty URL; the cached result when it is pending (-127), preset (-126) or
     * unexpired; and -1 when there is none. An expired record is removed.
     */
    public static int lookupScanResult(String urlString) {
        if (Geometry.isEmpty(urlString)) {
            return 0;
        }

        String temp;
        if ((temp = Geometry.stripScheme(urlString)) == null || temp.length() <= 0) {
            return 0;
        }

        // The key is the hash of the URL with its scheme stripped and its first character dropped,
        // the same form buildScanRequest sends.
        Integer key = new Integer(temp.substring(1).hashCode());
        Object item;
        if ((item = scanCache.get(key)) != null) {
            byte[] result = (byte[]) item;
            if (result[8] == -127 || result[8] == -126
                    || Geometry.readTimestamp(result) > System.currentTimeMillis()) {
                return result[8];
            }
            scanCache.remove(key);
        }

        return -1;
    }

    /**
     * src holds the URL at index 1 and the Integer result at index 2.
     */
    public static void showScanResult(Object src) {
        if (Geometry.isEmpty(appealUrl)) {
            return;
        }

        Object[] urlInfo = (Object[]) src;
        String appeal = Geometry.urlEncode((String) urlInfo[1]);
        int result = ((Integer) urlInfo[2]).intValue();

        // A '?' past index 0 means the appeal address already has a query, so "&" joins the new
        // pairs; otherwise "?" starts one.
        String separator = appealUrl.indexOf('?') > 0 ? "&" : "?";
        String url = Geometry.concat(appealUrl, separator,
                "web_url=", appeal, "&scan_result=", String.valueOf(result));
        GameCanvas.getInstance().navigateTo(url);
    }

    /**
     * Status 1 to 3 gives the common prefix string joined with that status's label; any other
     * status gives "".
     */
    public static String getScanLabel(int status) {
        String[] scanLabel = new String[] {
                ResourceCache.getString(193), ResourceCache.getString(194),
                ResourceCache.getString(195), ResourceCache.getString(196)
        };

        if (status > 0 && status < 4) {
            return Geometry.concat(scanLabel[0], scanLabel[status]);
        }
        return "";
    }

    /**
     * Builds a scan request tree with client details, the URL without its scheme and first
     * character, and an optional partner id. Returns the encoded bytes, or null on failure.
     */
    public static byte[] buildScanRequest(String baseUrl, String retailerId) {
        String baseUrl0 = Geometry.stripScheme(baseUrl).substring(1);

        Resource root = new Resource();
        Resource client = buildAppParams((byte) 2);
        Resource id = newNode(2, (byte) 2, (byte) 12, "uc-java");
        Resource status = newNode(3, (byte) 1, (byte) 12, "0");
        Resource initDelay = newNode(4, (byte) 2, (byte) 1, new Integer(0));
        Resource romVersion = newNode(5, (byte) 1, (byte) 1, new Integer(GameCanvas.languageCode));
        Resource preProcess = newNode(6, (byte) 2, (byte) 12, baseUrl0);
        // The partner id node is included only when retailerId has text.
        Resource downPartnerId = Geometry.hasText(retailerId) ? newNode(7, (byte) 1, (byte) 12, retailerId) : null;
        Resource urlSafeMark = newNode(8, (byte) 1, (byte) 12, "");

        root.value = new Object[] { client, id, status, initDelay, romVersion,
                preProcess, downPartnerId, urlSafeMark };

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            DocumentSource.writeEntry(dos, root);
            return Geometry.encodePayload(baos.toByteArray());
        } catch (Exception ignore) {
            return null;
        } finally {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
            Geometry.releaseResource(root);
        }
    }

    /**
     * 读取安全扫描结果.
     * @return 是否成功解析
     */
    public static boolean loadServerInfo(DataInputStream in) {
        // Parses a scan response into the cache: a 16-byte header whose first byte must be 141,
        // then a tree of status, message, host and filter. Returns true only when an entry was
        // cached.
        Resource root = null;
        boolean result = false;

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Masking with 0xff compares the byte as unsigned.
            if ((in.readByte() & 0xff) == 141) {
                in.readByte();
                byte magic = in.readByte();
                in.readByte();

                in.skipBytes(12);

                byte[] data = Geometry.readAll(in, -1, 512);
                int start = 0;
                int length = data.length;

                // When the third header byte is 11 or 1, the body starts with a prefix of
                // Geometry.getHeaderLength bytes. A length of 10 starts reading at 8, any other
                // starts at 2, and the read length drops by that prefix.
                if (magic == 11 || magic == 1) {
                    int padding = Geometry.getHeaderLength(data);
                    start = (padding == 10) ? 8 : 2;
                    length = data.length - padding;
                }

                bais = new ByteArrayInputStream(data, start, length);
                dis = new DataInputStream(bais);

                Resource status = newNode(1, (byte) 2, (byte) 1, null);
                Resource message = newNode(2, (byte) 2, (byte) 12, null);
                Resource domain = newNode(3, (byte) 2, (byte) 12, null);
                Resource filter = newNode(4, (byte) 1, (byte) 1, null);

                Resource final0 = new Resource();
                final0.type = 14;
                final0.value = new Object[] { status, message, domain, filter };

                root = final0;
                DocumentSource.readEntry(dis, root);

                int scanResult = intValue2(DocumentSource.childAt(root, 0), -1);
                String url = stringValue(DocumentSource.childAt(root, 2), "");
                // A filter value of 2 stores -125 in place of the status; a missing status stores
                // -1.
                if (intValue2(DocumentSource.childAt(root, 3), -1) == 2) {
                    scanResult = -125;
                }
                // The record is keyed by the hash of the host the server returned and lives for
                // cacheDurationMs.
                putScanEntry(new Integer(url.hashCode()),
                        System.currentTimeMillis() + cacheDurationMs, scanResult);
                result = true;
            }
        } catch (Exception ignore) {
            return result;
        } finally {
            Geometry.closeQuietly((InputStream) dis);
            Geometry.closeQuietly(bais);
            Geometry.releaseResource(root);
        }

        return result;
    }

    /**
     * 是否可以扫描安全.
     */
    public static final boolean shouldScan(String urlString) {
        // Each hour starts a new window with a zero hourly count.
        if ((System.currentTimeMillis() - startTime) > 60 * 60 * 1000L) {
            startTime = System.currentTimeMillis();
            scanCountHour = 0;
        }

        // Scanning needs SettingsStore.loops other than 2, a positive cache period, fewer than 40
        // scans this hour and fewer than 3 overall, a processing endpoint, and no cached result
        // for the URL.
        return (SettingsStore.loops != 2
                && (cacheDurationMs > 0) && (scanCountHour < 40)
                && (scanCount < 3) && Geometry.hasText(safeServerUrls[0])
                && (lookupScanResult(urlString) == -1));
    }

    /**
     * addSearchField without an image.
     */
    public static void begin(ItemInfo card, String text, int offset) {
        addSearchField(card, null, text, offset);
    }

    /**
     * Adds a type-62 field one font height plus 7 tall, framed by style changes. Its payload
     * points at the current node and the next child index, and offset goes to pushDirectCall.
     */
    public static void addSearchField(ItemInfo card, Image image, String text, int offset) {
        int height = Geometry.fontHeight(card.font) + 7;
        Attribute style = new Attribute();
        style.set(42, 100000, (byte) 1);
        style.set(60, 115, (byte) 16);
        card.addStyle(style);
        CardList.addItem(card, 62, 100, height, new Object[] { card.currentNode,
                new Integer(card.currentNode.count + 1), text, new Byte((byte) 62), image });
        Attribute after = new Attribute();
        after.set(41, 2000, (byte) 9);
        card.addStyle(after);
        card.pushDirectCall(1, offset);
    }

    /**
     * Builds a named built-in block into card. The name is compared in lower case, except
     * "my_navi", which must match exactly; null or unknown names add nothing.
     */
    public static void appendResource(ItemInfo card, String name) {
        if (name == null) {
            return;
        }
        String lower = name.toLowerCase();
        if ("logo_pic".equals(lower)) {
            card.newLine();
            Image image = Geometry.loadImage("29");
            card.addImage(Geometry.toBytes("ext:li:29"), null, null, image.getWidth(), image.getHeight(), 3);
            card.newLine();
            return;
        }
        if ("search_box".equals(lower)) {
            Attribute style = new Attribute();
            style.set(38, 4000, (byte) 9);
            style.set(41, 2000, (byte) 1);
            style.set(40, 4000, (byte) 9);
            style.set(39, 2000, (byte) 1);
            card.addStyle(style);
            CardList.addSeparator(card);
            Attribute boxStyle = new Attribute();
            boxStyle.set(42, 35000, (byte) 1);
            boxStyle.set(23, 3000, (byte) 1);
            boxStyle.set(60, 115, (byte) 16);
            card.addStyle(boxStyle);
            // The box is 3/8 of the view width, 90 pixels for a 240-pixel view.
            CardList.addItem(card, 61, card.viewWidth * 3 >> 3, Geometry.fontHeight(card.font) + 8, null);
            return;
        }
        if ("url_box".equals(lower)) {
            Attribute style = new Attribute();
            style.set(42, 62000, (byte) 1);
            style.set(60, 115, (byte) 16);
            card.addStyle(style);
            CardList.addItem(card, 52, card.viewWidth, Geometry.fontHeight(card.font) + 8, null);
            card.closeBlock();
            return;
        }
        if ("favor_admin".equals(lower)) {
            BookmarkScreen screen = new BookmarkScreen(GameCanvas.getInstance(), null, 4);
            screen.onEvent(card);
            card.setOverlay(screen);
            return;
        }
        if ("traffic_stat".equals(lower)) {
            // The block is added only to a card with no root yet.
            if (!card.hasRoot()) {
                int height = Geometry.fontHeight(card.font);
                Attribute style = new Attribute();
                style.set(0, 13094650, (byte) 17);
                card.addStyle(style);
                card.beginSection();
                card.setBounds(0, 0, card.viewWidth, height);
                card.addText(ResourceCache.getString(57));
                card.setBoundsLast(0, 0, card.viewWidth, height);
                card.closeBlock();
                card.beginSection();
                card.setBounds(0, 0, card.viewWidth, height);
                card.addText("\u00bb");
                card.addText(Geometry.formatSize(trafficStats[0]));
                card.setBoundsLast(0, 0, card.viewWidth, height);
                card.closeBlock();
                card.newLine();
            }
            return;
        }
        if ("ver_info".equals(lower)) {
            String platformName = "JAVA";
            card.newLine();
            StringBuffer buffer = new StringBuffer();
            // Line of product, version, platform, locale, profile and the fixed build string.
            buffer.append(GameCanvas.product).append(" V").append(GameCanvas.version).append(" ").append(platformName)
                    .append(" pf").append(GameCanvas.platform).append(" (").append(GameCanvas.locale).append(") ")
                    .append(GameCanvas.profile).append(" (Build").append("12090617").append(")");
            card.addText(buffer.toString());
            card.newLine();
            return;
        }
        // Devices with a full keyboard list letter shortcuts; others list digit and symbol keys.
        if ("shortcut_info".equals(lower)) {
            if (InputSettings.hasQwertyKeyboard()) {
                card.newLine();
                appendShortcut(card, "Y", ResourceCache.getString(343));
                card.newLine();
                appendShortcut(card, "I", ResourceCache.getString(353));
                card.newLine();
                appendShortcut(card, "J", ResourceCache.getString(352));
                card.newLine();
                appendShortcut(card, "V", ResourceCache.getString(347));
                card.newLine();
                appendShortcut(card, "N", ResourceCache.getString(349));
                card.newLine();
                appendShortcut(card, "R", ResourceCache.getString(341));
                card.newLine();
                appendShortcut(card, "U", ResourceCache.getString(350));
                card.newLine();
                appendShortcut(card, "M", ResourceCache.getString(340));
                card.newLine();
                appendShortcut(card, "BACKSPACE", ResourceCache.getString(356));
                card.newLine();
                appendShortcut(card, "SPACE", ResourceCache.getString(346));
                card.newLine();
                appendShortcut(card, "T", ResourceCache.getString(342));
                card.newLine();
                appendShortcut(card, "B", ResourceCache.getString(348));
                card.newLine();
                appendShortcut(card, "F", ResourceCache.getString(344));
                card.newLine();
                appendShortcut(card, "H", ResourceCache.getString(346));
                card.newLine();
                appendShortcut(card, "G", ResourceCache.getString(345));
                card.newLine();
                return;
            }
            card.newLine();
            appendShortcut(card, "0", ResourceCache.getString(340));
            card.newLine();
            appendShortcut(card, "1", ResourceCache.getString(341));
            card.newLine();
            appendShortcut(card, "2", ResourceCache.getString(342));
            card.newLine();
            appendShortcut(card, "3", ResourceCache.getString(343));
            card.newLine();
            appendShortcut(card, "4", ResourceCache.getString(344));
            card.newLine();
            appendShortcut(card, "5", ResourceCache.getString(345));
            card.newLine();
            appendShortcut(card, "6", ResourceCache.getString(346));
            card.newLine();
            appendShortcut(card, "7", ResourceCache.getString(347));
            card.newLine();
            appendShortcut(card, "8", ResourceCache.getString(348));
            card.newLine();
            appendShortcut(card, "9", ResourceCache.getString(349));
            card.newLine();
            appendShortcut(card, "*", ResourceCache.getString(350));
            card.newLine();
            appendShortcut(card, "#", ResourceCache.getString(442));
            card.newLine();
            return;
        }
        if ("my_navi".equals(name)) {
            NavShortcutStore.getInstance().buildPanel(card);
        }
    }

    /**
     * Adds "[key]" with the key in its own colour, then adds text after pushT.
     */
    private static void appendShortcut(ItemInfo card, String key, String text) {
        Attribute bracketStyle = new Attribute();
        Attribute keyStyle = new Attribute();
        bracketStyle.set(4, 11514279, (byte) 17);
        keyStyle.set(4, 2854095, (byte) 17);
        card.addStyle(bracketStyle);
        card.addText("[");
        card.addStyle(keyStyle);
        card.addText(key);
        card.addStyle(bracketStyle);
        card.addText("]");
        card.pushT();
        card.addText(text);
    }

    /**
     * Lists SettingsStore.entries newest first, with rows alternating between colours 309 and 308.
     * Each row is a link prefixed "ext:e:" for type 0 and "ext:a:" otherwise.
     */
    public static void renderRecentList(ItemInfo card) {
        card.beginPage();
        card.beginSection();
        card.newLine();
        Vector recent = SettingsStore.entries;
        if (card != null && recent != null) {
            int size = recent.size();
            int arrowWidth = Geometry.charWidth(card.font, '>');
            // Titles are cut to the view width minus two arrow widths.
            int maxWidth = card.viewWidth - (arrowWidth << 1);
            int row = 0;
            // 倒序显示, 行间交替底色
            for (int i = size - 1; i >= 0; i--, row++) {
                Resource entry = (Resource) recent.elementAt(i);
                Attribute style = new Attribute();
                style.set(0, SettingsStore.counters[row % 2 == 0 ? 309 : 308], (byte) 17);
                style.set(38, 3000, (byte) 9);
                style.set(40, 3000, (byte) 9);
                card.addStyle(style);
                card.beginSection();
                String title = Geometry.truncate(entry.title, maxWidth, card.font, "...");
                card.addText(">");
                card.beginLink(Geometry.concat(entry.type == 0 ? "ext:e:" : "ext:a:", entry.url), null);
                card.addText(title);
                card.endLink();
                card.closeBlock();
            }
        }
        card.newLine();
        card.closeBlock();
        card.endPage();
    }

    /**
     * Adds the upload link and the "u:bsd" link only when name is "favoinfo", in any letter case.
     */
    public static void renderFavoInfo(ItemInfo card, String name) {
        if (name.toLowerCase().equals("favoinfo")) {
            card.beginLink("ext:upload_favo", null);
            card.addText(ResourceCache.getString(89));
            card.endLink();
            card.newLine();
            card.beginLink("u:bsd", null);
            card.addText(ResourceCache.getString(90));
            card.endLink();
            card.newLine();
        }
    }

    /**
     * Decodes the named entry from the canvas extension table and parses it into card between
     * initRules(7) and releaseRules(7).
     */
    public final void renderEntry(ItemInfo card, String name, GameCanvas canvas) {
        card.initRules(7);
        canvas.getSettings();
        Resource root = buildStatParams();
        Vector results = DocumentSource.fetchAll(canvas.getExtensionTable(), name, root);
        Resource answer = null;
        if (results != null && results.size() > 0) {
            answer = (Resource) results.elementAt(0);
        }
        if (answer != null) {
            parseResponse(card, answer);
            Geometry.releaseResource(answer);
        }
        card.releaseRules(7);
    }

    /**
     * The bar is as wide as the larger screen side and one font height plus 6 tall.
     */
    public static void showStatBar(ItemInfo card, int first, int second) {
        CardList.addItem(card, 59, Math.max(GameCanvas.getInstance().getHeight(), GameCanvas.getInstance().getWidth()),
                Geometry.fontHeight(card.font) + 6, new Object[] { new Integer(first), new Integer(second) });
    }

    /**
     * Each set bit of flags (1, 2, 4, 8, 16, 32) adds its fixed message; bit 1 also changes the
     * style.
     */
    public static void renderScanFlags(ItemInfo card, int flags) {
        if (Geometry.hasFlag(flags, 1)) {
            card.newLine();
            Attribute style = new Attribute();
            style.set(10, 71, (byte) 16);
            card.addStyle(style);
            card.addText(Geometry.concat(" ", ResourceCache.getString(112)));
            card.newLine();
        }
        if (Geometry.hasFlag(flags, 2)) {
            card.addText(Geometry.join(" ", ResourceCache.getString(105), ResourceCache.getString(109)));
            card.newLine();
        }
        if (Geometry.hasFlag(flags, 4)) {
            card.addText(Geometry.join(" ", ResourceCache.getString(106), ResourceCache.getString(110)));
            card.newLine();
        }
        if (Geometry.hasFlag(flags, 8)) {
            card.addText(Geometry.join(" ", ResourceCache.getString(107), ResourceCache.getString(111)));
            card.newLine();
        }
        if (Geometry.hasFlag(flags, 16)) {
            card.addText(Geometry.concat(" ", ResourceCache.getString(114)));
            card.newLine();
        }
        if (Geometry.hasFlag(flags, 32)) {
            card.addText(Geometry.join(" ", ResourceCache.getString(107), ResourceCache.getString(115)));
        }
    }

    /**
     * The alignment anchor moves to the last child of the current node before the value is
     * checked. An unknown value therefore still moves the anchor but keeps the old alignment;
     * "normol" is matched as spelled.
     */
    public static void setAlign(ItemInfo info, String value) {
        info.alignBlock = info.currentNode;
        info.alignIndex = info.currentNode.count - 1;

        byte align;
        if ("normol".equals(value)) {
            align = 0;
        } else if ("top".equals(value)) {
            align = 1;
        } else if ("center".equals(value)) {
            align = 2;
        } else if ("bottom".equals(value)) {
            align = 3;
        } else {
            return;
        }

        info.align = align;
    }

    /**
     * Builds a request with client and device groups, the shortcut cell size, the first image
     * extension, and one tag-6 node per pending URL chained after an empty node.
     */
    public static Resource buildHostParams() {
        Resource root = new Resource();
        NavShortcutStore navsMgr = NavShortcutStore.getInstance();
        Resource app = buildAppParams((byte) 1);
        Resource phone = buildDeviceParams((byte) 1);
        Resource widthEntry = newNode(3, (byte) 1, (byte) 1, new Integer(navsMgr.cellSize[0]));
        Resource heightEntry = newNode(4, (byte) 1, (byte) 1, new Integer(navsMgr.cellSize[1]));
        Resource extEntry = newNode(5, (byte) 1, (byte) 12, NavShortcutStore.imageExtensions[0]);

        Vector urls = navsMgr.pendingUrls;
        Resource trunk = new Resource();
        appendNodes(urls.elements(), trunk);

        root.type = 14;
        root.value = new Object[] {
                app,
                phone,
                widthEntry,
                heightEntry,
                extEntry,
                trunk
        };

        return root;
    }

    /**
     * A message replaces the queued one of the same type in place, so it takes the older one's
     * turn.
     */
    private void putMessage(Object[] message) {
        // 同一类型的消息只保留最新一条
        for (int i = 0; i < pendingOps.size(); i++) {
            if (((Byte) ((Object[]) pendingOps.elementAt(i))[1]).byteValue() == ((Byte) message[1]).byteValue()) {
                pendingOps.setElementAt(message, i);
                return;
            }
        }
        pendingOps.addElement(message);
    }

    public final boolean hasPendingOps() {
        return (pendingOps != null) && (pendingOps.size() > 0);
    }

    /**
     * Shows the first queued message as a card with soft keys. With replace, when the page is at
     * modal depth 3, focus steps back and the card is pushed there; otherwise a new page holds it.
     * The message body is released afterwards.
     */
    public final void showNextMessage(boolean replace) {
        if (!hasPendingOps()) {
            return;
        }

        Resource entry = null;
        try {
            Object[] message = null;
            if (hasPendingOps()) {
                message = (Object[]) pendingOps.elementAt(0);
                pendingOps.removeElementAt(0);
            }
            // The scroll bar hides once the queue is empty.
            if (!hasPendingOps()) {
                host.hideScrollBar();
            }

            entry = (Resource) message[0];
            String rightText = (String) message[4];
            String leftText = (String) message[2];
            boolean more = false;
            Command3 left = null;
            Command3 right;
            // The right key uses the message's own text and action (-53). Otherwise it is -55 with
            // a "more" label while messages remain, or -54 to close.
            if (Geometry.hasText(rightText)) {
                right = new Command3(rightText, (short) -53, (String) message[5]);
            } else {
                more = hasPendingOps();
                right = new Command3(ResourceCache.getString(more ? 467 : 336), more ? (short) -55 : (short) -54);
            }

            // The left key uses the message's own text and action (-52), or becomes a close key
            // when more messages wait.
            if (Geometry.hasText(leftText)) {
                left = new Command3(leftText, (short) -52, (String) message[3]);
            } else if (more) {
                left = new Command3(ResourceCache.getString(336), (short) -54);
            }

            GameCanvas canvas = GameCanvas.getInstance();
            ItemInfo card = ItemInfo.create(2, 4);
            card.setStateBit(2);
            parseResponse(card, entry);
            CardList cards = canvas.currentPage();
            if (replace && cards.modalDepth == 3) {
                cards.focusPrevious();
                card.navigator.rootItem = left;
                card.navigator.selection = right;
                cards.pushCard(card);
            } else {
                CardList list = new CardList(canvas, (byte) 3, host.bookmarkItem, null);
                card.navigator.rootItem = left;
                card.navigator.selection = right;
                list.pushCard(card);
                host.addPage(list);
            }
            canvas.showMainScreen();
        } catch (Exception ignore) {
        } finally {
            Geometry.releaseResource(entry);
        }
    }

    /**
     * Decodes the "bc_msg" entry into queued messages and alerts once with vibration, sound, a
     * toast and a scroll-bar layout. Nothing runs when quality is 0 or the entry is missing, and
     * the entry value is cleared afterwards, so the messages are queued only once.
     */
    private void loadMessages() {
        Resource holder = (Resource) entries.get("bc_msg");
        if (SettingsStore.quality == 0 || holder == null) {
            return;
        }

        try {
            Resource template = new Resource();
            // The body field reuses the stat template's fields, so parseResponse can read it like
            // a stored page.
            Resource bodyEntry = newNode(1, (byte) 2, (byte) 14, buildStatParams().value);
            Resource typeEntry = newNode(2, (byte) 2, (byte) 1, null);
            Resource leftTextEntry = newNode(3, (byte) 1, (byte) 12, null);
            Resource leftActionEntry = newNode(4, (byte) 1, (byte) 12, null);
            Resource rightTextEntry = newNode(5, (byte) 1, (byte) 12, null);
            Resource rightActionEntry = newNode(6, (byte) 1, (byte) 12, null);
            Resource itemEntry = newNode(1, (byte) 3, (byte) 14, new Object[] { bodyEntry, typeEntry,
                    leftTextEntry, leftActionEntry, rightTextEntry, rightActionEntry });
            template.type = 14;
            template.value = new Object[] { itemEntry };

            Vector results = DocumentSource.fetchAll(entries, "bc_msg", template);
            if (results != null && results.size() != 0) {
                if (pendingOps == null) {
                    pendingOps = new Vector();
                }
                Resource answer = (Resource) results.elementAt(0);
                results.removeAllElements();

                for (Resource item = DocumentSource.childAt(answer, 0); item != null; item = item.next) {
                    Object[] message = new Object[6];
                    message[0] = DocumentSource.childAt(item, 0);
                    message[1] = new Byte(((Integer) DocumentSource.childAt(item, 1).value).byteValue());
                    Resource field2 = DocumentSource.childAt(item, 2);
                    message[2] = field2 == null ? null : (String) field2.value;
                    Resource field3 = DocumentSource.childAt(item, 3);
                    message[3] = field3 == null ? null : (String) field3.value;
                    Resource field4 = DocumentSource.childAt(item, 4);
                    message[4] = field4 == null ? null : (String) field4.value;
                    Resource field5 = DocumentSource.childAt(item, 5);
                    message[5] = field5 == null ? null : (String) field5.value;
                    putMessage(message);
                }

                if (hasPendingOps()) {
                    GameCanvas.getInstance().display.vibrate(1000);
                    try {
                        AlertType.INFO.playSound(GameCanvas.getInstance().display);
                    } catch (Exception ignore) {
                    }
                    GameCanvas.getInstance().showToast(ResourceCache.getString(468));
                    GameCanvas.getInstance().layoutScrollBar();
                    GameCanvas.getInstance().requestRepaint(64);
                }
            }
        } catch (Exception ignore) {
        } finally {
            holder.value = null;
        }
    }

    /**
     * True only while no page is loading, the current page's state is 0, quality is 1 and messages
     * wait.
     */
    public final boolean canShowMessage() {
        CardList cards = GameCanvas.getInstance().currentPage();
        if (GameCanvas.isLoading()) {
            return false;
        }
        return cards.state == 0 && SettingsStore.quality == 1 && hasPendingOps();
    }

    /**
     * Shows one message when canShowMessage allows it.
     */
    public final void popupIfPending() {
        if (canShowMessage()) {
            showNextMessage(false);
        }
    }

    /**
     * URL of the selected start page, or null.
     */
    public final String currentPageUrl() {
        Object[] page;
        if ((page = findCurrentPage()) != null && page.length > 1) {
            return (String) page[1];
        }
        return null;
    }

    public final Image currentPageImage() {
        Object[] page;
        if ((page = findCurrentPage()) == null) {
            return null;
        }
        Object image;
        if ((image = page[2]) != null) {
            return (Image) image;
        }
        return null;
    }

    /**
     * Finds the start page whose key equals currentPage; null when none is selected or the list is
     * empty.
     */
    private final Object[] findCurrentPage() {
        if (Geometry.hasText(currentPage) && pageItems != null && pageItems.size() > 0) {
            for (int i = 0; i < pageItems.size(); i++) {
                Object[] page = (Object[]) pageItems.elementAt(i);
                if (currentPage.equals(page[0])) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * -1 selects the first page; other indexes wrap, so 4 with three pages selects index 1.
     */
    public final void selectPage(int index) {
        if (pageItems != null && pageItems.size() > 0) {
            int position = index == -1 ? 0 : index % pageItems.size();
            currentPage = (String) ((Object[]) pageItems.elementAt(position))[0];
        }
    }

    /**
     * Builds the parameter tables once. The built-in keys are registered before the stored ones,
     * so their indexes 0 to 15 match builtinKeys.
     */
    public static synchronized void initParams() {
        if (trustedDomains == null) {
            trustedDomains = new String[] { ".vendor.example", ".vendor-web.example", ".vendor-nav.example" };
            cdDomains = new String[0];
            wildcardTag = "*";
            vendorTag = "$UC";
            cdTag = "$CD";
            wildcardDomains = new String[] { wildcardTag };
            builtinKeys = "dn~fr~pf~bi~ve~ss~cp~li~mi~ch~la~bt~bm~pr~pv~nt~";
            keyIndex = new StringBuffer(32);
            paramEntries = new Vector(12);
            xorKey = new int[] { 0, 0, 0, 0 };
            registerBuiltinParams();
            loadParams();
        }
    }

    /**
     * Registers the sixteen built-ins in builtinKeys order. The wildcard list lets a value go to
     * any host, while a null list leaves only the value, which matchesDomain treats as trusted
     * hosts only.
     */
    private static void registerBuiltinParams() {
        putParam("dn", Geometry.nullToEmpty(GameCanvas.platformName), wildcardDomains);
        putParam("fr", GameCanvas.fromSource, wildcardDomains);
        putParam("pf", GameCanvas.platform, wildcardDomains);
        putParam("bi", GameCanvas.buildTag, null);
        putParam("ve", GameCanvas.version, wildcardDomains);
        putParam("ss", Geometry.join(Integer.toString(GameCanvas.getInstance().getWidth()), "x",
                Integer.toString(GameCanvas.getInstance().getHeight())), wildcardDomains);
        putParam("cp", cpCode, null);
        putParam("li", null, null);
        putParam("mi", GameCanvas.mobileInfo, wildcardDomains);
        putParam("ch", GameCanvas.channelCode, null);
        putParam("nt", SettingsStore.getVersionCode(), wildcardDomains);
        putParam("la", GameCanvas.locale, wildcardDomains);
        putParam("bt", GameCanvas.browserType, null);
        putParam("bm", GameCanvas.browserMode, null);
        putParam("pr", GameCanvas.product, wildcardDomains);
        putParam("pv", GameCanvas.protocolVersion, null);
        // Matches the sixteen keys registered above.
        builtinCount = 16;
    }

    /**
     * XOR-decodes the header with xorKey. For a URL on a trusted host it accepts
     * "code=..;val=..;chk=..;doms=.." when the checksum matches, and setParam then stores it
     * unless the code is built-in.
     */
    public static void applyParamHeader(String header, String url) {
        if (Geometry.isEmpty(header)) {
            return;
        }
        byte[] bytes = Geometry.charsToBytes(header.toCharArray());
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0xff & bytes[i] ^ xorKey[i % 4]);
        }
        String text = Geometry.toText(bytes);
        String[] parts;
        // 格式: code=..;val=..;chk=..;doms=..
        if (matchesDomain(Geometry.hostOf(url), trustedDomains, 0) && (parts = Geometry.split(text, ";")).length == 4) {
            String codePart = parts[0];
            String valPart = parts[1];
            String chkPart = parts[2];
            String domsPart = parts[3];
            if (!codePart.startsWith("code=") || !valPart.startsWith("val=") || !chkPart.startsWith("chk=")
                    || !domsPart.startsWith("doms=")) {
                return;
            }
            String[] domains;
            // An empty host list is stored as null, which limits the value to trusted hosts.
            if ((domains = Geometry.split(domsPart.substring("doms=".length()), ",")).length == 0) {
                domains = null;
            }
            String code = codePart.substring("code=".length());
            String value = valPart.substring("val=".length());
            // The checksum folds Geometry.encodeKey over the code, then the URL, then a fixed tag
            // string, starting from 0.
            int check = Geometry.encodeKey("uc_param_str", Geometry.encodeKey(url, Geometry.encodeKey(code, 0)));
            if (Geometry.parseInt(chkPart.substring("chk=".length())) == check) {
                setParam(code, value, domains);
            }
        }
    }

    /**
     * Applies each {code, value, hosts} triple of the "cp_set_param" entry through setParam and
     * saves the table when any triple was applied. The entry value is cleared only when every
     * triple went through.
     */
    private static void applyCpParams(Hashtable table) {
        Resource holder = (Resource) table.get("cp_set_param");
        boolean changed = false;
        if (holder == null) {
            return;
        }

        try {
            Resource codeEntry = newNode(1, (byte) 2, (byte) 12, null);
            Resource valueEntry = newNode(2, (byte) 2, (byte) 12, null);
            Resource domainsEntry = newNode(3, (byte) 1, (byte) 12, null);
            Resource itemEntry = newNode(1, (byte) 3, (byte) 14, new Object[] { codeEntry, valueEntry, domainsEntry });
            Resource root = new Resource();
            root.type = 14;
            root.value = new Object[] { itemEntry };

            Vector results = DocumentSource.fetchAll(table, "cp_set_param", root);
            Resource answer = null;
            if (results != null && results.size() > 0) {
                answer = (Resource) results.elementAt(0);
            }
            if (answer == null) {
                return;
            }

            // The tables must exist before setParam runs.
            initParams();
            for (Resource item = DocumentSource.childAt(answer, 0); item != null; item = item.next) {
                setParam((String) DocumentSource.childAt(item, 0).value, (String) DocumentSource.childAt(item, 1).value,
                        Geometry.split((String) DocumentSource.childAt(item, 2).value, ","));
                changed = true;
            }
            Geometry.releaseResource(answer);
            holder.value = null;
        } catch (Exception ignore) {
        } finally {
            if (changed) {
                saveParams();
            }
        }
    }

    /**
     * Accepts only keys of exactly two characters.
     */
    private static void setParam(String key, String value, String[] domains) {
        // 内置参数不允许覆盖
        if (key != null && key.length() == 2 && indexIn(key, builtinKeys) == -1) {
            putParam(key, value, domains);
        }
    }

    /**
     * Stores {value, hosts...}. A new key is appended to keyIndex and paramEntries together, so
     * their indexes stay aligned; an existing key has its array replaced.
     */
    private static void putParam(String key, String value, String[] domains) {
        String[] values = new String[domains != null ? domains.length + 1 : 1];
        values[0] = value;
        if (domains != null) {
            System.arraycopy(domains, 0, values, 1, domains.length);
        }
        int idx;
        if ((idx = indexOfKey(key)) == -1) {
            paramEntries.addElement(values);
            keyIndex.append(key);
            keyIndex.append('~');
            return;
        }
        paramEntries.setElementAt(values, idx);
    }

    /**
     * Index of key in the registered list, or -1.
     */
    private static int indexOfKey(String key) {
        return indexIn(key, keyIndex.toString());
    }

    // 每个key占3个字符 "xx~"
    private static int indexIn(String key, String keys) {
        // A hit that is not at a multiple of 3 straddles two keys and is rejected, as is no hit,
        // since -1 % 3 is -1. With "dn~fr~", "fr" is found at 3 and gives index 1.
        int position;
        if ((position = keys.indexOf(new StringBuffer().append(key).append('~').toString())) % 3 != 0) {
            return -1;
        }
        return position / 3;
    }

    /**
     * Returns the value of key when hostName is allowed by its host list. Keys must have two
     * characters; a missing table, key or host gives null.
     */
    private static String resolveParam(String key, String hostName) {
        if (paramEntries != null && !paramEntries.isEmpty() && !Geometry.isEmpty(key) && key.length() == 2
                && !Geometry.isEmpty(hostName)) {
            int idx;
            if ((idx = indexOfKey(key)) != -1 && idx < paramEntries.size()) {
                String[] values;
                if ((values = (String[]) paramEntries.elementAt(idx)) != null && values.length != 0) {
                    if (matchesDomain(hostName, values, 1)) {
                        // A built-in hit re-registers all built-ins, so their stored values follow
                        // the current client state.
                        if (indexIn(key, builtinKeys) != -1) {
                            registerBuiltinParams();
                        }
                        return values[0];
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when hostName passes any pattern from start on: wildcardTag matches every host,
     * vendorTag the trusted hosts, cdTag the cdDomains, and any other pattern its host or a
     * subdomain. A one-element array, a value with no patterns, matches trusted hosts.
     */
    private static boolean matchesDomain(String hostName, String[] domains, int start) {
        if (Geometry.isEmpty(hostName) || domains == null || domains.length == 0) {
            return false;
        }
        if (domains.length == 1 && matchesDomain(hostName, trustedDomains, 0)) {
            return true;
        }
        int length = domains.length;
        for (int i = start; i < length; i++) {
            String domain;
            if (!Geometry.isEmpty(domain = domains[i])) {
                if (domain.equals(wildcardTag)) {
                    return true;
                }
                if (domain.equals(vendorTag) && matchesDomain(hostName, trustedDomains, 0)) {
                    return true;
                }
                if (domain.equals(cdTag) && matchesDomain(hostName, cdDomains, 0)) {
                    return true;
                }
                if (hostMatches(hostName, domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact host or subdomain: ".a.com" and "a.com" both match "a.com" and "m.a.com" but not
     * "ba.com". An empty pattern matches nothing.
     */
    private static boolean hostMatches(String hostName, String domain) {
        String bare = domain.startsWith(".") ? domain.substring(1) : domain;
        if (bare.length() == 0) {
            return false;
        }
        return hostName.equals(bare) || hostName.endsWith(Geometry.concat(".", bare));
    }

    /**
     * Removes query pairs whose names appear, two letters each, in the value of the parameter-list
     * tag. If the tag lists "dnfr", pairs starting "dn=" or "fr=" are dropped, and the rest, the
     * tag pair included, keep their order.
     */
    public static String stripParams(String url) {
        if (Geometry.isEmpty(url)) {
            return url;
        }
        String tag = "uc_param_str=";
        int tagIndex = url.indexOf(tag);
        int ampIndex = url.indexOf('&', tagIndex);
        int queryIndex;
        // The URL comes back unchanged when it has no query, or when the tag is missing or comes
        // before the '?'.
        if ((queryIndex = url.indexOf('?')) == -1 || queryIndex > tagIndex) {
            return url;
        }
        String[] pairs;
        if ((pairs = Geometry.split(url.substring(queryIndex + 1), "&")) == null || pairs.length == 0) {
            return url;
        }
        String keys = url.substring(tagIndex + tag.length(), ampIndex == -1 ? url.length() : ampIndex);
        int length = keys.length();
        int count = pairs.length;
        for (int i = 0; i < keys.length() && i + 2 <= length; i += 2) {
            String prefix = Geometry.concat(keys.substring(i, i + 2), "=");
            for (int j = 0; j < count; j++) {
                if (Geometry.hasText(pairs[j]) && pairs[j].startsWith(prefix)) {
                    pairs[j] = null;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(url.substring(0, queryIndex + 1));
        boolean appended = false;
        for (int j = 0; j < count; j++) {
            if (Geometry.hasText(pairs[j])) {
                buffer.append(pairs[j]);
                buffer.append('&');
                appended = true;
            }
        }
        // The trailing '&' is removed; with no kept pair the URL ends at '?'.
        if (appended) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * For each two-letter key listed in the tag's value, resolves its value for pageHost's host
     * and writes it URL-encoded into url. An existing key= pair after '?' or '&' has its value
     * replaced; otherwise "&key=value" is appended. Keys with no allowed value are left alone.
     */
    public static String fillParams(String pageHost, String url) {
        if (Geometry.isEmpty(url)) {
            return url;
        }
        String tag = "uc_param_str=";
        int tagIndex = url.indexOf(tag);
        int queryIndex;
        if ((queryIndex = url.indexOf('?')) == -1 || queryIndex > tagIndex) {
            return url;
        }
        StringBuffer buffer = new StringBuffer(url.length());
        String hostName = Geometry.hostOf(pageHost);
        int length = url.length();
        buffer.append(url);
        initParams();
        String key;
        // Reading stops at the end of the URL or at a key containing '&'.
        for (int i = tagIndex + tag.length(); i < length && i + 2 <= length
                && (key = url.substring(i, i + 2)).indexOf('&') == -1; i += 2) {
            String value;
            if (!Geometry.isEmpty(value = Geometry.urlEncode(resolveParam(key, hostName)))) {
                String prefix = Geometry.concat(key, "=");
                String current = buffer.toString();
                int currentLength = current.length();
                boolean replaced = false;
                int from = 0;
                // 替换已有的同名参数值
                while (from < currentLength) {
                    int found;
                    // A pair right after '?' is looked for before one after '&'.
                    if ((found = current.indexOf(new StringBuffer().append('?').append(prefix).toString(), from)) == -1) {
                        found = current.indexOf(new StringBuffer().append('&').append(prefix).toString(), from);
                    }
                    if (found == -1) {
                        break;
                    }
                    int end;
                    if ((end = current.indexOf('&', found + 1)) == -1) {
                        end = current.length();
                    }
                    // found + 4 skips the separator, the two key letters and '=' to reach the
                    // value.
                    buffer.delete(found + 4, end);
                    buffer.insert(found + 4, value);
                    replaced = true;
                    from = end;
                }
                if (!replaced) {
                    buffer.append('&').append(prefix).append(value);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Deletes the stored table and rebuilds it from the built-ins alone.
     */
    public static synchronized void resetParams() {
        SettingsStore.deleteStoreByName(SettingsStore.storeNames[18]);
        trustedDomains = null;
        cdDomains = null;
        wildcardTag = null;
        vendorTag = null;
        cdTag = null;
        wildcardDomains = null;
        builtinKeys = null;
        keyIndex = null;
        xorKey = null;
        if (paramEntries != null) {
            paramEntries.removeAllElements();
            paramEntries = null;
        }
        initParams();
    }

    /**
     * Reads the stored table: decrypts in place, appends the stored key string to keyIndex, then
     * reads a short count and, for each entry, a byte count of strings. The entries follow the
     * built-ins, so indexes continue from 16. A failed decrypt is ignored, and a short read keeps
     * the entries read so far.
     */
    private static synchronized void loadParams() {
        byte[] bytes;
        if ((bytes = SettingsStore.readStore(SettingsStore.storeNames[18])) == null) {
            return;
        }
        try {
            Geometry.decryptInPlace(bytes);
        } catch (Exception ignore) {
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, bytes.length);
        DataInputStream dis = new DataInputStream(bais);
        try {
            keyIndex.append(dis.readUTF());
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                byte size = dis.readByte();
                String[] values = new String[size];
                for (int j = 0; j < size; j++) {
                    values[j] = dis.readUTF();
                }
                paramEntries.addElement(values);
            }
        } catch (Exception ignore) {
        } finally {
            Geometry.closeQuietly((InputStream) dis);
            Geometry.closeQuietly(bais);
        }
    }

    /**
     * Saves only the part after the built-ins: the rest of keyIndex, the entry count minus
     * builtinCount, then each array as a byte length and its strings. Null strings are written as
     * "" and null arrays as length 0, and the bytes are encrypted before storing.
     */
    public static synchronized void saveParams() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // 只保存内置参数之后的部分
            int length = builtinKeys.length();
            dos.writeUTF(keyIndex.toString().substring(length));
            int size = paramEntries.size();
            dos.writeShort(size - builtinCount);
            for (int i = builtinCount; i < size; i++) {
                String[] values;
                if ((values = (String[]) paramEntries.elementAt(i)) == null) {
                    dos.writeByte(0);
                } else {
                    dos.writeByte(values.length);
                    for (int j = 0; j < values.length; j++) {
                        dos.writeUTF(Geometry.nullToEmpty(values[j]));
                    }
                }
            }
            byte[] bytes = Geometry.encrypt(baos.toByteArray());
            SettingsStore.saveStore(SettingsStore.storeNames[18], bytes);
        } catch (Exception ignore) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(baos);
        }
    }

    /**
     * Reads slot 20 as build tag, channel, browser type and browser mode. The last three are
     * always taken; the build tag is taken only when neither it nor the current one is "465".
     * Returns whether the build tag was taken.
     */
    public static boolean loadChannelInfo() {
        boolean changed = false;
        byte[] bytes;
        if ((bytes = SettingsStore.loadSlot((byte) 20)) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            try {
                String build = dis.readUTF();
                GameCanvas.channelCode = dis.readUTF();
                GameCanvas.browserType = dis.readUTF();
                GameCanvas.browserMode = dis.readUTF();
                if (!"465".equals(build) && !"465".equals(GameCanvas.buildTag)) {
                    GameCanvas.buildTag = build;
                    changed = true;
                }
            } catch (Exception ignore) {
                return changed;
            } finally {
                Geometry.closeQuietly(bais);
                Geometry.closeQuietly((InputStream) dis);
            }
        }
        return changed;
    }

    /**
     * Writes the build tag, channel, browser type and browser mode to slot 20 in the order
     * loadChannelInfo reads them; null strings are written as "".
     */
    public static void saveChannelInfo() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(GameCanvas.buildTag);
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.channelCode));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserType));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserMode));
            SettingsStore.saveSlot((byte) 20, baos.toByteArray());
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.channelCode));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserType));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserMode));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.channelCode));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserType));
            dos.writeUTF(Geometry.nullToEmpty(GameCanvas.browserMode));
            SettingsStore.saveStore(SettingsStore.storeNames[20], baos.toByteArray());
        } catch (Exception ignore) {
        } finally {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
        }
    }

    /**
     * Op builders: each wraps its body, tagged 2 to 7, in a tag-15 group through wrapOp, with op
     * codes 1 to 6 in the same order.
     */
    public static Resource buildEntryOp(String key, String name, String url, int position) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource nameEntry = newNode(2, (byte) 1, (byte) 12, name);
        Resource urlEntry = newNode(3, (byte) 1, (byte) 12, url);
        Resource positionEntry = newNode(4, (byte) 1, (byte) 1, new Integer(position));
        return wrapOp(newNode(2, (byte) 1, (byte) 14, new Object[] { keyEntry, nameEntry, urlEntry, positionEntry }),
                (byte) 1);
    }

    public static Resource buildImageOp(String key, byte[] image1, byte[] image2, byte[] image3, byte[] image4,
            int width, int height) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource image1Entry = newNode(2, (byte) 1, (byte) 13, image1);
        Resource image2Entry = newNode(3, (byte) 1, (byte) 13, image2);
        Resource image3Entry = newNode(4, (byte) 1, (byte) 13, image3);
        Resource image4Entry = newNode(5, (byte) 1, (byte) 13, image4);
        Resource widthEntry = newNode(6, (byte) 1, (byte) 1, new Integer(width));
        Resource heightEntry = newNode(7, (byte) 1, (byte) 1, new Integer(height));
        return wrapOp(newNode(3, (byte) 1, (byte) 14, new Object[] { keyEntry, image1Entry, image2Entry,
                image3Entry, image4Entry, widthEntry, heightEntry }), (byte) 2);
    }

    public static Resource buildFlagOp(String key, String value, byte flag) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource valueEntry = newNode(2, (byte) 1, (byte) 12, value);
        Resource flagEntry = newNode(3, (byte) 1, (byte) 1, new Integer(flag));
        return wrapOp(newNode(4, (byte) 1, (byte) 14, new Object[] { keyEntry, valueEntry, flagEntry }), (byte) 3);
    }

    public static Resource buildKeyValueOp(String key, String value) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource valueEntry = newNode(2, (byte) 1, (byte) 12, value);
        return wrapOp(newNode(5, (byte) 1, (byte) 14, new Object[] { keyEntry, valueEntry }), (byte) 4);
    }

    public static Resource buildKeyLabelOp(String key, String label) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource labelEntry = newNode(2, (byte) 1, (byte) 12, label);
        return wrapOp(newNode(6, (byte) 1, (byte) 14, new Object[] { keyEntry, labelEntry }), (byte) 5);
    }

    public static Resource buildBlobOp(String key, String value, byte[] data) {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, key);
        Resource valueEntry = newNode(2, (byte) 2, (byte) 12, value);
        Resource dataEntry = newNode(3, (byte) 2, (byte) 13, data);
        return wrapOp(newNode(7, (byte) 1, (byte) 14, new Object[] { keyEntry, valueEntry, dataEntry }), (byte) 6);
    }

    /**
     * Tag-15 repeated group {op code, body}, the same tag buildSyncTemplate decodes results from.
     */
    private static Resource wrapOp(Resource body, byte op) {
        Resource opEntry = newNode(1, (byte) 2, (byte) 1, new Integer(op));
        return newNode(15, (byte) 3, (byte) 14, new Object[] { opEntry, body });
    }

    /**
     * Root holding a client group (tag 1, ending with a fixed limit of 50) followed by body.
     */
    public static Resource wrapWithClientInfo(Resource body) {
        Resource clientIdEntry = newNode(1, (byte) 2, (byte) 12, GameCanvas.clientId);
        Resource deviceIdEntry = newNode(2, (byte) 2, (byte) 12, Geometry.nullToEmpty(Platform.getInstance().deviceId));
        Resource platformEntry = newNode(3, (byte) 2, (byte) 12, GameCanvas.platform);
        Resource verEntry = newNode(4, (byte) 2, (byte) 12, GameCanvas.version);
        Resource buildEntry = newNode(5, (byte) 2, (byte) 12, "12090617");
        Resource factoryEntry = newNode(6, (byte) 1, (byte) 12, Platform.getInstance().uaProfile);
        Resource fromEntry = newNode(7, (byte) 1, (byte) 12, GameCanvas.fromSource);
        Resource productEntry = newNode(8, (byte) 1, (byte) 12, GameCanvas.product);
        Resource langEntry = newNode(9, (byte) 1, (byte) 12, GameCanvas.locale);
        Resource browserEntry = newNode(10, (byte) 1, (byte) 12, GameCanvas.browserType);
        Resource limitEntry = newNode(11, (byte) 1, (byte) 1, new Integer(50));
        Resource clientEntry = newNode(1, (byte) 2, (byte) 14, new Object[] { clientIdEntry, deviceIdEntry,
                platformEntry, verEntry, buildEntry, factoryEntry, fromEntry, productEntry, langEntry,
                browserEntry, limitEntry });
        Resource root = new Resource();
        root.type = 14;
        root.value = new Object[] { clientEntry, body };
        return root;
    }

    /**
     * Decoding template for a sync response. It has a body group (a repeated thirteen-field item
     * group, a name, a blob pair and an extra string) and a tag-15 result group of status, code,
     * message, data and flag.
     */
    public static Resource buildSyncTemplate() {
        Resource keyEntry = newNode(1, (byte) 2, (byte) 12, null);
        Resource field2 = newNode(2, (byte) 1, (byte) 1, null);
        Resource field3 = newNode(3, (byte) 1, (byte) 1, null);
        Resource data4 = newNode(4, (byte) 1, (byte) 13, null);
        Resource data5 = newNode(5, (byte) 1, (byte) 13, null);
        Resource data6 = newNode(6, (byte) 1, (byte) 13, null);
        Resource data7 = newNode(7, (byte) 1, (byte) 13, null);
        Resource data8 = newNode(8, (byte) 1, (byte) 13, null);
        Resource field9 = newNode(9, (byte) 1, (byte) 1, null);
        Resource field10 = newNode(10, (byte) 1, (byte) 1, null);
        Resource field11 = newNode(11, (byte) 1, (byte) 1, null);
        Resource field12 = newNode(12, (byte) 1, (byte) 1, null);
        Resource field13 = newNode(13, (byte) 1, (byte) 1, null);
        Resource itemEntry = newNode(1, (byte) 3, (byte) 14, new Object[] { keyEntry, field2, field3, data4, data5,
                data6, data7, data8, field9, field10, field11, field12, field13 });
        Resource nameEntry = newNode(2, (byte) 1, (byte) 12, null);
        Resource blob1 = newNode(1, (byte) 1, (byte) 13, null);
        Resource blob2 = newNode(2, (byte) 1, (byte) 13, null);
        Resource blobEntry = newNode(3, (byte) 1, (byte) 14, new Object[] { blob1, blob2 });
        Resource extraEntry = newNode(4, (byte) 1, (byte) 12, null);
        Resource bodyEntry = newNode(1, (byte) 1, (byte) 14, new Object[] { itemEntry, nameEntry, blobEntry, extraEntry });
        Resource statusEntry = newNode(1, (byte) 2, (byte) 1, null);
        Resource codeEntry = newNode(2, (byte) 2, (byte) 1, null);
        Resource messageEntry = newNode(3, (byte) 2, (byte) 12, null);
        Resource dataEntry = newNode(4, (byte) 1, (byte) 13, null);
        Resource flagEntry = newNode(5, (byte) 1, (byte) 1, null);
        Resource resultEntry = newNode(15, (byte) 3, (byte) 14, new Object[] { statusEntry, codeEntry, messageEntry,
                dataEntry, flagEntry });
        Resource root = new Resource();
        root.type = 14;
        root.value = new Object[] { bodyEntry, resultEntry };
        return root;
    }

    /**
     * Builds the traffic page: start date, total, a clear button posting to
     * "ext:flow_stat_clear_data" and a footer link. Invalid counters are reset first. With replace
     * the page takes the place of the focused card; otherwise it is pushed.
     */
    public static void showTrafficPage(boolean replace) {
        if (isTrafficInvalid()) {
            resetTraffic(false);
        }
        GameCanvas canvas = GameCanvas.getInstance();
        CardList cards = canvas.currentPage();
        ItemInfo page = ItemInfo.create();
        page.setUrl("ext:flow_stat_page");
        page.setTitle(ResourceCache.getString(57));
        page.setMark(1);
        page.addOptionFlags(2);
        Attribute titleStyle = new Attribute();
        titleStyle.set(4, 1092, (byte) 17);
        page.beginPage();
        page.addStyle(titleStyle);
        page.beginSection();
        Attribute boxStyle = new Attribute();
        boxStyle.set(25, 2000, (byte) 9);
        boxStyle.set(38, 4000, (byte) 9);
        boxStyle.set(32, 1000, (byte) 9);
        boxStyle.set(36, 29, (byte) 16);
        boxStyle.set(28, 14935011, (byte) 17);
        page.addStyle(boxStyle);
        page.beginSection();
        page.addText(Geometry.concat(ResourceCache.getString(384),
                new StringBuffer().append(" ").append(statStartDate).toString()));
        page.newLine();
        Attribute valueStyle = new Attribute();
        valueStyle.set(4, 2847925, (byte) 17);
        page.addStyle(valueStyle);
        page.addText(formatSize(trafficStats[0]));
        page.closeBlock();
        valueStyle.set(38, 6000, (byte) 9);
        page.addStyle(valueStyle);
        page.beginSection();
        page.closeBlock();
        Attribute formStyle = new Attribute();
        formStyle.set(43, 30000, (byte) 9);
        formStyle.set(38, 4000, (byte) 9);
        formStyle.set(16, 8, (byte) 16);
        formStyle.set(28, 14935011, (byte) 17);
        page.addStyle(formStyle);
        page.beginSection();
        page.pushLookup("ext:flow_stat_clear_data", 1, 1, "UTF-8", null);
        Attribute buttonStyle = new Attribute();
        buttonStyle.set(22, 5, (byte) 9);
        page.addStyle(buttonStyle);
        page.pushText(1, "share", ResourceCache.getString(385), page.font);
        page.closeBlock();
        Attribute footerStyle = new Attribute();
        footerStyle.set(24, 1, (byte) 16);
        footerStyle.set(38, 8000, (byte) 9);
        footerStyle.set(40, 8000, (byte) 9);
        footerStyle.set(0, 15066597, (byte) 17);
        page.addStyle(footerStyle);
        page.beginSection();
        Geometry.toBytes("ext:li:70");
        page.beginLink(ResourceCache.getString(388), null);
        page.addText(ResourceCache.getString(387));
        page.endLink();
        page.closeBlock();
        page.closeBlock();
        page.endPage();
        if (replace) {
            cards.setFocusedCard(page);
        } else {
            cards.pushCard(page);
        }
        GameCanvas.getInstance().updateMenu();
        canvas.showMainScreen();
    }

    /**
     * Zeroes all six counters and restarts the date; show reopens the page in place and shows a
     * toast.
     */
    public static void resetTraffic(boolean show) {
        trafficStats[0] = 0L;
        trafficStats[1] = 0L;
        trafficStats[2] = 0L;
        trafficStats[3] = 0L;
        trafficStats[4] = 0L;
        trafficStats[5] = 0L;
        statStartDate = Geometry.formatDate(2, System.currentTimeMillis());
        if (show) {
            showTrafficPage(true);
            GameCanvas.getInstance().showToast(ResourceCache.getString(386));
        }
    }

    /**
     * 0 gives "0 K" and anything below 1024 gives "1 K", so a small non-zero count never reads as
     * zero; larger sizes use Geometry.formatSize.
     */
    public static String formatSize(long size) {
        if (size == 0L) {
            return "0 K";
        }
        if (size < 1024L) {
            return "1 K";
        }
        return Geometry.formatSize(size);
    }

    /**
     * Slots 3 and 4 copy total and sent, and out-of-range values reset everything.
     */
    public static void setTraffic(long total, long sent, long received) {
        trafficStats[0] = total;
        trafficStats[1] = sent;
        trafficStats[2] = received;
        trafficStats[3] = trafficStats[0];
        trafficStats[4] = trafficStats[1];
        if (isTrafficInvalid()) {
            resetTraffic(false);
        }
    }

    /**
     * Invalid when any of the first three counters is negative or above the fixed upper bound.
     */
    private static boolean isTrafficInvalid() {
        if (trafficStats[0] >= 0L && trafficStats[1] >= 0L && trafficStats[2] >= 0L
                && trafficStats[0] <= 92233720368547758L
                && trafficStats[1] <= 92233720368547758L && trafficStats[2] <= 92233720368547758L) {
            return false;
        }
        return true;
    }

    public static void resetCounters() {
        smsCount = 0;
        telCount = 0;
    }

    /**
     * Navigates to the command URL for the upload list of the focused field's id; an empty id does
     * nothing.
     */
    public final void openUploadList() {
        String id;
        if (Geometry.isEmpty(id = PageNavigator.getFieldId(host.currentPage().getCurrentCard().currentBytes()))) {
            return;
        }
        String url = Geometry.join("http://command/command=", "lookfileList?upload_ucfly_id=", id);
        host.navigateTo(url);
    }

    /**
     * Returns the entry's bytes, read through LimitedInputStream when compressed. valueType 10
     * skips 8 leading bytes, and valueType is subtracted from the length: 100 bytes with valueType
     * 10 read 90 bytes from index 8, while valueType 0 reads them all. On failure the raw array is
     * returned.
     */
    public static byte[] readNodeBytes(Resource entry) {
        if (entry == null) {
            return null;
        }
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        LimitedInputStream inflater = null;
        ByteArrayOutputStream out = null;
        byte[] bytes = null;
        try {
            if ((bytes = (byte[]) entry.value) != null) {
                int offset = entry.valueType == 10 ? 8 : 0;
                bais = new ByteArrayInputStream(bytes, offset, bytes.length - entry.valueType);
                if (entry.compressed) {
                    inflater = new LimitedInputStream(bais);
                    // No limit is placed on the wrapped stream.
                    inflater.limit = Integer.MAX_VALUE;
                    dis = new DataInputStream(inflater);
                } else {
                    dis = new DataInputStream(bais);
                }
                out = new ByteArrayOutputStream();
                int read;
                // Copies byte by byte until the end of the stream.
                while ((read = dis.read()) >= 0) {
                    out.write(read);
                }
                bytes = out.toByteArray();
            }
        } catch (Exception ignore) {
            return bytes;
        } finally {
            Geometry.closeQuietly(bais);
            Geometry.closeQuietly((InputStream) dis);
            Geometry.closeQuietly(inflater);
            Geometry.closeQuietly(out);
        }
        return bytes;
    }

    /**
     * True when the URL's host equals a listed domain without its dot or ends with the listed
     * domain; ".a.com" matches "a.com" and "m.a.com".
     */
    public static boolean isLocalFoxy(String url) {
        if (Geometry.isEmpty(url)) {
            return false;
        }
        String hostName = Geometry.hostOf(url);
        for (int i = 0; i < localFoxyDomains.length; i++) {
            if (hostName.equals(localFoxyDomains[i].substring(1)) || Geometry.endsWith(hostName, localFoxyDomains[i])) {
                return true;
            }
        }
        return false;
    }
}
