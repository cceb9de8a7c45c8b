/*
 * Implements a find bar over an ItemInfo document. open() sizes a header strip and places a
 * TextEditor inside it, and setFilter() rebuilds a list of match positions for the given text.
 * scroll() moves a wrapping selection through that list and asks the model to scroll so the
 * selected match is in view, then bumps model.version and requests a repaint. paint() draws the
 * strip with a title and a "current / total" counter, while paintMatches() is called per layout
 * child to fill each match box. entries, count and selectedIndex are shared by all these paths,
 * and the static msg records whether the soft key is posted.
 */
package unnamed;

import java.util.Vector;

public final class ScrollMenu {
    private ItemInfo model;

    private TextEditor painter = null;
    private boolean active = false;
    /**
     * Rectangle of the whole header strip as {x, y, width, height}; set once in open() and used
     * for clipping and drawing in paint().
     */
    private short[] savedBounds = new short[4];
    /**
     * Rectangle of the TextEditor inside the strip, {x, y, width, height}; paint() narrows its
     * width to leave room for the counter.
     */
    private short[] bounds = new short[4];
    /**
     * These three colours are read once when the class is initialised, so later changes to
     * SettingsStore.counters do not reach them.
     */
    private static                     int    matchColor               = SettingsStore.counters[0x019E];
    private static                     int    currentColor             = SettingsStore.counters[0x019F];
    private static                     int    separatorColor           = SettingsStore.counters[0x01A0];
    /**
     * Index into entries of the selected match; setFilter resets it to 0 and scroll() keeps it
     * within 0..count-1.
     */
    private        int                 selectedIndex            = 0;
    private                                   String filter;
    /**
     * Number of filled slots in entries; slots at or past count may hold stale objects from an
     * earlier filter.
     */
    public int count;
    // Each entry is either {node, {childIndex, y}} for the first match in a node, or {y} for the following ones.
    private                                         Object[] entries;
    /**
     * Static, so it is shared by every instance: non-null means the soft key in slot 2 has been
     * posted and must be cleared when matches disappear.
     */
    private static                     String msg;

    public ScrollMenu(ItemInfo model) {
        this.model = model;
    }

    /**
     * Sizes the strip from the font height and opens the editor, unless the one-time notice branch
     * below returns first and leaves the bar inactive.
     */
    public final void open() {

        // The notice is shown only once, because noticeShown is set before returning; settings are
        // then reset and saved.
        if (Platform.hasCapability18() && !InputSettings.noticeShown) {
            InputSettings.noticeShown = true;
            GameCanvas.getInstance().showError(new String[]{Geometry.concat(ResourceCache.getString(0x01E0), " '", ResourceCache.getString(0x01DE), "'!"), ResourceCache.getString(0x01E1)});
            SettingsStore.resetAndSave();
            return;
        }
        active = true;
        if (active) {
            painter = TextEditor.getInstance();

            // A font of -1 in the model means use GameCanvas.modeFlag instead.
            byte fontToUse = (model.font != -1 ? model.font : GameCanvas.modeFlag);
            int fontHeight = Geometry.fontHeight((int) fontToUse);

            savedBounds[0] = 0;
            savedBounds[1] = 0;
            savedBounds[2] = (short) GameCanvas.getInstance().getWidth();
            // Height is 2.5 font heights plus 8; with a 16 px font that is 32 + 8 + 8 = 48.
            savedBounds[3] = (short) (((fontHeight << 1) + (fontHeight >> 1)) + 8);

            GameCanvas.getInstance();
            bounds[0] = 4;
            // The editor starts a quarter font height below the first line; with a 16 px font it
            // sits at y = 20, height 20, full width minus a 4 px margin on each side.
            bounds[1] = (short) (fontHeight + (fontHeight >> 2));
            bounds[2] = (short) (GameCanvas.getInstance().getWidth() - 8);
            bounds[3] = (short) (fontHeight + 4);

            painter.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            painter.open((byte) 1, (byte) 1, "", 1024, 0);
        }


    }

    /**
     * Besides resetting the editor, removes the soft key if one was posted, so reopening starts
     * without it.
     */
    public final void close() {
        active = false;
        painter.reset();

        if (msg != null) {
            msg = null;
            sendMessage((Command3) null);
        }
    }

