package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TextSelection {
    /* ===================================================================== *
     *  Instance fields
     * ===================================================================== */

    // Selection slots: [0] = Node, [1] = int[2] {line index, char offset}
    private Object[] cursorStart = null;
    private Object[] cursorEnd = null;
    private Object[] rangeStart = null;
    private Object[] rangeEnd = null;

    private Vector lineCache = null;
    private int lineCount = 0;
    /**
     * States 2 and 3 differ only in which cursor keys and drags move. A press on the other handle
     * switches between them.
     */
    private byte selectionState = 0;  // 0 idle, 1 placing the cursor, 2 moving the end, 3 moving the start

    public boolean pauseFlag = false;

    // Cursor dimensions
    private byte cursorW = 16;
    private byte cursorH = 16;
    private byte iconW = 16;
    private byte iconH = 16;

    private GameCanvas canvas = null;

    private static final TextSelection instance = new TextSelection();

    // Commands
    private Command3 cmdStartSelect = new Command3(ResourceCache.getString(334), (short) -1);
    private Command3 cmdConfirmSelect = new Command3(ResourceCache.getString(335), (short) -1);
    private Command3 cmdCancelSelect = new Command3(ResourceCache.getString(322), (short) -1);

    public Command3 softLeft = null;
    public Command3 softRight = null;

    private boolean extendingStart = false;
    private boolean extendingEnd = false;
    public boolean screenDirty = false;
    private boolean waiting = false;

    private WorkerThread worker = null;

    private int touchX = 0;
    private int touchY = 0;

    private Object[] pendingSelection = null;

    /**
     * EDGE_ZONE is fixed at class load as one fifth of the canvas height. With a height of 320 it
     * is 64 pixels.
     */
    private static final int EDGE_ZONE = GameCanvas.getInstance().getHeight() / 5;
    public static int lastTouchX = 0;
    public static int lastTouchY = 0;

    private int maxLength = Integer.MAX_VALUE;
    /**
     * This flag is set when the counted selection exceeds maxLength. It hides confirm, restricts
     * drags and stops the scroll worker.
     */
    private boolean ifZero = false;
    /**
     * charCount counts only the spaces added for type-30 entries during getSelectedText.
     */
    public int charCount = 0;
    /**
     * This flag remembers that the current touch began on a handle or dragged it, so the release
     * opens the menu.
     */
    private boolean skipRelease = false;

    /* ===================================================================== *
     *  Construction
     * ===================================================================== */

    /**
     * Singleton constructor. Obtains the GameCanvas reference, caches cursor
     * image dimensions and builds the selection menu once.
     */
    private TextSelection() {
        canvas = GameCanvas.getInstance();

        Image cursorImg = ResourceCache.getImage(53);
        if (cursorImg != null) {
            cursorW = (byte) cursorImg.getWidth();
            cursorH = (byte) cursorImg.getHeight();
        }

        Image iconImg = ResourceCache.getImage(53);
        if (iconImg != null) {
            iconW = (byte) iconImg.getWidth();
            iconH = (byte) iconImg.getHeight();
        }

        buildMenuNow();
    }

    /* ===================================================================== *
     *  Static selection slot helpers — manipulate the Object[2] slots
     * ===================================================================== */

    /**
     * Reset a selection slot to null/null.
     */
    private static void resetSlot(Object[] slot) {
        if (slot != null) {
            slot[0] = null;
            slot[1] = null;
        }
    }

    /**
     * Compute the screen-space rectangle of a selection slot.
     * <p>
     * For text nodes the x coordinate is advanced by the width of the text
     * up to the character offset; for span-split text the matching span is used.
     *
     * @param slot selection slot [0]=Node, [1]=int[2] {line index, char offset}
     * @param ctx  current ItemInfo context
     * @return {x, y, height}, or null if unresolvable
     */
    private static int[] computeBounds(Object[] slot, ItemInfo ctx) {
        Node node = slotBlock(slot);
        int lx = slotX(slot);
        int yOff = slotY(slot);

        byte[] encoded = ItemInfo.bytesAt(node, lx);
        if (encoded == null) {
            return null;
        }

        int[] bounds = new int[3];
        int x;
        int y;

        if (ItemInfo.isZeroOrThirtyTwo(encoded[0])) {
            String txt = Node.readString(encoded, ctx);
            int font = Node.fontOf(encoded, ctx);
            short spanStart = 0;
            int spanIdx = 0;

            if (encoded[0] == 32) {
                short[] entry;
                if (ctx != null && encoded != null) {
                    int idx = Node.intAttribute(encoded, ItemInfo.SHORT_PAIR_FIELDS, 1);
                    entry = (idx == -1) ? null : (short[]) ctx.rowsA.elementAt(idx);
                } else {
                    entry = null;
                }

                // Find the span containing the character offset
                for (int k = 0; k < entry.length; k++) {
                    short spanEnd = entry[k];
                    // Offset -1 always resolves to the first span. Otherwise the loop stops at the
                    // span whose [start, end) range holds the offset, and spanStart becomes that
                    // span's first character.
                    if (yOff == -1 || yOff >= spanStart && yOff < spanEnd) {
                        break;
                    }
                    spanIdx++;
                    spanStart = spanEnd;
                }
                bounds[2] = node.partHeights(lx, ctx)[0];
            } else {
                bounds[2] = node.heights[lx];
            }

            // Measure prefix width within the span
            int wi = Geometry.stringWidth(font, txt.substring(spanStart, Math.max(yOff + 1, spanStart)));

            int[] base = ctx.nodeOffset(node, lx, spanIdx);
            x = base[0] + wi;
            y = base[1];
        } else {
            // Non-text node: use parent-relative bounds directly
            int[] base = ctx.nodeOffset(node, lx);

            // Non-text blocks have only two positions. Offset -1 is their left edge, and any other
            // offset is their right edge.
            if (yOff == -1) {
                x = base[0];
            } else {
                x = base[0] + node.widths[lx];
            }

            y = base[1];
            bounds[2] = node.heights[lx];
        }

        bounds[0] = x;
        bounds[1] = y;

        // Clamp tall items
        if (bounds[2] >= ctx.viewHeight) {
            bounds[1] += bounds[2] - 20;
            bounds[2] = 20;
        }

        return bounds;
    }

    /**
     * Allocate a new empty selection slot.
     *
     * @return slot with null node and -1 indices
     */
    private static Object[] newSlot() {
        Object[] slot = new Object[2];
        slot[0] = null;
        slot[1] = new int[2];

        ((int[]) slot[1])[0] = -1;
        ((int[]) slot[1])[1] = -1;

        return slot;
    }

    /**
     * Create a copy of a selection slot.
     *
     * @param src source slot
     * @return new slot with the same node and values
     */
    private static Object[] copySlot(Object[] src) {
        Object[] dup = newSlot();
        assignSlot(dup, src);
        return dup;
    }

    /**
     * Assign source slot values into a destination slot in-place.
     *
     * @param dst destination slot (modified)
     * @param src source slot (read-only)
     */
    private static void assignSlot(Object[] dst, Object[] src) {
        setSlot(dst, slotBlock(src), slotX(src), slotY(src));
    }

    /**
     * Configure a slot in-place with explicit values.
     *
     * @param s    destination slot
     * @param node Node handle
     * @param x    line index
     * @param y    character offset
     */
    private static void setSlot(Object[] s, Node node, int x, int y) {
        s[0] = node;

        setSlotX(s, x);
        setSlotY(s, y);
    }

    /**
     * Set the line index in a selection slot.
     */
    private static void setSlotX(Object[] s, int x) {
        ((int[]) s[1])[0] = x;
    }

    /**
     * Set the character offset in a selection slot.
     */
    private static void setSlotY(Object[] s, int y) {
        ((int[]) s[1])[1] = y;
    }

    /* ===================================================================== *
     *  State management
     * ===================================================================== */

    /**
     * Reset all selection state unconditionally.
     * <p>
     * Clears all slots, frees line cache, resets line count and selection
     * state to idle, restores the card list task and deactivates.
     */
    public final void reset() {
        selectionState = 0x0;

        resetSlot(cursorStart);
        resetSlot(cursorEnd);
        resetSlot(rangeStart);
        resetSlot(rangeEnd);

        cursorStart = null;
        cursorEnd = null;
        rangeStart = null;
        rangeEnd = null;

        if (lineCache != null) {
            lineCache.removeAllElements();
            lineCache = null;
        }

        lineCount = 0;

        canvas.currentPage().setTask(canvas.emptyTask);
        canvas.updateMenu();

        extendingStart = false;
        extendingEnd = false;
        pauseFlag = false;

        canvas.updateScreen();
    }

    /** Post a touch event. */
    private boolean tryKey(int touchAction, int x, int y, int prevY) {
        return processEvent(-1, 0, touchAction, x, y, prevY, -1);
    }

    /** Post a key or command event without touch data. */
    private void postEvent(int eventType, int keyCode, int command) {
        processEvent(eventType, keyCode, -1, 0, 0, 0, command);
    }

    /** Internal event handler — drives the selection state machine. */
    private boolean processEvent(int eventType, int keyCode, int touchAction, int x, int y, int prevY, int command) {
        // The key classes are derived once up front. Key events (type 1) and touch actions 2–4
        // take separate branches in each state.
        boolean evtNav = eventType == 1 && (ItemListScreen.isNavigationKey(keyCode) || ItemListScreen.isMenuKey(keyCode));
        boolean evtConfirm = eventType == 1 && (keyCode == -2035 || keyCode == 8);
        boolean evtGeneric = eventType == 1;
        boolean evtTouch = touchAction == 2 || touchAction == 3 || touchAction == 4;

        CardList cardList = canvas.currentPage();
        ItemInfo ctx = null;
        // Without a current card nothing is handled, and the state is left unchanged.
        if (cardList == null || (ctx = cardList.getCurrentCard()) == null) {
            return false;
        }

        boolean consumed = true;

        if (evtTouch) {
            touchX = x;
            touchY = y;
        }

        try {
            // Command 1 cancels from any state. Command 0 acts only in the idle state.
            if (command == 1) {
                // Cancel: destroy everything
                reset();
            } else {
                switch (selectionState) {
                    case 0:
                        if (command == 0) {
                            // Start — initialize
                            if (cursorStart == null) {
                                // The slots are allocated on first use. reset() drops them to
                                // null, so every session after a cancel allocates them again.
                                cursorStart = newSlot();
                                rangeStart = copySlot(cursorStart);
                            } else {
                                cursorStart[0] = null;
                                rangeStart[0] = null;
                            }

                            if (cursorEnd == null) {
                                cursorEnd = newSlot();
                                rangeEnd = copySlot(rangeEnd);
                            } else {
                                cursorEnd[0] = null;
                                rangeEnd[0] = null;
                            }

                            if (lineCache == null) {
                                lineCache = new Vector();
                            }

                            lineCache.removeAllElements();
                            lineCount = 0;

                            selectionState = 1;

                            // While paused, the first cursor is not placed and no start command is
                            // offered. State 1 places it on the next key event.
                            if (pauseFlag) {
                                softLeft = null;
                            } else {
                                buildSelection(ctx);
                                softLeft = cmdStartSelect;
                            }
                            softRight = cmdCancelSelect;

                            canvas.updateMenu();
                        }
                        break;

                    case 1:
                        if (evtGeneric) {
                            // With no cursor yet, any key places one inside the viewport before
                            // the key itself is handled.
                            if (isEmpty(cursorStart)) {
                                buildSelection(ctx);
                                canvas.setSoftKeys(cmdStartSelect, cmdCancelSelect);
                            }

                            if (evtConfirm) {
                                // Fix the first cursor and start moving the end
                                selectionState = 2;
                                canvas.setSoftKeys((Command3) null, cmdCancelSelect);

                                // Confirming copies the first cursor into the end cursor. The
                                // selection starts empty, and the arrow keys then move the end.
                                assignSlot(cursorEnd, cursorStart);
                                break;
                            }
                            if (evtNav) {
                                moveSelection(ctx, cursorStart, keyCode);
                            }
                            break;
                        }
                        if (evtTouch) {
                            switch (touchAction) {
                                case 2:
                                    // A press away from the cursor handle clears the cursor. The
                                    // following drag then places a new one at the finger.
                                    if (!isEmpty(cursorStart) && !hasPoint(cursorStart, ctx, x, y)) {
                                        cursorStart[0] = null;
                                        canvas.setSoftKeys((Command3) null, cmdCancelSelect);
                                    }
                                    break;
                                case 3:
                                    if (isEmpty(cursorStart)) {
                                        selectAt(ctx, x, y);
                                    }
                                    if (!isEmpty(cursorStart)) {
                                        assignSlot(cursorEnd, cursorStart);
                                        extendingEnd = true;
                                        selectionState = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    case 2:
                        if (evtGeneric) {
                            if (evtConfirm) {
                                flushLines();
                                break;
                            }
                            if (evtNav) {
                                moveSelection(ctx, cursorEnd, keyCode);
                                updateSelection(ctx);
                            }
                            break;
                        }
                        if (evtTouch) {
                            switch (touchAction) {
                                case 2:
                                    skipRelease = true;
                                    // The assignment in this condition records which handle the
                                    // press hit. A hit on the start handle switches to state 3,
                                    // where the start is moved.
                                    if (extendingStart = hasPoint(cursorStart, ctx, x, y)) {
                                        selectionState = 3;
                                        break;
                                    }
                                    extendingEnd = hasPoint(cursorEnd, ctx, x, y);
                                    break;
                                case 3:
                                    if (extendingEnd) {
                                        queueDrag(cursorEnd, ctx, x, y, prevY);
                                        skipRelease = true;
                                    } else {
                                        // A drag that did not start on the handle is not consumed,
                                        // so the caller can scroll the list. The release then does
                                        // not open the menu.
                                        consumed = false;
                                        skipRelease = false;
                                    }
                                    break;
                                case 4:
                                    // The menu opens only on a release that ends a handle press or
                                    // drag.
                                    if (skipRelease) {
                                        flushLines();
                                        skipRelease = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    case 3:
                        if (evtGeneric) {
                            if (evtConfirm) {
                                flushLines();
                                break;
                            }
                            if (evtNav) {
                                moveSelection(ctx, cursorStart, keyCode);
                                updateSelection(ctx);
                            }
                            break;
                        }
                        if (evtTouch) {
                            switch (touchAction) {
                                case 2:
                                    skipRelease = true;
                                    if (extendingEnd = hasPoint(cursorEnd, ctx, x, y)) {
                                        selectionState = 2;
                                        break;
                                    }
                                    extendingStart = hasPoint(cursorStart, ctx, x, y);
                                    break;
                                case 3:
                                    if (extendingStart) {
                                        queueDrag(cursorStart, ctx, x, y, prevY);
                                        skipRelease = true;
                                    } else {
                                        consumed = false;
                                        skipRelease = false;
                                    }
                                    break;
                                case 4:
                                    if (skipRelease) {
                                        flushLines();
                                        skipRelease = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Unexpected error during selection processing — fail safe
            reset();
        }

        // The pause flag covers a single event and is cleared after every event.
        pauseFlag = false;

        // The card is touched and marked dirty after every event, including ones that were not
        // consumed.
        ctx.version++;
        canvas.requestRepaint(266);

        return consumed;
    }

    /**
     * Place the first cursor inside the current viewport.
     * <p>
     * Uses the block at the current scroll position if it is visible, else
     * the open field position, else the first block found in the viewport.
     * The result is stored in cursorStart and scrolled into view.
     *
     * @param ctx ItemInfo context with root and viewport geometry
     */
    private void buildSelection(ItemInfo ctx) {
        // Locate layout blocks under the current scroll position
        Vector hits = ctx.boundsOf(ctx.focusBlock, ctx.focusIndex);

        boolean hasBlocks = false;
        int[] viewport = {ctx.scrollX, ctx.scrollY, ctx.viewWidth, ctx.viewHeight};

        sw:
        {
            if (hits != null && hits.size() > 0) {
                // Check first hit lies in the viewport
                int[] hit0 = (int[]) ((Object[]) hits.elementAt(0))[1];

                if (Geometry.contains(hit0[0], hit0[1], viewport[0], viewport[1], viewport[2], viewport[3])) {
                    byte[] firstBlock = ItemInfo.bytesAt(ctx.focusBlock, ctx.focusIndex);
                    int yIdx = ctx.focusIndex;

                    // A type-14 block opens a group. The cursor goes on the first block after it
                    // that passes the type mask, and the search gives up at the closing type-15
                    // block.
                    if (firstBlock[0] == 14) {
                        byte[] blk;
                        long types;
                        // Walk forward to the first selectable block before the closing block
                        do {
                            blk = ItemInfo.bytesAt(ctx.focusBlock, ++yIdx);
                            if (blk[0] == 15) {
                                break sw;
                            }
                            types = 1L << blk[0];
                        }
                        while ((types & ~0x8fffecefddd06L) != types);
                        setSlot(cursorStart, ctx.focusBlock, yIdx, -1);
                        hasBlocks = true;
                    } else {
                        setSlot(cursorStart, ctx.focusBlock, yIdx, -1);
                        hasBlocks = true;
                    }
                }
            } else if (ctx.shouldShowMenu()
                    && Geometry.contains(ctx.cursorX, ctx.cursorY, viewport[0], viewport[1], viewport[2], viewport[3])) {
                // Field position is visible — select nearest to it
                hasBlocks = selectAt(ctx, ctx.cursorX, ctx.cursorY);
            }
        }

        if (!hasBlocks) {
            // Shrink the viewport by an eighth of its height at the top
            viewport[0x1] += ctx.viewHeight >> 3;
            viewport[3] -= ctx.viewHeight >> 3;

            Node[] nodeRef = new Node[1];
            int[] yRef = new int[1];
            int[] bounds = new int[2];
            nodeRef[0] = ctx.rootNode;
            yRef[0] = -1;

            Object[] foundSlot;

            // Scan for the first block in the viewport
            scan:
            while (true) {
                if (ctx.navigator.findTargetAt(ctx.rootNode, -2533269673204999L, viewport, nodeRef, yRef, 1) == null) {
                    foundSlot = null;
                    break;
                }

                Vector blocks = ctx.boundsOf(nodeRef[0], yRef[0]);
                if (blocks != null) {
                    int elementCount = blocks.size();
                    int spanIdx = -1;
                    short[] spanTable = null;

                    for (int i = 0; i < elementCount; i++) {
                        Object[] geomRec = (Object[]) blocks.elementAt(i);
                        byte[] blockData = (byte[]) geomRec[0];

                        // The span index counts consecutive type-32 runs, and is reset on the
                        // first other block.
                        if (blockData[0] == 32 && spanIdx == -1) {
                            spanIdx = 0x0;
                            int fieldIndex = Node.intAttribute(blockData, ItemInfo.SHORT_PAIR_FIELDS, 1);
                            spanTable = (short[]) ctx.rowsA.elementAt(fieldIndex);
                        } else if (blockData[0] == 32) {
                            spanIdx++;
                        } else if (spanIdx != -1) {
                            spanIdx = -1;
                        }

                        int[] blockPos = (int[]) geomRec[1];
                        bounds[0x0] = blockPos[0x0];
                        bounds[1] = blockPos[0x1];
                        int blockHeight = blockPos[0x3];

                        boolean within = Geometry.contains(
                                bounds[0], bounds[1],
                                viewport[0], viewport[1],
                                viewport[2], viewport[3])
                                || bounds[1] + blockHeight
                                >= viewport[1] + viewport[3];

                        if (within) {
                            short prefixLen = -1;
                            // Only a later span starts after the previous span's end offset. A
                            // non-span block, or the first span, starts at -1.
                            if (blockData[0] == 32 && spanIdx != 0) {
                                prefixLen = spanTable[spanIdx - 1];
                            }

                            Object[] slot;
                            setSlot(slot = newSlot(), nodeRef[0], yRef[0], prefixLen);
                            foundSlot = slot;
                            break scan;
                        }
                    }
                }
            }

            // foundSlot is null when the scan finds nothing. isEmpty treats null as empty, so the
            // first cursor then stays unset.
            if (!isEmpty(foundSlot)) {
                assignSlot(cursorStart, foundSlot);
                hasBlocks = true;
            }
        }

        if (hasBlocks) {
            scrollToSlot(ctx, cursorStart);
        }
    }

    /**
     * Move a selection cursor in response to a direction key.
     * <p>
     * Horizontal keys step one character; vertical keys step until the
     * cursor reaches the nearest position on the adjacent line. Moves that
     * would make the selection longer than the limit are stopped.
     *
     * @param ctx     ItemInfo context
     * @param slot    slot to move (cursorStart or cursorEnd)
     * @param keyCode key code for direction determination
     */
    private void moveSelection(ItemInfo ctx, Object[] slot, int keyCode) {
        // Cannot move an empty slot
        if (isEmpty(slot)) {
            return;
        }

        // Direction: up/left = -1, otherwise +1
        int dir = keyCode != 1 && keyCode != 2
                && keyCode != -2031 && keyCode != -2033 ? 1 : -1;

        boolean backward = dir == -1;
        // Vertical keys compare screen bounds to reach the adjacent line
        boolean vertical = keyCode == 1 || keyCode == -2031
                || keyCode == 6 || keyCode == -2032;

        byte[] curData = ItemInfo.bytesAt(slotBlock(slot), slotX(slot));

        byte[] firstLine = null;
        boolean lenExceeded = false;
        int selectionWidth = lineCount;

        // The cursor that is not being moved
        Object[] otherSlot = slot == cursorStart ? cursorEnd : cursorStart;

        if (lineCache.size() != 0) {
            firstLine = (byte[]) lineCache.firstElement();
        }

        // Determine which slot is at the start of the selection
        Object[] startSlot, endSlot;
        // The moving slot is treated as the selection start only if its line is the first cached
        // line. Every other case, including an empty cache, treats it as the end.
        if (curData == firstLine) {
            startSlot = slot;
            endSlot   = otherSlot;
        } else {
            startSlot = otherSlot;
            endSlot   = slot;
        }

        // Work in temporary copies
        Object[] tmp = copySlot(slot);
        Object[] dupSlot = copySlot(slot);

        Node dupBlock = slotBlock(tmp);
        int tmpY = slotX(tmp);
        int tmpCharY = slotY(tmp);

        int[] origBounds = null;
        int[] bestBounds = null;
        boolean lineChanged = false;

        if (vertical) {
            origBounds = computeBounds(tmp, ctx);
            bestBounds = origBounds;
        }

        Node[] nodeRef = new Node[1];
        int[] yRef = new int[1];
        byte[] blockInfo = ItemInfo.bytesAt(dupBlock, tmpY);
        nodeRef[0] = dupBlock;
        yRef[0] = tmpY;

        boolean loadNext = false;

        for (;;) {
            int maxChars = 1;  // non-text blocks have a single position

            boolean text = ItemInfo.isZeroOrThirtyTwo(blockInfo[0]);
            if (text) {
                maxChars = Node.measureBytes(blockInfo, ctx);
            }

            for (;;) {
                commit:
                {
                    advance:
                    {
                        boolean stepped;
                        if (loadNext) {
                            // Entered a new block: start at its near end
                            tmpCharY = backward
                                    ? text ? maxChars - 1 : 0
                                    : -1;
                            loadNext = false;
                            stepped = false;
                        } else {
                            // Offset -1 is the leftmost position, so a backward step below 0 is
                            // not taken here and leaves the block instead. A forward step stops at
                            // maxChars - 1.
                            if (backward && tmpCharY >= 0) {
                                tmpCharY--;
                            } else {
                                if (backward || tmpCharY >= maxChars - 1) {
                                    break advance;
                                }
                                tmpCharY++;
                            }
                            stepped = true;
                        }

                        setSlot(dupSlot, nodeRef[0], yRef[0], tmpCharY);

                        // Track the selection length against the limit
                        if (!isEmpty(cursorStart) && !isEmpty(cursorEnd) && !isSameSlot(otherSlot, dupSlot)) {
                            if (sameBlock(otherSlot, dupSlot)) {
                                selectionWidth = Math.abs(slotY(otherSlot) - slotY(dupSlot));
                                // Within one block the width is recomputed exactly from the two
                                // offsets. The extra "> lineCount" test lets a cursor move back
                                // toward a selection that is already over the limit, because that
                                // move shrinks it.
                                if (selectionWidth > maxLength && selectionWidth > lineCount) {
                                    lenExceeded = true;
                                    break advance;
                                }
                            } else if (stepped) {
                                // A step grows the selection when the start cursor moves backward
                                // or the end cursor moves forward. Any other step shrinks it by
                                // one, which keeps selectionWidth an incremental count across
                                // blocks.
                                if (slot == startSlot && backward
                                        || slot == endSlot && !backward) {
                                    selectionWidth++;
                                    if (selectionWidth > maxLength) {
                                        lenExceeded = true;
                                        break advance;
                                    }
                                } else {
                                    selectionWidth--;
                                }
                            }
                        }

                        setSlot(tmp, nodeRef[0], yRef[0], tmpCharY);

                        if (vertical) {
                            int[] newBounds = computeBounds(tmp, ctx);

                            if (backward) {
                                if (lineChanged) {
                                    // Keep going left until the x position is reached
                                    if (newBounds[0] > origBounds[0] && !isBefore(newBounds, bestBounds)) {
                                        continue;
                                    }
                                    break commit;
                                }
                                // The first step whose bounds end above the original top marks the
                                // change to the previous line. bestBounds records the bounds of
                                // that line for the check above.
                                if (lineChanged = isBefore(newBounds, origBounds)) {
                                    bestBounds = newBounds;
                                }
                                continue;
                            }

                            if (!lineChanged) {
                                if (lineChanged = isBefore(origBounds, newBounds)) {
                                    bestBounds = newBounds;
                                }
                                continue;
                            }

                            // Keep going right until the x position is reached
                            if (newBounds[0] < origBounds[0] && !isBefore(bestBounds, newBounds)) {
                                continue;
                            }
                        }
                        break commit;
                    }

                    // End of the current block: advance to the next one
                    if (!lenExceeded) {
                        loadNext = true;
                        // findNext walks in direction dir, so it moves to the previous or the next
                        // selectable block. A null result means the document edge, and the last
                        // tmp position is then committed.
                        if ((blockInfo = ctx.navigator.findTargetAt(ctx.rootNode, -2533269673204999L, null, nodeRef, yRef, dir)) != null) {
                            break;
                        }
                    }
                }

                // Commit the final position
                scrollToSlot(ctx, tmp);
                assignSlot(slot, tmp);

                // Notify if the length limit was reached
                if (lenExceeded) {
                    GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
                }
                return;
            }
        }
    }

    /**
     * Scroll the view so the slot is inside the viewport, keeping a margin
     * of an eighth of the view height.
     *
     * @return true if the view was scrolled
     */
    private boolean scrollToSlot(ItemInfo ctx, Object[] slot) {
        boolean scrolled = false;
        int[] bounds = computeBounds(slot, ctx);
        int margin = ctx.viewHeight >> 3;
        int delta;

        // The first test scrolls up when the top is inside the top margin. The second scrolls down
        // when the bottom is past the bottom margin. With viewHeight 400 the margin is 50 pixels.
        if ((delta = bounds[1] - (ctx.scrollY + margin)) < 0
                || (delta = bounds[1] + bounds[2] - (ctx.scrollY + ctx.viewHeight - margin)) > 0) {
            scrolled = ctx.scrollByPixels(0, delta);
        }

        if (scrolled) {
            // The canvas is notified only when a scroll actually happened.
            canvas.requestRepaint(112);
        }

        return scrolled;
    }

    /**
     * @return true if bounds rect a ends before bounds rect b (line order)
     */
    private static boolean isBefore(int[] a, int[] b) {
        // a's bottom must be above b's top
        return a[0x1] + a[0x2] <= b[1];
    }

    /**
     * @return true if slot b comes before slot c on screen
     */
    private static boolean isAbove(ItemInfo ctx, Object[] b, Object[] c) {
        if (isEmpty(b) || isEmpty(c)) {
            return false;
        }

        int[] boundsB = computeBounds(b, ctx);
        int[] boundsC = computeBounds(c, ctx);

        return boundsB[0x1] == boundsC[1] && boundsB[0] < boundsC[0]
                || boundsB[1] < boundsC[1];
    }

    /**
     * Rebuild the line cache from the current selection range.
     * <p>
     * Traverses layout nodes between the two cursors, adding each line to
     * the cache and counting the selected characters; line-breaking
     * containers are counted once. Then updates the soft keys.
     *
     * @param ctx ItemInfo context
     */
    private void updateSelection(ItemInfo ctx) {
        // The rebuild runs only when a cursor has moved away from the position last painted into
        // rangeStart/rangeEnd. Otherwise only the soft keys are refreshed.
        if (!isEmpty(cursorStart) && !isEmpty(cursorEnd)
                && (!isSameSlot(cursorStart, rangeStart) || !isSameSlot(cursorEnd, rangeEnd))) {
            // Clear and rebuild the line cache
            lineCache.removeAllElements();

            lineCount = 0;

            if (sameBlock(cursorStart, cursorEnd)) {
                // Same block
                byte[] curData = ItemInfo.bytesAt(slotBlock(cursorStart), slotX(cursorStart));

                if (ItemInfo.isZeroOrThirtyTwo(curData[0])) {
                    lineCount += Math.abs(slotY(cursorStart) - slotY(cursorEnd));
                }

                lineCache.addElement(curData);
            } else {
                // Walk the layout tree between the two cursors
                Node[] nodeRef = new Node[1];
                int[] yRef = new int[1];
                boolean inRange = false;
                boolean startFirst = false;
                nodeRef[0] = ctx.rootNode;
                yRef[0] = -1;

                // The search starts with the types of both cursor lines, type 0 and bit 32, so the
                // walk can find the cursors. After the range opens, more container types are added
                // so that containers between the cursors are visited too.
                long searchTypes = 1L << typeOf(cursorStart) | 1L << typeOf(cursorEnd) | 1L | 0x100000000L;

                boolean foundEnd = false;
                Node prevNode = null;
                byte[] curData;

                do {
                    curData = ctx.navigator.findTargetAt(ctx.rootNode, searchTypes, null, nodeRef, yRef, 1);

                    if (curData != null) {
                        boolean hit;
                        if (inRange) {
                            // Look for the cursor that closes the range
                            if (hit = isSlotAt(startFirst ? cursorEnd : cursorStart, nodeRef[0], yRef[0])) {
                                foundEnd = true;
                            }
                        } else {
                            if (hit = isSlotAt(cursorStart, nodeRef[0], yRef[0])) {
                                inRange = true;
                                startFirst = true;
                            } else if (hit = isSlotAt(cursorEnd, nodeRef[0], yRef[0])) {
                                inRange = true;
                            }

                            if (inRange) {
                                if (prevNode == null) {
                                    prevNode = nodeRef[0];
                                }
                                searchTypes |= 0x40381006L;
                            }
                        }

                        // Accumulate lines and character counts
                        if (inRange) {
                            switch (curData[0]) {
                                case 0x0:
                                case 0x20: {
                                    // A line is added for the previous node when the walk moves
                                    // into another node. Type-21 nodes count only when they are
                                    // the last child of their parent, so a run of them yields a
                                    // single break.
                                    if (prevNode != nodeRef[0] && (prevNode.data[0] != 21
                                            || prevNode.data[0] == 21 && prevNode.parent != null
                                            && prevNode.parent.indexOf(prevNode) == prevNode.parent.count - 1)) {
                                        addLine(prevNode.data);
                                    }

                                    prevNode = nodeRef[0];

                                    int w = Node.measureBytes(curData, ctx);
                                    // On the closing cursor's line, the count is offset + 1
                                    // characters. On the opening line it is w - 1 - offset. For
                                    // example, w = 10 with the opening offset 3 counts 6
                                    // characters, and lines fully inside the range count all w.
                                    int count = hit
                                            ? foundEnd ? slotY(startFirst ? cursorEnd : cursorStart) + 1
                                            : w - 1 - slotY(startFirst ? cursorStart : cursorEnd) : w;

                                    lineCount += count;
                                    lineCache.addElement(curData);
                                    break;
                                }
                                case 0x1:
                                case 0x13:
                                case 0x14:
                                case 0x15:
                                    // Descend into the container
                                    nodeRef[0] = (Node) nodeRef[0].children[yRef[0]];
                                    yRef[0] = -1;

                                    // Type 21 is left out here. It is counted by the last-child
                                    // rule above instead, so adjacent type-21 siblings do not each
                                    // add a break.
                                    if (curData[0] != 21) {
                                        addLine(curData);
                                    }
                                    break;
                                case 0x2:
                                case 0xC:
                                    addLine(curData);
                                    break;
                                default:
                                    lineCache.addElement(curData);
                                    break;
                            }
                        }

                        if (foundEnd) {
                            break;
                        }
                    }
                } while (curData != null);
            }

            // Handle overflow
            if (lineCount > maxLength) {
                ifZero = true;

                GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
            } else {
                ifZero = false;

                GameCanvas.getInstance().updateScreen();
            }
        }

        // Confirm only if something is selected and within the limit
        canvas.setSoftKeys(
                lineCount != 0 && !ifZero ? cmdConfirmSelect : null,
                cmdCancelSelect);
    }

    /**
     * Append a line-breaking container to the line cache unless the last
     * cached entry already is one.
     *
     * @param curData line data (byte[])
     */
    private void addLine(byte[] curData) {
        // Only line-breaking container types count
        if (curData[0] != 2
                && curData[0] != 1
                && curData[0] != 12
                && curData[0] != 20
                && curData[0] != 19
                && curData[0] != 21) {
            return;
        }

        boolean shouldAdd = false;

        // Consecutive line breaks collapse into one. A container is skipped when the last cached
        // entry is already one of these types, so the count goes up at most once per run.
        if (lineCache.size() != 0) {
            byte[] lastCached = (byte[]) lineCache.lastElement();
            // Only the first byte decides whether an entry is a line-breaking container. The same
            // six types are tested in getSelectedText, and both lists must stay in step.
            if (curData != lastCached
                    && lastCached[0] != 2 && lastCached[0] != 1 && lastCached[0] != 12 && lastCached[0] != 20
                    && lastCached[0] != 19 && lastCached[0] != 21) {
                shouldAdd = true;
            }
        } else {
            shouldAdd = true;
        }

        if (shouldAdd) {
            lineCount++;
            lineCache.addElement(curData);
        }
    }

    /**
     * @return true if slot s points to the given node and index
     */
    private static boolean isSlotAt(Object[] s, Node node, int idx) {
        return slotBlock(s) == node && slotX(s) == idx;
    }

    /**
     * @return true if slot s points to the given line data
     */
    private static boolean holdsLine(Object[] s, byte[] lineData) {
        return ItemInfo.bytesAt(slotBlock(s), slotX(s)) == lineData;
    }

    /**
     * @return true if two slots share the same node and line index
     */
    private static boolean sameBlock(Object[] a, Object[] b) {
        return slotBlock(a) == slotBlock(b) && slotX(a) == slotX(b);
    }

    /**
     * @return true if slot has null node reference
     */
    private static boolean isEmpty(Object[] s) {
        return slotBlock(s) == null;
    }

    /**
     * Place the first cursor on the text position nearest to the given coordinates.
     */
    private boolean selectAt(ItemInfo ctx, int x, int y) {
        Object[] nearest = findNearest(ctx, x, y);
        if (!isEmpty(nearest)) {
            assignSlot(cursorStart, nearest);
            return true;
        }
        return false;
    }

    /**
     * Handle drag input — move the dragged slot to the nearest position
     * and scroll if needed.
     * <p>
     * While the length limit is exceeded, moves that would grow the
     * selection are refused with a message.
     *
     * @param ctx    ItemInfo context
     * @param slot   slot being dragged
     * @param x      drag x coordinate
     * @param y      drag y coordinate
     * @param origY  previous y coordinate (gives the scroll direction)
     */
    private void updateDrag(ItemInfo ctx, Object[] slot, int x, int y, int origY) {
        try {
            Object[] nearest = findNearest(ctx, x, y);
            if (nearest == null) {
                return;
            }

            Object[] otherSlot = null;

            // The length check runs only after updateSelection has flagged the selection as over
            // the limit (ifZero) and while an end is being moved. It refuses only drags that would
            // grow the selection further, so a drag that shrinks it still goes through.
            if (ifZero && (selectionState == 2 || selectionState == 3) && lineCache.size() != 0) {
                byte[] curData = ItemInfo.bytesAt(slotBlock(slot), slotX(slot));
                byte[] firstLine = (byte[]) lineCache.firstElement();
                byte[] lastLine = (byte[]) lineCache.lastElement();

                // Within one block the growing direction depends on which side of the fixed cursor
                // the dragged one sits. If the other offset is smaller, moving further right or
                // down grows the selection. Otherwise moving left or up grows it.
                if (sameBlock(slot, nearest)) {
                    // The slot not being dragged
                    if (slot == cursorEnd) {
                        otherSlot = cursorStart;
                    } else if (slot == cursorStart) {
                        otherSlot = cursorEnd;
                    }
                    if (slotY(otherSlot) < slotY(slot)) {
                        if (isAbove(ctx, slot, nearest)) {
                            GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
                            return;
                        }
                    } else {
                        if (isAbove(ctx, nearest, slot)) {
                            GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
                            return;
                        }
                    }
                } else {
                    // Across blocks the dragged cursor is either on the first or the last cached
                    // line. Dragging the first-line cursor upward, or the last-line cursor
                    // downward, would add text, so both are refused.
                    if (curData == firstLine && isAbove(ctx, nearest, slot)) {
                        GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
                        return;
                    }
                    if (curData == lastLine && isAbove(ctx, slot, nearest)) {
                        GameCanvas.getInstance().showMessage(ResourceCache.getString(379));
                        return;
                    }
                    // A cross-block drag that passed both checks shrinks the selection, so the
                    // over-limit flag is cleared here. updateSelection sets it again if the new
                    // range is still too long.
                    ifZero = false;
                }
            }

            // No text found — just scroll
            if (isEmpty(nearest)) {
                // Touching no text still scrolls by the drag distance. screenDirty is cleared so
                // the worker does not keep auto-scrolling.
                ctx.scrollByPixels(0, y - origY);

                screenDirty = false;
                return;
            }

            // Same position: scroll through blocks taller than the view
            if (isSameSlot(slot, nearest)) {
                // When the cursor stays on a block taller than the view, the drag scrolls by an
                // eighth of the view. The direction follows the sign of y - origY, so the block
                // can be passed.
                int blockH = Node.heightOf(ctx, slotBlock(slot), slotX(slot));
                if (blockH >= ctx.viewHeight) {
                    ctx.scrollByPixels(0, y - origY < 0 ? -(ctx.viewHeight >>> 3) : ctx.viewHeight >>> 3);
                }
            } else {
                // Different position — move to nearest
                scrollToSlot(ctx, nearest);
                assignSlot(slot, nearest);
            }
        } catch (Exception e) {
            // Ignored; the drag is simply not applied
        }
    }

    /**
     * Find the text position nearest to the given coordinate.
     * <p>
     * Iterates over all layout nodes overlapping a thin horizontal strip
     * at y and measures the distance to every character position.
     *
     * @param ctx ItemInfo context
     * @param x   x coordinate to search from
     * @param y   y coordinate of the search strip
     * @return slot for the nearest position, or null if nothing was found
     */
    private static Object[] findNearest(ItemInfo ctx, int x, int y) {
        Node[] nodeRef = new Node[1];
        int[] yRef = new int[1];
        nodeRef[0] = ctx.rootNode;
        yRef[0] = -1;

        // Search strip at the given y
        int[] searchStrip = {0, y, ctx.viewWidth, 3};

        byte[] blockData;
        Object[] temp = null;
        Object[] bestSlot = null;
        int bestDist = Integer.MAX_VALUE;

        do {
            blockData = ctx.navigator.findTargetAt(ctx.rootNode, -2533269673204999L, searchStrip, nodeRef, yRef, 1);

            if (blockData != null) {
                // Initialize search slots if needed
                if (temp == null) {
                    // bestSlot starts at the first block found, so any hit in the strip returns a
                    // non-empty slot. If the strip is empty the result is null.
                    bestSlot = newSlot();
                    setSlot(bestSlot, nodeRef[0], yRef[0], -1);
                    temp = newSlot();
                }

                temp[0] = nodeRef[0];
                setSlotX(temp, yRef[0]);

                // Last character position
                int maxIdx = 0;
                if (ItemInfo.isZeroOrThirtyTwo(blockData[0])) {
                    maxIdx = Node.measureBytes(blockData, ctx) - 1;
                }

                // Every position from -1 up to the last character is tried, so a touch can also
                // land before the first character.
                for (int idx = -1; idx <= maxIdx; idx++) {
                    setSlotY(temp, idx);
                    int[] bounds = computeBounds(temp, ctx);

                    // Squared distance to the touch position
                    int dist = Math.abs((bounds[0] - x) * (bounds[0] - x)
                            + (bounds[1] - y) * (bounds[1] - y));
                    if (dist < bestDist) {
                        bestDist = dist;
                        assignSlot(bestSlot, temp);
                    }
                }
            }
        } while (blockData != null);

        return bestSlot;
    }

    /**
     * @return true if the given screen point falls on the cursor handle
     *         for this slot (start handle above, end handle below)
     */
    private boolean hasPoint(Object[] slot, ItemInfo ctx, int x, int y) {
        int[] cr = computeBounds(slot, ctx);

        if (slot == cursorStart) {
            // The start handle's hit box is twice the handle size plus one. It is centred on x and
            // sits mostly above the line, matching the handle drawn above the cursor.
            return Geometry.contains(x, y, cr[0] - cursorW - 0x1, cr[1] - cursorH * 3 / 2 - 1, (cursorW << 0x1) + 1, (cursorH << 0x1) + 1);
        }

        // The end handle's box starts half a handle above the line bottom and extends below it,
        // matching the handle drawn below the cursor.
        return Geometry.contains(x, y, cr[0] - cursorW - 0x1, cr[1] + cr[2] - cursorH / 2 - 1, (cursorW << 0x1) + 1, (cursorH << 0x1) + 1);
    }

    /**
     * @return the first byte of the line data for a slot
     */
    private static int typeOf(Object[] s) {
        return ItemInfo.bytesAt(slotBlock(s), slotX(s))[0];
    }

    /**
     * Compute the screen rect (x, y, w, h) of the cursor indicator
     * for a slot. Used for invalidation regions.
     *
     * @param ctx   ItemInfo context
     * @param slot  position to measure
     * @param start true for cursor size with the handle above, false for icon size
     * @return {x, y, width, height} of the cursor rect
     */
    private int[] cursorRect(ItemInfo ctx, Object[] slot, boolean start) {
        int[] rect = new int[4];
        int[] bounds = computeBounds(slot, ctx);

        // Center the cursor icon on the position
        rect[0] = bounds[0] - ((start ? cursorW : iconW) >> 1);
        // The start cursor rect grows upward by the handle height. The end cursor rect only grows
        // downward through the added height.
        rect[1] = bounds[1] - (start ? cursorH : (byte) 0);
        rect[2] = start ? (int) cursorW : iconW;
        rect[2] = rect[2] + 2;
        rect[3] = bounds[2] + (start ? cursorH : iconH);

        return rect;
    }

    /* ===================================================================== *
     *  Editing
     * ===================================================================== */

    /**
     * Open the selection menu on the card list if anything is selected.
     */
    private void flushLines() {
        // The menu is opened only when lines are cached and at least one character or break has
        // been counted. It is rebuilt each time.
        if (lineCache != null && lineCache.size() > 0 && lineCount > 0) {
            canvas.currentPage().showMenu(buildMenuNow(), canvas.currentPage().getCurrentCard(), -1);
        }
    }

    /* ===================================================================== *
     *  Singleton accessor
     * ===================================================================== */

    /**
     * @return the shared TextSelection instance
     */
    public static TextSelection getInstance() {
        return instance;
    }

    /**
     * Initialize and activate text selection.
     * Posts a start event and sets the maximum selection length.
     */
    public final void init() {
        // This event is the start command, so it only takes effect while idle.
        postEvent(-1, 0, 0x0);

        GameCanvas.getInstance();

        int screenLimit = GameCanvas.freeClipboardSpace();

        // Touch devices cap the selection at 2048 characters or the screen limit, whichever is
        // smaller. Other devices use the screen limit alone.
        maxLength = Platform.isTouchUi() ? Math.min(2048, screenLimit) : screenLimit;
    }

    /**
     * Cancel the selection if it is active and wake a waiting scroll thread.
     */
    public final void resume() {
        if (isActive()) {
            // Resuming cancels any active selection and then wakes the scroll worker, which leaves
            // its loop once the state is idle.
            postEvent(-1, 0, 0x1);
        }

        screenDirty = false;

        if (!waiting) {
            return;
        }

        synchronized (this) {
            super.notify();
        }
    }

    /* ===================================================================== *
     *  Slot accessors
     * ===================================================================== */

    /**
     * @return character offset from a slot, or -1 if empty
     */
    private static int slotY(Object[] s) {
        if (s != null && s[0x1] != null) {
            return ((int[]) s[1])[1];
        }
        return -1;
    }

    /**
     * @return line index from a slot, or -1 if empty
     */
    private static int slotX(Object[] s) {
        if (s != null && s[0x1] != null) {
            return ((int[]) s[1])[0x0];
        }
        return -1;
    }

    /**
     * @return Node handle from a slot, or null if slot is null
     */
    private static Node slotBlock(Object[] s) {
        return s == null ? null : (Node) s[0];
    }

    /* ===================================================================== *
     *  Public API — state queries
     * ===================================================================== */

    /**
     * @return true if selection state machine is not idle
     */
    public final boolean isActive() {
        return selectionState != 0;
    }

    /** Low-level key handler. Handles navigation and soft key actions. */
    public final boolean handleKey(CardList cardList, int keyState, int keyCode) {
        if (cardList != null && isActive()) {
            boolean busy = GameCanvas.isActive();

            // Navigation keys: forward to the state machine
            if (!busy && (ItemListScreen.isNavigationKey(keyCode) || ItemListScreen.isMenuKey(keyCode)
                    || keyCode == -2035 || keyCode == 8)) {
                postEvent(1, keyCode, -1);
            } else if (busy || ItemListScreen.isSoftKeyCode(keyCode)) {
                // Softkeys: forward to card list action handler
                cardList.applyAction(keyCode, keyState, new int[]{0});
            }
            // Every key is swallowed while a selection is active, including keys that neither
            // branch handles.
            return true;
        }
        return false;
    }

    /* ===================================================================== *
     *  Public API — event posting (called from pointer hooks)
     * ===================================================================== */

    /** Forward a pointer press to the state machine. */
    public final void queueAction(int x, int y) {
        tryKey(2, x, y, y);
    }

    /** Forward a pointer drag to the state machine. */
    public final boolean queueSelect(int x, int y, int prevY) {
        return tryKey(3, x, y, prevY);
    }

    /** Forward a pointer release to the state machine and clear handles. */
    public final void queueRelease(int x, int y) {
        // Releasing clears the handle flags after the event, so the next press must hit a handle
        // again.
        tryKey(4, x, y, y);
        pauseFlag = false;
        extendingStart = false;
        extendingEnd = false;
    }

    /* ===================================================================== *
     *  Public API — selection state queries
     * ===================================================================== */

    /**
     * @return current state machine state (0 when inactive)
     */
    public final int getState() {
        // The state is reported as 0 whenever the selection is not active.
        return isActive() ? selectionState : 0;
    }

    /**
     * @return true if two slots are equivalent (same node, same line, same char)
     */
    private static boolean isSameSlot(Object[] a, Object[] b) {
        return a != null && b != null
                && slotBlock(a) == slotBlock(b)
                && slotX(a) == slotX(b)
                && slotY(a) == slotY(b);
    }

    /** Set the pause flag. */
    public final void pause() {
        pauseFlag = true;
    }

    /** Clear the pause flag. */
    public final void resumeInput() {
        pauseFlag = false;
    }

    /* ===================================================================== *
     *  Public API — overlay paint
     * ===================================================================== */

    /**
     * Collect screen-space rectangles for the selection cursors.
     * Used to determine invalidation regions.
     *
     * @param out vector to append rect arrays to
     */
    public final void collectRects(Vector out) {
        if (out == null || !isActive()) {
            return;
        }

        ItemInfo ctx = canvas.currentPage().getCurrentCard();

        switch (selectionState) {
            case 1:
                if (isEmpty(rangeStart)) {
                    // Nothing is invalidated until a first cursor has been painted.
                    break;
                }

                int[] cursorR = cursorRect(ctx, rangeStart, true);
                // The start-cursor rect is padded by one pixel on every side when it is
                // invalidated.
                cursorR[0] = cursorR[0] - 1;
                cursorR[1] = cursorR[0x1] - 1;
                cursorR[2] = cursorR[0x2] + 2;
                cursorR[3] = cursorR[0x3] + 2;

                out.addElement(cursorR);

                break;
            case 2:
            case 3:
                if (isEmpty(rangeEnd)) {
                    break;
                }

                boolean isDragFirst = 0x3 == selectionState;

                // Previous and current position of the moving cursor
                int[] rEnd = cursorRect(ctx, isDragFirst ? rangeStart : rangeEnd, isDragFirst);
                int[] rStart = cursorRect(ctx, isDragFirst ? cursorStart : cursorEnd, isDragFirst);

                // Full-width band covering both
                int[] bounds = new int[4];
                bounds[0] = 0;
                bounds[1] = Math.min(rEnd[1], rStart[1]);
                bounds[2] = ctx.viewWidth;
                bounds[3] = Math.max(rEnd[1] + rEnd[3], rStart[1] + rStart[3]) - bounds[0x1];

                out.addElement(bounds);

                // The cursor that is not moving is repainted at its own size, using the handle
                // style of the opposite end.
                out.addElement(cursorRect(ctx, isDragFirst ? rangeEnd : rangeStart, !isDragFirst));

                break;

            default:
                break;
        }
    }

    /* ===================================================================== *
     *  Public API — command dispatch
     * ===================================================================== */

    /**
     * Handle command menu selection. Dispatches the corresponding state
     * machine event based on which command was selected.
     *
     * @param cmd the selected Command3
     * @return true if the command was handled
     */
    public final boolean onCommand(Command3 cmd) {
        if (!isActive()) {
            return false;
        }

        if (cmdStartSelect == cmd) {
            // Start and confirm both post the confirm key. Confirm also opens the menu straight
            // away if the selection is not empty.
            postEvent(1, -2035, -1);
        } else if (cmdConfirmSelect == cmd) {
            postEvent(1, -2035, -1);
            flushLines();
        } else if (cmdCancelSelect == cmd) {
            // Reset everything
            postEvent(-1, 0, 0x1);

            if (waiting) {
                synchronized (this) {
                    super.notify();
                }
            }
        }

        return true;
    }

    /* ===================================================================== *
     *  Public API — queries
     * ===================================================================== */

    /**
     * Check whether a line is currently in the selection.
     *
     * @param lineData line to search for
     * @return true if the line is in the selection range
     */
    public final boolean containsLine(byte[] lineData) {
        if (!isActive() || lineCache == null) {
            return false;
        }

        int lineNum = lineCache.size();
        if (lineNum == 0) {
            return false;
        }

        try {
            for (int i = 0; i < lineNum; i++) {
                if (lineData == lineCache.elementAt(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Safe fallback
        }

        return false;
    }

    /* ===================================================================== *
     *  Private helpers
     * ===================================================================== */

    /**
     * Build the selection menu.
     *
     * @return the constructed MenuList
     */
    private static MenuList buildMenuNow() {
        MenuList m = new MenuList();

        m.createItem(ResourceCache.getString(294), 94);
        m.createItem(ResourceCache.getString(276), 5);
        m.createItem(ResourceCache.getString(313), 63);
        m.createItem(ResourceCache.getString(322), 96);

        return m;
    }

    /**
     * Paint both selection cursors with their handles.
     *
     * @return true if the selection is active
     */
    public final boolean paint(Painter g, ItemInfo ctx) {
        if (!isActive()) {
            return false;
        }

        int cursorColor = SettingsStore.isBeginner() ? 0x168AC5 : 0x9CE7;

        // The range slots are overwritten on every paint. This keeps them a snapshot of what is on
        // screen, and collectRects and updateSelection compare against that snapshot.
        assignSlot(rangeStart, cursorStart);

        assignSlot(rangeEnd, cursorEnd);

        // Draw start cursor
        int[] startRect = computeBounds(rangeStart, ctx);

        g.save();
        g.setColor(cursorColor);

        if (startRect != null) {
            // x is clamped so the 2-pixel cursor bar stays inside the view width at the end of a
            // line.
            int px = Math.min(startRect[0], ctx.viewWidth - 2);
            g.fillRect(px, startRect[1], 2, startRect[2]);

            // Handle above the cursor
            Image handleImg;
            if ((handleImg = ResourceCache.getImage(53)) != null) {
                g.drawImage(handleImg, px + 1, startRect[1], 0x1 + 0x20);
            }

            GameCanvas.getInstance().paintBackground(g, px, startRect[1], 2, startRect[2]);
        }

        // Draw end cursor
        int[] endRect = computeBounds(rangeEnd, ctx);

        if (endRect != null) {
            int px = Math.min(endRect[0], ctx.viewWidth - 2);
            g.fillRect(px, endRect[1], 2, endRect[2]);

            // Handle below the cursor
            Image handleImg;
            if ((handleImg = ResourceCache.getImage(53)) != null) {
                g.drawImage(handleImg, px + 1, endRect[1] + endRect[2], 0x1 + 0x10);
            }

            GameCanvas.getInstance().paintBackground(g, px, endRect[1], 2, endRect[2]);
        }

        g.restore();

        return true;
    }

    /* ===================================================================== *
     *  Utility queries
     * ===================================================================== */

    /**
     * Get the selected character range [start, end) for a given line.
     *
     * @param curData line to query
     * @return int[2] {start, end} character range
     */
    public final int[] getLineRange(byte[] curData) {
        ItemInfo ctx = canvas.currentPage().getCurrentCard();
        int yStart = slotY(cursorStart);
        int yEnd = slotY(cursorEnd);

        byte[] firstTok = (byte[]) lineCache.elementAt(0);
        byte[] lastTok = (byte[]) lineCache.elementAt(lineCache.size() - 1);

        if (sameBlock(cursorStart, cursorEnd)) {
            // Same block: range is between the two offsets
            return yStart < yEnd ? new int[]{yStart + 1, yEnd + 1} : new int[]{yEnd + 1, yStart + 1};
        }

        if (curData == firstTok) {
            // First line: from the cursor to the end of text
            int idx;
            if (holdsLine(cursorStart, curData)) {
                idx = slotY(cursorStart);
            } else {
                idx = slotY(cursorEnd);
            }

            idx++;
            int len = Node.measureBytes(curData, ctx);

            // An opening offset at the last character gives idx equal to len + 1. It is clamped to
            // an empty range at the end.
            if (idx > len) {
                return new int[]{len, len};
            }

            return new int[]{idx, len};
        } else if (curData == lastTok) {
            // Last line: from the start of text to the cursor
            int idx = slotY(holdsLine(cursorStart, curData) ? cursorStart : cursorEnd);
            // On the last line the selection runs through the cursor's character, which makes the
            // end exclusive at offset + 1.
            return new int[]{0, idx + 1};
        } else {
            // Middle line: entire text
            int len = Node.measureBytes(curData, ctx);
            return new int[]{0, len};
        }
    }

    /**
     * Extract the selected text and end the selection.
     * <p>
     * Text lines contribute their selected characters, type 30 entries
     * become spaces and line-breaking containers become newlines.
     *
     * @return the selected text, or null if no selection exists
     */
    public final String getSelectedText() {
        String result = null;

        if (isActive()) {
            charCount = 0;

            ItemInfo ctx = canvas.currentPage().getCurrentCard();
            StringBuffer sb = new StringBuffer();

            if (isSameSlot(cursorStart, cursorEnd)) {
                // Empty selection
                result = null;
            } else if (sameBlock(cursorStart, cursorEnd)) {
                // Same block — extract substring
                byte[] lineData = ItemInfo.bytesAt(slotBlock(cursorStart), slotX(cursorStart));

                int idx = Math.min(slotY(cursorStart), slotY(cursorEnd)) + 1;
                int len = Math.max(slotY(cursorStart), slotY(cursorEnd));

                String fullText = Node.readString(lineData, ctx);
                // The same [min + 1, max + 1) rule as getLineRange is used here. max() yields an
                // empty string rather than a negative range.
                String substring = fullText.substring(idx, Math.max(len + 1, idx));
                result = substring;
            } else if (lineCache != null && lineCache.size() > 0) {
                // Multi-line: walk through line cache
                for (int i = 0; i < lineCache.size(); i++) {
                    byte[] lineData = (byte[]) lineCache.elementAt(i);

                    // Type 30 entries become a single space, and only these are counted in
                    // charCount.
                    if (lineData[0] == 30) {
                        sb.append(' ');
                        charCount++;
                        continue;
                    }

                    // Line-breaking containers
                    if (lineData[0] == 2
                            || lineData[0] == 1
                            || lineData[0] == 12
                            || lineData[0] == 20
                            || lineData[0] == 19
                            || lineData[0] == 21) {
                        sb.append('\n');
                        continue;
                    }

                    if (ItemInfo.isZeroOrThirtyTwo(lineData[0])) {
                        String fullText = Node.readString(lineData, ctx);
                        int idx = 0;
                        int len = fullText.length() - 1;

                        if (i == 0) {
                            // First line: from the cursor to the end
                            idx = slotY(holdsLine(cursorStart, lineData) ? cursorStart : cursorEnd);
                            idx++;
                        } else if (i == lineCache.size() - 1) {
                            // Last line: from the start to the cursor
                            len = slotY(holdsLine(cursorStart, lineData) ? cursorStart : cursorEnd);
                        }

                        String substring = fullText.substring(idx, Math.max(len + 1, idx));
                        sb.append(substring);
                    }
                }

                // trim() drops the newlines that leading or trailing containers add.
                result = sb.toString().trim();
            }
        }

        String output = result;
        // Reading the text always ends the selection, even when the result is null.
        resume();

        return output;
    }

    /**
     * @return true if the current card has selectable text content
     */
    public final boolean hasSelectableText() {
        CardList cardList = canvas.currentPage();
        ItemInfo ctx = cardList.getCurrentCard();

        if (!cardList.isBusy() && !ctx.hasStatusBit(5) && ctx.hasRoot()) {
            Node[] nodeRef = new Node[1];
            int[] yRef = new int[1];
            nodeRef[0] = ctx.rootNode;
            yRef[0] = -1;

            // Selectable if any selectable block exists
            if (ctx.navigator.findTargetAt(ctx.rootNode, -2533269673204999L, null, nodeRef, yRef, 1) != null) {
                return true;
            }
        }

        return false;
    }

    /* ===================================================================== *
     *  Edge detection — pointer edge states for auto-scroll
     * ===================================================================== */

    /**
     * Check if the last touch position is in the bottom edge zone
     * (EDGE_ZONE pixels at the bottom of the screen).
     *
     * @return true if in bottom edge zone
     */
    private static boolean isTouchInBottom() {
        return Geometry.contains(lastTouchX, lastTouchY,
                0, GameCanvas.getInstance().getHeight() - EDGE_ZONE,
                GameCanvas.getInstance().getWidth(), EDGE_ZONE);
    }

    /**
     * Check if the last touch position is in the top edge zone
     * (EDGE_ZONE pixels at the top of the screen).
     *
     * @return true if in top edge zone
     */
    private static boolean isTouchInTop() {
        return Geometry.contains(lastTouchX, lastTouchY,
                0, 0, GameCanvas.getInstance().getWidth(), EDGE_ZONE);
    }

    /* ===================================================================== *
     *  Auto-scroll loop — called from background thread
     * ===================================================================== */

    /**
     * Auto-scroll loop for edge scrolling.
     * <p>
     * Keeps dragging the pending slot while the touch is in an edge zone
     * and waits while no scrolling is requested. Ends when the selection
     * becomes idle or the length limit is exceeded.
     */
    public final void runLoop() {
        ItemInfo ctx = canvas.currentPage().getCurrentCard();
        // The loop ends for good once the length limit is exceeded. A later edge drag starts a new
        // worker, because the check in queueDrag looks at isAlive.
        while (!ifZero) {
            if (selectionState == 0) {
                // Selection ended — stop the loop
                return;
            }
            // With no pending edge scroll, the worker blocks on this object's monitor. queueDrag,
            // resume and the cancel command wake it with notify.
            if (!screenDirty) {
                try {
                    waiting = true;
                    screenDirty = false;
                    synchronized (this) {
                        super.wait();
                    }
                } catch (Exception ignored) {
                }
            } else {
                int step;
                // Top edge
                if (isTouchInTop()) {
                    step = Geometry.fontHeight(ctx.font) + 1;
                    updateDrag(ctx, pendingSelection, touchX, touchY, touchY);
                    updateSelection(ctx);
                    // touchY is moved by one item height plus one per step. Each 150 ms tick
                    // therefore drags the cursor one more line toward the edge while the finger
                    // stays still.
                    touchY -= step;
                    canvas.requestRepaint();
                // Bottom edge
                } else if (isTouchInBottom()) {
                    step = Geometry.fontHeight(ctx.font) + 1;
                    // At the bottom the target point is one step below the touch, so the cursor
                    // goes past the visible text and the view scrolls.
                    updateDrag(ctx, pendingSelection, touchX, touchY + step, touchY);
                    updateSelection(ctx);
                    touchY += step;
                    canvas.requestRepaint();
                }
            }
            // Delay between steps
            Geometry.sleep(0x96);
        }
    }

    /* ===================================================================== *
     *  Drag tracking — update edge flags and background thread
     * ===================================================================== */

    /**
     * Process a drag move. Near the screen edges the drag is handed to the
     * background scroll thread; otherwise it is applied immediately.
     *
     * @param slot  drag slot
     * @param ctx   ItemInfo context
     * @param x     touch x coordinate
     * @param y     touch y coordinate
     * @param oldY  previous touch y coordinate
     */
    private void queueDrag(Object[] slot, ItemInfo ctx, int x, int y, int oldY) {
        // Outside the scrollable range: apply directly
        if (touchY > ctx.viewHeight || touchY < 0) {
            screenDirty = false;
            updateDrag(ctx, slot, x, y, oldY);
            updateSelection(ctx);
            return;
        }

        if (!isTouchInBottom() && !isTouchInTop()) {
            // Not near edge — apply drag immediately
            screenDirty = false;
            updateDrag(ctx, slot, x, y, oldY);
            updateSelection(ctx);
        } else {
            // Near edge — schedule auto-scroll via background thread
            screenDirty = true;
            pendingSelection = slot;

            // Only one worker runs at a time. A dead or missing thread is replaced, and a live one
            // is only woken when it is waiting.
            if (worker == null || !worker.isAlive()) {
                worker = new WorkerThread(19, null);
                // waiting is cleared before start so that notify is not sent before the new thread
                // has reached its wait.
                waiting = false;
                worker.start();
            } else if (waiting) {
                // Thread waiting — notify it
                synchronized (this) {
                    super.notify();
                }
            }
        }
    }

}
