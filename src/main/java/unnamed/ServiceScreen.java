/*
 * Form for one service's user name and password, titled with the set-up step. show fills the
 * fields from that service's stored account, or leaves them empty; Next writes the trimmed name
 * and the password into the account, adding a new one if needed, and hands the profile to the
 * controller's account check. buildForm can run again to relabel the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Set-up steps 3 and 4: user name and password of one service, checked by the gateway.
 */
public final class ServiceScreen extends BaseScreen {
    private final LoginController listener;
    private final String service;
    private final String step;
    private Command nextCommand;
    private TextField userField;
    private TextField passwordField;

    public ServiceScreen(LoginController listener, String service, String step) {
        super("");
        this.listener = listener;
        this.service = service;
        this.step = step;
        uiFactory.register(this);
        setCommandListener(this);
        buildForm();
    }

    public void buildForm() {
        setTitle(uiFactory.get("WF.title") + " " + step);
        try {
            // Old commands are removed before new ones are added, so a relabelled form does not
            // end up with two Next and two Back commands.
            removeCommand(nextCommand);
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // first build
        }
        nextCommand = new Command(uiFactory.get("WF.next"), Command.OK, 4);
        addCommand(nextCommand);
        backCommand = uiFactory.getCommand(2);
        addCommand(backCommand);
        // Clearing the items and making new fields drops any typed text; show refills them from
        // the account.
        deleteAll();
        append(Strings.labelItem(uiFactory.get(service + ".account_name")));
        userField = new TextField(uiFactory.get("AF.user_name"), "", 255, TextField.EMAILADDR);
        append(userField);
        passwordField = new TextField(uiFactory.get("AF.password"), "", 255, TextField.PASSWORD);
        append(passwordField);
    }

    public void show(ScreenHandler parent, Object arg) {
        Account a = Accounts.getInstance().account.getAccount(service);
        userField.setString(a == null ? "" : a.userName);
        passwordField.setString(a == null ? "" : a.password);
        super.show(parent, arg);
    }

    public void commandAction(Command c, Displayable d) {
        // Any alert left over this form is taken down before the command is handled.
        ScreenManager.getInstance().closeOverlay();
        if (c == nextCommand) {
            UserProfile account = Accounts.getInstance().account;
            Account a = account.getAccount(service);
            if (a == null) {
                a = new Account();
                a.service = service;
                account.addAccount(a);
            }
            a.userName = userField.getString().trim();
            a.password = passwordField.getString();
            listener.showAccountCheck(account, service);
        } else if (c == backCommand) {
            // Without a parent, back leads to the home screen through ScreenManager.
            if (parentHandler != null) parentHandler.goBack(null);
            else ScreenManager.getInstance().show(this, null);
        }
    }
}
