/*
 * Stand-in for the camera preview control of the Mobile Media API (JSR-135),
 * javax.microedition.media.control.VideoControl: the MMAPI camera package is not served here
 * (MicroEmulator has javax.microedition.media, but no VideoControl and no capture:// player).
 * Only the members PhotoCaptureCanvas uses; a device with a camera provides them.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
