/*
 * Keeps a tree of bookmarks and folders (catalogs) in the static `bookmarks` Vector, renders one
 * catalog level at a time as a page, and handles add, edit, delete, reorder, move and open actions
 * on it. Each entry is a `Resource` whose `startIndex` is its id, `endIndex` its parent id (-1 =
 * root) and `type` a bit set: 1 = catalog, 2 = the up entry, 8 = locked, 16 = direct load. Slot 0
 * of the Vector is never a real entry; id lookups start at slot 1. Every change goes through
 * `persist`, which writes the whole list with `writeStream` and sets `modified` so
 * `saveIfModified` can refresh the favorites view on exit. The screen runs either embedded in a
 * page (mode 4) or as its own screen, and `getCurrentPage`, `acquirePage` and `showPage` pick the
 * right page for each case.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Navigation state lives in inherited fields: `state` holds the id of the open catalog (-1 =
 * root), `path` its slash-joined title path, and `index`/`count` hold the focus hash and scroll
 * offset to restore.
 */
public final class BookmarkScreen extends BaseScreen {
    /**
     * Save and cancel soft keys; they are only installed while an edit, add or move form is shown.
     */
    private Command3 saveCommand = null;
    private Command3 cancelCommand = null;

    /**
     * Created only in mode 2, where it replaces the primary key on the left; pressing it opens the
     * focused entry.
     */
    private Command3 backCommand = null;

    /**
     * Set by every `persist`; `saveIfModified` reads it to decide whether the favorites view needs
     * refreshing.
     */
    private boolean modified = false;

    /**
     * Shared by all instances. Slot 0 is a placeholder that `render` rewrites into the up entry,
     * and the order of the rest is the display order within each catalog.
     */
    public static Vector bookmarks = new Vector();
    /**
     * Last issued id counter; it is incremented before each new entry takes it and is saved with
     * the list.
     */
    private static short nextId = 1;

    /**
     * 4 = embedded in a page; 2 = standalone with a back key and closing after each save. Any
     * other value builds the menu and uses the primary key.
     */
    private int mode = 0;

    /**
     * Popup menu shown by `openMenu` in embedded mode; its item codes (6, 11, 12, 13, 14, -35) are
     * ones `onMessage` handles.
     */
    private MenuList menu = null;

    /**
     * Focus-restore mode written by `markAction`: 0 or -1 let `render` refocus the remembered
     * entry and scroll, while 1 leaves the default focus.
     */
    private byte state2 = (byte) 0;

    /**
     * Static, so the stored list is read at most once per process unless `reloadBookmarks` is
     * called.
     */
    public static boolean loaded = false;
    /**
     * Lets `openIfBookmarkPage` attach its embedded screen only on its first matching call.
     */
    private static boolean firstRun = true;
    /**
     * Text collected by `appendEncoded` and consumed, then cleared, by `restoreFromBuffer`.
     */
    private static StringBuffer pendingData = null;

    public BookmarkScreen(GameCanvas gameCanvas, CardList cl) {
        this(gameCanvas, cl, 2);
    }

    /**
     * Mode 4 gets the menu and primary key but leaves `bottom` untouched. Mode 2 gets back plus
     * secondary, and any other mode gets menu, primary and secondary.
     */
    public BookmarkScreen(GameCanvas gameCanvas, CardList cl, int mode) {
        super(gameCanvas, cl);

        this.mode = mode;

        primary = new Command3(ResourceCache.getString(4), (short) -1);
        secondary = new Command3(ResourceCache.getString(5), (short) -1);

        saveCommand = new Command3(ResourceCache.getString(19), (short) -1);
        cancelCommand = new Command3(ResourceCache.getString(5), (short) -1);

        if (mode != 4) {
            if (mode != 2) {
                initMenu();
                top = primary;
            } else {
                backCommand = new Command3(ResourceCache.getString(22), (short) -1);
                top = backCommand;
            }

            bottom = secondary;
        } else {
            initMenu();
            top = primary;
        }

        // This list is separate from the inherited `super.menu` built by `initMenu`; it holds only
        // the per-entry actions.
        menu = new MenuList(-120);
        menu.createItem(ResourceCache.getString(28), 6);
        menu.createItem(ResourceCache.getString(9), 11);
        menu.createItem(ResourceCache.getString(13), 12);
        menu.createItem(ResourceCache.getString(10), 13);
        menu.createItem(ResourceCache.getString(11), 14);
        menu.createItem(ResourceCache.getString(32), -35);
    }

