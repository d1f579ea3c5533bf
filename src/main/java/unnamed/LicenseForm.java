/*
 * Wizard step that asks for a license code, prefilled from the account's stored license. Next
 * trims the input and, if it is empty, shows an InfoScreen with an error keyed by the field label;
 * otherwise it stores a new LicenseInfo when the code changed and calls checkLicense with false.
 * Skip calls checkLicense with true without reading the field, and close ends the session.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Prompts the user for a license code.
 *
 */
public final class LicenseForm extends BaseScreen {

    private Command nextCommand;
    private Command closeCommand;
    private Command skipCommand;

    private TextField licenseField;
    private LoginController listener;
    private String step;

    /**
     * Constructor that sets the title and creates the command and item fields.
     * 
     * @param listener
     * @param step
     */
    public LicenseForm(LoginController listener, String step) {
        // The step text is appended to the title in buildForm.
        super("");
        this.step = step;

        this.listener = listener;
        setCommandListener(this);

        buildForm();
    }

    /**
     * On a rebuild the old commands are removed first; on the first build they are null and the
     * exception is caught.
     */
    public void buildForm() {
        setTitle(uiFactory.get("WF.title") + " " + step);
        try {
            removeCommand(closeCommand);
            removeCommand(nextCommand);
            removeCommand(skipCommand);
        } catch (NullPointerException e) {
            // may not be registered
        }

        nextCommand = new Command(uiFactory.get("WF.next"), Command.OK, 4);
        this.addCommand(nextCommand);
        
        closeCommand = uiFactory.getCommand(7);
        this.addCommand(closeCommand);

        skipCommand = new Command(uiFactory.get("WF.skip"), Command.ITEM, 20);
        this.addCommand(skipCommand);

        // always rebuild the form
        deleteAll();
        UserProfile account = Accounts.getInstance().account;
        String licenseCode = "";
        // A null stored code becomes an empty initial value.
        if (account.license.code != null) {
            licenseCode = account.license.code;
        }
        licenseField =
                new TextField(uiFactory.get("WF.license_code"), licenseCode, 255, TextField.EMAILADDR);
        // The field accepts up to 255 characters under the EMAILADDR constraint.
        append(licenseField);
        append(Strings.createPlainItem(uiFactory.get("WF.license_code_info"), false));
    }

    public void show(ScreenHandler parent, Object arg) {
        parentHandler = parent;
        UserProfile account = Accounts.getInstance().account;

        // always display the stored license code
        String licenseCode = account.license.code;
        // Reloads the stored code each time the form is shown, discarding unsaved edits; a null
        // code leaves the field empty.
        licenseField.setString(licenseCode);
        ScreenManager.getInstance().show(this, this, true);
    }

    public void showNotice(Notice notice) {
        // do nothing
    }

    public void commandAction(Command cmd, Displayable d) {
        ScreenManager.getInstance().closeOverlay();

        Hashtable errors = new Hashtable();
        if (cmd == nextCommand) {
            UserProfile account = Accounts.getInstance().account;

            // validate the fields, flash error if data is bad
            String license = licenseField.getString();
            license = license.trim();
            // After trimming, a blank entry yields an error; for example "  " becomes "" and fails
            // here.
            if (license == null || (license != null && license.length() == 0)) {
                errors.put(licenseField.getLabel(), uiFactory.get("WF.license_err"));
            } else {
                // store license data
                if (license != null && license.length() > 0
                        && !license.equals(account.license.code)) {
                    // The license is replaced only when the trimmed code differs from the stored
                    // one, so re-entering the same code keeps the existing LicenseInfo.
                    account.license = new LicenseInfo(false, license);
                }
            }

            if (errors.size() > 0) {
                // display error message
                InfoScreen info = new InfoScreen();
                // This form is passed as the info screen's parent.
                info.show(this, errors);
            } else {
                // continue wizard flow and check license
                listener.checkLicense(account, false);
            }
        } else if (cmd == skipCommand) {
            // skip the code
            UserProfile account = Accounts.getInstance().account;
            listener.checkLicense(account, true);
        } else if (cmd == closeCommand) {
            // this is a cancel operation, signout
            SessionManager.getInstance().endSession();
        }
    }
}