    /**
     * Returns true only while active and the point lies outside the editor rectangle; a point
     * inside the editor, or any point while inactive, gives false.
     */
    public final boolean contains(int x, int y) {
        if (active) {
            if (!Geometry.contains(x, y, (int) bounds[0], (int) bounds[1], (int) bounds[2], (int) bounds[3])) {
                if (Geometry.contains(x, y, (int) savedBounds[0], (int) savedBounds[1], (int) savedBounds[2], (int) savedBounds[3])) {
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the command, or clears the slot when given null, at soft key position 2.
     */
    private static void sendMessage(Command3 cmd) {
        GameCanvas.getInstance().setSoftKey((Command3) cmd, (byte) 2);
    }

    /**
     * The text is compared with the previous filter so that an unchanged filter only resets the
     * selection to the first match and repaints.
     */
    public final void setFilter(final String filter) {
        this.selectedIndex = 0;

        if (!Geometry.textEquals(filter, this.filter)) {
            this.filter = filter;
            this.count = 0;

            // Entries start at 16 slots and are reused across filters; count, not the array
            // length, marks how many are valid.
            if (this.entries == null) {
                this.entries = new Object[16];
            }

            // For an empty filter no search runs, so count stays 0 and the updateSelection call
            // below clears the soft key.
            if (!Geometry.isEmpty(filter)) {
                int matchIndex = 0;
                int currentTextY = 0;

                int currentSearchKeyIndex = 0;
                int matched = 0;
                // One-element holders passed to findTargetAt; after each call they are read back
                // as the node and child index of the target found.
                final Node[] nodes = new Node[1];
                final int[] positions = new int[1];
                for (; ; ) {
                    // Gets the next buffer key index at or after currentSearchKeyIndex that
                    // matches the filter, or -1 when there are none left.
                    currentSearchKeyIndex = this.model.buffer.firstMatch(currentSearchKeyIndex, filter);
                    if (currentSearchKeyIndex == -1) {
                        updateSelection(-1);
                        break;
                    }

                    // The cursor starts at the root with child -1 only before the first match;
                    // after that it continues from where the last target was found.
                    if (matched == 0) {
                        nodes[0] = this.model.rootNode;
                        positions[0] = -1;
                    }

                    byte[] bytes;
                    // Each returned attribute block carries its key index at field 0, which is
                    // compared with the key index being searched for.
                    while ((bytes = this.model.navigator.findTargetAt(this.model.rootNode, 0x100000001L, null, nodes, positions, 1)) != null) {
                        matchIndex = Node.intAttribute(bytes, ItemInfo.SHORT_PAIR_FIELDS, 0);

                        // On a hit the child's match boxes are turned into entries; a child with
                        // no boxes makes the loop skip to the next target.
                        if (matchIndex == currentSearchKeyIndex) {
                            matched = 1;
                            final Vector<int[]> matches;
                            if ((matches = this.findMatches(nodes[0], positions[0])) == null) {
                                continue;
                            }
                            // The node's document offset is added to each box's y, so entries hold
                            // absolute y values that can be compared with model.scrollY.
                            final int[] position = this.model.nodeOffset(nodes[0]);

                            for (int k = 0; k < matches.size(); ++k) {
                                final int[] array = matches.elementAt(k);
                                // Doubles the array when full; the 17th match grows it from 16 to
                                // 32 slots.
                                if (this.entries.length <= this.count) {
                                    Object[] entries = new Object[this.entries.length << 1];
                                    System.arraycopy(this.entries, 0, entries, 0, this.entries.length);
                                    this.entries = entries;
                                }
                                final int n5 = position[1] + array[1];
                                if (k == 0) {
                                    this.entries[this.count] = new Object[]{nodes[0], new int[]{positions[0], n5}};
                                } else {
                                    this.entries[this.count] = (new int[]{n5});
                                }
                                // When a match is at least one view height away from the last
                                // recorded y, updateSelection gets that earlier y and the new y is
                                // recorded.
                                if (this.count > 0 && Math.abs(n5 - currentTextY) >= this.model.viewHeight) {
                                    this.updateSelection(currentTextY);
                                    currentTextY = n5;
                                }
                                ++this.count;
                            }
                        } else {
                            // Targets whose key index is below the sought one are skipped; a
                            // higher one means the cursor went past, so it is stepped back one
                            // child to be revisited for the next key.
                            if (matchIndex <= currentSearchKeyIndex) {
                                continue;
                            }
                            positions[0] = Math.max(0, positions[0] - 1);
                        }
                        break;
                    }
                    // When the navigator runs out of targets the whole search stops, even if more
                    // key indexes match.
                    if (bytes == null) {
                        break;
                    }
                    ++currentSearchKeyIndex;
                }

            }
            // Final update with -1 brings the selected entry into view, or clears the soft key
            // when nothing matched.
            this.updateSelection(-1);
        }

        GameCanvas.getInstance().requestRepaint(2359418);
    }

    /**
     * Needs at least two matches. Wrapping is a reset, not modular: with count 5, index 4 plus 1
     * becomes 0, and index 0 minus 1 becomes 4.
     */
    public final void scroll(final byte delta) {
        final int n;
        if ((n = this.count) > 1) {
            this.selectedIndex += delta;
            if (this.selectedIndex < 0) {
                this.selectedIndex = n - 1;
            }
            if (this.selectedIndex > n - 1) {
                this.selectedIndex = 0;
            }
            this.ensureVisible(this.entryY(this.selectedIndex));
        }
    }

    private void ensureVisible(final int n) {
        // Scrolls when y is half a view or more below the top, or less than 40 px below it, so
        // that y ends 40 px under the top; e.g. scrollY 100, view 400, y 350 scrolls by 210.
        if (n - this.model.scrollY >= this.model.viewHeight >> 1 || n - 40 < this.model.scrollY) {
            this.model.scrollByPixels(0, n - this.model.scrollY - 40);
        }
        this.notifyChanged();
    }

    /**
     * Increasing model.version is what lets the document notice that its highlights changed before
     * the repaint.
     */
    private void notifyChanged() {
        ++this.model.version;
        GameCanvas.getInstance().requestRepaint(2359418);
    }

    /**
     * Called with -1 when the search ends, or with the y of an earlier match while results are
     * still being collected.
     */
    private void updateSelection(final int n) {
        if (this.count > 0) {
            // The soft key is posted on the first call that finds matches and not again while msg
            // stays set.
            if (msg == null) {
                msg = ResourceCache.getString(0x01BE);
                sendMessage(new Command3(msg, (short) -1));
            }
            final int entryY = this.entryY(this.selectedIndex);
            // The non-short-circuit operators evaluate both sides; the view moves when n is -1, or
            // when the selection is the first match unless n is far from the view while that first
            // match is already close to it.
            if (((this.selectedIndex == 0) & !(Math.abs(n - this.model.scrollY) > this.model.viewHeight && Math.abs(entryY - this.model.scrollY) < this.model.viewHeight))
                    | (n == -1)) {
                this.ensureVisible(entryY);
            }
        } else {
            if (msg != null) {
                msg = null;
                sendMessage((Command3) null);
            }
            this.notifyChanged();
        }
    }

    /**
     * Gives the one-based selected position, count and a slash; with no matches it gives "0", "/",
     * "0", and with 3 matches and index 1 it gives "2", "/", "3".
     */
    private String[] counterLabels() {
        final String value = String.valueOf((this.count > 0) ? (this.selectedIndex + 1) : this.selectedIndex);
        final String value2 = String.valueOf(this.count);
        final String[] array = {value, "/", value2};

        return array;
    }


    /**
     * Draws in screen coordinates by clearing the translation and restoring it afterwards; any
     * error is swallowed so painting the document can continue.
     */
    public final void paint(final Painter painter) {
        if (!this.active) {
            return;
        }
        try {
            int[] counters = SettingsStore.counters;
            final int originX = painter.translateX;
            final int originY = painter.translateY;
            painter.setTranslation(0, 0);
            byte fontToUse = (model.font != -1 ? model.font : GameCanvas.modeFlag);
            int fontHeight = Geometry.fontHeight((int) fontToUse);

            final String[] array;
            // Editor width is the screen width minus 8 and minus the counter width, 6 px plus each
            // label's width plus 6 px, so the editor never overlaps the counter.
            if ((array = this.counterLabels()) != null) {
                int width = 6;
                for (int i = 0; i < array.length; ++i) {
                    width += Geometry.stringWidth((int) fontToUse, array[i]) + 6;
                }
                this.bounds[2] = (short) (GameCanvas.getInstance().getWidth() - 8 - width);
                this.painter.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            }
            painter.setFont(fontToUse);
            painter.setAnchor(29);
            painter.save();
            // The clip reaches 20 px below the strip.
            painter.clipRect((int) this.savedBounds[0], (int) this.savedBounds[1], (int) this.savedBounds[2], (int) this.savedBounds[3] + 20);
            int fontHeight2 = fontHeight;

            // Fills the strip, then draws two rules on its top rows and three on its bottom rows,
            // each with its own colour from counters.
            painter.fillGradient(counters, (int) (short) this.savedBounds[0], (int) (short) this.savedBounds[1], (int) (short) this.savedBounds[2], (int) (short) this.savedBounds[3], 152, 10);
            for (int j = 0; counters != null && j < 2; ++j) {
                painter.setColor(counters[j + 162]);
                painter.drawLine((int) (short) this.savedBounds[0], (int) (short) this.savedBounds[1] + j, (int) (short) this.savedBounds[0] + (int) (short) this.savedBounds[2] - 1, (int) (short) this.savedBounds[1] + j);
            }
            for (int k = 0; counters != null && k < 3; ++k) {
                painter.setColor(counters[k + 164]);
                painter.drawLine((int) (short) this.savedBounds[0], (int) (short) this.savedBounds[1] + (int) (short) this.savedBounds[3] - 3 + k, (int) (short) this.savedBounds[0] + (int) (short) this.savedBounds[2] - 1, (int) (short) this.savedBounds[1] + (int) (short) this.savedBounds[3] - 3 + k);
            }
            painter.setColor(counters[0x00B9]);
            // The title is indented by 4 px plus one character width on the left and given the
            // same space again on the right.
            final int inset = 4 + Geometry.charWidth((int) fontToUse);
            painter.drawText(ResourceCache.getString(0x01BD), (int) this.bounds[0] + inset, (int) (short) this.savedBounds[1] + (fontHeight2 >> 2) - 2, (int) this.bounds[2] - (inset << 1), (int) this.bounds[3] - 4, 1, 2);
            final int right = (int) (short) this.savedBounds[0] + (int) (short) this.savedBounds[2];
            final short top = this.bounds[1];
            final String[] labels = this.counterLabels();
            if (labels.length > 2) {
                painter.saveClip();
                // Counter labels are measured with font 0, not the bar's font, and set
                // right-aligned against the strip's right edge with 6 px spare.
                final int currentWidth = Geometry.stringWidth(0, labels[0]) + 6;
                final int separatorWidth = Geometry.stringWidth(0, labels[1]) + 6;
                final int countWidth = Geometry.stringWidth(0, labels[2]) + 6;
                final int labelHeight = Geometry.fontHeight(0);
                final int countersWidth = currentWidth + separatorWidth + countWidth + 6;
                final int x = right - countersWidth;
                painter.setColor(ScrollMenu.currentColor);
                painter.drawText(labels[0], x, top, currentWidth, labelHeight, 2, 2);
                final int separatorX = x + currentWidth;
                painter.setColor(ScrollMenu.separatorColor);
                painter.drawText(labels[1], separatorX, top, separatorWidth, labelHeight, 2, 2);
                painter.setColor(ScrollMenu.matchColor);
                painter.drawText(labels[2], separatorX + separatorWidth, top, countWidth, labelHeight, 2, 2);
                painter.restoreClip();
            }


            GameCanvas.getInstance().paintBackground(painter, (int) this.savedBounds[0], (int) this.savedBounds[1], (int) this.savedBounds[2], (int) this.savedBounds[3]);
            painter.setTranslation(originX, originY);
        } catch (Throwable t) {
        } finally {
            // Runs even when painting fails, matching the save() made before drawing.
            painter.restore();
        }
    }

    /**
     * Called for one child of a layout node; it does nothing without a filter and fills every
     * match box in that child.
     */
    public final void paintMatches(final Node layoutNode, final int child, final Painter painter) {
        if (Geometry.isEmpty(this.filter)) {
            return;
        }
        final Vector<int[]> matches;
        if ((matches = this.findMatches(layoutNode, child)) != null) {
            final int size = matches.size();
            painter.saveClip();
            painter.setColor(ScrollMenu.matchColor);
            for (int i = 0; i < size; ++i) {
                final int[] box = matches.elementAt(i);
                int firstEntry;
                // Only text children can own entries; the scan finds this child's first entry by
                // node identity and child index.
                if (layoutNode.children[child] instanceof byte[] && ItemInfo.isZeroOrThirtyTwo(((byte[]) layoutNode.children[child])[0])) {
                    firstEntry = -1;
                    for (int j = 0; j < this.count; ++j) {
                        if (this.entries[j] instanceof Object[]) {
                            final Node entryNode = (Node) ((Object[]) this.entries[j])[0];
                            final int[] entry = (int[]) ((Object[]) this.entries[j])[1];
                            if (entryNode == layoutNode && child == entry[0]) {
                                firstEntry = j;
                                break;
                            }
                        }
                    }


                } else {
                    firstEntry = -1;
                }
                // firstEntry is the index of this child's first entry, so firstEntry + i is the
                // entry for box i. This holds only because setFilter stores one child's boxes
                // consecutively.
                if (firstEntry + i == this.selectedIndex) {
                    painter.saveClip();
                    painter.setColor(ScrollMenu.currentColor);
                    painter.fillRect(box[0], box[1], box[2], box[3]);
                    painter.restoreClip();
                } else {
                    painter.setColor(ScrollMenu.matchColor);
                    painter.fillRect(box[0], box[1], box[2], box[3]);
                }
            }
            painter.restoreClip();
        }
    }

    /**
     * Reads the absolute y from either entry shape; gives -1 for an index outside 0..count-1 or an
     * entry of unexpected shape.
     */
    private int entryY(final int n) {
        try {
            if (n >= 0 && n < this.count) {
                if (this.entries[n] instanceof Object[]) {
                    return ((int[]) ((Object[]) this.entries[n])[1])[1];
                }
                return ((int[]) this.entries[n])[0];
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns one {x, y, width, height} box per occurrence of the filter in the child, or null
     * when the child is not text, fails the isZeroOrThirtyTwo check, lacks the filter, or an error
     * occurs.
     */
    private Vector findMatches(final Node layoutNode, final int n) {
        try {
            if (!(layoutNode.children[n] instanceof byte[])) {
                return null;
            }
            final byte[] array;
            if (!ItemInfo.isZeroOrThirtyTwo((array = (byte[]) layoutNode.children[n])[0])) {
                return null;
            }
            final String extractRunOf;
            if (Geometry.indexOf(extractRunOf = Node.readString(array, this.model), this.filter, 0) == -1) {
                return null;
            }
            final Vector<Object> vector = new Vector<Object>();
            // The style value found by lookupStyle is passed on as an x offset for each box, and
            // the font from fontFor is used to measure text widths.
            final int findTagOf = Node.findTagOf(array);
            final int lookupStyle = Node.lookupStyle(41, findTagOf, this.model, 0);
            final int defaultSize = Node.fontFor(this.model, findTagOf);
            // Type byte 0 means the text is laid out as one run at the child's own x, y and
            // height.
            if (array[0] == 0) {
                final short n2 = layoutNode.xs[n];
                final int n3 = layoutNode.ys[n];
                final int n4 = layoutNode.heights[n];
                addMatches(extractRunOf, this.filter, (int) n2, (int) n3, n4, lookupStyle, defaultSize, vector);
            } else {
                // Otherwise the text is split at the end offsets in rowsA; ends {5, 12} give parts
                // [0,5) and [5,12), each searched alone at its own part position.
                final int n5 = Node.intAttribute(array, ItemInfo.SHORT_PAIR_FIELDS, 1);
                final short[] array2 = (short[]) this.model.rowsA.elementAt(n5);
                final short[] shortRow = layoutNode.partXs(n, this.model);
                final int[] intRowOf = layoutNode.partYs(n, this.model);
                final int[] advanceRowOf = layoutNode.partHeights(n, this.model);
                for (int i = 0; i < array2.length; ++i) {
                    final String substring = extractRunOf.substring((i == 0) ? 0 : array2[i - 1], array2[i]);
                    final int n9 = shortRow[i];
                    final int n10 = intRowOf[i];
                    final int n11 = advanceRowOf[i];
                    addMatches(substring, this.filter, n9, n10, n11, lookupStyle, defaultSize, vector);
                }
            }
            return vector;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Appends a box for every occurrence, including overlapping ones: "aa" in "aaa" yields boxes
     * starting at offsets 0 and 1.
     */
    private static void addMatches(final String text, final String filter, final int x, final int y, final int height, final int offset, final int font, final Vector boxes) {
        int at = 0;
        do {
            final int[] box = new int[4];
            if ((at = Geometry.indexOf(text, filter, at)) != -1) {
                // x is the run start plus the width of the text before the match, plus the offset
                // only when it is positive.
                box[0] = x + Geometry.stringWidth(font, text.substring(0, at));
                if (offset > 0) {
                    box[0] += offset;
                }
                box[1] = y;
                box[2] = Geometry.stringWidth(font, text.substring(at, at + filter.length()));
                box[3] = height;
                boxes.addElement(box);
                // Searching again one character further on is what finds overlapping occurrences;
                // the loop stops when indexOf returns -1.
                ++at;
            }
        } while (at != -1);
    }
}
