package unnamed;

/**
 * The MIDlet side that AppController and the exit path call: init builds the app once; onClose
 * and then destroyApp (which stores the state) end it.
 */
public interface Lifecycle {
    void init();

    void onClose();

    void destroyApp(boolean unconditional);
}
