/*
 * Second set-up step, which asks for the alias and fills it in from the account's user name. Next
 * stores a trimmed alias when it isn't blank and hands the account to the controller's MSN account
 * step; Back ends the session. buildForm rebuilds the title, commands and field from the current
 * strings and can run again on an existing form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Set-up step 2: the alias.
 */
public final class ProfileForm extends BaseScreen {
    private final LoginController listener;
    private final String step;
    private Command nextCommand;
    private TextField aliasField;

    public ProfileForm(LoginController listener, String step) {
        super("");
        this.listener = listener;
        this.step = step;
        uiFactory.register(this);
        setCommandListener(this);
        buildForm();
    }

    public void buildForm() {
        setTitle(uiFactory.get("WF.title") + " " + step);
        try {
            // Commands are removed before new ones are made, so a rebuild doesn't leave
            // duplicates; the catch covers the first build, when they are still null.
            removeCommand(nextCommand);
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // first build
        }
        nextCommand = new Command(uiFactory.get("WF.next"), Command.OK, 4);
        addCommand(nextCommand);
        backCommand = uiFactory.getCommand(7);
        addCommand(backCommand);
        // Clears the old field so a rebuild shows only the new one.
        deleteAll();
        aliasField = new TextField(uiFactory.get("AF.alias"), Accounts.getInstance().account.userName, 255, TextField.ANY);
        append(aliasField);
    }

    public void show(ScreenHandler parent, Object arg) {
        // Refilled on each show so the field shows the account's current name, not the value from
        // build time.
        aliasField.setString(Accounts.getInstance().account.userName);
        super.show(parent, arg);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command first dismisses an open overlay.
        ScreenManager.getInstance().closeOverlay();
        UserProfile account = Accounts.getInstance().account;
        if (c == nextCommand) {
            String alias = aliasField.getString().trim();
            // A blank entry keeps the existing user name, but Next still goes on to the following
            // step.
            if (alias.length() > 0) account.userName = alias;
            listener.showMsnAccount(account);
        } else if (c == backCommand) {
            SessionManager.getInstance().endSession();
        }
    }
}
