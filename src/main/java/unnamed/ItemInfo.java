/*
 * Holds one page as a tree of Node boxes whose children are byte[] records or nested boxes, with
 * its string buffer, form record rows, literals, link data and view geometry, and paints the page,
 * focus outline, zoom frame and scroll bars. Pages are built between initRules and releaseRules.
 * While statusFlags has 0x20 set, push builders create records through allocate, which puts
 * pending attribute rules in front, and append them to currentNode; pushing a box descends into it
 * until popNode. Layout runs in releaseBinding, at the end of a build and throttled by
 * checkRefresh. writeState and readState save and restore the page in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come only from the create factories, which run init. After resetAll or releaseAllSafe
 * the lists and navigator are null until reinit or readState calls init again.
 */
public final class ItemInfo {
   public String url = null;
   public Geometry urlInfo = null;
   public String baseUrl = null;
   /**
    * Request data. Slot 9 holds the int[] parameters that setParam, readParam and writeState use,
    * and readState puts url in slot 0. A non-null array makes isStoppable true.
    */
   public Object[] extras = null;
   public byte mark = -1;
   public byte kind = 0;
   public byte subKind = 0;
   /**
    * Bit set addressed by bit position through setStateBit, clearStateBit and hasStateBit. setKind
    * sets bit 8, which layout needs; releaseRules sets 2; setUrl sets or clears 12 for https;
    * markDirtyAll sets 15. Bits 3, 9, 11, 14 and 18 are only read here. The whole value is saved
    * and restored with the page.
    */
   private int stateFlags = 0;
   /**
    * Used in two styles: code here tests the masks 2, 4, 0x10 and 0x20 directly, while
    * setStatusBit and clearStatusBit take a bit position, so clearStatusBit(8) clears mask 256.
    * Mask 0x20 is set only while a page is being built, and mask 4 marks the zoomed-out view.
    */
   public int statusFlags = 0;
   public byte font = Geometry.defaultTextMode();
   public Node rootNode = null;
   /**
    * Holds page strings and bytes; text records store the 2-byte id that addBytes returns.
    * initRules opens its output, and releaseRules turns that output into the bytes array and
    * closes the streams.
    */
   public ItemBuffer buffer = null;
   /**
    * rowsA and rowsB hold short[] rows and rowsC holds int[] rows. In this class they are only
    * created, trimmed, cleared and saved.
    */
   public Vector rowsA = null;
   public Vector rowsB = null;
   public Vector rowsC = null;
   public PageNavigator navigator = null;
   /**
    * Byte arrays indexed by link id; textOf returns the entry for the focused link when asked for
    * its text.
    */
   public Vector extraRows = null;
   /**
    * Image byte data. groups refer to it by entry index, and flushPending empties it.
    */
   public Vector entries = null;
   /**
    * Each element is either a short[] of (item index, offset) pairs or an Integer entry index.
    * buildIndexGroups fills the Integer form, and buildGroupList adds a cursor for every short[]
    * form.
    */
   public Vector groups = null;
   /**
    * int[]{group, position} pairs that hold the current pair position of each short[] group.
    */
   public Vector groupCursors = null;
   /**
    * Object[] rows; readNode puts the box holding a type-62 record into slot 0 of the row that
    * record names.
    */
   public Vector formRows = null;
   /**
    * Page size in page pixels. setSizes only takes positive values, and updateZoom divides by
    * contentWidth, so it must stay non-zero.
    */
   public short contentWidth = 0;
   public int contentHeight = 0;
   /**
    * focusX and targetX shadow scrollX and scrollY. setHorizontalScroll and setVerticalScroll set
    * each pair together, paintOverlay copies them back to the scroll fields while zoomed out, and
    * moveFocus tests visibility against them.
    */
   public short focusX = 0;
   public int targetX = 0;
   public short scrollX = 0;
   public int scrollY = 0;
   /**
    * Top of the zoomed-out panel in page units; paintItem translates by it instead of by the
    * scroll offset while the view is not expanded.
    */
   public int viewY = 0;
   public int pendingTop = 0;
   /**
    * The viewY value captured when toggleDragDir flips the zoom.
    */
   public int minTop = 0;
   public short viewX = 0;
   /**
    * Display factor in 8.8 fixed point, where 256 is 1:1. updateZoom sets it to 256 * viewWidth /
    * contentWidth, so 64 shows the page at a quarter of its size.
    */
   public short zoom = 256;
   /**
    * Direction of the last zoom toggle: 1 when leaving the zoomed-out view, -1 when entering it,
    * and 0 before any toggle. Any non-zero value keeps isHorizontal true.
    */
   public byte zoomDirection = 0;
   /**
    * Factor of the view width against a 240-pixel layout in 8.8 fixed point; it rises above 256
    * only on wider screens (see init). addStyle passes it when storing rules.
    */
   public short scale = 256;
   /**
    * When 0, paintOverlay skips the zoom frame.
    */
   public byte frameMode = 1;
   public Vector auxList = null;
   public short markerSize = 20;
   public int markerPos = 0;
   public short cursorX = 20;
   public int cursorY = 0;
   /**
    * 104 or -1 means no pointer icon is drawn.
    */
   public byte icon = 104;
   public byte cursorState = 104;
   /**
    * Kept as chars. setTitle ignores empty text, so only resetAll clears it.
    */
   private char[] title = null;
   public short savedCurrentY = -1;
   public int savedCurrentX = -1;
   /**
    * Box that receives pushed items while building. Pushing a Node moves into it, popNode moves
    * back to its parent, and releaseRules clears it.
    */
   public Node currentNode = null;
   /**
    * Position in currentNode of the link opener that endLink will close; -1 when no link is open.
    */
   private short openBlockIndex = -1;
   /**
    * Position in the record row of the first option of the select being built. pushFlagged sets it
    * and endSelect resets it to -1.
    */
   private short choiceStart = -1;
   /**
    * Each element is a char[2][] whose slot 0 is the text. Rule 24 of a record holds the index of
    * its literal.
    */
   public Vector literals = null;
   /**
    * Vector of record rows, each a Vector of byte[] form records. Row 0 starts with a null
    * placeholder, and each pushLookup2 call adds a row whose element 0 is its type-16 form record.
    */
   public Vector records = null;
   public Vector tagList = null;
   public static final Hashtable CACHE = new Hashtable();
   public Vector workList = null;
   public Vector workStack = null;
   /**
    * int[4] work array while building. Slot 0 receives each record's payload offset from allocate,
    * slot 1 the current refresh interval, and slot 3 the time of the last refresh (see
    * checkRefresh).
    */
   public int[] cursor = null;
   /**
    * Focused item, given as a box and the index of one of its children; -1 means nothing is
    * focused.
    */
   public Node focusBlock = null;
   public int focusIndex = -1;
   /**
    * Focus as last painted by paintOverlay, or the fallback that moveFocus picked.
    */
   public Node lastSelNode = null;
   public int lastSelIndex = -1;
   /**
    * One-shot guards: bit 1 for flushPending, 2 for releaseAll and 4 for releaseAllSafe. Only init
    * resets them.
    */
   public byte lockFlags = 0;
   /**
    * Bits: 1 is the load flag, 2 marks an overlay set by setOverlay, 4 is tested by hasAnimBit and
    * 8 by hasBufferFlag.
    */
   public byte flags = 0;
   public Vector options = null;
   public byte hintMode = 0;
   public byte levelCount = 3;
   public byte level = 0;
   /**
    * -1 means the canvas background is used (see pickColor).
    */
   public int backgroundColor = -1;
   /**
    * Cleared before each root paint in paintItem.
    */
   public byte paintFlags = 0;
   public byte optionFlags = 0;
   /**
    * Set to -1 by flushPending and resetAll, and saved with the page.
    */
   public short savedIndex = -1;
   /**
    * The selected record and its box. writeState saves them as a child-index path, moveFocus finds
    * the record again with indexOfData, and resetPending submits the record.
    */
   public byte[] pendingBytes = null;
   public Node pendingNode = null;
   public String[] names = null;
   public boolean dirtyFlag = false;
   public Vector pendingStrings = null;
   /**
    * 0 makes moveFocus use fallbackNode and fallbackIndex; other values make it use pendingNode
    * and pendingBytes.
    */
   public byte pendingMode = -1;
   public Node fragmentNode = null;
   public int fragmentIndex = -1;
   public Node fallbackNode = null;
   public int fallbackIndex = -1;
   /**
    * Overlay screen whose event field points back here (see setOverlay).
    */
   public BaseScreen childScreen = null;
   /**
    * Styles shared by records. setRules adds an Attribute here and stores the returned index in
    * rule 0 of the next record.
    */
   public RuleSet ruleSet = new RuleSet();
   /**
    * Incremented by each layout pass while building and by each zoom toggle.
    */
   public int version = 0;
   // 2: a page whose links submit its first form (the navigation panel page); 1: cursor moves search the visible boxes
   public byte pageType = 0;
   // The box and index where SidebarStore.setAlign last set an alignment, and the alignment itself
   public Node alignBlock = null;
   public int alignIndex = -1;
   public byte align = 0;
   public CardList formElement;
   /**
    * Pending rules for the next record. ruleBits has one bit per rule id, ruleData holds each
    * rule's value bytes, and ruleSize counts the header bytes they will take, one id byte plus the
    * value each. allocate writes them out and clears them.
    */
   private byte[][] ruleData = null;
   private byte[] ruleBits = null;
   private int ruleSize = 0;
   // Width of each pending record rule (1-4 = that many bytes, 5 = length-prefixed bytes), by rule id.
   // Written only by setRules (0: style index) and pushRefs (20 name, 21 id, 22 flags, 24 literal index);
   // readers use Node.readInt(data, 22|24) with flag bits 1..16 and a short value index.
   public static final byte[] RULE_TYPES = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2};
   /**
    * Shared one-byte records with no rule header, pushed by pushT and newLine. Every push stores
    * this same array, so nothing may write into it.
    */
   private static byte[] RULE_START = {30};
   private static byte[] RULE_END = {2};
   public static final byte[] SHORT_PAIR_FIELDS = {2, 2};
   // Payload fields per record type (1 byte, 2 short, 4 int, 5 length-prefixed bytes), as the push* builders write them.
   // type 3 (pushCallFull): link id, attrs, flags
   public static final byte[] LINK_FIELDS = {2, 5, 1};
   // type 14 (pushDefaultNode): href, target, span (closeNode), state (PageNavigator.setLinkState), optional flag
   public static final byte[] linkSchema = {5, 5, 1, 1, 1};
   public static final byte[] selectSchema;
   public static final byte[] OPTION_FIELDS;
   public static final byte[] formSchema;
   public static final byte[] BYTES_FIELDS;
   public static final byte[] BYTE_FIELDS;
   public static final byte[] STORE_FIELDS;
   public static final byte[] inputSchema;
   public static final byte[] INPUT_FIELDS;
   public static final byte[] SHORT_BYTE_FIELDS;
   public static final byte[] relationSchema;
   public static final byte[] BYTES_FIELDS_ALT;
   public static final byte[] BYTES_FIELDS_SPARE;
   public static final byte[] BYTE_FIELDS_ALT;
   /**
    * View size in pixels, taken from the canvas at init; viewWidth is the width Node.layout
    * receives.
    */
   public short viewWidth;
   public short viewHeight;

   static {
      (new byte[1])[0] = 1;
      selectSchema = new byte[]{2, 2}; // type 9 (pushFlagged): first option, option count (closeChoice)
      OPTION_FIELDS = new byte[]{5, 5, 5, 1}; // type 10 (pushDialog): value, label, extra, flags
      formSchema = new byte[]{5, 5, 5, 1, 1}; // type 16 (rowBytes): href, target, extra, flags, method
      (new byte[1])[0] = 1;
      (new byte[1])[0] = 5;
      BYTES_FIELDS = new byte[]{5}; // types 4/5 (pushLinked, pushLinked0): value
      BYTE_FIELDS = new byte[]{1}; // type 13 (pushChoice): size
      STORE_FIELDS = new byte[]{2, 5, 1}; // type 17 (pushStore): link id, extra, flags
      inputSchema = new byte[]{2, 1, 1, 5}; // type 7 (pushCallEx): input mode, first, second, extra
      INPUT_FIELDS = new byte[]{1, 1, 5, 5, 4}; // type 6 (pushCallFull2): second, first, prefix, value, number
      SHORT_BYTE_FIELDS = new byte[]{2, 1}; // type 25 (pushDirectCall): id, value
      relationSchema = new byte[]{2, 1, 1, 5}; // type 24 (pushLocated): id, first, second, relations
      BYTES_FIELDS_ALT = new byte[]{5}; // type 28 (pushBytesSz): value
      BYTES_FIELDS_SPARE = new byte[]{5}; // type 27 (pushTextCmd): command
      byte[] spare = {};
      BYTE_FIELDS_ALT = new byte[]{1};
   }

   // The pointer icon (image icon - 78, 20 px like the resource icons) with its top-left corner at the cursor:
   // PageNavigator.moveCursor keeps cursorX/cursorY/cursorState in page coordinates, and paintOverlay copies
   // them to markerSize/markerPos/icon before drawing in the same coordinates.
   public final int[] iconBounds() {
      return new int[]{this.markerSize, this.markerPos, 20, 20};
   }

   /**
    * Tests flags bit 4; when it is set, paintBackground2 treats a page shorter than the view as
    * view-high.
    */
   public final boolean hasAnimBit() {
      return Geometry.hasFlag(this.flags, 4);
   }

   /**
    * Uses the page's own background unless it has none (-1) or the beginner setting is on; in
    * those cases it falls back to the canvas colour.
    */
   private int pickColor() {
      if (this.backgroundColor != -1 && !SettingsStore.isBeginner()) {
         return this.backgroundColor;
      }
      return GameCanvas.backgroundColor;
   }

   /**
    * All three overloads default the missing kind and subKind to 0 and run init on a new instance.
    */
   public static final ItemInfo create() {
      return create(0, 0);
   }

   public static final ItemInfo create(int kind) {
      return create(kind, 0);
   }

   public static final ItemInfo create(int kind, int subKind) {
      return (new ItemInfo()).init(kind, subKind);
   }

   private ItemInfo() {
   }

   /**
    * Rebuilds the lists, buffer, navigator and view sizes for the current kind. init does not
    * clear rootNode, the focus fields or the title.
    */
   public final void reinit() {
      this.init(this.kind, this.subKind);
   }

   private ItemInfo init(int kind, int subKind) {
      // Clears status mask 256 (bit position 8). The other status bits are kept, and 0x10 is added
      // below.
      this.clearStatusBit(8);
      this.setKindSub(kind, subKind);
      this.navigator = new PageNavigator(this);
      this.buffer = new ItemBuffer();
      this.rowsA = new Vector();
      this.rowsB = new Vector();
      this.rowsC = new Vector();
      this.formRows = new Vector();
      this.extraRows = new Vector();
      this.entries = new Vector();
      this.groups = new Vector();
      this.groupCursors = new Vector();
      this.auxList = new Vector();
      this.literals = new Vector();
      this.records = new Vector();
      // Row 0 gets a null placeholder, so form records pushed to record 0 or to a negative record
      // get positions from 1.
      Vector firstRecord;
      (firstRecord = new Vector()).addElement(null);
      this.records.addElement(firstRecord);
      // The view takes the canvas width and page height. Content starts at the same size, so zoom
      // stays 256 until updateZoom runs.
      this.viewWidth = (short) GameCanvas.getInstance().canvasWidth;
      this.viewHeight = (short) GameCanvas.getInstance().pageHeight;
      this.contentWidth = this.viewWidth;
      this.contentHeight = this.viewHeight;
      this.font = Geometry.defaultTextMode();
      this.statusFlags |= 0x10;
      // Layout scale against a 240-pixel width: a width of 360 gives (360 << 8) / 240 = 384, which
      // is 1.5x. A width of 240 or less stays at 256.
      this.scale = (short) (this.viewWidth > 240 ? (this.viewWidth << 8) / 240 : 256);
      this.lockFlags = 0;
      this.ruleSet = new RuleSet();
      return this;
   }

   /**
    * Setting a kind also sets state bit 8, which releaseBinding needs before it lays out the tree.
    */
   public final void setKind(int kind) {
      this.kind = (byte) kind;
      this.setStateBit(8);
   }

   /**
    * Sets flags bit 2 and links the overlay back through its event field; isGroupItem needs both.
    */
   public final void setOverlay(BaseScreen overlay) {
      this.flags |= 2;
      this.childScreen = overlay;
      this.childScreen.event = this;
   }

   public final void addOptionFlags(int flags) {
      this.optionFlags |= flags;
   }

   /**
    * State bit 15 keeps shouldShowMenu false.
    */
   public final void markDirtyAll() {
      this.setStateBit(15);
   }

   /**
    * Takes bit positions, not masks: setStateBit(12) sets 1 << 12.
    */
   public final void setStateBit(int bit) {
      this.stateFlags |= 1 << bit;
   }

   public final void clearStateBit(int bit) {
      this.stateFlags = Geometry.clearMask(this.stateFlags, 1 << bit);
   }

   public final boolean hasStateBit(int bit) {
      return Geometry.hasFlag(this.stateFlags, 1 << bit);
   }

   public final void setStatusBit(int bit) {
      this.statusFlags |= 1 << bit;
   }

   public final void clearStatusBit(int bit) {
      this.statusFlags = Geometry.clearMask(this.statusFlags, 1 << bit);
   }

   public final boolean hasStatusBit(int bit) {
      return Geometry.hasFlag(this.statusFlags, 1 << bit);
   }

   public final void setKindSub(int kind, int subKind) {
      this.setKind(kind);
      this.subKind = (byte) subKind;
   }

   /**
    * Sizes the buffer from an expected byte count. Kind 1 divides by 20, kind 2 with subKind 2 by
    * 6, and other kinds by 7, so 7000 bytes for kind 0 give a limit of 1000.
    */
   public final void ensureBuffer(long size) {
      long divisor;
      if (this.isKindOne()) {
         divisor = 20L;
      } else if (this.isKindTwoLast()) {
         divisor = 6L;
      } else {
         divisor = 7L;
      }

      int limit = (int) (size / divisor);
      // Replaces the buffer only while building, only when the current buffer has no limit yet,
      // and only when the new limit is positive; the old buffer object is dropped.
      if (Geometry.hasFlag(this.statusFlags, 32) && this.buffer != null && this.buffer.limit == 0 && this.buffer.limit < limit) {
         this.buffer = new ItemBuffer(limit);
      }
   }

   /**
    * Zero or negative values leave that dimension as it is, so setWidth changes only the width.
    */
   public final void setSizes(int newWidth, int newHeight) {
      if (newWidth > 0) {
         this.contentWidth = (short) newWidth;
      }

      if (newHeight > 0) {
         this.contentHeight = newHeight;
      }
   }

   public final void setWidth(int newWidth) {
      this.setSizes(newWidth, 0);
   }

   /**
    * True only after a finished build (state 2), with state 3 clear, the view zoomed out, and
    * content more than twice the view width. A 600-wide page in a 240 view qualifies; a 480-wide
    * page does not.
    */
   public final boolean needsScroll() {
      return !this.hasStateBit(3) && this.hasStateBit(2) && this.zoom < 256 && this.contentWidth > this.viewWidth << 1;
   }

   /**
    * The expanded view is the normal 1:1 view, where status mask 4 is clear.
    */
   public final boolean isExpanded() {
      return !Geometry.hasFlag(this.statusFlags, 4);
   }

   public final boolean isHorizontal() {
      return Geometry.hasFlag(this.statusFlags, 4) || this.zoomDirection != 0;
   }

   /**
    * Enters the zoomed-out view only when zoom is below 256, so a page that fits the width never
    * switches.
    */
   public final void markZoom() {
      if (this.zoom < 256) {
         this.statusFlags |= 4;
      }
   }

   /**
    * Flips between the zoomed-out and normal views. zoomDirection records which way, minTop keeps
    * the current panel top, and version changes. The canvas layout is refreshed even when zoom is
    * 256 and nothing flips.
    */
   public final void toggleDragDir() {
      if (this.zoom < 256) {
         this.zoomDirection = (byte) (Geometry.hasFlag(this.statusFlags, 4) ? 1 : -1);
         this.minTop = this.viewY;
         this.statusFlags ^= 4;
         ++this.version;
      }

      GameCanvas.getInstance().updateLayout();
   }

   /**
    * Recomputes zoom so the content width fits the view; for example, 240 / 960 gives 64. It then
    * raises contentHeight to at least the page height the panel covers at that zoom, which is 4 x
    * viewHeight here. Returns needsScroll.
    */
   public final boolean updateZoom() {
      this.zoom = (short) (256 * this.viewWidth / this.contentWidth);
      this.contentHeight = Math.max(this.contentHeight, this.panelHeight(this.viewHeight));
      return this.needsScroll();
   }

   /**
    * pageStep, extentFor and panelHeight turn a screen distance into page units by dividing by
    * zoom, so 100 at zoom 64 becomes 400. snapY does the same and adds viewY.
    */
   public final int pageStep(int value) {
      return (value << 8) / this.zoom;
   }

   public final int snapY(int value) {
      return this.viewY + (value << 8) / this.zoom;
   }

   public final int extentFor(int value) {
      return (value << 8) / this.zoom;
   }

   public final int panelHeight(int value) {
      return (value << 8) / this.zoom;
   }

   /**
    * The scaleUp family maps page units to screen units: 400 at zoom 64 becomes 100.
    */
   public final int scaleUp(int value) {
      return value * this.zoom >> 8;
   }

   /**
    * Maps a page y into the zoomed panel around viewY. With viewY 1000 and zoom 64, 1400 becomes
    * 1000 + (400 * 64 >> 8) = 1100.
    */
   private int mapY(int value) {
      return this.viewY + ((value - this.viewY) * this.zoom >> 8);
   }

   public final int scaleUpX(int value) {
      return value * this.zoom >> 8;
   }

   public final int scaleUpY(int value) {
      return value * this.zoom >> 8;
   }

   public final int scaleUpZ(int value) {
      return value * this.zoom >> 8;
   }

   /**
    * Applies only on a touch UI and never while state bit 15 is set. The menu is then shown in
    * stage 1 of a page that needs no zoom scroll, in the expanded view of a page that does, or
    * when content is wider than the view without needing zoom scroll.
    */
   public final boolean shouldShowMenu() {
      return Platform.isTouchUi() && !this.hasStateBit(15) && (!this.needsScroll() && SettingsStore.stage == 1 || this.needsScroll() && this.isExpanded() || !this.needsScroll() && this.contentWidth > this.viewWidth);
   }

   public final void beginPage() {
      this.initRules(1);
   }

   /**
    * Starts a build: sets up rule storage, opens the buffer and creates the work arrays. Mode 1
    * pushes a root box with a default style; mode 2 with state 14 pushes two boxes around the
    * navigation panel; other modes push nothing. releaseRules must get the same mode so that it
    * pops the same number of boxes.
    */
   public final void initRules(int mode) {
      // Does nothing while a build is already open, so a nested call keeps the first build's
      // state.
      if (Geometry.hasFlag(this.statusFlags, 32)) {
         return;
      }

      this.ruleData = new byte[RULE_TYPES.length][];
      // One bit per rule id, rounded up to whole bytes, so 25 ids need 4 bytes.
      this.ruleBits = new byte[RULE_TYPES.length + 7 >> 3];
      this.ruleSize = 0;
      this.buffer.open();
      this.cursor = new int[4];
      this.workStack = new Vector();
      this.workList = new Vector();
      this.statusFlags |= 0x20;
      if (mode == 1) {
         Attribute rule = new Attribute();
         if (this.hasStateBit(11)) {
            rule.set(41, 1000, (byte) 9);
            rule.set(39, 1000, (byte) 9);
         } else {
            rule.set(38, 2000, (byte) 9);
            rule.set(41, 1000, (byte) 9);
            rule.set(39, 1000, (byte) 9);
         }

         // The style stays pending and ends up in rule 0 of the root box pushed below.
         this.addStyle(rule);
      } else {
         // Without state 14, mode 2 returns here, after the build state is set but before any box
         // is pushed.
         if (mode != 2 || !this.hasStateBit(14)) {
            return;
         }

         // Pushes an outer box for the panel and, after buildPanel, an inner box for the page
         // content.
         this.pushEmpty1();
         NavShortcutStore.getInstance().buildPanel(this);
      }

      this.pushEmpty1();
   }

   public final void endPage() {
      this.releaseRules(1);
   }

   /**
    * Ends a build. It pops the boxes initRules opened for this mode, runs a shallow and then a
    * deep layout pass, drops the work state, trims the lists and freezes the buffer. It does
    * nothing unless a build is open.
    */
   public final void releaseRules(int mode) {
      if (!Geometry.hasFlag(this.statusFlags, 32)) {
         return;
      }

      if (mode != 1) {
         if (mode == 2 && this.hasStateBit(14)) {
            this.popNode();
            // countAds runs between the two pops, while only the panel box is still open.
            GameCanvas.getInstance().getSettings().countAds(this);
            this.popNode();
         }
      } else {
         this.popNode();
      }

      // The shallow pass lays out first; the deep pass then invalidates the matching nested boxes
      // and lays out again in mode 1.
      this.releaseBinding(false);
      this.releaseBinding(true);
      this.cursor = null;
      this.workStack.removeAllElements();
      this.workStack = null;
      this.workList.removeAllElements();
      this.workList = null;
      this.statusFlags = Geometry.clearMask(this.statusFlags, 32);
      // State bit 2 marks a finished build; needsScroll depends on it.
      this.setStateBit(2);
      if (this.records != null) {
         this.records.trimToSize();
      }

      if (this.literals != null) {
         this.literals.trimToSize();
      }

      if (this.formRows != null) {
         this.formRows.trimToSize();
      }

      if (this.rowsA != null) {
         this.rowsA.trimToSize();
      }

      if (this.rowsB != null) {
         this.rowsB.trimToSize();
      }

      if (this.rowsC != null) {
         this.rowsC.trimToSize();
      }

      if (this.extraRows != null) {
         this.extraRows.trimToSize();
      }

      if (this.entries != null) {
         this.entries.trimToSize();
      }

      if (this.groups != null) {
         this.groups.trimToSize();
      }

      if (this.auxList != null) {
         this.auxList.trimToSize();
      }

      if (this.buffer != null) {
         ItemBuffer buf = this.buffer;
         // Keeps bytes that are already frozen; otherwise it takes the output stream's content
         // before the streams are closed and dropped.
         buf.bytes = buf.bytes != null ? buf.bytes : buf.out.toByteArray();
         Geometry.closeQuietly(buf.out);
         Geometry.closeQuietly(buf.out2);
         buf.out = null;
         buf.out2 = null;
      }

      this.currentNode = null;
      this.ruleData = null;
      this.ruleBits = null;
      this.ruleSize = 0;
   }

   /**
    * Runs a shallow layout pass without ending the build.
    */
   public final void flush() {
      this.releaseBinding(false);
   }

   /**
    * Lays out the tree at the view width and updates contentHeight, but only while building, with
    * a ruleSet, a root and state bit 8. version changes on every call made while building, even
    * when no layout happened.
    */
   private void releaseBinding(boolean deep) {
      if (Geometry.hasFlag(this.statusFlags, 32) && this.ruleSet != null) {
         if (this.rootNode != null && this.hasStateBit(8)) {
            // The root is placed at 0,0 before each layout.
            this.rootNode.moveTo(0, 0);
            int layoutMode;
            if (!deep) {
               layoutMode = 0;
            } else {
               Node[] nodes = new Node[]{this.rootNode};
               int[] indexes = new int[]{-1};

               // Repeatedly searches from the root for boxes matching the 524288 mask. Each found
               // child is invalidated and becomes the new search node with index -1, so the search
               // continues inside it.
               while (this.navigator.findTargetAt(this.rootNode, 524288L, (int[]) null, nodes, indexes, 1) != null) {
                  ((Node) nodes[0].children[indexes[0]]).invalidate();
                  nodes[0] = (Node) nodes[0].children[indexes[0]];
                  indexes[0] = -1;
               }

               layoutMode = 1;
            }

            this.rootNode.layout(this.viewWidth, layoutMode, this);
            this.contentHeight = Node.contentHeight(this.rootNode, this);
         }

         ++this.version;
      }
   }

   /**
    * Lays out the partial page while it is still loading, at growing intervals: after each pass
    * the wait doubles from 50 ms (50, 100, 200 ...) up to 32767 ms. Returns true only when it ran
    * a pass; outside a build or on any exception it returns false.
    */
   public final boolean checkRefresh() {
      try {
         int now;
         // cursor[3] holds the time of the last pass and cursor[1] the wait. Both start at 0, so
         // the first qualifying record triggers a pass at once.
         if (!Geometry.hasFlag(this.statusFlags, 32) || Math.abs((now = (int) System.currentTimeMillis()) - this.cursor[3]) <= this.cursor[1]) {
            return false;
         }

         this.releaseBinding(false);
         GameCanvas.getInstance().requestRepaint(112);
         if (this.cursor[1] == 0) {
            this.cursor[1] = 50;
         } else {
            this.cursor[1] = this.cursor[1] << 1;
         }

         if (this.cursor[1] > 32767) {
            this.cursor[1] = 32767;
         }

         this.cursor[3] = now;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Paints the page into the dirty rectangles in rects. Without a usable root it shows the canvas
    * background, or a loading spinner and text when the current page's state is non-zero. With a
    * root it translates to the scroll offset, or to viewY when zoomed out, and repaints the root
    * only inside each rectangle.
    */
   public final void paintItem(Painter painter, Vector rects) {
      painter.save();
      painter.clipRect(0, 0, this.viewWidth, this.viewHeight);
      if (!this.hasRoot()) {
         painter.setColor(GameCanvas.backgroundColor);
         painter.fillRect(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
         if (GameCanvas.getInstance().currentPage().state == 0) {
            GameCanvas.getInstance().paintBackground(painter, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
         } else {
            // Eight 6x6 dots on a circle of radius 9 (spinner 24 px high, the text below it), light to dark;
            // one colour per position, since loadingFrame cycles by colors.length and the position by offsetsX.length.
            int[] colors = {0xE6E6E6, 0xD2D2D2, 0xBEBEBE, 0xAAAAAA, 0x969696, 0x7D7D7D, 0x646464, 0x4B4B4B};
            int[] offsetsX = {-3, 3, 6, 3, -3, -9, -12, -9};
            int[] offsetsY = {0, 3, 9, 15, 18, 15, 9, 3};
            String text = ResourceCache.getString(192);
            // The loading text width and font height are measured once and kept in GameCanvas.
            if (GameCanvas.loadingTextWidth == -1) {
               byte font;
               GameCanvas.loadingTextWidth = (short) Geometry.stringWidth(font = GameCanvas.modeFlag, text);
               GameCanvas.loadingFontHeight = (short) Geometry.fontHeight(font);
            }

            int frame = GameCanvas.loadingFrame;
            int centerX = this.scrollX + (this.viewWidth >> 1);
            int top = this.viewHeight - 14 - GameCanvas.loadingFontHeight >> 1;
            byte start;
            // Spinner: one dot per color, offset by the current animation frame
            for (int step = start = GameCanvas.loadingFrame; step < start + colors.length; step++) {
               int offset;
               // offset runs from 0 to 7, so each dot gets one of the eight colours, lightest
               // first.
               painter.setColor(colors[(offset = step - start) < colors.length ? offset : colors.length]);
               // frame starts at loadingFrame and advances before each dot is drawn. The lightest
               // dot therefore sits one position after loadingFrame and the darkest on it, and
               // advancing the stored frame by one each paint turns the ring.
               frame++;
               frame %= offsetsX.length;
               // Two crossing rectangles, 6x4 and 4x6, give each dot cut corners.
               painter.fillRect(centerX + offsetsX[frame], top + offsetsY[frame] + 1, 6, 4);
               painter.fillRect(centerX + offsetsX[frame] + 1, top + offsetsY[frame], 4, 6);
            }

            int textX = this.scrollX + (this.viewWidth - GameCanvas.loadingTextWidth >> 1);
            painter.setColor(2763318);
            painter.setFont(GameCanvas.modeFlag);
            painter.drawString(text, textX, top + 25 + 14);
            GameCanvas.loadingFrame = (byte) (++GameCanvas.loadingFrame % colors.length);
            GameCanvas.getInstance().paintBackground(painter, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
         }
      } else {
         // The painter's translation is saved and reset here and restored after painting.
         int savedX = painter.translateX;
         int savedY = painter.translateY;
         painter.translate(0, 0);
         // The expanded view scrolls by scrollX and scrollY; the zoomed-out view scrolls only by
         // viewY, and x and y are scaled per call.
         if (this.isExpanded()) {
            painter.translate(-this.scrollX, -this.scrollY);
         } else {
            painter.translate(0, -this.viewY);
         }

         if (rects != null && rects.size() != 0) {
            boolean zoomed = this.isHorizontal();
            painter.setFont(this.font);
            painter.saveClip();

            for (int i = 0; i < rects.size(); ++i) {
               int[] rect;
               // Null entries and rectangles with zero height are skipped.
               if ((rect = (int[]) rects.elementAt(i)) != null && rect[3] != 0) {
                  if (zoomed) {
                     // Zoomed out, the rectangle is in page units, so its clip is mapped into the
                     // panel. The fill covers the whole canvas from viewX/viewY, limited by that
                     // clip.
                     painter.clipRect(this.scaleUp(rect[0]), this.mapY(rect[1]), this.scaleUpZ(rect[2]) + 1, this.scaleUpZ(rect[3]) + 1);
                     painter.setColor(this.pickColor());
                     painter.fillRect(this.viewX, this.viewY, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
                  } else {
                     painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
                     painter.setColor(this.pickColor());
                     painter.fillRect(rect[0], rect[1], rect[2], rect[3]);
                  }

                  this.paintFlags = 0;
                  if (!zoomed) {
                     // In the normal view, the width and height passed to the root are limited to
                     // the view size.
                     this.rootNode.paint(painter, this, rect[0], rect[1], Math.min(rect[2], this.viewWidth), Math.min(rect[3], this.viewHeight), 2);
                  } else {
                     this.rootNode.paint(painter, this, rect[0], rect[1], rect[2], rect[3], 2);
                  }

                  // The canvas background hook is then called for the same area: the whole canvas
                  // when zoomed out, the rectangle otherwise.
                  GameCanvas.getInstance().paintBackground(painter, zoomed ? (int) this.viewX : rect[0], zoomed ? this.viewY : rect[1],
                        zoomed ? GameCanvas.getInstance().getWidth() : rect[2], zoomed ? GameCanvas.getInstance().getHeight() : rect[3]);
               }
            }

            painter.restoreClip();
         }

         painter.setTranslation(savedX, savedY);
      }

      painter.restore();
   }

   /**
    * Draws the focus outline. It grows the focused item's part rectangles, merges them into one
    * shape by sweeping over sorted vertical edges, draws the border of that union, tints covered
    * parts where supported, and may add a hint label. A forcedWidth above 0 replaces every part's
    * width.
    */
   private void drawIcons(Painter painter, int forcedWidth) {
      int[] rect = new int[4];
      // Flat list of 5-int entries: x, top, bottom, +1/-1 (edge start/end), fill delta
      Vector edges = new Vector();
      int top = Integer.MAX_VALUE;
      boolean showHint = false;
      // Parts taller than this (two text lines plus 2) and wider than 40 count as large, and no
      // tint is tiled where a large part lies.
      int minHeight = 2 + (Geometry.fontHeight(this.font) << 1);
      Vector items;
      int count;
      // Single-part items grow by 2 px, multi-part items by 3 px.
      int inset = (count = (items = this.boundsOf(this.focusBlock, this.focusIndex)).size()) == 1 ? 2 : 3;

      for (int i = 0; i < count; ++i) {
         Object[] item;
         byte[] data = (byte[]) (item = (Object[]) items.elementAt(i))[0];
         rect = (int[]) item[1];
         if (forcedWidth > 0) {
            rect[2] = forcedWidth;
         }

         // A single link or store part wider than the canvas shows the hint when its link has
         // data.
         if (isBitType4(data[0]) && rect[2] > GameCanvas.getInstance().canvasWidth && count == 1) {
            int linkId = Node.intAttribute(data, data[0] == 3 ? LINK_FIELDS : STORE_FIELDS, 0);
            showHint = this.navigator.linkData(linkId) != null;
         }

         // Types in this mask are only shifted one pixel up and left; the others grow by the
         // inset.
         if ((1L << data[0] & 0x2050000000000030L) != 0L) {
            --rect[0];
            rect[1] = rect[1] - 1;
         } else {
            // Grows left by the inset and widens by 2 * inset - 2, so x 10 and width 50 with inset
            // 2 become x 8 and width 52. A part closer to the edge than the inset is pinned to 0
            // instead.
            if (rect[0] >= inset) {
               rect[0] -= inset;
               rect[2] = rect[2] + ((inset << 1) - 2);
            } else {
               rect[2] += 2 * rect[0] - 2;
               rect[0] = 0;
            }

            if (rect[1] >= inset) {
               rect[1] -= inset;
               rect[3] = rect[3] + ((inset << 1) - 2);
            } else {
               rect[3] += 2 * rect[1] - 2;
               rect[1] = 0;
            }

            // The right edge is clipped to the view's right side minus the inset.
            if (rect[0] + rect[2] > this.scrollX + this.viewWidth - inset) {
               rect[2] = this.scrollX + this.viewWidth - inset - rect[0];
            }
         }
      }

      // Inserts each part's left edge before the first edge at or right of it, and its right edge
      // before the first edge right of it, which keeps the list sorted by x.
      int itemIndex = 0;
      while (itemIndex < count) {
         rect = (int[]) ((Object[]) items.elementAt(itemIndex))[1];
         top = Math.min(top, rect[1]);
         int left;
         int right = (left = rect[0]) + rect[2];
         int pos = 0;

         while (true) {
            int edge = 2147483646;
            if (pos < edges.size()) {
               edge = (Integer) edges.elementAt(pos);
            }

            if (edge >= left) {
               edges.insertElementAt(new Integer(left), pos++);
               edges.insertElementAt(new Integer(rect[1]), pos++);
               edges.insertElementAt(new Integer(rect[1] + rect[3]), pos++);
               edges.insertElementAt(new Integer(1), pos++);
               edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? 1 : 0), pos++);
               // left becomes MAX_VALUE so the start edge is inserted only once while the scan
               // continues toward the right edge.
               left = Integer.MAX_VALUE;
            }

            if (edge > right) {
               // The five values are inserted at the same position in reverse order, so they read
               // right, top, bottom, -1, fill.
               edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? -1 : 0), pos);
               edges.insertElementAt(new Integer(-1), pos);
               edges.insertElementAt(new Integer(rect[1] + rect[3]), pos);
               edges.insertElementAt(new Integer(rect[1]), pos);
               edges.insertElementAt(new Integer(right), pos);
               ++itemIndex;
               break;
            }

            pos += 5;
         }
      }

      // Sweeps rows downward. Each pass handles the horizontal line at top and the band from
      // prevRow to top, then moves to the nearest edge top or bottom below.
      int prevRow = top;
      int nextRow;
      for (; top != Integer.MAX_VALUE; top = nextRow) {
         nextRow = Integer.MAX_VALUE;
         int x = 0;
         int coverBelow = 0;
         int coverAbove = 0;
         int fillDepth = 0;
         int fillAdd = 0;
         int index = 0;

         // Walks the edges left to right, taking together all edges within one pixel of the first.
         // After a group, coverBelow counts parts covering the band above the line and coverAbove
         // counts parts covering the band below it, both for the segment to the right.
         while (index < edges.size()) {
            int prevBelow = coverBelow;
            int prevAbove = coverAbove;
            int edgeX = ((Integer) edges.elementAt(index)).intValue() + 1;
            // fillDepth takes the previous group's fill changes only now, so it describes the
            // segment being closed.
            fillDepth += fillAdd;
            fillAdd = 0;

            do {
               ++index;
               int from = (Integer) edges.elementAt(index++);
               int to = (Integer) edges.elementAt(index++);
               int delta = (Integer) edges.elementAt(index++);
               int fill = (Integer) edges.elementAt(index++);
               if (from > top) {
                  nextRow = Math.min(nextRow, from);
               }

               if (to > top) {
                  nextRow = Math.min(nextRow, to);
               }

               if (from < top && to >= top) {
                  coverBelow += delta;
                  fillAdd += fill;
               }

               if (from <= top && to > top) {
                  coverAbove += delta;
               }
            } while (index < edges.size() && ((Integer) edges.elementAt(index)).intValue() <= edgeX);

            --edgeX;
            // Tints the finished band segment when parts cover it and no large part does. The tile
            // image is built once and cached.
            if (fillDepth == 0 && prevBelow > 0) {
               Image image = null;
               if (Platform.lacksCapability3() && (image = GameCanvas.getInstance().cachedImages[15]) == null) {
                  Image base;
                  Graphics graphics;
                  (graphics = (base = Image.createImage(16, 16)).getGraphics()).setColor(SettingsStore.counters[21]);
                  graphics.fillRect(0, 0, base.getWidth(), base.getHeight());
                  image = Geometry.makeIcon(20, base);
                  GameCanvas.getInstance().cachedImages[15] = image;
               }

               if (image != null) {
                  painter.save();
                  painter.clipRect(x + 1, prevRow + 1, edgeX - x, top - prevRow);

                  for (int tileY = prevRow; tileY <= top; tileY += image.getHeight()) {
                     for (int tileX = x; tileX <= edgeX; tileX += image.getWidth()) {
                        painter.drawImage(image, tileX, tileY, 20);
                     }
                  }

                  painter.restore();
               }
            }

            painter.setColor(SettingsStore.counters[25]);
            // Draws a vertical border where the band's coverage changes at this x.
            if ((prevBelow != 0) != (coverBelow != 0)) {
               painter.fillRect(edgeX, prevRow + 1, 2, top - prevRow);
            }

            // Draws a horizontal border along the segment where coverage above and below the line
            // differs.
            if ((prevBelow != 0) != (prevAbove != 0)) {
               painter.fillRect(x + 1, top, edgeX - x, 2);
            }

            x = edgeX;
         }

         prevRow = top;
      }

      // The hint goes in the corner of the last part's rectangle, and only on kind-2 pages without
      // state bit 3.
      if (showHint && !this.hasStateBit(3) && this.kind == 2) {
         painter.save();
         painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
         String hint = ResourceCache.getString(120);
         painter.setColor(SettingsStore.counters[298]);
         painter.fillRect(rect[0] + 3, rect[1] + 3, Geometry.stringWidth(0, hint) + 2, Geometry.fontHeight(0) + 4);
         painter.setColor(16777215);
         painter.setFont(Geometry.font(0, 8));
         painter.drawString(hint, rect[0] + 4, rect[1] + 4);
         painter.restore();
      }
   }

   /**
    * Gives the page position of a child. A nested box gives its own offset. A type-32 record adds
    * the chosen part's position to its box's offset; any other record adds its slot position.
    */
   public final int[] nodeOffset(Node node, int index, int part) {
      if (node.children[index] instanceof Node) {
         return this.nodeOffset((Node) node.children[index]);
      }

      int[] offset = this.nodeOffset(node);
      if (((byte[]) node.children[index])[0] == 32) {
         short[] xs = node.partXs(index, this);
         int[] ys = node.partYs(index, this);
         offset[0] += xs[part];
         offset[1] = offset[1] + ys[part];
      } else {
         offset[0] += node.xs[index];
         offset[1] = offset[1] + node.ys[index];
      }

      return offset;
   }

   public final int[] nodeOffset(Node node, int index) {
      return this.nodeOffset(node, index, 0);
   }

   public final int[] nodeOffset(Node node) {
      return offsetBetween(this.rootNode, node);
   }

   /**
    * Sums the offsets of node and its ancestors up to root. The walk stops before root and before
    * any node without a parent, so a top node's own offset is never added.
    */
   public static int[] offsetBetween(Node root, Node node) {
      int[] offset = new int[2];

      for (; node != null && node.parent != null && node != root; node = node.parent) {
         offset[0] += Node.offsetX(node);
         offset[1] += Node.offsetY(node);
      }

      return offset;
   }

   public final Vector boundsOf(Node node, int index) {
      return this.collectItemsFrom(node, index, 0);
   }

   /**
    * Collects {record, bounds} pairs for the item at index: one pair for a plain record and one
    * per part for type 32. For a link opener (14) it collects the records after it, up to the
    * closing 15. Bounds are page positions when relative is 0 and positions inside node otherwise.
    * Only types accepted by isBitType, or types 24 and 25, are included; a null node gives null.
    */
   private Vector collectItemsFrom(Node node, int index, int relative) {
      if (node != null && index >= 0 && index <= node.count) {
         byte[] first = bytesAt(node, index);
         int block = 0;
         if (first[0] == 14) {
            ++index;
            block = 1;
         }

         Vector result = new Vector();
         int[] origin = new int[2];
         if (relative == 0) {
            origin = this.nodeOffset(node);
         }

         byte[] data;
         do {
            // Running out of records returns what has been found so far.
            if ((data = bytesAt(node, index)) == null) {
               return result;
            }

            if (data[0] == 32) {
               short[] xs = node.partXs(index, this);
               int[] ys = node.partYs(index, this);
               short[] widths = node.partWidths(index, this);
               int[] heights = node.partHeights(index, this);

               for (int part = 0; part < xs.length; ++part) {
                  int[] bounds;
                  (bounds = new int[4])[0] = xs[part] + origin[0];
                  bounds[1] = ys[part] + origin[1];
                  bounds[2] = widths[part];
                  bounds[3] = heights[part];
                  if (isBitType(data[0]) || data[0] == 24 || data[0] == 25) {
                     result.addElement(new Object[]{data, bounds});
                  }
               }
            } else {
               int[] bounds = new int[4];
               bounds[0] = node.xs[index] + origin[0];
               bounds[1] = node.ys[index] + origin[1];
               bounds[2] = node.widths[index];
               bounds[3] = node.heights[index];
               if (isBitType(data[0]) || data[0] == 24 || data[0] == 25) {
                  result.addElement(new Object[]{data, bounds});
               }
            }

            // Plain items stop after one record; link blocks stop after the closing record or at
            // the box's last child.
            ++index;
         } while (block != 0 && data[0] != 15 && index < node.count);

         return result;
      }
      return null;
   }

   /**
    * Returns the focused link's extraRows text, resolved against baseUrl only when
    * Geometry.isAbsoluteUrl accepts it.
    */
   public final String resolvedText() {
      String text;
      if (Geometry.hasText(text = Geometry.toText(this.textOf(0))) && Geometry.isAbsoluteUrl(text)) {
         text = Geometry.resolveUrl(this.baseUrl, text);
      }

      return text;
   }

   public final byte[] getText() {
      return this.textOf(1);
   }

   /**
    * Works only for a visible, focused link opener. It finds the image record (type 3) inside the
    * link and returns its extraRows entry when which is 0, or navigator.linkData for other values;
    * otherwise it returns null.
    */
   private byte[] textOf(int which) {
      if (this.focusBlock != null && this.focusIndex != -1) {
         if (!this.isVisibleAt(this.focusBlock, this.focusIndex)) {
            return null;
         }

         if (this.currentBytes()[0] == 14) {
            Node[] nodes = new Node[]{this.focusBlock};
            int[] indexes = new int[]{this.focusIndex};
            byte[] data;
            if ((data = this.navigator.findTarget(this.rootNode, 32776L, nodes, indexes)) != null && data[0] == 3) {
               int linkId = Node.intAttribute(data, LINK_FIELDS, 0);
               if (which == 0) {
                  return (byte[]) this.extraRows.elementAt(linkId);
               }

               return this.navigator.linkData(linkId);
            }
         }

         return null;
      }
      return null;
   }

   /**
    * Returns an empty string when the focus is not visible. A link returns its href, resolved as
    * in resolvedText; a type-60 slot returns the label in slot 1 of its current item; other
    * records return null.
    */
   public final String getLabel() {
      if (!this.isVisibleAt(this.focusBlock, this.focusIndex)) {
         return "";
      }

      byte[] data;
      if ((data = this.currentBytes()) != null) {
         if (data[0] == 14) {
            String text;
            if (Geometry.isAbsoluteUrl(text = Node.stringAttribute(data, linkSchema, 0))) {
               return Geometry.resolveUrl(this.baseUrl, text);
            }

            return text;
         }

         if (data[0] == 60) {
            Object[] info;
            if ((info = GameCanvas.getInstance().getSettings().currentItem(this, data)) == null) {
               return null;
            }

            return (String) info[1];
         }
      }

      return null;
   }

   /**
    * Joins the text of consecutive type-0 records found from index and stops at the first match
    * that is not text. nodes and indexes carry the search position between findTarget calls.
    */
   private String readText(Node node, int index) {
      StringBuffer text = new StringBuffer();
      Node[] nodes = new Node[]{node};
      int[] indexes = new int[]{index};

      byte[] data;
      while ((data = this.navigator.findTarget(node, 4295000065L, nodes, indexes)) != null && data[0] == 0) {
         text.append(Node.readString(data, this));
      }

      return text.toString();
   }

   /**
    * Text of the focused item: link text for a link, the field value for types 7 and 8, otherwise
    * null.
    */
   public final String getTextPayload() {
      byte[] data;
      if ((data = this.currentBytes()) == null) {
         return null;
      }

      if (data[0] == 14) {
         return this.readText(this.focusBlock, this.focusIndex);
      }

      if (data[0] != 8 && data[0] != 7) {
         return null;
      }

      return this.navigator.fieldValue(data);
   }

   /**
    * Searches boxes matching the 16384 mask from the root and focuses the first one whose text
    * contains the string. Returns whether one was found.
    */
   public final boolean containsText(String text) {
      boolean found = false;
      Node[] nodes = new Node[]{this.rootNode};
      int[] indexes = new int[]{-1};

      while (this.navigator.findTargetAt(this.rootNode, 16384L, (int[]) null, nodes, indexes, 1) != null) {
         if (this.readText(nodes[0], indexes[0]).indexOf(text) != -1) {
            found = true;
            break;
         }
      }

      if (found) {
         this.navigator.setFocus(nodes[0], indexes[0], 0);
      }

      return found;
   }

   public final String getStringAt(short id) {
      return this.buffer.getString(id);
   }

   /**
    * Last child of the box being built; currentNode must not be null.
    */
   public final byte[] lastBytes() {
      return bytesAt(this.currentNode, this.currentNode.count - 1);
   }

   /**
    * A nested box answers with its own data record; an out-of-range index or a null node gives
    * null.
    */
   public static byte[] bytesAt(Node node, int index) {
      if (node != null && index >= 0 && index < node.count) {
         if (node.children[index] instanceof Node) {
            return ((Node) node.children[index]).data;
         }

         return (byte[]) node.children[index];
      }
      return null;
   }

   public final boolean isVisibleAt(Node node, int index) {
      return this.isVisible(node, index, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight, 0);
   }

   /**
    * True when any part of the item intersects the rectangle. Parts that miss have their bounds
    * arrays zeroed, which touches only the copies collectItemsFrom made.
    */
   public final boolean isVisible(Node node, int index, int x, int y, int w, int h, int relative) {
      if (node != null && index <= node.count - 1 && index >= 0) {
         Vector items;
         if ((items = this.collectItemsFrom(node, index, relative)) != null && items.size() > 0) {
            for (int i = 0; i < items.size(); ++i) {
               int[] bounds;
               if (Geometry.intersects((bounds = (int[]) ((Object[]) items.elementAt(i))[1])[0], bounds[1], bounds[2], bounds[3], x, y, w, h)) {
                  return true;
               }

               bounds[3] = 0;
               bounds[2] = 0;
               bounds[1] = 0;
               bounds[0] = 0;
            }

            return false;
         }
         return false;
      }
      return false;
   }

   /**
    * True when the item holds an image record (3) and no text record (0); a text record ends the
    * scan with false.
    */
   public final boolean hasTerminator(Node node, int index) {
      boolean found = false;
      Vector items;
      int count = (items = this.collectItemsFrom(node, index, 0)).size();

      for (int i = 0; i < count; ++i) {
         byte[] data;
         if ((data = (byte[]) ((Object[]) items.elementAt(i))[0])[0] == 0) {
            found = false;
            break;
         }

         if (data[0] == 3) {
            found = true;
         }
      }

      return found;
   }

   public final void beginSection() {
      this.pushEmpty1();
   }

   /**
    * Closes the box being built and moves back to its parent. An empty kind-1 box is removed from
    * its parent. Otherwise the box's arrays are trimmed to its child count, and on kind-1 pages
    * the page size grows to cover the box.
    */
   public final void popNode() {
      if (this.currentNode == null) {
         return;
      }

      if (this.currentNode.count == 0 && this.isKindTwo()
            && (Node.lookupStyle(42, Node.findTagOf(this.currentNode.data), this, 0) != 0 || Node.lookupStyle(43, Node.findTagOf(this.currentNode.data), this, 0) != 0)) {
         this.currentNode.pendingMin = -32768;
      }

      if (this.isKindOne() && this.currentNode.count == 0) {
         if (this.currentNode.parent != null) {
            // The box is still its parent's last child, since pushes go only to currentNode while
            // it is open.
            this.currentNode.parent.children[this.currentNode.parent.count - 1] = null;
            this.currentNode.parent.count--;
         }
      } else {
         // The root and absolutely placed type-25 boxes do not grow the page.
         if (this.kind == 1 && this.currentNode != this.rootNode && (this.currentNode.data[0] != 25 || !Node.isAbsolute(this.currentNode.data))) {
            int nodeTop = Node.offsetY(this.currentNode);
            int nodeHeight = Node.contentHeight(this.currentNode, this);
            int rootHeight = Node.contentHeight(this.rootNode, this);
            // Height becomes the larger of the root's height and the box bottom plus 2: a top of
            // 100 and height of 50, with the root at 120, give 152.
            this.setSizes(Node.contentWidth(this.rootNode, this), Math.max(rootHeight, nodeTop + nodeHeight + 2));
         }

         Node node = this.currentNode;
         // Trims the children and the four position arrays to count, which frees the spare
         // capacity pushSized added.
         if (node.children.length != node.count) {
            Object[] children = new Object[node.count];
            System.arraycopy(node.children, 0, children, 0, node.count);
            node.children = null;
            node.children = children;
            node.xs = Geometry.trimShorts(node.xs, (int) node.count);
            node.ys = Geometry.trimInts(node.ys, node.count);
            node.widths = Geometry.trimShorts(node.widths, (int) node.count);
            node.heights = Geometry.trimInts(node.heights, node.count);
         }
      }

      this.currentNode = this.currentNode.parent;
   }

   public final void addPendingStr(String text) {
      if (this.pendingStrings == null) {
         this.pendingStrings = new Vector();
      }

      this.pendingStrings.addElement(text);
   }

   /**
    * Appends without a size; the 4095 and 1048575 sentinels leave the slot's width and height as
    * they are.
    */
   public final void pushRaw(Object item) {
      this.pushSized(item, 4095, 1048575);
   }

   /**
    * Appends item to currentNode while a build is open and does nothing outside one. A Node item
    * becomes the new currentNode, and the first Node pushed with no current box becomes rootNode
    * and is attached to the view. A non-Node item must be a byte[] record.
    */
   public final synchronized void pushSized(Object item, int itemWidth, int itemHeight) {
      if (!Geometry.hasFlag(this.statusFlags, 32)) {
         return;
      }

      if (this.currentNode != null) {
         Node parent = this.currentNode;
         if (parent.children.length <= parent.count) {
            int capacity;
            // Capacity grows by twice the count: 4 slots holding 4 children become 12.
            Object[] children = new Object[capacity = parent.children.length + (parent.count << 1)];
            System.arraycopy(parent.children, 0, children, 0, parent.count);
            parent.children = null;
            parent.children = children;
            // New slots are filled with the unset sentinels 4095 and 1048575.
            parent.xs = Geometry.growShorts(parent.xs, capacity, 4095);
            parent.ys = Geometry.growInts(parent.ys, capacity, 1048575);
            parent.widths = Geometry.growShorts(parent.widths, capacity, 4095);
            parent.heights = Geometry.growInts(parent.heights, capacity, 1048575);
         }

         parent.children[parent.count] = item;
         // Only real sizes overwrite the slot; the sentinels mean the size is unknown.
         if (itemWidth != 4095) {
            parent.widths[parent.count] = (short) itemWidth;
         }

         if (itemHeight != 1048575) {
            parent.heights[parent.count] = itemHeight;
         }

         parent.count++;
         parent.onChildAdded(parent.count - 1);
         if (item instanceof Node) {
            ((Node) item).parent = parent;
         }
      }

      if (item instanceof Node) {
         if (this.currentNode == null) {
            this.rootNode = (Node) item;
            this.rootNode.attach(this, this.viewWidth, this.viewHeight);
         }

         this.currentNode = (Node) item;
         return;
      }

      // Records of the types isBitType accepts may trigger a partial layout.
      if (isBitType(((byte[]) item)[0])) {
         this.checkRefresh();
      }
   }

   /**
    * Builds a type-0 text record: a 2-byte buffer id for the UTF-8 text followed by -1. Null or
    * empty text adds nothing.
    */
   public final void addText(String text) {
      if (text != null && text.length() != 0) {
         byte[] data = this.allocate(4, this.cursor);
         int pos = this.cursor[0];
         data[0] = 0;
         Geometry.putShort(data, pos, (short) this.buffer.addBytes(Geometry.encode(text, "UTF-8")));
         pos += 2;
         Geometry.putShort(data, pos, (short) -1);
         this.pushRaw(data);
      }
   }

   /**
    * Same layout as the text record, using bytes the caller supplies.
    */
   public final void pushBytes(byte[] bytes) {
      if (bytes != null && bytes.length != 0) {
         byte[] data = this.allocate(4, this.cursor);
         int pos = this.cursor[0];
         data[0] = 0;
         Geometry.putShort(data, pos, (short) this.buffer.addBytes(bytes));
         pos += 2;
         Geometry.putShort(data, pos, (short) -1);
         this.pushRaw(data);
      }
   }

   /**
    * Opens a box whose data is a type-1 record. Pushing the Node makes it currentNode, so a
    * popNode must follow.
    */
   public final void pushEmpty1() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 1;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   public final void pushEmpty33() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 33;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   public final void newLine() {
      this.pushRaw(RULE_END);
   }

   public final void pushT() {
      this.pushRaw(RULE_START);
   }

   public final int addImage(byte[] href, byte[] attrs, byte[] target) {
      return this.addImage(href, attrs, target, 0, 0, 0);
   }

   /**
    * Builds a type-3 image record: the link id from navigator.addLink, attrs with a 2-byte length,
    * and the flags byte last. The size is stored only when both dimensions are non-zero and flags
    * has bit 2. Returns the link id.
    */
   public final int addImage(byte[] href, byte[] attrs, byte[] target, int itemWidth, int itemHeight, int flags) {
      byte[] data;
      (data = this.allocate((attrs == null ? 0 : attrs.length) + 5, this.cursor))[0] = 3;
      int linkId = this.navigator.addLink(href, target);
      Geometry.putShort(data, this.cursor[0], (short) linkId);
      this.cursor[0] += 2;
      Geometry.putBytes(data, this.cursor[0], attrs);
      data[data.length - 1] = (byte) flags;
      if (itemWidth != 0 && itemHeight != 0 && Geometry.hasFlag(flags, 2)) {
         this.pushSized(data, itemWidth, itemHeight);
      } else {
         this.pushRaw(data);
      }

      return linkId;
   }

   /**
    * Packs six booleans into the bits 1 through 32; b0 and b3 alone give 9.
    */
   private static int packFlags(boolean b0, boolean b1, boolean b2,
         boolean b3, boolean b4, boolean b5) {
      int flags = 0;
      if (b0) {
         flags = 1;
      }

      if (b1) {
         flags |= 2;
      }

      if (b2) {
         flags |= 4;
      }

      if (b3) {
         flags |= 8;
      }

      if (b4) {
         flags |= 0x10;
      }

      if (b5) {
         flags |= 0x20;
      }

      return flags;
   }

   /**
    * A text field without extra bytes; flag4 goes into bit 16.
    */
   public final void pushFullCall(int record, byte[] name, byte[] id, byte[] label, int itemWidth, int itemHeight, int mode, int first, int second, boolean flag0, boolean flag1, boolean flag2, boolean flag4) {
      this.pushCallEx(record, name, id, label, (byte[]) null, itemWidth, itemHeight, mode, first, second, packFlags(flag0, flag1, flag2, false, flag4, false));
   }

   /**
    * Sizes a text field. Width is columns + 1 widths of 'a' when columns is positive (20 columns
    * at 6 px give 126), otherwise the larger canvas dimension. Height is rows lines of font height
    * + 4.
    */
   public final void addText(int record, String name, String id, String label, String extra, int font, int rows, int mode, int columns, int first, int second, boolean flag) {
      int maxWidth = Math.max(GameCanvas.getInstance().getHeight(), GameCanvas.getInstance().getWidth());
      if (columns > 0) {
         maxWidth = Geometry.charWidth(font, 'a') * (columns + 1);
      }

      int boxHeight = rows * (Geometry.fontHeight(font) + 4);
      this.pushCallEx(record, Geometry.toBytes(name), Geometry.toBytes(id), Geometry.toBytes(label), Geometry.toBytes(extra), maxWidth, boxHeight, mode, first, second, packFlags(flag, false, false, false, false, false));
   }

   /**
    * Builds a type-7 input record: rules for name, id, flags and the label's literal index, then
    * the mode as Platform.clampBufferSize returns it, first, second and extra. The record is sized
    * and added to the record row.
    */
   public final void pushCallEx(int record, byte[] name, byte[] id, byte[] label, byte[] extra, int itemWidth, int itemHeight, int mode, int first, int second, int flags) {
      // literals.size() is read before pushLiteral appends, so rule 24 points at the label pushed
      // next.
      this.pushRefs(name, id, flags, this.literals.size());
      this.pushLiteral(label);
      byte[] data;
      (data = this.allocate(6 + (extra == null ? 0 : extra.length), this.cursor))[0] = 7;
      int inputMode = Platform.getInstance().clampBufferSize(mode);
      Geometry.putShort(data, this.cursor[0], (short) inputMode);
      this.cursor[0] += 2;
      data[this.cursor[0]++] = (byte) first;
      data[this.cursor[0]++] = (byte) second;
      Geometry.putBytes(data, this.cursor[0], extra);
      this.pushSized(data, itemWidth, itemHeight);
      this.pushPair(record, data);
   }

   public final void addSelect(int record, byte[] name, byte[] id, int itemWidth, int itemHeight, boolean flag1, boolean flag2, boolean flag3) {
      this.pushFlagged(record, name, id, itemWidth, itemHeight, packFlags(false, flag1, flag2, flag3, false, false));
   }

   /**
    * A select 100 px wide and one line (font height + 4) high. flag goes into bit 8, which
    * endSelect reads as multiple choice.
    */
   public final void addSelect(int record, String name, int font, boolean flag) {
      int lineHeight = Geometry.fontHeight(font);
      lineHeight += 4;
      this.pushFlagged(record, Geometry.toBytes(name), Geometry.toBytes((String) null), 100, lineHeight, packFlags(false, false, false, flag, false, false));
   }

   /**
    * Builds a type-9 select header whose payload holds the position of its first option in the
    * record row, followed by the option count that endSelect fills in. An empty literal is added
    * for the select's value.
    */
   private void pushFlagged(int record, byte[] name, byte[] id, int itemWidth, int itemHeight, int flags) {
      this.pushRefs(name, id, flags, this.literals.size());
      byte[] data;
      (data = this.allocate(4, this.cursor))[0] = 9;
      // pushPair returns the header's position, so the first option follows at that position + 1.
      this.choiceStart = (short) (this.pushPair(record, data) + 1);
      Geometry.putShort(data, this.cursor[0], this.choiceStart);
      this.cursor[0] += 2;
      this.pushSized(data, itemWidth, itemHeight);
      this.pushChars(new char[0]);
   }

   /**
    * Builds a type-10 option: value, label and extra, each with a 2-byte length, then a flags byte
    * in which flag sets both 8 and 32. endSelect reads 32 as selected.
    */
   public final void addOption(int record, byte[] value, byte[] label, byte[] extra, boolean flag) {
      int flags = packFlags(false, false, false, flag, false, flag);
      int valueLength = (value == null ? 0 : value.length) + 2;
      int labelLength = (label == null ? 0 : label.length) + 2;
      int extraLength = (extra == null ? 0 : extra.length) + 2;
      byte[] data;
      (data = this.allocate(valueLength + labelLength + extraLength + 1, this.cursor))[0] = 10;
      Geometry.putBytes(data, this.cursor[0], value);
      this.cursor[0] += valueLength;
      Geometry.putBytes(data, this.cursor[0], label);
      this.cursor[0] += labelLength;
      Geometry.putBytes(data, this.cursor[0], extra);
      this.cursor[0] += extraLength;
      data[this.cursor[0]++] = (byte) flags;
      this.pushPair(record, data);
   }

   public final void addOption(String value, String label, boolean flag) {
      this.addOption(0, Geometry.toBytes(value), Geometry.toBytes(label), (byte[]) null, flag);
   }

   /**
    * Completes the select opened by pushFlagged. It writes the option count into the header and
    * stores the selected option positions, relative to the first option, as chars. The header must
    * be the last child of currentNode.
    */
   public final void endSelect(int record) {
      if (this.choiceStart != -1) {
         Vector items;
         // Options are everything in the row from choiceStart on, so a row size of 7 with
         // choiceStart 3 gives 4 options.
         int optionCount = (items = this.navigator.formAt(record)).size() - this.choiceStart;
         byte[] data;
         if ((data = (byte[]) this.currentNode.children[this.currentNode.count - 1])[0] != 9) {
            return;
         }

         Geometry.putShort(data, data.length - 2, (short) optionCount);
         boolean multiple;
         char[] selected = new char[(multiple = Geometry.hasFlag((byte) PageNavigator.getFlags(data), 8)) ? optionCount : 1];
         int i = items.size() - 1;
         int found = 0;

         // Scans backward, so a single select keeps the last marked option and a multiple select
         // lists them last first. With options at 4 and 6 marked and choiceStart 3, a single
         // select gives 3 and a multiple select gives 3 then 1.
         for (; i >= this.choiceStart; --i) {
            byte[] option;
            if ((option = (byte[]) items.elementAt(i))[0] == 10 && Geometry.hasFlag((byte) Node.intAttribute(option, OPTION_FIELDS, 3), 32)) {
               if (!multiple) {
                  selected[0] = (char) (i - this.choiceStart);
                  break;
               }

               selected[found++] = (char) (i - this.choiceStart);
            }
         }

         if (multiple) {
            char[] trimmed = new char[found];
            System.arraycopy(selected, 0, trimmed, 0, found);
            selected = trimmed;
         }

         short id = (short) PageNavigator.idOf(data);
         this.navigator.storeValue(id, selected, 0);
         this.choiceStart = -1;
      }
   }

   public final void pushChoiceFlags(int record, byte[] name, byte[] id, byte[] label, int itemWidth, int itemHeight, int size, boolean flag0, boolean flag1, boolean flag2) {
      this.pushChoice(record, name, id, label, itemWidth, itemHeight, size, packFlags(flag0, flag1, flag2, false, false, false));
   }

   /**
    * A choice sized to its label plus 10 px, or to string 35 when the label is empty, and font
    * height + 6 high.
    */
   public final void pushText(int record, String name, String label, int font) {
      int textWidth = Geometry.stringWidth(font, label);
      int lineHeight = Geometry.fontHeight(font);
      lineHeight += 6;
      if (textWidth == 0) {
         textWidth = Geometry.stringWidth(font, ResourceCache.getString(35));
      }

      textWidth += 10;
      this.pushChoice(record, Geometry.toBytes(name), Geometry.toBytes((String) null), Geometry.toBytes(label), textWidth, lineHeight, 1, packFlags(false, false, false, false, false, false));
   }

   public final void pushTextFlag(int record, int itemWidth, int itemHeight, String name, String id, String label, int size, boolean flag) {
      this.pushChoice(record, Geometry.toBytes(name), Geometry.toBytes(id), Geometry.toBytes(label), itemWidth, itemHeight, size, packFlags(flag, false, false, false, false, false));
   }

   /**
    * Builds a type-13 choice record holding one size byte.
    */
   private void pushChoice(int record, byte[] name, byte[] id, byte[] label, int itemWidth, int itemHeight, int size, int flags) {
      this.pushRefs(name, id, flags, this.literals.size());
      this.pushLiteral(label);
      byte[] data;
      (data = this.allocate(1, this.cursor))[0] = 13;
      data[this.cursor[0]++] = (byte) size;
      this.pushSized(data, itemWidth, itemHeight);
      this.pushPair(record, data);
   }

   /**
    * Builds a type-17 store record: rules, a literal for no label, the link id for href and the
    * extra bytes. It is pushed unsized and added to the record row. Returns the link id.
    */
   public final int pushStore(int record, byte[] name, byte[] id, byte[] href, byte[] extra, boolean flag) {
      int flags = packFlags(flag, false, false, false, false, false);
      this.pushRefs(name, id, flags, this.literals.size());
      this.pushLiteral((byte[]) null);
      byte[] data;
      (data = this.allocate((extra != null ? extra.length : 0) + 5, this.cursor))[0] = 17;
      short linkId = (short) this.navigator.addLink(href, (byte[]) null);
      Geometry.putShort(data, this.cursor[0], linkId);
      this.cursor[0] += 2;
      Geometry.putBytes(data, this.cursor[0], extra);
      this.pushRaw(data);
      this.pushPair(record, data);
      return linkId;
   }

   public final void pushPlain(int record, String name, String id, String value) {
      this.addCheckbox(record, Geometry.toBytes(name), Geometry.toBytes(id), Geometry.toBytes(value), 18, 18, true, false, false, false);
   }

   /**
    * Builds a type-4 checkbox. The checked state is its literal ('1' or '0'), and the value is
    * stored with a 2-byte length; a null or empty value becomes the bytes of empty text.
    */
   public final void addCheckbox(int record, byte[] name, byte[] id, byte[] value, int itemWidth, int itemHeight, boolean checked, boolean flag0, boolean flag1, boolean flag2) {
      int flags = packFlags(flag0, flag1, flag2, false, false, false);
      if (value == null || value.length == 0) {
         value = Geometry.toBytes("");
      }

      this.pushRefs(name, id, flags, this.literals.size());
      this.pushChars(new char[]{checked ? '1' : '0'});
      int length = (value == null ? 0 : value.length) + 2;
      byte[] data;
      (data = this.allocate(length, this.cursor))[0] = 4;
      Geometry.putBytes(data, this.cursor[0], value);
      this.cursor[0] += length;
      this.pushSized(data, itemWidth, itemHeight);
      this.pushPair(record, data);
   }

   public final void pushLinkSimple(String name, String value, boolean checked) {
      this.pushLinked0(0, Geometry.toBytes(name), Geometry.toBytes((String) null), Geometry.toBytes(value), 18, 18, checked, false, false, false);
   }

   /**
    * Same layout as addCheckbox, with record type 5.
    */
   public final void pushLinked0(int record, byte[] name, byte[] id, byte[] value, int itemWidth, int itemHeight, boolean checked, boolean flag0, boolean flag1, boolean flag2) {
      int flags = packFlags(flag0, flag1, flag2, false, false, false);
      if (value == null || value.length == 0) {
         value = Geometry.toBytes("");
      }

      this.pushRefs(name, id, flags, this.literals.size());
      this.pushChars(new char[]{checked ? '1' : '0'});
      int length = (value == null ? 0 : value.length) + 2;
      byte[] data;
      (data = this.allocate(length, this.cursor))[0] = 5;
      Geometry.putBytes(data, this.cursor[0], value);
      this.cursor[0] += length;
      this.pushSized(data, itemWidth, itemHeight);
      this.pushPair(record, data);
   }

   /**
    * The type-26 record is added only to the record row, not to the tree, so it is never laid out
    * or drawn.
    */
   public final void pushSimple(int record, byte[] name, byte[] label) {
      this.pushRefs(name, (byte[]) null, 0, this.literals.size());
      this.pushLiteral(label);
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 26;
      this.pushPair(record, data);
   }

   public final void addHidden(String name, String id, String label) {
      this.addHidden(Geometry.toBytes(name), Geometry.toBytes(id), Geometry.toBytes(label), 0);
   }

   /**
    * A type-18 hidden field holds only rules and a literal, and is added to the record row and not
    * to the tree.
    */
   public final void addHidden(byte[] name, byte[] id, byte[] label, int record) {
      this.pushRefs(name, id, 0, this.literals.size());
      this.pushLiteral(label);
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 18;
      this.pushPair(record, data);
   }

   /**
    * One text line high (font height + 4) and as wide as the larger canvas dimension, with no
    * prefix.
    */
   public final void pushSized2(int record, String name, String id, String label, String value, int number, int font, int first, int second) {
      int maxWidth = Math.max(GameCanvas.getInstance().getHeight(), GameCanvas.getInstance().getWidth());
      int lineHeight = Geometry.fontHeight(font);
      lineHeight += 4;
      this.pushCallFull2(record, Geometry.toBytes(name), Geometry.toBytes(id), Geometry.toBytes(label), (byte[]) null, Geometry.toBytes(value), number, maxWidth, lineHeight, first, second);
   }

   /**
    * Builds a type-6 record: second before first, then prefix and value with 2-byte lengths, and a
    * 4-byte number.
    */
   public final void pushCallFull2(int record, byte[] name, byte[] id, byte[] label, byte[] prefix, byte[] value, int number, int itemWidth, int itemHeight, int first, int second) {
      this.pushRefs(name, id, 0, this.literals.size());
      this.pushLiteral(label);
      int prefixLength = (prefix != null ? prefix.length : 0) + 2;
      int valueLength = (value != null ? value.length : 0) + 2;
      byte[] data;
      (data = this.allocate(prefixLength + valueLength + 6, this.cursor))[0] = 6;
      data[this.cursor[0]++] = (byte) second;
      data[this.cursor[0]++] = (byte) first;
      Geometry.putBytes(data, this.cursor[0], prefix);
      this.cursor[0] += prefixLength;
      Geometry.putBytes(data, this.cursor[0], value);
      this.cursor[0] += valueLength;
      Geometry.putInt(data, this.cursor[0], number);
      this.cursor[0] += 4;
      this.pushSized(data, itemWidth, itemHeight);
      this.pushPair(record, data);
   }

   /**
    * Puts prefix in front of href when prefix has text, then creates the form lookup.
    */
   public final int pushLookup(String href, int method, int flags, String target, String prefix) {
      if (Geometry.hasText(prefix)) {
         href = Geometry.concat("", prefix, "", href);
      }

      return this.pushLookup2(Geometry.toBytes(href), method, flags, Geometry.toBytes(target), Geometry.toBytes((String) null));
   }

   /**
    * Adds a new record row led by the type-16 form record and returns its index; a null href
    * returns row 0. Unless subKind is 2, the navigator mode becomes the hash of the resolved href.
    */
   public final int pushLookup2(byte[] href, int method, int flags, byte[] target, byte[] extra) {
      byte[] row = this.rowBytes(href, method, flags, target, extra);
      if (href == null) {
         return 0;
      }

      Vector record;
      (record = new Vector()).addElement(row);
      int index = this.records.size();
      this.records.addElement(record);
      if (this.subKind != 2) {
         String text = Geometry.toText(href);
         String resolved = Geometry.resolveUrl(this.baseUrl, text);
         this.navigator.mode = href == null ? 0 : PageNavigator.urlHash(resolved);
      }

      return index;
   }

   /**
    * Replaces the form record at the head of an existing row.
    */
   public final void replaceRow(byte[] href, int method, byte[] target, int index) {
      byte[] row = this.rowBytes(href, method, 0, target, (byte[]) null);
      if (href == null && index == -1) {
         return;
      }

      ((Vector) this.records.elementAt(index)).setElementAt(row, 0);
   }

   /**
    * Builds a type-16 record: href, target and extra with 2-byte lengths, then flags and method. A
    * null href gives null.
    */
   private byte[] rowBytes(byte[] href, int method, int flags, byte[] target, byte[] extra) {
      if (href == null) {
         return null;
      }

      int hrefLength = href.length + 2;
      int targetLength = (target != null ? target.length : 0) + 2;
      int extraLength = (extra != null ? extra.length : 0) + 2;
      byte[] data;
      (data = this.allocate(hrefLength + targetLength + extraLength + 2, this.cursor))[0] = 16;
      Geometry.putBytes(data, this.cursor[0], href);
      this.cursor[0] += hrefLength;
      Geometry.putBytes(data, this.cursor[0], target);
      this.cursor[0] += targetLength;
      Geometry.putBytes(data, this.cursor[0], extra);
      this.cursor[0] += extraLength;
      data[this.cursor[0]++] = (byte) flags;
      data[this.cursor[0]++] = (byte) method;
      return data;
   }

   /**
    * Adds data to a record row and returns its position; a negative record uses row 0.
    */
   private int pushPair(int record, byte[] data) {
      if (record < 0) {
         record = 0;
      }

      Vector row;
      int size = (row = (Vector) this.records.elementAt(record)).size();
      row.addElement(data);
      return size;
   }

   public final void beginLink(String href, String prefix) {
      if (Geometry.hasText(prefix)) {
         href = Geometry.concat("", prefix, "", href);
      }

      this.pushBytesIdx(Geometry.toBytes(href), (byte[]) null, -1);
   }

   /**
    * Opens a link block. It pushes the given opener if that has more than one byte, otherwise a
    * new type-14 opener, and remembers its position for endLink. A record above 0 also gets the
    * opener added to that row.
    */
   public final void pushBytesIdx(byte[] href, byte[] block, int record) {
      byte[] data = block != null && block.length > 1 ? block : this.pushDefaultNode(href, (byte[]) null, -2);
      this.pushRaw(data);
      this.openBlockIndex = (short) (this.currentNode.count - 1);
      if (record > 0) {
         this.pushPair(record, data);
      }
   }

   /**
    * Builds a type-14 link opener: href and target with 2-byte lengths, two zero bytes, and a flag
    * byte unless flag is -2.
    */
   public final byte[] pushDefaultNode(byte[] href, byte[] target, int flag) {
      byte[] data;
      (data = this.allocate((href == null ? 0 : href.length) + (target == null ? 0 : target.length) + 6 + (flag == -2 ? 0 : 1), this.cursor))[0] = 14;
      Geometry.putBytes(data, this.cursor[0], href);
      this.cursor[0] += (href == null ? 0 : href.length) + 2;
      Geometry.putBytes(data, this.cursor[0], target);
      this.cursor[0] += (target == null ? 0 : target.length) + 2;
      data[this.cursor[0]++] = 0;
      data[this.cursor[0]++] = 0;
      if (flag != -2) {
         data[this.cursor[0]++] = (byte) flag;
      }

      return data;
   }

   /**
    * Closes the open link with a type-15 record; does nothing when no link is open.
    */
   public final void endLink() {
      if (this.openBlockIndex != -1) {
         byte[] data;
         (data = this.allocate(1, this.cursor))[0] = 15;
         this.pushRaw(data);
         // Counts the records after the opener, the closer included: an opener at 5, text at 6 and
         // a closer at 7 give 2.
         int span = this.currentNode.count - 1 - this.openBlockIndex;
         byte[] open = (byte[]) this.currentNode.children[this.openBlockIndex];
         // Both the opening and the closing record store the block length
         data[data.length - 1] = open[open.length - 2] = (byte) span;
         this.openBlockIndex = -1;
      }
   }

   public final void pushEmpty19() {
      byte[] data;
      (data = this.allocate(1, this.cursor))[0] = 19;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   public final void pushEmpty20() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 20;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   public final void pushByte0() {
      this.pushByte((byte) 0);
   }

   /**
    * A type-21 box record whose last byte is value; like every Node push, it opens a box.
    */
   private void pushByte(byte value) {
      byte[] data;
      (data = this.allocate(1, this.cursor))[0] = 21;
      data[data.length - 1] = value;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   /**
    * A first above 1 is stored with the high bit set, so 3 gives 0x83. Otherwise a second above 1
    * is stored as it is; otherwise 0.
    */
   public final void pushIfBig(int first, int second) {
      byte value = 0;
      if (first > 1) {
         value = (byte) (first | 0x80);
      } else if (second > 1) {
         value = (byte) second;
      }

      this.pushByte(value);
   }

   /**
    * A type-12 record, 100 wide and 1 high.
    */
   public final void breakLine() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 12;
      this.pushSized(data, 100, 1);
   }

   /**
    * A box of 7/8 canvas width and 3/4 view height: a 240 x 320 view gives 210 x 240.
    */
   public final void pushBytesSz(byte[] value) {
      byte[] data;
      (data = this.allocate(value == null ? 0 : value.length + 2, this.cursor))[0] = 28;
      int boxWidth = GameCanvas.getInstance().canvasWidth - (GameCanvas.getInstance().canvasWidth >> 3);
      int boxHeight = this.viewHeight - (this.viewHeight >> 2);
      Geometry.putBytes(data, this.cursor[0], value);
      this.pushSized(data, boxWidth, boxHeight);
   }

   // Creates a record holding the pending attribute rules followed by room for extra payload bytes;
   // pos[0] receives the offset of that payload. Pending rules are cleared afterwards.
   public final byte[] allocate(int extra, int[] pos) {
      int headerEnd;
      // Record layout: byte 0 is the type (set by the caller), bytes 1-2 hold the rule byte count,
      // the rules start at byte 3, and the payload starts at ruleSize + 3. A single flags rule
      // takes 2 bytes and puts the payload at 5.
      int start = (headerEnd = this.ruleSize + 2) + 1;
      if (pos != null) {
         pos[0] = start;
      }

      byte[] data = new byte[start + extra];
      headerEnd -= 2;
      Geometry.putShort(data, 1, (short) headerEnd);
      int offset = 3;

      // Rules are written in rule id order.
      for (int i = 0; i < this.ruleBits.length; ++i) {
         if (this.ruleBits[i] != 0) {
            for (int bit = 0; bit < 8; ++bit) {
               int rule = (i << 3) + bit;
               if (Geometry.hasFlag(this.ruleBits[i], 1 << bit)) {
                  data[offset++] = (byte) rule;
                  // Type 5 writes a 2-byte length and then the bytes; types 1 to 4 write that many
                  // value bytes.
                  switch (RULE_TYPES[(i << 3) + bit]) {
                  case 5:
                     Geometry.putShort(data, offset, (short) this.ruleData[rule].length);
                     offset += 2;
                     System.arraycopy(this.ruleData[rule], 0, data, offset, this.ruleData[rule].length);
                     offset += this.ruleData[rule].length;
                     break;
                  default:
                     data[offset++] = this.ruleData[rule][0];
                     if (1 != RULE_TYPES[rule]) {
                        data[offset++] = this.ruleData[rule][1];
                        if (2 != RULE_TYPES[rule]) {
                           data[offset++] = this.ruleData[rule][2];
                           if (3 != RULE_TYPES[rule]) {
                              data[offset++] = this.ruleData[rule][3];
                           }
                        }
                     }
                     break;
                  }
               }
            }
         }
      }

      // Only the bits and the size are cleared; the ruleData arrays are kept and reused by
      // setRule.
      for (int i = 0; i < this.ruleBits.length; ++i) {
         this.ruleBits[i] = 0;
      }

      this.ruleSize = 0;
      return data;
   }

   /**
    * Name and id rules are added only when given; the flags and literal index rules are always
    * added.
    */
   private void pushRefs(byte[] name, byte[] id, int flags, int literalIndex) {
      this.setRuleBytes(20, name);
      this.setRuleBytes(21, id);
      this.setRule(22, flags, (byte[]) null);
      this.setRule(24, literalIndex, (byte[]) null);
   }

   private void setRuleBytes(int rule, byte[] value) {
      if (value != null) {
         this.setRule(rule, 0, value);
      }
   }

   /**
    * Marks the rule pending and stores its value big-endian in the width RULE_TYPES gives; rules
    * of width 5 keep the caller's array. ruleSize grows by one id byte plus the value width.
    */
   private void setRule(int rule, int value, byte[] bytes) {
      this.ruleBits[rule >> 3] |= 1 << (rule & 7);
      ++this.ruleSize;
      int added;
      switch (RULE_TYPES[rule]) {
      case 1:
         if (this.ruleData[rule] == null) {
            this.ruleData[rule] = new byte[1];
         }

         this.ruleData[rule][0] = (byte) value;
         added = 1;
         break;
      case 2:
         if (this.ruleData[rule] == null) {
            this.ruleData[rule] = new byte[2];
         }

         this.ruleData[rule][0] = (byte) (value >> 8);
         this.ruleData[rule][1] = (byte) value;
         added = 2;
         break;
      case 3:
         if (this.ruleData[rule] == null) {
            this.ruleData[rule] = new byte[3];
         }

         this.ruleData[rule][0] = (byte) (value >> 16);
         this.ruleData[rule][1] = (byte) (value >> 8);
         this.ruleData[rule][2] = (byte) value;
         added = 3;
         break;
      case 4:
         if (this.ruleData[rule] == null) {
            this.ruleData[rule] = new byte[4];
         }

         this.ruleData[rule][0] = (byte) (value >> 24);
         this.ruleData[rule][1] = (byte) (value >> 16);
         this.ruleData[rule][2] = (byte) (value >> 8);
         this.ruleData[rule][3] = (byte) value;
         added = 4;
         break;
      case 5:
         this.ruleData[rule] = bytes;
         added = 2 + bytes.length;
         break;
      default:
         return;
      }

      this.ruleSize = this.ruleSize + added;
   }

   public final boolean scrollBy(int first, int second) {
      return this.navigator.scrollPage(first, second);
   }

   public final void resetNavigator() {
      this.navigator.scrollToBottom();
   }

   /**
    * Chooses the focus. By step, it takes the next target in the view in direction -step. With
    * pendingMode 0, it takes the fallback item if visible at focusX/targetX. Otherwise it takes
    * the pending record, found again in its box. Returns 2 when the last selection was a type-54
    * record, with 0x70 added once a focus is set.
    */
   public final int moveFocus(boolean byStep, int step) {
      int result = 0;
      byte[] data;
      if ((data = bytesAt(this.lastSelNode, this.lastSelIndex)) != null && data[0] == 54) {
         result = 2;
      }

      int index;
      if (byStep && step != 0) {
         Node[] nodes = new Node[]{this.rootNode};
         int[] indexes = new int[]{-1};
         this.navigator.findTargetAt(this.rootNode, -2533273968155920L, new int[]{this.scrollX, this.scrollY, this.viewWidth, this.viewHeight}, nodes, indexes, -step);
         this.focusBlock = nodes[0];
         index = indexes[0];
      } else if (this.pendingMode == 0) {
         if (!this.isVisible(this.fallbackNode, this.fallbackIndex, this.focusX, this.targetX, this.viewWidth, this.viewHeight, 0)) {
            return result;
         }

         this.focusBlock = this.lastSelNode = this.fallbackNode;
         this.lastSelIndex = index = this.fallbackIndex;
      } else {
         if (this.pendingNode == null || this.pendingBytes == null) {
            return result;
         }

         int found = this.pendingNode.indexOfData(this.pendingBytes);
         if (!this.isVisible(this.pendingNode, found, this.focusX, this.targetX, this.viewWidth, this.viewHeight, 0)) {
            return result;
         }

         this.focusBlock = this.pendingNode;
         index = found;
      }

      this.focusIndex = index;
      result |= 0x70;
      return result;
   }

   public final boolean scrollTo(int first, int second) {
      return this.navigator.scrollTo(first, second);
   }

   public final boolean scrollByPixels(int x, int y) {
      return this.scrollBy(x, y, true);
   }

   /**
    * The third argument to navigator.scrollBy is always false here.
    */
   public final boolean scrollBy(int x, int y, boolean strict) {
      return this.navigator.scrollBy(x, y, false, strict);
   }

   public final int navigateTo(int x, int y, int[] result) {
      return this.navigator.navigate(x, y, result);
   }

   public final int activate() {
      return this.navigator.activate();
   }

   public final int applyKey(int x, int y, int[] result) {
      return this.navigator.moveCursor(x, y, result);
   }

   public final boolean canScroll(int row) {
      return this.navigator.scrollVertical(row);
   }

   public final int scrollByAmount(int x, int y, int w, int h, int[] result) {
      return this.navigator.navigatePanel(x, y, w, h, result);
   }

   /**
    * Returns null for no title or an empty one.
    */
   public final String getTitle() {
      if (this.title != null && this.title.length > 0) {
         return new String(this.title);
      }
      return null;
   }

   public final void setTitle(String text) {
      if (Geometry.hasText(text)) {
         this.title = text.toCharArray();
      }
   }

   public final void setTitle(byte[] text) {
      if (text != null) {
         this.setTitle(Geometry.toText(text));
      }
   }

   /**
    * Positions the box being built; ignored when no box is open.
    */
   public final void setBounds(int x, int y, int w, int h) {
      if (this.currentNode == null) {
         return;
      }

      this.currentNode.setBounds(this, x, y, w, h);
   }

   /**
    * Positions the last child of the box being built.
    */
   public final void setBoundsLast(int x, int y, int w, int h) {
      if (this.currentNode != null && this.currentNode.count != 0) {
         this.currentNode.setChildBounds(this.currentNode.count - 1, x, y, w, h);
      }
   }

   /**
    * Lays out the root again at its content width for index.
    */
   public final void selectIndexOf(int index) {
      if (this.rootNode != null) {
         this.rootNode.relayout(this, Node.contentWidth(this.rootNode, this), index);
      }
   }

   public final void pushEmpty23() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 23;
      this.pushRaw(data);
   }

   public final void pushEmpty22() {
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 22;
      this.pushRaw(data);
   }

   /**
    * Builds a type-24 record: id, first, second, and extra with a 2-byte length.
    */
   public final void pushLocated(int id, int first, int second, byte[] extra) {
      byte[] data;
      (data = this.allocate(4 + (extra != null ? extra.length : 0) + 2, this.cursor))[0] = 24;
      int pos = this.cursor[0];
      Geometry.putShort(data, pos, (short) id);
      pos += 2;
      data[pos++] = (byte) first;
      data[pos++] = (byte) second;
      Geometry.putBytes(data, pos, extra);
      this.pushRaw(data);
   }

   /**
    * isBitType, isBitType2 and isBitType3 accept the types whose bits are clear in the constant,
    * since the mask is complemented. The shift uses only the low six bits of type.
    */
   public static boolean isBitType(int type) {
      return (1L << type & ~0xfffc4e84cd04L) != 0L;
   }

   public static boolean isBitType2(int type) {
      return (1L << type & ~0xfffc4dc5cc00L) != 0L;
   }

   public static boolean isBitType3(int type) {
      return (1L << type & ~0x8ffffcefd9d0fL) != 0L;
   }

   /**
    * True when the focus index lies inside its box and that item is visible in the view; the
    * record type is not checked.
    */
   public final boolean hasCurrentImage() {
      boolean visible = false;
      if (this.focusBlock != null && this.focusIndex >= 0 && this.focusIndex < this.focusBlock.count) {
         visible = this.isVisibleAt(this.focusBlock, this.focusIndex);
      }

      return visible;
   }

   /**
    * isBitType4 and the masks below it accept the types whose bit is set.
    */
   public static boolean isBitType4(int type) {
      return (1L << type & 0x20008L) != 0L;
   }

   public static boolean isZeroOrThirtyTwo(int type) {
      return type == 0 || type == 32;
   }

   public static boolean isBitType5(int type) {
      return (1L << type & 0x100000001L) != 0L;
   }

   /**
    * Sets bit 2 in the flags field of a link or store record; type 3 uses LINK_FIELDS and any
    * other accepted type uses STORE_FIELDS.
    */
   public static void markRow(byte[] data) {
      if (data != null && isBitType4(data[0])) {
         Node.setIntField(data, data[0] == 3 ? LINK_FIELDS : STORE_FIELDS, 2, Node.intAttribute(data, data[0] == 3 ? LINK_FIELDS : STORE_FIELDS, 2) & 0xff | 2);
      }
   }

   /**
    * Flags field of a link or store record; 0 for null data or any read failure.
    */
   public static int rowCode(byte[] data) {
      try {
         return Node.intAttribute(data, data[0] == 3 ? LINK_FIELDS : STORE_FIELDS, 2);
      } catch (Exception e) {
         return 0;
      }
   }

   public static boolean isBitType6(int type) {
      return (1L << type & 0x1040000000026000L) != 0L;
   }

   private static boolean isBitType7(int type) {
      return (1L << type & 0x26bf0L) != 0L;
   }

   public final boolean hasLoadFlag() {
      return Geometry.hasFlag(this.flags, 1);
   }

   /**
    * True only with at least two options.
    */
   public final boolean hasOptions() {
      return this.options != null && this.options.size() > 1;
   }

   public final boolean isGroupItem() {
      return Geometry.hasFlag(this.flags, 2) && this.childScreen != null;
   }

   // No image data under the focus: the zoom choices are offered instead of the image.
   public final boolean isDefaultSize() {
      return this.getText() == null;
   }

   // A page built from a request (extras hold it), so Stop can cancel its loading.
   public final boolean isStoppable() {
      return this.extras != null;
   }

   /**
    * Keeps focusX equal to scrollX, truncated to short.
    */
   public final void setHorizontalScroll(int x) {
      this.scrollX = this.focusX = (short) x;
   }

   public final void setVerticalScroll(int y) {
      this.scrollY = this.targetX = y;
   }

   // Images of a layout made for the 240-pixel width (scale, see init) are sized and searched in that width.
   public static int defaultWidth() {
      return 240;
   }

   public final boolean isScaled() {
      return this.scale != 256;
   }

   /**
    * Divides by scale, so 360 at scale 384 gives 240; scaleDim multiplies back.
    */
   public final int scaleX(int value) {
      return (value << 8) / this.scale;
   }

   public final int scaleY(int value) {
      return (value << 8) / this.scale;
   }

   public final int scaleDim(int value) {
      return value * this.scale >> 8;
   }

   // The page carries image data of its own (PageNavigator.storeImage/addLink put it in entries).
   public final boolean hasTiles() {
      return this.entries != null && this.entries.size() > 0;
   }

   /**
    * A root counts only when it has data and isSpecial is false.
    */
   public final boolean hasRoot() {
      return this.rootNode != null && this.rootNode.data != null && !this.rootNode.isSpecial();
   }

   /**
    * Stores chars as the value of the focused field, using the field id in its record.
    */
   public final void setTextChars(char[] chars) {
      short id = (short) PageNavigator.idOf(this.currentBytes());
      this.navigator.setValue(id, chars);
   }

   /**
    * Turns label bytes into a new literal.
    */
   private void pushLiteral(byte[] label) {
      this.pushChars(Geometry.toText(label).toCharArray());
   }

   /**
    * Slot 1 of each entry is left null.
    */
   private void pushChars(char[] chars) {
      char[][] entry;
      (entry = new char[2][])[0] = chars;
      this.literals.addElement(entry);
   }

   public final byte[] currentBytes() {
      if (this.focusBlock != null && this.focusIndex >= 0 && this.focusIndex < this.focusBlock.count) {
         return bytesAt(this.focusBlock, this.focusIndex);
      }

      return null;
   }

   /**
    * Frees the image data once per lockFlags bit 1, unless state 9 is set. entries is cleared,
    * groups keeps its length with null elements, and auxList is dropped. Returns true when entries
    * or groups held items, or when auxList existed.
    */
   public final boolean flushPending() {
      if (!Geometry.hasFlag(this.lockFlags, 1) && !this.hasStateBit(9)) {
         this.lockFlags |= 1;
         this.savedIndex = -1;
         boolean released = false;
         if (this.entries != null) {
            int size;
            if ((size = this.entries.size()) > 0) {
               released = true;
            }

            for (int i = 0; i < size; ++i) {
               this.entries.setElementAt(null, i);
            }

            this.entries.removeAllElements();
         }

         if (this.groups != null) {
            int size;
            if ((size = this.groups.size()) > 0) {
               released = true;
            }

            for (int i = 0; i < size; ++i) {
               this.groups.setElementAt(null, i);
            }
         }

         if (this.auxList != null) {
            this.auxList.removeAllElements();
            this.auxList = null;
            released = true;
         }

         return released;
      }
      return false;
   }

   /**
    * Drops the whole page once per lockFlags bit 2; state 9 blocks this unless force is true.
    */
   public final boolean releaseAll(boolean force) {
      if (!Geometry.hasFlag(this.lockFlags, 2) && (!this.hasStateBit(9) || force)) {
         this.lockFlags |= 2;
         return this.resetAll();
      }
      return false;
   }

   /**
    * Drops the tree, buffer, lists and navigator and resets the view and focus fields, so the
    * object needs init before it can be built or painted again. lockFlags and url are kept. Always
    * returns true.
    */
   private boolean resetAll() {
      this.releaseTree(this.rootNode);
      this.rootNode = null;
      this.font = Geometry.defaultTextMode();
      this.buffer = null;
      if (this.rowsA != null) {
         this.rowsA.removeAllElements();
         this.rowsA = null;
      }

      if (this.rowsB != null) {
         this.rowsB.removeAllElements();
         this.rowsB = null;
      }

      if (this.rowsC != null) {
         this.rowsC.removeAllElements();
         this.rowsC = null;
      }

      if (this.navigator != null) {
         this.navigator = null;
      }

      if (this.extraRows != null) {
         this.extraRows.removeAllElements();
         this.extraRows = null;
      }

      if (this.entries != null) {
         this.entries.removeAllElements();
         this.entries = null;
      }

      if (this.groups != null) {
         this.groups.removeAllElements();
         this.groups = null;
      }

      if (this.groupCursors != null) {
         this.groupCursors.removeAllElements();
         this.groupCursors = null;
      }

      if (this.formRows != null) {
         this.formRows.removeAllElements();
         this.formRows = null;
      }

      this.focusX = 0;
      this.targetX = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.markerSize = 20;
      this.markerPos = 0;
      this.cursorX = 20;
      this.cursorY = 0;
      this.icon = 104;
      this.cursorState = 104;
      this.viewY = 0;
      this.pendingTop = 0;
      this.minTop = 0;
      this.viewX = 0;
      this.zoom = 256;
      this.scale = 256;
      this.zoomDirection = 0;
      this.frameMode = 1;
      this.frameMode = 1;
      if (this.auxList != null) {
         this.auxList.removeAllElements();
         this.auxList = null;
      }

      this.statusFlags = 0;
      this.title = null;
      this.currentNode = null;
      this.openBlockIndex = -1;
      this.choiceStart = -1;
      if (this.literals != null) {
         this.literals.removeAllElements();
         this.literals = null;
      }

      if (this.records != null) {
         this.records.removeAllElements();
         this.records = null;
      }

      if (this.workList != null) {
         this.workList.removeAllElements();
         this.workList = null;
      }

      if (this.workStack != null) {
         this.workStack.removeAllElements();
         this.workStack = null;
      }

      this.cursor = null;
      this.focusBlock = null;
      this.focusIndex = -1;
      this.lastSelNode = null;
      this.lastSelIndex = -1;
      this.flags = 0;
      if (this.options != null) {
         this.options.removeAllElements();
         this.options = null;
      }

      this.hintMode = 0;
      this.levelCount = 3;
      this.level = 0;
      this.backgroundColor = -1;
      this.optionFlags = 0;
      this.savedIndex = -1;
      if (this.tagList != null) {
         this.tagList.removeAllElements();
         this.tagList = null;
      }

      this.dirtyFlag = false;
      this.pendingBytes = null;
      this.pendingNode = null;
      this.names = null;
      this.fragmentIndex = -1;
      this.fragmentNode = null;
      this.pendingMode = -1;
      if (this.ruleSet != null) {
         this.ruleSet.clear();
         this.ruleSet = null;
      }

      return true;
   }

   /**
    * Clears the data and children of node and of every nested box, depth first.
    */
   private void releaseTree(Node node) {
      if (node == null) {
         return;
      }

      node.data = null;

      for (int i = 0; i < node.count; ++i) {
         if (node.children[i] instanceof Node) {
            this.releaseTree((Node) node.children[i]);
         } else {
            node.children[i] = null;
         }
      }

      node.count = 0;
      node.children = null;
   }

   public final boolean releaseAllNow() {
      return this.releaseAll(false);
   }

   public final boolean releaseAllOpt() {
      return this.releaseAllSafe();
   }

   /**
    * Like releaseAll, but guarded by lockFlags bit 4, and it also drops extras and url.
    */
   public final boolean releaseAllSafe() {
      if (!Geometry.hasFlag(this.lockFlags, 4) && !this.hasStateBit(9)) {
         this.lockFlags |= 4;
         this.extras = null;
         this.url = null;
         return this.resetAll();
      }
      return false;
   }

   public final void setUrl(String url) {
      if (url == null) {
         return;
      }

      this.url = url;
      this.urlInfo = new Geometry(url);
      this.baseUrl = Geometry.join(this.urlInfo.scheme, "://", this.urlInfo.host);
      if (url != null && url.startsWith("https://")) {
         this.setStateBit(12);
         return;
      }

      this.clearStateBit(12);
   }

   /**
    * A type-25 box with an id and one value byte; like other Node pushes, it opens a box.
    */
   public final void pushDirectCall(int id, int value) {
      byte[] data;
      (data = this.allocate(3, this.cursor))[0] = 25;
      int pos = this.cursor[0];
      Geometry.putShort(data, pos, (short) id);
      pos += 2;
      data[pos] = (byte) value;
      Node node;
      (node = new Node()).data = data;
      this.pushRaw(node);
   }

   public final void closeBlock() {
      this.popNode();
   }

   public final boolean isOptionSet1() {
      return Geometry.hasFlag(this.optionFlags, 1);
   }

   public final boolean isOptionSet2() {
      return Geometry.hasFlag(this.optionFlags, 2);
   }

   public final boolean isOptionSet4() {
      return Geometry.hasFlag(this.optionFlags, 4);
   }

   public final boolean isKindZero() {
      return this.kind == 0;
   }

   public final boolean isKindOne() {
      return this.kind == 1;
   }

   public final boolean isKindTwo() {
      return this.kind == 2;
   }

   public final boolean isKindOneSub1() {
      return this.kind == 1 && this.subKind == 1;
   }

   public final boolean isKindOneSub2() {
      return this.kind == 1 && this.subKind == 2;
   }

   public final boolean isKindTwoSub3() {
      return this.kind == 2 && this.subKind == 3;
   }

   public final boolean isKindTwoLast() {
      return this.kind == 2 && this.subKind == 2;
   }

   public final boolean isKindTwoSub4() {
      return this.kind == 2 && this.subKind == 4;
   }

   public final boolean hasBufferFlag() {
      return Geometry.hasFlag(this.flags, 8);
   }

   /**
    * Writes slot 0 of the extras[9] int array; does nothing without extras.
    */
   public final void setParam(int value) {
      if (this.extras != null) {
         ((int[]) this.extras[9])[0] = value;
      }
   }

   /**
    * Returns 0 when extras or its parameter array is missing.
    */
   public final int readParam() {
      int value = 0;

      try {
         if (this.extras != null) {
            value = ((int[]) this.extras[9])[0];
         }
      } catch (Exception e) {
      }

      return value;
   }

   public final void setMark(int value) {
      this.mark = (byte) value;
   }

   /** The number of records and boxes in the page's tree (page info's element count). */
   public final int getElementCount() {
      return countElements(this.rootNode);
   }

   /**
    * Counts every child, boxes included, recursively: a root with two records and a box holding
    * three counts 6.
    */
   private static int countElements(Node node) {
      int n = 0;
      for (int i = 0; node != null && i < node.count; ++i) {
         n += node.children[i] instanceof Node ? 1 + countElements((Node) node.children[i]) : 1;
      }
      return n;
   }

   public final int countEntries() {
      if (this.entries != null) {
         return this.entries.size();
      }
      return 0;
   }

   /**
    * A type-27 command record; empty commands and commands starting with ucfocus| are dropped.
    */
   public final void pushTextCmd(String command) {
      if (Geometry.hasText(command)) {
         if (command.startsWith("ucfocus|")) {
            return;
         }

         byte[] value = Geometry.toBytes(command);
         byte[] data;
         (data = this.allocate(value.length + 2, this.cursor))[0] = 27;
         Geometry.putBytes(data, this.cursor[0], value);
         this.pushRaw(data);
      }
   }

   /**
    * A type-31 record, 12 x 12, carrying a style set with attribute 7.
    */
   public final void pushEmpty31() {
      Attribute rule;
      (rule = new Attribute()).set(7, 115, (byte) 16);
      this.addStyle(rule);
      byte[] data;
      (data = this.allocate(0, this.cursor))[0] = 31;
      this.pushSized(data, 12, 12);
   }

   public final void writeState(DataOutputStream out) {
      this.writeStateImpl(out);
   }

   public final boolean readState(DataInputStream in) {
      return this.readStateImpl(in);
   }

   /**
    * Writes the page in a fixed order that readStateImpl reads back field by field: header, url
    * and parameters, kind and flags, buffer, row lists, link data, kept form records, literals,
    * the tree, sizes and title, flags, rules, the selected record and groups. Any exception ends
    * writing with false and leaves a partial stream.
    */
   private boolean writeStateImpl(DataOutputStream out) {
      boolean written = false;

      try {
         out.writeUTF("");
         // Format number 3; readStateImpl rejects any other value.
         out.writeByte(3);
         out.writeByte(1);
         out.writeUTF(GameCanvas.version);

         for (int i = 0; i < 10; ++i) {
            out.writeByte(-1);
         }

         // url must not be null: writeUTF throws on null, and the method then returns false.
         out.writeUTF(this.url);
         int[] params = null;
         if (this.extras != null && this.extras[9] != null && this.extras[9] instanceof int[]) {
            params = (int[]) this.extras[9];
         }

         writeInts(out, params);
         out.writeByte(this.kind);
         out.writeByte(this.subKind);
         out.writeInt(this.stateFlags);
         out.writeByte(this.font);
         ItemBuffer buf = this.buffer;
         // An open buffer's stream content is saved when it has not been frozen yet.
         byte[] bytes = buf.bytes == null ? buf.out.toByteArray() : buf.bytes;
         out.writeInt(buf.limit);
         out.writeShort(buf.count);
         int[] ints = buf.ints;
         short count = buf.count;

         for (int i = 0; i < count; ++i) {
            out.writeInt(ints[i]);
         }

         out.writeInt(bytes.length);
         out.write(bytes);
         writeShortsList(out, this.rowsA);
         writeShortsList(out, this.rowsB);
         Vector intRows = this.rowsC;
         int rowCount = intRows == null ? 0 : intRows.size();
         out.writeInt(rowCount);
         if (rowCount > 0) {
            // Tag 6 marks the int rows; readStateImpl reads them only after this tag.
            out.writeByte(6);

            for (int i = 0; i < rowCount; ++i) {
               Object row;
               int[] values;
               if ((row = intRows.elementAt(i)) != null && row instanceof int[]) {
                  values = (int[]) row;
               } else {
                  values = null;
               }

               writeInts(out, values);
            }
         }

         writeBytesList(out, this.extraRows);
         writeBytesList(out, this.entries);
         // Other records are written as null placeholders, so positions in each row stay valid for
         // readNode.
         int recordCount = this.records == null ? 0 : this.records.size();
         // Only link (16) and option (10) records are kept
         Vector kept = new Vector(recordCount);

         for (int i = 0; i < recordCount; ++i) {
            Vector keptRow = new Vector();
            Vector row = (Vector) this.records.elementAt(i);

            for (int j = 0; row != null && j < row.size(); ++j) {
               byte[] data;
               if ((data = (byte[]) row.elementAt(j)) != null && (data[0] == 16 || data[0] == 10)) {
                  keptRow.addElement(data);
               } else {
                  keptRow.addElement(null);
               }
            }

            kept.addElement(keptRow);
         }

         writeRecords(out, kept);
         writeLiterals(out, this.literals);
         // Tree records tied to a row are written with their row and position (see writeNode), so
         // they can be put back into the rows when read.
         this.writeNode(out, this.rootNode);
         out.writeInt(this.contentWidth);
         out.writeInt(this.contentHeight);
         writeChars(out, this.title);
         out.writeByte(this.lockFlags);
         out.writeByte(this.flags);
         out.writeInt(this.backgroundColor);
         out.writeByte(this.optionFlags);
         out.writeBoolean(this.dirtyFlag);
         out.writeShort(this.savedIndex);
         this.ruleSet.write(out);
         // The selected record is saved as the child-index path to its box, plus its bytes.
         writeSelected(out, this.pendingNode, this.pendingBytes);
         writeGroups(out, this.groups);
         written = true;
      } catch (Exception e) {
      }

      return written;
   }

   /**
    * Restores a page written by writeStateImpl. It runs init again, checks the header and reads
    * every field in the written order. An unreadable header or another format number builds a
    * replacement page instead and returns false; a later failure returns false with the page
    * partly loaded.
    */
   private boolean readStateImpl(DataInputStream in) {
      boolean loaded = false;

      try {
         this.init(0, 0);
         byte version;

         // Header failures are caught here so the replacement page can still be built.
         try {
            in.readUTF();
            version = in.readByte();
            // The root box is created before reading, since readNode fills an existing node.
            this.rootNode = new Node();
            in.readByte();
            in.readUTF();

            for (int i = 0; i < 10; ++i) {
               in.readByte();
            }

            this.setUrl(in.readUTF());
         } catch (Exception e) {
            version = -1;
         }

         if (version == -1 || version != 3) {
            // Unreadable state: build a page that only links to the saved address
            this.initRules(1);
            this.pushEmpty1();
            this.addText(ResourceCache.getString(590));
            this.pushRaw(RULE_END);
            this.beginLink(this.url, (String) null);
            this.addText(this.url);
            this.endLink();
            this.popNode();
            this.releaseRules(1);
            return false;
         }

         // extras gets 12 slots, with the url in 0 and the parameters in 9.
         if (this.extras == null) {
            this.extras = new Object[12];
         }

         this.extras[0] = this.url;
         this.extras[9] = readInts(in);
         this.kind = in.readByte();
         this.subKind = in.readByte();
         this.stateFlags = in.readInt();
         this.font = in.readByte();
         ItemBuffer buf = this.buffer;
         if (in != null) {
            buf.limit = in.readInt();
            buf.count = in.readShort();
            int[] ints = new int[buf.count];
            short count = buf.count;

            for (int i = 0; i < count; ++i) {
               ints[i] = in.readInt();
            }

            buf.ints = ints;
            buf.bytes = new byte[in.readInt()];
            in.read(buf.bytes);
         }

         this.rowsA = readShortsList(in);
         this.rowsB = readShortsList(in);
         int rowCount;
         Vector intRows;
         if ((rowCount = in.readInt()) <= 0) {
            intRows = new Vector();
         } else {
            Vector filled = new Vector(rowCount);
            if (in.readByte() == 6) {
               for (int i = 0; i < rowCount; ++i) {
                  filled.addElement(readInts(in));
               }
            }

            intRows = filled;
         }

         this.rowsC = intRows;
         this.extraRows = readBytesList(in);
         this.entries = readBytesList(in);
         // Records are read before the tree because readNode puts tree records back into these
         // rows.
         this.records = readRecords(in);
         this.literals = readLiterals(in);
         this.readNode(in, this.rootNode);
         this.contentWidth = (short) in.readInt();
         this.contentHeight = in.readInt();
         this.title = readChars(in);
         this.lockFlags = in.readByte();
         this.flags = in.readByte();
         this.backgroundColor = in.readInt();
         this.optionFlags = in.readByte();
         this.dirtyFlag = in.readBoolean();
         this.savedIndex = in.readShort();
         this.ruleSet.read(in);
         // The selected record's path is resolved against the tree just read.
         Node[] nodes = new Node[1];
         byte[][] data = new byte[1][];
         this.readSelected(in, nodes, data);
         this.pendingNode = nodes[0];
         this.pendingBytes = data[0];
         this.groups = readGroups(in);
         loaded = true;
      } catch (Exception e) {
      }

      return loaded;
   }

   /**
    * Writes a box as its child count, data and the four position arrays, then each child tagged 0
    * for a record or 1 for a box; a null box writes count -1.
    */
   private void writeNode(DataOutputStream out, Node node) throws IOException {
      if (node == null) {
         out.writeShort(-1);
         return;
      }

      out.writeShort(node.count);
      writeBytes(out, node.data);
      writeShorts(out, node.xs);
      writeInts(out, node.ys);
      writeShorts(out, node.widths);
      writeInts(out, node.heights);

      for (int i = 0; i < node.count; ++i) {
         if (node.children[i] instanceof byte[]) {
            out.writeByte(0);
            writeBytes(out, (byte[]) node.children[i]);
            // Records of the types isBitType7 accepts also get their row number and position. A
            // type-16 record is at position 0; others are searched in the row, and -1 values mean
            // not found.
            if (isBitType7(((byte[]) node.children[i])[0])) {
               byte[] data = (byte[]) node.children[i];
               // Record number and position of this item within its record
               int[] location = new int[]{-1, -1};
               int record = this.navigator.formIndexOf(data);
               location[0] = record;
               if (data[0] == 16) {
                  location[1] = 0;
               } else if (record >= 0) {
                  Vector row = (Vector) this.records.elementAt(record);
                  location[1] = PageNavigator.indexOf(row, data);
               }

               writeInts(out, location);
            }
         } else {
            out.writeByte(1);
            this.writeNode(out, (Node) node.children[i]);
         }
      }
   }

   /**
    * Reads a box written by writeNode into node; count -1 leaves it empty. Record children are
    * restored, and where a saved position is above 0 they are put back into their row, so the tree
    * and the row share one array.
    */
   private void readNode(DataInputStream in, Node node) throws IOException {
      short count;
      if ((count = in.readShort()) == -1) {
         return;
      }

      node.children = new Object[count];
      node.count = count;
      node.data = readBytes(in);
      node.xs = readShorts(in);
      node.ys = readInts(in);
      node.widths = readShorts(in);
      node.heights = readInts(in);

      for (int i = 0; i < count; ++i) {
         byte type;
         if ((type = in.readByte()) == 0) {
            byte[] data = readBytes(in);
            node.children[i] = data;
            int[] location;
            // Only positions above 0 are replaced, so a type-16 record at position 0 stays as
            // readRecords read it.
            if (isBitType7(data[0]) && (location = readInts(in)) != null && location[0] >= 0 && location[1] > 0) {
               ((Vector) this.records.elementAt(location[0])).setElementAt(data, location[1]);
            }

            int formIndex;
            // A type-62 record names a formRows entry by its first field, and that entry's slot 0
            // gets this box.
            if (data[0] == 62 && ((formIndex = Node.intAttribute(data, CardList.KEY_DEFAULT, 0)) >= 0 && formIndex < this.formRows.size())) {
               ((Object[]) this.formRows.elementAt(formIndex))[0] = node;
            }
         } else if (type == 1) {
            Node child = new Node();
            node.children[i] = child;
            child.parent = node;
            this.readNode(in, child);
         }
      }
   }

   /**
    * Builds the path of child indexes from the root to node. Walking up collects the indexes last
    * first, and they are then reversed, so a box that is child 2 of the root's child 0 gives [0,
    * 2]. No node or no data gives an empty path.
    */
   private static void writeSelected(DataOutputStream out, Node node, byte[] data) throws IOException {
      Vector path = new Vector();
      if (node != null && data != null) {
         try {
            Node current = node;

            while (current.parent != null) {
               path.addElement(new Integer(current.parent.indexOf(current)));
               current = current.parent;
            }
         } catch (Exception e) {
         }
      }

      int size;
      int[] indexes = new int[size = path.size()];

      for (int i = 0; i < size; ++i) {
         indexes[i] = (Integer) path.elementAt(size - i - 1);
      }

      writeInts(out, indexes);
      writeBytes(out, data);
   }

   /**
    * Follows the saved index path from the root; an empty path leaves nodes[0] null.
    */
   private void readSelected(DataInputStream in, Node[] nodes, byte[][] data) throws IOException {
      int[] indexes;
      int length;
      if ((length = (indexes = readInts(in)).length) > 0) {
         nodes[0] = this.rootNode;

         for (int i = 0; i < length; ++i) {
            nodes[0] = (Node) nodes[0].children[indexes[i]];
         }
      }

      data[0] = readBytes(in);
   }

   /**
    * For a focused type-6 record, returns its field 3 in INPUT_FIELDS; returns null when the focus
    * is another type or missing.
    */
   public final String getPrefixText() {
      try {
         byte[] data;
         if ((data = this.currentBytes())[0] != 6) {
            return null;
         }

         return Node.stringAttribute(data, INPUT_FIELDS, 3);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Field 4 of a focused type-6 record, or -1.
    */
   public final int getPrefixCode() {
      try {
         byte[] data;
         if ((data = this.currentBytes())[0] != 6) {
            return -1;
         }

         return Node.intAttribute(data, INPUT_FIELDS, 4);
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Length -1 stands for null, so null and empty arrays read back as different values.
    */
   private static void writeChars(DataOutputStream out, char[] chars) throws IOException {
      int length = chars == null ? -1 : chars.length;
      out.writeInt(length);

      for (int i = 0; chars != null && i < length; ++i) {
         out.writeChar(chars[i]);
      }
   }

   private static char[] readChars(DataInputStream in) throws IOException {
      int length;
      if ((length = in.readInt()) < 0) {
         return null;
      }

      if (length <= 0) {
         return new char[0];
      }

      char[] chars = new char[length];

      for (int i = 0; i < length; ++i) {
         chars[i] = in.readChar();
      }

      return chars;
   }

   /**
    * An array count, then each array as writeChars wrote it.
    */
   private static char[][] readCharArrays(DataInputStream in) throws IOException {
      int length;
      if ((length = in.readInt()) <= 0) {
         return new char[0][];
      }

      char[][] arrays = new char[length][];

      for (int i = 0; i < length; ++i) {
         arrays[i] = readChars(in);
      }

      return arrays;
   }

   /**
    * The count, tag 4, then each literal as its array count followed by its char arrays.
    */
   private static void writeLiterals(DataOutputStream out, Vector list) throws IOException {
      int size = list == null ? 0 : list.size();
      out.writeInt(size);
      if (size <= 0) {
         return;
      }

      out.writeByte(4);

      for (int i = 0; i < size; ++i) {
         Object item;
         char[][] arrays;
         if ((item = list.elementAt(i)) != null && item instanceof char[][]) {
            arrays = (char[][]) item;
         } else {
            arrays = null;
         }

         out.writeInt(arrays == null ? 0 : arrays.length);

         for (int j = 0; j < arrays.length; ++j) {
            writeChars(out, arrays[j]);
         }
      }
   }

   /**
    * Returns null, not an empty Vector, for a zero count; a tag other than 4 gives an empty
    * Vector.
    */
   private static Vector readLiterals(DataInputStream in) throws IOException {
      int size;
      if ((size = in.readInt()) <= 0) {
         return null;
      }

      Vector list = new Vector(size);
      if (in.readByte() == 4) {
         for (int i = 0; i < size; ++i) {
            list.addElement(readCharArrays(in));
         }
      }

      return list;
   }

   /**
    * The count, tag 1, then each element; entries that are not byte[] are written as empty.
    */
   public static void writeBytesList(DataOutputStream out, Vector list) throws IOException {
      int size = list == null ? 0 : list.size();
      out.writeInt(size);
      if (size <= 0) {
         return;
      }

      out.writeByte(1);

      for (int i = 0; i < size; ++i) {
         Object item;
         byte[] bytes;
         if ((item = list.elementAt(i)) != null && item instanceof byte[]) {
            bytes = (byte[]) item;
         } else {
            bytes = null;
         }

         writeBytes(out, bytes);
      }
   }

   /**
    * Returns an empty Vector for a zero count.
    */
   public static Vector readBytesList(DataInputStream in) throws IOException {
      int size;
      if ((size = in.readInt()) <= 0) {
         return new Vector();
      }

      Vector list = new Vector(size);
      if (in.readByte() == 1) {
         for (int i = 0; i < size; ++i) {
            list.addElement(readBytes(in));
         }
      }

      return list;
   }

   /**
    * The count, tag 5, then each row as a bytes list.
    */
   private static void writeRecords(DataOutputStream out, Vector list) throws IOException {
      int size = list == null ? 0 : list.size();
      out.writeInt(size);
      if (size <= 0) {
         return;
      }

      out.writeByte(5);

      for (int i = 0; i < size; ++i) {
         writeBytesList(out, (Vector) list.elementAt(i));
      }
   }

   /**
    * Returns null for a zero count, like readLiterals.
    */
   private static Vector readRecords(DataInputStream in) throws IOException {
      int size;
      if ((size = in.readInt()) <= 0) {
         return null;
      }

      Vector list = new Vector(size);
      if (in.readByte() == 5) {
         for (int i = 0; i < size; ++i) {
            list.addElement(readBytesList(in));
         }
      }

      return list;
   }

   /**
    * The count, tag 7, then each short[] row; other entries are written as empty.
    */
   private static void writeShortsList(DataOutputStream out, Vector list) throws IOException {
      int size = list == null ? 0 : list.size();
      out.writeInt(size);
      if (size <= 0) {
         return;
      }

      out.writeByte(7);

      for (int i = 0; i < size; ++i) {
         Object item;
         short[] values;
         if ((item = list.elementAt(i)) != null && item instanceof short[]) {
            values = (short[]) item;
         } else {
            values = null;
         }

         writeShorts(out, values);
      }
   }

   private static Vector readShortsList(DataInputStream in) throws IOException {
      int size;
      if ((size = in.readInt()) <= 0) {
         return new Vector();
      }

      Vector list = new Vector(size);
      if (in.readByte() == 7) {
         for (int i = 0; i < size; ++i) {
            list.addElement(readShorts(in));
         }
      }

      return list;
   }

   /**
    * Each group carries its own tag: 7 with a short[], 8 with an Integer, and 0 for anything else.
    */
   private static void writeGroups(DataOutputStream out, Vector list) throws IOException {
      int size = list == null ? 0 : list.size();
      out.writeInt(size);
      if (size <= 0) {
         return;
      }

      for (int i = 0; i < size; ++i) {
         Object item;
         if ((item = list.elementAt(i)) != null && item instanceof short[]) {
            out.writeByte(7);
            writeShorts(out, (short[]) item);
         } else if (item instanceof Integer) {
            out.writeByte(8);
            out.writeInt((Integer) item);
         } else {
            out.writeByte(0);
         }
      }
   }

   /**
    * Tag 0, or any unknown tag, becomes a null group.
    */
   private static Vector readGroups(DataInputStream in) throws IOException {
      int size;
      if ((size = in.readInt()) <= 0) {
         return new Vector();
      }

      Vector list = new Vector(size);

      for (int i = 0; i < size; ++i) {
         byte kind = in.readByte();
         if (kind == 7) {
            list.addElement(readShorts(in));
         } else if (kind == 8) {
            list.addElement(new Integer(in.readInt()));
         } else {
            list.addElement(null);
         }
      }

      return list;
   }

   /**
    * Null and empty arrays both write length 0.
    */
   private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
      int length = bytes == null ? 0 : bytes.length;
      out.writeInt(length);
      if (length <= 0) {
         return;
      }

      out.write(bytes);
   }

   private static byte[] readBytes(DataInputStream in) throws IOException {
      return Geometry.readAll(in, in.readInt(), 2048);
   }

   private static void writeInts(DataOutputStream out, int[] values) throws IOException {
      int length = values == null ? 0 : values.length;
      out.writeInt(length);

      for (int i = 0; values != null && i < length; ++i) {
         out.writeInt(values[i]);
      }
   }

   /**
    * Zero or negative lengths give an empty array, never null.
    */
   private static int[] readInts(DataInputStream in) throws IOException {
      int length;
      if ((length = in.readInt()) <= 0) {
         return new int[0];
      }

      int[] values = new int[length];

      for (int i = 0; i < length; ++i) {
         values[i] = in.readInt();
      }

      return values;
   }

   private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
      int length = values == null ? 0 : values.length;
      out.writeInt(length);

      for (int i = 0; values != null && i < length; ++i) {
         out.writeShort(values[i]);
      }
   }

   private static short[] readShorts(DataInputStream in) throws IOException {
      int length;
      if ((length = in.readInt()) <= 0) {
         return new short[0];
      }

      short[] values = new short[length];

      for (int i = 0; i < length; ++i) {
         values[i] = in.readShort();
      }

      return values;
   }

   /**
    * Estimates the saved size in bytes: the tree, each entries and extraRows array plus 4, two
    * bytes per buffer character, the rule set, and a constant 5120.
    */
   public final int stateSize() {
      int size = 0 + this.stateNodeSize(this.rootNode);
      int entryBytes;
      if (this.entries != null && !this.entries.isEmpty()) {
         int sum = 0;

         for (int i = 0; i < this.entries.size(); ++i) {
            byte[] data;
            if ((data = (byte[]) this.entries.elementAt(i)) != null) {
               sum += data.length;
               sum += 4;
            }
         }

         entryBytes = sum;
      } else {
         entryBytes = 0;
      }

      int total = size + entryBytes;
      if (this.extraRows != null) {
         for (int i = 0; i < this.extraRows.size(); ++i) {
            byte[] data;
            if ((data = (byte[]) this.extraRows.elementAt(i)) != null) {
               total += data.length;
               total += 4;
            }
         }
      }

      String text;
      if ((text = this.buffer != null ? this.buffer.toString() : null) != null) {
         total += text.length() << 1;
      }

      if (this.ruleSet != null) {
         total += this.ruleSet.size();
      }

      total += 5120;
      return total;
   }

   /**
    * Each record counts its length plus 12; each box counts its data length, 4 per child slot and
    * 52 more, plus its children.
    */
   private int stateNodeSize(Node node) {
      if (node == null) {
         return 0;
      }

      int size = 0;

      for (int i = 0; i < node.count; ++i) {
         if (node.children[i] instanceof Node) {
            Node child = (Node) node.children[i];
            int childSize = size + child.data.length + (child.children != null ? child.children.length << 2 : 0);
            childSize += 20;
            childSize += 24;
            childSize += 8;
            size = childSize + this.stateNodeSize(child);
         } else {
            size += ((byte[]) node.children[i]).length;
            size += 12;
         }
      }

      return size;
   }

   public static void putShortAt(byte[] data, int offset, short value) {
      Geometry.putShort(data, offset, value);
   }

   public static int getShortAt(byte[] data, int offset) {
      return Geometry.readLength(data, offset);
   }

   public static final void putIntAt(byte[] data, int offset, int value) {
      Geometry.putInt(data, offset, value);
   }

   public static final int getIntAt(byte[] data, int offset) {
      return Geometry.readIntAt(data, offset);
   }

   public final void addStyle(Attribute rule) {
      this.setRules(rule, this.scale);
   }

   /**
    * Stores the style in ruleSet and makes its index rule 0 of the next allocated record; null or
    * empty styles are skipped.
    */
   public final void setRules(Attribute rule, int ruleScale) {
      if (rule != null && !rule.isEmpty() && this.ruleSet != null) {
         this.setRule(0, this.ruleSet.add(rule, ruleScale), (byte[]) null);
      }
   }

   /**
    * Item index at the group's current position; the group must be a short[] group.
    */
   public final int itemAt(int group) {
      int position = this.indexOfGroup(group);
      short[] items;
      if ((items = (short[]) this.groups.elementAt(group)).length <= 0) {
         return -1;
      }

      return items[position << 1];
   }

   /**
    * Steps position back by one pair and wraps it into the group's size, so position 0 in a group
    * of 3 pairs becomes 2. Returns the item index there, or -1 for an empty group.
    */
   public final int nextIndex(int[] position, int group) {
      --position[0];
      int size;
      if ((size = this.groupSize(group)) <= 0) {
         return -1;
      }

      position[0] %= size;
      if (position[0] < 0) {
         position[0] += size;
      }

      return ((short[]) this.groups.elementAt(group))[position[0] << 1];
   }

   /**
    * Current pair position of a group, read from groupCursors; 0 when the group has no cursor.
    */
   public final int indexOfGroup(int group) {
      int size = this.groupCursors.size();
      int position = 0;

      for (int i = 0; i < size; ++i) {
         int[] entry;
         if ((entry = (int[]) this.groupCursors.elementAt(i))[0] == group) {
            position = entry[1];
            break;
         }
      }

      return position;
   }

   /**
    * Second value of the current pair, or -1 for an unknown or empty group.
    */
   public final short itemAtOffset(int group) {
      if (group < this.groups.size() && group >= 0) {
         int position = this.indexOfGroup(group);
         short[] items;
         if ((items = (short[]) this.groups.elementAt(group)).length <= 0) {
            return -1;
         }

         return items[(position << 1) + 1];
      }
      return -1;
   }

   /**
    * Moves the group's cursor on by one pair, wrapping at the pair count.
    */
   public final void advanceGroup(int group) {
      int size = this.groupCursors.size();
      int count = this.groupSize(group);

      for (int i = 0; i < size; ++i) {
         int[] entry;
         if ((entry = (int[]) this.groupCursors.elementAt(i))[0] == group) {
            entry[1] = (entry[1] + 1) % count;
            return;
         }
      }
   }

   /**
    * Pair count of a short[] group; 0 for any other or unknown group.
    */
   private int groupSize(int group) {
      if (group >= 0 && group < this.groups.size()) {
         int size = 0;
         Object item;
         if ((item = this.groups.elementAt(group)) instanceof short[]) {
            size = ((short[]) item).length / 2;
         }

         return size;
      }
      return 0;
   }

   public final boolean isShortGroup(int group) {
      if (group >= 0 && group < this.groups.size()) {
         return this.groups.elementAt(group) instanceof short[];
      }
      return false;
   }

   /**
    * Adds a cursor at position 0 for each short[] group; indexOfGroup and advanceGroup use a
    * group's first cursor.
    */
   public final void buildGroupList() {
      int size = this.groups.size();

      for (int i = 0; i < size; ++i) {
         if (this.groups.elementAt(i) instanceof short[]) {
            this.groupCursors.addElement(new int[]{i, 0});
         }
      }
   }

   /**
    * When entries exist and no groups do, makes one Integer group per entry.
    */
   public final void buildIndexGroups() {
      int entryCount = this.entries.size();
      int groupCount = this.groups.size();
      if (entryCount != 0 && groupCount == 0) {
         for (int i = 0; i < entryCount; ++i) {
            this.groups.addElement(new Integer(i));
         }
      }
   }

   /**
    * True unless the group resolves to an existing, non-null entry.
    */
   public final boolean isItemEmpty(int group) {
      Object item = this.groups.elementAt(group);
      int index = -1;
      boolean empty = true;
      if (item != null) {
         index = this.isShortGroup(group) ? this.itemAt(group) : ((Integer) item).intValue();
      }

      if (index >= 0 && index < this.entries.size() && this.entries.elementAt(index) != null) {
         empty = false;
      }

      return empty;
   }

   /**
    * Restores the focus on https pages (state 12), reloads the card when status mask 2 is set, and
    * refreshes the canvas layout.
    */
   public final void closeAll() {
      if (this.hasStateBit(12)) {
         this.navigator.restoreFocus();
      }

      if (Geometry.hasFlag(this.statusFlags, 2)) {
         GameCanvas.getInstance().reloadCard(this);
      }

      GameCanvas.getInstance().updateLayout();
   }

   /**
    * Sets the pending record's link state to 1 and submits it, unless state 18 is set.
    */
   public final void resetPending() {
      if (this.pendingBytes != null && !this.hasStateBit(18)) {
         this.navigator.setLinkState(this.pendingBytes, (byte) 1);
         this.navigator.submit(this.pendingBytes, GameCanvas.getInstance(), GameCanvas.getInstance().currentPage());
      }
   }

   public static int originX() {
      return 0;
   }

   public static int originY() {
      return 0;
   }

   public final void setViewWidth(int value) {
      this.viewWidth = (short) value;
   }

   public final void setViewHeight(int value) {
      this.viewHeight = (short) value;
   }

   /**
    * Paints what lies over the page: the focus outline, the zoom-out frame and the touch pointer.
    * It runs only for paint flags 256, 64 or 2048, records the painted focus and pointer, and
    * translates like paintItem.
    */
   public final void paintOverlay(Painter painter, int flags) {
      if (!Geometry.hasFlag(flags, 256) && !Geometry.hasFlag(flags, 64) && !Geometry.hasFlag(flags, 2048)) {
         return;
      }

      painter.save();
      painter.clipRect(0, 0, this.viewWidth, this.viewHeight);
      int savedX = painter.translateX;
      int savedY = painter.translateY;
      painter.translate(0, 0);
      this.lastSelNode = this.focusBlock;
      this.lastSelIndex = this.focusIndex;
      this.markerSize = this.cursorX;
      this.markerPos = this.cursorY;
      if (this.isExpanded()) {
         painter.translate(-this.scrollX, -this.scrollY);
      } else {
         painter.translate(0, -this.viewY);
      }

      // No outline is drawn while zoomed out, during a text selection, in custom text input of
      // type 1, with the canvas flag set, or when the focus is not visible.
      if ((!TextEditor.isCustomMode() || TextEditor.getInstance().inputType != 1) && !this.isHorizontal() && !TextSelection.getInstance().isActive() && this.focusIndex != -1
            && this.isVisibleAt(this.focusBlock, this.focusIndex) && !GameCanvas.isFlagSet()) {
         painter.saveClip();
         byte[] data;
         // For types in this mask, a type-60 slot narrows the outline to its text width + 2 plus
         // its icon width when the box is wider than that.
         if ((1L << (data = (byte[]) this.focusBlock.children[this.focusIndex])[0] & 0x1000000000000000L) != 0L) {
            int focusWidth = -1;
            switch (data[0]) {
            case 60: {
               long[] values = SidebarStore.resolveSlotKey(this, data);
               Object[] info = GameCanvas.getInstance().pageLoader.currentSlotItem(true, this, data, values);
               short itemWidth = this.focusBlock.widths[this.focusIndex];
               String text = (String) info[0];
               Image image = (Image) info[3];
               int needed = Geometry.stringWidth(this.font, text) + 2;
               if (image != null) {
                  needed += image.getWidth();
               }

               if (itemWidth > needed) {
                  focusWidth = needed;
               }
               break;
            }
            default:
               break;
            }

            this.drawIcons(painter, focusWidth);
         } else if (!Geometry.hasFlag(flags, 256) && !Geometry.hasFlag(flags, 64)) {
            Vector dirty = GameCanvas.getInstance().clickRegions;

            for (int i = 0; i < dirty.size(); ++i) {
               int[] rect = (int[]) dirty.elementAt(i);
               painter.save();
               painter.clipRect(rect[0], rect[1], rect[2], rect[3]);
               this.drawIcons(painter, -1);
               painter.restore();
            }
         } else {
            this.drawIcons(painter, -1);
         }

         painter.restoreClip();
      }

      if (!TextSelection.getInstance().paint(painter, this) && !TextEditor.isCustomMode()) {
         // Zoomed out, the scroll fields are taken back from their focusX and targetX copies.
         if (this.isHorizontal()) {
            this.scrollX = this.focusX;
            this.scrollY = this.targetX;
         }

         // The frame is drawn only when the normal view's rectangle lies vertically inside the
         // zoomed panel.
         if (GameCanvas.showStatusBar && this.isHorizontal() && this.frameMode != 0 && this.scrollY >= this.viewY
               && this.scrollY + this.viewHeight <= this.viewY + this.panelHeight(this.viewHeight)) {
            // The normal view scaled into the panel: scrollX 400 at zoom 64 gives x 101, and a
            // 240-wide view gives w 58.
            int x = this.scaleUp(this.scrollX) + 1;
            int y = this.mapY(this.scrollY) + 1;
            int w = this.scaleUpX(this.viewWidth) - 2;
            int h = this.scaleUpY(this.viewHeight) - 2;
            painter.saveClip();
            // Focus frame: [0] tint tiled over the field and inner corner pixel, [1]/[2] corner pixels next to the
            // outer/inner lines, [3] outer line, [4] inner line (values chosen; the originals were lost)
            int[] colors = {0x3C8CDC, 0x1E5AA8, 0x8CB4E6, 0x1E5AA8, 0x8CB4E6};

            // An Error while making or tiling the tint only skips the tint; the borders are still
            // drawn.
            try {
               if (Platform.lacksCapability3()) {
                  Image image;
                  if ((image = GameCanvas.getInstance().cachedImages[8]) == null) {
                     Image base;
                     Graphics graphics;
                     (graphics = (base = Image.createImage(16, 16)).getGraphics()).setColor(colors[0]);
                     graphics.fillRect(0, 0, base.getWidth(), base.getHeight());
                     image = Geometry.makeIcon(100, base);
                     GameCanvas.getInstance().cachedImages[8] = image;
                  }

                  if (image != null) {
                     painter.save();
                     painter.clipRect(x + 1, y + 2, w - 2, h - 4);
                     int stepY = 1;
                     int tileY;

                     for (int rowY = y; (tileY = rowY + stepY) < y + 1 + h - 2; rowY = tileY, stepY = image.getHeight()) {
                        int stepX = 1;
                        int tileX;

                        for (int colX = x; (tileX = colX + stepX) < x + 1 + w - 2; colX = tileX, stepX = image.getWidth()) {
                           painter.drawImage(image, tileX, tileY, 20);
                        }
                     }

                     painter.restore();
                  }
               }
            } catch (Error e) {
            } catch (Throwable e) {
               throw e;
            }

            // Draws two straight lines per side, outer then inner, leaving 3 px at each corner for
            // the corner pattern.
            painter.setColor(colors[3]);
            painter.drawLine(x + 3, y, x + w - 4, y);
            painter.drawLine(x + 3, y + h - 1, x + w - 4, y + h - 1);
            painter.drawLine(x, y + 3, x, y + h - 4);
            painter.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 4);
            painter.setColor(colors[4]);
            painter.drawLine(x + 3, y + 1, x + w - 4, y + 1);
            painter.drawLine(x + 3, y + h - 2, x + w - 4, y + h - 2);
            painter.drawLine(x + 1, y + 3, x + 1, y + h - 4);
            painter.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 4);
            // Rounded corner pattern, mirrored for each of the four corners
            int[][] corner = {{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[0]}};
            // The 3 x 3 corner is flipped by rows, by columns, or both, for the lower-left,
            // upper-right and lower-right corners.
            int[][] oriented = new int[3][3];

            for (int r = 0; r < corner.length; ++r) {
               for (int c = 0; c < corner[r].length; ++c) {
                  oriented[r][c] = corner[r][c];
               }
            }

            painter.drawCorner(x, y, oriented);

            for (int r = 0; r < corner.length; ++r) {
               for (int c = 0; c < corner[r].length; ++c) {
                  oriented[r][c] = corner[2 - r][c];
               }
            }

            painter.drawCorner(x, y + h - 3, oriented);

            for (int r = 0; r < corner.length; ++r) {
               for (int c = 0; c < corner[r].length; ++c) {
                  oriented[r][c] = corner[r][2 - c];
               }
            }

            painter.drawCorner(x + w - 3, y, oriented);

            for (int r = 0; r < corner.length; ++r) {
               for (int c = 0; c < corner[r].length; ++c) {
                  oriented[r][c] = corner[2 - r][2 - c];
               }
            }

            painter.drawCorner(x + w - 3, y + h - 3, oriented);
            Image focusIcon;
            // The centre icon is drawn only when it is smaller than the frame, centred on the
            // scaled view.
            if ((focusIcon = ResourceCache.getImage(24)) != null && focusIcon.getWidth() < w && focusIcon.getHeight() < h) {
               painter.drawImage(focusIcon, x + (this.scaleUpX(this.viewWidth) - 20 >> 1), y + (this.scaleUpY(this.viewHeight) - 20 >> 1), 20);
            }

            painter.restoreClip();
         }

         // The pointer icon is drawn on full paints (256 or 64) or when its box meets the dirty
         // area.
         if (Platform.isTouchUi() && (!TextEditor.isCustomMode() || TextEditor.getInstance().inputType != 1)) {
            this.icon = this.cursorState;
            if (this.shouldShowMenu() && (this.icon != 104 && this.icon != -1)) {
               int[] bounds = this.iconBounds();
               if (Geometry.hasFlag(flags, 256) || Geometry.hasFlag(flags, 64) || GameCanvas.getInstance().hitTest(bounds[0], bounds[1], bounds[2], bounds[3])) {
                  painter.drawImage(ResourceCache.getImage(this.icon - 78), bounds[0], bounds[1], 20);
               }
            }
         }
      }

      painter.setTranslation(savedX, savedY);
      painter.restore();
   }

   /**
    * Draws the vertical bar at the right edge and, when content is wider and the view is not
    * zoomed out, the horizontal bar at the bottom; option flag 8 hides both.
    */
   public final void paintBackground2(Painter painter) {
      if (Geometry.hasFlag(this.optionFlags, 8)) {
         return;
      }

      int barX = GameCanvas.getInstance().getWidth() - 3 - 1;
      short viewHeight = this.viewHeight;
      // A page shorter than the view counts as view-high when hasAnimBit is set.
      int total = this.contentHeight < viewHeight && this.hasAnimBit() ? (int) viewHeight : this.contentHeight;
      int offset = this.scrollY;
      // Zoomed out, the position and length use the scaled panel.
      if (this.isHorizontal()) {
         offset = this.viewY * this.zoom >> 8;
         total = this.scaleUpY(this.contentHeight);
      }

      paintBar(painter, barX, 0, 3, viewHeight, total, viewHeight, offset, SettingsStore.counters[57], 0);
      if (this.contentWidth > this.viewWidth && !this.isHorizontal()) {
         paintBar(painter, 0, 0 + this.viewHeight - 3, this.viewWidth, 3, this.contentWidth, this.viewWidth, this.scrollX, SettingsStore.counters[57], 1);
      }
   }

   // orientation 0 draws a vertical bar, 1 a horizontal one; returns the thumb length
   public static int paintBar(Painter painter, int x, int y, int barWidth, int barHeight, int total, int visible, int offset, int color, int orientation) {
      if (barWidth > 0 && total >= visible) {
         int thumb = Math.max(10, visible * (orientation == 0 ? barHeight : barWidth) / total);
         // When total equals visible, the division uses 1 instead of 0.
         int thumbPos = offset * ((orientation == 0 ? barHeight : barWidth) - thumb) / (total - visible == 0 ? 1 : total - visible);
         int left = x;
         // The bar starts one pixel down to leave room for the top end cap.
         ++y;
         int w = 0;
         int h = 0;
         if (orientation == 0) {
            y += thumbPos;
            w = barWidth;
            // A vertical thumb as long as total is not drawn, and the method returns 0.
            if ((h = total == thumb ? 0 : thumb) == 0) {
               return 0;
            }
         } else if (orientation == 1) {
            left = x + thumbPos;
            h = barHeight;
            w = total == thumb ? 0 : thumb;
         }

         // The thumb rectangle, with its end caps, is kept in GameCanvas unless the UI is touch
         // without an active selection.
         if (!(Platform.isTouchUi() && !TextSelection.getInstance().isActive())) {
            if (orientation == 0) {
               if (GameCanvas.verticalBarRect == null) {
                  GameCanvas.verticalBarRect = new int[4];
               }

               GameCanvas.verticalBarRect[0] = left;
               GameCanvas.verticalBarRect[1] = y - 1;
               GameCanvas.verticalBarRect[2] = w;
               GameCanvas.verticalBarRect[3] = h + 2;
            } else if (orientation == 1) {
               if (GameCanvas.horizontalBarRect == null) {
                  GameCanvas.horizontalBarRect = new int[4];
               }

               GameCanvas.horizontalBarRect[0] = left - 1;
               GameCanvas.horizontalBarRect[1] = y;
               GameCanvas.horizontalBarRect[2] = w + 2;
               GameCanvas.horizontalBarRect[3] = h;
            }
         }

         // A 3 x 3 tile with alpha 0x7f: the middle column is dark for a vertical bar and the
         // middle row for a horizontal one, and the rest is light.
         int[] pattern = new int[9];
         int light = SettingsStore.counters[61] | 0x7f000000;
         int dark = color | 0x7f000000;
         int column = 0;

         for (int i = 0; i < pattern.length; ++i) {
            if (orientation == 0) {
               pattern[i] = column != 0 && column != 2 ? dark : light;
               if (column == 2) {
                  column = 0;
               } else {
                  ++column;
               }
            } else if (orientation == 1) {
               pattern[i] = i >= 3 && i < pattern.length - 3 ? dark : light;
            }
         }

         painter.saveClip();
         painter.save();
         painter.clipRect(left, y, w, h);

         for (int px = left; px < left + w; px += 3) {
            for (int py = y; py < y + h; py += 3) {
               painter.drawRGB(pattern, 3, px, py, 3, 3);
            }
         }

         // End caps are one-pixel lines whose middle pixel is light and whose outer pixels are
         // fainter.
         int[] edge = new int[3];

         for (int i = 0; i < edge.length; ++i) {
            edge[i] = i == 1 ? light : SettingsStore.counters[61] | 0x30000000;
         }

         if (orientation == 0) {
            painter.drawRGB(edge, 3, left, y - 1, 3, 1);
            painter.drawRGB(edge, 3, left, y + h, 3, 1);
            GameCanvas.getInstance().paintBackground(painter, left, y - 1, 3, h + 2);
         } else {
            painter.drawRGB(edge, 1, left - 1, y, 1, 3);
            painter.drawRGB(edge, 1, left + w, y, 1, 3);
            GameCanvas.getInstance().paintBackground(painter, left - 1, y, w + 2, 3);
         }

         painter.restore();
         painter.restoreClip();
         return thumb;
      }
      return 0;
   }
}
