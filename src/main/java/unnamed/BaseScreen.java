package unnamed;

/**
 * Base for screens: every handler does nothing and isActive returns true, so subclasses override
 * only what they need. A value of -1 in state, index and count means unset.
 */
public class BaseScreen {
    public Command3 primary = null;
    public Command3 secondary = null;
    public MenuList settings = null;
    public GameCanvas owner = null;
    public CardList loader = null;
    public String title = null;
    public short state = -1;
    public Command3 top = null;
    public Command3 bottom = null;
    public ItemInfo event = null;
    public int index = -1;
    public int count = -1;

    public BaseScreen() {
    }

    public BaseScreen(GameCanvas owner, CardList loader) {
        this.owner = owner;
        this.loader = loader;
    }

    public void onEvent(ItemInfo event) {
    }

    public void attach(Command3 command) {
    }

    public void onData(int type, int[] coords) {
    }

    public void onKey(byte key) {
    }

    public void onMessage(byte code, Object message) {
    }

    public boolean isActive() {
        return true;
    }

    public void update() {
    }
}