    private final boolean isEmbedded() {
        if (mode == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When embedded the screen has no card list of its own and works on the canvas's current page.
     */
    private final CardList getBrowser() {
        if (isEmbedded()) {
            return canvas.currentPage();
        } else {
            return cardList;
        }
    }

    /**
     * When embedded the inherited `event` page is the one drawn into; otherwise the browser's
     * current card is used.
     */
    private ItemInfo getCurrentPage() {
        if (isEmbedded()) {
            return event;
        } else {
            CardList template = getBrowser();
            return template.getCurrentCard();
        }
    }

    /**
     * Embedded mode reuses the same page and bumps its version so it counts as changed; other
     * modes build a fresh page each time.
     */
    private final ItemInfo acquirePage() {
        if (isEmbedded()) {
            event.version++;
            return event;
        } else {
            return ItemInfo.create();
        }
    }

    /**
     * Embedded mode re-applies the current focus index to refresh the page in place; other modes
     * push the page as a new card so it can be returned from.
     */
    private final void showPage(ItemInfo page) {
        CardList cl = GameCanvas.getInstance().currentPage();

        if (isEmbedded()) {
            int _index = cl.focusIndex;
            cl.setFocusIndex(_index);
        } else {
            cl.pushCard(page);
        }

    }

    /**
     * Only embedded pages are cleared and restarted here, because other modes render into a new
     * page from `acquirePage`.
     */
    private final void flushCurrent() {
        if (isEmbedded() && event != null) {
            event.releaseAll(true);
            event.reinit();
            event.flags |= 6;
            event.setStateBit(9);
            event.beginPage();
        }
    }

    // Remembers the focused entry and scroll position so the list can be restored after an action
    private void markAction(int eventType) {
        Resource e = null;

        // Skipped for 12 because the delete case sets `index` to a neighbour just before calling
        // `markAction(12)`; reading the selection here would overwrite it.
        if (eventType != 12) {
            e = getSelected();
        }

        if ((eventType == 11 || eventType == 21 || eventType == 22 ||
                eventType == 1 || eventType == 13 ||
                eventType == 14) || (eventType == 12 ||
                eventType == 15 || eventType == 2 ||
                eventType == 3)) {
            // Edits, adds, activation and the move form open a different page, so no focus restore
            // is wanted there (1). Delete and reorder stay on the list and restore focus (0).
            if (eventType == 11 || eventType == 21 || eventType == 22 ||
                    eventType == 1 || eventType == 53 ||
                    eventType == 15) {
                state2 = (byte) 1;
            } else {
                state2 = (byte) 0;
            }

            if (e != null) {
                index = e.hashCode();
            }

            // The scroll offset is kept in `count` until `render` consumes it and resets it to -1.
            count = event.scrollY;
        } else if (eventType == -7 ||
                eventType == -6 || eventType == -1) {
            // Soft-key and back actions restore focus with whatever `index`/`count` are already
            // stored, without recording new ones.
            state2 = (byte) -1;
        }

    }

    /**
     * Always opens the root catalog, titled with "/".
     */
    public final void onEvent(ItemInfo event) {
        openPath(event, "/", (short) -1);
    }

    /**
     * Resets navigation to the root before the first read from storage.
     */
    public final synchronized void load() {
        if (!loaded) {
            state = (short) -1;

            loadBookmarks();
            loaded = true;
        }
    }

    /**
     * Builds one catalog level. Inside a catalog, slot 0 becomes an up entry first, each child of
     * `state` follows in Vector order, and the remembered focus and scroll are applied at the end.
     * At the root, the history link and a trailing section are added instead of the up entry.
     */
    public final void render(ItemInfo event) {
        event.lockFlags |= 5;

        // Begin and end page are issued here only when option flag 32 is clear. Otherwise the
        // caller owns the page framing.
        boolean isEmb = !Geometry.hasFlag(event.optionFlags, 32);
        GameCanvas.getInstance().updateLayout();

        if (isEmb) {
            event.beginPage();
        }

        int size = bookmarks.size();
        int k = 0;

        // The up entry gets the current catalog's parent as its id and type 3 (catalog plus bit
        // 2), so opening it navigates one level up. `k` counts visible rows, starting after it.
        if (state != -1) {
            Resource bm = (Resource) bookmarks.elementAt(0);
            bm.startIndex = findById(state).endIndex;
            bm.endIndex = state;
            bm.type = 3;
            k++;

            SidebarStore.showStatBar(event, 0, 0);
        }

        event.focusBlock = event.currentNode;

        if (state == -1) {
            Image img = ResourceCache.getImage(76);

            if (img != null) {
                event.addImage(Geometry.toBytes("ext:li:76"), null, null,
                        img.getWidth(), img.getHeight(), 3);
            }

            event.beginLink("ext:lp:lp_history", null);
            event.addText(ResourceCache.getString(44));
            event.endLink();
            event.newLine();
        }

        // Children are matched by parent id only, so an entry whose parent no longer exists never
        // shows at any level.
        for (int i = 1; i < size; i++) {
            Resource bm = (Resource) bookmarks.elementAt(i);
            int id = bm.hashCode();

            if (bm.endIndex == state) {
                SidebarStore.showStatBar(event, i, k++);

                // Entries are matched by `hashCode`, the value `markAction` stored. `index` is
                // reset to -1 once used, so focus is restored only once.
                if (index == id &&
                        (state2 == -1 || state2 == 0)) {
                    event.focusBlock = event.currentNode;
                    event.focusIndex = event.currentNode.count - 1;
                    index = -1;
                }
            }
        }

        if (state == -1) {
            Attribute att = new Attribute();
            att.set(38, 300, (byte) 3);
            att.set(16, 8, (byte) 16);

            event.addStyle(att);
            event.beginSection();
            event.pushText(event.pushLookup2(Geometry.toBytes("ext:e:u:bsc"), 1, 0, null, null),
                    null, ResourceCache.getString(27), event.font);
            event.closeBlock();
        }

        // Scroll is restored only after a focus target exists and only in restore modes 0 or -1.
        // Clearing `count` stops later renders from jumping back.
        if (count != -1) {
            if (event.focusBlock != null) {
                if (event.focusIndex != -1) {
                    if (state2 == -1 || state2 == 0) {
                        event.targetX = event.scrollY = count;
                        count = -1;
                    }
                }
            }
        }

        // With no remembered focus, the first row is chosen, or the second inside a catalog
        // (skipping the up entry) when there is more than one row.
        if (event.focusBlock != null && event.focusIndex == -1) {
            event.lastSelIndex = event.focusIndex = (event.focusBlock.count > 1 && state != -1) ? 1 : 0;
        }

        if (isEmb) {
            event.endPage();

            event.navigator.setFocus(event.focusBlock, event.focusIndex, 0);
        }

    }

    private void openPath(ItemInfo event, String fileName, short fileId) {
        flushCurrent();

        path = fileName;
        state = fileId;

        try {
            event.setUrl("ext:bmk");

            // The title is the string resource followed by the path, with the path left off at the
            // root. Any exception while building the page is swallowed, leaving it partly drawn.
            String eventId = "";
            eventId = Geometry.concat(ResourceCache.getString(3),
                    " " + (state == -1 ? "" : this.path));
            event.setTitle(eventId);

            render(event);
        } catch (Exception ex) {
        }
    }

    /**
     * Linear scan from slot 1 for the entry with this id, so slot 0 is never found. Returns null
     * when nothing matches.
     */
    private static Resource findById(int eventType) {
        int eventParam = eventType;
        Vector e = bookmarks;
        int count = e.size();

        for (int i = 1; i < count; i++) {
            Resource b = (Resource) e.elementAt(i);

            if (b.startIndex == eventParam) {
                return b;
            }
        }

        return null;
    }

    /**
     * Direct children only, in Vector order; an empty array, never null, when there are none.
     */
    private static Resource[] findChildren(int eventType) {
        int count = bookmarks.size();
        Vector result = new Vector();

        for (int i = 1; i < count; i++) {
            Resource s = (Resource) bookmarks.elementAt(i);

            if (s.endIndex == eventType) {
                result.addElement(s);
            }
        }

        Resource[] r = new Resource[result.size()];
        result.copyInto(r);
        return r;
    }

    /**
     * Builds the "cl" drop-down for the add-bookmark form: a root option with value -1, then every
     * catalog by id, with the open catalog preselected.
     */
    private void writeCatalogs(ItemInfo event) {
        event.addSelect(0, "cl", event.font, false);
        event.addOption(ResourceCache.getString(24), "-1", false);

        int count = bookmarks.size();

        for (int i = 1; i < count; i++) {
            Resource s = (Resource) bookmarks.elementAt(i);

            if ((s.type & 1) == 1) {
                boolean selected = false;

                if (s.startIndex == state) {
                    selected = true;
                }

                event.addOption(s.title, String.valueOf(s.startIndex), selected);
            }
        }

        event.endSelect(0);
    }

    /**
     * The form's URL suffix (`-add-bookmark`, `-add-catalog`, `-mod-bookmark`, `-mod-catalog`) is
     * what `dispatchCommand` matches on save. Field names n, v, cl, i and w are the keys it reads
     * back.
     */
    private void writeEditForm(ItemInfo event, int type, String title, String url,
                               int id) {
        flushCurrent();

        try {
            String sub = null;
            String sub0 = "ext:bmk";

            event.beginPage();

            boolean indexeddb = false;

            switch (type) {
                case 1:
                    event.setTitle(ResourceCache.getString(7));
                    event.addText(ResourceCache.getString(7));
                    sub = "-add-catalog";
                    break;
                case 0:
                    event.setTitle(ResourceCache.getString(6));
                    event.addText(ResourceCache.getString(16));
                    sub = "-add-bookmark";
                    break;
                case 2:
                    event.setTitle(ResourceCache.getString(20));
                    event.addText(ResourceCache.getString(17));
                    sub = "-mod-bookmark";
                    break;
                case 3:
                    event.setTitle(ResourceCache.getString(21));
                    event.addText(ResourceCache.getString(15));
                    sub = "-mod-catalog";
                    break;
                // Type 4 is an add-bookmark form that also carries a hidden "w" field. On save,
                // its presence sets type bit 16 on the new entry.
                case 4:
                    indexeddb = true;
                    type = 0;
                    event.setTitle(ResourceCache.getString(6));
                    event.addText(ResourceCache.getString(16));
                    sub = "-add-bookmark";
                    break;
            }

            event.setUrl(sub0 + sub);

            event.lockFlags |= 7;

            event.newLine();

            event.addText(0, "n", null, title, null, event.font, 1, 1024, -1, 1, 0,
                    false);

            // A URL that already passes the text and URL checks goes in as a hidden field, so only
            // the name can be edited. Otherwise a URL input is shown.
            if (type == 0 || type == 2) {
                if (Geometry.hasText(url) && Geometry.isValidUrl(url)) {
                    event.addHidden("v", null, url);
                } else {
                    event.addText(ResourceCache.getString(18));
                    event.newLine();
                    event.addText(0, "v", null, url, null, event.font, 1, 1024, -1, 1,
                            0, false);
                }

                if (type == 0) {
                    event.newLine();
                    event.addText(ResourceCache.getString(15));
                    event.newLine();

                    writeCatalogs(event);
                }

            }

            // Edit forms carry the entry id so the save handler can find the entry again with
            // `findById`.
            if (type == 2 || type == 3) {
                event.addHidden("i", null, String.valueOf(id));
            }

            if (indexeddb) {
                event.addHidden("w", null, "1");
            }

            event.endPage();
        } catch (Exception e) {
        }
    }

    public final void goRoot() {
        openId((short) -1);
    }

    private void reopenCurrent() {
        openId(state);
    }

    /**
     * Builds the path by walking parent links up to the root and reversing them. For example,
     * catalog 7 "News" under catalog 3 "Daily" under root gives "/Daily/News/". The walk stops
     * early if a parent id is not found.
     */
    private void openId(short fileId) {
        state = fileId;
        short cur = this.state;
        String parts = "/";
        Stack s = new Stack();

        while (cur != -1) {
            Resource b = findById(cur);

            if (b == null) {
                break;
            }

            s.push(b.title);
            cur = b.endIndex;
        }

        while (s.size() != 0) {
            String item = (String) s.pop();
            parts = parts + item + "/";
        }

        path = parts;

        BookmarkScreen _this = this;
        ItemInfo event = _this.acquirePage();
        _this.openPath(event, _this.path, _this.state);

        // Restores the list soft keys after a form: primary on the left (back in mode 2),
        // secondary on the right, and no right key when embedded.
        _this.top = _this.isEmbedded() ? _this.primary : (_this.mode !=
                2 ?
                _this.primary : _this.backCommand);

        _this.bottom = _this.isEmbedded() ? null : _this.secondary;

        _this.showPage(event);
        CardList _ctmp = _this.getBrowser();

        _ctmp.requestRepaint();
    }

    /**
     * Opens an empty add form (type 0 bookmark, 1 catalog, 4 direct bookmark) with save and cancel
     * keys, and moves focus to the first field.
     */
    public final void submitForm(int type, String title, String url) {
        ItemInfo event = acquirePage();
        writeEditForm(event, type, title, url, -1);

        top = saveCommand;
        bottom = cancelCommand;

        showPage(event);
        event.moveFocus(true, -1);
    }

    /**
     * True when `eventType` appears anywhere on the parent chain of entry `eventParam`. Example: 1
     * is root-level, 2 has parent 1 and 3 has parent 2; `isAncestor(1, 3)` checks parent 2, then
     * parent 1, and returns true.
     */
    private static boolean isAncestor(int eventType, int eventParam) {
        boolean trace = false;
        final int id = eventParam;
        final int targetId = eventType;
        Resource cur = findById(id);

        while (cur.endIndex != -1) {
            if (cur.endIndex == targetId) {
                trace = true;
                break;
            }

            cur = findById(cur.endIndex);
        }

        return trace;
    }

    /**
     * Works only when focus is on an element whose first byte is 59. Its default attribute indexes
     * `event.auxList`, whose entry's first value is the slot in `bookmarks`.
     */
    public final Resource getSelected() {
        ItemInfo event = getCurrentPage();

        byte[] targetByte = ItemInfo.bytesAt(event.focusBlock, event.focusIndex);

        if (targetByte != null && targetByte[0] == 59) {
            int index = Node.intAttribute(targetByte, CardList.KEY_DEFAULT, 0);
            int paramIndex = ((Integer) (((Object[]) event.auxList.elementAt(
                    index))[0])).intValue();

            // A stale slot index from an older list gives null instead of an out-of-range error.
            if (paramIndex < 0 || paramIndex >= bookmarks.size()) {
                return null;
            }

            Resource s = (Resource) bookmarks.elementAt(paramIndex);
            return s;
        }

        return null;
    }

    /**
     * Draws one list row. Param holds the entry's slot in `bookmarks` and a row number used for
     * the stripe colour. Returns false, drawing nothing, when param or rect is missing.
     */
    public static final boolean paintItem(Painter g, ItemInfo event, int[] rect,
            Object param) {
        if (param == null) {
            return false;
        }

        int index = ((Integer) ((Object[]) param)[0]).intValue();
        int index2 = ((Integer) ((Object[]) param)[1]).intValue();

        Resource sg = (Resource) bookmarks.elementAt(index);

        if (rect == null || sg == null) {
            return false;
        }

        int x = rect[0], y = rect[1], wd = rect[2], hg = rect[3];

        // Rows alternate between two configured colours by row parity unless the beginner setting
        // is on.
        if (!SettingsStore.isBeginner()) {
            int c = (index2 % 2 == 0) ? SettingsStore.counters[308] :
                    SettingsStore.counters[309];
            g.setColor(c);
            g.fillRect(x, y, wd, hg);
        }

        // Centres a 15-pixel icon: with a row height of 25 the icon sits at y + 5.
        int iconY = y + (hg - 15 >> 1);

        Image signbs = null;
        int signIndex = -1;

        // Catalogs use icon 26, or 27 for the up entry, and bookmarks use icon 28.
        if ((sg.type & 1) == 1) {
            signIndex = Geometry.hasFlag(sg.type, 2) ? 27 : 26;
            signbs = ResourceCache.getImage(signIndex);
        } else if ((sg.type & 1) == 0) {
            signIndex = 28;
            signbs = ResourceCache.getImage(signIndex);
        }

        if (signbs != null) {
            g.drawImage(signbs, GameCanvas.getInstance().getBlankIcon(), x, iconY, 20);
        }

        g.setColor(SettingsStore.counters[245]);

        // A blank title is replaced in the entry itself, so the stored title also changes at the
        // next persist.
        if (Geometry.isBlank(sg.title)) {
            sg.title = " ";
        }

        g.setFont(event.font);

        // Text starts after the 13-pixel icon plus a 2-pixel gap and is cut with "..." to fit the
        // rest of the width.
        g.drawText(sg.title, x + 13 + 2, y, wd - 13 - 2, hg, 1,
                2, "...", true, 0);

        return true;
    }

    /**
     * Soft-key handler. Save reads the open form back by its URL and applies the change; cancel
     * and secondary step back. Any other command goes to the browser.
     */
    public final void dispatchCommand(Command3 cmd) {
        if (cmd == null) {
            return;
        }

        MenuList result = getBrowser().getCurrentMenu();

        if (cmd == primary) {
            getBrowser().showMenu(result);
        } else if (cmd == secondary) {
            if (result != null && result.active) {
                getBrowser().closeMenu(result);
                getBrowser().requestRepaint();
            } else if (state != -1) {
                openId(findById(state).endIndex);
            } else {
                saveIfModified();
                canvas.closeScreen();
            }
        } else if (cmd == saveCommand) {
            ItemInfo event = getCurrentPage();
            String[][] data = event.navigator.collectAllValues();
            String uri = null;
            String url = null;
            String icon = null;
            Resource bmp = new Resource();

            // A fresh id is taken only after validation passes, so a rejected form does not use up
            // an id.
            if (event.url.equals("ext:bmk-add-bookmark")) {
                uri = PageNavigator.mapValue(data[0], data[1], "n");
                url = PageNavigator.mapValue(data[0], data[1], "v");
                icon = PageNavigator.mapValue(data[0], data[1], "w");

                int id = -1;

                // If the catalog value is missing or not a number, the new bookmark goes to the
                // root (-1).
                try {
                    id = Integer.parseInt(PageNavigator.mapValue(data[0],
                            data[1], "cl"));
                } catch (Exception ex) {
                }

                if (uri == null || uri.length() == 0 || url == null ||
                        url.length() == 0) {
                    canvas.showNotice(ResourceCache.getString(26));
                    return;
                }

                bmp.title = uri;
                bmp.url = url;
                bmp.type = 4;

                if (icon != null) {
                    bmp.type = (byte) (bmp.type | 0x10);
                }

                // The counter is raised before use, so a stored counter of 3 gives the new entry
                // id 4.
                nextId++;

                bmp.startIndex = nextId;
                bmp.endIndex = (short) id;

                // A same-named bookmark in the target catalog is not added directly. Message 33
                // carries the old and new entries so the replace path can run.
                Resource duplicate = findDuplicate(bmp, bmp.endIndex);

                if (duplicate != null) {
                    Resource[] data2 = new Resource[2];
                    data2[0] = duplicate;
                    data2[1] = bmp;

                    onMessage((byte) 33, data2);
                    return;
                }

                addEntry(bmp);
            } else if (event.url.equals("ext:bmk-add-catalog")) {
                uri = PageNavigator.mapValue(data[0], data[1], "n");

                if (uri == null || uri.length() == 0) {
                    canvas.showNotice(ResourceCache.getString(26));
                    return;
                }

                bmp.title = Geometry.nullToEmpty(uri);
                bmp.url = "";
                bmp.type = 5;

                nextId++;

                bmp.startIndex = nextId;
                bmp.endIndex = state;

                Resource duplicate = findDuplicate(bmp, bmp.endIndex);

                if (duplicate != null) {
                    canvas.showNotice(ResourceCache.getString(33));
                    return;
                }

                addEntry(bmp);
            } else if (event.url.equals("ext:bmk-mod-bookmark")) {
                uri = PageNavigator.mapValue(data[0], data[1], "n");
                url = PageNavigator.mapValue(data[0], data[1], "v");

                if (uri == null || uri.length() == 0 || url == null ||
                        url.length() == 0) {
                    canvas.showNotice(ResourceCache.getString(26));
                    return;
                }

                int id = Integer.parseInt(PageNavigator.mapValue(data[0],
                        data[1],
                        "i"));
                Resource b = findById(id);
                b.title = uri;
                b.url = url;
                persist();
            } else if (event.url.equals("ext:bmk-mod-catalog")) {
                uri = PageNavigator.mapValue(data[0], data[1], "n");

                if (uri == null || uri.length() == 0) {
                    canvas.showNotice(ResourceCache.getString(26));
                    return;
                }

                int id = Integer.parseInt(PageNavigator.mapValue(data[0],
                        data[1],
                        "i"));
                Resource b = findById(id);
                b.title = uri;
                persist();
            } else if (event.url.equals("ext:bmk-list-catalog")) {
                String id = PageNavigator.mapValue(data[0], data[1], "id");
                String sid = PageNavigator.mapValue(data[0], data[1], "catalog");
                String btitle = null;

                if (sid == null) {
                    dispatchCommand(cancelCommand);
                } else {
                    btitle = sid;

                    int bmid = Geometry.parseInt(id);
                    int id2 = Geometry.parseInt(btitle);

                    Resource b = findById(bmid);
                    Resource duplicate = findDuplicate(b, id2);

                    // If an equally named entry of the same kind sits in the target, message 34
                    // handles the merge. If that entry is the moved one itself, nothing changes
                    // and the code falls through to reopen.
                    if (duplicate != null) {
                        if (b != duplicate) {
                            Resource[] data2 = new Resource[2];
                            data2[0] = duplicate;
                            data2[1] = b;

                            onMessage((byte) 34, data2);
                            return;
                        }
                    }

                    // A free move re-parents the entry and opens the target catalog, skipping the
                    // common tail below.
                    if (duplicate == null) {
                        setParent(bmid, id2);
                        openId((short) id2);
                        return;
                    }
                }
            }

            // Mode 2 closes the screen after every save; other modes go back to the catalog list.
            if (mode != 2) {
                reopenCurrent();
            } else {
                saveIfModified();
                canvas.closeScreen();
            }
        } else if (cmd == cancelCommand) {
            if (mode != 2) {
                reopenCurrent();
            } else {
                saveIfModified();
                canvas.closeScreen();
            }
        } else if (cmd == backCommand) {
            activateSelected(false);
        } else if (cmd != null) {
            getBrowser().dispatchCommand(cmd);
        }

    }

    /**
     * Refreshes favorites only after a change; the view update is needed only when the screen is
     * not embedded.
     */
    private final void saveIfModified() {
        if (modified) {
            canvas.refreshFavorite(true);
        }

        if (!isEmbedded()) {
            canvas.updateView();
        }
    }

    public final void onKey(byte event) {
        onMessage(event, (Object) null);
    }

    /**
     * Action dispatcher for menu codes and internal messages. Most cases act on the focused entry
     * and then reopen the current catalog so `render` can restore focus.
     */
    public final void onMessage(byte eventType, Object eventParam) {
        // 12 and 34 handle their own focus bookkeeping further down.
        if (eventType != 12 && eventType != 34) {
            markAction(eventType);
        }

        ItemInfo event = getCurrentPage();

        switch (eventType) {
            // Edit: the up entry, locked entries and entries with bit 2 are refused. Form type 2 +
            // the catalog bit picks the bookmark (2) or catalog (3) edit form.
            case 11:
                if (event.focusIndex < 0) return;

                BookmarkScreen _this = this;

                try {
                    Resource sg = getSelected();

                    if (sg == null || Geometry.hasFlag(sg.type, 2)) {
                        return;
                    }

                    ItemInfo event2 = _this.acquirePage();
                    Resource bmp = findById(sg.startIndex);

                    if (bmp == null || isLocked(bmp) ||
                            Geometry.hasFlag(bmp.type, 2)) {
                        return;
                    }

                    _this.writeEditForm(event2, 2 + (sg.type & 1),
                            sg.title, sg.url,
                            sg.startIndex);

                    _this.top = _this.saveCommand;
                    _this.bottom = _this.cancelCommand;

                    _this.showPage(event2);
                    event2.moveFocus(true, -1);
                } catch (Exception ex) {
                }

                break;
            // Delete: a selected catalog turns the code into 16 before `canvas.handleError` is
            // asked, and a true result from it cancels the delete.
            case 16:
            case 12:
                if (event.focusIndex < 0) return;

                Resource selected = getSelected();
                eventType = selected != null && Geometry.hasFlag(selected.type, 1) ?
                        (byte) 16 : eventType;

                if (canvas.handleError((byte) -120, eventType, null)) {
                    return;
                }

                _this = this;

                Resource sg = getSelected();
                // Focus moves to the next sibling, or the previous one if there is none, so the
                // list keeps a sensible focus after the entry vanishes.
                Resource _n = findSibling(sg, 1);

                if (_n == null) {
                    _n = findSibling(sg, -1);
                }

                if (_n != null) {
                    index = _n.hashCode();
                }

                if (sg != null && !Geometry.hasFlag(sg.type, 2)) {
                    short startIndex = (short) sg.startIndex;

                    _this.removeSubtree(startIndex);
                    _this.persist();
                }

                // Records scroll and restore mode 0 without touching the neighbour hash set above.
                markAction(12);
                reopenCurrent();

                break;
            // Move: builds a page of target catalogs, with root first, excluding the entry itself
            // and, for a catalog, its own descendants.
            case 15:
                if (event.focusIndex < 0) return;

                _this = this;

                try {
                    Resource p = _this.getSelected();

                    if (p == null || isLocked(p) ||
                            Geometry.hasFlag(p.type, 2)) {
                        return;
                    }

                    ItemInfo rhtml = _this.acquirePage();
                    int startId = (int) p.startIndex;
                    ItemInfo event2 = rhtml;
                    _this.flushCurrent();

                    try {
                        String type = "ext:bmk";
                        String title = "-list-catalog";
                        String attr = "catalog";

                        event2.beginPage();

                        event2.setTitle(ResourceCache.getString(15));
                        event2.setUrl(type + title);

                        event2.lockFlags = 5;

                        int count = bookmarks.size();

                        byte[] bs = Geometry.toBytes("ext:li:26");

                        event2.pushLinkSimple(attr, "-1", true);
                        event2.addImage(bs, null, null, 13, 15, 3);

                        event2.addText(ResourceCache.getString(24));
                        event2.newLine();

                        Resource currentBmid = findById(startId);

                        for (int i = 1; i < count; i++) {
                            Resource cat = (Resource) bookmarks.elementAt(i);

                            if (cat.startIndex == startId) {
                                continue;
                            }

                            if ((cat.type & 1) != 1) {
                                continue;
                            }

                            // a catalog cannot be moved into one of its own sub-catalogs
                            if ((currentBmid.type & 1) == 1 &&
                                    isAncestor(startId, cat.startIndex)) {
                                continue;
                            }

                            event2.pushLinkSimple(attr, String.valueOf(cat.startIndex),
                                    false);
                            event2.addImage(bs, null, null, 13, 15, 3);

                            event2.addText(cat.title);
                            event2.newLine();
                        }

                        event2.addHidden("id", null, String.valueOf(startId));

                        event2.endPage();
                    } catch (Exception ex) {
                    }

                    _this.top = _this.saveCommand;
                    _this.bottom = _this.cancelCommand;

                    _this.showPage(rhtml);
                    rhtml.moveFocus(true, -1);
                } catch (Exception ex) {
                }

                break;
            // 3 moves the entry to the last slot and 2 moves it to slot 1, just after the
            // placeholder. Because order is per catalog, it becomes the last or first sibling.
            case 3:
                if (event.focusIndex < 0) return;

                moveToEdge(1);
                reopenCurrent();

                break;
            case 2:
                if (event.focusIndex < 0) return;

                moveToEdge(-1);
                reopenCurrent();

                break;
            // 13 and 14 swap the entry with its nearest unlocked sibling above or below.
            case 13:
                if (event.focusIndex < 0) return;

                moveEntry(-1);
                reopenCurrent();

                break;
            case 14:
                if (event.focusIndex < 0) return;

                moveEntry(1);
                reopenCurrent();

                break;
            case 1:
                dispatchAction(8, new int[1]);
                break;
            case 21:
                submitForm(0, null, null);
                break;
            case 22:
                submitForm(1, null, null);
                break;
            case 5:
                BookmarkScreen _this1 = this;

                saveIfModified();

                _this1.canvas.navigateTo("u:bsc");

                break;
            case 6:
                if (event.focusIndex < 0) return;

                activateSelected(true);
                break;
            case 7:
                canvas.applyStatus((byte) 12);
                break;
            // Replace confirmed: the new entry takes the old one's slot, so it keeps the old
            // position but has its own new id.
            case 33:
                if (canvas.handleError((byte) -120, eventType, eventParam))
                    return;

                _this = this;
                Resource[] data = (Resource[]) eventParam;
                Resource bmp = data[0];
                Resource n = data[1];
                int targetIndex = bookmarks.indexOf(bmp);
                bookmarks.setElementAt(n, targetIndex);
                _this.persist();

                if (_this.mode != 2) {
                    _this.reopenCurrent();
                } else {
                    _this.saveIfModified();
                    _this.canvas.closeScreen();
                }

                break;
            // Merge on move: the moved entry takes the duplicate's parent and the duplicate is
            // removed. Descendants of a removed duplicate catalog keep their parent id.
            case 34:
                if (canvas.handleError((byte) -120, eventType, eventParam))
                    return;

                markAction(-1);

                data = (Resource[]) eventParam;
                bmp = data[0];
                n = data[1];

                _this = this;

                _this.setParent(n.startIndex, bmp.endIndex);

                bookmarks.removeElement(bmp);
                _this.persist();

                if (_this.mode != 2) {
                    _this.openId(n.endIndex);
                } else {
                    _this.saveIfModified();
                    _this.canvas.closeScreen();
                }

                break;
            // Clear all: walking backwards keeps slot numbers valid while removing. Slot 0 and
            // locked entries stay.
            case 4:
                if (canvas.handleError((byte) -120, eventType, null))
                    return;

                _this = this;

                for (int i = bookmarks.size() - 1; i > 0; i--) {
                    Resource b = (Resource) bookmarks.elementAt(i);

                    if (!isLocked(b)) {
                        bookmarks.removeElementAt(i);
                    }

                }

                _this.persist();
                openId((short) -1);

                break;
            case 31:
                canvas.applyStatus((byte) 11);
                break;
            case -35:
                if (event.focusIndex < 0) return;

                NavShortcutStore.getInstance().showFormatMenu();

                break;
            case 32:
                canvas.applyStatus((byte) 12);
                break;
        }
    }

    /**
     * Every add is saved at once and confirmed with a notice.
     */
    private void addEntry(Resource bmp) {
        bookmarks.addElement(bmp);
        persist();

        GameCanvas.getInstance().showNotice(ResourceCache.getString(34));
    }

    private void setParent(int bookmarkId, int catalogId) {
        Resource p = findById(bookmarkId);
        p.endIndex = (short) catalogId;

        persist();
    }

    /**
     * Depth-first: children are removed before their parent. A null id, a locked entry or one with
     * bit 2 stops the walk at that node, so a locked entry and all its descendants are kept.
     */
    private final void removeSubtree(int rootId) {
        Resource y = findById(rootId);

        if (y == null || isLocked(y) ||
                Geometry.hasFlag(y.type, 2)) {
            return;
        }

        Resource[] arr = findChildren(rootId);

        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                removeSubtree(arr[i].startIndex);
            }
        }

        bookmarks.removeElement(y);
    }

