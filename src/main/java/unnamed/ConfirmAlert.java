/*
 * Asks a yes/no question in an alert that displays itself as soon as it is constructed,
 * remembering the screen that was current then. Yes shows that screen again and calls startLogin
 * on the callback, or shows no handler when the callback is null; any other command ends the
 * session. Any command sets answered, which accept returns.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Prompts the user with a yes/no question.
 * 
 */
public final class ConfirmAlert extends Alert implements ScreenHandler, CommandListener {

    private Command yesCommand;
    private Command noCommand;
    private MsnService callback;
    private ScreenHandler parent;
    private boolean answered;
    
    public ConfirmAlert(MsnService callback, String message) {
        super(Strings.getInstance().get("GIM.title"), message, null, AlertType.INFO);
        this.callback = callback;
        setCommandListener(this);
        
        yesCommand = new Command(Strings.getInstance().get("yes"), Command.OK, 1);
        this.addCommand(yesCommand);
        
        noCommand = new Command(Strings.getInstance().get("no"), Command.BACK, 16);
        this.addCommand(noCommand);

        // An alert already on screen is closed before this one is displayed.
        if (ScreenManager.getInstance().isAlertShowing()) {
            ScreenManager.getInstance().closeOverlay();
            ScreenManager.getInstance().show(parent, null);
        }
        // Yes later returns to this screen; a later call to show can replace it.
        parent = ScreenManager.getInstance().current;
        
        ScreenManager.getInstance().show(this, this, true);        
    }
    
    public void commandAction(Command cmd, Displayable d) {
        ScreenManager.getInstance().closeOverlay();
        // Set before any branch, so accept reports true after either answer.
        answered = true;

        if (cmd == yesCommand) {
            if (callback != null) {
                // The previous screen is shown before startLogin is called.
                ScreenManager.getInstance().show(parent, null);
                callback.startLogin();
            } else {
                ScreenManager.getInstance().show((ScreenHandler) null, null);
            }
        } else {
            // end session
            SessionManager.getInstance().endSession();
            ScreenManager.getInstance().show((ScreenHandler) null, null);
        }
    }

    public boolean accept(boolean override) {
        return answered;
    }

    public Displayable asDisplayable() {
        return this;
    }

    public void showNotice(Notice notice) {
        // do nothing
    }

    public void show(ScreenHandler parent, Object arg) {
        this.parent = parent;
        ScreenManager.getInstance().show(this, this, true);
    }

    public void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }
}
