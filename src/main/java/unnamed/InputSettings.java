package unnamed;

/**
 * Static input-method state. SettingsStore saves keyMode, swapped, repeat, layout and visible;
 * keyMode is the input mode chosen in the settings form (0 or 1). pending is set while a changed
 * mode waits for its confirming key; penMode is the on-screen keypad setting (0 always, 1 for
 * digit entry, 2 never); the other flags record one-time hints and notices already shown.
 */
public final class InputSettings {
    private static int keyMode;
    public static boolean swapped;
    public static boolean repeat;
    public static byte layout;
    public static boolean visible;
    public static byte penMode;
    public static boolean pending;
    public static boolean hintActive;
    public static boolean noticeShown;
    public static boolean warningShown;
    public static boolean prompted;

    public static int getKeyMode() {
        return keyMode;
    }

    public static void setKeyMode(int mode) {
        keyMode = mode;
    }
}
