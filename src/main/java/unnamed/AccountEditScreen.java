/*
 * Edits one stored account, chosen by the key given at construction, using a form with alias, user
 * name and password fields. buildForm creates the commands and fields, and show refills the fields
 * from Accounts each time the screen opens. commandAction writes changed, non-empty values back,
 * stores the profile, and then either calls the sync callback or returns to the parent. Commands
 * registered through addCommandHandler are looked up in a shared table before the save and back
 * commands are handled.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AccountEditScreen extends BaseScreen implements ImageProvider {
	private Command saveCommand;


	private TextField userNameField;
	private TextField aliasField;
	private TextField passwordField;

	private String accountKey;

	/**
	 * Maps each Command to its MsnService handler; removeCommand also drops the mapping.
	 */
	private final Hashtable commandHandlers = new Hashtable();

	private MsnService callback;
	/**
	 * Sent to callback after a save that changed the user name or password.
	 */
	private Command callbackCommand;


	public AccountEditScreen(final String accountKey) {
		super("");
		this.accountKey = accountKey;

		super.uiFactory.register(this);
		this.setCommandListener(this);
		ScreenManager.getInstance().register(this);
		buildForm();
	}


	public final void buildForm() {
		this.setTitle(buildTitle());

		// On the first build backCommand is null, so Hashtable.remove(null) in removeCommand
		// throws here and the saveCommand removal is skipped. On rebuilds both old commands are
		// removed before the new ones are added.
		try {
			this.removeCommand(super.backCommand);
			this.removeCommand(saveCommand);
		} catch (NullPointerException npe) {
			// May cause npe because this.backCommand may be null at the time the constructor is called.
		}


		saveCommand = super.uiFactory.getCommand(4503);
		this.addCommand(saveCommand);

		super.backCommand = super.uiFactory.getCommand(2);
		this.addCommand(super.backCommand);

		this.deleteAll();

		final UserProfile account = Accounts.getInstance().account;
		Account currentAccount;

		// A missing account is shown as a blank new Account; saving adds it to the profile.
		if ((currentAccount = account.getAccount(accountKey)) == null) {
			currentAccount = new Account();
			currentAccount.isNew = true;
		}


		// The alias field edits the profile-wide userName, not the account's.
		aliasField = new TextField(super.uiFactory.get("AF.alias"), account.userName, 255, TextField.ANY);
		this.append(aliasField);
		this.userNameField = new TextField(super.uiFactory.get("AF.user_name"), currentAccount.userName, 255, TextField.EMAILADDR);
		this.append(this.userNameField);


		this.passwordField = new TextField(super.uiFactory.get("AF.password"), currentAccount.password, 255, TextField.PASSWORD);
		this.append(this.passwordField);
	}


	public final void addCommandHandler(final Command cmd, final MsnService callback) {
		commandHandlers.put(cmd, callback);
		this.addCommand(cmd);
	}


	public final void setCallback(final Command cmd, final MsnService callback) {
		this.callbackCommand = cmd;
		this.callback = callback;
	}


	public final void removeCommand(final Command c) {
		commandHandlers.remove(c);
		try {
			super.removeCommand(c);
		} catch (NullPointerException npe) {
		}
	}


	/**
	 * Fills the fields from the stored account and shows this screen.
	 * @param parent the screen handler that served as parent of this instance, or <code>null</code>.
	 * @param param not used.
	 */
	public final void show(final ScreenHandler parent, final Object param) {
		super.parentHandler = parent;

		final UserProfile account = Accounts.getInstance().account;
		Account currentAccount;

		// Refilling on every show discards edits left unsaved on the previous visit.
		if ((currentAccount = account.getAccount(accountKey)) == null) {
			currentAccount = new Account();
			currentAccount.isNew = true;
		}

		aliasField.setString(account.userName);
		this.userNameField.setString(currentAccount.userName);
		this.passwordField.setString(currentAccount.password);


		ScreenManager.getInstance().show(this, this, true);
	}


	public final String buildTitle() {
		return super.uiFactory.get(accountKey + "." + "account_name");
	}


	public final Image getImage() {
		return null;
	}


	public final int getPriority() {
		return 4;
	}


	/**
	 *
	 * @return this screen
	 */
	public final ScreenHandler getScreenHandler() {
		return this;
	}


	/**
	 *
	 * @param cmd the command
	 * @param d the screen where the command was invoked on
	 */
	public final void commandAction(final Command cmd, final Displayable d) {
		ScreenManager.getInstance().closeOverlay();

		final MsnService serviceHandler;

		// Registered handlers take precedence, even for the save or back command.
		if ((serviceHandler = (MsnService) commandHandlers.get(cmd)) != null) {
			serviceHandler.commandAction(cmd, this);
		} else if (cmd == saveCommand) {
			boolean changed = false, shouldSync = false;
			final UserProfile account = Accounts.getInstance().account;
			Account currentAccount;
			// An unknown key gets a new account whose service is the key.
			if ((currentAccount = account.getAccount(accountKey)) == null) {
				currentAccount = new Account();
				currentAccount.service = accountKey;
				account.addAccount(currentAccount);
				changed = true;
			}


			// Empty input keeps the stored value, so values cannot be cleared from this screen.
			String entered = this.userNameField.getString();
			// Don't set blank user names
			if (entered != null && entered.length() > 0 && !entered.equals(currentAccount.userName)) {
				currentAccount.userName = entered;
				changed = true;
				shouldSync = true;
			}

			entered = this.passwordField.getString();
			// Don't set blank passwords
			if (entered != null && entered.length() > 0 && !entered.equals(currentAccount.password)) {
				currentAccount.password = entered;
				changed = true;
				shouldSync = true;
			}

			// Changing only the alias sets changed but not shouldSync, so the profile is stored
			// and the screen just goes back.
			entered = this.aliasField.getString();
			// Don't set blank aliases
			if (entered != null && entered.length() > 0 && !entered.equals(account.userName)) {
				account.userName = entered;
				changed = true;
			}

			if (changed) Accounts.getInstance().store(this, account);

			// Example: with a new password and a callback set, callbackCommand is passed to
			// callback and navigation is left to it. Otherwise the screen returns to its parent.
			if (shouldSync && callback != null) {
				callback.commandAction(callbackCommand, this);
			} else {
				if (super.parentHandler != null) {
					super.parentHandler.goBack(null);
				} else {
					ScreenManager.getInstance().show(this, null);
				}
			}
		} else if (cmd == super.backCommand) {
			if (super.parentHandler != null) {
				super.parentHandler.goBack(null);
			} else {
				ScreenManager.getInstance().show(this, null);
			}
		} else if (super.currentNotice != null && cmd == super.currentNotice.action) {
			// The listener runs before clearNotice removes the notice command.
			super.currentNotice.action.listener.handle(this, super.currentNotice);
			clearNotice();
		}
	}
}
