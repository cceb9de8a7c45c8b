package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper over a Graphics: a stack of saved clips (save also keeps colour and font), the
 * translation, colour and font (fonts by the code's ids through Geometry), text in a box,
 * gradients through colour-table entries and image masks.
 * clipRect intersects with the clip saved last (the whole surface when nothing is saved), so a
 * loop of clipRect calls after one saveClip clips each rectangle against the same area.
 */
public final class Painter {
    private final Graphics g;
    /** the translation now in force on g */
    public int translateX;
    public int translateY;
    private int color;
    private int fontId = -1;
    private Font font;
    /** the clip in absolute coordinates */
    private int clipX, clipY, clipW, clipH;
    private final int fullX, fullY, fullW, fullH;
    /** saved entries: clip x, y, w, h, colour, font id */
    private int[][] stack = new int[8][];
    private Font[] fontStack = new Font[8];
    private int depth;

    public Painter(Graphics graphics) {
        g = graphics;
        translateX = g.getTranslateX();
        translateY = g.getTranslateY();
        // The clip is kept in absolute coordinates. g reports it relative to its translation, so
        // the translation is added back. The first clip becomes the whole surface that clipRect
        // and resetState fall back to.
        fullX = clipX = g.getClipX() + translateX;
        fullY = clipY = g.getClipY() + translateY;
        fullW = clipW = g.getClipWidth();
        fullH = clipH = g.getClipHeight();
        color = g.getColor();
        font = g.getFont();
    }

    // ---- state and clip stack ----

    private void push() {
        // Both stacks grow together by doubling (8, 16, 32...), so an entry and its font always
        // share an index.
        if (depth == stack.length) {
            int[][] s = new int[depth * 2][];
            System.arraycopy(stack, 0, s, 0, depth);
            stack = s;
            Font[] f = new Font[depth * 2];
            System.arraycopy(fontStack, 0, f, 0, depth);
            fontStack = f;
        }
        stack[depth] = new int[] { clipX, clipY, clipW, clipH, color, fontId };
        fontStack[depth] = font;
        depth++;
    }

    /** pops one entry; the clip always comes back, colour and font only when withState */
    private void pop(boolean withState) {
        // Popping with nothing saved does nothing, so an unmatched restore leaves clip, colour and
        // font as they are.
        if (depth == 0) {
            return;
        }
        int[] e = stack[--depth];
        applyClip(e[0], e[1], e[2], e[3]);
        if (withState) {
            setColor(e[4]);
            fontId = e[5];
            font = fontStack[depth];
            g.setFont(font);
        }
        // The slot is cleared in both cases, so the stack keeps no font past its entry.
        fontStack[depth] = null;
    }

    /** saves clip, colour and font */
    public final void save() {
        push();
    }

    /** brings back the clip, colour and font saved by the matching save */
    public final void restore() {
        pop(true);
    }

    /** saves the clip */
    public final void saveClip() {
        // Pushes the same entry as save. Only restoreClip differs, in leaving colour and font as
        // they are. Mixing save with restoreClip, or the reverse, still pops exactly one entry.
        push();
    }

    /** brings back the clip saved by the matching saveClip */
    public final void restoreClip() {
        pop(false);
    }

    /** clips to the whole surface; the translation stays (a list's title is drawn at the list) */
    public final void resetState() {
        applyClip(fullX, fullY, fullW, fullH);
    }

    private void applyClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        // A negative size, which clipRect gives for rectangles that do not overlap, becomes an
        // empty clip.
        clipW = w < 0 ? 0 : w;
        clipH = h < 0 ? 0 : h;
        // g takes the clip relative to its translation.
        g.setClip(clipX - translateX, clipY - translateY, clipW, clipH);
    }

    /** sets the clip to the rectangle, in translated coordinates */
    public final void setClip(int x, int y, int w, int h) {
        applyClip(x + translateX, y + translateY, w, h);
    }

    /** clips to the rectangle within the clip saved last */
    public final void clipRect(int x, int y, int w, int h) {
        // The base is the clip saved last, not the clip now in force, so clipRect calls never
        // narrow one another. Example: base (0, 0, 100, 100), translation (10, 10), clipRect(-20,
        // 5, 50, 200) gives (0, 15, 40, 85) absolute.
        int bx = fullX, by = fullY, bw = fullW, bh = fullH;
        if (depth > 0) {
            int[] e = stack[depth - 1];
            bx = e[0];
            by = e[1];
            bw = e[2];
            bh = e[3];
        }
        int x1 = Math.max(bx, x + translateX);
        int y1 = Math.max(by, y + translateY);
        int x2 = Math.min(bx + bw, x + translateX + w);
        int y2 = Math.min(by + bh, y + translateY + h);
        applyClip(x1, y1, x2 - x1, y2 - y1);
    }

    // ---- translation ----

    public final void translate(int dx, int dy) {
        setTranslation(translateX + dx, translateY + dy);
    }

    public final void setTranslation(int x, int y) {
        // g.translate is relative, so the difference from g's own translation is applied to land
        // on (x, y) absolutely.
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        translateX = x;
        translateY = y;
    }

    // ---- colour and font ----

    public final void setColor(int rgb) {
        color = rgb;
        g.setColor(rgb);
    }

    /** sets the font by the code's font id */
    public final void setFont(int id) {
        fontId = id;
        font = Geometry.getFont(id);
        g.setFont(font);
    }

    public final void setFont(Font f) {
        fontId = Geometry.getFontId(f);
        font = f;
        g.setFont(f);
    }

    public final Font getFont() {
        return font;
    }

    public final int getFontId() {
        return fontId;
    }

    /** sets the colour to entry index of the theme colour table (SettingsStore.counters) */
    public final void setAnchor(int index) {
        setColor(SettingsStore.counters[index]);
    }

    // ---- shapes ----

    /** fills the rectangle in the given colour; the current colour stays */
    public final void fillBox(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        // Back to the remembered colour, which fillBox never changes.
        g.setColor(color);
    }

    /**
     * The rounded frame around a box filled at (x + 1, y + 2, w - 2, h - 4): the outline in
     * table[start] with its corner pixels left out, and the rows just inside the top and bottom
     * edges in table[start + 1]. The current colour stays.
     */
    public final void drawFrame(int x, int y, int w, int h, int[] table, int start) {
        g.setColor(table[start]);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        g.setColor(table[start + 1]);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** outline; corner above 0 leaves that many pixels out at each corner */
    public final void drawRect(int x, int y, int w, int h, int corner) {
        if (corner <= 0) {
            g.drawRect(x, y, w, h);
            return;
        }
        // The edges lie at x + w and y + h, as with drawRect. Example: corner 2, w 10: the top
        // edge runs from x + 2 to x + 8.
        g.drawLine(x + corner, y, x + w - corner, y);
        g.drawLine(x + corner, y + h, x + w - corner, y + h);
        g.drawLine(x, y + corner, x, y + h - corner);
        g.drawLine(x + w, y + corner, x + w, y + h - corner);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** a filled arrow in the box, pointing up (16), down (32), left (4) or right (8) */
    public final void drawArrow(int x, int y, int w, int h, int direction) {
        // Vertices stop at w - 1 and h - 1, so the arrow stays inside the w by h box. Any
        // direction other than TOP, BOTTOM or LEFT points right.
        switch (direction) {
            case Graphics.TOP:
                g.fillTriangle(x + w / 2, y, x, y + h - 1, x + w - 1, y + h - 1);
                break;
            case Graphics.BOTTOM:
                g.fillTriangle(x, y, x + w - 1, y, x + w / 2, y + h - 1);
                break;
            case Graphics.LEFT:
                g.fillTriangle(x, y + h / 2, x + w - 1, y, x + w - 1, y + h - 1);
                break;
            default:
                g.fillTriangle(x, y, x, y + h - 1, x + w - 1, y + h / 2);
                break;
        }
    }

    /** a pixel pattern given row by row; -1 leaves the pixel out */
    public final void drawCorner(int x, int y, int[][] pattern) {
        int saved = color;
        for (int r = 0; r < pattern.length; r++) {
            for (int c = 0; c < pattern[r].length; c++) {
                // -1 is the skip marker; white is still drawn as 0xFFFFFF.
                if (pattern[r][c] != -1) {
                    g.setColor(pattern[r][c]);
                    g.fillRect(x + c, y + r, 1, 1);
                }
            }
        }
        // setColor rather than g.setColor, so the remembered colour and g agree again.
        setColor(saved);
    }

    // ---- gradients ----

    private static int mix(int c1, int c2, int step, int steps) {
        // Zero steps (a one-pixel gradient) gives c1 instead of dividing by zero.
        if (steps <= 0) {
            return c1;
        }
        // Each channel moves linearly. Division truncates toward zero, and alpha is dropped.
        // Example: 0x000000 to 0xFF0000 at step 1 of 2: red is 255 * 1 / 2 = 127, giving 0x7F0000.
        int r = ((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * step / steps;
        int gr = ((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * step / steps;
        int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * step / steps;
        return (r << 16) | (gr << 8) | b;
    }

    /** top to bottom through colors[start] .. colors[start + count - 1] */
    private void gradient(int[] colors, int start, int count, int x, int y, int w, int h) {
        // One colour or one row is a flat fill of the first colour; the banding below would divide
        // by h - 1 = 0.
        if (count <= 1 || h <= 1) {
            g.setColor(colors[start]);
            g.fillRect(x, y, w, h);
        } else {
            int bands = count - 1;
            for (int row = 0; row < h; row++) {
                // Row r sits at r * bands / (h - 1) along the colours. Example: 3 colours, h 5:
                // row 0 is colors[0], row 2 is colors[1], row 4 is colors[2].
                int pos = row * bands;
                int band = pos / (h - 1);
                // Only the last row reaches band == bands. It is kept in the last band with within
                // = h - 1, which mixes to the last colour exactly.
                if (band >= bands) {
                    band = bands - 1;
                }
                int within = pos - band * (h - 1);
                g.setColor(mix(colors[start + band], colors[start + band + 1], within, h - 1));
                g.fillRect(x, y + row, w, 1);
            }
        }
        g.setColor(color);
    }

    /** vertical gradient through count colour-table entries from start */
    public final void fillGradient(int[] table, int x, int y, int w, int h, int start, int count) {
        gradient(table, start, count, x, y, w, h);
    }

    /** vertical gradient through the first count colours */
    public final void fillGradient(int x, int y, int w, int h, int[] colors, int count) {
        gradient(colors, 0, count, x, y, w, h);
    }

    /** two-colour gradient, top to bottom (direction 0) or left to right (1) */
    public final void fillGradient(int x, int y, int w, int h, int from, int to, int direction) {
        // Direction 0 is vertical; any other value is horizontal. Dividing by steps - 1 makes the
        // first line exactly from and the last exactly to; a zero size draws nothing.
        int steps = direction == 0 ? h : w;
        for (int i = 0; i < steps; i++) {
            g.setColor(mix(from, to, i, steps - 1));
            if (direction == 0) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
        g.setColor(color);
    }

    // ---- images ----

    public final void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /** the image, then the mask tiled over the image's area */
    public final void drawImage(Image img, Image mask, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
        if (mask != null) {
            int w = img.getWidth();
            int h = img.getHeight();
            // drawMask takes a top-left corner, so the anchor is undone here. Example: w 20 with
            // HCENTER at x 50 starts at 40.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= h / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= h;
            }
            drawMask(mask, x, y, w, h, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** the mask image tiled over the rectangle, clipped to it */
    public final void drawMask(Image mask, int x, int y, int w, int h, int anchor) {
        if (mask == null) {
            return;
        }
        int mw = mask.getWidth();
        int mh = mask.getHeight();
        if (mw <= 0 || mh <= 0) {
            return;
        }
        // Right after saveClip, clipRect's base is the clip now in force, so the tiles are cut to
        // both that clip and the rectangle.
        saveClip();
        clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += mh) {
            for (int tx = x; tx < x + w; tx += mw) {
                g.drawImage(mask, tx, ty, anchor);
            }
        }
        restoreClip();
    }

    /**
     * One cell of a strip of ten equal cells (the digits image): the strip is drawn at
     * (stripX, stripY), clipped to the cell at (x, y), so stripX = x - 5 * d shows cell d of a
     * 50 px strip.
     */
    public final void drawTiledImage(Image strip, int x, int y, int stripX, int stripY) {
        saveClip();
        clipRect(x, y, strip.getWidth() / 10, strip.getHeight());
        g.drawImage(strip, stripX, stripY, Graphics.TOP | Graphics.LEFT);
        restoreClip();
    }

    /** the image with every visible pixel in the given colour */
    public final void drawTintedImage(Image img, int rgb, int x, int y, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] data = new int[w * h];
        img.getRGB(data, 0, w, 0, 0, w, h);
        for (int i = 0; i < data.length; i++) {
            // Each pixel keeps its alpha, so transparent pixels stay transparent; createRGBImage
            // is told to process alpha.
            data[i] = (data[i] & 0xff000000) | (rgb & 0xffffff);
        }
        g.drawImage(Image.createRGBImage(data, w, h, true), x, y, anchor);
    }

    public final void drawRGB(int[] data, int scanLength, int x, int y, int w, int h) {
        g.drawRGB(data, 0, scanLength, x, y, w, h, true);
    }

    /**
     * Moves the part (x, y, w, h) of the image src to (dx, dy) on this painter, going through
     * tmp so the source is not overwritten while it is read.
     */
    public final void copyArea(int x, int y, int w, int h, int dx, int dy, Image src, Image tmp) {
        // tmp needs a Graphics, so it must be a mutable image reaching at least x + w by y + h.
        tmp.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(tmp, x, y, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // ---- text ----

    public final void drawString(String s, int x, int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChar(char c, int x, int y) {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        g.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** text in the box, centred (2) or left-aligned (1) both ways */
    public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, null, false, 0);
    }

    public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            boolean fit, int padding) {
        drawText(s, x, y, w, h, hAlign, vAlign, null, fit, padding);
    }

    /**
     * Text in the box (x, y, w, h) less padding on the left and right. hAlign: 1 left, 2 centre,
     * 3 right; vAlign: 1 top, 2 middle, 3 bottom. With fit, text wider than the box is cut and
     * ends in ellipsis (when given).
     */
    public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            String ellipsis, boolean fit, int padding) {
        if (s == null) {
            return;
        }
        Font f = font != null ? font : g.getFont();
        // Padding is taken off both sides. With room at or below zero, the fit loop cuts down to
        // just the ellipsis.
        int room = w - 2 * padding;
        if (fit && f.stringWidth(s) > room) {
            String end = ellipsis == null ? "" : ellipsis;
            int n = s.length();
            // Drops one char at a time from the end. At n = 0 only the ellipsis remains, even if
            // it is wider than room.
            while (n > 0 && f.substringWidth(s, 0, n) + f.stringWidth(end) > room) {
                n--;
            }
            s = s.substring(0, n) + end;
        }
        int tw = f.stringWidth(s);
        int tx = x + padding;
        if (hAlign == 2) {
            // Centring over all of w equals centring over the padded room, since the padding is
            // the same on both sides.
            tx = x + (w - tw) / 2;
        } else if (hAlign == 3) {
            tx = x + w - padding - tw;
        }
        int ty = y;
        if (vAlign == 2) {
            // Vertical placement ignores padding. Example: h 20, font height 14 gives ty = y + 3.
            // Align values other than 2 and 3 mean left or top.
            ty = y + (h - f.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty = y + h - f.getHeight();
        }
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }
}
