/*
 * Shows a file system browser as a list of cards: at "/" the shortcut folders and the file system
 * roots, and below that the folders and files of the current directory. Construction picks one of
 * three modes, which set the start path, the soft keys and the option menu; the menu item codes
 * come back through onKey. Mode 0 offers file actions such as open, copy, paste, rename and
 * attributes, mode 1 picks a folder and mode 2 picks a file for the card of the previous list.
 * Folder loads and several actions are handed to WorkerThread objects, and paste, rename and
 * delete results are shown by rebuilding the listing through navigate. The static currentDir,
 * fileNames and currentIndex are shared with nextFile, which walks fileNames inside currentDir.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileBrowser extends BaseScreen
{
  /**
   * Top soft key of the rename form opened by onKey case 24; dispatchCommand reads that form when
   * it fires. Set only in mode 0.
   */
  private Command3 renameCommand = null;
  /**
   * Bottom soft key for the rename and attribute pages; created only in mode 0.
   */
  private Command3 closeCommand = null;
  /**
   * Holds the pair {new name, full path} from the rename form until renameEntry reads it, index 1
   * as the source and index 0 as the new name.
   */
  private Object pendingData = null;
  /**
   * Full path and bare name recorded by onKey case 23; copyFile writes the name into the current
   * folder, and hasCopied tests only the name.
   */
  private String copiedPath = null;
  private String copiedName = null;
  /**
   * Shared by all instances: loadDirectory sets it to each requested path and goBack to the final
   * one, so a new mode 0 browser on storage 0 reopens there, and nextFile reads images from it.
   */
  public static String currentDir = "/";
  /**
   * 0 manages files, 1 picks a folder, 2 picks a file; stored narrowed to a byte.
   */
  private byte mode = 0;
  /**
   * Selects which DownloadListController path a picker starts from and saves to; 1 also limits the
   * listing to folders and .uhtml files.
   */
  private byte storage = 0;
  /**
   * Shortcut rows, built once per instance and listed at "/" before the file system roots.
   */
  private Vector rootEntries;
  /**
   * Names aligned with list rows, filled only on the storage branch other than 1; slots for the
   * leading rows and for skipped names stay null, and nextFile skips them.
   */
  public static String[] fileNames = null;
  /**
   * Row of the file being viewed; set from the focus index when a file is opened and advanced by
   * nextFile.
   */
  public static int currentIndex = 0;

  /**
   * Only modes 0 to 2 set commands and a menu here; any other value keeps the "/" path.
   */
  public FileBrowser(GameCanvas canvas, CardList outerList, int mode, int storage) {
    super(canvas, outerList);
    this.mode = (byte) mode;
    this.storage = (byte) storage;
    path = "/";
    // Mode 0 on storage 0 resumes at the last shown folder; storage 1 starts at the root path
    // saved for that storage.
    if (this.mode == 0) {
      if (this.storage == 0) {
        path = currentDir;
      }
      else if (this.storage == 1) {
        path = DownloadListController.rootPath;
      }
      primary = new Command3(ResourceCache.getString(321), (short) -1);
      secondary = new Command3(ResourceCache.getString(327), (short) -1);
      renameCommand = new Command3(ResourceCache.getString(326), (short) -1);
      closeCommand = new Command3(ResourceCache.getString(322), (short) -1);
      showMenu(0);
    } else if (this.mode == 1) {
      // The folder picker starts at the path onKey case 100 saved for the same storage.
      if (this.storage == 0) {
        path = DownloadListController.pathSeparator;
      }
      else if (this.storage == 1) {
        path = DownloadListController.rootPath;
      }
      primary = new Command3(ResourceCache.getString(321), (short) -1);
      secondary = new Command3(ResourceCache.getString(327), (short) -1);
      showMenu(1);
    } else if (this.mode == 2) {
      // The file picker always starts at the folder saved by onKey case 102.
      path = DownloadListController.pathSeparator;
      primary = new Command3(ResourceCache.getString(321), (short) -1);
      secondary = new Command3(ResourceCache.getString(327), (short) -1);
      showMenu(2);
      if (SettingsStore.extra < 3) {
        // the notice is shown at most three times
        SettingsStore.extra += 1;
        SettingsStore.resetAndSave();
        canvas.showNotice(ResourceCache.getString(488));
      }
    }
    setSoftKeys(primary, secondary);
    // loadDirectory reads this list whenever it lists "/".
    rootEntries = getRootEntries();
  }

  /**
   * At "/" the top key is cleared, so only the back key shows; loadDirectory calls this again
   * after each load because path changes.
   */
  private void setSoftKeys(Command3 selectCommand, Command3 backCommand) {
    if (isRoot() == true) {
      top = null;
    } else {
      top = selectCommand;
    }
    bottom = backCommand;
  }

  /**
   * Reloads the folder in path into the given card.
   */
  public final void onEvent(ItemInfo selectCard) {
    loadDirectoryAsync(selectCard, path);
  }

  private final boolean isRoot() {
    return "/".equals(path);
  }

  /**
   * The same card object is given to the worker (code 20) and pushed onto cardList, so both refer
   * to one instance; a null card is replaced first so neither gets null.
   */
  private void loadDirectoryAsync(ItemInfo selectCard, String filePath) {
    if (selectCard == null) {
      selectCard = ItemInfo.create();
    }
    WorkerThread thread = new WorkerThread(20, new Object[] { this, selectCard, filePath });
    thread.start();
    cardList.pushCard(selectCard);
  }

  /**
   * Builds the listing for filePath into selectCard. A folder that cannot be opened or listed
   * falls back to "/", and if even the roots cannot be listed the screen closes with a message.
   */
  public final void loadDirectory(ItemInfo selectCard, String filePath) {
    // Set before the path is checked, so currentDir holds the requested folder even when the
    // listing falls back to "/".
    currentDir = filePath;
    String[] files = null;
    FileBase fileListItem = null;
    int lineCount = 0;
    try {
      if (!"/".equals(filePath)) {
        try {
          if ((fileListItem = FileBase.open(filePath, 3)) != null) {
            files = fileListItem.listFiles();
          }
        } catch (Exception e) {
          // An unreadable folder reports an error but the method still goes on to the root
          // listing.
          canvas.showInputError();
          filePath = "/";
        }
        if (files == null) {
          filePath = "/";
        }
      }

      // prepare root list
      if ("/".equals(filePath)) {
        // If this or listRoots yields null, files stays null and the screen closes below.
        FileBase fileRootChooser = FileBase.open(null, -1);
        files = fileRootChooser != null ? fileRootChooser.listRoots() : null;
      }
      // With no listing at all, a non-restricted platform gets the notice built from strings 78
      // and 570, the same text used for a security exception below.
      if (files == null) {
        if (!Platform.isRestricted()) {
          canvas.showNotice(ResourceCache.getString(78) + ResourceCache.getString(570));
        } else {
          canvas.showInputError();
        }
        goBack();
        return;
      }

      // start building directory screen
      path = filePath;
      if (selectCard == null) {
          selectCard = ItemInfo.create();
      }
      selectCard.setMark(1);
      // The rename and attribute pages use "ext:fls-rename" and "ext:fls-attribute";
      // dispatchCommand checks the rename url before acting on a form.
      selectCard.setUrl("ext:fls");
      selectCard.setStateBit(10);
      selectCard.setStateBit(9);
      selectCard.setStateBit(15);
      selectCard.flags |= 0x08;
      selectCard.addOptionFlags(2);
      selectCard.setTitle(path);
      selectCard.beginPage();
      selectCard.beginSection();

      // Rows span the canvas minus the card's margin on both sides, e.g. 240 wide with viewX 6
      // gives 228; each row is one font line plus 4 pixels.
      int width = canvas.canvasWidth - (selectCard.viewX << 1);
      int height = Geometry.fontHeight(GameCanvas.modeFlag);
      height += 4;
      selectCard.contentWidth = 0;

      // add parent/root directory entries
      if (!isRoot()) {
          // The "..." row is a folder (first byte 1) with flags 3; openSelected tests flag 2 to go
          // up instead of into a folder, and canRename rejects it.
          CardList.addItem(selectCard, 57, width, height, new Object[] {"...", "...", new byte[] {1, 3}});
          ++lineCount;
      } else {
          // At "/" the shortcut rows come first, each counted so that fileNames stays aligned with
          // the rows.
          for (int i = 0; i < rootEntries.size(); ++i) {
              CardList.addItem(selectCard, 57, width, height, (Object[]) rootEntries.elementAt(i));
              ++lineCount;
          }
      }
      // Sized for the worst case; names that are skipped leave null slots at the end.
      fileNames = new String[lineCount + files.length];

      if (storage == 1) {  //only show folders and files with .uhtml extension
        for (int i = 0; files != null && i < files.length; ++i) {
          String fileName = files[i];
          boolean isFile = !fileName.endsWith("/");
          if (isFile && !fileName.endsWith(".uhtml")) continue;
          // Names with a '/' anywhere but the last character are skipped; a trailing '/' marks a
          // folder.
          int slashIndex = fileName.indexOf('/');
          if (0 <= slashIndex && slashIndex < fileName.length() - 1) continue;
          if (!isFile) {
              // The trailing '/' is cut for display; navigate adds it back when the folder is
              // opened.
              fileName = fileName.substring(0, fileName.length() - 1);
          }
        // Entry shape read back by getSelectedEntry: shown name, the same name as path, and bytes
        // {type, flags} where folders get {1,1} and files {0,0}.
        CardList.addItem(selectCard, 57, width, height, new Object[] { fileName, fileName, new byte[] {isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1} });
        }
      } else {
        //list directories first then files.
        int index = 0;
        // Two passes over the same array: pass 0 keeps only folders and pass 1 only files, so
        // folders come first, each group in the order listFiles returned.
        for (int j = 0; j < 2; ++j) {
          for (int i = 0; files != null && i < files.length; ++i) {
            String fileName = files[i];
            boolean isFile = !fileName.endsWith("/");
            if (isFile && j == 0) continue;
            if (!isFile && j == 1) continue;
            int slashIndex = fileName.indexOf('/');
            if (0 <= slashIndex && slashIndex < fileName.length() - 1) continue;
            if (!isFile) {
                fileName = fileName.substring(0, fileName.length() - 1);
            }
            // index counts only added names, so row lineCount + index and its slot in fileNames
            // match.
            fileNames[index + lineCount] = fileName;
            index++;
            CardList.addItem(selectCard, 57, width, height, new Object[] { fileName, fileName, new byte[] {isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1} });
          }
        }
      }
      selectCard.closeBlock();
      selectCard.endPage();
      selectCard.moveFocus(true, -1);
      setSoftKeys(primary, secondary);
      canvas.updateMenu();
      canvas.updateLayout();
    } catch (Exception e) {
      goBack();
      if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
        canvas.showNotice(ResourceCache.getString(78) + ResourceCache.getString(570));
        return;
      }
      canvas.showInputError();
      return;
    } finally {
      ++selectCard.version;
      cardList.requestRepaint();
      Geometry.closeQuietly(fileListItem);
    }
  }

  /**
   * Each item code is later delivered to onKey. Mode 1 offers codes 100 and 101, mode 2 codes 102,
   * 103, 105 and 101, and mode 0 the file actions, with 104 only when a file connection exists or
   * storage is 1.
   */
  private final void showMenu(int fileMode) {
    menu = new MenuList(-121);
    if (fileMode == 1) {
      menu.createItem(ResourceCache.getString(554), 100);
      menu.createItem(ResourceCache.getString(555), 101);
    } else if (fileMode == 2) {
      menu.createItem(ResourceCache.getString(556), 102);
      menu.createItem(ResourceCache.getString(582), 103);
      menu.createItem(ResourceCache.getString(557), 105);
      menu.createItem(ResourceCache.getString(555), 101);
    } else {
      if (Platform.hasFileConnection() || storage == 1) {
        menu.createItem(ResourceCache.getString(539), 104);
      }
      menu.createItem(ResourceCache.getString(540), 21);
      menu.createItem(ResourceCache.getString(541), 23);
      menu.createItem(ResourceCache.getString(543), 24);
      menu.createItem(ResourceCache.getString(544), 25);
      menu.createItem(ResourceCache.getString(542), 3);
      menu.createItem(ResourceCache.getString(555), 101);
    }
  }

  /** Opens the parent folder when subPath is null, else the given sub folder of the current one. */
  private void navigate(String subPath) {
    StringBuffer buff = new StringBuffer(30);
    if (subPath == null) {
      if (isRoot() == true) {
        return;
      }
      // Going up replaces the whole path, e.g. "e:/x/y/" becomes "e:/x/".
      subPath = getParentPath(path);
      buff.append(subPath);
    } else {
      // A sub folder is appended to the current path; navigate("") rebuilds the same folder after
      // a change.
      buff.append(path).append(subPath);
      // The '/' keeps later joins in getSelectedPath and here correct, e.g. "e:/x/" plus "y" gives
      // "e:/x/y/".
      if (!"".equals(subPath) && !subPath.endsWith("/")) {
        buff.append('/');
      }
    }
    loadDirectoryAsync(null, buff.toString());
  }

  /** Cuts the path after its second-to-last '/'. */
  private static String getParentPath(String path) {
    String parentPath = path;
    int lastSlash = 0;
    int curLength = path.length() - 1;
    // lastSlash first counts slashes from the end, and at the second one it switches to holding
    // that slash's index. For "e:/x/y/" the '/' at index 6 makes it 1, the one at index 4 stores
    // 4, and the result is "e:/x/".
    for (int i = curLength; i >= 0; --i) {
      if (path.charAt(i) == '/') {
        if (lastSlash == 1) {
          lastSlash = i;
          break;
        }
        ++lastSlash;
      }
    }
    if (lastSlash >= 0) {
      parentPath = parentPath.substring(0, lastSlash + 1);
    }
    return parentPath;
  }

  /**
   * Draws one list row, an icon by entry type and the name cut with "..." to fit, and always
   * returns true. The icon is treated as 15 pixels high, so a 21 pixel row places it 3 pixels
   * below posY; the text starts 15 pixels right of posX and loses that width.
   */
  public static boolean paintItem(Painter painter, ItemInfo sourceCard, int[] layoutParams, Object data) {
      int posX = layoutParams[0];
      int posY = layoutParams[1] + 2;
      int width = layoutParams[2];
      final int height = layoutParams[3];
      int iconY = posY + (height - 15 >> 1);
      final Object[] itemContainer = (Object[]) data;
      final String fileName = (String) itemContainer[0];
      final byte[] attributes = (byte[]) itemContainer[2];
      int iconId = -1;
      Image icon = null;
      // Folders with flag 2 (the "..." row) use icon 27, other folders 26, files 28; any other
      // type draws no icon.
      if (attributes[0] == 1) {
        iconId = Geometry.hasFlag(attributes[1], 2) ? 27 : 26;
        icon = ResourceCache.getImage(iconId);
      } else if (attributes[0] == 0) {
        iconId = 28;
        icon = ResourceCache.getImage(iconId);
      }
      if (icon != null) {
        painter.drawImage(icon, GameCanvas.getInstance().getBlankIcon(), posX, iconY, 20);
      }
      painter.setColor(SettingsStore.counters[250]);
      painter.setFont(sourceCard.font);
      painter.drawText(fileName, posX + 13 + 2, posY, width - 13 - 2, height, 1, 2, "...", true, 0);
      return true;
  }

  /**
   * Builds up to five shortcut rows for "/". Where capability 41 holds, names and paths come from
   * the standard fileconn.dir system properties; otherwise NAND devices get three fixed folders,
   * and any other device gets an empty vector.
   */
  private static Vector getRootEntries() {
      Vector footerItems = new Vector(5);
      String[] footerTitles = new String[5];
      String[] footerPaths = new String[5];
      if (Platform.hasCapability41()) {
        footerTitles[0] = Geometry.property("fileconn.dir.graphics.name");
        footerPaths[0] = Geometry.property("fileconn.dir.graphics");
        footerTitles[1] = Geometry.property("fileconn.dir.music.name");
        footerPaths[1] = Geometry.property("fileconn.dir.music");
        footerTitles[2] = Geometry.property("fileconn.dir.tones.name");
        footerPaths[2] = Geometry.property("fileconn.dir.tones");
        footerTitles[3] = Geometry.property("fileconn.dir.photos.name");
        footerPaths[3] = Geometry.property("fileconn.dir.photos");
        footerTitles[4] = Geometry.property("fileconn.dir.videos.name");
        footerPaths[4] = Geometry.property("fileconn.dir.videos");
        String commonFSPrefix = "file://";
        try {
          int[] footerStringIDs = {577, 578, 579, 580, 581};
          for (int i = 0; i < footerTitles.length; ++i) {
            footerTitles[i] = trimName(footerTitles[i]);
            // A missing title, or one whose first character code is 256 or less, is replaced by
            // the built-in strings 577 to 581 in the order graphics, music, tones, photos, videos.
            if (footerTitles[i] == null || footerTitles[i] != null && footerTitles[i].charAt(0) <= 256) {
              footerTitles[i] = ResourceCache.getString(footerStringIDs[i]);
            }
          }
          int commonFSPrefix_length = commonFSPrefix.length();
          for (int i = 0; i < footerPaths.length; ++i) {
            if (footerPaths[i] != null && footerPaths[i].startsWith(commonFSPrefix)) {
              footerPaths[i] = footerPaths[i].substring(commonFSPrefix_length + 1);
            }
          }
        } catch (Exception ignored) {
        }
      } else if (Platform.hasNandDirs()) {
        footerTitles[0] = ResourceCache.getString(577);
        footerPaths[0] = "Nand/picture/";
        footerTitles[1] = ResourceCache.getString(578);
        footerPaths[1] = "Nand/music/";
        footerTitles[2] = ResourceCache.getString(581);
        footerPaths[2] = "Nand/video/";
      }
      // Slots without a path are dropped; each row is a folder with flags 1, so it opens like any
      // other folder.
      for (int i = 0; i < footerTitles.length; ++i) {
        if (footerPaths[i] != null) {
          footerItems.addElement(new Object[] {footerTitles[i], footerPaths[i], new byte[] {1, 1}});
        }
      }
      return footerItems;
  }

  /** Returns the last segment of the path, without a trailing '/'. */
  private static String trimName(String filename) {
    String basename = filename;
    // null and strings of length 0 or 1 come back unchanged; "e:/Sounds/" gives "Sounds".
    if (basename != null && basename.length() > 1) {
      try {
        if (basename.endsWith("/")) {
          basename = basename.substring(0, basename.length() - 1);
        }
        int lastIndex;
        if ((lastIndex = basename.lastIndexOf('/')) >= 0 && lastIndex < basename.length()) {
          basename = basename.substring(lastIndex + 1);
        }
      } catch (Exception ignored) {}
      return basename;
    }
    return basename;
  }

  /**
   * Routes soft keys by identity: primary leaves through the home menu, renameCommand submits the
   * rename form, secondary goes back one level, closeCommand closes the page, and anything else
   * goes to cardList.
   */
  public final void dispatchCommand(Command3 cmd) {
    if (cmd == null) {
      return;
    }

    if (cmd == primary) { // select
      cardList.showHomeMenu();
      canvas.closeDialog();
      return;
    }

    if (cmd == renameCommand) { // rename
      // The form is read from the page on top of the canvas, the rename page this command was
      // opened with.
      ItemInfo entry = GameCanvas.getInstance().currentPage().getCurrentCard();
      String[][] formData = entry.navigator.collectAllValues();
      // collectAllValues returns names in row 0 and values in row 1; the check requires the fields
      // "n" and "h" in the order onKey case 24 adds them, so only that form starts the worker
      // (code 6).
      if (entry.url.equals("ext:fls-rename") && formData != null && formData[0][0] != null
      && formData[0][0].equals("n") && formData[0][1] != null && formData[0][1].equals("h")
      && formData[1][0] != null && formData[1][1] != null) {
        String name = formData[1][0];
        String path = formData[1][1];
        pendingData = new String[] { name, path };
        WorkerThread worker = new WorkerThread(6, this);
        worker.start();
      }
      // The rename page is closed whether or not the form matched.
      canvas.closeScreen();
      return;
    }

    if (cmd == secondary) { // back

      // Back first closes an open menu, then climbs one folder, and only at "/" leaves the
      // browser.
      if (cardList.getCurrentMenu() != null && cardList.getCurrentMenu().active) {
      /* Close dialog overlay */
        cardList.closeMenu(cardList.getCurrentMenu());
        cardList.requestRepaint();
      } else if (!isRoot()) {
      /* Go back */
        navigate(null);
      } else {
        goBack();
        canvas.closeDialog();
      }
      return;
    }

    if (cmd == closeCommand) { // close
      canvas.closeScreen();
      return;
    }

    if (cmd != null && cardList != null) {
      cardList.dispatchCommand(cmd);
    }
  }

  /**
   * Saves the shown folder to currentDir before closing, so the next mode 0 browser on storage 0
   * starts from it.
   */
  public final void goBack() {
    currentDir = path;
    canvas.closeScreen();
  }

  /**
   * True when the current card has content and a focused row.
   */
  private boolean canActOn() {
    ItemInfo card;
    if ((card = cardList.getCurrentCard()).rootNode != null && card.focusIndex != -1) {
      return true;
    }
    return false;
  }

  /**
   * Folders reached through navigate end with '/', so this is folder plus name, e.g. "e:/x/" and
   * "a.txt" give "e:/x/a.txt".
   */
  private String getSelectedPath() {
    return path + getSelectedName();
  }

  /**
   * Builds a page with the name, folder, size for files only, last change date, and yes or no
   * (strings 138 and 139) for read, write and hidden, then opens it with closeCommand and links it
   * to cardList. Any failure drops the page silently; the finally block still closes the handle
   * and the dialog.
   */
  public static final void showAttributes(CardList cardList, ItemInfo selectCard, String dir, String name, Command3 closeCommand) {
    selectCard.setMark(1);
    FileBase itemIdentity = null;
    try {
      selectCard.setUrl("ext:fls" + "-attribute");
      selectCard.beginPage();
      selectCard.beginSection();
      selectCard.setTitle(ResourceCache.getString(544));
      Attribute attr = new Attribute();
      attr.set(0, 1602765, (byte) 17);
      selectCard.addStyle(attr);
      selectCard.beginSection();
      selectCard.addText(Geometry.concat(ResourceCache.getString(551), ":"));
      selectCard.closeBlock();
      selectCard.addText(name);
      selectCard.newLine();
      selectCard.addStyle(attr);
      selectCard.beginSection();
      selectCard.addText(Geometry.concat(ResourceCache.getString(545), ":"));
      selectCard.closeBlock();
      selectCard.addText(dir);
      selectCard.newLine();
      // A directory shows no size row.
      if (!(itemIdentity = FileBase.open(dir + name, 3)).isDirectory()) {
        Attribute attr3 = new Attribute();
        attr3.set(0, 6535423, (byte) 17);
        selectCard.addStyle(attr3);
        selectCard.beginSection();
        selectCard.addText(Geometry.concat(ResourceCache.getString(546), ":"));
        selectCard.closeBlock();
        selectCard.addText(Geometry.formatSize(itemIdentity.getFileSize()));
      }
      attr = new Attribute();
      attr.set(42, 100000, (byte) 1);
      selectCard.addStyle(attr);
      selectCard.newLine();
      selectCard.addText(Geometry.concat(ResourceCache.getString(547), ":"));
      selectCard.addText(Geometry.formatDate(-1, itemIdentity.getLastModified()));
      selectCard.addStyle(attr);
      selectCard.newLine();
      selectCard.addText(Geometry.concat(ResourceCache.getString(548), ":"));
      selectCard.addText(ResourceCache.getString(itemIdentity.canRead() ? 138 : 139));
      selectCard.newLine();
      selectCard.addText(Geometry.concat(ResourceCache.getString(549), ":"));
      selectCard.addText(ResourceCache.getString(itemIdentity.canWrite() ? 138 : 139));
      selectCard.newLine();
      selectCard.addText(Geometry.concat(ResourceCache.getString(550), ":"));
      selectCard.addText(ResourceCache.getString(itemIdentity.isHidden() ? 138 : 139));
      selectCard.newLine();
      selectCard.closeBlock();
      selectCard.endPage();
      GameCanvas.getInstance().openPage(selectCard, null, closeCommand).parent = cardList;
    } catch (Exception ignored) {
      return;
    } finally {
      Geometry.closeQuietly(itemIdentity);
      GameCanvas.getInstance().closeDialog();
    }
  }

  /**
   * Handles menu item codes from showMenu plus code 1. Codes 21, 24 and 25 need a focused row that
   * canRename accepts, so the "..." row never qualifies.
   */
  public final void onKey(byte cmd) {
    switch (cmd) {
      case 21: {
        if (!canActOn()) {
          return;
        }
        if (!canRename()) {
          return;
        }
        // If handleError returns true for this menu and code, the worker (code 7) is not started.
        if (canvas.handleError((byte) -121, cmd, null)) {
          return;
        }
        WorkerThread worker = new WorkerThread(7, this);
        worker.start();
        return;
      }
      case 1: {
        // Code 1 acts as key 8, opening the selection.
        int[] select = new int[1];
        dispatchAction(8, select);
        return;
      }
      case 23: {
        // A row is recorded only when Geometry.hasFlag(attr, 1) is false; loadDirectory gives
        // files flags 0 and other rows 1 or 3.
        int attr = getSelectedAttributes();
        boolean canCopy = false;
        if (attr == -1) {
          canCopy = false;
        }
        if (!Geometry.hasFlag(attr, 1)) {
          canCopy = true;
        }
        if (canCopy) {
          copiedPath = getSelectedPath();
          copiedName = getSelectedName();
          canvas.showNotice(ResourceCache.getString(552));
          return;
        }
        canvas.showInputError();
        return;
      }
      case 3: {
        // Pasting needs a recorded name; the work is handed to a worker with code 5.
        if (!hasCopied()) {
          canvas.showNotice(ResourceCache.getString(553));
          return;
        }
        WorkerThread worker = new WorkerThread(5, this);
        worker.start();
        return;
      }
      case 25: {
        if (!canActOn()) {
          return;
        }
        if (!canRename()) {
          return;
        }
        // The attributes page gets a fresh card and this browser's closeCommand.
        showAttributes(cardList, ItemInfo.create(), path, getSelectedName(), closeCommand);
        return;
      }
      case 24: { //rename file
        if (!canActOn()) {
          return;
        }
        if (!canRename()) {
          return;
        }
        String filePath = getSelectedPath();
        CardList topList = cardList;
        ItemInfo renameCard = ItemInfo.create();
        String fileName = getSelectedName();
        try {
          renameCard.setUrl("ext:fls" + "-rename");
          renameCard.setMark(1);
          renameCard.beginPage();
          renameCard.beginSection();
          renameCard.setTitle(ResourceCache.getString(543));
          renameCard.addText(filePath);
          renameCard.newLine();
          // Text field "n" starts with the current name and hidden field "h" carries the full
          // path; dispatchCommand reads both back when renameCommand fires.
          renameCard.addText(0, "n", null, fileName, null, GameCanvas.modeFlag, 4, 512, -1, 2, 1, false);
          renameCard.addHidden(Geometry.toBytes("h"), null, Geometry.toBytes(filePath), 0);
          renameCard.moveFocus(true, -1);
          renameCard.closeBlock();
          renameCard.endPage();
          GameCanvas.getInstance().openPage(renameCard, renameCommand, closeCommand).parent = topList;
        } catch (Exception e) {
          return;
        } finally {
          topList.requestRepaint();
        }
        return;
      }
      case 100: {
        // Mode 1: the current folder becomes the text of the card that opened the picker and is
        // saved for its storage, so the next picker of that storage starts there.
        if (mode == 1) {
          cardList.getPreviousList().getCurrentCard().setTextChars(path.toCharArray());
          goBack();
          if (storage == 0) {
            DownloadListController.pathSeparator = path;
          } else if (storage == 1) {
            DownloadListController.rootPath = path;
          }
        }
        canvas.closeDialog();
        return;
      }
      case 101:
        goBack();
        canvas.closeDialog();
        return;
      case 102: {
        if (!canActOn()) {
          return;
        }
        if (!canRename()) {
          return;
        }
        if (!canMove()) {
          return;
        }
        // Accepts the file when the limit from getPrefixCode is -1 or not below the file size, and
        // the prefix text is not a valid name or contains the extension without its first
        // character. A limit of 1000 with a 1500 byte file shows string 146 with 1000 formatted; a
        // size that cannot be read counts as -1 and passes.
        if (mode == 2) {
          if (cardList != null) {
            ItemInfo card = cardList.getPreviousList().getCurrentCard();
            String oldPath = card.getPrefixText();
            int maxLength = card.getPrefixCode();
            String curPath = getSelectedPath();
            if (maxLength == -1 || maxLength >= getFileSize(curPath)) {
              if (!Geometry.isValidName(oldPath) || Geometry.indexOf(oldPath, FileBase.getExtension(curPath).substring(1), 0) != -1) {
                card.setTextChars(curPath.toCharArray());
                DownloadListController.pathSeparator = path;
                goBack();
              } else {
                canvas.showMessage(new String[] {ResourceCache.getString(147)});
              }
            } else {
              canvas.showMessage(new String[] {Geometry.concat(ResourceCache.getString(146), Geometry.formatSize((long) maxLength))});
            }
          } else {
            goBack();
          }
        }
        canvas.closeDialog();
        return;
      }
      case 104:
        openSelected();
        return;
      // Clears the text of the card that opened the picker before leaving.
      case 103: {
        if (canvas != null) {
          canvas.currentPage().getPreviousList().getCurrentCard().setTextChars("".toCharArray());
        }
        goBack();
        return;
      }
      case 105: {
        // Opens the selected file as an image page, keeping its row in currentIndex so nextFile
        // continues from it. An image whose size cannot be read shows notice 489, and running out
        // of memory shows the error page instead.
        String filePath = getSelectedPath();
        ItemInfo selectCard;
        try {
          byte[] fileBytes = DownloadListController.readFile(filePath);
          currentIndex = cardList.getCurrentCard().focusIndex;
          if ((selectCard = createImageScreen(filePath, fileBytes)) == null) {
            canvas.showNotice(ResourceCache.getString(489));
            return;
          }
        } catch (OutOfMemoryError error) {
          selectCard = createErrorScreen();
        }
        // The page's keys carry command codes 110 and 107, and a third key with code 109 is set at
        // position 2.
        Command3 selectCommand = new Command3(ResourceCache.getString(329), (short) 110);
        Command3 nextCommand = new Command3(ResourceCache.getString(487), (short) 107);
        canvas.openPage(selectCard, selectCommand, nextCommand);
        selectCard.setTitle(getSelectedName());
        Command3 updateCommand = new Command3(ResourceCache.getString(485), (short) 109);
        GameCanvas.getInstance().setSoftKey(updateCommand, 2);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Tests only the name; copiedPath is always set together with it.
   */
  public final boolean hasCopied() {
    if (copiedName != null && copiedName.length() > 0) {
      return true;
    }
    return false;
  }

  public static final void copyStream(String fileName, OutputStream stream, CancelToken cancelToken, ItemInfo fileManager, int selectedIndex, int totalFiles, int fileType) {
    FileBase fileBase = null;
    ByteArrayInputStream byteStream = null;
    InputStream inputStream = null;
    int totalBytesCopied = 0;
    byte[] fileData = null;
    try {
      if (fileType == 1) {
        if (fileManager != null && fileManager.entries != null) {
          int imageIndex = Integer.parseInt(fileName.substring("photo://UC_Photo_".length(), fileName.indexOf(".png")));
          fileData = (byte[]) fileManager.entries.elementAt(imageIndex);
        }
        if (fileData != null) {
          byteStream = new ByteArrayInputStream(fileData);
          inputStream = new DataInputStream(byteStream);
        }
      } else {
        if (!(fileBase = FileBase.open(fileName, 3)).isDirectory() && fileBase.exists()) {
          inputStream = fileBase.openInputStream();
        }
      }
      if (inputStream != null) {
        byte[] buffer = new byte[10240];
        StringBuffer statusMessage = new StringBuffer(ResourceCache.getString(606));
        // fileData is set whenever inputStream exists in type 1, and fileBase in the other types.
        long totalFileSize = fileType == 1 ? fileData.length : fileBase.getFileSize();
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1 && cancelToken.isActive()) {
          stream.write(buffer, 0, bytesRead);
          totalBytesCopied += bytesRead;
          // The buffer is cut back to the prefix each chunk; with three files, on the second "
          // [2/3] " comes before the copied and total sizes.
          statusMessage.setLength(ResourceCache.getString(606).length());
          if (totalFiles > 1) {
              statusMessage.append(" [").append(selectedIndex + 1).append('/').append(totalFiles).append("] ");
          }
          statusMessage.append(Geometry.formatSize((long) totalBytesCopied)).append('/').append(Geometry.formatSize(totalFileSize));
          String statusString = statusMessage.toString();
          // The status is only replaced while the token is still active.
          if (cancelToken.isActive()) {
            cancelToken.setStatus(statusString);
          }
        }
        Platform.collectGarbage();
      }
    } catch (Throwable e) {
      return;
    } finally {
      Geometry.closeQuietly(inputStream);
      Geometry.closeQuietly(byteStream);
      Geometry.closeQuietly(fileBase);
    }
  }

  /**
   * Reloads the folder in both cases so a partial copy shows too; the message reports the result.
   */
  public final void paste() {
    if (copyFile()) {
      navigate("");
      canvas.showNotice(ResourceCache.getString(559));
      return;
    }
    navigate("");
    canvas.showInputError();
  }

  /**
   * Returns false without a recorded name or at "/". Copies in 1024-byte chunks and returns false
   * on any exception, leaving a partly written target.
   */
  private final boolean copyFile() {
    if (copiedName == null || copiedName.length() == 0 || isRoot()) {
      return false;
    }
    FileBase source = null;
    FileBase target = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    try {
      // The copy keeps the source name in the current folder; an existing file of that name is
      // opened and written over, not created again, and cut to the copy's length.
      target = FileBase.open(path + copiedName, 3);
      source = FileBase.open(copiedPath, 3);
      boolean doesFileExist = target.exists();
      if (!doesFileExist) {
          target.create();
      }
      inputStream = source.openInputStream();
      outputStream = target.openOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      long copied = 0;
      while ((n = inputStream.read(buffer, 0, buffer.length)) > 0) {
        outputStream.write(buffer, 0, n);
        copied += n;
      }
      // Closed before truncate so all bytes have left the streams when the length is set; the
      // finally block closes them again.
      inputStream.close();
      outputStream.close();
      // Copying 300 bytes over a 500 byte file leaves exactly 300.
      target.truncate(copied);
      return true;
    }
    catch (Exception e) {
      return false;
    }
    finally {
      Geometry.closeQuietly(inputStream);
      Geometry.closeQuietly(outputStream);
      Geometry.closeQuietly(source);
      Geometry.closeQuietly(target);
    }
  }

  /**
   * False with no selection (-1) or when flag 2 is set, as on the "..." row with flags 3.
   */
  public final boolean canRename() {
    int attr;
    if ((attr = getSelectedAttributes()) == -1 || Geometry.hasFlag(attr, 2)) {
      return false;
    }
    return true;
  }

  /**
   * False with no selection or flag 1 set; loadDirectory writes flags 0 for files and 1 or 3 for
   * the other rows.
   */
  public final boolean canMove() {
    int attr;
    if ((attr = getSelectedAttributes()) == -1) {
      return false;
    }
    if (Geometry.hasFlag(attr, 1)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the second byte of the focused entry's attribute array, the flags written by
   * loadDirectory or getRootEntries.
   */
  private final int getSelectedAttributes() {
    byte[] attrData = getSelectedEntryBytes();
    Object[] selectedObj = (Object[]) getSelectedEntry(attrData);
    return ((byte[]) selectedObj[2])[1];
  }

  /**
   * Gets the data bytes of the focused row, stored either directly as byte[] or in a child Node.
   * Returns null when there is no block, the index is out of range or the row is not visible.
   * openSelected compares the first byte with 57, the type loadDirectory adds rows with.
   */
  private byte[] getSelectedEntryBytes() {
    ItemInfo fileManager = cardList.getCurrentCard();
    Node node = fileManager.focusBlock;
    int selectedIndex = fileManager.focusIndex;
    if (node != null && selectedIndex >= 0 && selectedIndex < node.count && fileManager.isVisibleAt(node, selectedIndex)) {
      byte[] attr = null;
      if (node != null && selectedIndex != -1) {
        if (node.children[selectedIndex] instanceof byte[]) {
          attr = (byte[]) node.children[selectedIndex];
        } else {
          Node child = (Node) node.children[selectedIndex];
          attr = child.data;
        }
      }
      return attr;
    }
    return null;
  }

  /**
   * The row's KEY_DEFAULT attribute, read with default 0, indexes the card's auxList, which holds
   * Object[] entries of name, path and attribute bytes.
   */
  private Object getSelectedEntry(byte[] attr) {
    ItemInfo card = cardList.getCurrentCard();
    int fileID = Node.intAttribute(attr, CardList.KEY_DEFAULT, 0);
    return (Object[]) card.auxList.elementAt(fileID);
  }

  public final String getSelectedName() {
    return (String) ((Object[]) getSelectedEntry(getSelectedEntryBytes()))[0];
  }

  /**
   * Open a file or folder when a key is pressed down.
   */
  public final void dispatchAction(int keyCode, int[] coordinates) {
    /* Close dialog overlay */
    if (cardList.getCurrentMenu() != null && cardList.getCurrentMenu().active) {
      // An open menu or popup takes the key first and nothing else happens.
      cardList.handleMenuKey(cardList.getCurrentMenu(), keyCode);
      return;
    }
    if (cardList.popupMenu != null && cardList.popupMenu.active) {
      cardList.handleMenuKey(cardList.popupMenu, keyCode);
      return;
    }

    // Keys 8 and -2035 open the row, and if it was not added with type 57 the key falls through to
    // cardList; -8 runs code 21, while -7 and -6 act as the soft keys at positions 3 and 1.
    switch (keyCode) {
        case -2035:
        case 8:
        {
          if (openSelected()) {
            return;
          }
          break;
        }
        case -8:
          {
            onKey((byte) 21);
            canvas.closeDialog();
            return;
          }
        case -7:
          {
            dispatchCommand(canvas.getSoftKey(3));
            return;
          }
        case -6:
          {
            dispatchCommand(canvas.getSoftKey(1));
            return;
          }
        default:
          {
            break;
          }
    }
    cardList.dispatchAction(keyCode, coordinates);
  }

  /**
   * Returns true when the key was used or nothing is focused, and false only for rows not of type
   * 57. Folders open, or go up when flag 2 is set; files become the picker result in modes 1 and
   * 2, or open through DownloadListController in mode 0.
   */
  private boolean openSelected() {
  /* Get current item */
  byte[] attr;
  if ((attr = getSelectedEntryBytes()) == null) {
    return true;
  }
  if (attr[0] != 57) {
    return false;
  }
  Object[] entry = (Object[]) getSelectedEntry(attr);
  byte[] attribute = (byte[]) entry[2];
  if (attribute[0] == 1) {
    /* Browse parent folder or subfolder */
    if (Geometry.hasFlag(attribute[1], 2)) {
      navigate(null);
    } else {
      // entry[1] is the folder name without its slash; navigate appends it.
      navigate((String) entry[1]);
    }
  } else if (attribute[0] == 0) {
    if (mode == 1) {
      onKey((byte) 100);
    } else if (mode == 2) {
      onKey((byte) 102);
    } else if (mode == 0 && (Platform.hasFileConnection() || storage == 1)) {
      /* View file */
      currentIndex = cardList.getCurrentCard().focusIndex;
      DownloadListController controller = new DownloadListController(canvas);
      controller.openFile(getSelectedPath(), this);
    }
  }
  return true;
  }

  /**
   * Steps through fileNames after currentIndex, wrapping at the end, and shows the first readable
   * image from currentDir. continue jumps to the while test, which ends the loop once currentIndex
   * is back at its start, so the start row is tried last: with 4 names and index 1 the order is 2,
   * 3, 0, 1. If no image works, nothing is shown and currentIndex ends where it began.
   */
  public static void nextFile() {
    int anchorIndex = currentIndex;
    do {
      currentIndex = (currentIndex + 1) % fileNames.length;
      // The leading rows and skipped names have no name.
      if (fileNames[currentIndex] == null || !(DownloadListController.isImage(fileNames[currentIndex]))) continue;

      CardList cardList = GameCanvas.getInstance().currentPage();
      ItemInfo selectCard;
      try {
        byte[] fileData = DownloadListController.readFile(currentDir + fileNames[currentIndex]);
        if ((selectCard = createImageScreen(fileNames[currentIndex], fileData)) == null) continue;
      } catch (OutOfMemoryError error) {
        selectCard = createErrorScreen();
      }
      selectCard.setTitle(fileNames[currentIndex]);
      cardList.focusPrevious();
      cardList.pushCard(selectCard);
      return;
    }
    while (anchorIndex != currentIndex);
  }

  private static ItemInfo createErrorScreen() {
      ItemInfo card = ItemInfo.create();
      card.beginPage();
      // Centres one line of text: a 200 pixel view with a 16 pixel font gives 92, passed to the
      // style scaled by 1000.
      int y = (card.viewHeight - Geometry.fontHeight(card.font)) / 2;
      Attribute attr = new Attribute();
      attr.set(16, 8, (byte) 16);
      attr.set(38, y * 1000, (byte) 9);
      card.addStyle(attr);
      card.beginSection();
      card.addText(ResourceCache.getString(490));
      card.closeBlock();
      card.endPage();
      return card;
  }

  /**
   * Returns null unless Geometry.imageSize reports a positive width and height; the page's width
   * is set to the image width.
   */
  private static ItemInfo createImageScreen(String fileName, byte[] imageData) {
    /* Make sure the image is valid */
    int[] imageSize = Geometry.imageSize(imageData);
    if (imageSize[0] > 0 && imageSize[1] > 0) {
      /* Create card for image */
      ItemInfo selectCard = ItemInfo.create(2, 4);
      selectCard.addOptionFlags(2);
      selectCard.beginPage();
      selectCard.addImage(fileName.getBytes(), null, imageData);
      selectCard.endPage();
      selectCard.viewWidth = (short) imageSize[0];
      return selectCard;
    }
    return null;
  }

  /**
   * Runs the same checks as onKey case 102 for a given path: a file over the limit from
   * getPrefixCode, or one whose extension without its first character is missing from a valid
   * prefix text, gets a message; otherwise the path is written into the card and the screen
   * closes.
   */
  public static final void selectFile(String filePath) {
    GameCanvas canvas;
    ItemInfo card;
    String oldPath = (card = (canvas = GameCanvas.getInstance()).currentPage().getPreviousList().getCurrentCard()).getPrefixText();
    int maxLength;
    if ((maxLength = card.getPrefixCode()) != -1 && maxLength < getFileSize(filePath)) {
      canvas.showMessage(new String[] {Geometry.concat(ResourceCache.getString(146), Geometry.formatSize((long) maxLength))});
      return;
    }
    if (Geometry.isValidName(oldPath) && Geometry.indexOf(oldPath, FileBase.getExtension(filePath).substring(1), 0) == -1) {
      canvas.showMessage(new String[] {ResourceCache.getString(147)});
      return;
    }
    card.setTextChars(filePath.toCharArray());
    canvas.closeScreen();
  }

  /**
   * Uses the pair stored by dispatchCommand; after a successful rename the saved page record moves
   * to the new name, and the folder is reloaded in either case.
   */
  public final void renameEntry() {
    String[] names = (String[]) pendingData;
    if (FileBrowser.renameFileOk((names = (String[]) pendingData)[1], names[0])) {
      DownloadListController.instance.renameSavedPage(names[1], names[0]);
      navigate("");
      canvas.showOk();
      return;
    }
    navigate("");
    canvas.showInputError();
  }

  /**
   * Fails when either name is rejected by Geometry.isValidName or the rename throws. Names over
   * 200 characters are cut, e.g. 250 characters become the first 200.
   */
  public static boolean renameFileOk(String from, String newName) {
    boolean ok = true;
    FileBase file = null;
    try {
      if (!(Geometry.isValidName(from) && Geometry.isValidName(newName))) {
        ok = false;
      }
      else {
        if (newName.length() > 200) {
          newName = newName.substring(0, 200);
        }
        (file = FileBase.open(from, 3)).rename(newName);
      }
    }
    catch (Exception ex) {
      ok = false;
    }
    finally {
      Geometry.closeQuietly(file);
    }
    return ok;
  }

  /**
   * The path is taken before the delete and reused for removeSavedPage; the folder is reloaded
   * after either result.
   */
  public final void deleteEntry() {
    String path = getSelectedPath();
    if (deleteFile(getSelectedPath())) {
      DownloadListController.instance.removeSavedPage(path);
      navigate("");
      canvas.showOk();
      return;
    }
    navigate("");
    canvas.showInputError();
  }

  /**
   * Any exception, including a null from FileBase.open, yields false.
   */
  public static boolean deleteFile(String filePath) {
    FileBase file = null;
    boolean ok = true;
    try {
      (file = FileBase.open(filePath, 3)).delete();
    }
    catch (Exception ex) {
      ok = false;
    }
    finally {
      Geometry.closeQuietly(file);
    }
    return ok;
  }

  /**
   * Returns -1 when the file cannot be opened or sized; callers compare it against a size limit,
   * where -1 is below any non-negative limit.
   */
  private static long getFileSize(String filePath) {
    try {
      return FileBase.open(filePath, 3).getFileSize();
    } catch (Exception ex) {}
    return -1L;
  }
}
