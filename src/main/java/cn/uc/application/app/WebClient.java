/*
 * MIDlet entry point: the first startApp call does one-time set-up, and later calls bring back a
 * screen after a pause. Set-up reads the stored settings, loads resources, builds the Platform
 * singleton and the GameCanvas controller, then shows a ProgressScreen while the start page loads.
 * pauseApp only sets the flag that the next startApp reads, and destroyApp hands clean-up to the
 * controller. The constructor stores the MIDlet in a static field, so Platform can read
 * application properties and check permissions through it.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CardList;
import unnamed.Geometry;
import unnamed.GameCanvas;
import unnamed.ItemInfo;
import unnamed.Launcher;
import unnamed.Platform;
import unnamed.ProgressScreen;
import unnamed.ResourceCache;
import unnamed.SettingsStore;
import unnamed.SidebarStore;

public class WebClient extends MIDlet {
   public Display display = Display.getDisplay(this);
   private boolean paused = false;
   /**
    * True until the first startApp finishes, so it marks set-up as still pending rather than done.
    */
   private boolean initialized = true;
   public boolean restoreScreen = false;
   public boolean networkReady = false;
   public boolean offlineMode = false;
   /**
    * Stays null until the first startApp creates it, which is why destroyApp checks for null.
    */
   public static GameCanvas controller = null;
   public ProgressScreen mainScreen = null;
   /**
    * Set by the constructor; Platform.getInstance and configure dereference it, so the MIDlet must
    * exist before Platform is first used.
    */
   public static WebClient instance = null;

   public WebClient() {
      instance = this;
   }

   public void startApp() {
      if (this.initialized) {
         // The stored settings are read before the resource pack, because parsing the pack saves
         // the settings.
         boolean returning = !SettingsStore.isFirstRun();
         ResourceCache.loadResources();
         if (this.display == null) {
            this.display = Display.getDisplay(this);
         }

         // The first call runs all device detection and the heap probe; this has to happen before
         // Geometry.init and before the canvas is created.
         Platform.getInstance();
         Geometry.init();
         Launcher.run();
         controller = new GameCanvas(this);

         try {
            SettingsStore.enabled = Geometry.hasText(SidebarStore.lastDomain);
            // Preferences and lists are saved on exit, so they are read back before any use.
            SettingsStore.loadPrefs();
            SettingsStore.loadLists();
            this.networkReady = returning;
            Geometry.applyFlag(returning);
            // A negative result from switchLevel ends the MIDlet at once, and no screen is
            // created.
            if (controller.switchLevel(SettingsStore.phase, 1) < 0) {
               this.notifyDestroyed();
            } else {
               this.mainScreen = new ProgressScreen(this);
               ProgressScreen screen = this.mainScreen;
               boolean noStartPage = Geometry.isEmpty(GameCanvas.startPage);
               screen.offlineMode = noStartPage;
               this.offlineMode = noStartPage;
               boolean offline = noStartPage;
               this.display.setCurrent(this.mainScreen);
               this.mainScreen.setProgress(1);
               controller.setupScreen();
               // The second argument is true on a returning run, when offline, or when lastDomain
               // differs from GameCanvas.version; it is false only on a first run that has a start
               // page and a matching domain.
               controller.loadStartPage(offline, returning || offline || !SidebarStore.lastDomain.equals(GameCanvas.version));
            }
         } catch (Throwable e) {
            // If anything in set-up throws, the canvas is shown directly, with no progress screen.
            this.display.setCurrent(controller);
         } finally {
            if (controller != null) {
               CardList page = controller.currentPage();
               if (page != null) {
                  ItemInfo card = page.getCurrentCard();
                  if (card != null) {
                     // This runs whether set-up succeeded or failed, so the current card always
                     // gets a new version and a repaint.
                     ++card.version;
                     controller.requestRepaint();
                  }
               }
            }

         }

         // Clearing the flag sends every later startApp into the resume branches below.
         this.initialized = false;
         Platform.getInstance();
      } else if (this.paused) {
         if (this.restoreScreen) {
            // The progress screen is shown again only if it exists and is in mode 1; otherwise the
            // current displayable is kept, unless it is null or a ProgressScreen, in which case
            // the canvas is shown.
            if (this.mainScreen == null || this.mainScreen.mode != 1) {
               if (this.display.getCurrent() != null && !(this.display.getCurrent() instanceof ProgressScreen)) {
                  this.display.setCurrent(this.display.getCurrent());
               } else {
                  this.display.setCurrent(controller);
               }
            } else {
               this.display.setCurrent(this.mainScreen);
            }
         } else if (this.mainScreen != null) {
            this.display.setCurrent(this.mainScreen);
         }

         this.paused = false;
      } else {
         // A startApp that is neither the first nor after a pause simply shows the canvas.
         this.display.setCurrent(controller);
      }

   }

   public void pauseApp() {
      this.paused = true;
   }

   public void destroyApp(boolean unconditional) {
      if (controller != null) {
         controller.cleanup();
      }

   }
}
