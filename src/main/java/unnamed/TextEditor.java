/*
 * Single-line text entry for the canvas UI, held in one shared instance. For editor type 0, open
 * hands the text to a platform TextBox. For type 1 it runs an inline field with multi-tap keypad
 * entry, an optional on-screen keypad panel, a caret and horizontal scrolling. Here open fills the
 * buffer, swaps the page's menu for the editor's own, builds the soft-key commands and starts or
 * wakes a worker thread bound to this editor. handleKey and handlePointer then edit buffer, cursor
 * and the pending multi-tap letter; paint draws them; runCursorLoop reports text changes and
 * commits a pending letter after idle passes. reset ends the session, drops the buffer and
 * restores the page's menu.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public final class TextEditor {
    /**
     * Editor type shared by all callers: 0 uses a platform TextBox and 1 the inline field (see
     * isCustomMode). open sets it and reset clears it to 0.
     */
    private static byte type;
    /**
     * Chooses the look and the menu entries in open; in paint, 0 also makes the field follow the
     * current card's screen position.
     */
    public byte inputType = 0;
    /**
     * Emptiness state kept by updateEmptyState: 0 while there is text, 1 while empty, -1 after
     * reset. The -1 guarantees the next update differs and refreshes the soft keys.
     */
    private byte state = -1;
    private MenuList menu = null;
    /** the page's own menu, which the editor's menu stands in for while the editor is open */
    private MenuList pageMenu = null;
    /**
     * Command set as the right soft key while text exists; emptyKey takes that place while the
     * field is empty.
     */
    private Command3 clearKey;
    public Command3 emptyKey;
    public Command3 leftKey;
    public Command3 rightKey;
    private GameCanvas root = GameCanvas.getInstance();
    /**
     * Field rectangle as x, y, width, height in screen coordinates.
     */
    private short[] bounds = new short[4];
    private int fillColor;
    /**
     * Starts as 1, because the static block assigns styleBoxed before it constructs the instance.
     * styleBoxed draws a filled rectangle with an outline; 0 draws a framed box.
     */
    private byte borderStyle = TextEditor.styleBoxed;
    private static byte styleBoxed;
    private boolean dropDown = false;
    public boolean active = false;
    /**
     * Caret index into buffer, kept within 0..buffer.length() by the edit and navigation code.
     */
    private int cursor = 0;
    /**
     * Horizontal text shift in pixels, zero or negative, recomputed on each paint so the caret
     * stays visible.
     */
    private int scrollOffset = 0;
    private StringBuffer buffer = null;
    /**
     * Text drawn after the buffer with a highlight but not part of it. Navigation keys and a
     * pointer press append it to the buffer; a letter key discards it.
     */
    public String composingText = null;
    public int fontId;
    private int maxLength = Platform.getInstance().clampBufferSize(2048);
    /**
     * MIDP TextField constraint bits, also passed to TextBox. 0x10000 (PASSWORD) draws characters
     * as '*'. 0x20000 (UNEDITABLE) blocks typing and disables history and the full-screen box. A
     * nonzero value in the low two bits forces digit mode.
     */
    private int constraints;
    /**
     * 1 while the letter before the caret can still be changed by pressing the same key again. It
     * is drawn highlighted and the caret line is hidden.
     */
    private byte pendingChar = 0;
    private Thread thread = null;
    /**
     * Last key code seen. It detects a change of key and, minus '0', picks the popup's row in the
     * character table.
     */
    private int lastKey = 0;
    /**
     * Press counter for the current multi-tap key, held in a one-element array. It is reset when
     * the key changes or the idle timeout fires.
     */
    private short[] tapCount = {0};
    /**
     * Passes of runCursorLoop with no key or event; at 4 the pending letter is committed.
     * handleKey sets it back to 0.
     */
    private byte idleTicks = 0;
    private boolean keyChanged = false;
    private static final char[][] keyboard_lower;
    private static final char[][] keyboard_upper;
    /**
     * 1 lowercase letters, 0 uppercase letters, 2 digits; the '#' key cycles 1 to 2 to 0 to 1.
     */
    private byte inputMode = 1;
    private static TextEditor instance;
    /**
     * Set by a press outside the field while the keypad panel runs, so only a press-and-release
     * pair outside submits.
     */
    private boolean pointerHeld = false;

    static {
        // Arabic letters paired with the Latin key at the same keyboard position (not used)
        int[][] arabicKeys = {{1590, 113}, {1589, 119}, {1579, 101}, {1602, 114}, {1601, 116}, {1594, 121}, {1593, 117},
                {1607, 99}, {1582, 105}, {1581, 111}, {1580, 112}, {1583, 120}, {1588, 97}, {1587, 115}, {1610, 100},
                {1576, 102}, {1604, 103}, {1575, 104}, {1578, 106}, {1606, 107}, {1605, 108}, {1603, 109}, {1591, 58},
                {1574, 122}, {1569, 122}, {1572, 99}, {1585, 118}, {65275, 98}, {1575, 38}, {1609, 110}, {1577, 109},
                {1608, 44}, {1586, 46}, {1592, 47}};
        // These statics must be set before the instance is created below, since its field
        // initializers read styleBoxed.
        type = 0;
        styleBoxed = 1;
        // Rows are indexed by key code minus '0'. The last entry of each row is the key's own
        // digit, which a held key selects.
        keyboard_lower = new char[][]{{' ', '0'}, {'.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1'},
                {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
                {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
        keyboard_upper = new char[][]{{' ', '0'}, {'.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1'},
                {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'},
                {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
        // Created last so the tables and styleBoxed are ready when the instance fields initialize.
        instance = new TextEditor();
    }

    public static TextEditor getInstance() {
        return instance;
    }

    /**
     * Tells the editor menu which action ids are usable; the ids are the same as the cases of
     * handleCommand, and unknown ids count as enabled.
     */
    public final boolean isActionEnabled(int i) {
        switch (i) {
            case 1:
            case 3:
            case 5:
                // Submit, open-in-new and clear need some text, in either the buffer or the
                // composing text.
                if (this.buffer.length() <= 0 && (this.composingText == null || this.composingText.length() <= 0)) {
                    return false;
                }
                return true;
            case 2:
            case 10:
                // History entries exist and the field is not UNEDITABLE.
                if (SettingsStore.history != null && SettingsStore.history.size() > 0 && (this.constraints & 0x20000) == 0) {
                    return true;
                }
                return false;
            case 4:
                if ((this.constraints & 0x20000) != 0) {
                    return false;
                }
                return true;
            case 7:
                if (root.downloadTask.count == 0) {
                    return false;
                }
                return true;
            case 9:
                if (this.buffer != null && this.buffer.length() > 0 && (this.constraints & 0x20000) == 0) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Prepares text, type, constraints and length limit without opening anything. A null str keeps
     * the previous buffer.
     */
    public final void setup(byte b, String str, int i, int i2) {
        this.inputType = b;
        if (str != null) {
            if (this.buffer == null) {
                this.buffer = new StringBuffer(str);
            } else {
                this.buffer.setLength(0);
                this.buffer.append(str);
            }
        }
        this.constraints = i;
        this.maxLength = i2;
        // True whenever either of the two lowest bits is set, e.g. NUMERIC (2) or PHONENUMBER (3),
        // which then starts in digit mode.
        if ((this.constraints & 2) != 0 || (this.constraints & 3) != 0) {
            this.inputMode = 2;
        }
    }

    public final void resetInputMode() {
        this.inputMode = 1;
    }

    /**
     * Recomputes state from buffer and composing text. It refreshes the soft keys only when state
     * actually changes, so repeated calls are cheap.
     */
    public final void updateEmptyState() {
        byte state = this.state;
        this.state = (this.buffer != null && this.buffer.length() > 0) || (this.composingText != null && this.composingText.length() > 0) ? (byte) 0 : (byte) 1;
        if (this.state != state) {
            updateCommands();
        }
    }

    /**
     * With no text, the right soft key becomes emptyKey and the keypad panel is undimmed. With
     * text, it becomes clearKey and the panel is dimmed. The menu is then refreshed and a repaint
     * requested.
     */
    private void updateCommands() {
        if (this.state == 1) {
            this.rightKey = this.emptyKey;
            if (KeypadPanel.isRunning()) {
                KeypadPanel.getInstance().setDim(false);
            }
        } else {
            this.rightKey = this.clearKey;
            if (KeypadPanel.isRunning()) {
                KeypadPanel.getInstance().setDim(true);
            }
        }
        root.updateMenu();
        root.requestRepaint(8);
    }

    /**
     * b is the input type, editorType chooses TextBox (0) or inline field (1), i is the length
     * limit and i2 the constraints. Any other editorType only records the types.
     */
    public final void open(byte b, byte editorType, String str, int i, int i2) {
        // On a touch UI, the first call only shows a one-time notice and saves settings; the
        // editor opens on a later call.
        if (Platform.isTouchUi() && !InputSettings.noticeShown) {
            InputSettings.noticeShown = true;
            GameCanvas.getInstance().showError(new String[]{Geometry.concat(ResourceCache.getString(480), " '", ResourceCache.getString(478), "'!"), ResourceCache.getString(481)});
            SettingsStore.update();
            return;
        }
        // Set first so isCustomMode already reports the new mode during the setup below.
        type = editorType;
        this.inputType = b;
        if (editorType == 0) {
            createTextBox(b, str, i, i2);
            return;
        }
        if (editorType == 1) {
            this.active = true;
            String title = ResourceCache.getString(22);
            // Picks fill colour, border style, drop-down arrow and the title later given to the
            // keypad panel.
            switch (b) {
                case 0:
                    this.fillColor = 16711585;
                    this.borderStyle = styleBoxed;
                    this.dropDown = false;
                    title = ResourceCache.getString(22);
                    break;
                case 1:
                    this.fillColor = SettingsStore.counters[172];
                    this.borderStyle = 0;
                    this.dropDown = false;
                    title = ResourceCache.getString(39);
                    break;
                case 2:
                    this.fillColor = SettingsStore.counters[172];
                    this.borderStyle = 0;
                    this.dropDown = true;
                    title = ResourceCache.getString(475);
                    break;
                default:
                    break;
            }
            // Keeps a previously chosen font unless it is -1, in which case GameCanvas.modeFlag is
            // used.
            this.fontId = this.fontId != -1 ? this.fontId : (int) GameCanvas.modeFlag;
            this.inputMode = 1;
            this.maxLength = i;
            this.constraints = i2;
            if ((this.constraints & 2) != 0 || (this.constraints & 3) != 0) {
                this.inputMode = 2;
            }
            if (this.buffer == null) {
                this.buffer = new StringBuffer(str);
            } else {
                this.buffer.setLength(0);
                this.buffer.append(str);
            }
            // The caret starts after the last character.
            this.cursor = this.buffer.length();
            // The on-screen keypad only starts where isEditorVisible allows it for the current pen
            // mode.
            if (isEditorVisible()) {
                KeypadPanel.getInstance().start();
                KeypadPanel.getInstance().setMode(this.inputMode);
                KeypadPanel.getInstance().setKeyLabel(8, title);
            }
            // The page's menu is captured only when no editor menu exists yet, i.e. on the first
            // open after reset. A second open therefore does not store the editor's own menu as
            // the one to restore.
            if (this.menu == null) {
                this.pageMenu = root.currentPage().getCurrentMenu();
            }
            if (this.menu != null) {
                this.menu.reset();
            }
            // Item ids match handleCommand. Id 1 is left out for type 1, id 3 is added for type 2
            // and id 7 for type 1; 2, 4, 5 and 8 are always present.
            this.menu = new MenuList(-126);
            if (b != 1) {
                this.menu.addItem(ResourceCache.getString(181), 1);
            }
            if (b == 2) {
                this.menu.addItem(ResourceCache.getString(182), 3);
            } else if (b == 1) {
                this.menu.addItem(ResourceCache.getString(447), 7);
            }
            this.menu.addItem(ResourceCache.getString(338), 2);
            this.menu.addItem(ResourceCache.getString(183), 4);
            this.menu.addItem(ResourceCache.getString(184), 5);
            this.menu.addItem(ResourceCache.getString(185), 8);
            root.currentPage().setMenu(this.menu);
            // Soft-key commands are rebuilt on every open; updateEmptyState below decides which
            // one is the right key.
            this.clearKey = new Command3(ResourceCache.getString(186), (short) -1);
            this.emptyKey = new Command3(ResourceCache.getString(185), (short) -1);
            this.leftKey = root.backCommand;
            updateEmptyState();
            // The first open after reset starts a worker thread. Later opens wake it with notify,
            // which ends the wait in runCursorLoop; holding the monitor is required for notify.
            if (this.thread == null) {
                this.thread = new WorkerThread(27, this);
                this.thread.start();
            } else {
                synchronized (this) {
                    notify();
                }
            }
            root.requestRepaint(262144);
        }
    }

    /**
     * Opens again with the current text, limit and constraints under another editor type, e.g. 0
     * to move the edit into a platform TextBox.
     */
    public final void reopen(byte b) {
        open(this.inputType, b, getText(), this.maxLength, this.constraints);
    }

    /**
     * Builds a TextBox for the input type, attaches the shared commands with root as listener and
     * makes it the current screen.
     */
    private void createTextBox(byte b, String str, int i, int i2) {
        TextBox textBox = null;
        switch (b) {
            case 0:
                try {
                    // The MIDP TextBox constructor throws IllegalArgumentException when the text
                    // breaks the constraints or exceeds the size.
                    textBox = new TextBox(ResourceCache.getString(124), str, i, i2);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // With the NUMERIC bit set, non-digits are stripped and the box is tried
                    // again; otherwise it starts empty.
                    if ((i2 & 2) != 0) {
                        // numeric box: keep only the digits
                        StringBuffer stringBuffer = new StringBuffer(str);
                        // Stepping i3 back after a deletion rechecks the character that moved into
                        // that slot, e.g. "a1b2" becomes "12".
                        for (int i3 = 0; i3 < stringBuffer.length(); i3++) {
                            if (stringBuffer.charAt(i3) < '0' || stringBuffer.charAt(i3) > '9') {
                                stringBuffer.deleteCharAt(i3);
                                i3--;
                            }
                        }
                        str = stringBuffer.toString();
                        if (isCustomMode()) {
                            setText(stringBuffer.toString());
                        }
                        textBox = new TextBox(ResourceCache.getString(124), str, i, i2);
                    } else {
                        textBox = new TextBox(ResourceCache.getString(124), "", i, i2);
                    }
                }
                textBox.addCommand(root.okCommand);
                break;
            case 1:
                // Constraint 0 is TextField.ANY; the length limit still applies.
                textBox = new TextBox(ResourceCache.getString(445), str, i, 0);
                textBox.addCommand(root.okCommand);
                break;
            case 2:
                // Constraint 4 is TextField.URL, and this box also gets the second back command.
                textBox = new TextBox("URL", str, i, 4);
                textBox.addCommand(root.okCommand);
                textBox.addCommand(root.backCommand2);
                break;
            default:
                break;
        }
        // These commands are added to every box, whichever input type built it.
        textBox.addCommand(root.backCommand4);
        textBox.addCommand(root.backCommand3);
        textBox.addCommand(root.searchCommand);
        textBox.addCommand(root.detailCommand);
        textBox.setCommandListener(root);
        root.display.setCurrent(textBox);
    }

    /**
     * Whether the on-screen keypad should be shown. This is only ever true on a touch UI: pen mode
     * 0 always shows it, mode 1 only in digit mode or for input type 2, and other modes never.
     */
    public final boolean isEditorVisible() {
        if (Platform.isTouchUi()) {
            switch (InputSettings.penMode) {
                case 0:
                    return true;
                case 1:
                    return this.inputMode == 2 || this.inputType == 2;
                case 2:
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Ends the inline session. The buffer is dropped, so getText returns null until text is set
     * again. Clearing active lets the while loop in runCursorLoop finish.
     */
    public final void reset() {
        this.active = false;
        type = 0;
        if (KeypadPanel.isRunning()) {
            KeypadPanel.getInstance().stop();
        }
        // The buffer must exist here.
        this.buffer.setLength(0);
        this.buffer = null;
        this.composingText = null;
        this.pendingChar = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
        root.pageState = 0;
        this.lastKey = 0;
        this.tapCount[0] = 0;
        this.idleTicks = 0;
        this.thread = null;
        // The page gets its own menu back.
        if (this.menu != null && root.currentPage().getCurrentMenu() == this.menu) {
            // The page's menu is restored only if the page still shows the editor's menu, so a
            // menu the page switched to meanwhile stays.
            root.currentPage().setMenu(this.pageMenu);
        }
        this.menu = null;
        this.clearKey = null;
        this.emptyKey = null;
        this.leftKey = null;
        this.rightKey = null;
        // -1 makes the next updateEmptyState refresh the soft keys whatever the text.
        this.state = -1;
        root.updateMenu();
    }

    public static boolean isCustomMode() {
        return type == 1;
    }

    /**
     * Runs a menu or key action by the ids also used by isActionEnabled and the editor menu.
     * Several ids only dispatch an event with code -94 and a sub-code to GameCanvas.
     */
    public final void handleCommand(int i) {
        String str;
        switch (i) {
            case 1:
                root.dispatchEvent((byte) -94, (byte) 1, null);
                return;
            case 2:
                // The current screen is pushed so the access list can return to it. pickToEditor
                // marks that the chosen entry is for this editor.
                root.historyStack.push(root.display.getCurrent());
                root.showAccessList();
                root.pickToEditor = true;
                return;
            case 3:
                root.dispatchEvent((byte) -94, (byte) 7, new Object[]{"msg_open_in_new"});
                return;
            case 4:
                // The text handed to the full-screen box is the buffer followed by the composing
                // text, independent of the caret position.
                str = "";
                if (getText() != null) {
                    str = str + getText();
                }
                if (this.composingText != null) {
                    str = str + this.composingText;
                }
                createTextBox(this.inputType, str, this.maxLength, this.constraints);
                return;
            case 5:
                setText("");
                if (this.composingText != null) {
                    this.composingText = "";
                }
                return;
            case 6:
                deleteChar();
                return;
            case 7:
                root.dispatchEvent((byte) -94, (byte) 7, new Object[]{"msg_find_previous"});
                return;
            case 8:
                root.dispatchEvent((byte) -94, (byte) 2, null);
                return;
            case 9:
                if (!Geometry.isBlank(this.buffer)) {
                    root.showInputDialog(5);
                }
                return;
            case 10:
                if (SettingsStore.history != null && SettingsStore.history.size() > 0) {
                    // The first history entry is appended at the end of the buffer, the cursor is
                    // left where it was, and the new text is dispatched.
                    str = (String) SettingsStore.history.firstElement();
                    this.buffer.append(str);
                    root.dispatchEvent((byte) -94, (byte) 0, this.buffer.toString());
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets x, y, width and height. For input type 0, paint later overwrites x and y with the
     * card's position.
     */
    public final void setBounds(short s, short s2, short s3, short s4) {
        this.bounds[0] = s;
        this.bounds[1] = s2;
        this.bounds[2] = s3;
        this.bounds[3] = s4;
    }

    public final int getBoundsHeight() {
        return this.bounds[3];
    }

    /**
     * Replaces all text, puts the caret at the end, drops any pending letter and refreshes the
     * empty state and soft keys. A buffer is created if none exists.
     */
    public final void setText(String str) {
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        } else {
            this.buffer.setLength(0);
        }
        this.buffer.append(str);
        this.cursor = this.buffer.length();
        this.pendingChar = 0;
        updateEmptyState();
    }

    /**
     * Inserts at the caret and moves the caret past the inserted text. The buffer must exist, and
     * the soft keys are not refreshed here.
     */
    public final void insertText(String str) {
        this.buffer.insert(this.cursor, str);
        this.cursor += str.length();
        this.pendingChar = 0;
    }

    /**
     * Refreshes the soft keys, since composing text alone makes the field count as non-empty.
     */
    public final void setComposingText(String str) {
        this.composingText = str;
        updateEmptyState();
    }

    /**
     * Null between reset and the next open, setup or setText.
     */
    public final String getText() {
        if (this.buffer != null) {
            return this.buffer.toString();
        }
        return null;
    }

    /**
     * Draws the inline field only while it is open in custom mode. Coordinates are
     * screen-absolute, so the translation is zeroed and later put back. After the field, a mode
     * box and the multi-tap letter popup are drawn above it, or below when there is no room.
     */
    public final void paint(Painter painter) {
        if (type != 0 && this.active) {
            int originX = painter.translateX;
            int originY = painter.translateY;
            // bounds are screen coordinates, so drawing must ignore the caller's translation.
            painter.setTranslation(0, 0);
            painter.setFont(this.fontId);
            painter.setAnchor(29);
            painter.save();
            // Input type 0 follows the current card, so the field moves with scrolling; width and
            // height stay as set by setBounds.
            if (this.inputType == 0) {
                ItemInfo activeItem = root.currentPage().getCurrentCard();
                int[] itemPosition = root.cursorScreenPosition(activeItem);
                this.bounds[0] = (short) itemPosition[0];
                this.bounds[1] = (short) itemPosition[1];
            }
            // The clip keeps scrolled text from drawing outside the field.
            painter.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            try {
                painter.setColor(this.fillColor);
                // Boxed style insets the fill by one pixel and outlines it; style 0 uses a framed
                // box coloured from counters starting at index 167.
                if (this.borderStyle == styleBoxed) {
                    painter.fillRect(this.bounds[0] + 1, this.bounds[1] + 1, this.bounds[2] - 2, this.bounds[3] - 2);
                    painter.setColor(SettingsStore.counters[148]);
                    painter.drawRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0);
                } else if (this.borderStyle == 0) {
                    painter.fillBox(this.bounds[0] + 1, this.bounds[1] + 2, this.bounds[2] - 2, this.bounds[3] - 4, this.fillColor);
                    painter.drawFrame(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], SettingsStore.counters, 167);
                }
                if (this.dropDown) {
                    // small downward arrow at the right edge
                    int i6 = this.bounds[0] + this.bounds[2] - 14;
                    // The arrow sits 14 px from the right edge, centred vertically, as four lines
                    // of width 7, 5, 3 and 1 forming a downward triangle.
                    int i7 = this.bounds[1] + ((this.bounds[3] - 4) >> 1);
                    painter.setColor(SettingsStore.counters[184]);
                    painter.drawLine(i6, i7, i6 + 6, i7);
                    painter.drawLine(i6 + 1, i7 + 1, i6 + 5, i7 + 1);
                    painter.drawLine(i6 + 2, i7 + 2, i6 + 4, i7 + 2);
                    painter.drawLine(i6 + 3, i7 + 3, i6 + 3, i7 + 3);
                }
                // i8 is the text area width, leaving 4 px padding on each side; i9 is the x limit
                // past which drawing stops. A drop-down reserves five 'm' widths plus 14 px, e.g.
                // width 100 with 6 px 'm' gives i8 = 92 - 44 = 48.
                int i8 = this.bounds[2] - 8;
                int i9 = this.bounds[0] + this.bounds[2];
                if (this.dropDown) {
                    int i10 = 5 * Geometry.charWidth(this.fontId, 'm');
                    i8 -= i10 + 14;
                    i9 -= i10 + 14;
                }
                int i11 = 0;
                // i11 is the pixel width of the text before the caret.
                if (this.cursor > 0) {
                    i11 = Geometry.stringWidth(this.fontId, this.buffer.toString().substring(0, this.cursor));
                }
                // keep the caret inside the visible area
                if (this.scrollOffset + i11 < i8 && i11 < i8) {
                    // If the caret fits, scrollOffset goes to 0, or to -i11 when an old offset
                    // left the caret off the left edge. Otherwise the caret is pinned to the right
                    // edge, e.g. i8 92 and i11 120 give offset -28.
                    if (this.scrollOffset + i11 < 0) {
                        this.scrollOffset = -i11;
                    } else if (i11 < i8) {
                        this.scrollOffset = 0;
                    }
                } else {
                    this.scrollOffset = i8 - i11;
                }
                // i12 is the pen x of the first character after scrolling; on exit from the loop
                // it marks where drawing stopped.
                int i12 = this.bounds[0] + 4 + this.scrollOffset;
                int lineHeight = Geometry.fontHeight(this.fontId);
                // The text line is centred vertically in the field.
                int i13 = this.bounds[1] + ((this.bounds[3] - lineHeight + 1) >> 1);
                int i14 = 4;
                int length = this.buffer == null ? 0 : this.buffer.length();
                for (int i15 = 0; i15 < length; i15++) {
                    // In PASSWORD mode each character shows as '*', except the pending multi-tap
                    // letter, which is shown so the user can see the choice.
                    char charAt = (this.constraints & 0x10000) != 0 ? '*' : this.buffer.charAt(i15);
                    if (i15 == this.cursor - 1 && this.pendingChar == 1) {
                        charAt = this.buffer.charAt(i15);
                    }
                    int charWidth = Geometry.charWidth(this.fontId, charAt);
                    // Characters left of the text start are skipped but still advance x; the loop
                    // stops once x passes i9.
                    if (i12 + charWidth < this.bounds[0] + 4) {
                        i12 += charWidth;
                    } else {
                        if (i12 > i9) {
                            break;
                        }
                        painter.setColor(SettingsStore.counters[170]);
                        if (i15 == this.cursor - 1 && this.pendingChar == 1) {
                            painter.setColor(SettingsStore.counters[173]);
                            painter.fillRect(i12, i13, charWidth, lineHeight);
                            painter.setColor(SettingsStore.counters[171]);
                            charAt = this.buffer.charAt(i15);
                        }
                        painter.drawChar(charAt, i12, i13);
                        i12 += charWidth;
                        // The caret goes just after the character before it, at the right edge of
                        // that glyph.
                        if (i15 == this.cursor - 1) {
                            i14 = i12 - 1;
                        }
                    }
                }
                // With the caret at index 0 it sits at the text start.
                if (this.cursor == 0) {
                    i14 = this.bounds[0] + 4;
                }
                i14++;
                painter.setColor(SettingsStore.counters[186]);
                // While a letter is pending the highlight marks the position instead of the caret
                // line.
                if (this.pendingChar != 1) {
                    painter.drawLine(i14, this.bounds[1] + 4, i14, this.bounds[1] + this.bounds[3] - 4);
                }
                // Composing text is drawn where drawing stopped, i.e. after the visible end of the
                // text, not at the caret.
                if (this.composingText != null && this.composingText.length() > 0) {
                    painter.setColor(SettingsStore.counters[173]);
                    painter.fillRect(i12, i13, Geometry.stringWidth(this.fontId, this.composingText), Geometry.fontHeight(this.fontId));
                    painter.setColor(SettingsStore.counters[171]);
                    painter.drawString(this.composingText, i12, i13);
                }
                GameCanvas.getInstance().paintBackground(painter, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                // Any Throwable in the drawing above is caught and ignored, so paint returns
                // normally and restore below still runs.
                painter.setTranslation(originX, originY);
            } catch (Throwable th) {
            }
            painter.restore();
            // The overlay only appears in custom mode within the length limit, and only without a
            // QWERTY keyboard or while the keypad panel runs.
            if (isCustomMode() && this.buffer.length() <= this.maxLength && (!InputSettings.hasQwertyKeyboard() || KeypadPanel.isRunning())) {
                painter.setFont(this.fontId);
                int lineHeight2 = Geometry.fontHeight(this.fontId);
                int i = this.bounds[0] + this.bounds[2];
                int i2;
                // The label row goes above the field; if that would be at or above the top, it
                // goes below, e.g. y 10 and line height 12 give -4, so y + height + 2 is used.
                if ((i2 = this.bounds[1] - lineHeight2 - 2) <= 0) {
                    i2 = this.bounds[1] + this.bounds[3] + 2;
                }
                // The mode box is drawn here only without the keypad panel and for input types
                // other than 0; paintModeIndicator covers type 0.
                if (!KeypadPanel.isRunning()) {
                    String modeLabel = getModeLabel();
                    // The box is sized for "ABC" whichever label it holds.
                    int textWidth = Geometry.stringWidth(this.fontId, "ABC") + 2;
                    if (this.inputType != 0) {
                        i -= textWidth;
                        painter.setColor(SettingsStore.counters[187]);
                        painter.drawRect(i, i2, textWidth, lineHeight2, 0);
                        painter.fillRect(i + 1, i2 + 1, textWidth - 2, lineHeight2 - 2);
                        painter.setColor(SettingsStore.counters[188]);
                        painter.drawString(modeLabel, i + 1, i2);
                        GameCanvas.getInstance().paintBackground(painter, i, i2, textWidth, lineHeight2);
                    }
                }
                // Row of the character table for the last key pressed.
                int i19 = this.lastKey - 48;
                char[][] charTable = getCharTable();
                // multi-tap popup listing the letters of the pressed key
                if (!Platform.isTouchUi() && this.pendingChar == 1 && this.inputMode != 2) {
                    // The popup appears only on non-touch screens while a letter is pending
                    // outside digit mode, and lists the key's row with the current letter
                    // highlighted.
                    int textWidth2 = Geometry.stringWidth(this.fontId, charTable[i19]) + 6;
                    char charAt2 = this.buffer.charAt(this.cursor - 1);
                    // The popup sits left of the mode box, or at the field's right edge when no
                    // box was drawn.
                    int i20 = i - textWidth2;
                    painter.setColor(SettingsStore.counters[187]);
                    painter.drawRect(i20, i2, textWidth2, lineHeight2, 0);
                    painter.fillRect(i20 + 1, i2 + 1, textWidth2 - 2, lineHeight2 - 2);
                    i20 += 3;
                    for (int i21 = 0; i21 < charTable[i19].length; i21++) {
                        painter.setColor(SettingsStore.counters[188]);
                        if (charAt2 == charTable[i19][i21]) {
                            painter.setColor(SettingsStore.counters[189]);
                            painter.fillRect(i20, i2 + 1, Geometry.charWidth(this.fontId, charTable[i19][i21]), lineHeight2 - 2);
                            painter.setColor(SettingsStore.counters[188]);
                        }
                        painter.drawChar(charTable[i19][i21], i20, i2 + 1);
                        i20 += Geometry.charWidth(this.fontId, charTable[i19][i21]);
                    }
                    GameCanvas.getInstance().paintBackground(painter, i20, i2, textWidth2, lineHeight2);
                }
            }
        }
    }

    /**
     * With composing text present, only that text is cleared and the unchanged buffer is
     * dispatched. Otherwise the character before the caret is removed and the caret moves left,
     * not below 0.
     */
    private void deleteChar() {
        if (this.composingText != null && this.composingText.length() > 0) {
            this.composingText = "";
            root.dispatchEvent((byte) -94, (byte) 0, this.buffer.toString());
        } else {
            if (this.cursor - 1 >= 0) {
                this.buffer.deleteCharAt(this.cursor - 1);
            }
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = 0;
            }
        }
        root.requestRepaint(262144);
        // Dropping the pending state makes the next tap insert a new letter instead of replacing
        // one.
        this.pendingChar = 0;
        updateEmptyState();
    }

    /**
     * Inserts at the caret only while the buffer is below maxLength; at the limit the character is
     * dropped.
     */
    private void insertChar(char c) {
        if (this.buffer.length() < this.maxLength) {
            this.buffer.insert(this.cursor, c);
            this.cursor++;
            this.keyChanged = false;
            updateEmptyState();
        }
    }

    /**
     * i is the key code and i2 the kind of key event. Only 1 and 2 change the text: 1 cycles
     * multi-tap letters, and 2 turns a pending letter into the key's digit.
     */
    public final void handleKey(int i, int i2) {
        // Keys go to the editor unless the current card's option 4 is set, or it is the left soft
        // key without a keypad panel, or the right soft key while empty. Those fall through to
        // root.sendKey at the end.
        if (!root.currentPage().getCurrentCard().isOptionSet4() && (!ItemListScreen.isLeftSoftKey(i) || KeypadPanel.isRunning()) && (!ItemListScreen.isRightSoftKey(i) || this.state != 1)) {
            // Key -9 runs command 8 on event 1 and is otherwise ignored.
            if (i == -9) {
                if (i2 == 1) {
                    handleCommand(8);
                    root.updateScreen();
                }
                return;
            }
            // Any key resets the idle count so the loop does not commit a letter mid-cycle.
            // keyChanged must be computed before lastKey is overwritten.
            this.idleTicks = 0;
            this.keyChanged = this.lastKey != i;
            this.lastKey = i;
            // right soft key acts as clear while there is text
            if (i == -7 && this.state == 0) {
                i = -8;
            }
            switch (i2) {
                case 1:
                case 2:
                    if (ItemListScreen.isClearKey(i)) {
                        deleteChar();
                    } else if (!ItemListScreen.isNavigationKey(i) && i != 8 && i != 10 && i != 13) {
                        // UNEDITABLE fields ignore typed keys without feedback.
                        if ((this.constraints & 0x20000) == 0) {
                            // Below the limit any key is taken. At the limit a key is taken only
                            // while a letter is pending and the same key is pressed again, so
                            // cycling can still replace the last letter. A different key at the
                            // limit ends the pending state instead.
                            if (this.buffer.length() <= this.maxLength && (this.buffer.length() != this.maxLength || this.pendingChar != 0)
                                    && (this.buffer.length() != this.maxLength || !this.keyChanged)) {
                                // With a QWERTY keyboard and no panel, printable ASCII 32 to 126
                                // is inserted as typed.
                                if (!KeypadPanel.isRunning() && InputSettings.hasQwertyKeyboard() && i >= 32 && i <= 126) {
                                    insertChar((char) i);
                                    root.requestRepaint(262144);
                                } else if ((char) i == '#') {
                                    // Constraints that force digits keep the field in digit mode
                                    // instead of cycling.
                                    if ((this.constraints & 2) == 0 && (this.constraints & 3) == 0) {
                                        if (this.inputMode == 1) {
                                            this.inputMode = 2;
                                        } else if (this.inputMode == 2) {
                                            this.inputMode = 0;
                                        } else if (this.inputMode == 0) {
                                            this.inputMode = 1;
                                        }
                                        if (Platform.isTouchUi()) {
                                            KeypadPanel.getInstance().setMode(this.inputMode);
                                        }
                                        this.pendingChar = 0;
                                        root.requestRepaint(262144);
                                    } else {
                                        this.inputMode = 2;
                                    }
                                } else if ((char) i == '*') {
                                    handleCommand(4);
                                } else {
                                    // Typing a key discards any composing text.
                                    if (this.composingText != null) {
                                        this.composingText = "";
                                    }
                                    if (ItemListScreen.isDigitKey(i)) {
                                        // Digit mode inserts the key's digit itself without
                                        // multi-tap.
                                        if (this.inputMode == 2 && (i2 == 1 || i2 == 2)) {
                                            insertChar((char) i);
                                            root.requestRepaint(262144);
                                        } else {
                                            char[][] charTable = getCharTable();
                                            if (i2 == 1) {
                                                // cycle through the letters of the key
                                                if (this.keyChanged) {
                                                    // A new key starts its row from the first letter.
                                                    this.tapCount[0] = 0;
                                                }
                                                // Letter chosen by press count modulo row length,
                                                // e.g. key '2' with row a,b,c,2 gives a, b, c, 2, a
                                                // for five presses.
                                                char c = charTable[i - 48][this.tapCount[0]++ % charTable[i - 48].length];
                                                // Keeps the counter within 0..127.
                                                this.tapCount[0] &= 0x7f;
                                                // Pressing the same key again replaces the pending
                                                // letter before the caret instead of inserting
                                                // another.
                                                if (this.pendingChar == 1 && !this.keyChanged) {
                                                    this.buffer.setCharAt(this.cursor - 1, c);
                                                } else {
                                                    insertChar(c);
                                                }
                                                this.pendingChar = 1;
                                                root.requestRepaint(2359418);
                                            } else if (i2 == 2 && this.pendingChar == 1) {
                                                // held key gives the digit
                                                char c = charTable[i - 48][charTable[i - 48].length - 1];
                                                // The pending letter is replaced by the last row
                                                // entry, the digit; a repaint is requested only if
                                                // it changed.
                                                char charAt = this.buffer.charAt(this.cursor - 1);
                                                this.buffer.setCharAt(this.cursor - 1, c);
                                                if (charAt != c) {
                                                    root.requestRepaint(2359296);
                                                }
                                                this.pendingChar = 1;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // At the limit the pending state ends so the next key is not
                                // treated as a continuation.
                                this.pendingChar = 0;
                            }
                        }
                    } else {
                        // Codes 1 and 6 dispatch an event whose Boolean says whether the key was
                        // 1. Codes 2 and 5 move the caret. Codes 8, 10 and 13 submit through
                        // command 1.
                        switch (i) {
                            case 1:
                            case 6:
                                root.dispatchEvent((byte) -94, (byte) 3, new Boolean(i == 1));
                                break;
                            case 2:
                            case 5:
                                // Pending composing text is first appended to the buffer and the
                                // caret advanced by its length; the caret does not move on that
                                // press.
                                if (this.composingText != null && this.composingText.length() > 0) {
                                    this.buffer.append(this.composingText);
                                    this.cursor += this.composingText.length();
                                    this.composingText = "";
                                } else if (i == 2) {
                                    this.cursor--;
                                    if (this.cursor < 0) {
                                        this.cursor = this.buffer.length();
                                    }
                                } else {
                                    this.cursor++;
                                    if (this.cursor > this.buffer.length()) {
                                        this.cursor = 0;
                                    }
                                }
                                root.requestRepaint(262144);
                                this.pendingChar = 0;
                                break;
                            case 8:
                            case 10:
                            case 13:
                                handleCommand(1);
                                this.pendingChar = 0;
                                break;
                            default:
                                break;
                        }
                        // Any navigation key commits a pending letter.
                        this.pendingChar = 0;
                    }
                    root.updateScreen();
                    break;
                default:
                    break;
            }
            return;
        }
        // Keys the editor does not handle go to the canvas, on event 1 only.
        if (i2 == 1) {
            root.sendKey(i);
            root.updateScreen();
        }
    }

    /**
     * Returns true when the pointer event belongs to the editor. It returns false when the field
     * is closed, or when the point is outside the field and no keypad panel runs.
     */
    public final boolean handlePointer(int x, int y, int action) {
        if (!this.active) {
            return false;
        }
        if (Geometry.contains(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
            // Action 0 inside the field appends the composing text to the buffer and advances the
            // caret by its length.
            if (action == 0 && this.composingText != null && this.composingText.length() > 0) {
                this.buffer.append(this.composingText);
                this.cursor += this.composingText.length();
                this.composingText = "";
            }
            // Action 2 inside the field starts the keypad panel when it may be shown and is not
            // yet running; the soft keys are refreshed for it.
            if (!KeypadPanel.isRunning() && action == 2 && isEditorVisible()) {
                KeypadPanel.getInstance().start();
                updateCommands();
                KeypadPanel.getInstance().setMode(this.inputMode);
                GameCanvas.getInstance().requestRepaint(2359418);
            } else if (action != 0) {
                // place the caret at the tapped character
                int textX = x - this.bounds[0] - 4 - this.scrollOffset;
                // The caret goes to the first index whose prefix width reaches the tap's x. With
                // "abc" in 6 px glyphs and textX 8, prefix widths are 0 and 6, then 12 at index 2,
                // so the caret lands at 2.
                boolean placed = false;
                for (int index = 0; index < this.buffer.length(); index++) {
                    if (Geometry.stringWidth(this.fontId, this.buffer.toString().substring(0, index)) < textX) {
                        continue;
                    }
                    this.cursor = index;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    placed = true;
                    root.requestRepaint(262144);
                    break;
                }
                // A tap past the end of the text puts the caret at the end.
                if (!placed) {
                    this.cursor = this.buffer.length();
                    root.requestRepaint(262144);
                }
                return true;
            }
        } else {
            // Outside the field with the panel running, a press followed by action 2 submits:
            // command 8 for input type 1, command 1 otherwise.
            if (!KeypadPanel.isRunning()) {
                return false;
            }
            if (action == 0) {
                this.pointerHeld = true;
            }
            if (this.pointerHeld && action == 2) {
                this.pointerHeld = false;
                handleCommand(this.inputType == 1 ? 8 : 1);
            }
        }
        return true;
    }

    /**
     * For input type 0 in custom mode, without QWERTY or keypad panel, draws the mode label
     * centred horizontally. It goes in the status bar, or at the bottom of the screen when
     * SettingsStore.vibrate is set.
     */
    public final void paintModeIndicator(Painter painter) {
        if (isCustomMode() && this.buffer.length() <= this.maxLength && this.inputType == 0 && !InputSettings.hasQwertyKeyboard() && !KeypadPanel.isRunning()) {
            painter.setFont(this.fontId);
            int lineHeight = Geometry.fontHeight(this.fontId);
            String modeLabel = getModeLabel();
            int textWidth = Geometry.stringWidth(this.fontId, "ABC") + 2;
            textWidth += 10;
            // The box is "ABC" wide plus 12 px, and the label starts 5 px in.
            int width = (GameCanvas.getInstance().getWidth() - textWidth) / 2;
            int height = root.statusBar.getY() + (root.statusBar.getHeight2() - lineHeight) / 2;
            if (SettingsStore.vibrate) {
                height = root.getHeight() - lineHeight;
            }
            painter.setColor(SettingsStore.counters[187]);
            painter.drawRect(width, height, textWidth, lineHeight, 0);
            painter.fillRect(width + 1, height + 1, textWidth - 2, lineHeight - 2);
            painter.setColor(SettingsStore.counters[188]);
            painter.drawString(modeLabel, width + 5, height);
        }
    }

    /**
     * Lowercase rows are used only in mode 1; uppercase and digit modes both get the uppercase
     * rows.
     */
    private char[][] getCharTable() {
        if (this.inputMode == 1) {
            return keyboard_lower;
        }
        return keyboard_upper;
    }

    /**
     * Label for the current input mode; any mode other than 1 and 0 shows "123".
     */
    private String getModeLabel() {
        if (this.inputMode == 1) {
            return "abc";
        }
        if (this.inputMode == 0) {
            return "ABC";
        }
        return "123";
    }

    /**
     * Loops while the field is active. When the buffer differs from the last reported text and no
     * letter is pending, it dispatches the new text and repaints, so a letter being cycled is
     * reported only once committed. A change in root.eventCounter counts as activity; otherwise
     * idle passes are counted while pageState is 0.
     */
    public final void runCursorLoop() {
        int frame = root.eventCounter;
        // Text already reported, compared with the current buffer on each pass.
        String stringBuffer = this.buffer.toString();
        while (this.active) {
            try {
                String stringBuffer2 = this.buffer.toString();
                if (this.pendingChar != 1 && !Geometry.textEquals(stringBuffer, stringBuffer2)) {
                    stringBuffer = stringBuffer2;
                    root.dispatchEvent((byte) -94, (byte) 0, stringBuffer2);
                    root.requestRepaint(262144);
                    root.updateScreen();
                }
                // Activity this pass restarts nothing but prevents the idle count from rising.
                if (frame != root.eventCounter) {
                    frame = root.eventCounter;
                } else if (this.idleTicks >= 4) {
                    // multi-tap timed out: commit the pending letter
                    this.idleTicks = -1;
                    // idleTicks is left at -1, so after a commit five quiet passes are needed
                    // before this branch runs again.
                    this.tapCount[0] = 0;
                    if (this.pendingChar == 1) {
                        this.pendingChar = 0;
                        root.requestRepaint(262144);
                        root.updateScreen();
                    }
                } else if (root.pageState == 0) {
                    this.idleTicks++;
                }
                // In custom mode a pass repeats every 100 ms, so a letter commits after about four
                // idle passes. Otherwise the thread waits until open calls notify, and any
                // Throwable is caught so the loop continues.
                if (isCustomMode()) {
                    Thread.sleep(100L);
                    continue;
                }
                synchronized (this) {
                    wait();
                }
            } catch (Throwable th) {
            }
        }
    }
}
