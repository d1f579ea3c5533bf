package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The command a screen shows while a notice is up.
 */
public final class NoticeAction extends Command {
    public final NoticeListener listener;

    public NoticeAction(String label, NoticeListener listener) {
        super(label, Command.SCREEN, 2);
        this.listener = listener;
    }
}