    private static final boolean isLocked(Resource bmp) {
        if (bmp == null) {
            return false;
        } else {
            return Geometry.hasFlag(bmp.type, 8);
        }
    }

    /**
     * `eventType` is the step, -1 for up and +1 for down. Example: siblings in slots 2, 5 and 7;
     * moving slot 5 down checks slot 6 (other parent) and then swaps with 7.
     */
    private void moveEntry(int eventType) {
        Resource i = getSelected();

        if (i == null) {
            return;
        } else if (isLocked(i)) {
            return;
        }

        int startIndex = bookmarks.indexOf(i);
        int targetIndex = startIndex + eventType;
        int count = bookmarks.size();
        int k = targetIndex;

        // `k > 0` keeps the search off slot 0. Locked siblings are jumped over rather than
        // swapped, and with no target nothing changes and nothing is saved.
        while (k > 0 && k < count) {
            Resource n = (Resource) bookmarks.elementAt(k);

            if (n.endIndex == i.endIndex) {
                if (n != i && !isLocked(n)) {
                    bookmarks.setElementAt(n, startIndex);
                    bookmarks.setElementAt(i, k);
                    persist();

                    return;
                }
            }

            k = k + eventType;
        }
    }

    private void moveToEdge(int position) {
        Resource bmp = getSelected();

        if (bmp == null) {
            return;
        } else if (isLocked(bmp)) {
            return;
        }

        bookmarks.removeElement(bmp);

        // Only -1 and 1 insert; any other value would drop the entry from the list before the
        // save.
        if (position == -1) {
            bookmarks.insertElementAt(bmp, 1);
        } else if (position == 1) {
            bookmarks.insertElementAt(bmp, bookmarks.size());
        }

        persist();
    }

