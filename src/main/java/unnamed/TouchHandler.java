/*
 * Routes each pointer event, coded 0 for press, 1 for move and 2 for release, through a fixed
 * chain of handlers: menus and config, keypad panel, hit regions, status bar, modal and item-list
 * tables, list selector, long-press detection, swipe-gesture recording, and finally the current
 * page's cards. The first handler that consumes the event ends the chain. Coordinates live in
 * shared fields that moveOrigin shifts into a nested frame and shifts back in finally blocks. Long
 * presses are timed by runIdleLoop, which blocks on CardList.lock until handleSelectionEvent
 * notifies it on a press. The loop then polls the static released flag, and spinnerFrame is
 * advanced by drawSpinner, while ignoreRelease makes the release after a completed long press be
 * ignored.
 */
package unnamed;

public final class TouchHandler {
    /**
     * Read from GameCanvas.getInstance() in the constructor, which runs during static
     * initialization, so it holds whatever canvas exists when this class is first loaded.
     */
    private GameCanvas canvas;
    private static TouchHandler instance;
    /**
     * Set false on press by handleSelectionEvent, and set true once a move leaves the 8-pixel box
     * or on release; runIdleLoop checks it after each 60 ms sleep to abandon the long press.
     */
    private static boolean released;
    /**
     * Created and started on the first press and never replaced; handleSelectionEvent only
     * notifies the long-press lock when it exists.
     */
    private static WorkerThread worker;
    /**
     * Long.MAX_VALUE means no press is being timed; when a move or release resets it mid-loop,
     * elapsed in runIdleLoop turns hugely negative, so the 200 ms and 900 ms thresholds stop being
     * met until released is seen.
     */
    private static long pressStartTime;
    /**
     * drawSpinner wraps this to 0..11 before drawing and then increments it, so it reads 12 only
     * between drawing the last frame and the next draw; runIdleLoop needs exactly that value to
     * finish a long press.
     */
    private static int spinnerFrame;
    /**
     * Updated only by accepted move events; used to drop moves arriving under 40 ms apart.
     */
    private static long lastEventTime;
    /**
     * Position of the press; the long press, swipe distance and jitter box are all measured from
     * here.
     */
    private short startX;
    private short startY;
    /**
     * Position of the previous accepted move, updated after each move is dispatched, so deltaX and
     * deltaY are the step since the last move rather than since the press.
     */
    private short anchorX;
    private short anchorY;
    private short curX;
    private short curY;
    /**
     * Narrowed to short, so coordinate differences outside the short range wrap.
     */
    private short deltaX;
    private short deltaY;
    /**
     * Set on a press when capability 18 is missing; the next release shows message 464 once and
     * clears it.
     */
    private static boolean hintPending;

    static {
        // Built eagerly, so the singleton's canvas is bound at class load.
        TouchHandler.instance = new TouchHandler();
        TouchHandler.released = false;
        TouchHandler.worker = null;
        TouchHandler.pressStartTime = Long.MAX_VALUE;
        TouchHandler.spinnerFrame = 0;
        TouchHandler.lastEventTime = 0L;
        TouchHandler.hintPending = false;
    }

    public TouchHandler() {
        this.canvas = GameCanvas.getInstance();
        this.startX = 0;
        this.startY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.curX = 0;
        this.curY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
    }

    public static TouchHandler getInstance() {
        return TouchHandler.instance;
    }

    /**
     * Translates the start, anchor and current points by the same offset, keeping their relative
     * distances. Callers shift by a negative offset to enter a child frame and undo it in finally,
     * so a throw cannot leave the points displaced. Compound assignment on short narrows silently.
     */
    private void moveOrigin(final int n, final int n2) {
        this.startX += n;
        this.startY += n2;
        this.anchorX += n;
        this.anchorY += n2;
        this.curX += n;
        this.curY += n2;
    }

