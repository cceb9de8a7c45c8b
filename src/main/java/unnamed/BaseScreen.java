/*
 * Base for screens: it holds the owning canvas, card list, commands and menu, and gives empty
 * event, command, key and message hooks for subclasses to override. The two-argument constructor
 * sets only canvas and cardList.
 */
package unnamed;

public class BaseScreen {
    public Command3 primary = null;
    public Command3 secondary = null;
    public MenuList menu = null;
    public GameCanvas canvas = null;
    public CardList cardList = null;
    public String path = null;
    public short state = -1;
    public Command3 top = null;
    public Command3 bottom = null;
    public ItemInfo event = null;
    public int index = -1;
    public int count = -1;

    public BaseScreen() {
    }

    public BaseScreen(GameCanvas owner, CardList loader) {
        this.canvas = owner;
        this.cardList = loader;
    }

    public void onEvent(ItemInfo event) {
    }

    public void dispatchCommand(Command3 command) {
    }

    public void dispatchAction(int type, int[] coords) {
    }

    public void onKey(byte key) {
    }

    public void onMessage(byte code, Object message) {
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean isActive() {
        return true;
    }

    public void openMenu() {
    }
}
