package unnamed;

/**
 * Receives the key actions of a Widget (Widget.handleKey hands on keys 0 and 2); GameCanvas and
 * ItemListScreen implement it.
 */
public interface Listener {
    /**
     * w is the widget the event came from, so one listener can serve several widgets.
     */
    boolean onWidgetEvent(Widget w, int event);
}
