package unnamed;

/**
 * The categories menu's "Handler Menu" entry. The code gives it nothing of its own to list, so
 * opening it hands over to the form-popup queue: the first queued popup not yet shown opens as
 * a form, and popups already done are dropped on the way.
 */
public final class HandlerMenu {
    public static final HandlerMenu instance = new HandlerMenu();

    public final void open() {
        TaskQueue.processNext();
    }
}
