package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * What every screen offers to ScreenManager and to its parent and child screens.
 */
public interface ScreenHandler {
    /**
     * Opens the screen with a parent to return to and an argument.
     */
    void show(ScreenHandler parent, Object arg);

    /**
     * Comes back to this screen.
     */
    void goBack(Object arg);

    /**
     * Type 111 shows the notice's text and action; any other type clears them.
     */
    void showNotice(Notice notice);

    /**
     * May the screen be left; the default answer is the argument.
     */
    boolean accept(boolean close);

    Displayable asDisplayable();
}
