package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Canvas that handles commands and builds the local pages addressed by "ext:lp:" URLs, such as
 * help and history.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener, Listener {
	public int pageIndex = -1;
	public Vector clickRegions = new Vector(3);
	private int counter = 0;
	public WebClient webClient = null;
	public Display display = null;
	public byte activeIndex = -1;
	public Vector items = new Vector(4);
	public static byte modeFlag = (byte) -1;
	private int position = 0;
	public static byte displayKind = 0;
	public static int[] colorTable = null;
	public static int backgroundColor = 0xffffff;
	public MenuList commandMenu = null;
	private MenuList contextMenu = null;
	private MenuList bottomMenu = null;
	public byte[] favoData = null;
	private static boolean autoRefreshing = false;
	public static ItemInfo currentItem = null;
	public static String currentUrl = "";
	public Stack historyStack = new Stack();
	private static long lastRefreshTime = 0L;
	public Hashtable cacheMap = null;
	public Image[] icons = new Image[25];
	public int lastStatus = 0;
	public int currentPageIndex = 0;
	public int[] cursorPosition = new int[2];
	public static boolean downloadEnabled = true;
	public Command3 cmdSetting = new Command3(ResourceCache.getString(321), (short) 0xffa7);
	public Command3 historyItem;
	public Command3 bookmarkItem;
	public Command3 cancelCommand;
	private Command3 leftSoftKey;
	private Command confirmCommand;
	public Command3 backItem;
	public Command3 cmdSave;
	public Command3 clearCommand;
	public Command3 bookmarkButton;
	public Command3 bookmarkCommand;
	public Command3 backKey;
	public Command3 cmdMenu;
	public Command3 cmdExit;
	private Command cancelCommand2;
	private Command cancelCommand4;
	public Command searchCommand;
	public Command backCommand3;
	public Command detailCommand;
	public Command backCommand4;
	private static int[] levelValues = { 0, 51, 102, 153, 204 };
	public SidebarStore pageLoader = null;
	private Command2 dialog;
	public short canvasWidth;
	public Menu statusBar2;

	/**
	 * Accepts the key with or without the "ext:lp:" prefix. If the lookup finds nothing or throws,
	 * the built-in help or history page is built instead. Any other key still returns a fallback
	 * card with only part 9 and no setUrl call.
	 */
	public final ItemInfo loadLinkPage(String k) {
		ItemInfo card = null;
		Resource entry = null;

		try {
			if (k.startsWith("ext:lp:"))
				k = k.substring(7);
			entry = SidebarStore.createEntry();
			Vector result = DocumentSource.findEntries(
					getSettings().entries, k, entry, this);

			// Only the first matching entry is used.
			if (result != null && result.size() > 0)
				entry = (Resource) result.elementAt(0);
			else
				entry = null;
			if (entry != null) {
				card = ItemInfo.createSized(2, 4);
				card.setKind(1);

				card.setUrl("ext:lp:" + k);
				card.flags |= 0x0004;
				card.addPart(9);
				card.addPart(14);
				card.addPart(21);
				this.pageLoader.handleResponse(card, entry);
			}
		} catch (Exception ex) {
			// A card that was partly filled before the failure is dropped, so the fallback below
			// runs.
			card = null;
		} finally {
			// Runs on success and on failure; entry is null here when nothing matched.
			Geometry.releaseResource(entry);
		}

		if (card == null) {
            card = ItemInfo.create();
            card.addPart(9);

            // The prefix is added on both sides, so this is the same as k equalling "lp_help".
            if ("ext:lp:lp_help".equals("ext:lp:" + k)) {
				card.setUrl("ext:lp:lp_help");
				ItemInfo item = card;

				item.setTitle(ResourceCache.getString(463));
				item.beginSection();
				Attribute attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.endSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);

				item.addStyle(attribute);
				item.addText(ResourceCache.getString(448));
				item.newLine();

				String help_error = ResourceCache.getString(451);
				addLines(item, help_error);

	            item.addLink(ResourceCache.getString(453), null);

				item.addText(ResourceCache.getString(452));

				item.endBlock();
				attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.endSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);

				item.addStyle(attribute);
				item.addText(ResourceCache.getString(449));
				item.newLine();
				item.endSection();

				SidebarStore.appendResource(item, "shortcut_info");
				item.newLine();
				attribute = new Attribute();
				attribute.set(0, 0x95a6b7, (byte) 17);
				attribute.set(38, 2000, (byte) 9);
				attribute.set(40, 2000, (byte) 9);
				attribute.set(41, 4000, (byte) 9);

				item.addStyle(attribute);
				item.endSection();
				attribute = new Attribute();
				attribute.set(4, 0xffffff, (byte) 17);
				item.addStyle(attribute);
				item.addText(ResourceCache.getString(450));
				item.newLine();

				item.addText(ResourceCache.getString(454));
				item.addLink(ResourceCache.getString(455), null);

				item.addText(ResourceCache.getString(455));
				item.endBlock();
				item.addBreak();
				item.addText(ResourceCache.getString(456));
				item.addLink(ResourceCache.getString(457), null);

				item.addText(ResourceCache.getString(457));
				item.endBlock();
				item.addBreak();
				item.addText(ResourceCache.getString(458));
				item.addLink(ResourceCache.getString(460), null);

				item.addText(ResourceCache.getString(459));
				item.endBlock();
				item.addBreak();
				item.addText(ResourceCache.getString(461));
				item.addBreak();
				item.addText(ResourceCache.getString(462));

				SidebarStore.appendResource(item, "ver_info");
				item.build();
			} else if ("ext:lp:lp_history".equals("ext:lp:" + k)) {
				card.setUrl("ext:lp:lp_history");
				ItemInfo item = card;

				// Errors while listing history are ignored, and the card is returned with whatever
				// was added so far.
				try {
					item.addLabel();

					item.setTitle(ResourceCache.getString(44));

					item.addPart(13);
					this.getSettings();
					SidebarStore.drawList(item);
				} catch (Exception e) {
				}
			}
		}

		return card;
	}

	/**
	 * A null or empty string adds nothing. Every piece, including the last, is followed by a
	 * break.
	 */
	private static void addLines(ItemInfo item, String str) {
		if (Geometry.isNotEmpty(str)) {
			// The delimiter is the two characters backslash and n, not a newline character.
			String[] s = Geometry.split(str, "\\n");
			for (int i = 0; i < s.length; i++) {
				item.addText(s[i]);
				item.addBreak();
			}
		}
	}

    /**
     * d[5] and d[6] are parallel name and value arrays. Any failure, such as a wrong element type,
     * is silently ignored.
     */
    private final void startDownload(Object[] d) {
		String[] n = (String[]) d[5];
		String[] v = (String[]) d[6];

		try {
			String num = PageNavigator.mapValue(n, v, "ext:num");
			String txt = PageNavigator.mapValue(n, v, "txt");
			String url = PageNavigator.mapValue(n, v, "url");

			// These are set before the worker starts so that it sees the values.
			Geometry.extNum = num;
			Geometry.extTxt = txt;
			(new WorkerThread(10, this)).start();
			if (Geometry.isNotEmpty(url)) {
				openUrl(url, 0);
			} else {
				applyStatus((byte) 12);
			}
        } catch (Exception ex) {
        }
    }

	private final void nextLevel() {
		// Wraps to the first level after the last one; with a count of 4, level 3 goes to 0. Flags
		// 31 sets all five switchLevel bits.
		switchLevel((SettingsStore.level + 1) % ResourceCache.getCount(), 31);
	}

	// Mode 0 requests the top page at once; otherwise it is requested only
	// when the auto-refresh interval has run out.
	public final boolean checkAutoRefresh(int mode) {
		boolean started = false;
		if (mode == 0) {
			requestUrl("t:cp:", 0, 12, currentPage());
			return true;
		}
		// An interval of 0 turns auto refresh off. Once autoRefreshing is set, this method starts
		// no further refresh until the flag is cleared. Mode 0 bypasses both the flag and the
		// timestamp.
		if (!autoRefreshing
				&& System.currentTimeMillis() - SettingsStore.lastAutoRefresh > SettingsStore.autoRefreshInterval
				&& SettingsStore.autoRefreshInterval != 0L) {
			SettingsStore.lastAutoRefresh = System.currentTimeMillis();
			autoRefreshing = true;
			started = true;
			requestUrl("t:acp:", 0, 12, currentPage());
		}
		return started;
	}

	/**
	 * Drops all 25 cached icons, including the background tile in slot 20, so paintBackground
	 * rebuilds it.
	 */
	private void clearPageCache() {
		for (int i = 0; i < this.icons.length; i++) {
			this.icons[i] = null;
		}

		currentPageIndex = 0;
		this.lastStatus = 0;
		cursorPosition[0] = 0;
		cursorPosition[1] = 0;
	}

	private final void resetState(boolean newLevel) {
		// The old level is kept so that a change caused by the reset can be detected below.
		byte l = SettingsStore.level;
		if (newLevel) {
			SettingsStore.hasSlot((byte) 0);
			SettingsStore.hasSlot((byte) 3);
			SettingsStore.hasSlot((byte) 5);
			// The store is saved before the defaults are reset.
			SettingsStore.openSettingsStore().save();
			SettingsStore.resetDefaults();

			SettingsStore.clearSession();
			clearPageCache();
		} else {
			clearPageCache();
			SettingsStore.reset();
		}
		if (l != SettingsStore.level) {
			// Flag 4 only clears the image cache. The level is not saved again because bit 1 is
			// off.
			switchLevel(SettingsStore.level, 4);
		}
		shutdownPage();
		rebuildMenus();
		Geometry.resetGeometry();
		SettingsStore.resetAndSave();

		closeCurrentPage();
		showMainMenu();
	}


	public final void showMainMenu() {
		MenuList menu = new MenuList(2);

		menu.createItem(ResourceCache.getString(283), 46);
		menu.createItem(ResourceCache.getString(284), 52);

		ItemInfo card = ItemInfo.create();
		card.setKind(1);
		card.setStyle(2);

		createPage(card, bookmarkItem, cancelCommand, menu, null);
		buildSettingsMenu(card);
	}

	private final void showFavorites() {
		ItemInfo card = null;
		card = findWindowPage("lp_favor");
		if (card != null) {
			currentPage().showCard(card);
			requestRepaint(2359418);
		}
	}

	private final void setRenderMode(int select) {
		SettingsStore.mode = (byte) select;
		SettingsStore.resetAndSave();
		shutdownPage();
		requestRepaint(2359418);
	}

	private void setColorScheme(int index) {
		// Indexes outside levelValues (0 to 4) fall back to tier 0.
		byte tier = (index < levelValues.length && index >= 0) ? (byte) index
				: 0;
		// An unchanged tier skips the save and the repaint.
		if (SettingsStore.tier == tier)
			return;
		SettingsStore.tier = tier;
		SettingsStore.resetAndSave();
		if (Platform.lacksCapability15()) {
			// The tinted tiles are dropped so that they are rebuilt in the new colour.
			this.icons[20] = null;
			this.icons[16] = null;
		}
		requestRepaint(2359418);
	}


	/**
	 * Tier 0 draws nothing. Otherwise a 16x16 black tile is tinted with levelValues[tier] (tier 3
	 * gives 153) and tiled from (x, y) in steps of the tile size. The clip stops the last partial
	 * tile from drawing outside the area.
	 */
	public final void paintBackground(Painter g, int x, int y, int width,
			int height) {
		if (SettingsStore.tier > 0 && Platform.lacksCapability15() && Platform.lacksCapability3()) {
			int color = levelValues[SettingsStore.tier];
			int i = height, j = width, k = y, l = x;
			if (Platform.lacksCapability15() && Platform.lacksCapability3()) {
				if (this.icons[20] == null) {
					try {
						Image image = Image.createImage(16, 16);
						Graphics mG3 = image.getGraphics();
						mG3.setColor(0);
						mG3.fillRect(0, 0, 16, 16);
						this.icons[20] = Geometry.tintImage(color, image);
					} catch (Exception e) {
					}
				}
				g.clipSave();
				g.clipRect(l, k, j, i);
				int rx = (icons[20]).getWidth();
				int ry = (icons[20]).getHeight();
				for (int _x = x; _x < x + width; _x += rx) {
					for (int _y = y; _y < y + height; _y += ry) {
						g.drawImage(this.icons[20], _x, _y, 20);
					}
				}

				g.clipRestore();
			}
		}
	}

	/**
	 * Bits of flags: 1 persists the level if it differs, 2 clears the page cache, 4 clears the
	 * image cache, 8 repaints and 16 rebuilds the menu. A negative lookup result does nothing and
	 * is returned as is.
	 */
	public final int switchLevel(int level, int flags) {
		int l = ResourceCache.getLevel(level);
		if (l >= 0) {
			if (((flags & 1) == 1)
					&& SettingsStore.level != l) {
				// pageIndex keeps the level that was active before the switch.
				pageIndex = SettingsStore.level;
				SettingsStore.level = (byte) l;
				SettingsStore.resetAndSave();
			}
			if (Geometry.hasFlag(flags, 2))
				clearPageCache();
			if (Geometry.hasFlag(flags, 4))
				ImageCache.clear(2, null);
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



	public final void drawOverlay(CardList card, int key, int status) {
		if (bottomMenu == null)
			bottomMenu = CardList.createBottomMenu();
		if(bottomMenu.isLeftOrRight)
			card.drawMenu(bottomMenu);
		else
			card.drawMenuAt(bottomMenu, key, status);
	}

	private final void drawBusyIndicator(CardList list) {
		if (InputSettings.isEnabled() && !list.isModal() ){
			if (contextMenu == null) {
				createOverlayForm();
			}
			// Centred on the width of a sample label made of a digit, a period and seven
			// full-width characters, and placed 5 pixels above the status bar.
			int x = (canvasWidth - Geometry.measureText(modeFlag,
					"1.国国国国国国国")) / 2;
			int y = statusBar2.getY() - 5;
			list.drawMenuAt(contextMenu, x, y);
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
	 * Case-insensitive substring match anywhere in the URL, so "a.JAR?x=1" also matches. Null or
	 * empty gives false.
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

	private static boolean isDescriptorMime(String mime) {
		if (Geometry.isNotEmpty(mime)
				&& (mime.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || mime
						.toLowerCase().equals("application/java-archive")))
			return true;
		else
			return false;
	}

	/**
	 * Replaces every dot, so "game.jar" becomes "game_jar", but only when capability 48 is
	 * present.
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



	public final void reloadPage3() {
		openPanel(2, 0);
	}



	private void exportPage(byte[] pageSource, byte[] pageUrl,
			String expurl) {
		exportPageWithOptions(pageSource, pageUrl,expurl, false, null);
	}

	private void exportPageWithOptions(byte[] pageSource, byte[] pageUrl,
		String exportUrl, boolean save01, Object specialSavePage) {
		ItemInfo card = ItemInfo.create();
		card.setKind(1);
		card.keepOnReset = true;
		card.setStyle(7);
		try {
			createPage(card, null, backItem, commandMenu,
					specialSavePage);
		} catch (Exception ex) {
		}
		try {
			ItemInfo mobile = card;

			mobile.tag = exportUrl;

			mobile.beginSection();

			mobile.endSection();

			mobile.setTitleBytes(pageSource);
			mobile.addText(ResourceCache.getString(561));
			byte[] key = Geometry.toBytes("dwfn");
			// Field height is the font length plus 4 pixels of padding.
			int lineHeight = Geometry.lengthOf(modeFlag) + 4;
			mobile.addField(
					0,
					key,
					null,
					pageUrl,
					canvasWidth,
					lineHeight,
					1024, 1, 0, false, false, false, false);
			mobile.addText(ResourceCache.getString(563));
			int j = mobile.addInput(Geometry.toBytes(exportUrl),
					1, 0, null, null);
			key = Geometry.toBytes("dwurl");
			// Page saves start at the root path; other exports use the path separator.
			String str = exportUrl.equals("ext:pagesave") ? DownloadListController.rootPath
					: DownloadListController.pathSeparator;
			if (str == "/")
				str = ResourceCache.getString(564);
			byte[] value = Geometry.toBytes(str);
			mobile.addAction(j, key, key, value, value, null, -1,
					canvasWidth, lineHeight, 2, 0);

			// An encoding failure here is caught below and leaves the rest of the form unbuilt.
			mobile.addHidden(j, "down", new String(pageSource, "UTF-8"),
					modeFlag);
			Attribute attribute = new Attribute();
			attribute.set(4, 0xff0000, (byte) 17);
			mobile.addStyle(attribute);
			mobile.addBreak();
			mobile.addBreak();
			mobile.addText(Geometry.concat("  ",
					ResourceCache.getString(584)));
			mobile.addBreak();
			if (save01) {
				mobile.addStyle(attribute);
				mobile.addText(Geometry.concat(
						ResourceCache.getString(571),
						ResourceCache.getString(572)));
				mobile.addBreak();
			}
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(588));
			mobile.addBreak();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(585));
			mobile.addBreak();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(586));
			mobile.addBreak();
			mobile.addStyle(attribute);
			mobile.addText(ResourceCache.getString(587));
			mobile.addBreak();
			mobile.endForm();
			mobile.build();
		} catch (Exception localException1) {
		}
	}

	public final void openPanelAt(ItemInfo card) {
		if (card.tag.equals("ext:pagesave"))
			openPanel(1, 1);
		else
			openPanel(1, 0);
	}



	private final void saveDownload(ItemInfo card) {
		CardList page = currentPage();
		ItemInfo item = page.getCurrentCard();
		if (item.tag == "ext:dwsave")
			try {
				if (saveFiles(currentPage().favoData, card)) {
					clearPageState();
					setManagerState(2);
					DownloadListController.instance.startAll();
				}
			} catch (Exception ex) {
				// The "already exists" case is recognised only by the exact text of the exception.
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
	 * Sets manager state 1 before checking anything, even when it returns false. A String[] is one
	 * download, renamed from the "dwfn" field. A String[][] is a batch in which row j is queued
	 * only if field "file"+j is non-empty. The first batch error is reported after all rows have
	 * been tried.
	 */
	private boolean saveFiles(Object obj, ItemInfo card) {

		setManagerState(1);
		if (DownloadListController.instance != null) {
			if (obj instanceof String[]) {
				if (card != null) {
					String[][] p = card.params.toRows();
					String name = PageNavigator.mapValue(p[0], p[1], "dwfn");
					obj = withFileName(name, obj);
				}

				DownloadListController.queueDownload((String[]) obj,
						DownloadListController.pathSeparator, (byte) 0);
			} else if (obj instanceof String[][] && card != null) {
				String[][] p = card.params.toRows();
				boolean saved = false;
				Exception ex1 = null;
				for (int j = 0; j < ((String[][]) obj).length; j++) {
					try {
						String name = PageNavigator.mapValue(p[0], p[1], Geometry.concat("file", j + ""));
						if (!name.equals("")) {
							DownloadListController.queueDownload(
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
	 * Slot 3 holds the file name and is changed in place. Arrays shorter than 3 are returned
	 * unchanged; for a length of exactly 3 the failed write is ignored.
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

	public final void clearPageState() {

		closeCurrentPage();

		requestRepaint(2359418);
		// References to the page data are released before collection so that the memory can be
		// reclaimed.
		if(currentPage() != null){
			(currentPage()).favoData = null;
			(currentPage()).data = null;
		}
		Platform.collectGarbage();
	}

	private final void saveDownloadedFile(ItemInfo card) {
		String[][] p = card.params.toRows();
		String n = PageNavigator.mapValue(p[0], p[1], "dwfn");
		DownloadListController controller = new DownloadListController(this);
		byte[] data = this.pageAt(this.activeIndex).data;
		int size = data.length;
		controller.uploadBytes(DownloadListController.pathSeparator, n, data);
		DownloadListController.instance.storeFile(
				DownloadListController.pathSeparator, n, size, (byte) 0);
	}

	private final void showUrlInput() {
		// Constraint 4 is TextField.URL; the length limit is 512 clamped by the platform.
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




	private final boolean openPage(String url) {
		String[] p;
		ItemInfo card = ItemInfo.create();
		// Only the URL is set; the other six join parameters are null.
		p = new String[] { url, null, null, null, null, null, null };
		url = Geometry.joinParams(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
		addLinkEntry(card, url, (byte)1);
		this.pushPage((byte)2, card, (byte)0);
		return true;
	}


	public final void renderPage(CardList mCrd, String[] p){
		dispatchDownload(mCrd, p, (byte)0);
	}
}
