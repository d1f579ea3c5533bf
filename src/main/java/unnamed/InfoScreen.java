/*
 * Form screen that shows key/value pairs. show takes a Hashtable and appends, for each key, a
 * label item followed by its value as plain text, then asks the ScreenManager to display the form.
 * The constructor registers the screen with uiFactory and ScreenManager and builds the title and
 * back command. Back returns to the parent handler.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*
	Screen listing the entries of a Hashtable
*/
public final class InfoScreen extends BaseScreen
{
	/**
		Constructs a simple screen listing key / value information
	*/
	public InfoScreen()
	{
		super("");
		uiFactory.register(this);
		setCommandListener(this);
		ScreenManager.getInstance().register(this);
		buildForm();
	}

	public final void buildForm()
	{
		setTitle(uiFactory.get("EF.title"));

		try
		{
			// Removing the previous back command before adding a new one keeps repeated buildForm
			// calls from stacking commands.
			removeCommand(backCommand);
		}
        catch (NullPointerException ex)
        {}

        backCommand = uiFactory.getCommand(2);
		addCommand(backCommand);
		
		// clear
		deleteAll();

		UserProfile account = Accounts.getInstance().account;
		Account contact = account.getAccount("gip");
			
		// if no "gip" entry
		if (contact == null)
		{
			// a pending entry
			Account pendingContact = new Account();
			pendingContact.isNew = true;
		}
	}

	public final void show(ScreenHandler parent, final Object data)
	{
		parentHandler = parent;
		
		// IS A MAP!!!
		if (data instanceof Hashtable)
		{
			Hashtable map = (Hashtable) data;
			
			// Hashtable gives no fixed key order, so rows can appear in any order.
			Enumeration keys = map.keys();
			
			while (keys.hasMoreElements())
			{
				String keyName = (String) keys.nextElement();
				append(Strings.labelItem(keyName));
				append(Strings.createPlainItem((String) map.get(keyName), true));
			}
			
			ScreenManager.getInstance().show(this, this, true);
		}
	}

	public final void commandAction(Command c,
									Displayable d)
	{
		ScreenManager.getInstance().closeOverlay();

		if (c == backCommand)
		{
			// With no parent handler, back only closes the overlay above.
			if (parentHandler != null)
				parentHandler.goBack(null);
		}
		else if (currentNotice!= null && c == currentNotice.action)
		{
			currentNotice.action.listener.handle(this, currentNotice);
			clearNotice();
		}
	}
}
