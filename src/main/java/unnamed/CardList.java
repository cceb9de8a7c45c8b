/*
 * Keeps a stack of ItemInfo cards for one page area of the GameCanvas host, with focusIndex
 * choosing the card that is shown, and routes key, pointer and soft-key input to that card, an
 * overlay screen or a group card's child screen. paint draws the optional tab bar, eases scroll
 * and zoom toward their targets, collects dirty rectangles and repaints them either into a
 * reusable back buffer or straight to the screen, then draws a progress bar while busy. Menus
 * (home, popup and context) are built and enabled item by item in prepareMenu before being shown.
 * dispatchToCards frees card memory in stages and trims the stack when a card is pushed. The
 * constructor must run layout after the screen size fields are set, and destroy nulls host and
 * cards, so no other method may be called on a destroyed list.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CardList {
	/**
	 * Canvas this list draws into and forwards statuses to; destroy sets it to null, after which
	 * requestRepaint becomes a no-op.
	 */
	private GameCanvas host = null;
	/**
	 * When this list has no overlay, routeCommand hands commands to the parent's overlay before
	 * trying the card itself.
	 */
	public CardList parent = null;
	/**
	 * getActivePage and getBackPage fall back to these two commands unless the current card is a
	 * group item with its own screen.
	 */
	public Command3 homePage = null;
	public Command3 backPage = null;
	/**
	 * Ordered card history; pushCard appends after dropping every card beyond the focus, and
	 * dispatchToCards removes cards from it.
	 */
	public Vector cards;
	/**
	 * Side table of cards by string key, separate from cards; putCard clears it once it holds more
	 * than one entry, so it never holds more than two.
	 */
	private Hashtable cardsByKey = new Hashtable();
	/**
	 * -1 means no card is focused, in which case cardAt and getFocusedCard give null.
	 */
	public int focusIndex = -1;
	/**
	 * Request waiting aside the page's own task; only clear cancels it.
	 */
	public CancelToken overlayTask = null;

	/**
	 * The page's own request; setTask replaces it and setState(0) cancels and drops it.
	 */
	public CancelToken task = null;
	/**
	 * 0 is idle, 1 and 3 are busy (isBusy), 1 alone counts as waiting, and destroy leaves 2.
	 */
	public byte state = 0;
	/**
	 * Above 0 the list is a modal layer: input commands are refused and pushCard keeps at most
	 * three cards; getPreviousList only answers when it is 2.
	 */
	public byte modalDepth = 0;
	public String title = null;
	public int titleCode = 0;
	public BaseScreen overlay = null;
	public Object tag = null;
	public byte[] data = null;
	public static Object lock = new Object();

	public static int gestureState = 0;

	public boolean dirty = false;

	/**
	 * Attribute key passed to Node.intAttribute by paintBlock, clickBlock and showContextMenu to
	 * read a block's index into the card's auxList.
	 */
	public static final byte[] KEY_DEFAULT = new byte[] { 2 };
	/**
	 * Menu used when the current card is not a group item or the canvas is modal; setMenu and
	 * getCurrentMenu apply that same rule.
	 */
	private MenuList homeMenu = null;
	public MenuList popupMenu = null;
	/**
	 * Width subtracted from the canvas width when a context menu is centred for lack of a
	 * position.
	 */
	private static int DEFAULT_SIZE = 100;
	/**
	 * Set by a press outside every open menu, so that only a release following such a press closes
	 * the menu.
	 */
	private boolean menuDirty = false;
	/**
	 * Cleared after the first main-menu tip is shown, so each list shows at most one tip.
	 */
	private boolean enabled = true;

	/**
	 * savedX and savedY are filled by saveCursor; once alignment is 0, layout reserves savedY rows
	 * at the top and paint draws the card title there.
	 */
	private short savedX;
	private short savedY;
	private byte alignment = 2;
	/**
	 * Tab bar geometry: contentX is its top offset inside the list, contentWidth and contentHeight
	 * its size.
	 */
	public short contentX;
	public short contentWidth;
	public short contentHeight;
	/**
	 * Used by setFocusIndex as the tab bar height when a tab card gains focus.
	 */
	public static byte lastFlag;
	/**
	 * 0 while the focused card has a tab bar (layout then reserves contentHeight rows for it), 2
	 * otherwise; handleTabKey only acts in mode 0.
	 */
	public byte layoutMode = 2;
	/**
	 * contentTop, innerWidth and innerHeight describe the card area below the title and tab bar,
	 * computed by layout.
	 */
	public short contentTop;
	public short innerWidth;
	public short innerHeight;
	/**
	 * Painted on top of the card; layout pins it to the bottom of the inner area and shortens the
	 * card view by its height.
	 */
	public Widget footer;
	public short scrollOffset;
	public short topInset;
	public short screenWidth;
	public short screenHeight;

	/**
	 * Builds a non-modal list whose home page is the host's return command and which has no back
	 * page.
	 */
	public CardList(GameCanvas app) {
		this(app, (byte) 0, app.returnCommand, null);
	}

	/**
	 * The byte argument becomes modalDepth, not state; state starts at 0 (idle).
	 */
	public CardList(GameCanvas app, byte state, Command3 homePage,
			Command3 backPage) {
		this.host = app;
		this.modalDepth = state;
		cards = new Vector();

		this.scrollOffset = 0;
		// The list starts below the host's total top offset and fills the rest of the page height,
		// e.g. pageHeight 320 with offset 40 gives screenHeight 280.
		int topY = app.getTotalOffset();
		this.screenWidth = (short) app.canvasWidth;
		this.topInset = (short) topY;
		this.screenHeight = (short) (app.pageHeight - topY);
		setMenu(app.commandMenu);
		this.homePage = homePage;
		this.backPage = backPage;
		// layout must come last because it derives the inner area from screenWidth, screenHeight
		// and the tab and title settings set above.
		layout();
	}

	/**
	 * Stores item under key, first releasing and dropping all stored items if two or more are
	 * already there.
	 */
	public final void putCard(ItemInfo item, String key) {
		if (cardsByKey.size() > 1) {
			clearCards();
		}
		cardsByKey.put(key, item);
	}

	/**
	 * Returns null for a key Geometry.isEmpty rejects or one with no entry; otherwise removes and
	 * returns the item.
	 */
	public final ItemInfo removeCard(String key) {
		if (Geometry.isEmpty(key)) {
			return null;
		}
		ItemInfo item;
		if ((item = (ItemInfo) cardsByKey.get(key)) != null) {
			cardsByKey.remove(key);
		}
		return item;
	}

	/**
	 * newOverlay must not be null; its menu is stored where setMenu decides, on a group card's
	 * child screen or as the home menu.
	 */
	public final void setOverlay(BaseScreen newOverlay) {
		this.overlay = newOverlay;
		setMenu(this.overlay.menu);
	}

	/**
	 * While waiting, modal, or without a group card in focus, the list's own homePage wins;
	 * otherwise the group card's child screen supplies its top command.
	 */
	public final Command3 getActivePage() {
		ItemInfo item = getCurrentCard();
		if ((item == null) || (!item.isGroupItem()) || (isWaiting())
				|| (GameCanvas.isModal()))
			return this.homePage;
		return ((BaseScreen) item.childScreen).top;
	}

	/**
	 * Same choice as getActivePage, returning the child screen's bottom command or the list's
	 * backPage.
	 */
	public final Command3 getBackPage() {
		ItemInfo item = getCurrentCard();
		if ((item == null) || (!item.isGroupItem()) || (isWaiting())
				|| (GameCanvas.isModal())) {
			return this.backPage;
		}
		return item.childScreen.bottom;
	}

	public final void setTitle(String title, int sub) {
		this.titleCode = sub;
		this.title = title;
	}

	/**
	 * Does nothing when the state is unchanged; the title and menu updates below only happen when
	 * this list is the host's current page.
	 */
	public final void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = (byte) newState;
		// States 0 and 3 drop the title; state 1 resets titleCode, which paintStatus shows as the
		// progress percent, and refreshes the menu unless GameCanvas.isFlagSet.
		if (host.currentPage() == this) {
			switch (newState) {
			case 0:
			case 3: {
				title = null;
				host.updateMenu();
				break;
			}
			case 1: {
				titleCode = 0;
				if (!GameCanvas.isFlagSet())
					host.updateMenu();
				break;
			}
			default:
				break;
			}
		}
		// Going idle cancels the page request even when this list is not on screen.
		if ((task != null) && (newState == 0)) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * clearFlag forgets the current card's saved scroll point before going idle, so restoreScroll
	 * will not jump back to it.
	 */
	public final void resetState() {
		clearFlag(this.getCurrentCard());
		setState(0);
	}

	/** Stops what the busy list waits for: the request waiting aside and the page's own request. */
	public final void clear() {
		if (overlayTask != null) {
			overlayTask.cancel();
			overlayTask = null;
		}
		setState(0);
	}

	/**
	 * An open current menu always blocks; otherwise acting needs a touch UI, a plain (non-group)
	 * current card and no modal layer, host screens or modal canvas.
	 */
	public final boolean canAct() {
		MenuList activelist;
		if (((activelist = this.getCurrentMenu()) != null)
				&& (activelist.active))
			return false;
		ItemInfo currentItem = this.getCurrentCard();
		return (Platform.isTouchUi()) && (currentItem != null)
				&& (!currentItem.isGroupItem()) && (!hasModalLayer())
				&& (!GameCanvas.hasScreens())
				&& (modalDepth == 0) && (!GameCanvas.isModal());
	}

	/**
	 * Only a different token cancels the old one, so setting the same task twice leaves it
	 * running.
	 */
	public final void setTask(CancelToken newTask) {
		if ((task != null) && (newTask != task)) {
			task.cancel();
		}
		task = null;
		task = newTask;
	}

	/**
	 * Bounds-checked lookup: negative, too large or post-destroy indices give null instead of
	 * throwing.
	 */
	private ItemInfo cardAt(int index) {
		if ((index < 0) || (cards == null) || (index >= cards.size())) {
			return null;
		}
		return (ItemInfo) cards.elementAt(index);
	}

	/**
	 * index must lie inside cards; replacing the focused card re-runs setFocusIndex so the new
	 * card gets the list's view size and layout, and formElement points the card back to this
	 * list.
	 */
	public final void setCard(int index, ItemInfo item) {
		cards.setElementAt(item, index);
		if (index == focusIndex) {
			setFocusIndex(focusIndex);
		}
		item.formElement = this;
	}

	/**
	 * The for-update calls releaseAllOpt on each element after it is fetched, then the table is
	 * emptied.
	 */
	public final void clearCards() {
		if ((cardsByKey == null) || (cardsByKey.isEmpty())) {
			return;
		}
		ItemInfo t2;
		for (Enumeration e = cardsByKey.elements(); e.hasMoreElements(); t2
				.releaseAllOpt()) {
			t2 = (ItemInfo) e.nextElement();
		}
		cardsByKey.clear();
	}

	/**
	 * Runs the memory release stages from stage 0 over all cards without forcing, so it stops as
	 * soon as Platform no longer reports memory low for key.
	 */
	public final boolean dispatchKey(int key, int code) {
		return dispatchToCards(key, code, 0, -1, false);
	}

	/**
	 * Forces release stages 1 to 4 on every card that allows them, without checking memory in
	 * between.
	 */
	public final void moveUp() {
		dispatchToCards(-1, 1, 0, -1, true);
	}

	/**
	 * Stage 8 over the whole list removes every card except the focused one.
	 */
	public final void moveDown() {
		dispatchToCards(-1, 8, 0, -1, true);
	}

	public final void focusPrevious() {
		setFocusIndex(findFocusTarget(-1));
	}

	public final void focusNext() {
		setFocusIndex(findFocusTarget(1));
	}

	/**
	 * Out-of-range indices are ignored, including any call while cards is empty.
	 */
	public final void setFocusIndex(int index) {
		if ((cards == null) || (index < 0) || (index > cards.size() - 1)) {
			return;
		}
		// Another card closes the find bar as its cancel does.
		if (index != focusIndex && host.downloadTask != null && TextEditor.isCustomMode()) {
			host.dispatchEvent((byte) -94, (byte) 2, null);
		}
		this.focusIndex = index;
		ItemInfo current = getCurrentCard();
		// A card with the anim bit shows a tab bar, so layout mode 0 is taken with a bar as wide
		// as the screen and lastFlag tall; the host layout is only updated when the mode actually
		// changes.
		if (current.hasAnimBit()) {
			if (this.applyFocusLock(0)) {
				contentWidth = (short) screenWidth;
				contentHeight = (short) lastFlag;
				host.updateLayout();
			}
		} else if (this.applyFocusLock(2)) {
			host.updateLayout();
		}
		current.resetPending();
		// The card's view is resized only when it differs from the inner area, so refocusing an
		// unchanged card skips the resize.
		if ((current.viewWidth != innerWidth)
				|| (current.viewHeight != innerHeight)) {
			current.setViewWidth(innerWidth);
			current.setViewHeight(innerHeight);
		}
		// With more than two cards, pending image loads are flushed.
		if (cards.size() > 2) {
			ImageLoader.flushPending();
		}
		host.updateMenu();
		host.requestRepaint(112);
	}

	/**
	 * Asks Geometry.nextIndex for the neighbour in direction; -1 comes back when there is none or
	 * that card has option set 2, which also drives hasPrevious and hasNext.
	 */
	private int findFocusTarget(int direction) {
		int total = Geometry.nextIndex(cards, focusIndex, direction, false);
		ItemInfo card = cardAt(total);
		if ((card == null) || (card.isOptionSet2()))
			return -1;
		return total;
	}

	/**
	 * Releases every card and empties the history; focusIndex is left as it was.
	 */
	public final void disposeCards() {
		int size = cards.size();
		for (int i = 0; i < size; i++) {
			ItemInfo card;
			if ((card = (ItemInfo) cards.elementAt(i)) != null) {
				card.releaseAllOpt();
			}
		}
		cards.removeAllElements();
	}

	/**
	 * Compares by identity, so an equal but different card gives -1.
	 */
	public final int indexOfCard(ItemInfo item) {
		int size = cards.size();
		for (int i = 0; i < size; i++) {
			if (cardAt(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Thread.yield right after cancel gives other threads a turn before the references are
	 * dropped.
	 */
	public final void destroy() {
		if (task != null) {
			task.cancel();
			Thread.yield();
		}
		task = null;
		overlayTask = null;
		disposeCards();
		clearCards();
		host = null;
		homeMenu = null;
		popupMenu = null;
		homePage = null;
		backPage = null;
		footer = null;
		cards = null;
		cardsByKey = null;
		title = null;
		state = 2;
		tag = null;
		data = null;
		Platform.collectGarbage();
	}

	/**
	 * Any exception from the lookup is swallowed and reported as no card.
	 */
	public final ItemInfo getFocusedCard() {
		ItemInfo card = null;
		try {
			card = cardAt(focusIndex);
		} catch (Exception ex) {
		}

		return card;
	}

	/**
	 * A focused card with a non-empty option list and flags equal to 1 stands for its selected
	 * option: the ItemInfo at slot 2 of that option entry is returned instead.
	 */
	public final ItemInfo getCurrentCard() {
		ItemInfo item;
		if ((item = getFocusedCard()) == null)
			;
		else if (item.options == null)
			;
		else if (item.options.isEmpty())
			;
		else if ((item.flags != 1))
			;
		else {
			byte sel;
			// An out-of-range selection falls back to option 0, e.g. level 7 with three options
			// reads option 0.
			if ((((sel = item.level) < 0) || (sel >= item.options
					.size())))
				sel = 0;
			Object o = item.options.elementAt(sel);
			item = (ItemInfo) ((Object[]) o)[2];
		}
		return item;
	}

	/**
	 * isBusy covers states 1 and 3, isWaiting only state 1.
	 */
	public final boolean isBusy() {
		return (state == 1) || (state == 3);
	}

	private boolean isWaiting() {
		return (state == 1);
	}

	/**
	 * True only when a task exists and already reports itself cancelled.
	 */
	public final boolean hasTask() {
		return (task != null) && (task.isCanceled());
	}

	/**
	 * Passes index through handleAction as the key, with code 0 and a fresh result word.
	 */
	public final void scrollTo(int index) {
		handleAction(index, 0, new int[] { 0 });
	}

	/**
	 * result[0] is a flag word shared with handleTabKey; flag 4 marks the key as consumed.
	 */
	public final void handleAction(int key, int code, int[] result) {
		ItemInfo current = getCurrentCard();
		if ((current != null) && (current.hasAnimBit())) {
			handleTabKey(key, result);
		}
		// A key the tab bar did not consume goes exclusively to the overlay if there is one,
		// otherwise to a group card's child screen or to applyAction.
		if (!Geometry.hasFlag(result[0], 4)) {
			if (overlay != null) {
				overlay.dispatchAction(key, result);
				return;
			}
			if ((current != null) && (current.isGroupItem())) {
				current.childScreen.dispatchAction(key, result);
			} else
				applyAction(key, code, result);
			// When the content consumed the key on a tab card, the tab bar gets a second look at
			// it with the updated flags.
			if ((Geometry.hasFlag(result[0], 4)) && (current.hasAnimBit())) {
				handleTabKey(key, result);
			}
		}
	}

	/**
	 * Same as applyAction with code 0.
	 */
	public final void dispatchAction(int action, int[] result) {
		applyAction(action, 0, result);
	}

	/**
	 * handleCommand runs first for every key, so command keys take effect before any movement is
	 * applied.
	 */
	public final void applyAction(int key, int code, int[] result) {
		ItemInfo item = getCurrentCard();
		handleCommand(key, code, item);
		ItemInfo current = item;
		// Only navigation, menu, 8 and -2035 keys move or activate anything; every other key just
		// reaches the repaint step at the end.
		if (current != null && (ItemListScreen.isNavigationKey(key) || key == 8 || ItemListScreen.isMenuKey(key) || key == -2035)) {
			boolean hScroll = current.isHorizontal();
			boolean vScroll = current.shouldShowMenu();
			int action = 0;
			// The focus and target positions are recorded so a change can drop the saved scroll
			// point afterwards.
			short prevY = current.focusX;
			int prevX = current.targetX;
			// Each movement pair shares a case: -2034 and 5 move forward in x, -2033 and 2 back in
			// x, -2032 and 6 forward in y, -2031 and 1 back in y.
			switch (key) {
			case -2035:
			case 8:
				if (host.config.state == 0 && key == -2035) {
					host.handleKey(2);
					break;
				}
				// -2035 with host config state 0 is handed to the host; on a horizontal card the
				// target is moved into the viewY range or the drag direction toggled; otherwise
				// the card activates.
				if ((current.needsScroll()) && key == -2035
						|| (current.isHorizontal())) {
					ItemInfo t1 = current;
					if (current.isHorizontal() && t1.scrollY < t1.viewY) {
						t1.targetX = t1.viewY + t1.pageStep(t1.viewHeight >>> 4);
					} else if (t1.isHorizontal()
							&& t1.scrollY + t1.viewHeight > t1.viewY
									+ t1.extentFor(t1.viewHeight)) {
						t1.targetX = t1.snapY(t1.viewHeight - (t1.viewHeight >>> 4)
								- t1.scaleUpZ(t1.viewHeight));
					} else {
						t1.toggleDragDir();
					}
					// Uses the same repaint flag value as requestRepaint.
					action = 2359418;
					break;
				}

				action = current.activate();
				break;
			case -2034:
			case 5: {
				// On horizontal cards the plain key moves by pageStep(viewWidth>>>4) and the other
				// by pageStep(viewWidth>>>2); with viewWidth 240 those are pageStep(15) and
				// pageStep(60).
				if (hScroll) {
					if (key == 5) {
						action = current.scrollByAmount(code, key, current
								.pageStep(current.viewWidth >>> 4), 0, result);
					} else {
						action = current.scrollByAmount(code, key, current
								.pageStep(current.viewWidth >>> 2), 0, result);
					}
					break;
				}
				// On cards showing a menu, the negative key scrolls one step in whichever
				// direction the content overflows and the plain key goes to applyKey.
				if (vScroll) {
					if (key == -2034) {
						action = current.contentWidth > current.viewWidth ? (current
								.scrollBy(1, 0) ? 112 : 0)
								: (current.scrollBy(0, 1) ? 112 : 0);
						break;
					}
					action = current.applyKey(key, code, result);
					break;
				}

				// Otherwise the card scrolls one step; moveFocus is told whether that scroll
				// failed, and its result is ORed with 112 when the scroll worked.
				boolean moved;
				if (moved = current.scrollBy(0, 1)) {
					action = 112;
				}
				action |= current.moveFocus(!moved, 1);
				break;
			}
			case -2033:
			case 2: {
				if (hScroll) {
					if (key == 2)
						action = current.scrollByAmount(code, key, -current
								.pageStep(current.viewWidth >>> 4), 0, result);
					else
						action = current.scrollByAmount(code, key, -current
								.pageStep(current.viewWidth >>> 2), 0, result);
					break;
				}
				if (vScroll) {
					if (key == -2033) {
						action = current.contentWidth > current.viewWidth ? (current
								.scrollBy(-1, 0) ? 112 : 0)
								: (current.scrollBy(0, -1) ? 112 : 0);
						break;
					}
					action = current.applyKey(key, code, result);
					break;
				}
				boolean moved;
				if (moved = current.scrollBy(0, -1)) {
					action = 112;
				}
				action |= current.moveFocus(!moved, -1);
				break;
			}
			// Vertical moves mirror the horizontal ones but use viewHeight>>>4 and canScroll;
			// plain cards call navigateTo instead of scrolling.
			case -2032:
			case 6:
				if (hScroll) {
					if (key == 6)
						action = current.scrollByAmount(code, key, 0, current
								.pageStep(current.viewHeight >>> 4), result);
					else
						action = current.canScroll(1) ? 112 : 0;
					break;
				}
				if (vScroll) {
					if (key == -2032)
						action = current.scrollBy(0, 1) ? 112 : 0;
					else
						action = current.applyKey(key, code, result);
					break;
				}
				action = current.navigateTo(1, code, result);
				break;
			case -2031:
			case 1:
				if (hScroll) {
					if (key == 1)
						action = current.scrollByAmount(code, key, 0, -current
								.pageStep(current.viewHeight >>> 4), result);
					else
						action = current.canScroll(-1) ? 112 : 0;
					break;
				}
				if (vScroll) {
					if (key == -2031)
						action = current.scrollBy(0, -1) ? 112 : 0;
					else
						action = current.applyKey(key, code, result);
					break;
				}
				action = current.navigateTo(-1, code, result);
				break;
			// An unhandled navigation or menu key clears the result word.
			default:
				result[0] = 0;
				break;
			}
			// A change of focus or target makes the saved scroll point stale, so it is dropped.
			if ((prevY != current.focusX) || (prevX != current.targetX)) {
				clearFlag(current);
			}
			GameCanvas.getInstance().requestRepaint(action);
		}
		// Repaint and layout are marked pending and queued actions flushed after every key,
		// handled or not.
		GameCanvas.repaintPending = true;
		GameCanvas.layoutPending = true;
		GameCanvas.getInstance().flushActions();
	}

	/**
	 * Maps command keys to host status codes; each guarded case returns without effect when its
	 * guard fails, and only cases that break reach applyStatus.
	 */
	public final void handleCommand(int key, int code, ItemInfo card) {
		byte action;
		GameCanvas app;
		switch (key) {
		case -20106:
			app = host;
			action = 122;
			break;
		case -2036:
			app = host;
			action = 23;
			break;
		case -2030:
			app = host;
			action = -13;
			break;
		case -2029:
			app = host;
			action = -12;
			break;
		case -2028:
			// card must be non-null here; a bookmark child screen takes -2028 itself.
			if ((card.childScreen instanceof BookmarkScreen)) {
				((BookmarkScreen) card.childScreen).onKey((byte) 8);
				return;
			}
			app = host;
			action = 31;
			break;
		case -2027:
			if (canAcceptInput(false)) {
				app = host;
				action = 62;
				break;
			}
			return;
		case -2026:
			if (canAcceptInput(false)) {
				host.applyStatus((byte) 61);
				host.updateScreen();
				return;
			}
			return;
		case -2025:
			app = host;
			action = 120;
			break;
		case -2024:
			app = host;
			action = 53;
			break;
		case -2023:
			app = host;
			action = 45;
			break;
		case -2022:
			app = host;
			action = 99;
			break;
		case -2021:
			app = host;
			action = 33;
			break;
		case -2020:
			if ((homePage != host.returnCommand)
					&& ((overlay == null) || (homePage != overlay.primary))) {
				return;
			}
			routeCommand(homePage);
			return;
		case -2019:
			app = host;
			action = -100;
			break;
		case -2018:
			app = host;
			action = 124;
			break;
		case -2017:
			app = host;
			action = 123;
			break;
		case -2015:
			if (canAcceptInput(false)) {
				app = host;
				action = 89;
				break;
			}
			return;
		case -2014:
			if (canAcceptInput(false)) {
				app = host;
				action = 44;
				break;
			}
			return;
		case -2013:
			app = host;
			action = 5;
			break;
		case -2012:
			if (canAcceptInput(false)) {
				app = host;
				action = 13;
				break;
			}
			return;
		case -2011:
			if (GameCanvas.getInstance().items.size() < 2) {
				return;
			}
			app = host;
			action = 24;
			break;
		case -2010:
			if (modalDepth <= 0) {
				app = host;
				action = 21;
				break;
			}
			return;
		case -2009:
			app = host;
			action = 22;
			break;
		case -2008:
			if (canAcceptInput(false)) {
				app = host;
				action = 4;
				break;
			}
			return;
		case -2007:
			app = host;
			action = 28;
			break;
		case -2006:
			app = host;
			action = 2;
			break;
		case -2005:
			if (canAcceptInput(true)) {
				app = host;
				action = 12;
				break;
			}
			return;
		case -2004:
			if (canAcceptInput(true)) {
				app = host;
				action = 11;
				break;
			}
			return;
		case -2003:
			app = host;
			action = 102;
			break;
		case -2002:
			if (canAcceptInput(false)) {
				app = host;
				action = 14;
				break;
			}
			return;
		// Going back needs no modal layer, a current card without option set 4 and a non-modal
		// canvas; card must be non-null.
		case -2001:
			//返回
			if (modalDepth <= 0 && !card.isOptionSet4() && !GameCanvas.isModal()) {
				goBack();
				return;
			}
			return;
		// -11 maps to status 12 only while soft key 3 is the done command and code is 2.
		case -11:
			if (host.getSoftKey(3) == host.doneCommand && code == 2) {
				app = host;
				action = 12;
				break;
			}
			return;
		case -8:
			if (GameCanvas.getInstance().items.size() < 2) {
				return;
			}
			app = host;
			action = 24;
			break;
		// -7, -6 and 8 resolve to the host's soft keys 3, 1 and 2 and are routed like any other
		// command.
		case -7:
			routeCommand(host.getSoftKey(3));
			return;
		case -6:
			routeCommand(host.getSoftKey(1));
			return;
		case 8:
			routeCommand(host.getSoftKey(2));
			return;
		default:
			return;
		}
		// Every case that breaks sets both app and action, so this call always has them.
		app.applyStatus(action);
	}

	/**
	 * Priority order: the modal canvas, this list's overlay, the parent's overlay, a group card's
	 * child screen, then this list's own dispatchCommand.
	 */
	private void routeCommand(Command3 command) {
		if (command == null) {
			return;
		}
		ItemInfo card = getCurrentCard();

		if (GameCanvas.isModal()) {
			host.onSoftKey(command);
			return;
		}
		if (overlay != null) {
			overlay.dispatchCommand(command);
			return;
		}
		if ((parent != null) && (parent.overlay != null)) {
			parent.overlay.dispatchCommand(command);
			return;
		}
		if ((card != null) && (card.isGroupItem())) {
			card.childScreen.dispatchCommand(command);
			return;
		}
		dispatchCommand(command);
	}

	/**
	 * The screen is updated after every command, even when text selection consumed it.
	 */
	public final void dispatchCommand(Command3 action) {
		MenuList m2 = getCurrentMenu();

		// Text selection gets first refusal; anything it handles skips the whole chain.
		if (!TextSelection.getInstance().onCommand(action)) {
			// The return command with a menu present calls host.handleKey(0) on a non-touch,
			// non-modal list at depth 0, and opens the menu otherwise.
			if ((m2 != null) && (action == this.host.returnCommand)) {
				boolean flag = (modalDepth == 0) && (!GameCanvas.isModal())
						&& (!Platform.isTouchUi());
				if (flag) {
					this.host.handleKey(0);
				} else
					showMenu(m2);
			} else if (action == host.historyItem) {
				if (host.config.state == 0) {
					host.config.setSelected(host.config.itemCount);
				}
			} else if (action == host.historyItem) {
				showMenu(m2);
			} else if (action == host.backLink) {
				this.host.handleKey(2);
			} else if (action == host.backCommand) {
				showMenu(m2);
			} else if (action == host.cancelCommand) {
				this.host.closeScreen();
			} else if (action == host.cmdSave) {
				resetState();
			} else if (action == host.okCommand) {
				confirmChoice(getCurrentCard());
			} else if (action == host.bookmarkItem) {
				this.host.dispatchEvent((byte) 100, (byte) -128, getCurrentCard());
			} else if (action == host.closeCommand) {
				this.host.closeScreen();
			} else if (action == host.nextOptionCommand) {
				switchOption(getFocusedCard(), 1);
			} else if (action == host.refreshCommand) {
				this.host.reloadCurrent();
			} else if (action == host.backItem) {
				this.host.closeScreen();
			} else if (action == TextEditor.getInstance().emptyKey) {
				this.host.dispatchEvent((byte) -126, (byte) 8, null);
			} else if (action == host.backKey) {
				collapseCurrent();
			} else if (action == host.cmdMenu) {
				// applyNavFields result -2 and -1 show the two error strings, 0 closes the screen,
				// anything else does nothing; storeOtherCommand repeats this with mode 1.
				switch (NavShortcutStore.getInstance().applyNavFields(getCurrentCard(), 0)) {
				case -2:
					host.showMessage(ResourceCache.getString(261));
					break;
				case -1:
					host.showMessage(ResourceCache.getString(262));
					break;
				case 0:
					this.host.closeScreen();
					break;
				default:
					break;
				}
			} else if (action == host.storeOtherCommand) {
				switch (NavShortcutStore.getInstance().applyNavFields(getCurrentCard(), 1)) {
				case -2:
					host.showMessage(ResourceCache.getString(261));
					break;
				case -1:
					host.showMessage(ResourceCache.getString(262));
					break;
				case 0:
					this.host.closeScreen();
					break;
				default:
					break;
				}
			} else if (action == host.fallbackSlot) {
				host.applyStatus((byte) 24);
			} else if (action == host.clearCommand) {
				// field names select which kinds of private data get cleared
				String[][] fields = getCurrentCard().navigator.collectAllValues();
				// fields[0] holds field names and fields[1] their values; a field counts as ticked
				// when its value is not empty, and the visibility slots do not follow name order
				// (system data is slot 8, clipboard 6, my nav 7).
				for (int i = 0; i < fields[0].length; i++) {
					if ("ext:page_cache".equals(fields[0][i])) {
						SettingsStore.visibility[0] = !fields[1][i].equals("");
					} else if ("ext:input_history".equals(fields[0][i])) {
						SettingsStore.visibility[1] = !fields[1][i].equals("");
					} else if ("ext:access_history".equals(fields[0][i])) {
						SettingsStore.visibility[2] = !fields[1][i].equals("");
					} else if ("ext:access_flow_rate".equals(fields[0][i])) {
						SettingsStore.visibility[3] = !fields[1][i].equals("");
					} else if ("ext:cookies".equals(fields[0][i])) {
						SettingsStore.visibility[4] = !fields[1][i].equals("");
					} else if ("ext:form_password".equals(fields[0][i])) {
						SettingsStore.visibility[5] = !fields[1][i].equals("");
					} else if ("ext:system_data".equals(fields[0][i])) {
						SettingsStore.visibility[8] = !fields[1][i].equals("");
					} else if ("ext:clipboard_data".equals(fields[0][i])) {
						SettingsStore.visibility[6] = !fields[1][i].equals("");
					} else if ("ext:my_nav_data".equals(fields[0][i])) {
						SettingsStore.visibility[7] = !fields[1][i].equals("");
					}
				}
				GameCanvas.getInstance().clearSelected(SettingsStore.visibility);
				this.host.closeScreen();
			} else if (action == host.bookmarkButton) {
				this.host.closeScreen();
			} else if (action == host.addCommand) {
				this.host.closeScreen();
				GameCanvas.getInstance().applyDisplaySettings();
			} else if (action.code != -1 && action.code != -128) {
				host.applyStatus((byte) action.code);
			}
		}

		GameCanvas.getInstance().updateScreen();
	}

	/**
	 * The current card must exist; an expanded card is collapsed by toggling its drag direction.
	 */
	public final void collapseCurrent() {
		ItemInfo item;
		if ((item = getCurrentCard()).isExpanded()) {
			item.toggleDragDir();
		}
		requestRepaint();
	}

	public final void goBack() {
		host.applyStatus((byte) 1);
	}

	/**
	 * target.options must not be null; the step walks host.tabOrder cyclically from the position
	 * of the current level.
	 */
	public final void switchOption(ItemInfo item, int step) {
		ItemInfo target = item == null ? getFocusedCard() : item;
		byte next = 0;
		int length = host.tabOrder.length;
		int size = target.options.size();
		int i = 0;
		// If the current level is not in tabOrder, next stays 0 and option 0 is selected.
		while (i < length) {
			if (host.tabOrder[i] != target.level) {
				i++;
				continue;
			}
			// A tab past the last option wraps back by step*(size-1) positions; with tabOrder
			// {0,1,2,3,4}, size 3, level 2 at position 2 and step 1, tabOrder[3] is 3, too large,
			// so tabOrder[0], option 0, is chosen.
			if ((next = host.tabOrder[(i + step + length) % length]) > size - 1) {
				next = host.tabOrder[i - step * (size - 1)];
			}
			break;
		}
		selectOption(target, next);
		requestRepaint();
	}

	/**
	 * After selecting, a linked page of the new current card is opened and the menu refreshed for
	 * it.
	 */
	public final void selectOption(ItemInfo item, int index) {
		setSelectedOption(item, index);
		openLinkedPage(getCurrentCard());
		host.updateMenu();
	}

	/**
	 * Indices past the last option are ignored; levelCount is the option shown in the first of
	 * five visible tab slots.
	 */
	public final void setSelectedOption(ItemInfo item, int index) {
		if (item != null && item.options != null && index <= item.options.size() - 1) {
			item.level = (byte) index;
			byte first;
			// With more than five options the visible window follows the selection: selected at
			// tabOrder position 7 and first at 2 gives 7-4 > 2, so first moves to position 3 and
			// the selection sits in the last slot.
			if ((first = item.levelCount) >= 0 && item.hasOptions() && item.options.size() > 5) {
				int length = host.tabOrder.length;
				int firstPos = -1;
				int selectedPos = -1;
				for (int i = 0; i < length; i++) {
					if (host.tabOrder[i] == index) {
						selectedPos = i;
					} else if (host.tabOrder[i] == first) {
						firstPos = i;
					}
					if (firstPos != -1 && selectedPos != -1) {
						break;
					}
				}
				// keep the selected tab inside the five visible slots
				if (selectedPos < firstPos) {
					item.levelCount = host.tabOrder[selectedPos];
				} else if (selectedPos - 4 > firstPos) {
					item.levelCount = host.tabOrder[selectedPos - 4];
				}
			}
			host.requestRepaint(32);
			// In hint mode 1 the newly selected option's card loses its focus block and index.
			if (item.hintMode == 1) {
				ItemInfo child;
				(child = (ItemInfo) ((Object[]) item.options.elementAt(item.level))[2]).focusBlock = null;
				child.focusIndex = -1;
			}
		}
	}

	/**
	 * BookmarkScreen.openIfBookmarkPage receives the item as passed, while the pending-link check
	 * uses item or the current card.
	 */
	public final boolean openLinkedPage(ItemInfo item) {
		ItemInfo target = item == null ? getCurrentCard() : item;
		BookmarkScreen.openIfBookmarkPage(item);
		if (target.pendingStrings != null && target.pendingStrings.size() != 0) {
			String link = (String) target.pendingStrings.elementAt(0);
			// The link loads into the list recorded in item.formElement, or the host's current
			// page when none is recorded, with the prefix t:slp: added.
			CardList list = item.formElement == null ? host.currentPage() : item.formElement;
			host.loadUrl("t:slp:" + link, 0, 0, list);
			return true;
		}
		return false;
	}

	/**
	 * useFocused chooses between the focused card and its selected option card; a modal layer,
	 * busy state, option set 4 or modal canvas refuses input.
	 */
	private boolean canAcceptInput(boolean useFocused) {
		boolean allowed = true;
		ItemInfo item = useFocused ? getFocusedCard() : getCurrentCard();
		if (modalDepth > 0 || isBusy() || item.isOptionSet4() || GameCanvas.isModal()) {
			allowed = false;
		}
		return allowed;
	}

	public final boolean isInputAllowed() {
		return canAcceptInput(false);
	}

	/**
	 * Block types 52 and 61 map to statuses 2 and 5; exceptions are swallowed and 0 is always
	 * returned, so no repaint flags follow the click.
	 */
	private static int handleBannerClick(byte[] block) {
		try {
			if (block[0] == 52) {
				GameCanvas.getInstance().applyStatus((byte) 2);
			} else if (block[0] == 61) {
				GameCanvas.getInstance().applyStatus((byte) 5);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public final boolean findText(String text) {
		return getCurrentCard().containsText(text);
	}

	public final void submitText(String text) {
		getCurrentCard().setTextChars(text.toCharArray());
	}

	/**
	 * Draws the current menu with the GameCanvas.modeFlag font only while it is active, restoring
	 * the painter state afterwards.
	 */
	public final void paintMenu(Painter ctx) {
		MenuList menu;
		if ((menu = getCurrentMenu()) != null && menu.active) {
			ctx.save();
			ctx.setFont(GameCanvas.modeFlag);
			menu.paint(ctx);
			ctx.restore();
			ctx.restoreClip();
		}
	}

	public final void paintPopupMenu(Painter ctx) {
		if (popupMenu != null && popupMenu.active) {
			ctx.save();
			ctx.setFont(GameCanvas.modeFlag);
			popupMenu.paint(ctx);
			ctx.restore();
		}
	}

	/**
	 * Only the list on screen asks for a repaint, and a destroyed list never does.
	 */
	public final void requestRepaint() {
		if (host != null && host.currentPage() == this) {
			host.requestRepaint(2359418);
		}
	}

	/**
	 * Everything is drawn relative to the list's corner at (scrollOffset, topInset) inside a clip
	 * of the list's size, and the original translation is put back before the status bar is
	 * painted.
	 */
	public final boolean paint(Painter ctx, int flags) {
		ctx.saveClip();
		ctx.clipRect(scrollOffset, topInset, this.screenWidth, screenHeight);
		int tx = ctx.translateX;
		int ty = ctx.translateY;
		ctx.translate(scrollOffset, topInset);
		// alignment 0 is set by saveCursor; the title then fills the savedY rows reserved by
		// layout.
		if (alignment == 0) {
			GameCanvas.drawTitle(ctx, savedX, savedY, getCurrentCard().getTitle());
		}
		ItemInfo tabs;
		// Flag 32 repaints the tab bar, which only a focused card with options has.
		if (Geometry.hasFlag(flags, 32) && ((tabs = getFocusedCard()) != null && tabs.hasOptions())) {
			ctx.save();
			ctx.saveClip();
			ctx.clipRect(0, contentX, contentWidth, contentHeight);
			int barX = ctx.translateX;
			int barY = ctx.translateY;
			ctx.translate(0, contentX);
			try {
				short top = contentX;
				short width = contentWidth;
				short height = contentHeight;
				if (width != 0 && height != 0) {
					// the tab bar background is rendered once and cached
					if (host.cachedImages[9] == null || host.cachedImages[9].getHeight() != height) {
						int[] colors = SettingsStore.counters;
						int[] lineColors = SettingsStore.counters;
						Image topImage = ResourceCache.getImage(11);
						Image bottomImage = ResourceCache.getImage(12);
						int barWidth;
						// barWidth always comes out as the canvas width: the inner max is at least
						// width<<3, so the min picks the width, e.g. 240 wide gives max(…,1920)
						// then 240.
						Image background = Image.createImage(barWidth = Math.min(Math.max(Math.max(topImage.getWidth(),
								bottomImage.getWidth()), GameCanvas.getInstance().getWidth() << 3), GameCanvas.getInstance().getWidth()), height);
						Painter painter;
						(painter = new Painter(background.getGraphics())).fillGradient(colors, 0, 0, barWidth, height, 67, 10);
						if (lineColors != null) {
							for (int i = 0; i < 2; i++) {
								painter.setColor(lineColors[i + 77]);
								painter.drawLine(0, height - 2 + i, barWidth, height - 2 + i);
							}
						}
						if (topImage != null) {
							int tileWidth = topImage.getWidth();
							for (int x = 0; x < barWidth; x += tileWidth) {
								painter.drawImage(topImage, x, 0, 20);
							}
						}
						if (bottomImage != null) {
							int tileHeight = bottomImage.getHeight();
							int tileWidth = bottomImage.getWidth();
							for (int x = 0; x < barWidth; x += tileWidth) {
								painter.drawImage(bottomImage, x, height - tileHeight, 20);
							}
						}
						host.cachedImages[9] = background;
					}
					if (host.cachedImages[9] != null) {
						int tileWidth = host.cachedImages[9].getWidth();
						for (int x = 0; x < width; x += tileWidth) {
							ctx.drawImage(host.cachedImages[9], x, top, 20);
						}
					}
					// Tabs fill width minus 24 starting at x 12, split into five slots with the
					// remainder added to the middle one; width 240 gives 216, slots of 43 and a
					// middle of 44.
					int iconTop = top + 2;
					int available = width - 24;
					int slotHeight = height - 3;
					int slot;
					int middleSlot = (slot = available / 5) + available % 5;
					Image marker;
					if ((marker = ResourceCache.getImage(tabs.hintMode == 1 ? 14 : 13)) != null) {
						int markerWidth = marker.getWidth();
						int markerHeight = marker.getHeight();
						int count = 0;
						if (tabs.options != null) {
							count = tabs.options.size();
							int x = 12;
							// The first slot shows option levelCount; the rule below walks odd
							// options down to 1, then 0, then even options upward, e.g. starting
							// at 3 gives 3, 1, 0, 2, 4.
							int option = tabs.levelCount;
							for (int s = 0; s < 5; s++) {
								int slotWidth = 2 == s ? middleSlot : slot;
								int markWidth = Math.min(markerWidth, slotWidth);
								int markX = x + (slotWidth - markWidth >> 1);
								// The marker is drawn as two halves, one anchored TOP|LEFT (20) at
								// the left and one anchored TOP|RIGHT (24) at the right, so a
								// marker wider than the slot shows both of its ends.
								if (tabs.level == option) {
									int markY = top + height - markerHeight - 1;
									ctx.saveClip();
									if (Platform.usesImages()) {
										ctx.clipRect(markX, top, markWidth >> 1, height);
										ctx.drawImage(marker, markX, markY, 20);
										ctx.clipRect(markX + (markWidth >> 1), top, markWidth + 1 >> 1, height);
										ctx.drawImage(marker, markX + markWidth - 1, markY, 24);
									} else {
										ctx.clipRect(markX, top + 1, markWidth, height - 2);
										ctx.setColor(tabs.hintMode == 1 ? SettingsStore.counters[65] : SettingsStore.counters[64]);
										ctx.fillRect(markX, top, markWidth, height);
										ctx.setColor(SettingsStore.counters[62]);
										ctx.drawLine(markX, top, markX, top + height - 1);
										ctx.drawLine(markX + markWidth - 1, top, markX + markWidth - 1, top + height - 1);
										ctx.setColor(SettingsStore.counters[63]);
										ctx.drawLine(markX + 1, top, markX + 1, top + height - 1);
										ctx.drawLine(markX + markWidth - 2, top, markX + markWidth - 2, top + height - 1);
									}
									ctx.restoreClip();
								}
								// Slots past the last option are left empty; a slot's icon comes
								// from host.cache by the option's key, else from the option entry
								// itself.
								if (option < count) {
									Object[] entry;
									String key = (String) (entry = (Object[]) tabs.options.elementAt(option))[0];
									Image icon;
									int iconHeight = (icon = (Image) (host.cache != null && host.cache.containsKey(key)
											? host.cache.get(key) : entry[1])) != null ? icon.getHeight() : 0;
									int iconWidth = icon != null ? icon.getWidth() : 0;
									int iconY = iconTop + (Math.max(slotHeight - iconHeight, 0) >> 1);
									int iconX = x + (Math.max(slotWidth - iconWidth, 0) >> 1);
									if (icon != null) {
										ctx.drawImage(icon, iconX, iconY, 20);
									}
								}
								x += 2 == s ? middleSlot : slot;
								// tabs are laid out in the order 0, 2, 4, ... going one way and 1, 3, ... the other
								option = (option & 1) == 1 && option != 1 ? option - 2 : option == 1 ? 0 : option + 2;
							}
						}
						// Side arrows are drawn only when there are more than five options to
						// scroll through.
						if (count > 5) {
							ctx.setColor(SettingsStore.counters[66]);
							int arrowY = top + (height >> 1);
							int rightX = width - 4;
							ctx.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
							ctx.fillTriangle(rightX, arrowY, rightX - 4, arrowY - 4, rightX - 4, arrowY + 4);
						}
					}
					ctx.drawMask(GameCanvas.getInstance().getBlankIcon(), 0, top, width, height, 20);
					GameCanvas.getInstance().paintBackground(ctx, 0, top, width, height);
				}
			} catch (Exception e) {
			} finally {
				ctx.setTranslation(barX, barY);
				ctx.restoreClip();
				ctx.restore();
			}
		}
		dirty = false;
		// Card content is repainted for flags 256, 2048 or 64, and dirty records whether this
		// frame did so.
		if (Geometry.hasFlag(flags, 256) || Geometry.hasFlag(flags, 2048) || Geometry.hasFlag(flags, 64)) {
			dirty = true;
			ItemInfo current = getCurrentCard();
			try {
				ctx.saveClip();
				ctx.clipRect(0, contentTop, innerWidth, innerHeight);
				int contentTx = ctx.translateX;
				int contentTy = ctx.translateY;
				ctx.translate(0, contentTop);
				// The back buffer is used only off modal layers, on platforms that support it and
				// while no text is selected; GameCanvas.useBuffer shares that choice with the rest
				// of the frame.
				boolean buffered = GameCanvas.useBuffer = !isModal() && Platform.supportsBuffering()
						&& !TextSelection.getInstance().isActive();
				updateZoom(current);
				updateScroll(current);
				// Zoom and scroll are advanced first so the dirty rectangles are collected at this
				// frame's positions.
				collectDirtyRects(current, host.clickRegions, flags);
				if (buffered) {
					paintBuffered(ctx, current, host.clickRegions);
				} else {
					// Painting directly, the back buffers are dropped unless a modal layer is
					// showing.
					if (host.cachedImages[16] != null && !isModal()) {
						host.cachedImages[16] = null;
						host.cachedImages[17] = null;
					}
					if (!Geometry.hasFlag(flags, 64) && !Geometry.hasFlag(flags, 2048)) {
						addOverlayRects(current, host.clickRegions);
					}
					current.paintItem(ctx, host.clickRegions);
				}
				current.paintOverlay(ctx, flags);
				// addOverlayRects may have set useBuffer, so the second background also follows
				// its result.
				if (Geometry.hasFlag(flags, 64) || GameCanvas.useBuffer) {
					current.paintBackground2(ctx);
				}
				if (footer != null) {
					footer.paint(ctx);
				}
				ctx.setTranslation(contentTx, contentTy);
				ctx.restoreClip();
			} catch (Throwable e) {
			} finally {
				// While scroll or zoom has not reached its target with smooth scrolling on,
				// another frame is requested; the zoom case also bumps version so the back buffer
				// is repainted in full.
				if (current != null && (current.scrollY != current.targetX || current.scrollX != current.focusX) && SettingsStore.smoothScroll) {
					host.requestRepaint(112);
				}
				if (current != null && current.zoomDirection != 0 && SettingsStore.smoothScroll) {
					current.version++;
					host.requestRepaint(112);
				}
				ImageLoader.wakeWorker();
			}
		}
		ctx.setTranslation(tx, ty);
		paintStatus(ctx);
		ctx.restoreClip();
		return true;
	}

	/**
	 * The bar sits below the header (unless listStyle is 2), below the saved title rows once
	 * saveCursor has run, and below the list selector when its state is 0.
	 */
	private void paintStatus(Painter ctx) {
		if (isBusy()) {
			ProgressBar bar = host.progressBar;
			int y = (host.listStyle != 2 ? host.headerHeight : (short) 0) + (alignment != 2 ? savedY : (short) 0);
			if (host.listSelector != null && host.listSelector.state == 0) {
				y += host.listSelector.getHeight2();
			}
			bar.setY(y);
			bar.percent = titleCode;
			bar.color = SettingsStore.counters[18];
			bar.paint(ctx);
		}
	}

	/**
	 * Horizontal cards only take pendingTop as viewY; other cards also move scrollX and scrollY
	 * toward focusX and targetX each frame.
	 */
	private void updateScroll(ItemInfo item) {
		if (item.isHorizontal()) {
			item.viewY = item.pendingTop;
			return;
		}
		item.viewY = item.pendingTop;
		// During a fling, each axis moves by inertia over the time since the last frame, and
		// another frame is requested until gestureState returns to 0.
		if (gestureState == 1) {
			int elapsed = (int) (System.currentTimeMillis() - GameCanvas.lastFrameTime);
			GameCanvas.lastFrameTime = System.currentTimeMillis();
			if (applyInertia(item, 0, elapsed)) {
				item.scrollX = item.focusX;
			}
			if (applyInertia(item, 1, elapsed)) {
				item.scrollY = item.targetX;
			}
			host.requestRepaint(112);
			return;
		}
		// The scrollY/targetX pair is judged against viewHeight and the scrollX/focusX pair
		// against viewWidth, despite their names.
		int distX = item.targetX - item.scrollY;
		int distY = item.focusX - item.scrollX;
		int signX = distX < 0 ? -1 : 1;
		int signY = distY < 0 ? -1 : 1;
		short viewHeight = item.viewHeight;
		short viewWidth = item.viewWidth;
		int absX = Math.abs(distX);
		int absY = Math.abs(distY);
		int minStep = 6;
		// Cards showing a menu use a larger minimum step, at least the marker offsets plus 2.
		if (item.shouldShowMenu()) {
			minStep = Math.max(Math.max(6, Math.abs(item.cursorX - item.markerSize)), Math.abs(item.cursorY - item.markerPos));
			minStep += 2;
		}
		// slow frames take bigger steps towards the target
		int stepX = Math.max((absX >> 1) + (host.renderTime > 100 ? absX >> 2 : 0), minStep);
		int stepY = Math.max((absY >> 1) + (host.renderTime > 100 ? absY >> 2 : 0), minStep);
		// Each frame covers half the distance, plus a quarter when renderTime exceeds 100, but at
		// least minStep; distance 100 moves 50 then 25 then 13 and so on until within minStep,
		// then snaps.
		if (!TextSelection.getInstance().isActive() && GameCanvas.touchState != 1 && SettingsStore.smoothScroll
				&& Math.abs(absX) > minStep && (host.renderTime <= 200 || Math.abs(absX) > viewHeight >> 1)) {
			item.scrollY = item.scrollY + stepX * signX;
		} else {
			item.scrollY = item.targetX;
		}
		if (!TextSelection.getInstance().isActive() && GameCanvas.touchState != 1 && SettingsStore.smoothScroll
				&& Math.abs(absY) > minStep && (host.renderTime <= 200 || Math.abs(absY) > viewWidth >> 1)) {
			item.scrollX = (short) (item.scrollX + stepY * signY);
		} else {
			item.scrollX = item.focusX;
		}
	}

	/**
	 * target is the zoom, out of 256, at which the whole content width fits the view, e.g.
	 * viewWidth 240 and contentWidth 960 give 64; contentWidth must not be 0.
	 */
	private static void updateZoom(ItemInfo item) {
		if (item.zoomDirection != 0) {
			// Without smooth scrolling zoom jumps straight to target; otherwise it moves by a
			// third of 255 minus target per frame.
			short target = (short) (256 * item.viewWidth / item.contentWidth);
			if (SettingsStore.smoothScroll) {
				int step = (255 - target) / 3;
				// Direction 1 raises zoom and moves pendingTop a third of the way from minTop
				// toward scrollY each frame, finishing with target stored, pendingTop at minTop
				// and viewX at 0.
				if (item.zoomDirection == 1) {
					if (255 - item.zoom <= step) {
						item.pendingTop = item.minTop;
						item.zoom = (short) target;
						item.zoomDirection = 0;
						item.viewX = 0;
						return;
					}
					item.pendingTop += (item.scrollY - item.minTop) / 3;
					// viewX scales scrollX by how far pendingTop has moved from minTop; the max(1,
					// …) terms keep the divisor above zero.
					item.viewX = (short) (item.scrollX * Math.max(1, item.pendingTop - item.minTop) / Math.max(1, item.scrollY - item.minTop));
					item.zoom = (short) (item.zoom + step);
				} else {
					// The other direction restarts from 255 at scrollY when zoom already equals
					// target; with target 64 and step 63 zoom runs 255, 192, 129, 66 and then
					// settles on 64.
					if (item.zoom == target) {
						item.zoom = 255;
						item.pendingTop = item.scrollY;
					}
					if (item.zoom - target <= step) {
						item.pendingTop = item.minTop;
						item.zoom = (short) target;
						item.zoomDirection = 0;
						item.viewX = 0;
						return;
					}
					item.pendingTop -= (item.scrollY - item.minTop) / 3;
					item.viewX = (short) (item.scrollX * Math.max(1, item.pendingTop - item.minTop) / Math.max(1, item.scrollY - item.minTop));
					item.zoom = (short) (item.zoom - step);
				}
				return;
			}
			item.zoom = (short) target;
			item.zoomDirection = 0;
		}
	}

	/**
	 * Adds the vertical bar rectangle once any dirty or focus rectangle misses it, and the
	 * horizontal bar rectangle once any touches it.
	 */
	private static void addOverlayRects(ItemInfo item, Vector rects) {
		int addCursor = 0;
		int addSelection = 0;
		Vector all = new Vector();
		Geometry.copy(rects, all);
		Vector focusRects;
		if ((focusRects = item.boundsOf(item.focusBlock, item.focusIndex)) != null) {
			int size = focusRects.size();
			for (int i = 0; i < size; i++) {
				all.addElement(((Object[]) focusRects.elementAt(i))[1]);
			}
		}
		int size = all.size();
		// The scan stops as soon as both bars have been added.
		for (int i = 0; i < size && (addCursor == 0 || addSelection == 0); i++) {
			int[] r;
			if ((r = (int[]) all.elementAt(i)) != null) {
				if (GameCanvas.verticalBarRect != null && addCursor == 0 && !Geometry.intersects(r[0], r[1], r[2], r[3],
						GameCanvas.verticalBarRect[0], GameCanvas.verticalBarRect[1], GameCanvas.verticalBarRect[2], GameCanvas.verticalBarRect[3])) {
					addCursor = 1;
				}
				if (GameCanvas.horizontalBarRect != null && addSelection == 0 && Geometry.intersects(r[0], r[1], r[2], r[3],
						GameCanvas.horizontalBarRect[0], GameCanvas.horizontalBarRect[1], GameCanvas.horizontalBarRect[2], GameCanvas.horizontalBarRect[3])) {
					addSelection = 1;
				}
			}
		}
		if (addCursor != 0) {
			rects.addElement(GameCanvas.verticalBarRect);
		}
		if (addSelection != 0) {
			rects.addElement(GameCanvas.horizontalBarRect);
		}
		// Adding either bar switches the frame to buffered background painting.
		if (addCursor != 0 || addSelection != 0) {
			GameCanvas.useBuffer = true;
		}
	}

	/**
	 * Returns true when this axis still had velocity and a move was tried; velocities live in
	 * Geometry and are written back there.
	 */
	private static boolean applyInertia(ItemInfo item, int axis, int elapsed) {
		int[] velocity = { Geometry.velocityX, Geometry.velocityY };
		// A zero frame time is treated as 15 ms so the decay below always advances.
		if (elapsed == 0) {
			elapsed = 15;
		}
		if (velocity[axis] != 0) {
			int positive = velocity[axis] > 0 ? 1 : 0;
			int factor = 1;
			// Speeds above 2500 are capped and decay three times faster.
			if (Math.abs(velocity[axis]) > 2500) {
				velocity[axis] = 2500 * (velocity[axis] > 0 ? 1 : -1);
				factor = 3;
			}
			// Velocity decays linearly toward zero by factor*elapsed per frame.
			int next = velocity[axis] + factor * (positive != 0 ? -1 : 1) * elapsed;
			int delta;
			// When the decay crosses zero, the rest of the distance is next²/(factor*2000000), at
			// least one pixel, and the fling ends.
			if (positive != 0 && next < 0 || positive == 0 && next > 0) {
				if ((delta = next * next / (factor * 1000000 << 1)) == 0) {
					delta = positive != 0 ? -1 : 1;
				}
				next = 0;
			} else if ((delta = -(velocity[axis] + next) * elapsed / 2000) == 0) {
				delta = positive != 0 ? -1 : 1;
				velocity[axis] = -2000 / elapsed - next;
			}
			// A scroll that hits an edge stops the fling on this axis.
			if (!item.scrollByPixels(axis == 0 ? delta : 0, axis == 1 ? delta : 0)) {
				next = 0;
			}
			if (axis == 0) {
				Geometry.velocityX = next;
			} else {
				Geometry.velocityY = next;
			}
			return true;
		}
		// Reached only for an axis already at rest; once both axes rest the gesture ends.
		if (Geometry.velocityX == 0 && Geometry.velocityY == 0) {
			gestureState = 0;
		}
		return false;
	}

	/**
	 * Appends to rects, which already holds the host's click regions, and finally inflates every
	 * rectangle in it, old or new, by the margin.
	 */
	private static void collectDirtyRects(ItemInfo item, Vector rects, int flags) {
		boolean horizontal = item.isHorizontal();
		int margin = 0;
		// Under Geometry.hasFlag(flags, 112) the whole view is repainted; horizontal cards
		// otherwise repaint their visible window.
		if (horizontal) {
			if (Geometry.hasFlag(flags, 112)) {
				rects.addElement(new int[] { item.viewX, item.viewY, item.pageStep(item.viewWidth), item.extentFor(item.viewHeight) });
			} else {
				rects.addElement(new int[] { item.scrollX, item.scrollY, item.viewWidth, item.viewHeight });
			}
		} else if (Geometry.hasFlag(flags, 112)) {
			rects.addElement(new int[] { item.scrollX, item.scrollY, item.viewWidth, item.viewHeight });
		} else if (TextSelection.getInstance().isActive()) {
			TextSelection.getInstance().collectRects(rects);
		} else {
			// Otherwise the menu icon area and, with flag 256, the rectangles of the hovered
			// fragment are added.
			if (item.shouldShowMenu()) {
				rects.addElement(item.iconBounds());
			}
			if (Geometry.hasFlag(flags, 256)) {
				Node hover = item.fragmentNode;
				int hoverIndex = item.fragmentIndex;
				int count;
				if (hover != null && hoverIndex >= 0 && hoverIndex < hover.count) {
					Vector hoverRects;
					if ((hoverRects = item.boundsOf(hover, hoverIndex)) != null && hoverRects.size() > 0) {
						int size = hoverRects.size();
						for (int i = 0; i < size; i++) {
							rects.addElement((int[]) ((Object[]) hoverRects.elementAt(i))[1]);
						}
						count = size;
					} else {
						count = 0;
					}
				} else {
					count = 0;
				}
				// The margin is 3 when the fragment spans several rectangles and 2 otherwise,
				// including when none were found.
				margin = count > 1 ? 3 : 2;
			}
		}
		// Each rectangle grows by margin on every side, e.g. margin 2 turns {10,20,30,40} into
		// {8,18,34,44}; horizontal cards and flag-112 repaints are left exact.
		int size = rects.size();
		for (int i = 0; i < size; i++) {
			int[] r = (int[]) rects.elementAt(i);
			if (!item.isHorizontal() && !Geometry.hasFlag(flags, 112)) {
				r[0] -= margin;
				r[1] -= margin;
				r[2] += margin << 1;
				r[3] += margin << 1;
			}
		}
	}

	/**
	 * Paints each dirty rectangle into back buffer 16 and copies that part to the screen; r is the
	 * single rectangle actually repainted and source the screen area shown.
	 */
	private void paintBuffered(Painter ctx, ItemInfo item, Vector rects) {
		Painter screen = null;
		Vector single = new Vector(1);
		int[] r = new int[4];
		single.addElement(r);
		for (int i = 0; i < rects.size(); i++) {
			int[] source;
			System.arraycopy(source = (int[]) rects.elementAt(i), 0, r, 0, 4);
			try {
				// A missing or wrongly sized buffer is recreated and repainted in full; version is
				// bumped so the ownership checks below treat it as new.
				if (host.cachedImages[16] == null || host.cachedImages[16].getHeight() != item.viewHeight
						|| host.cachedImages[16].getWidth() != item.viewWidth) {
					item.version++;
					host.cachedImages[16] = null;
					host.cachedImages[16] = Image.createImage(item.viewWidth, item.viewHeight);
					r[0] = item.scrollX;
					r[1] = item.scrollY;
					r[2] = item.viewWidth;
					r[3] = item.viewHeight;
					// A second buffer, image 17, is passed to copyArea; it is only created when
					// the platform does not meet all four conditions tested here.
					int singleBuffer = !Platform.isLowMemory() && !Platform.isSlowDevice() && !Platform.hasSmallScreen()
							&& Platform.hasCapability28() ? 1 : 0;
					try {
						if (singleBuffer == 0) {
							host.cachedImages[17] = Image.createImage(item.viewWidth, item.viewHeight);
						}
					} catch (Throwable e) {
					}
				}
				screen = ctx;
				ctx = new Painter(host.cachedImages[16].getGraphics());
				// A buffer last painted for another card, or for an older version of this card, is
				// only reclaimed, and the rectangle keeps its own size.
				if (host.bufferOwner != item.hashCode()) {
					host.bufferOwner = item.hashCode();
					host.bufferVersion = item.version;
				} else if (item.version != host.bufferVersion) {
					host.bufferVersion = item.version;
				} else if ((host.bufferOrigin[0] != item.scrollX || host.bufferOrigin[1] != item.scrollY) && !item.isHorizontal()) {
					// reuse the buffered content and only repaint the uncovered strip
					if (Math.abs(item.scrollX - host.bufferOrigin[0]) <= item.viewWidth
							&& Math.abs(item.scrollY - host.bufferOrigin[1]) <= item.viewHeight) {
						// If the view moved by less than one view size along one axis only, the
						// kept part of the buffer is shifted and only the uncovered strip
						// repainted; moves further than a view repaint the whole view.
						if (host.bufferOrigin[0] != item.scrollX && host.bufferOrigin[1] == item.scrollY) {
							try {
								int shift = Math.abs(item.scrollX - host.bufferOrigin[0]);
								int direction;
								int from = (direction = item.scrollX - host.bufferOrigin[0] > 0 ? 1 : -1) == 1 ? shift : 0;
								int to = direction == 1 ? 0 : shift;
								int kept = item.viewWidth - shift;
								ctx.copyArea(from, 0, kept, item.viewHeight, to, 0, WebClient.controller.cachedImages[16], WebClient.controller.cachedImages[17]);
								r[0] = item.scrollX + (direction == 1 ? kept : 0);
								r[2] = shift;
							} catch (Throwable e) {
							}
						} else if (host.bufferOrigin[0] == item.scrollX && host.bufferOrigin[1] != item.scrollY) {
							try {
								// Vertical example: origin y 100 to scrollY 130 with viewHeight
								// 300 keeps 270 rows copied up by 30 and repaints y 398 with
								// height 34, the strip widened by 2 above and 4 in total.
								int shift = Math.abs(item.scrollY - host.bufferOrigin[1]);
								int direction;
								int from = (direction = item.scrollY - host.bufferOrigin[1] > 0 ? 1 : -1) == 1 ? shift : 0;
								int to = direction == 1 ? 0 : shift;
								int kept = item.viewHeight - shift;
								ctx.copyArea(0, from, item.viewWidth, kept, 0, to, host.cachedImages[16], host.cachedImages[17]);
								r[1] = item.scrollY + (direction == 1 ? kept : 0) - 2;
								r[3] = shift + 4;
							} catch (Throwable e) {
							}
						}
					} else {
						r[0] = item.scrollX;
						r[1] = item.scrollY;
						r[2] = item.viewWidth;
						r[3] = item.viewHeight;
					}
				}
			} catch (Throwable e) {
			}
			// The card repaints only the rectangle in single, into the buffer once one exists.
			item.paintItem(ctx, single);
			// The origin recorded here is what the next frame compares against to find the scroll
			// shift.
			if (item.isHorizontal()) {
				host.bufferOrigin[0] = item.viewX;
				host.bufferOrigin[1] = item.viewY;
			} else {
				host.bufferOrigin[0] = item.scrollX;
				host.bufferOrigin[1] = item.scrollY;
			}
			if (host.cachedImages[16] != null) {
				ctx = screen;
				int tx = screen.translateX;
				int ty = ctx.translateY;
				ctx.translate(ItemInfo.originX(), ItemInfo.originY());
				int offsetX = 0;
				int top;
				// Expanded cards show the buffer offset by both scroll positions; others are
				// offset by viewY only.
				if (item.isExpanded()) {
					offsetX = -item.scrollX;
					top = item.scrollY;
				} else {
					top = item.viewY;
				}
				int offsetY = -top;
				ctx.saveClip();
				ctx.clipRect(source[0] + offsetX, source[1] + offsetY, source[2], source[3]);
				ctx.drawImage(host.cachedImages[16], 0, 0, 20);
				ctx.restoreClip();
				ctx.setTranslation(tx, ty);
			}
		}
	}

	/**
	 * Returns false only when an argument is null; drawing errors are swallowed and still count as
	 * painted.
	 */
	private static boolean paintBanner(Painter ctx, int[] bounds, byte[] block, ItemInfo item) {
		if (block != null && ctx != null && item != null) {
			ctx.save();
			try {
				int x = bounds[0];
				int y = bounds[1];
				int w = bounds[2];
				int h = bounds[3];
				String text = null;
				Image icon = null;
				// Type 52 uses a fixed icon and text; type 61 shows the current page's image when
				// it exists and the page is set, else a default icon.
				if (block[0] == 52) {
					icon = ResourceCache.getImage(8);
					text = ResourceCache.getString(36);
				} else if (block[0] == 61) {
					Image avatar;
					icon = (avatar = GameCanvas.getInstance().getSettings().currentPageImage()) != null
							&& !Geometry.isEmpty(GameCanvas.getInstance().getSettings().currentPage) ? avatar : ResourceCache.getImage(7);
					text = ResourceCache.getString(39);
				}
				// The text starts where paintBannerBackground says the icon ends.
				int textX = paintBannerBackground(ctx, icon, x, y, w, h, SettingsStore.counters[294]);
				ctx.setColor(SettingsStore.counters[293]);
				ctx.setFont(item.font);
				ctx.drawText(text, textX, y, w - (textX - x), h, 1, 2, "...", true, 0);
			} catch (Exception e) {
				return true;
			} finally {
				ctx.restore();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the x where text may start: 5 pixels past an icon drawn at x+5, or x+5 with no icon;
	 * a 16-pixel icon at x 0 gives 26.
	 */
	private static int paintBannerBackground(Painter ctx, Image icon, int x, int y, int w, int h, int color) {
		ctx.save();
		ctx.setColor(color);
		// The fill is inset by 1 pixel at the sides and 2 at top and bottom, inside the frame
		// drawn last.
		ctx.fillRect(x + 1, y + 2, w - 2, h - 4);
		int right = x;
		try {
			if (icon != null) {
				ctx.saveClip();
				ctx.clipRect(x, y, w, h);
				int iconY = y + (h - icon.getHeight() >> 1);
				ctx.drawImage(icon, GameCanvas.getInstance().getBlankIcon(), x + 5, iconY, 20);
				right = x + (icon.getWidth() + 5);
				icon.getWidth();
				ctx.restoreClip();
			}
		} catch (Exception e) {
		}
		ctx.drawFrame(x, y, w, h, SettingsStore.counters, 295);
		ctx.restore();
		return right + 5;
	}

	/**
	 * Gradient colours start at counters[269]; top and bottom edge lines use counters[279] and
	 * counters[291].
	 */
	public static void paintHighlight(Painter ctx, int[] bounds) {
		ctx.save();
		int x = bounds[0];
		int y = bounds[1];
		int w = bounds[2];
		int h = bounds[3];
		ctx.fillGradient(SettingsStore.counters, x, y, w, h, 269, 10);
		ctx.setColor(SettingsStore.counters[279]);
		ctx.drawLine(x, y, x + w - 1, y);
		ctx.setColor(SettingsStore.counters[291]);
		ctx.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		ctx.restore();
	}

	public final boolean hasModalLayer() {
		return modalDepth > 0;
	}

	public final boolean isModal() {
		return hasModalLayer();
	}

	/**
	 * Only cards with a root node are saved; scrollX goes into savedCurrentY and scrollY into
	 * savedCurrentX, and restoreScroll reads them back in the same crossed order.
	 */
	public static void saveScroll(ItemInfo item) {
		if (item != null && item.rootNode != null) {
			item.savedCurrentY = item.scrollX;
			item.savedCurrentX = item.scrollY;
		}
	}

	/**
	 * savedCurrentX -1 means nothing is saved.
	 */
	private static void clearFlag(ItemInfo item) {
		if (item != null && item.rootNode != null) {
			item.savedCurrentX = -1;
		}
	}

	/**
	 * Scrolls back to the saved point once, then forgets it.
	 */
	public final void restoreScroll(ItemInfo item) {
		if (item != null && item.savedCurrentX >= 0) {
			item.scrollTo(item.savedCurrentY, item.savedCurrentX);
			host.updateScreen();
			item.savedCurrentX = -1;
		}
	}

	/**
	 * Moves pendingTop by delta within 0 and total minus visible, e.g. content 1000 and visible
	 * 300 cap it at 700; content shorter than the view caps it at 0. Returns whether it moved.
	 */
	public static boolean scrollVertical(ItemInfo item, int delta) {
		if (item.needsScroll()) {
			int old = item.pendingTop;
			int visible = item.extentFor(item.viewHeight);
			int total = Math.max(item.contentHeight, item.extentFor(item.viewHeight));
			item.pendingTop += delta;
			int limit;
			if (item.pendingTop > (limit = total - visible)) {
				item.pendingTop = limit;
			} else if (item.pendingTop < 0) {
				item.pendingTop = 0;
			}
			return old != item.pendingTop;
		}
		return false;
	}

	/**
	 * Only a list in layout mode 0, with its tab bar shown, reacts; result flags 1 and 2 carry
	 * state between calls and flag 4 marks the key consumed.
	 */
	private void handleTabKey(int key, int[] result) {
		ItemInfo item = getFocusedCard();
		if (layoutMode != 0) {
			return;
		}
		switch (key) {
		case -2035:
		case -2003:
		case 8:
			// In hint mode 1 while idle, 8 and -2003 open the host overlay under the selected tab;
			// -2035 does nothing here.
			if (!isBusy() && item.hintMode == 1 && key != -2035) {
				// Example with width 240: slot 43, middle 43; a selection two slots after
				// levelCount gives x = 86 + 21 + 21 = 128, and y is the tab bar's bottom.
				int slot = (GameCanvas.getInstance().getWidth() - 24) / 5;
				int position = -1;
				for (int i = 0; i < this.host.tabOrder.length; i++) {
					if (this.host.tabOrder[i] == item.levelCount) {
						position = 0;
					}
					if (this.host.tabOrder[i] == item.level) {
						break;
					}
					if (position >= 0) {
						position++;
					}
				}
				int middle = slot + GameCanvas.getInstance().getWidth() % 5;
				int x = 0 + position * slot + middle / 2 + (middle > 0 ? middle >> 1 : 0);
				int y = 0 + contentHeight;
				this.host.drawOverlay(this, x, y);
				result[0] = Geometry.setFlag(result[0], 4);
				this.host.updateScreen();
				return;
			}
			return;
		case -2034:
		case -2033:
		case 2:
		case 5:
			// Horizontal keys in hint mode 1 switch tabs, 5 and -2034 forward and the others back,
			// and consume the key.
			if (item.hintMode == 1 && !isBusy()) {
				switchOption(item, key != 5 && key != -2034 ? -1 : 1);
				result[0] = Geometry.setFlag(result[0], 4);
				this.host.updateScreen();
				return;
			}
			return;
		case -2032:
		case 6:
			// In hint mode 0, a key arriving with flag 2 clears it, consumes the key and enters
			// hint mode 1; without flag 2 it only sets flag 1 and passes on.
			if (item.hintMode == 0) {
				if (Geometry.hasFlag(result[0], 2)) {
					result[0] = Geometry.clearMask(result[0], 2);
					result[0] = Geometry.setFlag(result[0], 4);
					item.hintMode = 1;
					this.host.updateScreen();
					return;
				}
				result[0] = Geometry.setFlag(result[0], 1);
				return;
			}
			// In hint mode 1 the key sets flag 2 and returns to hint mode 0 without consuming it,
			// so the content handles it too and the tab bar is repainted.
			result[0] = Geometry.setFlag(result[0], 2);
			item.hintMode = 0;
			break;
		case -2031:
		case 1:
			// Mirrors the case above, except that without flag 2 the tab bar is repainted.
			if (item.hintMode == 0) {
				if (Geometry.hasFlag(result[0], 2)) {
					result[0] = Geometry.clearMask(result[0], 2);
					result[0] = Geometry.setFlag(result[0], 4);
					item.hintMode = 1;
					return;
				}
				result[0] = Geometry.setFlag(result[0], 1);
				break;
			}
			// In hint mode 1 the key is always consumed; flag 1 sends the list back to hint mode
			// 0, otherwise flag 2 is cleared.
			if (Geometry.hasFlag(result[0], 1)) {
				result[0] = Geometry.setFlag(result[0], 2);
				item.hintMode = 0;
				this.host.updateScreen();
			} else {
				result[0] = Geometry.clearMask(result[0], 2);
			}
			result[0] = Geometry.setFlag(result[0], 4);
			return;
		default:
			return;
		}
		this.host.requestRepaint(32);
	}

	public final void setFocusedCard(ItemInfo item) {
		setCard(focusIndex, item);
	}

	public final void addCard(ItemInfo item) {
		pushCard(item);
	}

	/**
	 * Cards with negative version are ignored; a modal layer keeps at most three cards, otherwise
	 * Geometry.maxCards() plus one.
	 */
	public final void pushCard(ItemInfo item) {
		if (item != null && item.version >= 0) {
			item.formElement = this;
			int limit = Geometry.maxCards() + 1;
			if (hasModalLayer()) {
				limit = 3;
			}
			// Cards after the focus are dropped first, then the oldest card if the limit is
			// reached: limit 3 with [A,B,C] focused on C removes A, refocuses C at 1, and D lands
			// at index 2 with focus.
			dispatchToCards(-1, 8, focusIndex + 1, -1, true);
			if (cards.size() == limit) {
				dispatchToCards(-1, 8, 0, 1, true);
			}
			cards.addElement(item);
			setFocusIndex(cards.size() - 1);
		}
	}

	/**
	 * Releases card memory stage by stage over indices from to to (-1 meaning the end) and returns
	 * true when it stopped early because memory was no longer low.
	 */
	public final boolean dispatchToCards(int key, int stage, int from, int to, boolean force) {
		boolean stopped = false;
		int end = to == -1 ? cards.size() : to;
		int index = from;
		// Each card steps from level stage up to 4; a level locked in lockFlags ends that card,
		// and only levels 2 and 4 release anything.
		outer: while (stage != 8 && index < end) {
			ItemInfo card = cardAt(index);
			int level = stage;
			while (true) {
				// The focused card is only touched below level 4, while idle, and when this list
				// is not the one on screen.
				if (card != null && !Geometry.hasFlag(card.lockFlags, level)
						&& (index != focusIndex || level != 4 && !isBusy() && host.currentPage() != this)) {
					switch (level) {
					case 2:
						if (card.releaseAllNow()) {
							Platform.collectGarbage();
						}
						break;
					case 4:
						if (card.releaseAllSafe()) {
							Platform.collectGarbage();
							card.statusFlags |= 2;
						}
						break;
					default:
						break;
					}
					// Unless forced, memory is checked after every level and the whole walk ends
					// once it is no longer low.
					if (!force && (stopped = !Platform.getInstance().isMemoryLow(key))) {
						break;
					}
					if (++level != 5) {
						continue;
					}
				}
				index++;
				continue outer;
			}
			// Only the early memory exit above reaches this break.
			break;
		}
		// stage 8 removes every card in the range except the focused one
		if (stage == 8) {
			// Removing from the end downward keeps lower indices valid while the loop runs.
			for (int i = end - 1; i >= from; i--) {
				if (i != focusIndex) {
					ItemInfo card;
					if ((card = cardAt(i)) != null) {
						card.releaseAllOpt();
					}
					cards.removeElementAt(i);
				}
			}
			// focusIndex is only pulled back when it now lies past the end.
			if (focusIndex > cards.size() - 1) {
				setFocusIndex(cards.size() - 1);
			}
		}
		return stopped;
	}

	/**
	 * The block stores its type and, at the cursor offset, the index its value gets in auxList;
	 * the value is appended right after, so the index matches its position.
	 */
	public static final byte[] addItem(ItemInfo item, int type, int width, int height, Object value) {
		byte[] block;
		(block = item.allocate(2, item.cursor))[0] = (byte) type;
		int size = item.auxList.size();
		ItemInfo.putShortAt(block, item.cursor[0], (short) size);
		item.pushSized((Object) block, width, height);
		item.auxList.addElement(value);
		return block;
	}

	/**
	 * Separators carry no value, so nothing is added to auxList.
	 */
	public static final void addSeparator(ItemInfo item) {
		byte[] block;
		(block = item.allocate(0, item.cursor))[0] = 51;
		Node list;
		(list = new Node()).data = block;
		item.pushRaw((Object) list);
	}

	/**
	 * Nothing is added when SettingsStore.loops is 2 or the scan result for the card's URL lies
	 * outside 1 to 3.
	 */
	public static final void addHint(ItemInfo item) {
		if (SettingsStore.loops != 2) {
			int kind;
			if ((kind = SidebarStore.lookupScanResult(item.url)) <= 0 || kind > 3) {
				return;
			}
			String text = SidebarStore.getScanLabel(kind);
			int height;
			// Height is the wrapped line count times the font height plus 2, at least 19: a text
			// 300 wide in a 240 view gives 300/225+1 = 2 lines, 34 pixels with a 16-pixel font.
			if ((height = (Geometry.stringWidth(item.font, text) / (item.viewWidth - 15) + 1) * Geometry.fontHeight(item.font) + 2) < 19) {
				height = 19;
			}
			addItem(item, 58, item.viewWidth, height, new Object[] { text, item.url, new Integer(kind) });
		}
	}

	public static final boolean paintBlock(Painter ctx, byte[] block, int[] bounds, ItemInfo item) {
		// index selects the block's value in auxList, as written by addItem.
		int index = Node.intAttribute(block, KEY_DEFAULT, 0);
		Object value = item.auxList.elementAt(index);
		boolean painted = false;
		boolean result;
		switch (block[0]) {
		// Type 49 highlights the entry at the switcher's selection and draws a centred image,
		// choosing between two images by the switcher screen's first byte.
		case 49: {
			ItemListScreen switcher = ItemListScreen.getInstance();
			int x = bounds[0];
			int y = bounds[1];
			int w = bounds[2];
			int h = bounds[3];
			int id = ((Integer) value).intValue();
			Image image = SettingsStore.getImage(59);
			if (switcher.selectedIndex == id) {
				ctx.fillGradient(SettingsStore.counters, x, y, w, h, 327, 8);
				image = SettingsStore.getImage(switcher.screen.currentBytes()[0] == 49 ? 61 : 59);
			}
			int imageX = x + (w - image.getWidth() >> 1);
			int imageY = y + (h - image.getHeight() >> 1);
			ctx.drawImage(image, imageX, imageY, 20);
			ctx.drawMask(GameCanvas.getInstance().getBlankIcon(), imageX, imageY, image.getWidth(), image.getHeight(), 20);
			result = true;
			break;
		}
		// Type 50 draws a name row; the row for the app's active index gets a marker image left of
		// the text.
		case 50: {
			ItemListScreen switcher = ItemListScreen.getInstance();
			int x = bounds[0];
			int y = bounds[1];
			int w = bounds[2];
			int h = bounds[3];
			Object[] entry;
			int id = ((Integer) (entry = (Object[]) value)[0]).intValue();
			String name = (String) entry[1];
			int color = SettingsStore.counters[325];
			if (switcher.selectedIndex == id) {
				ctx.fillGradient(SettingsStore.counters, x, y, w, h, 327, 8);
				color = SettingsStore.counters[326];
			}
			Image image;
			int iconWidth = (image = SettingsStore.getImage(62)).getWidth();
			if (id == switcher.app.activeIndex) {
				int imageY = y + (h - image.getHeight() >> 1);
				ctx.drawImage(image, x, imageY, 20);
				ctx.drawMask(GameCanvas.getInstance().getBlankIcon(), x, imageY, image.getWidth(), image.getHeight(), 20);
			}
			int textX = x + (iconWidth + 6);
			ctx.setFont(item.font);
			ctx.setColor(color);
			ctx.drawText(name, textX, y, w - (iconWidth << 1), h, 1, 2, "...", true, 0);
			result = true;
			break;
		}
		case 52:
		case 61:
			result = paintBanner(ctx, bounds, block, item);
			break;
		case 53:
			result = NavShortcutStore.drawListRow(ctx, bounds, item, value);
			break;
		case 54:
			result = NavShortcutStore.getInstance().drawEntry(ctx, bounds, item, value);
			break;
		// Types 55 and 56 are painted but still report false.
		case 55:
		case 56:
			DownloadListController.paintElement(ctx, item, block, bounds, value);
			return painted;
		case 57:
			result = FileBrowser.paintItem(ctx, item, bounds, value);
			break;
		case 58: {
			String text = (String) ((Object[]) value)[0];
			ctx.save();
			int x = bounds[0];
			int y = bounds[1];
			int w = bounds[2];
			int h = bounds[3];
			byte font = item.font;
			ctx.setColor(SettingsStore.counters[405]);
			ctx.fillRect(x, y, w - x, h);
			Image image = ResourceCache.getImage(45);
			int imageX = x + 2;
			int textY = y;
			ctx.drawImage(image, imageX, y + 2, 20);
			if (SettingsStore.isBeginner()) {
				Node.paintFocus(ctx, imageX, y + 2, 18, 123);
			}
			int textX = imageX + (image.getWidth() + 1);
			textY += 2;
			ctx.setFont(font);
			ctx.setColor(SettingsStore.counters[404]);
			ctx.drawChars(text.toCharArray(), textX, textY, w, h);
			ctx.restore();
			// Hint rows report false even though they are painted.
			result = false;
			break;
		}
		case 59:
			result = BookmarkScreen.paintItem(ctx, item, bounds, value);
			break;
		case 60:
			result = GameCanvas.getInstance().getSettings().drawAd(ctx, item, block, bounds, value);
			break;
		// Type 62 draws a folder row that looks open when its block is type 25 and not collapsed;
		// without bounds, painter or value it draws nothing.
		case 62: {
			if (bounds != null && ctx != null && value != null) {
				String text = (String) ((Object[]) value)[2];
				Image image = (Image) ((Object[]) value)[4];
				Node list = (Node) ((Object[]) value)[0];
				int position = ((Integer) ((Object[]) value)[1]).intValue();
				boolean open = false;
				byte[] folder;
				if ((folder = ItemInfo.bytesAt(list, position)) != null && folder[0] == 25) {
					open = !Node.isCollapsed(folder);
				}
				result = paintFolderRow(ctx, bounds, image, text, open, item);
				break;
			}
			result = false;
			break;
		}
		case 63: {
			ctx.save();
			int x = bounds[0];
			int y = bounds[1] + 2;
			int w = bounds[2];
			int h = bounds[3];
			Object[] entry;
			int[] checked = (int[]) (entry = (Object[]) value)[2];
			String text = (String) entry[0];
			boolean multiple;
			// Multiple-choice cards (state bit 5) show a check image and indent the text by 18
			// pixels.
			int indent = (multiple = item.hasStateBit(5)) ? 18 : 0;
			int iconY = y + (h - (multiple ? 18 : 0) >> 1);
			if (multiple) {
				ctx.drawImage(ResourceCache.getImage(checked[0] == 1 ? 18 : 17), x, iconY, 20);
			}
			ctx.setColor(SettingsStore.counters[222]);
			ctx.drawText(text, x + indent + 4, y, w - indent - 6, h, 1, 2);
			ctx.restore();
			result = true;
			break;
		}
		default:
			return painted;
		}
		painted = result;
		return painted;
	}

	/**
	 * The text width leaves room for "  .." and the arrow; the arrow is anchored TOP|RIGHT (24) 4
	 * pixels from the right edge.
	 */
	public static final boolean paintFolderRow(Painter ctx, int[] bounds, Image image, String text, boolean open, ItemInfo item) {
		if (bounds != null && ctx != null) {
			ctx.save();
			try {
				int x = bounds[0];
				int y = bounds[1];
				int w = bounds[2];
				int h = bounds[3];
				int topColor = SettingsStore.counters[251];
				int bottomColor = SettingsStore.counters[252];
				Image arrow = ResourceCache.getImage(open ? 34 : 36);
				byte font = item.font;
				int textWidth = w - Geometry.stringWidth(font, "  ..");
				if (arrow != null) {
					textWidth -= arrow.getWidth();
				}
				ctx.fillGradient(SettingsStore.counters, x, y, w, h, 253, 7);
				ctx.setColor(topColor);
				ctx.drawLine(x, y, x + w - 1, y);
				ctx.setColor(bottomColor);
				ctx.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
				ctx.setColor(SettingsStore.counters[267]);
				if (text != null) {
					int textX;
					if (image != null) {
						ctx.drawImage(image, x + 4, y + (h - image.getHeight() >> 1), 20);
						textX = image.getWidth() + 8;
					} else {
						ctx.fillRect(x + 4, y + (h - 2 >> 1), 2, 2);
						textX = 10;
					}
					ctx.setFont(font);
					ctx.drawText(text, x + textX, y, textWidth, h, 1, 2, "...", true, 0);
				}
				if (arrow != null) {
					ctx.drawImage(arrow, x + w - 4, y + (h - arrow.getHeight() >> 1), 24);
				}
			} catch (Exception e) {
				return true;
			} finally {
				ctx.restore();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns repaint flags for the host; index reads the block's value from auxList as in
	 * paintBlock.
	 */
	public final int clickBlock(byte[] block, ItemInfo item) {
		int index = Node.intAttribute(block, KEY_DEFAULT, 0);
		Object value = item.auxList.elementAt(index);
		int action = 0;
		switch (block[0]) {
		// Type 49 closes the page at the stored index and shows the switcher again; type 50
		// selects the page and hides it.
		case 49: {
			ItemListScreen switcher = ItemListScreen.getInstance();
			GameCanvas.getInstance().closePageAt(((Integer) value).intValue());
			switcher.show();
			action = 2359418;
			break;
		}
		case 50: {
			ItemListScreen switcher = ItemListScreen.getInstance();
			int id = ((Integer) ((Object[]) value)[0]).intValue();
			switcher.app.selectPage(id);
			switcher.hide();
			action = 2359418;
			break;
		}
		case 52:
		case 61:
			action = handleBannerClick(block);
			break;
		case 53:
			action = NavShortcutStore.fillFromItem(item, value);
			break;
		case 54:
			action = NavShortcutStore.getInstance().activateEntry(value);
			break;
		case 58:
			SidebarStore.showScanResult(value);
			break;
		case 60:
			action = GameCanvas.getInstance().getSettings().handleAdClick(item, block, value);
			break;
		// Type 62 toggles a folder: an open child is closed first, the collapsed bit flipped,
		// scroll reset, and an opened folder refocused.
		case 62: {
			GameCanvas.getInstance().closeNavBar();
			Node list = (Node) ((Object[]) value)[0];
			int position = ((Integer) ((Object[]) value)[1]).intValue();
			byte[] folder;
			int result;
			if ((folder = ItemInfo.bytesAt(list, position)) != null && folder[0] == 25) {
				Node child;
				if ((child = (Node) list.children[position]).isOpen()) {
					child.close();
				}
				boolean collapsed;
				if (collapsed = Node.isCollapsed(folder)) {
					Node.show(folder);
				} else {
					Node.hide(folder);
				}
				list.invalidate(position);
				item.setHorizontalScroll(0);
				item.setVerticalScroll(0);
				if (collapsed) {
					item.navigator.setFocus(item.focusBlock, item.focusIndex, 1);
				} else {
					item.scrollByPixels(0, 0);
				}
				// Bumping version makes the next buffered paint redraw the card in full.
				item.version++;
				result = 112;
			} else {
				result = 0;
			}
			action = result;
			break;
		}
		// Multiple choice toggles the row's check value between 0 and 1; single choice confirms at
		// once.
		case 63: {
			int result;
			if (item.hasStateBit(5)) {
				int[] checked;
				(checked = (int[]) ((Object[]) value)[2])[0] = checked[0] == 1 ? 0 : 1;
				item.version++;
				result = 256;
			} else {
				confirmChoice(item);
				result = 2359418;
			}
			action = result;
			break;
		}
		default:
			break;
		}
		return action;
	}

	/**
	 * Each choice is an Object[] holding the label at 0, an optional link at 1 and an int[]
	 * checked flag at 2; one type-63 row is added per choice.
	 */
	public static final void showChoiceList(Vector choices, int mode) {
		String caption = ResourceCache.getString(41);
		try {
			GameCanvas app = GameCanvas.getInstance();
			ItemInfo item;
			(item = ItemInfo.create()).setTitle(caption);
			item.flags |= 8;
			Node checkedList = null;
			int checkedIndex = -1;
			item.beginPage();
			item.beginSection();
			// mode becomes a state bit that confirmChoice reads: 5 multiple, 6 file input, 16
			// stored selection, 20 key mode.
			item.setStateBit(mode);
			// Kept (bit 9) when its window closes: confirmChoice reads the choice after closeScreen.
			item.setStateBit(9);
			for (int i = 0; i < choices.size(); i++) {
				Object[] choice = (Object[]) choices.elementAt(i);
				int height = Geometry.fontHeight(GameCanvas.modeFlag) + 8;
				addItem(item, 63, item.viewWidth - 6, height, choice);
				// Focus starts on the first checked row; with none checked the focus call gets
				// null and -1.
				if (checkedList == null && checkedIndex == -1 && ((int[]) choice[2])[0] == 1) {
					checkedList = item.currentNode;
					checkedIndex = item.currentNode.count - 1;
				}
			}
			item.closeBlock();
			item.endPage();
			item.navigator.setFocus(checkedList, checkedIndex, 2);
			// OK goes through dispatchCommand to confirmChoice; exceptions while building are
			// swallowed and no dialog appears.
			app.openPage(item, app.okCommand, app.cancelCommand);
			item.closeAll();
		} catch (Exception e) {
		}
	}

	/**
	 * Applies the choice dialog. A language change asks for confirmation first. Flag 6 is a file
	 * input's choice (PageNavigator: file picker, camera, or the status bar's item 104), flag 16
	 * stores a selection, and any other flag submits the choice to the current card's form.
	 */
	private void confirmChoice(ItemInfo item) {
		GameCanvas app = GameCanvas.getInstance();
		Vector choices = item.auxList;
		// A different key mode asks first; clearing bit 20 lets the next confirmation go ahead.
		if (item.hasStateBit(20)) {
			int selected = item.focusIndex;
			if (InputSettings.getKeyMode() != selected) {
				String[] lines = new String[1];
				lines[0] = ResourceCache.getString(selected == 0 ? 439 : 438);
				ItemInfo notice = GameCanvas.getInstance().buildListScreen(lines, ResourceCache.getString(65));
				host.showDialog(notice, null, null, ResourceCache.getString(138), (byte) -96, item, ResourceCache.getString(139), (byte) -95, null);
				item.clearStateBit(20);
				return;
			}
		}
		// The choice window is closed before anything is applied.
		host.closeScreen();
		if (choices != null && !choices.isEmpty()) {
			if (item.hasStateBit(6)) {
				Object[] entry;
				if ((entry = (Object[]) choices.elementAt(item.focusIndex))[0].equals(ResourceCache.getString(136))) {
					GameCanvas.getInstance().reloadPage3();
					return;
				}
				if (entry[0].equals(ResourceCache.getString(137))) {
					PhotoCaptureCanvas.show();
					return;
				}
				GameCanvas.getInstance().statusBar.activateItem(GameCanvas.getInstance().statusBar.indexOfCommand((byte) 104));
				return;
			}
			if (item.hasStateBit(16)) {
				int selected = item.focusIndex;
				NavShortcutStore.getInstance().confirmEdit(selected);
				return;
			}
			ItemInfo target = app.currentPage().getCurrentCard();
			boolean multiple;
			// Chosen rows are sent as chars holding their indices, e.g. rows 0 and 2 checked give
			// {0, 2}.
			char[] chosen = new char[(multiple = item.hasStateBit(5)) ? choices.size() : 1];
			String url = null;
			if (multiple) {
				int count = 0;
				for (int i = 0; i < choices.size(); i++) {
					if (((int[]) ((Object[]) choices.elementAt(i))[2])[0] == 1) {
						chosen[count++] = (char) i;
					}
				}
				if (multiple) {
					char[] trimmed = new char[count];
					System.arraycopy(chosen, 0, trimmed, 0, count);
					chosen = trimmed;
				}
			} else {
				// A single choice with a link loads the link resolved against the target card's
				// base URL instead of submitting the form.
				int selected = item.focusIndex;
				Object[] entry = (Object[]) choices.elementAt(selected);
				chosen[0] = (char) selected;
				String link;
				if (Geometry.hasText(link = (String) entry[1])) {
					url = Geometry.resolveUrl(target.baseUrl, link);
				}
			}
			target.setTextChars(chosen);
			if (Geometry.hasText(url)) {
				app.loadUrl(url, 1);
				return;
			}
			target.navigator.submitIfAuto(target.currentBytes());
		}
	}

	/**
	 * Forward is possible to a following card, or to pending bytes on the current card without
	 * state bit 18.
	 */
	public final boolean canGoForward() {
		if (hasNext()) {
			return true;
		}
		ItemInfo item;
		if ((item = getCurrentCard()) != null && item.pendingBytes != null && !item.hasStateBit(18)) {
			return true;
		}
		return false;
	}

	/**
	 * The same rule as getCurrentMenu decides where the menu is stored.
	 */
	public final void setMenu(MenuList menu) {
		ItemInfo item;
		if ((item = getCurrentCard()) != null && item.isGroupItem() && !GameCanvas.isModal()) {
			item.childScreen.menu = menu;
			return;
		}
		homeMenu = menu;
	}

	public final MenuList getCurrentMenu() {
		ItemInfo item;
		if ((item = getCurrentCard()) != null && item.isGroupItem() && !GameCanvas.isModal()) {
			return item.childScreen.menu;
		}
		return homeMenu;
	}

	/**
	 * True when either the current menu or the popup menu is active.
	 */
	public final boolean isMenuShown() {
		MenuList menu;
		if ((menu = getCurrentMenu()) != null && menu.active || popupMenu != null && popupMenu.active) {
			return true;
		}
		return false;
	}

	public final void showHomeMenu() {
		showMenu(homeMenu);
	}

	/**
	 * The menu is anchored above the status bar and enabled item by item before it opens.
	 */
	public final void showMenu(MenuList menu) {
		if (menu != null) {
			menu.setAnchorY(GameCanvas.getInstance().getHeight() - host.statusBar.getHeight2());
			prepareMenu(menu);
			GameCanvas.keyPhase = 1;
			// Without touch actions the soft keys are set to the history item and back link.
			if (!canAct()) {
				host.setSoftKeys(host.historyItem, host.backLink);
			}
			GameCanvas.getInstance().requestRepaint(128);
			onMenuOpened();
		}
	}

	/**
	 * menu must not be null; the popup is anchored at x and y after prepareMenu.
	 */
	public final void showPopupMenu(MenuList menu, int x, int y) {
		this.popupMenu = menu;
		this.popupMenu.setAnchor(x, y);
		prepareMenu(this.popupMenu);
		if (!canAct()) {
			host.updateMenu();
			host.setSoftKeys(host.historyItem, host.backLink);
		}
		GameCanvas.keyPhase = 1;
		onMenuOpened();
	}

	/**
	 * The first long press offers one item; later ones add three more; id -126 makes prepareMenu
	 * ask the text editor which are enabled.
	 */
	private static MenuList createSelectionMenu() {
		MenuList menu = new MenuList(-126);
		if (GameCanvas.firstLongPress) {
			menu.addItem(ResourceCache.getString(183), 4);
		} else {
			menu.addItem(ResourceCache.getString(294), 9);
			menu.addItem(ResourceCache.getString(338), 10);
			menu.addItem(ResourceCache.getString(183), 4);
			menu.addItem(ResourceCache.getString(69), 2);
		}
		return menu;
	}

	/**
	 * The tab bar first sees the press as key -2003; a result of exactly 4 means it opened its
	 * overlay.
	 */
	public final void onLongPress(int x, int y) {
		int[] result = { 0 };
		handleTabKey(-2003, result);
		if (result[0] == 4) {
			return;
		}
		CardList list;
		ItemInfo item;
		// The card comes from the host's current page, which may differ from this list; cards with
		// status bit 5 get no menu.
		if ((item = (list = host.currentPage()).getCurrentCard()) != null && !item.hasStatusBit(5)) {
			if (GameCanvas.firstLongPress) {
				MenuList menu = createSelectionMenu();
				GameCanvas.firstLongPress = false;
				TextEditor.getInstance().setup((byte) 2, null, 4, 1024);
				showContextMenu(menu, item, x, y, false);
				return;
			}
			if (list.overlay != null && list.overlay.isActive()) {
				list.overlay.openMenu();
				return;
			}
			if (item.childScreen != null && item.childScreen.isActive()) {
				item.childScreen.openMenu();
				return;
			}
			// Falls back to a context menu at the focused block, with y as the fallback position.
			showMenu(null, item, y);
		}
	}

	public final void showMenu(MenuList menu, ItemInfo item, int position) {
		showContextMenu(menu, item, position, position, true);
	}

	/**
	 * Positions the menu under the focused block when asked and visible, centred when x and y are
	 * both -1, else at the given point.
	 */
	private void showContextMenu(MenuList menu, ItemInfo item, int x, int y, boolean atFocus) {
		boolean focusable = item == null ? false : item.isVisibleAt(item.focusBlock, item.focusIndex);
		byte[] block = null;
		MenuList result = null;
		int top;
		// x is the middle of the first focus rectangle, or -1 when it spans the canvas width; top
		// is its bottom on screen: {20,400,100,30} with scrollY 350 and topInset 40 gives x 70 and
		// top 120.
		if (focusable && atFocus) {
			block = ItemInfo.bytesAt(item.focusBlock, item.focusIndex);
			int[] r;
			x = (r = (int[]) ((Object[]) item.boundsOf(item.focusBlock, item.focusIndex).elementAt(0))[1])[2] == GameCanvas.getInstance().getWidth() ? -1
					: r[0] + (r[2] > 0 ? r[2] >> 1 : 0);
			top = r[1] - item.scrollY + topInset + r[3];
		} else if (x == -1 && y == -1) {
			x = GameCanvas.getInstance().canvasWidth - DEFAULT_SIZE >> 1;
			top = GameCanvas.getInstance().getHeight() >> 1;
		} else {
			top = y;
		}
		// A given menu wins; otherwise the focused block's type picks the item set, with type 54
		// asking the shortcut store for the entry type.
		if (menu != null) {
			result = menu;
		} else if (focusable) {
			if (block[0] == 17 || block[0] == 14 && item.hasTerminator(item.focusBlock, item.focusIndex)) {
				GameCanvas.fillMenu(result = new MenuList(1), new int[] { 28, 24, 60, 36, 30, 13, 33, 63 });
			} else if (block[0] == 14) {
				GameCanvas.fillMenu(result = new MenuList(1), new int[] { 28, 24, 30, 47, 13, 33, 5, 63 });
			} else if (block[0] == 60) {
				GameCanvas.fillMenu(result = new MenuList(1), new int[] { 28, 24 });
			} else if (block[0] == 54) {
				int index = Node.intAttribute(block, KEY_DEFAULT, 0);
				int id = ((Integer) item.auxList.elementAt(index)).intValue();
				switch (NavShortcutStore.getInstance().getEntryType(id)) {
				case 0:
					GameCanvas.fillMenu(result = new MenuList(1), new int[] { 82, 84, 87, 86 });
					break;
				case 1:
					GameCanvas.fillMenu(result = new MenuList(1), new int[] { 82, 83, 87 });
					break;
				case 2:
					GameCanvas.fillMenu(result = new MenuList(1), new int[] { 85 });
					break;
				default:
					break;
				}
			} else if (block[0] == 7) {
				getCurrentCard().navigator.showTextEditor(block);
				result = createSelectionMenu();
			}
		}
		// Any case that built nothing gets the default item set.
		if (result == null) {
			GameCanvas.fillMenu(result = new MenuList(1), new int[] { 23, 24, 30, 13, 33, 63 });
		}
		showPopupMenu(result, x, top);
	}

	/**
	 * onMenuOpened puts the host in state 0 and onMenuClosed back in state 3, each setting
	 * keyPhase to match.
	 */
	public final void onMenuOpened() {
		GameCanvas.keyPhase = 1;
		if (GameCanvas.displayKind == 2 || GameCanvas.displayKind == 0) {
			host.setViewState(0);
		}
		host.setListMode(0);
		host.setSoftKeyIndex(0);
		host.listSelector.setState(0);
		host.updateLayout();
	}

	public final void onMenuClosed() {
		GameCanvas.keyPhase = 0;
		if (GameCanvas.displayKind == 2 || GameCanvas.displayKind == 0) {
			host.setViewState(3);
		}
		host.setListMode(3);
		host.setSoftKeyIndex(3);
		host.updateMenu();
		GameCanvas.getInstance().requestRepaint(2359418);
	}

	/**
	 * menu must not be null; the first loop sets each item's enabled state by menu id, and the
	 * second relabels items of menus 1 and 4.
	 */
	private void prepareMenu(MenuList menu) {
		MenuList.setBounds(GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight() - this.host.statusBar.getHeight2());
		MenuList.touchMode = Platform.isTouchUi();
		for (int i = 0; i < menu.items.size(); i++) {
			Object entry = menu.getItem(i);
			int type = menu.menuId;
			int id = MenuList.getItemId(entry);
			boolean itemEnabled = true;
			// Menu id -126 defers to the text editor; ids -125, 0, 1, 3 and 4 depend on the
			// current card, which must exist.
			switch (type) {
			case -126:
				itemEnabled = TextEditor.getInstance().isActionEnabled(id);
				break;
			case -125:
			case 0:
			case 1:
			case 3:
			case 4: {
				boolean allowed = true;
				ItemInfo item;
				byte[] block = ItemInfo.bytesAt((item = getCurrentCard()).focusBlock, item.focusIndex);
				// The listed ids are always enabled; the rest depend on busy state, the card's URL
				// and focused block, or settings.
				switch (id) {
				case -127:
				case -103:
				case 0:
				case 1:
				case 5:
				case 23:
				case 33:
				case 38:
				case 66:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 98:
				case 99:
				case 102:
				case 122:
					break;
				case -12:
					if (item.url != null && item.url.startsWith("ext:lp:")) {
						allowed = false;
					}
					break;
				case 8:
					if (SettingsStore.entries.size() > 0 && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 9:
					if (item.url != null && !Geometry.isInternal(item.url) && !Geometry.isEmpty(SidebarStore.safeServerUrls[2])) {
						break;
					}
					allowed = false;
					break;
				case 11:
					if (!isModal() && (item.pendingBytes != null || !hasNext()) && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 12:
					if (!isModal() && !hasPrevious() && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 13:
				case 64:
					if (item.url != null && !Geometry.isInternal(item.url) && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 14:
					if (!isModal() && item != null && item.extras != null && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 21:
				case 22:
				case 24:
				case 25:
					if (host.items.size() <= 1) {
						allowed = false;
					}
					break;
				case 28: {
					String text;
					if ((text = item.getTextPayload()) != null && Geometry.isPrintable(text) && text.length() != 0) {
						break;
					}
					allowed = false;
					break;
				}
				// Id 36 needs a focused block that is of bit type 4 with conditions on state bit
				// 3, volume and image, or is wider than the canvas.
				case 36: {
					if (item != null && item.focusBlock != null && item.focusIndex != -1 && !isBusy()) {
						Vector rects;
						if ((rects = item.boundsOf(item.focusBlock, item.focusIndex)) != null && rects.size() > 0) {
							byte[] focused;
							if (ItemInfo.isBitType4((focused = (byte[]) ((Object[]) rects.elementAt(0))[0])[0])
									&& !item.hasStateBit(3) && SettingsStore.volume != 0 && (item.hasCurrentImage() || !isBusy())
									|| Node.widthOf(item, item.focusBlock, item.focusBlock.indexOfData(focused)) > host.canvasWidth) {
								allowed = true;
								break;
							}
							allowed = false;
							break;
						}
						allowed = false;
						break;
					}
					allowed = false;
					break;
				}
				case 47:
					if (item != null && item.focusBlock != null && item.focusIndex != -1 && block[0] == 14 && !isBusy()
							&& !item.hasStateBit(14) && item.isVisibleAt(item.focusBlock, item.focusIndex)) {
						break;
					}
					allowed = false;
					break;
				case 48:
					if (item.url != null && item.focusBlock != null && item.focusIndex != -1 && !Geometry.isInternal(item.url)
							&& !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 56:
					if (SettingsStore.mode != 2 && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 57:
					if (SettingsStore.mode != 1 && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 58:
					if (SettingsStore.mode != 0 && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				case 61:
					if (SettingsStore.volume != 0 && item != null && item.focusBlock != null && item.focusIndex != -1 && !isBusy()
							&& item.isVisibleAt(item.focusBlock, item.focusIndex)) {
						if (ItemInfo.bytesAt(item.focusBlock, item.focusIndex)[0] == 14 && item.hasTerminator(item.focusBlock, item.focusIndex)) {
							break;
						}
						allowed = false;
						break;
					}
					allowed = false;
					break;
				case 63: {
					String url;
					if ((url = item.url) != null && !Geometry.isInternal(url) && !isBusy()) {
						break;
					}
					allowed = false;
					break;
				}
				case 67:
					if (SettingsStore.phase == 0) {
						allowed = false;
					}
					break;
				case 68:
					if (SettingsStore.phase == 1) {
						allowed = false;
					}
					break;
				case 75:
					if (SettingsStore.tier == 0) {
						allowed = false;
					}
					break;
				case 76:
					if (SettingsStore.tier == 1) {
						allowed = false;
					}
					break;
				case 77:
					if (SettingsStore.tier == 2) {
						allowed = false;
					}
					break;
				case 78:
					if (SettingsStore.tier == 3) {
						allowed = false;
					}
					break;
				case 79:
					if (SettingsStore.tier == 4) {
						allowed = false;
					}
					break;
				case 89:
					if (TextSelection.getInstance().hasSelectableText() && !isBusy() && canAcceptInput(false)) {
						break;
					}
					allowed = false;
					break;
				case 91:
					if (isBusy()) {
						allowed = false;
					}
					break;
				// Unlisted ids need an idle list that accepts input.
				default:
					if (!isBusy() && canAcceptInput(false)) {
						break;
					}
					allowed = false;
					break;
				}
				itemEnabled = allowed;
				break;
			}
			// -122 asks isStatusItemEnabled, -121 asks the file browser overlay, which must then
			// be a FileBrowser, and -120 checks the selected bookmark.
			case -122:
				itemEnabled = isStatusItemEnabled(id);
				break;
			case -121: {
				boolean allowed = true;
				FileBrowser table;
				ItemInfo item = (table = (FileBrowser) overlay).cardList.getCurrentCard();
				switch (id) {
				case 0:
				case 24:
				case 25:
				case 102:
					if (item.hasStateBit(2) && table.canRename()) {
						break;
					}
					allowed = false;
					break;
				case 3:
					if (item.hasStateBit(2) && table.hasCopied()) {
						break;
					}
					allowed = false;
					break;
				case 21:
				case 23:
					if (item.hasStateBit(2) && table.canMove()) {
						break;
					}
					allowed = false;
					break;
				case 103: {
					ItemInfo current;
					byte[] form;
					if ((form = (byte[]) (current = host.currentPage().getPreviousList().getCurrentCard()).currentBytes()) == null) {
						allowed = false;
					}
					if (PageNavigator.getChars(current.literals, form, 2) == null) {
						allowed = false;
					}
					break;
				}
				case 105: {
					String name;
					if ((name = table.getSelectedName()) != null && DownloadListController.isImage(name)) {
						break;
					}
					allowed = false;
					break;
				}
				default:
					break;
				}
				itemEnabled = allowed;
				break;
			}
			case -120: {
				boolean allowed = true;
				ItemInfo item = getCurrentCard();
				Resource entryItem = null;
				if (item.childScreen instanceof BookmarkScreen && (entryItem = ((BookmarkScreen) item.childScreen).getSelected()) != null
						&& Geometry.hasFlag(entryItem.type, 2)) {
					entryItem = null;
				}
				switch (id) {
				case 2:
				case 13:
					if (entryItem != null && BookmarkScreen.findSibling(entryItem, -1) != null) {
						break;
					}
					allowed = false;
					break;
				case 3:
				case 14:
					if (entryItem != null && BookmarkScreen.findSibling(entryItem, 1) != null) {
						break;
					}
					allowed = false;
					break;
				case 4:
					if (BookmarkScreen.bookmarks.size() < 2) {
						allowed = false;
					}
					break;
				case 6:
					if (entryItem != null && !Geometry.hasFlag(entryItem.type, 1)) {
						break;
					}
					allowed = false;
					break;
				case 7:
					if (!isModal() && !hasPrevious()) {
						break;
					}
					allowed = false;
					break;
				case 11:
				case 12:
				case 15:
					if (entryItem == null) {
						allowed = false;
					}
					break;
				default:
					break;
				}
				itemEnabled = allowed;
				break;
			}
			default:
				break;
			}
			MenuList.setItemEnabled(entry, itemEnabled);
		}
		// InputSettings.getLabel for each item's first id replaces entry[2].
		if (menu.menuId == 1 || menu.menuId == 4) {
			if (menu != null) {
				for (int i = 0; i < menu.items.size(); i++) {
					Object[] entry;
					String label = InputSettings.getLabel(((int[]) (entry = (Object[]) menu.items.elementAt(i))[0])[0]);
					entry[2] = label;
				}
			}
		}
	}

	/**
	 * Inactive or null menus are ignored; the root's reset closes the whole chain before the host
	 * is restored.
	 */
	public final void closeMenu(MenuList menu) {
		if (menu != null && menu.active) {
			MenuList child;
			if ((child = menu.getRoot()) != null) {
				child.reset();
			}
			onMenuClosed();
		}
	}

	public final void closeMenus() {
		closeMenu(popupMenu);
		closeMenu(getCurrentMenu());
	}

	/**
	 * The child is anchored 2 pixels inside the parent's right edge at the selected item's
	 * position.
	 */
	private void openSubMenu(MenuList menu) {
		if (menu == null) {
			return;
		}
		int selected = menu.selectedIndex;
		MenuList sub;
		if ((sub = menu.getChild(selected)) != null) {
			prepareMenu(sub);
			sub.setAnchor(menu.getRightEdge() - 2, menu.getItemFlag(selected) - 2);
		}
	}

	/**
	 * Arrow entries scroll, disabled entries are ignored and submenu entries open; only a leaf
	 * closes the menu and acts.
	 */
	private void selectMenuItem(MenuList menu, Object entry) {
		if (entry != null) {
			if (MenuList.isUpArrow(entry)) {
				menu.moveUp();
				return;
			}
			if (MenuList.isDownArrow(entry)) {
				menu.moveDown();
				return;
			}
			if (!MenuList.isItemEnabled(entry)) {
				return;
			}
			if (MenuList.hasSubmenu(entry)) {
				openSubMenu(menu);
				return;
			}
			int selected = menu.selectedIndex;
			closeMenu(menu);
			byte id = (byte) MenuList.getItemId(entry);
			// Menus -126, -124, -122, -121 and -120 send their id as an event; menu 4 items at or
			// before the first marked index send id and index instead.
			switch (menu.menuId) {
			case -126:
			case -124:
			case -122:
			case -121:
			case -120:
				host.dispatchEvent((byte) menu.menuId, id, null);
				break;
			case 4:
				if (selected <= menu.getFirstMarked()) {
					host.dispatchEvent(id, (byte) selected, null);
					break;
				}
				host.applyStatus(id);
				break;
			default:
				host.applyStatus(id);
				break;
			}
			// the first use of some main menu items shows a one-time tip
			if (menu.menuId == 0) {
				// ids and tips are parallel arrays chosen by keyboard type; with a qwerty
				// keyboard, id 14 sits at position 3 and shows tip string 371.
				if (SettingsStore.hintsOn && enabled) {
					int[] ids;
					int[] tips;
					if (InputSettings.hasQwertyKeyboard()) {
						ids = new int[] { 1, 11, 12, 14, 23, 28, 21 };
						tips = new int[] { 370, 372, 373, 371, 374, 375, 376 };
					} else {
						ids = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
						tips = new int[] { 361, 362, 363, 364, 365, 366, 367, 368, 369 };
					}
					int found = 0;
					int position = -1;
					for (int i = 0; i < ids.length; i++) {
						if (id == ids[i]) {
							found = 1;
							position = i;
							break;
						}
					}
					if (found != 0) {
						host.showMessage(ResourceCache.getString(tips[position]));
						enabled = false;
					}
					return;
				}
			}
		}
	}

	/**
	 * Returns true whenever a menu was active, so the key is always consumed then.
	 */
	public final boolean handleMenuKey(MenuList menu, int key) {
		MenuList active;
		if ((active = menu.getFocusedLeaf()) != null && active.active) {
			// A digit picks the item at its position: '3' selects item 2 normally and item 3 in
			// menu -125, whose keys start at 0.
			if (ItemListScreen.isDigitKey(key)) {
				String keys = "1234567890*#";
				if (active.menuId == -125) {
					keys = "0123456789*#";
				}
				int index = keys.indexOf(key);
				Object entry;
				if ((entry = active.getItem(index)) != null && MenuList.isItemEnabled(entry)) {
					active.setSelectedIndex(index);
					selectMenuItem(active, entry);
				}
			}
			// -7 closes, -6 and 8 select, 1 and 6 move, 2 returns to the parent or closes, 5 opens
			// a submenu.
			switch (key) {
			case -7:
				closeMenu(menu);
				break;
			case -6:
			case 8:
				selectMenuItem(active, active.getSelectedItem());
				break;
			case 1:
				active.moveUp();
				break;
			case 2:
				if (active.hasParent()) {
					active.reset();
					active.parent.setFocused(true);
					break;
				}
				closeMenu(menu);
				break;
			case 5:
				if (MenuList.hasSubmenu(active.getSelectedItem())) {
					openSubMenu(active);
				}
				break;
			case 6:
				active.moveDown();
				break;
			default:
				break;
			}
			GameCanvas.getInstance().requestRepaint(128);
			return true;
		}
		return false;
	}

	/**
	 * action 0 is a press, 1 a drag and 2 a release; returns true while a menu is active.
	 */
	public final boolean handleMenuPointer(MenuList menu, int x, int y, int action) {
		MenuList active;
		if ((active = menu.getFocusedLeaf()) != null && active.active) {
			// The chain runs from the focused leaf up to the root; the first menu containing the
			// point handles it.
			Vector chain = new Vector();
			MenuList next = active;
			while (true) {
				MenuList current = next;
				chain.addElement(current);
				if (current.parent == null) {
					break;
				}
				next = current.parent;
			}
			int hit = 0;
			int i = 0;
			while (i < chain.size()) {
				MenuList target;
				if (!(target = (MenuList) chain.elementAt(i)).containsPoint(x, y)) {
					i++;
					continue;
				}
				Object entry = target.getItemAt(x, y);
				switch (action) {
				case 0:
					target.resetChildren();
					target.setFocused(true);
					if (!MenuList.isDownArrow(entry) && !MenuList.isUpArrow(entry) && MenuList.isItemEnabled(entry)) {
						target.selectItem(entry);
					}
					break;
				case 1:
					target.resetChildren();
					target.setFocused(true);
					if (MenuList.isDownArrow(entry)) {
						target.moveDown();
						break;
					}
					if (MenuList.isUpArrow(entry)) {
						target.moveUp();
						break;
					}
					if (MenuList.isItemEnabled(entry)) {
						target.selectItem(entry);
					}
					break;
				case 2:
					selectMenuItem(target, entry);
					break;
				default:
					break;
				}
				hit = 1;
				break;
			}
			// a press and release outside every open menu closes it
			if (hit == 0) {
				if (action == 0) {
					menuDirty = true;
				}
				if (menuDirty && action == 2) {
					closeMenu(active);
					menuDirty = false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Without a selected transfer, status is -2 and kind 0; unlisted ids are enabled.
	 */
	private final boolean isStatusItemEnabled(int id) {
		boolean result = true;
		DownloadItem transfer = DownloadListController.instance.getSelectedTask();
		// Most cases require a selected transfer; category 1 items also need the offline service
		// in some states.
		byte status = -2;
		byte kind = 0;
		if (transfer != null) {
			status = transfer.state;
			kind = transfer.category;
		}
		boolean allowed;
		switch (id) {
		case -99:
		case 4:
			if (transfer != null && kind == 1 && status == 4 && DownloadListController.isOfflineServiceRunning()) {
				return result;
			}
			allowed = false;
			break;
		case 1:
		case 3:
			if (transfer == null) {
				allowed = false;
				break;
			}
			return result;
		case 5:
		case 6:
			if (transfer != null && kind == 1 && status == 4 && transfer.getStatus() != 0 && DownloadListController.isOfflineServiceRunning()) {
				return result;
			}
			allowed = false;
			break;
		case 10:
			if (transfer != null && status != 1 && status != 3) {
				return result;
			}
			allowed = false;
			break;
		case 11:
			if (transfer != null && status != -1 && status != 0) {
				return result;
			}
			allowed = false;
			break;
		case 13:
			if (transfer != null) {
				if (kind == 1 && (status != 6 && status != 5 && status != 7 && status != 4 && status != 8 || !DownloadListController.isOfflineServiceRunning())) {
					allowed = false;
					break;
				}
				return result;
			}
			allowed = false;
			break;
		case 14:
			if (!DownloadListController.hasTasksInCategory(DownloadListController.currentMode)) {
				allowed = false;
				break;
			}
			return result;
		case 17:
		case 18:
			if (!DownloadListController.hasTasksInCategory(1)) {
				allowed = false;
				break;
			}
			return result;
		case 32:
		case 33:
			if (transfer != null && status != -1 && status != 0) {
				return result;
			}
			allowed = false;
			break;
		case 34:
			if (status == 2 && (DownloadListController.instance.isThemeFile(null) || DownloadListController.isImage(transfer.fileName) || Platform.hasCapability2())) {
				return result;
			}
			allowed = false;
			break;
		case 63:
			if (SidebarStore.downloadSafeFlag != 1) {
				result = false;
			}
			if (!GameCanvas.isJarOrJad(DownloadListController.instance.getSelectedFileName())) {
				result = false;
			}
			return result;
		case 64:
			if (!hasModalLayer() && !hasPrevious()) {
				return result;
			}
			allowed = false;
			break;
		case 65:
		case 68:
			if (transfer == null) {
				allowed = false;
				break;
			}
			return result;
		default:
			return result;
		}
		result = allowed;
		return result;
	}

	/**
	 * Menu id 3 with four entries.
	 */
	public static MenuList createTabMenu() {
		MenuList menu;
		(menu = new MenuList(3)).addItem(ResourceCache.getString(292), 13);
		menu.addItem(ResourceCache.getString(400), -12);
		menu.addItem(ResourceCache.getString(583), 64);
		menu.addItem(ResourceCache.getString(356), 24);
		return menu;
	}

	/**
	 * hasPrevious and hasNext report whether findFocusTarget finds a usable neighbour.
	 */
	public final boolean hasPrevious() {
		return findFocusTarget(-1) != -1;
	}

	public final boolean hasNext() {
		return findFocusTarget(1) != -1;
	}

	/**
	 * Updating bounds and then refocusing resizes the current card to the new area.
	 */
	public final void relayout() {
		updateBounds();
		setFocusIndex(focusIndex);
		host.closeNavBar();
	}

	/**
	 * With host screens open the list starts at 0 and keeps its height; otherwise it sits below
	 * the total offset and stretches to pageHeight.
	 */
	public final void updateBounds() {
		int top;
		if ((top = GameCanvas.hasScreens() ? 0 : host.getTotalOffset()) != topInset) {
			topInset = (short) top;
		}
		if (!GameCanvas.hasScreens() && topInset + screenHeight != host.pageHeight) {
			screenHeight = (short) (host.pageHeight - topInset);
		}
	}

	/**
	 * Cards registered as nav shortcuts take their title from the shortcut store.
	 */
	public final String getCurrentTitle() {
		ItemInfo item;
		int index;
		if ((index = NavShortcutStore.readNavIndex(item = getCurrentCard())) != -1) {
			return NavShortcutStore.getInstance().getTitle(index);
		}
		return item.getTitle();
	}

	/**
	 * alignment 0 makes layout reserve the header height and paint draw the title.
	 */
	public final void saveCursor() {
		savedX = (short) screenWidth;
		savedY = (short) GameCanvas.headerHeight;
		if (alignment != 0) {
			alignment = 0;
		}
	}

	/**
	 * Returns true only when the mode changed, which callers use to decide whether to relayout.
	 */
	private boolean applyFocusLock(int mode) {
		if (layoutMode != mode) {
			layoutMode = (byte) mode;
			return true;
		}
		return false;
	}

	public final void setX(int value) {
		scrollOffset = (short) value;
	}

	public final void setY(int value) {
		topInset = (short) value;
	}

	public final void setScreenWidth(int value) {
		this.screenWidth = (short) value;
	}

	public final void setScreenHeight(int value) {
		screenHeight = (short) value;
	}

	/**
	 * Example: savedY 30, tab bar 40, screenHeight 300 gives contentX 30, contentTop 70 and
	 * innerHeight 230; a 20-pixel footer sits at y 210 and the card view is 210 high.
	 */
	public final void layout() {
		int top = 0;
		if (alignment == 0) {
			top = 0 + savedY;
		}
		if (layoutMode == 0) {
			contentX = (short) top;
			top += contentHeight;
		}
		// The card's height is always set, its width only when it differs.
		innerWidth = (short) this.screenWidth;
		int height = screenHeight;
		if (layoutMode == 0) {
			height -= contentHeight;
		}
		if (alignment == 0) {
			height -= savedY;
		}
		innerHeight = (short) height;
		if (footer != null) {
			footer.deselect();
			footer.setX(0);
			footer.setY(innerHeight - footer.bounds[3]);
			height -= footer.bounds[3];
		}
		ItemInfo item;
		if ((item = getCurrentCard()) != null) {
			item.setViewHeight(height);
			if (item.viewWidth != innerWidth) {
				item.setViewWidth(innerWidth);
			}
		}
		contentTop = (short) top;
	}

	/**
	 * At depth 2, returns the list below this one in the host's overlay stack, or the active page
	 * when this list is first or absent; other depths give null.
	 */
	public final CardList getPreviousList() {
		if (modalDepth == 2) {
			int index;
			if ((index = host.overlayStack.indexOf(this)) > 0) {
				return (CardList) host.overlayStack.elementAt(index - 1);
			}
			return host.pageAt(host.activeIndex);
		}
		return null;
	}
}
