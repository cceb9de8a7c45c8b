/*
 * Lays out and paints a touch keypad strip of fixed height along the bottom of the game canvas,
 * and turns touches on it into key events for that canvas. The constructor computes key sizes once
 * from the canvas width and stores each key as a code, an offset inside the panel and a label;
 * paint and onTouch both walk that list and give the first two entries the wide size. A press
 * records pressedIndex and sets repeating, and a release or a drag out of the panel clears both.
 * start creates a worker thread given this panel, and repeatLoop sends repeat events while
 * repeating and running hold; stop clears running, which ends that loop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// =============================================================================
// KeypadPanel - on-screen keypad painted directly at the bottom of the screen
//
// Handles keypad touch events and draws itself.

public final class KeypadPanel {

    // key gradients: digit keys, other keys, pressed key, dimmed palette
    private static final int[] pressedColors = {
            0xFEFEFE, 0xF4F4F4, 0xE9E9E9, 0xDEDEDE, 0xD5D5D5
    };
    /**
     * Grey gradient for every non-digit key and the default palette of the key with code 8. paint
     * picks per key, then for code 8, then for the pressed key, so the later choice wins.
     */
    private static final int[] normalColors = {
            0x77797E, 0x717377, 0x6A6C70, 0x646869, 0x5D5E62
    };
    /**
     * Used only for the key at pressedIndex, overriding any other palette.
     */
    private static final int[] selectedColors = {
            0x36ACF1, 0x2FA4EF, 0x289BED, 0x2193EB, 0x1A8BE9
    };
    /**
     * Swapped in for the key with code 8 by setDim(true).
     */
    private static final int[] dimColors = {
            0x0A8BCD, 0x0882C7, 0x0677C1, 0x0462BB, 0x0365B6
    };
    /**
     * Palette read only for the key with code 8; setDim switches it between normalColors and
     * dimColors.
     */
    private int[] colors = normalColors;
    /**
     * Taken once in the constructor; updateLayout doesn't refresh it, so key sizes stay those of
     * the first layout.
     */
    private int width;
    /**
     * Fixed panel height in pixels; with four-pixel padding and gaps it gives six rows of (184 - 8
     * - 20) / 6 = 26 pixels.
     */
    private int height = 184;
    /**
     * Screen y of the panel's top edge, canvas height minus height; key y offsets are added to it.
     */
    private int top;

    // key sizes: the two top keys are wide, the rest use keyWidth
    private int wideKeyWidth;
    /**
     * Width of every key after the first two, a third of what is left after padding and two gaps.
     */
    private int keyWidth;
    private int keyHeight;
    /**
     * Static, unlike the other state, so isRunning answers without the instance; repeatLoop keeps
     * looping only while it is true.
     */
    private static boolean running = false;

    /**
     * List order is both the hit-test order and the paint order; x and y are offsets from the
     * panel's left and top edges.
     */
    private Vector keys = new Vector(); // { { keyCode, x, y, 0 }, label }
    /**
     * Index into keys of the key held now, or -1; keyAt turns -1 into the -99999 sentinel.
     */
    private int pressedIndex = -1;
    /**
     * Set to null by stop so the next start creates a new thread.
     */
    private Thread repeatThread = null;
    /**
     * Ticks of repeatLoop since the press or the last repeat event.
     */
    private int repeatCount = 0;
    /**
     * Volatile because touch handling writes it while the worker thread reads it.
     */
    private volatile boolean repeating = false;

    public static KeypadPanel getInstance() {
        // The constructor reads the canvas size, so GameCanvas must already have its size when
        // this first runs.
        if (instance == null) { instance = new KeypadPanel(); }
        return instance;
    }

    private static KeypadPanel instance = null;

    private KeypadPanel() { // as private to enforce using getInstance()

        width = GameCanvas.getInstance().getWidth();
        top = GameCanvas.getInstance().getHeight() - height;

        int pad = 4;
        int gap = 4;
        int usableWidth = width - pad - gap * 2;
        // Each wide key takes half the width minus one pad and two gaps, minus one pixel: for
        // width 240, (240 - 4 - 8) / 2 - 1 = 113, so the right one starts at 4 + 113 + 4 = 121.
        wideKeyWidth = (int) (usableWidth / 2) - 1;
        // Three columns with two gaps between them and pad on both sides: (240 - 8 - 8) / 3 = 74
        // for a 240-pixel width.
        keyWidth = (int) (width - pad * 2 - gap * 2) / 3;
        keyHeight = (int) (height - pad * 2 - gap * 5) / 6; // six rows with gaps

        // Row 0 holds the two wide keys, codes 2 and 5.
        keys.addElement(new Object[] {
                new int[] { 2, pad,                         pad, 0 }, "<" }); // wide left
        keys.addElement(new Object[] {
                new int[] { 5, pad + wideKeyWidth + gap,    pad, 0 }, ">" }); // wide right

        // Digit rows start one key row plus gap below the top pad, 4 + 26 + 4 = 34, then step by
        // 30 to 64, 94, 124 and 154, so the last row ends at 180 of 184.
        int localeOffsetY = pad + (keyHeight + gap);

        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM1,
                pad,                            localeOffsetY, 0 }, "1 .,-" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM2,
                pad + (keyWidth + gap),         localeOffsetY, 0 }, "2 abc" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM3,
                pad + (keyWidth + gap) * 2,     localeOffsetY, 0 }, "3 def" });

        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM4,
                pad,                            localeOffsetY + keyHeight + gap, 0 }, "4 ghi" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM5,
                pad + (keyWidth + gap),         localeOffsetY + keyHeight + gap, 0 }, "5 jkl" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM6,
                pad + (keyWidth + gap) * 2,     localeOffsetY + keyHeight + gap, 0 }, "6 mno" });

        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM7,
                pad,                            localeOffsetY + (keyHeight + gap) * 2, 0 }, "7pqrs" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM8,
                pad + (keyWidth + gap),         localeOffsetY + (keyHeight + gap) * 2, 0 }, "8 tuv" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM9,
                pad + (keyWidth + gap) * 2,     localeOffsetY + (keyHeight + gap) * 2, 0 }, "9wxyz" });

        // setMode rewrites this label together with the digit labels.
        keys.addElement(new Object[] { new int[] { Canvas.KEY_POUND,
                pad,                            localeOffsetY + (keyHeight + gap) * 3, 0 }, "\u2191 abc" });
        keys.addElement(new Object[] { new int[] { Canvas.KEY_NUM0,
                pad + (keyWidth + pad),         localeOffsetY + (keyHeight + gap) * 3, 0 }, "0" });
        // Key with code -8; it is not in isSpecialKey, so it sends its press on touch down and
        // repeats while held.
        keys.addElement(new Object[] { new int[] {-8,
                pad + (keyWidth + gap) * 2,     localeOffsetY + (pad + keyHeight) * 3, 0 }, "\u2190" });

        // Bottom row labels come from ResourceCache; codes KEY_STAR, -9 and 8 are all special, so
        // these keys fire only on release and never repeat.
        keys.addElement(new Object[] { new int[] { Canvas.KEY_STAR,
                pad,                            localeOffsetY + (pad + keyHeight) * 4, 0 }, ResourceCache.getString(9) });
        keys.addElement(new Object[] { new int[] {-9,
                pad + (keyWidth + pad),         localeOffsetY + (pad + keyHeight) * 4, 0 }, ResourceCache.getString(108) });
        keys.addElement(new Object[] { new int[] {8,
                pad + (keyWidth + gap) * 2,     localeOffsetY + (pad + keyHeight) * 4, 0 }, ResourceCache.getString(22) });
    }

    // -------------------------------------------------------------------------
    // layout on screen change

    public final void updateLayout() {
        // Only top follows a new canvas height; widths and key offsets keep their constructor
        // values.
        top = GameCanvas.getInstance().getHeight() - height;
        
        // Resends the event with true only while the panel runs, so a layout change while stopped
        // sends nothing.
        if (running) GameCanvas.getInstance().dispatchEvent((byte) -94, (byte) 4, new Boolean(true));
    }

    // -------------------------------------------------------------------------
    // mode switching - changes key labels based on the input mode

    /**
     * Update key labels to match the current input mode.
     */
    public final void setMode(byte mode) {
        // Mode 0 gives uppercase labels, 1 lowercase and 2 bare digits; any other value leaves
        // labels unchanged, and the wide and bottom keys keep theirs in every mode.
        switch (mode) {
            case 0: // uppercase
                this.setKeyLabel(Canvas.KEY_NUM1, "1 .,-");
                this.setKeyLabel(Canvas.KEY_NUM2, "2 ABC");
                this.setKeyLabel(Canvas.KEY_NUM3, "3 DEF");
                this.setKeyLabel(Canvas.KEY_NUM4, "4 GHI");
                this.setKeyLabel(Canvas.KEY_NUM5, "5 JKL");
                this.setKeyLabel(Canvas.KEY_NUM6, "6 MNO");
                this.setKeyLabel(Canvas.KEY_NUM7, "7PQRS");
                this.setKeyLabel(Canvas.KEY_NUM8, "8 TUV");
                this.setKeyLabel(Canvas.KEY_NUM9, "9WXYZ");
                this.setKeyLabel(Canvas.KEY_POUND, "\u2191 ABC");
                break;

            case 1: // lowercase
                this.setKeyLabel(Canvas.KEY_NUM1, "1 .,-");
                this.setKeyLabel(Canvas.KEY_NUM2, "2 abc");
                this.setKeyLabel(Canvas.KEY_NUM3, "3 def");
                this.setKeyLabel(Canvas.KEY_NUM4, "4 ghi");
                this.setKeyLabel(Canvas.KEY_NUM5, "5 jkl");
                this.setKeyLabel(Canvas.KEY_NUM6, "6 mno");
                this.setKeyLabel(Canvas.KEY_NUM7, "7pqrs");
                this.setKeyLabel(Canvas.KEY_NUM8, "8 tuv");
                this.setKeyLabel(Canvas.KEY_NUM9, "9wxyz");
                this.setKeyLabel(Canvas.KEY_POUND, "\u2191 abc");
                break;

            case 2: // Numeric
                this.setKeyLabel(Canvas.KEY_NUM1, "1");
                this.setKeyLabel(Canvas.KEY_NUM2, "2");
                this.setKeyLabel(Canvas.KEY_NUM3, "3");
                this.setKeyLabel(Canvas.KEY_NUM4, "4");
                this.setKeyLabel(Canvas.KEY_NUM5, "5");
                this.setKeyLabel(Canvas.KEY_NUM6, "6");
                this.setKeyLabel(Canvas.KEY_NUM7, "7");
                this.setKeyLabel(Canvas.KEY_NUM8, "8");
                this.setKeyLabel(Canvas.KEY_NUM9, "9");
                this.setKeyLabel(Canvas.KEY_POUND, "\u2191 123");
                break;
        }
    }

    // -------------------------------------------------------------------------
    // dim

    public final void setDim(boolean dim) {
        // Only the key with code 8 reads colors, so dimming changes just that key, seen at the
        // next paint.
        colors = dim ? dimColors : normalColors;
    }

    // -------------------------------------------------------------------------
    // lifecycle

    public final void start() {
        // Set before the worker is created or woken, since repeatLoop leaves its loop once it sees
        // running false.
        running = true;
        
        // The same event updateLayout sends; stop sends it with false.
        GameCanvas.getInstance().dispatchEvent((byte) -94, (byte) 4, new Boolean(true));

        if (repeatThread == null) {
            // After stop nulled the field, a fresh thread is made here rather than waking the old
            // one.
            repeatThread = new WorkerThread(28, this);
            repeatThread.start();
        } else {
            synchronized (this) {
                // The worker already runs, so it is only woken; a thread can't be started twice.
                notify(); // wake a thread waiting on this panel
            }
        }
    }

    public final void stop() {
        // Clearing running ends repeatLoop after its current sleep; clearing repeating and
        // pressedIndex drops a held key without sending a release event.
        running = false;
        repeating = false;
        repeatThread = null;
        pressedIndex = -1;
        GameCanvas.getInstance().dispatchEvent((byte) -94, (byte) 4, new Boolean(false));

    }

    /**
     * Reads the static flag, so callers need no instance.
     */
    public static boolean isRunning() {
        return running;
    }

    // -------------------------------------------------------------------------
    // paint - draws the entire keypad panel directly

    public final void paint(Painter pw) {

        // saves the painter state and clips to the panel
        pw.save();
        pw.saveClip();
        // Everything drawn below stays inside the panel rectangle until restoreClip and restore
        // undo it.
        pw.setClip(0, this.top, this.width, this.height);

        // background
        pw.setColor(0x2D2E31);
        pw.fillRect(0, this.top, this.width, this.height);

        // top line
        pw.setColor(0x1B1D20);
        pw.drawLine(0, this.top, 0 + this.width, this.top);

        // keys
        for (int i = 0; i < keys.size(); i++) {
            Object[] keyDef = (Object[]) keys.elementAt(i);
            int[] keyData = (int[]) keyDef[0];
            String label = (String) keyDef[1];

            // Digit keys get the light palette with dark text; all others get grey with white
            // text.
            boolean isDigit = ItemListScreen.isDigitKey(keyData[0]);

            // color
            int[] keyFill;
            int keyText;

            if (isDigit) {
                keyFill = pressedColors; // light fill
                keyText = 0x202020; // dark text
            } else {
                keyFill = normalColors; // grey fill
                keyText = 0xFFFFFF; // white text
            }

            // key 8 follows the normal or dim palette
            if (keyData[0] == 8) keyFill = colors;

            // if pressed, use pressed color
            if (pressedIndex == i) {
                // Checked last, so a held key shows this palette even when it is the key with code
                // 8 and dimmed.
                keyFill = selectedColors;
            }

            // the first two keys are wide
            int kw = (i < 2) ? wideKeyWidth : keyWidth;

            // Offsets are relative to the panel, so top is added for the screen y; x needs no
            // shift because the panel starts at x 0.
            int x = keyData[1];
            int y = keyData[2];

            // rounded key background
            pw.fillGradient(0+x, this.top+y, kw, keyHeight, keyFill, 5);

            // label
            pw.setColor(keyText);
            int textY = 2;
            pw.drawText(label, 0+x, this.top+y, kw, keyHeight, textY, 2, "...", true, 3);
        }

        // restore
        pw.restoreClip();
        pw.restore();

    }

    // -------------------------------------------------------------------------
    // touch input

    /**
     * Get the keyCode for a given index in the keys vector.
     */
    private int keyAt(int index) {
        // -99999 means no key: pressedIndex -1 or an index past the list; callers test for it
        // before dispatching.
        if (index < 0 || index >= keys.size()) return -99999;
        Object keyDef = keys.elementAt(index);
        if (keyDef instanceof Object[]) {
            return ((int[]) ((Object[]) keyDef)[0])[0];
        }
        return -99999;
    }

    /**
     * Changes the label of the first key with this code; an unknown code changes nothing.
     */
    public final void setKeyLabel(int keyCode, String label) {
        for (int i = 0; i < keys.size(); i++) {
            Object[] keyDef = (Object[]) keys.elementAt(i);
            int[] keyData = (int[]) keyDef[0];
            if (keyData[0] == keyCode) {
                keyDef[1] = label;
                return;
            }
        }
    }

    /**
     * Check if a keyCode is a special key.
     * Special keys send their press only on release and don't repeat.
     */
    private static boolean isSpecialKey(int keyCode) {
        // onTouch sends both press and release of these keys on touch up, and repeatLoop skips
        // them.
        return keyCode == Canvas.KEY_POUND ||
                keyCode == Canvas.KEY_STAR ||
                keyCode == 8 ||
                keyCode == -9;
    }

    /**
     * Touch event handler.
     *
     * @param x screen x
     * @param y screen y
     * @param type touch type (0 = press, 2 = release; 1 outside the panel also releases)
     * @return true if touch was within panel bounds
     */
    public final boolean onTouch(int x, int y, int type) {
        boolean inside = Geometry.contains(x, y, 0, top, width, height);

        // release, or dragged out of the panel
        if (type == 2 || (type == 1 && !inside)) {
            // Runs before the inside check, so a release outside the panel, or a drag that leaves
            // it, still ends the held key. Special keys get press (1) then release (0) here; other
            // keys already got their press on touch down.
            int key = keyAt(pressedIndex);
            if (key != -99999) {
                repeating = false;
                if (isSpecialKey(key)) {
                    GameCanvas.getInstance().dispatchKey(key, 1);
                }

                GameCanvas.getInstance().dispatchKey(key, 0);
                GameCanvas.getInstance().requestRepaint(0x24007A);
                // Cleared so a later release or repeat tick finds no key.
                pressedIndex = -1;
            }
        }

        // if not inside the ui, ignore
        if (!inside) {
            // Outside touches return false even when they just released a key.
            return false;
        }

        // --- press ---
        if (type == 0) {

            // hit test and find key
            pressedIndex = -1;
            // The first key whose rectangle holds the point wins; the strict comparisons exclude
            // edges, so a touch on an edge or in a gap leaves pressedIndex at -1.
            for (int i = 0; i < keys.size(); i++) {
                Object[] keyDef = (Object[]) keys.elementAt(i);
                int[] keyData = (int[]) keyDef[0];
                int kw = (i < 2) ? wideKeyWidth : keyWidth;

                if (x > 0+keyData[1] && x < 0+keyData[1] + kw
                        && y > top+keyData[2] && y < top+keyData[2] + keyHeight) {
                    pressedIndex = i;
                    break;
                }
            }

            int key = keyAt(pressedIndex);
            if (key != -99999) {
                // press
                repeating = true;
                // Resetting the count makes the first repeat come three ticks after the press,
                // about 360 ms.
                repeatCount = 0;
                // Non-special keys send press (1) at once; special keys wait for release.
                if (!isSpecialKey(key)) {
                    GameCanvas.getInstance().dispatchKey(key, 1);
                }

                GameCanvas.getInstance().requestRepaint(0x24007A);
            }

            // Any touch inside the panel returns true, also a press that hit no key or a move
            // inside.
            return true;
        }

        return true;
    }

    // -------------------------------------------------------------------------
    /**
     * Repeat loop for held keys.
     * Sends repeat (2) key events while a non-special key is held down.
     */
        public final void repeatLoop() {
        while (running) {
            try {
                // Each tick sleeps 120 ms, so with the count of 3 a held key repeats about every
                // 360 ms; an interrupt only cuts that sleep short and the loop goes on.
                Thread.sleep(120);
                
            if (repeating) {
                repeatCount++;

                    if (repeatCount >= 3) {
                    repeatCount = 0;
                        // pressedIndex is read at tick time, so if it has become -1 the sentinel
                        // comes back and nothing is sent.
                        int key = keyAt(pressedIndex);
                        if (key != -99999) {
                            if (!isSpecialKey(key)) {
                                GameCanvas.getInstance().dispatchKey(key, 2);
                                GameCanvas.getInstance().eventCounter = 0;
                            }
                    }
                }
            }
                
            } catch (InterruptedException e) {
            }
        }
    }
}
