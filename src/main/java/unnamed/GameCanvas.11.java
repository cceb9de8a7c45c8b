package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements CommandListener, Sizable {

    public int pageIndex = -1;

    public byte state = 0;

    /** Reference to the main WebClient application. */
    public WebClient webClient = null;

    /** Reference to the MIDP display. */
    public Display display = null;

    public byte activeIndex = -1;

    public Vector items = new Vector(4);

    public static byte modeFlag = -1;

    private int counter = 0;

    public byte inputMode;

    public static byte displayKind = 0;

    public static int[] sharedBuffer = null;

    /**
     * 1 after key 0 in handleKey, 0 after any other key.
     */
    public static byte keyPhase = 0;

    public static byte activeMode = 0;

    public static int backgroundColor = 0x00ffffff;

    public MenuList commandMenu = null;

    public int frameCounter = 0;

    public int[] cursorPosition = new int[2];

    public short pendingDelay = 0;

    public static boolean isBusy = false;

    private static long lastStamp;

    public Command3 backCommand = new Command3(ResourceCache.getString(321), (short) -89);

    public Command3 cmdHome = new Command3(ResourceCache.getString(328), (short) -1);

    public Command3 centerLabel = new Command3(ResourceCache.getString(45), (short) -1);

    public Command3 historyItem;

    public Command3 backLink = new Command3(ResourceCache.getString(322), (short) -88);

    public Command3 defaultSlot;

    public Command3 cancelCommand;

    public Command3 deleteItem;

    public Command3 fallbackSlot;

    private Command3 leftSoftKey;

    public Command3 cmdStop;

    public Command3 backItem;

    public Command3 bookmarkCommand;

    public Command3 addCommand;

    public Command3 cmdExit;

    public Command detailCommand;

    public Command backCommand4;

    private boolean dirty;

    public SidebarStore pageLoader = null;

    public CardList canvas;

    private static String baseUrl;

    private static String pendingTextC;

    private static String pendingTextD;

    // ---- Menus / widgets ----
    public Menu config; // browser-view button row

    private Command2 dialog; // browser view button

    private Command2 closeButton; // close/reload button

    private Command2 nextButton; // next/prev button

    private Command2 scrollBar; // scroll button

    public Widget hitRegions; // root widget for hit-testing

    // ---- View state ----
    public byte listStyle = 2;

    private byte savedViewState = 2;

    private boolean menuFocused = false;

    private static short defaultOffset;

    public short contentHeight;

    public Menu listSelector;

    public static boolean scrolledToEnd;

    private byte savedListMode = 2;

    public Menu statusBar; // main soft-key / status bar

    private short savedSoftKeyIndex;

    public final void handleKey(int keyCode) {
        if (config.style == 4) {
            // Only a state change reported by setState redraws or toggles the page options.
            if (config.setState(keyCode)) {
                if (keyCode != 0) {
                    markDirty(112);
                    config.clearSelection();
                    currentPage().showOptions();
                } else {
                    currentPage().hideOptions();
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
                if (backIndex != -1) config.setItemVisible(backIndex, widget1.canGoBack());
                if (forwardIndex != -1) config.setItemVisible(forwardIndex, widget1.canGoForward());
                if (busyIndex != -1) {
                    config.setItemVisible(busyIndex, !widget1.isBusy());
                }

                config.setSelected(4);
                setSoftKeys(historyItem, backLink);

                currentPage().hideOptions();
            } else {
                currentPage().showOptions();
                config.clearSelection();
                markDirty(112);
            }
            dirty = true;
        }
        // keyPhase is 1 only after key 0; refreshMenu treats keyPhase 0 as idle.
        keyPhase = (keyCode == 0) ? (byte) 1 : (byte) 0;
    }

    private int indexOfItem(int posX) {
        return Geometry.findIndex(items, this.activeIndex, posX, true);
    }

    public final void updateMenu() {
        CardList a;
        if ((a = (isModal() ? this.canvas : currentPage())) != null) {
            if (!a.canAct()) {
                // A page that cannot act needs the three-item style-0 bar; rebuilding it keeps the
                // previous state via setSoftKeyIndex.
                if (statusBar.style == 3) {
                    byte previousState = statusBar.state;
                    initSoftKeys(true, 0);
                    setSoftKeyIndex(previousState);
                    dirty = true;
                }

                if (!isActive()) {
                    if (TextEditor.isCustomMode()) {
                        // Custom input handler — show its softkeys.
                        setSoftKeys(TextEditor.getInstance().currentItem, TextEditor.getInstance().activeItem);
                    } else if (TextSelection.getInstance().isActive()) {
                        setSoftKeys(TextSelection.getInstance().activeItem, TextSelection.getInstance().defaultItem);
                    } else {
                        Command3 leftCmd = a.homePage;
                        Command3 rightCmd = a.backPage;
                        if (!a.isBusy()) {
                            if (a.floatingMenu == null) {
                                ItemInfo r;
                                if ((r = a.getCurrentCard()) != null) {
                                    if (r.popup != null) {
                                        // Precedence for the right key, lowest first: page
                                        // defaults, card popup, cmdStop for a stoppable load, then
                                        // the card's own softKeys, which override even cmdStop.
                                        leftCmd = ((SoftKeyPopup) r.popup).leftSoftKey;
                                        rightCmd = r.popup.rightSoftKey;
                                    }
                                    if (r.isLoading() && r.isStoppable()) {
                                        rightCmd = cmdStop;
                                    }
                                    if (r.softKeys != null && r.softKeys.rightKey != null) {
                                        leftCmd = r.softKeys.leftKey;
                                        rightCmd = r.softKeys.rightKey;
                                    }
                                    // No key set by the card: fall back to navigation keys.
                                    if (rightCmd == null) {
                                        ItemInfo focused;
                                        if ((focused = a.getFocusedCard()) != null && focused.isDefaultScreen()) {
                                            rightCmd = cmdHome;
                                        } else if (!isModal()) {
                                            if (a.canGoBack()) {
                                                rightCmd = deleteItem;
                                            } else if (WebClient.canvas.items.size() != 1) {
                                                rightCmd = fallbackSlot;
                                            }
                                        }
                                    }
                                }
                            } else {
                                leftCmd = ((SoftKeyPopup) a.floatingMenu).leftSoftKey;
                                rightCmd = a.floatingMenu.rightSoftKey;
                            }
                        } else {
                            leftCmd = backCommand;
                            rightCmd = defaultSlot;
                        }

                        setSoftKeys(leftCmd, rightCmd);
                        markDirty(8);
                    }
                }
            } else {
                // The reverse case: an actionable page needs the five-item style-3 bar.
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
                    if ((currentCard = current.getCurrentCard()) != null && currentCard.isLoading() && currentCard.isStoppable()) {
                        // Slots 2 and 3 take the same values as addItem's first and third
                        // arguments; the defaults below (78, 12) and (79, 11) match what
                        // initSoftKeys adds for items 0 and 1.
                        record0[2] = new Integer(89);
                        record0[3] = new Byte((byte) -84);
                    } else {
                        record0[2] = new Integer(78);
                        record0[3] = new Byte((byte) 12);
                        statusBar.setItemVisible(0, current.canGoBack() && !current.isBusy());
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
                markDirty(8);
            }
        }
        refreshMenu();
    }

    /**
     * Position and size the scroll bar button.
     */
    public final void layoutScrollBar() {
        if (pageLoader.hasPendingOps()) {
            // Created lazily and sized to the whole canvas; hideScrollBar assumes this has already
            // happened.
            if (hitRegions == null) {
                hitRegions = new Widget();
                hitRegions.setBounds(0, 0, WebClient.canvas.getWidth(), WebClient.canvas.getHeight());
                hitRegions.setHidden();
            }
            // The old button is detached first so the hit-region tree never holds two scroll bars.
            if (scrollBar != null) {
                hitRegions.removeChild(scrollBar);
                scrollBar = null;
            }

            scrollBar = new Command2();

            // Both sides use the width, so the button is square. With a 240x320 canvas it is 26
            // px; with capability 18 it sits at x = 240-10-26 = 204, y = 320-20-34-26-1 = 239.
            int barWidth = WebClient.canvas.getWidth() / 9;
            int barHeight = WebClient.canvas.getWidth() / 9;

            Image iconImage = ResourceCache.getImage(54);

            scrollBar.setBorders(0, 0, 0, 0);

            scrollBar.icon = iconImage;
            scrollBar.listener = this;

            if (Platform.hasCapability18()) {
                int bgColor = Geometry.clearMask(SettingsStore.counters[422], 671088640);
                scrollBar.backgroundColor = bgColor;
                scrollBar.pressedColor = Geometry.clearMask(bgColor, 335544320);
                scrollBar.setBounds(
                        WebClient.canvas.getWidth() - 10 - barWidth,
                        WebClient.canvas.getHeight() - 20 - (WebClient.canvas.getWidth() / 7) - barHeight - 1,
                        barWidth, barHeight);
            } else {
                scrollBar.backgroundColor = 16777216;
                // Centered on the icon width, while the bounds still use barWidth and barHeight.
                scrollBar.setBounds(
                        (WebClient.canvas.getWidth() - iconImage.getWidth()) / 2,
                        WebClient.canvas.getHeight() - iconImage.getHeight() - 3,
                        barWidth, barHeight);
            }
            hitRegions.addChild(scrollBar);
        }
    }

    public final void refreshMenu() {
        CardList nodes;
        if ((nodes = currentPage()) == null) return;
        boolean idle = keyPhase == 0;
        int softKeyStyle;
        if (displayKind == 1) {
            boolean enabled = idle && nodes.canAct();
            // Soft-key style 2 needs idle input, an actionable page and no screens; otherwise
            // style 0.
            softKeyStyle = enabled && !hasScreens() ? 2 : 0;
            boolean enabled2 = enabled & !isClosing();
            Widget.setEnabled(nextButton, enabled2);
            // The dialog button also needs a page that can go back.
            Widget.setEnabled(dialog, enabled2 && nodes.canGoBack());
            Widget.setEnabled(closeButton, enabled2);
            setSoftKeyIndex(softKeyStyle);
        } else if (displayKind == 2) {
            softKeyStyle = idle && !hasScreens() ? 2 : 0;
            setSoftKeyIndex(softKeyStyle);
        }
        // Same condition under which layoutScrollBar creates the scroll bar.
        if (pageLoader.hasPendingOps()) {
            boolean enabled3 = !isClosing() && config.state != 0 && keyPhase == 0 && !nodes.isModal();
            Widget.setEnabled(scrollBar, enabled3);
        }
        // A busy page shows nextButton in the dialog button's slot; an idle page gets the dialog
        // button back.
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
        Command2 control;
        Command2 event;
        switch (position) {
            case 0:
                event = dialog;
                control = nextButton;
                break;
            case 1:
                event = nextButton;
                control = dialog;
                break;
            default:
                return;
        }
        int findex = posw.children.indexOf(event);
        if (findex >= 0) {
            // The swap happens in place, so the button keeps its slot in the child order; if the
            // button to replace is absent (already swapped), nothing changes.
            posw.children.setElementAt(control, findex);
        }
    }

    public final boolean onButtonPressed(Widget widget, int key) {
        switch (key) {
            case 2:
                if (widget == dialog) {
                    applyStatus((byte) 12);
                } else if (widget == closeButton) {
                    // Disabled before handling so repeated presses do nothing until refreshMenu
                    // re-enables it.
                    closeButton.enabled = false;
                    handleKey(0);
                } else if (widget == nextButton) {
                    // Puts the dialog button back before the page is reset.
                    swapButtons((byte) 1);
                    currentPage().resetState();
                } else if (widget == scrollBar) {
                    pageLoader.popupIfPending();
                }
                break;
            default:
                break;
        }
        // Always reports the press as handled, including keys other than 2.
        return true;
    }

    /**
     * Sets the list view state; 3 restores the previous state.
     */
    public final void setViewState(int mode) {
        if (listStyle != mode) {
            markDirty(114);
        }
        // Mode 3 restores the saved style without overwriting savedViewState, so repeated 3s keep
        // returning to the same style.
        if (mode == 3) {
            listStyle = savedViewState;
        } else {
            savedViewState = listStyle;
            listStyle = (byte) mode;
        }
        // Style 0 uses defaultOffset, style 1 a fixed 10; other styles leave contentHeight as is.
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

    public final int scrollUp() {
        CardList nodes = currentPage();
        int delta = 0;
        if (listStyle == 0) {
            setViewState(1);
            // Going from style 0 to style 1 shrinks the header from defaultOffset to 10, e.g.
            // defaultOffset 30 gives delta -20.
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

        // Scrolls only if the new offset stays at or above boundMin; delta is returned even when
        // no scroll happened.
        if ((nodes.offsetX + delta) >= boundMin) {
            nodes.scroll(nodes.offsetX + delta);
            // The cursor moves opposite to the scroll so it stays in place on screen.
            nodes.moveCursor(nodes.offsetY - delta);
        }

        dirty = true;
        return delta;
    }

    public final int scrollDown() {
        CardList nodes;
        // A busy page never expands; returns 0.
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

        // Expands the content only when the page is exactly at the top bound.
        if (nodes.offsetX == boundMin) {
            nodes.scroll(nodes.offsetX + delta);
            nodes.moveCursor(nodes.offsetY - delta);
        }

        dirty = true;
        return delta;
    }

    private void processKeyInput(int keyCode, int[] b) {
        // Paging keys need at least two items, no active overlay, a nonzero config state and no
        // custom text input.
        if (items.size() >= 2 && !isActive() && config.state != 0 && !TextEditor.isCustomMode()) {
            if (menuFocused) {
                switch (keyCode) {
                    // Key -8 is ignored and keeps the menu row focused; any unlisted key drops
                    // focus.
                    case -8:
                        break;
                    case 1:
                    case 50:
                        b[0] = Geometry.clearMask(b[0], 4);
                        if (flags != 0) {
                            markDirty(2);
                        }
                        break;
                    case 2:
                    case 52:
                        selectPreviousPage();
                        b[0] = Geometry.clearMask(b[0], 4);
                        markDirty(2359418);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        selectNextPage();
                        b[0] = Geometry.clearMask(b[0], 4);
                        // Sets the same bits, 0x24007a (2359418), that the other page keys pass to
                        // markDirty, but ORs them into flags directly.
                        flags |= 0x24007a;
                        break;
                    case 6:
                    case 56:
                        // Keys 6 and 56 leave the menu row, clearing mask 2 instead of mask 4.
                        b[0] = Geometry.clearMask(b[0], 2);
                        menuFocused = false;
                        markDirty(2);
                        break;
                    case 8:
                    case 49:
                    case 53:
                        initBookmarkMenu();
                        b[0] = Geometry.clearMask(b[0], 4);
                        markDirty(2359418);
                        break;
                    default:
                        menuFocused = false;
                        break;
                }
            } else if (keyCode == 1 || keyCode == 50) {
                // Enter the menu row.
                if (Geometry.hasMask(b[0], 2)) {
                    b[0] = Geometry.clearMask(b[0], 4);
                    b[0] = Geometry.setMask(b[0], 2);
                    menuFocused = true;
                    markDirty(2);
                } else if (listStyle != 2) {
                    b[0] = Geometry.clearMask(b[0], 1);
                }
            }
            refreshState();
        }
    }

    private static void drawTab(Painter painter, int x, String text, int width, int height, int colorIndex) {
        painter.resetState();
        painter.saveClip();
        // The clip keeps the tab's border, fill and text inside its box, and the border is drawn
        // one pixel smaller so it fits within the clip.
        painter.clipRect(x, 2, width, height);
        // Colors are read relative to colorIndex: +10 for the border, +11 for the text.
        painter.setColor(SettingsStore.counters[colorIndex + 10]);
        painter.drawRect(x, 2, width - 1, height - 1, 0);
        painter.fillGradient(SettingsStore.counters, x + 1, 3, width - 3, height - 3, colorIndex, 8);
        painter.setColor(SettingsStore.counters[colorIndex + 11]);
        painter.setFont(Geometry.getFont(modeFlag));
        painter.drawText(text, x, 2, width, height, 2, 2, "...", false, 1);
        painter.restoreClip();
        painter.resetState();
    }

    public static void drawTitle(Painter painter, int width, int height, String text) {
        painter.resetState();
        // Title background comes from counters[3], its text from counters[4].
        painter.setColor(SettingsStore.counters[3]);
        painter.fillRect(0, 0, width, height);
        painter.setColor(SettingsStore.counters[4]);
        painter.setFont(Geometry.getFont(modeFlag));
        painter.drawText(text, 0, 0, width, height, 2, 2, "...", true, 1);
        WebClient.canvas.paintOverlay(painter, 0, 0, width, height);
        painter.commit();
    }

    private void handleInput(int keyCode, int[] state) {
        if (listSelector.state == 0) {
            // Key -2003 on the first selector item scrolls to the end and clears mask 4, so no
            // later handling runs.
            if (keyCode == -2003 && listSelector.selected == 0) {
                scrolledToEnd = true;
                currentPage().setScrollPosition(50, listSelector.getY() + listSelector.getHeight2());
                markDirty(128);
                state[0] = Geometry.clearMask(state[0], 4);
                return;
            }
            if (listSelector.handleKey(keyCode, state)) {
                markDirty(4);
            }
            // Collapses the header only when idle, not busy, and mask 2 is set in state[0].
            if (keyCode == 6 && keyPhase == 0 && !currentPage().isBusy() && Geometry.hasMask(state[0], 2)) {
                scrollUp();
            }
        } else if (Geometry.hasMask(state[0], 4)) {
            if (keyCode == 1) {
                scrollDown();
            }
        } else if (listSelector.state != 2) {
            state[0] = Geometry.clearMask(state[0], 1);
        }
    }

    public final void setListMode(int mode) {
        // Mode 3 restores the saved mode; any other mode saves the current one first.
        if (mode == 3) {
            mode = savedListMode;
        } else {
            savedListMode = (byte) listSelector.state;
        }
        // Redraws only when setState reports a change.
        if (listSelector.setState(mode)) {
            markDirty(112);
            dirty = true;
        }
    }

    /**
     * Style 0 with defaultOffset 30 and a 20 px visible selector gives 50; style 2 adds no header
     * height.
     */
    public final int getTotalOffset() {
        int total = 0;
        if (listStyle == 0 || listStyle == 1) total += contentHeight;
        if (listSelector.state == 0) total += listSelector.getHeight2();
        return total;
    }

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
                // Three slots: back, an empty middle item, home; soft-key levels 1, 2 and 3 map to
                // them in that order.
                statusBar = new Menu(this, 0, 3);
                statusBar.addLink(backCommand);
                statusBar.addItem(1, (Object) null, -1);
                statusBar.addLink(cmdHome);
            }
        }
        // A 16 px font gives 22, or 33 with capability 18.
        int height = Geometry.getFontHeight(modeFlag) + 6;
        if (Platform.hasCapability18()) height += 11;
        statusBar.setHeight(height);
        statusBar.setWidth(WebClient.canvas.getWidth());
        // Display kinds 0 and 4 start the bar in state 0, all others in state 2.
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
            markDirty(8);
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

    public final void setSoftKey(Command3 link, int level) {
        // Ignored on the five-item style-3 bar.
        if (statusBar.style == 0) {
            // Only the middle key can be cleared by null; a null left or right key is still set as
            // the link.
            if (level == 2 && link == null) {
                statusBar.clearItem(mapSoftKeyIndex(level));
            } else if (getSoftKey(level) != link) {
                // Skips the write when the key is already in place.
                statusBar.setItemLink(mapSoftKeyIndex(level), link);
            }
        }
    }

    public final Command3 getSoftKey(int level) {
        if (statusBar.style == 0) {
            return (Command3) statusBar.getItemData(mapSoftKeyIndex(level));
        }
        // The style-3 bar has no soft keys.
        return null;
    }

    /**
     * Sets only the left and right keys; the middle key is left as it is.
     */
    public final void setSoftKeys(Command3 left, Command3 right) {
        setSoftKey(left, 1);
        setSoftKey(right, 3);
        statusBar.layoutItems();
        markDirty(8);
    }
}
