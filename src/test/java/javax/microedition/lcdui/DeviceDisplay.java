package javax.microedition.lcdui;

/**
 * Test helper: a display that takes setCurrent(null) as a device does, the application going to the
 * background with nothing of it shown (MicroEmulator's Display ignores a null); the screens set
 * are shown on the MIDlet's own display as well.
 */
public class DeviceDisplay extends Display
{
	private final Display shown;
	private Displayable current;

	public DeviceDisplay(Display shown)
	{
		this.shown = shown;
		current = shown.getCurrent();
	}

	public Displayable getCurrent()
	{
		return current;
	}

	public void setCurrent(Displayable next)
	{
		// current follows every call, null included, so getCurrent reports the backgrounded state
		// even when the shown display keeps its screen.
		current = next;
		shown.setCurrent(next);
	}
}
