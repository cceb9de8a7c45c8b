package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas under GameCanvas and ProgressScreen. paint wraps the Graphics in a Painter and hands
 * it to renderScreen; key and pointer events go to the subclass hooks. paintFlags collects the
 * parts of the screen asked for since the last paint; renderScreen reads and clears it.
 */
public abstract class BaseCanvas extends Canvas {
    /** pending repaint mask; 0x24007A asks for the whole screen */
    public int paintFlags;
    /** set while paint runs: a repaint asked for then is only queued */
    private boolean painting;

    /**
     * While painting, repaintNow skips serviceRepaints and so does not wait on the paint it is
     * running in. The finally clears the flag even when renderScreen throws.
     */
    protected final void paint(Graphics g) {
        painting = true;
        try {
            renderScreen(new Painter(g));
        } finally {
            painting = false;
        }
    }

    /** draws the screen; paintFlags says which parts were asked for */
    public abstract void renderScreen(Painter painter);

    /** key press: a newly pressed key, routed at once */
    public abstract void onKeyDown(int keyCode);

    /**
     * Key release. GameCanvas's onKeyPressed clears the queued key and hands action 0 to the
     * editor, which is what its release path expects; the repeat path is onKeyReleased.
     */
    public void onKeyPressed(int keyCode) {
    }

    /**
     * Key repeat: GameCanvas's onKeyReleased queues the key as held (state 2) and the next paint
     * replays it as a repeat, which gives the digit on a held key in the editor.
     */
    public void onKeyReleased(int keyCode) {
    }

    public void sendPressEvent(int x, int y) {
    }

    public void sendReleaseEvent(int x, int y) {
    }

    public void sendRepeatEvent(int x, int y) {
    }

    protected void keyPressed(int keyCode) {
        onKeyDown(mapKey(keyCode));
    }

    /**
     * A release goes to onKeyPressed and a repeat to onKeyReleased, as those hooks describe.
     */
    protected void keyReleased(int keyCode) {
        onKeyPressed(mapKey(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        onKeyReleased(mapKey(keyCode));
    }

    /** Keys other than digits, '*' and '#' reach the hooks mapped (game actions, 8, soft keys). */
    private static int mapKey(int keyCode) {
        // Digits, '*' and '#' pass through unchanged; every other code goes through
        // resolveSyncFlag.
        return ItemListScreen.isNumberOrSymbolKey(keyCode) ? keyCode : InputSettings.resolveSyncFlag(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        sendPressEvent(x, y);
    }

    protected void pointerReleased(int x, int y) {
        sendReleaseEvent(x, y);
    }

    protected void pointerDragged(int x, int y) {
        sendRepeatEvent(x, y);
    }

    /** adds mask to the pending repaint mask and asks for a paint; safe inside paint */
    public final void requestRepaint(int mask) {
        // Masks accumulate by OR until renderScreen reads and clears them.
        paintFlags |= mask;
        repaint();
    }

    /** as requestRepaint, but returns only once the paint is done; inside paint it is only queued */
    public final void repaintNow(int mask) {
        paintFlags |= mask;
        repaint();
        if (!painting) {
            serviceRepaints();
        }
    }
}