    /**
     * Key handler. Any open menu (browser menu, this screen's menu, popup) takes the key first.
     * Unhandled keys fall through to the browser's own `dispatchAction`.
     */
    public final void dispatchAction(int eventType, int[] eventParam) {
        boolean func = false;

        MenuList m = getBrowser().getCurrentMenu();

        if (m != null && m.active) {
            getBrowser().handleMenuKey(m, eventType);
            return;
        }

        if (menu != null && menu.active) {
            getBrowser().handleMenuKey(menu, eventType);
            return;
        }

        m = getBrowser().popupMenu;

        if (m != null && m.active) {
            getBrowser().handleMenuKey(m, eventType);
            return;
        }

        switch (eventType) {
            // When embedded, this key deletes the focused bookmark item and is not forwarded;
            // other keys it gets are forwarded. When not embedded it is swallowed.
            case -8:
                BookmarkScreen _this = this;

                boolean result = false;

                if (!isEmbedded()) {
                    result = true;
                } else {
                    ItemInfo event = _this.getCurrentPage();

                    byte[] targetByte = ItemInfo.bytesAt(event.focusBlock, event.focusIndex);

                    if (targetByte != null &&
                            targetByte[0] == 59) {
                        _this.onMessage((byte) 12, (Object) null);

                        result = true;
                    }

                }

                func = !result;
                getBrowser().requestRepaint();

                break;
            case -2003:
                openMenu();
                break;
            // Back is handled only embedded and only when the browser is idle; in every case it is
            // not forwarded.
            case -2001:
                _this = this;

                CardList browser = _this.getBrowser();

                if (_this.isEmbedded()) {
                    if (!browser.isBusy()) {
                        browser.goBack();
                    }

                }

                break;
            // Soft keys 1 and 3 are left and right. Save and cancel first set restore mode -1, so
            // the list reopens on the entry that was focused.
            case -6:
                Command3 cmd = canvas.getSoftKey(1);

                if (cmd == saveCommand) {
                    markAction(-1);
                }

                dispatchCommand(cmd);

                break;
            case -7:
                cmd = canvas.getSoftKey(3);

                if (cmd == cancelCommand) {
                    markAction(-1);
                }

                dispatchCommand(cmd);

                break;
            // Select opens the focused entry; the key reaches the browser only if nothing was
            // opened.
            case -2035:
            case 8:
                func = !activateSelected(false);
                break;
            default:
                func = true;
                break;
        }

        if (func) {
            getBrowser().dispatchAction(eventType, eventParam);
        }

    }

