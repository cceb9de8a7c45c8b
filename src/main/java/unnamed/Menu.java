/*
 * Keeps a row or grid of selectable items (text, a clock, images, command links and two
 * icon-and-label boxes), positions them inside its bounds, paints them, and turns keypad and
 * pointer input into selection changes and commands. Each item is an Object[] record. layoutItems
 * fills each record's rect, after measureItems has set the widths, so the bounds setters and add
 * methods must run before layoutItems and paint. The style passed to the constructor fixes both
 * the background that is painted and one of four layouts: a sized row, a three-column grid, an
 * equal-width row, or a left-centre-right trio. Painting and pointer hits happen only while state
 * is 0, and item rects are relative to the menu's corner. Activating an item sends its command
 * byte to the owning GameCanvas, the item list screen or the current page, and in style 2 the hint
 * of the selected item is shown in the owner's status bar.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Image;

public final class Menu {
   private GameCanvas owner;
   /**
    * Only the first itemCount slots hold records; insertItem doubles the array when it is full.
    */
   private Object[] items;
   /**
    * x, y, width and height of the menu in screen coordinates; item rects are measured from
    * bounds[0], bounds[1].
    */
   private short[] bounds;
   private int color;
   public byte itemCount;
   public byte style;
   /**
    * Set from style in the constructor: 0 is a sized row, 1 a grid of three columns, 2 an
    * equal-width single row, 3 a left/centre/right trio.
    */
   private byte layout;
   /**
    * Only state 0 paints and accepts pointer hits; the constructor starts at 2, so a new menu
    * stays hidden until setState(0).
    */
   public byte state;
   /**
    * -1 means nothing is selected.
    */
   public byte selected;

   /**
    * capacity only sizes the first items array; insertItem grows it as needed.
    */
   public Menu(GameCanvas owner, int style, int capacity) {
      this.state = 2;
      this.selected = -1;
      this.color = SettingsStore.counters[11];
      this.owner = owner;
      this.style = (byte)style;
      int layout;
      switch(style) {
      case 0:
         layout = 3;
         break;
      case 1:
         layout = 0;
         break;
      case 2:
         layout = 1;
         break;
      case 3:
      case 4:
      default:
         layout = 2;
      }

      this.layout = (byte)layout;
      this.bounds = new short[4];
      this.items = new Object[capacity];
   }

   /**
    * Negative indices are ignored rather than clearing the selection, so a pointer press that hits
    * no item keeps the previous selection; clearSelection is the way to deselect.
    */
   public final void setSelected(int index) {
      if(index >= 0 && index <= this.itemCount) {
         this.selected = (byte)index;
         if(this.style == 2) {
            this.showItemHint(this.selected);
         }

      }
   }

   /**
    * Writes into the status bar's item record 1. With an item, slot 0 gets 6 and slot 2 gets the
    * hint followed by the 1-based position, so index 2 with hint Open gives "Open [3]". With a
    * negative index, slot 0 gets 1 and the text is cleared. The status bar is then laid out again
    * and repaint flag 8 is requested.
    */
   private void showItemHint(int index) {
      Object[] record = (Object[])this.owner.statusBar.getItemRecord(1);
      String hint = null;
      if(index >= 0) {
         hint = this.getItemHint(this.selected);
         record[0] = new Byte((byte)6);
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(hint);
         buffer.append(" [");
         buffer.append(index + 1);
         buffer.append("]");
         hint = buffer.toString();
      } else {
         record[0] = new Byte((byte)1);
      }

      record[2] = hint;
      this.owner.statusBar.layoutItems();
      this.owner.requestRepaint(8);
   }

   /**
    * Reads the optional sixth slot, which insertItem fills only when hint text is given.
    */
   private String getItemHint(byte index) {
      return this.items != null && index < this.items.length?(String)((Object[])this.items[index])[5]:null;
   }

   /**
    * Returns true only if a real item was selected before, so key handlers can tell whether focus
    * actually left an item.
    */
   public final boolean clearSelection() {
      boolean wasSelected = this.selected >= 0 && this.selected < this.itemCount;
      this.selected = -1;
      if(this.style == 2) {
         this.showItemHint(this.selected);
      }

      return wasSelected;
   }

   /**
    * Recomputes every item rect from the current bounds, so it must run again after the bounds or
    * the item list change; the widths come from measureItems first.
    */
   public final void layoutItems() {
      int index = 0;
      short width = this.bounds[2];
      short height = this.bounds[3];
      int x = 0;
      int y = 0;
      this.measureItems(width);
      if(this.layout == 0) {
         // Sized row: items are placed left to right at their measured widths, each stretched to
         // the full menu height.
         for(int i = 0; i < this.itemCount; ++i) {
            short[] rect = this.getItemRect(i);
            this.setItemOffset(i, x, 0);
            this.setItemSize(i, rect[2], height);
            x += rect[2];
         }
      }

      if(this.layout != 2 && this.layout != 1) {
         // The trio needs at least three items, because getItemRect returns null past itemCount.
         // Item 0 sits 5 pixels from the left and item 2 5 pixels from the right. Item 1 is
         // centred: with width 240 and a 60-pixel item 1, its x is (240 - 60 + 1) / 2 = 90.
         if(this.layout == 3) {
            this.setItemOffset(0, x + 5, 0);
            this.setItemSize(0, this.getItemRect(0)[2], height);
            short[] rect = this.getItemRect(2);
            this.setItemOffset(2, width - rect[2] - 5, 0);
            this.setItemSize(2, rect[2], height);
            rect = this.getItemRect(1);
            this.setItemOffset(1, (width - rect[2] + 1) / 2, 0);
            this.setItemSize(1, rect[2], height);
         }

         return;
      }

      // Grid layouts: layout 2 puts every item in one row of equal cells, and layout 1 uses three
      // columns and splits the height into three rows, so it holds up to nine items.
      byte columns = this.layout == 2?this.itemCount:3;
      int cellWidth = width / columns;
      int extraWidth = width % columns;
      int extraHeight = 0;
      int rowHeight;
      if(this.layout == 2) {
         rowHeight = height;
      } else {
         rowHeight = height / 3;
         extraHeight = height % 3;
      }

      // the remainders are spread one pixel at a time over the first cells and rows
      do {
         // With layout 2, extraHeight starts at 0, so no row is ever made taller.
         int currentRowHeight = rowHeight + (--extraHeight > 0?1:0);

         for(int column = 0; column < columns; ++column) {
            // In layout 1 the last row may run past itemCount; those cells are skipped because
            // setItemOffset and setItemSize ignore a null rect.
            this.setItemOffset(index, x, y);
            // Because of the pre-decrement, a remainder of r widens r - 1 cells: width 101 over 3
            // columns gives remainder 2, so the first cell is 34 and the others 33. extraWidth is
            // not reset per row, so only the first row is widened.
            int currentWidth = cellWidth + (--extraWidth > 0?1:0);
            this.setItemSize(index, currentWidth, currentRowHeight);
            ++index;
            x += currentWidth;
         }

         y += currentRowHeight;
         x = 0;
      } while(index < this.itemCount);

   }

   /**
    * Writes a width into rect[2] for each item it can measure. Items it skips (images outside
    * layout 0, null links, unknown types) keep their previous width. Types 3 and 4 get negative
    * numbers, which the second pass reads as percentage shares.
    */
   private void measureItems(int totalWidth) {
      for(int i = 0; i < this.itemCount; ++i) {
         short itemWidth;
         short[] rect = this.getItemRect(i);
         switch(this.getItemType(i)) {
         case 0:
         case 6:
            itemWidth = (short)Geometry.stringWidth(GameCanvas.modeFlag, (String)this.getItemData(i));
            break;
         case 1:
            // Clock items are sized for a fixed five-character time, so their width does not
            // depend on the time shown.
            itemWidth = (short)Geometry.stringWidth(GameCanvas.modeFlag, "00:00");
            break;
         case 2:
            // Image widths are measured only for the sized row; the grid layouts set cell sizes
            // themselves.
            if(this.layout != 0) {
               continue;
            }

            itemWidth = (short)SettingsStore.getImage(((Integer)this.getItemData(i)).intValue()).getWidth();
            break;
         case 3:
            if(Platform.hasCapability18()) {
               itemWidth = -34;
            } else {
               itemWidth = -37;
            }
            break;
         case 4:
            if(Platform.hasCapability18()) {
               itemWidth = -60;
            } else {
               itemWidth = -63;
            }
            break;
         case 5:
            Command3 link;
            if((link = (Command3)this.getItemData(i)) != null) {
               itemWidth = (short)Geometry.stringWidth(GameCanvas.modeFlag, link.getLabel());
               break;
            }

            continue;
         default:
            continue;
         }

         rect[2] = itemWidth;
      }

      // Only the sized row turns the percentage widths into pixels.
      if(this.layout == 0) {
         int remaining = totalWidth;
         int percent = 100;

         int i;
         short[] rect;
         for(i = 0; i < this.itemCount; ++i) {
            if((rect = this.getItemRect(i))[2] > 0) {
               remaining -= rect[2];
            }
         }

         // negative widths are percentage shares of the space left by the fixed-width items
         for(i = 0; i < this.itemCount; ++i) {
            if((rect = this.getItemRect(i))[2] < 0) {
               rect[2] = (short)(-rect[2]);
               percent -= rect[2];
               // percent is what remains of 100 after this share, so widths are cut from the free
               // space one after another. With 200 pixels free, a 37 share gives 200 - 63 * 200 /
               // 100 = 74 and leaves 126. A following 63 share drops percent to 0 and takes all
               // 126, so shares that sum to 100 absorb the rounding.
               rect[2] = (short)(remaining - percent * remaining / 100);
               remaining -= rect[2];
            }
         }
      }

   }

   /**
    * Returns a new array and leaves the input untouched. The argument order is left, right, top,
    * bottom. Left and top move the origin, and each size shrinks by the sum of its two sides.
    */
   private static short[] insetRect(short[] rect, int left, int right, int top, int bottom) {
      short[] result;
      (result = new short[4])[0] = (short)(rect[0] + left);
      result[1] = (short)(rect[1] + top);
      result[2] = (short)(rect[2] - right - left);
      result[3] = (short)(rect[3] - top - bottom);
      return result;
   }

   /**
    * Draws nothing unless state is 0 and the bounds have a positive size. The clip and translation
    * put the origin at the menu's corner so item rects can be used directly, and savedX and savedY
    * restore the translation afterwards.
    */
   public final void paint(Painter g) {
      if(this.state == 0) {
         if(this.getHeight2() <= 0 || this.getWidth() <= 0) {
            return;
         }

         g.save();
         g.saveClip();
         g.clipRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
         int savedX = g.translateX;
         int savedY = g.translateY;
         g.translate(this.bounds[0], this.bounds[1]);
         g.save();
         g.setColor(this.color);
         // The style picks the background: a cached tiled image for styles 0 and 3, two lines plus
         // a palette gradient for style 1, and gradients for styles 2 and 4.
         switch(this.style) {
         case 0:
         case 3: {
            short width = this.bounds[2];
            short height = this.bounds[3];
            if(height != 0) {
               g.saveClip();
               g.clipRect(0, 0, width, height);
               int cachedHeight = 0;
               if(this.owner.cachedImages[1] != null) {
                  cachedHeight = this.owner.cachedImages[1].getHeight();
               }

               // the background is rendered once into an image and reused while the height stays the same
               if(cachedHeight != height || this.owner.cachedImages[1] == null) {
                  int[] palette = SettingsStore.counters;
                  Image tile = ResourceCache.getImage(38);
                  int tileWidth = tile.getWidth();
                  Image background = Image.createImage(width, height);
                  Painter painter = new Painter(background.getGraphics());
                  painter.setColor(palette[11]);
                  painter.fillRect(0, 0, width, height);

                  // The tile is repeated across the full width along the top; 20 is the MIDP
                  // Graphics TOP|LEFT anchor value.
                  for(int tileX = 0; tileX < width; tileX += tileWidth) {
                     painter.drawImage(tile, tileX, 0, 20);
                  }

                  Image leftImage;
                  if((leftImage = ResourceCache.getImage(42)) != null) {
                     painter.drawImage(leftImage, 0, 0, 20);
                  }

                  Image middleImage;
                  if((middleImage = ResourceCache.getImage(43)) != null) {
                     // Shift binds looser than minus, so this is (width - imageWidth) / 2, which
                     // centres the image.
                     painter.drawImage(middleImage, width - middleImage.getWidth() >> 1, 0, 20);
                  }

                  Image rightImage;
                  if((rightImage = ResourceCache.getImage(44)) != null) {
                     painter.drawImage(rightImage, width - rightImage.getWidth(), 0, 20);
                  }

                  // The three top lines use palette entries 6 to 8, and the bottom row then gets
                  // entry 12.
                  for(int line = 0; line < 3; ++line) {
                     painter.setColor(palette[line + 6]);
                     painter.drawLine(0, line, width, line);
                  }

                  painter.setColor(palette[12]);
                  painter.drawLine(0, height - 1, width, height - 1);
                  this.owner.cachedImages[1] = background;
               }

               g.drawImage(this.owner.cachedImages[1], 0, 0, 20);
               g.restoreClip();
            }
            break;
         }
         case 1:
            // The null check sits in the loop condition, so without a palette the two lines are
            // skipped.
            for(int line = 0; SettingsStore.counters != null && line < 2; ++line) {
               g.setColor(SettingsStore.counters[line + 162]);
               g.drawLine(0, line, this.bounds[2] - 1, line);
            }

            g.fillGradient(SettingsStore.counters, 0, 2, this.bounds[2], this.bounds[3], 152, 10);
            break;
         case 2:
            g.fillGradient(0, 0, this.bounds[2], this.bounds[3], SettingsStore.counters[421], SettingsStore.counters[28], 1);
            break;
         case 4:
            g.fillGradient(SettingsStore.counters, 0, 0, this.bounds[2], this.bounds[3], 421, 1);
            break;
         default:
            g.fillRect(0, 0, this.bounds[2], this.bounds[3]);
         }

         g.restore();

         // Items with a zero or negative width or height, such as percentage widths left
         // unresolved outside layout 0, are not drawn.
         for(int i = 0; i < this.itemCount; ++i) {
            int type = this.getItemType(i);
            short[] rect = this.getItemRect(i);
            if(rect[2] > 0 && rect[3] > 0) {
               // Only styles 3 and 4 paint a highlight here, before the item's content; style 2
               // highlights inside its image cells, and types 3 and 4 highlight in drawIconItem.
               if(this.selected == i) {
                  g.save();
                  g.saveClip();
                  int x = this.bounds[0] + rect[0];
                  int y = this.bounds[1] + rect[1];
                  switch(this.style) {
                  case 3:
                  case 4:
                     g.fillGradient(x, y, rect[2], rect[3], new int[]{SettingsStore.counters[29], SettingsStore.counters[53], SettingsStore.counters[54], SettingsStore.counters[55], SettingsStore.counters[56]}, 5);
                     break;
                  default:
                     break;
                  }

                  g.restore();
                  g.restoreClip();
               }

               switch(type) {
               case 0:
               case 5: {
                  String label = null;
                  if(type == 0) {
                     label = (String)this.getItemData(i);
                  } else {
                     Command3 link;
                     if((link = (Command3)this.getItemData(i)) != null) {
                        label = link.getLabel();
                     }
                  }

                  if(label != null) {
                     g.setFont(GameCanvas.modeFlag);
                     g.setColor(SettingsStore.counters[15]);
                     g.drawText(label, rect[0], rect[1], rect[2], rect[3], 2, 2);
                  }
                  break;
               }
               case 1:
                  // The clock is drawn only while the page loader has no pending operations. Its
                  // text is recomputed at most once per 60000 ms and is kept in Geometry's static
                  // fields, so every menu shares it.
                  if(!GameCanvas.getInstance().pageLoader.hasPendingOps()) {
                     long now;
                     if((now = System.currentTimeMillis()) - Geometry.lastUpdate > 60000L) {
                        Geometry.lastUpdate = now;
                        Geometry.cachedValue = Geometry.computeValue();
                     }

                     g.setFont(GameCanvas.modeFlag);
                     g.setColor(SettingsStore.counters[15]);
                     g.drawText(Geometry.cachedValue, rect[0], rect[1], rect[2], rect[3], 2, 2);
                  }
                  break;
               case 2: {
                  // Style 2 frames each image in a cell inset by its column (i % 3) and row (i /
                  // 3). The centre item 4 gets 4 on the left and right and 3 on the top and
                  // bottom; outer cells get more inset on their outer edge. The selected cell gets
                  // a flat fill, the others a top-to-bottom gradient with a highlight line one
                  // pixel down.
                  if(this.style == 2) {
                     g.save();
                     g.saveClip();
                     int left = 0;
                     int top = 0;
                     int right = 0;
                     int bottom = 0;
                     switch(i % 3) {
                     case 0:
                        left = 8;
                        break;
                     case 1:
                        left = 4;
                        right = 4;
                        break;
                     case 2:
                        right = 8;
                        break;
                     default:
                        break;
                     }

                     switch(i / 3) {
                     case 0:
                        top = 5;
                        bottom = 1;
                        break;
                     case 1:
                        top = 3;
                        bottom = 3;
                        break;
                     case 2:
                        top = 1;
                        bottom = 5;
                        break;
                     default:
                        break;
                     }

                     short[] cell = insetRect(rect, left, right, top, bottom);
                     g.clipRect(cell[0], cell[1], cell[2], cell[3]);
                     int topColor = SettingsStore.counters[417];
                     int selectedColor = SettingsStore.counters[418];
                     int bottomColor = SettingsStore.counters[419];
                     int highlightColor = SettingsStore.counters[420];
                     if(this.selected == i) {
                        g.fillGradient(cell[0], cell[1], cell[2], cell[3], selectedColor, selectedColor, 0);
                     } else {
                        g.fillGradient(cell[0], cell[1], cell[2], cell[3], topColor, bottomColor, 0);
                        g.setColor(highlightColor);
                        g.drawLine(cell[0] + 1, cell[1] + 1, cell[0] + cell[2] - 1, cell[1] + 1);
                     }

                     g.restoreClip();
                     g.restore();
                     // The image is then centred in the inset cell rather than in the full rect.
                     rect = cell;
                  }

                  int imageId = ((Integer)this.getItemData(i)).intValue();
                  Image image = SettingsStore.getImage(imageId);
                  // Disabled items are drawn through Geometry.processImage.
                  if(!this.isItemEnabled(i)) {
                     image = Geometry.processImage(image);
                  }

                  int imageWidth = image.getWidth();
                  int imageHeight = image.getHeight();
                  short[] imageRect = new short[4];
                  // An image larger than its rect is not centred: imageRect stays all zero and the
                  // image is drawn at the menu's origin.
                  if(imageWidth <= rect[2] && imageHeight <= rect[3]) {
                     imageRect[0] = (short)(rect[0] + (rect[2] - imageWidth >> 1));
                     imageRect[1] = (short)(rect[1] + (rect[3] - imageHeight >> 1));
                     imageRect[2] = (short)imageWidth;
                     imageRect[3] = (short)imageHeight;
                  }

                  g.drawImage(image, imageRect[0], imageRect[1], 20);
                  // Image 81 also gets an overlay of drawTiledImage runs from image 91. The runs
                  // are five pixels per entry in WebClient.controller.items, and counts of 10 or
                  // more add a second run 3 pixels further left.
                  if(imageId == 81) {
                     int count = WebClient.controller.items.size();
                     int remainder = count % 9;
                     int offset = count >= 10?5:0;
                     int x = imageRect[0] + 9;
                     int y = imageRect[1] + 8;
                     Image digits = SettingsStore.getImage(91);
                     g.drawTiledImage(digits, x, y, x - count * 5, y);
                     int drawX = x;
                     int endX = x - count * 5;
                     if(count >= 10 && remainder > 0) {
                        g.drawTiledImage(digits, x - 3, y, x - 3 - 5, y);
                        drawX = x - 3 + offset;
                        endX = x - 3 - (remainder - 2) * 5;
                     }

                     g.drawTiledImage(digits, drawX, y, endX, y);
                  }
                  break;
               }
               case 3:
               case 4:
                  this.drawIconItem(g, rect, type, i);
                  break;
               case 6: {
                  String label;
                  if((label = (String)this.getItemData(i)) != null) {
                     g.setFont(GameCanvas.modeFlag);
                     g.setColor(SettingsStore.counters[418]);
                     g.drawText(label, rect[0], rect[1], rect[2], rect[3], 2, 2);
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }

         // The translation is restored before the final pass, which uses screen coordinates from
         // getX and getY. When SettingsStore.isBeginner() and Platform.lacksCapability3() both
         // hold, a mask is drawn; otherwise the owner's paintBackground runs.
         g.setTranslation(savedX, savedY);
         if(SettingsStore.isBeginner() && Platform.lacksCapability3()) {
            g.drawMask(GameCanvas.getInstance().getBlankIcon(), this.getX(), this.getY(), this.getWidth(), this.getHeight2(), 20);
         } else {
            this.owner.paintBackground(g, this.getX(), this.getY(), this.getWidth(), this.getHeight2());
         }

         g.restoreClip();
         g.restore();
      }
   }

   /**
    * Type 3 boxes show the settings' current page image, or image 7 when there is none or Geometry
    * reports the mode's feature as enabled, with string 39 as the label. Type 4 boxes show image 8
    * and the current card's url, or string 36 when the url is null. Any other type leaves box
    * null, so only types 3 and 4 may be passed.
    */
   private void drawIconItem(Painter g, short[] rect, int type, int index) {
      String label = null;
      Image icon = null;
      short[] box = null;
      if(type == 3) {
         box = insetRect(rect, 2, 4, 3, 3);
         Image settingsIcon = GameCanvas.getInstance().getSettings().currentPageImage();
         if(settingsIcon == null || Geometry.isFeatureEnabled(GameCanvas.getInstance().getSettings().mode)) {
            settingsIcon = SettingsStore.getImage(7);
         }

         icon = settingsIcon;
         label = ResourceCache.getString(39);
      } else if(type == 4) {
         box = insetRect(rect, 5, 2, 3, 3);
         icon = SettingsStore.getImage(8);
         String url;
         if((url = this.owner.currentPage().getCurrentCard().url) == null) {
            url = ResourceCache.getString(36);
         }

         label = url;
      }

      // The selection is a fill one pixel outside the box and an outline two pixels outside it.
      if(index == this.selected) {
         g.setColor(SettingsStore.counters[24]);
         g.fillRect(box[0] - 1, box[1] - 1, box[2] + 2, box[3] + 2);
         g.drawRect(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4, 0);
      }

      // drawItemLabel returns where the text may start, and the text gets whatever width of the
      // box is left after that point.
      int textX = drawItemLabel(g, icon, box[0], box[1], box[2], box[3], SettingsStore.counters[294]);
      g.setColor(SettingsStore.counters[293]);
      g.setFont(GameCanvas.modeFlag);
      g.drawText(label, textX, box[1], box[2] - (textX - box[0]), box[3], 1, 2, "...", true, 0);
   }

   /**
    * flags[0] is shared with the caller. Value 4 is set on entry and cleared again whenever the
    * key is not kept. Value 2 is set when the menu gives up its selection; on entry with nothing
    * selected it makes the menu select item 0 and is cleared. Value 1 is set when a key arrives
    * with nothing selected and must be present before up can leave the grid or style 1.
    */
   public final boolean handleKey(int key, int[] flags) {
      flags[0] |= 4;
      if(!(this.selected >= 0 && this.itemCount > 0 && this.selected <= this.itemCount)) {
         if(Geometry.hasFlag(flags[0], 2)) {
            this.setSelected(0);
            flags[0] = Geometry.clearMask(flags[0], 2);
            return true;
         }

         flags[0] |= 1;
         flags[0] = Geometry.clearMask(flags[0], 4);
         return false;
      }

      boolean handled = true;
      // Values 1, 2, 5, 6 and 8 match the MIDP Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE,
      // and 49 to 57 are the key codes for digits 1 to 9. In the grid each digit selects its cell
      // in reading order and activates it, so 57 selects and activates item 8.
      switch(key) {
      case 1:
      case 50:
         if(this.layout == 1) {
            if(key == 50) {
               this.setSelected(1);
               this.activateItem(this.selected);
               break;
            }

            // Up moves one row in the grid; from the top row it leaves the menu only when flag
            // value 1 is set.
            if(this.selected >= 3) {
               this.setSelected(this.selected - 3);
               break;
            }

            if(Geometry.hasFlag(flags[0], 1)) {
               flags[0] |= 2;
               this.clearSelection();
            }
            break;
         }

         if(this.style == 1 && Geometry.hasFlag(flags[0], 1)) {
            flags[0] |= 2;
            this.clearSelection();
         }
         break;
      case 2:
      case 5:
      case 52:
      case 54: {
         if(this.layout == 1 && key == 52) {
            this.setSelected(3);
            this.activateItem(this.selected);
            break;
         }

         if(this.layout == 1 && key == 54) {
            this.setSelected(5);
            this.activateItem(this.selected);
            break;
         }

         // Left and right cycle within the current grid row, or across all items otherwise,
         // skipping disabled items. From item 4 in the grid the range is 3 to 5, so right goes to
         // 5, or wraps to 3 if 5 is disabled. The loop makes last - first attempts, and after that
         // next is kept even if it is still disabled.
         int first = this.layout == 1?this.selected / 3 * 3:0;
         int last = (this.layout == 1?(this.selected / 3 + 1) * 3:this.itemCount) - 1;
         int next = this.selected;
         int step = key != 52 && key != 2?1:-1;

         for(int tries = first; tries < last; ++tries) {
            next += step;
            if(next < first) {
               next = last;
            } else if(next > last) {
               next = first;
            }

            if(this.isItemEnabled(next)) {
               break;
            }
         }

         this.setSelected(next);
         break;
      }
      case 6:
      case 56:
         if(this.layout == 1) {
            if(key == 56) {
               this.setSelected(7);
               this.activateItem(this.selected);
            } else {
               int below;
               // Down moves one row in the grid only when the cell below exists.
               if((below = 3 + this.selected) < this.itemCount) {
                  this.setSelected(below);
               }
            }
         }

         // In style 1, down always gives up the selection and releases the key.
         if(this.style == 1) {
            flags[0] |= 2;
            this.clearSelection();
            flags[0] = Geometry.clearMask(flags[0], 4);
         }
         break;
      case 8:
      case 53:
         // Digit 5 in the grid selects the centre cell; fire activates whatever is selected.
         if(this.layout == 1 && key == 53) {
            this.setSelected(4);
         }

         this.activateItem(this.selected);
         break;
      case 49:
         if(this.layout == 1) {
            this.setSelected(0);
            this.activateItem(this.selected);
         }
         break;
      case 51:
         if(this.layout == 1) {
            this.setSelected(2);
            this.activateItem(this.selected);
         }
         break;
      case 55:
         if(this.layout == 1) {
            this.setSelected(6);
            this.activateItem(this.selected);
         }
         break;
      case 57:
         if(this.layout == 1) {
            this.setSelected(8);
            this.activateItem(this.selected);
         }
         break;
      default:
         // Unknown keys are released back to the caller.
         flags[0] = Geometry.clearMask(flags[0], 4);
         handled = false;
      }

      return handled;
   }

   /**
    * Returns true whenever an enabled item has a command other than -1, even when the command is
    * only passed on. Negative indices, disabled items and items whose command is -1 return false.
    */
   public final boolean activateItem(int index) {
      if(index >= 0 && this.isItemEnabled(index)) {
         byte command;
         if((command = this.getItemCommand(index)) != -1) {
            boolean handled = true;
            switch(command) {
            // -86 toggles the item list screen.
            case -86:
               if(GameCanvas.isItemListShown()) {
                  ItemListScreen.getInstance().hide();
                  break;
               }

               this.owner.handleKey(2);
               ItemListScreen.getInstance().show();
               break;
            case -85:
               // -85 opens the owner's overlay just below the menu, at the item's x.
               this.owner.handleKey(2);
               short x = this.getItemRect(index)[0];
               int y = this.bounds[1] + this.bounds[3];
               this.owner.drawOverlay(this.owner.currentPage(), x, y);
               this.owner.requestRepaint(2359418);
               break;
            case -84:
               GameCanvas.getInstance().currentPage().resetState();
               break;
            case -83:
               this.owner.currentPage().clear();
               this.owner.requestRepaint(2359418);
               break;
            // 104 hides the item list if it is shown, then gives the owner key 2 when its config
            // state is 0 and key 0 otherwise.
            case 104:
               if(GameCanvas.isItemListShown()) {
                  ItemListScreen.getInstance().hide();
               }

               this.owner.handleKey(this.owner.config.state == 0?2:0);
               break;
            default:
               // Any other command still sends key 2 to the owner and is then passed to
               // applyStatus.
               this.owner.handleKey(2);
               handled = false;
            }

            if(!handled) {
               GameCanvas.getInstance().applyStatus(command);
            }

            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * x and y are screen coordinates; they are made relative to the menu before hit testing. The
    * first rect that contains the point wins, and hit is -1 when none does. Actions 0 and 1 only
    * move the selection, action 2 clears it and acts on the hit item, and any other action is
    * ignored.
    */
   public final boolean handlePointer(int action, int x, int y) {
      boolean handled = false;
      if(this.containsPoint(x, y)) {
         int localX = x - this.bounds[0];
         int localY = y - this.bounds[1];
         int hit = -1;
         if(this.items != null && this.itemCount > 0) {
            for(int i = 0; i < this.itemCount; ++i) {
               short[] rect = this.getItemRect(i);
               if(Geometry.contains(localX, localY, rect[0], rect[1], rect[2], rect[3])) {
                  hit = i;
                  break;
               }
            }
         }

         switch(action) {
         case 0:
         case 1:
            this.setSelected(hit);
            handled = true;
            break;
         case 2:
            this.clearSelection();
            switch(this.style) {
            // Style 0 does not activate commands: its link items at index 0, at the last index and
            // at index 1 become owner key presses -6, -7 and 8.
            case 0:
               if(this.getItemType(hit) == 5) {
                  if(hit == 0) {
                     this.owner.onKeyDown(-6);
                  } else if(hit == this.itemCount - 1) {
                     this.owner.onKeyDown(-7);
                  } else if(hit == 1) {
                     this.owner.onKeyDown(8);
                  }
               }
               break;
            // Style 4 sends key 2 and requests repaint flags 112, then falls through to activate
            // the item like the other styles.
            case 4:
               this.owner.handleKey(2);
               this.owner.requestRepaint(112);
            default:
               this.activateItem(hit);
            }

            handled = true;
            break;
         default:
            return handled;
         }
      }

      return handled;
   }

   public final boolean containsPoint(int x, int y) {
      // False while the menu is not in state 0, so a hidden menu never takes pointer input.
      return this.state == 0 && Geometry.contains(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
   }

   /**
    * Returns whether the state actually changed.
    */
   public final boolean setState(int state) {
      if(this.state != state) {
         this.state = (byte)state;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Bounded by itemCount, unlike the other record getters, which check items.length. It returns
    * the record's own array, so writing to it changes the item's layout.
    */
   public final short[] getItemRect(int index) {
      return this.items != null && index >= 0 && index < this.itemCount?(short[])((Object[])this.items[index])[1]:null;
   }

   /**
    * An item counts as enabled only if its record exists and holds the flag slot set to true.
    */
   private boolean isItemEnabled(int index) {
      Object[] record;
      return (record = (Object[])this.getItemRecord(index)) != null && record.length - 1 >= 4?((Boolean)record[4]).booleanValue():false;
   }

   private int getWidth() {
      return this.bounds[2];
   }

   public final void setWidth(int width) {
      this.bounds[2] = (short)width;
   }

   public final int getHeight2() {
      return this.bounds[3];
   }

   public final void setHeight(int height) {
      this.bounds[3] = (short)height;
   }

   private int getX() {
      return this.bounds[0];
   }

   public final void setX(int x) {
      this.bounds[0] = (short)x;
   }

   public final int getY() {
      return this.bounds[1];
   }

   public final void setY(int y) {
      this.bounds[1] = (short)y;
   }

   private void setItemOffset(int index, int x, int y) {
      short[] rect;
      if((rect = this.getItemRect(index)) != null) {
         rect[0] = (short)x;
         rect[1] = (short)y;
      }

   }

   private void setItemSize(int index, int width, int height) {
      short[] rect;
      if((rect = this.getItemRect(index)) != null) {
         rect[2] = (short)width;
         rect[3] = (short)height;
      }

   }

   // record layout: type, rect, data, command, enabled flag and an optional hint text
   private void insertItem(int type, Object data, String hint, int command) {
      Object[] record;
      if(Geometry.hasText(hint)) {
         (record = new Object[6])[5] = hint;
      } else {
         record = new Object[5];
      }

      // Each record starts enabled with an all-zero rect, so layoutItems must run before the item
      // is drawn or hit-tested.
      record[0] = new Byte((byte)type);
      record[1] = new short[]{0, 0, 0, 0};
      record[2] = data;
      record[3] = new Byte((byte)command);
      record[4] = new Boolean(true);
      // When the array is full it doubles, so a capacity of 4 grows to 8 on the fifth item.
      if(this.itemCount >= this.items.length) {
         Object[] grown = new Object[this.items.length << 1];
         System.arraycopy(this.items, 0, grown, 0, this.items.length);
         this.items = grown;
      }

      this.items[this.itemCount++] = record;
   }

   public final void addItem(int type, Object data, int command) {
      this.insertItem(type, data, (String)null, command);
   }

   public final void addLink(Command3 link) {
      // The link's code becomes the item's command, cast to a byte in insertItem.
      this.addItem(5, link, link.code);
   }

   /**
    * Adds an image item (type 2) for the given image id; the hint is what style 2 shows in the
    * status bar while that item is selected.
    */
   public final void addText(int imageId, String hint, int command) {
      this.insertItem(2, new Integer(imageId), hint, command);
   }

   private int getItemType(int index) {
      return index >= 0 && this.items != null && index < this.items.length?((Byte)((Object[])this.items[index])[0]).byteValue():-1;
   }

   public final Object getItemData(int index) {
      return this.items != null && index < this.items.length?((Object[])this.items[index])[2]:null;
   }

   public final Object[] getItemRecord(int index) {
      return this.items != null && index < this.items.length?(Object[])this.items[index]:null;
   }

   private byte getItemCommand(int index) {
      return this.items != null && index < this.items.length?((Byte)((Object[])this.items[index])[3]).byteValue():-1;
   }

   /**
    * Returns the first item with that command, or -1.
    */
   public final int indexOfCommand(byte command) {
      byte count = this.itemCount;

      for(int i = 0; i < count; ++i) {
         if(command == this.getItemCommand(i)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Writes the flag that isItemEnabled reads: a false flag makes left/right navigation skip the
    * item, makes activateItem refuse it, and makes an image item draw through processImage.
    */
   public final void setItemVisible(int index, boolean visible) {
      Object[] record = (Object[])this.getItemRecord(index);
      record[4] = new Boolean(visible);
   }

   /**
    * Fills the box with a gradient from topColor to palette entry 295 and draws the icon 5 pixels
    * in, centred vertically. It returns x plus the icon width plus 10, or x plus 5 without an
    * icon: x 10 with a 16-pixel icon gives 36. Exceptions while drawing the icon are ignored, and
    * g.restore still runs.
    */
   private static int drawItemLabel(Painter g, Image icon, int x, int y, int width, int height, int topColor) {
      g.save();
      g.fillGradient(x, y, width, height, topColor, SettingsStore.counters[295], 1);
      int textX = x;

      try {
         if(icon != null) {
            g.saveClip();
            g.clipRect(x, y, width, height);
            int iconY = y + (height - icon.getHeight() >> 1);
            g.drawImage(icon, GameCanvas.getInstance().getBlankIcon(), x + 5, iconY, 20);
            textX = x + (icon.getWidth() + 5);
            icon.getWidth();
            g.restoreClip();
         }
      } catch (Exception e) {
         ;
      }

      g.restore();
      return textX + 5;
   }

   /**
    * Turns the item into a link (type 5) without remeasuring; layoutItems must run for its width
    * to follow the new label.
    */
   public final void setItemLink(int index, Command3 link) {
      Object[] record;
      if((record = (Object[])this.items[index]) != null) {
         record[2] = link;
         record[0] = new Byte((byte)5);
      }
   }

   /**
    * Turns the item into a clock (type 1) and remeasures the widths; positions change only on the
    * next layoutItems.
    */
   public final void setItemClock(int index) {
      Object[] record;
      if((record = (Object[])this.items[index]) != null) {
         record[2] = null;
         record[0] = new Byte((byte)1);
      }

      this.measureItems(this.bounds[2]);
   }

   /**
    * Drops the records but keeps the array's capacity; the selection and the status bar hint are
    * left as they are.
    */
   public final void clearItems() {
      for(int i = 0; i < this.itemCount; ++i) {
         this.items[i] = null;
      }

      this.itemCount = 0;
   }
}
