/*
 * An error alert that stays up until dismissed and puts itself on screen as soon as it is built,
 * above the screen the manager holds as current; any command on it closes it as an overlay. As a
 * settings entry it takes its message as title, has no image, sorts at priority 0 and is its own
 * screen handler.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An error message that shows itself over the current screen; it can also be a settings entry.
 */
public final class ErrorAlert extends Alert implements ScreenHandler, ImageProvider, CommandListener {
    private final String text;

    public ErrorAlert(String text) {
        super(Strings.getInstance().get("GIM.title"), text, null, AlertType.ERROR);
        this.text = text;
        setTimeout(Alert.FOREVER);
        setCommandListener(this);
        // Because it shows itself here, callers only need to construct it.
        show(ScreenManager.getInstance().current, null);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command, including the default dismiss, closes the overlay.
        ScreenManager.getInstance().closeOverlay();
    }

    public void show(ScreenHandler parent, Object arg) {
        ScreenManager.getInstance().show(parent, this, true);
    }

    public void goBack(Object arg) {
        // Going back shows the alert again over whatever screen is current at that moment.
        show(ScreenManager.getInstance().current, arg);
    }

    public void showNotice(Notice notice) {
    }

    public boolean accept(boolean close) {
        // Agrees to be closed exactly when asked to close.
        return close;
    }

    public Displayable asDisplayable() {
        return this;
    }

    public String buildTitle() {
        return text;
    }

    public Image getImage() {
        return null;
    }

    public ScreenHandler getScreenHandler() {
        return this;
    }

    public int getPriority() {
        return 0;
    }
}
