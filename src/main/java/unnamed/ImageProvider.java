package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An entry of the settings list.
 */
public interface ImageProvider {
    String buildTitle();

    Image getImage();

    ScreenHandler getScreenHandler();

    /**
     * Ascending sort key.
     */
    int getPriority();
}
