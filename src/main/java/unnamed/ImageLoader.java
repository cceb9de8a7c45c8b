/*
 * Decodes image tiles in the background for a single shared worker thread and stores them in
 * ImageCache by a key built from the tile bytes, data index and target size. getImage resolves the
 * size and key and returns a cached image; on a miss it queues a five-slot entry, starts the
 * thread if needed and returns null. wakeWorker notifies the lock so run leaves its wait, walks
 * the queue, decodes the entries whose view rectangle is visible and refreshes the layout.
 * buildKeyTable walks an item's node tree and builds the same kind of keys, sized by
 * computeTileSize.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// =========================================================================
//  ImageLoader  —  async image decoder (one shared instance)
//
//  Queue entry contains: [item, layout, cacheKey, {opIndex, tileIndex}, size]
// =========================================================================
public final class ImageLoader extends Thread {
	/**
	 * Written by getImage on caller threads and read and cleared by run; entries are Object[5]
	 * laid out as the header describes, with slot 3 holding {layout flags, data index}.
	 */
	private Vector     queue;
	/**
	 * Monitor the worker waits on when the queue is empty; only wakeWorker notifies it.
	 */
	private Object lock;

	/**
	 * Created eagerly but not started; getImage starts it on the first cache miss.
	 */
	private static ImageLoader instance = new ImageLoader();

	private ImageLoader()  { 
		this.queue = new Vector();
		this.lock = new Object();
	}

	public static ImageLoader getInstance() {  return instance;  }

	public final void run() {
		while (true) {
			try {
				while (true) {
					// The worker only waits when nothing is queued, so entries added before
					// wakeWorker are still processed on the next pass.
					if (queue == null || queue.size() == 0) {
						try { synchronized (lock) { lock.wait(); } }
						catch (InterruptedException e) { /* continue */ }
					}

					// evict previous item if needed
					if (Platform.isMemoryAtMost(262144)) {
						try {
							ItemInfo prev = (ItemInfo)
								((Object[])queue.elementAt(0))[0];
							ImageCache.release(1, prev);
						} catch (Throwable t) { /* continue */ }
					}

					// Stay -1 when the view computation below throws, and isVisible then gets
					// those values.
					int sx = -1;
					int sy = -1;
					int sw = -1;
					int sh = -1;
					// Taken once per batch, so the 300 ms repaint interval is measured across the
					// whole pass over the queue.
					long lastUI = System.currentTimeMillis();
					for (int i = 0; i < queue.size(); i++) {
						try {
							Object[] qj = null;

							if ((qj = (Object[]) queue.elementAt(i)) == null || qj.length != 5)
				continue;

					// --- unpack ---
					final ItemInfo _itemInfo = (ItemInfo)qj[0];
					final Node _layoutNode = (Node)qj[1];
					final int _int0 = ((int[])qj[3])[0];

					final int _int1 = ((int[])qj[3])[1];
					int[]     _int2 = qj[4] != null ? (int[])qj[4] : null;

					// Stops the whole batch: later entries are not decoded in this pass and are
					// dropped when the queue is cleared.
					if (Geometry.hasFlag(_itemInfo.flags, 1))
						break;

					boolean scaled = false;

					try {
						
						// scaled / native size
						scaled = _itemInfo.isScaled() ;
						// Scaled items use the default width and their scaled height and scroll
						// offsets; other items use their own view size and scroll position.
						sw = scaled ? ItemInfo.defaultWidth() : (int)_itemInfo.viewWidth;
						sh = scaled ? _itemInfo.scaleY(_itemInfo.viewHeight) : _itemInfo.viewHeight;

						// draw origin
						sx = scaled ? _itemInfo.scaleX((int)_itemInfo.scrollX) : (int)_itemInfo.scrollX;
						sy = scaled ? _itemInfo.scaleY((int)_itemInfo.scrollY) : (int)_itemInfo.scrollY;
					} catch (Exception e) {
						
					}
					if (_itemInfo.isVisible(_layoutNode, _int0, sx, sy, sw, sh, 0)) {

						// decoded fine
							// guard against duplicate cache insertion
							ImageCache.flush();
							// Flush first, then check, so a key decoded by an earlier duplicate
							// entry in the same batch is not decoded again.
							if (ImageCache.get(qj[2]) == null)
								ImageCache.put(qj[2], loadImageWithFallback(_itemInfo, _int1, _int2));
						
					}

					// Bumped for every entry that gets past the flag check, whether or not it was
					// visible or decoded.
					_itemInfo.version++;

					// repaint UI every 300 ms while items are still being processed
					if (System.currentTimeMillis() - lastUI >= 300L) {
						GameCanvas.getInstance().updateLayout();
						lastUI = System.currentTimeMillis();
					} else if (i == queue.size() - 1) {
						GameCanvas.getInstance().updateLayout();
					}

						} catch (Throwable t) { /* continue */ }
					}

					// Clears everything, including entries skipped above, so callers must ask for
					// an image again to requeue it.
					queue.removeAllElements();
				}
			} catch (Throwable t) { /* continue */ }
		}
	}
	
	/**
	 * Never returns null: on OutOfMemoryError it releases the item's cached images and decodes
	 * again, and any remaining failure yields Geometry.placeholder.
	 */
	private static Image loadImageWithFallback(ItemInfo item, int tileIndex, int[] scaleDimensions) {
		Image result = null;

		try {
			result = decodeImage(item, tileIndex, scaleDimensions);
		} catch (OutOfMemoryError e) {
			try {
				// release previously decoded tiles
				ImageCache.release(1, item);
			} catch (Throwable t) {
				// Reached only if the release itself threw; one more decode is tried before giving
				// up.
				try {
					result = decodeImage(item, tileIndex, scaleDimensions);
				} catch (Throwable t2) { /* continue */ }
				return result == null ? Geometry.placeholder : result;
			}

			// retry after cache clear
			try {
				result = decodeImage(item, tileIndex, scaleDimensions);
			} catch (Throwable t) { /* continue */ }
		} catch (Throwable t) { /* continue */ }

		return result == null ? Geometry.placeholder : result;
	}
	/**
	 * tileIndex is a data index into item.entries, not a layout flag; returns null when the slot
	 * is empty or decoding fails.
	 */
	private static Image decodeImage(ItemInfo item, int tileIndex, int[] scaleDimensions) {
		Image image = null;

		try {
			byte[] raw = null;
			if ((raw = (byte[])item.entries.elementAt(tileIndex)) != null) {
				try {
					// raw tile bytes → Image
					image = Geometry.decodeImage(raw, raw.length);
					int parentWidth = image.getWidth();
					int parentHeight = image.getHeight();

					// scale if dimensions do not match
					if (scaleDimensions != null && (parentHeight != scaleDimensions[1] || parentWidth != scaleDimensions[0])) {
						image = Geometry.scaleImage(image, scaleDimensions[0], scaleDimensions[1]);
					}
				} catch (Exception e) {
					// corrupt tile → null the slot to avoid re-decoding
					item.entries.setElementAt(null, tileIndex);
				}
			}
		} catch (Exception e) { /* continue */ }

		return image;
	}
	/**
	 * Build a hash-table of all tile keys for an item.
	 */
	public static Hashtable buildKeyTable(ItemInfo item) {
		// Returns null instead of an empty table for a missing item or navigator or when flag bit
		// 1 is set.
		if (item == null || item.navigator == null || Geometry.hasFlag(item.flags, 1))
			return null;
		Hashtable keys = new Hashtable(32);
		int dims[] = new int[4];
		int w = -1;
		int h = -1;
		int tileOff = -1;

		boolean nativeSize = item.isScaled();
		// Same view rectangle as run uses: width, height, x, y, scaled for scaled items.
		dims[0] = nativeSize ? ItemInfo.defaultWidth() : (int)item.viewWidth;
		dims[1] = nativeSize ? item.scaleY(item.viewHeight) : item.viewHeight;
		dims[2] = nativeSize ? item.scaleX((int)item.scrollX) : (int)item.scrollX;
		dims[3] = nativeSize ? item.scaleY((int)item.scrollY) : (int)item.scrollY;
		Object unused = null;
		// One-element arrays hold the search position; they are read after each findTargetAt call,
		// so the walk resumes where the last match ended.
		Node treeCursor[] = new Node[1];
		treeCursor[0] = item.rootNode;
		int childOffset[] = new int[1];
		childOffset[0] = -1;
		int nodeFlags = 1;
		byte tree8[];
		
		while ((tree8 = item.navigator.findTargetAt(item.rootNode, -281459114167557L, dims, treeCursor, childOffset, nodeFlags)) != null) {
			byte tile[] = null;
			int tagId = Node.findTagOf(tree8);
			if (!ItemInfo.isBitType4(tree8[0])) {
				// When no tag or style 51 entry is found, tileOff, w and h keep the values from
				// the previous match.
				if (tagId != -1 && (tileOff = Node.lookupStyle(51, tagId, item, -1)) != -1) {
					int dimWork[] = Geometry.imageSize(item.navigator.linkData(tileOff));
					w = dimWork[0];
					h = dimWork[1];
					// Scale is fixed-point with 256 as 1.0: scale 384 turns a 100-pixel width into
					// 150; scales at or below 256 leave the size unchanged.
					if (item.scale > 256) {
						w = (dimWork[0] * item.scale) >> 8;
						h = dimWork[1] * item.scale >> 8;
					}
				}
			} else {
				tileOff = Node.intAttribute(tree8, tree8[0] == 3 ? ItemInfo.LINK_FIELDS : ItemInfo.STORE_FIELDS, 0);
				w = Node.widthOf(item, treeCursor[0], childOffset[0]);
				h = Node.heightOf(item, treeCursor[0], childOffset[0]);
			}

			// Descends into a child node and resets the offset to -1 so the search restarts inside
			// it.
			if (treeCursor[0].children[childOffset[0]] instanceof Node) {
				treeCursor[0] = (Node)treeCursor[0].children[childOffset[0]];
				childOffset[0] = -1;
			}
			if (tileOff != -1 && item.navigator.linkData(tileOff) != null && (tile = item.navigator.linkData(tileOff)) != null) {
				// Short groups map through itemAt; other groups hold an Integer data index.
				int idx = item.isShortGroup(tileOff) ? item.itemAt(tileOff) : ((Integer)item.groups.elementAt(tileOff)).intValue();
				Long key;
				int szDims[] = computeTileSize(item, tree8, idx, w, h);

				// Key and value are the same object, so the table works as a set of keys.
				keys.put(key = Geometry.makeKey(tile, idx, szDims[0], szDims[1]), key);
			}
			}
		return keys;
	}
	/**
	 * Returns {width, height} for a tile's desired on-screen size.
	 * For scaled items the dimensions are scaled to the item.
	 */
	public static int[] computeTileSize(ItemInfo item, byte[] drawOp, int tileIndex, int defaultW, int defaultH) {
		int[] result;
		// Items without tiles use the caller's defaults unchanged.
		if (!item.hasTiles()) {
			result = new int[]{defaultW, defaultH};
		} else {
			// size from the style table, else the tile's own size
			final int tagId = Node.findTagOf(drawOp);
			int nativeW = 0, nativeH = 0;
			if (tagId != -1) {
				nativeW = Node.lookupStyle(42, tagId, item, 0);
				nativeH = Node.lookupStyle(43, tagId, item, 0);
			}
			// Style sizes are used only when both are positive; otherwise the tile bytes give the
			// size.
			int[] native_ = (nativeW > 0 && nativeH > 0) ? new int[]{nativeW, nativeH} : Geometry.imageSize((byte[])item.entries.elementAt(tileIndex));
			if (item.isScaled()) {
				// Scaling is clamped to at least 1 so a tiny tile never gets a zero dimension.
				native_[0] = Math.max(item.scaleDim(native_[0]), 1);
				native_[1] = Math.max(item.scaleDim(native_[1]), 1);
			}
			result = native_;
		}
		return result;
	}
	public static void flushPending() {
		ImageCache.release(1, null);
	}
	
	/**
	 * Fetch a decoded image by tile index. Returns the cached image, or
	 * queues an async load and returns null.
	 */
	public static Image getImage(ItemInfo item, Node layout, int flags,
				      int parentWidth, int tileIndex, int[] scaleDim,
	                              boolean isFlipped) {
		Image result = null;

		// --- external image reference ---
		if (Geometry.hasFlag(parentWidth, 1)) {
	String sv1 = Geometry.toText((byte[])item.extraRows.elementAt(tileIndex));

		result = Geometry.isEmpty(sv1) || !sv1.startsWith("ext:li:")
			? null
			: ResourceCache.getImage(Geometry.parseInt(sv1.substring("ext:li:".length())));
		return result;
		}

		// --- decode inline tile data ---

		// resolve tile data index
		int idx = -1;
		if (item.groups.elementAt(tileIndex) != null)
			idx = item.isShortGroup(tileIndex) ? item.itemAt(tileIndex) : ((Integer)item.groups.elementAt(tileIndex)).intValue();

		// Returns null for a missing group, an out-of-range index or a slot cleared after a failed
		// decode.
		if (idx < 0 || idx >= item.entries.size() || item.entries.elementAt(idx) == null)
			return null;
		// Unless isFlipped, the size is recomputed from the draw op at layout/flags, using
		// scaleDim only as the fallback default; scaleDim needs at least two elements.
		if (!isFlipped){
			byte op[] = ItemInfo.bytesAt(layout, flags);
			// recompute the target size from the draw op
			scaleDim = computeTileSize(item, op, idx, scaleDim[0], scaleDim[1]);
		}
		Object cacheKey = makeTile(item, idx, scaleDim);

		// cached image, if any
			ImageCache.flush();
			result = (Image) ImageCache.get(cacheKey);

			try {
				if (result == null && cacheKey != null) {
					final int     idx_L = idx;
					final int[]   scaleDim_L = scaleDim;
					final Object  cacheKey_L = cacheKey;
					final int     flags_L  = flags;
					final Node   layout_L = layout;
					final ItemInfo  item_L = item;

					if (cacheKey_L != null) {
						try {
							// The thread starts lazily; the new entry is not processed until
							// wakeWorker is called.
							if (instance == null) instance = new ImageLoader();
							if (!instance.isAlive()) instance.start();
						} catch (Exception ex) { /* continue */ }
						instance.queue.addElement(new Object[]{
							item_L, layout_L, cacheKey_L, new int[]{flags_L, idx_L}, scaleDim_L
						});
						return result;
					}
				}
			} catch (Exception ignore) { /* continue */ }
		return result;
	}
	
	/**
	 * Builds the cache key of a tile at the given size.
	 */
	public static Object makeTile(ItemInfo item, int idx, int[] scaleDim) {

		// Uses the same Geometry.makeKey inputs as buildKeyTable, so both produce the same key for
		// one tile at one size.
		Object k = Geometry.makeKey((byte[])item.entries.elementAt(idx), idx,
			scaleDim[0], scaleDim[1]);
		
		return k;
	}
	public static void wakeWorker() {
		// Notifies only when work is queued, so an idle worker stays in its wait.
		if (instance != null && instance.queue != null && instance.queue.size() > 0) {
			// Wake the loader thread waiting on the lock.
			synchronized (instance.lock) {
				instance.lock.notify();
			}
		}
	}
}
