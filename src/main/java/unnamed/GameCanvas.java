package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener {
    /**
     * The phase SettingsStore held before the last switchLevel call that changed it with flag 1;
     * it stays -1 until such a switch happens.
     */
    public int pageIndex = -1;
    /**
     * Rectangles {x, y, w, h} recorded through addHitRegion while a frame is drawn; renderScreen
     * repaints the on-screen buttons only where they overlap these, then empties the vector at the
     * end of each frame.
     */
    public Vector clickRegions = new Vector(3);
    /**
     * Scroll animation state read by getScrollPosition and updateScroll: 0 idle, 1 moving, 2
     * finished. onKeyPressed puts it back to 0.
     */
    public byte state = 0;
    /**
     * Offset reached by the scroll animation; while state is 0 getScrollPosition resets it to
     * pageHeight / 16, and updateScroll adds 20 per call up to pageHeight / 4.
     */
    private int scrollOffset = 0;
    public WebClient webClient = null;
    public Display display = null;
    /**
     * Download manager state. It is -1 until loadLaunchPanel builds the manager and sets 0;
     * setManagerState stores a new value and refreshes the download list only while this is
     * non-zero.
     */
    private byte managerState = -1;
    /**
     * Index in items of the window shown when no overlay is stacked; -1 before the first
     * selectPage, and kept within range by removePage after a window closes.
     */
    public byte activeIndex = -1;
    /**
     * The open windows (CardList) in tab order; createPage keeps at most 14 of them.
     */
    public Vector items = new Vector(4);
    /**
     * Screen kind copied from Geometry.screenKind by refreshLayout, -1 before its first call; it
     * is the font key passed to Geometry.fontHeight, charWidth and stringWidth throughout the
     * layout and paint code.
     */
    public static byte modeFlag = -1;
    /**
     * Font key the notice popup measures and draws with; refreshLayout copies it from
     * Geometry.tickCount.
     */
    private int counter = 0;
    /**
     * Set to 1 by refreshLayout when the screen kind changes after it was first known; onResume
     * then rebuilds the navigator entry once and clears it again.
     */
    public byte idx;
    /**
     * Layout kind chosen by refreshLayout from capability 18 and SettingsStore.vibrate: 0, 1, 2 or
     * 4. Kind 1 adds the on-screen touch buttons; kinds 0 and 4 put the soft-key bar and the
     * address bar in state 0, the state layoutComponents positions, while kinds 1 and 2 put them
     * in state 2.
     */
    public static byte displayKind = 0;
    /** Keys '0'-'3', '7'-'9' and '*' and the hot-keys they run (help page: home, reload, top, page info, view, bookmarks, forward, address). */
    public static int[] keyCodes = { 48, 49, 50, 51, 55, 56, 57, 42 };
    /**
     * Parallel to keyCodes: entry i is the action run for key keyCodes[i], so both arrays must
     * keep the same length and order.
     */
    public static int[] keyActions = { -2001, -2002, -2003, -2021, -2007, -2008, -2004, -2006 };
    /**
     * Input phase that decides where routeKey sends keys: 0 normal, 1 navigation bar open
     * (isActive), 2 modal dialog shown (isModal), 3 item list shown (isItemListShown). navigateTo
     * sets 2, onSoftKey sets 0, and handleKey sets 1 or 0.
     */
    public static byte keyPhase = 0;
    /**
     * Touch flags; while flag 2 is set (isFlagSet) renderScreen draws only the TouchHandler
     * spinner and skips the rest of the frame.
     */
    public static byte touchFlags = 0;
    public static byte touchState = 0;
    public static boolean ignoreRelease = false;
    public static boolean pendingTap = false;
    public static byte zoomLevel = 0;
    public static int backgroundColor = 16777215;
    /**
     * Name savePage falls back to when the page has no title; initCommands loads it from string
     * 159.
     */
    private String titleText;
    /**
     * Main options menu filled by initMainMenu; openPage hands this same object to every overlay
     * window it opens, which is why initMainMenu refills it in place instead of replacing it.
     */
    public MenuList commandMenu = null;
    /**
     * Launch panel menu; loadLaunchPanel adds one item per entryList entry, whose value is that
     * entry's index.
     */
    public MenuList startMenu = null;
    /**
     * Popup built lazily by createOverlayForm and registered with InputSettings; drawBusyIndicator
     * shows it just above the soft-key bar.
     */
    private MenuList contextMenu = null;
    /**
     * Tab menu from CardList.createTabMenu, created on the first drawOverlay and reused
     * afterwards.
     */
    private MenuList bottomMenu = null;
    /**
     * Launch panel entries, each an Object[] {url String, icon Image, ItemInfo card};
     * findWindowPage, setEntryItem, refreshFavorite and openNavigation all rely on these three
     * positions.
     */
    public Vector entryList = null;
    /**
     * Slot-to-entry map built by updateIndexMap; it has at least 5 slots.
     */
    public byte[] tabOrder = null;
    /**
     * Set when tryAutoRefresh starts a timed refresh; while it is set tryAutoRefresh starts no
     * further timed refresh.
     */
    private static boolean autoRefreshing = false;
    /**
     * Placeholder card with url ext:waiting, built once by loadStartPage and shared; windows of
     * type 0 and 3 are created holding it, as createPageForUrl does.
     */
    public static ItemInfo waitingCard = null;
    /**
     * Last address addHistoryEntry recorded; clearHistory resets it to the empty string.
     */
    public static String lastUrl = "";
    /**
     * LCDUI screens to return to: commandAction pushes a TextBox, Form or List before opening
     * another screen over it and pops it when that screen's OK or back command runs, so pushes and
     * pops have to stay paired.
     */
    public Stack historyStack = new Stack();
    /**
     * Together with initialized, throttles checkFeature: after a full pass that freed too little,
     * further attempts return false for 8000 ms.
     */
    private static long lastRefreshTime = 0L;
    private static boolean initialized = false;
    public Hashtable cache = null;
    /**
     * Twenty-five image slots: slot 20 holds paintBackground's tinted tile and slot 19
     * getBlankIcon's icon; showColorScheme also drops slot 16, and clearPageCache empties every
     * slot.
     */
    public Image[] cachedImages = new Image[25];
    /**
     * Reset to 0, with bufferVersion and bufferOrigin, by clearPageCache.
     */
    public int bufferOwner = 0;
    public int bufferVersion = 0;
    public int[] bufferOrigin = new int[2];
    public short renderTime = 0;
    /**
     * Time at which renderScreen finished the last frame whose paint mask passed
     * Geometry.hasFlag(mask, 112).
     */
    public static long lastPaintTime = 0L;
    /**
     * Set by exitApp so that cleanup does not run shutdown a second time.
     */
    private boolean destroyed = false;
    public static boolean showImages = true;
    public static boolean showStatusBar = true;
    /** set by CardList's paint while it draws through the offscreen buffer */
    public static boolean useBuffer;
    /** while set, the next long press (CardList.onLongPress) offers only the editor menu */
    public static boolean firstLongPress;
    /** set by CardList after each key; flushActions lays the bars out again and paints */
    public static boolean repaintPending;
    public static boolean layoutPending;
    /** the last scroll-bar rects ItemInfo painted; CardList repaints them with the dirty rects */
    public static int[] verticalBarRect;
    public static int[] horizontalBarRect;
    /** the loading text's measures, taken once (-1 until then), and the spinner's frame */
    public static short loadingTextWidth = -1;
    public static short loadingFontHeight;
    public static byte loadingFrame;
    public static boolean nightMode = false;
    public static long lastFrameTime;
    /**
     * Start time of the frame renderScreen is painting; renderTime and flushPendingKey's 30 ms
     * pacing are both measured from it.
     */
    private static long paintStartTime;
    /**
     * Built here with code -89 and replaced by initCommands with code -1. It is the left link of
     * the text soft-key bar and the left key updateMenu shows while a window is busy.
     */
    public Command3 backCommand = new Command3(ResourceCache.getString(321), (short) -89);
    public Command3 returnCommand = new Command3(ResourceCache.getString(321), (short) -89);
    /**
     * Right link of the text soft-key bar; updateMenu also shows it when the focused card has its
     * load flag.
     */
    public Command3 cmdHome = new Command3(ResourceCache.getString(328), (short) -1);
    public Command3 cmdBack = new Command3(ResourceCache.getString(45), (short) -1);
    public Command3 historyItem;
    /**
     * Code -88; handleKey puts it on the right soft key when the list-style navigation bar opens.
     */
    public Command3 backLink = new Command3(ResourceCache.getString(322), (short) -88);
    /**
     * Right soft key updateMenu shows while the current window is busy, paired with backCommand on
     * the left.
     */
    public Command3 cmdDefault;
    /**
     * Left soft key of the settings window opened by showMainMenu; cancelCommand is its right key.
     */
    public Command3 bookmarkItem;
    public Command3 cancelCommand;
    public Command3 backButton;
    /**
     * Code 12, the same number as the dispatchEvent action that calls focusPrevious; updateMenu
     * shows it on the right when the window has a previous card.
     */
    public Command3 deleteItem;
    /**
     * Right soft key updateMenu uses when the window has no previous card but more than one window
     * is open.
     */
    public Command3 fallbackSlot;
    /**
     * Default left key of dialogs built by navigateTo when the caller passes none; rightSoftKey is
     * the matching right key.
     */
    private Command3 leftSoftKey;
    private Command3 rightSoftKey;
    /**
     * Code -84; updateMenu puts it on the right soft key while the current card is loading and can
     * be stopped.
     */
    public Command3 cmdStop;
    /**
     * OK of the address box from showUrlInput; commandAction opens the typed text with
     * openPage(String) when it is not blank, then returns to the canvas.
     */
    public Command confirmCommand;
    /**
     * Right soft key of the save forms built by exportPageWithOptions and buildDownloadForm.
     */
    public Command3 backItem;
    public Command3 cmdSave;
    /**
     * Left soft key of the clear-data page built by buildCacheMenu; bookmarkButton is its right
     * key.
     */
    public Command3 clearCommand;
    public Command3 bookmarkButton;
    public Command3 bookmarkCommand;
    public Command3 backKey;
    public Command3 cmdMenu;
    /** the nav-shortcut form's OK when it edits an entry (NavShortcutStore.writeNavFile mode 1; CardList stores with action 1) */
    public Command3 storeOtherCommand;
    /** the soft key CardList offers beside returnCommand while a menu is shown */
    public Command3 scrollCommand;
    /** the option switch of a choice row and the page reload (CardList.dispatchCommand) */
    public Command3 nextOptionCommand;
    public Command3 refreshCommand;
    public Command3 cmdExit;
    /**
     * Right soft key of the window openDefaultPage opens.
     */
    public Command3 addCommand;
    /**
     * TextBox command that commandAction handles by writing the box's text into the current card
     * with setTextChars.
     */
    private Command flagsCommandPending;
    /**
     * Command3 that commandAction sends to the generic TextBox branch, where the text goes to
     * TextEditor in custom mode, to UrlSuggestions for inputType 2, or to appendText for inputType
     * 0.
     */
    public Command3 okCommand;
    /**
     * Submit of the search form from showPageForm: commandAction records the term and loads the
     * chosen engine's address in a new window.
     */
    public Command applyCommand;
    /**
     * TextBox command that searches the current page for the typed text with findText; a miss
     * shows string 157.
     */
    private Command cancelCommand3;
    /**
     * Select command of the zoom list from showZoomMenu; commandAction passes the selected row to
     * showFullImage.
     */
    private Command cancelCommand4;
    /**
     * List command that passes the selected row index to showInputDialog.
     */
    private Command infoCommand;
    /**
     * List command that copies the list's selection flags into SettingsStore.visibility and runs
     * clearSelected with them.
     */
    private Command flagsCommand;
    /**
     * Opens SettingsStore.recent (showSavedItems) over a TextBox, or SettingsStore.bookmarks
     * (showInputHistory) over a Form; the current screen is pushed on historyStack first.
     */
    public Command backCommand2;
    /**
     * Copies the text of the TextBox, or of the form's first field, to the clipboard history
     * through pushClipboardText.
     */
    public Command searchCommand;
    /**
     * Empties the TextBox or the form's first field.
     */
    public Command backCommand3;
    /**
     * Opens the clipboard history list (showAccessList) over the current TextBox or Form, which is
     * pushed on historyStack so the list can return to it.
     */
    public Command detailCommand;
    /**
     * Handled like detailCommand when it comes from a TextBox.
     */
    private Command moreCommand;
    /**
     * With closeCommand, returns to the canvas from any LCDUI screen; from a List it also empties
     * historyStack.
     */
    public Command backCommand4;
    public Command closeCommand;
    /**
     * Closes the search form and returns to the canvas.
     */
    private Command dismissCommand;
    /**
     * Confirm command of the dialog command 602 opens; commandAction empties the clipboard history
     * and pops the list pushed for it.
     */
    private Command clearAllCommand;
    /**
     * With backCommand5, returns to the screen on top of historyStack.
     */
    public Command doneCommand;
    public Command backCommand5 = new Command(ResourceCache.getString(326), 4, 2);
    /**
     * Tint value for each colour tier 0-4; paintBackground passes levelValues[tier] to
     * Geometry.makeIcon, and showColorScheme maps any index outside this table to tier 0.
     */
    private static int[] levelValues = {0, 51, 102, 153, 204};
    public Widget activeWidget;
    /**
     * Set whenever a bar, window or size changes; layoutComponents lays everything out only while
     * it is set (or when forced) and then clears it.
     */
    private boolean dirty;
    /**
     * Key code saved by setPendingKey for flushPendingKey to replay after the next paint.
     */
    private int pendingKeyCode = 0;
    /**
     * Queued-key state: 0 nothing to replay, 1 a press or repeat queued, 2 a release queued
     * (isStateSending). flushPendingKey replays while it is non-zero; showNotify and cancelPending
     * put it back to 0.
     */
    public byte pageState = 0;
    /**
     * Counts every key recorded by setPendingKey.
     */
    public int eventCounter = 0;
    /**
     * Set when dispatchDownload queues a theme (.uct) file; while it is set, a further theme
     * download only shows string 51.
     */
    public boolean busy = false;
    /**
     * When set, the clipboard entry picked with command 600 goes into the text editor (or through
     * appendText) instead of into the previous TextBox or Form; commands 600 and 603 clear it.
     */
    public boolean pickToEditor = false;
    /**
     * How far the inline editor would cover the focused field, negative when it does;
     * dispatchAction case 4 scrolls or shrinks the page by it and later undoes exactly that move.
     */
    private int pullOffset = 0;
    /**
     * pageHeight saved when dispatchAction shrinks the page for the editor, restored when the
     * editor closes.
     */
    private int savedOffset = 0;
    /**
     * True when the editor overlap was absorbed by scrolling alone; false when pageHeight had to
     * shrink as well.
     */
    private boolean atTop = true;
    /**
     * Notice popup states driven by renderScreen's finally block: POPUP_RESET draws the first
     * frame and becomes POPUP_TIMED, POPUP_TIMED schedules a RefreshTask 4000 ms later, and
     * POPUP_CLOSE returns the state to 0 and drops the text.
     */
    private static byte POPUP_TIMED = 2;
    private static byte POPUP_RESET = 4;
    private static byte POPUP_CLOSE = 8;
    private static byte popupState = 0;
    /**
     * Timer that runs the notice's RefreshTask; showNotice creates it, stopTimer and hidePopup
     * cancel it and set it back to null.
     */
    private static Timer blinkTimer = null;
    /**
     * Notice popup x, y, width and height as computed by showNotice.
     */
    private static int[] popupBounds = new int[4];
    /**
     * Notice text wrapped to the popup width, one char array per line.
     */
    private static char[][] popupLines = null;
    /**
     * y at which the notice is drawn; it starts at minus half the popup height, so only the lower
     * half shows, until the popup turns POPUP_TIMED and is drawn at 0.
     */
    private int popupY = 0;
    /**
     * SidebarStore bound to this canvas; getSettings recreates it if it is null.
     */
    public SidebarStore pageLoader = null;
    public static byte inputType = 0;
    public static short pendingKey = -1;
    public static short pendingKeyAction = -1;
    public static int[] lastPointer = {0, 0};
    public static int pendingScroll = 0;
    /**
     * Full-screen windows opened over the tabs by openPage and the five-argument createPage; while
     * it is not empty currentPage returns its top and renderScreen paints only that window instead
     * of the tab area.
     */
    public Stack overlayStack = new Stack();
    /**
     * Modal dialog window built by navigateTo; onSoftKey removes it and sets this back to null.
     */
    public CardList canvas;
    /** The task TextSelection.reset gives the page: none is ever set, so the page's task is cancelled. */
    public CancelToken emptyTask;
    /**
     * Action, argument and data dispatched when the dialog's left soft key (its active page) is
     * pressed; handleError and showDialog set them.
     */
    private byte lastAction = -1;
    private byte lastArg = -1;
    private Object lastData = null;
    /**
     * Action dispatched, with pendingAction2 and pendingData, when the dialog's right soft key is
     * pressed; handleError resets all three to -1, -1 and null.
     */
    public byte pendingAction = -1;
    private byte pendingAction2 = -1;
    private Object pendingData = null;
    /**
     * Tallest a dialog may be; layoutScreen sets it from the screen height.
     */
    public static int halfHeight;
    private static int pageBottom;
    /**
     * Height navigateTo adds to a dialog's content height: font height + 6, plus 11 on touch UIs.
     */
    public static int headerHeight;
    /**
     * Client and session strings shared as statics with the rest of the client; in this file
     * platformName, platform, version, languageCode, locale, buildTag, channelCode, browserType
     * and browserMode are read or set.
     */
    public static String clientId = "";
    public static String serverAddress = "";
    public static String sessionId = "";
    public static String sessionToken = "";
    public static String sessionData = "";
    public static String platformName = "java";
    public static String profile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String userAgent = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static String downloadPath = "";
    public static String mobileInfo = "";
    /** the "fr" (from) parameter SidebarStore sends to the server with the client and device data */
    public static String fromSource = "";
    public static String imei = "";
    public static boolean sessionSaved = false;
    public static byte networkType = 0;
    public static String buildTag = "352";
    public static String platform = "70";
    public static String product = "SampleBrowser";
    public static String protocolVersion = "3.1";
    public static String locale = "en-us";
    public static String buildType = "release";
    public static String channelCode = null;
    /**
     * browserType used when the packaged /data resource carries no btype value.
     */
    private static String defaultBType = "GJ";
    public static String browserType = "GJ";
    public static String browserMode = "WWW";
    public static String version = "8.6.0.199";
    // Start page the client opens from; while it is empty, start-up loads everything from the
    // server first (WebClient.startApp).
    public static String startPage = null;
    /** saved with startPage in the preferences (SettingsStore.savePrefs/loadPrefs), 0 by default */
    public static byte startPageKind = 0;
    /**
     * Sent as the language parameter of the download scan request in dispatchDownload.
     */
    public static short languageCode = 1033;
    /**
     * addHistoryEntry keeps at most this many entries, dropping the oldest first.
     */
    private static byte maxHistorySize = 20;
    /**
     * Set to false when renderScreen starts a frame.
     */
    public static boolean painted = true;
    private static String startPageCommand;
    private static String searchPageCommand;
    private static String nullCommand;
    /**
     * ScrollMenu opened by action 35; dispatchAction feeds it filter text and scroll steps while
     * the editor's inputType is 1, and case 2 closes and clears it.
     */
    public ScrollMenu downloadTask;
    /**
     * Navigation bar built by layoutScreen: a row of five icons on touch UIs, otherwise nine
     * labelled items; its style is 4 on touch UIs and 2 otherwise, which handleKey and routeKey
     * test.
     */
    public Menu config;
    /**
     * Three-pixel bar across the top of the screen, coloured from SettingsStore.counters[18].
     */
    public ProgressBar progressBar;
    /**
     * On-screen buttons built by layoutScreen for displayKind 1: onWidgetEvent runs action 12 for
     * left, opens the navigation bar for right, and resets the window for next. Left and next
     * share one position and swapButtons shows one of them at a time.
     */
    private TouchButton leftTouchArea;
    private TouchButton rightTouchArea;
    private TouchButton nextTouchArea;
    /**
     * Touch button layoutScrollBar adds while the page loader has pending operations; pressing it
     * calls pageLoader.popupIfPending.
     */
    private TouchButton scrollBar;
    /**
     * Hidden container of the on-screen buttons; renderScreen paints its children.
     */
    public Widget hitRegions;
    /**
     * Tab strip style: 0 full strip of titled tabs, 1 thin 10 px strip, 2 no strip; setViewState
     * changes it.
     */
    public byte listStyle = 2;
    /**
     * Style restored by setViewState(3).
     */
    private byte savedViewState = 2;
    /**
     * True while key focus is on the tab strip; processKeyInput then moves between windows, and
     * renderScreen draws the selected tab with colour 79 instead of 93.
     */
    private boolean menuFocused = false;
    /**
     * Full tab strip height: font height + 5, set by refreshLayout.
     */
    private static short defaultOffset;
    /**
     * Tab strip width and height used by renderScreen; contentWidth follows the screen width.
     */
    private short contentWidth;
    public short contentHeight;
    /**
     * Address bar menu built by layoutScreen.
     */
    public Menu listSelector;
    /**
     * Set by handleInput before it starts a long press below the address bar's first item.
     */
    public static boolean pendingExit;
    /**
     * Address bar state restored by setListMode(3).
     */
    private byte savedListMode = 2;
    /**
     * Width given to windows.
     */
    public short canvasWidth;
    /**
     * Height available to windows: the screen height minus the soft-key bar while that bar is in
     * state 0.
     */
    public short pageHeight;
    /**
     * Soft-key bar built by initSoftKeys: three text keys (style 0), or five icons on touch UIs
     * (style 3).
     */
    public Menu statusBar;
    /**
     * State restored by setSoftKeyIndex(3).
     */
    private short savedSoftKeyIndex;

    static {
        // The three command names are first stored bare, then each is prefixed with the command
        // address, so after this block each field holds a full command URL ending in its name.
        startPageCommand = "startpage";
        searchPageCommand = "startpage_search";
        nullCommand = "null";
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        searchPageCommand = new StringBuffer().append("http://command/command=").append(searchPageCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
        pendingExit = false;
    }

    /**
     * Same flag 2 test of touchFlags that makes renderScreen paint only the spinner.
     */
    public static boolean isFlagSet() {
        return Geometry.hasFlag(touchFlags, 2);
    }

    /**
     * Keeps the client and its display and creates the SidebarStore; commands and bars are built
     * later by setupScreen.
     */
    public GameCanvas(WebClient webClient) {
        this.webClient = webClient;
        display = webClient.display;
        pageLoader = new SidebarStore(this);
    }

    /**
     * Builds every command with its localized label, so it has to run once the ResourceCache
     * strings are loaded; several of these replace the field initializers. Most Command3 here
     * carry code -1 and are told apart by identity in commandAction and updateMenu.
     */
    public final void initCommands() {
        titleText = ResourceCache.getString(159);
        backCommand = new Command3(ResourceCache.getString(321), (short) -1);
        scrollCommand = new Command3(ResourceCache.getString(322), (short) -1);
        this.backLink = new Command3(ResourceCache.getString(322), (short) -88);
        this.cmdHome = new Command3(ResourceCache.getString(328), (short) -1);
        this.cmdBack = new Command3(ResourceCache.getString(45), (short) -1);
        this.historyItem = new Command3(ResourceCache.getString(329), (short) -1);
        cmdDefault = new Command3(ResourceCache.getString(322), (short) -1);
        this.bookmarkItem = new Command3(ResourceCache.getString(323), (short) -1);
        this.cancelCommand = new Command3(ResourceCache.getString(325), (short) -1);
        backButton = new Command3(ResourceCache.getString(322), (short) -1);
        deleteItem = new Command3(ResourceCache.getString(325), (short) 12);
        fallbackSlot = new Command3(ResourceCache.getString(336), (short) -1);
        this.leftSoftKey = new Command3(ResourceCache.getString(326), (short) -1);
        this.rightSoftKey = new Command3(ResourceCache.getString(322), (short) -1);
        this.cmdStop = new Command3(ResourceCache.getString(331), (short) -84);
        this.confirmCommand = new Command(ResourceCache.getString(326), 4, 1);
        backItem = new Command3(ResourceCache.getString(322), (short) -1);
        cmdSave = new Command3(ResourceCache.getString(326), (short) -1);
        clearCommand = new Command3(ResourceCache.getString(326), (short) -1);
        bookmarkButton = new Command3(ResourceCache.getString(326), (short) -1);
        storeOtherCommand = new Command3(ResourceCache.getString(326), (short) -1);
        cmdMenu = new Command3(ResourceCache.getString(326), (short) -1);
        cmdExit = new Command3(ResourceCache.getString(322), (short) -1);
        addCommand = new Command3(ResourceCache.getString(430), (short) -1);
        bookmarkCommand = new Command3(ResourceCache.getString(288), (short) -1);
        backKey = new Command3(ResourceCache.getString(327), (short) -1);
        nextOptionCommand = new Command3(ResourceCache.getString(337), (short) -1);
        refreshCommand = new Command3(ResourceCache.getString(466), (short) -1);
        flagsCommandPending = new Command(ResourceCache.getString(326), 4, 1);
        okCommand = new Command3(ResourceCache.getString(326), (short) -1, 4, 1);
        applyCommand = new Command(ResourceCache.getString(330), 4, 1);
        cancelCommand3 = new Command(ResourceCache.getString(326), 4, 1);
        cancelCommand4 = new Command(ResourceCache.getString(326), 4, 1);
        infoCommand = new Command(ResourceCache.getString(326), 4, 1);
        flagsCommand = new Command(ResourceCache.getString(326), 4, 1);
        backCommand2 = new Command(ResourceCache.getString(339), 4, 3);
        searchCommand = new Command(ResourceCache.getString(294), 4, 3);
        backCommand3 = new Command(ResourceCache.getString(337), 4, 3);
        detailCommand = new Command(ResourceCache.getString(338), 4, 3);
        moreCommand = new Command(ResourceCache.getString(338), 3, 1);
        backCommand4 = new Command(ResourceCache.getString(322), 3, 99);
        closeCommand = new Command(ResourceCache.getString(322), 4, 99);
        dismissCommand = new Command(ResourceCache.getString(325), 2, 1);
        clearAllCommand = new Command(ResourceCache.getString(326), 4, 1);
        doneCommand = new Command(ResourceCache.getString(322), 3, 2);
        backCommand5 = new Command(ResourceCache.getString(326), 4, 2);
        // On touch UIs the keypad keys 42 ('*') and -9 get their labels here.
        if (Platform.isTouchUi()) {
            KeypadPanel.getInstance().setKeyLabel(42, ResourceCache.getString(9));
            KeypadPanel.getInstance().setKeyLabel(-9, ResourceCache.getString(108));
        }
    }

    /**
     * Prepares the canvas once: commands, full-screen mode, listener, device capabilities, main
     * menu, then layout, in that order.
     */
    public final void setupScreen() {
        initCommands();
        // Full-screen mode only on platforms lacking capability 7.
        if (Platform.lacksCapability7()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        requestRepaint(2359418);
        Platform platform = Platform.getInstance();
        // Capabilities are raised from what the device reports: pointer events set 1, a display
        // with at most two alpha levels sets 3, sub-platforms of one group other than type 10 set
        // 15, and a failed RGB probe sets 15.
        int capability = 3;
        if (hasPointerEvents()) {
            platform.setCapability(1);
        }
        if (this.display.numAlphaLevels() <= 2) {
            platform.setCapability(capability);
        } else if (Platform.isSubPlatformGroup() && !Platform.isSubPlatformType10()) {
            capability = 15;
            platform.setCapability(capability);
        }
        if (!Platform.probeRgbSupport()) {
            platform.setCapability(15);
        }
        // An offline start on a touch UI sets SettingsStore.stage to 1.
        if (this.webClient.offlineMode && Platform.isTouchUi()) {
            SettingsStore.stage = 1;
        }
        // initMainMenu and refreshLayout run before layoutScreen, because layoutScreen reads
        // modeFlag and displayKind that refreshLayout sets.
        initMainMenu();
        refreshLayout();
        layoutScreen(true);
    }

    /**
     * Rebuilds every bar for the current screen size. With firstLayout true initSoftKeys recreates
     * the soft-key bar; sizeChanged passes false so the existing bar is only resized.
     */
    private void layoutScreen(boolean firstLayout) {
        contentWidth = (short) WebClient.controller.getWidth();
        // Full tab strip only for displayKind 0; every other kind gets no strip.
        setViewState(GameCanvas.displayKind == 0 ? 0 : 2);
        // Once the address bar menu exists it is cleared and refilled in place.
        if (this.listSelector == null) {
            this.listSelector = new Menu(this, 1, 2);
        }
        else {
            this.listSelector.clearItems();
        }
        this.listSelector.addItem(4, ResourceCache.getString(36), 2);
        this.listSelector.addItem(3, ResourceCache.getString(39), 5);
        if (Platform.isTouchUi()) {
            this.listSelector.addItem(2, new Integer(86), -85);
        }
        this.listSelector.setWidth(WebClient.controller.getWidth());
        // Address bar height is 10 + font height, 2 more on touch UIs; a 16 px font gives 26, or
        // 28 on touch.
        int u = 10 + Geometry.fontHeight(GameCanvas.modeFlag);
        if (Platform.isTouchUi()) {
            u += 2;
        }
        this.listSelector.setHeight(u);
        // Address bar in state 0 for displayKinds 0 and 4, state 2 otherwise, matching the
        // soft-key bar in initSoftKeys.
        this.setListMode((GameCanvas.displayKind == 4 || GameCanvas.displayKind == 0) ? 0 : 2);
        this.initSoftKeys(firstLayout, (Platform.isTouchUi() ? 3 : 0));
        this.canvasWidth = (short) WebClient.controller.getWidth();
        // pageHeight leaves out the soft-key bar while it is in state 0.
        int h = WebClient.controller.getHeight();
        if (this.statusBar.state == 0) {
            h -= this.statusBar.getHeight2();
        }
        this.pageHeight = (short) h;
        CardList al = this.currentPage();
        // With overlays stacked, currentPage would be the top overlay; the window at activeIndex
        // is the one placed below the tab strip and address bar with the remaining height.
        if (hasScreens()) {
            al = this.pageAt((int) this.activeIndex);
        }
        if (al != null) {
            al.setY(this.getTotalOffset());
            al.setScreenHeight(this.pageHeight - this.getTotalOffset());
        }
        int baseHeight;
        // The navigation bar is created anew on every layout: on touch UIs full width and 2 + font
        // + 15 high (33 with a 16 px font); otherwise 120 px high and 12 px narrower than the
        // screen.
        if (Platform.isTouchUi()) {
            this.config = new Menu(this, 4, 5);
            this.config.addItem(80, null, 102);
            this.config.addItem(90, null, -104);
            this.config.addItem(84, null, 14);
            this.config.addItem(83, null, -100);
            this.config.addItem(85, null, -127);
            this.config.setWidth(WebClient.controller.getWidth());
            baseHeight = 2 + Geometry.fontHeight(GameCanvas.modeFlag) + 15;
            this.config.setHeight(baseHeight);
        }
        else {
            this.config = new Menu(this, 2, 9);
            this.config.addItem(80, ResourceCache.getString(428), 102);
            this.config.addItem(81, ResourceCache.getString(432), 88);
            this.config.addItem(90, ResourceCache.getString(273), -104);
            this.config.addItem(78, ResourceCache.getString(280), 12);
            this.config.addItem(88, ResourceCache.getString(340), 1);
            this.config.addItem(79, ResourceCache.getString(349), 11);
            this.config.addItem(83, ResourceCache.getString(465), -100);
            this.config.addItem(84, ResourceCache.getString(466), 14);
            this.config.addItem(85, ResourceCache.getString(274), -127);
            this.config.setWidth(WebClient.controller.getWidth() - 12);
            baseHeight = 120;
            this.config.setHeight(baseHeight);
        }
        // Above 220 px two fifths of the screen height, otherwise half: 320 px gives 128 and 208
        // px gives 104.
        GameCanvas.halfHeight = ((WebClient.controller.getHeight() > 220) ? ((WebClient.controller.getHeight() << 1) / 5) : (WebClient.controller.getHeight() >> 1));
        GameCanvas.pageBottom = this.pageHeight;
        // Header height is font height + 6, with 11 more on touch UIs; navigateTo adds it to
        // dialog content.
        GameCanvas.headerHeight = 6 + Geometry.fontHeight(GameCanvas.modeFlag);
        if (Platform.isTouchUi()) {
            GameCanvas.headerHeight = 11 + GameCanvas.headerHeight;
        }
        this.progressBar = new ProgressBar();
        this.progressBar.setBounds(0, 0, WebClient.controller.getWidth(), 3);
        this.progressBar.color = SettingsStore.counters[18];
        // The button container is built only while the loader has pending operations or for
        // displayKind 1; otherwise an existing one is kept.
        if (this.pageLoader.hasPendingOps() || GameCanvas.displayKind == 1) {
            this.hitRegions = new Widget();
            this.hitRegions.setBounds(0, 0, WebClient.controller.getWidth(), WebClient.controller.getHeight());
            this.hitRegions.setHidden();
        }
        // All cached images and buffer markers are dropped so they are rebuilt for the new layout.
        this.clearPageCache();
        // Kinds other than 1 take the three touch buttons out of the container and drop them.
        if (GameCanvas.displayKind != 1) {
            if (this.hitRegions != null) {
                this.hitRegions.removeChild(this.leftTouchArea);
                this.hitRegions.removeChild(this.nextTouchArea);
                this.hitRegions.removeChild(this.rightTouchArea);
            }
            this.leftTouchArea = null;
            this.nextTouchArea = null;
            this.rightTouchArea = null;
        }
        else {
            // normal and pressed colours of the on-screen buttons
            int x = 0x28000000;
            int y = 0x14000000;
            x = Geometry.clearMask(SettingsStore.counters[422], x);
            y = Geometry.clearMask(x, y);
            // Buttons are squares one seventh of the screen width, 20 px above the bottom: on a
            // 240 px screen 34 px, left and next at x = 10, right at x = 196. Only left and right
            // join the container; next enters through swapButtons, which puts it in left's place.
            int nHeight = WebClient.controller.getWidth() / 7;
            int nWidth = WebClient.controller.getWidth() / 7;
            this.leftTouchArea = new TouchButton();
            Image image = ResourceCache.getImage(78);
            this.leftTouchArea.setBounds(10, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            this.leftTouchArea.setBorders(0, 0, 0, 0);
            this.leftTouchArea.color = x;
            this.leftTouchArea.pressedColor = y;
            this.leftTouchArea.icon = image;
            this.leftTouchArea.listener = this;
            this.nextTouchArea = new TouchButton();
            Image image2 = ResourceCache.getImage(82);
            this.nextTouchArea.setBounds(10, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            this.nextTouchArea.setBorders(0, 0, 0, 0);
            this.nextTouchArea.color = x;
            this.nextTouchArea.pressedColor = y;
            this.nextTouchArea.icon = image2;
            this.nextTouchArea.listener = this;
            this.rightTouchArea = new TouchButton();
            Image image3 = ResourceCache.getImage(87);
            this.rightTouchArea.color = x;
            this.rightTouchArea.pressedColor = y;
            this.rightTouchArea.setBorders(0, 0, 0, 0);
            this.rightTouchArea.icon = image3;
            this.rightTouchArea.listener = this;
            this.rightTouchArea.setBounds(WebClient.controller.getWidth() - 10 - nHeight, WebClient.controller.getHeight() - 20 - nWidth, nHeight, nWidth);
            this.hitRegions.addChild(this.leftTouchArea);
            this.hitRegions.addChild(this.rightTouchArea);
        }
        // Marks the layout dirty so the next paint positions everything built here.
        this.dirty = true;
        if (Platform.isTouchUi()) {
            KeypadPanel.getInstance().updateLayout();
        }
    }

    /**
     * Start-up sequence: nav shortcuts, channel values, the waiting card, canvas binding,
     * Launcher, locale, then either a server update (returning early) or a synchronous refresh
     * followed by progress 99. Any throwable is swallowed, so a failure leaves the later steps
     * undone.
     */
    public final void loadStartPage(boolean forceLoad, boolean restore) {
        try {
            NavShortcutStore.getInstance().load();
            // The /data values are read only when no saved channel info exists; a missing btype or
            // bmode gets its default, and the result is saved so later starts skip this.
            if (!SidebarStore.loadChannelInfo()) {
                byte[] buf = Geometry.readResource("/data", WebClient.instance);
                channelCode = Platform.getInstance().readJadProperty("m_ch", buf);
                browserType = Platform.getInstance().readJadProperty("btype", buf);
                browserMode = Platform.getInstance().readJadProperty("bmode", buf);
                String s = Platform.getInstance().readJadProperty("bid", buf);
                if (s != null) {
                    buildTag = s;
                }
                if (browserType == null) {
                    browserType = GameCanvas.defaultBType;
                }
                if (browserMode == null) {
                    browserMode = "WWW";
                }
                SidebarStore.saveChannelInfo();
            }
            this.entryList = new Vector();
            setPageState(3);
            // The waiting card is built only once and shared by every window that shows it.
            if (waitingCard == null) {
                GameCanvas.waitingCard = ItemInfo.create();
                GameCanvas.waitingCard.setMark(1);
                GameCanvas.waitingCard.setStateBit(9);
                GameCanvas.waitingCard.setMark(1);
                GameCanvas.waitingCard.setUrl("ext:waiting");
                GameCanvas.waitingCard.beginPage();
                GameCanvas.waitingCard.flush();
                GameCanvas.waitingCard.closeAll();
                GameCanvas.waitingCard.endPage();
            }
            requestRepaint(2359418);
            Geometry.bindCanvas(this, restore);
            Launcher.run();
            // set when the language or the version changed, so cached resources are dropped
            boolean reload = false;
            // Locale choice: an explicit serverUrl wins; with no saved serverId the device's
            // microedition.locale property is used; a SidebarStore.lastDomain different from
            // version also forces a reload. Each case drops the cached resource entry's value so
            // it is fetched again.
            if (Geometry.hasText(SettingsStore.serverUrl)) {
                SettingsStore.serverId = SettingsStore.serverUrl;
                reload = true;
            } else if (Geometry.isEmpty(SettingsStore.serverId)) {
                SettingsStore.serverId = Geometry.property("microedition.locale");
                reload = true;
            } else if (!SidebarStore.lastDomain.equals(version)) {
                reload = true;
            }
            Resource resource;
            if (reload && (resource = (Resource) getSettings().entries.get("uc_resource")) != null) {
                resource.value = null;
            }
            // With no locale found at all, "en-us" is used.
            if (Geometry.isEmpty(SettingsStore.serverId)) {
                SettingsStore.serverId = "en-us";
            }
            GameCanvas.locale = SettingsStore.serverId;
            // A server update is requested when forced, when a reload is due, when settings
            // changed or when the table holds fewer than 2 entries, and only while the main
            // screen's status is not -1; that path returns before refreshSync and progress 99.
            if ((forceLoad || reload || SettingsStore.changed || getSettings().entries.size() < 2)
                    && this.webClient != null && this.webClient.mainScreen.statusCode != -1) {
                this.pageLoader.expireDefault();
                this.pageLoader.requestUpdate(true, true);
                return;
            }
            // On platforms that prefetch, a CancelToken with task 7 and no owner is started.
            if (Platform.shouldPrefetch()) {
                CancelToken token = new CancelToken(null);
                token.task = 7;
                token.start();
            }
            this.pageLoader.refreshSync(false);
            setPageState(99);
        }
        catch (Throwable t) {
        }
    }

    /**
     * Clears any queued key (pageState 0) so a key left from before the canvas was hidden is not
     * replayed, then asks for a repaint; errors are swallowed.
     */
    public final void showNotify() {
        try {
            pageState = 0;
            requestRepaint();
            requestRepaint(2359418);
        }
        catch (Throwable t) {
        }
    }

    /**
     * On a size change: CancelToken.offset back to 0, bars rebuilt keeping the soft-key bar,
     * layout values refreshed, then a full repaint.
     */
    public final void sizeChanged(int width, int height) {
        CancelToken.offset = 0;
        layoutScreen(false);
        refreshLayout();
        updateLayout();
    }

    /**
     * Forwards a progress value to the main screen; before webClient.mainScreen exists the call
     * does nothing. Start-up passes 3 and then 99.
     */
    public final void setPageState(int state) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.setProgress(state);
        }
    }

    /**
     * Hands a task to the main screen as its pending task; startRequest relies on this before any
     * window exists.
     */
    public final void setBrowserInfo(CancelToken histories) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.pendingTask = histories;
        }
    }

    /**
     * Stores a result code on the main screen; nothing happens before the main screen exists.
     */
    public final void setMode(byte mode) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.resultCode = mode;
        }
    }

    /**
     * Opens info in a new window (type 2 pushes the given card); at the 14-window cap it returns
     * null without a message.
     */
    public final CardList addEntry(ItemInfo info, byte newSlot) {
        return this.createPage((byte) 2, info, newSlot);
    }

    /**
     * Builds the three launch panel entries: navigator, download manager and bookmarks. Once
     * entryList holds 3 or more entries it returns at once, so the panel is built only once; a
     * shorter list is cleared and rebuilt. Exceptions are swallowed, which can leave fewer
     * entries.
     */
    public final void loadLaunchPanel() {
        try {
            if (this.entryList == null) {
                this.entryList = new Vector();
            }
            else {
                if (this.entryList.size() >= 3) {
                    return;
                }
                this.entryList.removeAllElements();
            }
            this.startMenu = null;
            this.startMenu = new MenuList(-124);

            // Navigator entry, whose card prepareNavigator fills with links to history and help.
            final Image image = ResourceCache.getImage(9);
            final String s = "ext:lp:lp_navi";
            final ItemInfo c = ItemInfo.create();
            c.flags |= 0x4;
            prepareNavigator(c);
            final Object[] array = {s, image, c};
            this.entryList.addElement(array);
            this.startMenu.addItem(ResourceCache.getString(272), (byte) (this.entryList.size() - 1));

            // Download manager entry: its card gets a DownloadListController as overlay after the
            // controller has seen it through onEvent; managerState 0 marks the manager as built.
            final Image image2 = ResourceCache.getImage(77);
            final ItemInfo c2;
            (c2 = ItemInfo.create()).setUrl("ext:lp:lp_dw_manager");
            c2.flags |= 0x4;
            c2.setStateBit(9);
            c2.setMark(1);
            this.currentPage();
            BaseScreen controller = new DownloadListController(this, (byte) 0);
            this.managerState = 0;
            controller.onEvent(c2);
            c2.setOverlay(controller);
            final Object[] array2 = {"ext:lp:lp_dw_manager", image2, c2};
            this.entryList.addElement(array2);
            this.startMenu.addItem(ResourceCache.getString(296), (byte) (this.entryList.size() - 1));

            // Bookmarks entry, whose card carries a BookmarkScreen as overlay; refreshFavorite
            // finds it by its url.
            final Image image3 = ResourceCache.getImage(10);
            final String s2 = "ext:lp:lp_favor";
            ItemInfo c3 = ItemInfo.create();
            c3.flags |= 0x4;
            BookmarkScreen state = new BookmarkScreen(this, null, 4);
            state.onEvent(c3);
            c3.setOverlay(state);
            final Object[] array3 = {s2, image3, c3};
            this.entryList.addElement(array3);
            this.startMenu.addItem(ResourceCache.getString(1), (byte) (this.entryList.size() - 1));

            // The slot map is refreshed after all entries are in place.
            this.updateIndexMap();
        }
        catch (Exception ex) {
        }
    }

    public final void updateIndexMap() {
        // The map has max(entries, 5) slots, so with fewer than 5 entries its length never equals
        // the entry count and it is rebuilt on each call.
        if (this.tabOrder == null || this.tabOrder.length != this.entryList.size()) {
            final int max = Math.max(this.entryList.size(), 5);
            this.tabOrder = new byte[max];
            // entries are placed alternately right and left of the middle slot
            for (int half = max >> 1, i = 0; i < this.tabOrder.length; ++i) {
                // With max = 5 the middle slot is 2 and the loop fills slots 2, 1, 3, 0, 4, so
                // tabOrder becomes {3, 1, 0, 2, 4}. Every slot is written exactly once for any
                // max of 5 or more.
                this.tabOrder[half + (i + 1 >> 1) * ((i & 0x1) == 0x1 ? -1 : 1)] = (byte) i;
            }
        }
    }

    /**
     * Start page card whose options are the entryList Vector itself, so entries later added or
     * replaced show in it; flags are replaced by 1 after creation.
     */
    public final ItemInfo createStartPageItem() {
        ItemInfo ican;
        (ican = ItemInfo.create(2, 4)).setMark(1);
        ican.setStateBit(9);
        ican.setUrl("ext:startpage");
        ican.options = this.entryList;
        ican.flags = 1;
        return ican;
    }

    /**
     * Finds the bookmarks entry and stops at the first entry with that url, whether or not its
     * card has a screen. With updateBmkImage the bookmarks are reloaded before the screen returns
     * to its root.
     */
    public final void refreshFavorite(boolean updateBmkImage) {
        for (int size = this.entryList.size(), i = 0; i < size; ++i) {
            final Object[] array = (Object[]) this.entryList.elementAt(i);
            if ("ext:lp:lp_favor".equals((String) array[0]) && array[2] != null) {
                final ItemInfo c;
                if ((c = (ItemInfo) array[2]).childScreen != null) {
                    final BookmarkScreen bookmarkScreen = (BookmarkScreen) c.childScreen;
                    if (updateBmkImage) {
                        BookmarkScreen.reloadBookmarks();
                    }
                    bookmarkScreen.goRoot();
                }
                break;
            }
        }
    }

    /**
     * Replaces the card of the entry whose url is s and returns that entry's index, or -1. The old
     * card releases its options first; an empty slot or a slot already holding c is left as it is.
     * A null c returns -1 without searching.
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
            if (o[2] != null && c != o[2]) {
                ((ItemInfo) o[2]).releaseAllOpt();
                o[2] = null;
                o[2] = c;
                c.setStateBit(9);
            }
        }
        return n;
    }

    /**
     * Page options popup with items 35, 64, 38, 99, 54, 40 and 101 (labels from fillMenu), shown
     * on the current window.
     */
    private void showOptionsMenu() {
        MenuList menu;
        fillMenu(menu = new MenuList(1), new int[]{35, 64, 38, 99, 54, 40, 101});
        currentPage().showMenu(menu, null, -1);
        this.requestRepaint(2359418);
    }

    /** The grid's copy cell: a popup to select text (89) or to copy the card's text (91). */
    private void copySelection() {
        MenuList menu = new MenuList(1);
        menu.createItem(ResourceCache.getString(319), 89);
        menu.createItem(ResourceCache.getString(295), 91);
        currentPage().showMenu(menu, null, -1);
        this.requestRepaint(2359418);
    }

    /**
     * Tab menu: with more than one window, one item per window titled from its current card
     * (string 154 when untitled), each with id 98, then new, close and close-others tab items (23,
     * 24, 25).
     */
    private void initBookmarkMenu() {
        MenuList menu = new MenuList(4);
        int tabCount;
        if ((tabCount = items.size()) > 1) {
            for (int i = 0; i < tabCount; ++i) {
                String title;
                if (Geometry.isEmpty(title = ((CardList) items.elementAt(i)).getCurrentCard().getTitle())) {
                    title = ResourceCache.getString(154);
                }
                menu.addItem(title, 98);
            }
            menu.markLast();
        }
        fillMenu(menu, new int[]{23, 24, 25});
        CardList al = this.currentPage();
        WebClient.controller.getWidth();
        al.showMenu(menu, null, 0);
        this.requestRepaint(2359418);
    }

	/**
	 * Adds one item per id; ids missing from the switch are skipped and a null menu adds nothing.
	 * Some ids add a submenu: 30 holds copy items 89 and 91, 32 and 63 both give a submenu with
	 * -12 and 63, 40 holds 41 and 81, 47 holds 47 and 48, and 60, only with file connection
	 * support, holds 61 and 48.
	 */
	public static final void fillMenu(MenuList menu, int[] ids) {
		if (menu == null) {
			return;
		}
		for (int i = 0; i < ids.length; ++i) {
			switch (ids[i]) {
			case 5:
				menu.createItem(ResourceCache.getString(275), 5);
				break;
			case 7:
				menu.createItem(ResourceCache.getString(312), 7);
				break;
			case 13:
				menu.createItem(ResourceCache.getString(292), 13);
				break;
			case 23:
				menu.createItem(ResourceCache.getString(288), 23);
				break;
			case 24:
				menu.createItem(ResourceCache.getString(307), 24);
				break;
			case 25:
				menu.createItem(ResourceCache.getString(305), 25);
				break;
			case 28:
				menu.createItem(ResourceCache.getString(289), 28);
				break;
			case 30: {
				MenuList sub = menu.addSubmenu(ResourceCache.getString(294), 0);
				sub.addItem(ResourceCache.getString(319), 89);
				sub.addItem(ResourceCache.getString(295), 91);
				break;
			}
			case 32:
			case 63: {
				MenuList sub = menu.addSubmenu(ResourceCache.getString(399), -1);
				sub.createItem(ResourceCache.getString(400), -12);
				sub.createItem(ResourceCache.getString(313), 63);
				break;
			}
			case 33:
				menu.createItem(ResourceCache.getString(74), 33);
				break;
			case 35:
				menu.createItem(ResourceCache.getString(298), 35);
				break;
			case 36:
				menu.createItem(ResourceCache.getString(299), 36);
				break;
			case 38:
				menu.createItem(ResourceCache.getString(69), 38);
				break;
			case 40: {
				MenuList sub = menu.addSubmenu(ResourceCache.getString(469), 40);
				sub.addItem(ResourceCache.getString(293), 41);
				sub.addItem(ResourceCache.getString(303), 81);
				break;
			}
			case 47: {
				MenuList sub = menu.addSubmenu(ResourceCache.getString(281), -1);
				sub.createItem(ResourceCache.getString(301), 47);
				sub.createItem(ResourceCache.getString(302), 48);
				break;
			}
			case 54:
				menu.createItem(ResourceCache.getString(528), 54);
				break;
			case 60:
				if (Platform.hasFileConnection()) {
					MenuList sub = menu.addSubmenu(ResourceCache.getString(306), -1);
					sub.createItem(ResourceCache.getString(301), 61);
					sub.createItem(ResourceCache.getString(302), 48);
				}
				break;
			case 64:
				menu.createItem(ResourceCache.getString(583), 64);
				break;
			case 82:
				menu.createItem(ResourceCache.getString(289), 82);
				break;
			case 83:
				menu.createItem(ResourceCache.getString(314), 83);
				break;
			case 84:
				menu.createItem(ResourceCache.getString(315), 84);
				break;
			case 85:
				menu.createItem(ResourceCache.getString(316), 85);
				break;
			case 86:
				menu.createItem(ResourceCache.getString(318), 86);
				break;
			case 87:
				menu.createItem(ResourceCache.getString(317), 87);
				break;
			case 95:
				menu.createItem(ResourceCache.getString(320), 95);
				break;
			case 99:
				menu.createItem(ResourceCache.getString(429), 99);
				break;
			case 101:
				menu.createItem(ResourceCache.getString(57), 101);
				break;
			default:
				break;
			}
		}
	}

	public final void initMainMenu() {
		// Refilled in place, so the windows that show it get the rebuilt items.
		if (commandMenu == null) commandMenu = new MenuList(0); else commandMenu.clearItems();
		// Ids 1, 11, 12, 14, then 23, 28, 13, then 4; dispatchEvent opens the start page for 1,
		// steps forward and back for 11 and 12, reloads for 14, opens a tab for 23, enables view
		// mode for 28, adds a bookmark for 13 and opens the bookmarks for 4.
		commandMenu.createItem(ResourceCache.getString(340), 1);
		commandMenu.createItem(ResourceCache.getString(349), 11);
		commandMenu.createItem(ResourceCache.getString(280), 12);
		commandMenu.createItem(ResourceCache.getString(466), 14);
		fillMenu(commandMenu, new int[] { 23, 28, 13 });
		commandMenu.createItem(ResourceCache.getString(1), 4);
	}

	/**
	 * Copies the screen kind, font key and tab strip height from Geometry and picks displayKind;
	 * layoutScreen depends on these values, so they are refreshed first.
	 */
	public final void refreshLayout() {
		if (modeFlag != Geometry.screenKind) {
			if (modeFlag != -1) {
				idx = 1;
			}
			modeFlag = Geometry.screenKind;
		}
		counter = Geometry.tickCount;
		defaultOffset = (short) (Geometry.fontHeight(modeFlag) + 5);

		// With capability 18: vibrate gives 1, otherwise 4; without it: vibrate gives 2, otherwise
		// 0.
		displayKind = Platform.hasCapability18() ? (SettingsStore.vibrate ? (byte) 1 : (byte) 4) : (SettingsStore.vibrate ? (byte) 2 : (byte) 0);
	}

	/**
	 * Only marks the layout dirty; nothing is painted until a frame is requested elsewhere.
	 */
	public final void requestRepaint() {
		dirty = true;
	}

	/** Lays the bars and pages out again and repaints the whole screen. */
	public final void updateLayout() {
		dirty = true;
		requestRepaint(2359418);
	}

	/** Applies the display settings just saved: layout style, bars, soft keys and a full repaint. */
	public final void applyDisplaySettings() {
		refreshLayout();
		layoutScreen(true);
		updateMenu();
		updateLayout();
	}

	/**
	 * Positions the bars top to bottom: tab strip, address bar below it, soft-key bar at the
	 * bottom, navigation bar above that, then the window, the modal dialog, the top overlay and
	 * the item list. Runs only when dirty or forced.
	 */
	private void layoutComponents(boolean force) {
		if (!dirty && !force) {
			return;
		}
		dirty = false;
		// yTop starts below the full tab strip and is where the address bar goes.
		int yTop = 0;

		if (listStyle == 0) {
			yTop = yTop + contentHeight;
		}

		if (listSelector.state == 0) {
			if (listSelector.state == 0) {
				listSelector.layoutItems();
			}
			listSelector.setX(0);
			listSelector.setY(yTop);
		}

		// The soft-key bar sits flush with the bottom of the screen.
		if (statusBar.state == 0) {
			statusBar.layoutItems();
			statusBar.setX(0);
			statusBar.setY(WebClient.controller.getHeight() - statusBar.getHeight2());
		}

		// The navigation bar rests on the soft-key bar: flush and at x 0 with capability 18,
		// otherwise 6 px in with a 3 px gap.
		if (this.config.state == 0) {
			if (Platform.hasCapability18()) {
				this.config.setX(0);
				this.config.setY(statusBar.getY() - this.config.getHeight2());
			} else {
				this.config.setX(6);
				this.config.setY(statusBar.getY() - this.config.getHeight2() - 3);
			}
			this.config.layoutItems();
		}

		// pageHeight follows whether the soft-key bar is in state 0 at this moment.
		int areaHeight = WebClient.controller.getHeight();
		if (statusBar.state == 0) {
			areaHeight -= statusBar.getHeight2();
		}

		pageHeight = (short) areaHeight;
		CardList page = currentPage();
		if (page != null) {
			page.updateBounds();
			page.setScreenWidth(canvasWidth);
			page.layout();
		}

		// The dialog is anchored to the bottom above the soft-key bar: screen 320, dialog 128 and
		// a 22 px bar give y = 170.
		if (isModal()) {
			canvas.setX(0);
			int modalY = getHeight() - canvas.screenHeight;
			if (statusBar.state == 0) {
				modalY -= statusBar.getHeight2();
			}
			canvas.setY(modalY);
			canvas.layout();
		}

		// The top overlay always covers the screen from the origin.
		if (hasScreens()) {
			((CardList) overlayStack.peek()).setX(0);
			((CardList) overlayStack.peek()).setY(0);
			((CardList) overlayStack.peek()).layout();
		}
		// The item list sits 6 px from the left and 3 px above the soft-key bar.
		if (isItemListShown()) {
			ItemListScreen list = ItemListScreen.getInstance();
			list.menu.setX(6);
			list.menu.setY(list.app.statusBar.getY() - list.menu.screenHeight - 3);
			list.menu.layout();
		}
	}

	/**
	 * Opens a window showing the start page card and selects it.
	 */
	public final CardList newBlankPage() {
		return createPage((byte) 1, null, (byte) 0);
	}

	/**
	 * Opens a window: type 0 or 3 holds the waiting card, 1 the start page, 2 the given card. Flag
	 * 1 leaves the new window unselected; flag 4 at the 14-window cap reuses the last window, with
	 * its cards, instead of refusing. Returns null when refused.
	 */
	public final CardList createPage(byte windowType, ItemInfo pageInfo, byte flags) {
		currentPage();
		int count = items.size();

		// At the cap without flag 4 the window is refused; a type 2 request is refused without a
		// message.
		if (count >= 14 && !Geometry.hasFlag(flags, 4)) {
			if (windowType != 2) {
				String message = new StringBuffer().append(ResourceCache.getString(100)).append(14).toString();
				showInfo(new String[]{message});
			}
			return null;
		}
		int index = count;
		CardList newPage;
		// Reuse: the last window is selected as it is and no card is pushed into it.
		if (count >= 14 && Geometry.hasFlag(flags, 4)) {
			newPage = (CardList) items.elementAt(count - 1);
			index = count - 1;
			selectPage(index);
		} else {
			newPage = new CardList(this);
			switch (windowType) {
				case 0:
				case 3:
					newPage.pushCard(waitingCard);
					break;
				case 1:
					newPage.pushCard(createStartPageItem());
					break;
				case 2:
					newPage.pushCard(pageInfo);
					break;
				default:
					break;
			}
			// New windows always go to the end of the tab order.
			items.insertElementAt(newPage, count);
		}
		if (!Geometry.hasFlag(flags, 1)) {
			selectPage(index);
		}
		return newPage;
	}

	public final void addPage(CardList page) {
		int count = items.size();
		items.insertElementAt(page, count);
		selectPage(count);
	}

	/**
	 * Opens a waiting window and loads url in it with startCard 11, marking the request when the
	 * address has text; returns null at the window cap.
	 */
	private CardList createPageForUrl(String url) {
		CardList page = createPage((byte) 0, waitingCard, (byte) 0);
		if (page == null) {
			return null;
		}
		int hasUrl = 0;
		if (url != null && Geometry.hasText(url)) {
			hasUrl = 1;
		}
		loadUrl(url, hasUrl, 11, page);
		return page;
	}

	/**
	 * Opens a window with no card in the background (flag 1), leaving the shown window selected.
	 */
	public final CardList createHiddenPage() {
		return createPage((byte) 0, null, (byte) 1);
	}

	/**
	 * Opens the focused link of the current card in a new window with the given createPage flags.
	 * It stops unless the focused element passes isBitType6, or for type 14 when its link
	 * attribute is not printable; the card's navigator may take over, and type 60 elements are
	 * loaded through the loader's slot item with mode 10.
	 */
	private void setViewMode(byte flags) {
		CardList page = currentPage();
		if (page == null) {
			return;
		}
		ItemInfo pageInfo = page.getCurrentCard();
		if (pageInfo == null) {
			return;
		}
		byte[] cursor = pageInfo.currentBytes();
		if (cursor == null || !ItemInfo.isBitType6(cursor[0])) {
			return;
		}
		if (cursor[0] == 14 && !Geometry.isPrintable(Node.stringAttribute(cursor, ItemInfo.linkSchema, 0))) {
			return;
		}
		CardList existing = createPage((byte) 0, null, flags);
		if (existing == null) {
			return;
		}
		if (pageInfo.navigator.handleEvent(existing, cursor)) {
			return;
		}
		if (cursor[0] == 60) {
			String url = (String) pageLoader.currentSlotItem(false, pageInfo, cursor, null)[1];
			int hasUrl = 0;
			if (url != null && Geometry.hasText(url)) {
				hasUrl = 1;
			}
			loadUrl(url, hasUrl, 10, existing);
		}
	}

	/**
	 * Closes whatever currentPage returns, the top overlay when one is stacked.
	 */
	public final void closeScreen() {
		this.removePage(currentPage());
	}

	/**
	 * Ignores an index out of range and never closes the last remaining window.
	 */
	public final void closePageAt(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		if (items.size() == 1) {
			return;
		}
		removePage((CardList) items.elementAt(index));
	}

	/**
	 * Pops the overlay stack when the page is in it, removes it from items when it is a window and
	 * keeps activeIndex pointing at the same window, then destroys it and re-selects. A page in
	 * neither list, like the dialog, is only destroyed.
	 */
	public final void removePage(CardList page) {
		if (hasScreens() && overlayStack.contains(page)) {
			overlayStack.pop();
		}
		int index = items.indexOf(page);
		if (index != -1) {
			items.removeElementAt(index);
			// With window 3 active, closing window 1 makes it 2; closing the active last window of
			// four leaves activeIndex 3, which is then lowered to 2.
			if (index < activeIndex) {
				activeIndex = (byte) (activeIndex - 1);
			} else if (activeIndex >= items.size()) {
				activeIndex = (byte) (items.size() - 1);
			}
		}
		if (page != null) {
			page.destroy();
		}
		selectPage(activeIndex);
	}

	/**
	 * The top overlay when one is stacked, otherwise the window at activeIndex; null when that
	 * index is out of range.
	 */
	public final CardList currentPage() {
		if (hasScreens()) {
			return (CardList) this.overlayStack.peek();
		}
		return pageAt(activeIndex);
	}

	public final CardList pageAt(int index) {
		if (index >= 0 && index < items.size()) {
			return (CardList) items.elementAt(index);
		}
		return null;
	}

	private void selectNextPage() {
		// The neighbouring index comes from Geometry.nextIndex; selectPage ignores a result out of
		// range.
		int nextIndex = indexOfItem(1);
		selectPage(nextIndex);
	}

	private void selectPreviousPage() {
		int previousIndex = indexOfItem(-1);
		selectPage(previousIndex);
	}

	/**
	 * Ignores an index out of range; marks layout dirty and relays out the chosen window, and with
	 * more than one window flushes pending image loads.
	 */
	public final void selectPage(int index) {
		if (index < 0 || index > items.size() - 1) {
			return;
		}
		activeIndex = (byte) index;
		dirty = true;
		currentPage().relayout();
		if (items.size() > 1) {
			ImageLoader.flushPending();
		}
	}

	/**
	 * Takes text from the current card or editor by cmd: 0 the url, 1 the label, 4 the selected
	 * text, 5 the editor text, and sends it to the clipboard history. With cmd 1, text that is
	 * both plain and internal is not copied and string 67 shows; any exception shows string 67
	 * too.
	 */
	public final void showInputDialog(int cmd) {
		String data = null;
		ItemInfo card = currentPage().getCurrentCard();
		try {
			switch (cmd) {
				case 0:
					data = card.url;
					break;
				case 1:
					data = card.getLabel();
					break;
				case 4:
					data = TextSelection.getInstance().getSelectedText();
					break;
				case 5:
					data = TextEditor.getInstance().getText();
					break;
				default:
					break;
			}
			// Commands 2 and 3 with text of at most 2048 chars open an editing box with 1024 chars
			// of room; its commands 607 copy to the clipboard and 608 return.
			if ((cmd == 2 || cmd == 3) && data != null && data.length() <= 2048) {
				if (Geometry.isEmpty(data)) {
					showMessage(ResourceCache.getString(67), this);
					return;
				}
				int maxLength = Platform.getInstance().clampBufferSize(data.length() + 1024);
				TextBox input = new TextBox(ResourceCache.getString(69), data, maxLength, 0);
				input.addCommand(new Command3(ResourceCache.getString(70), (short) 607));
				input.addCommand(new Command3(ResourceCache.getString(73), (short) 608, 3, 3));
				input.setCommandListener(this);
				display.setCurrent(input);
				return;
			}
			if (cmd != 1 || !Geometry.isPlainText(data) || !Geometry.isInternal(data)) {
				pushClipboardText(data, this);
				return;
			}
		} catch (Throwable t) {
			showMessage(ResourceCache.getString(67), this);
			return;
		}
		showMessage(ResourceCache.getString(67), this);
	}

	/**
	 * Prepends text to SettingsStore.history. Empty text shows string 67; with capability 31 text
	 * over 2048 chars is refused (string 122); the whole history is capped at 5000 trimmed chars
	 * (string 379); success shows string 121 over returnScreen.
	 */
	private void pushClipboardText(String text, Displayable returnScreen) {
		if (Geometry.isEmpty(text)) {
			showMessage(ResourceCache.getString(67), returnScreen);
			return;
		}
		// The length counted excludes TextSelection's charCount: with a history of 4800 chars, 300
		// new chars and a count of 0 the total 5100 exceeds 5000, so the text is refused.
		int currentLength = text.length() - TextSelection.getInstance().charCount;
		if (Platform.hasCapability31() && currentLength > 2048) {
			showMessage(ResourceCache.getString(122), returnScreen);
			return;
		}
		if (totalTextLength(SettingsStore.history) + currentLength > 5000) {
			showMessage(ResourceCache.getString(379), returnScreen);
			return;
		}
		SettingsStore.history.insertElementAt(text, 0);
		showMessage(ResourceCache.getString(121), returnScreen);
	}

	/**
	 * Sums trimmed lengths, so surrounding spaces do not count toward the 5000 limit.
	 */
	private static int totalTextLength(Vector history) {
		int total = 0;
		int count = history.size();
		for (int i = 0; i < count; i++) {
			String text = (String) history.elementAt(i);
			total += Geometry.trimText(text).length();
		}
		return total;
	}

	/**
	 * Room left under the 5000-char clipboard limit, counted on trimmed entries.
	 */
	public static int freeClipboardSpace() {
		return 5000 - totalTextLength(SettingsStore.history);
	}

	/**
	 * Paints one frame: layout, window, tab strip, address and navigation bars, overlay,
	 * suggestions, download menu, editor, soft keys, buttons, menus, item list, dialog and notice,
	 * in that order. The mask comes from paintFlags, which is cleared; without flag 512 the full
	 * mask is added. OutOfMemoryError triggers memory cleanup, and flushPendingKey always runs at
	 * the end.
	 */
	public final void renderScreen(Painter graphics) {
		paintStartTime = System.currentTimeMillis();
		painted = false;
		boolean isCardDirty = false;
		int pageMode = this.paintFlags;
		this.paintFlags = 0;
		if (!Geometry.hasFlag(pageMode, 512)) {
			pageMode |= 0x24007A;
		}
		boolean trackTime = Geometry.hasFlag(pageMode, 112);
		try {
			layoutComponents(false);
			CardList current = currentPage();
			if (current == null) {
				return;
			}
			// While the touch spinner is up only it is drawn; the finally block still replays any
			// queued key.
			if (Geometry.hasFlag(touchFlags, 2)) {
				TouchHandler.getInstance().drawSpinner(graphics);
				return;
			}
			// With no overlay the window is drawn through a clip of the page area, and the
			// translation is restored afterwards.
			if (!hasScreens()) {
				if (pageMode != 0) {
					CardList page = currentPage();
					graphics.save();
					graphics.setClip(0, 0, canvasWidth, pageHeight);
					int oldX = graphics.translateX;
					int oldY = graphics.translateY;
					graphics.translate(0, 0);
					page.paint(graphics, pageMode);
					graphics.setTranslation(oldX, oldY);
					graphics.restore();
					// renderTime holds the page's paint time in ms, truncated to a short.
					renderTime = (short) (System.currentTimeMillis() - paintStartTime);
				}
				isCardDirty = current.dirty;

				// Tab widths: two windows split w - 4 evenly; otherwise normal tabs get 3(w - 4) /
				// (3n + 3) and the selected tab the rest. With w = 240 and three windows: normal
				// 59, selected 118.
				if (this.listStyle == 0 || this.listStyle == 1) {
					Painter g = graphics;
					int pageCount = items.size();
					short h = contentHeight;
					short w = contentWidth;
					int totalWidth;
					int divisor;
					if (pageCount == 2) {
						totalWidth = w - 4;
						divisor = 2;
					} else {
						totalWidth = 3 * (w - 4);
						divisor = pageCount * 3 + 3;
					}
					int normalWidth = totalWidth / divisor;
					int selectedWidth = w - 4 - normalWidth * (pageCount - 1);
					g.resetState();
					g.save();
					g.setClip(0, 0, w, h);
					g.setTranslation(0, 0);
					g.setColor(11);
					g.fillRect(0, 0, w, h);

					int x = 2;
					String title = null;
					// draw one tab per page
					for (int index = 0; index < pageCount; ++index) {
						boolean selected = (index == activeIndex);
						int cellWidth = selected ? selectedWidth : normalWidth;

						// get page title, or its number when the tab is too narrow
						if (this.listStyle == 0) {
							String label = ((CardList) items.elementAt(index)).getCurrentTitle();
							// A tab too narrow for one character plus "..." and 4 px shows its
							// 1-based number instead of its title.
							title = cellWidth <= Geometry.charWidth(modeFlag) + Geometry.stringWidth(modeFlag, "...") + 4 ? String.valueOf(index + 1)
									: Geometry.isEmpty(label) ? ResourceCache.getString(154) : label;
						}

						boolean childBusy = ((CardList) items.elementAt(index)).isBusy();

						// With a single window the strip is a plain title bar instead of tabs.
						if (pageCount > 1) {
							if (selected) {
								// Colour index 93 for the selected tab, 79 when the strip has key
								// focus, 107 for other tabs and 119 for a tab whose window is
								// loading; drawLabelButton also reads index + 10 and + 11.
								if (!this.menuFocused) {
									drawLabelButton(g, x, title, selectedWidth, h, 93);
								} else {
									drawLabelButton(g, x, title, selectedWidth, h, 79);
								}
							} else {
								if (childBusy) {
									drawLabelButton(g, x, title, normalWidth, h, 119);
								} else {
									drawLabelButton(g, x, title, normalWidth, h, 107);
								}
							}
						} else {
							drawTitle(g, w, h, title);
						}
						x = x + cellWidth;
					}
					// A separator line in counters[0] under the strip, then the background tint
					// over it.
					g.setColor(SettingsStore.counters[0]);
					g.drawLine(0, h, w, h);
					g.setTranslation(0, 0);
					g.restore();
					g.resetState();
					WebClient.controller.paintBackground(g, 0, 0, w, h);
				}

				listSelector.paint(graphics);
				config.paint(graphics);
			}
			if (hasScreens()) {
				current.paint(graphics, pageMode);
			}
			UrlSuggestions.getInstance().paint(graphics, isCardDirty);

			if (downloadTask != null) {
				downloadTask.paint(graphics);
			}

			TextEditor.getInstance().paint(graphics);
			statusBar.paint(graphics);

			CardList page = currentPage();
			// With flag 64 the buttons are painted whole; otherwise each is repainted only where
			// it overlaps the regions recorded this frame, converted to screen coordinates by
			// removing the card's scroll origin.
			if (this.hitRegions != null && page != null) {
				if (Geometry.hasFlag(pageMode, 64)) {
					this.hitRegions.paint(graphics);
				} else {
					ItemInfo card = page.getCurrentCard();
					for (int c = 0; c < this.hitRegions.getChildCount(); ++c) {
						Widget sprite = this.hitRegions.getChild(c);
						int offsetX = ItemInfo.originX() + card.scrollX;
						int offsetY = ItemInfo.originY() + card.scrollY;
						Vector rects = findHitRegions(sprite.bounds[0] + offsetX, sprite.bounds[1] + offsetY, sprite.bounds[2], sprite.bounds[3]);
						if (rects.size() > 0) {
							for (int i = 0; i < rects.size(); i++) {
								int[] rect = (int[]) rects.elementAt(i);
								rect[1] -= offsetY;
								rect[0] -= offsetX;
								sprite.paint(graphics, rect);
							}
						}
					}
				}
			}

			// Regions are collected again during the next frame.
			clickRegions.removeAllElements();

			TextEditor.getInstance().paintModeIndicator(graphics);
			if (KeypadPanel.isRunning()) {
				KeypadPanel.getInstance().paint(graphics);
			}

			CardList top = currentPage();
			top.paintMenu(graphics);
			top.paintPopupMenu(graphics);
			if (isItemListShown()) {
				ItemListScreen obj = ItemListScreen.getInstance();
				obj.menu.paint(graphics, 2359418);
				graphics.setColor(SettingsStore.counters[324]);
				graphics.drawRect(obj.menu.scrollOffset - 1, obj.menu.topInset - 1, obj.menu.screenWidth + 2, obj.menu.screenHeight + 2, 1);
				graphics.resetState();
			}

			if (isModal() && this.canvas != null) {
				this.canvas.paint(graphics, 2359418);
			}

			// The state is read once into popupState2, so the transitions in the finally block
			// follow the state this frame was drawn in.
			if (popupState != 0) {
				byte popupState2 = popupState;
				try {
					int x = popupBounds[0];
					int y = this.popupY;
					// The first frame (POPUP_RESET) draws at popupY, half above the top;
					// POPUP_TIMED frames draw at y 0.
					if (popupState2 == POPUP_TIMED) {
						y = 0;
					}
					graphics.resetState();
					graphics.save();
					int[] colors = SettingsStore.counters;

					graphics.setClip(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3] + 5);

					int popupY2 = y;

					graphics.fillGradient(colors, x, y, popupBounds[2], popupBounds[3], 190, 3);
					graphics.setColor(colors[194]);
					graphics.drawLine(x + 1, y + popupBounds[3], x + popupBounds[2] - 2, y + popupBounds[3]);
					graphics.setColor(colors[195]);
					graphics.setFont(counter);
					int textHeight = Geometry.fontHeight(counter);
					// Several lines get one row of font height + 2 each, one below the other.
					if (popupLines.length > 1) {
						for (int i = 0; i < popupLines.length; ++i) {
							graphics.drawText(new String(popupLines[i]), x + 2, y, popupBounds[2] - 4, textHeight + 2, 1, 2, false, 1);
							y = y + (textHeight + 2);
						}
					} else {
						graphics.drawText(new String(popupLines[0]), x + 2, y, popupBounds[2] - 4, textHeight + 2, 2, 2, false, 1);
					}

					WebClient.controller.paintBackground(graphics, x, popupY2, popupBounds[2], popupBounds[3] + 1);
					graphics.resetState();
					graphics.restore();
				} catch (Exception e) {
					return;
				} finally {
					// Every state but POPUP_TIMED asks for another frame, so POPUP_RESET advances
					// to POPUP_TIMED and POPUP_CLOSE is cleared on the next paint.
					if (popupState2 != POPUP_TIMED) {
						requestRepaint(2359418);
					}
					if (popupState2 == POPUP_RESET) {
						this.popupY = 0;
						popupState = POPUP_TIMED;
					}
					if (popupState2 == POPUP_CLOSE) {
						popupState = 0;
						stopTimer();
						popupLines = null;
					}
					// Each frame drawn in POPUP_TIMED schedules a RefreshTask 4000 ms later on the
					// blink timer.
					if (popupState2 == POPUP_TIMED && blinkTimer != null) {
						blinkTimer.schedule(new RefreshTask(1, this), 4000L);
					}
				}
			}
			return;
		} catch (OutOfMemoryError oom) {
			isFeatureEnabled(131072);
			return;
		} catch (Throwable t) {
		} finally {
			// Runs after every frame, even after an early return or an error, so queued keys are
			// never left behind.
			flushPendingKey();
			if (trackTime) {
				GameCanvas.lastPaintTime = System.currentTimeMillis();
			}
		}
	}

	// Waits out the 30 ms minimum interval, then replays the queued key
	private void flushPendingKey()
	{
		// The wait applies only when a key is queued or a repaint is pending: a frame that took 12
		// ms sleeps 18 ms more.
		int elapsed = 0;
		if (pageState != 0 || paintFlags != 0) {
			elapsed = (int)(System.currentTimeMillis() - paintStartTime);
			if (elapsed < 30) {
				Geometry.sleep(30 - elapsed);
			}
		}
		// In custom editor mode only a queued release reaches the editor; otherwise a release is
		// replayed through resolveMode with state 1 and a press is replayed raw with state 0.
		// Errors are swallowed. With no key queued the pending repaint mask is painted.
		if (pageState != 0) {
			try {
				if (TextEditor.isCustomMode()) {
					if (isStateSending()) {
						TextEditor.getInstance().handleKey(pendingKeyCode, 2);
					}
				} else {
					if (isStateSending()) {
						try {
							routeKey(resolveMode(pendingKeyCode), 1);
						} catch (Exception e) {}
					} else {
						routeKey(pendingKeyCode, 0);
					}
				}
			} catch (Throwable e) {}
		} else {
			updateScreen();
		}
	}

	/** Paints at once what the pending repaint mask asks for; nothing when no repaint is pending. */
	public final void updateScreen()
	{
		if (paintFlags != 0) {
			repaintNow(paintFlags);
		}
	}

	/** Runs what CardList marked after a key: a layout pass of the bars, then the pending paint. */
	public final void flushActions()
	{
		if (layoutPending) {
			layoutPending = false;
			dirty = true;
		}
		if (repaintPending) {
			repaintPending = false;
			updateScreen();
		}
	}

	/**
	 * Touch input reaches TouchHandler with phase 0 for a press, 2 for a release and 1 for a
	 * repeat.
	 */
	public final void sendPressEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(0, keyChar, keyCode); }
	public final void sendReleaseEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(2, keyChar, keyCode); }
	public final void sendRepeatEvent(int keyChar, int keyCode)
	{ TouchHandler.getInstance().onTouch(1, keyChar, keyCode); }

	private boolean isStateSending()
	{
		if (pageState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Records the key and its state for flushPendingKey and counts it in eventCounter.
	 */
	private void setPendingKey(int keyCode, int newState)
	{
		pendingKeyCode = keyCode;
		pageState = (byte)newState;
		eventCounter++;
	}

	/**
	 * Drops the first flagged task and stops the scroll animation; the item list and an active
	 * editor get the key at once. Otherwise the code is stored with state 0, which flushPendingKey
	 * treats as nothing to replay, and only key -11 reaches the page here.
	 */
	public final void onKeyPressed(int keyCode) {
		TaskQueue.getInstance().removeFirstFlagged();
		state = 0;
		if (isItemListShown()){
			ItemListScreen.getInstance().handleKey(keyCode, 2);
			return;
		}
		if (TextEditor.getInstance().active) {
			setPendingKey(keyCode, 0);
			TextEditor.getInstance().handleKey(keyCode, 0);
			return;
		}
		setPendingKey(keyCode, 0);
		if (keyCode == -11) {
			currentPage().handleAction(keyCode, 2, new int[] { 0 });
		}
	}

	public final void onKeyReleased(int keyCode){
		try {
			// 先去按键映射
			int mappedKey = resolveMode(keyCode);
			if (isItemListShown()) {
				ItemListScreen.getInstance().handleKey(mappedKey, 2);
				return;
			}
			// The release of key 8 is ignored.
			if (mappedKey == 8) {
				return;
			}
			if (!TextEditor.isCustomMode()) {
				if (!TextEditor.isCustomMode()) {
					// Outside custom editor mode the releases of these hot keys and of '*' are
					// dropped, and with capability 39 only navigation and menu keys pass.
					if (mappedKey == -2001 || mappedKey == -2035
							|| mappedKey == -2005 || mappedKey == -2004
							|| mappedKey == 42) {
						return;
					}
					if (Platform.hasCapability39()) {
						if (!ItemListScreen.isNavigationKey(mappedKey)
								&& !ItemListScreen.isMenuKey(mappedKey)) {
							return;
						}
					}
				}
			}
			// The raw code is queued as a release; when none was queued before, a repaint is
			// requested so flushPendingKey replays it after that frame.
			if (pageState != 2) {
				setPendingKey(keyCode, 2);
				requestRepaint(2359418);
				return;
			}
			setPendingKey(keyCode, 2);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Handles a press: an active editor gets it first; pending input settings, hints and the
	 * platform 3 key mapping come next; then it goes to the item list, is queued behind an already
	 * queued key, or is routed at once. OutOfMemoryError triggers memory cleanup.
	 */
	public final void onKeyDown(int keyCode){
		try {
			if (TextEditor.getInstance().active) {
				setPendingKey(keyCode, 1);
				TextEditor.getInstance().handleKey(keyCode, 1);
				return;
			}
			// While input settings are pending and no dialog is open, the press resets input and
			// settings and shows error 437, whose two labels are swapped for key mode 1; the key
			// goes no further.
			if (InputSettings.isPending()) {
				if (!isModal()) {
					Geometry.resetInput();
					SettingsStore.resetAndSave();
					String message = ResourceCache.getString(437);
					if (InputSettings.getKeyMode() == 1) {
						message = Geometry.replaceText(message,
								ResourceCache.getString(436),
								ResourceCache.getString(435));
					}
					showError(new String[] { message });
					return;
				}
			}
			boolean systemMode = TextEditor.isCustomMode();
			// The first key that matches the pending key layout confirms it, commits and shows
			// string 441.
			if (InputSettings.pending && !systemMode) {
				if (InputSettings.matchesKey(keyCode)) {
					InputSettings.pending = false;
					SettingsStore.commit();
					showMessage(ResourceCache.getString(441), null);
				}
			}
			// The first navigation key dismisses the hint, commits and shows string 440.
			if (InputSettings.hintActive && InputSettings.hintEnabled()) {
				if (ItemListScreen.isNavigationKey(keyCode)) {
					InputSettings.hintActive = false;
					SettingsStore.commit();
					showMessage(ResourceCache.getString(440), null);
				}
			}
			int mappedKey = keyCode;
			// On platform type 3, codes 112 and 113 are treated as -6 outside custom editor mode.
			if (!TextEditor.isCustomMode() && Platform.isPlatformType3()) {
				switch (keyCode) {
					case 112:
					case 113:
						mappedKey = -6;
						break;
					default:
						break;
				}
			}
			int mode = resolveMode(mappedKey);
			if (isItemListShown()) {
				ItemListScreen.getInstance().handleKey(mode, 0);
				return;
			}
			// A key already queued makes this press wait as state 1 until the next flushPendingKey
			// instead of being routed now.
			if (pageState != 0) {
				setPendingKey(mode, 1);
				return;
			}
			routeKey(mode, 0);
			return;
		} catch (Exception e) {
			return;
		} catch (OutOfMemoryError e) {
			isFeatureEnabled(131072);
			return;
		}
	}

	/**
	 * Routes a key as a press straight away, bypassing the queue.
	 */
	public final void sendKey(int keyCode) {
		routeKey(keyCode, 0);
	}

	/**
	 * Sends a key through the layers in order: open navigation bar and its menus, text selection,
	 * custom editor, modal dialog, top overlay, then for a plain window the tab strip, address bar
	 * and navigation bar or page. result[0] carries flag 4 between the stages and decides which
	 * later stages run. Ends by painting any pending mask.
	 */
	private void routeKey(int keyCode, int state)
	{
		int[] result = new int[] { 0 };
		CardList page = currentPage();
		// While the navigation bar is open, unless it is the list style in state 0, the window's
		// menu and popup get the key first, then handleCommand.
		if (isActive() && (config.style != 2 || config.state != 0)) {
			MenuList menu;
			if ((menu = page.getCurrentMenu()) != null && page.handleMenuKey(menu, keyCode)) {
				return;
			}
			MenuList popup;
			if ((popup = page.popupMenu) != null && page.handleMenuKey(popup, keyCode)) {
				return;
			}
			page.handleCommand(keyCode, state, page.getCurrentCard());
		} else {
			if (TextSelection.getInstance().handleKey(page, state, keyCode)) {
				return;
			}
			if (TextEditor.isCustomMode()) {
				page.applyAction(keyCode, state, new int[] { 0 });
				return;
			}
			// A dialog accepts only navigation, soft, menu keys, key 8 and -2035; other keys are
			// dropped.
			if (isModal()) {
				if (!ItemListScreen.isNavigationKey(keyCode)
						&& !ItemListScreen.isSoftKeyCode(keyCode)
						&& keyCode != 8
						&& !ItemListScreen.isMenuKey(keyCode)
						&& keyCode != -2035) {
					return;
				}
				canvas.handleAction(keyCode, state, result);
				return;
			}
			if (hasScreens()) {
				page.handleAction(keyCode, state, result);
				return;
			}
			// The tab strip sees the key first; depending on flag 4 the address bar, then the
			// list-style navigation bar or the page, and then the earlier stages again.
			processKeyInput(keyCode, result);
			if (!Geometry.hasFlag(result[0], 4)) {
				handleInput(keyCode, result);
				if (!Geometry.hasFlag(result[0], 4)) {
					if (config.state == 0 && config.style == 2) {
						config.handleKey(keyCode, result);
						page.handleCommand(keyCode, state, page.getCurrentCard());
					} else {
						page.handleAction(keyCode, state, result);
					}
					if (Geometry.hasFlag(result[0], 4)) {
						handleInput(keyCode, result);
					}
				}
				if (Geometry.hasFlag(result[0], 4)) {
					processKeyInput(keyCode, result);
				}
			}
		}
		updateScreen();
	}

	// 点击按钮之后的分发
	public final void commandAction(Command command, Displayable screen) {
		try {
			// An empty-label SCREEN command on a MenuText, the kind List.SELECT_COMMAND is,
			// becomes the list's default command unless the list is in mode 2.
			if (command.getLabel().length() == 0 && command.getCommandType() == 1
					&& screen instanceof MenuText) {
				MenuText backScreen = (MenuText)screen;
				if (backScreen.mode != 2){
					command = backScreen.defaultCommand;
				}
			}
			// Every Command3 id but okCommand (the TextBoxes' OK, a soft key of the in-canvas
			// dialog as well) ends at the return below, so none of them reaches the generic dispatch.
			if (command instanceof Command3 && command != okCommand) {
				Command3 cmd = (Command3)command;
				Displayable current = screen;
				switch (cmd.code) {
				// 600 puts the picked clipboard entry into the screen below the list: the editor
				// when pickToEditor is set, otherwise the previous TextBox at its caret or the
				// first TextField of a Form. No selection just returns to that screen.
				case 600:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
						display.setCurrent((Displayable) historyStack.pop());
						return;
					}
					String text = (String) SettingsStore.history.elementAt(selectedIndex);
					Displayable previous = (Displayable) historyStack.pop();
					if (pickToEditor) {
						if (TextEditor.isCustomMode()) {
							TextEditor.getInstance().insertText(text);
							TextEditor.getInstance().updateEmptyState();
						} else {
							appendText(text);
						}
						display.setCurrent(previous);
						pickToEditor = false;
						return;
					}
					try {
						if (previous instanceof TextBox) {
							TextBox box = (TextBox) previous;
							// An entry longer than the free room (max 100, holding 90, entry 15)
							// shows string 123 and pushes the box back, so the list's back command
							// still finds it.
							if (text.length() > box.getMaxSize() - box.size()) {
								showMessage(ResourceCache.getString(123), null);
								historyStack.push(box);
								return;
							}
							try {
								// Inserting at the caret can fail on some implementations; the
								// entry is then appended instead.
								box.insert(text, box.getCaretPosition());
							} catch (Exception e) {
								box.setString(box.getString() + text);
							}
						} else if (previous instanceof Form) {
							Form form = (Form) previous;
							// Only the form's first TextField receives the entry.
							for (int i = 0; i < form.size(); i++) {
								Item item;
								if ((item = form.get(i)) instanceof TextField) {
									TextField field = (TextField) item;
									if (text.length() > field.getMaxSize() - field.size()) {
										showMessage(ResourceCache.getString(123), null);
										historyStack.push(form);
										return;
									}
									try {
										field.insert(text, field.getCaretPosition());
										break;
									} catch (Exception e) {
										field.setString(field.getString() + text);
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						showInputError();
						return;
					}
					display.setCurrent(previous);
					return;
				}
				// 601 deletes the selected entry from the history and from the list.
				case 601:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						SettingsStore.history.removeElementAt(selectedIndex);
						((List) current).delete(selectedIndex);
						return;
					}
					break;
				}
				// 602 asks to confirm clearing the whole clipboard history; clearAllCommand
				// finishes it.
				case 602:
					if (!SettingsStore.history.isEmpty()) {
						historyStack.push((List) current);
						Geometry.showConfirm(display, ResourceCache.getString(135), current, 0, 0, clearAllCommand);
						return;
					}
					break;
				case 603:
					pickToEditor = false;
					display.setCurrent((Displayable) historyStack.pop());
					return;
				// 604 edits the selected entry in a TextBox with 512 chars of room; 605 saves and
				// 606 cancels.
				case 604:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
						showMessage(ResourceCache.getString(68), null);
						return;
					}
					historyStack.push(current);
					String text = (String) SettingsStore.history.elementAt(selectedIndex);
					int maxSize = Platform.getInstance().clampBufferSize(text.length() + 512);
					// The title carries the history index, read back by command 605
					TextBox box = new TextBox("[" + selectedIndex + "]", text, maxSize, 0);
					box.addCommand(new Command3(ResourceCache.getString(70), (short) 605));
					box.addCommand(new Command3(ResourceCache.getString(73), (short) 606, 3, 3));
					box.setCommandListener(this);
					display.setCurrent(box);
					return;
				}
				case 605:
				{
					TextBox box = (TextBox) current;
					String title = box.getTitle();
					String text = box.getString();
					// A title of "[3]" gives index 3.
					int index = Integer.parseInt(title.substring(1, title.length() - 1));
					List list = (List) historyStack.pop();
					// Saving empty text deletes the entry; other text replaces it, and the list
					// row shows at most 100 chars.
					if (Geometry.isEmpty(text)) {
						SettingsStore.history.removeElementAt(index);
						list.delete(index);
					} else {
						SettingsStore.history.setElementAt(text, index);
						if (text.length() > 100) {
							text = text.substring(0, 100);
						}
						list.set(index, text, null);
					}
					display.setCurrent(list);
					return;
				}
				case 606:
					display.setCurrent((List) historyStack.pop());
					return;
				// 607 copies the editing box's text to the clipboard history; 608 closes it.
				case 607:
					pushClipboardText(((TextBox) current).getString(), this);
					return;
				case 608:
					showMainScreen();
					return;
				// 700 copies the picked recent entry into the TextBox below the list.
				case 700:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						String text = (String) SettingsStore.recent.elementAt(selectedIndex);
						TextBox box = (TextBox) historyStack.pop();
						box.setString(text);
						display.setCurrent(box);
						return;
					}
					break;
				}
				// 800 dials the number typed in the phone box through a tel: request; an empty
				// number shows the input error.
				case 800:
				{
					TextBox box = (TextBox) current;
					String number;
					if ((number = box.getString()) != null && number.length() != 0) {
						showMainScreen();
						openExternal("tel:" + number);
						return;
					}
					showInputError();
					return;
				}
				// 900 copies the picked search term into the search form's first field; errors
				// fall through to the generic handling.
				case 900:
				{
					int selectedIndex;
					if ((selectedIndex = ((List) current).getSelectedIndex()) != -1) {
						try {
							String text = (String) SettingsStore.bookmarks.elementAt(selectedIndex);
							Form form = (Form) historyStack.pop();
							((TextField) form.get(0)).setString(text);
							display.setCurrent(form);
							return;
						} catch (Exception e) {}
					}
					break;
				}
				default:
					break;
				}
				return;
			}
		} catch (Exception e) {
			showMainScreen();
		}
		try {
			// TextBox commands of the generic path; each ends with a repaint request.
			if (screen instanceof TextBox) {
				TextBox box = (TextBox)screen;
				String text = box.getString();
				// The address box opens non-blank text in a new window and always returns to the
				// canvas.
				if (command == confirmCommand) {
					if (text != null && text.trim().length() > 0) {
						openPage(text);
					}
					showMainScreen();
					return;
				}
				if (command == flagsCommandPending) {
					currentPage().getCurrentCard()
							.setTextChars(text.toCharArray());
					showMainScreen();
				} else if (command == okCommand) {
					if (TextEditor.isCustomMode()) {
						TextEditor.getInstance().setText(text);
					} else if (TextEditor.getInstance().inputType == 2) {
						UrlSuggestions.getInstance()
								.submitInput(text, 0);
					} else if (TextEditor.getInstance().inputType == 0) {
						appendText(text);
					}
					showMainScreen();
				} else if (command == cancelCommand3) {
					boolean opened = false;
					if (Geometry.isPrintable(text)) {
						opened = currentPage().findText(text);
					}
					showMainScreen();
					if (!opened) {
						WebClient.controller
								.showMessage(ResourceCache.getString(157));
					}
				} else if (command == backCommand4 || command == closeCommand) {
					showMainScreen();
				} else if (command == backCommand3) {
					box.setString("");
				} else if (command == detailCommand || command == moreCommand) {
					historyStack.push(box);
					showAccessList();
				} else if (command == backCommand2) {
					historyStack.push(box);
					showSavedItems();
				} else if (command == searchCommand) {
					pushClipboardText(box.getString(), (Displayable) null);
				}
				requestRepaint(2359418);
				return;
			}
			// List commands: back and close empty historyStack first; the clear-data, zoom and
			// info commands pass the list's flags or selected row on.
			if (screen instanceof List) {
				if (command == backCommand4 || command == closeCommand) {
					if (historyStack != null) {
						historyStack.removeAllElements();
					}
					showMainScreen();
				} else if (command == flagsCommand) {
					((List) screen).getSelectedFlags(SettingsStore.visibility);
					clearSelected(SettingsStore.visibility);
				} else if (command == cancelCommand4) {
					showFullImage(((List) screen).getSelectedIndex());
				} else if (command == infoCommand) {
					showInputDialog(((List) screen).getSelectedIndex());
				}
				requestRepaint(2359418);
				return;
			}
			// Form commands, for the search form built by showPageForm.
			if (screen instanceof Form) {
				Form form = (Form) screen;
				if (command == dismissCommand || command == backCommand4
						|| command == closeCommand) {
					showMainScreen();
					return;
				}
				// showPageForm puts the TextField at position 0 and the engine ChoiceGroup at
				// position 1.
				TextField field = (TextField) form.get(0);
				// Records the term among recent terms, selects the engine, drops the choice group
				// and loads the engine address with %s replaced by the URL-encoded term in a new
				// or reused window (flag 4).
				if (command == applyCommand) {
					ChoiceGroup group = (ChoiceGroup) form
							.get(1);
					String urlText = field.getString();
					pushRecent(urlText,
							SettingsStore.bookmarks);
					getSettings().selectPage(group.getSelectedIndex());
					showMainScreen();
					form.delete(1);
					String pageUrl;
					if ((pageUrl = getSettings().currentPageUrl()) != null) {
						loadUrl(Geometry.replaceText(pageUrl, "%s",
								Geometry.urlEncode(urlText)),
								0, 9, createPage((byte) 0, null, (byte) 4));
					}
				} else if (command == detailCommand) {
					historyStack.push(form);
					showAccessList();
				} else if (command == backCommand3) {
					field.setString("");
				} else if (command == searchCommand) {
					pushClipboardText(field.getString(), (Displayable) null);
				} else if (command == backCommand2) {
					historyStack.push(form);
					showInputHistory();
				}
				return;
			}
			if (command == backCommand4 || command == closeCommand) {
				showMainScreen();
				return;
			}
			// Empties the clipboard history, shows the canvas and pops the list 602 pushed.
			if (command == clearAllCommand) {
				SettingsStore.history.removeAllElements();
				display.setCurrent(this);
				historyStack.pop();
				return;
			}
			if (command == backCommand5
					|| command == doneCommand) {
				display.setCurrent((Displayable) historyStack.pop());
			}
			return;
		} catch (Exception e) {
			showMainScreen();
			return;
		}
	}

	/**
	 * Returns the display to the canvas and raises the current card's version so it is redrawn;
	 * nothing more when no window exists.
	 */
	public final void showMainScreen() {
		display.setCurrent(this);
		CardList currentPage;
		if ((currentPage = currentPage()) != null) {
			currentPage.requestRepaint();
			ItemInfo currentCard;
			if ((currentCard = currentPage.getCurrentCard()) != null) {
				currentCard.version++;
			}
		}
	}

	/**
	 * Runs an action with value -128 and no data.
	 */
	public final void applyStatus(byte status) { dispatchEvent(status, (byte)-128, null); }

  /**
   * Central switch from action codes to handlers; codes not listed do nothing, and -103, -102,
   * -101 and 97 return at once.
   */
  public final void dispatchEvent(byte action, byte value, Object obj)
  {
    switch (action) {
      case -127: // '\201'
        // First call: handleError opens a confirmation dialog that stores this action. Its soft
        // key re-dispatches the action while the dialog is still modal, so handleError then
        // returns false and the exit goes ahead.
        if (handleError(action, (byte) -1, null))
        {
          return;
        }
        // Exit clears browsing history first when the exit dialog's checkbox was ticked.
        clearBrowsingData();
        exitApp();
        return;

      case 54: // '6'
        tryAutoRefresh(0);
        return;

      case -120:
        dispatchCommand(value, obj);
        return;

      case 41: // ')'
        processResult(obj);
        return;

      case 11: // '\013'
        // 11 steps forward; on the last card it resets the card's navigator instead.
        if (currentPage().hasNext())
        {
          currentPage().focusNext();
        }
        else
        {
          refreshPageInfo();
        }
        return;

      case 12: // '\f'
        currentPage().focusPrevious();
        return;

      case 13: // '\r'
        startTask();
        return;

      case -54:
        closeScreen();
        updateLayout();
        return;

      case 14: // '\016'
        reloadCurrent();
        return;

      case -35: // '\335'
        NavShortcutStore.getInstance().showFormatMenu();
        return;

      case -94: // '\242'
        dispatchAction(value, obj);
        return;

      case 1: // '\001'
        onResume();
        return;

      case 2: // '\002'
        updateStatus();
        return;

      case -56: // '\310'
        // -56 replaces the main screen with a ProgressScreen of mode 3 and shows it.
        webClient.mainScreen = new ProgressScreen(webClient, 3);
        display.setCurrent(webClient.mainScreen);
        return;

      case -98: // '\236'
        String[] ss1 = null;
        if ((ss1 = (String[]) obj) != null)
        {
          dispatchPageCommand(currentPage(), ss1, (byte) 1);
        }
        return;

      case 61: // '='
        saveImage();
        return;

      case 62: // '>'
        refreshPageInfo();
        return;

      case 50: // '2'
        dispatchPageCommand(currentPage(), (String[]) obj, (byte) 0);
        return;

      case 8: // '\b'
        openHistoryPage();
        return;

      case 71: // 'G'
        openPanel(0, 1);
        return;

      case -53: // 'Ë'
      case -52:
        CardList l11 = currentPage();
        PageNavigator fmr = l11.getCurrentCard().navigator;
        // -52 follows the navigator's selection, -53 its root item; the window closes first unless
        // the target is ext:close_window, and the target then loads in the page current after
        // that.
        String s = (action == -52) ? fmr.selection.data() : fmr.rootItem.data();
        if (!"ext:close_window".equals(s))
        {
          removePage(l11);
        }
        navigateTo(s);
        updateLayout();
        return;

      case 63: // '?'
        toggleDownloadMode();
        return;

      case 64: // '@'
        savePage();
        return;

      case -103: // '\231'
        return;

      case 98: // 'b'
        // 98 selects the window whose index is the value, as the tab menu items carry.
        selectPage(value);
        return;

      case 4: // '\004'
        openBookmarks();
        return;

      case 5: // '\005'
        showPageForm();
        return;

      case 45: // '-'
        showMainMenu();
        return;

      case -55: // '\311'
        pageLoader.showNextMessage(true);
        return;

      case 6: // '\006'
        openDefaultPage();
        return;

      case 7: // '\007'
        openHelpPage();
        return;

      case 46: // '.'
        if (handleError(action, (byte) -1, null))
        {
          return;
        }
        resetState(false);
        return;

      case -124:
        currentPage().selectOption(currentPage().getFocusedCard(), value);
        return;

      case 52: // '4'
        if (handleError(action, (byte) -1, null))
        {
          return;
        }
        resetState(true);
        return;

      case 53: // '5'
        nextLevel();
        return;

      case 74: // 'J'
        if (handleError(action, (byte) -1, obj))
        {
          return;
        }
        DownloadListController.instance.openTask((DownloadItem) obj);
        return;

      case 66: // 'B'
        if (Geometry.hasText(SettingsStore.quickUrl))
        {
          navigateTo(SettingsStore.quickUrl);
        }
        return;

      case 91: // '['
        showInputDialog(1);
        return;

      case 55: // '7'
        // 55 calls setCurrent(null), which in MIDP asks the platform to move the application to
        // the background.
        display.setCurrent(null);
        return;

      case 21: // '\025'
        onPreviousTab();
        return;

      case 22: // '\026'
        onNextTab();
        return;

      case 23: // '\027'
        onNewTab();
        return;

      case 24: // '\030'
        onCloseTab();
        return;

      case 25: // '\031'
        onCloseOtherTabs();
        return;

      case 33: // '!'
        buildPageInfo();
        return;

      case 34: // '"'
        buildCacheMenu();
        return;

      case 35: // '#'
        downloadTask = new ScrollMenu(currentPage().getCurrentCard());
        downloadTask.open();
        return;

      case 36: // '$'
        showZoomMenu();
        return;

      case 77: // 'M'
        showColorScheme(2);
        return;

      case -126: // '\202'
        TextEditor.getInstance().handleCommand(value);
        return;

      case 78: // 'N'
        showColorScheme(3);
        return;

      case 79: // 'O'
        showColorScheme(4);
        return;

      case 75: // 'K'
        showColorScheme(0);
        return;

      case 38: // '&'
        showNavList(1);
        return;

      case -121: // '\207'
        currentPage().overlay.onKey(value);
        return;

      case 76: // 'L'
        showColorScheme(1);
        return;

      case -100: // '\234'
        showMainMenu();
        return;

      case 96: // '`'
        TextSelection.getInstance().reset();
        return;

      case 56: // '8'
        setRenderMode(2);
        return;

      case 122: // 'z'
        currentPage().getCurrentCard().toggleDragDir();
        updateLayout();
        return;

      case -122:
        if (DownloadListController.instance == null)
        {
          return;
        }
        DownloadListController.instance.onKey(value);
        return;

      case 57: // '9'
        setRenderMode(1);
        return;

      case 58: // ':'
        setRenderMode(0);
        return;

      case -99:
        DownloadListController.instance.submitOfflineRename();
        return;

      case 123: // '{'
        if (currentPage().isInputAllowed())
        {
          toggleFlag();
        }
        return;

      case 124: // '|'
        if (currentPage().isInputAllowed())
        {
          showAbout();
        }
        return;

      case 120: // 'x'
        relayout(true);
        return;

      case -102:
        return;

      case 94: // '^'
        showInputDialog(4);
        return;

      case 68: // 'D'
        switchToLevel(1);
        return;

      case 89: // 'Y'
        toggleTextSelection();
        return;

      case 101: // 'e'
        SidebarStore.showTrafficPage(false);
        return;

      case 109: // 'm'
        FileBrowser.nextFile();
        return;

      case 110: // 'n'
        closeScreen();
        setSoftKey((Command3) null, 2);
        // 110 closes the file browser and hands FileBrowser the current directory joined with the
        // picked file name.
        FileBrowser.selectFile(new StringBuffer().append(FileBrowser.currentDir).append(FileBrowser.fileNames[FileBrowser.currentIndex]).toString());
        return;

      case 108: // 'l'
        downloadFile((ItemInfo) obj);
        return;

      case 105: // 'i'
        saveDownloadedFile((ItemInfo) obj);
        return;

      case 103: // 'g'
        saveDownload((ItemInfo) obj);
        return;

      case 88: // 'X'
        copySelection();
        return;

      case 67: // 'C'
        switchToLevel(0);
        return;

      case 107: // 'k'
        closeScreen();
        // 107 closes the file browser and focuses the element at FileBrowser's current index in
        // the card now shown.
        ItemInfo currentCard = currentPage().getCurrentCard();
        currentCard.focusIndex = FileBrowser.currentIndex;
        currentCard.navigator.setFocus(currentCard.focusBlock, currentCard.focusIndex, 2);
        setSoftKey((Command3) null, 2);
        return;

      case -104: // '\230'
        showOptionsMenu();
        return;

      case 44: // ','
        openPanel(0, 0);
        return;

      case 95: // '_'
        if (Geometry.hasText(SidebarStore.adviseMenuUrl))
        {
          navigateTo(SidebarStore.adviseMenuUrl);
        }
        return;

      case 102: // 'f'
        currentPage().getCurrentCard().scrollTo(-1, -1);
        updateLayout();
        return;

      case -101: // '\233'
        return;

      case 15: // '\017'
        openUrl(obj);
        return;

      case 16: // '\020'
        if (handleError(action, (byte) -1, obj))
        {
          updateLayout();
          return;
        }
        openSavedUrl(obj);
        return;

      case 28: // '\034'
        enableViewMode();
        return;

      case 29: // '\035'
        resetViewMode();
        return;

      case 48: // '0'
        sendSaveToCommand();
        return;

      case 47: // '/'
        handleDownloadCommand();
        return;

      case 82: // 'R'
        setViewMode((byte) 1);
        return;

      case 81: // 'Q'
        openUrlBox();
        return;

      case 43: // '+'
        startDownload((Object[]) obj);
        return;

      case 100: // 'd'
        applySettings(obj);
        return;

      case 99: // 'c'
        clearAndNotify();
        return;

      case 106: // 'j'
        showUrlInput();
        return;

      case 9: // '\t'
        SidebarStore.openWebUrlSafe(currentPage().getCurrentCard());
        return;

      case 97: // 'a'
        return;

      case 121: // 'y'
        handleFormResult(obj);
        return;

      case 83: // 'S'
        promoteNavShortcut();
        return;

      case 84: // 'T'
        markNavShortcut();
        return;

      case 85: // 'U'
        unpinNavShortcut();
        return;

      case 86: // 'V'
        removeNavShortcut();
        return;

      case 87: // 'W'
        pinNavShortcut();
        return;
    }
  }

  /**
   * The message is picked from the pause flag before init, so it reflects the state before the
   * switch.
   */
  private void toggleTextSelection()
  {
    showMessage(ResourceCache.getString(TextSelection.getInstance().pauseFlag ? 142 : 143), null);
    TextSelection.getInstance().init();
  }

  private void pinNavShortcut()
  {
    // Each shortcut action gets the entry index from the current card; -1 means the card is not a
    // shortcut entry and nothing happens. Pinning writes mode 1.
    int idx = NavShortcutStore.readNavIndex(currentPage().getCurrentCard());
    if (idx != -1)
    {
      NavShortcutStore.getInstance().writeNavFile(idx, 1);
    }
  }

  private void removeNavShortcut()
  {
    int idx = NavShortcutStore.readNavIndex(currentPage().getCurrentCard());
    if (idx != -1)
    {
      NavShortcutStore.getInstance().removeAt(idx);
    }
  }

  private void unpinNavShortcut()
  {
    // Unpinning writes mode 0.
    int idx = NavShortcutStore.readNavIndex(currentPage().getCurrentCard());
    if (idx != -1)
    {
      NavShortcutStore.getInstance().writeNavFile(idx, 0);
    }
  }

  private void markNavShortcut()
  {
    int idx = NavShortcutStore.readNavIndex(currentPage().getCurrentCard());
    if (idx != -1)
    {
      NavShortcutStore.getInstance().markDirty(idx);
    }
  }

  private void promoteNavShortcut()
  {
    int idx = NavShortcutStore.readNavIndex(currentPage().getCurrentCard());
    if (idx != -1)
    {
      NavShortcutStore.getInstance().promoteEntry(idx);
    }
  }

  /**
   * Action 121 from a confirm dialog: obj is {request Object[], context Object[], optional fill
   * text}. Fill text is stored with the request's slot 13, which is then cleared, and the request
   * starts only when its address has text.
   */
  private void handleFormResult(Object obj)
  {
    Object[] aobj1;
    if ((aobj1 = (Object[]) obj) != null)
    {
      Object[] aobj2 = (Object[]) aobj1[0];
      // An optional third entry carries values to fill into the form before submitting
      if (aobj1.length > 2 && aobj1[2] != null)
      {
        PageNavigator.storeCache((Object[]) aobj2[13], (String) aobj1[2]);
        aobj2[13] = null;
      }
      if (Geometry.hasText((String) aobj2[0]))
      {
        startPageRequest(aobj2, (Object[]) aobj1[1]);
      }
    }
  }

  /**
   * Saves the settings form: each control name from buildSettingsMenu sets one setting. Only a
   * change of render mode ("1") sets flag, which makes the page reload. After the loop settings
   * are saved, favourites refreshed, caches flushed and the display rebuilt; then string 218 shows
   * and the settings window closes.
   */
  private void applySettings(Object obj)
  {
    boolean flag = false;
    CardList l3 = currentPage();
    ItemInfo an1 = (obj == null) ? l3.getCurrentCard() : (ItemInfo) obj;
    if (an1 != null)
    {
      GameCanvas _this = this;
      // Row 0 holds the setting keys, row 1 the submitted values
      String[][] ss = an1.navigator.collectAllValues();
      for (int i = 0; i < ss[0].length; i++)
      {
        // Selects post their option index as text, parsed with Byte.parseByte.
        if ("1".equals(ss[0][i]))
        {
          byte b1 = Byte.parseByte(ss[1][i]);
          if (b1 != SettingsStore.mode)
          {
            SettingsStore.changed = true;
            flag = true;
            SettingsStore.mode = b1;
          }
        }
        else if ("3".equals(ss[0][i]))
        {
          // "3": a non-zero level also becomes rank, the value toggleDownloadMode returns to.
          if (Byte.parseByte(ss[1][i]) != 0)
          {
            if (SettingsStore.rank != Byte.parseByte(ss[1][i]))
            {
              SettingsStore.rank = Byte.parseByte(ss[1][i]);
            }
          }
          SettingsStore.level = Byte.parseByte(ss[1][i]);
        }
        else if ("12".equals(ss[0][i]))
        {
          SettingsStore.speed = Byte.parseByte(ss[1][i]);
        }
        else if ("13".equals(ss[0][i]))
        {
          SettingsStore.scale = Byte.parseByte(ss[1][i]);
        }
        else if ("2".equals(ss[0][i]))
        {
          SettingsStore.volume = Byte.parseByte(ss[1][i]);
        }
        else if ("21".equals(ss[0][i]))
        {
          // Checkbox values are the empty string when unchecked, so emptiness tests the box.
          if ("".equals(ss[1][i]))
          {
            SettingsStore.clearFlag(0);
          }
          else
          {
            SettingsStore.setFlag(0);
          }
        }
        else if ("22".equals(ss[0][i]))
        {
          if ("".equals(ss[1][i]))
          {
            SettingsStore.clearFlag(1);
          }
          else
          {
            SettingsStore.setFlag(1);
          }
        }
        else if ("23".equals(ss[0][i]))
        {
          SettingsStore.pace = Byte.parseByte(ss[1][i]);
        }
        else if ("24".equals(ss[0][i]))
        {
          SettingsStore.soundOn = !ss[1][i].equals("");
        }
        else if ("6".equals(ss[0][i]))
        {
          SettingsStore.vibrate = !ss[1][i].equals("");
        }
        else if ("7".equals(ss[0][i]))
        {
          SettingsStore.height = (byte) ((ss[1][i].equals("")) ? 0 : 1);
        }
        else if ("ext:bh_bt".equals(ss[0][i]))
        {
          SettingsStore.pitch = Byte.parseByte(ss[1][i]);
        }
        else if ("14".equals(ss[0][i]))
        {
          SettingsStore.loops = Byte.parseByte(ss[1][i]);
        }
        else if ("12".equals(ss[0][i]))
        {
          SettingsStore.speed = Byte.parseByte(ss[1][i]);
        }
        else if ("20".equals(ss[0][i]))
        {
          SettingsStore.tone = (byte) ((ss[1][i].equals("")) ? 0 : 1);
        }
        else if ("25".equals(ss[0][i]))
        {
          SettingsStore.paused = ss[1][i].equals("");
        }
        else if ("25".equals(ss[0][i]))
        {
          SettingsStore.paused = ss[1][i].equals("");
        }
        else if ("ext:bh_uz".equals(ss[0][i]))
        {
          SettingsStore.autoSave = !ss[1][i].equals("");
        }
        else if ("15".equals(ss[0][i]))
        {
          // "15" posts its own name when checked.
          SettingsStore.shade = "15".equals(ss[1][i]) ? (byte) 1 : (byte) 0;
        }
        else if ("16".equals(ss[0][i]))
        {
          // Leaving the placeholder text (string 248, or 252 below) stores an empty value.
          SettingsStore.playerName = ResourceCache.getString(248).equals(ss[1][i]) ? "" : ss[1][i];
        }
        else if ("17".equals(ss[0][i]))
        {
          SettingsStore.playerTag = ResourceCache.getString(252).equals(ss[1][i]) ? "" : ss[1][i];
        }
        else if ("18".equals(ss[0][i]))
        {
          SettingsStore.count = Byte.parseByte(ss[1][i]);
        }
        else if ("26".equals(ss[0][i]))
        {
          SettingsStore.hintsOn = !ss[1][i].equals("");
        }
        else if ("27".equals(ss[0][i]))
        {
          SettingsStore.trail = !ss[1][i].equals("");
        }
        else if ("29".equals(ss[0][i]))
        {
          SettingsStore.depth = Byte.parseByte(ss[1][i]);
        }
        else if ("30".equals(ss[0][i]))
        {
          SettingsStore.hidden = !ss[1][i].equals("");
        }
        else if ("31".equals(ss[0][i]))
        {
          SettingsStore.fullscreen = !ss[1][i].equals("");
        }
        else if ("10".equals(ss[0][i]))
        {
          // "10" sets the number of shortcut slots and tells NavShortcutStore only when it
          // changed.
          byte cnt = Byte.parseByte(ss[1][i]);
          if (cnt != SettingsStore.slot)
          {
            SettingsStore.slot = cnt;
            NavShortcutStore.getInstance().updateSlotCount(true);
          }
        }
        else if ("33".equals(ss[0][i]))
        {
          SettingsStore.width = Byte.parseByte(ss[1][i]);
        }
        else if ("28".equals(ss[0][i]))
        {
          SettingsStore.index2 = Byte.parseByte(ss[1][i]);
        }
        else if ("34".equals(ss[0][i]))
        {
          // A new key mode is applied at once.
          byte y1 = Byte.parseByte(ss[1][i]);
          if (InputSettings.getKeyMode() != y1)
          {
            InputSettings.setKeyMode(y1);
            InputSettings.apply();
          }
        }
        else if ("37".equals(ss[0][i]))
        {
          InputSettings.penMode = Byte.parseByte(ss[1][i]);
        }
        else if ("35".equals(ss[0][i]))
        {
          // "35" is the language: picking the language already in use drops any override; another
          // sets serverUrl and marks settings changed, so the next loadStartPage fetches resources
          // again.
          String serverUrl;
          if (Geometry.hasText(serverUrl = ss[1][i]))
          {
            if (Geometry.textEquals(serverUrl, SettingsStore.serverId))
            {
              if (SettingsStore.serverUrl != null)
              {
                SettingsStore.serverUrl = null;
              }
            }
            else
            {
              SettingsStore.serverUrl = serverUrl;
              SettingsStore.changed = true;
            }
          }
        }
        else
        {
          byte nh;
          if ("36".equals(ss[0][i]) &&
              (nh = Byte.parseByte(ss[1][i])) != SettingsStore.tier)
          {
            SettingsStore.tier = nh;
          }
        }
      }
      // Runs only after a card was found; the message, close and reload below run in every case.
      SettingsStore.resetAndSave();
      _this.refreshFavorite(true);
      Geometry.flushCache();
      _this.applyDisplaySettings();
    }
    boolean flag2 = flag;
    showMessage(ResourceCache.getString(218), null);
    closeScreen();
    if (flag2)
    {
      reloadCurrent();
    }
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  /**
   * A default-size image opens an LCDUI list of zoom choices, whose select command passes the row
   * to showFullImage; otherwise the card's bytes open as an image page.
   */
  private void showZoomMenu()
  {
    CardList l3 = currentPage();
    ItemInfo child = l3.getCurrentCard();
    if (l3 != null && child != null)
    {
      if (child.isDefaultSize())
      {
        GameCanvas _this = this;
        MenuText list = new MenuText(ResourceCache.getString(40));

        list.append("100%", null);
        list.append("300%", null);
        list.append("500%", null);
        list.append(ResourceCache.getString(103), null);
        list.append(ResourceCache.getString(102), null);
        list.setSelectedIndex(0, true);
        list.addCommand(_this.cancelCommand4);
        list.addCommand(_this.backCommand4);
        list.setCommandListener(_this);
        _this.display.setCurrent(list);
        ((BaseCanvas) _this).requestRepaint(2359418);
        return;
      }
      loadPageStream(l3, child.getText(), child.url);
    }
  }

  private void resetViewMode()
  {
    setViewMode((byte) 0);
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  private void enableViewMode()
  {
    setViewMode((byte) 1);
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  /**
   * Walks from the last window down so indexes still to visit do not shift; removePage lowers
   * activeIndex for each window closed below it. With four windows and 2 active: 3 closes, 1
   * closes (active becomes 1), 0 closes, leaving one window.
   */
  private void onCloseOtherTabs()
  {
    GameCanvas _this = this;
    if (items.size() > 1)
    {
      for (int i = _this.items.size() - 1; i >= 0; i--)
      {
        if (i != _this.activeIndex)
        {
          _this.closePageAt(i);
        }
      }
    }
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  private void onCloseTab()
  {
    closeScreen();
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  private void onNewTab()
  {
    createPage((byte) 1, null, (byte) 0);
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  private void onNextTab()
  {
    selectNextPage();
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  private void onPreviousTab()
  {
    selectPreviousPage();
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  /**
   * Action 16 from an ext:delete_theme: link, after the confirmation handleError shows: activates
   * resource set n and rebuilds the menu.
   */
  private void openSavedUrl(Object obj)
  {
    ResourceCache.setActive(Geometry.parseInt((String) obj));
    SettingsStore.buildMenu();
    ((BaseCanvas) this).requestRepaint(2359418);
  }

  /**
   * Action 15 from an ext:use_theme: link: switches to level n with every switchLevel step (flags
   * 31).
   */
  private void openUrl(Object obj)
  {
    this.switchLevel(Geometry.parseInt((String) obj), 31);
  }

  /**
   * Opens the menu page SettingsStore.buildMenu returns in an overlay window with addCommand on
   * the right.
   */
  private void openDefaultPage()
  {
    openPage(SettingsStore.buildMenu(), null, this.addCommand);
  }

  /**
   * Builds the save form for the current card's image bytes: the file name is the last path
   * segment of the resolved address without its query, given an extension from the data when it
   * has none. The bytes go to the window's data for saveDownloadedFile. Errors are swallowed.
   */
  private void saveImage()
  {
    GameCanvas _this = this;
    try
    {
      CardList cards = _this.currentPage();
      ItemInfo card = cards.getCurrentCard();
      byte[] data = card.getText();
      if (data == null || data.length == 0)
      {
        return;
      }
      String url = card.resolvedText();
      String name = null;
      if (url != null)
      {
        // A resolved address ending in "/pic.php?id=3" gives the name "pic.php".
        int last = url.lastIndexOf('/');
        name = url.substring(last + 1);
        int query = name.indexOf('?');
        if (query != -1)
        {
          name = name.substring(0, query);
        }
      }
      String uri = name;
      if (name != null && uri.length() > 0)
      {
        // Append an extension matching the image data when the name has none
        if (!uri.endsWith(".png") && !uri.endsWith(".jpg") && !uri.endsWith(".gif"))
        {
          String ext;
          String base = uri;
          // JPEG data adds ".jpg" to the whole name ("pic.php" plus ".jpg"); data of no known type
          // strips the last extension and uses ".png", so "logo.bmp" becomes "logo" with ".png".
          if (!Geometry.isPng(data))
          {
            if (Geometry.isJpeg(data))
            {
              ext = ".jpg";
            }
            else if (Geometry.isGif(data))
            {
              ext = ".gif";
            }
            else
            {
              int dot = uri.lastIndexOf('.');
              if (dot > 0)
              {
                base = uri.substring(0, dot);
              }
              ext = ".png";
            }
          }
          else
          {
            ext = ".png";
          }
          uri = Geometry.withSuffix(base, ext);
        }
      }
      byte[] uriBytes = Geometry.toBytes(uri);
      byte[] imageBytes = data;
      byte[] argArray = uriBytes;
      GameCanvas dis = _this;
      cards.data = imageBytes;
      String argString = ResourceCache.getString(565);
      byte[] argBytes = Geometry.toBytes(argString);
      dis.requestSave(argBytes, argArray, "ext:ds");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Builds the save form for the current page: the name is its title (or titleText) without '/'
   * and ':' after the first character, cut to 12 chars, with string 562 when that leaves nothing.
   * The card is kept in the window's tag for savePageFile.
   */
  private void savePage()
  {
    GameCanvas _this = this;
    try
    {
      CardList cards = _this.currentPage();
      ItemInfo card = cards.getCurrentCard();
      if (card == null)
      {
        return;
      }
      String title = ResourceCache.getString(583);
      byte[] titleBytes = Geometry.toBytes(title);
      String pageTitle = card.getTitle();
      if (Geometry.isEmpty(pageTitle))
      {
        pageTitle = _this.titleText;
      }
      // A title "a:b/c" loses ':' and '/' and becomes "abc".
      int i1 = pageTitle.indexOf('/');
      int i2 = pageTitle.indexOf(':');
      if (i1 >= 0 || i2 >= 0)
      {
        // Strip path and scheme separators (the first character is kept)
        StringBuffer sb = new StringBuffer(pageTitle.length());
        sb.append(pageTitle);
        for (int i = sb.length() - 1; i > 0; i--)
        {
          char c = sb.charAt(i);
          if (c == '/' || c == ':')
          {
            sb.deleteCharAt(i);
          }
        }
        pageTitle = sb.toString();
      }
      if (pageTitle != null && pageTitle.length() > 12)
      {
        pageTitle = pageTitle.substring(0, 12);
      }
      if (Geometry.isEmpty(pageTitle))
      {
        String tmp = ResourceCache.getString(562);
        pageTitle = tmp;
      }
      GameCanvas dsb = _this;
      byte[] argTitle = titleBytes;
      byte[] argName = Geometry.toBytes(pageTitle);
      cards.tag = card;
      dsb.requestSave(argTitle, argName, "ext:pagesave");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Action 108 from the page-save form: a non-empty "dwfn" value starts worker 12, an empty one
   * shows string 562.
   */
  private void downloadFile(ItemInfo page)
  {
    String[][] data = page.navigator.collectAllValues();
    String text = PageNavigator.mapValue(data[0], data[1], "dwfn");
    if (text.length() > 0)
    {
      new WorkerThread(12, this).start();
    }
    else
    {
      showMessage(ResourceCache.getString(562), null);
    }
  }

  /**
   * Saves the card kept in the active window's tag under the typed name with ".uhtml" added, in
   * the download root.
   */
  public final void savePageFile(ItemInfo info)
  {
    String[][] fields = info.navigator.collectAllValues();
    String name = PageNavigator.mapValue(fields[0], fields[1], "dwfn");
    if (Geometry.isEmpty(name))
    {
      showMessage(ResourceCache.getString(562), null);
      return;
    }
    name = Geometry.withSuffix(name, ".uhtml");
    new DownloadListController(this).savePage(DownloadListController.rootPath, name, (ItemInfo) pageAt(activeIndex).tag);
  }

  /**
   * Loads a "t:ppff" address joined with str in the current window, mode 7, after clearing
   * Geometry's buffer.
   */
  public final void openLink(String str)
  {
    String data = Geometry.join("t:ppff", "|", str);
    Geometry.clearBuffer();
    loadUrl(data, 7);
  }

  /**
   * Opens a saved page file into priority: the card is pushed first, then reads its state and
   * rebuilds its group indexes. Errors are swallowed; the streams close in reverse order of
   * opening and a memory check follows.
   */
  public final void loadSavedPage(String url, ItemInfo page, CardList priority)
  {
    FileBase fileBase = null;
    InputStream inputStream = null;
    DataInputStream dataInputStream = null;
    try
    {
      fileBase = FileBase.open(url, 3);
      if (!fileBase.isDirectory() && fileBase.exists())
      {
        inputStream = fileBase.openInputStream();
      }
      CountingInputStream countingInputStream = new CountingInputStream(inputStream);
      dataInputStream = new DataInputStream(countingInputStream);
      priority.pushCard(page);
      page.readState(dataInputStream);
      page.buildGroupList();
      page.buildIndexGroups();
      setSoftKeys(priority.getActivePage(), deleteItem);
    }
    catch (Exception ex)
    {
    }
    finally
    {
      try
      {
        if (dataInputStream != null)
        {
          dataInputStream.close();
        }
      }
      catch (IOException ex)
      {
      }
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
      }
      catch (IOException ex)
      {
      }
      try
      {
        if (fileBase != null)
        {
          fileBase.close();
        }
      }
      catch (IOException ex)
      {
      }
      isFeatureEnabled(0x20000);
    }

  }

  /**
   * Resets the current card's navigator; nothing happens without a current window.
   */
  private void refreshPageInfo()
  {
    CardList current;
    if ((current = currentPage()) == null)
      return;
    ItemInfo card;
    card = current.getCurrentCard();
    card.resetNavigator();
  }

    /**
     * Action -120: forwards the command to the dialog's overlay, or to the current card's child
     * screen; a card that is not a group item ignores it.
     */
    private final void dispatchCommand(int commandId, Object arg) {
        CardList pageList;
        BaseScreen target;
        if ((pageList = currentPage()).isModal()) {
            target = pageList.overlay;
        } else {
            ItemInfo currentCard = pageList.getCurrentCard();
            if (!currentCard.isGroupItem()) {
                return;
            }
            target = currentCard.childScreen;
        }
        target.onMessage((byte) commandId, arg);
    }

    /**
     * Pushes a fresh start page card into the current window unless it is modal.
     */
    public final void updateView() {
        CardList pageList;
        if ((pageList = currentPage()).isModal()) {
            return;
        }
        pageList.pushCard(createStartPageItem());
        ((BaseCanvas) this).requestRepaint(2359418);
    }

    /**
     * Rebuilds the navigator entry's card from server resources; it looks entries up by their
     * card's url and always returns true.
     */
    public final boolean openNavigation() {
        for (int i1 = 0; i1 < entryList.size(); i1++) {
            String tag = ((ItemInfo) ((Object[]) entryList.elementAt(i1))[2]).url;
            if ("ext:lp:lp_navi".equals(tag)) {
                setEntryItem(tag, loadLinkPage(tag));
                break;
            }
        }
        return true;
    }

    /**
     * Builds the page information dialog: title, then address, resolved address and label each
     * with a copy link, internal addresses left out, then element count, total and free memory and
     * the card's state size. lastAction -1 makes the dialog's only key rightSoftKey.
     */
    private final void buildPageInfo() {
        Platform.collectGarbage();
        GameCanvas self = this;
        ItemInfo info = buildMessageScreen();
        ItemInfo current = self.currentPage().getCurrentCard();
        info.setUrl("ext:pg_attribute");
        info.setTitle(ResourceCache.getString(74));
        int i1 = SettingsStore.counters[150];
        Attribute rule;
        (rule = new Attribute()).set(4, i1, (byte) 17);
        info.addStyle(rule);
        info.addText(ResourceCache.getString(84));
        String s = current.getTitle();
        info.addText(s == null ? " " : s);
        info.newLine();
        String url;
        if ((url = current.url) != null && Geometry.isInternal(url)) {
            url = null;
        }
        if (Geometry.hasText(url)) {
            addLinkRow(info, ResourceCache.getString(81), url, i1);
        }
        String s1;
        if (Geometry.hasText(s1 = current.resolvedText())) {
            addLinkRow(info, ResourceCache.getString(82), s1, i1);
        }
        String s2;
        if ((s2 = current.getLabel()) != null && Geometry.isInternal(s2)) {
            s2 = null;
        }
        if (Geometry.hasText(s2)) {
            addLinkRow(info, ResourceCache.getString(83), s2, i1);
        }
        addTextRow(info, ResourceCache.getString(85), String.valueOf(current.getElementCount()), i1);
        addTextRow(info, ResourceCache.getString(87), Geometry.formatSize(Platform.getTotalMemory()), i1);
        addTextRow(info, ResourceCache.getString(88), Geometry.formatSize(Platform.getFreeMemory()), i1);
        addTextRow(info, ResourceCache.getString(75), String.valueOf(SidebarStore.formatSize((long) info.stateSize())), i1);
        drawTimeBar(info);
        ItemInfo infoCopy = info;
        lastAction = -1;
        showPage(infoCopy, 1);
    }

    /**
     * Shows image bytes as a new card in parent: the image must report a positive width and
     * height, and the card's view width is set to the image width. Errors are swallowed.
     */
    public final void loadPageStream(CardList parent, byte[] data, String imageUrl) {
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
            (img = ItemInfo.create()).setMark(1);
            img.addOptionFlags(3);
            img.viewWidth = (short) is[0];
            img.beginPage();
            img.beginSection();
            img.beginLink("img", null);
            img.addImage(bs, null, data);
            img.endLink();
            img.closeBlock();
            img.endPage();
            parent.addCard(img);
            ((BaseCanvas) this).requestRepaint(2359418);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds the clear-data page: nine checkboxes in the order of SettingsStore.visibility indexes
     * 0-8, the same order clearSelected reads its selections in.
     */
    private final void buildCacheMenu() {
        ItemInfo menu;
        (menu = ItemInfo.create()).setMark(1);
        menu.setStateBit(2);
        menu.beginPage();
        openPage(menu, clearCommand, bookmarkButton);
        ItemInfo menuCopy = menu;
        menu.setTitle(ResourceCache.getString(284));
        menuCopy.beginPage();
        Attribute rule;
        (rule = new Attribute()).set(41, 4000, (byte) 9);
        rule.set(38, 4000, (byte) 9);
        menuCopy.addStyle(rule);
        menuCopy.beginSection();
        byte[] bs = Geometry.toBytes("ext:page_cache");
        menuCopy.addCheckbox(
        		0, 
        		bs, 
        		bs, 
        		bs, 
        		18, 
        		18, 
        		SettingsStore.visibility[0], 
        		false, 
        		false, 
        		false);
        menuCopy.addText(ResourceCache.getString(91));
        menuCopy.newLine();
        byte[] bs1 = Geometry.toBytes("ext:input_history");
        menuCopy.addCheckbox(
        		0, 
        		bs1, 
        		bs1, 
        		bs1, 
        		18, 
        		18, 
        		SettingsStore.visibility[1], 
        		false, 
        		false, 
        		false);
        menuCopy.addText(ResourceCache.getString(92));
        menuCopy.newLine();
        byte[] bs2 = Geometry.toBytes("ext:access_history");
        menuCopy.addCheckbox(0, bs2, bs2, bs2, 18, 18, SettingsStore.visibility[2], false, false, false);
        menuCopy.addText(ResourceCache.getString(93));
        menuCopy.newLine();
        byte[] bs3 = Geometry.toBytes("ext:access_flow_rate");
        menuCopy.addCheckbox(0, bs3, bs3, bs3, 18, 18, SettingsStore.visibility[3], false, false, false);
        menuCopy.addText(ResourceCache.getString(94));
        menuCopy.newLine();
        byte[] bs4 = Geometry.toBytes("ext:cookies");
        menuCopy.addCheckbox(0, bs4, bs4, bs4, 18, 18, SettingsStore.visibility[4], false, false, false);
        menuCopy.addText(ResourceCache.getString(95));
        menuCopy.newLine();
        byte[] bs5 = Geometry.toBytes("ext:form_password");
        menuCopy.addCheckbox(0, bs5, bs5, bs5, 18, 18, SettingsStore.visibility[5], false, false, false);
        menuCopy.addText(ResourceCache.getString(230));
        menuCopy.newLine();
        byte[] bs6 = Geometry.toBytes("ext:clipboard_data");
        menuCopy.addCheckbox(0, bs6, bs6, bs6, 18, 18, SettingsStore.visibility[6], false, false, false);
        menuCopy.addText(ResourceCache.getString(483));
        menuCopy.newLine();
        byte[] bs7 = Geometry.toBytes("ext:my_nav_data");
        menuCopy.addCheckbox(0, bs7, bs7, bs7, 18, 18, SettingsStore.visibility[7], false, false, false);
        menuCopy.addText(ResourceCache.getString(484));
        menuCopy.newLine();
        byte[] bs8 = Geometry.toBytes("ext:system_data");
        menuCopy.addCheckbox(0, bs8, bs8, bs8, 18, 18, SettingsStore.visibility[8], false, false, false);
        menuCopy.addText(ResourceCache.getString(482));
        menuCopy.newLine();
        menuCopy.closeBlock();
        menuCopy.endPage();
        ((BaseCanvas) this).requestRepaint(2359418);
    }

    private final void openUrlBox() {
        showUrlBox("");
    }

    /**
     * Phone number box: constraint 3 is TextField.PHONENUMBER, room clamped from 25 chars; command
     * 800 dials the number.
     */
    private final void showUrlBox(String url) {
        String text = Geometry.nullToEmpty(url);
        int size = Platform.getInstance().clampBufferSize(25);
        TextBox box;
        (box = new TextBox(
        		ResourceCache.getString(398), 
        		text == null ? "" : text, 
        		size, 
        		3)).addCommand(new Command3(
        				ResourceCache.getString(303), 
        				(short) 800));
        box.addCommand(backCommand4);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Action 41 passes {body, number, data}; sendSms takes the number first. Null gives an empty
     * form.
     */
    private final void processResult(Object param) {
        String[] parts = param != null ? (String[]) param : new String[3];
        sendSms(parts[1], parts[0], parts[2]);
    }

    /**
     * Lists SettingsStore.recent; 700 copies the pick into the TextBox below, 603 closes the list.
     */
    private final void showSavedItems() {
        if (SettingsStore.recent.size() == 0) {
            WebClient.controller.showMessage(ResourceCache.getString(80), null);
            return;
        }
        MenuText menu;
        (menu = SettingsStore.buildRecentMenu()).setSelectedIndex(0, true);
        menu.addCommand(new Command3(ResourceCache.getString(70), (short) 700, 4, 1));
        menu.addCommand(new Command3(ResourceCache.getString(73), (short) 603, 3, 4));
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * Lists SettingsStore.bookmarks, each row cut to 100 chars; 900 copies the pick into the
     * search form's field.
     */
    private final void showInputHistory() {
        if (SettingsStore.bookmarks.size() == 0) {
            showMessage(ResourceCache.getString(80), null);
            return;
        }
        MenuText menu = new MenuText(ResourceCache.getString(339));
        for (int i1 = 0; i1 < SettingsStore.bookmarks.size(); i1++) {
            String s;
            if ((s = (String) SettingsStore.bookmarks.elementAt(i1)).length() > 100) {
                s = s.substring(0, 100);
            }
            menu.append(s, null);
        }
        menu.setSelectedIndex(0, true);
        menu.addCommand(new Command3(ResourceCache.getString(70), (short) 900, 4, 1));
        menu.addCommand(new Command3(ResourceCache.getString(73), (short) 603, 3, 4));
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public final void showAccessList() {
        showNavList(0);
    }

    /**
     * Lists the clipboard history, rows cut to 100 chars. Mode 0 (from an editor) adds pick 600
     * and closes with 603; mode 1 (action 38) has no pick and closes with backCommand4. Edit 604,
     * delete 601 and clear 602 are always present.
     */
    private void showNavList(int i1) {
        if (SettingsStore.history.size() == 0) {
            showMessage(ResourceCache.getString(68), null);
            return;
        }
        MenuText menu = new MenuText(ResourceCache.getString(69));
        for (int i2 = 0; i2 < SettingsStore.history.size(); i2++) {
            String s;
            if ((s = Geometry.nullToEmpty((String) SettingsStore.history.elementAt(i2))).length() > 100) {
                s = s.substring(0, 100);
            }
            menu.append(s, null);
        }
        menu.setSelectedIndex(0, true);
        if (i1 == 0) {
            menu.addCommand(new Command3(ResourceCache.getString(70), (short) 600, 4, 1));
        }
        menu.addCommand(new Command3(ResourceCache.getString(97), (short) 604, 4, 1));
        menu.addCommand(new Command3(ResourceCache.getString(71), (short) 601, 4, 1));
        menu.addCommand(new Command3(ResourceCache.getString(72), (short) 602, 4, 1));
        MenuText menu2;
        Command command;
        if (i1 == 0) {
            menu2 = menu; command = new Command3(ResourceCache.getString(73), (short) 603, 3, 1);
        } else {
            menu2 = menu; command = backCommand4;
        }
        menu2.addCommand(command);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * Adds the current page as a bookmark through a BookmarkScreen in a new overlay window; a card
     * whose readParam is 1 uses mode 4. Internal addresses are not bookmarked.
     */
    private final void startTask() {
        ItemInfo item;
        int i1 = (item = currentPage().getCurrentCard()).readParam() == 1 ? 4 : 0;
        String s = item.getTitle();
        String url;
        if (Geometry.isInternal(url = item.url)) {
            return;
        }
        ItemInfo info;
        (info = ItemInfo.create()).setMark(1);
        openPage(info, null, null);
        CardList top = (CardList) overlayStack.peek();
        BookmarkScreen screen = new BookmarkScreen(this, top);
        if (!BookmarkScreen.loaded) {
            screen.load();
            BookmarkScreen.loaded = false;
        }
        top.setOverlay(screen);
        screen.submitForm(i1, s, url);
    }

    /**
     * Reloads card in the current window with its last request values. Nothing happens while a
     * dialog is shown, for a null card, for a card never requested (no extras), or for built-in
     * pages with state bits 14 or 21, which loadLinkPage sets. The scroll position is saved first.
     */
    public final void reloadCard(ItemInfo card) {
        ItemInfo info = card;
        CardList targetPage;
        if (!(targetPage = currentPage()).isModal()) {
            ItemInfo info2 = info;
            if (info == null || info2.extras == null || info2.hasStateBit(14) || info2.hasStateBit(21)) {
                return;
            }
            CardList.saveScroll(card);
            card.statusFlags = Geometry.clearMask(card.statusFlags, 2);
            card.setStateBit(9);
            CancelToken token = new CancelToken(
            		this, 
            		targetPage, 
            		info2, 
            		info2.url, 
            		0, null, null, null, null, null, 
            		info2.readParam(), 
            		null, 0);
            targetPage.setTask(token);
            token.start();
        }
    }

    public final void reloadCurrent() {
        reloadCard(currentPage().getCurrentCard());
    }

    /** Drops the screens stacked on the way to the current LCDUI list, as its back command does. */
    private void cancelAction() {
        if (historyStack != null) {
            historyStack.removeAllElements();
        }
    }

    private final void showFullImage(int zoomIdx) {
        String fullUrl;
        if ((fullUrl = currentPage().getCurrentCard().resolvedText()) == null) {
            cancelAction();
            showMainScreen();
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
        // The zoom list rows 100%, 300% and 500% give zoom 1, 3 and 5.
        int zoom = (zoomIdx == 99 || zoomIdx == 999) ? zoomIdx : 1 + (zoomIdx << 1);
        Object[] os = PageNavigator.createItemFromLists(
        		new String[] {"command", "url", "zoom"}, 
        		new String[] {"fullimg", fullUrl, String.valueOf(zoom)});
        ItemInfo item;
        (item = PageNavigator.scopeFor(0)).addOptionFlags(3); 
        startPageRequest(
        		os, PageNavigator.createContextAt(
        				currentPage(), 
        				3, item));
        showMainScreen();
    }

    /**
     * Clears what the nine flags select, in the same order as buildCacheMenu. ResourceCache is
     * emptied in every case; the message shows and the pending count resets only when something
     * was selected. Errors are swallowed.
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
            boolean anySelected = clearPageCache || clearInputHistory || clearAccessHistory
                               || clearFlowRate || clearCookies || clearFormPasswords
                               || clearSystemData || clearClipboard || clearMyNav;
            ResourceCache.evictAll();
            if (clearPageCache) {
                Vector caches = items;
                int size = caches.size();
                int i = 0;
                while (i < size) {
                    CardList cache = (CardList) caches.elementAt(i);
                    // Each window's keyed cards, the contents of its history cards, and those
                    // cards but the one shown are emptied.
                    cache.clearCards();
                    cache.moveUp();
                    cache.moveDown();
                    i++;
                }
            }
            if (clearInputHistory) SettingsStore.clearRecent();
            if (clearAccessHistory) clearHistory();
            if (clearFlowRate) SidebarStore.trafficStats[0] = 0L;
            // Clearing cookies also opens a start page window that sends the "u:cc" command.
            if (clearCookies) {
                CookieStore.init().clear();
                loadUrl("u:cc", 0, 0, createPage((byte) 1, null, (byte) 0));
            }
            if (clearFormPasswords) PageNavigator.clearCache();
            // Clearing system data reloads defaults and rebuilds layout and main menu before
            // saving.
            if (clearSystemData) {
                SettingsStore.clearSystemData();
                SettingsStore.loadDefaults();
                refreshLayout();
                initMainMenu();
                SettingsStore.save();
            }
            if (clearClipboard) SettingsStore.clearHistory();
            if (clearMyNav) NavShortcutStore.getInstance().clearUnused();
            if (anySelected) {
                showMessage(ResourceCache.getString(96), this);
                CancelToken.pendingCount = 0;
            }
            return;
        } catch (Throwable ex) {
            return;
        }
    }

    private void clearAndNotify() {
        clearHistory();
        showMessage(ResourceCache.getString(96), this);
    }

    /**
     * Clears the visited-address list and lastUrl.
     */
    private static void clearHistory() {
        lastUrl = "";
        SettingsStore.entries.removeAllElements();
        SettingsStore.entries.trimToSize();
    }

    /**
     * Address suggestions show only with capability 6, hints on, the current window idle and a
     * locale that is not right-to-left.
     */
    private static void updateStatus() {
        boolean enabled = Platform.hasCapability6()
                          && SettingsStore.hintsOn
                          && !WebClient.controller.currentPage().isBusy()
                          && !isRtlLocale();
        UrlSuggestions.getInstance().show(enabled);
    }

    /**
     * A device locale starting with "ar" or "fa" counts as right-to-left, e.g. "fa-IR".
     */
    public static final boolean isRtlLocale() {
        boolean rtl = false;
        String locale = System.getProperty("microedition.locale");
        if (Geometry.hasText(locale)) {
            rtl = Geometry.startsWith(locale, "ar") || Geometry.startsWith(locale, "fa");
        }
        return rtl;
    }

    /**
     * Search form: the field is prefilled with the selected text or the card's payload, at most
     * 1023 chars; engines from the settings' pageItems fill a choice group, preselecting the
     * current engine. Errors while building the choice group are swallowed.
     */
    private final void showPageForm() {
        Form    form = new Form(ResourceCache.getString(56));
        String  text;
        if (Geometry.isEmpty(text = TextSelection.getInstance().getSelectedText())) {
            text = currentPage().getCurrentCard().getTextPayload();
        }
        String  truncated = Geometry.isEmpty(text) ? "" : text;
        if (truncated.length() > 1024) {
            truncated = truncated.substring(0, 1023);
        }
        form.append(new TextField("", truncated, 1024, 0));
        form.addCommand(applyCommand);
        form.addCommand(detailCommand);
        form.addCommand(backCommand2);
        form.addCommand(searchCommand);
        form.addCommand(backCommand3);
        form.addCommand(dismissCommand);
        form.setCommandListener(this);
        try {
            if (getSettings().pageItems != null
                    && getSettings().pageItems.size() != 0) {
                ChoiceGroup choice = new ChoiceGroup(ResourceCache.getString(99), 1);
                form.append(choice);
                int count      = getSettings().pageItems.size();
                int selectedIdx = 0;
                int i          = 0;
                while (i < count) {
                    Object[] entry = (Object[]) getSettings().pageItems.elementAt(i);
                    String   label = (String) entry[0];
                    choice.append(label, (Image) entry[2]);
                    if (label.equals(getSettings().currentPage)) {
                        selectedIdx = i;
                    }
                    i++;
                }
                choice.setSelectedIndex(selectedIdx % count, true);
            }
        } catch (Exception ex2) {
        }
        display.setCurrent(form);
    }

    /**
     * Toggles vibrate, which refreshLayout turns into a different displayKind, so labels, menu,
     * layout and soft keys are all rebuilt.
     */
    private void toggleFlag() {
        SettingsStore.vibrate = !SettingsStore.vibrate;
        String flagOn  = ResourceCache.getString(360);
        String flagOff = ResourceCache.getString(397);
        String s1;
        String s2;
        if (SettingsStore.vibrate) {
            s1 = flagOn;
            s2 = flagOff;
        } else {
            s1 = flagOff;
            s2 = flagOn;
        }
        // The two labels swap with the new state, so the argument order follows vibrate.
        ResourceCache.replace(s1, s2);
        Geometry.resetGeometry();
        SettingsStore.save();
        initMainMenu();
        refreshLayout();
        layoutScreen(true);
        updateMenu();
        ((BaseCanvas) this).requestRepaint(2359418);
    }

    /**
     * Loads key in the current window with mode 0.
     */
    public final void navigateTo(String key) {
        loadUrl(key, 0);
    }

    public final void loadUrl(String strCode, int i) {
        loadUrl(strCode, i, 0, currentPage());
    }

    /**
     * Builds a request from the address and flags, a context for list at startCard, and starts it.
     */
    public final void loadUrl(String strCode, int flags, int startCard, CardList list) {
        Object[] os = PageNavigator.requestForMode(strCode, flags);
        Object[] os1 = PageNavigator.createContextAt(
        		list, 
        		startCard, 
        		PageNavigator.scopeFor(flags));
        startPageRequest(os, os1);
    }

    /**
     * Attaches a request its caller built and starts itself (SidebarStore's update check) to the
     * current page, as startPageRequest attaches its tokens: an immediate token becomes the page's
     * request, any other waits as the page's overlayTask until it ends. Before there is a page (the
     * start-up's check) the splash screen keeps it (setBrowserInfo).
     */
    public final void startRequest(CancelToken token) {
        CardList page = currentPage();
        if (page == null) {
            setBrowserInfo(token);
        } else if (token.isImmediate()) {
            page.titleCode = 0;
            page.setTask(token);
        } else {
            page.overlayTask = token;
        }
    }

    /**
     * Starts a request unless handleCommand serves it. os: 0 url, 2 charset, 3 tag, 5 and 6 form
     * names and values, 7 and 8 header names and values, 9 int modes, 10 method, 11 controller;
     * args: 0 window, 1 source card, 2 int[] target flags, 3 target card. An immediate token
     * replaces the window's task, any other waits as overlayTask.
     */
    public final void startPageRequest(Object[] os, Object[] args) {
        isFeatureEnabled(131072);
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
            // The resolved target is written back into modes[0], so the stored request keeps it.
            int mode = modes[0] = PageNavigator.resolveTarget(modes[0], url, source != null ? source.isKindOneSub1() : false, (byte) type);
            card.extras = os;
            // A window in state 3 is put back to state 0 when a request starts in it.
            if (page.state == 3) {
                page.state = 0;
            }
            // Request header data: method, content type, charset.
            String[] headers;
            (headers = new String[3])[0] = method;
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
            if (controller != null && controller.isUploading()) {
                token2.downloadController = controller;
            }
            if (token2.isImmediate()) {
                page.titleCode = 0;
                page.setTask(token2);
            } else {
                page.overlayTask = token2;
            }
            started = token2;
        }
        if (started != null) {
            started.start();
        }
    }

	/**
	 * 处理特殊协议、缓存命中的页面与内部 ext: 命令；已处理时返回 true。
	 */
	public final boolean handleCommand(Object[] args, Object[] extra) {
		// Serves addresses without a network request and returns true; false lets startPageRequest
		// send it. Order: scheme fix, validity, tel, rtsp, sms, cache, u: commands, ext: commands,
		// then a same-page anchor check.
		String url = (String) args[0];
		String inputText = (String) args[3];
		String[] a2SubmitUrl = (String[]) args[5];
		int[] ints = (int[]) args[9];
		int cacheMode = ints[0];
		int loadMode = ints[1];
		int[] ints2 = (int[]) extra[2];
		CardList page = (CardList) extra[0];
		int navState = ints2[0];
		ItemInfo win = (ItemInfo) extra[1];

		// An address without a scheme (typed, or a recent address, stored without one) is a web address.
		if (!Geometry.isEmpty(url) && Geometry.isRelative(url)) {
			args[0] = url = "http://" + url;
		}
		// An invalid address is swallowed: true is returned and nothing loads.
		if (!Geometry.isEmpty(url) && !Geometry.isValidUrl(url)) {
			return true;
		}

		if (handleTelUrl(url)) {
			return true;
		}

		if (handleRtspUrl(url)) {
			return true;
		}

		if (handleSmsUrl(url)) {
			return true;
		}

		// Load mode 2 skips the cache lookup.
		if (loadMode != 2) {
			boolean cacheHandled = openCachedPage(cacheMode, url, page);
			if (cacheHandled) {
				return true;
			}
		}

		String[] paramNames = null;
		String[] paramValues = null;

		// u: commands become requests to an empty address carrying only a command parameter; an
		// unknown u: command is swallowed.
		if (url != null && url.startsWith("u:")) {
			if (url.equals("u:bsc")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"favo_fn"};
			} else if (url.equals("u:bsd")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"downloadfavo_fn"};
			} else if (url.equals("u:bsu")) {
				String[] exportData = BookmarkScreen.exportEntries();
				paramNames = new String[exportData.length + 2];
				paramValues = new String[exportData.length + 2];

				paramNames[0] = "command";
				paramValues[0] = "uploadfavo_fn";
				paramNames[1] = "protocol";
				paramValues[1] = "20091212";
				paramNames[2] = "favoData";
				paramValues[2] = exportData[0];

				// Export data of three strings gives names command, protocol, favoData, favoData2
				// and favoData3.
				for (int i = 3; i <= exportData.length + 1; i++) {
					paramNames[i] = "favoData" + (i - 1);
					paramValues[i] = exportData[i - 2];
				}
			} else if (url.equals("u:cc")) {
				paramNames = new String[] {"command"};
				paramValues = new String[] {"delck"};
			}

			if (paramNames != null && paramValues != null) {
				args[5] = paramNames;
				args[6] = paramValues;
				args[0] = "";
				ints[0] = 0;
				startPageRequest(args, extra);
			}
			return true;
		}

		// navState -2 marks the second pass of an ext:lp: link with an anchor and skips this block
		// so the anchor check below runs.
		if (url != null && url.startsWith("ext:") && navState != -2) {
			if ("ext:bmk".equals(url)) {
				applyStatus((byte) 4);
			} else if ("ext:shortcut_key".equals(url)) {
				args[0] = "ext:lp:lp_help#key";
				startPageRequest(args, extra);
			} else if ("ext:sms".equals(url)) {
				dispatchEvent((byte) 43, (byte) -1, args);
			} else if ("ext:startpage".equals(url)) {
				updateView();
			} else if ("ext:back".equals(url)) {
				applyStatus((byte) 12);
			} else if ("ext:upload_favo".equals(url)) {
				args[0] = "u:bsu";
				startPageRequest(args, extra);
			} else if ("ext:dwsave".equals(url)) {
				dispatchEvent((byte) 103, (byte) -1, win);
			} else if ("ext:ds".equals(url)) {
				dispatchEvent((byte) 105, (byte) -1, win);
			} else if ("ext:pagesave".equals(url)) {
				dispatchEvent((byte) 108, (byte) -1, win);
			} else if (url.startsWith("ext:dwbywap:")) {
				// The part after "||" is split again on "||" and its first piece becomes the
				// target of a dialog whose action -98 opens it externally.
				String dl = url.substring(url.indexOf("||") + "||".length());
				String[] urls = new String[1];
				urls[0] = Geometry.split(dl, "||")[0];
				showDialog(buildListScreen(new String[]{ResourceCache.getString(396)}, ResourceCache.getString(65)), null, null, ResourceCache.getString(70), (byte) -98, urls, ResourceCache.getString(108), (byte) -1, null);
			} else if (url.startsWith("ext:add_dl/")) {
				String[] dlParams = parseAddDlParams(url);
				dispatchPageCommand(page, dlParams, (byte) 0);
			} else if (url.startsWith("ext:uc_dw:")) {
				handleUcDw(currentPage(), url);
			} else if (url.startsWith("ext:uc_dw_batch:")) {
				handleUcDwBatch(currentPage(), url);
			} else if (url.equals("ext:refresh")) {
				reloadCurrent();
			} else if (url.equals("ext:close_window")) {
				closeScreen();
				showMainScreen();
			} else if (url != null && url.startsWith("ext:web_share")) {
				String postData = url.substring("ext:web_share".length());
				if (postData.startsWith(":")) {
					postData = postData.substring(1);
				}
				dispatchEvent((byte) 31, (byte) -128, postData);
			} else if (url.equals("ext:manager_theme")) {
				closeScreen();
				applyStatus((byte) 6);
			} else if (url.equals("ext:clear_history")) {
				closeScreen();
				applyStatus((byte) 34);
			} else if (url.equals("ext:clear_data")) {
				applyStatus((byte) 34);
			} else if (url.equals("ext:reset_default")) {
				applyStatus((byte) 46);
			} else if (url.equals("ext:feed_back")) {
				if (hasScreens()) {
					closeScreen();
				}
				requestRepaint(2359418);
				applyStatus((byte) 95);
			} else if (url.equals("ext:help_page")) {
				closeScreen();
				applyStatus((byte) 7);
			} else if (url != null) {
				if (url.startsWith("ext:a:")) {
					String ext_param = url.substring("ext:a:".length());
					args[0] = ext_param;
					ints[0] = 1;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:e:")) {
					String ext_param = url.substring("ext:e:".length());
					args[0] = ext_param;
					ints[0] = 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
					boolean isOnly = false;
					if (url.startsWith("ext:as:")) {
						isOnly = true;
					}
					String prefix = isOnly ? "ext:as:" : "ext:es:";
					int idx = url.indexOf(':', prefix.length());
					String wid = url.substring(prefix.length(), idx);
					String text = url.substring(idx + 1, url.length());
					UsageStats.register(wid, 1);
					args[0] = text;
					ints[0] = isOnly ? 1 : 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:asb:")) {
					String text = url.substring("ext:asb:".length());
					args[0] = "t:asb:" + text;
					ints[0] = 0;
					startPageRequest(args, extra);
				} else if (url.startsWith("ext:lp:")) {
					// ext:lp: pages are served from the launch panel or built by loadLinkPage; a
					// part after '#' is an anchor, which a second request with navState -2 scrolls
					// to.
					String s_sufix = url.substring("ext:lp:".length(), url.length());
					int sufix_sound_idx = s_sufix.indexOf('#');
					String s_sufix_sound = sufix_sound_idx == -1 ? s_sufix : s_sufix.substring(0, sufix_sound_idx);
					ItemInfo new_cur_win = null;
					CardList project = page != null ? page : currentPage();
					// When the page is already shown and an anchor is given, no card is pushed and
					// only the anchor pass runs.
					boolean sufix_is_sep = s_sufix_sound != null && ("ext:lp:" + s_sufix_sound).equals(project.getCurrentCard().url);
					if (!sufix_is_sep || sufix_sound_idx <= 0) {
						new_cur_win = findWindowPage(s_sufix_sound);
						if (new_cur_win == null) {
							new_cur_win = loadLinkPage(s_sufix_sound);
						}
					}

					if (new_cur_win != null) {
						project.pushCard(new_cur_win);
					}
					if (sufix_sound_idx > 0) {
						ints[0] = 0;
						ints2[0] = -2;
						startPageRequest(args, extra);
					}
					page.restoreScroll(new_cur_win);
					showMainScreen();
				} else if (url.startsWith("ext:cp:")) {
					String text = url.substring("ext:cp:".length(), url.length());
					pushClipboardText(text, this);
				} else if (url.startsWith("ext:sms")) {
					// "ext:sms" + separator + "number|body|data" opens the SMS form through action
					// 41.
					String text = url.substring("ext:sms".length() + 1);
					String[] text2 = new String[3];
					String[] net_args = Geometry.split(text, "|");
					text2[1] = net_args.length > 0 && net_args[0] != null ? net_args[0] : "";
					text2[0] = net_args.length > 1 && net_args[1] != null ? net_args[1] : "";
					text2[2] = net_args.length > 2 && net_args[2] != null ? net_args[2] : "";
					dispatchEvent((byte) 41, (byte) -128, text2);
				} else if (url.startsWith("ext:wo:")) {
					if (hasScreens()) {
						closeScreen();
					}
					String base_url = url.substring("ext:wo:".length());
					createPageForUrl(base_url);
					showMainScreen();
				} else if (url.equals("ext:nw")) {
					ItemListScreen.getInstance().exit();
				} else if (url.startsWith("ext:check_network")) {
					applyStatus((byte) 39);
				} else if (url.startsWith("ext:settings")) {
					// Settings links act only when the current page is on the sidebar domain;
					// "|false|" after /scan_before_dl turns scanning off, and "|false|" or
					// "|true|" after /pre_read_www clear or set flag 1.
					String host_url = page.getCurrentCard().url;
					boolean is_upload_host = SidebarStore.isSidebarDomain(host_url);

					if (is_upload_host) {
						int idx = url.indexOf("/scan_before_dl");
						if (idx != -1) {
							int var_idx = url.indexOf("|false|", idx);
							if (var_idx != -1) {
								SettingsStore.hidden = false;
								showNotice(ResourceCache.getString(241));
							}
						} else {
							idx = url.indexOf("/pre_read_www");
							if (idx != -1) {
								int var_idx = url.indexOf("|false|", idx);
								if (var_idx != -1) {
									SettingsStore.clearFlag(1);
									showNotice(ResourceCache.getString(247));
								} else {
									var_idx = url.indexOf("|true|", idx);
									if (var_idx != -1) {
										SettingsStore.setFlag(1);
										showNotice(ResourceCache.getString(246));
									}
								}
							}
						}

						SettingsStore.resetAndSave();
					}
				} else if (url.startsWith("ext:use_theme:")) {
					dispatchEvent((byte) 15, (byte) -128, url.substring("ext:use_theme:".length()));
				} else if (url.startsWith("ext:delete_theme:")) {
					dispatchEvent((byte) 16, (byte) -128, url.substring("ext:delete_theme:".length()));
				} else if (url.startsWith("ext:cf:")) {
					// Format: title`ok:url1`cancel:url2`post1`post2, with an optional alert text
					// after a second "ext:cf:". "Title`Yes:next.html`No:back.html" asks Title with
					// Yes loading next.html and No loading back.html, both resolved against the
					// card's base address.
					String[] confirm_args = Geometry.split(url.substring("ext:cf:".length()), "ext:cf:");
					String dialog_title = null;
					String confirm_text = null;
					String cancel_text = null;
					String rel_url1 = null;
					String rel_url2 = null;
					String alert_text = null;
					String post_data1 = null;
					String post_data2 = null;

					if (confirm_args != null && confirm_args.length > 0) {
						if (confirm_args.length > 1) {
							alert_text = confirm_args[1];
						}

						String[] confirm_idx = Geometry.split(confirm_args[0], "`");

						if (confirm_idx != null && confirm_idx.length > 0) {
							dialog_title = confirm_idx[0];

							if (confirm_idx.length > 1 && confirm_idx[1] != null) {
								int idx = confirm_idx[1].indexOf(':');
								if (idx != -1) {
									confirm_text = confirm_idx[1].substring(0, idx);
									rel_url1 = confirm_idx[1].substring(idx + 1);
								}
							}

							if (confirm_idx.length > 2 && confirm_idx[2] != null) {
								int idx = confirm_idx[2].indexOf(':');
								if (idx != -1) {
									cancel_text = confirm_idx[2].substring(0, idx);
									rel_url2 = confirm_idx[2].substring(idx + 1);
								}
							}

							post_data1 = confirm_idx.length > 3 ? confirm_idx[3] : null;
							post_data2 = confirm_idx.length > 4 ? confirm_idx[4] : null;
						}
					}

					// The confirm request reuses args; without a confirm address it carries the
					// alert text.
					args[0] = Geometry.hasText(rel_url1) ? Geometry.resolveUrl(win.baseUrl, rel_url1) : alert_text;

					Object[] var_args = new Object[args.length];
					System.arraycopy(args, 0, var_args, 0, var_args.length);

					// The cancel request is a copy of args; without a cancel address it carries
					// the alert text only when post data for confirm exists, otherwise null.
					var_args[0] = Geometry.hasText(rel_url2) ? Geometry.resolveUrl(win.baseUrl, rel_url2) : post_data1 == null ? null : alert_text;

					showAlert(dialog_title, confirm_text, new Object[]{args, extra, post_data1}, cancel_text, new Object[]{var_args, extra, post_data2});
				} else if (url.startsWith("ext:fresh_us_data")) {
					String host_url = page.getCurrentCard().url;
					boolean is_upload_host = SidebarStore.isSidebarDomain(host_url);

					if (is_upload_host) {
						handleError((byte) -56, (byte) -1, null);
					}
				} else if (url.startsWith("ext:add_favorite")) {
					startTask();
				} else if (url.startsWith("ext:dwo_new:")) {
					resetState();
					DownloadListController downloadModle = DownloadListController.instance;
					downloadModle.addOfflineTask(url);
					downloadModle.showOffline();
				} else if (url.startsWith("ext:dwlist_offline")) {
					closeScreen();
					resetState();
					DownloadListController downloadModle = DownloadListController.instance;
					downloadModle.showOffline();
				} else if (url.startsWith("ext:dl_by_netdisk:")) {

					handleNetdiskLink(url, page);
				} else if (url.equals("ext:flow_stat_clear_data")) {

					int type = win.mark;

					if (type == 1) {
						SidebarStore.resetTraffic(true);
					}
				}
			}

			return true;
		}

		// An anchor link to the page already shown is served by scrolling, unless a form is being
		// submitted, input text is set, navState is -1 or the card has option 4 set.
		boolean isInputResult = url != null && Geometry.hasText(inputText);
		if (a2SubmitUrl == null && !isInputResult && navState != -1 && !page.getCurrentCard().isOptionSet4() && matchesCurrentPage(url, page)) {
			return true;
		}

		return false;
	}

	/**
	 * Opens the phone box with the number after the prefix: "tel:" drops 4 chars, "ext:tel/" 8 and
	 * the WTAI make-call prefix 13, so "tel:123" shows "123". Counted in SidebarStore.telCount.
	 */
	public final boolean handleTelUrl(String url) {
		int i_ext_link_type;

		if (url != null && (i_ext_link_type = url.startsWith("tel:") ? 4 : (url.startsWith("ext:tel/")) ? 8 : (url.startsWith("wtai://wp/mc;")) ? 13 : -1) != -1) {
			String url_path = url.substring(i_ext_link_type);
			SidebarStore.telCount++;
			showUrlBox(url_path);
			
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * rtsp: addresses go to the platform; a failure shows a message.
	 */
	private boolean handleRtspUrl(String ext_link_url) {
		if (!Geometry.isEmpty(ext_link_url) && ext_link_url.startsWith("rtsp:")) {
			handlePlatformFailure(ext_link_url);
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Opens the SMS form for sms: and smsto: links. "sms:123?body=hi%20x" gives number "123" and
	 * text "hi x"; the number ends at a comma or question mark, ASCII or fullwidth, and the body
	 * is URL-decoded when possible.
	 */
	private boolean handleSmsUrl(String ext_link_url) {
		if (!Geometry.isEmpty(ext_link_url) && (ext_link_url.startsWith("sms:") || ext_link_url.startsWith("smsto:"))) {
			boolean handled = false;
			if (Geometry.hasText(ext_link_url)) {
				String number = "";
				String content = "";
				int idx = ext_link_url.indexOf(':');
				int idx2;
				// 号码后的分隔符也接受全角逗号与全角问号
				if ((idx2 = ext_link_url.indexOf(44)) == -1) {
					idx2 = ext_link_url.indexOf('\uFF0C');
				}
				int queryIdx;
				if ((queryIdx = ext_link_url.indexOf(63)) == -1) {
					queryIdx = ext_link_url.indexOf('\uFF1F');
				}
				// A comma right after ':' leaves the number empty.
				if (idx != -1) {
					if (idx2 != -1) {
						if (idx2 - 1 > idx) {
							number = ext_link_url.substring(idx + 1, idx2);
						}
					} else if (queryIdx != -1 && idx < queryIdx) {
						number = ext_link_url.substring(idx + 1, queryIdx);
					} else if (ext_link_url.indexOf("body=") == -1) {
						number = ext_link_url.substring(idx + 1);
					}
				}

				if ((idx = ext_link_url.indexOf("body=")) != -1) {
					content = ext_link_url.substring(idx + 5);
				}

				if (Geometry.hasText(content)) {
					try {
						content = Geometry.urlDecode(content, "UTF-8");
					} catch (Exception e) {
					}
				}

				SidebarStore.smsCount++;
				handled = true;
				number = Geometry.stripNumber(number);
				sendSms(number, content, null);
			}
			return handled;
		}
		else{
			return false;
		}
	}

	/**
	 * On a cache hit the address's host is counted in the usage statistics.
	 */
	private boolean openCachedPage(int cache_mode, String url, CardList project) {
		boolean is_hit_page;
		if (is_hit_page = tryLoadPage(cache_mode, url, project)) {
			UsageStats.register(new Geometry(url).host, 0);
		}

		return is_hit_page;
	}

	/**
	 * Serves an address from the window's stored cards: the card is taken out and pushed again, a
	 * running task owned by it is cancelled unless the card is a pull card, and history and
	 * messages are updated. Errors are swallowed and count as a miss.
	 */
	private boolean tryLoadPage(int i_net_mode, String ext_link_url, CardList project) {
		boolean hit_page = false;

		try {
			ItemInfo is_have_cur_win = project.removeCard(ext_link_url);
			if (is_have_cur_win != null) {
				hit_page = true;

				is_have_cur_win.clearStateBit(0);
				project.pushCard(is_have_cur_win);
				CancelToken dTask;

				matchesCurrentPage(ext_link_url, project);

				// Only a card without state bit 0 cancels the window's task, and only when that
				// task belongs to it.
				if (!is_have_cur_win.hasStateBit(0) && (dTask = project.task) != null && is_have_cur_win.equals(dTask.owner)) {
					try {
						dTask.cancel(1);
						dTask.cancel(2);
					}
					catch (Exception e) {
					}
				}

				project.relayout();
				addHistoryEntry(is_have_cur_win, (String) null);

				if (is_have_cur_win.names != null) {
					CancelToken.messages.addElement(Geometry.concat(is_have_cur_win.names[1], "\n", is_have_cur_win.url, "\n", is_have_cur_win.names[0]));
				}

				is_have_cur_win.names = null;
				// The card's pending link is fetched when it is still pending and not already a
				// pull, or when the network mode's prefetch flag is set.
				if (!is_have_cur_win.hasStateBit(2) && is_have_cur_win.pendingBytes != null && is_have_cur_win.pendingNode != null || i_net_mode == 0 && SettingsStore.isFlagTwo() || i_net_mode == 1 && SettingsStore.isFlagOne()) {
					startDownloadIfNeeded(project, is_have_cur_win);
				}
			}
		} catch (Exception e) {
		}
		
		return hit_page;
	}

	/**
	 * 页面带有待取回的链接时，为其另建一页并发起请求；链接只指向本页锚点时不处理。
	 */
	public final boolean startDownloadIfNeeded(CardList pg, ItemInfo win) {
		// Nothing to fetch without a card or its pending link and node, or for a pull card (bit
		// 0), which keeps a pull from starting another.
		if (win == null || win.pendingNode == null || win.pendingBytes == null) {
			return false;
		}

		if (win.hasStateBit(0)) {
			return false;
		}

		Object[] ext_box = win.navigator.buildRequestFor(win.pendingBytes, 2);
		int i_idx;
		String tmp_url;
		// A pending "a.html#x" on the page "a.html" is skipped.
		if ((i_idx = (tmp_url = (String) ext_box[0]).indexOf('#')) != -1) {
			if (win.url.equals(tmp_url.substring(0, i_idx))) {
				return false;
			}
		}

		// The pull card is stored in the window under the request address, so tryLoadPage finds it
		// later.
		ItemInfo pull_win = PageNavigator.scopeFor(((int[]) ext_box[9])[0]);
		pull_win.names = win.names;
		pull_win.setStateBit(0);
		pg.putCard(pull_win, (String) ext_box[0]);
		startPageRequest(ext_box, PageNavigator.createContextWithMode(pg, win, 0, pull_win));
		return true;
	}

	/**
	 * 判断带 # 锚点的地址是否落在当前页内，找到锚点时滚动到其位置。
	 */
	public final boolean matchesCurrentPage(String base_url, CardList pg) {
		// Compares a '#' address with the current card's address without its fragment: an empty
		// fragment matches only the same address in full host form; a fragment is searched in the
		// page and scrolled to. An address starting with the fragment, or under ext:lp:, counts as
		// a match even when no anchor is found.
		boolean mabybe_have_input_suffix = false;
		int ext_flow_suffix_idx;
		if (base_url != null && pg != null && (ext_flow_suffix_idx = base_url.lastIndexOf('#')) != -1) {
			String ext_flow_suffix = base_url.substring(ext_flow_suffix_idx + 1, base_url.length());
			String ext_flow_prefix = base_url.substring(0, ext_flow_suffix_idx);
			ItemInfo idx = pg.getCurrentCard();
			String ori_a_7 = idx.url;
			if (ori_a_7 != null && (ext_flow_suffix_idx = ori_a_7.lastIndexOf('#')) != -1) {
				ori_a_7 = ori_a_7.substring(0, ext_flow_suffix_idx);
			}

			if (Geometry.isEmpty(ori_a_7)) {
				return false;
			}

			String ori_a_7_full_host = new Geometry(ori_a_7, false).fullHost();
			if (ext_flow_suffix == null || ext_flow_suffix.length() == 0) {
				mabybe_have_input_suffix = ext_flow_prefix.equals(ori_a_7_full_host);
				return mabybe_have_input_suffix;
			}

			if (ext_flow_prefix.length() == 0 || ext_flow_prefix.equals(ori_a_7_full_host)) {
				boolean is_input_suffix = false;
				Node[] maybe_ext_flow_suffix_node = new Node[]{idx.rootNode};
				int[] maybe_ext_flow_suffix_hitlist = new int[1];
				maybe_ext_flow_suffix_hitlist[0] = -1;

				while(true) {
					// Each call resumes from the node and position kept in the two arrays, until
					// the names match or no node is left.
					byte[] maybe_cur_matched_node_hitlist = idx.navigator.findTargetAt(idx.rootNode, 134217728L, null, maybe_ext_flow_suffix_node, maybe_ext_flow_suffix_hitlist, 1);
					if (maybe_cur_matched_node_hitlist != null && ext_flow_suffix.equals(Node.stringAttribute(maybe_cur_matched_node_hitlist, ItemInfo.BYTES_FIELDS_SPARE, 0))) {
						byte[] maybe_cur_body_matched = maybe_cur_matched_node_hitlist;
						if (!idx.hasRoot()) {
							maybe_cur_body_matched = idx.navigator.findTargetAt(idx.rootNode, -281459114167557L, null, maybe_ext_flow_suffix_node, maybe_ext_flow_suffix_hitlist, 1);
						}

						if (maybe_cur_body_matched != null) {
							int[] anchorPos;
							if (maybe_cur_body_matched != null) {
								anchorPos = idx.nodeOffset(maybe_ext_flow_suffix_node[0], maybe_ext_flow_suffix_hitlist[0]);
								// The page scrolls so the anchor sits 2 px below the top.
								idx.scrollTo(anchorPos[0], anchorPos[1] - 2);
							}

							is_input_suffix = true;
							requestRepaint(2359418);
						}
						break;
					} else if (maybe_cur_matched_node_hitlist == null) {
						break;
					}
				}

				mabybe_have_input_suffix = is_input_suffix || ext_flow_prefix.length() == 0;
			}

			if (ext_flow_prefix.startsWith("ext:lp:")) {
				mabybe_have_input_suffix = true;
			}
		}

		return mabybe_have_input_suffix;
	}

	/**
	 * Finds the launch panel entry named wait_open_page (without "ext:lp:"), loads the bookmarks
	 * first for the bookmarks entry, and returns a fresh start page card with that entry selected;
	 * null when none matches.
	 */
	public final ItemInfo findWindowPage(String wait_open_page) {
		ItemInfo cur_win = null;
		if (Geometry.isEmpty(wait_open_page)) {
			return null;
		} else {
			String diff_scheme_prefix = "ext:lp:";
			int count = this.entryList == null ? 0 : this.entryList.size();

			for(int i = 0; i < count; ++i) {
				Object[] entry = (Object[])this.entryList.elementAt(i);
				String entryUrl = (String) entry[0];
				if (entryUrl.startsWith(diff_scheme_prefix) && wait_open_page.equals(entryUrl.substring(diff_scheme_prefix.length(), entryUrl.length()))) {
					BookmarkScreen.openIfBookmarkPage((ItemInfo)entry[2]);
					cur_win = createStartPageItem();
					currentPage().selectOption(cur_win, i);
					break;
				}
			}

			return cur_win;
		}
	}

	public final void openDefaultPage2() {
		String message = ResourceCache.getString(427);
		showMessage(message, null);
	}

	private void openHistoryPage() {
		loadUrl("ext:lp:lp_history", 0);
	}

	private void openHelpPage() {
		loadUrl("ext:lp:lp_help", 0);
	}

	/**
	 * Builds a built-in page from the server resource table; state bits 14 and 21 keep reloadCard
	 * away from it. Without a resource, lp_help and lp_history are written locally, and any other
	 * name gives an empty card with state bit 9.
	 */
	public final ItemInfo loadLinkPage(String k) {
		ItemInfo card = null;
		Resource entry = null;

		try {
			// The name is used without the "ext:lp:" prefix from here on.
			if (k.startsWith("ext:lp:"))
				k = k.substring(7);
			entry = SidebarStore.buildStatParams();
			Vector result = DocumentSource.fetchAll(
					getSettings().entries, k, entry);

			if (result != null && result.size() > 0)
				entry = (Resource) result.elementAt(0);
			else
				entry = null;
			if (entry != null) {
				card = ItemInfo.create(2, 4);
				card.setKind(1);

				card.setUrl("ext:lp:" + k);
				card.flags |= 0x0004;
				card.setStateBit(9);
				card.setStateBit(14);
				card.setStateBit(21);
				this.pageLoader.handleResponse(card, entry);
			}
		} catch (Exception ex) {
			card = null;
		} finally {
			Geometry.releaseResource(entry);
		}

		if (card == null) {
            card = ItemInfo.create();
            card.setStateBit(9);

            if ("ext:lp:lp_help".equals("ext:lp:" + k)) {
				card.setUrl("ext:lp:lp_help");
				ItemInfo item = card;

				item.setTitle(ResourceCache.getString(463));
				item.beginPage();
				Attribute attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.beginSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);

				item.addStyle(attribute);
				item.addText(ResourceCache.getString(448));
				item.newLine();

				String help_error = ResourceCache.getString(451);
				addLines(item, help_error);

	            item.beginLink(ResourceCache.getString(453), null);

				item.addText(ResourceCache.getString(452));

				item.endLink();
				attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.beginSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);

				item.addStyle(attribute);
				item.addText(ResourceCache.getString(449));
				item.newLine();
				item.beginSection();

				SidebarStore.appendResource(item, "shortcut_info");
				item.newLine();
				attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.beginSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);
				item.addStyle(attribute);
				item.addText(ResourceCache.getString(450));
				item.newLine();

				item.addText(ResourceCache.getString(454));
				item.beginLink(ResourceCache.getString(455), null);

				item.addText(ResourceCache.getString(455));
				item.endLink();
				item.newLine();
				item.addText(ResourceCache.getString(456));
				item.beginLink(ResourceCache.getString(457), null);

				item.addText(ResourceCache.getString(457));
				item.endLink();
				item.newLine();
				item.addText(ResourceCache.getString(458));
				item.beginLink(ResourceCache.getString(460), null);

				item.addText(ResourceCache.getString(459));
				item.endLink();
				item.newLine();
				item.addText(ResourceCache.getString(461));
				item.newLine();
				item.addText(ResourceCache.getString(462));

				SidebarStore.appendResource(item, "ver_info");
				item.endPage();
			} else if ("ext:lp:lp_history".equals("ext:lp:" + k)) {
				card.setUrl("ext:lp:lp_history");
				ItemInfo item = card;

				try {
					item.beginPage();

					item.setTitle(ResourceCache.getString(44));

					item.setStateBit(13);
					this.getSettings();
					SidebarStore.renderRecentList(item);
				} catch (Exception e) {
				}
			}
		}

		return card;
	}

	/**
	 * Splits on the two characters backslash and n, as resource strings store line breaks, and
	 * writes each piece on its own line.
	 */
	private static void addLines(ItemInfo item, String str) {
		if (Geometry.hasText(str)) {
			String[] s = Geometry.split(str, "\\n");
			for (int i = 0; i < s.length; i++) {
				item.addText(s[i]);
				item.newLine();
			}
		}
	}

    /**
     * Runs on worker 10 after an ext:sms form: hands the number and text that startDownload left in
     * Geometry to the device's messaging application.
     */
    public static void startUp() {
        String url = "sms:" + Geometry.extNum;
        if (Geometry.hasText(Geometry.extTxt)) {
            url = url + "?body=" + Geometry.urlEncode(Geometry.extTxt);
        }
        getInstance().platformRequest(url);
    }

    /**
     * Action 43 from the SMS form: stores number and text for startUp, starts worker 10, then
     * loads the form's url value or steps back.
     */
    private final void startDownload(Object[] d) {
		String[] n = (String[]) d[5];
		String[] v = (String[]) d[6];

		try {
			String num = PageNavigator.mapValue(n, v, "ext:num");
			String txt = PageNavigator.mapValue(n, v, "txt");
			String url = PageNavigator.mapValue(n, v, "url");

			Geometry.extNum = num;
			Geometry.extTxt = txt;
			(new WorkerThread(10, this)).start();
			if (Geometry.hasText(url)) {
				loadUrl(url, 0);
			} else {
				applyStatus((byte) 12);
			}
        } catch (Exception ex) {
        }
    }

	/**
	 * Moves to the next phase and wraps: with 5 levels, phase 4 goes to 0.
	 */
	private final void nextLevel() {
		switchLevel((SettingsStore.phase + 1) % ResourceCache.getCount(), 31);
	}

	// Mode 0 requests the top page at once; otherwise it is requested only
	// when the auto-refresh interval has run out.
	public final boolean tryAutoRefresh(int mode) {
		boolean started = false;
		if (mode == 0) {
			loadUrl("t:cp:", 0, 12, currentPage());
			return true;
		}
		// A timed refresh needs a non-zero syncPeriod and more than that time since lastSync;
		// lastSync is stamped before the request starts.
		if (!autoRefreshing
				&& System.currentTimeMillis() - SettingsStore.lastSync > SettingsStore.syncPeriod
				&& SettingsStore.syncPeriod != 0L) {
			SettingsStore.lastSync = System.currentTimeMillis();
			autoRefreshing = true;
			started = true;
			loadUrl("t:acp:", 0, 12, currentPage());
		}
		return started;
	}

	/**
	 * Drops all 25 cached images, including the background tile in slot 20, so paintBackground
	 * rebuilds it.
	 */
	public final void clearPageCache() {
		for (int i = 0; i < this.cachedImages.length; i++) {
			this.cachedImages[i] = null;
		}

		bufferVersion = 0;
		this.bufferOwner = 0;
		bufferOrigin[0] = 0;
		bufferOrigin[1] = 0;
	}

	/**
	 * true (action 52) drops settings slots 0, 3 and 5, commits, restores defaults and clears the
	 * session; false (action 46) resets the settings. A phase change releases images through
	 * switchLevel flag 4. Layout, menu and settings are rebuilt and the settings window opens
	 * again.
	 */
	private final void resetState(boolean newLevel) {
		byte l = SettingsStore.phase;
		if (newLevel) {
			SettingsStore.removeSlot((byte) 0);
			SettingsStore.removeSlot((byte) 3);
			SettingsStore.removeSlot((byte) 5);
			SettingsStore.openSettingsStore().commit();
			SettingsStore.resetDefaults();

			SettingsStore.clearSession();
			clearPageCache();
		} else {
			clearPageCache();
			SettingsStore.reset();
		}
		if (l != SettingsStore.phase) {
			switchLevel(SettingsStore.phase, 4);
		}
		shutdownPage();
		initMainMenu();
		Geometry.resetGeometry();
		SettingsStore.resetAndSave();

		closeScreen();
		showMainMenu();
	}


	/**
	 * Opens the settings window: its menu has items 46 and 52, which dispatchEvent confirms and
	 * runs as reset and clear data, and buildSettingsMenu fills its card.
	 */
	public final void showMainMenu() {
		MenuList menu = new MenuList(2);

		menu.createItem(ResourceCache.getString(283), 46);
		menu.createItem(ResourceCache.getString(284), 52);

		ItemInfo card = ItemInfo.create();
		card.setKind(1);
		card.addOptionFlags(2);

		createPage(card, bookmarkItem, cancelCommand, menu, null);
		buildSettingsMenu(card);
	}

	/**
	 * Opens the bookmarks page in the current window; nothing happens when no bookmarks entry
	 * exists.
	 */
	private final void openBookmarks() {
		ItemInfo card = null;
		card = findWindowPage("lp_favor");
		if (card != null) {
			currentPage().pushCard(card);
			requestRepaint(2359418);
		}
	}

	/**
	 * Actions 56, 57 and 58 select render modes 2, 1 and 0; saved and the layout rebuilt.
	 */
	private final void setRenderMode(int select) {
		SettingsStore.mode = (byte) select;
		SettingsStore.resetAndSave();
		shutdownPage();
		requestRepaint(2359418);
	}

	/**
	 * An index outside the five tiers becomes 0; choosing the tier in use does nothing. Devices
	 * lacking capability 15 drop tiles 20 and 16 so paintBackground rebuilds them.
	 */
	private void showColorScheme(int index) {
		byte tier = (index < levelValues.length && index >= 0) ? (byte) index
				: 0;
		if (SettingsStore.tier == tier)
			return;
		SettingsStore.tier = tier;
		SettingsStore.resetAndSave();
		if (Platform.lacksCapability15()) {
			this.cachedImages[20] = null;
			this.cachedImages[16] = null;
		}
		requestRepaint(2359418);
	}


	/**
	 * Tints a rectangle with the current tier by tiling a 16x16 black image passed through
	 * makeIcon; tier 0, or a device with capability 15 or 3, draws nothing. A 240x30 area takes 15
	 * columns and 2 rows; anchor 20 is TOP | LEFT.
	 */
	public final void paintBackground(Painter g, int x, int y, int width,
			int height) {
		if (SettingsStore.tier > 0 && Platform.lacksCapability15() && Platform.lacksCapability3()) {
			int color = levelValues[SettingsStore.tier];
			int i = height, j = width, k = y, l = x;
			if (Platform.lacksCapability15() && Platform.lacksCapability3()) {
				if (this.cachedImages[20] == null) {
					try {
						Image image = Image.createImage(16, 16);
						Graphics mG3 = image.getGraphics();
						mG3.setColor(0);
						mG3.fillRect(0, 0, 16, 16);
						this.cachedImages[20] = Geometry.makeIcon(color, image);
					} catch (Exception e) {
					}
				}
				g.saveClip();
				g.clipRect(l, k, j, i);
				int rx = (cachedImages[20]).getWidth();
				int ry = (cachedImages[20]).getHeight();
				for (int _x = x; _x < x + width; _x += rx) {
					for (int _y = y; _y < y + height; _y += ry) {
						g.drawImage(this.cachedImages[20], _x, _y, 20);
					}
				}

				g.restoreClip();
			}
		}
	}

	/**
	 * Changes the resource level: a negative result from getLevel returns untouched. Flag 1 stores
	 * the phase (keeping the old one in pageIndex), 2 clears the page cache, 4 releases images, 8
	 * repaints and 16 rebuilds the menu; 31 does all.
	 */
	public final int switchLevel(int level, int flags) {
		int l = ResourceCache.getLevel(level);
		if (l >= 0) {
			if (((flags & 1) == 1)
					&& SettingsStore.phase != l) {
				pageIndex = SettingsStore.phase;
				SettingsStore.phase = (byte) l;
				SettingsStore.resetAndSave();
			}
			if (Geometry.hasFlag(flags, 2))
				clearPageCache();
			if (Geometry.hasFlag(flags, 4))
				ImageCache.release(2, null);
			if (Geometry.hasFlag(flags, 8))
				requestRepaint(2359418);
			if (Geometry.hasFlag(flags, 16))
				SettingsStore.buildMenu();
		}
		return l;
	}

	public final int switchToLevel(int level) {
		return switchLevel(level, 31);
	}



	/**
	 * Shows the tab menu full size in touch mode, otherwise as a popup at the given position.
	 */
	public final void drawOverlay(CardList card, int key, int status) {
		if (bottomMenu == null)
			bottomMenu = CardList.createTabMenu();
		if(bottomMenu.touchMode)
			card.showMenu(bottomMenu);
		else
			card.showPopupMenu(bottomMenu, key, status);
	}

	/**
	 * With hints enabled and no dialog, shows the input popup centred on the width of a fixed
	 * sample label, 5 px above the soft-key bar.
	 */
	private final void drawBusyIndicator(CardList list) {
		if (InputSettings.hintEnabled() && !list.isModal() ){
			if (contextMenu == null) {
				createOverlayForm();
			}
			int x = (canvasWidth - Geometry.stringWidth(modeFlag,
					"1.国国国国国国国")) / 2;
			int y = statusBar.getY() - 5;
			list.showPopupMenu(contextMenu, x, y);
			requestRepaint(2359418);
		}
	}



	private void createOverlayForm() {
		if (contextMenu != null) {
			contextMenu = null;
		}
		contextMenu = new MenuList(-125);
		InputSettings.register(contextMenu);
	}



	/**
	 * Looks for ".jar" or ".jad" anywhere in the lowercased address, e.g. "game.JAR?x".
	 */
	public static boolean isJarOrJad(String url) {
		String jar = ".jar";
		String jad = ".jad";
		String[] suffixes = new String[] { jar, jad };
		int i = 0;
		while (!Geometry.isEmpty(url) && i < suffixes.length) {
			if (url.toLowerCase().indexOf(suffixes[i]) != -1)
				return true;
			i++;
		}
		return false;
	}

	/**
	 * The two MIME types of a MIDlet descriptor and archive.
	 */
	private static boolean isDescriptorMime(String mime) {
		if (Geometry.hasText(mime)
				&& (mime.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || mime
						.toLowerCase().equals("application/java-archive")))
			return true;
		else
			return false;
	}

	/**
	 * With capability 48 a jar or jad name has its dots replaced: "app.jar" becomes "app_jar".
	 */
	public static String toSafeName(String name) {
		if (Platform.hasCapability48() && isJarOrJad(name)) {
			try {
				name = name.replace('.', '_');
			} catch (Exception ex) {
			}
		}
		return name;
	}



	/**
	 * Opens the file browser panel in mode 2.
	 */
	public final void reloadPage3() {
		openPanel(2, 0);
	}



	private void requestSave(byte[] pageSource, byte[] pageUrl,
			String expurl) {
		exportPageWithOptions(pageSource, pageUrl,expurl, false, null);
	}

	/**
	 * Builds a save form in an overlay window: a name field "dwfn" prefilled from pageUrl, a
	 * folder field "dwurl", a submit "down" posting to exportUrl, and red notes; save01 adds the
	 * renamed-file note. specialSavePage becomes the window's tag, which saveDownload reads.
	 */
	private void exportPageWithOptions(byte[] pageSource, byte[] pageUrl,
		String exportUrl, boolean save01, Object specialSavePage) {
		ItemInfo card = ItemInfo.create();
		card.setKind(1);
		card.dirtyFlag = true;
		card.addOptionFlags(6);
		try {
			createPage(card, null, backItem, commandMenu,
					specialSavePage);
		} catch (Exception ex) {
		}
		try {
			ItemInfo mobile = card;

			mobile.url = exportUrl;

			mobile.beginPage();

			mobile.beginSection();

			mobile.setTitle(pageSource);
			mobile.addText(ResourceCache.getString(561));
			byte[] key = Geometry.toBytes("dwfn");
			int lineHeight = Geometry.fontHeight(modeFlag) + 4;
			mobile.pushFullCall(
					0,
					key,
					null,
					pageUrl,
					canvasWidth,
					lineHeight,
					1024, 1, 0, false, false, false, false);
			mobile.addText(ResourceCache.getString(563));
			int j = mobile.pushLookup2(Geometry.toBytes(exportUrl),
					1, 0, null, null);
			key = Geometry.toBytes("dwurl");
			// The folder defaults to the download root for page saves and to the path separator
			// otherwise.
			String str = exportUrl.equals("ext:pagesave") ? DownloadListController.rootPath
					: DownloadListController.pathSeparator;
			if (str == "/")
				str = ResourceCache.getString(564);
			byte[] value = Geometry.toBytes(str);
			mobile.pushCallFull2(j, key, key, value, value, null, -1,
					canvasWidth, lineHeight, 2, 0);

			mobile.pushText(j, "down", new String(pageSource, "UTF-8"),
					modeFlag);
			Attribute attribute = new Attribute();
			attribute.set(4, 0xff0000, (byte) 17);
			mobile.addStyle(attribute);
			mobile.newLine();
			mobile.newLine();
			mobile.addText(Geometry.concat("  ",
					ResourceCache.getString(584)));
			mobile.newLine();
			if (save01) {
				mobile.addStyle(attribute);
				mobile.addText(Geometry.concat(
						ResourceCache.getString(571),
						ResourceCache.getString(572)));
				mobile.newLine();
			}
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(588));
			mobile.newLine();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(585));
			mobile.newLine();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(586));
			mobile.newLine();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(587));
			mobile.newLine();
			mobile.closeBlock();
			mobile.endPage();
		} catch (Exception localException1) {
		}
	}

	/**
	 * Opens the folder picker: scope 1 for the page-save form, 0 otherwise.
	 */
	public final void openPanelAt(ItemInfo card) {
		if (card.url.equals("ext:pagesave"))
			openPanel(1, 1);
		else
			openPanel(1, 0);
	}



	/**
	 * Action 103 from the download save form; only when the current card is that form. Saving
	 * succeeds into the download manager view; an "exist" error shows string 568, others
	 * showSaveError.
	 */
	private final void saveDownload(ItemInfo card) {
		CardList page = currentPage();
		ItemInfo item = page.getCurrentCard();
		if (item.url == "ext:dwsave")
			try {
				if (saveFiles(currentPage().tag, card)) {
					clearPageState();
					setManagerState(2);
					DownloadListController.instance.saveAndRefresh();
				}
			} catch (Exception ex) {
				if (ex.toString().trim().equals("java.lang.Exception: exist")) {
					showMessage(ResourceCache.getString(568),
							null);
				} else {
					showSaveError();
				}
			}
	}

	public final void showSaveError() {
		String[] m = { ResourceCache.getString(566), ResourceCache.getString(567) };
		showMenu(m, 1, ResourceCache.getString(569));
		requestRepaint(2359418);
	}

	/**
	 * Queues the downloads kept in the window's tag: a single String[] is renamed from "dwfn"; a
	 * batch String[][] queues each row whose "file0", "file1"... value is not empty. Batch errors
	 * are reported once, for the first; no row chosen shows string 381.
	 */
	private boolean saveFiles(Object obj, ItemInfo card) {

		setManagerState(1);
		if (DownloadListController.instance != null) {
			if (obj instanceof String[]) {
				if (card != null) {
					String[][] p = card.navigator.collectAllValues();
					String name = PageNavigator.mapValue(p[0], p[1], "dwfn");
					obj = withFileName(name, obj);
				}

				DownloadListController.addTask((String[]) obj,
						DownloadListController.pathSeparator, (byte) 0);
			} else if (obj instanceof String[][] && card != null) {
				String[][] p = card.navigator.collectAllValues();
				boolean saved = false;
				Exception ex1 = null;
				for (int j = 0; j < ((String[][]) obj).length; j++) {
					try {
						String name = PageNavigator.mapValue(p[0], p[1], Geometry.concat("file", j + ""));
						if (!name.equals("")) {
							DownloadListController.addTask(
									((String[][]) obj)[j],
									DownloadListController.pathSeparator, (byte) 0);
							saved = true;
						}
					} catch (Exception ex) {
						if (ex1 == null)
							ex1 = ex;
					}
				}
				if (ex1 != null) {
					if (ex1.toString().trim().equals("java.lang.Exception: exist")) {
						showMessage(ResourceCache.getString(380), null);
					}
					else {
						showSaveError();
					}
				} else if (!saved) {
					showMessage(ResourceCache.getString(381), null);
				}
				return saved;
			} else
				return false;
		} else
			return false;
		return true;
	}

	/**
	 * Puts name at position 3 of the task fields when a name was typed.
	 */
	private static Object withFileName(String name, Object obj) {
		String str[];
		if (name != null && name.length() > 0) {
			if ((str = (String[]) obj).length < 3) {
				return obj;
			} else {
				try {
					if (str[3] != name) {
						str[3] = name;
					}
				} catch (Exception e) {
				}

				return obj;
			}
		} else
			return obj;
	}

	/**
	 * Closes the save form and drops the tag and data of the window then shown.
	 */
	public final void clearPageState() {

		closeScreen();

		requestRepaint(2359418);
		if(currentPage() != null){
			(currentPage()).tag = null;
			(currentPage()).data = null;
		}
		Platform.collectGarbage();
	}

	/**
	 * Action 105 from the image save form: writes the bytes saveImage kept under the typed name
	 * and lists them as a finished download.
	 */
	private final void saveDownloadedFile(ItemInfo card) {
		String[][] p = card.navigator.collectAllValues();
		String n = PageNavigator.mapValue(p[0], p[1], "dwfn");
		DownloadListController controller = new DownloadListController(this);
		byte[] data = this.pageAt(this.activeIndex).data;
		int size = data.length;
		controller.saveFile(DownloadListController.pathSeparator, n, data);
		DownloadListController.instance.addFinishedTask(
				DownloadListController.pathSeparator, n, size, (byte) 0);
	}

	/**
	 * Address box with constraint 4, TextField.URL, room clamped from 512 chars.
	 */
	private final void showUrlInput() {
		int maxLength = Platform.getInstance().clampBufferSize(512);
		TextBox inputUrl = new TextBox(
				ResourceCache.getString(608), "", maxLength, 4);
		inputUrl.addCommand(confirmCommand);
		inputUrl.addCommand(backCommand4);
		inputUrl.addCommand(backCommand3);
		inputUrl.addCommand(detailCommand);
		inputUrl.addCommand(searchCommand);
		inputUrl.setCommandListener(this);

		display.setCurrent(inputUrl);
	}




	/**
	 * Opens a typed address in a new window whose first card links back to it, then loads it
	 * there.
	 */
	private final boolean openPage(String url) {
		String[] p;
		ItemInfo card = ItemInfo.create();
		p = new String[] { url, null, null, null, null, null, null };
		url = Geometry.joinParams(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
		addLinkEntry(card, url, (byte)1);
		loadUrl(url, 0, 0, this.createPage((byte)2, card, (byte)0));
		return true;
	}

	/**
	 * Builds the entry card of a typed address: the address as a link, with mode as the card's
	 * mark. openPage(String) shows it in the new window while the address loads there, and it
	 * leads to the address again if the load fails.
	 */
	private static void addLinkEntry(ItemInfo card, String url, byte mode) {
		card.setMark(mode);
		card.setTitle(url);
		card.beginPage();
		card.beginLink(url, null);
		card.addText(url);
		card.endLink();
		card.endPage();
	}


	public final void renderPage(CardList mCrd, String[] p){
		dispatchDownload(mCrd, p, (byte)0);
	}

    /**
     * Handles a download link three ways: a MIDlet file, when the scan option and server are set
     * and fewer than 2 retries ran, goes to the scan server first; a theme (.uct) file is queued
     * directly, at most 5 themes; anything else pushes a download menu card. Errors are swallowed.
     */
    private void dispatchDownload(CardList cardList, String[] params, byte mode) {
        try {
            CardList target = cardList == null ? this.currentPage() : cardList;
            String[] fields = new String[7];
            System.arraycopy(params, 0, fields, 0, params.length);
            String[] params2 = Geometry.normalizeFields(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]);
            if (mode == 0 && (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) && SidebarStore.downloadSafeFlag == 1 && Geometry.hasText(SidebarStore.safeServerUrls[1]) && SettingsStore.hidden && CancelToken.retryCount < 2) {
                if (params2 != null) {
                    DataOutputStream dos;
                    // client_data carries the same label/link pairs the download menu shows (open,
                    // save when files can be written, back), written as UTF strings and
                    // URL-encoded.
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
                    char[] encoded = Geometry.toChars(baos.toByteArray());
                    String encodedStr = Geometry.urlEncode(new String(encoded));
                    String suffix = "";
                    // The suffix is what follows the first dot of the file name: "game.jar" gives
                    // "jar", "a.b.jar" gives "b.jar".
                    String fname = Geometry.urlEncode(params2[3]);
                    if (Geometry.hasText(fname = FileBase.baseName(fname)) && fname.indexOf(46) != -1) {
                        suffix = fname.substring(fname.indexOf(46) + 1);
                    }
                    if (suffix == null) {
                        suffix = "";
                    }
                    String[] names = new String[]{"ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info"};
                    String[] values = new String[]{GameCanvas.platformName, GameCanvas.platform, GameCanvas.version, encodedStr, "uc-java", "0", "0", String.valueOf(GameCanvas.languageCode), suffix, params2[3], params2[0], new StringBuffer().append("size:").append(params2[6]).toString()};
                    this.startPageRequest(PageNavigator.createRequest(Geometry.join("t:wsr", "|", SidebarStore.safeServerUrls[1]), 1, 0, "UTF-8", null, 1, 0, names, values, null, null, null), PageNavigator.createContextAt(cardList, 3, PageNavigator.scopeFor(3)));
                }
            } else if (params2[3] != null && params2[3].endsWith(".uct")) {
                String msg;
                if (SettingsStore.getThemeCount() >= 5) {
                    msg = Geometry.join(ResourceCache.getString(113), ",", ResourceCache.getString(50));
                } else if (this.busy) {
                    msg = ResourceCache.getString(51);
                } else {
                    this.busy = true;
                    DownloadListController.addTask(params2, null, (byte)3);
                    msg = ResourceCache.getString(54);
                    DownloadListController.instance.saveAndRefresh();
                }
                WebClient.controller.showMessage(msg, null);
            } else {
                ItemInfo styleInfo = ItemInfo.create();
                styleInfo.setMark(1);
                this.writeDownloadMenu(styleInfo, params2, (byte)0);
                target.pushCard(styleInfo);
            }
            this.requestRepaint(2359418);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    /**
     * Writes the download menu card: file name, open link, save link (only with file connection
     * support) and, for mode 0, back. linkFlag starts at 3 for MIDlet files and 5 otherwise and
     * gains 0x20 or 8 with the save link, so a plain file with save gives 13.
     */
    private void writeDownloadMenu(ItemInfo styleInfo, String[] params, byte mode) {
        try {
            int linkFlag;
            String text;
            String res;
            String url = params[3];
            styleInfo.beginPage();
            styleInfo.beginSection();
            styleInfo.setTitle(ResourceCache.getString(90));
            styleInfo.addText(" ");
            Attribute attr = new Attribute();
            attr.set(10, 38, (byte)16);
            styleInfo.addStyle(attr);
            styleInfo.addText(Geometry.concat(ResourceCache.getString(104), ": "));
            styleInfo.addText(url);
            styleInfo.newLine();
            if (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) {
                res = ResourceCache.getString(105);
                linkFlag = 3;
            } else {
                res = ResourceCache.getString(106);
                linkFlag = 5;
            }
            String baseText = res;
            styleInfo.addText("  ");
            if ((GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5])) && Platform.isPlatformType0()) {
                styleInfo.beginLink(Geometry.join("ext:dwbywap:", "||", params[0]), null);
                text = Geometry.concat(baseText, ResourceCache.getString(116));
            } else {
                styleInfo.beginLink(Geometry.join("ext:dwbywap:", "||", params[0]), null);
                text = baseText;
            }
            styleInfo.addText(text);
            styleInfo.endLink();
            styleInfo.newLine();
            if (Platform.hasFileConnection()) {
                baseText = ResourceCache.getString(107);
                styleInfo.addText("  ");
                if (Platform.isPlatformType0() && (GameCanvas.isJarOrJad(params[0]) || GameCanvas.isDescriptorMime(params[5]))) {
                    linkFlag |= 0x20;
                    styleInfo.beginLink(GameCanvas.encodeParams("ext:add_dl/", params), null);
                    styleInfo.addText(Geometry.concat(baseText, ResourceCache.getString(117)));
                    styleInfo.endLink();
                } else {
                    styleInfo.beginLink(GameCanvas.encodeParams("ext:add_dl/", params), null);
                    styleInfo.addText(baseText);
                    styleInfo.endLink();
                    linkFlag |= 8;
                }
                styleInfo.newLine();
            }
            if (mode == 0) {
                baseText = ResourceCache.getString(108);
                styleInfo.addText("  ");
                styleInfo.beginLink("ext:back", null);
                styleInfo.addText(baseText);
                styleInfo.endLink();
            }
            this.getSettings();
            SidebarStore.renderScanFlags(styleInfo, (short)linkFlag);
            styleInfo.closeBlock();
            styleInfo.endPage();
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    /**
     * Joins the prefix and each URL-encoded value with "||"; null params give null.
     * parseAddDlParams reverses it.
     */
    public static String encodeParams(String prefix, String[] params) {
        if (params == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(2 * params.length + 1);
        buffer.append(prefix);
        int i = 0;
        while (i < params.length) {
            buffer.append(Geometry.urlEncode(params[i])).append(i == params.length - 1 ? "" : "||");
            ++i;
        }
        return buffer.toString();
    }

    /**
     * Reverses encodeParams: splits on "||" and decodes each field.
     */
    private static String[] parseAddDlParams(String encoded) {
        // This expects the string to start with the prefix; each value is decoded again.
        String data = encoded.substring("ext:add_dl/".length());
        String[] fields = Geometry.split(data, "||");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = DownloadListController.urlDecode(fields[i]);
        }
        return fields;
    }

    /**
     * Single-download link: fields after the prefix, separated by '|', go to dispatchDownload with
     * mode 1; an empty or unparsable entry is ignored.
     */
    private void handleUcDw(CardList cardList, String cmd) {
        if (Geometry.isEmpty(cmd)) {
            return;
        }
        String data = null;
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

    /**
     * Splits "url|name|a|b" into six fields, copying at most four; an empty first field gives
     * null. "u|n|x|y" becomes {u, y, x, n, null, null}.
     */
    private static String[] parseDwEntry(String entry) {
        String[] rawParams;
        String[] params = new String[6];
        if (Geometry.isEmpty((rawParams = Geometry.split(entry, "|"))[0])) {
            return null;
        }
        int count = rawParams.length;
        int i = 0;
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

    /**
     * Batch link: entries separated by '^' are parsed like single links; entries with only url and
     * name are completed by fillFields, and names are made platform-safe, noting when any changed.
     * Then the batch save form opens.
     */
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
        if ((entries = Geometry.split(data, "^")) == null) {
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
            if (null == finalEntries[j][2] && null == finalEntries[j][3]) {
                finalEntries[j] = Geometry.fillFields(finalEntries[j][0], finalEntries[j][1]);
            }
            if (finalEntries[j].length > 3 && Geometry.hasText(finalEntries[j][3]) && !(converted = GameCanvas.toSafeName(finalEntries[j][3])).equals(finalEntries[j][3])) {
                finalEntries[j][3] = converted;
                changed = true;
            }
            ++j;
        }
        this.buildDownloadForm(cardList, ResourceCache.getString(560), "ext:dwsave", changed, finalEntries);
    }

    /**
     * Builds the batch save form in an overlay window; the window's tag holds the entries, and row
     * i gets a control named "file" + i that saveFiles reads back.
     */
    private void buildDownloadForm(CardList cardList, String title, String baseUrl, boolean converted, Object formData) {
        try {
            ItemInfo styleInfo = ItemInfo.create();
            styleInfo.setMark(1);
            styleInfo.dirtyFlag = true;
            styleInfo.setStateBit(7);
            styleInfo.setTitle(title);
            styleInfo.setUrl(baseUrl);
            if (formData instanceof String[][]) {
                String[][] info = (String[][])formData;
                cardList.tag = formData;
                styleInfo.beginPage();
                styleInfo.beginSection();
                int labelW = Geometry.charWidth(GameCanvas.modeFlag) + 4;
                int idx = styleInfo.pushLookup2(Geometry.toBytes(baseUrl), 1, 0, null, null);
                styleInfo.addText(ResourceCache.getString(563));
                byte[] formPath = Geometry.toBytes("dwurl");
                String separator;
                byte[] defaultPath = Geometry.toBytes((separator = DownloadListController.pathSeparator) == "/" ? ResourceCache.getString(564) : separator);
                styleInfo.pushCallFull2(idx, formPath, formPath, defaultPath, defaultPath, null, -1, this.canvasWidth, labelW, 2, 0);
                styleInfo.newLine();
                styleInfo.addText(Geometry.concat(ResourceCache.getString(41), ":"));
                styleInfo.newLine();
                int i = 0;
                while (i < info.length) {
                    String lineId = Geometry.concat("file", new StringBuffer().append("").append(i).toString());
                    styleInfo.pushPlain(idx, lineId, lineId, lineId);
                    styleInfo.addText(info[i][3]);
                    styleInfo.newLine();
                    ++i;
                }
                styleInfo.pushText(idx, "down", title, GameCanvas.modeFlag);
                Attribute redAttr = new Attribute();
                redAttr.set(4, 16711680, (byte)17);
                styleInfo.addStyle(redAttr);
                styleInfo.newLine();
                styleInfo.newLine();
                styleInfo.newLine();
                styleInfo.addText(Geometry.concat("  ", ResourceCache.getString(584)));
                styleInfo.newLine();
                if (converted) {
                    styleInfo.addStyle(redAttr);
                    styleInfo.addText(Geometry.concat(ResourceCache.getString(571), ResourceCache.getString(572)));
                    styleInfo.newLine();
                }
                styleInfo.addStyle(redAttr);
                styleInfo.addText(ResourceCache.getString(588));
                styleInfo.newLine();
                styleInfo.closeBlock();
                styleInfo.endPage();
            }
            this.openPage(styleInfo, null, this.backItem);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    /**
     * 0 opens the save form for one download, filling fields 2-6 when only url and name exist; 1
     * opens params[0] in the platform.
     */
    public final void dispatchPageCommand(CardList cardList, String[] params, byte command) {
        switch (command) {
            case 0: {
                String prefill;
                String[] newParams;
                String[] fields = params;
                CardList cardList2 = cardList;
                try {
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

    /**
     * Action 48: asks the server to save the focused image or link ("saveto") with the page
     * address; an image address falls back to the label when its resolved address is null or at
     * most 4 chars. Pages of kind zero add wap_direct and the link and page cookies.
     */
    private final void sendSaveToCommand() {
        CardList cardList = this.currentPage();
        if (cardList == null) {
            return;
        }
        ItemInfo item = cardList.getCurrentCard();
        if (item == null) {
            return;
        }
        int itemIndex = item.focusIndex;
        if (itemIndex == -1 || item.url == null || Geometry.isBlank(item.url)) {
            return;
        }
        byte[] flags = ItemInfo.bytesAt(item.focusBlock, itemIndex);
        if (!ItemInfo.isBitType4(flags[0]) && flags[0] != 14) {
            return;
        }
        Vector<String> paramNames = new Vector<String>();
        Vector<String> paramValues = new Vector<String>();
        paramNames.addElement("command");
        paramValues.addElement("saveto");
        paramNames.addElement("page_url");
        paramValues.addElement(item.url);
        String url = item.getLabel();
        Vector contentList = item.boundsOf(item.focusBlock, item.focusIndex);
        Object[] itemData = (Object[])contentList.elementAt(0);
        byte[] innerFlags = (byte[])itemData[0];
        if (ItemInfo.isBitType4(innerFlags[0])) {
            if ((url = item.resolvedText()) == null || url.length() <= 4) {
                url = item.getLabel();
            }
            if (url != null) {
                paramNames.addElement("img_url");
                paramValues.addElement(url);
            }
        } else if (url != null) {
            if (Geometry.isBlank(url)) {
                paramNames.removeAllElements();
                paramValues.removeAllElements();
                return;
            }
            paramNames.addElement("link_url");
            paramValues.addElement(url);
        }
        if (item.isKindZero()) {
            paramNames.addElement("wap_direct");
            paramValues.addElement("");
            CookieStore cs = CookieStore.init();
            String linkCookie = cs.cookieFor(url);
            if (ItemInfo.isBitType4(innerFlags[0])) {
                paramNames.addElement("img_cookie");
            } else {
                paramNames.addElement("link_cookie");
            }
            paramValues.addElement(linkCookie);
            cs = CookieStore.init();
            String pageCookie = cs.cookieFor(item.url);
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

    /**
     * Netdisk link: fields after the prefix, '|' separated; field 0 is the link and field 3 the
     * page address.
     */
    private final void handleNetdiskLink(String cmd, CardList cardList) {
        int idx = cmd.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length();
        String data = cmd.substring(idx);
        String[] parts = Geometry.split(data, "|");
        CookieStore cs = CookieStore.init();
        String linkCookie = cs.cookieFor(parts[0]);
        String[] paramNames = new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"};
        String[] paramValues = new String[]{"", "uclx", parts[0], parts[3], linkCookie};
        Object[] params = PageNavigator.createItemFromLists(paramNames, paramValues);
        this.startPageRequest(params, PageNavigator.createContextAt(cardList, 0, PageNavigator.scopeFor(0)));
    }

    /**
     * Action 47: downloads the focused image or link. Pages of kind zero go through
     * dispatchDownload with the page as referrer; others ask the server with a "download" command.
     */
    private final void handleDownloadCommand() {
        CardList cardList = this.currentPage();
        if (cardList == null) {
            return;
        }
        ItemInfo item = cardList.getCurrentCard();
        if (item == null) {
            return;
        }
        byte[] flags = ItemInfo.bytesAt(item.focusBlock, item.focusIndex);
        if (!ItemInfo.isBitType4(flags[0]) && flags[0] != 14) {
            return;
        }
        Vector contentList = item.boundsOf(item.focusBlock, item.focusIndex);
        Object[] itemData = (Object[])contentList.elementAt(0);
        byte[] innerFlags = (byte[])itemData[0];
        String url = null;
        if (!ItemInfo.isBitType4(innerFlags[0])) {
            url = item.getLabel();
        } else if ((url = item.resolvedText()) == null || url.length() <= 4) {
            url = item.getLabel();
        }
        if (Geometry.isBlank(url)) {
            return;
        }
        if (item.isKindZero()) {
            String[] params = new String[6];
            params[0] = url;
            params[1] = item.url;
            this.dispatchDownload(cardList, params, (byte)1);
        } else {
            String referer = item.url;
            if (url != null) {
                String[] names = new String[]{"command", "url", "ref"};
                String[] values = new String[]{"download", url, referer == null ? "" : referer};
                Object[] params = PageNavigator.createItemFromLists(names, values);
                ItemInfo scope = PageNavigator.scopeFor(0);
                this.startPageRequest(params, PageNavigator.createContextAt(this.currentPage(), 0, scope));
            }
        }
        this.requestRepaint(2359418);
    }

    /**
     * Puts the manager in state 0, which opens the download manager page.
     */
    private final void resetState() {
        this.setManagerState(0);
    }

    /** Stops every running download through the download list's own stop-all action (18). */
    public final void stopDownloads() {
        if (DownloadListController.instance != null) {
            DownloadListController.instance.onKey((byte) 18);
        }
    }

    /**
     * State 2 only shows string 573. Otherwise, while managerState is non-zero, the new state is
     * stored and the list refreshed in mode 1; state 0 also opens the manager page.
     */
    private void setManagerState(int manager) {
        if (manager == 2) {
            this.showMessage(ResourceCache.getString(573), this);
            return;
        }
        if (this.managerState != 0) {
            this.managerState = (byte)manager;
            DownloadListController.currentMode = 1;
            DownloadListController.instance.refresh();
        }
        if (manager == 0) {
            this.loadUrl("ext:lp:lp_dw_manager", 0);
        }
        this.requestRepaint(2359418);
    }

    /**
     * Opens a FileBrowser as overlay of a new empty overlay window and hands it the card.
     */
    private void openPanel(int mode, int scope) {
        ItemInfo styleInfo = ItemInfo.create();
        this.openPage(styleInfo, null, null);
        BaseScreen overlay = new FileBrowser(this, (CardList)this.overlayStack.peek(), mode, scope);
        ((CardList)this.overlayStack.peek()).setOverlay(overlay);
        overlay.onEvent(styleInfo);
    }

    /**
     * Toggles the level between 0 and rank and shows its label: rank 3 at level 0 moves to 3 and
     * shows string 152; level 3 returns to 0 and shows string 149.
     */
    private void toggleDownloadMode() {
        SettingsStore.level = (byte)(SettingsStore.level == 0 ? (int)SettingsStore.rank : 0);
        SettingsStore.resetAndSave();
        int[] labels = new int[]{149, 150, 151, 152, 153};
        byte idx = SettingsStore.level == 0 ? (byte)0 : SettingsStore.rank;
        this.showMessage(ResourceCache.getString(labels[idx]), null);
    }

    /**
     * Clears Geometry's state and rebuilds the layout, recreating the soft-key bar.
     */
    private void shutdownPage() {
        Geometry.clearAll();
        this.refreshLayout();
        this.layoutScreen(true);
        this.dirty = true;
    }

    /**
     * Saves everything and leaves; notifyDestroyed runs even if saving throws.
     */
    public final void exitApp() {
        this.destroyed = true;
        try {
            GameCanvas.shutdown(true);
        }
        catch (Exception exception) {
            // empty catch block
        }
        finally {
            this.webClient.notifyDestroyed();
        }
    }

    /**
     * Saves without leaving, unless exitApp already saved.
     */
    public final void cleanup() {
        if (!this.destroyed) {
            GameCanvas.shutdown(false);
        }
    }

    /**
     * Save order: downloads, preferences, lists, shortcuts, cookies, then every record table is
     * closed.
     */
    private static void shutdown(boolean isExit) {
        GameCanvas.saveCaches(isExit);
        SettingsStore.savePrefs();
        SettingsStore.saveLists();
        NavShortcutStore.getInstance().save();
        CookieStore.init().save();
        RecordTable.closeAll();
    }

    /**
     * Writes the download task list only when the download manager exists.
     */
    public static void saveCaches(boolean isExit) {
        if (DownloadListController.instance != null) {
            DownloadListController.saveTasks(DownloadListController.tasks, isExit);
        }
    }

    /**
     * Fills the navigator card with links to the history and help pages; errors are swallowed.
     */
    public static void prepareNavigator(ItemInfo out) {
        try {
            out.setUrl("ext:lp:lp_navi");
            out.setStateBit(14);
            out.pageType = 2;
            out.initRules(2);
            out.beginLink("ext:lp:lp_history", null);
            out.addText(ResourceCache.getString(308));
            out.endLink();
            out.newLine();
            out.beginLink("ext:lp:lp_help", null);
            out.addText(ResourceCache.getString(2));
            out.endLink();
            out.releaseRules(2);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    /**
     * Starts a dialog card and leaves its blocks open; callers add lines, then drawTimeBar closes
     * it.
     */
    public static ItemInfo buildMessageScreen() {
        ItemInfo topLabel = ItemInfo.create();
        topLabel.setMark(1);
        ItemInfo container = topLabel;
        topLabel.optionFlags |= 1;
        container.optionFlags |= 2;
        container.optionFlags |= 4;
        container.setKind(7);
        container.setWidth(WebClient.controller.getWidth());
        topLabel.setUrl("ext:msg");
        topLabel.backgroundColor = SettingsStore.counters[149];
        topLabel.beginPage();
        topLabel.pushEmpty19();
        topLabel.pushEmpty20();
        Attribute attr = new Attribute();
        attr.set(42, 100000, (byte)1);
        attr.set(38, 5000, (byte)9);
        attr.set(40, 5000, (byte)9);
        attr.set(41, 8000, (byte)9);
        attr.set(39, 8000, (byte)9);
        topLabel.addStyle(attr);
        topLabel.pushByte0();
        return topLabel;
    }

    /**
     * Closes the card buildMessageScreen opened, adding a block whose attribute 43 follows the
     * room left in a dialog: halfHeight 128 and header 22 give 106, minus 5 is 101, stored as
     * 101000; cards wider than 256 scale it by 256 / width first.
     */
    public static void drawTimeBar(ItemInfo out) {
        out.closeBlock();
        int loadTime = halfHeight - headerHeight;
        int totalTime = out.viewWidth > 256 ? (loadTime << 8) / out.viewWidth - 5 : loadTime - 5;
        Attribute attr = new Attribute();
        attr.set(43, totalTime * 1000, (byte)9);
        out.addStyle(attr);
        out.pushByte0();
        out.closeBlock();
        out.closeBlock();
        out.closeBlock();
        out.endPage();
    }

    /**
     * Dialog card with one coloured line per string; the exit dialog (-127) also gets the
     * "ext:sbh_clear_browsed" checkbox that clearBrowsingData reads.
     */
    public final ItemInfo buildListScreen(String[] lines, String id) {
        ItemInfo out = GameCanvas.buildMessageScreen();
        out.setTitle(id == null ? ResourceCache.getString(65) : id);
        Attribute attr = new Attribute();
        attr.set(4, SettingsStore.counters[150], (byte)17);
        if (lines != null) {
            int i = 0;
            while (i < lines.length) {
                out.addStyle(attr);
                out.addText(lines[i]);
                out.newLine();
                ++i;
            }
        }
        if (this.lastAction == -127) {
            try {
                byte[] moreCode = "ext:sbh_clear_browsed".getBytes("UTF-8");
                out.addCheckbox(0, moreCode, moreCode, moreCode, 18, 18, SettingsStore.locked, false, false, false);
                attr = new Attribute();
                attr.set(4, SettingsStore.counters[150], (byte)17);
                out.addStyle(attr);
                out.addText(ResourceCache.getString(382));
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        GameCanvas.drawTimeBar(out);
        return out;
    }

    /**
     * Row of label and value with a copy link "ext:cp:" + value, which handleCommand copies to the
     * clipboard.
     */
    private static void addLinkRow(ItemInfo out, String label, String checkCode, int color) {
        Attribute attr = new Attribute();
        attr.set(4, color, (byte)17);
        out.addStyle(attr);
        out.addText(label == null ? " " : label);
        out.addStyle(attr);
        out.addText(checkCode);
        out.beginLink(new StringBuffer().append("ext:cp:").append(checkCode).toString(), null);
        out.addStyle(attr);
        out.addText(ResourceCache.getString(294));
        out.endLink();
        out.newLine();
    }

    private static void addTextRow(ItemInfo out, String label, String value, int color) {
        Attribute attr = new Attribute();
        attr.set(4, color, (byte)17);
        out.addStyle(attr);
        out.addText(label == null ? " " : label);
        out.addStyle(attr);
        out.addText(value == null ? " " : value);
        out.newLine();
    }

	/**
	 * Pushes an SMS form card: number field (25 chars), text field (1024 chars), optional hidden
	 * url, and a send button posting to ext:sms, which handleCommand turns into action 43. Errors
	 * are swallowed.
	 */
	private final void sendSms(String dest, String bdy, String data) {
		try {
			CardList פה = currentPage();
			ItemInfo item;
			(item = ItemInfo.create()).setMark(1);
			item.setUrl("ext:sms");
			item.beginPage();
			item.beginSection();
			item.setTitle(ResourceCache.getString(64));
			final int edtNok = item.pushLookup2(Geometry.toBytes("ext:sms"), 0, 0, null, null);
			item.addText(ResourceCache.getString(60));
			item.newLine();
			item.addText(edtNok, "ext:num", null, dest, null, GameCanvas.modeFlag, 1, 25, -1, 1, 4, false);
			item.addText(ResourceCache.getString(61));
			item.newLine();
			item.addText(edtNok, "txt", null, bdy, null, GameCanvas.modeFlag, 4, 1024, -1, 2, 1, false);
			if (Geometry.hasText(data)) {
				item.addHidden(Geometry.toBytes("url"), null, Geometry.toBytes(data), edtNok);
			}
			item.pushText(edtNok, "send", ResourceCache.getString(62), GameCanvas.modeFlag);
			item.newLine();
			item.addText(ResourceCache.getString(65));
			item.newLine();
			item.addText(ResourceCache.getString(126));
			item.closeBlock();
			item.endPage();
			פה.addCard(item);
			setSoftKeys(backCommand, deleteItem);
			requestRepaint(2359418);
		}
		catch (Exception ignore) {
		}
	}
	
	/**
	 * Builds the settings page; each control's name is the key applySettings matches, and select
	 * options post their index as text. The closing links lead to help, feedback, clear data and
	 * reset. Errors are swallowed.
	 */
	private final void buildSettingsMenu(ItemInfo pCtnr) {
		try {
			pCtnr.beginPage();
			int offset = Geometry.fontHeight(pCtnr.font) + 4;
			final int w21 = pCtnr.viewWidth - 6;
			pCtnr.beginPage();
			pCtnr.setTitle(ResourceCache.getString(217));
			getSettings();
			SidebarStore.begin(pCtnr, ResourceCache.getString(285), 1);
			pCtnr.beginLink("ext:manager_theme", null);
			pCtnr.addText(ResourceCache.getString(431));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(309));
			pCtnr.newLine();
			final byte[] nmAmount = Geometry.toBytes("33");
			pCtnr.addSelect(0, nmAmount, nmAmount, w21, offset, false, false, false);
			final String[] enum7 = { ResourceCache.getString(310), ResourceCache.getString(311) };
			for (int i = 0; i < enum7.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(enum7[i]), String.valueOf(i).getBytes(), null, SettingsStore.width == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(198));
			pCtnr.newLine();
			final byte[] menuBlink = Geometry.toBytes("1");
			pCtnr.addSelect(0, menuBlink, menuBlink, w21, offset, false, false, false);
			final String[] diff = { ResourceCache.getString(199), ResourceCache.getString(200), ResourceCache.getString(201) };
			for (int i = 0; i < diff.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(diff[i]), String.valueOf(i).getBytes(), null, SettingsStore.mode == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(389));
			pCtnr.newLine();
			final byte[] packages3 = Geometry.toBytes("36");
			pCtnr.addSelect(0, packages3, packages3, w21, offset, false, false, false);
			final String[] packages4 = { ResourceCache.getString(390), ResourceCache.getString(391), ResourceCache.getString(392), ResourceCache.getString(393), ResourceCache.getString(394) };
			for (int i = 0; i < packages4.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(packages4[i]), String.valueOf(i).getBytes(), null, SettingsStore.tier == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(211));
			pCtnr.newLine();
			final byte[] imageQuality = Geometry.toBytes("2");
			pCtnr.addSelect(0, imageQuality, imageQuality, w21, offset, false, false, false);
			final String[] imageQuality2 = { ResourceCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K" };
			for (int i = 0; i < imageQuality2.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(imageQuality2[i]), String.valueOf(i).getBytes(), null, SettingsStore.volume == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(202));
			pCtnr.newLine();
			final byte[] vibration = Geometry.toBytes("3");
			pCtnr.addSelect(0, vibration, vibration, w21, offset, false, false, false);
			final String[] vibration2 = { ResourceCache.getString(203), ResourceCache.getString(204), ResourceCache.getString(205), ResourceCache.getString(206), ResourceCache.getString(207) };
			for (int i = 0; i < vibration2.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(vibration2[i]), String.valueOf(i).getBytes(), null, SettingsStore.level == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] np = Geometry.toBytes("6");
			pCtnr.addCheckbox(0, np, np, np, 18, 18, SettingsStore.vibrate, false, false, false);
			pCtnr.addText(ResourceCache.getString(216));
			pCtnr.newLine();
			final byte[] fitScreenOption = Geometry.toBytes("7");
			pCtnr.addCheckbox(0, fitScreenOption, fitScreenOption, fitScreenOption, 18, 18, SettingsStore.height == 1, false, false, false);
			pCtnr.addText(ResourceCache.getString(227));
			pCtnr.newLine();
			if (NavShortcutStore.getInstance().isWideLayout()) {
				pCtnr.addText(ResourceCache.getString(243));
				pCtnr.newLine();
				final byte[] shortcutTips = Geometry.toBytes("10");
				pCtnr.addSelect(0, shortcutTips, shortcutTips, w21, offset, false, false, false);
				final String[] shortcutTips2 = { ResourceCache.getString(244), ResourceCache.getString(245) };
				// Shortcut slot options post 1 and 2, not 0 and 1.
				for (int i = 0; i <= 1; ++i) {
					pCtnr.addOption(0, Geometry.toBytes(shortcutTips2[i]), String.valueOf(i + 1).getBytes(), null, SettingsStore.slot == i + 1);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			pCtnr.addText(ResourceCache.getString(434));
			pCtnr.newLine();
			final byte[] shootSpr = Geometry.toBytes("34");
			pCtnr.addSelect(0, shootSpr, shootSpr, w21, offset, false, false, false);
			final String[] temp = { ResourceCache.getString(436), ResourceCache.getString(435) };
			for (int i = 0; i < temp.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(temp[i]), String.valueOf(i).getBytes(), null, InputSettings.getKeyMode() == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			if (Platform.isTouchUi()) {
				pCtnr.addText(ResourceCache.getString(476));
				pCtnr.newLine();
				byte[] wordPn = Geometry.toBytes("37");
				pCtnr.addSelect(0, wordPn, wordPn, w21, offset, false, false, false);
				String[] wordPns = { ResourceCache.getString(477), ResourceCache.getString(478), ResourceCache.getString(479) };
				for (int i = 0; i < wordPns.length; ++i) {
					pCtnr.addOption(0, Geometry.toBytes(wordPns[i]), String.valueOf(i).getBytes(), null, InputSettings.penMode == i);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			pCtnr.closeBlock();
			getSettings();
			SidebarStore.begin(pCtnr, ResourceCache.getString(286), 1);
			pCtnr.addText(ResourceCache.getString(219));
			pCtnr.newLine();
			final byte[] facebook = Geometry.toBytes("14");
			pCtnr.addSelect(0, facebook, facebook, w21, offset, false, false, false);
			final String[] twitter = { "", ResourceCache.getString(471), ResourceCache.getString(472) };
			// Option 0 has an empty label and is skipped, so values start at 1.
			for (int i = 1; i < twitter.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(twitter[i]), String.valueOf(i).getBytes(), null, SettingsStore.loops == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] np2 = Geometry.toBytes("15");
			pCtnr.addCheckbox(0, np2, np2, np2, 18, 18, SettingsStore.shade != 0, false, false, false);
			pCtnr.addText(ResourceCache.getString(222));
			pCtnr.newLine();
			final byte[] ptrue = Geometry.toBytes("16");
			pCtnr.pushCallEx(0, ptrue, ptrue, Geometry.toBytes(Geometry.isEmpty(SettingsStore.playerName) ? ResourceCache.getString(248) : SettingsStore.playerName), null, w21, offset, 64, 1, 1, 0);
			pCtnr.addText(ResourceCache.getString(249));
			pCtnr.newLine();
			final Attribute greenAtt;
			(greenAtt = new Attribute()).set(4, 16711680, (byte)17);
			pCtnr.addStyle(greenAtt);
			pCtnr.addText(ResourceCache.getString(250));
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(251));
			pCtnr.newLine();
			final byte[] lbs2 = Geometry.toBytes("17");
			pCtnr.pushCallEx(0, lbs2, lbs2, Geometry.toBytes(Geometry.isEmpty(SettingsStore.playerTag) ? ResourceCache.getString(252) : SettingsStore.playerTag), null, w21, offset * 3, 1024, 2, 1, 0);
			pCtnr.addText(ResourceCache.getString(253));
			pCtnr.newLine();
			pCtnr.addStyle(greenAtt);
			pCtnr.addText(ResourceCache.getString(254));
			pCtnr.newLine();
			if (Platform.hasFileConnection()) {
				pCtnr.addText(ResourceCache.getString(212));
				pCtnr.newLine();
				final byte[] media = Geometry.toBytes("18");
				pCtnr.addSelect(0, media, media, w21, offset, false, false, false);
				final String[] downTable = { "10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M" };
				// 超出范围时默认选中第二项
				byte i = (byte)((SettingsStore.count % downTable.length == SettingsStore.count) ? SettingsStore.count : 1);
				for (int j = 0; j < downTable.length; ++j) {
					pCtnr.addOption(0, Geometry.toBytes(downTable[j]), String.valueOf(j).getBytes(), null, i == j);
				}
				pCtnr.endSelect(0);
				pCtnr.newLine();
			}
			byte[] temp3 = Geometry.toBytes("20");
			pCtnr.addCheckbox(0, temp3, temp3, temp3, 18, 18, SettingsStore.tone == 1, false, false, false);
			pCtnr.addText(ResourceCache.getString(221));
			pCtnr.newLine();
			pCtnr.closeBlock();
			getSettings();
			SidebarStore.begin(pCtnr, ResourceCache.getString(287), 1);
			final byte[] np3 = Geometry.toBytes("22");
			pCtnr.addCheckbox(0, np3, np3, np3, 18, 18, SettingsStore.isFlagTwo(), false, false, false);
			pCtnr.addText(ResourceCache.getString(214));
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(223));
			pCtnr.newLine();
			final byte[] pagePlus = Geometry.toBytes("23");
			pCtnr.addSelect(0, pagePlus, pagePlus, w21, offset, false, false, false);
			final String[] pagePlus2 = { ResourceCache.getString(224), ResourceCache.getString(225) };
			for (int i = 0; i < pagePlus2.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(pagePlus2[i]), String.valueOf(i).getBytes(), null, SettingsStore.pace == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			final byte[] bgSoundToggle = Geometry.toBytes("24");
			pCtnr.addCheckbox(0, bgSoundToggle, bgSoundToggle, bgSoundToggle, 18, 18, SettingsStore.soundOn, false, false, false);
			pCtnr.addText(ResourceCache.getString(215));
			pCtnr.newLine();
			final byte[] smartView = Geometry.toBytes("25");
			pCtnr.addCheckbox(0, smartView, smartView, smartView, 18, 18, !SettingsStore.paused, false, false, false);
			pCtnr.addText(ResourceCache.getString(491));
			pCtnr.newLine();
			if (!Platform.isTouchUi() && Platform.hasCapability6()) {
				final byte[] ex = Geometry.toBytes("26");
				pCtnr.addCheckbox(0, ex, ex, ex, 18, 18, SettingsStore.hintsOn, false, false, false);
				pCtnr.addText(ResourceCache.getString(226));
				pCtnr.newLine();
			}
			final byte[] trailToggle = Geometry.toBytes("27");
			pCtnr.addCheckbox(0, trailToggle, trailToggle, trailToggle, 18, 18, SettingsStore.trail, false, false, false);
			pCtnr.addText(ResourceCache.getString(228));
			pCtnr.newLine();
			pCtnr.closeBlock();
			getSettings();
			SidebarStore.begin(pCtnr, ResourceCache.getString(229), 1);
			pCtnr.newLine();
			pCtnr.addText(ResourceCache.getString(230));
			pCtnr.newLine();
			final byte[] option = Geometry.toBytes("28");
			pCtnr.addSelect(0, option, option, w21, offset, false, false, false);
			final String[] option2 = { ResourceCache.getString(231), ResourceCache.getString(232), ResourceCache.getString(233) };
			for (int i = 0; i < option2.length; ++i) {
				pCtnr.addOption(0, Geometry.toBytes(option2[i]), String.valueOf(i).getBytes(), null, SettingsStore.index2 == i);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			byte[] fullScreenSoftKey = Geometry.toBytes("31");
			pCtnr.addCheckbox(0, fullScreenSoftKey, fullScreenSoftKey, fullScreenSoftKey, 18, 18, SettingsStore.fullscreen, false, false, false);
			pCtnr.addText(ResourceCache.getString(242));
			pCtnr.newLine();
			pCtnr.closeBlock();
			getSettings();
			SidebarStore.begin(pCtnr, ResourceCache.getString(234), 1);
			Attribute redAtt;
			(redAtt = new Attribute()).set(4, 16711680, (byte)17);
			pCtnr.addStyle(redAtt);
			pCtnr.addText(ResourceCache.getString(235));
			pCtnr.newLine();
			final byte[] setting1 = Geometry.toBytes("35");
			pCtnr.addSelect(0, setting1, setting1, w21, offset, false, false, false);
			final String[] setting2;
			// The language list holds three strings per language; the first is the posted value,
			// the second the label.
			if ((setting2 = ResourceCache.getLangList()) != null) {
				// 每种语言占三项：名称、显示文字、其他
				for (int k = setting2.length / 3, m = 0; m < k; ++m) {
					String name = setting2[m * 3 + 0];
					String lang = setting2[m * 3 + 1];
					if (Geometry.hasText(SettingsStore.serverUrl)) {
						pCtnr.addOption(0, Geometry.toBytes(lang), name.getBytes(), null, Geometry.sameIgnoreCase(name, SettingsStore.serverUrl));
					}
					else {
						pCtnr.addOption(0, Geometry.toBytes(lang), name.getBytes(), null, Geometry.sameIgnoreCase(name, locale));
					}
				}
			}
			else {
				pCtnr.addOption(0, Geometry.toBytes("English"), null, null, true);
			}
			pCtnr.endSelect(0);
			pCtnr.newLine();
			pCtnr.closeBlock();
			pCtnr.beginLink("ext:help_page", null);
			pCtnr.addText(ResourceCache.getString(2));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:feed_back", null);
			pCtnr.addText(ResourceCache.getString(320));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:clear_data", null);
			pCtnr.addText(ResourceCache.getString(284));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.beginLink("ext:reset_default", null);
			pCtnr.addText(ResourceCache.getString(283));
			pCtnr.endLink();
			pCtnr.newLine();
			pCtnr.endPage();
		}
		catch (Exception ex2) {
		}
	}
	
	/**
	 * Moves s to the front of vector, keeping at most 10: a term at index 4 moves to 0; a new term
	 * with 10 stored drops the last. Empty s is ignored.
	 */
	public static void pushRecent(final String s, final Vector vector) {
		if (Geometry.isEmpty(s)) {
			return;
		}
		for (int size = vector.size(), i = 0; i < size; ++i) {
			if (s.equals((String)vector.elementAt(i))) {
				if (i == 0) {
					return;
				}
				vector.removeElementAt(i);
				break;
			}
		}
		vector.insertElementAt((Object)s, 0);
		if (vector.size() > 10) {
			vector.removeElementAt(vector.size() - 1);
		}
	}
	
	/**
	 * Records a visited address: command, "t:" and internal addresses are skipped, any older entry
	 * for the same address is removed, and with 20 entries the oldest (index 0) is dropped. The
	 * type comes from the card's request modes.
	 */
	public static void addHistoryEntry(final ItemInfo forum, final String s) {
		Vector entries = null;
		entries = SettingsStore.entries;
		final String string;
		if (Geometry.isEmpty(string = ((forum == null || forum.url == null) ? s : forum.url)) || string.startsWith("t:") || Geometry.isInternal(string) || string.startsWith("http://command/command=")) {
			return;
		}
		String hint = null;
		try {
			hint = forum.getTitle();
		}
		catch (Exception ex) {}
		final Resource resource;
		(resource = new Resource()).title = (Geometry.isEmpty(hint) ? string : hint);
		resource.url = string;
		resource.type = (byte)((int[])forum.extras[9])[0];
		for (int i = entries.size() - 1; i >= 0; --i) {
			final Resource resource2;
			if ((resource2 = (Resource)entries.elementAt(i)) != null && resource2.url != null && resource2.url.equals(resource.url)) {
				entries.removeElementAt(i);
			}
		}
		if (entries.size() >= GameCanvas.maxHistorySize) {
			entries.removeElementAt(0);
		}
		entries.addElement(resource);
		// The address bar opens with the last visited address (cleared with the history).
		lastUrl = string;
	}
	
	/**
	 * Hands url to the platform; when that reports 1 and the platform has capability 25 the client
	 * exits.
	 */
	public final void openExternal(String url) {
		if (platformRequest(url) == 1 && Platform.hasCapability25()) {
			exitApp();
		}
	}
	
	/**
	 * Shows string 125 when the request fails, or succeeds on a platform that warns after
	 * requests.
	 */
	public final void handlePlatformFailure(final String s) {
		final int platformRequest;
		if ((platformRequest = platformRequest(s)) == 2 || (platformRequest == 1 && Platform.warnsAfterRequest())) {
			showMessage(ResourceCache.getString(125), (Displayable)null);
		}
	}
	
	/**
	 * Clears Geometry's cache and buffer and drops both references.
	 */
	public static void releaseStaticData() {
		Geometry.clearBuffers(Geometry.cache, Geometry.buffer);
		Geometry.cache = null;
		Geometry.buffer = null;
	}
	
	// 返回 1 表示请求成功，0 表示未处理，2 表示出错
	private final int platformRequest(final String url) {
		try {
			if (webClient.platformRequest(url)) {
				return 1;
			}
			return 0;
		}
		catch (Throwable t) {
			return 2;
		}
	}
	
	/**
	 * Shows a message over previousScreen, or over the screen current now when it is null.
	 */
	private void showMessage(final String s, Displayable previousScreen) {
		if (previousScreen == null) {
			previousScreen = display.getCurrent();
		}
		Geometry.showMessage(display, s, previousScreen);
	}
	
	public final void showMessage(final String reminder) {
		this.showMessage(reminder, (Displayable)null);
	}
	
	/**
	 * Skipped while a notice popup is up.
	 */
	public final void showToast(final String s) {
		if (GameCanvas.popupState == 0) {
			this.showMessage(s, (Displayable)null);
		}
	}
	
	public final void showOk() {
		this.showMessage(ResourceCache.getString(76), (Displayable)null);
	}
	
	public final void showInputError() {
		this.showMessage(ResourceCache.getString(78), (Displayable)null);
	}
	
	/**
	 * Shares by SMS: the selected text, or the current address with a fixed label (a default
	 * address when empty).
	 */
	private void showAbout() {
		if (TextSelection.getInstance().isActive()) {
			this.sendSms(null, TextSelection.getInstance().getSelectedText(), null);
			return;
		}
		final String s = this.currentPage().getCurrentCard().url;
		this.sendSms(null, (Geometry.isEmpty(s) ? "http://wap.example" : s) + " " + "(Mini Navigator)", null);
	}
	
	/**
	 * Action 1: resets a busy window, rebuilds the navigator once after a screen kind change, then
	 * opens the start page.
	 */
	public final void onResume() {
		final CardList currentPage;
		if ((currentPage = this.currentPage()) != null && currentPage.isBusy()) {
			currentPage.resetState();
		}
		if (idx == 1) {
			openNavigation();
			idx = 0;
		}
		loadUrl("ext:startpage", 0);
	}
	
	/**
	 * Returns true at once when isMemoryLow(n) is false, and only otherwise runs the staged
	 * cleanup.
	 */
	public final boolean isFeatureEnabled(final int n) {
		return !Platform.getInstance().isMemoryLow(n) || this.checkFeature(n);
	}
	
	/**
	 * Frees memory in stages until the request for n can be met. Stage 0 caches the current card
	 * and evicts resources, stage 1 lets one page list give memory back, and stage 2 clears the
	 * page cache and item registry. Stage 3 only checks again. After each stage it returns true as
	 * soon as a list reports success or isMemoryLow(n) turns false.
	 */
	private boolean checkFeature(final int n) {
		int i = 0;
		boolean result = false;
		final long currentTimeMillis = System.currentTimeMillis();
		// Within 8000 ms of a full pass that failed, no cleanup runs.
		if (GameCanvas.initialized && currentTimeMillis - GameCanvas.lastRefreshTime < 8000L) {
			return false;
		}
		GameCanvas.initialized = false;
		do {
			switch (i) {
				// 缓存当前卡片并释放资源
				case 0: {
					ItemInfo currentCard = null;
					try {
						currentCard = this.currentPage().getCurrentCard();
					}
					catch (Exception ex) {}
					ImageCache.release(1, currentCard);
					ImageCache.release(2, null);
					ResourceCache.evictAll();
					Platform.collectGarbage();
					break;
				}
				case 1: {
					//不断循环子页面
					final int n2 = i;
					boolean dispatchKey = false;
					final GameCanvas gameCanvas = this;
					int size = gameCanvas.items.size();
					int[][] array = new int[2][size];
					for (int j = 0; j < size; ++j) {
						final CardList list = (CardList)gameCanvas.items.elementAt(j);
						array[0][j] = j;
						array[1][j] = list.cards.size();
					}
					// Windows are asked to give memory back in the order Geometry.sortRows puts
					// them by card count, stopping at the first that reports success.
					array = Geometry.sortRows(array);
					final int[] dispatchKey2;
					final int[] array2 = dispatchKey2 = array[0];
					for (int k = 0; k < dispatchKey2.length; ++k) {
						CardList list;
						if ((list = (CardList)gameCanvas.items.elementAt(array2[k])) != null && (dispatchKey = list.dispatchKey(n, n2))) {
							break;
						}
					}
					result = dispatchKey;
					break;
				}
				case 2: {
					//清空页面栈缓存
					this.clearPageCache();
					ItemInfo.CACHE.clear();
					Platform.collectGarbage();
					break;
				}
				default:
					break;
			}
			// After each stage: true as soon as a window reported success or memory is no longer
			// low.
			if (result || (result = !Platform.getInstance().isMemoryLow(n))) {
				return result;
			}
		} while (i++ != 3);
		GameCanvas.initialized = true;
		GameCanvas.lastRefreshTime = System.currentTimeMillis();
		return result;
	}
	
	public final boolean updateStorageInfo() {
		return this.isFeatureEnabled(131072);
	}
	
	/**
	 * Platform type 0 keeps codes. Elsewhere keys map through InputSettings.resolveSyncFlag when
	 * sync is off, or, with sync on, for number or symbol keys while the navigation bar is closed
	 * and not in state 0.
	 */
	private int resolveMode(int i) {
		int j = i;
		if (Platform.isPlatformType0() || Platform.isPlatformType0()) {
			j = i;
		}
		else {
			boolean k;
			if (InputSettings.isSyncEnabled() && (!ItemListScreen.isNumberOrSymbolKey(i) || isActive() || config.state == 0)) {
				k = false;
			}
			else {
				k = true;
			}
			if (k) {
				j = InputSettings.resolveSyncFlag(i);
			}
		}
		return j;
	}

   // Routes an event of the text editor to whichever input target is active.
   private void dispatchAction(int action, Object data) {
      String s;
      switch(action) {
      // 0: text changed; goes to suggestions (2) or the download menu filter (1), otherwise a
      // repaint.
      case 0:
         s = (String)data;
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().setText(s);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.setFilter(s);
            }
         } else {
            requestRepaint(2359418);
         }
         break;
      // 1: confirm; submits suggestions, closes the keypad or scrolls the download menu, or moves
      // the editor text into the page.
      case 1:
         if(TextEditor.getInstance().inputType == 2) {
            s = UrlSuggestions.getInstance().text;
            UrlSuggestions.getInstance().hide();
            UrlSuggestions.getInstance().submitInput(s, 0);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               if(KeypadPanel.isRunning()) {
                  KeypadPanel.getInstance().stop();
               } else {
                  this.downloadTask.scroll((byte)1);
               }
            }
         } else if(TextEditor.getInstance().inputType == 0) {
            s = TextEditor.getInstance().getText();
            TextEditor.getInstance().reset();
            this.appendText(s);
         }

         requestRepaint(2359418);
         break;
      // 2: cancel; hides or closes the target, and the card's version is raised so it repaints.
      case 2:
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().hide();
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.close();
               this.downloadTask = null;
            }

            this.currentPage().getCurrentCard().version++;
         } else if(TextEditor.getInstance().inputType == 0) {
            TextEditor.getInstance().reset();
         }

         this.currentPage().getCurrentCard().version++;
         requestRepaint(2359418);
         break;
      // 3: move; data is a Boolean, true moving up.
      case 3:
         boolean topMode = ((Boolean)data).booleanValue();
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().moveSelection(topMode);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.scroll((byte)(topMode?-1:1));
            }
         } else if(TextEditor.getInstance().inputType == 0) {
            this.appendText(TextEditor.getInstance().getText());
            TextEditor.getInstance().reset();
            requestRepaint(2359418);
         }
         break;
      // 4: inline editor shown (true) or hidden (false), only for inputType 0. On a 320 px screen
      // with the cursor at 80 and a 60 px editor the overlap is -24: the page scrolls 24 px, or,
      // at the end of the content, shrinks to 136 px and scrolls 44; hiding undoes the same move.
      case 4:
         boolean isTop = ((Boolean)data).booleanValue();
         if(TextEditor.getInstance().inputType != 0) {
            return;
         }

         ItemInfo keyY = this.currentPage().getCurrentCard();
         if(isTop) {
            int[] hi = this.cursorScreenPosition(keyY);
            int editorHeight = TextEditor.getInstance().getBoundsHeight();

            // negative when the editor panel would cover the cursor
            this.pullOffset = this.getHeight() - 184 - hi[1] - editorHeight - 20;
            if(this.pullOffset < 0) {
               this.atTop = keyY.targetX + keyY.viewHeight - this.pullOffset <= keyY.contentHeight;
               if(this.atTop) {
                  keyY.scrollBy(0, -this.pullOffset, false);
               } else {
                  this.savedOffset = this.pageHeight;
                  this.pageHeight = (short)(this.getHeight() - 184);
                  this.relayout(true);
                  keyY.scrollBy(0, -this.pullOffset - 20, false);
               }

               requestRepaint(2359418);
            }
         } else if(this.pullOffset < 0) {
            if(this.atTop) {
               keyY.scrollBy(0, this.pullOffset, false);
            } else {
               this.pageHeight = (short)this.savedOffset;
               this.relayout(true);
               keyY.scrollBy(0, this.pullOffset + 20, false);
            }

            this.atTop = true;
            requestRepaint(2359418);
            this.pullOffset = 0;
         }
         break;
      case 5:
      case 6:
      default:
         break;
      // 7: submits suggestions in mode 1 or scrolls the download menu up.
      case 7:
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().submitInput(TextEditor.getInstance().getText(), 1);
            UrlSuggestions.getInstance().hide();
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.scroll((byte)-1);
            }
         }
      }

   }

   /**
    * Editor key events: 0 and 1 are queued and sent to the editor at once; 2 (release) paints
    * immediately when no release was queued yet, then queues and sends the queued code.
    */
   public final void dispatchKey(int key, int keyType) {
      switch(keyType) {
      case 0:
         this.setPendingKey(key, keyType);
         TextEditor.getInstance().handleKey(key, keyType);
         break;
      case 1:
         this.setPendingKey(key, keyType);
         TextEditor.getInstance().handleKey(key, keyType);
         break;
      case 2:
         if(this.pageState != 2) {
            this.setPendingKey(key, 2);
            ((BaseCanvas)this).repaintNow(2359418);
         } else {
            this.setPendingKey(key, 2);
         }

         TextEditor.getInstance().handleKey(this.pendingKeyCode, 2);
      }

   }

   /**
    * Writes text into the dialog's card when a dialog exists, otherwise the current card, and
    * raises its version.
    */
   public final void appendText(String text) {
      ItemInfo page = this.currentPage().getCurrentCard();
      if(this.canvas != null) {
         page = this.canvas.getCurrentCard();
      }

      page.setTextChars(text.toCharArray());
      ++page.version;
   }

   // Converts a point inside the given content into screen coordinates.
   private int[] translatePoint(ItemInfo node, int localX, int localY) {
      localX -= node.scrollX;
      localY -= node.scrollY;

      int x = localX + ItemInfo.originX();
      int y = localY + ItemInfo.originY();
      CardList page = this.currentPage();
      y += page.topInset;
      x += page.scrollOffset;
      y += page.contentTop;
      return new int[]{x, y};
   }

   /**
    * Screen position of the card's focused element, via translatePoint.
    */
   public final int[] cursorScreenPosition(ItemInfo node) {
      int[] p = node.nodeOffset(node.focusBlock, node.focusIndex);
      return this.translatePoint(node, p[0], p[1]);
   }

   /**
    * Scrolls the focused field into view with a margin of font height + 6, then places the text
    * editor over it with that font. Field top 100, scrollY 96, margin 22: 100 < 118, so the page
    * scrolls by -22.
    */
   public final void scrollIntoView(byte[] data) {
      ItemInfo page = this.currentPage().getCurrentCard();
      ItemInfo item = page;
      int[] p = page.nodeOffset(page.focusBlock, item.focusIndex);
      short width = (short)Node.widthOf(item, item.focusBlock, item.focusIndex);
      short height = (short)Node.heightOf(item, item.focusBlock, item.focusIndex);
      int font = Node.fontFor(item, Node.findTagOf(data));
      int h = Geometry.fontHeight(font) + 6;
      if(p[1] < item.scrollY + h) {
         item.scrollByPixels(0, -(item.scrollY - p[1] + h + 4));
         item.scrollY = item.targetX;
      } else if(p[1] + h > item.scrollY + item.viewHeight) {
         item.scrollByPixels(0, p[1] - (item.scrollY + item.viewHeight) + h + 4);
         item.scrollY = item.targetX;
      }

      p = item.nodeOffset(item.focusBlock, item.focusIndex);
      int[] p2 = this.translatePoint(this.currentPage().getCurrentCard(), p[0], p[1]);
      TextEditor.getInstance().setBounds((short)p2[0], (short)p2[1], width, height);
      TextEditor.getInstance().fontId = font;
   }

   /**
    * Message box with two buttons when hasYes, otherwise one.
    */
   public final void showAlert(String s, boolean hasYes) {
      Geometry.showMessageBox(this.display, s, this, hasYes?2:1);
   }

   /**
    * Shows a notice in the top right: width text + 5, at most screen width - 30, x 15 px from the
    * right edge and at least 15. A 100 px text on 240 px gives width 105 at x 120; one 16 px line
    * gives height 20 and popupY -10. Any previous notice is cleared with an immediate repaint
    * first.
    */
   public final void showNotice(String text) {
      if(text == null) {
         return;
      }

      if(popupLines != null) {
         popupLines = null;
      }

      popupBounds[1] = 0;
      popupBounds[2] = Geometry.stringWidth(this.counter, text) + 5;
      int lines = WebClient.controller.getWidth() - 30;
      if(popupBounds[2] > lines) {
         popupBounds[2] = lines;
      }

      popupLines = Geometry.wrapText(text, popupBounds[2] - 4, null, this.counter);
      popupBounds[0] = WebClient.controller.getWidth() - popupBounds[2] - 15;
      if(popupBounds[0] < 15) {
         popupBounds[0] = 15;
      }

      popupBounds[3] = Geometry.fontHeight(this.counter) * popupLines.length + 4;
      this.popupY = -(popupBounds[3] / 2);
      BaseCanvas base = this;
      this.stopTimer();
      if(popupState != 0) {
         popupState = 0;
         base.repaintNow(2359418);
      }

      popupState = POPUP_RESET;
      if(blinkTimer == null) {
         blinkTimer = new Timer();
      }

      ((BaseCanvas)this).repaintNow(2359418);
   }

   /**
    * Closes the notice only while its timer runs; closeDialog closes it unconditionally.
    */
   public final void hidePopup() {
      if(blinkTimer != null) {
         blinkTimer.cancel();
         blinkTimer = null;
         popupState = POPUP_CLOSE;
         this.popupY = -(popupBounds[3] / 2);
         ((BaseCanvas)this).repaintNow(2359418);
      }

   }

   public final void closeDialog() {
      popupState = POPUP_CLOSE;
      this.popupY = -(popupBounds[3] / 2);
      ((BaseCanvas)this).repaintNow(2359418);
   }

   private void stopTimer() {
      if(blinkTimer != null) {
         blinkTimer.cancel();
         blinkTimer = null;
         ((BaseCanvas)this).repaintNow(2359418);
      }

   }

   /**
    * Creates the SidebarStore on first use.
    */
   public final SidebarStore getSettings() {
      if(this.pageLoader == null) {
         this.pageLoader = new SidebarStore(this);
      }

      return this.pageLoader;
   }

   public final Hashtable getExtensionTable() {
      return this.getSettings().entries;
   }

   /**
    * The canvas registered as WebClient.controller.
    */
   public static final GameCanvas getInstance() {
      return WebClient.controller;
   }

   /**
    * Reads the exit dialog's checkbox; ticked clears the history. The locked setting is saved only
    * when it changes.
    */
   private void clearBrowsingData() {
      ItemInfo node;
      if((node = this.canvas.getCurrentCard()) == null) {
         return;
      }
      String[][] as = node.navigator.collectAllValues();
      boolean locked = false;
      for(int i = 0; i < as[0].length; ++i) {
         if("ext:sbh_clear_browsed".equals(as[0][i])) {
            if(!as[1][i].equals("")) {
               clearHistory();
               locked = true;
            }
         }
      }
      if(locked != SettingsStore.locked) {
         SettingsStore.locked = locked;
         SettingsStore.resetAndSave();
      }
   }

   /**
    * Blank icon for beginners on devices lacking capability 15, built once and cached in slot 19.
    */
   public final Image getBlankIcon() {
      if(SettingsStore.isBeginner() && Platform.lacksCapability15()) {
         if(this.cachedImages[19] == null) {
            Image image = Image.createImage(16, 16);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.cachedImages[19] = Geometry.makeIcon(140, image);
         }
         return this.cachedImages[19];
      }
      return null;
   }

   public final CardList openPage(ItemInfo page, Command3 left, Command3 right) {
      return this.createPage(page, left, right, this.commandMenu, null);
   }

   /**
    * Overlay window: pushed on overlayStack, full width, height above the soft-key bar; the cursor
    * is saved before the card is pushed. The window opens selected because currentPage returns the
    * stack top.
    */
   private CardList createPage(ItemInfo page, Command3 left, Command3 right, MenuList menu,
                               Object tag) {
      CardList card;
      (card = new CardList(this, (byte)2, left, right)).tag = tag;
      this.overlayStack.push(card);
      card.setY(0);
      card.setScreenWidth(this.canvasWidth);
      card.setScreenHeight(this.getHeight() - this.statusBar.getHeight2());
      if(menu != null) {
         card.setMenu(menu);
      }

      card.saveCursor();
      card.pushCard(page);
      this.dirty = true;
      return card;
   }

   /**
    * Opens the card as a dialog with soft-key mode index (see navigateTo).
    */
   public final void showPage(ItemInfo page, int index) {
      this.navigateTo(page, index, null, null);
   }

   private void showMenu(String[] items, int index, String title) {
      this.showPage(this.buildListScreen(items, title), index);
   }

   /**
    * Opens a dialog with optional custom soft keys; a key exists only when its label has text, and
    * its action, value and data are kept for onSoftKey.
    */
   public final void showDialog(ItemInfo view, String title, String message, String leftLabel,
                                byte leftAction, Object leftData, String rightLabel, byte rightAction, Object rightData) {
      this.lastAction = leftAction;
      this.pendingAction = rightAction;
      this.lastData = leftData;
      this.pendingData = rightData;
      String[] lines = new String[]{message == null ? " " : message};
      ItemInfo content = view == null ? this.buildListScreen(lines, title) : view;

      Command3 left = null;
      Command3 right = null;
      if(Geometry.hasText(leftLabel)) {
         left = new Command3(leftLabel, (short)(-1));
      }

      if(Geometry.hasText(rightLabel)) {
         right = new Command3(rightLabel, (short)(-1));
      }

      this.navigateTo(content, 0, left, right);
      this.requestRepaint(2359418);
   }

   /**
    * Confirm dialog whose two keys both run action 121 with {request, context, fill} for
    * handleFormResult.
    */
   private void showAlert(String text, String url, Object onConfirm, String urlTitle, Object onCancel) {
      this.showDialog((ItemInfo)null, ResourceCache.getString(65), text, url, (byte)121, onConfirm,
            urlTitle, (byte)121, onCancel);
   }

   public final void showInfo(String[] items) {
      this.showMenu(items, 1, ResourceCache.getString(98));
   }

   /**
    * lastAction -91 has no case in dispatchEvent, so the key only closes the dialog.
    */
   public final void showMessage(String[] items) {
      this.lastAction = -91;
      this.showMenu(items, 1, ResourceCache.getString(98));
   }

   public final void showError(String[] items) {
      this.lastAction = -91;
      this.showMenu(items, 1, ResourceCache.getString(65));
   }

   /**
    * Opens an error or confirmation dialog for action and returns true; while a dialog is already
    * shown it returns false, which lets the confirmed action run when the dialog's key
    * re-dispatches it.
    */
   public final boolean handleError(byte action, byte detail, Object data) {
      boolean handled = false;
      if(!isModal()) {
         handled = true;
         this.lastAction = action;
         this.lastArg = detail;
         this.lastData = data;
         this.pendingAction = -1;
         this.pendingAction2 = -1;
         this.pendingData = null;
         String[] lines = null;
         switch(action) {
         case -127: {
            RecordTable storage = SettingsStore.openSettingsStore();
            // with less than 5120 bytes of free storage a second line is added
            boolean lowSpace = (storage != null ? storage.getFreeSize() : -1) < 5120;
            lines = new String[lowSpace ? 2 : 1];
            lines[0] = ResourceCache.getString(DownloadListController.instance != null && DownloadListController.hasActiveDownload() ? 576 : 66);
            if(lowSpace) {
               lines[1] = ResourceCache.getString(46);
            }
            break;
         }
         case -122:
            lines = new String[]{ResourceCache.getString(detail == 10 ? 575 : 77)};
            break;
         case -120:
            switch(detail) {
            case 4:
               lines = new String[]{ResourceCache.getString(25)};
               break;
            case 12:
               lines = new String[]{ResourceCache.getString(23)};
               break;
            case 16:
               lines = new String[]{ResourceCache.getString(402)};
               break;
            case 33:
            case 34:
               lines = new String[]{ResourceCache.getString(29)};
               break;
            default:
               break;
            }
            break;
         case -56:
            lines = new String[]{ResourceCache.getString(176)};
            break;
         case 16:
            lines = new String[]{ResourceCache.getString(59)};
            break;
         case 46:
            lines = new String[]{ResourceCache.getString(118)};
            break;
         case 49:
            lines = new String[]{ResourceCache.getString(101)};
            break;
         case 52:
            lines = new String[]{ResourceCache.getString(119)};
            break;
         case 60:
            lines = new String[]{ResourceCache.getString(55)};
            break;
         case 74: {
            String name = DownloadListController.getDisplayName((DownloadItem)this.lastData);
            // Names over 10 chars are cut to 10 and followed by "...".
            if(Geometry.hasText(name) && name.length() > 10) {
               name = Geometry.concat(name.substring(0, 10), "...");
            }

            lines = new String[]{Geometry.concat("\"", name, "\"", ResourceCache.getString(Platform.hasBasicSupport()?617:615))};
            break;
         }
         default:
            lines = new String[]{ResourceCache.getString(77)};
            break;
         }

         this.showMenu(lines, 0, ResourceCache.getString(65));
      }

      return handled;
   }

   /**
    * Shows itemInfo as a modal dialog: menus close, keyPhase becomes 2 and soft keys follow mode
    * (0 custom or defaults, 1 only a back key). Height is content + header, at most halfHeight: 60
    * + 22 gives 82.
    */
   private final void navigateTo(ItemInfo itemInfo, int mode, Command3 command3,
                                 Command3 command32) {
      if(isModal()) {
         return;
      }

      keyPhase = 2;
      this.currentPage().closeMenus();
      this.canvas = new CardList(this, (byte)1, null, null);

      switch(mode) {
      case 0:
         this.canvas.homePage = command3 != null?command3:this.leftSoftKey;
         this.canvas.backPage = command32 != null?command32:this.rightSoftKey;
         break;
      case 1:
         this.canvas.backPage = this.lastAction != -1?this.leftSoftKey:this.rightSoftKey;
         break;
      default:
         break;
      }

      this.canvas.saveCursor();
      itemInfo.setStateBit(15);
      this.canvas.pushCard(itemInfo);
      int h = Math.min(itemInfo.contentHeight + headerHeight, halfHeight);
      this.canvas.setScreenHeight(h);
      this.dirty = true;
      requestRepaint(2359418);
   }

   /**
    * Runs the action stored for the pressed key while the dialog is still modal, then closes the
    * dialog.
    */
   public final void onSoftKey(Command3 key) {
      if(key == this.canvas.getActivePage()) {
         this.dispatchEvent(this.lastAction, this.lastArg, this.lastData);
      } else if(key == this.canvas.getBackPage()) {
         this.dispatchEvent(this.pendingAction, this.pendingAction2, this.pendingData);
      }

      keyPhase = 0;
      this.removePage(this.canvas);
      this.canvas = null;
      this.requestRepaint(2359418);
   }

   /**
    * True in the text editor's custom mode.
    */
   public static boolean isLoading() {
      return TextEditor.isCustomMode();
   }

   public static boolean isItemListShown() {
      return keyPhase == 3;
   }

   public static boolean isActive() {
      return keyPhase == 1;
   }

   public static boolean isModal() {
      return keyPhase == 2;
   }

   /**
    * True while any overlay window is stacked.
    */
   public static boolean hasScreens() {
      return WebClient.controller.overlayStack != null && WebClient.controller.overlayStack.size() > 0;
   }

   public final void addHitRegion(int[] ints) {
      this.clickRegions.addElement(ints);
   }

   /**
    * Recorded regions intersecting the rectangle; empty when nothing was recorded.
    */
   private Vector findHitRegions(int x1, int y1, int x2, int y2) {
      Vector hits = new Vector();
      if(this.clickRegions == null) {
         return hits;
      }

      int[] region;
      for(int i = 0; i < this.clickRegions.size(); ++i) {
         if(Geometry.intersects((region = (int[])this.clickRegions.elementAt(i))[0], region[1], region[2], region[3], x1, y1, x2, y2)) {
            hits.addElement(region);
         }
      }

      return hits;
   }

   public final boolean hitTest(int x1, int y1, int x2, int y2) {
      return this.findHitRegions(x1, y1, x2, y2).size() > 0;
   }

   public final int getScrollPosition() {
      return this.state == 0?(this.scrollOffset = this.pageHeight >>> 4):this.scrollOffset;
   }

   /**
    * Moves the animation 20 px per call while state is 1: with pageHeight 320 it stops at 80 and
    * state becomes 2.
    */
   public final void updateScroll() {
      switch(this.state) {
      case 1:
         if(this.scrollOffset >= this.pageHeight >>> 2) {
            this.state = 2;
            this.scrollOffset = this.pageHeight >>> 2;
         } else {
            this.scrollOffset = this.scrollOffset + 20;
         }
      }

   }

   public final boolean isScrollFinished() {
      return this.state == 2;
   }

   public final boolean isScrollingUp() {
      return this.state == 1;
   }

   public final boolean isScrollIdle() {
      return this.state == 0;
   }

   /**
    * Switches on touch support (capability 18), drops a queued key, resets a pending key layout,
    * saves and rebuilds bars and soft keys.
    */
   public final void enableTouch() {
      Platform.getInstance().setCapability(18);
      this.cancelPending();
      if(InputSettings.isPending()) {
         InputSettings.setKeyMode(0);
         InputSettings.apply();
      }

      SettingsStore.persist();
      this.resetView(true);
      this.updateMenu();
      requestRepaint(2359418);
   }

   /** Drops a key still queued for replay (setPendingKey), so it is not replayed after the switch. */
   private void cancelPending() {
      this.pageState = 0;
   }

   /** Rebuilds the display kind and the bars for the capabilities now set. */
   private void resetView(boolean firstLayout) {
      this.refreshLayout();
      this.layoutScreen(firstLayout);
   }

   /** Fits the current page to pageHeight again; with layout its card takes the new height too. */
   private void relayout(boolean layout) {
      CardList page = this.currentPage();
      if(page != null) {
         page.updateBounds();
         if(layout) {
            page.layout();
         }
      }
   }

   /**
    * False for a null menu.
    */
   public static boolean containsPoint(Menu menu, int x, int y) {
      return menu != null && menu.containsPoint(x, y);
   }

    /**
     * Opens the navigation bar for code 0 and closes it for any other code; keyPhase becomes 1 or
     * 0. Touch style (4) hides reload while busy; list style (2) shows back, forward and reload
     * only when usable, selects item 4 and sets its soft keys.
     */
    public final void handleKey(int keyCode) {
        if (config.style == 4) {
            if (config.setState(keyCode)) {
                if (keyCode != 0) {
                    requestRepaint(112);
                    config.clearSelection();
                    currentPage().onMenuClosed();
                } else {
                    currentPage().onMenuOpened();
                }
                dirty = true;
            }

            int index;
            if ((index = config.indexOfCommand((byte) 14)) != -1) {
                config.setItemVisible(index, !currentPage().isBusy());
            }
        } else if (config.style == 2 && config.setState(keyCode)) {
            if (keyCode == 0) {
                CardList widget1 = currentPage();

                int backIndex = config.indexOfCommand((byte) 12);
                int forwardIndex = config.indexOfCommand((byte) 11);
                int busyIndex = config.indexOfCommand((byte) 14);
                if (backIndex != -1) config.setItemVisible(backIndex, widget1.hasPrevious());
                if (forwardIndex != -1) config.setItemVisible(forwardIndex, widget1.canGoForward());
                if (busyIndex != -1) {
                    config.setItemVisible(busyIndex, !widget1.isBusy());
                }

                config.setSelected(4);
                setSoftKeys(historyItem, backLink);

                currentPage().onMenuOpened();
            } else {
                currentPage().onMenuClosed();
                config.clearSelection();
                requestRepaint(112);
            }
            dirty = true;
        }
        keyPhase = (keyCode == 0) ? (byte) 1 : (byte) 0;
    }

    /** Closes the navigation bar if it is open; a dialog's key phase is left alone. */
    public final void closeNavBar() {
        if (keyPhase == 1 && config.state == 0) {
            handleKey(2);
        }
    }

    /**
     * Neighbour index from Geometry.nextIndex, in the direction posX gives.
     */
    private int indexOfItem(int posX) {
        return Geometry.nextIndex(items, this.activeIndex, posX, true);
    }

    /**
     * Chooses soft keys for the dialog or current window. A window that cannot act gets text keys
     * from the editor, the text selection, the card's screen or navigator, or back navigation; one
     * that can act gets the icon bar with back or stop and forward or its busy icon.
     */
    public final void updateMenu() {
        CardList a;
        if ((a = (isModal() ? this.canvas : currentPage())) != null) {
            if (!a.canAct()) {
                if (statusBar.style == 3) {
                    byte previousState = statusBar.state;
                    initSoftKeys(true, 0);
                    setSoftKeyIndex(previousState);
                    dirty = true;
                }

                if (!isActive()) {
                    if (TextEditor.isCustomMode()) {
                        // Custom input handler — show its softkeys.
                        setSoftKeys(TextEditor.getInstance().leftKey, TextEditor.getInstance().rightKey);
                    } else if (TextSelection.getInstance().isActive()) {
                        setSoftKeys(TextSelection.getInstance().softLeft, TextSelection.getInstance().softRight);
                    } else {
                        Command3 leftCmd = a.homePage;
                        Command3 rightCmd = a.backPage;
                        if (!a.isBusy()) {
                            if (a.overlay == null) {
                                ItemInfo r;
                                if ((r = a.getCurrentCard()) != null) {
                                    if (r.isGroupItem()) {
                                        leftCmd = ((BaseScreen) r.childScreen).top;
                                        rightCmd = r.childScreen.bottom;
                                    }
                                    if (r.hasStatusBit(5) && r.isStoppable()) {
                                        rightCmd = cmdStop;
                                    }
                                    if (r.navigator != null && r.navigator.selection != null) {
                                        leftCmd = r.navigator.rootItem;
                                        rightCmd = r.navigator.selection;
                                    }
                                    // No key set by the card: fall back to navigation keys.
                                    if (rightCmd == null) {
                                        ItemInfo focused;
                                        if ((focused = a.getFocusedCard()) != null && focused.hasLoadFlag()) {
                                            rightCmd = cmdHome;
                                        } else if (!isModal()) {
                                            if (a.hasPrevious()) {
                                                rightCmd = deleteItem;
                                            } else if (WebClient.controller.items.size() != 1) {
                                                rightCmd = fallbackSlot;
                                            }
                                        }
                                    }
                                }
                            } else {
                                leftCmd = ((BaseScreen) a.overlay).top;
                                rightCmd = a.overlay.bottom;
                            }
                        } else {
                            leftCmd = backCommand;
                            rightCmd = cmdDefault;
                        }

                        setSoftKeys(leftCmd, rightCmd);
                        requestRepaint(8);
                    }
                }
            } else {
                if (statusBar.style == 0) {
                    byte previousState = statusBar.state;
                    initSoftKeys(true, 3);
                    setSoftKeyIndex(previousState);
                    dirty = true;
                }
                CardList current;
                if ((current = currentPage()) != null) {
                    statusBar.setItemVisible(0, true);
                    Object[] record0 = (Object[]) statusBar.getItemRecord(0);
                    ItemInfo currentCard;
                    // Icon records hold the icon id at 2 and the action code at 3: stop uses 89
                    // and -84, back 78 and 12 and shows only when a previous card exists.
                    if ((currentCard = current.getCurrentCard()) != null && currentCard.hasStatusBit(5) && currentCard.isStoppable()) {
                        record0[2] = new Integer(89);
                        record0[3] = new Byte((byte) -84);
                    } else {
                        record0[2] = new Integer(78);
                        record0[3] = new Byte((byte) 12);
                        statusBar.setItemVisible(0, current.hasPrevious() && !current.isBusy());
                    }
                    statusBar.setItemVisible(1, true);
                    Object[] record1 = (Object[]) statusBar.getItemRecord(1);
                    if (!current.isBusy()) {
                        record1[2] = new Integer(79);
                        record1[3] = new Byte((byte) 11);
                        statusBar.setItemVisible(1, current.canGoForward() && !current.isBusy());
                    } else {
                        record1[2] = new Integer(82);
                        record1[3] = new Byte((byte) -83);
                        record1[4] = new Boolean(true);
                    }
                }
                requestRepaint(8);
            }
        }
        refreshMenu();
    }

    /**
     * Position and size the scroll bar button.
     */
    public final void layoutScrollBar() {
        if (pageLoader.hasPendingOps()) {
            if (hitRegions == null) {
                hitRegions = new Widget();
                hitRegions.setBounds(0, 0, WebClient.controller.getWidth(), WebClient.controller.getHeight());
                hitRegions.setHidden();
            }
            if (scrollBar != null) {
                hitRegions.removeChild(scrollBar);
                scrollBar = null;
            }

            scrollBar = new TouchButton();

            int barWidth = WebClient.controller.getWidth() / 9;
            int barHeight = WebClient.controller.getWidth() / 9;

            Image iconImage = ResourceCache.getImage(54);

            scrollBar.setBorders(0, 0, 0, 0);

            scrollBar.icon = iconImage;
            scrollBar.listener = this;

            if (Platform.hasCapability18()) {
                int bgColor = Geometry.clearMask(SettingsStore.counters[422], 671088640);
                scrollBar.backgroundColor = bgColor;
                scrollBar.pressedColor = Geometry.clearMask(bgColor, 335544320);
                scrollBar.setBounds(
                        WebClient.controller.getWidth() - 10 - barWidth,
                        WebClient.controller.getHeight() - 20 - (WebClient.controller.getWidth() / 7) - barHeight - 1,
                        barWidth, barHeight);
            } else {
                scrollBar.backgroundColor = 16777216;
                scrollBar.setBounds(
                        (WebClient.controller.getWidth() - iconImage.getWidth()) / 2,
                        WebClient.controller.getHeight() - iconImage.getHeight() - 3,
                        barWidth, barHeight);
            }
            hitRegions.addChild(scrollBar);
        }
    }

    /**
     * Sets bar states and button enabling for the current state; with displayKind 1 and 2 the
     * soft-key bar goes to state 2 when idle with no overlay. While the window is busy the next
     * button replaces the left one.
     */
    public final void refreshMenu() {
        CardList nodes;
        if ((nodes = currentPage()) == null) return;
        boolean idle = keyPhase == 0;
        int softKeyStyle;
        if (displayKind == 1) {
            boolean enabled = idle && nodes.canAct();
            softKeyStyle = enabled && !hasScreens() ? 2 : 0;
            boolean enabled2 = enabled & !isItemListShown();
            Widget.setEnabled(nextTouchArea, enabled2);
            Widget.setEnabled(leftTouchArea, enabled2 && nodes.hasPrevious());
            Widget.setEnabled(rightTouchArea, enabled2);
            setSoftKeyIndex(softKeyStyle);
        } else if (displayKind == 2) {
            softKeyStyle = idle && !hasScreens() ? 2 : 0;
            setSoftKeyIndex(softKeyStyle);
        }
        if (pageLoader.hasPendingOps()) {
            boolean enabled3 = !isItemListShown() && config.state != 0 && keyPhase == 0 && !nodes.isModal();
            Widget.setEnabled(scrollBar, enabled3);
        }
        swapButtons(nodes.isBusy() ? (byte) 0 : (byte) 1);
    }

    /** Remove the scroll bar button from the hit-region tree. */
    public final void hideScrollBar() {
        hitRegions.removeChild(scrollBar);
    }

    /**
     * Swap the dialog and next buttons in the hit-region tree.
     * Only active when displayKind is 1.
     *
     * @param position 0 = replace the dialog button with the next button, 1 = the reverse
     */
    private void swapButtons(byte position) {
        if (displayKind != 1) return;
        Widget posw = hitRegions;
        TouchButton control;
        TouchButton event;
        switch (position) {
            case 0:
                event = leftTouchArea;
                control = nextTouchArea;
                break;
            case 1:
                event = nextTouchArea;
                control = leftTouchArea;
                break;
            default:
                return;
        }
        int findex = posw.children.indexOf(event);
        if (findex >= 0) {
            posw.children.setElementAt(control, findex);
        }
    }

    /**
     * Handles only event 2: left runs action 12, right opens the navigation bar, next swaps back
     * and resets the window, the scroll bar button asks the loader to show pending operations.
     * Always returns true.
     */
    public final boolean onWidgetEvent(Widget widget, int key) {
        switch (key) {
            case 2:
                if (widget == leftTouchArea) {
                    applyStatus((byte) 12);
                } else if (widget == rightTouchArea) {
                    rightTouchArea.enabled = false;
                    handleKey(0);
                } else if (widget == nextTouchArea) {
                    swapButtons((byte) 1);
                    currentPage().resetState();
                } else if (widget == scrollBar) {
                    pageLoader.popupIfPending();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets the list view state; 3 restores the previous state.
     */
    public final void setViewState(int mode) {
        if (listStyle != mode) {
            requestRepaint(114);
        }
        if (mode == 3) {
            listStyle = savedViewState;
        } else {
            savedViewState = listStyle;
            listStyle = (byte) mode;
        }
        // Style 0 takes the full height and 1 the thin 10 px; 2 keeps the height but renderScreen
        // draws no strip.
        switch (listStyle) {
            case 0:
                contentHeight = (short) defaultOffset;
                break;
            case 1:
                contentHeight = (short) (10);
                break;
            default:
                break;
        }
        dirty = true;
    }

    /**
     * Makes room by shrinking the tab strip to its thin form and hiding the address bar; returns
     * the negative height removed. Tab strip 21 and bar 26 give -37, and a window at 47 moves to
     * 10 when that stays at or above 10 (0 for displayKind 4).
     */
    public final int scrollUp() {
        CardList nodes = currentPage();
        int delta = 0;
        if (listStyle == 0) {
            setViewState(1);
            delta -= (defaultOffset - 10);
        }

        if (listSelector.state == 0) {
            setListMode(1);
            delta -= listSelector.getHeight2();
        }

        int boundMin;

        if (displayKind == 4) {
            boundMin = 0;
        } else {
            boundMin = 10;
        }

        if ((nodes.topInset + delta) >= boundMin) {
            nodes.setY(nodes.topInset + delta);
            nodes.setScreenHeight(nodes.screenHeight - delta);
        }

        dirty = true;
        return delta;
    }

    /**
     * Undoes scrollUp: full strip and address bar back, and the window moves down only while it
     * sits at the top limit. A busy window changes nothing and returns 0.
     */
    public final int scrollDown() {
        CardList nodes;
        if ((nodes = currentPage()).isBusy()) return 0;

        int delta = 0;
        if (listStyle == 1) {
            setViewState(0);
            delta += (defaultOffset - 10);
        }

        if (listSelector.state == 1) {
            setListMode(0);
            delta += listSelector.getHeight2();
        }

        int boundMin;

        if (displayKind == 4) {
            boundMin = 0;
        } else {
            boundMin = 10;
        }

        if (nodes.topInset == boundMin) {
            nodes.setY(nodes.topInset + delta);
            nodes.setScreenHeight(nodes.screenHeight - delta);
        }

        dirty = true;
        return delta;
    }

    /**
     * Tab strip keys, used with two or more windows while the navigation bar is closed and not in
     * state 0 and not in custom editor mode. With focus on the strip, '4' selects the previous
     * window, '3' and '6' the next, '8' leaves, '1' and '5' open the tab menu.
     */
    private void processKeyInput(int keyCode, int[] b) {
        if (items.size() >= 2 && !isActive() && config.state != 0 && !TextEditor.isCustomMode()) {
            if (menuFocused) {
                switch (keyCode) {
                    case -8:
                        break;
                    case 1:
                    case 50:
                        b[0] = Geometry.clearMask(b[0], 4);
                        if (paintFlags != 0) {
                            requestRepaint(2);
                        }
                        break;
                    case 2:
                    case 52:
                        selectPreviousPage();
                        b[0] = Geometry.clearMask(b[0], 4);
                        requestRepaint(2359418);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        selectNextPage();
                        b[0] = Geometry.clearMask(b[0], 4);
                        paintFlags |= 0x24007a;
                        break;
                    case 6:
                    case 56:
                        b[0] = Geometry.clearMask(b[0], 2);
                        menuFocused = false;
                        requestRepaint(2);
                        break;
                    case 8:
                    case 49:
                    case 53:
                        initBookmarkMenu();
                        b[0] = Geometry.clearMask(b[0], 4);
                        requestRepaint(2359418);
                        break;
                    default:
                        menuFocused = false;
                        break;
                }
            } else if (keyCode == 1 || keyCode == 50) {
                // Enter the menu row.
                if (Geometry.hasFlag(b[0], 2)) {
                    b[0] = Geometry.clearMask(b[0], 4);
                    b[0] = Geometry.setFlag(b[0], 2);
                    menuFocused = true;
                    requestRepaint(2);
                } else if (listStyle != 2) {
                    b[0] = Geometry.clearMask(b[0], 1);
                }
            }
            updateScreen();
        }
    }

    /**
     * Draws one tab: border in colour index + 10, gradient from colour index, text in index + 11,
     * clipped to the tab and cut with "...".
     */
    private static void drawLabelButton(Painter painter, int x, String text, int width, int height, int colorIndex) {
        painter.resetState();
        painter.saveClip();
        painter.clipRect(x, 2, width, height);
        painter.setColor(SettingsStore.counters[colorIndex + 10]);
        painter.drawRect(x, 2, width - 1, height - 1, 0);
        painter.fillGradient(SettingsStore.counters, x + 1, 3, width - 3, height - 3, colorIndex, 8);
        painter.setColor(SettingsStore.counters[colorIndex + 11]);
        painter.setFont(Geometry.getFont(modeFlag));
        painter.drawText(text, x, 2, width, height, 2, 2, "...", false, 1);
        painter.restoreClip();
        painter.resetState();
    }

    /**
     * Single-window title bar filled with counters[3], text in counters[4], then the background
     * tint.
     */
    public static void drawTitle(Painter painter, int width, int height, String text) {
        painter.resetState();
        painter.setColor(SettingsStore.counters[3]);
        painter.fillRect(0, 0, width, height);
        painter.setColor(SettingsStore.counters[4]);
        painter.setFont(Geometry.getFont(modeFlag));
        painter.drawText(text, 0, 0, width, height, 2, 2, "...", true, 1);
        WebClient.controller.paintBackground(painter, 0, 0, width, height);
        painter.resetState();
    }

    /**
     * Address bar keys: -2003 on its first item starts a long press just below it; key 6 while
     * idle and not busy hides the bars with scrollUp; key 1 shows them again with scrollDown.
     */
    private void handleInput(int keyCode, int[] state) {
        if (listSelector.state == 0) {
            if (keyCode == -2003 && listSelector.selected == 0) {
                pendingExit = true;
                currentPage().onLongPress(50, listSelector.getY() + listSelector.getHeight2());
                requestRepaint(128);
                state[0] = Geometry.clearMask(state[0], 4);
                return;
            }
            if (listSelector.handleKey(keyCode, state)) {
                requestRepaint(4);
            }
            if (keyCode == 6 && keyPhase == 0 && !currentPage().isBusy() && Geometry.hasFlag(state[0], 2)) {
                scrollUp();
            }
        } else if (Geometry.hasFlag(state[0], 4)) {
            if (keyCode == 1) {
                scrollDown();
            }
        } else if (listSelector.state != 2) {
            state[0] = Geometry.clearMask(state[0], 1);
        }
    }

    /**
     * Sets the address bar state; 3 restores the previous one. Layout is marked only when the
     * state really changes.
     */
    public final void setListMode(int mode) {
        if (mode == 3) {
            mode = savedListMode;
        } else {
            savedListMode = (byte) listSelector.state;
        }
        if (listSelector.setState(mode)) {
            requestRepaint(112);
            dirty = true;
        }
    }

    /**
     * Height above the windows: tab strip 21 plus a shown address bar of 26 gives 47.
     */
    public final int getTotalOffset() {
        int total = 0;
        if (listStyle == 0 || listStyle == 1) total += contentHeight;
        if (listSelector.state == 0) total += listSelector.getHeight2();
        return total;
    }

    /**
     * With b the soft-key bar is rebuilt: mode 3 gives five icons with actions 12, 11, 104, -86
     * and 1, otherwise backCommand, a middle item and cmdHome. Height is font + 6, 11 more with
     * capability 18; state 0 for displayKinds 0 and 4, else 2.
     */
    private void initSoftKeys(boolean b, int mode) {
        if (b) {
            if (mode == 3) {
                statusBar = new Menu(this, 3, 5);
                statusBar.addItem(78, null, 12);
                statusBar.addItem(79, null, 11);
                statusBar.addItem(87, null, 104);
                statusBar.addItem(81, null, -86);
                statusBar.addItem(88, null, 1);
            } else {
                statusBar = new Menu(this, 0, 3);
                statusBar.addLink(backCommand);
                statusBar.addItem(1, (Object) null, -1);
                statusBar.addLink(cmdHome);
            }
        }
        int height = Geometry.fontHeight(modeFlag) + 6;
        if (Platform.hasCapability18()) height += 11;
        statusBar.setHeight(height);
        statusBar.setWidth(WebClient.controller.getWidth());
        if (displayKind == 0 || displayKind == 4) {
            statusBar.setState(0);
        } else {
            statusBar.setState(2);
        }
    }

    /**
     * Set the soft-key menu state; 3 restores the previous state.
     */
    public final void setSoftKeyIndex(int mode) {
        if (mode == 3) {
            mode = savedSoftKeyIndex;
        } else {
            savedSoftKeyIndex = (short) statusBar.state;
        }
        if (statusBar.setState(mode)) {
            requestRepaint(8);
            dirty = true;
        }
    }

    /**
     * Map soft-key positions to menu-item indices.
     */
    private static int mapSoftKeyIndex(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Only the text bar takes links: level 2 with null turns the middle key into setItemClock's
     * item; otherwise the link is set only when it differs.
     */
    public final void setSoftKey(Command3 link, int level) {
        if (statusBar.style == 0) {
            if (level == 2 && link == null) {
                statusBar.setItemClock(mapSoftKeyIndex(level));
            } else if (getSoftKey(level) != link) {
                statusBar.setItemLink(mapSoftKeyIndex(level), link);
            }
        }
    }

    /**
     * Null unless the text bar is in use.
     */
    public final Command3 getSoftKey(int level) {
        if (statusBar.style == 0) {
            return (Command3) statusBar.getItemData(mapSoftKeyIndex(level));
        }
        return null;
    }

    /**
     * Left goes to level 1 (item 0), right to level 3 (item 2); the bar is laid out again and
     * repainted.
     */
    public final void setSoftKeys(Command3 left, Command3 right) {
        setSoftKey(left, 1);
        setSoftKey(right, 3);
        statusBar.layoutItems();
        requestRepaint(8);
    }
}
