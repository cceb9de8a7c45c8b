package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements CommandListener, Callback {
    public int focusIndex = -1;
    public Vector popups = new Vector(3);
    public byte screenState = 0;
    private int tick = 0;
    public WebClient webClient = null;
    public Display display = null;
    private byte managerState = -1;
    public byte activeIndex = -1;
    public Vector items = new Vector(4);
    public static byte modeFlag = -1;
    private int counter = 0;
    public byte viewMode;
    public static byte displayKind = 0;
    public static int[] keyCodes = null;
    public static int[] keyActions = null;
    public static byte orientation = 0;
    public static byte suspendFlags = 0;
    public static byte zoomLevel = 0;
    /**
     * White (0xFFFFFF) by default.
     */
    public static int backgroundColor = 16777215;
    private String titleText;
    public MenuList mainMenu = null;
    public MenuList startMenu = null;
    private MenuList contextMenu = null;
    private MenuList tabMenu = null;
    public Vector entryList = null;
    public byte[] menuOrder = null;
    private static boolean initialized = false;
    public static ItemInfo waitingCard = null;
    public static String statusText = "";
    public Stack history = new Stack();
    private static long lastTime = 0L;
    private static boolean busy = false;
    public Hashtable cache = null;
    public Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] touchPoint = new int[2];
    public short keyState = 0;
    public static long startTime = 0L;
    private boolean paused = false;
    public static boolean showImages = true;
    public static boolean showStatusBar = true;
    public static boolean nightMode = false;
    public static long bytesReceived;
    private static long bytesSent;
    public SoftCommand backCommand = new SoftCommand(AppResources.getString(321), (short) -89);
    public SoftCommand returnCommand = new SoftCommand(AppResources.getString(321), (short) -89);
    public SoftCommand cmdHome = new SoftCommand(AppResources.getString(328), (short) -1);
    public SoftCommand cmdBack = new SoftCommand(AppResources.getString(45), (short) -1);
    public SoftCommand historyItem;
    public SoftCommand backLink = new SoftCommand(AppResources.getString(322), (short) -88);
    public SoftCommand cmdDefault;
    public SoftCommand bookmarkItem;
    public SoftCommand cancelCommand;
    public SoftCommand backButton;
    public SoftCommand deleteItem;
    public SoftCommand fallbackSlot;
    private SoftCommand leftSoftKey;
    private SoftCommand rightSoftKey;
    public SoftCommand cmdStop;
    private Command cancelCommand2;
    public SoftCommand backItem;
    public SoftCommand cmdSave;
    public SoftCommand clearCommand;
    public SoftCommand bookmarkButton;
    public SoftCommand bookmarkCommand;
    public SoftCommand backKey;
    public SoftCommand cmdMenu;
    public SoftCommand cmdExit;
    public SoftCommand addCommand;
    private Command flagsCommandPending;
    public Command okCommand;
    private Command applyCommand;
    private Command cancelCommand3;
    private Command cancelCommand4;
    private Command infoCommand;
    private Command flagsCommand;
    public Command backCommand2;
    public Command searchCommand;
    public Command backCommand3;
    public Command detailCommand;
    private Command moreCommand;
    public Command backCommand4;
    private Command closeCommand;
    private Command dismissCommand;
    private Command clearAllCommand;
    public Command doneCommand;
    public Command backCommand5 = new Command(AppResources.getString(326), 4, 2);
    /**
     * Five evenly spaced levels, 51 apart, from 0 to 204.
     */
    private static int[] colorSteps = {0, 51, 102, 153, 204};
    public Widget overlay;
    private boolean dirty;
    private int pressedKey = 0;
    public byte notifyState = 0;
    public int lastKey = 0;
    public boolean dragging = false;
    public boolean pressed = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private boolean firstPaint = true;
    private static byte flagPaint = 2;
    private static byte flagLayout = 4;
    private static byte flagScroll = 8;
    private static byte flagNone = 0;
    private static Timer timer = null;
    private static int[] clipRect = new int[4];
    private static char[][] charTable = null;
    private int frameCount = 0;
    public SidebarStore pageLoader = null;
    public static byte inputType = 0;
    public static short pendingKey = -1;
    public static short pendingAction = -1;
    public static int[] lastPointer = {0, 0};
    public Stack menuStack = new Stack();
    public CardList previousPage;
    private byte pendingType = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    private byte deferredType = -1;
    private byte deferredArg = -1;
    private Object deferredData = null;
    private static int halfHeight;
    private static int pageBottom;
    public static int headerHeight;
    public static String userId = "";
    public static String serverAddress = "";
    public static String sessionId = "";
    public static String deviceModel = "";
    public static String smsCenter = "";
    public static String platform = "java";
    public static String profile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String userAgent = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static String downloadPath = "";
    public static String imsi = "";
    public static String imei = "";
    public static boolean firstRun = false;
    public static byte networkType = 0;
    /**
     * This default is overwritten by the "bid" property when /data provides one.
     */
    public static String screenWidthStr = "352";
    public static String partnerId = "70";
    public static String productName = "SampleBrowser";
    public static String protocolVersion = "3.1";
    public static String locale = "en-us";
    public static String buildType = "release";
    public static String mChValue = null;
    /**
     * Used when /data provides no btype.
     */
    private static String defaultBType = "GJ";
    public static String btype = "GJ";
    public static String bmode = "WWW";
    public static String appVersion = "8.6.0.199";
    public static short languageCode = 1033;
    private static byte defaultCount = 20;
    public static boolean showHints = true;
    private static String startPageCommand;
    private static String searchPageCommand;
    private static String nullCommand;
    public TextInput textInput;
    public Menu navMenu;
    public ProgressBar progressBar;
    private TouchButton leftTouchArea;
    private TouchButton rightTouchArea;
    private TouchButton nextTouchArea;
    private TouchButton prevTouchArea;
    public Widget rootWidget;
    public byte listStyle = 2;
    private byte gridStyle = 2;
    private boolean panelOpen = false;
    private static short showMenuIndex;
    private short canvasWidth;
    public short headerWidth;
    public Menu screenMenu;
    public static boolean pendingExit;
    private byte sizeMode = 2;
    public short pageHeight;
    public short contentHeight;
    public Menu bottomBar;
    private short slotWidth;

    static {
        startPageCommand = "startpage";
        searchPageCommand = "startpage_search";
        nullCommand = "null";
        // Each command name gets the shared command-URL prefix, so the fields hold full command
        // URLs from class load on.
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        searchPageCommand = new StringBuffer().append("http://command/command=").append(searchPageCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
        pendingExit = false;
    }

    /**
     * Tests flag 2 of the static suspend flags.
     */
    public static boolean isFlagSet() {
        return ByteUtil.testFlag(suspendFlags, 2);
    }

    /**
     * The client must not be null, since its display is read straight away.
     */
    public GameCanvas(WebClient webClient) {
        this.webClient = webClient;
        display = webClient.display;
        pageLoader = new SidebarStore(this);
    }

    public final void initCommands() {
        titleText = AppResources.getString(159);
        // These replace the field initialisers, so backCommand's code changes from -89 to -1 once
        // this runs.
        backCommand = new SoftCommand(AppResources.getString(321), (short) -1);
        new SoftCommand(AppResources.getString(322), (short) -1);
        this.backLink = new SoftCommand(AppResources.getString(322), (short) -88);
        this.cmdHome = new SoftCommand(AppResources.getString(328), (short) -1);
        this.cmdBack = new SoftCommand(AppResources.getString(45), (short) -1);
        this.historyItem = new SoftCommand(AppResources.getString(329), (short) -1);
        cmdDefault = new SoftCommand(AppResources.getString(322), (short) -1);
        this.bookmarkItem = new SoftCommand(AppResources.getString(323), (short) -1);
        this.cancelCommand = new SoftCommand(AppResources.getString(325), (short) -1);
        backButton = new SoftCommand(AppResources.getString(322), (short) -1);
        deleteItem = new SoftCommand(AppResources.getString(325), (short) 12);
        fallbackSlot = new SoftCommand(AppResources.getString(336), (short) -1);
        this.leftSoftKey = new SoftCommand(AppResources.getString(326), (short) -1);
        this.rightSoftKey = new SoftCommand(AppResources.getString(322), (short) -1);
        this.cmdStop = new SoftCommand(AppResources.getString(331), (short) -84);
        this.cancelCommand2 = new Command(AppResources.getString(326), 4, 1);
        backItem = new SoftCommand(AppResources.getString(322), (short) -1);
        cmdSave = new SoftCommand(AppResources.getString(326), (short) -1);
        clearCommand = new SoftCommand(AppResources.getString(326), (short) -1);
        bookmarkButton = new SoftCommand(AppResources.getString(326), (short) -1);
        new SoftCommand(AppResources.getString(326), (short) -1);
        cmdMenu = new SoftCommand(AppResources.getString(326), (short) -1);
        cmdExit = new SoftCommand(AppResources.getString(322), (short) -1);
        addCommand = new SoftCommand(AppResources.getString(430), (short) -1);
        bookmarkCommand = new SoftCommand(AppResources.getString(288), (short) -1);
        backKey = new SoftCommand(AppResources.getString(327), (short) -1);
        flagsCommandPending = new Command(AppResources.getString(326), 4, 1);
        okCommand = new Command(AppResources.getString(326), 4, 1);
        applyCommand = new Command(AppResources.getString(330), 4, 1);
        cancelCommand3 = new Command(AppResources.getString(326), 4, 1);
        cancelCommand4 = new Command(AppResources.getString(326), 4, 1);
        infoCommand = new Command(AppResources.getString(326), 4, 1);
        flagsCommand = new Command(AppResources.getString(326), 4, 1);
        backCommand2 = new Command(AppResources.getString(339), 4, 3);
        searchCommand = new Command(AppResources.getString(294), 4, 3);
        backCommand3 = new Command(AppResources.getString(337), 4, 3);
        detailCommand = new Command(AppResources.getString(338), 4, 3);
        moreCommand = new Command(AppResources.getString(338), 3, 1);
        backCommand4 = new Command(AppResources.getString(322), 3, 99);
        closeCommand = new Command(AppResources.getString(322), 4, 99);
        dismissCommand = new Command(AppResources.getString(325), 2, 1);
        clearAllCommand = new Command(AppResources.getString(326), 4, 1);
        doneCommand = new Command(AppResources.getString(322), 3, 2);
        backCommand5 = new Command(AppResources.getString(326), 4, 2);
        // Keypad labels are changed only on touch devices.
        if (Platform.isTouchUi()) {
            KeypadPanel.getInstance().setKeyLabel(42, AppResources.getString(9));
            KeypadPanel.getInstance().setKeyLabel(-9, AppResources.getString(108));
        }
    }

    public final void setupScreen() {
        if (Platform.useFullScreen()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        setRepaintFlags(2359418);
        Platform platform = Platform.getInstance();
        int capability = 3;
        if (hasPointerEvents()) {
            platform.setCapability(1);
        }
        // A display with at most two alpha levels cannot blend, so it gets capability 3. Limited
        // devices that are not high-end get 15 instead.
        if (this.display.numAlphaLevels() <= 2) {
            platform.setCapability(capability);
        } else if (Platform.isLimitedDevice() && !Platform.isHighEnd()) {
            capability = 15;
            platform.setCapability(capability);
        }
        // A device that is not advanced gets capability 15 whatever the earlier checks chose.
        if (!Platform.isAdvanced()) {
            platform.setCapability(15);
        }
        if (this.webClient.offlineMode && Platform.isTouchUi()) {
            Assets.keyMode = 1;
        }
        // The main menu is built before the first layout pass runs.
        initMainMenu();
        layoutScreen(true);
    }

    private void layoutScreen(boolean firstLayout) {
        canvasWidth = (short) WebClient.controller.getWidth();
        setViewState(GameCanvas.displayKind == 0 ? 0 : 2);
        if (this.screenMenu == null) {
            this.screenMenu = new Menu(this, 1, 2);
        }
        else {
            this.screenMenu.clearItems();
        }
        this.screenMenu.addItem(4, AppResources.getString(36), 2);
        this.screenMenu.addItem(3, AppResources.getString(39), 5);
        if (Platform.isTouchUi()) {
            this.screenMenu.addItem(2, new Integer(86), -85);
        }
        this.screenMenu.setWidth(WebClient.controller.getWidth());
        // The bar height is the font height plus 10 px of padding, and 2 px more on touch screens.
        int u = 10 + ByteUtil.fontHeight(GameCanvas.modeFlag);
        if (Platform.isTouchUi()) {
            u += 2;
        }
        this.screenMenu.setHeight(u);
        this.setListMode((GameCanvas.displayKind == 4 || GameCanvas.displayKind == 0) ? 0 : 2);
        this.layoutFrame(firstLayout, (Platform.isTouchUi() ? 3 : 0));
        this.pageHeight = (short) WebClient.controller.getWidth();
        int h = WebClient.controller.getHeight();
        // The bottom bar takes space from the content area only in mode 0.
        if (this.bottomBar.mode == 0) {
            h -= this.bottomBar.getHeight();
        }
        this.contentHeight = (short) h;
        CardList al = this.currentPage();
        // With several screens the page at activeIndex is resized rather than the current page.
        if (hasScreens()) {
            al = this.pageAt((int) this.activeIndex);
        }
        if (al != null) {
            // The page starts below the total header offset, and its height is what remains of the
            // content height.
            al.setTop(this.getTotalOffset());
            al.setHeight(this.contentHeight - this.getTotalOffset());
        }
        int baseHeight;
        if (Platform.isTouchUi()) {
            this.navMenu = new Menu(this, 4, 5);
            this.navMenu.addItem(80, null, 102);
            this.navMenu.addItem(90, null, -104);
            this.navMenu.addItem(84, null, 14);
            this.navMenu.addItem(83, null, -100);
            this.navMenu.addItem(85, null, -127);
            this.navMenu.setWidth(WebClient.controller.getWidth());
            // Touch rows get 17 px on top of the font height. The key-driven menu uses a fixed 120
            // px.
            baseHeight = 2 + ByteUtil.fontHeight(GameCanvas.modeFlag) + 15;
            this.navMenu.setHeight(baseHeight);
        }
        else {
            this.navMenu = new Menu(this, 2, 9);
            this.navMenu.addItem(80, AppResources.getString(428), 102);
            this.navMenu.addItem(81, AppResources.getString(432), 88);
            this.navMenu.addItem(90, AppResources.getString(273), -104);
            this.navMenu.addItem(78, AppResources.getString(280), 12);
            this.navMenu.addItem(88, AppResources.getString(340), 1);
            this.navMenu.addItem(79, AppResources.getString(349), 11);
            this.navMenu.addItem(83, AppResources.getString(465), -100);
            this.navMenu.addItem(84, AppResources.getString(466), 14);
            this.navMenu.addItem(85, AppResources.getString(274), -127);
            this.navMenu.setWidth(WebClient.controller.getWidth() - 12);
            baseHeight = 120;
            this.navMenu.setHeight(baseHeight);
        }
        // Screens taller than 220 px use two fifths of the height, smaller ones use half: 320
        // gives 128, 208 gives 104.
        GameCanvas.halfHeight = ((WebClient.controller.getHeight() > 220) ? ((WebClient.controller.getHeight() << 1) / 5) : (WebClient.controller.getHeight() >> 1));
        GameCanvas.pageBottom = this.contentHeight;
        // The header is the font height plus 6 px, and touch screens add 11 px more.
        GameCanvas.headerHeight = 6 + ByteUtil.fontHeight(GameCanvas.modeFlag);
        if (Platform.isTouchUi()) {
            GameCanvas.headerHeight = 11 + GameCanvas.headerHeight;
        }
        this.progressBar = new ProgressBar();
        this.progressBar.setBounds(0, 0, WebClient.controller.getWidth(), 3);
        this.progressBar.color = Assets.colors[18];
        if (this.pageLoader.needsWidgets() || GameCanvas.displayKind == 1) {
            // When displayKind is 1 the root widget is always created here, so the button branch
            // below can add to it.
            this.rootWidget = new Widget();
            this.rootWidget.setBounds(0, 0, WebClient.controller.getWidth(), WebClient.controller.getHeight());
            this.rootWidget.initialize();
        }
        // Cached page data is dropped after the sizes change so nothing is reused at the old size.
        this.clearPageCache();
        if (GameCanvas.displayKind != 1) {
            if (this.rootWidget != null) {
                // The old buttons are taken out of the widget tree before their fields are
                // cleared, so no stale button keeps receiving touches.
                this.rootWidget.remove(this.leftTouchArea);
                this.rootWidget.remove(this.nextTouchArea);
                this.rootWidget.remove(this.rightTouchArea);
            }
            this.leftTouchArea = null;
            this.nextTouchArea = null;
            this.rightTouchArea = null;
        }
        else {
            // normal and pressed colours of the on-screen buttons
            int x = 0x28000000;
            int y = 0x14000000;
            x = ByteUtil.blendColor(Assets.colors[422], x);
            // The pressed colour is derived from the blended normal colour, so it depends on the
            // colour table entry.
            y = ByteUtil.blendColor(x, y);
            // The buttons are square with a side of one seventh of the width, for example 34 px on
            // a 240 px screen. They sit 20 px above the bottom edge and 10 px in from the sides.
            int nHeight = WebClient.controller.getWidth() / 7;
            int nWidth = WebClient.controller.getWidth() / 7;
            this.leftTouchArea = new TouchButton();
            Image image = AppResources.getImage(78);
            this.leftTouchArea.setBounds(10, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            this.leftTouchArea.setInsets(0, 0, 0, 0);
            this.leftTouchArea.color = x;
            this.leftTouchArea.pressedColor = y;
            this.leftTouchArea.icon = image;
            this.leftTouchArea.listener = this;
            this.nextTouchArea = new TouchButton();
            Image image2 = AppResources.getImage(82);
            this.nextTouchArea.setBounds(10, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            this.nextTouchArea.setInsets(0, 0, 0, 0);
            this.nextTouchArea.color = x;
            this.nextTouchArea.pressedColor = y;
            this.nextTouchArea.icon = image2;
            this.nextTouchArea.listener = this;
            this.rightTouchArea = new TouchButton();
            Image image3 = AppResources.getImage(87);
            this.rightTouchArea.color = x;
            this.rightTouchArea.pressedColor = y;
            this.rightTouchArea.setInsets(0, 0, 0, 0);
            this.rightTouchArea.icon = image3;
            this.rightTouchArea.listener = this;
            this.rightTouchArea.setBounds(WebClient.controller.getWidth() - 10 - nHeight, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            // Only the left and right buttons join the widget tree. The next button keeps its
            // bounds but is not added.
            this.rootWidget.add(this.leftTouchArea);
            this.rootWidget.add(this.rightTouchArea);
        }
        this.dirty = true;
        if (Platform.isTouchUi()) {
            KeypadPanel.getInstance().updateLayout();
        }
    }

    public final void loadStartPage(boolean forceLoad, boolean restore) {
        try {
            NavShortcutStore.getInstance().load();
            // The bundled /data properties are read only once. Later calls keep the values already
            // set.
            if (!SidebarStore.isInitialized()) {
                byte[] buf = ByteUtil.readResource("/data", WebClient.instance);
                mChValue = Platform.getInstance().readProperty("m_ch", buf);
                btype = Platform.getInstance().readProperty("btype", buf);
                bmode = Platform.getInstance().readProperty("bmode", buf);
                String s = Platform.getInstance().readProperty("bid", buf);
                // The "bid" property replaces the default only when present. Missing btype or
                // bmode fall back to fixed defaults instead.
                if (s != null) {
                    screenWidthStr = s;
                }
                if (btype == null) {
                    btype = GameCanvas.defaultBType;
                }
                if (bmode == null) {
                    bmode = "WWW";
                }
                SidebarStore.markInitialized();
            }
            this.entryList = new Vector();
            setPageState(3);
            // The waiting card is static and built once, then shared by every later call.
            if (waitingCard == null) {
                GameCanvas.waitingCard = ItemInfo.create();
                GameCanvas.waitingCard.setSlot(1);
                GameCanvas.waitingCard.setType(9);
                GameCanvas.waitingCard.setMode(1);
                GameCanvas.waitingCard.setUrl("ext:waiting");
                GameCanvas.waitingCard.initPanel();
                GameCanvas.waitingCard.layout();
                GameCanvas.waitingCard.show();
                GameCanvas.waitingCard.commit();
            }
            setRepaintFlags(2359418);
            ByteUtil.bindCanvas(this, restore);
            Startup.run();
            // set when the language or the version changed, so cached resources are dropped
            boolean reload = false;
            if (ByteUtil.hasText(Assets.forcedLocale)) {
                Assets.locale = Assets.forcedLocale;
                reload = true;
            } else if (ByteUtil.isEmpty(Assets.locale)) {
                Assets.locale = ByteUtil.getSystemProperty("microedition.locale");
                reload = true;
            } else if (!SidebarStore.savedVersion.equals(appVersion)) {
                reload = true;
            }
            Resource resource;
            // Dropping the cached resource data makes it load again for the new locale or version.
            if (reload && (resource = (Resource) getSettings().entries.get("uc_resource")) != null) {
                resource.data = null;
            }
            // The system locale property may also be empty, so this final fallback guarantees a
            // locale.
            if (ByteUtil.isEmpty(Assets.locale)) {
                Assets.locale = "en-us";
            }
            GameCanvas.locale = Assets.locale;
            // A full reload runs when it is forced, when the locale or version changed, when a
            // reload flag is set or when fewer than two settings entries exist. It needs a client
            // whose main screen load state is not -1. It returns early, so prefetch, open and page
            // state 99 are skipped.
            if ((forceLoad || reload || Assets.forceReload || getSettings().entries.size() < 2)
                    && this.webClient != null && this.webClient.mainScreen.loadState != -1) {
                this.pageLoader.reset();
                this.pageLoader.load(true, true);
                return;
            }
            if (Platform.shouldPrefetch()) {
                CancelToken token = new CancelToken(null);
                token.task = 7;
                token.start();
            }
            this.pageLoader.open(false);
            setPageState(99);
        }
        catch (Throwable t) {
        }
    }

    public final void showNotify() {
        try {
            notifyState = 0;
            // The notify state is cleared before refreshing, and errors here are ignored so
            // showing the canvas never fails.
            refreshOnShow();
            setRepaintFlags(2359418);
        }
        catch (Throwable t) {
        }
    }

    public final void sizeChanged(int width, int height) {
        // The offset is reset before the relayout. The layout is then refreshed and the screen
        // repainted, in that order.
        CancelToken.offset = 0;
        layoutScreen(false);
        refreshLayout();
        applyRepaint(2359418);
    }

    /**
     * This does nothing while the client or its main screen is missing. The same holds for the two
     * setters below.
     */
    public final void setPageState(int state) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.setPageState(state);
        }
    }

    public final void setBrowserInfo(CancelToken histories) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.historyStack = histories;
        }
    }

    public final void setMode(byte mode) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.colorTable = mode;
        }
    }

    public final CardList addEntry(ItemInfo info, byte newSlot) {
        return this.createPage((byte) 2, info, newSlot);
    }

    public final void loadLaunchPanel() {
        try {
            if (this.entryList == null) {
                this.entryList = new Vector();
            }
            else {
                // With three or more entries the panel counts as built and is left unchanged. A
                // shorter list is cleared and rebuilt from scratch.
                if (this.entryList.size() >= 3) {
                    return;
                }
                this.entryList.removeAllElements();
            }
            this.startMenu = null;
            this.startMenu = new MenuList(-124);

            final Image image = AppResources.getImage(9);
            final String s = "ext:lp:lp_navi";
            final ItemInfo c = ItemInfo.create();
            c.flags |= 0x4;
            prepareNavigator(c);
            // Each entry is an array of {key string, icon, ItemInfo}. Lookups by key rely on
            // element 0 being a String.
            final Object[] array = {s, image, c};
            this.entryList.addElement(array);
            // The menu item id is the entry's position in entryList, so both must be appended
            // together and in the same order.
            this.startMenu.addItem(AppResources.getString(272), (byte) (this.entryList.size() - 1));

            final Image image2 = AppResources.getImage(77);
            final ItemInfo c2;
            (c2 = ItemInfo.create()).setUrl("ext:lp:lp_dw_manager");
            c2.flags |= 0x4;
            c2.setType(9);
            c2.setSlot(1);
            this.currentPage();
            PageController controller = new DownloadListController(this, (byte) 0);
            this.managerState = 0;
            controller.attach(c2);
            c2.setController(controller);
            final Object[] array2 = {"ext:lp:lp_dw_manager", image2, c2};
            this.entryList.addElement(array2);
            this.startMenu.addItem(AppResources.getString(296), (byte) (this.entryList.size() - 1));

            final Image image3 = AppResources.getImage(10);
            final String s2 = "ext:lp:lp_favor";
            ItemInfo c3 = ItemInfo.create();
            c3.flags |= 0x4;
            BookmarkScreen state = new BookmarkScreen(this, null, 4);
            state.attach(c3);
            c3.setController(state);
            final Object[] array3 = {s2, image3, c3};
            this.entryList.addElement(array3);
            this.startMenu.addItem(AppResources.getString(1), (byte) (this.entryList.size() - 1));

            this.updateIndexMap();
        }
        catch (Exception ex) {
        }
    }

    public final void updateIndexMap() {
        // The table is never shorter than five slots, so with fewer than five entries its length
        // never matches the entry count and it is rebuilt on every call.
        if (this.menuOrder == null || this.menuOrder.length != this.entryList.size()) {
            final int max = Math.max(this.entryList.size(), 5);
            this.menuOrder = new byte[max];
            // entries are placed alternately right and left of the middle slot
            for (int half = max >> 1, i = 0; i < this.menuOrder.length; ++i) {
                // With max = 5 the middle slot is 2 and the loop fills slots 2, 1, 3, 0, 4, so
                // menuOrder becomes {3, 1, 0, 2, 4}. Every slot is written exactly once for any
                // max of 5 or more.
                this.menuOrder[half + (i + 1 >> 1) * ((i & 0x1) == 0x1 ? -1 : 1)] = (byte) i;
            }
        }
    }

    public final ItemInfo createStartPageItem() {
        ItemInfo ican;
        (ican = ItemInfo.create(2, 4)).setSlot(1);
        ican.setType(9);
        ican.setUrl("ext:startpage");
        // The start page shares entryList itself, so later edits to the list show up in this
        // item's children.
        ican.children = this.entryList;
        // This overwrites any flags set by create.
        ican.flags = 1;
        return ican;
    }

    public final void refreshFavorite(boolean updateBmkImage) {
        for (int size = this.entryList.size(), i = 0; i < size; ++i) {
            final Object[] array = (Object[]) this.entryList.elementAt(i);
            // Only the first favourites entry is handled. The loop stops there even when no screen
            // is attached yet.
            if ("ext:lp:lp_favor".equals((String) array[0]) && array[2] != null) {
                final ItemInfo c;
                if ((c = (ItemInfo) array[2]).screen != null) {
                    final BookmarkScreen bookmarkScreen = (BookmarkScreen) c.screen;
                    if (updateBmkImage) {
                        BookmarkScreen.refreshImages();
                    }
                    bookmarkScreen.refresh();
                }
                break;
            }
        }
    }

    /**
     * Returns the index of the entry keyed by s, or -1 when c is null or no key matches. s must
     * not be null because equals is called on it.
     */
    public final int setEntryItem(final String s, final ItemInfo c) {
        if (c == null) {
            return -1;
        }
        int n = -1, size = this.entryList.size();
        Object[] o = null;

        for (int i = 0; i < size; ++i) {
            Object[] entry;
            if (s.equals((String) (entry = (Object[]) this.entryList.elementAt(i))[0])) {
                o = entry;
                n = i;
                break;
            }
        }
        if (o != null) {
            // The item is replaced only when the slot already holds a different item. That old
            // item is released first. An empty slot is left empty, but its index is still
            // returned.
            if (o[2] != null && c != o[2]) {
                ((ItemInfo) o[2]).release();
                o[2] = null;
                o[2] = c;
                c.setType(9);
            }
        }
        return n;
    }

    private void showOptionsMenu() {
        MenuList menu;
        addMenuCommands(menu = new MenuList(1), new int[]{35, 64, 38, 99, 54, 40, 101});
        currentPage().showMenu(menu, null, -1);
        this.applyRepaint(2359418);
    }

    private void initBookmarkMenu() {
        MenuList menu = new MenuList(4);
        int tabCount;
        // Tab titles are listed only with more than one tab. An empty title falls back to a
        // default string.
        if ((tabCount = items.size()) > 1) {
            for (int i = 0; i < tabCount; ++i) {
                String title;
                if (ByteUtil.isEmpty(title = ((CardList) items.elementAt(i)).getInfo().getTitle())) {
                    title = AppResources.getString(154);
                }
                menu.addItem(title, 98);
            }
            menu.pack();
        }
        addMenuCommands(menu, new int[]{23, 24, 25});
        CardList al = this.currentPage();
        WebClient.controller.getWidth();
        al.showMenu(menu, null, 0);
        this.applyRepaint(2359418);
    }
}
