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
        misses = 0;
        pending = keyMode != 0;
    }

    /**
     * True once a pending mode has lapsed: MAX_MISSES keys went by without its confirming key.
     * The mode is taken back here (to the phone's input), so onKeyDown reports and saves it once
     * and later keys are handled again; a plain pending mode (still confirmable) gives false.
     */
    public static boolean isPending() {
        if (pending && misses >= MAX_MISSES) {
            pending = false;
            misses = 0;
            keyMode = 0;
            return true;
        }
        return false;
    }

    /**
     * The key that confirms a pending mode: a digit key, which the built-in input reads. Every
     * other key counts towards the lapse (isPending).
     */
    public static boolean matchesKey(int keyCode) {
        if (ItemListScreen.isDigitKey(keyCode)) {
            return true;
        }
        misses++;
        return false;
    }

    /** Keys pressed since a mode change without its confirming key; MAX_MISSES lapse the change. */
    private static int misses;
    private static final int MAX_MISSES = 5;
    /** The menu the built-in input lists its candidates in (GameCanvas builds it, type -125). */
    public static MenuList candidates;
    /** Shortcut keys of menu items, as CardList's tip tables pair them: keypad, then QWERTY. */
    private static final int[] KEYPAD_IDS = { 11, 12, 14, 23, 21, 4, 28, 13 };
    private static final String KEYPAD_KEYS = "12345789";
    private static final int[] QWERTY_IDS = { 1, 11, 12, 14, 23, 28, 21 };
    private static final String QWERTY_KEYS = "RTYFBNU";

    /** Keeps the menu the built-in input shows its candidates in. */
    public static void register(MenuList menu) {
        candidates = menu;
    }

    /** A full or half QWERTY keyboard, as the device reports it (Nokia's keyboard type property). */
    public static boolean hasQwertyKeyboard() {
        String type = Geometry.property("com.nokia.keyboard.type");
        return "FullKeyboard".equals(type) || "HalfKeyboard".equals(type);
    }

    /** The shortcut key shown beside a menu item for the keyboard in use; null when it has none. */
    public static String getLabel(int id) {
        boolean qwerty = hasQwertyKeyboard();
        int[] ids = qwerty ? QWERTY_IDS : KEYPAD_IDS;
        String keys = qwerty ? QWERTY_KEYS : KEYPAD_KEYS;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return keys.substring(i, i + 1);
            }
        }
        return null;
    }

    /** Key hints follow the keypad-hint setting (settings key 26). */
    public static boolean hintEnabled() {
        return SettingsStore.hintsOn;
    }

    /** Keys other than digits, '*' and '#' arrive mapped (BaseCanvas), so resolveMode maps only those. */
    public static boolean isSyncEnabled() {
        return true;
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
