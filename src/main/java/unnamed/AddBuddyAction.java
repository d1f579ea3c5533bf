/*
 * A singleton form asks for one contact address and passes it to addContact of the "msn" service.
 * The constructor registers the screen with the UI factory and the ScreenManager, then builds the
 * form. buildForm can run again later to replace the title, commands and field. On save, success
 * clears the field and goes back to the parent; a ContactException is shown in an InfoScreen and
 * the form stays open.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the address of a new contact and adds it.
 */
public final class AddBuddyAction extends BaseScreen {
    private static AddBuddyAction instance;

    private TextField addressField;
    private Command saveCommand;

    private AddBuddyAction() {
        super("");
        uiFactory.register(this);
        setCommandListener(this);
        ScreenManager.getInstance().register(this);
        buildForm();
    }

    public static synchronized AddBuddyAction getInstance() {
        if (instance == null) instance = new AddBuddyAction();
        return instance;
    }

    public void buildForm() {
        setTitle(uiFactory.get("AddB.title"));
        try {
            // Removing the old commands first stops a rebuild from adding a second save and back
            // command; the catch covers the first build, before they exist.
            removeCommand(saveCommand);
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // first build
        }
        saveCommand = uiFactory.getCommand(4503);
        addCommand(saveCommand);
        backCommand = uiFactory.getCommand(2);
        addCommand(backCommand);
        // deleteAll drops the previous field, so a rebuild leaves a single empty address field.
        deleteAll();
        addressField = new TextField(uiFactory.get("EVB.buddy_id"), "", 255, TextField.EMAILADDR);
        append(addressField);
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().closeOverlay();
        if (c == saveCommand) {
            try {
                ((MsnService) ServiceRegistry.getInstance().get("msn")).addContact(addressField.getString());
                // The field is cleared only after addContact returns, so a rejected address stays
                // in the field for editing.
                addressField.setString("");
                parentHandler.goBack(null);
            } catch (ContactException e) {
                Hashtable errors = new Hashtable();
                // The error is keyed by the field's label, so InfoScreen can name the field the
                // message belongs to.
                errors.put(addressField.getLabel(), e.getMessage());
                new InfoScreen().show(this, errors);
            }
        } else if (c == backCommand) {
            parentHandler.goBack(null);
        } else if (currentNotice != null && c == currentNotice.action) {
            currentNotice.action.listener.handle(this, currentNotice);
            clearNotice();
        }
    }
}