    /**
     * Finds the node under the current point in the item's content and tracks two things: focus,
     * which follows every hit, and the fragment, which is the last hit node and index. A hit on a
     * different node only records it as the fragment and repaints. A release on the same node and
     * index activates it, through the page overlay, the child screen of a group item, or
     * item.activate. For example, a press on node A records A, a release on A activates it, and a
     * release on B instead just records B. It returns whether anything was hit.
     */
    private boolean handlePieceTouch(final int n, final ItemInfo item) {
        boolean found = false;
        // Converts screen coordinates into scrolled content coordinates; the finally block
        // reverses it even on the exception path.
        this.moveOrigin(item.scrollX, item.scrollY);
        try {
            // One-element arrays act as out-parameters that findTargetAt overwrites with the hit
            // node and index.
            final Node[] nodes = { item.rootNode };
            final int[] indices = { -1 };
            // The search rectangle is 1×1 at the current point, so only a node containing that
            // exact pixel counts.
            if (item.navigator.findTargetAt(nodes[0], -2533273968155920L, new int[] { this.curX, this.curY, 1, 1 }, nodes, indices, 1) != null) {
                found = true;
                item.focusBlock = nodes[0];
                item.focusIndex = indices[0];
                if (item.fragmentNode == nodes[0] && item.fragmentIndex == indices[0]) {
                    // a second hit on the same node activates it on release
                    if (n == 2) {
                        final CardList cardList = this.canvas.currentPage();
                        if (cardList.overlay != null) {
                            cardList.overlay.dispatchAction(8, new int[1]);
                        }
                        else if (item != null && item.isGroupItem()) {
                            item.childScreen.dispatchAction(8, new int[1]);
                        }
                        else {
                            final int index = item.activate();
                            this.canvas.requestRepaint(index);
                        }
                    }
                }
                else {
                    item.fragmentNode = nodes[0];
                    item.fragmentIndex = indices[0];
                    // Bumping version marks the item as changed before the repaint.
                    ++item.version;
                    this.canvas.requestRepaint(256);
                }
            }
        }
        catch (Exception ex) {
            // A failure during activation still reports the hit, since found was set before it.
            return found;
        }
        finally {
            this.moveOrigin(-item.scrollX, -item.scrollY);
        }
        return found;
    }

    /**
     * Blocks until a press notifies CardList.lock, then times the press in 60 ms steps. After 200
     * ms it sets touch flag 2 and repaints. If released turns true, it resets and goes back to
     * waiting. Otherwise it fires onLongPress at the press position once the spinner has shown its
     * last frame and at least 900 ms have passed. For example, a press held still for about a
     * second reaches onLongPress, while lifting at 500 ms ends at resetState.
     */
    public final void runIdleLoop() {
        waitLoop:
        while (true) {
            synchronized (CardList.lock) {
                try {
                    // An interrupt is swallowed, and any wakeup, spurious or not, starts a timing
                    // pass.
                    CardList.lock.wait();
                }
                catch (InterruptedException ex) {
                }
            }
            TouchHandler.pressStartTime = System.currentTimeMillis();
            long elapsed;
            do {
                if ((elapsed = System.currentTimeMillis() - TouchHandler.pressStartTime) > 200L) {
                    GameCanvas.touchFlags = (byte) Geometry.setFlag(GameCanvas.touchFlags, 2);
                    GameCanvas.getInstance().requestRepaint(512);
                }
                Geometry.sleep(60L);
                // Checked after the sleep, so a release is noticed up to 60 ms late.
                if (TouchHandler.released) {
                    resetState();
                    continue waitLoop;
                }
            } while (TouchHandler.spinnerFrame < 12 || elapsed < 900L);
            // long press completed
            GameCanvas.getInstance().currentPage().onLongPress(this.startX, this.startY);
            // Setting ignoreRelease after the reset makes onTouch skip dispatching the following
            // release and skip its screen update.
            resetState();
            GameCanvas.ignoreRelease = true;
        }
    }

    /**
     * Undoes everything the timing loop sets: flag 2, the spinner position and the press
     * timestamp, then requests a full repaint. It is called both when a press is abandoned and
     * after a long press fires.
     */
    private static void resetState() {
        GameCanvas.touchFlags = (byte) Geometry.clearMask(GameCanvas.touchFlags, 2);
        TouchHandler.spinnerFrame = 0;
        TouchHandler.pressStartTime = Long.MAX_VALUE;
        GameCanvas.getInstance().requestRepaint(2359418);
    }

