package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Draws and manages the open pages in items, plus an overlay stack, a modal canvas and a timed
 * popup. currentPage() returns the top overlay when there is one, otherwise the tab at
 * activeIndex.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener, Callback {
	public int pageIndex = -1;
	public Vector clickRegions = new Vector(3);
	public byte viewMode = 0;
	private int frameCounter = 0;
	public WebClient webClient = null;
	public Display display = null;
	public byte activeIndex = -1;
	public Vector items = new Vector(4);
	public static byte modeFlag = -1;
	private int counter = 0;
	public byte inputMode;
	public static byte displayKind = 0;
	public static byte suspendFlags = 0;
	public static byte stateFlags = 0;
	public static int foregroundColor = 16777215;
	public MenuList commandMenu = null;
	public MenuList popupMenu = null;
	private MenuList subMenu = null;
	public Vector pendingList = null;
	public static ItemInfo defaultPageInfo = null;
	public static String statusText = "";
	private static boolean initialized = false;
	public Hashtable cache = null;
	public Image[] icons = new Image[25];
	public int scrollOffset = 0;
	public int[] pointerPos = new int[2];
	public short cursor = 0;
	public static long lastPaintTime = 0L;
	public static long startTime;
	private static long paintStartTime;
	public Command3 menuCommand = new Command3(ResourceCache.getString(321), (short) -89);
	public Command3 selectCommand;
	private Command3 cancelCommand;
	public Command3 openCommand;
	public Command3 backCommand;
	public Command3 stopCommand;
	public Command3 refreshCommand;
	public Command3 saveCommand;
	public Command3 clearCommand;
	public Command3 closeCommand;
	public Command addCommand;
	public Widget overlayWidget;
	private boolean dirty;
	// popup states
	private static byte POPUP_TIMED = 2;
	private static byte POPUP_RESET = 4;
	private static byte POPUP_CLOSE = 8;
	private static byte popupState = 0;
	private static Timer blinkTimer = null;
	private static int[] popupBounds = new int[4];
	private static char[][] popupLines = null;
	private int popupY = 0;
	public PageLoader pageLoader = null;
	public Stack overlayStack = new Stack();
	public CardList canvas;
	public static String platformName = "java";
	public static boolean painted = true;
	public DownloadPanel downloadTask;
	public Toolbar config;
	public Widget hitRegions;
	public byte listStyle = 2;
	private boolean inSelection = false;
	private static short defaultOffset;
	private short contentWidth;
	public short contentHeight;
	public Toolbar listSelector;
	public short canvasWidth;
	public short pageHeight;
	public Toolbar statusBar2;

	/**
	 * A null menu is ignored and unknown ids add nothing. Ids 32 and 63 build the same submenu. Id
	 * 60 adds its submenu only when a file system is present.
	 */
	public static final void addMenuCommands(MenuList menu, int[] ids) {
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
				if (Platform.hasFileSystem()) {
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

	public final void initMenu() {
		commandMenu = new MenuList(0);
	}

	/**
	 * inputMode becomes 1 only when screenKind changes after the first call, because modeFlag
	 * starts at -1. displayKind is 1 or 4 with capability 18 (vibrate on or off) and 2 or 0
	 * without it.
	 */
	private final void refreshLayout() {
		if (modeFlag != Geometry.screenKind) {
			if (modeFlag != -1) {
				inputMode = 1;
			}
			modeFlag = Geometry.screenKind;
		}
		counter = Geometry.tickCount;
		defaultOffset = (short) (Geometry.fontHeight(modeFlag) + 5);

		displayKind = Platform.hasCapability18() ? (SettingsStore.vibrate ? (byte) 1 : (byte) 4) : (SettingsStore.vibrate ? (byte) 2 : (byte) 0);
	}

	public final void requestRepaint() {
		dirty = true;
	}

	/**
	 * Does nothing unless requestRepaint or selectPage marked the canvas dirty, or the caller
	 * forces it. statusBar2 is placed before config because config's Y is computed from
	 * statusBar2.getY().
	 */
	private void layoutComponents(boolean force) {
		if (!dirty && !force) {
			return;
		}
		dirty = false;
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

		if (statusBar2.state == 0) {
			statusBar2.layoutItems();
			statusBar2.setX(0);
			statusBar2.setY(WebClient.controller.getHeight() - statusBar2.getHeight2());
		}

		if (this.config.state == 0) {
			if (Platform.hasCapability18()) {
				this.config.setX(0);
				this.config.setY(statusBar2.getY() - this.config.getHeight2());
			} else {
				this.config.setX(6);
				this.config.setY(statusBar2.getY() - this.config.getHeight2() - 3);
			}
			this.config.layoutItems();
		}

		// The page area is the full controller height minus the status bar, but only when the
		// status bar is shown.
		int areaHeight = WebClient.controller.getHeight();
		if (statusBar2.state == 0) {
			areaHeight -= statusBar2.getHeight2();
		}

		pageHeight = (short) areaHeight;
		CardList page = currentPage();
		if (page != null) {
			page.beginUpdate();
			page.setWidth(canvasWidth);
			page.layout();
		}

		if (isModal()) {
			canvas.setX(0);
			// The modal canvas is anchored to the bottom, above the status bar. For example,
			// height 320, canvas 100 and status bar 20 give y 200.
			int modalY = getHeight() - canvas.height;
			if (statusBar2.state == 0) {
				modalY -= statusBar2.getHeight2();
			}
			canvas.setY(modalY);
			canvas.layout();
		}

		if (hasScreens()) {
			((CardList) overlayStack.peek()).setX(0);
			((CardList) overlayStack.peek()).setY(0);
			((CardList) overlayStack.peek()).layout();
		}
		if (isClosing()) {
			ItemListScreen closeDialog = ItemListScreen.getInstance();
			closeDialog.menu.setX(6);
			closeDialog.menu.setY(closeDialog.app.statusBar2.getY() - closeDialog.menu.height - 3);
			closeDialog.menu.layout();
		}
	}

	public final CardList newBlankPage() {
		return createPage((byte) 1, null, (byte) 0);
	}

	/**
	 * Allows at most 14 pages. At the limit, flag 4 reuses and selects the last page instead of
	 * refusing. Without flag 4 the call returns null, and the limit message is shown unless
	 * windowType is 2. Flag 1 keeps the current selection, except on the reuse path, which has
	 * already selected the page.
	 */
	public final CardList createPage(byte windowType, ItemInfo pageInfo, byte flags) {
		currentPage();
		int count = items.size();

		if (count >= 14 && !Geometry.hasFlag(flags, 4)) {
			if (windowType != 2) {
				String message = new StringBuffer().append(ResourceCache.getString(100)).append(14).toString();
				showInfo(new String[]{message});
			}
			return null;
		}
		int index = count;
		CardList newPage;
		if (count >= 14 && Geometry.hasFlag(flags, 4)) {
			newPage = (CardList) items.elementAt(count - 1);
			index = count - 1;
			selectPage(index);
		} else {
			newPage = new CardList(this);
			switch (windowType) {
				case 0:
				case 3:
					newPage.setInfo(defaultPageInfo);
					break;
				case 1:
					newPage.setInfo(createStartPageItem());
					break;
				case 2:
					newPage.setInfo(pageInfo);
					break;
				default:
					break;
			}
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

	private CardList createPageForUrl(String url) {
		CardList page = createPage((byte) 0, defaultPageInfo, (byte) 0);
		// hasUrl is 1 only for a non-null, non-empty url.
		int hasUrl = 0;
		if (url != null && Geometry.isNonEmpty(url)) {
			hasUrl = 1;
		}
		loadUrl(url, hasUrl, 11, page);
		return page;
	}

	public final CardList createHiddenPage() {
		return createPage((byte) 0, null, (byte) 1);
	}

	/**
	 * Returns quietly if there is no page, card or cursor bytes, or if the type byte does not take
	 * a text buffer. Type 14 also needs valid text. The card's handler gets the new page first,
	 * and only type 60 falls back to loading the slot's URL.
	 */
	private void openLinkAtCursor(byte flags) {
		CardList page = currentPage();
		if (page == null) {
			return;
		}
		ItemInfo pageInfo = page.getCurrentCard();
		if (pageInfo == null) {
			return;
		}
		byte[] cursor = pageInfo.getBytes();
		if (cursor == null || !ItemInfo.textBuffers(cursor[0])) {
			return;
		}
		if (cursor[0] == 14 && !Geometry.isValidText(LayoutNode.readText(cursor, ItemInfo.noBytesB, 0))) {
			return;
		}
		CardList existing = createPage((byte) 0, null, flags);
		if (existing == null) {
			return;
		}
		if (pageInfo.handler.handle(existing, cursor)) {
			return;
		}
		if (cursor[0] == 60) {
			String url = (String) pageLoader.currentSlotItem(false, pageInfo, cursor, null)[1];
			int hasUrl = 0;
			if (url != null && Geometry.isNonEmpty(url)) {
				hasUrl = 1;
			}
			loadUrl(url, hasUrl, 10, existing);
		}
	}

	public final void closeCurrentPage() {
		this.removePage(currentPage());
	}

	/**
	 * Out-of-range indexes are ignored, and the last remaining page is never closed.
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

	public final void removePage(CardList page) {
		if (hasScreens() && overlayStack.contains(page)) {
			overlayStack.pop();
		}
		int index = items.indexOf(page);
		if (index != -1) {
			items.removeElementAt(index);
			// Keeps the same page selected after a removal. For example, with active 2, removing
			// index 1 makes active 1. Removing the last page while it is active clamps activeIndex
			// to the new end, or to -1 when no pages are left, and selectPage then ignores it.
			if (index < activeIndex) {
				activeIndex = (byte) (activeIndex - 1);
			} else if (activeIndex >= items.size()) {
				activeIndex = (byte) (items.size() - 1);
			}
		}
		if (page != null) {
			page.dispose();
		}
		selectPage(activeIndex);
	}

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
		int nextIndex = indexOfItem(1);
		selectPage(nextIndex);
	}

	private void selectPreviousPage() {
		int previousIndex = indexOfItem(-1);
		selectPage(previousIndex);
	}

	/**
	 * Out-of-range indexes are ignored. A valid switch marks the layout dirty, and pending images
	 * are flushed only when several pages exist.
	 */
	public final void selectPage(int index) {
		if (index < 0 || index > items.size() - 1) {
			return;
		}
		activeIndex = (byte) index;
		dirty = true;
		currentPage().resetView();
		if (items.size() > 1) {
			ImageLoader.flushPending();
		}
	}

	public final void showInputDialog(int cmd) {
		String data = null;
		ItemInfo card = currentPage().getCurrentCard();
		try {
			switch (cmd) {
				case 0:
					data = card.getUrl();
					break;
				case 1:
					data = card.getText();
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
			// Text longer than 2048 chars is not offered for editing. The edit box allows 1024
			// chars of headroom, capped by the platform.
			if ((cmd == 2 || cmd == 3) && data != null && data.length() <= 2048) {
				if (Geometry.isEmptyText(data)) {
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
			// Every path that neither opens the text box nor pushes the text ends in message 67,
			// including thrown errors.
			if (cmd != 1 || !Geometry.isPlainText(data) || !Geometry.isSafeUrl(data)) {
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
	 * Rejects an entry over 2048 chars on capability 31, or any entry that would take the trimmed
	 * history total past 5000. For example, a total of 4500 plus a 600-char entry gives 5100 and
	 * is refused. Accepted text goes to the front of the history.
	 */
	private void pushClipboardText(String text, Displayable returnScreen) {
		if (Geometry.isEmptyText(text)) {
			showMessage(ResourceCache.getString(67), returnScreen);
			return;
		}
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

	private static int totalTextLength(Vector history) {
		int total = 0;
		int count = history.size();
		for (int i = 0; i < count; i++) {
			String text = (String) history.elementAt(i);
			total += Geometry.trimText(text).length();
		}
		return total;
	}

	public static int freeClipboardSpace() {
		return 5000 - totalTextLength(SettingsStore.history);
	}

	public final void renderScreen(Painter graphics) {
		paintStartTime = System.currentTimeMillis();
		painted = false;
		boolean isCardDirty = false;
		// paintFlags is consumed once per paint. Unless bit 512 is set, the default mask 0x24007A
		// (2359418) is added.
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
			// While suspend bit 2 is set, only the spinner is drawn.
			if (Geometry.hasFlag(suspendFlags, 2)) {
				TouchHandler.getInstance().drawSpinner(graphics);
				return;
			}
			if (!hasScreens()) {
				if (pageMode != 0) {
					CardList page = currentPage();
					graphics.save();
					graphics.setClip(0, 0, canvasWidth, pageHeight);
					int oldX = graphics.originX;
					int oldY = graphics.originY;
					graphics.translate(0, 0);
					page.paintCard(graphics, pageMode);
					graphics.setOrigin(oldX, oldY);
					graphics.restore();
					// cursor holds the page's paint time in ms, truncated to a short.
					cursor = (short) (System.currentTimeMillis() - paintStartTime);
				}
				isCardDirty = current.dirty;

				if (this.listStyle == 0 || this.listStyle == 1) {
					Painter g = graphics;
					int pageCount = items.size();
					short h = contentHeight;
					short w = contentWidth;
					int totalWidth;
					int divisor;
					// The selected tab takes what is left after the others, so the tabs fill
					// exactly w - 4 starting at x 2. For example, w 244 with 3 pages gives divisor
					// 12, normal 720/12 = 60 and selected 240 - 120 = 120.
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
					g.setOrigin(0, 0);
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
							String label = ((CardList) items.elementAt(index)).getLabel();
							// A tab too narrow for one char plus "..." and 4 px shows its 1-based
							// number. An empty label uses string 154. With listStyle 1, title
							// stays null.
							title = cellWidth <= Geometry.charWidth(modeFlag) + Geometry.stringWidth(modeFlag, "...") + 4 ? String.valueOf(index + 1)
									: Geometry.isEmptyText(label) ? ResourceCache.getString(154) : label;
						}

						boolean childBusy = ((CardList) items.elementAt(index)).isBusy();

						if (pageCount > 1) {
							if (selected) {
								if (!this.inSelection) {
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
							// With one page, a title bar is drawn instead of tabs.
							drawTitleBar(g, w, h, title);
						}
						x = x + cellWidth;
					}
					g.setColor(SettingsStore.counters[0]);
					g.drawLine(0, h, w, h);
					g.setOrigin(0, 0);
					g.restore();
					g.endPaint();
					WebClient.controller.paintBackground(g, 0, 0, w, h);
				}

				listSelector.paint(graphics);
				config.paint(graphics);
			}
			if (hasScreens()) {
				current.paintCard(graphics, pageMode);
			}
			UrlSuggestions.getInstance().paint(graphics, isCardDirty);

			if (downloadTask != null) {
				downloadTask.paint(graphics);
			}

			TextEditor.getInstance().paint(graphics);
			statusBar2.paint(graphics);

			CardList page = currentPage();
			if (this.hitRegions != null && page != null) {
				if (Geometry.hasFlag(pageMode, 64)) {
					this.hitRegions.paint(graphics);
				} else {
					ItemInfo card = page.getCurrentCard();
					// Each sprite is drawn once per matching region. Each rect is moved from
					// content coordinates back to screen coordinates by subtracting the scroll
					// offsets.
					for (int c = 0; c < this.hitRegions.getChildCount(); ++c) {
						Widget sprite = this.hitRegions.getChild(c);
						int offsetX = ItemInfo.fallbackNode() + card.scrollX;
						int offsetY = ItemInfo.searchNode() + card.scrollY;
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

			// Cleared on every paint.
			clickRegions.removeAllElements();

			TextEditor.getInstance().paintModeIndicator(graphics);
			if (KeypadPanel.isRunning()) {
				KeypadPanel.getInstance().paint(graphics);
			}

			CardList top = currentPage();
			top.paintPopup(graphics);
			top.paint(graphics);
			if (isClosing()) {
				ItemListScreen obj = ItemListScreen.getInstance();
				obj.menu.paintCard(graphics, 2359418);
				graphics.setColor(SettingsStore.counters[324]);
				graphics.drawRect(obj.menu.left - 1, obj.menu.top - 1, obj.menu.width + 2, obj.menu.height + 2, 1);
				graphics.endPaint();
			}

			if (isModal() && this.canvas != null) {
				this.canvas.paintCard(graphics, 2359418);
			}

			// POPUP_TIMED draws at y 0. The finally block below moves the state on even when
			// drawing fails: RESET becomes TIMED, CLOSE clears the lines and stops the timer, and
			// TIMED schedules a close in 4000 ms.
			if (popupState != 0) {
				byte popupState2 = popupState;
				try {
					int x = popupBounds[0];
					int y = this.popupY;
					if (popupState2 == POPUP_TIMED) {
						y = 0;
					}
					graphics.resetState();
					graphics.save();
					int[] colors = SettingsStore.counters;

					// The clip is 5 px taller than the box so the separator line drawn at y +
					// popupBounds[3] stays visible.
					graphics.setClip(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3] + 5);

					int popupY2 = y;

					graphics.drawTiles(colors, x, y, popupBounds[2], popupBounds[3], 190, 3);
					graphics.setColor(colors[194]);
					graphics.drawLine(x + 1, y + popupBounds[3], x + popupBounds[2] - 2, y + popupBounds[3]);
					graphics.setColor(colors[195]);
					graphics.setFont(counter);
					int textHeight = Geometry.fontHeight(counter);
					if (popupLines.length > 1) {
						for (int i = 0; i < popupLines.length; ++i) {
							graphics.drawText(new String(popupLines[i]), x + 2, y, popupBounds[2] - 4, textHeight + 2, 1, 2, false, 1);
							y = y + (textHeight + 2);
						}
					} else {
						graphics.drawText(new String(popupLines[0]), x + 2, y, popupBounds[2] - 4, textHeight + 2, 2, 2, false, 1);
					}

					WebClient.controller.paintBackground(graphics, x, popupY2, popupBounds[2], popupBounds[3] + 1);
					graphics.endPaint();
					graphics.restore();
				} catch (Exception e) {
					return;
				} finally {
					if (popupState2 != POPUP_TIMED) {
						// 2359418 equals the default mask 0x24007A, so the screen under the popup
						// is fully repainted.
						setPaintFlags(2359418);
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
					if (popupState2 == POPUP_TIMED && blinkTimer != null) {
						blinkTimer.schedule(new ClosePopupTask(1, this), 4000L);
					}
				}
			}
			return;
		} catch (OutOfMemoryError oom) {
			suspendMode(131072);
			return;
		} catch (Throwable t) {
		} finally {
			flushPendingKey();
			if (trackTime) {
				GameCanvas.lastPaintTime = System.currentTimeMillis();
			}
		}
	}
}
