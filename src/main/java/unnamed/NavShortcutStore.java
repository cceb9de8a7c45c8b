package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the quick access panel: up to MAX_ENTRIES entries in a Vector, whose first slotCount
 * positions are the visible slots that can own a stored icon record. Each entry is an Object[7]: {
 * store index, icon status, type (0 automatic, 1 pinned), hits, title, url, flag }. When
 * persistent, storedUrls holds { icon bytes, unused, url } records that entries point to by store
 * index.
 */
public final class NavShortcutStore
{
    /**
     * icon offset inside a grid cell
     */
    private static byte iconOffset = 0;

    /**
     * singleton
     */
    private static final NavShortcutStore INSTANCE = new NavShortcutStore();

    /**
     * icon layout: 1 = list, 2 = grid
     */
    private byte layoutMode = 1;

    /**
     * number of active slots
     */
    private byte visibleCount;

    /**
     * n of slots per page
     */
    private byte slotsPerPage;

    /**
     * cell size [width, height]
     */
    public short[] cellSize;

    /**
     * stored icon records: { icon bytes, unused, url }
     */
    private Vector storedUrls;

    /**
     * recently evicted icon records, reused when their url comes back
     */
    private Vector recentUrls;

    /**
     * total slots
     */
    private byte slotCount;

    /**
     * quick access entries
     */
    private Vector entries;

    /**
     * persist icon when enough space
     */
    private boolean persistent = true;

    /**
     * the data is loaded
     */
    private boolean loaded = false;

    /**
     * warning shown
     */
    private boolean warned = false;

    /**
     * sidebar store of the main canvas
     */
    private SidebarStore renderer;

    /**
     * urls whose icons are waiting to be downloaded
     */
    public Vector pendingUrls;

    /**
     * max entries in the quick access list
     */
    private static final byte MAX_ENTRIES = 25;

    /**
     * acceptable icon file types
     */
    public static final String[] imageExtensions = { "png", "gif" };

    public byte selectedIndex;

    /**
     * no urls are queued for download while this is 0
     */
    public byte pendingIndex;

    public String lastUrl;

    public long startTime;

    public long lastSaveTime;

    public long refreshIntervalMs;

    /**
     * time of the last hit decay
     */
    private long lastUpdated;

    /**
     * number of loads, counted up to 6
     */
    private byte saveVersion;

    /**
     * Constructor.
     * Acquires the resources and settings for shortcut panel in locator bar.
     */
    private NavShortcutStore()
    {
        // initializer
        pendingIndex = (byte) -1;
        renderer = GameCanvas.getInstance().getSettings();
        saveVersion = 1;
        selectedIndex = 0;
        pendingUrls = new Vector(MAX_ENTRIES);
        startTime = 0;
        lastSaveTime = 0;
        refreshIntervalMs = 60000;

        // resolve layout mode
        int availWidth = GameCanvas.getInstance().getWidth();
        GameCanvas.getInstance().getHeight();
        cellSize = new short[2];

        if (availWidth < 240)
        {
            // vertical layout
            int fontHeight = Geometry.fontHeight(GameCanvas.modeFlag);
            int textHeight = 14;

            if (fontHeight > textHeight)
            {
                textHeight = fontHeight;
            }

            // 2-px padding on each side
            int pads = 4;

            // create the shortcut panel sized to fit into the locator bar's free space
            layoutMode = 1;
            // In list mode, cells are as wide as half the page width, less 4 px of padding and
            // one space character.
            cellSize[0] = (short) (((GameCanvas.getInstance().canvasWidth / 2) - 2) - 2 -
                                   Geometry.charWidth(GameCanvas.modeFlag, ' '));
            cellSize[1] = (short) (textHeight + pads);
        }
        else
        {
            // grid layout
            cellSize[0] = 40;
            cellSize[1] = 40;

            // center icon in the cell
            iconOffset = (byte) ((46 - cellSize[0]) / 2);
            // Centers a 40-px icon in the 46-px cell frame: (46 - 40) / 2 = 3 px on each side.
            layoutMode = 2;
        }

        slotsPerPage = 4;
        visibleCount = slotsPerPage;
        // Two pages of four slots: slotCount is 8.
        slotCount = (byte) (slotsPerPage << 1);

        try
        {
            // enable persistent blob storage if there is enough free space on
            // the device
            persistent = (SettingsStore.openSettingsStore().getFreeSize() > 46080) &&
                          (layoutMode == 2);
        }
        catch (Exception e)
        {
            ;   // persistence not available
        }
        finally
        {
            // Closes the settings store whether or not the free size could be read.
            SettingsStore.closeStore((RecordStore) null);
        }

        // storedUrls and recentUrls exist only when persistent. Every access to them is guarded by
        // that flag.
        if (persistent)
        {
            storedUrls = new Vector(slotCount);
            recentUrls = new Vector(4);
        }

        // create entry array
        entries = new Vector(MAX_ENTRIES);

        // Pre-fills the visible slots with nulls, so setElementAt works for any index below
        // slotCount before any entry exists.
        for (int i = 0; i < slotCount; i++)
        {
            entries.addElement(null);
        }
    }

    /**
     * Loads the resource icon into memory.
     * The icon format changes according to the layout mode.
     *
     * @param type 0 = empty slot, 1 = entry without pin, 2 = pinned entry
     * @return an Image icon
     */
    private Image loadIcon(int type)
    {
        int resId;

        switch (type)
        {
            case 0:
                // Each mode has its own icon set. Pinned and unpinned grid entries share resource
                // 48.
                resId = (layoutMode == 2) ? 47 : 50;
                break;

            case 2:
                resId = (layoutMode == 2) ? 48 : 52;
                break;

            default:
                resId = (layoutMode == 2) ? 48 : 51;
        }

        return ResourceCache.getImage(resId);
    }

