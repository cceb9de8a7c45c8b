package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends BaseCanvas
implements CommandListener,
Listener {
    public int pageIndex = -1;
    public byte state = 0;
    public WebClient webClient = null;
    private byte managerState = -1;
    public byte activeIndex = -1;
    public Vector items = new Vector(4);
    public static byte modeFlag = -1;
    private int counter = 0;
    public static byte displayKind = 0;
    public static int[] bounds = null;
    public static int[] colorTable = null;
    public static int backgroundColor = 0xFFFFFF;
    public MenuList displayForm = null;
    private MenuList contextMenu = null;
    public Vector entryList = null;
    public byte[] favoData = null;
    private static boolean autoRefreshing = false;
    public Stack historyStack = new Stack();
    private static long lastRefreshTime = 0L;
    public Hashtable cacheMap = null;
    public Image[] icons = new Image[25];
    public short cursor = (short)0;
    private boolean destroyed = false;
    public static boolean downloadEnabled = true;
    public Command3 backCommand = new Command3(ResourceCache.getString(321), (short)-89);
    public Command3 historyItem;
    public Command3 bookmarkItem;
    public Command3 deleteItem;
    public Command3 backItem;
    public Command3 backKey;
    public Command3 cmdExit;
    private Command cancelCommand4;
    public Command backCommand4;
    public Command backCommand5 = new Command(ResourceCache.getString(326), 4, 2);
    private boolean dirty;
    public boolean busy = false;
    public Stack overlayStack = new Stack();
    private byte lastAction = -1;
    private static int startTime;
    public static int baseTime;
    public static String defaultScheme = "java";
    public static String clientVersion = "70";
    public static String lastUrl = null;
    public static String appVersion = "8.6.0.199";
    public static short languageCode = 1033;
    private Command2 dialog;
    public short canvasWidth;

    private void dispatchDownload(CardList cardList, String[] params, byte mode) {
        try {
            CardList target = cardList == null ? this.currentPage() : cardList;
            String[] fields = new String[7];
            // The copy pads the input to the seven arguments normalizeFields takes. More than
            // seven params throws, and the catch below turns the whole call into a no-op.
            System.arraycopy(params, 0, fields, 0, params.length);
            String[] params2 = Geometry.normalizeFields(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]);
            // The safe-server route needs mode 0. It tests the raw params, not the normalized
            // ones. Callers that pass mode 1, such as handleUcDw and the wap-direct path, always
            // skip it.
            if (mode == 0 && (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) && SidebarStore.downloadSafeFlag == 1 && Geometry.isNotEmpty(SidebarStore.safeServerUrls[1]) && SettingsStore.hidden && CancelToken.retryCount < 2) {
                if (params2 != null) {
                    DataOutputStream dos;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(baos);
                    if (GameCanvas.isJarOrJad(params2[0]) || GameCanvas.isDescriptorMime(params2[5])) {
                        dos = dataStream;
                        dos.writeUTF(ResourceCache.getString(105));
                    } else {
                        dos = dataStream;
                        dos.writeUTF(ResourceCache.getString(106));
                    }
                    dos.writeUTF(Geometry.join("ext:dwbywap:", "||", params2[0]));
                    if (Platform.hasFileConnection()) {
                        dataStream.writeUTF(ResourceCache.getString(107));
                        dataStream.writeUTF(GameCanvas.encodeParams("ext:add_dl/", params2));
                    }
                    dataStream.writeUTF(ResourceCache.getString(108));
                    dataStream.writeUTF("ext:back");
                    // The stream holds label/URL pairs written with writeUTF. Their order must
                    // match the links writeDownloadMenu draws: download, optional add to list,
                    // then back.
                    char[] encoded = Geometry.toChars(baos.toByteArray());
                    String encodedStr = Geometry.urlEncode(new String(encoded));
                    String suffix = "";
                    String fname = Geometry.urlEncode(params2[3]);
                    // The suffix is everything after the first dot of the base name, so "a.tar.gz"
                    // gives "tar.gz". A name without a dot leaves it empty.
                    if (Geometry.isNotEmpty(fname = FileBase.baseName(fname)) && fname.indexOf(46) != -1) {
                        suffix = fname.substring(fname.indexOf(46) + 1);
                    }
                    if (suffix == null) {
                        suffix = "";
                    }
                    // names and values are parallel arrays. Each value must stay at the same index
                    // as its name.
                    String[] names = new String[]{"ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info"};
                    // These static fields become the first three request values, plus the language
                    // code later in the list.
                    String[] values = new String[]{GameCanvas.defaultScheme, GameCanvas.clientVersion, GameCanvas.appVersion, encodedStr, "uc-java", "0", "0", String.valueOf(GameCanvas.languageCode), suffix, params2[3], params2[0], new StringBuffer().append("size:").append(params2[6]).toString()};
                    this.startPageRequest(PageNavigator.createItem(Geometry.join("t:wsr", "|", SidebarStore.safeServerUrls[1]), 1, 0, "UTF-8", null, 1, 0, names, values, null, null, null), PageNavigator.createContextAt(cardList, 3, PageNavigator.scopeFor(3)));
                }
            } else if (params2[3] != null && params2[3].endsWith(".uct")) {
                String msg;
                // With five or more themes stored, no .uct download starts and only the refusal
                // message is shown.
                if (SettingsStore.getThemeCount() >= 5) {
                    msg = Geometry.join(ResourceCache.getString(113), ",", ResourceCache.getString(50));
                } else if (this.busy) {
                    msg = ResourceCache.getString(51);
                } else {
                    // busy is set before the download starts, so a second .uct request gets
                    // message 51 instead. Nothing in this method clears it.
                    this.busy = true;
                    DownloadListController.startUcDownload(params2, null, (byte)3);
                    msg = ResourceCache.getString(54);
                    DownloadListController.instance.startAll();
                }
                WebClient.controller.showMessage(msg, null);
            } else {
                ItemInfo styleInfo = ItemInfo.create();
                styleInfo.setFlags(1);
                this.writeDownloadMenu(styleInfo, params2, (byte)0);
                target.pushCard(styleInfo);
            }
            this.requestRepaint(2359418);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    private void writeDownloadMenu(ItemInfo styleInfo, String[] params, byte mode) {
        try {
            int linkFlag;
            String text;
            String res;
            String url = params[3];
            styleInfo.begin();
            styleInfo.end();
            styleInfo.setName(ResourceCache.getString(90));
            styleInfo.addText(" ");
            Attribute attr = new Attribute();
            // The flag value is built as 3 for jar/jad or descriptor MIME and 5 otherwise, then
            // ORed with 0x20 or 8 when file connections exist. For example, jar on platform type 0
            // gives 3 | 0x20 = 35, and a plain file gives 5 | 8 = 13.
            attr.set(10, 38, (byte)16);
            styleInfo.applyStyle(attr);
            styleInfo.addText(Geometry.concat(ResourceCache.getString(104), ": "));
            styleInfo.addText(url);
            styleInfo.lineBreak();
            if (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) {
                res = ResourceCache.getString(105);
                linkFlag = 3;
            } else {
                res = ResourceCache.getString(106);
                linkFlag = 5;
            }
            String baseText = res;
            styleInfo.addText("  ");
            // Both branches add the same link; only the label gains text 117 on platform type 0.
            if ((GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) && Platform.isPlatformType0()) {
                styleInfo.addLink(Geometry.join("ext:dwbywap:", "||", params[0]), null);
                text = Geometry.concat(baseText, ResourceCache.getString(116));
            } else {
                styleInfo.addLink(Geometry.join("ext:dwbywap:", "||", params[0]), null);
                text = baseText;
            }
            styleInfo.addText(text);
            styleInfo.closeLink();
            styleInfo.lineBreak();
            if (Platform.hasFileConnection()) {
                baseText = ResourceCache.getString(107);
                styleInfo.addText("  ");
                if (Platform.isPlatformType0() && (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5]))) {
                    linkFlag |= 0x20;
                    styleInfo.addLink(GameCanvas.encodeParams("ext:add_dl/", params), null);
                    styleInfo.addText(Geometry.concat(baseText, ResourceCache.getString(117)));
                    styleInfo.closeLink();
                } else {
                    styleInfo.addLink(GameCanvas.encodeParams("ext:add_dl/", params), null);
                    styleInfo.addText(baseText);
                    styleInfo.closeLink();
                    linkFlag |= 8;
                }
                styleInfo.lineBreak();
            }
            // Only mode 0 adds the back link. dispatchDownload passes 0 here, so the download menu
            // always shows it.
            if (mode == 0) {
                baseText = ResourceCache.getString(108);
                styleInfo.addText("  ");
                styleInfo.addLink("ext:back", null);
                styleInfo.addText(baseText);
                styleInfo.closeLink();
            }
            this.getSettings();
            SidebarStore.drawBits(styleInfo, (short)linkFlag);
            styleInfo.complete();
            styleInfo.release();
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    public static String encodeParams(String prefix, String[] params) {
        if (params == null) {
            return null;
        }
        // The capacity is only a starting size; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(2 * params.length + 1);
        buffer.append(prefix);
        int i = 0;
        while (i < params.length) {
            // Each param is URL-encoded and joined with "||", with no separator after the last
            // one. parseAddDlParams splits on the same separator.
            buffer.append(Geometry.urlEncode(params[i])).append(i == params.length - 1 ? "" : "||");
            ++i;
        }
        return buffer.toString();
    }

    private static String[] parseAddDlParams(String encoded) {
        // This expects the string to start with the prefix and splits without decoding, so values
        // stay URL-encoded.
        String data = encoded.substring("ext:add_dl/".length());
        return Geometry.split(data, "||");
    }

    private void handleUcDw(CardList cardList, String cmd) {
        if (Geometry.isEmpty(cmd)) {
            return;
        }
        String data = null;
        // A command shorter than the prefix makes substring throw. data then stays null and the
        // method returns below.
        try {
            data = cmd.substring("ext:uc_dw:".length());
        }
        catch (Exception e) {
            // empty catch block
        }
        if (Geometry.isEmpty(data)) {
            return;
        }
        String[] params = GameCanvas.parseDwEntry(data);
        if (params == null) {
            return;
        }
        this.dispatchDownload(cardList, params, (byte)1);
    }

    private static String[] parseDwEntry(String entry) {
        String[] rawParams;
        String[] params = new String[6];
        // An entry whose first field is empty is rejected with null, and batch callers drop it.
        if (Geometry.isEmpty((rawParams = Geometry.splitKeep(entry, "|"))[0])) {
            return null;
        }
        int count = rawParams.length;
        int i = 0;
        // The loop copies at most the first four fields, i.e. i runs below min(count, 4), so slots
        // 4 and 5 of the result always stay null. For "u|n|x|y" the result after the swap below is
        // [u, y, x, n, null, null].
        while (4 >= count && i < count || 4 < count && i < 4) {
            params[i] = rawParams[i];
            ++i;
        }
        // entries list the name second; the rest of the code expects it at index 3
        String tmp = params[3];
        params[3] = params[1];
        params[1] = tmp;
        return params;
    }

    private void handleUcDwBatch(CardList cardList, String cmd) {
        String data;
        String[] entries;
        if (Geometry.isEmpty(cmd)) {
            return;
        }
        data = null;
        try {
            data = cmd.substring("ext:uc_dw_batch:".length());
        }
        catch (Exception e) {
            // empty catch block
        }
        if (Geometry.isEmpty(data)) {
            return;
        }
        // Batch entries are separated by "^"; each one is parsed like a single uc_dw entry.
        if ((entries = Geometry.splitKeep(data, "^")) == null) {
            return;
        }
        Vector<String[]> parsed = new Vector<String[]>();
        int k = 0;
        while (k < entries.length) {
            String[] params;
            if ((params = GameCanvas.parseDwEntry(entries[k])) != null) {
                parsed.addElement(params);
            }
            ++k;
        }
        String[][] finalEntries = new String[parsed.size()][];
        boolean changed = false;
        int j = 0;
        while (j < parsed.size()) {
            String converted;
            finalEntries[j] = (String[])parsed.elementAt(j);
            // After the swap in parseDwEntry, a null slot 3 means the entry had no second field.
            // Such entries are rebuilt from the URL and the one remaining field.
            if (null == finalEntries[j][2] && null == finalEntries[j][3]) {
                finalEntries[j] = Geometry.fillFields(finalEntries[j][0], finalEntries[j][1]);
            }
            // The length is rechecked because fillFields returns a new array. changed records that
            // any name was altered, and that adds the notice text to the form.
            if (finalEntries[j].length > 3 && Geometry.isNotEmpty(finalEntries[j][3]) && !(converted = GameCanvas.toSafeName(finalEntries[j][3])).equals(finalEntries[j][3])) {
                finalEntries[j][3] = converted;
                changed = true;
            }
            ++j;
        }
        this.buildDownloadForm(cardList, ResourceCache.getString(560), "ext:dwsave", changed, finalEntries);
    }

    private void buildDownloadForm(CardList cardList, String title, String baseUrl, boolean converted, Object formData) {
        try {
            ItemInfo styleInfo = ItemInfo.create();
            styleInfo.setFlags(1);
            styleInfo.hasHeader = true;
            styleInfo.setDisplayType(7);
            styleInfo.setName(title);
            styleInfo.setPath(baseUrl);
            // Only a String[][] builds form content. Any other formData opens an empty page with
            // just the title and path.
            if (formData instanceof String[][]) {
                String[][] info = (String[][])formData;
                // The entries are kept on the card list so the "ext:dwsave" submit can find them
                // later.
                cardList.tag = formData;
                styleInfo.begin();
                styleInfo.end();
                int labelW = Geometry.measure(GameCanvas.modeFlag) + 4;
                int idx = styleInfo.addBlock(Geometry.toBytes(baseUrl), 1, 0, null, null);
                styleInfo.addText(ResourceCache.getString(563));
                byte[] formPath = Geometry.toBytes("dwurl");
                String separator;
                byte[] defaultPath = Geometry.toBytes((separator = DownloadListController.pathSeparator) == "/" ? ResourceCache.getString(564) : separator);
                styleInfo.addFrame(idx, formPath, formPath, defaultPath, defaultPath, null, -1, this.canvasWidth, labelW, 2, 0);
                styleInfo.lineBreak();
                styleInfo.addText(Geometry.concat(ResourceCache.getString(41), ":"));
                styleInfo.lineBreak();
                int i = 0;
                while (i < info.length) {
                    // Field ids are "file0", "file1" and so on, matching the row index into info.
                    String lineId = Geometry.concat("file", new StringBuffer().append("").append(i).toString());
                    styleInfo.addField(idx, lineId, lineId, lineId);
                    styleInfo.addText(info[i][3]);
                    styleInfo.lineBreak();
                    ++i;
                }
                styleInfo.addSubmit(idx, "down", title, GameCanvas.modeFlag);
                Attribute redAttr = new Attribute();
                redAttr.set(4, 16711680, (byte)17);
                styleInfo.applyStyle(redAttr);
                styleInfo.lineBreak();
                styleInfo.lineBreak();
                styleInfo.lineBreak();
                styleInfo.addText(Geometry.concat("  ", ResourceCache.getString(584)));
                styleInfo.lineBreak();
                if (converted) {
                    styleInfo.applyStyle(redAttr);
                    styleInfo.addText(Geometry.concat(ResourceCache.getString(571), ResourceCache.getString(572)));
                    styleInfo.lineBreak();
                }
                styleInfo.applyStyle(redAttr);
                styleInfo.addText(ResourceCache.getString(588));
                styleInfo.lineBreak();
                styleInfo.complete();
                styleInfo.release();
            }
            this.openPage(styleInfo, null, this.backItem);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    public final void dispatchCommand(CardList cardList, String[] params, byte command) {
        switch (command) {
            case 0: {
                String prefill;
                String[] newParams;
                String[] fields = params;
                CardList cardList2 = cardList;
                try {
                    // If params is null this throws. tag then becomes null, and the default name
                    // 562 is used as the prefill.
                    if (fields[2] == null && fields[3] == null) {
                        fields = Geometry.fillFields(fields[0], fields[1]);
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
                cardList2.tag = fields;
                byte[] cmdId = Geometry.toBytes(ResourceCache.getString(560));
                boolean converted = false;
                if (cardList2.tag == null || !(cardList2.tag instanceof String[])) {
                    prefill = ResourceCache.getString(562);
                } else {
                    newParams = (String[])cardList2.tag;
                    if (newParams.length > 3 && newParams[3] != null && newParams[3].length() > 0) {
                        // converted marks that the safe-name conversion changed the name, and it
                        // is passed on to the export page.
                        prefill = GameCanvas.toSafeName(newParams[3]);
                        if (!prefill.equals(newParams[3])) {
                            converted = true;
                        }
                    } else {
                        prefill = ResourceCache.getString(562);
                    }
                }
                this.exportPageWithOptions(cmdId, Geometry.toBytes(prefill), "ext:dwsave", converted, cardList2.tag);
                return;
            }
            case 1: {
                this.openExternal(params[0]);
                return;
            }
            default: 
        }
    }

    private final void sendSaveToCommand() {
        CardList cardList = this.currentPage();
        if (cardList == null) {
            return;
        }
        ItemInfo item = cardList.getActivePage();
        if (item == null) {
            return;
        }
        int itemIndex = item.itemIndex;
        if (itemIndex == -1 || item.pageUrl == null || Geometry.isBlank(item.pageUrl)) {
            return;
        }
        byte[] flags = ItemInfo.loadEntry(item.sourceKey, itemIndex);
        // Only folder-type entries or type 14 can be saved; anything else returns without a
        // request.
        if (!ItemInfo.isFolderType(flags[0]) && flags[0] != 14) {
            return;
        }
        // The two vectors are appended in pairs, so each name keeps the index of its value.
        Vector<String> paramNames = new Vector<String>();
        Vector<String> paramValues = new Vector<String>();
        paramNames.addElement("command");
        paramValues.addElement("saveto");
        paramNames.addElement("page_url");
        paramValues.addElement(item.pageUrl);
        String url = item.getUrl();
        Vector contentList = item.getItemList(item.sourceKey, item.itemIndex);
        Object[] itemData = (Object[])contentList.elementAt(0);
        byte[] innerFlags = (byte[])itemData[0];
        if (ItemInfo.isFolderType(innerFlags[0])) {
            // For folder entries the alternate URL wins unless it is null or 4 characters or
            // fewer.
            if ((url = item.getAltUrl()) == null || url.length() <= 4) {
                url = item.getUrl();
            }
            if (url != null) {
                paramNames.addElement("img_url");
                paramValues.addElement(url);
            }
        } else if (url != null) {
            // A blank link URL cancels the whole request, not just the link_url parameter.
            if (Geometry.isBlank(url)) {
                paramNames.removeAllElements();
                paramValues.removeAllElements();
                return;
            }
            paramNames.addElement("link_url");
            paramValues.addElement(url);
        }
        if (item.isWapDirect()) {
            paramNames.addElement("wap_direct");
            paramValues.addElement("");
            CookieStore cs = CookieStore.init();
            String linkCookie = cs.cookieFor(url);
            // The cookie for url goes under img_cookie for folder entries and link_cookie
            // otherwise.
            if (ItemInfo.isFolderType(innerFlags[0])) {
                paramNames.addElement("img_cookie");
            } else {
                paramNames.addElement("link_cookie");
            }
            paramValues.addElement(linkCookie);
            cs = CookieStore.init();
            String pageCookie = cs.cookieFor(item.pageUrl);
            paramNames.addElement("page_cookie");
            paramValues.addElement(pageCookie);
        }
        String[] names = new String[paramNames.size()];
        String[] values = new String[paramValues.size()];
        paramNames.copyInto(names);
        paramValues.copyInto(values);
        Object[] params = PageNavigator.createItemFromLists(names, values);
        this.startPageRequest(params, PageNavigator.createContextAt(cardList, 0, PageNavigator.scopeFor(0)));
    }

    private final void handleNetdiskLink(String cmd, CardList cardList) {
        int idx = cmd.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length();
        String data = cmd.substring(idx);
        // The data must hold at least four "|" fields: field 0 is the link and field 3 is the page
        // URL.
        String[] parts = Geometry.split(data, "|");
        CookieStore cs = CookieStore.init();
        String linkCookie = cs.cookieFor(parts[0]);
        String[] paramNames = new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"};
        String[] paramValues = new String[]{"", "uclx", parts[0], parts[3], linkCookie};
        Object[] params = PageNavigator.createItemFromLists(paramNames, paramValues);
        this.startPageRequest(params, PageNavigator.createContextAt(cardList, 0, PageNavigator.scopeFor(0)));
    }

    private final void handleDownloadCommand() {
        CardList cardList = this.currentPage();
        if (cardList == null) {
            return;
        }
        ItemInfo item = cardList.getActivePage();
        if (item == null) {
            return;
        }
        byte[] flags = ItemInfo.loadEntry(item.sourceKey, item.itemIndex);
        if (!ItemInfo.isFolderType(flags[0]) && flags[0] != 14) {
            return;
        }
        Vector contentList = item.getItemList(item.sourceKey, item.itemIndex);
        Object[] itemData = (Object[])contentList.elementAt(0);
        byte[] innerFlags = (byte[])itemData[0];
        String url = null;
        if (!ItemInfo.isFolderType(innerFlags[0])) {
            url = item.getUrl();
        } else if ((url = item.getAltUrl()) == null || url.length() <= 4) {
            url = item.getUrl();
        }
        if (Geometry.isBlank(url)) {
            return;
        }
        // Wap-direct items download directly with mode 1, which never takes the safe-server route.
        // Other items are sent to the server as a "download" command with the page as referrer.
        if (item.isWapDirect()) {
            String[] params = new String[6];
            params[0] = url;
            params[1] = item.pageUrl;
            this.dispatchDownload(cardList, params, (byte)1);
        } else {
            String referer = item.pageUrl;
            if (url != null) {
                String[] names = new String[]{"command", "url", "ref"};
                String[] values = new String[]{"download", url, referer == null ? "" : referer};
                Object[] params = PageNavigator.createItemFromLists(names, values);
                ItemInfo scope = PageNavigator.scopeFor(0);
                this.startPageRequest(params, PageNavigator.createContextAt(this.currentPage(), 0, scope));
            }
        }
        this.notifyChange(2359418);
    }

    private final void resetState() {
        this.setManagerState(0);
    }

    private void setManagerState(int manager) {
        // State 2 only shows a message and changes nothing else.
        if (manager == 2) {
            this.showMessage(ResourceCache.getString(573), this);
            return;
        }
        // Once managerState is 0, this method no longer changes it or refreshes the list.
        if (this.managerState != 0) {
            this.managerState = (byte)manager;
            DownloadListController.currentMode = 1;
            DownloadListController.instance.refresh();
        }
        if (manager == 0) {
            this.openLocalPage("ext:lp:lp_dw_manager", 0);
        }
        this.requestRepaint(2359418);
    }

    private void openPanel(int mode, int scope) {
        ItemInfo styleInfo = ItemInfo.create();
        this.openPage(styleInfo, null, null);
        // peek needs overlayStack to be non-empty after openPage; an empty stack throws
        // EmptyStackException.
        BaseScreen overlay = new PanelScreen(this, (CardList)this.overlayStack.peek(), mode, scope);
        ((CardList)this.overlayStack.peek()).setOverlay(overlay);
        overlay.onEvent(styleInfo);
    }

    private void toggleDownloadMode() {
        // level toggles between 0 and rank.
        SettingsStore.level = (byte)(SettingsStore.level == 0 ? (int)SettingsStore.rank : 0);
        SettingsStore.resetAndSave();
        // The index into labels is rank, or 0 when level is 0, so rank must stay within 0 to 4.
        int[] labels = new int[]{149, 150, 151, 152, 153};
        byte idx = SettingsStore.level == 0 ? (byte)0 : SettingsStore.rank;
        this.showMessage(ResourceCache.getString(labels[idx]), null);
    }

    private void shutdownPage() {
        Geometry.clearAll();
        this.refreshLayout();
        this.layoutScreen(true);
        this.dirty = true;
    }

    private void exitApp() {
        // destroyed is set first so cleanup() will not run a second shutdown.
        this.destroyed = true;
        try {
            GameCanvas.shutdown(true);
        }
        catch (Exception exception) {
            // empty catch block
        }
        finally {
            // notifyDestroyed runs in finally, so the application exits even if saving fails.
            this.webClient.notifyDestroyed();
        }
    }

    public final void cleanup() {
        if (!this.destroyed) {
            GameCanvas.shutdown(false);
        }
    }

    private static void shutdown(boolean isExit) {
        // Pending download tasks are written only when the download list controller exists.
        GameCanvas.saveCaches(isExit);
        SettingsStore.savePrefs();
        SettingsStore.saveLists();
        NavShortcutStore.getInstance().save();
        CookieStore.init().save();
        // Record tables are closed last, after every store above has been saved.
        RecordTable.closeAll();
    }

    public static void saveCaches(boolean isExit) {
        if (DownloadListController.instance != null) {
            DownloadListController.applyTasks(DownloadListController.tasks, isExit);
        }
    }

    public static void buildNaviMenu(ItemInfo out) {
        try {
            out.setPath("ext:lp:lp_navi");
            out.setKind(14);
            out.style = 2;
            out.begin();
            out.addLink("ext:lp:lp_history", null);
            out.addText(ResourceCache.getString(308));
            out.closeLink();
            out.lineBreak();
            out.addLink("ext:lp:lp_help", null);
            out.addText(ResourceCache.getString(2));
            out.closeLink();
            out.release();
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    public static ItemInfo buildMessageScreen() {
        ItemInfo topLabel = ItemInfo.create();
        topLabel.setFlags(1);
        // topLabel and container are the same object, so all three style bits land on one item.
        ItemInfo container = topLabel;
        topLabel.styleFlags |= 1;
        container.styleFlags |= 2;
        container.styleFlags |= 4;
        container.setKind(7);
        container.setWidth(WebClient.controller.getWidth());
        topLabel.setPath("ext:msg");
        topLabel.textColor = SettingsStore.counters[149];
        // The table started here is left open; drawTimeBar closes it and releases the item.
        topLabel.begin();
        topLabel.startTable();
        topLabel.startRow();
        Attribute attr = new Attribute();
        attr.set(42, 100000, (byte)1);
        attr.set(38, 5000, (byte)9);
        attr.set(40, 5000, (byte)9);
        attr.set(41, 8000, (byte)9);
        attr.set(39, 8000, (byte)9);
        topLabel.applyStyle(attr);
        topLabel.endTable();
        return topLabel;
    }

    public static void drawTimeBar(ItemInfo out) {
        out.addSpacer();
        int loadTime = startTime - baseTime;
        // Wide screens scale the time by 256/width before subtracting 5. For example, loadTime 600
        // at width 320 gives (600 << 8) / 320 - 5 = 475. At width 256 or less it is just loadTime
        // - 5.
        int totalTime = out.width > 256 ? (loadTime << 8) / out.width - 5 : loadTime - 5;
        Attribute attr = new Attribute();
        // The style value is the bar time multiplied by 1000, so 475 becomes 475000.
        attr.set(43, totalTime * 1000, (byte)9);
        out.applyStyle(attr);
        out.endTable();
        out.addSpacer();
        out.addSpacer();
        out.addSpacer();
        // release() finishes the item, and endTable() above closes the table opened in
        // buildMessageScreen. Nothing may be added to out after this call.
        out.release();
    }

    public final ItemInfo buildListScreen(String[] lines, String id) {
        ItemInfo out = GameCanvas.buildMessageScreen();
        out.setName(id == null ? ResourceCache.getString(65) : id);
        Attribute attr = new Attribute();
        attr.set(4, SettingsStore.counters[150], (byte)17);
        if (lines != null) {
            int i = 0;
            while (i < lines.length) {
                out.applyStyle(attr);
                out.addText(lines[i]);
                out.lineBreak();
                ++i;
            }
        }
        // The clear-browsed toggle appears only when the last action was -127.
        if (this.lastAction == -127) {
            try {
                // getBytes can throw for an unknown encoding; the catch then skips the toggle and
                // its label.
                byte[] moreCode = "ext:sbh_clear_browsed".getBytes("UTF-8");
                out.addToggle(0, moreCode, moreCode, moreCode, 18, 18, SettingsStore.locked, false, false, false);
                attr = new Attribute();
                attr.set(4, SettingsStore.counters[150], (byte)17);
                out.applyStyle(attr);
                out.addText(ResourceCache.getString(382));
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        GameCanvas.drawTimeBar(out);
        return out;
    }

    private static void appendCpLink(ItemInfo out, String label, String checkCode, int color) {
        Attribute attr = new Attribute();
        // The same colour style is reapplied before each text run, because every addText here is
        // preceded by applyStyle.
        attr.set(4, color, (byte)17);
        out.applyStyle(attr);
        // A null label is shown as a single space so the row keeps its layout.
        out.addText(label == null ? " " : label);
        out.applyStyle(attr);
        out.addText(checkCode);
        // The check code appears once as plain text, then inside a link to "ext:cp:" plus the
        // code, labelled with text 294.
        out.addLink(new StringBuffer().append("ext:cp:").append(checkCode).toString(), null);
        out.applyStyle(attr);
        out.addText(ResourceCache.getString(294));
        out.closeLink();
        out.lineBreak();
    }

    private static void appendLabelRow(ItemInfo out, String label, String value, int color) {
        Attribute attr = new Attribute();
        attr.set(4, color, (byte)17);
        out.applyStyle(attr);
        out.addText(label == null ? " " : label);
        out.applyStyle(attr);
        out.addText(value == null ? " " : value);
        out.lineBreak();
    }
}