    /**
     * Opens a catalog in place or loads a bookmark's URL. Returns false when focus is hidden or
     * not on a bookmark row.
     */
    private boolean activateSelected(boolean newWindow) {
        ItemInfo event = getCurrentPage();

        if (!event.isVisibleAt(event.focusBlock, event.focusIndex)) {
            return false;
        }

        Resource st = getSelected();

        if (st == null) {
            return false;
        }

        // The up entry restores focus on the catalog just left; entering a catalog sets mode 1 so
        // focus starts at the default row.
        if ((st.type & 1) == 1) {
            markAction(Geometry.hasFlag(st.type, 2) ? -1 : 1);

            openId((short) st.startIndex);
        } else if ((st.type & 1) == 0) {
            markAction(53);

            int eventType = st.startIndex;
            boolean eventParam = newWindow;
            int id = eventType;

            BookmarkScreen _this = this;
            // Bit 16 on the entry makes the load use server value 1, otherwise 0.
            int server = Geometry.hasFlag(findById(id).type, 16) ? 1 : 0;

            // Embedded mode loads into a new hidden page when `newWindow` is set, otherwise into
            // the current page.
            if (_this.mode == 4) {
                if (eventParam) {
                    GameCanvas gameCanvas = _this.canvas;
                    String url = findById(id).url;
                    CardList ct = gameCanvas.createHiddenPage();
                    _this.canvas.loadUrl(findById(id).url, server, 5,
                            ct);
                } else {
                    _this.canvas.loadUrl(findById(id).url, server, 5,
                            _this.canvas.currentPage());
                }
            } else {
                // Outside mode 4 the load happens only for a non-empty URL and while
                // `SettingsStore.paused` is set.
                Resource st2 = findById(id);

                if (st2.url != null && st2.url.length() > 0) {
                    if (SettingsStore.paused) {
                        _this.canvas.loadUrl(st2.url, 1);
                    }
                }
            }

            _this.saveIfModified();
            // Embedded (mode 4) no screen is open: the url loads in the window itself.
            if (!_this.isEmbedded()) {
                _this.canvas.closeScreen();
            }
        }

        return true;
    }

