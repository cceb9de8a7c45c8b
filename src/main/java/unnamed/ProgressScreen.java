/*
 * Full-screen progress canvas that shows either a percentage bar (mode 2) or status text with a
 * five-step spinner, and hands the display back to the web controller when its stage value reaches
 * 99. A background thread started in the constructor repaints in a loop, while other code drives
 * the screen through setProgress, addProgress and the public statusCode, resultCode, offlineMode
 * and pendingTask fields. renderScreen lays out images, text and bottom soft-key labels and
 * records their positions, which pointerPressed then hit-tests. When the loop ends the thread
 * releases fonts, images and commands and clears the application's reference to the screen.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ProgressScreen
extends BaseCanvas
implements Runnable,
CommandListener {
    private WebClient   client;
    private Display                     display;
    private int                         width;
    private int                         height;
    /**
     * When true, the next paint redraws background and images and recomputes the layout; set at
     * construction, by showNotify and by sizeChanged, and cleared after a full redraw.
     */
    private boolean                               dirty;
    /**
     * Stage code shown as text: 1, 2, 3, 20 to 23, 50, 51 and 99 have their own messages, and 99
     * is final, ending the run loop and blocking further setProgress calls.
     */
    private int                         progress;
    /**
     * leftKeyEnd and rightKeyStart bound the left soft-key label, rightKeyX is where the right
     * label starts, and barY is the top of the bottom bar; all are recorded by drawButton for
     * pointer hit tests.
     */
    private short                                 leftKeyEnd;
    private short                                 rightKeyStart;
    private short                                 rightKeyX;
    private int                         barY;
    private int                         spinnerFrame;
    /**
     * Set to -1 by startAction, which makes the status text switch to one fixed message regardless
     * of stage.
     */
    public byte statusCode;
    /**
     * Starts at -1; in mode 3, 0 makes the run loop return to the controller, and 1 shows the two
     * retry-screen buttons and hides start.
     */
    public byte resultCode;

    // Used by startAction when no card list is available.
    public CancelToken pendingTask;

    
    private Command                               openCommand;
    private Command                               retryCommand;
    private Command                               startCommand;
    public boolean offlineMode;
    public byte mode;
    private Font                        font;
    private int                         lineHeight;
    private Image                                 image1;
    private Image                                 image2;
    private Image              images[];
    private int                         textY;
    private int                         buttonY;
    private int                         textBlockHeight;
    /**
     * Percentage for the mode-2 bar; see addProgress and the per-frame creep from 60 to 99 in
     * renderScreen.
     */
    private int                         percentValue;
    private boolean                               firstDraw;
    /**
     * Stays -1 until the first online mode-0 paint picks one of four tip strings; it is then kept
     * so the text does not change between frames.
     */
    private byte randomIndex;
    
    public ProgressScreen(WebClient app) {
        this(app, 0);
    }

    public ProgressScreen(WebClient app, int mode) {
        // Initialize fields
        client = null;
        display = null;
        width = 0;
        height = 0;
        dirty = true;
        progress = 0;
        leftKeyEnd = 0;
        rightKeyStart = 0;
        rightKeyX = 0;
        barY = 0;
        spinnerFrame = 0;
        statusCode = 0;
        resultCode = -1;
        offlineMode = false;
        this.mode = 0;
        font = Font.getFont(0, 0, 8);
        lineHeight = 0;
        image1 = null;
        image2 = null;
        images = null;
        textY = 0;
        buttonY = 0;
        textBlockHeight = 0;
        percentValue = 0;
        firstDraw = true;
        randomIndex = (byte) -1;
        pendingTask = null;
        
        this.client = app;
        this.display = app.display;
        this.mode = (byte) mode;
       
        // On SubPlatformType1 this becomes a soft command; elsewhere the screen goes full-screen
        // and draws its own label for it.
        startCommand = new Command(ResourceCache.getString(322), 3, 0);

        // Full-screen mode may be unsupported; any error is ignored and the canvas keeps its
        // normal mode.
        try {
            if (!Platform.isSubPlatformType1()) {
                setFullScreenMode(true);
            }
        } catch (Throwable e) {
        }

        // Line height is the small font plus 2; when that font is 9 pixels or shorter, the large
        // font's height plus 1 is used for spacing instead, while text is still drawn in the small
        // font. For example a 9-pixel small font and a 14-pixel large font give 15.
        lineHeight = font.getHeight() + 2;
        if (font.getHeight() <= 9) {
            Font smallFont = Font.getFont(0, 0, 16);
            lineHeight = smallFont.getHeight() + 1;
        }

        Geometry.resetCache();
        // The command is added only if start is visible at this moment, which depends on mode and
        // offlineMode as they stand now; setting offlineMode later does not add it.
        if (Platform.isSubPlatformType1()) {
            if (isStartVisible()) {
                addCommand(startCommand);
                setCommandListener(this);
            }
        }

        // The repaint loop starts last so that fields and commands exist before the first frame.
        new Thread(this).start();
    }

    public final void showNotify() {
       // Mode 3 starts a new worker with code 26 each time the screen is shown; every show forces
       // a full redraw.
       if(this.mode == 3) {
          (new WorkerThread(26, null)).start();
       }
       this.dirty = true;
    }

    public final void sizeChanged(int i, int j) {
       this.dirty = true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(this.startCommand == command) {
           this.startAction();
        } else if(this.openCommand == command) {
           this.showWaitScreen();
        } else if(this.retryCommand == command) {
           this.showMainScreen();
        }
    }

    /**
     * The right soft key prefers the retry-screen action over start; the left key acts only while
     * the retry buttons are shown.
     */
    public final void onKeyDown(int i) {
       int j = ItemListScreen.normalizeKey(i);
       if(ItemListScreen.isRightSoftKey(j)) {
          if(this.isRetryVisible()) {
             this.showMainScreen();
          } else if(this.isStartVisible()) {
             this.startAction();
          }
       } else if(ItemListScreen.isLeftSoftKey(i) && this.isRetryVisible()) {
          this.showWaitScreen();
       }

    }

    /**
     * Hit areas come from the last drawButton calls, so they only match once a frame has drawn the
     * buttons; the right area is everything right of the right label and below the bar top.
     */
    public final void pointerPressed(int i, int j) {
       if(i > this.rightKeyX && j > this.barY) {
          if(this.isRetryVisible()) {
             this.showMainScreen();
          } else if(this.isStartVisible()) {
             this.startAction();
          }
       }

       // The left area spans only the left label's text width, from its x of 2 to 2 plus that
       // width.
       if(this.leftKeyEnd < i && i < this.rightKeyStart && j > this.barY && this.isRetryVisible()) {
          this.showWaitScreen();
       }

    }

    private void showMainScreen() {
       this.display.setCurrent(GameCanvas.getInstance());
    }

    /**
     * The canvas is made current first, then given pending action 1 and asked to lay out again.
     */
    private void showWaitScreen() {
       GameCanvas canvas = GameCanvas.getInstance();
       this.display.setCurrent(canvas);
       canvas.pendingAction = 1;
       canvas.updateLayout();
    }

    /**
     * Chooses the task to start: the current page's task if it has one, which also pushes the
     * stage to the final 99, else that page's overlay task, or pendingTask when there is no page.
     * A task is started only if it reports ready.
     */
    private void startAction() {
        final long startTime = System.currentTimeMillis();
        this.statusCode = (byte) -1;
        this.serviceRepaints();
        CardList    cardList = (WebClient.controller == null ? null : WebClient.controller.currentPage());
        CancelToken task;
        if(cardList != null) {
            if((task = cardList.task) != null) {  
                  this.setProgress(99);
            } else {
               task = cardList.overlayTask;
            }
        } else {
           task = this.pendingTask;
        } if(task != null && task.isReady()) {
           task.setActive(true);
           // In mode 1, a task that is no longer ready right after activation triggers an alert.
           if(this.mode == 1 && startTime > 0 && !task.isReady()) {
              GameCanvas.getInstance().showAlert(ResourceCache.getString(395), true);
           }

           if(cardList != null) {
              cardList.setState(0);
           }

           // Only mode 0 executes the task, and only while the stage is 0 to 50; an exception from
           // it jumps straight to stage 99 so the run loop finishes.
           if(this.progress < 51 && this.progress >= 0 && this.mode == 0) {
              try {
                    task.execute(false);
              } catch (Throwable e) {
                    this.setProgress(99);
              }
           }
        }
    }

    /**
     * align 1 right-aligns the label 2 pixels from the edge and records rightKeyX; align 0 places
     * it at x 2 and records its end in rightKeyStart. The bar is lineHeight plus 2 high at the
     * bottom, and bgColor -1 skips filling it. Example: width 240 and a 30-pixel label give x 208.
     */
    private void drawButton(Painter painter, String text, int bgColor, byte align) {
       short x;
       if(align == 1) {
          this.rightKeyX = x = (short)(this.width - this.font.stringWidth(text) - 2);
       } else {
          this.leftKeyEnd = x = 2;
       }

       if(align == 0) {
          this.rightKeyStart = (short)(this.leftKeyEnd + this.font.stringWidth(text));
       }

       int lineH = this.lineHeight;
       this.barY = this.height - (lineH + 2);
       if(bgColor != -1) {
          painter.setColor(bgColor);
          painter.fillRect(0, this.barY, this.width, lineH + 2);
       }

       painter.setFont(this.font);
       painter.setColor(5658956);
       painter.drawString(text, x, this.barY);
    }

    public final void renderScreen(Painter painter) {
       // Width and height are refreshed first, so the size comparisons below never differ within
       // this call; a full redraw happens when dirty is set or the platform is outside the
       // sub-platform group.
       this.width = this.getWidth();
       this.height = this.getHeight();

       // Any exception during painting ends the frame silently.
       try {
           String  text;
           int spinW;
           char[][] glyphRows;
           int y;
          // Mode 2 shows a picture, a wrapped message and a percentage bar instead of stage text
          // and spinner.
          if(this.mode == 2) {
             if(this.width != this.getWidth() || this.height != this.getHeight() || this.dirty || !Platform.isSubPlatformGroup()) {
                if(this.image1 == null) {
                   // The taller picture resource is used at heights of 200 or more; on
                   // sub-platform group devices it is released after drawing and reloaded on the
                   // next full redraw.
                   this.image1 = Geometry.loadImage(this.height >= 200?"30":"29");
                }

                painter.setColor(5942783);
                painter.fillRect(0, 0, this.width, this.height);
                // Centres the picture plus four text lines vertically: height 320, a 100-pixel
                // picture and 15-pixel lines give y (320 - 160) >> 1 = 80, and the text then
                // starts below at 180.
                this.buttonY = this.height - (this.image1.getHeight() + (this.lineHeight << 2)) >> 1;
                painter.drawImage(this.image1, this.width - this.image1.getWidth() >> 1, this.buttonY, 20);
                this.buttonY += this.image1.getHeight();
                if(Platform.isSubPlatformGroup()) {
                   this.image1 = null;
                }
             }

             spinW = this.width - 40;
             glyphRows = Geometry.wrapText(ResourceCache.getString(169), spinW, this.font, -1);
             y = this.buttonY;
             // The space below the picture is split around the text rows plus three lines for the
             // bar, then lifted by 10 pixels; each row's y is advanced before drawing, so the
             // first row sits one line lower.
             int offset = (this.height - y - this.lineHeight * (glyphRows.length + 3) >> 1) - 10;
             y = y + offset;
             painter.setFont(this.font);
             painter.setColor(5658956);

             int lineY;
             for(lineY = 0; lineY < glyphRows.length; lineY++) {
                offset = this.width - this.font.charsWidth(glyphRows[lineY], 0, glyphRows[lineY].length) >> 1;
                y += this.lineHeight;
                painter.drawChars(glyphRows[lineY], 0, glyphRows[lineY].length, offset, y);
             }

             painter.setColor(8882055);
             offset = y + (this.lineHeight + (this.lineHeight >> 1));
             // The bar sits one and a half lines below the text, but never lower than one line
             // plus 2 above the bottom edge.
             lineY = offset < this.height - this.lineHeight?offset:this.height - this.lineHeight - 2;
             painter.drawRect(20, lineY, spinW, this.lineHeight - 2);
             // Between 60 and 99 the value creeps up by one per frame so the bar keeps moving; 100
             // is left alone and 99 is the cap.
             if(this.percentValue != 100 && this.percentValue >= 60) {
                this.percentValue = Math.min(++this.percentValue, 99);
             }

             painter.setColor(14775819);
             // Fill width scales with the percentage inside the 20-pixel side margins: width 240
             // gives a 200-pixel frame, and 50 percent fills 200 * 50 / 100 - 3 = 97 pixels.
             painter.fillRect(22, lineY + 2, spinW * this.percentValue / 100 - 3, this.lineHeight - 5);
             painter.setColor(8882055);
             text = this.percentValue + "%";
             offset = this.font.stringWidth(text);
             painter.drawText(text, this.width - offset - 23, lineY, offset, this.lineHeight, 2, 2);
          } else {
             // One-time start-up on the first mode-0 paint, guarded by firstDraw and run only
             // where basic support is reported.
             if(this.mode == 0 && this.firstDraw && Platform.hasBasicSupport()) {
                Geometry.loadAssets();
                Geometry.unloadAssets();
                Launcher.start();
                this.firstDraw = false;
                GameCanvas.getInstance().cleanup();
             }
             if(this.mode == 0 && !this.offlineMode) {
                if(this.randomIndex == (byte) -1) {
                   this.randomIndex = (byte)(Math.abs((new Random()).nextInt()) % 4);
                }

                text = (new String[]{ResourceCache.getString(177), ResourceCache.getString(178), ResourceCache.getString(179), ResourceCache.getString(180)})[this.randomIndex];
             } else {
                // Offline mode 0, mode 1 and mode 3 show status text built from the stage code
                // instead of a tip.
                int i = this.progress;
                byte k = this.statusCode;
                if(this.mode == 3) {
                   // Mode 3 has two messages: one for a finished stage with a non-zero result, one
                   // for everything else, including while still running.
                   text = i == 99 && this.resultCode != 0?ResourceCache.getString(173):ResourceCache.getString(172);
                } else {
                   // In mode 0 this branch is reached only offline, so the prefix is the offline
                   // string; other modes have an empty prefix.
                   String s = this.mode == 0?(this.offlineMode?ResourceCache.getString(158):ResourceCache.getString(167)):"";
                   // After startAction sets statusCode to -1, one fixed message replaces the stage
                   // text.
                   if(k == -1) {
                      text = ResourceCache.getString(165);
                   } else {
                      switch(i) {
                      case 1:
                         text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(159)));
                         break;
                      case 2:
                         text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(160)));
                         break;
                      case 3:
                         text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(161)));
                         break;
                      case 50:
                         text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(162)));
                         break;
                      // Stages 20 to 23 add a bracketed step number i - 19, so stage 22 shows step
                      // 3.
                      case 20: case 21: case 22: case 23:
                          text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(166))
                                  .append("[")
                                  .append(ResourceCache.getString(170)).append(i - 19)
                                  .append(ResourceCache.getString(171)).append("]"));
                          break;
                      case 51:
                          text = String.valueOf((new StringBuffer()).append(s).append(ResourceCache.getString(163)));
                          break;
                      case 99:
                          text = String.valueOf((new StringBuffer()).append(s).append(
                                  ResourceCache.getString(this.mode == 1?168:164)));
                          break;
                      default:
                         // Any other stage, including 0, shows only the prefix.
                         text = s;
                      }
                   }
                }
             }

             // A null result from wrapping is treated as no lines, and the layout below still
             // reserves one line.
             glyphRows = Geometry.wrapText(text, this.width, this.font, -1);
             if(glyphRows == null) {
                glyphRows = new char[0][0];
             }

             if(this.width != this.getWidth() || this.height != this.getHeight() || this.dirty || !Platform.isSubPlatformGroup()) {
                painter.setColor(5942783);
                painter.fillRect(0, 0, this.width, this.height);
                // The top picture is drawn only at heights of 220 or more; the second picture
                // always is.
                boolean showImage1 = this.height >= 220;
                if(this.image1 == null) {
                   this.image1 = Geometry.loadImage("30");
                }

                if(this.image2 == null) {
                   this.image2 = Geometry.loadImage("29");
                }

                spinW = showImage1?this.image1.getHeight():0;
                int image2Height = this.image2.getHeight();
                // Free space is split into sixths: height 320, pictures of 80 and 40, 15-pixel
                // lines and 2 rows give content 160, gap (320 - 160 - 15) / 6 = 24, top y 36 + 24
                // = 60, text at 216 and the spinner row at 270.
                y = spinW + image2Height + this.lineHeight * Math.max(1, glyphRows.length) + 10;
                int gap = (this.height - y - this.lineHeight) / 6;
                this.buttonY = gap * 3 / 2 + (gap > 10?gap:2);
                if(showImage1) {
                   painter.drawImage(this.image1, this.width - this.image1.getWidth() >> 1, this.buttonY, 20);
                }

                this.buttonY += spinW + (gap >> 1);
                painter.drawImage(this.image2, this.width - this.image2.getWidth() >> 1, this.buttonY, 20);
                this.buttonY += image2Height + gap;
                this.textY = this.buttonY;
                this.textBlockHeight = this.lineHeight * Math.max(1, glyphRows.length) + gap;
                this.buttonY += this.textBlockHeight;
                // The 10 extra pixels only widen the area cleared each frame; the spinner position
                // is already fixed.
                this.textBlockHeight += 10;
                // The start label is drawn only during a full redraw, with no bar background.
                if(this.isStartVisible()) {
                   this.drawButton(painter, ResourceCache.getString(322), -1, (byte) 1);
                }

                if(Platform.isSubPlatformGroup()) {
                   this.image1 = null;
                   this.image2 = null;
                }

                this.dirty = false;
             }

             // Retry-screen buttons are drawn every frame; the left one fills the whole bar first,
             // which also covers the area under the right label.
             if(this.isRetryVisible()) {
                this.drawButton(painter, ResourceCache.getString(174), 5942783, (byte) 0);
                this.drawButton(painter, ResourceCache.getString(175), -1, (byte) 1);
             }

             // Only the text area is cleared and redrawn each frame, so stage text can change
             // without a full redraw; textY and textBlockHeight come from the last full redraw.
             painter.setColor(5942783);
             painter.fillRect(0, this.textY, this.width, this.textBlockHeight);
             painter.setFont(this.font);
             painter.setColor(5658956);
             y = this.textY;

             for(spinW = 0; spinW < glyphRows.length; spinW++) {
                int x = this.width - this.font.charsWidth(glyphRows[spinW], 0, glyphRows[spinW].length) >> 1;
                painter.drawChars(glyphRows[spinW], 0, glyphRows[spinW].length, x, y);
                y += this.lineHeight;
             }

             if(this.images == null) {
                this.images = new Image[2];
                this.images[0] = Geometry.loadImage("31");
                this.images[1] = Geometry.loadImage("32");
             }

             // The spinner row is centred as 70 pixels wide and its five images are placed 15
             // pixels apart; width 240 starts it at x 85, and the image at spinnerFrame uses the
             // second picture.
             y = 5 * 14;
             spinW = this.width - y >> 1;

             for(y = 0; y < 5; y++) {
                painter.drawImage(y == this.spinnerFrame?this.images[1]:this.images[0], spinW + y * 15, this.buttonY, 20);
             }

             // Advances the highlighted image on each paint, cycling 0 to 4.
             this.spinnerFrame = ++this.spinnerFrame % 5;
          }
       } catch (Throwable e) {
       }

    }

    /**
     * Once the stage has reached 99 it is frozen, so late updates cannot pull the screen back;
     * accepted values, 99 included, repaint at once, and the lock keeps concurrent callers from
     * both passing the check.
     */
    public final synchronized void setProgress(int i) {
       if(this.progress < 99) {
          this.progress = i;
          this.repaintNow(2359418);
       }

    }

    /**
     * Repaints in a loop until the stage reaches 99; the delay is 0 in every mode, so there is no
     * pause between frames beyond the sleep call itself.
     */
    public final void run() {
       long delay = (long)(this.mode == 2?0:0);

       try {
          while(true) {
             Thread.sleep(delay);
             if(this.progress == 99) {
                // In mode 3 a zero result returns to the controller and main screen; any other
                // result keeps this screen and, on SubPlatformType1, adds the two retry-screen
                // commands.
                if(this.mode == 3) {
                   if(this.resultCode == 0) {
                      this.display.setCurrent(WebClient.controller);
                      GameCanvas.getInstance().showMainScreen();
                   } else {
                      if(Platform.isSubPlatformType1()) {
                         this.openCommand = new Command(ResourceCache.getString(174), 4, 0);
                         this.addCommand(this.openCommand);
                         this.retryCommand = new Command(ResourceCache.getString(175), 3, 0);
                         this.addCommand(this.retryCommand);
                      }

                      this.serviceRepaints();
                   }
                } else {
                    // Other modes paint the final state once more and then switch to the
                    // controller unless it is already current.
                    this.repaintNow(2359418);
                    Thread.sleep(delay);
                    if(this.display.getCurrent() != WebClient.controller) {
                        this.display.setCurrent(WebClient.controller);
                    }
                }
                // The loop ends after the first stage-99 pass in every mode, so in mode 3 the
                // retry-screen buttons are handled by key, pointer and command events rather than
                // by this thread.
                break;
             }
                
             this.repaintNow(2359418);
          }
       } catch (Throwable ex) {
          // On any failure the display is moved to the controller anyway; the other branch does
          // the same after a zero-length sleep.
          try {
             if(WebClient.controller != null) {
                this.display.setCurrent(WebClient.controller);
             } else {
                Thread.sleep(0L);
                this.display.setCurrent(WebClient.controller);
             }
          } catch (Exception e) {
          }
       } finally {
    	   // Runs however the loop ends: flags the client to restore its screen, drops images,
    	   // font and the start command, and clears the application's reference to this screen.
    	   this.client.restoreScreen = true;
           this.clearResources();
           WebClient.instance.mainScreen = null;
       }

    }

    /**
     * Below 60 the argument is added; once the sum would reach 60 it is taken as an absolute value
     * that may only raise the percentage. Example: at 55, adding 3 gives 58, adding 10 leaves 55,
     * and passing 70 sets 70.
     */
    public final void addProgress(int i) {
       if(this.percentValue + i < 60) {
          this.percentValue += i;
       } else if(this.percentValue <= i) {
          this.percentValue = i;
       }

       this.repaint();
       this.serviceRepaints();
    }

    /**
     * Start is offered offline, in mode 1, and in mode 3 unless the result is 1.
     */
    private boolean isStartVisible() {
       return this.offlineMode || this.mode == 1 || this.mode == 3 && this.resultCode != 1;
    }

    /**
     * Retry-screen buttons appear only in mode 3 after the final stage with result 1, which is
     * also when start is hidden.
     */
    private boolean isRetryVisible() {
       return this.mode == 3 && this.progress == 99 && this.resultCode == 1;
    }

    private void clearResources() {
       this.font = null;
       this.startCommand = null;
       this.images = null;
       this.image1 = null;
       this.image2 = null;
    }
}