    /**
     * Find an entry.
     *
     * @param itemUrl the remote url of the entry to search
     * @return the entry data, if found
     */
    private Object[] findEntry(String itemUrl)
    {
        Object[] entry;

        for (int k = 0; k < entries.size(); k++)
        {
            // Matches by normalized url, so case, a trailing slash, ":80" and the scheme do not
            // create duplicates.
            if (((entry = (Object[]) entries.elementAt(k)) != null) &&
                normalizeUrl(itemUrl).equals(normalizeUrl((String) entry[5])))
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * Gets a field from entry.
     *
     * @param index entry index
     * @param field field index
     * @return entry field value
     */
    private Object getEntryField(int index, int field)
    {
        Object[] entry;

        if ((entry = getEntry(index)) != null)
        {
            return entry[field];
        }
        else
        {
            return null;
        }
    }

    /**
     * Finds the position of the specified entry in the quick access list:
     * the first empty slot or the first automatic entry with no more hits.
     *
     * @param thisEntry quick access entry
     * @return int position or -1 if not found or the entry itself comes first
     */
    private int findInsertPosition(Object[] thisEntry)
    {
        Object[] nextEntry;

        for (int k = 0; k < entries.size(); k++)
        {
            nextEntry = (Object[]) entries.elementAt(k);

            // Meeting the entry itself before any slot that ranks lower means it already sits
            // where it belongs. -1 tells the caller not to move it.
            if (thisEntry == nextEntry)
            {
                return -1;
            }

            // An automatic entry with the same or fewer hits is displaced, so on a tie the newer
            // visit goes ahead. Pinned entries are never chosen as the position.
            if ((nextEntry == null) ||
                (((Byte) nextEntry[2]).byteValue() == 0 &&
                ((Integer) thisEntry[3]).intValue() >= ((Integer) nextEntry[3]).intValue()))
            {
                // insert at this position
                return k;
            }
        }

        return -1;
    }

    /**
     * Inserts an entry at the specified position. This is called whenever an
     * entry is put at the quick access list.
     *
     * The automatic entries behind the position are shifted down to make room;
     * pinned entries keep their slots.
     *
     * @param entry  the quick access entry
     * @param target the target position
     */
    private void insertEntry(Object[] entry, int target)
    {
        Object[] prevEntry = null;
        Object[] nextEntry = null;
        Object[] entryHere = null;
        Object[] towerEntry = null;

        // Appending is allowed only at exactly size(). A larger target would throw in
        // setElementAt.
        if (target == entries.size())
        {
            // insert at end of the array
            entries.addElement(entry);
        }
        else
        {
            prevEntry = (Object[]) entries.elementAt(target);
            entries.setElementAt(entry, target);
        }

        if (prevEntry != null)
        {
            int k = target + 1;
            int n = entries.size();

            // When the target was the last slot and the list is not full, the displaced entry just
            // goes to the end, in the else branch.
            if (k != n || n >= MAX_ENTRIES)
            {
                while (k < n)
                {
                    // The displaced entry ripples down through automatic entries only. Pinned
                    // entries keep their slots and are skipped.
                    if ((nextEntry = (Object[]) entries.elementAt(k)) == null)
                    {
                        // first empty slot
                        entries.setElementAt(prevEntry, k);
                        break;
                    }
                    else if (((Byte) nextEntry[2]).byteValue() == 0)
                    {
                        // reinsert preceding entry
                        entryHere = prevEntry;
                        prevEntry = nextEntry;

                        // remember the entry pushed out of the stored slots
                        if (k == slotCount)
                        {
                            towerEntry = entryHere;
                        }

                        // shift
                        entries.setElementAt(entryHere, k);

                        // encountered the current entry
                        if (nextEntry == entry)
                        {
                            break;
                        }

                        // last entry
                        if (k == n - 1 && n < MAX_ENTRIES)
                        {
                            entries.addElement(prevEntry);
                        }
                    }

                    k++;
                }
            }
            else
            {
                entries.addElement(prevEntry);
            }
        }

        // assign icon storage to this entry
        rebalanceSlots(entry, target, towerEntry);
    }

    /**
     * Rebalances icon storage for quick access entries.
     *
     * @param entry      entry to examine
     * @param target     position of this entry
     * @param towerEntry an entry whose icon slot may be reused, or null
     */
    private void rebalanceSlots(Object[] entry, int target, Object[] towerEntry)
    {
        String url;
        Object[] data;
        // -2 marks an entry outside the visible slots. A valid record index is 0 or more.
        int storeIndex = -2;
        // Status values: 0 no icon, 1 icon bytes present, 2 pinned entry without icon storage, 3
        // icon download pending.
        int status = 0;
        byte ofType = 1;

        // entries beyond the visible slots get no icon storage
        if (target < slotCount)
        {
            url = entry[5].toString();

            // When entry[1] is a Byte, this also captures it in ofType. The later check for 2 uses
            // that value.
            if (persistent &&
                (entry[1] == null || (ofType = ((Byte) entry[1]).byteValue()) != 2))
            {
                if ((storeIndex = indexOfUrl(storedUrls, url)) < 0)
                {
                    // entry not stored, need to persist its id and icon bytes
                    int recentIndex;

                    // A url evicted a short time ago gets its old bytes back from recentUrls
                    // instead of a new download.
                    if ((recentIndex = indexOfUrl(recentUrls, url)) < 0)
                    {
                        data = new Object[] {
                            null, null, url
                        };

                        // pinned entries queue their icon for download
                        if (((Byte) entry[2]).byteValue() == 1)
                        {
                            status = 3;
                            addPendingUrl(url);
                        }
                    }
                    else
                    {
                        // reuse data bytes of recently evicted entries
                        status = 1;
                        data = (Object[]) recentUrls.elementAt(recentIndex);
                        recentUrls.removeElementAt(recentIndex);
                    }

                    // The store holds at most slotCount records. Once it is full, an existing
                    // record is overwritten instead of appended.
                    if (storedUrls.size() >= slotCount)
                    {
                        // slots are full, re-use a slot whose url is not
                        // shown in any visible slot
                        if (towerEntry == null)
                        {
                            Object[] loopEntry;

                            for (int n = 0; n < storedUrls.size(); n++)
                            {
                                loopEntry = (Object[]) storedUrls.elementAt(n);
                                boolean noneFound = true;

                                // A record is free only if no visible slot shows its url. If every
                                // record is in use, storeIndex stays -1.
                                for (int m = 0; m < slotCount; m++)
                                {
                                    Object[] slotEntry = (Object[]) entries.elementAt(m);

                                    if (loopEntry != null &&
                                        slotEntry != null && normalizeUrl((String) loopEntry[2]).equals(
                                            normalizeUrl((String) slotEntry[5])))
                                    {
                                        noneFound = false;
                                    }
                                }

                                if (noneFound)
                                {
                                    storeIndex = n;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // re-use the slot of the entry that was pushed out
                            storeIndex = ((Integer) towerEntry[0]).intValue();

                            // The pushed-out entry was waiting for an icon. Its queued url is
                            // dropped, because its record is about to be reused.
                            if (((Byte) towerEntry[1]).byteValue() == 3)
                            {
                                // cancel its pending download
                                removePendingUrl(towerEntry[5].toString());
                            }
                        }

                        // move evicted record to the recent buffer
                        Object[] evicted;

                        // Only records that hold bytes go to the recent buffer. Empty ones are
                        // overwritten without a trace.
                        if ((evicted = (Object[]) storedUrls.elementAt(storeIndex))[0] != null)
                        {
                            // FIFO of 4: the oldest evicted record goes first.
                            if (recentUrls.size() >= 4)
                            {
                                // drop oldest entry
                                recentUrls.removeElementAt(0);
                            }

                            recentUrls.addElement(evicted);
                        }

                        storedUrls.setElementAt(data, storeIndex);
                    }
                    else // append
                    {
                        storeIndex = storedUrls.size();
                        storedUrls.addElement(data);
                    }
                }
                else if (((Object[]) storedUrls.elementAt(storeIndex))[0] != null)
                {
                    status = 1;
                }
            }
            else if (ofType == 2)
            {
                status = 2;
            }
        }

        // update store index and icon status
        entry[0] = new Integer(storeIndex);
        entry[1] = new Byte((byte) status);
    }

    /**
     * Tests whether a stored url matches the target one.
     *
     * @param urlList a url token vector
     * @param thisUrl a target url
     * @return matching url position, -1 if no match
     */
    private static int indexOfUrl(Vector urlList, String thisUrl)
    {
        for (int k = 0; k < urlList.size(); k++)
        {
            // compare each element with the target url
            if (normalizeUrl(thisUrl).equals(
                    normalizeUrl((((Object[]) urlList.elementAt(k))[2]).toString())))
            {
                return k;
            }
        }

        return -1;
    }

    /**
     * Loads the default contents of the quick access panel. Each default
     * entry takes five fields: title, url, hex icon, type and flag.
     */
    private void loadDefaultEntries()
    {
        Geometry.isBlank(ResourceCache.sourceTag);

        String[] fields = Geometry.split(ResourceCache.sourceTag, ",");
        int offset = 0;
        int count = 0;
        int maxIconCount = 0;
        byte ofType;

        // Defaults are comma-separated groups of five fields: title, url, hex icon, type, flag. A
        // blank title leaves its slot empty, but offset still advances, so later defaults keep
        // their positions.
        for (int i = 0; i < fields.length; i += 5)
        {
            // verify data consistency
            if (Geometry.hasText(fields[i]))
            {
                if ((ofType = (byte) Geometry.parseInt(fields[i + 3])) == 1)
                {
                    // A pinned default on the second page forces both pages to be shown.
                    if (offset >= slotsPerPage)
                    {
                        maxIconCount = 1;
                    }

                    count++;
                }

                // create quick access entry
                Object[] entry = {
                    new Integer(persistent ? storedUrls.size() : -1),    // store index
                    new Byte((byte) 1),  // entry status
                    new Byte(ofType),    // entry type
                    new Integer(1),      // hits
                    fields[i],           // title
                    fields[i + 1],       // url
                    new Byte((byte) Geometry.parseInt(fields[i + 4]))   // flag
                };

                entries.setElementAt(entry, offset);

                if (persistent)
                {
                    // store its icon
                    Object[] data = new Object[] { toBytes(fields[i + 2]), null, fields[i + 1] };
                    storedUrls.addElement(data);
                }
            }

            offset++;
        }

        // show both pages in grid mode
        if (layoutMode == 2 && (count >= 4 || maxIconCount != 0))
        {
            visibleCount = slotCount;
        }
    }

    /**
     * Converts a string to a byte array.
     *
     * @param src hex-encoded string
     * @return byte[] bytes
     */
    private static byte[] toBytes(String src)
    {
        try
        {
            // An invalid hex string yields null, which draws as the default icon.
            return Geometry.hexToBytes(src.toCharArray());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Normalizes an url for simple matches.
     *
     * @param urlText input url string
     * @return normalized url
     */
    private static String normalizeUrl(String urlText)
    {
        int k;

        if ((urlText = urlText.trim().toLowerCase()).endsWith("/"))
        {
            // truncate last slash
            urlText = urlText.substring(0, urlText.length() - 1);
        }

        // Requires k > 0, so ":80" at the very start is left as is.
        if ((k = urlText.indexOf(":80")) > 0)
        {
            // strip port number
            urlText = urlText.substring(0, k) + urlText.substring(k + 3);
        }

        if ((k = urlText.indexOf("http://")) >= 0)
        {
            // strip http protocol
            return urlText.substring(k + "http://".length());
        }
        else if ((k = urlText.toLowerCase().indexOf("https://")) >= 0)
        {
            return urlText.substring(k + "https://".length());
        }

        return urlText;
    }

    /**
     * Removes all automatically added entries from the quick access list.
     */
    public final void clearUnused()
    {
        Object[] entry;

        for (int k = 0; k < entries.size(); k++)
        {
            // Scanning stops at the first empty slot. Automatic entries after a gap are not
            // cleared.
            if ((entry = (Object[]) entries.elementAt(k)) == null)
            {
                break;
            }

            if (((Byte) entry[2]).byteValue() == 0)
            {
                // remove from loading queue
                removePendingUrl((String) entry[5]);

                entries.setElementAt(null, k);
            }
        }

        // refresh
        GameCanvas.getInstance().currentPage().getCurrentCard().version++;
        // Raises the state revision and posts event 114 so the panel redraws. The same pair
        // follows every change to the visible list.
        GameCanvas.getInstance().requestRepaint(114);
    }

    /**
     * Removes a quick access entry.
     *
     * @param removedIndex src index of the entry to remove
     * @param updateView   whether to drop the entry's pending icon download
     * @param towerEntry   entry whose icon slot may be reused, or null to use the removed one
     */
    private void removeEntry(int removedIndex, boolean updateView, Object[] towerEntry)
    {
        int j = removedIndex;
        Object[] removed = (Object[]) entries.elementAt(j);
        Object[] x;

        if (updateView)
        {
            // remove from loading queue
            removePendingUrl((String) removed[5]);
        }

        // clear old slot
        entries.setElementAt(null, j);

        // Compacts the list: each automatic entry after the removed slot moves into the last freed
        // slot. Pinned entries stay, and the scan ends at the first empty slot.
        for (int k = j + 1; k < entries.size(); k++)
        {
            x = (Object[]) entries.elementAt(k);

            if (x == null)
            {
                break;
            }

            // move automatic entries up
            if (((Byte) x[2]).byteValue() == 0)
            {
                entries.setElementAt(x, j);

                // The entry coming from index slotCount enters the visible slots. It takes over
                // the icon record of the removed entry, or of towerEntry when one is given.
                if (k == slotCount)
                {
                    // the entry moves into the stored slots and takes the
                    // icon slot of the tower entry
                    rebalanceSlots(x, k, towerEntry != null ? towerEntry : removed);
                }

                j = k;
            }
        }

        // The last moved entry's old slot is now a duplicate reference and is cleared.
        if (j != removedIndex)
        {
            entries.setElementAt(null, j);
        }

        // refresh
        GameCanvas.getInstance().currentPage().getCurrentCard().version++;
        GameCanvas.getInstance().requestRepaint(114);
    }

    /**
     * Shows a menu listing the titles of the visible entries.
     */
    public final void showFormatMenu()
    {
        // One menu row per visible slot. Only the first row gets the value 1 in its int array.
        Vector fields = new Vector(visibleCount);

        // prepare menu fields
        for (int k = 0; k < visibleCount; k++)
        {
            fields.addElement(new Object[] { (k + 1) + ". " + Geometry.nullToEmpty(getTitle(k)),
                                             null, new int[] { (k == 0) ? 1 : 0 } });
        }

        CardList.showChoiceList(fields, 16);
    }

    /**
     * Stores the current page at the selected slot.
     *
     * @param selectedIndex the selected entry index
     */
    public final void confirmEdit(int selectedIndex)
    {
        GameCanvas current = GameCanvas.getInstance();
        ItemInfo page = current.currentPage().getCurrentCard();
        Resource o = null;
        if (page.childScreen instanceof BookmarkScreen) {
            o = ((BookmarkScreen) page.childScreen).getSelected();
        } else if (Geometry.hasText(page.url) && !Geometry.isInternal(page.url)) {
            // From a page (-35 in its menu) the page itself is stored, flagged as a bookmark
            // added from it would be (a page loaded directly, mode 1, gets flag 16).
            o = new Resource();
            o.title = page.getTitle();
            o.url = page.url;
            o.type = (byte) (page.readParam() == 1 ? 16 : 0);
        }

        // Pages with flag 2 cannot be stored. Flag 16 selects connection type 1 for the new entry.
        if (o == null || Geometry.hasFlag(o.type, 2))
        {
            return;
        }

        boolean backFlag = false;

        if (Geometry.hasFlag(o.type, 16))
        {
            backFlag = true;
        }

        boolean result;

        if (entries.elementAt(selectedIndex) == null)
        {
            // it's a new entry
            result = insertNew(selectedIndex, o.title, o.url, (byte) (backFlag ? 1 : 0));
        }
        else
        {
            result = updateAt(selectedIndex, o.title, o.url, (byte) (backFlag ? 1 : 0));
        }

        // inform user
        current.showMessage(ResourceCache.getString(result ? 0x4c : 0x105));
    }

    /**
     * Updates the number of visible slots in the quick access panel according to
     * the page setting.
     *
     * @param force set it to true to switch the canvas to layout mode 1 in grid mode
     */
    public final void updateSlotCount(boolean force)
    {
        // In grid mode, pages times 4 slots. For example, SettingsStore.slot = 2 gives 8. List
        // mode always shows 4.
        visibleCount = isWideLayout() ? (byte) (SettingsStore.slot *
                                                          slotsPerPage) : (byte) 4;

        if (force && isWideLayout())
        {
            GameCanvas.getInstance().idx = 1;
        }
    }

    /**
     * Returns true if the grid layout is used.
     */
    public final boolean isWideLayout()
    {
        return layoutMode == 2;
    }

    /**
     * Queues icon downloads for visible entries that have no icon yet.
     */
    public final void markAllStored()
    {
        for (int k = 0; k < visibleCount; k++)
        {
            Object[] nextEntry = (Object[]) entries.elementAt(k);

            // Only persistent, non-empty, non-type-2 entries with status 0 are queued.
            if (persistent && (nextEntry != null) &&
                ((Byte) nextEntry[2]).byteValue() != 2 &&
                ((Byte) nextEntry[1]).byteValue() == 0)
            {
                String remoteUrl = (String) nextEntry[5];

                // An entry without a record gets one first, so the downloaded bytes have a place
                // to go in setIcon.
                if (indexOfUrl(storedUrls, remoteUrl) < 0)
                {
                    // give the entry an icon slot first
                    rebalanceSlots(nextEntry, k, null);
                }

                // mark it as waiting for its icon
                nextEntry[1] = new Byte((byte) 3);

                addPendingUrl(nextEntry[5].toString());
            }
        }
    }

    /**
     * Returns the singleton instance of NavShortcutStore.
     * @return ShortcutStore object
     */
    public static NavShortcutStore getInstance()
    {
        return INSTANCE;
    }

    /**
     * Loads from RMS. Needed during startup.
     */
    public final void load()
    {
        if (loaded)
        {
            return;
        }

        byte[] buf;
        DataInputStream din = null;
        ByteArrayInputStream bais = null;

        int visibleCount = 0;

        try
        {
            if ((buf = SettingsStore.loadSlot((byte) 9)) != null)
            {
                bais = new ByteArrayInputStream(buf);
                din = new DataInputStream(bais);

                // stored icon records
                byte refNum = din.readByte();
                byte[] imageBuffer;
                int bufSize;

                // read icon and url
                for (int i = 0; i < refNum; i++)
                {
                    Object[] entry = new Object[3];

                    // url
                    entry[2] = din.readUTF();

                    // image buffer
                    if ((bufSize = din.readInt()) > 0)
                    {
                        imageBuffer = new byte[bufSize];
                        din.read(imageBuffer);
                        entry[0] = imageBuffer;
                    }

                    if (persistent)
                    {
                        storedUrls.addElement(entry);
                    }
                }

                // read total entries
                int entryCount = din.readByte();
                lastUpdated = din.readLong();
                // Whole days since the last decay, by integer division. For example, 3.5 days
                // elapsed gives 3, so hits below decay three times.
                int overflow = (int) ((System.currentTimeMillis() - lastUpdated) / 86400000L);

                // days passed since the last decay
                lastUpdated = (overflow > 0) ? System.currentTimeMillis() : lastUpdated;

                // lastUpdated moves to now only after at least one whole day has passed, so
                // shorter gaps add up across loads instead of being lost.
                int offset;

                for (int index = 0; index < entryCount; index++)
                {
                    Object[] entry = null;

                    // store index
                    if ((offset = din.readInt()) != -100)   // empty slot marker
                    {
                        // -100 is the empty-slot marker that save() writes for null entries. Both
                        // methods must use the same value, or the record layout is misread.
                        entry = new Object[7];
                        entry[0] = new Integer(offset);

                        // icon status
                        byte status = din.readByte();

                        // A stored status is trusted only if its record still has icon bytes. A
                        // negative index or an empty record drops the status to 0 (not stored), so
                        // the icon is fetched again.
                        if (persistent && status != 2 &&
                            (offset < 0 || ((Object[]) storedUrls.elementAt(offset))[0] == null))
                        {
                            // mark as not stored
                            status = 0;
                        }

                        entry[1] = new Byte(status);

                        // entry type
                        byte ofType;

                        if ((ofType = din.readByte()) == 1)
                        {
                            // This local shadows the field. It counts pinned entries; a pinned
                            // entry at index 4 or beyond adds a whole page. The result decides
                            // below whether grid mode shows one page or two.
                            visibleCount++;

                            // pinned entry on the second page
                            if (index >= 4)
                            {
                                visibleCount += slotsPerPage;
                            }
                        }

                        entry[2] = new Byte(ofType);

                        // hits
                        int x = din.readInt();

                        if (index < 20)
                        {
                            // decay hits by 1% per day
                            for (int k = 0; k < overflow; k++)
                            {
                                // Integer 1% decay per day. With 200 hits and 3 days: 200 -> 198
                                // -> 196 -> 194. Values below 100 lose nothing at this step,
                                // because x * 99 / 100 rounds down to x - 1 only from 100 upward.
                                x = (x * 99 / 100);
                            }
                        }
                        else
                        {
                            // the last entries are capped
                            int delta = (index == 20) ? 5 : 24 - index;
                            x = (x <= delta) ? x : delta;
                        }

                        entry[3] = new Integer(x);

                        entry[4] = din.readUTF(); // title
                        entry[5] = din.readUTF(); // url
                        entry[6] = new Byte(din.readByte()); // flag
                    }

                    if (index < slotCount)
                    {
                        entries.setElementAt(entry, index);
                    }
                    else
                    {
                        entries.addElement(entry);
                    }
                }

                // min active slots (1 page) else load max (2 pages):
                this.visibleCount = (layoutMode == 1) ?
                                              (byte) 4 :
                                              (visibleCount >= slotsPerPage) ?
                                              slotCount :
                                              slotsPerPage;
            }

            // A negative SettingsStore.slot means no page count has been saved yet. It is derived
            // from the visible count, for example 8 / 4 = 2 pages. Otherwise the saved page count
            // overrides the loaded value.
            if (SettingsStore.slot < 0)
            {
                // first start: remember the number of pages
                SettingsStore.slot = (byte) (this.visibleCount / slotsPerPage);
            }
            else
            {
                updateSlotCount(false);
            }

            // Defaults are loaded only when no blob exists. They rely on ResourceCache.sourceTag,
            // which the finally block clears, so they can run only during this first load.
            if (buf == null || buf.length == 0)
            {
                // load default entries
                loadDefaultEntries();
            }

            if (din != null)
            {
                // The version byte is the last field of the blob, so it must be read after every
                // other field, and only when a blob was opened.
                saveVersion = din.readByte();
            }

            // count loads up to 6
            saveVersion = (saveVersion > 5 ? saveVersion : (byte) (saveVersion + 1));
        }
        catch (Exception e)
        {
            ;   // fail-soft
        }
        finally
        {
            Geometry.closeQuietly((InputStream) din);
            Geometry.closeQuietly(bais);

            // garbage
            ResourceCache.sourceTag = null;
        }

        // Set even after a read failure, so a damaged blob is not reparsed on every call. Entries
        // read before the failure stay in place.
        loaded = true;
    }

    /**
     * Writes all nav data to RMS.
     */
    public final void save()
    {
        // The write order must mirror load(): record count, records (url, size, bytes), entry
        // count, decay time, entries or -100 markers, then the version byte.
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            int elementCount = (storedUrls == null) ? 0 : storedUrls.size();
            // Without persistence zero records are written, and load() then adds none to
            // storedUrls.
            int n = (!persistent) ? 0 : elementCount;
            dos.writeByte(n);

            if (persistent)
            {
                for (int k = 0; k < n; k++)
                {
                    // write url followed by icon
                    Object[] entry = (Object[]) storedUrls.elementAt(k);

                    dos.writeUTF(entry[2].toString()); // url

                    byte[] imageBufferLoaded = (byte[]) entry[0];

                    // write icon size
                    dos.writeInt(((imageBufferLoaded == null) ? 0 : imageBufferLoaded.length));

                    if (imageBufferLoaded != null)
                    {
                        dos.write(imageBufferLoaded);
                    }
                }
            }

            // Written as a byte; entries never exceeds MAX_ENTRIES (25), so the value fits.
            dos.writeByte(entries.size());
            // A zero decay time is replaced with now, so a fresh store does not decay hits across
            // the whole time since the epoch on its next load.
            dos.writeLong((lastUpdated == 0) ? System.currentTimeMillis() : lastUpdated);

            for (int index = 0; index < entries.size(); index++)
            {
                Object[] nextEntry = (Object[]) entries.elementAt(index);

                if (nextEntry != null)
                {
                    dos.writeInt(((Integer) nextEntry[0]).intValue());         // store index
                    dos.writeByte(((Byte) nextEntry[1]).byteValue());          // icon status
                    dos.writeByte(((Byte) nextEntry[2]).byteValue());          // entry type
                    dos.writeInt(((Integer) nextEntry[3]).intValue());         // hits
                    dos.writeUTF(nextEntry[4].toString());         // title
                    dos.writeUTF(nextEntry[5].toString());         // url
                    dos.writeByte(((Byte) nextEntry[6]).byteValue());          // flag
                }
                else
                {
                    dos.writeInt(-100);   // empty slot marker
                }
            }

            dos.writeByte(saveVersion);
            SettingsStore.saveSlot((byte) 9, baos.toByteArray());
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(baos);
        }
    }

    /**
     * Returns an entry by index.
     *
     * @param index entry index
     * @return entry object
     */
    private Object[] getEntry(int index)
    {
        return (Object[]) entries.elementAt(index);
    }

    /**
     * Returns a title from entry.
     *
     * @param k index
     * @return title
     */
    public final String getTitle(int k)
    {
        return (String) getEntryField(k, 4);
    }

    /**
     * Returns a quick access type from entry.
     *
     * @param index entry index
     * @return quick access type, 2 for an empty slot
     */
    public final byte getEntryType(int index)
    {
        Object value = getEntryField(index, 2);
        // Empty slots report type 2, which activateEntry treats as "open the add form".
        return (value == null) ? 2 : ((Byte) value).byteValue();
    }

    /**
     * Returns the actual url from entry.
     *
     * @param index entry index
     * @return url pattern
     */
    public final String getUrl(int index)
    {
        return (String) getEntryField(index, 5);
    }

    /**
     * Returns a flag from entry.
     *
     * @param index entry index
     * @return flag
     */
    public final byte getFlag(int index)
    {
        Object value = getEntryField(index, 6);
        return (value == null) ? 0 : ((Byte) value).byteValue();
    }

    /**
     * Shows a hint once during the first loads when an automatic entry is
     * opened, then queues missing icons.
     *
     * @param promptIndex index of the opened entry
     */
    public final void promptEntry(int promptIndex)
    {
        Object[] candidateEntry = (Object[]) entries.elementAt(promptIndex);

        // The hint appears at most once per session, and only during the first loads counted by
        // saveVersion.
        if (saveVersion <= 5 && !warned && candidateEntry != null &&
            ((Byte) candidateEntry[2]).byteValue() == 0)
        {
            // show message
            GameCanvas.getInstance().showMessage(ResourceCache.getString(Platform.hasCapability6() ?
                                                                        0x91 : 0x90));

            // show hint only once
            warned = true;
        }

        markAllStored();
    }

    /**
     * Counts a visit of the selected page.
     *
     * @param index index of the page
     */
    public final void openEntry(int index)
    {
        Object[] entry = (Object[]) entries.elementAt(index);

        addOrUpdate((String) entry[4], (String) entry[5], ((Byte) entry[6]).byteValue());
    }

    /**
     * Adds a new pinned entry to the quick access list.
     *
     * @param selected the selected entry index
     * @param title    item's title
     * @param url      item url
     * @param flags    entry flags
     * @return true if entry was added, false if the url is already listed
     */
    private boolean insertNew(int selected, String title, String url, byte flags)
    {
        if (findEntry(url) != null)
        {
            return false;
        }

        // A new pinned entry starts with 0 hits. Store index and status are set by insertEntry.
        Object[] item = { null, null, new Byte((byte) 1), new Integer(0), title, url, new Byte(flags) };

        insertEntry(item, selected);
        save(); // update blob immediately

        return true;
    }

    /**
     * Counts a visit of an url, adding it to the quick access panel if needed.
     *
     * @param title    url title
     * @param url      page url
     * @param aliasKey flag parameter
     */
    public final void addOrUpdate(String title, String url, byte aliasKey)
    {
        Object[] item;

        // new entry position
        int position = 0;

        // get existing entry, if it is in the list
        item = findEntry(url);

        if (title == null)
        {
            title = "";
        }

        if (item == null)
        {
            int y;

            // Counts real entries, not list size, so empty placeholders do not block a new
            // automatic entry.
            if (this.getEntryCount() >= NavShortcutStore.MAX_ENTRIES) // no more space
            {
                return;
            }

            // new automatic entry
            item = new Object[] {
                null, null, new Byte((byte) 0), new Integer(1), title, url, new Byte(aliasKey)
            };

            // determine insertion position according to the hits
            if ((y = findInsertPosition(item)) >= 0)
            {
                position = y;
            }
            else
            {
                // With no lower-ranked slot, the new entry is appended. Here findInsertPosition
                // cannot meet the entry itself, because it is not in the list yet.
                position = entries.size();
            }
        }
        else
        {
            int y;

            // hit count, determines the order
            item[3] = new Integer(((Integer) item[3]).intValue() + 1);

            // pinned entries are not moved
            if (((Byte) item[2]).byteValue() == 0)
            {
                if ((y = findInsertPosition(item)) >= 0)
                {
                    position = y;
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }

        // insert entry to its proper quick access position
        insertEntry(item, position);
    }

    /**
     * Counts the entries that are not empty placeholders.
     *
     * @return number of entries
     */
    private int getEntryCount()
    {
        int count = 0;
        Object[] entry;

        for (int k = 0; k < entries.size(); k++)
        {
            if ((entry = getEntry(k)) != null && ((Byte) entry[2]).byteValue() != 2)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Updates an item by index.
     *
     * @param updatedIndex the selected entry index
     * @param title        item's title
     * @param url          item url
     * @param flags        entry flags
     * @return true if entry was updated, false if the url is already pinned elsewhere
     */
    private boolean updateAt(int updatedIndex, String title, String url, byte flags)
    {
        Object[] target = getEntry(updatedIndex);

        // verify whether the address is assigned to another item instead
        if (Geometry.hasText(url))
        {
            url = url.trim();

            // An unchanged url only updates title and flags.
            if (!target[5].equals(url))
            {
                Object[] attached;

                // The url is already held by another automatic entry. That entry is pinned into
                // this slot, and the old slot is closed up, handing the replaced entry's icon
                // record to the shifted entry.
                if ((attached = findEntry(url)) != null && attached != target)
                {
                    // already pinned elsewhere, abort
                    if (((Byte) attached[2]).byteValue() == 1)
                    {
                        return false;
                    }

                    int sourceIndex = entries.indexOf(attached);

                    // pin the existing entry at this slot
                    attached[2] = new Byte((byte) 1);
                    entries.setElementAt(attached, updatedIndex);

                    removeEntry(sourceIndex, false, target);

                    // select attached entry
                    target = attached;
                }
                else
                {
                    target[2] = new Byte((byte) 1);
                    removePendingUrl((String) target[5]);

                    // new url
                    target[5] = url;

                    // mark entry to load new icon
                    target[1] = new Byte((byte) 0);

                    // reset hits
                    target[3] = new Integer(0);

                    // Cleared first, so insertEntry finds no previous entry here and nothing is
                    // shifted down.
                    entries.setElementAt(null, updatedIndex);

                    insertEntry(target, updatedIndex);
                }
            }
        }

        // update both the title and flags:
        target[6] = new Byte(flags);
        target[4] = title;

        save();
        return true;
    }

    /**
     * Deletes the entry located at the specified index.
     *
     * @param removedIndex src index of the entry to remove
     */
    public final void removeAt(int removedIndex)
    {
        removeEntry(removedIndex, true, null);
    }

    /**
     * Pins the entry at the index.
     *
     * @param index entry index
     */
    public final void markDirty(int index)
    {
        ((Object[]) entries.elementAt(index))[2] = new Byte((byte) 1);
        GameCanvas.getInstance().currentPage().getCurrentCard().version++;
        GameCanvas.getInstance().requestRepaint(114);
    }

    /**
     * Unpins the specified entry and sorts it among the automatic entries by
     * its hits.
     *
     * @param position the selected entry index
     */
    public final void promoteEntry(int position)
    {
        Object[] item;

        (item = (Object[]) entries.elementAt(position))[2] = new Byte((byte) 0);

        int y;
        int k;

        // -1 means the unpinned entry would not move up. It may still need to sink behind
        // automatic entries with more hits.
        if ((y = findInsertPosition(item)) < 0)
        {
            // move the entry down behind automatic entries with more hits
            int weight = ((Integer) item[3]).intValue();
            int freeSlot = position;
            boolean sortFlag = false;

            for (k = position + 1; k < entries.size(); k++)
            {
                Object[] target = (Object[]) entries.elementAt(k);

                if (target == null)
                {
                    break;
                }

                // pinned entries keep their slots
                if (((Byte) target[2]).byteValue() != 0)
                {
                    continue;
                }

                // Stops at the first automatic entry with the same or fewer hits. Entries with
                // more hits move up one free slot each.
                if (((Integer) target[3]).intValue() <= weight)
                {
                    break;
                }

                entries.setElementAt(target, freeSlot);
                freeSlot = k;
                sortFlag = true;

                // The entry moving up from index slotCount takes the unpinned entry's icon record.
                if (k == slotCount)
                {
                    // the moved entry takes the icon slot of the unpinned one
                    rebalanceSlots(target, k, item);
                }
            }

            if (!sortFlag)
            {
                GameCanvas.getInstance().currentPage().getCurrentCard().version++;
                GameCanvas.getInstance().requestRepaint(114);
                return;
            }

            entries.setElementAt(item, freeSlot);
        }
        else
        {
            insertEntry(item, y);

            // element has changed position
            if (getEntry(position) == item)
            {
                entries.setElementAt(null, position);
            }
        }

        // refresh
        GameCanvas.getInstance().currentPage().getCurrentCard().version++;
        GameCanvas.getInstance().requestRepaint(114);
    }

    /**
     * Stores an icon for a quick access entry.
     *
     * @param externalUrl external url
     * @param icon        icon bytes
     * @param loadingState load status
     */
    public final void setIcon(String externalUrl, byte[] icon, byte loadingState)
    {
        int localIndex;

        if ((localIndex = indexOfUrl(storedUrls, externalUrl)) >= 0)
        {
            // keep the previous image if the download has failed
            if (loadingState == 1)
            {
                ((Object[]) storedUrls.elementAt(localIndex))[0] = icon;
            }

            // update icon loading state at shortcut entry
            Object[] entry;

            if ((entry = findEntry(externalUrl)) != null)
            {
                entry[1] = new Byte(loadingState);
            }
        }
    }

    /**
     * Builds and shows the form to add or edit a quick access entry.
     *
     * @param selectedIndex entry index, -1 for no entry
     * @param mode          0 to add, 1 to edit
     */
    public final void writeNavFile(int selectedIndex, int mode)
    {
        GameCanvas current = GameCanvas.getInstance();

        ItemInfo f = ItemInfo.create();
        f.setMark(1);
        f.beginPage();

        // heading
        f.beginSection();
        f.addText(ResourceCache.getString((mode == 0) ? 0xff : 0x100));
        f.closeBlock();

        // text field dimensions
        int uiGap = 6;
        int fieldWidth = f.viewWidth - uiGap;

        int textHeight = Geometry.fontHeight(f.font);
        int padding = 4;     // avoid text clipping
        int fieldHeight = textHeight + padding;

        // line break
        f.newLine();

        if (selectedIndex != -1)
        {
            byte[] initValue = null;
            byte linkType = (byte) -1;

            f.newLine();

            // title field
            f.addText(ResourceCache.getString(0x101));
            f.newLine();

            byte[] variable = "navTitle".getBytes();

            if (mode == 1)
            {
                initValue = Geometry.toBytes(getTitle(selectedIndex));
            }

            f.pushCallEx(0, variable, variable, initValue, null, fieldWidth,
                       fieldHeight, 1024, 1, 1, 0);
            f.newLine();

            // url field
            String url = getUrl(selectedIndex);
            f.newLine();

            boolean redirectUrl = Geometry.hasText(url) && Geometry.isDownloadable(url);
            // Flag 200 (0xc8) marks a downloadable url. fillFromItem toggles the same flag when a
            // picked item changes the url.
            f.pushDirectCall(0xc8, (byte) (redirectUrl ? 1 : 0));

            f.addText(ResourceCache.getString(0x102));
            f.newLine();

            variable = "navUrl".getBytes();

            if (mode == 1)
            {
                initValue = Geometry.toBytes(url);
            }

            f.pushCallEx(0, variable, variable, initValue, null, fieldWidth, fieldHeight,
                       1024, 1, 1, 0);
            f.closeBlock();
            f.newLine();

            // nav page items to pick from
            new BookmarkScreen(GameCanvas.getInstance(), null, 4).load();
            Vector navItems;
            int size = (navItems = BookmarkScreen.bookmarks).size();
            GameCanvas.getInstance().getSettings();
            SidebarStore.begin(f, ResourceCache.getString(0x103), 1);

            for (int k = 0; k < size; k++)
            {
                if (!Geometry.hasFlag(((Resource) navItems.elementAt(k)).type, 1))
                {
                    addListRow(f, 1, k);
                }
            }

            f.closeBlock();

            // bookmarks to pick from
            GameCanvas.getInstance().getSettings();
            SidebarStore.begin(f, ResourceCache.getString(0x104), 1);
            int bookmarkCount = SettingsStore.entries.size();

            for (int k = 0; k < bookmarkCount; k++)
            {
                addListRow(f, 0, k);
            }

            f.closeBlock();

            if (mode == 1)
            {
                linkType = getFlag(selectedIndex);
            }

            // hidden attributes
            f.addHidden("navConnectType", "navConnectType", String.valueOf(linkType));
            f.addHidden("navIndex", "navIndex", String.valueOf(selectedIndex));

            f.newLine();
        }

        f.endPage();

        // display form
        if (mode == 0)
        {
            current.openPage(f, current.cmdMenu, current.cancelCommand);
        }
        else
        {
            current.openPage(f, current.storeOtherCommand, current.cancelCommand);
        }

        current.updateLayout();
    }

    /**
     * Fetches the form input after the user has completed an add/edit.
     *
     * @param f      populated form
     * @param action 0 to add, 1 to edit
     * @return 0=ok, -1=empty title or url, -2=not stored
     */
    public final int applyNavFields(ItemInfo f, int action)
    {
        String[][] inputData = f.navigator.collectAllValues();
        String itemTitle = null;

        String itemUrl = null;
        int entryIndex = -1;
        byte connectIndex = 0;

        for (int k = 0; k < inputData[0].length; k++)
        {
            // nav title
            if (inputData[0][k].equals("navTitle"))
            {
                // A blank title or url rejects the whole form with -1 before anything is stored.
                if (inputData[1][k].trim().equals(""))
                {
                    return -1;
                }

                itemTitle = inputData[1][k];
            }

            // nav url
            if (inputData[0][k].equals("navUrl"))
            {
                if (inputData[1][k].trim().equals(""))
                {
                    return -1;
                }

                itemUrl = inputData[1][k];
            }

            // connect type
            if (inputData[0][k].equals("navConnectType"))
            {
                // The -1 case reads itemUrl, so it depends on the navUrl row coming before
                // navConnectType in the form.
                if ((connectIndex = Byte.parseByte(inputData[1][k])) == -1)
                {
                    // determine connection type from the url
                    connectIndex = (Geometry.isSecure(itemUrl)) ? (byte) 1 : (byte) 0;
                }
            }

            if (inputData[0][k].equals("navIndex"))
            {
                entryIndex = Integer.parseInt(inputData[1][k]);
            }
        }

        switch (action)
        {
            case 0:
                if (!insertNew(entryIndex, itemTitle, itemUrl, connectIndex))
                {
                    return -2;
                }
                break;

            case 1:
                if (!updateAt(entryIndex, itemTitle, itemUrl, connectIndex))
                {
                    return -2;
                }
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Draws a quick access cell.
     *
     * @param painter object drawing
     * @param geom    cell geometry in screen coordinates [x, y, width, height]
     * @param server  form holding the cell
     * @param hit     entry index
     * @return true
     */
    public final boolean drawEntry(Painter painter, int[] geom, ItemInfo server, Object hit)
    {
        painter.save();

        int x = geom[0];
        int y = geom[1];
        int width = geom[2];
        int height = geom[3];

        Image img;
        int imageIndex;
        int entryIndex = ((Integer) hit).intValue();

        // entry type used for the icon
        byte state;

        byte status = layoutMode;

        byte entryType = getEntryType(entryIndex);

        Object objIndex;

        // An empty slot has no entry, so field 0 is null and the empty-slot icon is used.
        if ((objIndex = getEntryField(entryIndex, 0)) != null)
        {
            imageIndex = ((Integer) objIndex).intValue();
            state = getEntryType(entryIndex);

            if (imageIndex < 0) // no stored icon
            {
                img = loadIcon(state == 0 ? 1 : 2);
            }
            else // icon stored in rms, fall back to a default icon
            {
                byte[] miniIcon;
                // Falls back to the default icon when persistence is off or the record has no
                // bytes yet.
                img = ((miniIcon = persistent ?
                                   (byte[]) ((Object[]) storedUrls.elementAt(imageIndex))[0] :
                               null) == null) ?
                               loadIcon(state == 0 ? 1 : 2) :
                               Geometry.decodeImage(miniIcon, miniIcon.length);
            }
        }
        else
        {
            img = loadIcon(0);
        }

        Image badgeBack = ResourceCache.getImage(0x31);

        if (status == 2)
        {
            painter.drawImage(img, x + iconOffset, y + iconOffset, 0 | 0x10 | 0x4);

            // pinned entries get a badge at the top right corner
            if (entryType == 1)
            {
                painter.drawImage(badgeBack, x + iconOffset + img.getWidth() - badgeBack.getWidth(),
                                  y + iconOffset, 0 | 0x10 | 0x4);
            }

            if (Platform.supportsImages() && Platform.isLarge())
            {
                // cell frame image
                painter.drawImage(ResourceCache.getImage(0x2e), GameCanvas.getInstance().getBlankIcon(), x, y,
                                  0 | 0x10 | 0x4);
            }
            else
            {
                painter.setColor(0x9CB5CE);
                // 44 px square inside the 46-px cell, 1 px from each edge.
                painter.drawRect(x + 1, y + 1, 44, 44, 1);
            }
        }
        else if (status == 1)
        {
            String title = getTitle(entryIndex);

            switch (entryType)
            {
                case 0:
                    imageIndex = 0x33;
                    img = ResourceCache.getImage(imageIndex);
                    break;

                case 1:
                    imageIndex = 0x34;
                    img = ResourceCache.getImage(imageIndex);
                    break;

                case 2:
                    imageIndex = 0x32;
                    img = ResourceCache.getImage(imageIndex);
                    break;

                default:
                    break;
            }

            byte font = server.font;

            painter.save();

            int left = x;
            int top = y;
            int innerWidth = width;
            int innerHeight = height;

            // frame
            painter.setColor(SettingsStore.counters[307]);
            painter.drawRect(left, top, innerWidth - 1, innerHeight - 1);

            left++;
            top++;
            innerWidth -= 2;
            innerHeight -= 2;

            painter.fillGradient(SettingsStore.counters, left, top, innerWidth, innerHeight, 304, 3);

            // icon centered vertically
            int iconTop = (innerHeight - img.getHeight()) / 2;
            left += 2;
            painter.drawImage(img, GameCanvas.getInstance().getBlankIcon(), left, top + iconTop, 0 | 0x10 | 0x4);

            if (Geometry.hasText(title))
            {
                int textWidth = innerWidth - img.getWidth() - 6;
                int textOffset = img.getWidth() + 2;
                int textHeight = (innerHeight - Geometry.fontHeight(font) + 1) / 2;

                painter.setFont(font);
                painter.setColor(SettingsStore.counters[303]);
                painter.drawText(title, left + textOffset, y + textHeight + 1, textWidth,
                                height, 1, 1, "", true, 0);
            }

            painter.restore();
        }

        painter.restore();
        return true;
    }

    /**
     * Opens the entry at the cell, or the add form for an empty cell.
     *
     * @param hit entry index
     * @return 0
     */
    public final int activateEntry(Object hit)
    {
        int entryIndex = ((Integer) hit).intValue();
        byte entryType;

        switch (entryType = getEntryType(entryIndex))
        {
            // A pinned entry counts its visit, then falls through and opens like an automatic one.
            // Open mode 6 is used for automatic entries and 7 for pinned ones.
            case 1:
                openEntry(entryIndex);
                // fall through

            case 0:
                Storage.record(getUrl(entryIndex), (byte) (entryIndex + 1), (byte) entryType);
                promptEntry(entryIndex);
                GameCanvas.getInstance().loadUrl(getUrl(entryIndex), getFlag(entryIndex), entryType == 0 ? 6 : 7,
                                                GameCanvas.getInstance().currentPage());
                break;

            case 2:
                INSTANCE.writeNavFile(entryIndex, 0);
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Fills the form fields from a picked bookmark or nav page item.
     *
     * @param f         the form
     * @param extraData { list type (0 = bookmarks, 1 = nav page items), item index }
     * @return 112
     */
    public static int fillFromItem(ItemInfo f, Object extraData)
    {
        int listType = ((Integer) ((Object[]) extraData)[0]).intValue();
        int itemIndex = ((Integer) ((Object[]) extraData)[1]).intValue();
        Resource item = null;
        byte linkType = 0;

        switch (listType)
        {
            case 0:
                linkType = (item = (Resource) SettingsStore.entries.elementAt(itemIndex)).type;
                break;

            case 1:
                linkType = Geometry.hasFlag((item = (Resource) BookmarkScreen.bookmarks.elementAt(itemIndex)).type, 16) ?
                           (byte) 1 : (byte) 0;
                break;

            default:
                break;
        }

        Vector rows = f.navigator.formAt(0);
        f.navigator.setValueByName(rows, "navTitle", item.title);
        f.navigator.setValueByName(rows, "navUrl", item.url);
        f.navigator.setValueByName(rows, "navConnectType", String.valueOf(linkType));

        if (Geometry.hasText(item.url))
        {
            boolean downloadable = Geometry.isDownloadable(item.url);
            byte[] marks;
            boolean marked = Node.isCollapsed(marks = f.navigator.findById(new Node[] { f.rootNode },
                                                                            new int[] { -1 }, 200));

            // show or hide the url hint to match the new url
            if (downloadable && !marked || !downloadable && marked)
            {
                if (marked)
                {
                    Node.show(marks);
                }
                else
                {
                    Node.hide(marks);
                }

                f.rootNode.invalidate(-1);
                f.selectIndexOf(0);
                f.setVerticalScroll(0);
            }
        }

        f.scrollTo(0, 0);
        f.moveFocus(true, -1);
        f.version++;
        return 112;
    }

    /**
     * Adds a row of a pick list to the form.
     *
     * @param f         the form
     * @param listType  0 = bookmarks, 1 = nav page items
     * @param itemIndex index in the list
     */
    private static void addListRow(ItemInfo f, int listType, int itemIndex)
    {
        // Cell type 53 is drawn by drawListRow and handled by fillFromItem. Its data is { list
        // type, item index }.
        CardList.addItem(f, 53, GameCanvas.getInstance().canvasWidth, Geometry.fontHeight(f.font) + 6,
                         new Object[] { new Integer(listType), new Integer(itemIndex) });
    }

    /**
     * Adds the quick access cells to the form.
     *
     * @param f the form
     */
    public final void buildPanel(ItemInfo f)
    {
        short[] cellSize = this.cellSize;
        int[] cell = new int[2];
        int perRow = -1;
        int hGap = 0;
        int vGap = 0;
        int spacing = 0;

        switch (layoutMode)
        {
            case 1:
                spacing = 4;
                perRow = 2;
                // List cells are the computed cell size plus 2 px. Grid cells take the size of
                // frame image 46.
                cell[0] = cellSize[0] + 2;
                cell[1] = cellSize[1] + 2;
                hGap = 4;
                vGap = 4;
                break;

            case 2:
            {
                spacing = 8;
                perRow = 4;
                hGap = 6;
                vGap = 6;
                Image frame = ResourceCache.getImage(46);
                cell[0] = frame.getWidth();
                cell[1] = frame.getHeight();
                break;
            }

            default:
                break;
        }

        byte count = visibleCount;

        Attribute style;
        (style = new Attribute()).set(16, 8, (byte) 16);
        style.set(38, hGap * 1000, (byte) 9);
        // Integer halving: a gap of 6 gives 3, stored as 3000.
        style.set(40, vGap / 2 * 1000, (byte) 9);
        f.addStyle(style);
        f.newLine();

        Attribute rowStyle;
        (rowStyle = new Attribute()).set(16, 8, (byte) 16);
        f.addStyle(rowStyle);
        f.newLine();

        for (int k = 0; k < count; k++)
        {
            Attribute cellStyle = new Attribute();

            // spacing between cells of a row
            if ((k + 1) % perRow != 0)
            {
                cellStyle.set(23, spacing * 1000, (byte) 9);
            }

            f.addStyle(cellStyle);
            // Cell type 54 is what readNavIndex looks for in the payload.
            CardList.addItem(f, 54, cell[0], cell[1], new Integer(k));

            // start the second row
            if (k + 1 == perRow && count > perRow)
            {
                f.newLine();
                Attribute nextRow;
                (nextRow = new Attribute()).set(16, 8, (byte) 16);
                nextRow.set(38, 3000, (byte) 9);
                f.addStyle(nextRow);
                f.newLine();
            }
        }

        f.newLine();
        f.newLine();
    }

    /**
     * Draws an item on the pick lists.
     *
     * @param painter   set of the paint methods used for display
     * @param geom      an array [0->3] with x,y and width and height values
     * @param server    the gui object rendering the listing item
     * @param extraData { list type (0 = bookmarks, 1 = nav page items), item index }
     * @return false if the item is missing
     */
    public static boolean drawListRow(Painter painter, int[] geom, ItemInfo server, Object extraData)
    {
        // list type
        int entryIndex = ((Integer) ((Object[]) extraData)[0]).intValue();

        // item index in the list
        int style = ((Integer) ((Object[]) extraData)[1]).intValue();

        Image icon;
        Resource x;

        int imageWidth = 13;
        int entryGap = 2;

        int x0 = geom[0];
        int y0 = geom[1];
        int width = geom[2];
        int height = geom[3];

        switch (entryIndex)
        {
            case 0: // bookmarks
                painter.save();

                if ((x = (Resource) SettingsStore.entries.elementAt(style)) == null)
                {
                    return false;
                }

                String textfix = ">";
                int textfixWidth = Geometry.stringWidth(server.font, textfix);

                painter.setColor(SettingsStore.counters[245]);
                painter.setFont(server.font);
                painter.drawText(textfix, x0 + entryGap, y0, width - entryGap, height, 1, 2);

                // write text
                painter.drawText(x.title, x0 + textfixWidth + entryGap, y0,
                                (width - entryGap) - textfixWidth, height, 1, 2, "...", true, 0);

                painter.restore();
                break;

            case 1: // nav page items
                painter.save();

                if ((x = (Resource) BookmarkScreen.bookmarks.elementAt(style)) == null)
                {
                    return false;
                }

                // center icon vertically
                int iconY = y0 + ((height - 15) >> 1);

                if ((icon = ResourceCache.getImage(0x1c)) != null)
                {
                    painter.drawImage(icon, GameCanvas.getInstance().getBlankIcon(), x0, iconY,
                                      0 | 0x10 | 0x4);
                }

                painter.setColor(SettingsStore.counters[245]);
                painter.setFont(server.font);
                painter.drawText(x.title, x0 + imageWidth + entryGap, y0,
                                (width - imageWidth) - entryGap, height, 1, 2, "...", true, 0);

                painter.restore();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Gets the entry index of the quick access cell selected in the form.
     *
     * @return the index, -1 if no cell is selected
     */
    public static int readNavIndex(ItemInfo f)
    {
        byte[] respBuf;

        if ((respBuf = f.currentBytes()) != null && respBuf[0] == 54)
        {
            byte[] buf = respBuf;
            int index;

            index = Node.intAttribute(buf, CardList.KEY_DEFAULT, 0);
            return ((Integer) f.auxList.elementAt(index)).intValue();
        }

        return -1;
    }

    /**
     * Exports the sidebar tree as header plus encoded body.
     *
     * @return the data, null on error
     */
    public final byte[] exportData()
    {
        try
        {
            // The body is passed through Geometry.encodePayload and appended after the 16-byte header.
            // Any failure yields null.
            return Geometry.join(header(), Geometry.encodePayload(body()));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Returns the serialized sidebar tree.
     */
    private byte[] body() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        SidebarStore sidebar = this.renderer;
        Resource x = SidebarStore.buildFullTree();

        try
        {
            // write the document
            DocumentSource.writeEntry(dos, x);
            return baos.toByteArray();
        }
        finally
        {
            Geometry.releaseResource(x);
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
        }
    }

    /**
     * Returns the export header: type, version, build, flags and 12 zero bytes.
     */
    private static byte[] header() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            // document type
            dos.writeByte(97);

            // document version
            dos.writeByte(0);

            // build number
            dos.writeByte(11);

            // document flags
            dos.writeByte(0);

            // digest
            dos.write(new byte[12]);

            return baos.toByteArray();
        }
        finally
        {
            Geometry.closeQuietly(baos);
            Geometry.closeQuietly(dos);
        }
    }

    /**
     * Creates the default sidebar tree: a root holding one node with five children.
     *
     * @return the root node
     */
    public static Resource createDefaultNav()
    {
        Resource root = new Resource();
        Resource node;
        Object[] data;

        data = new Object[] {
            SidebarStore.newNode(1, (byte) 1, (byte) 1, null),
            SidebarStore.newNode(2, (byte) 1, (byte) 1, null),
            SidebarStore.newNode(3, (byte) 1, (byte) 12, null),
            SidebarStore.newNode(4, (byte) 2, (byte) 12, null),
            SidebarStore.newNode(5, (byte) 2, (byte) 13, null)
        };

        node = SidebarStore.newNode(1, (byte) 3, (byte) 14, data);
        root.type = 14;
        root.value = new Object[] { node };
        return root;
    }

    /**
     * Adds the specified url to the pending download list if it is valid.
     *
     * @param thisUrl url whose icon is to be downloaded
     * @return 1 if pending url is added, 2 if url already existed, 0 otherwise
     */
    private synchronized byte addPendingUrl(String thisUrl)
    {
        // pendingIndex starts at -1. Setting it to 0 turns off queuing.
        if (0 != INSTANCE.pendingIndex)
        {
            if (Geometry.hasText(thisUrl))
            {
                // Duplicates are compared by exact string, not normalized url. The queue is capped
                // at MAX_ENTRIES.
                if (pendingUrls.indexOf(thisUrl) != -1)
                {
                    return 2;
                }
                else if (pendingUrls.size() < NavShortcutStore.MAX_ENTRIES)
                {
                    pendingUrls.addElement(thisUrl);
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Removes the specified url from the pending download list.
     *
     * @param normalizedUrl url to be removed from the pending list
     * @return true if pending url removed, false otherwise
     */
    public final boolean removePendingUrl(String normalizedUrl)
    {
        if (!Geometry.isBlank(normalizedUrl))
        {
            // Matches by exact string, the same way addPendingUrl stores it.
            if (pendingUrls.removeElement(normalizedUrl))
            {
                return true;
            }
        }

        return false;
    }
}
