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

    /**
     * Takes the chosen keyMode into use. A mode other than the default (0, phone input) stays
     * pending until its confirming key arrives (GameCanvas.onKeyDown).
     */
    public static void apply() {
        pending = keyMode != 0;
    }

    public static boolean isPending() {
        return pending;
    }

    /** The key that confirms a pending mode: a digit key, which the built-in input reads. */
    public static boolean matchesKey(int keyCode) {
        return ItemListScreen.isDigitKey(keyCode);
    }

    /** Key hints follow the keypad-hint setting (settings key 26). */
    public static boolean hintEnabled() {
        return SettingsStore.hintsOn;
    }

    /** With native key codes (capability 40) keys other than digits, '*' and '#' pass unmapped. */
    public static boolean isSyncEnabled() {
        return Platform.hasCapability40();
    }

    /**
     * Maps a device key code to the codes the canvas routes: digits, '*', '#' and letters stay;
     * soft keys, select and clear as ItemListScreen.normalizeKey gives them (the two soft keys
     * trade places when swapped); direction keys become their game actions (1, 6, 2, 5).
     */
    public static int resolveSyncFlag(int keyCode) {
        if (ItemListScreen.isNumberOrSymbolKey(keyCode)) {
            return keyCode;
        }
        int code = ItemListScreen.normalizeKey(keyCode);
        if (ItemListScreen.isNotUnknownKey(code)) {
            if (swapped && ItemListScreen.isSoftKeyCode(code)) {
                code = code == -6 ? -7 : -6;
            }
            return code;
        }
        try {
            int action = GameCanvas.getInstance().getGameAction(keyCode);
            if (action != 0) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }
}
