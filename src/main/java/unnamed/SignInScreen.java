/*
 * Form that edits the "gip" account and restarts the login, opens the licence form, or quits the
 * app from its back command. Its fields start from the stored account.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * After a refused or ended sign-in: fix the gateway account and sign in again, enter a licence
 * code, or quit.
 */
public final class SignInScreen extends BaseScreen {
    private final LoginController listener;
    private Command signInCommand;
    private Command licenseCommand;
    private TextField userField;
    private TextField passwordField;

    public SignInScreen(LoginController listener) {
        super("");
        this.listener = listener;
        setCommandListener(this);
        buildForm();
    }

    public void buildForm() {
        setTitle(uiFactory.get("sign_in"));
        signInCommand = new Command(uiFactory.get("sign_in"), Command.OK, 1);
        addCommand(signInCommand);
        licenseCommand = new Command(uiFactory.get("Lic.title"), Command.ITEM, 10);
        addCommand(licenseCommand);
        // Unlike the set-up steps, this form is built once and not registered for relabelling, so
        // no old commands need removing.
        backCommand = uiFactory.getCommand(7);
        addCommand(backCommand);
        Account gip = Accounts.getInstance().account.getAccount("gip");
        userField = new TextField(uiFactory.get("AF.user_name"), gip == null ? "" : gip.userName, 255, TextField.EMAILADDR);
        append(userField);
        passwordField = new TextField(uiFactory.get("AF.password"), gip == null ? "" : gip.password, 255, TextField.PASSWORD);
        append(passwordField);
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().closeOverlay();
        if (c == signInCommand) {
            UserProfile account = Accounts.getInstance().account;
            Account gip = account.getAccount("gip");
            if (gip == null) {
                gip = new Account();
                gip.service = "gip";
                account.addAccount(gip);
            }
            // An empty field keeps the stored value, so only what the user typed replaces it; the
            // name is trimmed, the password is not.
            if (userField.getString().trim().length() > 0) gip.userName = userField.getString().trim();
            if (passwordField.getString().length() > 0) gip.password = passwordField.getString();
            // The account is stored before the login restarts with it.
            Accounts.getInstance().store(this, account);
            listener.restartLogin();
        } else if (c == licenseCommand) {
            LicenseSettingsForm.getInstance().show(this, null);
        } else if (c == backCommand) {
            // Back leaves the app rather than going to a parent screen.
            SessionManager.getInstance().endSession();
        }
    }
}