    /**
     * Every change rewrites the whole list, not a single record.
     */
    private void persist() {
        modified = true;

        writeBookmarks(bookmarks, nextId);
    }

    /**
     * On a failed write it calls the controller check once and tries again; the outcome of the
     * second try is not reported.
     */
    public static void writeBookmarks(Vector data, int nextId) {
        if (!writeStream(data, nextId)) {
            WebClient.controller.isFeatureEnabled(122880);

            writeStream(data, nextId);
        }

    }

    /**
     * Format: an int count excluding slot 0, a short counter, then per entry a short id, short
     * parent, byte type and UTF title and URL. Returns false on any write error.
     */
    private static boolean writeStream(Vector data, int nextId) {
        boolean result = false;
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(c);
        Vector bmb = data;
        int count = bmb.size();

        try {
            // Slot 0 is not written; `readStream` rebuilds it as a placeholder.
            dos.writeInt(count - 1);

            dos.writeShort(nextId);

            for (int i = 1; i < count; i++) {
                Resource b = (Resource) bmb.elementAt(i);
                dos.writeShort(b.startIndex);
                dos.writeShort(b.endIndex);
                dos.writeByte(b.type);
                dos.writeUTF(b.title);
                dos.writeUTF(b.url);
            }

            byte[] data2 = c.toByteArray();
            SettingsStore.saveGeneral(data2);

            result = true;
        } catch (Exception e) {
        } finally {
            Geometry.closeQuietly(dos);
            Geometry.closeQuietly(c);
        }

        return result;
    }