    /**
     * n is the action and n2, n3 are screen coordinates. Setup runs first, then the first handler
     * in the chain that accepts the event breaks out of the dispatch block. The anchor update,
     * release hint and screen update always run at the end.
     */
    public final void onTouch(final int n, final int n2, final int n3) {
        if (n == 1) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Throttles moves: with moves at 0, 25 and 45 ms, the 25 ms one is dropped and the 45
            // ms one is kept, since lastEventTime only advances on kept events.
            if (currentTimeMillis - TouchHandler.lastEventTime < 40L) {
                return;
            }
            TouchHandler.lastEventTime = currentTimeMillis;
        }
        // On a device without capability 18, every press resets text selection and editor state,
        // enables touch, zeroes and saves the stored width, and arms the one-time hint.
        if (!Platform.hasCapability18() && n == 0) {
            if (TextSelection.getInstance().isActive()) {
                TextSelection.getInstance().resume();
            }
            if (TextEditor.isCustomMode() && TextEditor.getInstance().inputType == 0) {
                TextEditor.getInstance().reset();
            }
            this.canvas.enableTouch();
            SettingsStore.width = 0;
            SettingsStore.resetAndSave();
            TouchHandler.hintPending = true;
        }
        // Capability 29 is switched on once free memory reaches 2 MiB (2,097,152 bytes), and a
        // full repaint follows.
        if (!Platform.hasCapability29() && Platform.getFreeMemory() >= 2097152L) {
            Platform.getInstance().setCapability(29);
            this.canvas.requestRepaint(2359418);
        }
        TextSelection.getInstance().pause();
        this.curX = (short)n2;
        this.curY = (short)n3;
        switch (n) {
            case 0: {
                this.canvas.hidePopup();
                if (TouchHandler.worker == null) {
                    (TouchHandler.worker = new WorkerThread(13, this)).start();
                }
                GameCanvas.touchState = 0;
                // Clearing touchFlags on every press re-allows one swipe flip and clears the
                // long-press flag for the new press.
                GameCanvas.touchFlags = 0;
                this.anchorX = this.startX = (short)n2;
                this.anchorY = this.startY = (short)n3;
                this.deltaY = 0;
                this.deltaX = 0;
                break;
            }
            case 1: {
                // The step since the previous move, for example anchor 100 and a move to 112 gives
                // deltaX 12; it is used for scrolling in handleStackTouch.
                this.deltaX = (short)(n2 - this.anchorX);
                this.deltaY = (short)(n3 - this.anchorY);
                break;
            }
            case 2: {
                if (TextSelection.getInstance().isActive()) {
                    TextSelection.getInstance().screenDirty = false;
                }
                break;
            }
            default:
                break;
        }
        dispatch:
        if (n != 2 || !GameCanvas.ignoreRelease) {
            if (GameCanvas.isActive()) {
                // With a nonzero config state, an active popup menu wins over the current menu,
                // and either one consumes the event.
                if (this.canvas.config.state != 0) {
                    final CardList cardList = this.canvas.currentPage();
                    boolean consumed;
                    if (cardList.popupMenu != null && cardList.popupMenu.active) {
                        cardList.handleMenuPointer(cardList.popupMenu, this.curX, this.curY, n);
                        consumed = true;
                    }
                    else {
                        final MenuList menuList = cardList.getCurrentMenu();
                        if (menuList != null && menuList.active) {
                            cardList.handleMenuPointer(menuList, this.curX, this.curY, n);
                            consumed = true;
                        }
                        else {
                            consumed = this.canvas.config.state == 0 && this.canvas.config.style == 2;
                        }
                    }
                    if (consumed) {
                        this.canvas.requestRepaint(128);
                        break dispatch;
                    }
                }
                // The config area, then the list selector, then anywhere outside the status bar
                // are tried in turn. The last case sends key 2 to close config state 0. The event
                // continues down the chain only if it lies in the status bar.
                if (this.canvas.config.containsPoint(this.curX, this.curY)) {
                    if (this.canvas.config.handlePointer(n, this.curX, this.curY)) {
                        this.canvas.requestRepaint(4096);
                    }
                }
                else if (this.canvas.listSelector.containsPoint(this.curX, this.curY)) {
                    this.canvas.listSelector.handlePointer(n, this.curX, this.curY);
                }
                else if (this.canvas.config.state == 0 && !this.canvas.statusBar.containsPoint(this.curX, this.curY)) {
                    this.canvas.handleKey(2);
                    this.canvas.refreshMenu();
                }
                if (!this.canvas.statusBar.containsPoint(this.curX, this.curY)) {
                    break dispatch;
                }
            }
            if (KeypadPanel.isRunning() && KeypadPanel.getInstance().onTouch(this.curX, this.curY, n)) {
                break dispatch;
            }
            final Widget findAt;
            // A hit-region widget that accepts the action consumes it; on release without
            // acceptance it is deselected so it does not stay highlighted.
            if (this.canvas.hitRegions != null && (findAt = this.canvas.hitRegions.findAt(this.curX, this.curY)) != null) {
                if (findAt.handleKey(n)) {
                    GameCanvas.getInstance().requestRepaint(112);
                    break dispatch;
                }
                if (n == 2) {
                    findAt.deselect();
                }
            }
            // The status bar takes the event only when no card drag is in progress; touchState is
            // set to 1 by presses inside a card.
            if (GameCanvas.touchState == 0) {
                if (this.canvas.statusBar.containsPoint(this.curX, this.curY)) {
                    if (!TextSelection.getInstance().isActive()) {
                        if (this.canvas.statusBar.handlePointer(n, this.curX, this.curY)) {
                            this.canvas.requestRepaint(8);
                            break dispatch;
                        }
                    }
                    else {
                        TextSelection.getInstance().reset();
                        this.canvas.requestRepaint(2359418);
                    }
                }
                else if (this.canvas.statusBar.clearSelection()) {
                    this.canvas.requestRepaint(8);
                }
            }
            // A modal screen receives every remaining event through the canvas's table, bypassing
            // suggestions, editor and cards.
            if (GameCanvas.isModal()) {
                this.handleTableTouch(this.canvas.canvas, n);
            }
            else if (!UrlSuggestions.getInstance().handlePointer(this.curX, this.curY, n)
                    && (this.canvas.downloadTask == null || !this.canvas.downloadTask.contains(this.curX, this.curY))
                    && !TextEditor.getInstance().handlePointer(this.curX, this.curY, n)) {
                if (GameCanvas.isItemListShown()) {
                    final ItemListScreen itemListScreen = ItemListScreen.getInstance();
                    final byte action = (byte)n;
                    // A release not consumed by the item-list table closes the list.
                    if (!this.handleTableTouch(itemListScreen.menu, action) && action == 2) {
                        itemListScreen.hide();
                    }
                }
                else {
                    // The list selector's tap region is considered only when nothing else is
                    // active: no selector state, no drag, no selection, no flag and no open
                    // screens. Otherwise the selector's highlight is cleared.
                    if (this.canvas.listSelector.state == 0 && GameCanvas.touchState == 0 && !TextSelection.getInstance().isActive() && !GameCanvas.isFlagSet() && !GameCanvas.hasScreens()) {
                        if (GameCanvas.containsPoint(this.canvas.listSelector, this.curX, this.curY)) {
                            final short[] rect = this.canvas.listSelector.getItemRect(0);
                            // pendingTap records whether the point is inside item 0's rectangle;
                            // handleSelectionEvent uses it to allow a long press outside the page
                            // area.
                            if ((GameCanvas.pendingTap = Geometry.contains(this.curX, this.curY, rect[0], rect[1], rect[2], rect[3]))
                                    && this.handleSelectionEvent(this.canvas.currentPage().getCurrentCard(), n)) {
                                break dispatch;
                            }
                            if (n == 2) {
                                GameCanvas.pendingTap = false;
                            }
                            this.canvas.listSelector.handlePointer(n, this.curX, this.curY);
                            break dispatch;
                        }
                        this.canvas.listSelector.clearSelection();
                    }
                    final CardList cardList = this.canvas.currentPage();
                    // handleSelectionEvent consumes press jitter, loading states and ignored
                    // releases. Otherwise gesture recording and the card table see the event.
                    if (!this.handleSelectionEvent(cardList.getCurrentCard(), n)) {
                        boolean gestureHandled = false;
                        // Gestures are not recorded while text selection is in states 2 or 3.
                        if (TextSelection.getInstance().getState() != 2 && TextSelection.getInstance().getState() != 3) {
                            switch (n) {
                                case 0: {
                                    Geometry.resetGesture();
                                    Geometry.gestureCount = 0;
                                    Geometry.gestureFlag = 0;
                                    break;
                                }
                                case 1: {
                                    Geometry.recordPoint(this.curX, this.curY, System.currentTimeMillis());
                                    break;
                                }
                                case 2: {
                                    // Only a release away from the press point can finish a
                                    // gesture. If finishGesture records neither a flag nor a
                                    // count, the release falls through to the card table like a
                                    // tap.
                                    if (!Geometry.isNear(this.curX, this.curY, this.startX, this.startY)) {
                                        Geometry.recordPoint(this.curX, this.curY, System.currentTimeMillis());
                                        Geometry.finishGesture();
                                        if (Geometry.gestureFlag == 0 && Geometry.gestureCount == 0) {
                                            break;
                                        }
                                        // A recognized gesture starts the page animation and skips
                                        // the table, so the release does not also activate a card.
                                        CardList.gestureState = 1;
                                        GameCanvas.lastFrameTime = System.currentTimeMillis();
                                        this.canvas.requestRepaint(112);
                                        gestureHandled = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (!gestureHandled) {
                            this.handleTableTouch(cardList, n);
                        }
                    }
                }
            }
        }
        TextSelection.getInstance().resumeInput();
        boolean b2 = true;
        switch (n) {
            case 1: {
                // Updated after dispatch, so handlers saw the previous anchor and the deltas
                // computed from it.
                this.anchorX = this.curX;
                this.anchorY = this.curY;
                break;
            }
            case 2: {
                if (TouchHandler.hintPending) {
                    this.canvas.showMessage(ResourceCache.getString(464));
                    TouchHandler.hintPending = false;
                }
                // Reached with ignoreRelease still set only when dispatch was skipped; clearing it
                // here re-enables the next release, and the screen update is skipped.
                if (GameCanvas.ignoreRelease) {
                    GameCanvas.ignoreRelease = false;
                    b2 = false;
                }
                break;
            }
            default:
                break;
        }
        if (b2) {
            this.canvas.updateScreen();
        }
    }

    /**
     * Accepts the event only inside the page area and the list's screen rectangle, then works in
     * list-local coordinates. In layout mode 0, a point inside the band from contentX to
     * contentHeight is the option strip. Everything else clears the focused card's hint and goes
     * to handleStackTouch. The strip band always returns true, even when a press changes nothing.
     * Any exception returns false after the origin is restored.
     */
    private boolean handleTableTouch(final CardList list, final int n) {
        if (!Geometry.contains(this.curX, this.curY, 0, 0, this.canvas.canvasWidth, this.canvas.pageHeight)) {
            return false;
        }
        this.moveOrigin(0, 0);
        try {
            if (!Geometry.contains(this.curX, this.curY, list.scrollOffset, list.topInset, list.screenWidth, list.screenHeight)) {
                return false;
            }
            final short boundsX = list.scrollOffset;
            final short boundsY = list.topInset;
            // scrollOffset serves as the list's left edge and topInset as its top; the finally
            // below adds them back.
            this.moveOrigin(-boundsX, -boundsY);
            try {
                if (list.layoutMode == 0 && this.curY >= list.contentX && this.curY <= list.contentHeight) {
                    ItemInfo focusedCard;
                    // Only a press on an idle list with no text selection, whose focused card has
                    // options, switches options.
                    if (!list.isBusy() && !TextSelection.getInstance().isActive() && n == 0 && (focusedCard = list.getFocusedCard()).options != null) {
                        // The outer 10 pixels on either side step to the previous or next option.
                        if (this.curX < 10) {
                            list.switchOption(focusedCard, -1);
                            list.requestRepaint();
                        }
                        else if (this.curX > GameCanvas.getInstance().getWidth() - 10) {
                            list.switchOption(focusedCard, 1);
                            list.requestRepaint();
                        }
                        else {
                            // five option slots, the middle one takes the remainder
                            final int n2 = list.contentWidth - 24;
                            final int n3 = n2 / 5;
                            final int n4 = n3 + n2 % 5;
                            int n5 = 12;
                            for (int i = 0; i < 5; ++i) {
                                if (this.curX >= n5 && this.curX < n5 + ((i == 2) ? n4 : n3)) {
                                    // The slot index is an offset into tabOrder counted from the
                                    // entry equal to the card's levelCount. The option is selected
                                    // only if that position exists and its value is a valid option
                                    // index.
                                    for (int j = 0; j < this.canvas.tabOrder.length; ++j) {
                                        if (this.canvas.tabOrder[j] == focusedCard.levelCount) {
                                            if (j + i < this.canvas.tabOrder.length && this.canvas.tabOrder[j + i] < focusedCard.options.size()) {
                                                list.selectOption(focusedCard, this.canvas.tabOrder[j + i]);
                                                focusedCard.hintMode = 1;
                                                list.requestRepaint();
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                n5 += ((i == 2) ? n4 : n3);
                            }
                        }
                    }
                    return true;
                }
                final ItemInfo focusedCard = list.getFocusedCard();
                if (focusedCard != null) {
                    focusedCard.hintMode = 0;
                }
                return this.handleStackTouch(list, n);
            }
            catch (Exception ex) {
                return false;
            }
            finally {
                this.moveOrigin(boundsX, boundsY);
            }
        }
        catch (Exception ex2) {
            return false;
        }
        finally {
            this.moveOrigin(0, 0);
        }
    }

    /**
     * Works in coordinates relative to contentTop. A point outside the content area, or any
     * exception, still counts as handled, and only a missing current card returns false. Inside
     * the card's view, it handles swipes, scrolling, piece focus and activation, and the item-list
     * selection; the footer is checked afterwards for every point in the content area.
     */
    private boolean handleStackTouch(final CardList list, final int n) {
        if (!Geometry.contains(this.curX, this.curY, 0, list.contentTop, list.innerWidth, list.innerHeight)) {
            return true;
        }
        final short barY = list.contentTop;
        this.moveOrigin(0, -barY);
        try {
            final ItemInfo currentCard = list.getCurrentCard();
            if (currentCard == null) {
                return false;
            }
            // ItemInfo.originX and originY give the card view's top-left in this frame.
            if (Geometry.contains(this.curX, this.curY, ItemInfo.originX(), ItemInfo.originY(), currentCard.viewWidth, currentCard.viewHeight)) {
                ItemInfo.originX();
                ItemInfo.originY();
                this.moveOrigin(0, 0);
                try {
                    boolean moved = false;
                    if (!TextSelection.getInstance().isActive()) {
                        boolean swiped = false;
                        // a wide horizontal drag flips to the neighbouring card
                        if (!Geometry.hasFlag(GameCanvas.touchFlags, 1) && n == 1) {
                            final int n4 = this.curX - this.startX;
                            final int abs = Math.abs(this.curY - this.startY);
                            final int direction = n4 > 0 ? -2005 : -2004;
                            if (Math.abs(n4) > GameCanvas.getInstance().getWidth() >> 2 && abs <= 40
                                    && (!currentCard.needsScroll() || !currentCard.isHorizontal()) && !currentCard.hasStateBit(3)) {
                                this.canvas.currentPage().scrollTo(direction);
                                GameCanvas.touchFlags = (byte) Geometry.setFlag(GameCanvas.touchFlags, 1);
                                swiped = true;
                            }
                        }
                        if (swiped) {
                            return true;
                        }
                    }
                    final short curX = this.curX;
                    final short curY = this.curY;
                    // Cards with option set 1 scroll vertically by page steps on move. On release
                    // they centre the view on the released point, converted through pageStep and
                    // snapY, then activate.
                    if (currentCard.isOptionSet1()) {
                        switch (n) {
                            case 0: {
                                GameCanvas.touchState = 1;
                                // a press on an item (the exit notice's checkbox) focuses it, so the release activates it
                                this.handlePieceTouch(n, currentCard);
                                break;
                            }
                            case 1: {
                                // anchorY is the previous move, so dragging upward gives a
                                // positive step.
                                CardList.scrollVertical(currentCard, currentCard.pageStep(this.anchorY - this.curY));
                                break;
                            }
                            case 2: {
                                GameCanvas.touchState = 0;
                                final int localX = currentCard.pageStep(curX);
                                final int localY = currentCard.snapY(curY);
                                currentCard.scrollTo(localX - (currentCard.contentWidth >>> 1), localY - (currentCard.contentHeight >>> 1));
                                currentCard.activate();
                                this.canvas.requestRepaint(2359418);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else {
                        // Content coordinates, including the card's scroll, are what text
                        // selection and the cursor expect.
                        final int n4 = curX + currentCard.scrollX;
                        final int n3 = curY + currentCard.scrollY;
                        switch (n) {
                            case 0: {
                                GameCanvas.touchState = 1;
                                if (TextSelection.getInstance().isActive()) {
                                    TextSelection.getInstance().queueAction(n4, n3);
                                    break;
                                }
                                this.handlePieceTouch(n, currentCard);
                                break;
                            }
                            case 1: {
                                // Scrolling happens only for drags that began with a press inside
                                // this card, which sets touchState to 1.
                                if (GameCanvas.touchState == 1) {
                                    // Deltas are negated so the content follows the finger:
                                    // dragging 12 pixels right scrolls by -12.
                                    final int n11 = -this.deltaY;
                                    final int n12 = -this.deltaX;
                                    if (TextSelection.getInstance().isActive()) {
                                        TextSelection.lastTouchX = n4;
                                        TextSelection.lastTouchY = n3;
                                        final int anchor = currentCard.scrollY + this.startY;
                                        // The selection anchor is the press point in content
                                        // coordinates; when queueSelect declines the point, the
                                        // drag scrolls instead.
                                        if (!TextSelection.getInstance().queueSelect(n4, n3, anchor)) {
                                            moved = currentCard.scrollByPixels(n12, n11);
                                        }
                                        break;
                                    }
                                    moved = currentCard.scrollByPixels(n12, n11);
                                }
                                break;
                            }
                            case 2: {
                                GameCanvas.touchState = 0;
                                if (TextSelection.getInstance().isActive()) {
                                    TextSelection.getInstance().queueRelease(n4, n3);
                                    break;
                                }
                                if (this.handlePieceTouch(n, currentCard)) {
                                    // The cursor moves only when the release hit a node.
                                    currentCard.cursorX = (short)n4;
                                    currentCard.cursorY = n3;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (moved) {
                        this.canvas.requestRepaint(112);
                    }
                    // In key phase 3, a press on an entry whose key starts with byte 49 or 50
                    // selects it. For 49 the list element itself is the index, and for 50 it is
                    // element 0 of an Object array. A move leaving the selected fragment's
                    // rectangle clears the selection.
                    if (GameCanvas.keyPhase == 3) {
                        final ItemListScreen itemListScreen = ItemListScreen.getInstance();
                        final short pointX = this.curX;
                        final short pointY = this.curY;
                        final byte[] currentKey = itemListScreen.screen.currentBytes();
                        switch (n) {
                            case 0: {
                                if (currentKey != null && (currentKey[0] == 50 || currentKey[0] == 49)) {
                                    final int field = Node.intAttribute(currentKey, CardList.KEY_DEFAULT, 0);
                                    final Object entry = itemListScreen.screen.auxList.elementAt(field);
                                    itemListScreen.selectedIndex = (Integer) (currentKey[0] == 49 ? entry : ((Object[]) entry)[0]);
                                    itemListScreen.app.requestRepaint(64);
                                }
                                break;
                            }
                            case 1: {
                                if (currentKey != null) {
                                    final int parentSpan = Node.offsetX(itemListScreen.screen.fragmentNode);
                                    final int parentIntSpan = Node.offsetY(itemListScreen.screen.fragmentNode);
                                    final Node node = itemListScreen.screen.fragmentNode;
                                    final int slot = itemListScreen.screen.fragmentIndex;
                                    // The fragment's rectangle is its slot box shifted by the
                                    // node's offsets.
                                    if (!Geometry.contains(pointX, pointY, node.xs[slot] + parentSpan, node.ys[slot] + parentIntSpan, node.widths[slot], node.heights[slot])) {
                                        itemListScreen.selectedIndex = -1;
                                        itemListScreen.screen.fragmentNode = null;
                                        itemListScreen.screen.fragmentIndex = -1;
                                        itemListScreen.app.requestRepaint(64);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                catch (Exception ex) {
                    // fall through to the widget check below
                }
                finally {
                    this.moveOrigin(0, 0);
                }
            }
            // A release on an already selected footer widget triggers it. A touch on a widget with
            // flag 2 selects it and makes it active. A previously active widget elsewhere is then
            // deselected.
            if (list.footer != null) {
                final Widget widget = list.footer.findAt(this.curX, this.curY);
                if (widget != null) {
                    if (n == 2 && widget.isSelected()) {
                        widget.handleKey(2);
                    }
                    else if (Geometry.hasFlag(widget.flags, 2)) {
                        widget.select();
                        GameCanvas.getInstance().requestRepaint(256);
                        GameCanvas.getInstance().activeWidget = widget;
                    }
                }
                if (widget != GameCanvas.getInstance().activeWidget && GameCanvas.getInstance().activeWidget != null) {
                    GameCanvas.getInstance().activeWidget.deselect();
                    GameCanvas.getInstance().requestRepaint(256);
                }
            }
        }
        catch (Exception ex) {
            return true;
        }
        finally {
            this.moveOrigin(0, barY);
        }
        return true;
    }

    /**
     * Returns true when the event is consumed here. On press, it decides whether to wake the
     * long-press loop. On move, it swallows jitter within 8 pixels of the press and cancels the
     * long press beyond that. On release, it stops the timer and consumes a release that follows a
     * completed long press. Cards with option set 1 never take part.
     */
    private boolean handleSelectionEvent(final ItemInfo itemInfo, final int n) {
        if (itemInfo.isOptionSet1()) {
            return false;
        }
        switch (n) {
            case 0: {
                TouchHandler.released = false;
                if (TouchHandler.worker != null) {
                    // wake the worker to start long-press detection
                    boolean startSpinner;
                    // The loop is woken only when no screens are open and the page is idle. The
                    // card must have neither option set, and the press must be in the page area or
                    // on the pending tap. Text selection must be off, the overlay active if
                    // present, no other hit-region widget under the point, and the child screen
                    // absent or active.
                    if (GameCanvas.hasScreens()) {
                        startSpinner = false;
                    }
                    else {
                        final CardList cardList = this.canvas.currentPage();
                        if (cardList == null) {
                            startSpinner = false;
                        }
                        else if (cardList.isBusy()) {
                            startSpinner = false;
                        }
                        else {
                            final ItemInfo currentCard = this.canvas.currentPage().getCurrentCard();
                            if (!currentCard.isOptionSet1() && !currentCard.isOptionSet2()) {
                                if (Geometry.contains(this.startX, this.startY, 0, 0, this.canvas.canvasWidth, this.canvas.pageHeight) || GameCanvas.pendingTap) {
                                    Widget findAt;
                                    if (TextSelection.getInstance().isActive()) {
                                        startSpinner = false;
                                    }
                                    else if (cardList.overlay != null && cardList != null && cardList.overlay != null && !cardList.overlay.isActive()) {
                                        startSpinner = false;
                                    }
                                    else if (this.canvas.hitRegions != null && (findAt = this.canvas.hitRegions.findAt(this.curX, this.curY)) != null && findAt != this.canvas.hitRegions) {
                                        startSpinner = false;
                                    }
                                    else {
                                        startSpinner = currentCard.childScreen == null || currentCard.childScreen.isActive();
                                    }
                                }
                                else {
                                    GameCanvas.pendingTap = false;
                                    startSpinner = false;
                                }
                            }
                            else {
                                GameCanvas.pendingTap = false;
                                startSpinner = false;
                            }
                        }
                    }
                    if (startSpinner) {
                        synchronized (CardList.lock) {
                            CardList.lock.notify();
                        }
                    }
                }
                // Presses during loading go no further down the chain.
                if (GameCanvas.isLoading()) {
                    return true;
                }
                break;
            }
            case 1: {
                if (!TouchHandler.released) {
                    // For example, a press at (100,100) and a move to (105,97) is consumed, so
                    // nothing scrolls. A move to (109,100) cancels the long press once, since
                    // released is then true.
                    if (this.curX - this.startX <= 8 && this.curX - this.startX >= -8 && this.curY - this.startY <= 8 && this.curY - this.startY >= -8) {
                        return true;
                    }
                    TouchHandler.released = true;
                    TouchHandler.pressStartTime = Long.MAX_VALUE;
                    GameCanvas.touchFlags = (byte) Geometry.clearMask(GameCanvas.touchFlags, 2);
                }
                if (GameCanvas.ignoreRelease) {
                    return true;
                }
                break;
            }
            case 2: {
                // Releasing stops the timing loop at its next 60 ms check by setting released, and
                // clears the long-press flag.
                GameCanvas.touchFlags = (byte) Geometry.clearMask(GameCanvas.touchFlags, 2);
                TouchHandler.released = true;
                TouchHandler.pressStartTime = Long.MAX_VALUE;
                if (GameCanvas.ignoreRelease) {
                    GameCanvas.ignoreRelease = false;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws one 8×8 square centred on one of 12 points around the press position, about 28 pixels
     * away. Successive calls move it clockwise from the top and change its colour each step. Each
     * call advances spinnerFrame, which runIdleLoop counts.
     */
    public final void drawSpinner(final Painter painter) {
        final int[] array = { 0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14 };
        final int[] array2 = { -28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24 };
        final int[] array3 = { 6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941 };
        painter.save();
        // Wrapping before use keeps the table index within 0..11 after the previous call left it
        // at 12.
        TouchHandler.spinnerFrame %= 12;
        painter.setColor(array3[TouchHandler.spinnerFrame]);
        // The -4 centres the 8×8 square on the circle point.
        painter.translate(this.startX + array[TouchHandler.spinnerFrame] - 4, this.startY + array2[TouchHandler.spinnerFrame] - 4);
        painter.fillRect(0, 0, 8, 8);
        ++TouchHandler.spinnerFrame;
        painter.restore();
    }
}
