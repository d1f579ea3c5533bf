package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
	Screen for editing the display name of a buddy
*/
public final class EditBuddyScreen extends BaseScreen
{
	// instance
	private static EditBuddyScreen instance;
	
	// the label for the diplay name
	private TextField nameField;
	
	// commands
	private Command yesCommand; // save after the question
	private Command saveCommand;
	private Command noCommand; // close

    // buddy
    private Buddy buddy;

    private ScreenHandler previousScreen;

	private EditBuddyScreen()
	{
		super("");
		uiFactory.register(this);
		setCommandListener(this);
		ScreenManager.getInstance().register(this);

		// global back button
		buildForm();
	}

	public static synchronized ScreenHandler getInstance()
	{
		if (instance == null)
			instance = new EditBuddyScreen();

		return instance;
	}

	/**
	 * The old commands are removed before new ones are added, so that rebuilding does not stack
	 * duplicates.
	 */
	public final void buildForm()
	{
		setTitle(uiFactory.get("EVB.title"));

		try
		{
            removeCommand(backCommand);
            removeCommand(saveCommand);
		}
        catch (NullPointerException ex)
        {}

		saveCommand = uiFactory.getCommand(4503);
		addCommand(saveCommand);

		backCommand = uiFactory.getCommand(2);
		addCommand(backCommand);
	}

	/**
	 * data must be Object[]{Buddy, ScreenHandler}. Anything else leaves the form cleared and not
	 * shown.
	 */
	public final void show(ScreenHandler parent, final Object data)
	{
		parentHandler = parent;

		// delete all on an edit change!!!!
		deleteAll();

        if (data != null && data instanceof Object[])
        {
            Object[] input = (Object[]) data;
            buddy = (Buddy) input[0];
            previousScreen = (ScreenHandler) input[1];

            // we exactly one label for display name
            nameField = new TextField(uiFactory.get("EVB.disp_name"),
                                      buddy.displayName, 255, TextField.ANY);
            // The field takes at most 255 characters.
            append(nameField);

            // and a string item for the buddy ID + status
            append(Strings.labelItem(uiFactory.get("EVB.buddy_id")));
            append(Strings.createPlainItem(buddy.email, true));

            append(Strings.labelItem(uiFactory.get("EVB.msg")));
            append(Strings.createPlainItem(buddy.status.current.text, true));
            
            ScreenManager.getInstance().show(this, this, true);
        }
	}

	/**
	 * Called by the system to indicate that a command has been invoked
	 * on a particular displayable.
	 * @param c - the command causing this method to be called
	 * @param d - the Displayable where the command was invoked
	 */
	public final void commandAction(Command c, Displayable d)
	{
		// Counts as changed only when the name is non-empty and differs from nickname. Clearing
		// the field is treated as no change.
		ScreenManager.getInstance().closeOverlay();

        // by default, nothing changed
        boolean updated = false;
        String newName = nameField.getString();

        // user name has been given
        if (buddy != null && newName != null && newName.length() > 0)
        {
            // the name differs from the current one
            if (!newName.equals(buddy.displayName))
                updated = true;
        }

        // yesCommand comes from the save prompt, so confirming it saves just as Save does.
        if (c == saveCommand || c == yesCommand) // same as saving the current changes
		{
            // saves to database directly
            if (updated)
            {
                // explicitly update it in local database!!!! even name change!
                buddy.displayName = newName;
                // Saved locally before the "msn" service is told about the change.
                Notifier.getInstance().save(buddy);

                // and in the Client as well!!!
                Alert alert = new Alert(uiFactory.get("EVB.title"),
                										uiFactory.get("EVB.updating"),
                										null,
                										AlertType.CONFIRMATION);
                // just give some time to read it
                alert.setTimeout(1500);

                // and update it at the service
                ((MsnService) ServiceRegistry.getInstance().get("msn")).updateContactName(buddy);

                // switch over to the alert
                ScreenManager.getInstance().showAlert(this, alert, previousScreen.asDisplayable(), true);
            }
            else // no values changed, so we just get back
            {
                if (parentHandler != null)
                    parentHandler.goBack(null);
                else
                    ScreenManager.getInstance().show(this, null);
            }
		}
		else if (c == backCommand)
		{
			// showing a notice whether we want to save.
			if (updated)
			{
                // r u sure u wanna exit???
				Alert alert = new Alert(uiFactory.get("EVB.title"),
					uiFactory.get("save_q"), null, AlertType.INFO);

				// The alert reports back here. New yes/no commands replace the fields on every
				// prompt, so the checks above compare against the latest alert.
				alert.setCommandListener(this);

				// yes - no behaviour
                yesCommand = new Command(uiFactory.get("yes"), Command.OK, 1);
				alert.addCommand(yesCommand);

                noCommand = new Command(uiFactory.get("no"), Command.BACK, 16);
				alert.addCommand(noCommand);

				// show upon the current
				ScreenManager.getInstance().showAlert(this, alert, this, true);
			}
			else if (parentHandler != null)
				parentHandler.goBack(null);
			else
				ScreenManager.getInstance().show(this, null);
		}
		else if (c == noCommand) // close
		{
            // Leaves without saving, so the edit is dropped.
            if (parentHandler != null)
                parentHandler.goBack(null);
            else
                ScreenManager.getInstance().show(this, null);
		}
		else if (currentNotice != null && c == currentNotice.action)
		{
			currentNotice.action.listener.handle(this, currentNotice);
			clearNotice();
		}
	}
}