    public static void reloadBookmarks() {
        loadBookmarks();
    }

    /**
     * Replaces the list contents and the id counter together from storage or defaults.
     */
    private static void loadBookmarks() {
        nextId = readStream(bookmarks);
    }

    /**
     * With nothing stored, data holds the default bookmarks (slot 0 included) and the next id after
     * them is returned. Otherwise data is cleared only after the header is read; a record cut short
     * keeps the entries read before it.
     */
    private static short readStream(Vector data) {
        short nextId = 0;

        byte[] data2 = SettingsStore.loadGeneral();
        if (data2 == null) {
            data.removeAllElements();
            return loadDefaults(data, (short) 1);
        }

        ByteArrayInputStream c = new ByteArrayInputStream(data2);

        DataInputStream dis = new DataInputStream(c);

        try {
            int count = dis.readInt();

            nextId = dis.readShort();

            data.removeAllElements();

            // Slot 0 is rebuilt before the records so stored entries start at slot 1, matching
            // `writeStream`.
            Resource b = new Resource();
            b.title = " .. ";
            data.addElement(b);

            for (int i = 0; i < count; i++) {
                b = new Resource();
                b.startIndex = dis.readShort();
                b.endIndex = dis.readShort();

                b.type = dis.readByte();
                b.title = dis.readUTF();
                b.url = dis.readUTF();
                data.addElement(b);
            }
        } catch (Exception e) {
        } finally {
            Geometry.closeQuietly((InputStream) dis);
            Geometry.closeQuietly(c);
        }

        return nextId;
    }

    /**
     * Builds the full options menu: edit, delete, move up and down, a submenu of add, edge-move,
     * move and clear, then the trailing items.
     */
    private void initMenu() {
        super.menu = new MenuList(-120);

        super.menu.createItem(ResourceCache.getString(9), 11);
        super.menu.createItem(ResourceCache.getString(13), 12);
        super.menu.createItem(ResourceCache.getString(10), 13);
        super.menu.createItem(ResourceCache.getString(11), 14);

        MenuList cc = super.menu.addSubmenu(ResourceCache.getString(8), 0);

        cc.addItem(ResourceCache.getString(6), 21);
        cc.addItem(ResourceCache.getString(7), 22);
        cc.addItem(ResourceCache.getString(30), 2);
        cc.addItem(ResourceCache.getString(31), 3);
        cc.addItem(ResourceCache.getString(12), 15);
        cc.addItem(ResourceCache.getString(14), 4);

        super.menu.createItem(ResourceCache.getString(27), 5);
        super.menu.createItem(ResourceCache.getString(5), 7);
    }

    /**
     * The text is turned into bytes, read back whole through a limit-free stream and decoded as
     * UTF-8 into `pendingData`. Repeated calls append, and a blank string is ignored.
     */
    public static void appendEncoded(String s) {
        if (Geometry.isBlank(s)) {
            return;
        }

        byte[] data = null;

        try {
            char[] b = s.toCharArray();
            data = Geometry.charsToBytes(b);

            LimitedInputStream bais = new LimitedInputStream(new ByteArrayInputStream(data));

            bais.limit = Integer.MAX_VALUE;

            if (pendingData == null) {
                pendingData = new StringBuffer(256);
            }

            data = Geometry.readAll(bais, -1, 512);
            Geometry.decodeUtf8(data, 0, data.length, pendingData);
        } catch (Exception e) {
        }
    }

    /**
     * Parses records separated by '`' with fields id|parent|title|url|direct into `result`, after
     * an empty slot-0 entry. Returns the largest id or parent id seen, or `maximum` if none is
     * larger.
     */
    private static short parseEntries(String data, Vector result,
                                      short maximum) {
        String[] ss = Geometry.split(data, "`");

        Resource b = new Resource();
        result.addElement(b);

        for (int i = 0; i < ss.length; i++) {
            String[] items = Geometry.split(ss[i], "|");

            if (items.length == 0) {
                continue;
            }

            String sid = null;
            String spid = null;
            String title = null;
            String url = null;
            String liveUrl = null;

            // Missing trailing fields stay null because the index error is caught. A record
            // "5|2|News" gets a null URL and becomes a catalog.
            try {
                sid = items[0];
                spid = items[1];
                title = items[2];
                url = items[3];

                liveUrl = items[4];
            } catch (Exception e) {
            }

            try {
                // A blank id skips the record, and a non-numeric one throws and skips it. This
                // drops the header record that `exportEntries` writes first.
                if (!Geometry.isBlank(sid)) {
                    short id = Short.parseShort(sid);
                    short pid = Geometry.isBlank(spid) ? -1 : Short.parseShort(spid);

                    // Example: with `maximum` 1, record "5|2|News|u|1" gives id 5 and parent 2,
                    // raises `maximum` to 5 and sets type 4 plus 16 = 20.
                    maximum = (id > maximum || pid > maximum) ? (short) Math.max(id,
                            pid) :
                            maximum;

                    Resource bmp = new Resource();
                    bmp.startIndex = id;
                    bmp.endIndex = pid;
                    bmp.title = Geometry.nullToEmpty(title);

                    if (Geometry.hasText(url)) {
                        bmp.url = Geometry.nullToEmpty(url);
                        bmp.type = 4;
                    } else {
                        bmp.url = "";
                        bmp.type = 5;
                    }

                    if ("1".equals(liveUrl)) {
                        bmp.type = (byte) (bmp.type | 0x10);
                    }

                    result.addElement(bmp);
                }
            } catch (Exception e) {
            }

        }

        return maximum;
    }

