/*
 * Models a popup menu as a tree of MenuList nodes. Each node owns a list of items and a vector of
 * child menus that link back through parent. Callers build the tree with createItem, addSubmenu
 * and markLast, open a node with setAnchor or setAnchorY, then move the selection with moveUp and
 * moveDown or hit-test touches with getItemAt. paint lays out and draws an active node inside the
 * shared static bounds, writes each visible row's screen position back into its item array, and
 * then paints the children on top. Hit tests and selectItem read those stored positions, so they
 * reflect the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MenuList {

    /**
     * Identifier handed on to every submenu created through addSubmenu; it stays -1 when the menu
     * is built with the no-argument constructor.
     */
    public int menuId;
    /**
     * Set by the parent's addSubmenu; null marks the root, which getRoot and hasParent rely on.
     */
    public MenuList parent;
    /**
     * Each element is an Object[3]: an int[5] of {id, x, y, enabled, child index}, the display
     * text, and an optional mark string. Every paint rewrites x and y.
     */
    public Vector items;
    /**
     * Created lazily; a submenu item's slot 4 holds its index in this vector.
     */
    private Vector children;
    /**
     * Item indexes after which paint draws a one-pixel separator; each entry adds one pixel to the
     * menu height.
     */
    private Vector markedIndexes;
    /**
     * Only active menus paint; setAnchor and setAnchorY turn it on, and reset turns it off.
     */
    public boolean active;
    /**
     * Picks the focused or unfocused colour set in paint; getFocusedLeaf descends only through
     * unfocused nodes.
     */
    private boolean focused;
    /**
     * -1 means nothing is selected; paint replaces it with the first enabled item.
     */
    public int selectedIndex;
    /**
     * Index of the first visible item; rows scrollOffset to scrollOffset + visibleCount - 1 are
     * drawn and hit-tested.
     */
    private int scrollOffset;
    /**
     * Computed by paint: all items when they fit, otherwise as many rows as fit between the two
     * arrows.
     */
    private int visibleCount;
    /**
     * Top-left corner from the last paint, after clamping into bounds.
     */
    private int posX;
    private int posY;
    /**
     * Anchor point, interpreted according to alignMode.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Size from the last paint, used by containsPoint and getRightEdge.
     */
    private int width;
    private int height;
    /**
     * Widest row seen so far, capped at bounds[2]. Nothing in this class lowers it, so it survives
     * later paints and clearItems.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Widest mark string plus 2, shared by every row; like itemWidth it only grows.
     */
    private int markWidth;
    /**
     * Horizontal row padding; innerPadding is the vertical gap above and below the text. touchMode
     * raises both to 6 during paint.
     */
    private int padding;
    private int innerPadding;
    /**
     * Created by paint when scrolling is needed, as {marker, x, y}; getItemAt returns these arrays
     * for touches on the arrows.
     */
    private int[] upArrow;
    private int[] downArrow;
    private boolean scrollable;
    /**
     * Height of each scroll arrow band: 10, or 20 once paint has run with touchMode set.
     */
    private int arrowSize;
    /**
     * 0 anchors the top-left corner, 1 the top-right, 2 the bottom-left and 3 the bottom-right.
     */
    private int alignMode;
    /**
     * Shared area {x, y, width, height} for all menus. Only setBounds writes it, so x and y stay
     * 0, and all four are zero until setBounds runs.
     */
    private static int[] bounds = new int[4];
    public static boolean touchMode = false;

    public MenuList() {
        this.menuId = -1;
        this.parent = null;
        this.items = new Vector();
        this.children = null;
        this.markedIndexes = null;
        this.active = false;
        this.focused = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.posX = 0;
        this.posY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.markWidth = 0;
        this.padding = 4;
        this.innerPadding = 3;
        this.upArrow = null;
        this.downArrow = null;
        this.scrollable = false;
        this.arrowSize = 10;
        this.alignMode = 0;
    }

    /**
     * Same defaults as the no-argument constructor, then keeps the given id; addSubmenu uses this
     * so children share their parent's id.
     */
    public MenuList(final int menuId) {
        this.menuId = -1;
        this.parent = null;
        this.items = new Vector();
        this.children = null;
        this.markedIndexes = null;
        this.active = false;
        this.focused = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.posX = 0;
        this.posY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.markWidth = 0;
        this.padding = 4;
        this.innerPadding = 3;
        this.upArrow = null;
        this.downArrow = null;
        this.scrollable = false;
        this.arrowSize = 10;
        this.alignMode = 0;
        this.menuId = menuId;
    }

    // 添加菜单项
    public final Object addItem(final String str, final int id) {
        // Returns the new item array, which callers can later pass to selectItem, setItemEnabled
        // or the static accessors.
        return this.createItem(str, id);
    }

    // 菜单项数据: {id, x, y, 是否可用, 子菜单索引}
    public final Object createItem(String text, int flags) {
        // The int argument goes into slot 0, which getItemId returns. Items start enabled (slot 3
        // = 1) with no submenu (slot 4 = -1), and x and y stay 0 until paint.
        int[] itemData = new int[] { flags, 0, 0, 1, -1 };
        // The mark slot starts null; paint draws a boxed mark only when a caller fills it through
        // the returned array.
        Object[] item = new Object[] { itemData, text, null };
        this.items.addElement(item);
        return item;
    }

    // 标记最后一项，绘制时在其后画分隔线
    public final void markLast() {
        if (this.markedIndexes == null) {
            this.markedIndexes = new Vector();
        }
        // Records the current last index, so call it right after adding the row that a separator
        // should follow. On an empty list it stores -1, which paint never matches.
        this.markedIndexes.addElement(new Integer(this.items.size() - 1));
    }

    // 添加子菜单项
    public final MenuList addSubmenu(String str, int id) {
        this.createItem(str, id);
        // The child gets this menu's id, not the id passed for the item.
        MenuList submenu = new MenuList(this.menuId);
        int size = this.items.size() - 1;
        MenuList subMenu = submenu;
        MenuList su = this;
        if (size >= 0 && size <= su.items.size() - 1) {
            if (su.children == null) {
                su.children = new Vector();
            }
            Object[] item = (Object[])su.items.elementAt(size);
            int[] itemAttr = (int[])item[0];
            // Slot 4 takes the child's position before it is appended, so the first submenu gets
            // 0, the second 1, matching getChild's lookup.
            itemAttr[4] = su.children.size();
            subMenu.parent = su;
            su.children.addElement(subMenu);
        }
        return submenu;
    }

    // 清除所有菜单项
    public final void clearItems() {
        // Children and marks are cleared with the items, so stale child indexes and separator
        // positions do not outlive their rows. Sizes computed by paint are kept.
        this.items.removeAllElements();
        if (this.children != null) {
            this.children.removeAllElements();
        }
        if (this.markedIndexes != null) {
            this.markedIndexes.removeAllElements();
        }
    }

    // 获取子菜单项
    public final MenuList getChild(int index) {
        Object item = this.items.elementAt(index);
        int[] itemList  = (int[])((Object[])item)[0];
        // Returns null when there is no child vector or the stored index is past its end.
        if (this.children == null || this.children.size() <= itemList[4]) {
            return null;
        }
        return (MenuList)this.children.elementAt(itemList[4]);
    }

    // 返回markedIndexes中第一个索引，没有则返回-1
    public final int getFirstMarked() {
        if (this.markedIndexes != null && this.markedIndexes.size() > 0) {
            return (Integer)this.markedIndexes.firstElement();
        }
        return -1;
    }

    // 获取根菜单
    public final MenuList getRoot() {
        MenuList parentNode = this;
        // 沿parent向上直到根
        while (parentNode.parent != null) {
            parentNode = parentNode.parent;
        }
        return parentNode;
    }

    // 判断是否有父菜单
    public final boolean hasParent() {
        return this.parent != null;
    }

    // 设置激活
    private void markActive() {
        this.active = true;
        this.setFocused(true);
    }

    // 设置锚点偏移量
    public final void setAnchor(final int g, final int h) {
        // Mode 0 puts the menu's top-left corner at the given point.
        this.markActive();
        this.storeAnchor(g, h, 0);
    }

    // 设置锚点偏移量
    public final void setAnchorY(final int y) {
        this.markActive();
        // Bottom-left alignment at x = 1, so the menu opens above y; paint later clamps it into
        // bounds.
        this.storeAnchor(1, y, 2);
    }

    // 重置菜单选项
    public final void reset() {
        this.active = false;
        this.focused = false;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.resetChildren();
        // Children are reset through this same method, so each node in the subtree requests its
        // own repaint.
        GameCanvas.getInstance().requestRepaint(112);
    }

    //遍历子菜单项并重置
    public final void resetChildren() {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((MenuList)this.children.elementAt(i)).reset();
            }
        }
    }

    // 选择菜单项
    public final void selectItem(final Object target) {
        Object[] item;
        // The body runs at most once: it only guards against a null or empty array and then
        // returns.
        for (item = (Object[])target; item != null && item.length > 0; item = null) {
            int[] itemAttr = (int[])item[0];
            if (itemAttr != null && itemAttr.length > 0) {
                for (int i = 0; i < this.items.size(); ++i) {
                    final int[] attr = (int[])((Object[])this.items.elementAt(i))[0];
                    // A row matches only on equal id, x and y and an enabled state. Because x and
                    // y come from the last paint, the target needs current positions. If nothing
                    // matches, the selection is unchanged.
                    if (attr[0] != itemAttr[0] || attr[1] != itemAttr[1] || attr[2] != itemAttr[2] || attr[3] <= 0) {
                        continue;
                    }
                    this.selectedIndex = i;
                    break;
                }
                return;
            }
            return;
        }
    }

    /**
     * g and h are the anchor coordinates and q the alignMode case that paint uses to place the
     * menu around them.
     */
    private void storeAnchor(int g, int h, int q) {
        this.anchorX = g;
        this.anchorY = h;
        this.alignMode = q;
    }

    public final int getRightEdge() {
        // Meaningful only after paint has computed posX and width.
        return this.posX + this.width;
    }

    // 设置焦点
    public final void setFocused(final boolean focused) {
        // Focusing a node clears focus on its parent and direct children. Clearing focus does not
        // propagate, so deeper nodes keep their state.
        this.focused = focused;
        if (this.focused) {
            if (this.parent != null) {
                this.parent.setFocused(false);
            }
            if (this.children != null) {
                for (int i = 0; i < this.children.size(); ++i) {
                    ((MenuList)this.children.elementAt(i)).setFocused(false);
                }
            }
        }
    }


    //如果本节点没有焦点且存在子节点，则在子节点中查找，找到处于激活状态的节点就返回它
    //没有则返回本身
    public final MenuList getFocusedLeaf() {
        // Searches only through unfocused nodes and accepts a child's result only if it is active.
        // The first such child subtree wins; otherwise the node itself is returned.
        if (!this.focused && this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                final MenuList focusedLeaf = ((MenuList)this.children.elementAt(i)).getFocusedLeaf();
                if (focusedLeaf != null && focusedLeaf.active) {
                    return focusedLeaf;
                }
            }
        }
        return this;
    }

    public final void setSelectedIndex(final int selectedIndex) {
        // An unchanged index returns early and leaves scrollOffset as it is.
        if (selectedIndex == this.selectedIndex) {
            return;
        }
        if (selectedIndex < 0) {
            // Wrapping above the first item jumps to the last and scrolls it to the bottom visible
            // row. For 10 items and 4 visible rows, this gives selection 9 and offset 6.
            this.selectedIndex = this.items.size() - 1;
            this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
            return;
        }
        if (selectedIndex > this.items.size() - 1) {
            // Wrapping past the last item returns to the top of the list and scrolls back to it.
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        // In-range moves leave scrollOffset alone; moveSelection does the scrolling before calling
        // this.
        this.selectedIndex = selectedIndex;
    }

    public final void moveUp() {
        // Without any enabled item, moveSelection's loop would never find one to stop on, so the
        // selection is cleared instead.
        if (!this.hasSelectableItem()) {
            this.selectedIndex = -1;
            return;
        }
        this.moveSelection(true);
    }

    public final void moveDown() {
        if (!this.hasSelectableItem()) {
            this.selectedIndex = -1;
            return;
        }
        this.moveSelection(false);
    }

    private void moveSelection(final boolean up) {
        // Steps one row at a time and repeats until the selected item is enabled, so disabled rows
        // are skipped.
        do {
            MenuList targetMenu;
            int n;
            if (up) {
                // When the selection is on the top visible row and rows are hidden above, the
                // window and the selection scroll together. Otherwise setSelectedIndex moves or
                // wraps the selection.
                if (this.selectedIndex != this.scrollOffset || this.scrollOffset <= 0) {
                    targetMenu = this;
                    n = this.selectedIndex - 1;
                }
                else {
                    --this.scrollOffset;
                    --this.selectedIndex;
                    continue;
                }
            }
            else if (this.selectedIndex - this.scrollOffset != this.visibleCount - 1 || this.scrollOffset + this.visibleCount >= this.items.size()) {
                targetMenu = this;
                n = this.selectedIndex + 1;
            }
            else {
                ++this.scrollOffset;
                ++this.selectedIndex;
                continue;
            }
            targetMenu.setSelectedIndex(n);
        } while (!isItemEnabled(this.getSelectedItem()));
    }

    private boolean hasSelectableItem() {
        for (int i = 0; i < this.items.size(); ++i) {
            // A slot 3 value above zero means the item is enabled.
            if (((int[])((Object[])this.items.elementAt(i))[0])[3] > 0) {
                return true;
            }
        }
        return false;
    }

    public final Object getSelectedItem() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return this.items.elementAt(this.selectedIndex);
        }
        return null;
    }

    public final Object getItem(final int index) {
        if (index >= 0 && index < this.items.size()) {
            return this.items.elementAt(index);
        }
        return null;
    }

    public final int getItemFlag(final int index) {
        if (index >= 0 && index < this.items.size()) {
            // Returns slot 2, which createItem sets to 0 and paint overwrites with the row's y
            // coordinate; out-of-range indexes give 0.
            return ((int[])((Object[])this.items.elementAt(index))[0])[2];
        }
        return 0;
    }

    public final boolean containsPoint(final int x, final int y) {
        // Uses strict comparisons, so points on the outline fall outside; the rectangle comes from
        // the last paint.
        return x > this.posX && x < this.posX + this.width && y > this.posY && y < this.posY + this.height;
    }

    public final Object getItemAt(final int x, final int y) {
        // Arrow areas are tested first; each spans the row width and arrowSize in height. upArrow
        // and downArrow exist only after a scrollable paint.
        if (this.scrollable) {
            if (x > this.upArrow[1] && x < this.upArrow[1] + this.itemWidth && y > this.upArrow[2] && y < this.upArrow[2] + this.arrowSize) {
                return this.upArrow;
            }
            if (x > this.downArrow[1] && x < this.downArrow[1] + this.itemWidth && y > this.downArrow[2] && y < this.downArrow[2] + this.arrowSize) {
                return this.downArrow;
            }
        }
        // Only visible rows are tested, using the positions and sizes recorded by the last paint.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
            final Object[] item = (Object[])this.items.elementAt(i);
            final int[] attr = (int[])item[0];
            if (x > attr[1] && x < attr[1] + this.itemWidth && y > attr[2] && y < attr[2] + this.itemHeight) {
                // Returns the item array itself; arrows come back as int arrays, which isUpArrow
                // and isDownArrow tell apart.
                return item;
            }
        }
        return null;
    }

    /**
     * Layout is recomputed on every call from the current font. Then the frame, rows and arrows
     * are drawn, and the children are painted last so open submenus overlap their parent.
     */
    public final void paint(Painter painter) {
        if (!this.active) {
            return;
        }

        Painter p2 = painter;
        MenuList self = this;
        Font font = p2.getFont();
        MenuList menu = this;
        // touchMode changes these instance fields, so they stay enlarged after it is turned off.
        if (touchMode) {
            menu.innerPadding = 6;
            menu.padding = 6;
            menu.arrowSize = 20;
        }
        final int fontId = Geometry.getFontId(font);
        for (int i = 0; i < menu.items.size(); ++i) {
            final Object[] item = (Object[])menu.items.elementAt(i);
            if (item.length > 2 && item[2] != null) {
                final int markW = Geometry.stringWidth(fontId, (String)item[2]) + 2;
                menu.markWidth = Math.max(menu.markWidth, markW);
            }
        }
        for (int j = 0; j < menu.items.size(); ++j) {
            final Object[] item = (Object[])menu.items.elementAt(j);
            // Row width is the text plus padding on both sides, the mark column and 8 extra
            // pixels; a submenu row adds 16. With text width 50, padding 4 and no marks that is
            // 66, or 82 with a submenu.
            int rowWidth = Geometry.stringWidth(fontId, (String)item[1]) + 2 * menu.padding + menu.markWidth + 8;
            if (((int[])item[0])[4] >= 0) {
                rowWidth += 16;
            }
            // With no selection yet, the first enabled row becomes selected here.
            if (menu.selectedIndex == -1 && ((int[])item[0])[3] > 0) {
                menu.selectedIndex = j;
            }
            menu.itemWidth = Math.max(menu.itemWidth, rowWidth);
        }
        if (menu.itemWidth > bounds[2]) {
            menu.itemWidth = bounds[2];
        }
        menu.itemHeight = Geometry.fontHeight(fontId) + 2 * menu.innerPadding;
        menu.width = menu.itemWidth;
        menu.height = menu.itemHeight * menu.items.size();
        if (menu.markedIndexes != null) {
            // One extra pixel per separator line.
            menu.height += menu.markedIndexes.size();
        }
        MenuList target;
        boolean scrollable;
        // When the list is taller than bounds, as many whole rows as fit between the two arrow
        // bands are shown. Bounds height 200, arrowSize 10 and itemHeight 18 give 180 / 18 = 10
        // rows and a height of 200.
        if (menu.height > bounds[3]) {
            menu.visibleCount = (bounds[3] - 2 * menu.arrowSize) / menu.itemHeight;
            menu.height = menu.itemHeight * menu.visibleCount + 2 * menu.arrowSize;
            target = menu;
            scrollable = true;
        }
        else {
            menu.visibleCount = menu.items.size();
            target = menu;
            scrollable = false;
        }
        target.scrollable = scrollable;

        MenuList yTarget;
        MenuList xTarget;
        int posX;
        int posY;
        // Any alignMode outside 0 to 3 keeps the position from the previous paint.
        switch (menu.alignMode) {
            case 0: {
                menu.posX = menu.anchorX;
                yTarget = menu;
                posY = menu.anchorY;
                yTarget.posY = posY;
                break;
            }
            case 1: {
                menu.posX = menu.anchorX - menu.width;
                yTarget = menu;
                posY = menu.anchorY;
                yTarget.posY = posY;
                break;
            }
            case 2: {
                xTarget = menu;
                posX = menu.anchorX;
                xTarget.posX = posX;
                yTarget = menu;
                posY = menu.anchorY - menu.height;
                yTarget.posY = posY;
                break;
            }
            case 3: {
                xTarget = menu;
                posX = menu.anchorX - menu.width;
                xTarget.posX = posX;
                yTarget = menu;
                posY = menu.anchorY - menu.height;
                yTarget.posY = posY;
                break;
            }
        }
        // The far-edge checks run last, so they decide the position if the menu is larger than the
        // area.
        if (menu.posX < bounds[0]) {
            menu.posX = bounds[0];
        }
        if (menu.posX > bounds[0] + bounds[2] - menu.width) {
            menu.posX = bounds[0] + bounds[2] - menu.width;
        }
        if (menu.posY < bounds[1]) {
            menu.posY = bounds[1];
        }
        if (menu.posY > bounds[1] + bounds[3] - menu.height) {
            menu.posY = bounds[1] + bounds[3] - menu.height;
        }
        final int textFontId = Geometry.getFontId(p2.getFont());
        p2.saveClip();
        p2.setClip(self.posX, self.posY, self.width, self.height);
        final int[] colors = SettingsStore.counters;
        // Each colour comes from the settings table by index, with separate indexes for focused
        // and unfocused menus.
        int colorIndex = self.focused ? 26 : 30;
        p2.setColor(colors[colorIndex]);
        p2.fillRect(self.posX + 1, self.posY + 1, self.width - 2, self.height - 2);
        colorIndex = (self.focused ? 27 : 37);
        p2.setColor(colors[colorIndex]);
        p2.drawRect(self.posX + 1, self.posY + 1, self.width - 3, self.height - 3);
        colorIndex = (self.focused ? 28 : 38);
        p2.setColor(colors[colorIndex]);
        p2.drawRect(self.posX, self.posY, self.width, self.height, 0);
        int y = self.posY;
        if (self.scrollable) {
            if (self.upArrow == null) {
                // Slot 0 holds the marker value that isUpArrow and isDownArrow check; slots 1 and
                // 2 receive the arrow's position.
                self.upArrow = new int[] { -65530, 0, 0 };
            }
            if (self.downArrow == null) {
                self.downArrow = new int[] { -65531, 0, 0 };
            }
            colorIndex = (self.focused ? 33 : 34);
            p2.setColor(colors[colorIndex]);
            p2.drawArrow(self.posX + (self.width - 10) / 2, y + 2 + (self.arrowSize - 10) / 2, 10, 10, 16);
            self.upArrow[1] = self.posX;
            self.upArrow[2] = y;
            y += self.arrowSize;
        }
        for (int index = self.scrollOffset; index < self.scrollOffset + self.visibleCount; ++index) {
            final Object[] item = (Object[])self.items.elementAt(index);
            final int[] attr = (int[])item[0];
            // Stores the row's screen position in the item for getItemAt and selectItem.
            attr[1] = self.posX;
            attr[2] = y;
            final boolean selected = self.selectedIndex == index;
            if (selected) {
                p2.saveClip();
                // The highlight is a five-colour gradient, drawn between its own clip save and
                // restore.
                p2.fillGradient(self.posX + self.padding / 2, y + 2, self.itemWidth - self.padding, self.itemHeight - 4, new int[] { colors[29], colors[53], colors[54], colors[55], colors[56] }, 5);
                p2.restoreClip();
            }
            colorIndex = (self.focused ? 33 : 34);
            // Disabled rows use a separate colour, but the selected colour overrides it.
            if (attr[3] == 0) {
                colorIndex = (self.focused ? 31 : 39);
            }
            if (selected) {
                colorIndex = (self.focused ? 32 : 52);
            }
            p2.setColor(colors[colorIndex]);
            // Text width leaves room for the submenu arrow and the mark column; that width and
            // "..." are passed to drawText.
            int textWidth = self.itemWidth - 2 * self.padding;
            if (attr[4] >= 0) {
                textWidth -= 8;
            }
            if (item.length > 2 && item[2] != null) {
                textWidth -= self.markWidth;
            }
            p2.drawText((String)item[1], self.posX + self.padding, y, textWidth, self.itemHeight, 1, 2, "...", false, 0);
            if (attr[4] >= 0) {
                // 子菜单箭头
                p2.drawArrow(self.posX + self.itemWidth - self.padding - 8, y + self.itemHeight / 2 - 4, 8, 8, 8);
            }
            if (item.length > 2 && item[2] != null) {
                // Mark colours come as three triples: enabled and selected, enabled and
                // unselected, or disabled.
                final int[] markColors = new int[3];
                if (attr[3] != 0) {
                    if (selected) {
                        markColors[0] = colors[46];
                        markColors[1] = colors[47];
                        markColors[2] = colors[48];
                    }
                    else {
                        markColors[0] = colors[43];
                        markColors[1] = colors[44];
                        markColors[2] = colors[45];
                    }
                }
                else {
                    markColors[0] = colors[49];
                    markColors[1] = colors[50];
                    markColors[2] = colors[51];
                }
                final int markWidth = self.markWidth;
                final int markHeight = Geometry.fontHeight(textFontId);
                // The mark box is right-aligned just inside the padding, and its string is centred
                // in it horizontally.
                final int markX = self.posX + self.itemWidth - self.padding - markWidth;
                final int markY = y + self.innerPadding;
                final String s = (String)item[2];
                p2.setColor(markColors[0]);
                p2.fillRect(markX + 1, markY + 1, markWidth - 2, markHeight - 2);
                p2.drawRect(markX, markY, markWidth, markHeight, 0);
                p2.setColor(markColors[1]);
                p2.drawLine(markX + 1, markY + 1, markX + markWidth - 2, markY + 1);
                p2.setColor(markColors[2]);
                p2.drawString(s, markX + (markWidth - Geometry.stringWidth(textFontId, s)) / 2, y + self.innerPadding);
            }
            y += self.itemHeight;
            final int itemIndex = index;
            final MenuList owner = self;
            int separator = 0;
            // A match in markedIndexes draws a separator under this row and shifts the following
            // rows down one pixel.
            if (owner.markedIndexes != null && owner.markedIndexes.size() > 0) {
                for (int k = 0; k < owner.markedIndexes.size(); ++k) {
                    if (((Integer)owner.markedIndexes.elementAt(k)).intValue() == itemIndex) {
                        separator = 1;
                        break;
                    }
                }
            }
            if (separator != 0) {
                colorIndex = (self.focused ? 31 : 39);
                p2.setColor(colors[colorIndex]);
                p2.drawLine(self.posX + 2, y, self.posX + self.itemWidth - 4, y);
                ++y;
            }
        }
        if (self.scrollable) {
            colorIndex = (self.focused ? 33 : 34);
            p2.setColor(colors[colorIndex]);
            p2.drawArrow(self.posX + (self.width - 10) / 2, y - 2 + (self.arrowSize - 10) / 2, 10, 10, 32);
            // Records the down arrow's hit area just below the last visible row.
            self.downArrow[1] = self.posX;
            self.downArrow[2] = y;
        }
        GameCanvas.getInstance().paintBackground(p2, self.posX, self.posY, self.width + 1, self.height + 1);
        p2.restoreClip();
        Painter p3 = painter;
        MenuList childOwner = this;
        // Children paint after this menu's clip is restored; inactive ones return at once.
        if (childOwner.children != null) {
            for (int i = 0; i < childOwner.children.size(); ++i) {
                ((MenuList)childOwner.children.elementAt(i)).paint(p3);
            }
        }
    }

    /**
     * Sets the shared area that every menu lays itself out in; its origin is always 0,0.
     */
    public static void setBounds(final int width, final int height) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;
    }

    public static void setItemEnabled(final Object target, final boolean enabled) {
        // Accepts the objects returned by createItem or getItemAt; anything else is ignored, as
        // are arrays too short to hold the fields.
        if (target instanceof Object[]) {
            final Object[] item = (Object[])target;
            if (item != null && item.length > 1) {
                final int[] attr = (int[])item[0];
                if (attr != null && attr.length > 4) {
                    // Slot 3 is the value that hasSelectableItem, moveSelection and paint read as
                    // enabled.
                    attr[3] = (enabled ? 1 : 0);
                }
            }
        }
    }

    public static boolean isItemEnabled(final Object target) {
        if (target instanceof Object[]) {
            final Object[] item = (Object[])target;
            if (item != null && item.length > 1) {
                final int[] attr = (int[])item[0];
                if (attr != null && attr.length > 4) {
                    return attr[3] > 0;
                }
            }
        }
        return false;
    }

    public static boolean hasSubmenu(final Object target) {
        if (target instanceof Object[]) {
            final Object[] item = (Object[])target;
            if (item != null && item.length > 1) {
                final int[] attr = (int[])item[0];
                if (attr != null && attr.length > 4) {
                    // Slot 4 holds the child index set by addSubmenu, or -1 for plain items.
                    return attr[4] >= 0;
                }
            }
        }
        return false;
    }

    public static int getItemId(final Object target) {
        if (target instanceof Object[]) {
            final Object[] item = (Object[])target;
            if (item != null && item.length > 1) {
                final int[] attr = (int[])item[0];
                if (attr != null && attr.length > 4) {
                    return attr[0];
                }
            }
        }
        return -1;
    }

    public static boolean isUpArrow(final Object target) {
        // Arrow arrays from getItemAt carry a marker in slot 0; item arrays are Object[] and never
        // match.
        if (target instanceof int[]) {
            final int[] arrow = (int[])target;
            if (arrow != null && arrow.length > 0) {
                return arrow[0] == -65530;
            }
        }
        return false;
    }

    public static boolean isDownArrow(final Object target) {
        if (target instanceof int[]) {
            final int[] arrow = (int[])target;
            if (arrow != null && arrow.length > 0) {
                return arrow[0] == -65531;
            }
        }
        return false;
    }
}
