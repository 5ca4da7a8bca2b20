package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives fired list rows and supplies images for rows that have none.
 */
public interface ActionHandler {
    void onItemSelected(Component item);

    Image imageFor(String key);
}