    /**
     * Builds slot 0 and the default bookmarks, with ids counting up from `idCount`, and returns
     * the next free id. Three entries from 1 get ids 1, 2 and 3 and the method returns 4.
     */
    public static final short loadDefaults(Vector data, short idCount) {
        String[] titles = {ResourceCache.getString(409),
                          ResourceCache.getString(410)};
        String[] urls = {ResourceCache.getString(411), ResourceCache.getString(412)};
        String s = GameCanvas.getInstance().webClient.getAppProperty("bk");

        if (s == null) {
            try {
                byte[] bs = Geometry.readResource("/data", GameCanvas.getInstance());

                if (bs != null) {
                    Platform.getInstance();
                    s = Platform.readJadProperty("bk", bs);
                }
            } catch (Exception e) {
            }
        }

        // A third default is taken from an application property "bk", or from the same key in the
        // "/data" resource, split at '=' into title and URL.
        if (s != null) {
            String[] bb = Geometry.split(s, "=");
            titles = Geometry.grow(titles, titles.length + 1);
            urls = Geometry.grow(urls, urls.length + 1);
            titles[titles.length - 1] = bb[0];
            urls[urls.length - 1] = bb[1];
        }

        if (titles == null || urls == null) {
            return 1;
        }

        Resource root = new Resource();
        data.addElement(root);

        for (int i = 0; i < titles.length; i++) {
            Resource b = new Resource();
            b.title = Geometry.nullToEmpty(titles[i]);
            b.url = Geometry.nullToEmpty(urls[i]);
            b.type = 0;

            b.startIndex = idCount++;
            data.addElement(b);
        }

        return idCount;
    }

    /**
     * Only non-empty buffered text replaces the list, and it is saved before the swap. The buffer
     * is cleared in every non-throwing case; empty input returns false.
     */
    public static boolean restoreFromBuffer() {
        boolean failed = true;

        try {
            if (pendingData != null && pendingData.length() > 0) {
                failed = false;

                Vector list = new Vector();

                nextId = parseEntries(pendingData.toString(), list, (short) 1);
                writeBookmarks(list, nextId);

                bookmarks.removeAllElements();
                bookmarks = null;
                bookmarks = list;
            }

            pendingData = null;
        } catch (Throwable t) {
            failed = true;
        }

        return !failed;
    }

    /**
     * Reads the stored list, not the in-memory one, and writes it in the format `parseEntries`
     * reads, skipping locked entries. The output is split into chunks once a buffer exceeds 10240
     * chars, so a chunk can overrun by one record.
     */
    public static final String[] exportEntries() {
        Vector data = new Vector();
        readStream(data);

        StringBuffer sb = new StringBuffer();
        String cs = "id|父id|名称|url|直连标示`";

        sb.append(cs);

        Vector bs = new Vector(8);
        int count = data.size();

        for (int i = 1; i < count; i++) {
            Resource b = (Resource) data.elementAt(i);

            if (isLocked(b)) {
                continue;
            }

            sb.append(b.startIndex);
            sb.append("|");

            // Parent -1 is written as an empty field, which `parseEntries` reads back as -1.
            sb.append(b.endIndex == -1 ? "|" : b.endIndex + "|");

            // A '|' in a title becomes character 65372 and a '|' in a URL becomes "%7C", so
            // neither splits the record. Title "A|B", URL "x|y", direct, id 5 at root gives
            // "5||A?B|x%7Cy|1`", with ? standing for that character.
            sb.append(b.title.replace('|', (char) 65372));
            sb.append("|");

            int start = 0;
            int is;

            // '|' inside a URL is escaped so it does not break the field separator
            if (Geometry.hasText(b.url) &&
                    (is = b.url.indexOf('|')) != -1) {
                String url = b.url;

                while (is != -1) {
                    sb.append(url.substring(start, is)).append("%7C");

                    start = is + 1;
                    is = url.indexOf('|', start);
                }

                sb.append(url.substring(start));
            } else {
                sb.append(b.url);
            }

            sb.append("|");

            if (Geometry.hasFlag(b.type, 16)) {
                sb.append("1");
            }

            sb.append("`");

            if (sb.length() > 10240) {
                bs.addElement(sb.toString());
                sb.setLength(0);
                sb = new StringBuffer();
            }

        }

        if (sb.length() > 0) {
            bs.addElement(sb.toString());
        }

        String[] result = new String[bs.size()];
        bs.copyInto(result);

        bs.removeAllElements();

        return result;
    }

    /**
     * Collects the URL field of every stored slot, slot 0 included, in stored order. Returns null
     * only when nothing was read at all.
     */
    public static Vector exportTitles() {
        Vector data = new Vector();
        readStream(data);

        if (data.size() <= 0) {
            return null;
        }

        Vector result = new Vector();
        int count = data.size();

        for (int i = 0; i < count; i++) {
            Resource bmid = (Resource) data.elementAt(i);
            result.addElement(bmid.url);
        }

        return result;
    }

    /**
     * The per-entry menu is offered only when embedded and only while focus is on a bookmark row.
     */
    public final void openMenu() {
        if (!isEmbedded()) {
            return;
        }

        CardList cl = getBrowser();
        ItemInfo event = getCurrentPage();

        if (!isActive()) {
            return;
        }

        cl.showMenu(menu, event, -1);
    }

    /**
     * Looks among the direct children of `catalogId` for an entry with the same title and the same
     * catalog-or-bookmark kind, ignoring entries with bit 2. Returns the first match or null.
     */
    private static Resource findDuplicate(Resource bmp, int catalogId) {
        if (bmp == null || bmp.title == null) {
            return null;
        }

        boolean current = Geometry.hasFlag(bmp.type, 1);

        Resource[] data = findChildren(catalogId);

        if (data == null || data.length <= 0) {
            return null;
        }

        for (int i = 0; i < data.length; i++) {
            if (bmp.title.equals(data[i].title)) {
                if (!Geometry.hasFlag(data[i].type, 2)) {
                    if (current == Geometry.hasFlag(data[i].type, 1)) {
                        return data[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans from the entry's slot in steps of `delta` for the nearest entry with the same parent.
     * Slot 0 is never returned, and null means none in that direction.
     */
    public static Resource findSibling(Resource bmb, int delta) {
        int startIndex = bookmarks.indexOf(bmb);
        int count = bookmarks.size();

        int k = startIndex;

        while (k + delta > 0 && k + delta < count) {
            if (((Resource) bookmarks.elementAt(k + delta)).endIndex == bmb.endIndex) {
                return (Resource) bookmarks.elementAt(k + delta);
            }

            k = k + delta;
        }

        return null;
    }

    /**
     * True when the focused element starts with the same marker byte 59 that `getSelected`
     * requires.
     */
    public final boolean isActive() {
        ItemInfo event = getCurrentPage();

        byte[] targetByte = ItemInfo.bytesAt(event.focusBlock, event.focusIndex);

        if (targetByte == null || targetByte[0] != 59) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * On its first call only, when the page is the favorites or bookmark page, attaches a new
     * embedded screen (mode 4) that loads the list and renders into that page as its overlay.
     */
    public static void openIfBookmarkPage(ItemInfo event) {
        if (event != null && firstRun &&
                ("ext:lp:lp_favor".equals(event.url) ||
                        "ext:bmk".equals(event.url))) {
            BookmarkScreen bs = new BookmarkScreen(GameCanvas.getInstance(),
                    null, 4);

            bs.load();
            event.reinit();
            bs.render(event);
            event.setOverlay(bs);

            firstRun = false;
        }

    }

}
