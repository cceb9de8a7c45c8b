/*
 * Drives focus navigation, scrolling and form handling for one page model. The instance methods
 * work on fields of the ItemInfo given to the constructor: the Node tree under rootNode, the
 * scroll and view rectangle, and the focus pair focusBlock/focusIndex. Navigation searches the
 * tree for items whose first byte sets a bit in a type mask. It then moves focus or the free
 * cursor and scrolls through scrollBy. Activation dispatches on that type byte to toggle stored
 * values or to build a request from the form records and literal values. A static cache keeps text
 * and password values per URL.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PageNavigator {
    /**
     * Page being navigated. It is set once by the constructor, and the instance methods
     * dereference it without null checks, so it must not be null.
     */
    private ItemInfo model = null;
    public Command3 rootItem = null;
    public Command3 selection = null;
    // entry layout: url hash (chars 0-1), field name hash (chars 2-3), field value
    private static Vector cache = new Vector(20);
    public int mode = 0;

    public PageNavigator(ItemInfo model) {
        this.model = model;
    }

    /**
     * Fills an existing, still empty group slot with one image. The bytes are appended to
     * model.entries and the slot receives an Integer with their index; with three entries already
     * stored, the slot gets 3. Nothing changes for an out-of-range slot, a null image, a missing
     * groups vector or an already filled slot.
     */
    public final void storeImage(int slot, byte[] image) {
        if (this.model.groups == null || slot < 0 || slot >= this.model.groups.size() || image == null) {
            return;
        }

        if (this.model.groups.elementAt(slot) != null) {
            return;
        }

        this.model.entries.addElement(image);
        this.model.groups.setElementAt(new Integer(this.model.entries.size() - 1), slot);
    }

    /**
     * Parses a frame table: a short count, then for each frame an int byte length, that many image
     * bytes (read by Geometry.readAll with 8192 as its last argument) and a short. Each image is
     * appended to the entries of model.navigator's model. frames holds pairs of (entry index,
     * short), so count 3 yields six elements. The array replaces the slot's group and the cursor
     * {slot, 0} is added to groupCursors. Any failure, a truncated stream included, is rethrown
     * unchecked through sneakyThrow.
     */
    public final void loadFrameTable(int slot, byte[] data) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            short count = stream.readShort();
            // count << 1 allocates two shorts per frame; a negative count makes this allocation
            // throw.
            short[] frames = new short[count << 1];

            for (int i = 0; i < count; ++i) {
                byte[] image = Geometry.readAll(stream, stream.readInt(), 8192);
                PageNavigator navigator = this.model.navigator;
                navigator.model.entries.addElement(image);
                frames[i << 1] = (short) (navigator.model.entries.size() - 1);
                frames[(i << 1) + 1] = stream.readShort();
            }

            this.model.groups.setElementAt(frames, slot);
            this.model.groupCursors.addElement(new int[]{slot, 0});
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Overwrites the key at an existing extraRows slot. Unlike addLink, it does not search for
     * duplicates and does not touch groups or entries.
     */
    public final void storeRaw(int slot, byte[] key) {
        if (this.model.extraRows == null || slot < 0 || slot >= this.model.extraRows.size()) {
            return;
        }

        this.model.extraRows.setElementAt(key, slot);
    }

    /**
     * Returns the row of key in extraRows, comparing contents with Geometry.bytesEqual, and
     * appends the key when it is absent. Each appended row also appends one groups element: an
     * Integer index of the appended image, or null when image is null. An existing key returns its
     * row and ignores image. A null or empty key returns -1.
     */
    public final int addLink(byte[] key, byte[] image) {
        if (key == null || key.length == 0) {
            return -1;
        }

        int index = -1;
        if (key != null && key.length != 0) {
            int size = this.model.extraRows.size();

            for (int i = 0; i < size; ++i) {
                if (Geometry.bytesEqual(key, (byte[]) this.model.extraRows.elementAt(i))) {
                    index = i;
                    break;
                }
            }
        }

        if (index == -1) {
            this.model.extraRows.addElement(key);
            index = this.model.extraRows.size() - 1;
            if (image != null) {
                this.model.entries.addElement(image);
                this.model.groups.addElement(new Integer(this.model.entries.size() - 1));
            } else {
                this.model.groups.addElement(null);
            }
        }

        return index;
    }

    /**
     * Maps a group slot to image bytes in model.entries. A null slot gives null, and an Integer is
     * the entry index directly. A short[] frame table is indexed by the group's current frame from
     * indexOfGroup, taken modulo the array length and then doubled, so frame 1 in a four-element
     * table reads frames[2]. Any other object falls back to entry 0.
     */
    public final byte[] linkData(int slot) {
        Object entry = this.model.groups.elementAt(slot);
        int index = 0;
        if (entry == null) {
            return null;
        } else {
            if (entry instanceof Integer) {
                index = (Integer) entry;
            } else if (entry instanceof short[]) {
                int frame = this.model.indexOfGroup(slot);
                short[] frames = (short[]) entry;
                index = frames[frame % frames.length << 1];
            }

            return (byte[]) this.model.entries.elementAt(index);
        }
    }

    /**
     * Forward search (direction 1) with no rectangle filter, continuing after the position held in
     * nodes[0]/indexes[0].
     */
    public final byte[] findTarget(Node limit, long typeMask, Node[] nodes, int[] indexes) {
        return this.findTargetAt(limit, typeMask, null, nodes, indexes, 1);
    }

    /**
     * Resumes a search from the position in nodes[0]/indexes[0], and on a match overwrites both
     * with the found position, so repeated calls step through successive matches. The first index
     * tried is the stored one plus direction. The exception is -1 going backward, which starts at
     * the last child, so -1 going forward starts at child 0. rect is an optional {x, y, w, h} view
     * filter. Null arrays or a null first node return null.
     */
    public final byte[] findTargetAt(Node limit, long typeMask, int[] rect, Node[] nodes, int[] indexes, int direction) {
        if (nodes != null && nodes[0] != null && indexes != null) {
            return this.searchNode(nodes[0], indexes[0] == -1 && direction == -1 ? nodes[0].count - 1 : indexes[0] + direction, typeMask, rect, limit, null, nodes, indexes, direction);
        } else {
            return null;
        }
    }

    /**
     * Walks the tree in direction order from index, descending into child Nodes and climbing to
     * parents. It returns the first item whose type byte sets a bit in typeMask and records its
     * position in foundNodes/foundIndexes. A child that is the same object as skip is not
     * examined. A nested call receives the child as its limit, so it stops at that child and does
     * not climb; only the outermost loop climbs, with limit reset to rootNode so the walk can
     * reach the end of the tree.
     */
    private byte[] searchNode(Node node, int index, long typeMask, int[] rect, Node limit, Node skip, Node[] foundNodes, int[] foundIndexes, int direction) {
        while (true) {
            boolean forward = direction == 1;
            int[] offset = null;
            byte[] found = null;
            // Moves the filter rectangle into this node's coordinates; the root needs no shift. At
            // the outer level limit is the root and the full offset from the root is subtracted.
            // Inside a nested call the rectangle already carries the parent's shift, so only this
            // node's offsetX/offsetY are subtracted.
            if (rect != null && node != this.model.rootNode) {
                if (limit == this.model.rootNode) {
                    offset = ItemInfo.offsetBetween(limit, node);
                } else {
                    offset = new int[2];
                    offset[0] = Node.offsetX(node);
                    offset[1] = Node.offsetY(node);
                }

                rect[0] -= offset[0];
                rect[1] -= offset[1];
            }

            // The bounds check also ends the scan at once when the start index is -1 or count, as
            // happens after stepping off either end of the child list.
            while (index <= node.count - 1 && index >= 0) {
                if (node.children[index] != skip && (rect == null || this.model.isVisible(node, index, rect[0], rect[1], rect[2], rect[3], 1))) {
                    found = ItemInfo.bytesAt(node, index);
                    // The type byte selects one bit of the mask; type 23, for example, tests bit
                    // 23 (8388608), the mask moveCursor passes.
                    if ((1L << found[0] & typeMask) != 0L) {
                        foundNodes[0] = node;
                        foundIndexes[0] = index;
                        break;
                    }

                    // Descends into container children unless the item is type 25 and
                    // Node.isCollapsed reports it collapsed. The nested search starts at the first
                    // or the last child, depending on direction.
                    if (node.children[index] instanceof Node && (found[0] != 25 || !Node.isCollapsed(found)) && (found = this.searchNode((Node) node.children[index], direction == 1 ? 0 : ((Node) node.children[index]).count - 1, typeMask, rect, (Node) node.children[index], skip, foundNodes, foundIndexes, direction)) != null) {
                        break;
                    }

                    // Clears the bytes of a non-matching item so found is null after the loop
                    // unless a match broke out of it.
                    found = null;
                }

                if (forward) {
                    ++index;
                } else {
                    --index;
                }
            }

            // Undoes the shift applied above, so the caller's rectangle is back in its own
            // coordinates.
            if (rect != null && node != this.model.rootNode) {
                rect[0] += offset[0];
                rect[1] += offset[1];
            }

            if (found != null) {
                return found;
            }

            // With no match here, the search continues at the sibling after (or before) this node
            // in its parent, unless this node is the nested call's limit or the root.
            if (node != limit && node.parent != null) {
                int next = node.parent.indexOf(node) + (direction == 1 ? 1 : -1);
                Node parent = node.parent;
                limit = this.model.rootNode;
                index = next;
                node = parent;
                continue;
            }

            return null;
        }
    }

    /**
     * Scrolls by whole pages less one line, so one line of the old view stays visible. With
     * viewHeight 320 and a 20-pixel font, rows 1 moves down 300 pixels and rows -1 moves up 300.
     */
    public final boolean scrollPage(int columns, int rows) {
        int lineHeight = Geometry.fontHeight(this.model.font);
        return this.scrollDeltaChecked(columns * (this.model.viewWidth - lineHeight), rows * (this.model.viewHeight - lineHeight), false);
    }

    /**
     * Jumps to one end of content that is taller than the view. When viewY is at or past half the
     * scrollable range, it scrolls to the top; otherwise it scrolls to the bottom. With
     * contentHeight 1000 and viewHeight 200 the midpoint is 400: viewY 450 goes to the top and
     * viewY 100 goes to scrollY 800. Content that fits does nothing.
     */
    public final void scrollToBottom() {
        if (this.model.contentHeight <= this.model.viewHeight) {
            return;
        }

        boolean pastMiddle = this.model.viewY >= this.model.contentHeight - this.model.viewHeight >> 1;
        if (pastMiddle) {
            this.model.scrollByPixels(0, 0 - this.model.scrollY);
        } else {
            this.model.scrollByPixels(0, this.model.contentHeight - this.model.viewHeight - this.model.scrollY);
        }

    }

    /**
     * Turns an absolute target into a delta from the current scroll position; panel handling in
     * scrollBy applies when state bit 14 is set.
     */
    public final boolean scrollTo(int x, int y) {
        return this.scrollDeltaChecked(x - this.model.scrollX, y - this.model.scrollY, this.model.hasStateBit(14));
    }

    private boolean scrollDelta(int dx, int dy) {
        return this.scrollDeltaChecked(dx, dy, false);
    }

    /**
     * Scrolls with canvas notification enabled.
     */
    private boolean scrollDeltaChecked(int dx, int dy, boolean panel) {
        return this.scrollBy(dx, dy, panel, true);
    }

    /**
     * Adds the deltas to scrollX/scrollY and clamps each to [0, content size minus view size]. The
     * lower clamp runs last, so content smaller than the view pins the position at 0. In panel
     * mode the return value reports whether pendingTop moved, not whether scrollY did.
     */
    public final boolean scrollBy(int dx, int dy, boolean panel, boolean notify) {
        short oldX = this.model.scrollX;
        int oldY = this.model.scrollY;
        this.model.scrollX += dx;
        short width = (short) this.model.viewWidth;
        short maxX;
        if (this.model.scrollX > (maxX = (short) (this.model.contentWidth - width))) {
            this.model.scrollX = maxX;
        }

        if (this.model.scrollX < 0) {
            this.model.scrollX = 0;
        }

        int previousY = this.model.scrollY;
        this.model.scrollY += dy;
        short height = this.model.viewHeight;
        int maxY;
        if (this.model.scrollY > (maxY = this.model.contentHeight - height)) {
            this.model.scrollY = maxY;
        }

        if (this.model.scrollY < 0) {
            this.model.scrollY = 0;
        }

        boolean moved;
        // In panel mode, the panel moves up by the scroll amount when the new scrollY is at or
        // above pendingTop, and moves down by it when the view bottom passes the panel bottom.
        // Example: pendingTop 100, panel height 300, viewHeight 200, scrollY from 180 to 220: the
        // bottom is 420, which is past 400, so the step is +40. Without state bit 14 this reports
        // no movement.
        if (panel) {
            int delta = this.model.scrollY - previousY;
            if (this.model.hasStateBit(14)) {
                int panelHeight = this.model.panelHeight(this.model.viewHeight);
                int bottom = this.model.scrollY + this.model.viewHeight;
                int amount = Math.abs(delta);
                int step = 0;
                if (this.model.scrollY <= this.model.pendingTop) {
                    step = 0 - amount;
                } else if (bottom > this.model.pendingTop + panelHeight) {
                    step = amount;
                }

                moved = this.scrollOffset(step);
            } else {
                moved = false;
            }
        } else {
            moved = oldX != this.model.scrollX || oldY != this.model.scrollY;
        }

        // Runs only when notify is set and the canvas is in key phase 0 without its flag. After a
        // downward scroll that moved, GameCanvas.scrollUp returns extra pixels that are added to
        // scrollY after the clamp. Otherwise, an upward request that leaves scrollY at 0 calls
        // scrollDown.
        if (GameCanvas.keyPhase == 0 && !GameCanvas.isFlagSet() && notify) {
            if (moved && dy > 0) {
                int extra = GameCanvas.getInstance().scrollUp();
                this.model.scrollY += extra;
            } else if (this.model.scrollY == 0 && dy < 0) {
                GameCanvas.getInstance().scrollDown();
            }
        }
        // Copies the final scroll position, including any extra from scrollUp, into focusX and
        // targetX.
        this.model.focusX = this.model.scrollX;
        this.model.targetX = this.model.scrollY;

        return moved;
    }

    /**
     * Moves keyboard focus one step in direction (1 down, -1 up), returning 256, 258 or 112, while
     * state[0] carries flags between calls. It starts from the current focus or from the first
     * match under the root. If that item is missing or not visible, it restarts among visible
     * matches. It then steps through matches; with byColumn 1 it picks the match nearest the
     * start's x on the first new row. An item that does not fit the inset view leads to a scroll
     * instead of a focus change.
     */
    public final int navigate(int direction, int byColumn, int[] state) {
        Node[] nodes = new Node[1];
        int[] indexes = new int[1];
        boolean restarted = false;
        boolean wrapped = false;
        // Counts search moves. An existing visible focus ends at 1, so the loop passes over it; a
        // first match found from the root ends at 2 and can be accepted as it is.
        int steps = 0;
        byte[] item;
        if (this.model.focusBlock != null && this.model.focusIndex != -1) {
            nodes[0] = this.model.focusBlock;
            indexes[0] = this.model.focusIndex;
            item = (byte[]) nodes[0].children[indexes[0]];
        } else {
            nodes[0] = this.model.rootNode;
            indexes[0] = -1;
            item = this.findTargetAt(this.model.rootNode, -2533273968155920L, null, nodes, indexes, direction);
            steps = 1;
        }

        int margin = 0;
        if (item != null) {
            Vector bounds;
            if ((bounds = this.model.boundsOf(nodes[0], indexes[0])).size() > 0) {
                // margin is the smaller of the item's first bounds height and the font height,
                // minus one; a 40-pixel item with a 16-pixel font gives 15. It shrinks the view
                // used to decide whether the item counts as visible.
                margin = Math.min(((int[]) ((Object[]) bounds.elementAt(0))[1])[3], Geometry.fontHeight(this.model.font)) - 1;
            }

            bounds.removeAllElements();
        }

        short viewX = this.model.viewX;
        int top = this.model.viewY + (direction == 1 ? margin : 0);
        short viewWidth = this.model.viewWidth;
        int height = this.model.viewHeight - margin;
        boolean hidden = !this.model.isVisible(nodes[0], indexes[0], viewX, top, viewWidth, height, 0);
        // For a missing or hidden start, the current position is kept as the search origin only
        // when the item lies at or above the view top going down, or reaches the view bottom going
        // up. Otherwise the search restarts from the root. The loop below then takes visible
        // matches until one passes the inset visibility test.
        if (item == null || hidden) {
            steps = 2;
            boolean keepPosition = false;
            Vector bounds;
            int[] rect;
            if (item != null && (bounds = this.model.boundsOf(nodes[0], indexes[0])).size() > 0
                    && ((rect = (int[]) ((Object[]) bounds.elementAt(0))[1])[1] <= this.model.viewY && direction == 1
                    || direction == -1 && rect[1] + rect[3] >= this.model.viewY + this.model.viewHeight)) {
                keepPosition = true;
            }

            if (!keepPosition) {
                nodes[0] = this.model.rootNode;
                indexes[0] = -1;
            }

            // Each call resumes after the previous match and only returns items intersecting the
            // current view rectangle. The loop ends on null or on the first match that isVisible
            // accepts for the inset view.
            while ((item = this.findTargetAt(this.model.rootNode, -2533273968155920L, new int[]{this.model.viewX, this.model.viewY, this.model.viewWidth, this.model.viewHeight}, nodes, indexes, direction)) != null) {
                int inset = Math.min(((int[]) ((Object[]) this.model.boundsOf(nodes[0], indexes[0]).elementAt(0))[1])[3], Geometry.fontHeight(this.model.font));
                if (this.model.isVisible(nodes[0], indexes[0], this.model.viewX, this.model.viewY + (direction == 1 ? inset : 0), this.model.viewWidth, this.model.viewHeight - inset, 0)) {
                    break;
                }
            }
        } else {
            ++steps;
        }

        int targetY = 0;
        int targetX = 0;
        // Column mode records the start item's left edge, and its bottom (going down) or top
        // (going up), as the reference for picking a match in the next row.
        if (byColumn == 1 && item != null) {
            Vector bounds;
            if ((bounds = this.model.boundsOf(nodes[0], indexes[0])).size() > 0) {
                int[] rect;
                targetY = (rect = (int[]) ((Object[]) bounds.elementAt(0))[1])[1] + (direction == 1 ? rect[3] : 0);
                targetX = rect[0];
            }

            bounds.removeAllElements();
        }

        int bestIndex = -1;
        Node bestNode = null;
        int bestY = -1;
        int bestDistance = -1;

        // Each pass examines item and then advances to the next match. A candidate counts only
        // after the start (steps > 1) and only if it has bounds; without column mode, or right
        // after a wrap, the first such candidate wins.
        while (true) {
            if (item != null) {
                Vector bounds;
                if (steps > 1 && (1L << item[0] & -2533273968155920L) != 0L && (bounds = this.model.boundsOf(nodes[0], indexes[0])).size() > 0) {
                    if (byColumn == 0 || restarted || bounds.size() <= 0) {
                        break;
                    }

                    int[] rect;
                    int x = (rect = (int[]) ((Object[]) bounds.elementAt(0))[1])[0];
                    int y;
                    // Column mode only considers candidates at or beyond the reference line. A
                    // candidate within 5 pixels horizontally wins outright. Once a candidate
                    // starts a different row or is no closer than the best so far, the best is
                    // restored and chosen. With targetX 40 and one row at x 10, 30 and 60, the
                    // distances are 30, 10 and 20, so reaching 60 settles on x 30.
                    if ((y = direction == 1 ? rect[1] : rect[1] + rect[3]) >= targetY && direction == 1 || y <= targetY && direction == -1) {
                        int distance;
                        if ((distance = Math.abs(x - targetX)) < 5) {
                            break;
                        }

                        if (y != bestY && bestY != -1 || distance >= bestDistance && bestDistance != -1) {
                            indexes[0] = bestIndex;
                            nodes[0] = bestNode;
                            item = (byte[]) nodes[0].children[indexes[0]];
                            break;
                        }

                        bestDistance = distance;
                        bestY = y;
                        bestIndex = indexes[0];
                        bestNode = nodes[0];
                    }
                }

                // Steps into a container so the next search starts at its first (or last) child;
                // index -1 is the start marker findTargetAt expects.
                if (nodes[0].children[indexes[0]] instanceof Node) {
                    nodes[0] = (Node) nodes[0].children[indexes[0]];
                    indexes[0] = -1;
                }

                item = this.findTargetAt(this.model.rootNode, -2533273968155920L, null, nodes, indexes, direction);
                ++steps;
                restarted = false;
                // Handles the top going up, or the bottom going down, with no further match on a
                // page where isKindTwoSub3 holds. The view scrolls to the opposite end and the
                // search restarts from the root. The move is marked as a wrap, so focus is set
                // below without visibility checks.
                if ((this.model.viewY == 0 && direction == -1 || this.model.viewY + this.model.viewHeight >= this.model.contentHeight && direction == 1) && item == null && this.model.isKindTwoSub3()) {
                    this.scrollDeltaChecked(0, direction == -1 ? this.model.contentHeight - this.model.viewHeight - this.model.scrollY : -this.model.scrollY, false);
                    nodes[0] = this.model.rootNode;
                    indexes[0] = -1;
                    item = this.findTargetAt(this.model.rootNode, -2533273968155920L, null, nodes, indexes, direction);
                    restarted = true;
                    wrapped = true;
                }
                continue;
            }

            // When the search runs out, column mode falls back to the best candidate seen, which
            // is still the initial null node and -1 index if none qualified.
            if (byColumn == 1) {
                indexes[0] = bestIndex;
                nodes[0] = bestNode;
                item = ItemInfo.bytesAt(nodes[0], indexes[0]);
            }
            break;
        }

        // A wrap sets focus directly and reports 112.
        if (wrapped) {
            this.model.focusBlock = nodes[0];
            this.model.focusIndex = indexes[0];
            return 112;
        }

        int result;
        if (item != null) {
            int[] rect;
            int inset = Math.min((rect = (int[]) ((Object[]) this.model.boundsOf(nodes[0], indexes[0]).elementAt(0))[1])[3],
                    Geometry.fontHeight(this.model.font)) - 1;
            // Only an item that fits the inset view receives focus. The result is 258 instead of
            // 256 when it or the last selected item has type 54.
            if (this.model.isVisible(nodes[0], indexes[0], this.model.viewX, this.model.viewY + (direction == -1 ? inset : 0), this.model.viewWidth, this.model.viewHeight - inset, 0)) {
                this.model.focusBlock = nodes[0];
                this.model.focusIndex = indexes[0];
                byte[] pressed = ItemInfo.bytesAt(this.model.lastSelNode, this.model.lastSelIndex);
                result = item[0] != 54 && (pressed == null || pressed[0] != 54) ? 256 : 258;
            } else {
                // If the item reaches past the view edge behind the move (above the top going
                // down, below the bottom going up), setFocus scrolls to it: centred going up,
                // top-aligned going down. Otherwise the view scrolls a quarter and focus is
                // unchanged.
                if (direction == -1 && rect[1] + rect[3] >= this.model.viewY + this.model.viewHeight || direction == 1 && rect[1] < this.model.viewY) {
                    this.setFocus(nodes[0], indexes[0], direction == -1 ? 2 : 1);
                } else {
                    this.scrollDeltaChecked(0, (this.model.viewHeight >> 2) * direction, false);
                }

                result = 112;
            }

            state[0] = 0;
        } else {
            // With no match at all, the view scrolls a quarter of its height (80 for a 320-pixel
            // view). If that cannot move while going up with flag 1 set in state[0], focus is
            // cleared, flag 6 is set and flag 1 is cleared, returning 256. Every other case resets
            // state[0] to 0 and returns 112.
            if (!this.scrollDeltaChecked(0, (this.model.viewHeight >> 2) * direction, false) && Geometry.hasFlag(state[0], 1) && direction == -1) {
                this.model.focusBlock = null;
                this.model.focusIndex = -1;
                state[0] = Geometry.setFlag(state[0], 6);
                state[0] = Geometry.clearMask(state[0], 1);
                result = 256;
            } else {
                state[0] = 0;
                result = 112;
            }
        }

        return result;
    }

    /**
     * Acts on the focused item according to its type byte, if the index is in range and
     * isVisibleAt accepts it; a Node child is represented by its data bytes. Type 4 flips its
     * value, type 5 sets its value and clears its group, 6 and 7 open pickers or the text editor,
     * 9 opens a choice list, and 13/14/17 go to handleEvent. Type 24 swaps hidden and shown items,
     * 28 opens a link, and any other type goes to the current page's clickBlock. Returns 0 when
     * nothing applies.
     */
    public final int activate() {
        Node node = this.model.focusBlock;
        int index = this.model.focusIndex;
        if (node != null && index >= 0 && index < node.count && this.model.isVisibleAt(node, index)) {
            if (node != null && index != -1) {
                byte[] item = node.children[index] instanceof byte[] ? (byte[]) node.children[index] : ((Node) node.children[index]).data;
                switch (item[0]) {
                    case 4: {
                        // Bit 1 of the int field at 22 blocks changes; types 5, 6, 7 and 9 use the
                        // same test.
                        if (Geometry.hasFlag(Node.readInt(item, 22), 1)) {
                            return 0;
                        }

                        // The int field at 24 indexes this item's entry in model.literals.
                        // copyValue may return the stored current array itself, so the flip can
                        // write into it before storeValue. storeValue clears the current value
                        // when the result equals the initial one, as when flipping back to an
                        // initial '0'.
                        short valueIndex = (short) Node.readInt(item, 24);
                        char[] value;
                        (value = copyValue(this.model.literals, valueIndex))[0] = value[0] == '1' ? '0' : '1';
                        this.storeValue(valueIndex, value, 1);
                        this.submitIfAuto(item);
                        ++this.model.version;
                        return 256;
                    }
                    case 5: {
                        if (Geometry.hasFlag(Node.readInt(item, 22), 1)) {
                            return 0;
                        }

                        short valueIndex = (short) Node.readInt(item, 24);
                        char[] value;
                        // An already set value returns 0. Otherwise the value becomes '1' (the
                        // flip can only go that way here), and every other type-5 field of the
                        // same form whose attribute 0 equals this one's is stored as '0'. The loop
                        // starts at 1 because element 0 is the form header that buildFormRequestAs
                        // reads.
                        if ((value = copyValue(this.model.literals, valueIndex))[0] == '1') {
                            return 0;
                        }

                        value[0] = value[0] == '1' ? '0' : '1';
                        this.storeValue(valueIndex, value, 1);
                        String group = readAttribute(item, 0);
                        Vector form = this.formOf(item);
                        int size = form.size();

                        for (int i = 1; i < size; ++i) {
                            byte[] other;
                            if ((other = (byte[]) form.elementAt(i))[0] == 5 && other != item && group.equals(readAttribute(other, 0))) {
                                this.storeValue((short) Node.readInt(other, 24), new char[]{'0'}, 1);
                            }
                        }

                        this.submitIfAuto(item);
                        ++this.model.version;
                        return 112;
                    }
                    case 6: {
                        // Acts only when the item is not disabled and was not auto-submitted.
                        // INPUT_FIELDS attribute 1 selects the action and attribute 0 holds flags,
                        // where bit 1 cancels. Action 0 picks the first of: status bar command 104
                        // (flag 32), photo capture (flag 16), or a page reload. Action 1 lists one
                        // choice for each of flags 8, 16 and 32. Action 2 opens the panel for this
                        // page.
                        if (!Geometry.hasFlag(Node.readInt(item, 22), 1) && !this.submitIfAuto(item)) {
                            int action = Node.intAttribute(item, ItemInfo.INPUT_FIELDS, 1);
                            int flags;
                            if (Geometry.hasFlag(flags = Node.intAttribute(item, ItemInfo.INPUT_FIELDS, 0), 1)) {
                                return 0;
                            }

                            GameCanvas browser = GameCanvas.getInstance();
                            switch (action) {
                                case 0:
                                    if (Geometry.hasFlag(flags, 32)) {
                                        GameCanvas.getInstance().statusBar.activateItem(GameCanvas.getInstance().statusBar.indexOfCommand((byte) 104));
                                        break;
                                    }

                                    if (Geometry.hasFlag(flags, 16)) {
                                        PhotoCaptureCanvas.show();
                                        break;
                                    }

                                    browser.reloadPage3();
                                    break;
                                case 1: {
                                    Vector options = new Vector(3);
                                    if (Geometry.hasFlag(flags, 8)) {
                                        options.addElement(new Object[]{ResourceCache.getString(136), null, new int[]{1}});
                                    }

                                    if (Geometry.hasFlag(flags, 16)) {
                                        options.addElement(new Object[]{ResourceCache.getString(137), null, new int[]{0}});
                                    }

                                    if (Geometry.hasFlag(flags, 32)) {
                                        options.addElement(new Object[]{ResourceCache.getString(383), null, new int[]{0}});
                                    }

                                    CardList.showChoiceList(options, 6);
                                    break;
                                }
                                case 2:
                                    browser.openPanelAt(this.model);
                                    break;
                                default:
                                    break;
                            }

                            // The same result that showChoiceList returns after showing its list.
                            return 2359418;
                        }

                        return 0;
                    }
                    case 7: {
                        // Sets up the editor with the field value, then reopens it. Mode 1 is used
                        // only when input attribute 1 is not 2, the page is neither busy nor
                        // modal, the item list is hidden, and the UI is not a touch UI with the
                        // editor hidden. On the non-modal path the item is also scrolled into
                        // view. Every other case reopens in mode 0.
                        if (!Geometry.hasFlag(Node.readInt(item, 22), 1) && !this.submitIfAuto(item)) {
                            this.showTextEditor(item);
                            CardList view = GameCanvas.getInstance().currentPage();
                            TextEditor input;
                            byte inputMode;
                            if (Node.intAttribute(item, ItemInfo.inputSchema, 1) != 2 && !view.isBusy() && !view.isModal() && !GameCanvas.isItemListShown()) {
                                GameCanvas.getInstance().scrollIntoView(item);
                                if (Platform.isTouchUi() && !TextEditor.getInstance().isEditorVisible()) {
                                    input = TextEditor.getInstance();
                                    inputMode = 0;
                                } else {
                                    input = TextEditor.getInstance();
                                    inputMode = 1;
                                }
                            } else {
                                input = TextEditor.getInstance();
                                inputMode = 0;
                            }

                            input.reopen(inputMode);
                            return 0;
                        }

                        return 0;
                    }
                    case 9:
                        return this.showChoiceList(item);
                    case 13:
                    case 14:
                    case 17:
                        this.handleEvent(GameCanvas.getInstance().currentPage(), item);
                        return 112;
                    // The item's relation table names one item to hide ('h'), one to show ('e')
                    // and one to focus ('f'). Hiding subtracts that item's height from later
                    // siblings, ancestors and contentHeight; showing adds its height back. Each
                    // lookup starts from a fresh copy of this item's position because the finders
                    // overwrite their arrays. The view then scrolls to 4 pixels above the focused
                    // item.
                    case 24: {
                        Node[] hideNodes = new Node[]{node};
                        int[] hideIndexes = new int[]{index};
                        byte[] hidden;
                        if ((hidden = this.findToHide(hideNodes, hideIndexes)) != null) {
                            int hiddenHeight = hideNodes[0].heights[hideIndexes[0]];
                            Node.hide(hidden);
                            shiftOffsets(hideNodes[0], hideIndexes[0], -hiddenHeight);
                            this.model.contentHeight -= hiddenHeight;
                        }

                        Node[] showNodes = new Node[]{node};
                        int[] showIndexes = new int[]{index};
                        byte[] shown;
                        if ((shown = this.findNext(showNodes, showIndexes)) != null) {
                            int shownHeight = showNodes[0].heights[showIndexes[0]];
                            Node.show(shown);
                            shiftOffsets(showNodes[0], showIndexes[0], shownHeight);
                            this.model.contentHeight += shownHeight;
                        }

                        Node[] focusNodes = new Node[]{node};
                        int[] focusIndexes = new int[]{index};
                        if (this.findNextWithFlag(focusNodes, focusIndexes, 'f') != null) {
                            this.model.focusBlock = focusNodes[0];
                            this.model.focusIndex = focusIndexes[0];
                        }

                        int[] position = this.model.nodeOffset(this.model.focusBlock, this.model.focusIndex);
                        this.scrollTo(position[0], position[1] - 4);
                        ++this.model.version;
                        return 112;
                    }
                    case 28:
                        return this.openLink(item);
                    default:
                        return GameCanvas.getInstance().currentPage().clickBlock(item, this.model);
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Runs a button or link item for view and returns false only for null or an unsupported type.
     * Types 13 and 17 do nothing when disabled. Type 17, and type 13 whose BYTE_FIELDS attribute 0
     * is 1 or 3, submit the form; type 13 with value 2 resets all of its form's values. Type 14
     * sets link state 1 before submitting. Type 54 opens a shortcut from NavShortcutStore and
     * loads its URL, with load mode 6 for entry type 0 and 7 otherwise.
     */
    public final boolean handleEvent(CardList view, byte[] item) {
        if (item == null) {
            return false;
        }

        boolean handled = true;
        switch (item[0]) {
            case 13:
            case 17: {
                if (!Geometry.hasFlag(Node.readInt(item, 22), 1)) {
                    boolean submits = false;
                    switch (item[0]) {
                        case 13: {
                            int type;
                            submits = (type = Node.intAttribute(item, ItemInfo.BYTE_FIELDS, 0)) == 1 || type == 3;
                            break;
                        }
                        case 17:
                            submits = true;
                            break;
                        default:
                            break;
                    }

                    if (submits) {
                        this.submit(item, GameCanvas.getInstance(), view);
                        break;
                    }

                    boolean resets = false;
                    if (item[0] == 13) {
                        resets = Node.intAttribute(item, ItemInfo.BYTE_FIELDS, 0) == 2;
                    }

                    if (resets) {
                        this.resetValues(item, 0);
                    }
                }
                break;
            }
            case 14:
                this.setLinkState(item, (byte) 1);
                this.submit(item, GameCanvas.getInstance(), view);
                break;
            case 54: {
                NavShortcutStore store = NavShortcutStore.getInstance();
                // The slot comes from the page. An entry of type 1 is opened first, and the visit
                // is recorded with slot + 1 before the entry is prompted and its URL loaded.
                int slot = NavShortcutStore.readNavIndex(this.model);
                byte itemState;
                if ((itemState = store.getEntryType(slot)) == 1) {
                    store.openEntry(slot);
                }

                Storage.record(store.getUrl(slot), (byte) (slot + 1), itemState);
                store.promptEntry(slot);
                GameCanvas.getInstance().loadUrl(store.getUrl(slot), store.getFlag(slot), itemState == 0 ? 6 : 7, view);
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Focuses the item at node/index if its type is in the navigation mask. It scrolls first when
     * the item is not visible or align asks for a placement. align 0 or 1 puts the item's top at
     * the view top, 2 centres it, and 3 puts its bottom at the view bottom; other values focus
     * without scrolling. Centring an item at top 500, height 40, in a 200-pixel view gives scrollY
     * 500 + ((40 - 200) >> 1) = 420. Returns false for a bad index, a masked-out type or missing
     * bounds.
     */
    public final boolean setFocus(Node node, int index, int align) {
        if (node != null && index >= 0 && index < node.count) {
            byte[] item = ItemInfo.bytesAt(node, index);
            if ((1L << item[0] & -2533273968155920L) == 0L) {
                return false;
            } else {
                if (!this.model.isVisibleAt(node, index) || align != 0) {
                    Vector bounds;
                    if ((bounds = this.model.boundsOf(node, index)) == null || bounds.size() <= 0) {
                        return false;
                    }

                    int[] rect = (int[]) ((Object[]) bounds.elementAt(0))[1];
                    if (align == 0 || align == 1) {
                        this.scrollDeltaChecked(0, rect[1] - this.model.scrollY, false);
                    } else if (align == 2) {
                        this.scrollDeltaChecked(0, rect[1] + (rect[3] - this.model.viewHeight >> 1) - this.model.scrollY, false);
                    } else if (align == 3) {
                        this.scrollDeltaChecked(0, rect[1] + rect[3] - this.model.viewHeight - this.model.scrollY, false);
                    }
                }

                this.model.focusBlock = node;
                this.model.focusIndex = index;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds and sends the request for item, returning false only when no request can be built; an
     * invalid URL shows an input error instead. A form with exactly one non-empty password field
     * may have its text and password values stored in the static cache, silently or through an
     * ext:cf: confirmation URL. That step is skipped when state bit 12 is set or
     * SettingsStore.index2 is 2. Every request with a valid URL is started.
     */
    public final boolean submit(byte[] item, GameCanvas browser, CardList view) {
        Object[] request;
        if ((request = this.buildRequestFor(item, 0)) == null) {
            return false;
        }

        // request[9][0] is the local flag chosen by resolveTarget; scopeFor maps it to the target
        // page passed in the context.
        ItemInfo target = scopeFor(((int[]) request[9])[0]);
        Object[] context = createContextWithMode(view, this.model, 0, target);
        if (!Geometry.isValidUrl((String) request[0])) {
            browser.showInputError();
        } else {
            ItemInfo page = this.model;
            if (!page.hasStateBit(12) && SettingsStore.index2 != 2) {
                Object[] form = request;
                // On page type 2, the password check uses the first form's values collected in
                // mode 2 under the page URL, rather than the item's own request.
                if (page.pageType == 2) {
                    (form = page.navigator.buildFormRequestAs((Vector) page.records.elementAt(0), null, 0, (byte) 2))[0] = page.url;
                }

                // types parallels the collected fields, with -1 marking password inputs. The scan
                // stops at a second password, so passwordCount 2 means two or more.
                byte[] types = (byte[]) form[12];
                int passwordCount = 0;
                int passwordIndex = -1;
                if (types != null) {
                    for (int i = 0; i < types.length; ++i) {
                        if (types[i] == -1) {
                            passwordIndex = i;
                            if (++passwordCount > 1) {
                                break;
                            }
                        }
                    }
                }

                String[] values;
                boolean singlePassword;
                // values can hold one more leading entry than types, from a name added without a
                // source such as clientAction; the password's value then sits one slot later.
                if (passwordCount == 1 && !Geometry.isEmpty((values = (String[]) form[6])[values.length == types.length ? passwordIndex : passwordIndex + 1])) {
                    singlePassword = true;
                } else {
                    singlePassword = false;
                }

                String[] names;
                String url;
                if (singlePassword && (names = (String[]) form[5]) != null && !Geometry.isEmpty(url = (String) form[0])) {
                    String[] fieldValues = (String[]) form[6];
                    byte[] fieldTypes = (byte[]) form[12];
                    int match = 0;
                    int urlHash = urlHash(url);
                    boolean aligned;
                    // The same alignment rule applies to names: aligned starts at 0; otherwise it
                    // starts at 1 and reads types one position back.
                    int field = (aligned = fieldTypes.length == names.length) ? 0 : 1;

                    // Walks the text (7) and password (-1) fields, up to and including the first
                    // password, comparing each with cached entries for this URL hash and field
                    // name hash. A differing value sets match to 1 and ends the scan; an equal one
                    // sets 2. So 0 means no cached entry was found, and 2 means every entry found
                    // was equal.
                    scan:
                    while (field < names.length) {
                        byte type = aligned ? fieldTypes[field] : fieldTypes[field - 1];
                        if (type != 7 && type != -1) {
                            ++field;
                            continue;
                        }

                        for (int i = 0; i < cache.size(); ++i) {
                            char[] entry = (char[]) cache.elementAt(i);
                            if (urlHash == Geometry.readInt(entry, 0) && names[field].hashCode() == Geometry.readInt(entry, 2)) {
                                if (!fieldValues[field].equals(decodeCached(entry))) {
                                    match = 1;
                                    break scan;
                                }

                                match = 2;
                            }
                        }

                        if (type == -1) {
                            break;
                        }

                        ++field;
                    }

                    // Equal cached values need nothing. With index2 set to 1, new credentials
                    // (match 0) are stored without asking, and the choice there is "1". Any other
                    // case asks through a confirmation URL: choice "2" with message 156 for
                    // changed values, "1" with message 155 for new ones. The form is kept in
                    // request[13].
                    if (match != 2) {
                        if (SettingsStore.index2 == 1 && match != 1) {
                            storeCache(form, match == 1 ? "2" : "1");
                        } else {
                            String message;
                            String choice;
                            if (match == 1) {
                                message = ResourceCache.getString(156);
                                choice = "2";
                            } else {
                                message = ResourceCache.getString(155);
                                choice = "1";
                            }

                            StringBuffer buffer;
                            (buffer = new StringBuffer(message)).append("`");
                            buffer.append(ResourceCache.getString(138));
                            buffer.append(":");
                            buffer.append("`");
                            buffer.append(ResourceCache.getString(139));
                            buffer.append(":");
                            buffer.append("`");
                            buffer.append(choice);
                            // The confirmation text is the message, then two labels each followed
                            // by ':' and then the choice, all separated by '`'. The text is framed
                            // by ext:cf: markers in front of the original URL.
                            request[0] = Geometry.concat("ext:cf:", buffer.toString(), "ext:cf:", (String) request[0]);
                            request[13] = form;
                        }
                    }
                }
            }

            browser.startPageRequest(request, context);
        }

        return true;
    }

    /**
     * Writes state into link-schema field 3 and increments model.version.
     */
    public final void setLinkState(byte[] item, byte state) {
        Node.setIntField(item, ItemInfo.linkSchema, 3, state);
        ++this.model.version;
    }

    /**
     * Moves the free cursor for key 1 (up), 6 (down), 2 (left) or 5 (right). cursorMode 0 searches
     * a strip beside the cursor, focusing items or walking within them. Mode 2 focuses whatever
     * lies under the cursor point. Mode 1 skips the search and only steps and scrolls. Afterwards
     * the cursor is clamped, and the view scrolls near edges and, on pageType 1, across wide
     * type-23 items. The result is 112 after a scroll and 256 otherwise, with 2 or-ed in for type
     * 54.
     */
    public final int moveCursor(int key, int cursorMode, int[] state) {
        int pressedFlag = 0;
        boolean scrolled = false;
        // A cursor outside the view is first recentred; scroll (0, 400) with a 240x320 view puts
        // it at (120, 560).
        if (!Geometry.contains(this.model.cursorX, this.model.cursorY, this.model.scrollX, this.model.scrollY, this.model.viewWidth, this.model.viewHeight)) {
            this.model.cursorX = (short) (this.model.scrollX + (this.model.viewWidth >>> 1));
            this.model.cursorY = this.model.scrollY + (this.model.viewHeight >>> 1);
        }

        short oldX = this.model.cursorX;
        int oldY = this.model.cursorY;
        Node[] nodes = new Node[1];
        int[] indexes = new int[1];

        try {
            // Horizontal steps are 1/32 of the view width (7 pixels for 240); vertical steps come
            // from the canvas scroll position. Edge bands are 1/8 of the view and search strips
            // 1/4.
            int stepX = this.model.viewWidth >>> 5;
            int stepY = GameCanvas.getInstance().getScrollPosition();
            // In mode 1 with an idle canvas, the canvas state is set to 1 and a type-1 task is
            // scheduled 800 ms later.
            if (cursorMode == 1 && GameCanvas.getInstance().isScrollIdle()) {
                GameCanvas.getInstance().state = 1;
                TaskQueue.getInstance().schedule(TaskQueue.createTask((byte) 1, null), 800L);
            }

            int edgeX = this.model.viewWidth >>> 3;
            int edgeY = this.model.viewHeight >>> 3;
            int searchWidth = this.model.viewWidth >>> 2;
            int searchHeight = this.model.viewHeight >>> 2;
            boolean found = false;
            this.model.fragmentIndex = -1;
            if (cursorMode != 1) {
                int[] area = new int[4];
                Vector candidates = new Vector(10);
                // Search strips are 2 pixels thick. Up covers searchHeight above the cursor and
                // down the same height below; left covers searchWidth to its left and right the
                // same width to its right. Other keys leave the area zeroed.
                if (cursorMode == 0) {
                    switch (key) {
                        case 1:
                        case 6:
                            area[0] = this.model.cursorX;
                            area[1] = this.model.cursorY + (key == 1 ? -searchHeight : 0);
                            area[2] = 2;
                            area[3] = searchHeight;
                            break;
                        case 2:
                        case 5:
                            area[0] = this.model.cursorX - (key == 2 ? searchWidth : 0);
                            area[1] = this.model.cursorY;
                            area[2] = searchWidth;
                            area[3] = 2;
                            break;
                        default:
                            break;
                    }
                } else if (cursorMode == 2) {
                    area[0] = this.model.cursorX;
                    area[1] = this.model.cursorY;
                    area[2] = 1;
                    area[3] = 1;
                }

                nodes[0] = this.model.rootNode;
                indexes[0] = -1;
                byte[] item;

                // Collects every bounds rectangle of every matching item that intersects the area,
                // each together with the item's node and index.
                do {
                    if ((item = this.findTargetAt(this.model.rootNode, -2533273968155920L, area, nodes, indexes, 1)) != null) {
                        Vector bounds = this.model.boundsOf(nodes[0], indexes[0]);

                        for (int i = 0; i < bounds.size(); ++i) {
                            candidates.addElement(new Object[]{bounds.elementAt(i), nodes[0], new Integer(indexes[0])});
                        }
                    }
                } while (item != null);

                boolean moved = false;
                int bestDistance = Integer.MAX_VALUE;
                int best = -1;
                int size = candidates.size();
                // Point mode focuses the last candidate, the one the forward search met last, and
                // sets cursorState 101. With no candidate it clears focus and sets 100.
                if (cursorMode == 2) {
                    if (size > 0) {
                        Object[] last = (Object[]) candidates.elementAt(size - 1);
                        this.model.focusBlock = (Node) last[1];
                        this.model.focusIndex = (Integer) last[2];
                        this.model.cursorState = 101;
                    } else {
                        this.model.focusBlock = null;
                        this.model.focusIndex = -1;
                        this.model.cursorState = 100;
                    }

                    moved = true;
                } else if (cursorMode == 0) {
                    // Scans candidates from last to first. A rectangle under the old cursor is
                    // handled first, and only while no best exists and it has type 32 or is the
                    // only candidate. An unfocused one then gets focus and becomes best; an
                    // already focused one lets the cursor step inside it while the step stays
                    // within the rectangle. Other intersecting rectangles compete on distance
                    // along the key direction, and the smallest wins.
                    for (int i = size - 1; i >= 0; --i) {
                        Object[] candidate = (Object[]) candidates.elementAt(i);
                        byte[] data = (byte[]) ((Object[]) candidate[0])[0];
                        int[] rect = (int[]) ((Object[]) candidate[0])[1];
                        int x = rect[0];
                        int y = rect[1];
                        int w = rect[2];
                        int h = rect[3];
                        if (Geometry.intersects(x, y, w, h, area[0], area[1], area[2], area[3])) {
                            if (Geometry.contains(oldX, oldY, x, y, w, h)) {
                                if (best == -1 && (data[0] == 32 || size <= 1)) {
                                    if (this.model.focusBlock == null || !this.model.focusBlock.equals(candidate[1])
                                            || this.model.focusIndex != ((Integer) candidate[2]).intValue()) {
                                        this.model.focusBlock = (Node) candidate[1];
                                        this.model.focusIndex = (Integer) candidate[2];
                                        this.model.cursorState = 101;
                                        best = i;
                                        break;
                                    }

                                    moved = false;
                                    int next;
                                    switch (key) {
                                        case 1:
                                            // With stepY 10, cursor 105 and rectangle top 100, the
                                            // step would reach 95, which is above the top, so the
                                            // cursor stays and the scan moves to other candidates.
                                            if ((next = this.model.cursorY - stepY) >= y) {
                                                this.model.cursorY = (short) next;
                                                moved = true;
                                            }
                                            break;
                                        case 2:
                                            if ((next = this.model.cursorX - stepX) >= x) {
                                                this.model.cursorX = (short) next;
                                                moved = true;
                                            }
                                            break;
                                        case 5:
                                            if ((next = this.model.cursorX + stepX) <= x + w) {
                                                this.model.cursorX = (short) next;
                                                moved = true;
                                            }
                                            break;
                                        case 6:
                                            if ((next = this.model.cursorY + stepY) <= y + h) {
                                                this.model.cursorY = next;
                                                moved = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    if (moved) {
                                        this.model.cursorState = 101;
                                        break;
                                    }
                                }
                            } else {
                                int distance;
                                switch (key) {
                                    case 1:
                                        // Distances are measured from pendingTop for vertical keys
                                        // and from minTop for horizontal keys, not from the
                                        // cursor.
                                        distance = this.model.pendingTop - y;
                                        break;
                                    case 2:
                                        distance = this.model.minTop - (x + w);
                                        break;
                                    case 5:
                                        distance = x - this.model.minTop;
                                        break;
                                    case 6:
                                        distance = y - this.model.pendingTop;
                                        break;
                                    default:
                                        continue;
                                }

                                if (distance < bestDistance) {
                                    best = i;
                                    bestDistance = distance;
                                }
                            }
                        }
                    }
                }

                // Focuses the closest candidate and places the cursor in it. The cursor goes to
                // the strip's far edge when that point lies inside the rectangle. Otherwise it
                // goes just inside the rectangle's edge in the direction of travel (2 pixels, or 3
                // going down), pulled into the rectangle's extent on the other axis.
                if (!moved && best != -1 && best < candidates.size()) {
                    Object[] candidate = (Object[]) candidates.elementAt(best);
                    int[] rect = (int[]) ((Object[]) candidate[0])[1];
                    int x = rect[0];
                    int y = rect[1];
                    int w = rect[2];
                    int h = rect[3];
                    this.model.focusBlock = (Node) candidate[1];
                    this.model.focusIndex = (Integer) candidate[2];
                    this.model.cursorState = 101;
                    switch (key) {
                        case 1: {
                            int edge;
                            if (Geometry.contains(this.model.cursorX, edge = area[1], x, y, w, h)) {
                                this.model.cursorY = edge;
                                break;
                            }

                            this.model.cursorY = y + 2;
                            if (x > this.model.cursorX) {
                                this.model.cursorX = (short) (x + 2);
                            }

                            if (x + w < this.model.cursorX) {
                                this.model.cursorX = (short) (x + w - 2);
                            }
                            break;
                        }
                        case 2: {
                            int edge;
                            if (Geometry.contains(edge = area[0], this.model.cursorY, x, y, w, h)) {
                                this.model.cursorX = (short) edge;
                                break;
                            }

                            this.model.cursorX = (short) (x + 2);
                            if (y > this.model.cursorY) {
                                this.model.cursorY = y;
                            }

                            if (y + h < this.model.cursorY) {
                                this.model.cursorY = y + h;
                            }
                            break;
                        }
                        case 5: {
                            int edge;
                            if (Geometry.contains(edge = area[0] + area[2], this.model.cursorY, x, y, w, h)) {
                                this.model.cursorX = (short) edge;
                                break;
                            }

                            this.model.cursorX = (short) (x + w - 2);
                            if (y > this.model.cursorY) {
                                this.model.cursorY = y;
                            }

                            if (y + h < this.model.cursorY) {
                                this.model.cursorY = y + h;
                            }
                            break;
                        }
                        case 6: {
                            int edge;
                            if (Geometry.contains(this.model.cursorX, edge = area[1] + area[3], x, y, w, h)) {
                                this.model.cursorY = edge;
                                break;
                            }

                            this.model.cursorY = y + h - 3;
                            if (x > this.model.cursorX) {
                                this.model.cursorX = (short) (x + 2);
                            }

                            if (x + w < this.model.cursorX) {
                                this.model.cursorX = (short) (x + w - 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (moved || best != -1) {
                    found = true;
                }

                candidates.removeAllElements();
            }

            // Fallback for when nothing was found or the cursor did not advance in the key
            // direction: focus is dropped and the cursor moves one step from the farther-back of
            // its old and new positions. Moving left with old x 50 and new x 52 gives 50 minus
            // stepX. Point mode does not take this path.
            if (cursorMode != 2 && (!found || this.model.cursorX == oldX && this.model.cursorY == oldY || key == 1 && this.model.cursorY >= oldY
                    || key == 6 && this.model.cursorY <= oldY || key == 2 && this.model.cursorX >= oldX || key == 5 && this.model.cursorX <= oldX)) {
                this.model.focusBlock = null;
                this.model.focusIndex = -1;
                this.model.cursorState = 100;
                if (key == 2) {
                    this.model.cursorX = (short) Math.min(this.model.cursorX, oldX);
                    this.model.cursorX -= stepX;
                } else if (key == 5) {
                    this.model.cursorX = (short) Math.max(this.model.cursorX, oldX);
                    this.model.cursorX += stepX;
                } else if (key == 1) {
                    this.model.cursorY = Math.min(this.model.cursorY, oldY);
                    this.model.cursorY -= stepY;
                } else if (key == 6) {
                    this.model.cursorY = Math.max(this.model.cursorY, oldY);
                    this.model.cursorY += stepY;
                }
            }

            // Clamps the cursor to [0, contentWidth - 4] and [0, max(contentHeight, viewHeight) -
            // 4].
            int maxX;
            if (this.model.cursorX > (maxX = this.model.contentWidth - 4)) {
                this.model.cursorX = (short) maxX;
            } else if (this.model.cursorX < 0) {
                this.model.cursorX = 0;
            }

            int maxY;
            if (this.model.cursorY > (maxY = Math.max(this.model.contentHeight, this.model.viewHeight) - 4)) {
                this.model.cursorY = maxY;
            } else if (this.model.cursorY < 0) {
                this.model.cursorY = 0;
            }

            // Scrolls by the cursor's own movement only when the cursor reaches an edge band. For
            // up, that is at or above the view top, or within edgeY below it, except within the
            // first edgeY pixels of content; the other sides are handled the same way.
            switch (key) {
                case 1:
                    if (this.model.cursorY > this.model.scrollY && (this.model.cursorY <= edgeY || this.model.cursorY >= this.model.scrollY + edgeY)) {
                        break;
                    }

                    scrolled = this.scrollDelta(0, this.model.cursorY - oldY);
                    break;
                case 2:
                    if (this.model.cursorX >= this.model.scrollX && (this.model.cursorX <= edgeX || this.model.cursorX >= this.model.scrollX + edgeX)) {
                        break;
                    }

                    scrolled = this.scrollDelta(this.model.cursorX - oldX, 0);
                    break;
                case 5:
                    if (this.model.cursorX < this.model.scrollX + this.model.viewWidth && (this.model.cursorX
                            >= Math.max(this.model.contentWidth, this.model.viewWidth) - edgeX
                            || this.model.cursorX <= this.model.scrollX + this.model.viewWidth - edgeX)) {
                        break;
                    }

                    scrolled = this.scrollDelta(this.model.cursorX - oldX, 0);
                    break;
                case 6:
                    if (this.model.cursorY < this.model.scrollY + this.model.viewHeight && (this.model.cursorY
                            >= Math.max(this.model.contentHeight, this.model.viewHeight) - edgeY
                            || this.model.cursorY <= this.model.scrollY + this.model.viewHeight - edgeY)) {
                        break;
                    }

                    scrolled = this.scrollDelta(0, this.model.cursorY - oldY);
                    break;
                default:
                    break;
            }

            // On pageType 1 pages, searches backward within the view for type-23 items under the
            // cursor; only the first such item is used. Moving up, down or left in its left three
            // quarters with its left edge off screen scrolls to that edge. Moving up, down or
            // right past its first quarter with its right edge off screen scrolls until the right
            // edge is visible.
            if (cursorMode != 1 && this.model.pageType == 1) {
                short scrollX = this.model.scrollX;
                int scrollY = this.model.scrollY;
                short width = this.model.viewWidth;
                short height = this.model.viewHeight;
                nodes[0] = this.model.rootNode;
                indexes[0] = -1;
                int[] visible = new int[]{scrollX, scrollY, width, height};
                byte[] item;

                do {
                    if ((item = this.findTargetAt(this.model.rootNode, 8388608L, visible, nodes, indexes, -1)) != null) {
                        int[] position = this.model.nodeOffset(nodes[0], indexes[0]);
                        int x = position[0];
                        int y = position[1];
                        int w = Node.widthOf(this.model, nodes[0], indexes[0]);
                        int h = Node.heightOf(this.model, nodes[0], indexes[0]);
                        if (Geometry.contains(this.model.cursorX, this.model.cursorY, x, y, w, h)) {
                            if ((key == 1 || key == 6 || key == 2) && this.model.cursorX <= x + w - (w >> 2)
                                    && !Geometry.contains(x, y, scrollX, scrollY, width, height)) {
                                scrolled = this.scrollTo(x, this.model.scrollY);
                            }

                            if (key != 1 && key != 6 && key != 5 || this.model.cursorX < x + (w >> 2)
                                    || Geometry.contains(x + w, y, scrollX, scrollY, width, height)) {
                                break;
                            }

                            scrolled = this.scrollTo(x + w - width + 1, this.model.scrollY);
                            break;
                        }
                    }
                } while (item != null);
            }
        } catch (Exception e) {
        }

        byte[] focused = ItemInfo.bytesAt(this.model.focusBlock, this.model.focusIndex);
        byte[] pressed = ItemInfo.bytesAt(this.model.lastSelNode, this.model.lastSelIndex);
        if (focused != null && focused[0] == 54 || pressed != null && pressed[0] == 54) {
            pressedFlag = 2;
        }

        int result;
        if (!scrolled) {
            // Without a scroll, mode 1 at the very top going up with flag 1 set returns 256 at
            // once, without the type-54 bit and without touching state. Other modes at that
            // position clear focus, set cursorState 104, and replace flag 1 with flag 6.
            if (this.model.cursorY == 0 && key == 1 && cursorMode == 1 && Geometry.hasFlag(state[0], 1)) {
                return 256;
            }

            if (this.model.cursorY == 0 && Geometry.hasFlag(state[0], 1) && key == 1) {
                this.model.focusBlock = null;
                this.model.focusIndex = -1;
                this.model.cursorState = 104;
                state[0] = Geometry.setFlag(state[0], 6);
                state[0] = Geometry.clearMask(state[0], 1);
                result = 256;
            } else {
                state[0] = 0;
                result = 256;
            }
        } else {
            result = 112;
        }

        return pressedFlag | result;
    }

    /**
     * Moves pendingTop by delta within [0, max(contentHeight, panel height) - panel height] and
     * returns true only if it changed. With content 1000 and panel 300, pendingTop 650 plus 100
     * clamps to 700. Without state bit 14 it does nothing.
     */
    private boolean scrollOffset(int delta) {
        if (this.model.hasStateBit(14)) {
            int oldOffset = this.model.pendingTop;
            int panelHeight = this.model.panelHeight(this.model.viewHeight);
            int max = Math.max(this.model.contentHeight, this.model.panelHeight(this.model.viewHeight));
            this.model.pendingTop += delta;
            if (this.model.pendingTop > max - panelHeight) {
                this.model.pendingTop = max - panelHeight;
            } else if (this.model.pendingTop < 0) {
                this.model.pendingTop = 0;
            }

            if (oldOffset != this.model.pendingTop) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the panel by whole panel heights; negative pages move it up.
     */
    public final boolean scrollVertical(int pages) {
        return this.scrollOffset(pages * this.model.panelHeight(this.model.viewHeight));
    }

    /**
     * Key handling while state bit 14 is set; otherwise it returns 0. At the top going up with
     * flag 1 set it returns 0, and the first key 6 only sets paintFlags. A view above pendingTop
     * or below the panel bottom resets scrollY, to pendingTop plus |dy| or through snapY, and
     * returns 112. Otherwise it scrolls in panel mode: 112 when the panel moved, else 256. An
     * unmovable upward press at the top also clears paintFlags and replaces flag 1 with flag 6.
     */
    public final int navigatePanel(int direction, int key, int dx, int dy, int[] state) {
        int result = 0;
        if (this.model.hasStateBit(14)) {
            if (this.model.viewY == 0 && key == 1 && direction == 1 && Geometry.hasFlag(state[0], 1)) {
                return 0;
            }

            if (this.model.paintFlags == 0 && key == 6) {
                this.model.paintFlags = 1;
                return 0;
            }

            if (this.model.viewY < this.model.pendingTop) {
                this.model.scrollY = this.model.pendingTop + Math.abs(dy);
                return 112;
            }

            if (this.model.viewY + this.model.viewHeight > this.model.pendingTop + this.model.panelHeight(this.model.viewHeight)) {
                this.model.scrollY = this.model.snapY(this.model.viewHeight - (this.model.viewHeight >>> 4) - this.model.scaleUpZ(this.model.viewHeight));
                return 112;
            }

            boolean moved;
            if (!(moved = this.scrollDeltaChecked(dx, dy, true)) && this.model.viewY == 0 && Geometry.hasFlag(state[0], 1) && key == 1) {
                this.model.paintFlags = 0;
                state[0] = Geometry.setFlag(state[0], 6);
                state[0] = Geometry.clearMask(state[0], 1);
                result = 256;
            } else if (!moved) {
                result = 256;
            } else {
                result = 112;
                state[0] = 0;
            }
        }

        return result;
    }

    /**
     * Configures the shared TextEditor for a text item. maxLength comes from input attribute 0, or
     * from the platform's clamp of Integer.MAX_VALUE when that attribute is not positive, and is
     * clamped again by clampBufferSize. The current value is cut to that limit. Input types 2, 3
     * and 4 map to constraints 2, 65536 and 3, and flag 16 or flag 1 adds 0x20000. The input mode
     * is reset before setup.
     */
    public final void showTextEditor(byte[] item) {
        int maxLength;
        if ((maxLength = Node.intAttribute(item, ItemInfo.inputSchema, 0)) <= 0) {
            maxLength = Platform.getInstance().clampBufferSize(Integer.MAX_VALUE);
        }

        int limit = Platform.getInstance().clampBufferSize(maxLength);
        String text;
        if ((text = this.fieldValue(item)).length() > limit) {
            text = text.substring(0, limit);
        }

        int type = Node.intAttribute(item, ItemInfo.inputSchema, 2);
        int constraints = 0;
        switch (type) {
            case 2:
                constraints = 2;
                break;
            case 3:
                constraints = 65536;
                break;
            case 4:
                constraints = 3;
                break;
            default:
                break;
        }

        int flags;
        if (Geometry.hasFlag(flags = Node.readInt(item, 22), 16) || Geometry.hasFlag(flags, 1)) {
            constraints |= 0x20000;
        }

        TextEditor.getInstance().resetInputMode();
        TextEditor.getInstance().setup((byte) 0, text, constraints, limit);
    }

    /**
     * Opens a choice list for a select item. Options are the type-10 elements at form positions
     * first to first+count-1, labelled by option attribute 0 with attribute 2 as value. The item's
     * value chars are option positions: all of them for a multiple select (flag 8, list mode 5),
     * only the first for a single select (mode 4). A select whose attribute 0 is "34" also sets
     * bits 0x14. A disabled select returns 0.
     */
    private int showChoiceList(byte[] item) {
        if (Geometry.hasFlag(Node.readInt(item, 22), 1)) {
            return 0;
        }

        Vector form = this.formOf(item);
        Vector values = this.model.literals;
        char[] selected = getChars(values, item, 1);
        byte flags = (byte) Node.readInt(item, 22);
        int first = Node.intAttribute(item, ItemInfo.selectSchema, 0);
        int count = Node.intAttribute(item, ItemInfo.selectSchema, 1);
        boolean multiple;
        int listMode = (multiple = Geometry.hasFlag(flags, 8)) ? 5 : 4;
        StringBuffer buffer = new StringBuffer();
        Vector options = new Vector(count);

        for (int i = 0; i < count; ++i) {
            int checked = 0;
            byte[] option;
            if ((option = (byte[]) form.elementAt(first + i))[0] == 10) {
                if (multiple) {
                    for (int j = 0; j < selected.length; ++j) {
                        if (selected[j] == i) {
                            checked = 1;
                            break;
                        }
                    }
                } else {
                    checked = i == selected[0] ? 1 : 0;
                }

                Node.appendAttribute(option, ItemInfo.OPTION_FIELDS, 0, buffer);
                String label = buffer.toString();
                buffer.setLength(0);
                Node.appendAttribute(option, ItemInfo.OPTION_FIELDS, 2, buffer);
                String value = buffer.toString();
                buffer.setLength(0);
                options.addElement(new Object[]{label, value, new int[]{checked}});
            }
        }

        if ("34".equals(readAttribute(item, 0))) {
            listMode |= 0x14;
        }

        CardList.showChoiceList(options, listMode);
        return 2359418;
    }

    /**
     * Submits at once when bit 2 of the item's flags is set and returns whether a request was
     * started; callers in activate treat true as already handled.
     */
    public final boolean submitIfAuto(byte[] item) {
        boolean submitted = false;
        if (Geometry.hasFlag(Node.readInt(item, 22), 2)) {
            submitted = this.submit(item, GameCanvas.getInstance(), GameCanvas.getInstance().currentPage());
        }

        return submitted;
    }

    /**
     * Searches forward from the given position for a type-25 item (mask bit 25) whose
     * SHORT_BYTE_FIELDS attribute 0 equals id.
     */
    public final byte[] findById(Node[] nodes, int[] indexes, int id) {
        return this.findByAttribute(nodes, indexes, id, 33554432L, ItemInfo.SHORT_BYTE_FIELDS);
    }

    /**
     * Resumes findTargetAt until a matching type also has attribute 0 under schema equal to id, or
     * until the tree is exhausted and null is returned. The position arrays end at the match.
     */
    private byte[] findByAttribute(Node[] nodes, int[] indexes, int id, long typeMask, byte[] schema) {
        byte[] item;

        while ((item = this.findTargetAt(this.model.rootNode, typeMask, null, nodes, indexes, 1)) != null && (item == null || Node.intAttribute(item, schema, 0) != id)) {
            ;
        }

        return item;
    }

    public final byte[] findNext(Node[] nodes, int[] indexes) {
        return this.findNextWithFlag(nodes, indexes, 'e');
    }

    public final byte[] findToHide(Node[] nodes, int[] indexes) {
        return this.findNextWithFlag(nodes, indexes, 'h');
    }

    /**
     * Reads this item's relation table, found at relationSchema attribute 3 and prefixed by a
     * two-byte length, and uses the first entry whose flag byte equals flag. That entry's payload
     * starts with a two-byte id, and the search restarts at the root. 'f' targets are looked up as
     * type-24 items by relationSchema attribute 0; other flags go through findById. Returns null
     * when no entry matches.
     */
    private byte[] findNextWithFlag(Node[] nodes, int[] indexes, char flag) {
        byte[] item;
        int offset = Node.intAttribute(item = ItemInfo.bytesAt(nodes[0], indexes[0]), ItemInfo.relationSchema, 3);
        int length = Geometry.readLength(item, offset);
        offset += 2;
        int end = offset + length;
        byte size;

        // entries are (flag byte, size byte, payload)
        for (; offset < end; offset += size) {
            // After the flag and size bytes are read, offset += size skips the payload; two
            // entries with 2-byte payloads take 8 bytes in total.
            byte entryFlag = item[offset++];
            size = item[offset++];
            if (entryFlag == flag) {
                int id = Geometry.readLength(item, offset);
                nodes[0] = this.model.rootNode;
                indexes[0] = -1;
                if (flag == 'f') {
                    return this.findByAttribute(nodes, indexes, id, 16777216L, ItemInfo.relationSchema);
                }

                return this.findById(nodes, indexes, id);
            }
        }

        return null;
    }

    /**
     * Spreads a height change of the child at index. Later siblings move by delta, then the
     * parent's recorded height for this node changes by delta, and the same repeats one level up
     * until a node has no parent. Hiding a 30-pixel item passes -30, which raises every following
     * item in every ancestor by 30.
     */
    private static void shiftOffsets(Node node, int index, int delta) {
        while (true) {
            ++index;
            if (index < node.count) {
                node.setPosition(index, node.xs[index], node.ys[index] + delta);
                continue;
            }

            if (node.parent == null) {
                return;
            }

            int position = node.parent.indexOf(node);
            node.parent.setSize(position, node.parent.widths[position], node.parent.heights[position] + delta);
            Node parent = node.parent;
            index = position;
            node = parent;
        }
    }

    /**
     * Resolves the URL stored at the offset in BYTES_FIELDS_ALT attribute 0 against baseUrl and
     * navigates to it; any exception yields 0 instead of 112.
     */
    private int openLink(byte[] item) {
        try {
            int offset = Node.intAttribute(item, ItemInfo.BYTES_FIELDS_ALT, 0);
            String url = Geometry.resolveUrl(this.model.baseUrl, Geometry.readStringAt(item, offset));
            GameCanvas.getInstance().navigateTo(url);
            return 112;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For each form with at least one element after the header, clears the current values of its
     * password inputs (mode 1); element 1 serves only to locate the form.
     */
    public final void resetForms() {
        int size = this.model.records.size();

        for (int i = 0; i < size; ++i) {
            Vector form;
            if ((form = (Vector) this.model.records.elementAt(i)).size() > 1) {
                this.resetValues((byte[]) form.elementAt(1), 1);
            }
        }

    }

    /**
     * Clears current values in item's form, reverting fields to their initial values: every field
     * in mode 0, and only password inputs (type 7, input type 3) in mode 1. Fields whose literal
     * index is outside model.literals are skipped. Returns true.
     */
    private boolean resetValues(byte[] item, int resetMode) {
        Vector form;
        int size = (form = this.formOf(item)).size();
        int valueCount = this.model.literals.size();
        boolean all = resetMode == 0;
        boolean passwordsOnly = resetMode == 1;

        for (int i = 1; i < size; ++i) {
            byte[] field;
            short valueIndex;
            if ((valueIndex = (short) Node.readInt(field = (byte[]) form.elementAt(i), 24)) >= 0 && valueIndex < valueCount) {
                char[][] entry = getEntry(this.model.literals, valueIndex);
                if (all || passwordsOnly && field[0] == 7 && Node.intAttribute(field, ItemInfo.inputSchema, 2) == 3) {
                    entry[1] = null;
                }
            }
        }

        return true;
    }

    /**
     * Request for form with no submitter and target 0.
     */
    public final Object[] buildRequest(Vector form) {
        return this.buildFormRequest(form, null, 0);
    }

    /**
     * Builds the request for item from its form when it belongs to one. Without a form, only
     * type-14 links qualify; their URL is unescaped and resolved against baseUrl when relative.
     * The link's local flag is 0 for kind-one and kind-two pages and 1 otherwise. Kind-two links
     * also carry every form's changed fields, and kind-one sub-types 1 and 2 expand $ variables in
     * the URL. Other formless items return null.
     */
    public final Object[] buildRequestFor(byte[] item, int target) {
        Vector form = this.formOf(item);
        Object[] request = null;
        Object[] built;
        if (form != null) {
            built = this.buildFormRequest(form, item, target);
        } else {
            if (item[0] != 14) {
                return request;
            }

            String url = Geometry.unescape(Node.stringAttribute(item, ItemInfo.linkSchema, 0));
            String title = Node.stringAttribute(item, ItemInfo.linkSchema, 1);
            String[][] params = new String[2][];
            if (Geometry.isRelative(url)) {
                url = Geometry.resolveUrl(this.model.baseUrl, url);
            }

            int local;
            if (this.model.isKindOne()) {
                local = 0;
            } else if (this.model.isKindTwo()) {
                local = 0;
                params = this.collectFields(this.model.records, item);
            } else {
                local = 1;
            }

            if (this.model.isKindOneSub1() || this.model.isKindOneSub2()) {
                url = this.expand(url, item);
            }

            built = createRequest(url, 0, -1, null, title, local, target, null, null, params[0], params[1], this.model.url);
        }

        request = built;
        return request;
    }

    private Object[] buildFormRequest(Vector form, byte[] item, int target) {
        return this.buildFormRequestAs(form, item, target, (byte) -1);
    }

    /**
     * Builds a submission from form, where a type-16 header at element 0 supplies action URL,
     * method, charset, flags and kind. When resolveTarget returns 1, the form's values are
     * collected with valueMode, or with 3 or 2 when valueMode is -1. Otherwise most actions get a
     * DownloadListController, a clientAction pair leads the names, and changed fields of all forms
     * fill the extra lists. The form's submission values follow. types holds one entry per source,
     * with -1 for passwords.
     */
    private Object[] buildFormRequestAs(Vector form, byte[] item, int target, byte valueMode) {
        if (form == null) {
            return null;
        }

        DownloadListController resolver = null;
        byte[] header = (byte[]) form.elementAt(0);
        String action = null;
        String method = null;
        String charset = null;
        int flags = 0;
        int kind = 0;
        if (header != null && header[0] == 16) {
            String rawAction = Node.stringAttribute(header, ItemInfo.formSchema, 0);
            action = Geometry.resolveUrl(this.model.baseUrl, rawAction);
            method = Node.stringAttribute(header, ItemInfo.formSchema, 1);
            charset = Node.stringAttribute(header, ItemInfo.formSchema, 2);
            flags = (byte) Node.intAttribute(header, ItemInfo.formSchema, 3);
            kind = Node.intAttribute(header, ItemInfo.formSchema, 4);
        }

        String[] extraNames = null;
        String[] extraValues = null;
        Vector names = new Vector();
        Vector values = new Vector();
        Vector sources = new Vector();
        int local;
        String[] fieldNames;
        String[] fieldValues;
        if ((local = resolveTarget(!this.model.isKindOne() && !this.model.isKindTwo() ? 1 : 0, action, this.model.isKindOneSub1(), (byte) kind)) == 1) {
            this.collectValuesWithSources(form, item, valueMode == -1 ? this.model.isKindTwoSub4() ? 3 : 2 : (int) valueMode, names, values, sources);
            fieldNames = new String[names.size()];
            names.copyInto(fieldNames);
            fieldValues = new String[values.size()];
            values.copyInto(fieldValues);
        } else {
            // lookfileList command actions get no resolver.
            if (Geometry.hasText(action) && !action.startsWith("http://command/command=lookfileList")) {
                resolver = new DownloadListController(GameCanvas.getInstance(), this.model);
            }

            Vector forms = this.model.records;
            String clientAction;
            // clientAction is the submitter's attribute 1, or its attribute 0 when that is empty,
            // with ".click" appended. It has no source entry, which puts the values one position
            // ahead of types.
            if (item != null && !this.model.isKindOneSub2() && (Geometry.hasText(clientAction = readAttribute(item, 1)) || Geometry.hasText(clientAction = readAttribute(item, 0)))) {
                names.addElement("clientAction");
                values.addElement(Geometry.concat(clientAction, ".click"));
            }

            String[][] fields;
            extraNames = (fields = this.collectFields(forms, item))[0];
            extraValues = fields[1];
            if (header != null) {
                this.collectValuesWithSources(form, item, 1, names, values, sources);
            }

            fieldNames = new String[names.size()];
            names.copyInto(fieldNames);
            fieldValues = new String[values.size()];
            values.copyInto(fieldValues);
            names.removeAllElements();
            values.removeAllElements();
        }

        // password inputs are marked with -1
        byte[] types = new byte[sources.size()];

        for (int i = 0; i < types.length; ++i) {
            byte[] source;
            if ((source = (byte[]) sources.elementAt(i))[0] == 7 && Node.intAttribute(source, ItemInfo.inputSchema, 2) == 3) {
                types[i] = -1;
            } else {
                types[i] = source[0];
            }
        }

        names.removeAllElements();
        values.removeAllElements();
        // Kind-two sub-type 4 and kind-one sub-type 2 pages expand $ variables in every value
        // after the variable table is refreshed.
        if (this.model.isKindTwoSub4() || this.model.isKindOneSub2()) {
            this.expandAll(fieldValues, form, item);
        }

        return createRequestFull(action, kind, charset, flags, method, null, local, target, fieldNames, fieldValues, extraNames, extraValues, this.model.url, resolver, types);
    }

    /**
     * Prepares the type-6 fields of every form. A non-empty value starting with
     * SidebarStore.fileMdiskPrefix is kept, any other is replaced by the string
     * resolver.addPendingUpload returns for it, and an empty value becomes an empty array. The
     * result is stored as the initial value (mode 0), not as a current edit.
     */
    public final void applyPendingActions(DownloadListController resolver) {
        Vector forms = this.model.records;

        for (int i = 0; i < forms.size(); ++i) {
            Vector form = (Vector) forms.elementAt(i);

            for (int j = 0; j < form.size(); ++j) {
                byte[] field;
                if ((field = (byte[]) form.elementAt(j)) != null && field[0] == 6) {
                    String action = this.fieldValue(field);
                    short valueIndex = (short) Node.readInt(field, 24);
                    char[] value;
                    if (Geometry.hasText(action)) {
                        if (action.startsWith(SidebarStore.fileMdiskPrefix)) {
                            value = action.toCharArray();
                        } else {
                            value = resolver.addPendingUpload(action).toCharArray();
                        }
                    } else {
                        value = new char[0];
                    }

                    this.storeValue(valueIndex, value, 0);
                }
            }
        }

    }

    /**
     * Gathers the changed fields (mode 0) of all given forms into parallel name and value arrays.
     */
    private String[][] collectFields(Vector forms, byte[] item) {
        int size = forms.size();
        Vector names = new Vector();
        Vector values = new Vector();

        for (int i = 0; i < size; ++i) {
            this.collectValues((Vector) forms.elementAt(i), item, 0, names, values);
        }

        String[] nameArray = new String[names.size()];
        String[] valueArray = new String[values.size()];
        names.copyInto(nameArray);
        values.copyInto(valueArray);
        return new String[][]{nameArray, valueArray};
    }

    public static Object[] createRequest(String url, int kind, int flags, String method, String title, int local, int target, String[] names, String[] values, String[] extraNames, String[] extraValues, String address) {
        return createRequestFull(url, kind, null, flags, method, title, local, target, names, values, extraNames, extraValues, address, null, null);
    }

    /**
     * Request layout: 0 url, 1 charset, 2 method, 3 title, 4 left null, 5 names, 6 values, 7 and 8
     * extra names and values, 9 {local, target, kind, flags}, 10 address, 11 resolver, 12 field
     * types, and 13 left null for submit to fill with the form behind a confirmation.
     */
    private static Object[] createRequestFull(String url, int kind, String charset, int flags, String method, String title, int local, int target, String[] names, String[] values, String[] extraNames, String[] extraValues, String address, DownloadListController resolver, byte[] types) {
        Object[] request;
        (request = new Object[14])[0] = url;
        request[1] = charset;
        request[2] = method;
        request[3] = title;
        request[4] = null;
        request[5] = names;
        request[6] = values;
        request[7] = extraNames;
        request[8] = extraValues;
        request[9] = new int[]{local, target, kind, flags};
        request[10] = address;
        request[11] = resolver;
        request[12] = types;
        return request;
    }

    public static Object[] createContext(CardList view, ItemInfo page, ItemInfo target) {
        return createContextWithMode(view, page, 0, target);
    }

    /**
     * Like createContextWithMode, with the view's current card as the page.
     */
    public static Object[] createContextAt(CardList view, int contextMode, ItemInfo target) {
        return createContextWithMode(view, view.getCurrentCard(), contextMode, target);
    }

    /**
     * Context layout: 0 view, 1 page, 2 {contextMode}, 3 target page.
     */
    public static Object[] createContextWithMode(CardList view, ItemInfo page, int contextMode, ItemInfo target) {
        Object[] context;
        (context = new Object[4])[0] = view;
        context[1] = page;
        context[2] = new int[]{contextMode};
        context[3] = target;
        return context;
    }

    /**
     * Derives the local flag for url from target, applying rules in order so later ones override.
     * Tone 1 turns 1 into 0, and kind 1 with variables forces 1. A 0 whose URL Storage.find
     * locates becomes 1, and target 3 forces 1. Target 1 with a command or mailto: URL forces 0.
     * Target 1, kind 1 with variables and url mailto:x ends at 0. An empty URL returns target
     * unchanged.
     */
    public static int resolveTarget(int target, String url, boolean variables, byte kind) {
        int result = target;
        if (Geometry.isEmpty(url)) {
            return target;
        }

        if (SettingsStore.tone == 1 && target == 1) {
            result = 0;
        }

        if (1 == kind && variables) {
            result = 1;
        }

        if (result == 0 && Storage.find(url, 1) != null) {
            result = 1;
        }

        if (target == 3) {
            result = 1;
        }

        if (target == 1 && url.startsWith("http://command/command=")) {
            result = 0;
        }

        if (target == 1 && Geometry.startsWithIgnoreCase(url, "mailto:")) {
            result = 0;
        }

        return result;
    }

    /**
     * local 0 maps to ItemInfo.create(1), 3 maps to create(2), and any other value maps to
     * create(0).
     */
    public static ItemInfo scopeFor(int local) {
        return ItemInfo.create(local == 0 ? 1 : local != 0 && local != 3 ? 0 : 2);
    }

    public static Object[] requestFor(String url) {
        return requestForMode(url, 0);
    }

    /**
     * Plain URL request with no form data and flags -1.
     */
    public static Object[] requestForMode(String url, int local) {
        return createRequest(url, 0, -1, null, null, local, 0, null, null, null, null, null);
    }

    /**
     * Request without a URL that carries only names and values.
     */
    public static Object[] createItemFromLists(String[] names, String[] values) {
        return createRequest(null, 0, -1, null, null, 0, 0, names, values, null, null, null);
    }

    /**
     * Returns the value paired with the first equal name. The result is null for null arrays, a
     * null name, unequal lengths or no match.
     */
    public static String mapValue(String[] names, String[] values, String name) {
        if (names != null && values != null && names.length == values.length && name != null) {
            int length = names.length;

            for (int i = 0; i < length; ++i) {
                if (name.equals(names[i])) {
                    return values[i];
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Names and values of every form in mode 6, where checked type-4 values are URL-encoded.
     */
    public final String[][] collectAllValues() {
        Vector forms = this.model.records;
        Vector names = new Vector();
        Vector values = new Vector();
        int size = forms.size();

        for (int i = 0; i < size; ++i) {
            this.collectValues((Vector) forms.elementAt(i), null, 6, names, values);
        }

        String[][] result;
        (result = new String[2][])[0] = new String[names.size()];
        result[1] = new String[values.size()];
        names.copyInto(result[0]);
        values.copyInto(result[1]);
        return result;
    }

    private void collectValues(Vector form, byte[] submitter, int valueMode, Vector names, Vector values) {
        this.collectValuesWithSources(form, submitter, valueMode, names, values, null);
    }

    /**
     * valueMode chooses what is collected. Mode 0 takes only fields changed from their initial
     * value, named by attribute 1. Modes 1 and 2 take submission values, skipping disabled fields
     * and buttons other than the submitter. Mode 3 takes only type 18, mode 4 only types 9 and 7,
     * mode 5 only type 26, and mode 6 everything. Fields without a name are skipped. Each pair is
     * appended to names and values, and to sources when it is given.
     */
    private void collectValuesWithSources(Vector form, byte[] submitter, int valueMode, Vector names, Vector values, Vector sources) {
        if (form != null && !form.isEmpty()) {
            int size = form.size();
            boolean changedOnly = valueMode == 0;
            boolean submitting = valueMode == 1;
            boolean full = valueMode == 2;
            boolean hiddenOnly = valueMode == 3;
            boolean variables = valueMode == 4;
            boolean declarations = valueMode == 5;

            for (int i = 0; i < size; ++i) {
                byte[] field;
                if ((field = (byte[]) form.elementAt(i)) != null) {
                    int flags = Node.readInt(field, 22);
                    if (!submitting && !full || !Geometry.hasFlag(flags, 1)) {
                        if (submitting || full) {
                            if ((field != null && (field[0] == 13 || field[0] == 17)) && submitter != field) {
                                continue;
                            }
                        }

                        String name;
                        if (!Geometry.isEmpty(name = readAttribute(field, changedOnly ? 1 : 0))) {
                            if (changedOnly) {
                                short valueIndex = (short) Node.readInt(field, 24);
                                char[][] entry;
                                // A field counts as unchanged when it has no current value or one
                                // equal to the initial value; type 6 is kept regardless.
                                if (((entry = getEntry(this.model.literals, valueIndex))[1] == null || Geometry.charsEqual(entry[0], entry[1]))
                                        && field[0] != 6) {
                                    continue;
                                }
                            }

                            if ((!hiddenOnly || field[0] == 18) && (!variables || field[0] == 9 || field[0] == 7)
                                    && (!declarations || field[0] == 26)) {
                                // A select adds one pair per selected option value (option
                                // attribute 1). In mode 4, several values are joined with ';' into
                                // one pair, such as "a;b".
                                if (field[0] == 9) {
                                    Vector selected;
                                    int count = (selected = selectedValues(this.model.literals, form, field, 2, valueMode)).size();
                                    if (variables && count > 1) {
                                        StringBuffer buffer = new StringBuffer();

                                        for (int j = 0; j < count; ++j) {
                                            buffer.append(selected.elementAt(j));
                                            if (j < count - 1) {
                                                buffer.append(";");
                                            }
                                        }

                                        selected.removeAllElements();
                                        selected.addElement(buffer.toString());
                                        count = selected.size();
                                    }

                                    for (int j = 0; j < count; ++j) {
                                        names.addElement(name);
                                        values.addElement(selected.elementAt(j));
                                        if (sources != null) {
                                            sources.addElement(field);
                                        }
                                    }
                                } else {
                                    String value;
                                    if ((value = formatValue(this.model.literals, field, valueMode)) != null) {
                                        names.addElement(name);
                                        values.addElement(value);
                                        if (sources != null) {
                                            sources.addElement(field);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The form vector that contains item, compared by reference, or null.
     */
    public final Vector formOf(byte[] item) {
        return this.formAt(this.formIndexOf(item));
    }

    public final Vector formAt(int index) {
        return index >= 0 && index < this.model.records.size() ? (Vector) this.model.records.elementAt(index) : null;
    }

    /**
     * Searches forms from the last, and each form from its end, comparing references; returns -1
     * when item is absent.
     */
    public final int formIndexOf(byte[] item) {
        for (int i = this.model.records.size() - 1; i >= 0; --i) {
            Vector form = (Vector) this.model.records.elementAt(i);

            for (int j = form.size() - 1; j >= 0; --j) {
                if ((byte[]) form.elementAt(j) == item) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Position of item in form by reference; -1 when it is absent or form is null or empty.
     */
    public static int indexOf(Vector form, byte[] item) {
        if (form != null && !form.isEmpty()) {
            for (int i = form.size() - 1; i >= 0; --i) {
                if ((byte[]) form.elementAt(i) == item) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public final String fieldValue(byte[] item) {
        return formatValue(this.model.literals, item, 2);
    }

    public static String fieldValueIn(Vector values, byte[] item) {
        return formatValue(values, item, 2);
    }

    /**
     * Text of a field's value by type. Types 4 and 5 give "check" or "uncheck" in mode 0. In other
     * modes they give BYTES_FIELDS attribute 0 when the value starts with '1' and null otherwise,
     * URL-encoded for type 4 in mode 6. Types 6, 13, 17 and 18 use the initial value in modes 0
     * and 1, giving null when none exists, and the current value otherwise. Types 7 and 26 use the
     * current value, and other types give null.
     */
    private static String formatValue(Vector values, byte[] item, int valueMode) {
        getChars(values, item, 1);
        String result = null;
        String text;
        switch (item[0]) {
            case 4:
            case 5: {
                char[] chars = getChars(values, item, 1);
                if (valueMode == 0) {
                    return chars[0] == '1' ? "check" : "uncheck";
                }

                if (chars[0] == '1') {
                    result = Node.stringAttribute(item, ItemInfo.BYTES_FIELDS, 0);
                }

                if (valueMode == 6 && item[0] == 4) {
                    text = Geometry.urlEncode(result);
                    break;
                }

                return result;
            }
            case 6:
            case 13:
            case 17:
            case 18: {
                if (valueMode != 0 && valueMode != 1) {
                    char[] chars = getChars(values, item, 1);
                    text = new String(chars);
                    break;
                }

                char[] chars;
                if ((chars = getChars(values, item, 0)) != null) {
                    text = new String(chars);
                    break;
                }

                return result;
            }
            case 7:
            case 26: {
                char[] chars = getChars(values, item, 1);
                text = new String(chars);
                break;
            }
            default:
                return result;
        }

        result = text;
        return result;
    }

    /**
     * Returns a fresh copy of the initial chars when no current value is set, and otherwise the
     * stored current array itself.
     */
    private static char[] copyValue(Vector values, int index) {
        char[][] entry;
        char[] value;
        if ((entry = getEntry(values, index))[1] == null) {
            value = new char[entry[0].length];
            System.arraycopy(entry[0], 0, value, 0, entry[0].length);
        } else {
            value = entry[1];
        }

        return value;
    }

    public static char[] currentChars(Vector values, byte[] item) {
        return getChars(values, item, 1);
    }

    /**
     * Literal entries are {initial, current}. which 1 reads the current value, falling back to the
     * initial one; 2 reads the current value only, which may be null; any other value reads the
     * initial one. An empty literals vector gives null.
     */
    public static char[] getChars(Vector values, byte[] item, int which) {
        if (values.size() == 0) {
            return null;
        } else {
            char[][] entry = getEntry(values, (short) Node.readInt(item, 24));
            if (which == 1) {
                return entry[1] == null ? entry[0] : entry[1];
            } else if (which == 2) {
                return entry[1];
            } else {
                return entry[0];
            }
        }
    }

    private static char[][] getEntry(Vector values, int index) {
        return (char[][]) values.elementAt(index);
    }

    /**
     * Attribute 1, the name collectValues uses in changed-only mode and setValueByName matches
     * against.
     */
    public static String getFieldId(byte[] item) {
        return readAttribute(item, 1);
    }

    /**
     * Reads the string referenced by int field 20 (which 0) or 21 (otherwise). -1 means absent and
     * gives null; any other value is the offset of a two-byte length followed by UTF-8 data of
     * that length.
     */
    private static String readAttribute(byte[] item, int which) {
        short offset;
        if ((offset = (short) Node.readInt(item, which == 0 ? 20 : 21)) == -1) {
            return null;
        } else {
            int length = Geometry.readLength(item, offset);
            StringBuffer buffer = new StringBuffer(length >> 1);
            Geometry.decodeUtf8(item, offset + 2, Geometry.readLength(item, offset), buffer);
            return buffer.toString();
        }
    }

    /**
     * Joins the selected option positions (mode 0) with ';' and returns null when there are none.
     * For a multiple select the padding blanks add trailing separators: selections {0, 2} out of 4
     * options give "0;2;;".
     */
    public static String joinSelectedValues(Vector values, Vector form, byte[] item) {
        Vector selected;
        int size;
        if ((size = (selected = selectedValues(values, form, item, 0, 2)).size()) > 0) {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < size; ++i) {
                buffer.append(selected.elementAt(i));
                if (size > 1 && i < size - 1) {
                    buffer.append(";");
                }
            }

            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Mode 0 returns the selected positions as numbers, and a multiple select is padded with empty
     * strings up to count entries. Other modes return the chosen attribute of each selected
     * element that is an option (type 10): part 2 reads attribute 1, and other parts read the
     * attribute with that number. An error stops the loop and returns what was gathered so far.
     */
    private static Vector selectedValues(Vector values, Vector form, byte[] item, int part, int valueMode) {
        char[] selected;
        int length = (selected = getChars(values, item, 1)).length;
        Vector result = new Vector();
        int first = Node.intAttribute(item, ItemInfo.selectSchema, 0);
        int count = Node.intAttribute(item, ItemInfo.selectSchema, 1);
        boolean multiple = Geometry.hasFlag((byte) getFlags(item), 8);

        try {
            if (valueMode == 0) {
                if (multiple) {
                    for (int i = 0; i < length; ++i) {
                        result.addElement(Integer.toString(selected[i]));
                    }

                    for (int i = 0; i < count - length; ++i) {
                        result.addElement("");
                    }
                } else {
                    result.addElement(Integer.toString(selected[0]));
                }
            } else {
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < length; ++i) {
                    int index;
                    byte[] option;
                    if ((index = selected[i] + first) != -1 && (option = (byte[]) form.elementAt(index))[0] == 10) {
                        Node.appendAttribute(option, ItemInfo.OPTION_FIELDS, part == 2 ? 1 : part, buffer);
                        result.addElement(buffer.toString());
                        buffer.setLength(0);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Int field 22: bit 1 blocks edits and submission, bit 2 triggers auto-submit, and bit 8 marks
     * a multiple select.
     */
    public static int getFlags(byte[] item) {
        return Node.readInt(item, 22);
    }

    /**
     * Sets the current value of the first field after the header whose attribute 1 equals id; a
     * null value passes null to storeValue. Returns false when no field matches or the input is
     * empty.
     */
    public final boolean setValueByName(Vector form, String id, String value) {
        if (form != null && !form.isEmpty() && !Geometry.isEmpty(id)) {
            int size = form.size();

            for (int i = 1; i < size; ++i) {
                byte[] field;
                if (id.equals(readAttribute(field = (byte[]) form.elementAt(i), 1))) {
                    this.storeValue((short) Node.readInt(field, 24), value == null ? null : value.toCharArray(), 1);
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public final void setValue(int index, char[] value) {
        this.storeValue(index, value, 1);
    }

    /**
     * asCurrent 1 sets the current value, storing null when the value equals the initial one so
     * the field counts as unchanged; initial "0" with value "0" clears it. Any other asCurrent
     * replaces the initial value and leaves the current one alone. Negative indexes are ignored.
     */
    public final void storeValue(int index, char[] value, int asCurrent) {
        if (index < 0) {
            return;
        }

        char[][] entry;
        char[] initial = (entry = (char[][]) this.model.literals.elementAt(index))[0];
        if (asCurrent == 1) {
            if (Geometry.charsEqual(value, initial)) {
                entry[1] = null;
            } else {
                entry[1] = value;
            }
        } else {
            entry[0] = value;
        }
    }

    /**
     * Int field 24, the item's index into model.literals.
     */
    public static int idOf(byte[] item) {
        return Node.readInt(item, 24);
    }

    /**
     * Replaces $name and $(name) references found at or after from. With resolve 1 the name is cut
     * at its first ':' and looked up in ItemInfo.CACHE, and a missing name becomes empty text.
     * Otherwise each reference is rewritten as $(name). Scanning resumes after the inserted text,
     * so replacements are not rescanned. "a$(x)b" with x set to "1" gives "a1b".
     */
    public static String expandVariables(String text, int resolve, int from) {
        String expanded;
        for (; !Geometry.isEmpty(text); text = expanded) {
            int start;
            if ((start = text.indexOf(36, from)) == -1) {
                return text;
            }

            int[] next = new int[1];
            Hashtable variables = ItemInfo.CACHE;
            int length = text.length();
            int nameStart;
            int nameEnd = nameStart = start + 1;
            int end = length;

            // A name ends at ')', which is consumed, at a second '$', at a character
            // Geometry.isNameChar rejects, or at the end of text; '(' is skipped by advancing
            // nameStart. For "$$" the name is empty and next is bumped so scanning resumes one
            // character further, past the second '$'.
            for (int i = nameStart; i < length; ++i) {
                char c;
                if ((c = text.charAt(i)) == ')') {
                    end = nameEnd + 1;
                    break;
                }

                if (c == '(') {
                    ++nameStart;
                } else {
                    if (c == '$') {
                        end = nameEnd;
                        if (nameStart == nameEnd) {
                            next[0]++;
                        }
                        break;
                    }

                    if (!Geometry.isNameChar(c)) {
                        end = nameEnd;
                        break;
                    }
                }

                ++nameEnd;
            }

            String name = text.substring(nameStart, nameEnd);
            String replacement = "";
            if (resolve == 1) {
                int colon;
                if ((colon = name.indexOf(58)) != -1) {
                    name = name.substring(0, colon);
                }

                if (variables.get(name) != null) {
                    replacement = (String) variables.get(name);
                }
            } else {
                replacement = Geometry.join("$(", name, ")");
            }

            next[0] += start + replacement.length();
            expanded = start == 0 && end == length ? replacement : Geometry.join(text.substring(0, start), replacement, text.substring(end)).toString();
            from = next[0];
        }

        return text;
    }

    /**
     * Refreshes the variable table for form, then expands every value in place.
     */
    private void expandAll(String[] values, Vector form, byte[] item) {
        this.collectVariables(form, item);
        int length = values.length;

        for (int i = 0; i < length; ++i) {
            values[i] = expandVariables(values[i], 1, 0);
        }

    }

    /**
     * Expands $ variables in text after refreshing the table from all forms. Text without '$' is
     * returned untouched and without the refresh.
     */
    public final String expand(String text, byte[] item) {
        if (Geometry.isEmpty(text)) {
            return text;
        } else if (text.indexOf(36) == -1) {
            return text;
        } else {
            this.collectVariables(null, item);
            return expandVariables(text, 1, 0);
        }
    }

    /**
     * Refills ItemInfo.CACHE with the declaration fields of form (type 26, mode 5), then the
     * select and text fields of every other form (mode 4). Each value is expanded before it is
     * stored unless the source at the same position is a text input. Declarations can therefore
     * refer to variables already in the table. Keys not produced here keep their earlier values.
     */
    private void collectVariables(Vector form, byte[] item) {
        Vector forms = this.model.records;
        Vector names = new Vector();
        Vector values = new Vector();
        Vector sources = new Vector();
        int size = forms.size();
        this.collectValues(form, item, 5, names, values);

        for (int i = 0; i < size; ++i) {
            Vector other = (Vector) forms.elementAt(i);
            if (form != other) {
                this.collectValuesWithSources(other, item, 4, names, values, sources);
            }
        }

        int count = names.size();

        for (int i = 0; i < count; ++i) {
            byte[] source = null;
            if (i < sources.size()) {
                source = (byte[]) sources.elementAt(i);
            }

            String name = (String) names.elementAt(i);
            String value = (String) values.elementAt(i);
            if (source == null || source[0] != 7) {
                value = expandVariables(value, 1, 0);
            }

            ItemInfo.CACHE.put(name, value);
        }

        names.removeAllElements();
        values.removeAllElements();
    }

    /**
     * Restores focus unless savedIndex is positive or pendingMode is -1. The next match after the
     * last selection is stored as the fallback position, even when none is found. Mode 0 focuses
     * it, and makes it the last selection, only when it is visible. Other modes call setFocus with
     * pendingMode as the alignment.
     */
    public final void restoreFocus() {
        if (this.model.savedIndex > 0) {
            return;
        }

        if (this.model.pendingMode != -1) {
            Node[] nodes = new Node[]{this.model.lastSelNode};
            int[] indexes = new int[]{this.model.lastSelIndex};
            byte[] item = this.findTargetAt(this.model.rootNode, -2533273968155920L, null, nodes, indexes, 1);
            this.model.fallbackNode = nodes[0];
            this.model.fallbackIndex = indexes[0];
            if (item == null) {
                return;
            }

            if (this.model.pendingMode == 0) {
                if (this.model.isVisibleAt(nodes[0], indexes[0])) {
                    this.model.focusBlock = this.model.lastSelNode = nodes[0];
                    this.model.focusIndex = this.model.lastSelIndex = indexes[0];
                    return;
                }
            } else {
                this.setFocus(nodes[0], indexes[0], this.model.pendingMode);
            }
        }
    }

    /**
     * Value part of a cache entry: everything after the four header chars.
     */
    private static String decodeCached(char[] entry) {
        return new String(entry, 4, entry.length - 4);
    }

    /**
     * Returns the first cached value whose URL hash and name hash both match. It returns null for
     * a name Geometry.hasText rejects, or when no entry matches.
     */
    public static String getCached(int urlHash, String name) {
        if (Geometry.hasText(name)) {
            int nameHash = name.hashCode();

            for (int i = 0; i < cache.size(); ++i) {
                char[] entry;
                if (Geometry.readInt(entry = (char[]) cache.elementAt(i), 0) == urlHash && Geometry.readInt(entry, 2) == nameHash) {
                    return decodeCached(entry);
                }
            }

            return null;
        }

        return null;
    }

    public static void clearCache() {
        cache.removeAllElements();
    }

    /**
     * Writes the cache as a short count and, for each entry, a short length and its chars, then
     * passes the bytes through Geometry.pack. Returns null when index2 is 2 or writing fails.
     * Before writing, it trims the cache to at most min(free size, 2048) bytes, counting two bytes
     * per char.
     */
    public static byte[] saveCache() {
        if (SettingsStore.index2 == 2) {
            return null;
        }

        int total = 0;
        int currentHash = 0;
        int groupStart = 0;
        int limit;
        int max = (limit = SettingsStore.getFreeSize()) < 2048 ? limit : 2048;
        int i = 0;

        // drop the whole group that would exceed the size limit, and all after it
        while (i < cache.size()) {
            char[] entry = (char[]) cache.elementAt(i);
            int hash = Geometry.readInt(entry, 0);
            // A group is a run of consecutive entries with the same URL hash. With a 2048-byte
            // limit and 300-char entries, the fourth entry brings the total to 2400 bytes, so its
            // whole group and everything after it are removed.
            if (currentHash != hash) {
                groupStart = i;
                currentHash = hash;
            }

            if ((total += entry.length << 1) <= max) {
                ++i;
                continue;
            }

            for (int j = cache.size() - 1; j >= groupStart; --j) {
                cache.removeElementAt(j);
            }
            break;
        }

        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;

        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            int size = cache.size();
            out.writeShort(size);

            for (int j = 0; j < size; ++j) {
                char[] entry = (char[]) cache.elementAt(j);
                out.writeShort(entry.length);

                for (int k = 0; k < entry.length; ++k) {
                    out.writeChar(entry[k]);
                }
            }

            return Geometry.pack(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            Geometry.closeQuietly(bytes);
            Geometry.closeQuietly(out);
        }
    }

    /**
     * Appends entries in saveCache's format to the existing cache after calling Geometry.unpack on
     * data. A read error stops the loop but keeps the entries already read. Null data is ignored.
     */
    public static void loadCache(byte[] data) {
        if (data == null) {
            return;
        }

        ByteArrayInputStream bytes = null;
        DataInputStream in = null;

        try {
            Geometry.unpack(data);
            bytes = new ByteArrayInputStream(data);
            short count = (in = new DataInputStream(bytes)).readShort();

            for (int i = 0; i < count; ++i) {
                char[] entry = new char[in.readShort()];

                for (int j = 0; j < entry.length; ++j) {
                    entry[j] = in.readChar();
                }

                cache.addElement(entry);
            }
        } catch (Exception e) {
            return;
        } finally {
            Geometry.closeQuietly(bytes);
            Geometry.closeQuietly((InputStream) in);
        }

    }

    /**
     * Caches the text and password values of request under its URL hash; choice "2" first removes
     * every entry with that hash. Entries are inserted at the front in field order, and storing
     * stops after the first password. Field indexes shift by one when names has a leading entry
     * without a type, as in submit.
     */
    public static void storeCache(Object[] request, String choice) {
        int urlHash = urlHash((String) request[0]);
        String[] names = (String[]) request[5];
        String[] values = (String[]) request[6];
        byte[] types = (byte[]) request[12];
        if (choice.equals("2")) {
            for (int i = cache.size() - 1; i >= 0; --i) {
                if (Geometry.readInt((char[]) cache.elementAt(i), 0) == urlHash) {
                    cache.removeElementAt(i);
                }
            }
        }

        for (int i = 0; i < types.length; ++i) {
            if (types[i] == 7 || types[i] == -1) {
                int field = types.length == names.length ? i : i + 1;
                int nameHash = names[field].hashCode();
                String value = values[field];
                char[] chars = value == null ? new char[0] : value.toCharArray();
                char[] entry;
                // A value "abc" makes a seven-char entry.
                Geometry.writeInt(entry = new char[4 + chars.length], 0, urlHash);
                Geometry.writeInt(entry, 2, nameHash);

                for (int j = 4; j < entry.length; ++j) {
                    entry[j] = chars[j - 4];
                }

                cache.insertElementAt(entry, 0);
                if (types[i] == -1) {
                    return;
                }
            }
        }
    }

    public static int urlHash(String url) {
        if (Geometry.hasText(url)) {
            int query;
            return ((query = url.indexOf(63)) >= 0 ? url.substring(0, query) : url).hashCode();
        } else {
            return 0;
        }
    }

    /**
     * Rethrows any Throwable without declaring it: the cast to T is unchecked, so checked
     * exceptions pass through unchanged. It does not return normally; the RuntimeException return
     * type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
