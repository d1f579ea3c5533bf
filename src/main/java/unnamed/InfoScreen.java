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

	/**
	 * The back command is replaced and all items are cleared. show() appends without clearing, so
	 * a second show() without a rebuild lists the entries twice.
	 */
	public final void buildForm()
	{
        AppConfig.getInstance();
		setTitle(uiFactory.getString("EF.title"));

		try
		{
			removeCommand(backCommand);
		}
        catch (NullPointerException ex)
        {}

        backCommand = uiFactory.getCommand(2);
		addCommand(backCommand);
		
		// clear
		deleteAll();

		// Requires a loaded account.
		Account account = Accounts.getInstance().account;
		Contact contact = account.getContact("gip");
			
		// if no "gip" entry
		if (contact == null)
		{
			// a pending entry
			Contact pendingContact = new Contact();
			pendingContact.pending = true;
		}
	}

	public final void show(ScreenHandler parent, final Object data)
	{
		parentInChain = parent;
		
		// IS A MAP!!!
		if (data instanceof Hashtable)
		{
			Hashtable map = (Hashtable) data;
			
			Enumeration keys = map.keys();
			
			while (keys.hasMoreElements())
			{
				String keyName = (String) keys.nextElement();
				append(Strings.labelItem(keyName));
				append(Strings.valueItem((String) map.get(keyName), true));
			}
			
			ScreenManager.getInstance().show(this, this, true);
		}
	}

	public final void commandAction(Command c,
									Displayable d)
	{
		ScreenManager.getInstance().clear();

		if (c == backCommand)
		{
			// With no parent, Back does nothing.
			if (parentInChain != null)
				parentInChain.goBack(null);
		}
		else if (currentNotice!= null && c == currentNotice.command)
		{
			currentNotice.command.listener.handle(this, currentNotice);
			clearNotice();
		}
	}
}
