package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Hears the commands it put on a screen.
 */
public interface CommandHandler {
    void commandAction(Command c, ScreenHandler screen);
}
