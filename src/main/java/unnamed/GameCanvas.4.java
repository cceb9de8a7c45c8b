package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener
{
  public int pageIndex = -1;
  public Vector clickRegions = new Vector(3);

  public byte state = 0;
  private int scrollOffset = 0;
  public WebClient webClient = null;
  public Display display = null;
  public byte activeIndex = -1;
  public Vector items = new Vector(4);

  public static byte modeFlag = -1;

  private int counter = 0;
  public static byte displayKind = 0;
  public static int[] bounds = null;

  public static byte keyPhase = 0;

  public static int backgroundColor = 16777215;

  private String currentUrl2;

  public MenuList displayForm = null;
  private MenuList contextMenu = null;
  private MenuList bottomMenu = null;
  public byte[] favoData = null;
  private static boolean autoRefreshing = false;
  public static ItemInfo currentItem = null;
  public static String currentUrl = "";
  public int lastStatus = 0;

  public int currentPageIndex = 0;

  public static long lastGcTime;
  public Command3 backLink = new Command3(ResourceCache.getString(322), (short) -88);
  public Command3 defaultSlot;
  public Command3 backButton;
  public Command3 deleteItem;
  private Command3 leftSoftKey;
  public Command3 backItem;
  public Command3 cmdSave;
  public Command3 clearCommand;
  public Command3 bookmarkButton;
  public Command3 bookmarkCommand;
  public Command3 backKey;
  public Command3 addCommand;
  public Command3 cmdMenu;
  public Command3 cmdExit;
  private Command cancelCommand3;
  private Command cancelCommand4;
  public Command backCommand4;
  private static char[][] popupLines = null;
  public SidebarStore pageLoader = null;
  private byte pendingAction2 = (byte) -1;

  public ScrollMenu downloadTask;
  private Command2 dialog;

  public final void dispatchEvent(byte action, byte value, Object obj)
  {
    switch (action) {
      case -127: // '\201'
        // If handleError takes the event, the app does not exit. Otherwise browsing data is
        // cleared before exiting.
        if (handleError(action, (byte) -1, null))
        {
          return;
        }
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
        if (currentPage().hasModalLayer())
        {
          currentPage().focusNext();
        }
        else
        {
          refreshPageInfo();
        }
        return;

      case 12: // '\f'
        currentPage().resetState();
        return;

      case 13: // '\r'
        startTask();
        return;

      case -54:
        closeCurrentPage();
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
        goHome();
        return;

      case -56: // '\310'
        // Replaces the main screen with a new progress screen and shows it at once.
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
        // -52 follows the selection's target and -53 the root item's. For "ext:close_window" the
        // page is not left first, so navigateTo handles the close itself.
        String s = (action == -52) ? fmr.selection.next : fmr.rootItem.next;
        if (!"ext:close_window".equals(s))
        {
          leavePage(l11);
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
        switchPage(value);
        return;

      case 4: // '\004'
        openBookmarks();
        return;

      case 5: // '\005'
        addBookmark();
        return;

      case 45: // '-'
        resetAll();
        return;

      case -55: // '\311'
        pageLoader.sendNext(true);
        return;

      case 6: // '\006'
        openDefaultPage();
        return;

      case 7: // '\007'
        openHelpPage();
        return;

      case 46: // '.'
        // Each handleError-gated action goes ahead only when handleError returns false.
        if (handleError(action, (byte) -1, null))
        {
          return;
        }
        resetState(false);
        return;

      case -124:
        currentPage().applyAction(currentPage().getFocusedCard(), value);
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
        if (ByteUtil.isNotEmpty(SettingsStore.quickUrl))
        {
          navigateTo(SettingsStore.quickUrl);
        }
        return;

      case 91: // '['
        selectPage(1);
        return;

      case 55: // '7'
        // In MIDP, setting a null displayable asks the device to move the application to the
        // background.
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
        currentPage().getCurrentCard().toggleView();
        updateLayout();
        return;

      case -122:
        // The download list may not exist yet, so the key is dropped in that case.
        if (DownloadListController.instance == null)
        {
          return;
        }
        DownloadListController.instance.onTaskKey(value);
        return;

      case 57: // '9'
        setRenderMode(1);
        return;

      case 58: // ':'
        setRenderMode(0);
        return;

      case -99:
        DownloadListController.instance.refreshFileName();
        return;

      case 123: // '{'
        // Acts only while the page is not scrolling, so a key press during a scroll is ignored.
        if (currentPage().isScrollIdle())
        {
          toggleFlag();
        }
        return;

      case 124: // '|'
        if (currentPage().isScrollIdle())
        {
          showAbout();
        }
        return;

      case 120: // 'x'
        refreshCards(currentPage());
        return;

      case -102:
        return;

      case 94: // '^'
        selectPage(4);
        return;

      case 68: // 'D'
        switchToLevel(1);
        return;

      case 89: // 'Y'
        toggleTextSelection();
        return;

      case 101: // 'e'
        SidebarStore.setEnabled(false);
        return;

      case 109: // 'm'
        FileBrowser.open();
        return;

      case 110: // 'n'
        // The picker page is closed before the chosen name is applied, built as currentDir plus
        // the selected file name.
        closeCurrentPage();
        setSoftKey((Command3) null, 2);
        FileBrowser.applyName(new StringBuffer().append(FileBrowser.currentDir).append(FileBrowser.fileNames[FileBrowser.currentIndex]).toString());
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
        // The picker page is closed first so that currentPage() returns the page that owns the
        // field receiving the selected index.
        closeCurrentPage();
        ItemInfo currentCard = currentPage().getCurrentCard();
        currentCard.fieldIndex = FileBrowser.currentIndex;
        currentCard.navigator.setField(currentCard.fieldKey, currentCard.fieldIndex, 2);
        setSoftKey((Command3) null, 2);
        return;

      case -104: // '\230'
        initMainMenu();
        return;

      case 44: // ','
        openPanel(0, 0);
        return;

      case 95: // '_'
        if (ByteUtil.isNotEmpty(SidebarStore.adviseMenuUrl))
        {
          navigateTo(SidebarStore.adviseMenuUrl);
        }
        return;

      case 102: // 'f'
        currentPage().scrollTo(-1, -1);
        updateLayout();
        return;

      case -101: // '\233'
        return;

      case 15: // '\017'
        openUrl(obj);
        return;

      case 16: // '\020'
        // When handleError takes the event only the layout is refreshed, and the saved URL is not
        // opened.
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
        showSavedItems();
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

  private void toggleTextSelection()
  {
    // The message is picked from paused as it stands before init() runs.
    showMessage(ResourceCache.getString(TextSelection.getInstance().paused ? 142 : 143), null);
    TextSelection.getInstance().init();
  }

  private void pinNavShortcut()
  {
    // -1 means the current card has no shortcut entry, so nothing is written.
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

  private void handleFormResult(Object obj)
  {
    Object[] aobj1;
    if ((aobj1 = (Object[]) obj) != null)
    {
      // Entry 0 is the form data array and entry 1 holds the submit arguments.
      Object[] aobj2 = (Object[]) aobj1[0];
      // An optional third entry carries values to fill into the form before submitting
      if (aobj1.length > 2 && aobj1[2] != null)
      {
        PageNavigator.fillValues((Object[]) aobj2[13], (String) aobj1[2]);
        // Cleared after filling so the same values are not applied again on a later submit.
        aobj2[13] = null;
      }
      // Submits only when the form's first field (entry 0) is non-empty.
      if (ByteUtil.isNotEmpty((String) aobj2[0]))
      {
        submitForm(aobj2, (Object[]) aobj1[1]);
      }
    }
  }

  private void applySettings(Object obj)
  {
    boolean flag = false;
    CardList l3 = currentPage();
    // With a null obj the current card's form is used. With no card, only the message, close and
    // repaint run.
    ItemInfo an1 = (obj == null) ? l3.getCurrentCard() : (ItemInfo) obj;
    if (an1 != null)
    {
      GameCanvas _this = this;
      // Row 0 holds the setting keys, row 1 the submitted values
      String[][] ss = an1.navigator.getFields();
      for (int i = 0; i < ss[0].length; i++)
      {
        if ("1".equals(ss[0][i]))
        {
          // Byte.parseByte throws NumberFormatException for a non-numeric or out-of-range value
          // (outside -128..127), and that exception leaves this method before any save.
          byte b1 = Byte.parseByte(ss[1][i]);
          // Only a real change of mode sets flag, and flag is what triggers reloadCurrent once the
          // loop ends.
          if (b1 != SettingsStore.mode)
          {
            SettingsStore.changed = true;
            flag = true;
            SettingsStore.mode = b1;
          }
        }
        else if ("3".equals(ss[0][i]))
        {
          // A value of 0 leaves rank unchanged, but level takes the value either way.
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
          // An unchecked box submits an empty string, so "" clears the flag and any other value
          // sets it.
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
          // This key is inverted: an empty value means paused is true.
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
          // shade is 1 only when the submitted value is literally "15".
          SettingsStore.shade = "15".equals(ss[1][i]) ? (byte) 1 : (byte) 0;
        }
        else if ("16".equals(ss[0][i]))
        {
          // A value equal to the default caption counts as no entry and is stored as "".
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
          byte cnt = Byte.parseByte(ss[1][i]);
          // The shortcut store is resized only when the slot count actually changes.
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
          byte y1 = Byte.parseByte(ss[1][i]);
          // The input mode is applied only when it differs, which avoids re-running apply()
          // needlessly.
          if (InputSettings.getInputMode() != y1)
          {
            InputSettings.setInputMode(y1);
            InputSettings.apply();
          }
        }
        else if ("37".equals(ss[0][i]))
        {
          InputSettings.inputFlag = Byte.parseByte(ss[1][i]);
        }
        else if ("35".equals(ss[0][i]))
        {
          String serverUrl;
          if (ByteUtil.isNotEmpty(serverUrl = ss[1][i]))
          {
            // Choosing the built-in server drops any override. A different URL is stored and marks
            // settings changed, but it does not trigger a page reload.
            if (ByteUtil.matches(serverUrl, SettingsStore.serverId))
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
      // Persists all settings once after the loop, then refreshes state that depends on them.
      SettingsStore.resetAndSave();
      _this.refreshFavorite();
      _this.applyDisplaySettings();
      ByteUtil.flushCache();
    }
    // flag is copied before closeCurrentPage so the reload decision reflects only the mode change.
    boolean flag2 = flag;
    showMessage(ResourceCache.getString(218), null);
    closeCurrentPage();
    if (flag2)
    {
      reloadCurrent();
    }
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void showZoomMenu()
  {
    CardList l3 = currentPage();
    ItemInfo child = l3.getCurrentCard();
    if (l3 != null && child != null)
    {
      // At default size the user picks from a list whose first entry is preselected. Otherwise the
      // card's own data and URL are reloaded into the page.
      if (child.isDefaultSize())
      {
        GameCanvas _this = this;
        BackableScreen list = new BackableScreen(ResourceCache.getString(40));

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
        ((BaseCanvas) _this).scheduleRepaint(2359418);
        return;
      }
      loadPageStream(l3, child.getData(), child.getUrl());
    }
  }

  private void resetViewMode()
  {
    setViewMode((byte) 0);
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void enableViewMode()
  {
    setViewMode((byte) 1);
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void onCloseOtherTabs()
  {
    GameCanvas _this = this;
    // Does nothing but repaint when only one tab is open.
    if (items.size() > 1)
    {
      // Closes from the highest index down so that removals do not shift the indices still to be
      // visited.
      for (int i = _this.items.size() - 1; i >= 0; i--)
      {
        if (i != _this.activeIndex)
        {
          _this.closeTab(i);
        }
      }
    }
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void onCloseTab()
  {
    closeCurrentPage();
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void onNewTab()
  {
    createPage((byte) 1, null, (byte) 0);
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void onNextTab()
  {
    nextTab();
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void onPreviousTab()
  {
    previousTab();
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void openSavedUrl(Object obj)
  {
    // Activates the parsed resource first, because loadThemeList reads the resource that is
    // active.
    ResourceCache.setActive(ByteUtil.parseValue((String) obj));
    SettingsStore.loadThemeList();
    ((BaseCanvas) this).scheduleRepaint(2359418);
  }

  private void openUrl(Object obj)
  {
    this.showForm(ByteUtil.parseValue((String) obj), 31);
  }

  private void openDefaultPage()
  {
    openPage(SettingsStore.loadThemeList(), null, this.cmdExit);
  }

  private void saveImage()
  {
    GameCanvas _this = this;
    try
    {
      CardList cards = _this.currentPage();
      ItemInfo card = cards.getCurrentCard();
      byte[] data = card.getData();
      if (data == null || data.length == 0)
      {
        return;
      }
      String url = card.getUrl();
      String name = null;
      if (url != null)
      {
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
          if (!ByteUtil.isPng(data))
          {
            if (ByteUtil.isJpeg(data))
            {
              ext = ".jpg";
            }
            else if (ByteUtil.isGif(data))
            {
              ext = ".gif";
            }
            else
            {
              // Only for data that is not PNG, JPEG or GIF is an existing extension dropped before
              // ".png" is used. For JPEG and GIF the whole name is kept as the base.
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
          uri = ByteUtil.withSuffix(base, ext);
        }
      }
      byte[] uriBytes = ByteUtil.toBytes(uri);
      byte[] imageBytes = data;
      byte[] argArray = uriBytes;
      GameCanvas dis = _this;
      // The image bytes are parked on the page before requestSave so that the "ext:ds" handler can
      // write them.
      cards.pendingImage = imageBytes;
      String argString = ResourceCache.getString(565);
      byte[] argBytes = ByteUtil.toBytes(argString);
      dis.requestSave(argBytes, argArray, "ext:ds");
    }
    catch (Exception e)
    {
    }
  }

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
      byte[] titleBytes = ByteUtil.toBytes(title);
      String pageTitle = card.getName();
      if (ByteUtil.isEmpty(pageTitle))
      {
        pageTitle = _this.currentUrl2;
      }
      // A null title (empty name and no currentUrl2) throws here and lands in the catch, so
      // nothing is saved and no message is shown.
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
      // The title is capped at 12 characters. For example, "httpwwwexamplecom" becomes
      // "httpwwwexamp".
      if (pageTitle != null && pageTitle.length() > 12)
      {
        pageTitle = pageTitle.substring(0, 12);
      }
      if (ByteUtil.isEmpty(pageTitle))
      {
        String tmp = ResourceCache.getString(562);
        pageTitle = tmp;
      }
      GameCanvas dsb = _this;
      byte[] argTitle = titleBytes;
      byte[] argName = ByteUtil.toBytes(pageTitle);
      // The card is parked on the page before requestSave so that the "ext:pagesave" handler can
      // find what to write.
      cards.pendingPage = card;
      dsb.requestSave(argTitle, argName, "ext:pagesave");
    }
    catch (Exception e)
    {
    }
  }

  private void downloadFile(ItemInfo page)
  {
    String[][] data = page.navigator.getFields();
    // A non-empty "dwfn" field starts task 12 on its own thread. An empty one only shows a
    // message.
    String text = PageNavigator.findValue(data[0], data[1], "dwfn");
    if (text.length() > 0)
    {
      new TaskThread(12, this).start();
    }
    else
    {
      showMessage(ResourceCache.getString(562), null);
    }
  }

  public final void savePageFile(ItemInfo info)
  {
    String[][] fields = info.navigator.getFields();
    String name = PageNavigator.findValue(fields[0], fields[1], "dwfn");
    // Without a name nothing is started. The name gets ".uhtml", and the content comes from the
    // tag of the page at activeIndex.
    if (ByteUtil.isEmpty(name))
    {
      showMessage(ResourceCache.getString(562), null);
      return;
    }
    name = ByteUtil.withSuffix(name, ".uhtml");
    new DownloadListController(this).start(DownloadListController.pageMode, name, (ItemInfo) pageAt(activeIndex).tag);
  }

  public final void queueUrl(String str)
  {
    // Prefixes the address with "t:ppff" and "|" and clears the shared buffer before loading with
    // mode 7.
    String data = ByteUtil.join("t:ppff", "|", str);
    ByteUtil.clearBuffer();
    loadUrl(data, 7);
  }

  public final void loadSavedPage(String url, ItemInfo page, CardList priority)
  {
    FileBase fileBase = null;
    InputStream inputStream = null;
    DataInputStream dataInputStream = null;
    try
    {
      fileBase = FileBase.open(url, 3);
      // For a missing path or a directory inputStream stays null, the read fails, and the catch
      // leaves the page unloaded.
      if (!fileBase.isDirectory() && fileBase.exists())
      {
        inputStream = fileBase.openInputStream();
      }
      CountingInputStream countingInputStream = new CountingInputStream(inputStream);
      dataInputStream = new DataInputStream(countingInputStream);
      priority.attachCard(page);
      page.readFrom(dataInputStream);
      page.layoutContent();
      page.finishLoading();
      bindCommand(priority.getActivePage(), deleteItem);
    }
    catch (Exception ex)
    {
    }
    finally
    {
      // Each stream is closed in its own try so a failure closing one does not skip the others or
      // checkState.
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
      if (fileBase != null)
      {
        fileBase.close();
      }
      // Runs on success and on failure alike, so state 0x20000 is always checked after a load
      // attempt.
      checkState(0x20000);
    }

  }

  private void refreshPageInfo()
  {
    CardList current;
    // Returns quietly when no page is open.
    if ((current = currentPage()) == null)
      return;
    ItemInfo card;
    card = current.getCurrentCard();
    card.resetView();
  }
}
