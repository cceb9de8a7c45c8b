package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements CommandListener, Listener {
   public int pageIndex = -1;
   public Vector clickRegions = new Vector(3);
   public byte state = 0;
   private int scrollOffset = 0;
   public WebClient webClient = null;
   public Display display = null;
   public Vector items = new Vector(4);
   public static byte modeFlag = -1;
   private int counter = 0;
   public static byte displayKind = 0;
   public static int[] bounds = null;
   public static byte keyPhase = 0;
   public static byte activeMode = 0;
   public static int backgroundColor = 16777215;
   private String textValue;
   public MenuList commandMenu = null;
   private MenuList contextMenu = null;
   private static boolean initialized = false;
   public Image[] icons = new Image[25];
   public static boolean fullScreen = true;
   public Command3 backCommand = new Command3(ResourceCache.getString(321), (short)-89);
   public Command3 historyItem;
   public Command3 defaultSlot;
   public Command3 cancelCommand;
   public Command3 backButton;
   public Command3 deleteItem;
   private Command3 leftSoftKey;
   private Command3 rightSoftKey;
   public Command3 backItem;
   public Command3 cmdSave;
   public Command3 bookmarkCommand;
   public Command3 backKey;
   public Command3 addCommand;
   public Command3 cmdExit;
   public Command okCommand;
   private Command cancelCommand3;
   public Command backCommand2;
   public Command backCommand4;
   public Widget canvasView;
   private boolean dirty;
   private int pendingKeyCode = 0;
   public byte pageState = 0;
   private int pullOffset = 0;
   private int savedOffset = 0;
   private boolean atTop = true;
   private static byte POPUP_RESET = 4;
   private static byte POPUP_CLOSE = 8;
   private static byte popupState = 0;
   private static Timer blinkTimer = null;
   private static int[] popupBounds = new int[4];
   private static char[][] popupLines = null;
   private int popupY = 0;
   public SidebarStore pageLoader = null;
   public Stack overlayStack = new Stack();
   public CardList canvas;
   private byte lastAction = -1;
   private byte lastArg = -1;
   private Object lastData = null;
   private byte pendingAction = -1;
   private byte pendingAction2 = -1;
   private Object pendingData = null;
   private static int maxHeight;
   public static int baseTime;
   private static String marker = "GJ";
   public static String appVersion = "8.6.0.199";
   private static String extraTag;
   public ScrollMenu downloadTask;
   private Command2 dialog;
   public short canvasWidth;
   public short pageHeight;
   public Menu statusBar2;


   // Routes an event of the text editor to whichever input target is active.
   private void dispatchAction(int action, Object data) {
      String s;
      switch(action) {
      case 0:
         s = (String)data;
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().setText(s);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.setFilter(s);
            }
         } else {
            refresh(2359418);
         }
         break;
      case 1:
         if(TextEditor.getInstance().inputType == 2) {
            s = UrlSuggestions.getInstance().text;
            UrlSuggestions.getInstance().hide();
            UrlSuggestions.getInstance().submitInput(s, 0);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               // While the keypad panel runs, confirm stops it instead of scrolling the download
               // list.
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

         refresh(2359418);
         break;
      case 2:
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().hide();
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               this.downloadTask.close();
               this.downloadTask = null;
            }

            this.currentPage().getContent().revision++;
         } else if(TextEditor.getInstance().inputType == 0) {
            TextEditor.getInstance().reset();
         }

         this.currentPage().getContent().revision++;
         refresh(2359418);
         break;
      case 3:
         boolean topMode = ((Boolean)data).booleanValue();
         if(TextEditor.getInstance().inputType == 2) {
            UrlSuggestions.getInstance().moveSelection(topMode);
         } else if(TextEditor.getInstance().inputType == 1) {
            if(this.downloadTask != null) {
               // Moving toward the top scrolls by -1, otherwise by +1.
               this.downloadTask.scroll((byte)(topMode?-1:1));
            }
         } else if(TextEditor.getInstance().inputType == 0) {
            this.appendText(TextEditor.getInstance().getText());
            TextEditor.getInstance().reset();
            refresh(2359418);
         }
         break;
      case 4:
         boolean isTop = ((Boolean)data).booleanValue();
         if(TextEditor.getInstance().inputType != 0) {
            return;
         }

         // Editor panel opening (isTop) or closing. Only plain text input (inputType 0) moves the
         // page. Opening records the shift in pullOffset, and closing undoes exactly that shift,
         // so the two calls must stay paired.
         ItemInfo keyY = this.currentPage().getContent();
         if(isTop) {
            int[] hi = this.cursorScreenPosition(keyY);
            int editorHeight = TextEditor.getInstance().getPanelHeight();

            // negative when the editor panel would cover the cursor
            this.pullOffset = this.getHeight() - 184 - hi[1] - editorHeight - 20;
            if(this.pullOffset < 0) {
               // Scrolling alone is enough only if the content still has -pullOffset pixels below
               // the current view.
               this.atTop = keyY.targetScrollY + keyY.viewHeight - this.pullOffset <= keyY.contentHeight;
               if(this.atTop) {
                  keyY.scrollBy(0, -this.pullOffset, false);
               } else {
                  // The content is too short to scroll far enough, so the page is shrunk instead.
                  // savedOffset keeps the old pageHeight so the closing branch can restore it.
                  this.savedOffset = this.pageHeight;
                  this.pageHeight = (short)(this.getHeight() - 184);
                  this.relayout(true);
                  // The extra 20 here is taken back by the +20 in the closing branch. Both numbers
                  // must change together.
                  keyY.scrollBy(0, -this.pullOffset - 20, false);
               }

               refresh(2359418);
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
            refresh(2359418);
            // Reset last so that a second close event without an open is a no-op.
            this.pullOffset = 0;
         }
         break;
      case 5:
      case 6:
      default:
         break;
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

   public final void handleKey(int key, int keyType) {
      switch(keyType) {
      case 0:
         this.recordKey(key, keyType);
         TextEditor.getInstance().handleKey(key, keyType);
         break;
      case 1:
         this.recordKey(key, keyType);
         TextEditor.getInstance().handleKey(key, keyType);
         break;
      case 2:
         // The immediate repaint is skipped when pageState is 2. In every case the editor receives
         // pendingKeyCode, not key.
         if(this.pageState != 2) {
            this.recordKey(key, 2);
            ((BaseCanvas)this).repaintNow(2359418);
         } else {
            this.recordKey(key, 2);
         }

         TextEditor.getInstance().handleKey(this.pendingKeyCode, 2);
      }

   }

   public final void appendText(String text) {
      ItemInfo page = this.currentPage().getContent();
      // When a dialog card is open, text goes into its content rather than the page underneath.
      if(this.canvas != null) {
         page = this.canvas.getContent();
      }

      page.insertText(text.toCharArray());
      // The revision bump marks the content as changed.
      ++page.revision;
   }

   // Converts a point inside the given content into screen coordinates.
   private int[] translatePoint(ItemInfo node, int localX, int localY) {
      // Local content coordinates minus the scroll, plus the content origin, the page's left/top
      // and its header height.
      localX -= node.scrollX;
      localY -= node.scrollY;

      int x = localX + ItemInfo.originX();
      int y = localY + ItemInfo.originY();
      CardList page = this.currentPage();
      y += page.top;
      x += page.left;
      y += page.headerHeight;
      return new int[]{x, y};
   }

   public final int[] cursorScreenPosition(ItemInfo node) {
      int[] p = node.positionOf(node.caretLine, node.caretColumn);
      return this.translatePoint(node, p[0], p[1]);
   }

   public final void scrollIntoView(byte[] data) {
      ItemInfo page = this.currentPage().getContent();
      ItemInfo item = page;
      int[] p = page.positionOf(page.caretLine, item.anchorColumn);
      short width = (short)LayoutNode.widthAt(item, item.caretLine, item.anchorColumn);
      short height = (short)LayoutNode.heightAt(item, item.caretLine, item.anchorColumn);
      int font = LayoutNode.fontFor(item, LayoutNode.parseStyle(data));
      int h = Geometry.lineHeight(font) + 6;
      // h is the line height plus 6. A caret closer than h to the top edge scrolls the content up
      // so the caret sits h+4 below the top. For example, with line height 14, scrollY 100 and
      // caret y 110: 110 < 120, so the scroll is -(100-110+20+4) = -14.
      if(p[1] < item.scrollY + h) {
         item.scrollContent(0, -(item.scrollY - p[1] + h + 4));
         // scrollY is synced at once because translatePoint below subtracts scrollY. A stale value
         // would misplace the editor.
         item.scrollY = item.targetScrollY;
      } else if(p[1] + h > item.scrollY + item.viewHeight) {
         item.scrollContent(0, p[1] - (item.scrollY + item.viewHeight) + h + 4);
         item.scrollY = item.targetScrollY;
      }

      // The caret position is recomputed after any scroll, before it is turned into screen
      // coordinates.
      p = item.positionOf(item.caretLine, item.anchorColumn);
      int[] p2 = this.translatePoint(this.currentPage().getContent(), p[0], p[1]);
      TextEditor.getInstance().place((short)p2[0], (short)p2[1], width, height);
      TextEditor.getInstance().font = font;
   }

   public final void showMessage(String s, boolean hasYes) {
      Geometry.showMessageBox(this.display, s, this, hasYes?2:1);
   }

   public final void showPopup(String text) {
      if(text == null) {
         return;
      }

      if(popupLines != null) {
         popupLines = null;
      }

      popupBounds[1] = 0;
      // The popup is 5px wider than the text, capped at screen width minus 30. The text is wrapped
      // 4px narrower than the box.
      popupBounds[2] = Geometry.stringWidth(this.counter, text) + 5;
      int lines = WebClient.controller.getWidth() - 30;
      if(popupBounds[2] > lines) {
         popupBounds[2] = lines;
      }

      popupLines = Geometry.wrapText(text, popupBounds[2] - 4, null, this.counter);
      // The box is right-aligned 15px from the edge and never starts left of x=15. For example,
      // screen 240 with box 210 gives x = 15.
      popupBounds[0] = WebClient.controller.getWidth() - popupBounds[2] - 15;
      if(popupBounds[0] < 15) {
         popupBounds[0] = 15;
      }

      // Height is one line height per wrapped line plus 4. popupY starts at minus half that
      // height.
      popupBounds[3] = Geometry.lineHeight(this.counter) * popupLines.length + 4;
      this.popupY = -(popupBounds[3] / 2);
      BaseCanvas base = this;
      this.stopTimer();
      // An already showing popup is cleared and repainted before the new one is armed.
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
    * Only acts while the timer exists. resetPopup closes the popup unconditionally.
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

   public final void resetPopup() {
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

   public final SidebarStore getSettings() {
      // Created lazily on first use. Later calls return the same store.
      if(this.pageLoader == null) {
         this.pageLoader = new SidebarStore(this);
      }

      return this.pageLoader;
   }

   public final Hashtable getSettingsMap() {
      return this.getSettings().entries;
   }

   public static final GameCanvas getInstance() {
      return WebClient.controller;
   }

   private void clearBrowsingData() {
      ItemInfo node;
      if((node = this.canvas.getContent()) == null) {
         return;
      }
      String[][] as = node.attributes.toTable();
      boolean locked = false;
      // Row 0 of the table holds attribute names and row 1 their values. Any non-empty value for
      // the clear-browsed key clears history and sets the lock.
      for(int i = 0; i < as[0].length; ++i) {
         if("ext:sbh_clear_browsed".equals(as[0][i])) {
            if(!as[1][i].equals("")) {
               clearBrowsedHistory();
               locked = true;
            }
         }
      }
      // Settings are written only when the lock flag actually changes.
      if(locked != SettingsStore.locked) {
         SettingsStore.locked = locked;
         SettingsStore.resetAndSave();
      }
   }

   public final Image getBlankIcon() {
      if(SettingsStore.isBeginner() && Platform.lacksCapability15()) {
         // The dimmed 16x16 black icon is built once and cached in slot 19. Outside beginner mode
         // on such platforms, null is returned.
         if(this.icons[19] == null) {
            Image image = Image.createImage(16, 16);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.icons[19] = Geometry.blend(140, image);
         }
         return this.icons[19];
      }
      return null;
   }

   public final CardList openPage(ItemInfo page, Command3 left, Command3 right) {
      return this.createPage(page, left, right, this.commandMenu, null);
   }

   private CardList createPage(ItemInfo page, Command3 left, Command3 right, MenuList menu,
                               Object tag) {
      CardList card;
      (card = new CardList(this, (byte)2, left, right)).tag = tag;
      // The card is pushed before sizing. Its height leaves room for the status bar.
      this.overlayStack.push(card);
      card.setY(0);
      card.setWidth(this.canvasWidth);
      card.setHeight(this.getHeight() - this.statusBar2.getHeight2());
      if(menu != null) {
         card.setMenu(menu);
      }

      card.prepare();
      card.setContent(page);
      this.dirty = true;
      return card;
   }

   private void showPage(ItemInfo page, int index) {
      this.navigateTo(page, index, null, null);
   }

   private void showMenu(String[] items, int index, String title) {
      this.showPage(this.buildListScreen(items, title), index);
   }

   public final void showDialog(ItemInfo view, String title, String message, String leftLabel,
                                byte leftAction, Object leftData, String rightLabel, byte rightAction, Object rightData) {
      this.lastAction = leftAction;
      this.pendingAction = rightAction;
      this.lastData = leftData;
      this.pendingData = rightData;
      // A null message becomes a single space, so the list screen always has one line.
      String[] lines = new String[]{message == null ? " " : message};
      ItemInfo content = view == null ? this.buildListScreen(lines, title) : view;

      Command3 left = null;
      Command3 right = null;
      if(Geometry.notEmpty(leftLabel)) {
         left = new Command3(leftLabel, (short)(-1));
      }

      if(Geometry.notEmpty(rightLabel)) {
         right = new Command3(rightLabel, (short)(-1));
      }

      this.navigateTo(content, 0, left, right);
      this.refresh(2359418);
   }

   private void showAlert(String text, String url, Object onConfirm, String urlTitle, Object onCancel) {
      this.showDialog((ItemInfo)null, ResourceCache.getString(65), text, url, (byte)121, onConfirm,
            urlTitle, (byte)121, onCancel);
   }

   public final void showInfo(String[] items) {
      this.showMenu(items, 1, ResourceCache.getString(98));
   }

   public final void showWarning(String[] items) {
      // Setting lastAction away from -1 makes navigateTo use the left soft key as this dialog's
      // right command.
      this.lastAction = -91;
      this.showMenu(items, 1, ResourceCache.getString(98));
   }

   public final void showError(String[] items) {
      this.lastAction = -91;
      this.showMenu(items, 1, ResourceCache.getString(65));
   }

   public final boolean handleError(byte action, byte detail, Object data) {
      boolean handled = false;
      // While a dialog is modal nothing is stored or shown, and false is returned.
      if(!isModal()) {
         handled = true;
         this.lastAction = action;
         this.lastArg = detail;
         this.lastData = data;
         // The follow-up box gets no right-key action.
         this.pendingAction = -1;
         this.pendingAction2 = -1;
         this.pendingData = null;
         String[] lines = null;
         switch(action) {
         case -127: {
            StorageInfo storage = SettingsStore.openSettingsStore();
            // with less than 5120 bytes of free storage a second line is added
            boolean lowSpace = (storage != null ? storage.getAvailableSize() : -1) < 5120;
            lines = new String[lowSpace ? 2 : 1];
            lines[0] = ResourceCache.getString(DownloadListController.instance != null && DownloadListController.anyRunning() ? 576 : 66);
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
            // This case expects data to be a DownloadItem. Any other object fails this cast.
            String name = DownloadListController.getDisplayName((DownloadItem)this.lastData);
            // Names longer than 10 characters are cut. For example, "abcdefghijklmn" becomes
            // "abcdefghij...".
            if(Geometry.notEmpty(name) && name.length() > 10) {
               name = Geometry.append(name.substring(0, 10), "...");
            }

            lines = new String[]{Geometry.concat("\"", name, "\"", ResourceCache.getString(Platform.isFeatureValue()?617:615))};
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

   private final void navigateTo(ItemInfo itemInfo, int mode, Command3 command3,
                                 Command3 command32) {
      // Only one modal dialog at a time. A second request while keyPhase is 2 is dropped.
      if(isModal()) {
         return;
      }

      keyPhase = 2;
      this.currentPage().deactivate();
      this.canvas = new CardList(this, (byte)1, null, null);

      switch(mode) {
      case 0:
         // Mode 0 uses the given commands and falls back to the default soft keys when a label was
         // empty.
         this.canvas.leftCommand = command3 != null?command3:this.leftSoftKey;
         this.canvas.rightCommand = command32 != null?command32:this.rightSoftKey;
         break;
      case 1:
         // Mode 1 sets only the right key. It is the left soft key when an action was recorded and
         // the right soft key otherwise.
         this.canvas.rightCommand = this.lastAction != -1?this.leftSoftKey:this.rightSoftKey;
         break;
      default:
         break;
      }

      this.canvas.prepare();
      itemInfo.setPadding(15);
      this.canvas.setContent(itemInfo);
      // The dialog grows with its content plus baseTime but never exceeds maxHeight.
      int h = Math.min(itemInfo.contentHeight + baseTime, maxHeight);
      this.canvas.setHeight(h);
      this.dirty = true;
      refresh(2359418);
   }

   public final void onSoftKey(Command3 key) {
      if(key == this.canvas.getLeftCommand()) {
         this.handleError(this.lastAction, this.lastArg, this.lastData);
      } else if(key == this.canvas.getRightCommand()) {
         this.handleError(this.pendingAction, this.pendingAction2, this.pendingData);
      }

      // keyPhase is set to 0 only after the chosen action has run.
      keyPhase = 0;
      this.closePage(this.canvas);
      this.canvas = null;
      this.refresh(2359418);
   }

   public static boolean isLoading() {
      return TextEditor.isVisible();
   }

   public static boolean isClosing() {
      return keyPhase == 3;
   }

   public static boolean isActive() {
      return keyPhase == 1;
   }

   public static boolean isModal() {
      return keyPhase == 2;
   }

   public static boolean hasScreens() {
      return WebClient.controller.overlayStack != null && WebClient.controller.overlayStack.size() > 0;
   }

   public final void addHitRegion(int[] ints) {
      this.clickRegions.addElement(ints);
   }

   private Vector findHitRegions(int x1, int y1, int x2, int y2) {
      Vector hits = new Vector();
      // A null region list yields an empty result, never null.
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
      // While idle, the offset is reset to pageHeight/16 (for example, 320 gives 20). Unsigned
      // shifts assume pageHeight is not negative.
      return this.state == 0?(this.scrollOffset = this.pageHeight >>> 4):this.scrollOffset;
   }

   public final void updateScroll() {
      switch(this.state) {
      case 1:
         // Each call in state 1 adds 20 until the offset reaches pageHeight/4, then clamps and
         // ends in state 2. With pageHeight 320 the sequence is 20, 40, 60, 80, then state 2 at
         // 80.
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

   public final void reloadPage() {
      Platform.getInstance().setCapability(18);
      this.cancelPending();
      // A pending input-mode change is reverted and applied before settings are persisted.
      if(InputSettings.isPending()) {
         InputSettings.setMode(0);
         InputSettings.apply();
      }

      SettingsStore.persist();
      this.resetView(true);
      this.updateMenu();
      refresh(2359418);
   }

   public static boolean containsPoint(Menu menu, int x, int y) {
      return menu != null && menu.contains(x, y);
   }
}
