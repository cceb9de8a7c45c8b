/*
 * Shows a URL-entry bar with an autocomplete list built from several candidate sources. show opens
 * the shared text editor and, when suggestions are enabled, builds five groups in this order:
 * subdomain prefixes, top-level domains, two sorted row lists of collected URLs, and recent
 * entries. Each group pairs a list with a short[] {start, end, type} window. rebuildItems narrows
 * every window against the typed text, and paint, handlePointer, completeWith and moveSelection
 * walk the groups in order, treating the concatenated windows as one flat index. setText drives
 * each edit, hide tears the state down, and the first paint after show performs the initial
 * rebuild.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UrlSuggestions {
	private GameCanvas screen = GameCanvas.getInstance();
	/**
	 * Lazily created single instance returned by getInstance; all state below lives on it between
	 * show and hide.
	 */
	private static UrlSuggestions instance = null;
	private TextEditor input = null;
	private boolean active = false;
	private boolean enabled = false;
	/**
	 * Header panel rectangle as {x, y, width, height}, filled in by show.
	 */
	private short[] bounds = new short[4];
	/**
	 * Rectangle given to the text editor; pointer events inside it are left to the editor.
	 */
	private short[] itemBounds = new short[4];
	/**
	 * Suggestion list rectangle; the height in slot 3 is recomputed on every paint from the number
	 * of rows shown.
	 */
	private short[] selectionBounds = new short[4];
	/**
	 * Text the windows were last matched against; paint prepends it to top-level-domain entries.
	 */
	private String prefix = null;
	public String text = null;
	/**
	 * Text from the previous setText; its length tells setText whether the user added or removed
	 * characters.
	 */
	private String lastText = null;
	private int itemHeight;
	/**
	 * Set by show so that the first paint runs rebuildItems after the layout exists.
	 */
	private boolean rebuilding = false;
	private boolean allFit = true;
	/**
	 * 0 means idle. 1 rebuilds and selects the first row. 2 rebuilds with nothing selected.
	 * rebuildItems only acts on 1 or 2 and resets the mode to 0.
	 */
	private byte rebuildMode = 0;
	/**
	 * Groups are Object[]{list, short[]{start, end, type}}. Types 3 and 4 hold String[][] rows of
	 * {url, source tag}; the others hold String[].
	 */
	private Vector items = null;
	/**
	 * Flat index over all group windows, or -1 for no selection.
	 */
	private short selectedIndex = (short)-1;
	private short scrollOffset = 0;
	private short itemCount = 0;
	/**
	 * Rows that fit in the list, or -1 until a paint has measured it.
	 */
	private byte visibleCount = -1;
	/**
	 * Pointer y of the last press or the last scroll step, used as the origin for the next drag
	 * step.
	 */
	private int lastY = 0;

	private UrlSuggestions() {
	}

	public static UrlSuggestions getInstance() {
		if(instance == null) {
			instance = new UrlSuggestions();
		}

		return instance;
	}

	/**
	 * On a touch UI the first call only shows a one-time notice and persists that it was seen.
	 * Later calls open the editor with the last URL. With enable true, the call also lays out the
	 * bar and builds the suggestion groups.
	 */
	public final void show(boolean enable) {
		if(Platform.isTouchUi() && !InputSettings.noticeShown) {
			InputSettings.noticeShown = true;
			String[] help = new String[]{Geometry.concat(ResourceCache.getString(480), " \'", ResourceCache.getString(478), "\'!"), ResourceCache.getString(481)};
			GameCanvas.getInstance().showError(help);
			SettingsStore.resetAndSave();
		} else {
			this.text = Geometry.isBlank(GameCanvas.lastUrl)?"":GameCanvas.lastUrl;
			this.enabled = enable;

			try {
				this.input = TextEditor.getInstance();
				this.input.inputType = 2;
				// Suggestions need a visible editor on touch devices, so the simpler editor mode
				// is used otherwise.
				if(Platform.isTouchUi() && !this.input.isEditorVisible()) {
					this.enabled = false;
				}

				if(this.enabled) {
					this.active = true;
					this.prefix = "";
					this.lastText = "";
					// The returned card is not used here.
					this.screen.currentPage().getCurrentCard();
					int controlHeight = Geometry.fontHeight(GameCanvas.modeFlag);
					this.bounds[0] = 0;
					this.bounds[1] = 0;
					this.bounds[2] = (short)GameCanvas.getInstance().getWidth();
					// Bar height is 2.5 font heights plus 8; for example, a 16 px font gives 32 +
					// 8 + 8 = 48.
					this.bounds[3] = (short)((controlHeight << 1) + (controlHeight >> 1) + 8);
					this.itemBounds[0] = (short)4;
					// Field starts 1.25 font heights down and is one font height plus 4 tall; with
					// a 16 px font it sits at y = 20 and is 20 px high.
					this.itemBounds[1] = (short)(controlHeight + (controlHeight >> 2));
					this.itemBounds[2] = (short)(GameCanvas.getInstance().getWidth() - 8);
					this.itemBounds[3] = (short)(controlHeight + 4);
					this.selectionBounds[0] = (short)(this.itemBounds[0] + 1);
					// List begins one pixel above the field's bottom edge, so with the numbers
					// above it starts at y = 39.
					this.selectionBounds[1] = (short)(this.itemBounds[1] + this.itemBounds[3] - 1);
					this.selectionBounds[2] = (short)(this.itemBounds[2] - 2);
					this.input.setBounds(this.itemBounds[0], this.itemBounds[1], this.itemBounds[2], this.itemBounds[3]);
					this.input.open((byte)2, (byte)1, this.text, 1024, 4);
					// The actual matching waits for the first paint.
					this.rebuilding = true;
					if(this.items != null) {
						this.items.removeAllElements();
						this.items = null;
					}

					// Each group is {list, {rangeStart, rangeEnd, listType}}
					this.items = new Vector(5);
					this.items.addElement(new Object[]{SidebarStore.subdomainPrefixes, new short[]{(short) -1, (short) -1, (short) 1}});
					this.items.addElement(new Object[]{SidebarStore.topLevelDomains, new short[]{(short) -1, (short) -1, (short) 2}});
					Vector T1 = new Vector();
					Vector T2 = new Vector();
					// Eight {start, end, tag} intervals: even rows index T1, odd rows index T2,
					// and each consecutive pair shares a tag. collectRows and the entries loop
					// record which slice of T1 and T2 each source appended. Because addCandidate
					// skips duplicates, a URL carries the tag of the first source that added it.
					int[][] indices = new int[][]{{0, 0, 5}, {0, 0, 5}, {0, 0, 6}, {0, 0, 6}, {0, 0, 7}, {0, 0, 7}, {0, 0, 8}, {0, 0, 8}};
                    collectRows(this.screen.pageLoader.cachedItems, T1, T2, indices, 6);
                    collectRows(SettingsStore.recent, T1, T2, indices, 0);
                    // Entries are added inline rather than through collectRows, so their interval
                    // starts are recorded here by hand.
                    indices[2][0] = T1.size();
                    indices[3][0] = T2.size();

                    if (SettingsStore.entries != null) {
                        for (int i = 0; i < SettingsStore.entries.size(); ++i) {
                            addCandidate(((Resource) SettingsStore.entries.elementAt(i)).url, T1, T2);
                        }
                    }

                    indices[2][1] = T1.size();
                    indices[3][1] = T2.size();
                    collectRows(BookmarkScreen.exportTitles(), T1, T2, indices, 4);
                    // Every addition to T1 and T2 happens inside one recorded interval, so each
                    // row of the result gets both a url and a tag.
                    String[][] bookmarks = toRows(T1, indices, 0);
                    this.items.addElement(new Object[]{bookmarks, new short[]{(short) -1, (short) -1, (short) 3}});
                    String[][] bookmarks2 = toRows(T2, indices, 1);
                    this.items.addElement(new Object[]{bookmarks2, new short[]{(short) -1, (short) -1, (short) 4}});
                    String[] recent = new String[SettingsStore.recent.size()];
                    SettingsStore.recent.copyInto(recent);
                    this.items.addElement(new Object[]{recent, new short[]{(short) -1, (short) -1, (short) 5}});
                    // Re-reads the two row lists through items so they can be sorted in place. The
                    // aux copies serve as the scratch arrays that mergeSort needs to start out
                    // identical to its destination.
                    String[][] bookmarks3 = (String[][]) ((Object[]) this.items.elementAt(2))[0];
                    String[][] bookmarks4 = (String[][]) ((Object[]) this.items.elementAt(3))[0];
                    String[][] aux = new String[bookmarks3.length][2];
                    String[][] aux2 = new String[bookmarks4.length][2];
                    System.arraycopy(bookmarks3, 0, aux, 0, aux.length);
                    System.arraycopy(bookmarks4, 0, aux2, 0, aux2.length);
                    mergeSort(aux, bookmarks3, 0, aux.length, 0, 0);
                    // T2 rows are sorted ignoring their first four characters, which matches the
                    // offset-4 lookup that rebuildItems uses for type 4.
                    mergeSort(aux2, bookmarks4, 0, aux2.length, 0, 4);
                    this.screen.requestRepaint(2359418);
                } else {
                    // Without suggestions the editor opens in its other mode and no groups are
                    // built.
                    this.input.open((byte) 2, (byte) 0, this.text, 1024, 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Undoes show: clears the editor, the text fields and the groups, and resets the selection and
     * scroll. Clearing cached image slot 6 makes paint rebuild the shadow strip at the current
     * width next time.
     */
    public final void hide() {
        GameCanvas.pendingScroll = 0;
        this.enabled = false;
        this.active = false;
        this.input.reset();
        // Copies the first pointer slot into the second.
        GameCanvas.lastPointer[1] = GameCanvas.lastPointer[0];
        this.text = null;
        this.prefix = null;
        this.lastText = null;
        this.items.removeAllElements();
        this.items = null;
        this.selectedIndex = (short) -1;
        this.scrollOffset = 0;
        this.itemCount = 0;
        this.visibleCount = -1;
        this.rebuildMode = 0;
        this.screen.cachedImages[6] = null;
    }

    /**
     * Draws the bar header, optionally shades the page below it, then draws the visible suggestion
     * rows with selection highlight, source icons and a scrollbar. Colors come from the
     * SettingsStore.counters palette.
     */
    public final void paint(Painter g, boolean doScroll) {
        if(this.active) {
            try {
                int[] colors = SettingsStore.counters;
                int x = g.translateX;
                int y = g.translateY;
                // Drawing uses screen coordinates; the caller's translation is put back before
                // leaving.
                g.translate(0, 0);
                byte fontSize = this.screen.currentPage().getCurrentCard().font;
                byte fontOffset;
                // A card font of -1 means the card has none, so the global mode font is used.
                if(fontSize != -1) {
                    fontOffset = fontSize;
                } else {
                    fontOffset = GameCanvas.modeFlag;
                }

                int controlHeight = Geometry.fontHeight(fontOffset);
                g.setFont(fontOffset);
                g.setAnchor(29);
                g.save();
                g.clipRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3] + 20);
                g.fillGradient(colors, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 152, 10);

                int indicatorY;
                for(indicatorY = 0; colors != null && indicatorY < 2; ++indicatorY) {
                    g.setColor(colors[indicatorY + 162]);
                    g.drawLine(this.bounds[0], this.bounds[1] + indicatorY, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + indicatorY);
                }

                for(indicatorY = 0; colors != null && indicatorY < 3; ++indicatorY) {
                    g.setColor(colors[indicatorY + 164]);
                    g.drawLine(this.bounds[0], this.bounds[1] + this.bounds[3] - 3 + indicatorY, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + this.bounds[3] - 3 + indicatorY);
                }

                g.setColor(colors[185]);
                int sidePadding = 4 + Geometry.charWidth(fontOffset);
                g.drawText(ResourceCache.getString(36), this.itemBounds[0] + sidePadding, this.bounds[1] + (controlHeight >> 2) - 2, this.itemBounds[2] - (sidePadding << 1), this.itemBounds[3] - 4, 1, 2);
                GameCanvas.getInstance().paintBackground(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                g.restore();
                if(doScroll) {
                    indicatorY = this.bounds[1] + this.bounds[3];
                    int indicatorWidth = GameCanvas.getInstance().getWidth();
                    int indicatorHeight = 0 + GameCanvas.getInstance().pageHeight - (this.bounds[1] + this.bounds[3]);
                    int shadowColor = SettingsStore.counters[151];
                    int spacing;
                    Image shadow;
                    Graphics shadowGraphics;
                    // Without that capability, a 5 px strip of the shadow color is built once,
                    // cached, and tiled down the page area. Otherwise the area is filled directly.
                    if(Platform.lacksCapability3()) {
                        try {
                            if(this.screen.cachedImages[6] == null) {
                                shadow = Image.createImage(indicatorWidth, 5);
                                shadowGraphics = shadow.getGraphics();
                                shadowGraphics.setColor(shadowColor);
                                shadowGraphics.fillRect(0, 0, indicatorWidth, 5);
                                this.screen.cachedImages[6] = Geometry.makeIcon(166, shadow);
                            }

                            spacing = indicatorY;
                            g.save();
                            g.clipRect(0, indicatorY, indicatorWidth, indicatorHeight);

                            // Tiles until the strip passes the bottom of the area; the clip trims
                            // the last tile.
                            for(; spacing <= indicatorY + indicatorHeight; spacing += this.screen.cachedImages[6].getHeight()) {
                                g.drawImage(this.screen.cachedImages[6], 0, spacing, 20);
                            }

                            g.restore();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        g.save();
                        g.clipRect(0, indicatorY, indicatorWidth, indicatorHeight);
                        g.setColor(shadowColor);
                        g.fillRect(0, indicatorY, indicatorWidth, indicatorHeight);
                        g.restore();
                    }
                }

                if(this.itemCount > 0) {
                    this.itemHeight = Geometry.fontHeight(fontOffset) + 2;
                    int itemX = this.selectionBounds[0] + 2;
                    int itemWidth = this.selectionBounds[2] - 4;
                    int itemY = this.selectionBounds[1] + 2;
                    int index = 0;

                    int scrollMin = 0;
                    int scrollMax = 0;
                    if(Platform.isTouchUi()) {
                        // Touch layouts reserve 184 px plus a 6 px margin below the list. Other
                        // layouts keep the list within the page height with a 6 px margin.
                        scrollMax = GameCanvas.getInstance().getHeight() - this.selectionBounds[1] - 6;
                        scrollMin = 184;
                    } else {
                        scrollMax = 0 + GameCanvas.getInstance().pageHeight - this.selectionBounds[1];
                        scrollMin = 6;
                    }

                    // For example, pageHeight 300 and a list top at 39 give 261 − 6 = 255 px; with
                    // 18 px rows that makes 14 visible rows.
                    this.visibleCount = (byte)((scrollMax - scrollMin) / this.itemHeight);
                    // The list box shrinks to the rows actually present; for instance, 5 items of
                    // 18 px give a 94 px box.
                    this.selectionBounds[3] = (short)(Math.min(this.itemCount, this.visibleCount) * this.itemHeight + 4);
                    this.allFit = this.itemCount <= this.visibleCount;
                    if(!this.allFit) {
                        // Leaves room for the 4 px scrollbar drawn at the right edge.
                        itemWidth -= 4;
                    }

                    g.save();
                    g.clipRect(this.selectionBounds[0], this.selectionBounds[1], this.selectionBounds[2], this.selectionBounds[3]);
                    g.setColor(SettingsStore.counters[176]);
                    g.fillRect(this.selectionBounds[0], this.selectionBounds[1] + 1, this.selectionBounds[2], this.selectionBounds[3] - 2);
                    g.drawLine(this.selectionBounds[0] + 1, this.selectionBounds[1] + this.selectionBounds[3] - 1, this.selectionBounds[0] + this.selectionBounds[2] - 2, this.selectionBounds[1] + this.selectionBounds[3] - 1);

                    // index counts flat positions across groups. A group lying entirely before
                    // scrollOffset is skipped by adding its size. Rows after the last visible one
                    // are still drawn but fall outside the clip.
                    for(int pass = 0; pass < this.items.size(); ++pass) {
                        short[] range = (short[])((Object[])((Object[])this.items.elementAt(pass)))[1];
                        String[] simpleList = null;
                        String[][] pairedList = null;
                        if(range[2] != 3 && range[2] != 4) {
                            simpleList = (String[])((Object[])((Object[])this.items.elementAt(pass)))[0];
                        } else {
                            pairedList = (String[][])((Object[])((Object[])this.items.elementAt(pass)))[0];
                        }

                        int byA = 0;
                        if(range[0] != -1 && range[1] > range[0]) {
                            byA = range[1] - range[0];
                        }

                        if(byA > 0) {
                            if(index + byA > this.scrollOffset) {
                                for(int i = range[0]; i < range[1]; ++i) {
                                    if(index >= this.scrollOffset) {
                                        int textY;
                                        boolean fromUrlHistory;
                                        if(this.selectedIndex == index) {
                                            g.setColor(colors[174]);
                                            g.fillGradient(colors, itemX, itemY + 1, itemWidth, this.itemHeight - 2, 177, 7);
                                            g.setColor(colors[176]);
                                            g.drawLine(itemX + 1, itemY, itemX + itemWidth - 2, itemY);
                                            g.setColor(colors[176]);
                                            g.drawLine(itemX + 1, itemY + this.itemHeight - 1, itemX + itemWidth - 2, itemY + this.itemHeight - 1);
                                            g.setColor(SettingsStore.counters[175]);
                                        } else {
                                            g.setColor(colors[174]);
                                        }

                                        // Plain-list rows and rows tagged 8 get no icon unless
                                        // they are in the recent group (pass 4). Rows tagged 7 use
                                        // image 55, and the others use image 56.
                                        fromUrlHistory = pairedList == null || pairedList[i][1].equals("8");
                                        String itemText = simpleList == null?pairedList[i][0]:simpleList[i];
                                        String displayText = itemText;
                                        if(range[2] == 2) {
                                            // Top-level domains are stored bare and shown appended
                                            // to the typed text.
                                            displayText = this.prefix + itemText;
                                        }

                                        g.save();
                                        boolean showIcon = !fromUrlHistory || pass == 4;
                                        int textWidth;
                                        if(showIcon) {
                                            // Narrows the text clip by 14 px so the 12 px icon at
                                            // the right edge is not overdrawn.
                                            textWidth = itemWidth - 14;
                                        } else {
                                            textWidth = itemWidth - 2;
                                        }

                                        g.clipRect(itemX, this.selectionBounds[1], textWidth, this.selectionBounds[3]);
                                        g.drawString(displayText, itemX + 2, itemY + 2);
                                        if(showIcon) {
                                            g.clipRect(itemX, this.selectionBounds[1], itemWidth - 2, this.selectionBounds[3]);
                                            boolean isHistory = pass != 4 && (pairedList == null || pairedList[i][1].equals("7"));
                                            Image icon = ResourceCache.getImage(isHistory?55:56);
                                            textY = itemY + (this.itemHeight - 12 >> 1);
                                            g.drawImage(icon, GameCanvas.getInstance().getBlankIcon(), itemX + itemWidth - 14, textY, 20);
                                        }

                                        g.restore();
                                        itemY += this.itemHeight;
                                    }

                                    ++index;
                                }
                            } else {
                                index += byA;
                            }
                        }
                    }

                    if(!this.allFit) {
                        ItemInfo.paintBar(g, this.selectionBounds[0] + this.selectionBounds[2] - 4, this.selectionBounds[1] + 3, 4, this.selectionBounds[3] - 6, this.itemCount, this.visibleCount, this.scrollOffset < 0?0:this.scrollOffset, SettingsStore.counters[176], 0);
                    }

                    GameCanvas.getInstance().paintBackground(g, this.selectionBounds[0], this.selectionBounds[1] + 1, this.selectionBounds[2], this.selectionBounds[3] - 1);
                    g.restore();
                }

                g.setTranslation(x, y);
            } catch (Throwable ignored) {
            } finally {
                g.restore();
                // The first paint after show builds the windows, since layout and font metrics now
                // exist. The selection set by the rebuild is then dropped so nothing starts
                // highlighted.
                if(this.rebuilding) {
                    this.rebuildMode = 1;
                    this.rebuildItems();
                    this.selectedIndex = (short)-1;
                    this.rebuilding = false;
                    this.screen.updateLayout();
                }

            }

        }
    }

    /**
     * Returns false when inactive or when the point is on the editor field, leaving those events
     * to the editor. Every other point is consumed. Action 0 selects the touched visible row and
     * fills in its completion. Action 1 scrolls the list one row per 6 px of drag.
     */
    public final boolean handlePointer(int px, int py, int action) {
        if(!this.active) {
            return false;
        } else if(Geometry.contains(px, py, this.itemBounds[0], this.itemBounds[1], this.itemBounds[2], this.itemBounds[3])) {
            return false;
        } else {
            if(this.itemCount > 0 && Geometry.contains(px, py, this.selectionBounds[0], this.selectionBounds[1], this.selectionBounds[2], this.selectionBounds[3])) {
                switch(action) {
                    case 0:
                        this.lastY = py;
                        int touchY = py;
                        int itemIndex = -1;
                        int itemY = this.selectionBounds[1] + 2;

                        // Only visible rows are hit-tested; the touched row is offset by
                        // scrollOffset to get its flat index.
                        for(int i = 0; i < this.visibleCount; ++i) {
                            if(Geometry.contains(px, touchY, this.selectionBounds[0], itemY, this.selectionBounds[2], this.itemHeight)) {
                                itemIndex = i;
                                break;
                            }

                            itemY += this.itemHeight;
                        }

                        if(itemIndex != -1) {
                            this.selectedIndex = (short)(this.scrollOffset + itemIndex);
                            this.refreshCompletion();
                        }
                        break;
                    case 1:
                        if(this.itemCount > this.visibleCount) {
                            // Moving the pointer down increases scrollOffset; moving up decreases
                            // it, clamped to 0 and to itemCount − visibleCount.
                            boolean drag = py - this.lastY > 0;
                            if(Math.abs(py - this.lastY) >= 6) {
                                if(drag && this.scrollOffset + this.visibleCount < this.itemCount) {
                                    ++this.scrollOffset;
                                }

                                if(!drag && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                }

                                // Keeps the selection inside the visible window, moving it to the
                                // nearest edge row and refreshing the completion.
                                if(this.selectedIndex < this.scrollOffset) {
                                    this.selectedIndex = this.scrollOffset;
                                    this.refreshCompletion();
                                } else if(this.selectedIndex >= this.scrollOffset + this.visibleCount) {
                                    this.selectedIndex = (short)(this.scrollOffset + this.visibleCount - 1);
                                    this.refreshCompletion();
                                }

                                // The origin moves only after a full step, so slower drags
                                // accumulate until they reach 6 px.
                                this.lastY = py;
                            }
                        }
                }

                GameCanvas.getInstance().requestRepaint(2359296);
            }

            return true;
        }
    }

    /**
     * Entry point for each edit: re-matches every group against the new text and selects the first
     * match. Only when the text grew does it complete from that match. For example, "go" to "goo"
     * completes, while backspacing "goo" to "go" leaves the composing text empty, so the selection
     * is cleared.
     */
    public final void setText(String value) {
		// Uses lastText, which show sets to an empty string, so setText needs show to have enabled
		// suggestions first.
		int prevLen = this.lastText.length();
		this.lastText = value;
		this.text = value;
		this.rebuildMode = 1;
		this.input.setComposingText("");
		this.rebuildItems();
		if(this.text.length() > prevLen) {
			this.completeWith(value);
		}

		if(this.input.composingText == null || this.input.composingText.length() == 0) {
			this.selectedIndex = (short)-1;
		}

		this.screen.requestRepaint(2359296);
	}

	/**
	 * Turns the selected flat index into a group and position, then puts the untyped rest of that
	 * entry into the editor's composing text. For example, with non-empty group sizes 2 and 3,
	 * flat index 3 gives 3 − 2 = 1, the second row of the second group.
	 */
	private void completeWith(String prefix) {
		// itemCount is the sum of the same window sizes walked below, so any index under it always
		// lands in a group.
		if(this.selectedIndex != -1 && this.selectedIndex < this.itemCount) {
			int sel = this.selectedIndex;
			Object[] found = null;
			int flat = 0;
			int i = 0;

			while(true) {
				if(this.items != null && i < this.items.size()) {
					short[] range = (short[])((Object[])((Object[])this.items.elementAt(i)))[1];
					int byA = 0;
					if(range[0] != -1 && range[1] > range[0]) {
						byA = range[1] - range[0];
					}

					if(byA > 0) {
						if(sel <= byA - 1) {
							if(range[2] != 3 && range[2] != 4) {
								String[] simpleList = (String[])((Object[])((Object[])this.items.elementAt(i)))[0];
								found = new Object[]{simpleList[range[0] + sel], new int[]{range[2], range[2]}};
							} else {
								String[][] complexList = (String[][])((Object[])((Object[])this.items.elementAt(i)))[0];
								found = new Object[]{complexList[range[0] + sel][0], new int[]{Integer.parseInt(complexList[range[0] + sel][1]), range[2]}};
							}
							break;
						}

						sel -= byA;
					}

					++i;
				} else {
					found = null;
					break;
				}
			}

			String value = (String)found[0];
			flat = ((int[])found[1])[1];
			int prefixLen = prefix.length() + (flat == 4?4:0);
			// Top-level domains are appended whole, because the typed text is their prefix.
			String remainder = flat == 2?value:value.substring(prefixLen, value.length());
			this.input.setComposingText(remainder);
			// text holds the typed part plus the suggested tail, unlike the editor's own text.
			this.text = this.input.getText() + remainder;
			this.screen.requestRepaint(262144);
		} else {
			this.input.setComposingText("");
		}

	}

	private void refreshCompletion() {
		this.completeWith(this.input.getText());
	}

	/**
	 * Steps the selection through a cycle that includes "none". With 3 items, going down gives −1,
	 * 0, 1, 2, −1, and going up from −1 jumps to 2. It then scrolls just enough to keep the
	 * selection visible and updates the completion.
	 */
	public final void moveSelection(boolean up) {
		if(up) {
			if(this.selectedIndex == -1 && this.itemCount == 0) {
				// With nothing to select, this only marks a rebuild; the next rebuildItems call
				// acts on it.
				this.rebuildMode = 1;
			} else {
				--this.selectedIndex;
				if(this.selectedIndex == -2) {
					this.selectedIndex = (short)(this.itemCount - 1);
				}
			}
		} else if(this.selectedIndex == -1 && this.itemCount == 0) {
			this.rebuildMode = 1;
		} else {
			++this.selectedIndex;
			if(this.selectedIndex == this.itemCount) {
				this.selectedIndex = (short)-1;
			}
		}

		// Before the first measuring paint visibleCount is −1, so no scroll adjustment is
		// attempted; clearing the selection returns the list to the top.
		if(this.visibleCount != -1 && this.selectedIndex != -1) {
			if(this.selectedIndex - this.scrollOffset > this.visibleCount - 1) {
				this.scrollOffset = (short)(this.selectedIndex - (this.visibleCount - 1));
			}

			if(this.selectedIndex < this.scrollOffset) {
				this.scrollOffset = this.selectedIndex;
			}
		} else if(this.selectedIndex == -1) {
			this.scrollOffset = (short)0;
		}

		this.refreshCompletion();
		GameCanvas.getInstance().requestRepaint(2359296);
	}

	public final void submitInput(String raw, int destination) {
		String url = raw.trim();
		if(Geometry.isBlank(url)) {
			return;
		}

		String host = url;
		if(!Geometry.isBlank(url)) {
			if(host.startsWith("http://")) {
				host = host.substring(7);
			}

			if(host.startsWith("https://")) {
				host = host.substring(8);
			}

			if(Geometry.looksLikeDomain(host)) {
				GameCanvas.pushRecent(host, SettingsStore.recent);
			}
		}

		CardList list = null;

		if(destination == 0) {
			list = this.screen.currentPage();
		} else if(destination == 1) {
			list = this.screen.createHiddenPage();
		}

		int sslButton = 0;
		if(url != null && Geometry.isSecure(url)) {
			sslButton = 1;
		}

		this.screen.loadUrl(url, sslButton, -1, list);
	}

	/**
	 * Builds {url, tag} rows for T1 (i = 0) or T2 (i = 1) by visiting every other interval and
	 * stamping each covered position with that interval's tag as a string.
	 */
	private static String[][] toRows(Vector list, int[][] intervals, int i) {
		String[][] result = new String[list.size()][2];

		for(int tag = i; tag < intervals.length; tag += 2) {
			if(intervals[tag][0] != intervals[tag][1]) {
				for(int j = intervals[tag][0]; j < intervals[tag][1]; ++j) {
					result[j][0] = (String)list.elementAt(j);
					result[j][1] = String.valueOf(intervals[tag][2]);
				}
			}
		}

		return result;
	}

	/**
	 * Recomputes every group's {start, end} window for the current text, then totals the visible
	 * rows into itemCount. Windows of sorted or scanned lists are found as the first contiguous
	 * run of matching entries.
	 */
	private void rebuildItems() {
		if(this.rebuildMode == 1 || this.rebuildMode == 2) {
			this.prefix = this.text;
			int prefixLen = this.text.length();

			int rangeStart;
			for(rangeStart = 0; rangeStart < this.items.size(); ++rangeStart) {
				Object[] item = (Object[])((Object[])this.items.elementAt(rangeStart));
				String[] simpleList = null;
				String[][] pairedList = null;
				switch(((short[])((Object[])((Object[])this.items.elementAt(rangeStart)))[1])[2]) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						String match = this.text;
						Object[] obj = item;
						int sizeOut = -1;
						int start = -1;
						int listType = ((short[])item[1])[2];
						int size;
						if(listType == 3 || listType == 4) {
							pairedList = (String[][])((Object[])((Object[])item))[0];
							size = pairedList.length;
						} else {
							simpleList = (String[])((Object[])((Object[])item))[0];
							size = simpleList.length;
						}

						// These cases skip scanning. The top-level-domain group and the recent
						// group are shown whole or hidden whole. The subdomain-prefix group is
						// hidden once two or more characters are typed. Because a zero-length
						// prefix never matches in the scan, that group can only show entries when
						// exactly one character is typed.
						if(listType == 2 || listType == 5 || listType == 1 && prefixLen >= 2) {
							// The loop runs at most once and serves only as a block to leave with
							// break.
							while(true) {
								// A typed domain ending in '.' that is not a known prefix shows all top-level domains
								if(listType == 2 && Geometry.looksLikeDomain(match) && match.charAt(prefixLen - 1) == 46) {
									String[] domains = (String[])((Object[])((Object[])this.items.elementAt(0)))[0];
									boolean matched = false;
									if(!Geometry.isBlank(match)) {
										for(int i = 0; i < domains.length; ++i) {
											if(Geometry.matchesHost(domains[i], match.trim())) {
												matched = true;
												break;
											}
										}
									}

									if(!matched) {
										((short[])obj[1])[0] = (short)0;
										((short[])obj[1])[1] = (short)size;
										break;
									}
								}

								// The recent list is offered in full only while nothing is typed.
								if(listType == 5 && prefixLen == 0) {
									((short[])obj[1])[0] = (short)0;
									((short[])obj[1])[1] = (short)size;
									break;
								}

								((short[])obj[1])[0] = (short)-1;
								((short[])obj[1])[1] = (short)-1;
								break;
							}
						} else {
							int j = 0;

							// Type 4 rows are compared from character 4, matching how they were
							// sorted; the other types are compared from the start.
							for(int base = listType == 4?4:0; j < size; ++j) {
								Object[] minItem;
								int idx;
								if(simpleList == null) {
									minItem = (Object[])((Object[])pairedList[j]);
									idx = 0;
								} else {
									minItem = simpleList;
									idx = j;
								}

								String value = (String)minItem[idx];
								// The first entry that is long enough and starts with the text
								// opens the run. A type 4 entry opens it only while fewer than
								// four characters are typed and the entry does not itself start
								// with the text; the type 3 group already holds every candidate
								// and would list such an entry itself.
								if(sizeOut == -1 && value.length() - base >= prefixLen && prefixLen != 0 && value.startsWith(match, base) && (listType != 4 || prefixLen < base && !value.startsWith(match))) {
									sizeOut = j;
								}

								// The run ends at the first later entry that no longer matches; it
								// relies on matches lying next to each other.
								if(sizeOut != -1 && (value.length() - base < prefixLen || !value.startsWith(match, base))) {
									start = j;
									break;
								}
							}

							// A run that reaches the end of the list closes at size. No match
							// leaves the window at {−1, −1}.
							if(sizeOut != -1 && start == -1) {
								start = size;
							}

							((short[])obj[1])[0] = (short)sizeOut;
							((short[])obj[1])[1] = (short)start;
						}
				}
			}

			// Keeps the previous count so a shrinking list can request a fuller repaint below.
			rangeStart = this.itemCount;
			int sum = 0;

			for(int i = 0; this.items != null && i < this.items.size(); ++i) {
				short[] row = (short[])((Object[])((Object[])this.items.elementAt(i)))[1];
				if(row[0] != -1 && row[1] > row[0]) {
					sum += row[1] - row[0];
				}
			}

			this.itemCount = (short)sum;
			if(this.itemCount > 0) {
				if(this.rebuildMode == 2) {
					this.selectedIndex = (short)-1;
					this.scrollOffset = (short)0;
				} else {
					this.selectedIndex = (short)0;
					this.scrollOffset = (short)0;
				}

				this.screen.requestRepaint(2359296);
			}

			if(this.itemCount == 0) {
				this.selectedIndex = (short)-1;
			}

			if(this.itemCount < rangeStart) {
				this.screen.requestRepaint(2359418);
			}

			this.rebuildMode = 0;
		}

	}

	private static void collectRows(Vector items, Vector T1, Vector T2, int[][] intervals, int i) {
		if(items != null && items.size() != 0) {
			intervals[i][0] = T1.size();
			intervals[i + 1][0] = T2.size();

			for(int tag = 0; tag < items.size(); ++tag) {
				addCandidate((String)items.elementAt(tag), T1, T2);
			}

			intervals[i][1] = T1.size();
			intervals[i + 1][1] = T2.size();
		}
	}

	private static void addCandidate(String url, Vector T1, Vector T2) {
		if(!Geometry.isBlank(url) && url.length() > 2 && url.length() <= 2048) {
			String prefix = null;
			if(url.length() >= 7) {
				prefix = url.substring(0, 7).toLowerCase();
			}

			if("http://".equals(prefix)) {
				url = url.substring(7, url.length());
			}

			if(Geometry.isBlank(url)) {
				return;
			}

			if(!T1.contains(url)) {
				T1.addElement(url);
			}

			if(url.length() > 5 && url.charAt(3) == 46 && !T2.contains(url)) {
				T2.addElement(url);
			}

		}
	}

	/**
	 * Sorts dest[low, length) by compareFrom, using src as scratch space. src must start with the
	 * same contents as dest. Ranges under 7 rows use insertion sort. Larger ranges sort each half
	 * into src with the roles swapped, then merge back into dest. When the halves are already in
	 * order, the merge becomes a single copy. Ties take the left row first, so equal keys keep
	 * their order. Every call here passes an offset of 0.
	 */
	private static void mergeSort(String[][] src, String[][] dest, int low, int length, int dirOffset, int lcpLength) {
		int n = length - low;
		int i;
		int current;
		if(n < 7) {
			for(i = low; i < length; ++i) {
				for(current = i; current > low && compareFrom(dest[current - 1][0], dest[current][0], lcpLength) > 0; --current) {
					String[] tmp = dest[current];
					dest[current] = dest[current - 1];
					dest[current - 1] = tmp;
				}
			}

		} else {
			i = low;
			current = length;
			int leftStart = low + dirOffset;
			int rightStart = length + dirOffset;
			int shift = leftStart + rightStart >> 1;
			mergeSort(dest, src, leftStart, shift, -dirOffset, lcpLength);
			mergeSort(dest, src, shift, rightStart, -dirOffset, lcpLength);
			if(compareFrom(src[shift - 1][0], src[shift][0], lcpLength) <= 0) {
				System.arraycopy(src, leftStart, dest, low, n);
			} else {
				int rightPos = shift;

				for(int slot = low; slot < current; ++slot) {
					if(rightPos >= rightStart || leftStart < shift && compareFrom(src[leftStart][0], src[rightPos][0], lcpLength) <= 0) {
						dest[slot] = src[leftStart++];
					} else {
						dest[slot] = src[rightPos++];
					}
				}
			}

		}
	}

	private static int compareFrom(String a, String b, int lcpLength) {
		int aLen = a.length();
		int bLen = b.length();
		int limit = Math.min(aLen, bLen);

		for(int i = lcpLength; i < limit; ++i) {
			char ca = a.charAt(i);
			char cb = b.charAt(i);
			if(ca != cb) {
				return ca - cb;
			}
		}

		return aLen - bLen;
	}
}
