/*
 * Runs a camera screen as a state machine kept in one byte and polled by run every 300 ms. The
 * constructor starts the polling thread and worker task 14, which opens the camera and sets live
 * preview or camera error. The shoot command or fire key moves live preview to capture request;
 * run then starts task 15, whose takeSnapshot stores the picture in the shared result form and
 * sets result or error. On a result, run releases the camera and shows the form, where save writes
 * the bytes into the current card's entries and retake opens a new canvas.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// =========================================================================
//  PhotoCaptureCanvas  —  camera preview + capture
//
//  State codes (abbreviated):
//    11 = initializing, 12 = live preview, 13 = error (no camera)
//    21 = capture request, 22 = capturing
//   -10 = exit, -11 = done ok, 23 = show captured result, 24 = error
// =========================================================================
public final class PhotoCaptureCanvas
        extends Canvas implements Runnable, CommandListener {

    /**
     * Written by the camera worker, the command handler and run, and acted on by run on its next
     * 300 ms tick.
     */
    private byte       state       = 11;
    private Player     player      = null;
    private VideoControl videoControl = null;

    private Command shootCommand  = new Command(ResourceCache.getString(332), Command.OK,     1);
    private Command exitCommand   = new Command(ResourceCache.getString(322), Command.CANCEL, 1);
    private Command retakeCommand = new Command(ResourceCache.getString(333), Command.OK,     0);
    private Command saveCommand   = new Command(ResourceCache.getString(326), Command.CANCEL, 1);

    /**
     * Static, so the snapshot and result form outlive the canvas instance that created them.
     */
    private static byte[]      snapshot   = null;
    private static Form        resultForm = null;
    private static PhotoCaptureCanvas instance  = null;

    public static void show() {
        instance = new PhotoCaptureCanvas();
        GameCanvas.getInstance().display.setCurrent(instance);
    }

    private static void releaseInstance() {
        if (instance != null) {
            instance.releaseCamera();
            instance = null;
        }
    }

    private static void shutdown() {
        releaseInstance();
        clearForm();
        GameCanvas.getInstance().showMainScreen();
    }

    private PhotoCaptureCanvas() {
        // Built once and bound to the first instance as listener; later instances reuse it until
        // clearForm drops it.
        if (resultForm == null) {
            resultForm = new Form("");
            resultForm.addCommand(retakeCommand);
            resultForm.addCommand(saveCommand);
            resultForm.setCommandListener(this);
        }
        new Thread(this).start();
        new WorkerThread(14, this).start();
        setCommandListener(this);
    }

    public final void takeSnapshot() {
        if (videoControl == null) return;
        try {
            // Releases the previous capture before taking a new one.
            if (snapshot != null) snapshot = null;
            snapshot = videoControl.getSnapshot(null);
            Image img = Geometry.decodeImage(snapshot, snapshot.length);
            resultForm.deleteAll();
            byte[] snap = snapshot;
            resultForm.setTitle(ResourceCache.getString(128)
                                + Geometry.formatSize(snap == null ? 0L : snap.length));
            resultForm.append(img);
            state = 23;
        } catch (Throwable t) {
            // Any failure frees the camera; state 24 makes run remove the shoot command and paint
            // draw the error text.
            releaseCamera();
            state = 24;
        }
    }

    private void releaseCamera() {
        try {
            if (videoControl != null) videoControl.setVisible(false);
            if (player != null) {
                // stop is called only on a started player; the finally clears both references even
                // if closing throws.
                if (player.getState() == Player.STARTED) player.stop();
                player.close();
            }
        } catch (Throwable t) { /* continue */ }
          finally { videoControl = null; player = null; }
    }

    public final void paint(Graphics g) {
        final byte s    = state;
        final byte fs   = GameCanvas.modeFlag;
        final Font f    = Geometry.getFont(fs);
        g.setFont(f);

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);

        // overlay for status states
        if (s == 11 || s == 22 || s == 13) {
            String txt = null;
            switch (s) {
                case 11: txt = ResourceCache.getString(127); break;
                case 13: txt = ResourceCache.getString(129); break;
                case 22: txt = ResourceCache.getString(130); break;
            }
            // Centres the text: on a 240-pixel-wide screen a 100-pixel string starts at x 70.
            g.drawString(txt, (getWidth() - Geometry.stringWidth(fs,txt)) >> 1,
                              (getHeight() - Geometry.fontHeight(fs)) >> 1,
                              Graphics.LEFT | Graphics.TOP);
            return;
        }

        if (s != 24) return; // only remaining state is the error multi-line display

        final int fontH = f.getHeight();
        int y = 4;
        int keys[] = { 131, 132, 133, 133, 134 };
        // Draws the first four message keys, the first in red, each wrapped to the width minus 4
        // and spaced by the font height plus 4.
        for (int k = 0; k < 4; k++) {
            g.setColor(k == 0 ? 0xff0000 : 0xffffff);
            String msg = ResourceCache.getString(keys[k]);
            char[][] lines = Geometry.wrapText(msg, getWidth()-4, null, fs);
            for (int l = 0; l < lines.length; l++) {
                g.drawString(new String(lines[l]), 4, y,
                    Graphics.LEFT | Graphics.TOP);
                y += fontH + 4;
            }
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == shootCommand) {
            // Shooting is accepted only during live preview.
            if (state == 12) state = 21;
            return;
        }
        if (cmd == exitCommand) {
            state = -10;
            return;
        }
        if (cmd == saveCommand) {
            if (snapshot != null) {
                ItemInfo it  = GameCanvas.getInstance().currentPage().getCurrentCard();
                byte[]    key = it.currentBytes();
                String    path = it.navigator.fieldValue(key);
                if(it.entries == null)
                    it.entries = new Vector();
                // A path without the photo prefix gets a new name whose number is the next free
                // index: with three entries, the name ends in 3.png and the snapshot is appended
                // at index 3.
                if (Geometry.isEmpty(path) || !path.startsWith("photo://UC_Photo_")) {
                    String name = "photo://UC_Photo_" + it.entries.size() + ".png";
                    it.setTextChars(name.toCharArray());
					it.entries.addElement(snapshot);	
                } else {
                    int index1 = "photo://UC_Photo_".length();
                    int index2 = path.indexOf(".png");
                    // The number between the prefix and ".png" is the entry index to overwrite.
                    int idx = Integer.parseInt(path.substring(index1, index2));
                    it.entries.setElementAt(snapshot, idx);
                }
                snapshot = null;
                GameCanvas.getInstance().showMainScreen();
            }
            // The form is cleared even when there is no snapshot, so the next canvas builds a
            // fresh one.
            clearForm();
            return;
        }
        if (cmd == retakeCommand) show();
    }

    public final void keyPressed(int key) {
        // Key '5' or game action 8, which MIDP defines as FIRE, triggers the shot.
        boolean pressed = key == '5' || getGameAction(key) == 8;
        if (pressed && state == 12) state = 21;
    }

    public final void run() {
        try {
            while (true) {
                try { Thread.sleep(300L); } catch (InterruptedException ignored) { /* continue */ }
                switch (state) {
                    case -10: shutdown();      return;
                    case 13:  repaint();       break;
                    // Moving to 22 first keeps later polls from starting a second capture thread.
                    case 21:  state = 22;
                              new WorkerThread(15, this).start(); break;
                    // Camera is released before the result form is shown, and the loop ends here.
                    case 23:  state = -11; releaseInstance();
                              WebClient.instance.display.setCurrent(resultForm);
                              return;
                    case 24:  removeCommand(shootCommand); repaint(); break;
                    // Re-added on every poll during live preview.
                    case 12:  addCommand(shootCommand);    break;
                }
                repaint();
            }
        } catch (Throwable t) { shutdown(); }
        finally { releaseInstance(); }
    }

    public final void startCamera() {
        try { Thread.sleep(100L); } catch (Exception e) { /* continue */ }
        try {
            // Capture locator chosen by a platform capability check.
            String url = Platform.hasCapability10Platform()
                ? "capture://image" : "capture://video";
            player = Manager.createPlayer(url);
            player.realize();
            player.prefetch();
            videoControl = (VideoControl) player.getControl("VideoControl");
            // Preview is drawn straight onto this canvas and made full screen before the player
            // starts.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setDisplayFullScreen(true);
            player.start();
            videoControl.setVisible(true);
            state = 12;
        } catch (Throwable t) { state = 13; }
          finally { addCommand(exitCommand); }
    }

    private static void clearForm() {
        if (resultForm != null) {
            resultForm.deleteAll();
            resultForm = null;
        }
    }
}
