package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener {
    public int lastIndex = -1;
    public Vector pendingItems = new Vector<>(3);
    public byte state = 0;
    public WebClient client = null;
    public Display display = null;
    public byte selectedMode = -1;
    public Vector items = new Vector<>(4);
    public static byte activeMenu = -1;
    private int counter = 0;
    public static byte inputMode = 0;
    public static int backgroundColor = 16777215;
    public Panel mainPanel = null;
    public Panel menuPanel = null;
    private Panel statusPanel = null;
    private Panel toolbarPanel = null;
    public Vector entryList = null;
    public byte[] buffer = null;
    private static boolean initialized = false;
    public static ItemInfo infoCard = null;
    public static String lastUrl = "";
    public int offsetX = 0;
    public int offsetY = 0;
    public static boolean firstRun = true;
    public static long startTime;
    private static long lastTime;
    public AppCommand selectCommand = new AppCommand(Strings.get(321), (short) -89);
    public AppCommand confirmCommand = new AppCommand(Strings.get(321), (short) -89);
    public AppCommand closeCommand = new AppCommand(Strings.get(328), (short) -1);
    public AppCommand backCommand = new AppCommand(Strings.get(322), (short) -88);
    public AppCommand menuCommand;
    public AppCommand homeCommand;
    public AppCommand openCommand;
    public AppCommand prevCommand;
    public AppCommand stopCommand;
    public AppCommand leftCommand;
    public AppCommand rightCommand;
    public AppCommand viewCommand;
    public Command quitCommand;
    private Command applyCommand;
    private Command helpCommand;
    public Command sendCommand;
    public Command searchCommand;
    public Command saveCommand;
    public Command detailCommand;
    public Command cancelCommand;
    private Command dismissCommand;
    public Popup popup;
    public boolean busy = false;
    public Stack overlayStack = new Stack<>();
    private byte activeIndex = -1;
    public static String pendingUrl = null;
    private static String cachedLabel;

    /**
     * Commands go to the overlay while the page is modal, otherwise to the current card's screen.
     * A card with no screen drops the command. The id is narrowed to a byte, so it must fit in
     * -128..127.
     */
    private final void dispatchCommand(int commandId, Object arg) {
        CardList pageList;
        BaseScreen target;
        if ((pageList = currentPage()).isModal()) {
            target = pageList.overlay;
        } else {
            ItemInfo currentCard = pageList.getCurrentCard();
            if (!currentCard.hasScreen()) {
                return;
            }
            target = currentCard.screen;
        }
        target.onCommand((byte) commandId, arg);
    }

    /**
     * Does nothing while the page is modal, so a modal overlay keeps its content.
     */
    private void updateView() {
        CardList pageList;
        if ((pageList = currentPage()).isModal()) {
            return;
        }
        pageList.setContent(getActiveCard());
        ((BaseCanvas) this).invalidate(2359418);
    }

    /**
     * Each entry is an Object[] whose slot 2 holds an ItemInfo. Only the first matching entry is
     * loaded. The result is always true.
     */
    public final boolean openNavigation() {
        for (int i1 = 0; i1 < entryList.size(); i1++) {
            String tag = ((ItemInfo) ((Object[]) entryList.elementAt(i1))[2]).url;
            if ("ext:lp:lp_navi".equals(tag)) {
                loadLinkPage(tag);
                break;
            }
        }
        return true;
    }

    /**
     * Builds the page-attributes card from the current card, then shows it.
     */
    private final void buildPageInfo() {
        Platform.collectGarbage();
        GameCanvas self = this;
        ItemInfo info = newInfoCard();
        ItemInfo current = self.currentPage().getCurrentCard();
        info.setId("ext:pg_attribute");
        info.setHeading(Strings.get(74));
        int i1 = SettingsStore.colors[150];
        Rule rule;
        (rule = new Rule()).add(4, i1, (byte) 17);
        info.setRule(rule);
        info.appendText(Strings.get(84));
        String s = current.getTitle();
        // A missing title is replaced by a space so the row still renders.
        info.appendText(s == null ? " " : s);
        info.newLine();
        String url;
        // Internal addresses are cleared here so the isNotEmpty check below leaves their row out.
        if ((url = current.url) != null && Geometry.isInternal(url)) {
            url = null;
        }
        if (Geometry.isNotEmpty(url)) {
            addLinkRow(info, Strings.get(81), url, i1);
        }
        String s1;
        if (Geometry.isNotEmpty(s1 = current.getImageUrl())) {
            addLinkRow(info, Strings.get(82), s1, i1);
        }
        String s2;
        if ((s2 = current.getSourceUrl()) != null && Geometry.isInternal(s2)) {
            s2 = null;
        }
        if (Geometry.isNotEmpty(s2)) {
            addLinkRow(info, Strings.get(83), s2, i1);
        }
        addTextRow(info, Strings.get(85), String.valueOf(current.getElementCount()), i1);
        addTextRow(info, Strings.get(87), Geometry.formatSize(Platform.getTotalMemory()), i1);
        addTextRow(info, Strings.get(88), Geometry.formatSize(Platform.getFreeMemory()), i1);
        addTextRow(info, Strings.get(75), String.valueOf(SidebarStore.toDisplayUnits((long) info.getDataSize())), i1);
        finishCard(info);
        ItemInfo infoCopy = info;
        // Reset before showCard so no earlier selection carries over to the new card.
        activeIndex = -1;
        showCard(infoCopy, 1);
    }

    /**
     * Null data, an image with a zero or negative width or height, or any exception leaves the
     * parent unchanged. Only a card that was added triggers a repaint.
     */
    public final void addImageCard(CardList parent, byte[] data, String imageUrl) {
        if (data == null) {
            return;
        }
        byte[] bs = null;
        try {
            bs = Geometry.toBytes(imageUrl);
            int[] is = null;
            if ((is = Geometry.imageSize(data))[0] <= 0 || is[1] <= 0) {
                return;
            }
            ItemInfo img = null;
            (img = ItemInfo.create()).setLayout(1);
            img.setStyle(3);
            img.width = (short) is[0];
            img.open();
            img.openBody();
            img.startElement("img", null);
            img.setImage(bs, null, data);
            img.closeElement();
            img.closeBody();
            img.close();
            parent.addCard(img);
            ((BaseCanvas) this).invalidate(2359418);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The rows here are in the same order as the flags read by clearSelected: page cache, input
     * history, access history, flow rate, cookies, form passwords, clipboard, my nav, system data.
     */
    private final void buildCacheMenu() {
        ItemInfo menu;
        (menu = ItemInfo.create()).setLayout(1);
        menu.setColumns(2);
        menu.begin();
        attachCommands(menu, leftCommand, rightCommand);
        ItemInfo menuCopy = menu;
        menu.setHeading(Strings.get(284));
        menuCopy.open();
        Rule rule;
        (rule = new Rule()).add(41, 4000, (byte) 9);
        rule.add(38, 4000, (byte) 9);
        menuCopy.setRule(rule);
        menuCopy.openBody();
        byte[] bs = Geometry.toBytes("ext:page_cache");
        menuCopy.addIcon(
        		0, 
        		bs, 
        		bs, 
        		bs, 
        		18, 
        		18, 
        		SettingsStore.icons[0], 
        		false, 
        		false, 
        		false);
        menuCopy.appendText(Strings.get(91));
        menuCopy.newLine();
        byte[] bs1 = Geometry.toBytes("ext:input_history");
        menuCopy.addIcon(
        		0, 
        		bs1, 
        		bs1, 
        		bs1, 
        		18, 
        		18, 
        		SettingsStore.icons[1], 
        		false, 
        		false, 
        		false);
        menuCopy.appendText(Strings.get(92));
        menuCopy.newLine();
        byte[] bs2 = Geometry.toBytes("ext:access_history");
        menuCopy.addIcon(0, bs2, bs2, bs2, 18, 18, SettingsStore.icons[2], false, false, false);
        menuCopy.appendText(Strings.get(93));
        menuCopy.newLine();
        byte[] bs3 = Geometry.toBytes("ext:access_flow_rate");
        menuCopy.addIcon(0, bs3, bs3, bs3, 18, 18, SettingsStore.icons[3], false, false, false);
        menuCopy.appendText(Strings.get(94));
        menuCopy.newLine();
        byte[] bs4 = Geometry.toBytes("ext:cookies");
        menuCopy.addIcon(0, bs4, bs4, bs4, 18, 18, SettingsStore.icons[4], false, false, false);
        menuCopy.appendText(Strings.get(95));
        menuCopy.newLine();
        byte[] bs5 = Geometry.toBytes("ext:form_password");
        menuCopy.addIcon(0, bs5, bs5, bs5, 18, 18, SettingsStore.icons[5], false, false, false);
        menuCopy.appendText(Strings.get(230));
        menuCopy.newLine();
        byte[] bs6 = Geometry.toBytes("ext:clipboard_data");
        menuCopy.addIcon(0, bs6, bs6, bs6, 18, 18, SettingsStore.icons[7], false, false, false);
        menuCopy.appendText(Strings.get(483));
        menuCopy.newLine();
        byte[] bs7 = Geometry.toBytes("ext:my_nav_data");
        menuCopy.addIcon(0, bs7, bs7, bs7, 18, 18, SettingsStore.icons[6], false, false, false);
        menuCopy.appendText(Strings.get(484));
        menuCopy.newLine();
        byte[] bs8 = Geometry.toBytes("ext:system_data");
        menuCopy.addIcon(0, bs8, bs8, bs8, 18, 18, SettingsStore.icons[8], false, false, false);
        menuCopy.appendText(Strings.get(482));
        menuCopy.newLine();
        menuCopy.closeBody();
        menuCopy.close();
        ((BaseCanvas) this).invalidate(2359418);
    }

    private final void openUrlBox() {
        showUrlBox("");
    }

    /**
     * A null from normalize becomes an empty string so the TextBox never receives null.
     */
    private final void showUrlBox(String url) {
        String text = Geometry.normalize(url);
        int size = Platform.getInstance().clampBufferSize(25);
        TextBox box;
        (box = new TextBox(
        		Strings.get(398), 
        		text == null ? "" : text, 
        		size, 
        		3)).addCommand(new AppCommand(
        				Strings.get(303), 
        				(short) 800));
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * A null param opens the entry with three null parts.
     */
    private final void openSavedUrl(Object param) {
        String[] parts = param != null ? (String[]) param : new String[3];
        openEntry(parts[0], parts[1], parts[2]);
    }

    private final void showSavedItems() {
        if (SettingsStore.savedItems.size() == 0) {
            WebClient.canvas.showMessage(Strings.get(80), null);
            return;
        }
        MenuText menu;
        (menu = SettingsStore.createSavedList()).setSelectedIndex(0, true);
        menu.addCommand(new AppCommand(Strings.get(70), (short) 700, 4, 1));
        menu.addCommand(new AppCommand(Strings.get(73), (short) 603, 3, 4));
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * An empty history shows a message instead of an empty list. Longer entries are cut to their
     * first 100 characters for display only.
     */
    private final void showInputHistory() {
        if (SettingsStore.inputHistory.size() == 0) {
            showMessage(Strings.get(80), null);
            return;
        }
        MenuText menu = new MenuText(Strings.get(339));
        for (int i1 = 0; i1 < SettingsStore.inputHistory.size(); i1++) {
            String s;
            if ((s = (String) SettingsStore.inputHistory.elementAt(i1)).length() > 100) {
                s = s.substring(0, 100);
            }
            menu.append(s, null);
        }
        menu.setSelectedIndex(0, true);
        menu.addCommand(new AppCommand(Strings.get(70), (short) 900, 4, 1));
        menu.addCommand(new AppCommand(Strings.get(73), (short) 603, 3, 4));
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public final void showAccessList() {
        showNavList(0);
    }

    /**
     * Mode 0 adds an open command and its own back command (603). Any other mode uses
     * cancelCommand as the back action.
     */
    private void showNavList(int i1) {
        if (SettingsStore.navEntries.size() == 0) {
            showMessage(Strings.get(68), null);
            return;
        }
        MenuText menu = new MenuText(Strings.get(69));
        for (int i2 = 0; i2 < SettingsStore.navEntries.size(); i2++) {
            String s;
            // Display text is cut to 100 characters. The stored entry keeps its full length.
            if ((s = Geometry.toDisplay((String) SettingsStore.navEntries.elementAt(i2))).length() > 100) {
                s = s.substring(0, 100);
            }
            menu.append(s, null);
        }
        menu.setSelectedIndex(0, true);
        if (i1 == 0) {
            menu.addCommand(new AppCommand(Strings.get(70), (short) 600, 4, 1));
        }
        menu.addCommand(new AppCommand(Strings.get(97), (short) 604, 4, 1));
        menu.addCommand(new AppCommand(Strings.get(71), (short) 601, 4, 1));
        menu.addCommand(new AppCommand(Strings.get(72), (short) 602, 4, 1));
        MenuText menu2;
        Command command;
        if (i1 == 0) {
            menu2 = menu; command = new AppCommand(Strings.get(73), (short) 603, 3, 1);
        } else {
            menu2 = menu; command = cancelCommand;
        }
        menu2.addCommand(command);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    private final void startTask() {
        ItemInfo item;
        // Load mode 1 maps to 4; every other mode maps to 0.
        int i1 = (item = currentPage().getCurrentCard()).getLoadMode() == 1 ? 4 : 0;
        String s = item.getTitle();
        String url;
        // Internal addresses cannot be bookmarked, so nothing happens for them.
        if (Geometry.isInternal(url = item.url)) {
            return;
        }
        ItemInfo info;
        (info = ItemInfo.create()).setLayout(1);
        attachCommands(info, null, null);
        // peek throws EmptyStackException when overlayStack is empty, so at least one CardList
        // must be on it.
        CardList top = (CardList) overlayStack.peek();
        BookmarkScreen screen = new BookmarkScreen(this, top);
        if (!BookmarkScreen.loaded) {
            screen.init();
            BookmarkScreen.loaded = false;
        }
        top.setScreen(screen);
        screen.submitForm(i1, s, url);
    }

    /**
     * Skipped while the page is modal, for a null card, for a card with no request, or when flag
     * 14 or 21 is set. The card is detached, flag 2 is cleared and the state is set to 9 before
     * the token is registered and started.
     */
    public final void reloadCard(ItemInfo card) {
        ItemInfo info = card;
        CardList targetPage;
        if (!(targetPage = currentPage()).isModal()) {
            ItemInfo info2 = info;
            if (info == null || info2.request == null || info2.hasFlag(14) || info2.hasFlag(21)) {
                return;
            }
            CardList.detach(card);
            card.flags = Geometry.clearFlag(card.flags, 2);
            card.setState(9);
            CancelToken token = new CancelToken(
            		this, 
            		targetPage, 
            		info2, 
            		info2.url, 
            		0, null, null, null, null, null, 
            		info2.getLoadMode(), 
            		null, 0);
            // The token is registered on the page before start so the page can track it from the
            // first step.
            targetPage.setRequest(token);
            token.start();
        }
    }

    private void reloadCurrent() {
        reloadCard(currentPage().getCurrentCard());
    }

    private final void showFullImage(int zoomIdx) {
        String fullUrl;
        // With no image URL the pending action is cancelled and the display refreshed instead.
        if ((fullUrl = currentPage().getCurrentCard().getImageUrl()) == null) {
            cancelAction();
            updateDisplay();
            return;
        }
        // Index 3 maps to 999, 4 and above to 99; other indexes scale to 1 + 2 * index.
        int i2;
        if (zoomIdx == 3) {
            i2 = 999;
            zoomIdx = i2;
        } else if (zoomIdx >= 4) {
            i2 = 99;
            zoomIdx = i2;
        }
        // For example, index 0 gives 1, 1 gives 3, 2 gives 5. 99 and 999 pass through unchanged.
        int zoom = (zoomIdx == 99 || zoomIdx == 999) ? zoomIdx : 1 + (zoomIdx << 1);
        Object[] os = PageNavigator.buildCommand(
        		new String[] {"command", "url", "zoom"}, 
        		new String[] {"fullimg", fullUrl, String.valueOf(zoom)});
        ItemInfo item;
        (item = PageNavigator.createCard(0)).setStyle(3); 
        startRequest(
        		os, PageNavigator.buildTarget(
        				currentPage(), 
        				3, item));
        updateDisplay();
    }

    /**
     * selections needs at least nine entries. A shorter array throws while reading the flags, so
     * nothing is cleared. Any Throwable raised later stops the remaining steps without a message.
     */
    public final void clearSelected(boolean[] selections) {
        try {
            boolean clearPageCache     = selections[0];
            boolean clearInputHistory  = selections[1];
            boolean clearAccessHistory = selections[2];
            boolean clearFlowRate      = selections[3];
            boolean clearCookies       = selections[4];
            boolean clearFormPasswords = selections[5];
            boolean clearClipboard     = selections[6];
            boolean clearMyNav         = selections[7];
            boolean clearSystemData    = selections[8];
            // Decides whether the confirmation is shown and the pending count reset.
            boolean anySelected = clearPageCache || clearInputHistory || clearAccessHistory
                               || clearFlowRate || clearCookies || clearFormPasswords
                               || clearSystemData || clearClipboard || clearMyNav;
            Strings.release();
            if (clearPageCache) {
                Vector caches = items;
                int size = caches.size();
                int i = 0;
                while (i < size) {
                    CardList cache = (CardList) caches.elementAt(i);
                    // Option bits 1, 2 and 4 of group 1 pick which of each page's caches are
                    // emptied.
                    if (Geometry.isOptionSet(1, 1)) cache.clearPageCache();
                    if (Geometry.isOptionSet(1, 2)) cache.clearImageCache();
                    if (Geometry.isOptionSet(1, 4)) cache.clearFormCache();
                    i++;
                }
            }
            if (clearInputHistory) SettingsStore.clearInputHistory();
            if (clearAccessHistory) clearHistory();
            if (clearFlowRate) SidebarStore.counters[0] = 0L;
            if (clearCookies) {
                CookieStore.getInstance().clear();
                // After the cookie store is emptied, "u:cc" is loaded into a new page.
                loadUrl("u:cc", 0, 0, createPage((byte) 1, null, (byte) 0));
            }
            if (clearFormPasswords) PageNavigator.clearPasswords();
            if (clearSystemData) {
                // Defaults are loaded and the layout and menus rebuilt before save, so the stored
                // settings are the defaults.
                SettingsStore.clearSystemData();
                SettingsStore.loadDefaults();
                resetLayout();
                rebuildMenus();
                SettingsStore.save();
            }
            if (clearClipboard) SettingsStore.clearClipboard();
            if (clearMyNav) NavShortcutStore.getInstance().clear();
            if (anySelected) {
                showMessage(Strings.get(96), this);
                CancelToken.pendingCount = 0;
            }
            return;
        } catch (Throwable ex) {
            return;
        }
    }

    private void clearAndNotify() {
        clearHistory();
        showMessage(Strings.get(96), this);
    }

    /**
     * trimToSize also gives back the vector's spare capacity, not just its elements.
     */
    private static void clearHistory() {
        lastUrl = "";
        SettingsStore.accessHistory.removeAllElements();
        SettingsStore.accessHistory.trimToSize();
    }

    /**
     * Suggestions are shown only when the platform supports them, the setting is on, the page is
     * not loading and the locale is not right-to-left.
     */
    private static void updateStatus() {
        boolean enabled = Platform.supportsSuggestions()
                          && SettingsStore.suggestionsEnabled
                          && !WebClient.canvas.currentPage().isLoading()
                          && !isRtlLocale();
        UrlSuggestions.getInstance().show(enabled);
    }

    /**
     * True only when microedition.locale starts with "ar" or "fa". A null or empty locale gives
     * false.
     */
    public static final boolean isRtlLocale() {
        boolean rtl = false;
        String locale = System.getProperty("microedition.locale");
        if (Geometry.isNotEmpty(locale)) {
            rtl = Geometry.startsWith(locale, "ar") || Geometry.startsWith(locale, "fa");
        }
        return rtl;
    }

    private final void showPageForm() {
        Form    form = new Form(Strings.get(56));
        String  text;
        // Selected text is preferred; the current card's text is the fallback.
        if (Geometry.isEmpty(text = TextSelection.getInstance().getText())) {
            text = currentPage().getCurrentCard().getText();
        }
        String  truncated = Geometry.isEmpty(text) ? "" : text;
        // Text over 1024 characters is cut to its first 1023, which fits the 1024-character field
        // below.
        if (truncated.length() > 1024) {
            truncated = truncated.substring(0, 1023);
        }
        form.append(new TextField("", truncated, 1024, 0));
        form.addCommand(applyCommand);
        form.addCommand(detailCommand);
        form.addCommand(sendCommand);
        form.addCommand(searchCommand);
        form.addCommand(saveCommand);
        form.addCommand(dismissCommand);
        form.setCommandListener(this);
        // Any exception while building the choice list is ignored, and the form is shown without
        // it.
        try {
            if (getSidebarStore().entries != null
                    && getSidebarStore().entries.size() != 0) {
                // Type 1 is Choice.EXCLUSIVE, so exactly one entry stays selected.
                ChoiceGroup choice = new ChoiceGroup(Strings.get(99), 1);
                form.append(choice);
                int count      = getSidebarStore().entries.size();
                int selectedIdx = 0;
                int i          = 0;
                while (i < count) {
                    Object[] entry = (Object[]) getSidebarStore().entries.elementAt(i);
                    String   label = (String) entry[0];
                    choice.append(label, (Image) entry[2]);
                    // If several labels match, the last one wins. With none, the first entry is
                    // selected.
                    if (label.equals(getSidebarStore().selectedName)) {
                        selectedIdx = i;
                    }
                    i++;
                }
                // count is at least 1 here, so the modulo keeps the index in range.
                choice.setSelectedIndex(selectedIdx % count, true);
            }
        } catch (Exception ex2) {
        }
        display.setCurrent(form);
    }

    private void toggleFlag() {
        SettingsStore.flagEnabled = !SettingsStore.flagEnabled;
        String flagOn  = Strings.get(360);
        String flagOff = Strings.get(397);
        String s1;
        String s2;
        if (SettingsStore.flagEnabled) {
            s1 = flagOn;
            s2 = flagOff;
        } else {
            s1 = flagOff;
            s2 = flagOn;
        }
        // The two labels swap with the new state, so the argument order follows flagEnabled.
        SyncFlags.replace(s1, s2);
        // Styles are applied and saved first; menus, layout and the repaint then use the new
        // state.
        applyStyles();
        SettingsStore.save();
        rebuildMenus();
        resetLayout();
        layoutScreen(true);
        updateMenu();
        ((BaseCanvas) this).invalidate(2359418);
    }

    /**
     * Uses flags 0, start card 0 and the current page.
     */
    public final void loadUrl(String key) {
        loadUrl(key, 0);
    }

    public final void loadUrl(String strCode, int i) {
        loadUrl(strCode, i, 0, currentPage());
    }

    public final void loadUrl(String strCode, int flags, int startCard, CardList list) {
        Object[] os = PageNavigator.parseCommand(strCode, flags);
        Object[] os1 = PageNavigator.buildTarget(
        		list, 
        		startCard, 
        		PageNavigator.createCard(flags));
        startRequest(os, os1);
    }

    /**
     * os is laid out as 0 url, 2 charset, 3 tag, 5 and 6 form keys and values, 7 and 8 header keys
     * and values, 9 int[] {mode, priority, type, encoding}, 10 method, 11 download controller.
     * args holds 0 page, 1 source card, 2 int[] target flags, 3 card. When handleCommand returns
     * true, no token is created or started.
     */
    public final void startRequest(Object[] os, Object[] args) {
        checkFlag(131072);
        CancelToken started = null;
        if (!handleCommand(os, args)) {
            String url = (String) os[0];
            String charset = (String) os[2];
            String tag = (String) os[3];
            String[] keys = (String[]) os[5];
            String[] values = (String[]) os[6];
            String[] headerKeys = (String[]) os[7];
            String[] headerValues = (String[]) os[8];
            int[] modes = (int[]) os[9];
            String method = (String) os[10];
            int type = modes[2];
            int priority = modes[1];
            int encoding = modes[3];
            DownloadListController controller = (DownloadListController) os[11];
            int[] targetFlags = (int[]) args[2];
            CardList page = (CardList) args[0];
            int targetMode = targetFlags[0];
            ItemInfo source = (ItemInfo) args[1];
            ItemInfo card = (ItemInfo) args[3];
            // The resolved mode is written back into modes[0], so the request stored on the card
            // holds it too.
            int mode = modes[0] = PageNavigator.resolveMode(modes[0], url, source != null ? source.isRefresh() : false, (byte) type);
            card.request = os;
            // Status 3 is cleared to 0 before a new request is attached to the page.
            if (page.status == 3) {
                page.status = 0;
            }
            // Request header data: method, content type, charset.
            String[] headers;
            (headers = new String[3])[0] = method;
            // Encoding -1 gives an empty content type, 0 gives form-urlencoded, and any other
            // value gives multipart.
            headers[1] = encoding == -1 ? "" : (encoding == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data");
            headers[2] = charset;
            CancelToken token2;
            (token2 = new CancelToken(
            		this, 
            		page, 
            		card, 
            		url, 
            		type, 
            		keys, 
            		values, 
            		headerKeys, 
            		headerValues, 
            		headers, 
            		mode, 
            		source, 
            		priority)).requestTag = tag;
            token2.mode = (byte) targetMode;
            // An inactive controller is not attached.
            if (controller != null && controller.isActive()) {
                token2.downloadController = controller;
            }
            // An immediate token resets progress and becomes the page's request. Any other token
            // waits as pendingRequest. Both are started below.
            if (token2.isImmediate()) {
                page.setProgress(0);
                page.setRequest(token2);
            } else {
                page.pendingRequest = token2;
            }
            started = token2;
        }
        if (started != null) {
            started.start();
        }
    }

}
