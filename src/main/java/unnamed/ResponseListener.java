package unnamed;

/**
 * Receives the ad slots the Tracker has ready for the listener's enabled slots.
 */
public interface ResponseListener {

    public void onData(PageCommand ads);
}
