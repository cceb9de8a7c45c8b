/*
 * Detects the handset family once and turns the result into a 64-bit capability mask that the rest
 * of the program queries through static accessors. On its first call, getInstance sorts the device
 * into platformId and subPlatformId using the platform property, other system properties and
 * probes for vendor classes. It then measures how far the heap can grow, sets capability bits by
 * family and model, and calls configure, which derives the buffer size, cache limits, device
 * identifiers and user-agent strings. Every static accessor dereferences the shared instance, so
 * getInstance must have run first.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {
   /**
    * Stays -1 when no family matches; values 0 to 11 index both the vendors table in configure and
    * vendorCodes in getPlatformName.
    */
   private int platformId = -1;
   /**
    * Stays -1 unless a family branch picks a sub-type; it indexes subPlatformCodes in
    * getPlatformName.
    */
   private int subPlatformId = -1;
   /**
    * Bit n is set as 1L << n, so only bits 0 to 63 are usable; the highest bit set in this class
    * is 52.
    */
   private long capabilityFlags = 0L;
   /**
    * Set only in configure; until then clampBufferSize would clamp every request to 0.
    */
   private short bufferSize = 0;
   private static Platform instance = null;
   public String smscAddress = null;
   public String imsi = null;
   public String deviceId;
   public long totalMemory = 0L;
   public String platform = null;
   public String userAgent = "";
   public String uaProfile = "";
   /**
    * -1 means no file API, or read or write permission denied; 0 is the standard FileConnection
    * and 1 or 2 are vendor alternatives. hasFileConnection accepts any value of 0 or more.
    */
   public static byte fileApiState = -1;

   private Platform() {
   }

   public static final Platform getInstance() {
      if (instance == null) {
         instance = new Platform();
         Platform info = instance;
         info.platform = getSystemProperty("microedition.platform");
         // A missing property becomes an empty string, so the many indexOf and equals calls below
         // never run on null.
         info.platform = info.platform != null ? info.platform.toLowerCase() : "";
         // A match on these platform names sets platformId 0; anything else goes down a chain of
         // name tests and class probes, where the first match wins.
         if (info.platform.indexOf("nokia") == -1 && !info.platform.equals("siemens_sx1") && !info.platform.equals("sendo x") && !info.platform.equals("panasonic x700")) {
            if (info.platform.indexOf("palm") != -1) {
               info.platformId = 8;
            } else if (classExists("com.siemens.mp.lcdui.Image")) {
               info.platformId = 2;
            } else if (!classExists("com.motorola.phonebook.PhoneBookRecord") && !classExists("com.motorola.Dialer") && !classExists("com.motorola.phone.Dialer") && !classExists("com.motorola.graphics.j3d.Light") && !classExists("com.motorola.lwt.ComponentScreen") && !classExists("com.motorola.game.GameScreen") && !classExists("com.motorola.funlight.FunLight") && !classExists("com.motorola.multimedia.Lighting") && !classExists("com.motorola.io.ConnectorEvent") && !classExists("com.motorola.extensions.ScalableJPGImage") && getSystemProperty("batterylevel") == null && getSystemProperty("BatteryLevel") == null) {
               if (info.platform.indexOf("sonyericsson") != -1 || info.platform.equals("symbian os") || getSystemProperty("com.sonyericsson.IMEI") != null || getSystemProperty("com.sonyericsson.imei") != null) {
                  info.platformId = 3;
                  String javaPlatform = Geometry.property("com.sonyericsson.java.platform");
                  // Character 12 is the first one after a 12-character vendor prefix. The listed
                  // model substrings give sub-type 1; otherwise the vendor java.platform property
                  // picks 6 when absent, 7 or 8 by prefix, and leaves -1 for any other value.
                  if ((info.platform.length() <= 12 || info.platform.charAt(12) != 'p' && info.platform.indexOf("w950") == -1 && info.platform.indexOf("w960") == -1 && info.platform.indexOf("w958") == -1 && info.platform.indexOf("g70") == -1 && info.platform.indexOf("g90") == -1 && info.platform.indexOf("m60") == -1) && info.platform.indexOf("p1") == -1) {
                     if (javaPlatform == null) {
                        info.subPlatformId = 6;
                     } else {
                        javaPlatform = javaPlatform.toLowerCase();
                        if (javaPlatform.startsWith("jp-7")) {
                           info.subPlatformId = 7;
                        } else if (javaPlatform.startsWith("jp-8")) {
                           info.subPlatformId = 8;
                        }
                     }
                  } else {
                     info.subPlatformId = 1;
                  }
               } else if (!classExists("com.samsung.util.AudioClip") && !classExists("com.samsung.util.LCDLight") && !classExists("com.samsung.util.SM") && !classExists("com.samsung.util.SMS") && !classExists("com.samsung.util.Vibration")) {
                  if (info.platform.startsWith("lg-")) {
                     info.platformId = 9;
                  } else if (info.platform.indexOf("lenovo") != -1) {
                     info.platformId = 11;
                  } else if (info.platform.indexOf("k-touch") != -1) {
                     info.platformId = 10;
                  }
               } else {
                  info.platformId = 4;
               }
            } else {
               info.platformId = 1;
            }
         } else {
            info.platformId = 0;
            // Sub-type 3 when the platform string names that software platform or the free-RAM
            // property parses above 0; otherwise whichever property is found first picks 11, 10 or
            // 9, with 2 as the fallback.
            if (info.platform.indexOf("sw_platform=s60") == -1 && getNokiaFreeRam() <= 0) {
               if (getSystemProperty("com.nokia.mid.ui.frameanimator.fps") != null) {
                  info.subPlatformId = 11;
               } else if (getSystemProperty("com.nokia.midp.impl.isa.network.databearer") != null) {
                  info.subPlatformId = 10;
               } else if (getSystemProperty("com.nokia.network.access") != null) {
                  info.subPlatformId = 9;
               } else {
                  info.subPlatformId = 2;
               }
            } else {
               info.subPlatformId = 3;
            }
         }

         int limit;
         // The heap probe is skipped for sub-types 2, 9, 10 and 11 and for platformId 7, which
         // just record the current totalMemory.
         if (!isSubPlatformGroup() && !isPlatformType7()) {
            collectGarbage();
            // The loop stops only once the vector holds more than limit blocks, so it allocates
            // limit + 1 blocks of 10240 bytes: with limit 200 that is 201 blocks, or 2,058,240
            // bytes, and with 300 it is 3,082,240 bytes.
            limit = !instance.isSubPlatformTypeValue(7) && !isSubPlatformType8() ? 200 : 300;
            Vector blocks = new Vector(limit);

            // Fill the heap so that totalMemory reports how far the VM can grow
            try {
               do {
                  if (blocks.size() > limit) {
                     break;
                  }

                  byte[] block = new byte[10240];
                  blocks.addElement(block);
               } while(!false);
            } catch (Throwable e) {
               // An OutOfMemoryError is caught as a Throwable and simply ends the fill early.
               collectGarbage();
            }

            // Read while the blocks are still referenced, so the value shows the grown heap;
            // releasing them afterwards and collecting gives the memory back.
            info.totalMemory = Runtime.getRuntime().totalMemory();
            blocks.removeAllElements();
            collectGarbage();
         } else {
            long total = Runtime.getRuntime().totalMemory();
            info.totalMemory = total;
         }

         if (classExists("javax.microedition.io.file.FileConnection")) {
            fileApiState = 0;

            try {
               // Only platformId 1 checks permissions; checkPermission returns 0 for denied, and
               // denial of either read or write turns the file API off. An exception leaves the
               // state at 0.
               if (info.isPlatformTypeValue(1)) {
                  int readPermission = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read");
                  int writePermission = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.write");
                  if (readPermission == 0 || writePermission == 0) {
                     fileApiState = -1;
                  }
               }
            } catch (Exception e) {
            }
         } else if (classExists("com.motorola.io.FileConnection")) {
            fileApiState = 1;
         } else if (classExists("com.siemens.mp.io.file.FileConnection")) {
            fileApiState = 2;
         }

         String videoCapture;
         // Bit 10 needs the property to be exactly "true" and the video control class to be
         // present.
         if ((videoCapture = getSystemProperty("supports.video.capture")) != null && videoCapture.equals("true") && classExists("javax.microedition.media.control.VideoControl")) {
            info.setCapability(10);
         }

         if (classExists("javax.microedition.pim.PIM")) {
            info.setCapability(11);
         }

         if (Geometry.hasText(Geometry.property("microedition.chapi.version"))) {
            info.setCapability(12);
         }

         if (Geometry.isClassAvailable("java.lang.Float")) {
            info.setCapability(13);
         }

         // Model-specific bits come first; because the whole block shares one try, an exception
         // here also skips the encoding test below.
         try {
            if (info.platform != null) {
               if (info.platform.indexOf("sonyericssonp910") != -1) {
                  info.setCapability(3);
                  info.setCapability(5);
                  info.setCapability(6);
                  info.setCapability(7);
               } else if (info.platform.indexOf("symbian os") != -1) {
                  info.setCapability(3);
                  info.setCapability(7);
               } else if (info.platform.indexOf("e61") == -1 && info.platform.indexOf("e71") == -1) {
                  if (info.platform.startsWith("sonyericsson")) {
                     // Again, character 12 follows the 12-character vendor prefix.
                     if (info.platform.length() > 12 && (info.platform.charAt(12) == 'p' || info.platform.charAt(12) == 'm')) {
                        info.setCapability(6);
                     }

                     if (info.platform.indexOf("w550") != -1 || info.platform.indexOf("k510") != -1) {
                        info.setCapability(17);
                     }
                  } else if (info.platform.indexOf("s8003") != -1 || info.platform.indexOf("s8000") != -1) {
                     info.setCapability(5);
                     info.setCapability(14);
                  }
               } else {
                  info.setCapability(6);
               }
            }

            if (Geometry.property("t") != null) {
               info.setCapability(2);
            }

            ByteArrayInputStream stream = null;
            Reader reader = null;

            // Checks whether GB2312 bytes decode to the expected two Chinese characters
            try {
               stream = new ByteArrayInputStream(new byte[]{-42, -48, -71, -6});
               reader = new InputStreamReader(stream, "gb2312");
               // Bit 9 is set only if both decoded characters match; a runtime without this
               // encoding throws UnsupportedEncodingException and the bit stays clear.
               if (reader.read() == 20013 && reader.read() == 22269) {
                  info.setCapability(9);
               }
            } catch (UnsupportedEncodingException e) {
            } finally {
               // Both the stream and the reader are closed in finally, whether decoding worked or
               // failed.
               Geometry.closeQuietly(stream);
               if (reader != null) {
                  try {
                     reader.close();
                  } catch (Exception e) {
                  }
               }

            }
         } catch (Exception e) {
         }

         if (instance.isPlatformTypeValue(0) || instance.isPlatformTypeValue(3)) {
            info.setCapability(19);
         }

         if (instance.isPlatformTypeValue(3)) {
            info.setCapability(20);
         }

         if (instance.isPlatformTypeValue(4) && info.platform.indexOf("s5230c") != -1) {
            info.setCapability(21);
         }

         if (instance.isPlatformTypeValue(4) && (info.platform.indexOf("s8003") != -1 || info.platform.indexOf("s8000") != -1)) {
            info.setCapability(22);
         }

         if (instance.isPlatformTypeValue(4)) {
            info.setCapability(31);
         }

         if (instance.isPlatformTypeValue(0) || instance.isPlatformTypeValue(4) || isPlatformType7() || instance.isPlatformTypeValue(1) || instance.isPlatformTypeValue(3) || instance.isPlatformTypeValue(2)) {
            info.setCapability(23);
         }

         if (instance.isPlatformTypeValue(4) && info.platform.indexOf("m8800") != -1) {
            info.setCapability(30);
         }

         if (instance.isPlatformTypeValue(0) || info.platform.indexOf("p50") != -1) {
            info.setCapability(29);
         }

         // Every family except 0 gets bit 24, including unrecognised devices with id -1.
         if (!instance.isPlatformTypeValue(0)) {
            info.setCapability(24);
         }

         if (instance.isPlatformTypeValue(4)) {
            info.setCapability(50);
         }

         if (isSubPlatformGroup()) {
            info.setCapability(25);
         }

         if (info.platform.equals("i60") || isPlatformType11() && info.platform.indexOf("p50") != -1) {
            info.setCapability(32);
         }

         // Bits 33, 35 and 38 are set only for devices whose family stayed unrecognised.
         if (instance.isPlatformTypeValue(-1)) {
            info.setCapability(33);
         }

         if (instance.isPlatformTypeValue(-1) || instance.isPlatformTypeValue(4)) {
            info.setCapability(34);
         }

         if (instance.isPlatformTypeValue(-1)) {
            info.setCapability(35);
         }

         if (instance.isPlatformTypeValue(-1) || instance.isPlatformTypeValue(4)) {
            info.setCapability(36);
         }

         if (instance.isPlatformTypeValue(-1) || instance.isPlatformTypeValue(4) || isPlatformType11()) {
            info.setCapability(37);
         }

         if (instance.isPlatformTypeValue(-1)) {
            info.setCapability(38);
         }

         if (instance.isPlatformTypeValue(-1) || instance.isPlatformTypeValue(4)) {
            info.setCapability(39);
         }

         if (instance.isPlatformTypeValue(3) || instance.isPlatformTypeValue(-1)) {
            info.setCapability(40);
         }

         if (instance.isPlatformTypeValue(0) || isPlatformType3()) {
            info.setCapability(41);
         }

         if (isPlatformType0() || isPlatformType3() || isPlatformType1()) {
            info.setCapability(42);
         }

         // Bit 43 is the exact complement of bit 41: one of them is set for every device.
         if (!isPlatformType0() && !isPlatformType3()) {
            info.setCapability(43);
         }

         if (isPlatformType0() || isPlatformType1() || isPlatformType3()) {
            info.setCapability(44);
         }

         if (isPlatformType3() && !isSubPlatformType1()) {
            info.setCapability(45);
         }

         if (isPlatformType4()) {
            info.setCapability(46);
         }

         if (isPlatformType0()) {
            info.setCapability(47);
         }

         // Bits 47 and 48 are set under the same condition, so they always agree.
         if (isPlatformType0()) {
            info.setCapability(48);
         }

         if (isSubPlatformType3()) {
            info.setCapability(49);
         }

         if (isPlatformType4() && Geometry.containsIgnoreCase(info.platform, "gt-e3210")) {
            info.setCapability(52);
         }

         // configure must run last, because it reads bit 52, platformId and the measured
         // totalMemory.
         instance.configure();
      }

      return instance;
   }

   public final void setCapability(int bit) {
      this.capabilityFlags |= 1L << bit;
   }

   public final boolean hasCapability(int bit) {
      return (1L << bit & this.capabilityFlags) != 0L;
   }

   // Reads an application property, falling back to "key:value" lines in the given bytes
   public static String readJadProperty(String key, byte[] data) {
      String value;
      // A value from the application properties wins; the byte data is scanned only when that
      // returns null.
      if ((value = WebClient.instance.getAppProperty(key)) == null && data != null) {
         int pos = 0;
         int start = 0;
         boolean found = false;

         // start marks where the current line begins. At a colon, the bytes from start up to the
         // colon are compared with the key; a match moves start to just past the colon. Trace for
         // "ua: X\n": at the colon pos is 3 and bytes 0 to 1 give "ua", so start becomes 3. At the
         // newline pos is 6, and the value is read from offset 4 with length 1, giving "X". One
         // character after the colon is skipped, and the newline is excluded.
         scan:
         while(pos < data.length) {
            switch(data[pos++]) {
            case 10:
            case 13:
               if (found) {
                  value = Geometry.bytesToString(data, start + 1, pos - start - 2);
                  found = false;
                  break scan;
               }

               // A CR-LF pair resets start twice, so the next line still begins right after the
               // LF.
               start = pos;
               break;
            case 58:
               if (!found && key.equals(Geometry.bytesToString(data, start, pos - start - 1))) {
                  start = pos;
                  found = true;
               }
            }
         }

         // A matching last line with no trailing newline is read up to the end of the data; with
         // "ua: X" and no newline the value is again "X".
         if (found && value == null) {
            value = Geometry.bytesToString(data, start + 1, pos - start - 1);
         }
      }

      return value;
   }

   private boolean isPlatformTypeValue(int type) {
      return this.platformId == type;
   }

   private boolean isSubPlatformTypeValue(int type) {
      return this.subPlatformId == type;
   }

   private void configure() {
      // Bit 52 gives 512 bytes and platformId 4 gives 2048; every other device gets 20480.
      this.bufferSize = (short)(instance.hasCapability(52) ? 512 : (this.isPlatformTypeValue(4) ? 2048 : 20480));
      if (this.isPlatformType7()) {
         ResourceCache.maxCacheBytes = 1048576;
         ResourceCache.maxEntries = 120;
      } else if (this.totalMemory > 2097152L) {
         ResourceCache.maxCacheBytes = 81920;
         ResourceCache.maxEntries = 80;
      }

      int index;
      // The platform string is cut at the first slash before it becomes GameCanvas.platformName.
      if ((index = this.platform.indexOf(47)) != -1) {
         this.platform = this.platform.substring(0, index);
      }

      GameCanvas.platformName = this.platform;
      Runtime.getRuntime().totalMemory();
      this.deviceId = Geometry.firstAvailable(new String[]{"IMEI", "com.motorola.IMEI", "phone.imei", "com.nokia.mid.imei", "com.siemens.IMEI", "com.nokia.IMEI", "com.sonyericsson.imei", "com.samsung.imei", "com.imei", "system.imei"});
      this.imsi = Geometry.firstAvailable(new String[]{"com.nokia.mid.imsi", "phone.imsi", "com.sonyericsson.sim.subscribernumber", "system.imsi"});
      this.smscAddress = Geometry.property("wireless.messaging.sms.smsc");
      // The user agent comes from the "ua" property or from the bundled /data resource; if both
      // are empty, the platform name is used.
      this.userAgent = readJadProperty("ua", Geometry.readResource("/data", WebClient.instance));
      if (Geometry.isEmpty(this.userAgent)) {
         this.userAgent = GameCanvas.platformName;
      }

      String[] vendors = new String[]{"Nokia", "Motolola", "Siemens", "SonyEricsson", "Samsung", "5", "Palm", "BlackBerry", "VS", "LG", "K_TOUCH", "Lenvo"};
      // The vendor is empty for an unrecognised family, because -1 falls outside the table.
      String vendor = this.platformId < 0 || this.platformId >= vendors.length ? "" : vendors[this.platformId];
      this.uaProfile = GameCanvas.platformName;
      // When the lowercased vendor name occurs in the platform name, the profile joins the vendor,
      // "#" and the platform name from that point onward; otherwise the profile stays the plain
      // platform name.
      if ((index = Geometry.indexOf(GameCanvas.platformName, vendor.toLowerCase(), 0)) != -1) {
         this.uaProfile = Geometry.join(vendor, "#", GameCanvas.platformName.substring(index));
      }

   }

   /**
    * A negative size asks for the whole buffer. With bufferSize 2048: 5000 gives 2048, 100 gives
    * 100, and -1 gives 2048.
    */
   public final int clampBufferSize(int size) {
      return size < 0 ? this.bufferSize : Math.min(size, this.bufferSize);
   }

   /**
    * Any Throwable from the lookup, such as a security refusal, is treated the same as a missing
    * property and yields null.
    */
   private static String getSystemProperty(String key) {
      String value = null;

      try {
         value = System.getProperty(key);
      } catch (Throwable e) {
      }

      return value;
   }

   /**
    * Only Exceptions count as "absent"; an Error thrown while loading the class still propagates.
    */
   private static boolean classExists(String className) {
      try {
         Class.forName(className);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final int getNokiaFreeRam() {
      return Geometry.parseMemory(getSystemProperty("com.nokia.memoryramfree"));
   }

   /**
    * Like every static accessor below, this dereferences instance, so it throws if getInstance has
    * not yet run.
    */
   public static boolean lacksCapability15() {
      return !instance.hasCapability(15);
   }

   /**
    * Bit 1 is set by the canvas set-up when the display reports pointer events.
    */
   public static boolean isTouchUi() {
      return instance.hasCapability(1);
   }

   public static boolean hasFileConnection() {
      return fileApiState >= 0;
   }

   public static boolean hasCapability2() {
      return instance.hasCapability(2);
   }

   public static boolean lacksCapability3() {
      return !instance.hasCapability(3);
   }

   public static boolean isMobileNetwork() {
      return instance.hasCapability(9);
   }

   public static boolean isBusy() {
      return instance.hasCapability(5);
   }

   public static boolean hasCapability6() {
      return instance.hasCapability(6);
   }

   public static boolean lacksCapability7() {
      return !instance.hasCapability(7);
   }

   public static boolean hasCapability10Platform() {
      // Bit 10 counts only on sub-types 2, 9, 10 and 11 or on platformId 3.
      return instance.hasCapability(10) && (isSubPlatformGroup() || instance.isPlatformTypeValue(3));
   }

   public static boolean hasBasicSupport() {
      // True for sub-type 3 even without bit 12.
      return hasCapability12Platform() || instance.isSubPlatformTypeValue(3);
   }

   public static boolean hasCapability12Platform() {
      return instance.hasCapability(12) && isSubPlatformType8();
   }

   public static boolean supportsJpeg() {
      return !instance.hasCapability(14);
   }

   public static boolean hasCapability18() {
      return instance.hasCapability(18);
   }

   public static boolean warnsAfterRequest() {
      return instance.hasCapability(19);
   }

   public static boolean lacksCapability20() {
      return !instance.hasCapability(20);
   }

   public static boolean isLowMemory() {
      return instance.hasCapability(21);
   }

   public static boolean isSlowDevice() {
      return instance.hasCapability(22);
   }

   public static final boolean hasCapability31() {
      return instance.hasCapability(31);
   }

   public static boolean supportsBuffering() {
      return instance.hasCapability(24);
   }

   public static boolean hasCapability25() {
      return instance.hasCapability(25);
   }

   public static boolean hasSmallScreen() {
      return instance.hasCapability(30);
   }

   public static boolean hasCapability28() {
      return instance.hasCapability(28);
   }

   public static boolean hasCapability29() {
      return instance.hasCapability(29);
   }

   public static boolean hasNandDirs() {
      return instance.hasCapability(32);
   }

   public static boolean supportsImages() {
      return instance.hasCapability(34);
   }

   public static boolean hasCapability35() {
      return instance.hasCapability(35);
   }

   public static boolean isLarge() {
      return instance.hasCapability(37);
   }

   public static boolean hasCapability38() {
      return instance.hasCapability(38);
   }

   public static boolean hasCapability39() {
      return instance.hasCapability(39);
   }

   public static boolean hasCapability40() {
      return instance.hasCapability(40);
   }

   public static boolean hasCapability41() {
      return instance.hasCapability(41);
   }

   public static boolean usesImages() {
      return instance.hasCapability(42);
   }

   public static boolean hidesRightSoftKey() {
      return instance.hasCapability(46);
   }

   public static boolean hidesBackKey() {
      return instance.hasCapability(47);
   }

   public static boolean hasCapability48() {
      return instance.hasCapability(48);
   }

   public static boolean shouldPrefetch() {
      return instance.hasCapability(49);
   }

   public static final boolean isPlatformUnknown() {
      return instance.isPlatformTypeValue(-1);
   }

   public static final boolean isPlatformType0() {
      return instance.isPlatformTypeValue(0);
   }

   public static final boolean isPlatformType3() {
      return instance.isPlatformTypeValue(3);
   }

   public static final boolean isPlatformType4() {
      return instance.isPlatformTypeValue(4);
   }

   public static final boolean isPlatformType1() {
      return instance.isPlatformTypeValue(1);
   }

   public static final boolean isRestricted() {
      return instance.isPlatformTypeValue(2);
   }

   private static boolean isPlatformType11() {
      return instance.isPlatformTypeValue(11);
   }

   public static final boolean isPlatformType7() {
      return instance.isPlatformTypeValue(7);
   }

   public static final boolean isSubPlatformGroup() {
      return instance.isSubPlatformTypeValue(2) || instance.isSubPlatformTypeValue(9) || instance.isSubPlatformTypeValue(10) || instance.isSubPlatformTypeValue(11);
   }

   public static final boolean isSubPlatformType10() {
      return instance.isSubPlatformTypeValue(10);
   }

   public static final boolean isSubPlatformType3() {
      return instance.isSubPlatformTypeValue(3);
   }

   public static final boolean isSubPlatformType1() {
      return instance.isSubPlatformTypeValue(1);
   }

   private static boolean isSubPlatformType8() {
      return instance.isSubPlatformTypeValue(8);
   }

   public static final long getTotalMemory() {
      return Runtime.getRuntime().totalMemory();
   }

   public static final long getFreeMemory() {
      return Runtime.getRuntime().freeMemory();
   }

   public static final void collectGarbage() {
      // Platform 7 never triggers an explicit collection, which also makes the heap probe and
      // isMemoryLow skip it.
      if (!isPlatformType7()) {
         System.gc();
      }

   }

   /**
    * Checks get costlier step by step: current free memory, then again after a collection, then
    * the free-RAM property on sub-type 3. If the peak heap exceeds the available amount by more
    * than 4 MiB, memory counts as low whatever is requested; otherwise the request is compared
    * with the available amount.
    */
   public final boolean isMemoryLow(int required) {
      if (Runtime.getRuntime().freeMemory() > (long)required) {
         return false;
      }
      collectGarbage();
      if (Runtime.getRuntime().freeMemory() > (long)required) {
         return false;
      }
      if (instance.isSubPlatformTypeValue(3) && (long)getNokiaFreeRam() > (long)required) {
         return false;
      }
      long available = this.getAvailableMemory();
      if (this.totalMemory - available > 4194304L) {
         return true;
      }
      return available < (long)required;
   }

   /**
    * totalMemory only ever rises to the largest heap seen, and availability is that peak minus
    * used memory. With a peak of 3,000,000, total 2,000,000 and free 500,000, used is 1,500,000
    * and the result is 1,500,000.
    */
   public final long getAvailableMemory() {
      long total = Runtime.getRuntime().totalMemory();
      long free = Runtime.getRuntime().freeMemory();
      this.totalMemory = this.totalMemory > total ? this.totalMemory : total;
      return this.totalMemory - (total - free);
   }

   /**
    * A non-empty sub-type code is preferred, then the vendor code. An out-of-range platformId
    * returns the raw platform string, and any unexpected exception returns the empty string.
    */
   public final String getPlatformName() {
      String name = "";
      String[] vendorCodes = new String[]{"NOKIA", "MOTO", "SM", "SE", "SG", "", "PL", "BB", "", "LG", "KT", "LO"};
      String[] subPlatformCodes = new String[]{"", "UIQ", "S40", "S60", "", "", "JP1_6", "JP7", "JP8", "V3", "V5", "V6"};

      try {
         if (this.platformId >= 0 && this.platformId < vendorCodes.length) {
            if (this.subPlatformId >= 0 && this.subPlatformId < subPlatformCodes.length) {
               if (Geometry.isEmpty(name = subPlatformCodes[this.subPlatformId])) {
                  name = vendorCodes[this.platformId];
               }
            } else {
               name = vendorCodes[this.platformId];
            }
         } else {
            name = this.platform;
         }
      } catch (Exception e) {
      }

      return name;
   }

   public static final void probeGraphicsCopy() {
      // Families other than unknown and 4 get bit 28 without testing; those two families run a
      // drawing test instead.
      if (!instance.isPlatformTypeValue(-1) && !instance.isPlatformTypeValue(4)) {
         getInstance().setCapability(28);
      } else {
         try {
            // Two different colours are drawn on rows 0 and 1 of a 1x3 image. The area is copied
            // down one row with the top-left anchor, and rows 1 to 2 are read back. Bit 28 is set
            // only if they equal the original two rows, meaning copyArea moved the pixels
            // correctly.
            Image image = Image.createImage(1, 3);
            Graphics graphics = image.getGraphics();
            int[] before = new int[2];
            int[] after = new int[2];
            graphics.setColor(16711680);
            graphics.drawLine(0, 0, 1, 0);
            graphics.setColor(65280);
            graphics.drawLine(0, 1, 1, 1);
            image.getRGB(before, 0, 1, 0, 0, 1, 2);
            graphics.copyArea(0, 0, 1, 2, 0, 1, 20);
            image.getRGB(after, 0, 1, 0, 1, 1, 2);
            if (Geometry.arraysEqual(before, after)) {
               getInstance().setCapability(28);
            }
         } catch (Exception e) {
         }
      }

   }

   public static final boolean isMemoryAtMost(int limit) {
      // -1 stands for the default threshold of 2048 bytes.
      if (limit == -1) {
         limit = 2048;
      }

      return getInstance().getAvailableMemory() <= (long)limit;
   }

   public static final boolean probeRgbSupport() {
      // Four different ARGB values go into a 2x2 image with alpha; the result is true if the first
      // pixel read back differs from the second or the third, meaning the image kept separate
      // pixel values.
      Image image = Image.createRGBImage(new int[]{138696038, 474240358, 809784678, 1145328998}, 2, 2, true);
      int[] pixels = new int[4];
      image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
      return pixels[0] != pixels[1] || pixels[0] != pixels[2];
   }
}
