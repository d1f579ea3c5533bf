/*
 * An Alert that stays on screen until it is dismissed. It carries the buddy and the action code
 * for the code that handles its commands.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Confirmation about one buddy; action 1 block, 2 unblock, 3 remove.
 */
public final class BuddyAlert extends Alert {
    public final Buddy buddy;

    public final int action;

    public BuddyAlert(String title, String text, Image image, AlertType type, int action, Buddy buddy) {
        super(title, text, image, type);
        // FOREVER keeps the confirmation up until the user answers it.
        setTimeout(Alert.FOREVER);
        this.action = action;
        this.buddy = buddy;
    }
}
