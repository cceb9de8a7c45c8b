package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One box of a page's layout tree (other files called it LayoutNode, BlockList or FieldParser).
 * data is the box's own record; children holds the records (byte[]) and boxes (Node) the
 * builder pushed into it, and xs/ys/widths/heights their places relative to this box (4095 and
 * 1048575 while not laid out, as ItemInfo.pushSized fills them). The static half reads and
 * writes ItemInfo's records.
 *
 * Record layout (ItemInfo.allocate): [0] type, [1..2] length n of the rule block, [3..3+n) rules
 * (an id byte and a value of ItemInfo.RULE_TYPES[id] bytes, 5 = short length + bytes), then the
 * payload fields in the order of the type's field table (1 byte, 2 short, 4 int, 5 short length +
 * bytes). The shared records {2} (line break) and {30} (space) have no rule block.
 *
 * Text (type 0: text index, part index) that wraps becomes type 32: its parts' character ends go
 * to page.rowsA, their x then widths to page.rowsB, their y then heights to page.rowsC, all at the
 * part index; the record's own entries hold the parts' bounding box.
 *
 * Styles: rule 0 of a record is an index into page.ruleSet, whose get(index) gives the Attribute
 * added there (lengths x1000 with Attribute's unit types, colours 0xAARRGGBB, keywords type 16).
 */
public final class Node {
   /** xs / widths entry of a child not laid out yet */
   private static final int UNSET_X = 4095;
   /** ys / heights entry of a child not laid out yet */
   private static final int UNSET_Y = 1048575;
   /** pendingMin of an empty box that keeps the size its style gives it (ItemInfo.popNode) */
   private static final int KEEP_SIZE = -32768;
   /** bits of the value byte of a type-25 box */
   private static final int COLLAPSED = 1;
   private static final int ABSOLUTE = 2;

   public byte[] data;
   public Object[] children = new Object[4];
   public short count;
   public Node parent;
   public short[] xs = Geometry.growShorts(null, 4, UNSET_X);
   public int[] ys = Geometry.growInts(null, 4, UNSET_Y);
   public short[] widths = Geometry.growShorts(null, 4, UNSET_X);
   public int[] heights = Geometry.growInts(null, 4, UNSET_Y);
   public int pendingMin;

   /** own place and size; for a child box the parent's entries hold the same */
   private int x, y, boxW, boxH;
   /** margins the parent keeps around this box, set by layout */
   private int marginL, marginT, marginB;
   /** sizes the builder gave the children (pushSized), kept across layouts */
   private short[] givenW;
   private int[] givenH;
   /** children whose place the builder gave (setChildBounds); the layout's own places are not kept */
   private boolean[] fixed;
   /** column widths of a table box and the width they were made for, kept until invalidate */
   private int[] columns;
   private int columnsFor;
   /** the page of a root box (attach) */
   private ItemInfo owner;

   // ---------------------------------------------------------------- records

   private static int payloadStart(byte[] d) {
      // A record shorter than three bytes (the shared {2} and {30}) has no rule block, and its
      // payload starts at its end, so it holds no fields.
      return d.length < 3 ? d.length : 3 + Geometry.readLength(d, 1);
   }

   /** offset of a payload field, -1 when the record does not hold it */
   private static int fieldOffset(byte[] d, byte[] fields, int field) {
      int p = payloadStart(d);
      for (int i = 0; i < field; i++) {
         if (p >= d.length) {
            return -1;
         }
         // A bytes field (width 5) spans its two-byte length plus its bytes; any other field spans
         // its width.
         p += fields[i] == 5 ? 2 + Geometry.readLength(d, p) : fields[i];
      }
      // A field that would start at or past the end is absent, so a short record simply lacks its
      // trailing fields.
      return p < d.length ? p : -1;
   }

   /** a value of 1 (unsigned), 2 (signed), 3 or 4 bytes; for 5 the offset of the length */
   private static int valueAt(byte[] d, int p, int width) {
      switch (width) {
      case 1:
         return d[p] & 0xff;
      case 2:
         return Geometry.readLength(d, p);
      case 3:
         return (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | d[p + 2] & 0xff;
      case 4:
         return Geometry.readIntAt(d, p);
      default:
         // Width 5, or any other width, gives the offset itself; callers read the length found
         // there.
         return p;
      }
   }

   /** payload field of a record by its field table; for a bytes field its offset; -1 when absent */
   public static int intAttribute(byte[] d, byte[] fields, int field) {
      int p;
      // A null record, a null table, a field beyond the table or a record too short for the field
      // all give -1.
      if (d == null || fields == null || field >= fields.length || (p = fieldOffset(d, fields, field)) < 0) {
         return -1;
      }
      return valueAt(d, p, fields[field]);
   }

   public static void setIntField(byte[] d, byte[] fields, int field, int value) {
      int p;
      // An absent field is not written, and widths 3 and 5 are never written here.
      if (d == null || field >= fields.length || (p = fieldOffset(d, fields, field)) < 0) {
         return;
      }
      switch (fields[field]) {
      case 1:
         d[p] = (byte) value;
         break;
      case 2:
         Geometry.putShort(d, p, (short) value);
         break;
      case 4:
         Geometry.putInt(d, p, value);
         break;
      default:
         break;
      }
   }

   /** text of a bytes field; null when absent or empty */
   public static String stringAttribute(byte[] d, byte[] fields, int field) {
      int p = intAttribute(d, fields, field);
      int len;
      // A zero length counts as absent, so an empty string reads as null.
      if (p < 0 || fields[field] != 5 || (len = Geometry.readLength(d, p)) <= 0) {
         return null;
      }
      return Geometry.bytesToString(d, p + 2, len);
   }

   public static void appendAttribute(byte[] d, byte[] fields, int field, StringBuffer out) {
      int p = intAttribute(d, fields, field);
      if (p >= 0 && fields[field] == 5) {
         Geometry.decodeUtf8(d, p + 2, Geometry.readLength(d, p), out);
      }
   }

   /** value of a rule (for a bytes rule the offset of its length); -1 when the record lacks it */
   public static int readInt(byte[] d, int rule) {
      if (d == null || d.length < 3) {
         return -1;
      }
      // The scan never runs past the record's end, even when the stored block length is larger.
      int end = Math.min(3 + Geometry.readLength(d, 1), d.length);
      int p = 3;
      while (p < end) {
         int id = d[p++] & 0xff;
         int width = id < ItemInfo.RULE_TYPES.length ? ItemInfo.RULE_TYPES[id] : 0;
         // An unknown id or a width of 0 ends the scan, because the size of its value cannot be
         // known; rules after it are not found.
         if (width == 0) {
            return -1;
         }
         if (id == rule) {
            return valueAt(d, p, width);
         }
         p += width == 5 ? 2 + Geometry.readLength(d, p) : width;
      }
      return -1;
   }

   /** the style index (rule 0) of a record, -1 for none */
   public static int findTagOf(byte[] d) {
      return readInt(d, 0);
   }

   /** the value byte of a type-25 box */
   private static int boxFlags(byte[] d) {
      // A record without the value field counts as having no flags set.
      int v = intAttribute(d, ItemInfo.SHORT_BYTE_FIELDS, 1);
      return v < 0 ? 0 : v;
   }

   public static boolean isCollapsed(byte[] d) {
      return d != null && d[0] == 25 && Geometry.hasFlag(boxFlags(d), COLLAPSED);
   }

   public static boolean isAbsolute(byte[] d) {
      return d != null && d[0] == 25 && Geometry.hasFlag(boxFlags(d), ABSOLUTE);
   }

   /** collapses a type-25 box: it keeps its size but takes no room and is not painted */
   public static void hide(byte[] d) {
      // The other bits are kept; a record without the field is left unchanged.
      setIntField(d, ItemInfo.SHORT_BYTE_FIELDS, 1, boxFlags(d) | COLLAPSED);
   }

   public static void show(byte[] d) {
      setIntField(d, ItemInfo.SHORT_BYTE_FIELDS, 1, boxFlags(d) & ~COLLAPSED);
   }

   /** the text of a text record (types 0 and 32) */
   public static String readString(byte[] d, ItemInfo page) {
      int id = intAttribute(d, ItemInfo.SHORT_PAIR_FIELDS, 0);
      // A record without a text index reads as empty text.
      return id < 0 ? "" : page.buffer.getString((short) id);
   }

   /** number of characters of a text record */
   public static int measureBytes(byte[] d, ItemInfo page) {
      return readString(d, page).length();
   }

   // ---------------------------------------------------------------- styles

   private static Attribute attr(ItemInfo page, int style) {
      // A negative style, a missing page or a missing rule set gives no style, so every lookup
      // falls back to its default.
      return style < 0 || page == null || page.ruleSet == null ? null : page.ruleSet.get(style);
   }

   private static int keyword(Attribute a, int prop, int def) {
      return a == null || !a.isSet(prop) ? def : a.getValueOrDefault(prop);
   }

   /** a length in pixels (percentages of base, none when base < 0); def when unset or auto */
   private static int toPixels(int v, int type, int base, int def) {
      switch (type) {
      case 0:
      case 9:
         // Each case turns an x1000 value into whole pixels, truncating; for example, 1500 of type
         // 0 gives 1.
         return v / 1000;
      case 1:
         // Percentages are stored x1000, so 50% of 200 is 200 * 50000 / 100000 = 100. The long
         // product keeps large bases from overflowing.
         return base < 0 ? def : (int) ((long) base * v / 100000);
      case 2:
         return v * 378 / 10000;
      case 3:
         // This uses the height of the default font (id -1), not the box's own font.
         return v * Geometry.fontHeight(-1) / 1000;
      case 4:
         return v * Geometry.fontHeight(-1) / 2000;
      case 5:
         return v * 96 / 1000;
      case 6:
         return v * 378 / 100000;
      case 7:
         return v * 16 / 1000;
      case 8:
         return v * 4 / 3000;
      case 16:
         // border widths thin, medium, thick
         return v == 25 ? 1 : v == 10 ? 3 : v == 26 ? 5 : def;
      default:
         return def;
      }
   }

   private static int px(Attribute a, int prop, int base, int def) {
      return a == null || !a.isSet(prop) ? def : toPixels(a.getValueOrDefault(prop), a.getDefaultType(prop), base, def);
   }

   /** a colour 0xRRGGBB, def when unset or 0 (none); the program's own styles set colours without the parser's alpha byte */
   private static int color(Attribute a, int prop, int def) {
      // Properties 26 to 29 pass this check whenever property 4 is set, even if they are unset
      // themselves; their value then comes from getValueOrDefault.
      if (a == null || !a.isSet(prop) && !(prop >= 26 && prop <= 29 && a.isSet(4))) {
         return def;
      }
      int v = a.getValueOrDefault(prop);
      // Only type-17 values are colours; any other type gives def.
      return a.getDefaultType(prop) != 17 || v == 0 ? def : v & 0xffffff;
   }

   private static int border(Attribute a, int widthProp, int styleProp) {
      int style = keyword(a, styleProp, 0);
      // Style keyword 0 or 7 means no border. An unset width gives 3 pixels, and a negative width
      // gives 0.
      return style == 0 || style == 7 ? 0 : Math.max(0, px(a, widthProp, -1, 3));
   }

   /**
    * A style property: colours as 0xRRGGBB, keywords as their ids, lengths in pixels and
    * percentages as their negated number; def when the style does not set it.
    */
   public static int lookupStyle(int prop, int style, ItemInfo page, int def) {
      Attribute a = attr(page, style);
      if (a == null || !a.isSet(prop)) {
         return def;
      }
      int v = a.getValueOrDefault(prop);
      switch (a.getDefaultType(prop)) {
      case 17:
         return color(a, prop, def);
      case 16:
      case 18:
         return v;
      case 1:
         // Percentages come back negated, so 25% (stored as 25000) gives -25, and callers tell
         // them from pixels by the sign.
         return -(v / 1000);
      default:
         return toPixels(v, a.getDefaultType(prop), -1, def);
      }
   }

   /** font id of a style: the page's text font changed by font size, weight, style, decoration */
   public static int fontFor(ItemInfo page, int style) {
      // Only the low five bits form the font id: bits 3 and 4 hold the MIDP size (small 8, large
      // 16, medium 0), and bits 0 to 2 hold bold, italic and underlined.
      int id = page.font & 31;
      Attribute a = attr(page, style);
      if (a == null) {
         return id;
      }
      int size = id & 24;
      int bits = id & 7;
      if (a.isSet(11)) {
         int v = a.getValueOrDefault(11);
         int type = a.getDefaultType(11);
         if (type == 16) {
            if (v >= 60 && v <= 62) {
               size = Font.SIZE_SMALL;
            } else if (v >= 63 && v <= 65) {
               size = Font.SIZE_LARGE;
            } else if (v == 10) {
               size = Font.SIZE_MEDIUM;
            } else if (v == 67) {
               // Keyword 67 steps one size down from the page's size (large to medium, otherwise
               // small), and 66 steps one size up.
               size = size == Font.SIZE_LARGE ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
            } else if (v == 66) {
               size = size == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
            }
         } else if (type == 1 || type == 3) {
            // Type 1 is a percentage x1000. Type 3 divided by 10 reads as a percentage, so 1200
            // gives 120 and a large font.
            int pct = type == 1 ? v / 1000 : v / 10;
            size = pct < 90 ? Font.SIZE_SMALL : pct > 110 ? Font.SIZE_LARGE : size;
         } else {
            int pixels = toPixels(v, type, -1, 14);
            // 12 px or less is small and 18 px or more is large. Lengths of an unknown type fall
            // back to 14 px, which is medium.
            size = pixels <= 12 ? Font.SIZE_SMALL : pixels >= 18 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
         }
      }
      int weight = keyword(a, 10, -1);
      // A numeric weight of 600 or more (stored x1000) is bold.
      if (weight == 71 || weight == 72 || weight >= 600000) {
         bits |= Font.STYLE_BOLD;
      } else if (weight == 73 || weight == 9 || weight >= 0 && weight < 600000 && a.getDefaultType(10) == 0) {
         bits &= ~Font.STYLE_BOLD;
      }
      int slant = keyword(a, 8, -1);
      if (slant == 68 || slant == 69) {
         bits |= Font.STYLE_ITALIC;
      } else if (slant == 9) {
         bits &= ~Font.STYLE_ITALIC;
      }
      int decoration = keyword(a, 17, -1);
      if (decoration == 104) {
         bits |= Font.STYLE_UNDERLINED;
      } else if (decoration != -1) {
         bits &= ~Font.STYLE_UNDERLINED;
      }
      return bits | size;
   }

   public static int fontOf(byte[] d, ItemInfo page) {
      return fontFor(page, findTagOf(d));
   }

   private static int lineHeight(Attribute a, int font) {
      int fh = Geometry.fontHeight(font);
      if (a == null || !a.isSet(12)) {
         return fh;
      }
      int v = a.getValueOrDefault(12);
      int type = a.getDefaultType(12);
      // Type 0 is a factor x1000, so 1500 gives 1.5 times the font height; type 1 is a percentage
      // x1000.
      int lh = type == 0 ? fh * v / 1000 : type == 1 ? fh * v / 100000 : toPixels(v, type, -1, fh);
      // A line is never shorter than its font.
      return Math.max(lh, fh);
   }

   // ---------------------------------------------------------------- tree and measures

   /** makes this box the root of page, sized w x h until laid out */
   public final void attach(ItemInfo page, int w, int h) {
      owner = page;
      boxW = w;
      boxH = h;
   }

   /** keeps the size the builder gave a new child, so layouts can start from it again */
   public final void onChildAdded(int index) {
      if (givenW == null || givenW.length < children.length) {
         givenW = Geometry.growShorts(givenW, children.length, UNSET_X);
         givenH = Geometry.growInts(givenH, children.length, UNSET_Y);
      }
      // This runs after the builder has set widths and heights for the index, and copies them.
      givenW[index] = widths[index];
      givenH[index] = heights[index];
   }

   public final int indexOf(Node child) {
      for (int i = 0; i < count; i++) {
         if (children[i] == child) {
            return i;
         }
      }
      return -1;
   }

   public final int indexOfData(byte[] d) {
      for (int i = 0; i < count; i++) {
         // Matches by identity, either a bare record or a box that holds that record.
         if (children[i] == d || children[i] instanceof Node && ((Node) children[i]).data == d) {
            return i;
         }
      }
      return -1;
   }

   /** a root that only stands in for a page (type 33) */
   public final boolean isSpecial() {
      return data != null && data[0] == 33;
   }

   public final void moveTo(int nx, int ny) {
      int i;
      if (parent != null && (i = parent.indexOf(this)) >= 0) {
         parent.setPosition(i, nx, ny);
      } else {
         x = nx;
         y = ny;
      }
   }

   public final void setPosition(int i, int nx, int ny) {
      // A child box keeps its own copy of its place, so both copies are written together.
      xs[i] = (short) nx;
      ys[i] = ny;
      if (children[i] instanceof Node) {
         ((Node) children[i]).x = nx;
         ((Node) children[i]).y = ny;
      }
   }

   public final void setSize(int i, int w, int h) {
      widths[i] = (short) w;
      heights[i] = h;
      if (children[i] instanceof Node) {
         ((Node) children[i]).boxW = w;
         ((Node) children[i]).boxH = h;
      }
   }

   /** place and size of a child as a server layout gives them; they stay across layouts */
   public final void setChildBounds(int i, int nx, int ny, int w, int h) {
      setPosition(i, nx, ny);
      setSize(i, w, h);
      // fixed is created or grown to the children array's length the first time an index past its
      // end is marked.
      if (fixed == null || fixed.length <= i) {
         boolean[] grown = new boolean[children.length];
         if (fixed != null) {
            System.arraycopy(fixed, 0, grown, 0, fixed.length);
         }
         fixed = grown;
      }
      fixed[i] = true;
      // The kept size is updated too, so boxSize and later layouts start from the server's size.
      if (givenW != null && i < givenW.length) {
         givenW[i] = (short) w;
         givenH[i] = h;
      }
   }

   public final void setBounds(ItemInfo page, int nx, int ny, int w, int h) {
      int i;
      if (parent != null && (i = parent.indexOf(this)) >= 0) {
         parent.setChildBounds(i, nx, ny, w, h);
      } else {
         // A root takes its page and size through attach.
         attach(page, w, h);
         x = nx;
         y = ny;
      }
   }

   public static int offsetX(Node node) {
      int i;
      if (node.parent == null || (i = node.parent.indexOf(node)) < 0) {
         return node.x;
      }
      // A child that has not been placed reads as offset 0.
      return node.parent.xs[i] == UNSET_X ? 0 : node.parent.xs[i];
   }

   public static int offsetY(Node node) {
      int i;
      if (node.parent == null || (i = node.parent.indexOf(node)) < 0) {
         return node.y;
      }
      return node.parent.ys[i] == UNSET_Y ? 0 : node.parent.ys[i];
   }

   private boolean hiddenChild(int i) {
      return children[i] instanceof Node && isCollapsed(((Node) children[i]).data);
   }

   /** height of a box with everything in it (children may reach out of it) */
   public static int contentHeight(Node node, ItemInfo page) {
      // Starts from the box's own height; unplaced and collapsed children are skipped.
      int h = node.boxH;
      for (int i = 0; i < node.count; i++) {
         if (node.ys[i] != UNSET_Y && node.heights[i] != UNSET_Y && !node.hiddenChild(i)) {
            h = Math.max(h, node.ys[i] + node.heights[i]);
         }
      }
      return h;
   }

   public static int contentWidth(Node node, ItemInfo page) {
      int w = node.boxW;
      for (int i = 0; i < node.count; i++) {
         if (node.xs[i] != UNSET_X && node.widths[i] != UNSET_X && !node.hiddenChild(i)) {
            w = Math.max(w, node.xs[i] + node.widths[i]);
         }
      }
      return w;
   }

   public static int widthOf(ItemInfo page, Node node, int i) {
      return node.widths[i] == UNSET_X ? 0 : node.widths[i];
   }

   public static int heightOf(ItemInfo page, Node node, int i) {
      return node.heights[i] == UNSET_Y ? 0 : node.heights[i];
   }

   /** part index of a wrapped text record, -1 for none */
   private int partsOf(int i) {
      byte[] d = ItemInfo.bytesAt(this, i);
      // Only type 32 has parts; plain text (type 0) and every other record give -1.
      return d == null || d[0] != 32 ? -1 : intAttribute(d, ItemInfo.SHORT_PAIR_FIELDS, 1);
   }

   private short[] shortParts(int i, ItemInfo page, int half) {
      int k = partsOf(i);
      if (k < 0) {
         return new short[] { half == 0 ? xs[i] : widths[i] };
      }
      short[] all = (short[]) page.rowsB.elementAt(k);
      // A row entry holds n x values followed by n widths (or n y values then n heights), so half
      // 1 copies the second half.
      short[] out = new short[all.length >> 1];
      System.arraycopy(all, half * out.length, out, 0, out.length);
      return out;
   }

   private int[] intParts(int i, ItemInfo page, int half) {
      int k = partsOf(i);
      if (k < 0) {
         return new int[] { half == 0 ? ys[i] : heights[i] };
      }
      int[] all = (int[]) page.rowsC.elementAt(k);
      int[] out = new int[all.length >> 1];
      System.arraycopy(all, half * out.length, out, 0, out.length);
      return out;
   }

   /** x of each line part of child i (one entry unless it is wrapped text) */
   public final short[] partXs(int i, ItemInfo page) {
      return shortParts(i, page, 0);
   }

   public final short[] partWidths(int i, ItemInfo page) {
      return shortParts(i, page, 1);
   }

   public final int[] partYs(int i, ItemInfo page) {
      return intParts(i, page, 0);
   }

   public final int[] partHeights(int i, ItemInfo page) {
      return intParts(i, page, 1);
   }

   /** whether a type-25 box inside this one is expanded */
   public final boolean isOpen() {
      for (int i = 0; i < count; i++) {
         if (children[i] instanceof Node) {
            Node n = (Node) children[i];
            // True if any type-25 box below this one is expanded, at any depth.
            if (n.data != null && n.data[0] == 25 && !isCollapsed(n.data) || n.isOpen()) {
               return true;
            }
         }
      }
      return false;
   }

   /** collapses every type-25 box inside this one */
   public final void close() {
      for (int i = 0; i < count; i++) {
         if (children[i] instanceof Node) {
            Node n = (Node) children[i];
            if (n.data != null && n.data[0] == 25) {
               hide(n.data);
            }
            // Recurses into every child box, not only the type-25 ones.
            n.close();
         }
      }
   }

   /** drops what a layout keeps (a table's columns) so the next layout measures again */
   public final void invalidate() {
      columns = null;
   }

   /** child i changed: lays the whole page out again */
   public final void invalidate(int i) {
      Node root = this;
      // Climbs to the root, since only the root knows the page to lay out again.
      while (root.parent != null) {
         root = root.parent;
      }
      if (i >= 0 && i < count && children[i] instanceof Node) {
         ((Node) children[i]).invalidate();
      }
      invalidate();
      if (root.owner != null) {
         // Mode 1 measures tables again; index -1 drops nothing more.
         root.relayout(root.owner, root.owner.viewWidth, -1);
      }
   }

   /** lays this box out again at width after dropping what child i kept; a root updates the page */
   public final void relayout(ItemInfo page, int width, int i) {
      if (i >= 0 && i < count && children[i] instanceof Node) {
         ((Node) children[i]).invalidate();
      }
      layout(width, 1, page);
      if (parent == null) {
         // Only the root records the page's content height.
         page.contentHeight = contentHeight(this, page);
      }
   }

   // ---------------------------------------------------------------- layout

   /** the state of one run of lines */
   private static final class Flow {
      int left, right, align, x, y, lineH;
      /** children (and part numbers, -1 for whole) on the open line */
      int n;
      int[] items = new int[16];
      int[] parts = new int[16];
      /** the text record being placed and its parts so far */
      int text = -1;
      int np;
      short[] ends = new short[4], pxs = new short[4], pws = new short[4];
      int[] pys = new int[4], phs = new int[4];
   }

   /**
    * Lays the box out at width: block boxes one under another, text and inline boxes in lines
    * wrapped at the width, tables as rows of cells. Mode 1 measures tables again.
    */
   public final void layout(int width, int mode, ItemInfo page) {
      if (parent == null) {
         // A root remembers its page so that invalidate(i) can lay it out again later.
         owner = page;
      }
      layoutBox(page, width, mode, false);
   }

   private void layoutBox(ItemInfo page, int avail, int mode, boolean cell) {
      Attribute a = data == null ? null : attr(page, findTagOf(data));
      // Keyword 0 of property 5 gives the box no size and no margins, and paint skips it as well.
      if (keyword(a, 5, 37) == 0) {
         boxW = boxH = marginL = marginT = marginB = 0;
         return;
      }
      // Only a box inside a flow gets margins; table cells and the root get none.
      boolean outer = !cell && parent != null;
      int ml = outer ? px(a, 25, avail, 0) : 0;
      int mr = outer ? px(a, 23, avail, 0) : 0;
      marginT = outer ? px(a, 22, avail, 0) : 0;
      marginB = outer ? px(a, 24, avail, 0) : 0;
      int bl = border(a, 33, 37);
      int br = border(a, 31, 35);
      int bt = border(a, 30, 34);
      int bb = border(a, 32, 36);
      int pl = px(a, 41, avail, 0);
      int pr = px(a, 39, avail, 0);
      int pt = px(a, 38, avail, 0);
      int pb = px(a, 40, avail, 0);
      int frame = bl + pl + pr + br;
      // A cell ignores its own width property; the table gives it the width of its columns.
      int cw = cell ? -1 : px(a, 42, avail, -1);
      if (cw < 0) {
         // With no width set, the box fills what is left of avail after margins and frame; for
         // example, 240 - 10 - 10 - 4 = 216.
         cw = avail - ml - mr - frame;
      }
      int max = px(a, 45, avail, -1);
      if (max >= 0 && cw > max) {
         cw = max;
      }
      // The minimum width wins over the maximum, and the width is never negative.
      cw = Math.max(Math.max(cw, px(a, 44, avail, 0)), 0);
      marginL = ml;
      if (outer && keyword(a, 25, 0) == 1 && keyword(a, 23, 0) == 1) {
         // margin auto on both sides: centred
         marginL = Math.max(0, avail - cw - frame >> 1);
      }
      int ch;
      if (data != null && data[0] == 19) {
         boxW = cw;
         // layoutTable reads boxW as the width to fill and leaves the width it used there.
         ch = layoutTable(page, bl + pl, bt + pt, cw, mode, a);
         cw = boxW;
      } else {
         ch = flow(page, bl + pl, bt + pt, cw, mode, a);
      }
      int h = px(a, 43, -1, -1);
      // KEEP_SIZE marks an empty box that still takes the size its style gives it.
      if (count == 0 && pendingMin != KEEP_SIZE && h < 0) {
         // an empty box without a size takes no room
         boxW = frame + cw;
         boxH = marginT = marginB = 0;
         return;
      }
      // A set height replaces the content height, and the minimum-height property can then raise
      // it.
      h = Math.max(h < 0 ? ch : h, px(a, 46, -1, 0));
      boxW = frame + cw;
      boxH = bt + pt + h + pb + bb;
   }

   private static void addItem(Flow f, int i, int part) {
      if (f.n == f.items.length) {
         f.items = Geometry.growInts(f.items, f.n << 1, 0);
         f.parts = Geometry.growInts(f.parts, f.n << 1, 0);
      }
      f.items[f.n] = i;
      f.parts[f.n++] = part;
   }

   /** closes the open line: aligns its items and moves below it */
   private void endLine(ItemInfo page, Flow f) {
      if (f.n > 0 || f.lineH > 0) {
         // Keyword 8 centres the line, shifting it by half the free room (right 200, x 150 gives
         // 25); keyword 57 shifts by all of it. A line wider than the room is never moved left.
         int dx = f.align == 8 ? f.right - f.x >> 1 : f.align == 57 ? f.right - f.x : 0;
         if (dx < 0) {
            dx = 0;
         }
         for (int k = 0; k < f.n; k++) {
            int i = f.items[k];
            int part = f.parts[k];
            byte[] d = ItemInfo.bytesAt(this, i);
            int valign = keyword(attr(page, findTagOf(d)), 60, 111);
            if (part < 0) {
               xs[i] += dx;
               // An item shorter than its line moves down by its share of the difference, as shift
               // gives it.
               ys[i] += shift(valign, f.lineH - heights[i]);
            } else if (i == f.text) {
               f.pxs[part] += dx;
               f.pys[part] += shift(valign, f.lineH - f.phs[part]);
            } else {
               // Parts of text placed earlier on this line are already in the page's row tables.
               int pk = intAttribute(d, ItemInfo.SHORT_PAIR_FIELDS, 1);
               short[] sx = (short[]) page.rowsB.elementAt(pk);
               int[] sy = (int[]) page.rowsC.elementAt(pk);
               int n = sy.length >> 1;
               sx[part] += dx;
               sy[part] += shift(valign, f.lineH - sy[n + part]);
            }
         }
         // A line with no items and no height does not move y.
         f.y += f.lineH;
      }
      f.x = f.left;
      f.lineH = 0;
      f.n = 0;
   }

   /** vertical place of an item in the room left on its line: bottom, middle (115) or top */
   private static int shift(int valign, int room) {
      // Any other keyword, including the default 111, puts the item at the bottom of its line.
      return valign == 115 ? room >> 1 : valign == 56 || valign == 114 ? 0 : room;
   }

   /** places the children in lines from (ox, oy) over width cw; returns the height used */
   private int flow(ItemInfo page, int ox, int oy, int cw, int mode, Attribute a) {
      Flow f = new Flow();
      f.left = f.x = ox;
      f.right = ox + cw;
      f.y = oy;
      f.align = keyword(a, 16, 59);
      for (int i = 0; i < count; i++) {
         Object c = children[i];
         byte[] d = c instanceof Node ? ((Node) c).data : (byte[]) c;
         // Children placed out of flow are skipped here, and null records take no room.
         if (d == null || place(page, i, d, f, cw, mode)) {
            continue;
         }
         if (c instanceof Node) {
            block(page, (Node) c, i, f, cw, mode);
            continue;
         }
         switch (d[0]) {
         case 0:
         case 32:
            text(page, i, d, f);
            break;
         case 2:
            if (f.n == 0 && f.lineH == 0) {
               // A break on an empty line still gives that line one font height, so repeated
               // breaks make blank lines.
               f.lineH = Geometry.fontHeight(page.font);
            }
            setPosition(i, f.x, f.y);
            setSize(i, 0, 0);
            endLine(page, f);
            break;
         case 30: {
            // A space at the start of a line takes no width.
            int w = f.x > f.left ? Geometry.charWidth(page.font, ' ') : 0;
            setPosition(i, f.x, f.y);
            setSize(i, w, 0);
            addItem(f, i, -1);
            f.x += w;
            break;
         }
         case 12: {
            endLine(page, f);
            int[] size = boxSize(page, i, d, cw);
            int w = Math.min(size[0], cw);
            // The item is centred and placed 3 px below the line, with 6 px added to the height in
            // all; it is at least 1 px tall.
            setPosition(i, f.left + (cw - w >> 1), f.y + 3);
            setSize(i, w, Math.max(size[1], 1));
            f.y += Math.max(size[1], 1) + 6;
            break;
         }
         default:
            if (ItemInfo.isBitType(d[0])) {
               Attribute ia = attr(page, findTagOf(d));
               // Negative margins count as 0 for inline items.
               int ml = Math.max(0, px(ia, 25, cw, 0));
               int mr = Math.max(0, px(ia, 23, cw, 0));
               int[] size = boxSize(page, i, d, cw);
               // An item wraps only if something is already on the line, so an item wider than the
               // line sits alone on it.
               if (f.x > f.left && f.x + ml + size[0] + mr > f.right) {
                  endLine(page, f);
               }
               setPosition(i, f.x + ml, f.y);
               setSize(i, size[0], size[1]);
               addItem(f, i, -1);
               f.x += ml + size[0] + mr;
               f.lineH = Math.max(f.lineH, size[1]);
            } else {
               // marks (anchors, form ends, commands): no room, at the current place
               setPosition(i, f.x, f.y);
               setSize(i, 0, 0);
            }
            break;
         }
      }
      endLine(page, f);
      // This runs after the last endLine, so the parts already hold their aligned places.
      for (int i = 0; i < count; i++) {
         int k = partsOf(i);
         if (k >= 0) {
            // bounding box of the parts of wrapped text
            short[] sx = (short[]) page.rowsB.elementAt(k);
            int[] sy = (int[]) page.rowsC.elementAt(k);
            int n = sy.length >> 1;
            int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = 0, b = 0;
            for (int p = 0; p < n; p++) {
               l = Math.min(l, sx[p]);
               t = Math.min(t, sy[p]);
               r = Math.max(r, sx[p] + sx[n + p]);
               b = Math.max(b, sy[p] + sy[n + p]);
            }
            setPosition(i, l, t);
            setSize(i, r - l, b - t);
         }
      }
      // The height is measured from oy, so the top border and padding are not counted.
      return f.y - oy;
   }

   /**
    * Places a child that does not flow: on pages laid out by the server (kind 1) and for
    * absolute type-25 boxes the place it was given, for boxes styled position absolute or fixed
    * their left/right/top offsets. Returns false for a child that flows.
    */
   private boolean place(ItemInfo page, int i, byte[] d, Flow f, int cw, int mode) {
      Node n = children[i] instanceof Node ? (Node) children[i] : null;
      boolean given = fixed != null && i < fixed.length && fixed[i];
      // Given places count only on pages laid out by the server or for absolute type-25 boxes;
      // everywhere else the child flows.
      if (given && (page.kind == 1 || isAbsolute(d))) {
         if (n != null) {
            int w = widths[i];
            int h = heights[i];
            // With a given width, the child lays out like a cell, without margins.
            n.layoutBox(page, w == UNSET_X ? cw : w, mode, w != UNSET_X);
            // A given height acts as a minimum, so taller content wins.
            setSize(i, w == UNSET_X ? n.boxW : w, h == UNSET_Y ? n.boxH : Math.max(h, n.boxH));
         }
         return true;
      }
      Attribute a;
      int position;
      // Only position keywords 102 and 4 take the child out of the flow; the default, 100, flows.
      if (n == null || (position = keyword(a = attr(page, findTagOf(d)), 55, 100)) != 102 && position != 4) {
         return false;
      }
      n.layoutBox(page, cw, mode, false);
      int left = px(a, 59, cw, Integer.MIN_VALUE);
      int right = px(a, 57, cw, Integer.MIN_VALUE);
      int top = px(a, 56, -1, Integer.MIN_VALUE);
      // left wins over right, and with neither the child stays at the current x. For example,
      // right 10 in a flow ending at 230 with a box 50 wide gives x 170.
      int nx = left != Integer.MIN_VALUE ? left : right != Integer.MIN_VALUE ? f.right - right - n.boxW : f.x;
      // An unset top keeps the y of the current line.
      setPosition(i, nx + n.marginL, (top != Integer.MIN_VALUE ? top : f.y) + n.marginT);
      setSize(i, n.boxW, n.boxH);
      return true;
   }

   /** a child box on its own line(s) */
   private void block(ItemInfo page, Node n, int i, Flow f, int cw, int mode) {
      endLine(page, f);
      n.layoutBox(page, cw, mode, false);
      int nx = f.left + n.marginL;
      int ny = f.y + n.marginT;
      // Keyword 101 shifts the box by its left and top offsets without changing the room it takes
      // in the flow.
      if (keyword(attr(page, findTagOf(n.data)), 55, 100) == 101) {
         Attribute a = attr(page, findTagOf(n.data));
         nx += px(a, 59, cw, 0);
         ny += px(a, 56, -1, 0);
      }
      setPosition(i, nx, ny);
      setSize(i, n.boxW, n.boxH);
      // A collapsed box is placed but takes no room, so whatever follows it moves up.
      if (!isCollapsed(n.data)) {
         f.y += n.marginT + n.boxH + n.marginB;
      }
   }

   /** text in parts broken at spaces (or anywhere when a word is wider than a line) */
   private void text(ItemInfo page, int i, byte[] d, Flow f) {
      String s = readString(d, page);
      int style = findTagOf(d);
      Attribute a = attr(page, style);
      int font = fontFor(page, style);
      Font fo = Geometry.getFont(font);
      int lh = lineHeight(a, font);
      int pad = Math.max(0, px(a, 41, -1, 0));
      int ws = keyword(a, 21, 9);
      // Keywords 118 and 117 keep the text on one line.
      boolean wrap = ws != 118 && ws != 117;
      int len = s.length();
      f.text = i;
      f.np = 0;
      int start = 0;
      do {
         int end = len;
         int room = f.right - f.x - pad;
         // Only text wider than the room left is split; anything else becomes a single part.
         if (wrap && len > 0 && fo.substringWidth(s, start, len - start) > room) {
            end = start;
            int w = 0;
            // Takes as many characters as fit, so end ends up at the first character that does not
            // fit.
            while (end < len && w + fo.charWidth(s.charAt(end)) <= room) {
               w += fo.charWidth(s.charAt(end++));
            }
            int brk = -1;
            // If the first character that does not fit is a space, the text breaks there;
            // otherwise it breaks at the last space after start.
            if (end < len && s.charAt(end) == ' ') {
               brk = end;
            } else {
               for (int p = end - 1; p > start; p--) {
                  if (s.charAt(p) == ' ') {
                     brk = p;
                     break;
                  }
               }
            }
            if (brk > start) {
               end = brk;
               // Spaces after the break stay in this part, so the next part starts at a word.
               while (end < len && s.charAt(end) == ' ') {
                  end++;
               }
            } else if (f.x > f.left) {
               endLine(page, f);
               // continue jumps to the loop test, and since start has not moved, the rest of the
               // text is tried again on the fresh line.
               continue;
            } else if (end == start) {
               // A character wider than a whole line still takes a part of its own, so the loop
               // always advances.
               end = start + 1;
            }
         }
         int shown = end;
         // Trailing spaces are left out of a part's width, except in the last part.
         while (shown > start && s.charAt(shown - 1) == ' ' && end < len) {
            shown--;
         }
         int w = pad + (len == 0 ? 0 : fo.substringWidth(s, start, shown - start));
         if (f.np == f.ends.length) {
            int grown = f.np << 1;
            f.ends = Geometry.growShorts(f.ends, grown, 0);
            f.pxs = Geometry.growShorts(f.pxs, grown, 0);
            f.pws = Geometry.growShorts(f.pws, grown, 0);
            f.pys = Geometry.growInts(f.pys, grown, 0);
            f.phs = Geometry.growInts(f.phs, grown, 0);
         }
         f.ends[f.np] = (short) end;
         f.pxs[f.np] = (short) f.x;
         f.pys[f.np] = f.y;
         f.pws[f.np] = (short) w;
         f.phs[f.np] = lh;
         addItem(f, i, f.np++);
         f.x += w;
         f.lineH = Math.max(f.lineH, lh);
         start = end;
         if (start < len) {
            endLine(page, f);
         }
      } while (start < len);
      // With a single part, the record goes back to plain text (type 0) and its own entries hold
      // the place.
      if (f.np == 1) {
         d[0] = 0;
         setPosition(i, f.pxs[0], f.pys[0]);
         setSize(i, f.pws[0], f.phs[0]);
         // That part was the last item added, so it is the final item of the open line.
         f.parts[f.n - 1] = -1;
      } else {
         int n = f.np;
         short[] ends = new short[n];
         short[] sx = new short[n << 1];
         int[] sy = new int[n << 1];
         System.arraycopy(f.ends, 0, ends, 0, n);
         System.arraycopy(f.pxs, 0, sx, 0, n);
         System.arraycopy(f.pws, 0, sx, n, n);
         System.arraycopy(f.pys, 0, sy, 0, n);
         System.arraycopy(f.phs, 0, sy, n, n);
         int k = intAttribute(d, ItemInfo.SHORT_PAIR_FIELDS, 1);
         // Text wrapped for the first time gets new rows; later layouts reuse its slot.
         if (k < 0 || k >= page.rowsA.size()) {
            k = page.rowsA.size();
            page.rowsA.addElement(ends);
            page.rowsB.addElement(sx);
            page.rowsC.addElement(sy);
            setIntField(d, ItemInfo.SHORT_PAIR_FIELDS, 1, k);
         } else {
            page.rowsA.setElementAt(ends, k);
            page.rowsB.setElementAt(sx, k);
            page.rowsC.setElementAt(sy, k);
         }
         d[0] = 32;
      }
      f.text = -1;
   }

   /** size of an inline record: the one the builder gave, else its own, then its style's */
   private int[] boxSize(ItemInfo page, int i, byte[] d, int cw) {
      int w = UNSET_X;
      int h = UNSET_Y;
      // The builder's size comes first, even over the size the last layout set.
      if (givenW != null && i < givenW.length) {
         w = givenW[i];
         h = givenH[i];
      } else if (widths[i] != UNSET_X && heights[i] != UNSET_Y) {
         w = widths[i];
         h = heights[i];
      }
      int style = findTagOf(d);
      Attribute a = attr(page, style);
      boolean image = d[0] == 3 || d[0] == 17;
      if (w == UNSET_X || h == UNSET_Y) {
         int font = fontFor(page, style);
         int fh = Geometry.fontHeight(font);
         w = h = 0;
         switch (d[0]) {
         case 3:
         case 17: {
            int slot = intAttribute(d, d[0] == 3 ? ItemInfo.LINK_FIELDS : ItemInfo.STORE_FIELDS, 0);
            byte[] bytes = slot < 0 ? null : page.navigator.linkData(slot);
            int[] natural = bytes == null ? null : Geometry.imageSize(bytes);
            if (natural != null && natural[0] > 0 && natural[1] > 0) {
               w = natural[0];
               h = natural[1];
            } else {
               String alt = stringAttribute(d, d[0] == 3 ? ItemInfo.LINK_FIELDS : ItemInfo.STORE_FIELDS, 1);
               // With no image size known, the box is the alt text plus 2 px on each side, or 16 x
               // 16 when there is no alt text.
               w = alt == null ? 16 : Geometry.stringWidth(font, alt) + 4;
               h = alt == null ? 16 : fh + 4;
            }
            break;
         }
         case 4:
         case 5:
            w = h = 18;
            break;
         case 31:
            w = h = 12;
            break;
         case 6:
         case 13:
            w = Geometry.stringWidth(font, label(page, d)) + 12;
            h = fh + 6;
            break;
         case 7:
         case 9:
         case 28:
            // These controls are 100 px wide, or the width if that is narrower; a width of -1
            // (while measuring) gives 100.
            w = Math.min(cw < 0 ? 100 : cw, 100);
            h = fh + 6;
            break;
         default:
            break;
         }
      }
      int sw = px(a, 42, cw, -1);
      int sh = px(a, 43, -1, -1);
      // Images keep their aspect ratio: a 40x20 image given width 80 gets height 20 * 80 / 40 =
      // 40.
      if (sw >= 0 && sh < 0 && image && w > 0) {
         sh = h * sw / w;
      } else if (sh >= 0 && sw < 0 && image && h > 0) {
         sw = w * sh / h;
      }
      return new int[] { sw >= 0 ? sw : w, sh >= 0 ? sh : h };
   }

   /** minimum (mm[0]) and preferred (mm[1]) width of this box, its frame included */
   private void intrinsic(ItemInfo page, int[] mm) {
      Attribute a = attr(page, findTagOf(data));
      int frame = border(a, 33, 37) + border(a, 31, 35) + Math.max(0, px(a, 41, -1, 0)) + Math.max(0, px(a, 39, -1, 0));
      // A set width makes the minimum and preferred widths the same.
      int fixed = px(a, 42, -1, -1);
      if (fixed >= 0) {
         mm[0] = mm[1] = fixed + frame;
         return;
      }
      boolean row = data != null && data[0] == 20;
      int min = 0, max = 0, line = 0;
      int[] sub = new int[2];
      for (int i = 0; i < count; i++) {
         Object c = children[i];
         if (c instanceof Node) {
            if (hiddenChild(i)) {
               continue;
            }
            ((Node) c).intrinsic(page, sub);
            // In a row (type 20), cells sit side by side, so their widths add up; in other boxes
            // children stack, so the widest wins.
            if (row) {
               min += sub[0];
               max += sub[1];
            } else {
               // A child box also ends the inline run that came before it.
               max = Math.max(max, Math.max(line, sub[1]));
               min = Math.max(min, sub[0]);
               line = 0;
            }
            continue;
         }
         byte[] d = (byte[]) c;
         if (d == null) {
            continue;
         }
         switch (d[0]) {
         case 0:
         case 32: {
            String s = readString(d, page);
            Font fo = Geometry.getFont(fontOf(d, page));
            int from = 0;
            for (int p = 0; p <= s.length(); p++) {
               if (p == s.length() || s.charAt(p) == ' ') {
                  // The widest single word sets the minimum width.
                  min = Math.max(min, fo.substringWidth(s, from, p - from));
                  from = p + 1;
               }
            }
            line += fo.stringWidth(s);
            break;
         }
         case 2:
         case 12:
            max = Math.max(max, line);
            line = 0;
            break;
         case 30:
            line += Geometry.charWidth(page.font, ' ');
            break;
         default:
            if (ItemInfo.isBitType(d[0])) {
               // A width of -1 means there is no width to fill, so percentage sizes do not apply.
               int[] size = boxSize(page, i, d, -1);
               min = Math.max(min, size[0]);
               line += size[0];
            }
            break;
         }
      }
      max = Math.max(max, line);
      mm[0] = min + frame;
      mm[1] = Math.max(max, min) + frame;
   }

   /**
    * Rows (type 20 boxes) of cells (type 21 boxes, whose value byte is a colspan, or a rowspan
    * with bit 0x80) in a grid of columns sized between the cells' minimum and preferred widths.
    * Returns the height; boxW comes in as the width to fill and goes out as the width used.
    */
   private int layoutTable(ItemInfo page, int ox, int oy, int cw, int mode, Attribute a) {
      // The spacing defaults to 1 px and is kept around every column and row.
      int sp = Math.max(0, px(a, 2, -1, 1));
      int rows = 0, cells = 0;
      for (int i = 0; i < count; i++) {
         if (children[i] instanceof Node && ((Node) children[i]).data[0] == 20) {
            Node row = (Node) children[i];
            rows++;
            for (int j = 0; j < row.count; j++) {
               if (row.children[j] instanceof Node && ((Node) row.children[j]).data[0] == 21) {
                  cells++;
               }
            }
         } else {
            // Children that are not rows take no room.
            setPosition(i, ox, oy);
            setSize(i, 0, 0);
         }
      }
      Node[] rowNodes = new Node[rows];
      int[] rowAt = new int[rows];
      Node[] cell = new Node[cells];
      int[] cellRow = new int[cells], cellAt = new int[cells], col = new int[cells], span = new int[cells], rspan = new int[cells];
      int[] busy = new int[8];
      int ncols = 0, r = 0, k = 0;
      for (int i = 0; i < count; i++) {
         if (!(children[i] instanceof Node) || ((Node) children[i]).data[0] != 20) {
            continue;
         }
         Node row = rowNodes[r] = (Node) children[i];
         rowAt[r] = i;
         int c = 0;
         for (int j = 0; j < row.count; j++) {
            if (!(row.children[j] instanceof Node) || ((Node) row.children[j]).data[0] != 21) {
               if (row.children[j] != null) {
                  row.setPosition(j, 0, 0);
                  row.setSize(j, 0, 0);
               }
               continue;
            }
            int v = Math.max(0, intAttribute(((Node) row.children[j]).data, ItemInfo.BYTE_FIELDS, 0));
            // Below 0x80, the value byte is a colspan (0 and 1 both mean 1). With 0x80 set, the
            // low seven bits are a rowspan; for example, 0x83 spans three rows.
            int cs = (v & 0x80) == 0 && v > 1 ? v : 1;
            int rs = (v & 0x80) != 0 ? Math.max(1, v & 0x7f) : 1;
            // Skips columns still taken by a rowspan from an earlier row.
            while (c < busy.length && busy[c] > r) {
               c++;
            }
            if (c + cs > busy.length) {
               busy = Geometry.growInts(busy, c + cs + 8, 0);
            }
            for (int b = c; b < c + cs; b++) {
               // busy[c] is the first row in which column c is free again.
               busy[b] = r + rs;
            }
            cell[k] = (Node) row.children[j];
            cellRow[k] = r;
            cellAt[k] = j;
            col[k] = c;
            span[k] = cs;
            // A rowspan is cut off at the last row of the table.
            rspan[k++] = Math.min(rs, rows - r);
            c += cs;
            ncols = Math.max(ncols, c);
         }
         r++;
      }
      // Column widths are reused while the column count and width stay the same, unless mode 1
      // asks to measure again.
      if (columns == null || columns.length != ncols || columnsFor != cw || mode == 1) {
         int[] mn = new int[ncols], mx = new int[ncols], mm = new int[2];
         for (int pass = 0; pass < 2; pass++) {
            // single cells first, then spanning cells share what the columns lack
            for (k = 0; k < cells; k++) {
               // Pass 0 takes cells spanning one column, and pass 1 takes spanning cells.
               if (span[k] == 1 == (pass == 1)) {
                  continue;
               }
               cell[k].intrinsic(page, mm);
               int smin = 0, smax = 0;
               for (int c = col[k]; c < col[k] + span[k]; c++) {
                  smin += mn[c];
                  smax += mx[c];
               }
               for (int c = col[k]; c < col[k] + span[k]; c++) {
                  // The shortfall is split evenly across the spanned columns, rounded down.
                  mn[c] += Math.max(0, mm[0] - smin) / span[k];
                  mx[c] += Math.max(0, mm[1] - smax) / span[k];
               }
            }
         }
         int sumMin = 0, sumMax = 0;
         for (int c = 0; c < ncols; c++) {
            mx[c] = Math.max(mx[c], mn[c]);
            sumMin += mn[c];
            sumMax += mx[c];
         }
         int room = cw - sp * (ncols + 1);
         boolean fill = a != null && a.isSet(42);
         int[] w = new int[ncols];
         for (int c = 0; c < ncols; c++) {
            // There are three cases: all preferred widths fit; not even the minimum widths fit; or
            // each column gets its minimum plus a share of the rest.
            if (sumMax <= room) {
               // Only a table with its own width spreads the spare room, in proportion to the
               // preferred widths.
               w[c] = mx[c] + (fill ? sumMax > 0 ? (room - sumMax) * mx[c] / sumMax : (room - sumMax) / ncols : 0);
            } else if (sumMin >= room) {
               w[c] = mn[c];
            } else {
               // For example, with minimums 50 and 50, preferred widths 100 and 200, and room 200,
               // columns get 50 + 50 * 100 / 200 = 75 and 50 + 150 * 100 / 200 = 125.
               w[c] = mn[c] + (mx[c] - mn[c]) * (room - sumMin) / Math.max(1, sumMax - sumMin);
            }
         }
         columns = w;
         columnsFor = cw;
      }
      int[] left = new int[ncols + 1];
      for (int c = 0; c < ncols; c++) {
         // left[c] is the x of column c, with one spacing after each column, so a cell spanning
         // several columns also gets the spacings between them.
         left[c + 1] = left[c] + columns[c] + sp;
      }
      int[] rh = new int[rows];
      for (k = 0; k < cells; k++) {
         cell[k].layoutBox(page, left[col[k] + span[k]] - left[col[k]] - sp, mode, true);
         if (rspan[k] == 1) {
            rh[cellRow[k]] = Math.max(rh[cellRow[k]], cell[k].boxH);
         }
      }
      for (k = 0; k < cells; k++) {
         if (rspan[k] > 1) {
            int last = cellRow[k] + rspan[k] - 1;
            int spanned = sp * (rspan[k] - 1);
            for (r = cellRow[k]; r <= last; r++) {
               spanned += rh[r];
            }
            // If a rowspanning cell is taller than its rows, the last row takes the difference.
            rh[last] += Math.max(0, cell[k].boxH - spanned);
         }
      }
      int tw = left[ncols] + sp;
      int ry = oy + sp;
      int[] top = new int[rows];
      for (r = 0; r < rows; r++) {
         top[r] = ry;
         setPosition(rowAt[r], ox, ry);
         setSize(rowAt[r], tw, rh[r]);
         ry += rh[r] + sp;
      }
      for (k = 0; k < cells; k++) {
         int last = cellRow[k] + rspan[k] - 1;
         Node row = rowNodes[cellRow[k]];
         // Cells are placed in their row's coordinates, so their y is 0.
         row.setPosition(cellAt[k], sp + left[col[k]], 0);
         row.setSize(cellAt[k], cell[k].boxW, top[last] + rh[last] - top[cellRow[k]]);
      }
      // The used width goes back to layoutBox through boxW.
      boxW = tw;
      return ry - oy;
   }

   // ---------------------------------------------------------------- paint

   /**
    * Paints the box and what is in it that meets the rectangle (in this box's coordinates) with
    * the painter translated to the box. Flag 2 paints backgrounds and borders.
    */
   public final void paint(Painter g, ItemInfo page, int rx, int ry, int rw, int rh, int flags) {
      // A collapsed box paints nothing, its children included.
      if (data == null || isCollapsed(data)) {
         return;
      }
      Attribute a = attr(page, findTagOf(data));
      if (keyword(a, 5, 37) == 0) {
         return;
      }
      boolean root = parent == null;
      if (root) {
         // Only the root translates to its own place; each child is translated by its parent in
         // the loop below.
         g.translate(x, y);
         rx -= x;
         ry -= y;
      }
      // Keyword 7 of property 20 skips the box's ground, borders and records, but its child boxes
      // still paint.
      boolean shown = keyword(a, 20, 6) != 7;
      if (shown && Geometry.hasFlag(flags, 2)) {
         int bg = color(a, 0, -1);
         if (bg != -1) {
            g.setColor(bg);
            g.fillRect(0, 0, boxW, boxH);
         }
         int bt = border(a, 30, 34), br = border(a, 31, 35), bb = border(a, 32, 36), bl = border(a, 33, 37);
         int text = color(a, 4, 0);
         if (bt > 0) {
            g.setColor(color(a, 26, text));
            g.fillRect(0, 0, boxW, bt);
         }
         if (bb > 0) {
            g.setColor(color(a, 28, text));
            g.fillRect(0, boxH - bb, boxW, bb);
         }
         if (bl > 0) {
            g.setColor(color(a, 29, text));
            g.fillRect(0, 0, bl, boxH);
         }
         if (br > 0) {
            g.setColor(color(a, 27, text));
            g.fillRect(boxW - br, 0, br, boxH);
         }
      }
      boolean link = false;
      for (int i = 0; i < count; i++) {
         Object c = children[i];
         if (c instanceof Node) {
            Node n = (Node) c;
            int nx = xs[i], ny = ys[i];
            if (nx != UNSET_X && ny != UNSET_Y
                  && Geometry.intersects(nx, ny, contentWidth(n, page), contentHeight(n, page), rx, ry, rw, rh)) {
               g.translate(nx, ny);
               n.paint(g, page, rx - nx, ry - ny, rw, rh, flags);
               g.translate(-nx, -ny);
            }
            continue;
         }
         byte[] d = (byte[]) c;
         if (d == null) {
            continue;
         }
         // Records 14 and 15 open and close a link; the text between them paints as a link.
         if (d[0] == 14) {
            link = true;
         } else if (d[0] == 15) {
            link = false;
         } else if (shown && xs[i] != UNSET_X && ys[i] != UNSET_Y) {
            ScrollMenu find = GameCanvas.getInstance().downloadTask;
            if (find != null) {
               find.paintMatches(this, i, g);
            }
            if (d[0] == 32) {
               int k = partsOf(i);
               short[] ends = (short[]) page.rowsA.elementAt(k);
               short[] sx = (short[]) page.rowsB.elementAt(k);
               int[] sy = (int[]) page.rowsC.elementAt(k);
               String s = readString(d, page);
               int n = ends.length, from = 0;
               for (int p = 0; p < n; p++) {
                  int to = Math.min(ends[p], s.length());
                  // Each part is tested on its own, so only the lines that meet the rectangle are
                  // drawn.
                  if (Geometry.intersects(sx[p], sy[p], sx[n + p], sy[n + p], rx, ry, rw, rh)) {
                     paintText(g, page, d, s.substring(from, to), sx[p], sy[p], sx[n + p], sy[n + p], link);
                  }
                  from = to;
               }
            } else if (Geometry.intersects(xs[i], ys[i], widths[i], heights[i], rx, ry, rw, rh)) {
               paintRecord(g, page, i, d, link);
            }
         }
      }
      if (root) {
         g.translate(-x, -y);
         ImageLoader.wakeWorker();
      }
   }

   private static void paintText(Painter g, ItemInfo page, byte[] d, String s, int x, int y, int w, int h, boolean link) {
      int style = findTagOf(d);
      Attribute a = attr(page, style);
      int font = fontFor(page, style);
      int decoration = keyword(a, 17, -1);
      // Links are underlined unless the style sets a decoration.
      if (link && decoration == -1) {
         font |= Font.STYLE_UNDERLINED;
      }
      int bg = color(a, 0, -1);
      if (bg != -1) {
         g.setColor(bg);
         g.fillRect(x, y, w, h);
      }
      int pad = Math.max(0, px(a, 41, -1, 0));
      int fh = Geometry.fontHeight(font);
      // The text is centred vertically in its part.
      int ty = y + (h - fh >> 1);
      g.setFont(font);
      g.setColor(color(a, 4, link ? SettingsStore.counters[142] : 0));
      g.drawString(s, x + pad, ty);
      if (decoration == 106 || decoration == 105) {
         int ly = decoration == 106 ? ty + (fh >> 1) : ty;
         g.drawLine(x + pad, ly, x + w - 1, ly);
      }
   }

   /** the label of a button: its literal, else the default button text; a file field's value, else none */
   private static String label(ItemInfo page, byte[] d) {
      char[] chars = page.literals == null || page.literals.size() == 0 ? null : PageNavigator.currentChars(page.literals, d);
      return chars != null && chars.length > 0 ? new String(chars) : d[0] == 13 ? ResourceCache.getString(35) : null;
   }

   /** a form control's ground and frame */
   private static void paintField(Painter g, int x, int y, int w, int h) {
      g.setColor(SettingsStore.counters[21]);
      g.fillRect(x, y, w, h);
      g.setColor(SettingsStore.counters[25]);
      g.drawRect(x, y, w - 1, h - 1);
   }

   private void paintRecord(Painter g, ItemInfo page, int i, byte[] d, boolean link) {
      int x = xs[i], y = ys[i], w = widths[i], h = heights[i];
      int style = findTagOf(d);
      Attribute a = attr(page, style);
      int font = fontFor(page, style);
      int text = color(a, 4, 0);
      switch (d[0]) {
      case 0:
         paintText(g, page, d, readString(d, page), x, y, w, h, link);
         break;
      case 3:
      case 17: {
         int slot = intAttribute(d, d[0] == 3 ? ItemInfo.LINK_FIELDS : ItemInfo.STORE_FIELDS, 0);
         Image image = null;
         if (slot >= 0) {
            image = ImageLoader.getImage(page, this, i, 0, slot, new int[] { w, h }, false);
            // Falls back to the resource image only when the page holds no data for the slot.
            if (image == null && page.navigator.linkData(slot) == null) {
               // built-in pictures ("ext:li:N") come from the resources
               image = ImageLoader.getImage(page, this, i, 1, slot, new int[] { w, h }, true);
            }
         }
         // The clip keeps an image larger than its box inside the box; restore removes the clip
         // again.
         g.save();
         g.clipRect(x, y, w, h);
         if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         } else {
            paintField(g, x, y, w, h);
            String alt = stringAttribute(d, d[0] == 3 ? ItemInfo.LINK_FIELDS : ItemInfo.STORE_FIELDS, 1);
            if (alt != null) {
               g.setFont(font);
               g.setColor(link ? SettingsStore.counters[142] : text);
               g.drawText(alt, x, y, w, h, 1, 2, null, false, 2);
            }
         }
         g.restore();
         break;
      }
      case 4:
      case 5: {
         // The square's side is kept between 6 and 12 px and sits 2 px inside the box.
         int s = Math.max(6, Math.min(12, Math.min(w, h) - 2));
         int bx = x + (w - s >> 1), by = y + (h - s >> 1);
         g.setColor(SettingsStore.counters[21]);
         g.fillRect(bx, by, s, s);
         g.setColor(SettingsStore.counters[25]);
         g.drawRect(bx, by, s - 1, s - 1, d[0] == 5 ? 2 : 0);
         char[] value = page.literals == null || page.literals.size() == 0 ? null : PageNavigator.currentChars(page.literals, d);
         // A value starting with '1' marks the box as checked.
         if (value != null && value.length > 0 && value[0] == '1') {
            g.setColor(SettingsStore.counters[29]);
            if (d[0] == 5) {
               g.fillRect(bx + 3, by + 3, s - 6, s - 6);
            } else {
               g.drawLine(bx + 2, by + (s >> 1), bx + (s >> 1) - 1, by + s - 3);
               g.drawLine(bx + (s >> 1) - 1, by + s - 3, bx + s - 3, by + 2);
               g.drawLine(bx + 2, by + (s >> 1) - 1, bx + (s >> 1) - 1, by + s - 4);
               g.drawLine(bx + (s >> 1) - 1, by + s - 4, bx + s - 3, by + 1);
            }
         }
         break;
      }
      case 7:
      case 9: {
         paintField(g, x, y, w, h);
         String value = null;
         int room = w;
         if (d[0] == 7) {
            value = page.navigator.fieldValue(d);
            // Field type 3 shows one star for each character.
            if (value != null && intAttribute(d, ItemInfo.inputSchema, 2) == 3) {
               char[] stars = new char[value.length()];
               for (int c = 0; c < stars.length; c++) {
                  stars[c] = '*';
               }
               value = new String(stars);
            }
         } else {
            room = w - 12;
            g.setColor(text);
            g.drawArrow(x + w - 11, y + (h - 4 >> 1), 7, 4, Graphics.BOTTOM);
            char[] selected = page.literals == null || page.literals.size() == 0 ? null : PageNavigator.currentChars(page.literals, d);
            Vector form;
            int option;
            if (selected != null && selected.length > 0 && (form = page.navigator.formOf(d)) != null
                  && (option = intAttribute(d, ItemInfo.selectSchema, 0) + selected[0]) >= 0 && option < form.size()) {
               byte[] o = (byte[]) form.elementAt(option);
               value = o != null && o[0] == 10 ? stringAttribute(o, ItemInfo.OPTION_FIELDS, 0) : null;
            }
         }
         if (value != null) {
            g.save();
            g.clipRect(x + 1, y + 1, room - 2, h - 2);
            g.setFont(font);
            g.setColor(text);
            g.drawText(value, x, y, room, h, 1, 2, "..", true, 3);
            g.restore();
         }
         break;
      }
      case 6:
      case 13:
         g.fillGradient(x, y, w, h, SettingsStore.counters[21], SettingsStore.counters[26], 0);
         g.setColor(SettingsStore.counters[25]);
         g.drawRect(x, y, w - 1, h - 1, 1);
         g.setFont(page.font);
         g.setColor(color(a, 4, SettingsStore.counters[11]));
         g.drawText(label(page, d), x, y, w, h, 2, 2, "..", true, 0);
         break;
      case 12:
         g.setColor(color(a, 4, SettingsStore.counters[15]));
         g.fillRect(x, y, w, h);
         break;
      case 28: {
         g.setColor(SettingsStore.counters[26]);
         g.fillRect(x, y, w, h);
         g.setColor(SettingsStore.counters[25]);
         g.drawRect(x, y, w - 1, h - 1);
         String source = stringAttribute(d, ItemInfo.BYTES_FIELDS_ALT, 0);
         if (source != null) {
            g.setFont(font);
            g.setColor(text);
            // Only the part after the last '/' is shown; a source without a '/' is shown whole.
            g.drawText(source.substring(source.lastIndexOf('/') + 1), x, y, w, h, 2, 2, "..", true, 4);
         }
         break;
      }
      case 31:
         g.setColor(text);
         g.fillRect(x + (w >> 1) - 2, y + (h >> 1) - 2, 4, 4);
         break;
      default:
         // Types 48 and above are drawn by CardList.
         if (d[0] >= 48) {
            CardList.paintBlock(g, d, new int[] { x, y, w, h }, page);
         }
         break;
      }
   }

   /** a tint of the selection colour at the given alpha over a size x size square */
   public static void paintFocus(Painter g, int x, int y, int size, int alpha) {
      int[] tint = new int[size * size];
      // The alpha goes in the top byte, and the colour's own alpha is dropped.
      int argb = alpha << 24 | SettingsStore.counters[29] & 0xffffff;
      for (int i = 0; i < tint.length; i++) {
         tint[i] = argb;
      }
      g.drawRGB(tint, size, x, y, size, size);
   }
}
