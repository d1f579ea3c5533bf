/*
 * Lets the user edit and publish a status text and view recent posts for the "msn" account's user
 * name. The single instance keeps the status field at index 0. show resets that field from the
 * stored status, clears the rest and asks BlogService for posts, which arrive later in onResult.
 * Saving sends the new status, stores it, shows a confirmation alert and schedules a 1500 ms
 * DelayedTaskRunner. That runner's execute call leaves the screen if it is still current.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class BlogScreen extends BaseScreen implements ItemCommandListener, ResultCallback, Task {
	/**
	 * One shared instance, created lazily by getInstance.
	 */
	private static BlogScreen instance;

	private Command saveCommand;

	private BlogResponse blogs;

	/**
	 * Set in show from the "msn" account; onResult ignores results for other ids.
	 */
	private String userName;


	private TextField statusField;


	private BlogScreen() {
		super("");
		super.uiFactory.register(this);
		this.setCommandListener(this);
		ScreenManager.getInstance().register(this);
		buildForm();
	}

	public static synchronized BlogScreen getInstance() {
		if (instance == null) instance = new BlogScreen();


		return instance;
	}


	public final void buildForm() {
		this.setTitle(super.uiFactory.get("Blog.my_title"));

		try {
			this.removeCommand(super.backCommand);
			this.removeCommand(saveCommand);
		} catch (NullPointerException npe) {
		}

		super.backCommand = super.uiFactory.getCommand(2);
		this.addCommand(super.backCommand);

		saveCommand = super.uiFactory.getCommand(4503);
		this.addCommand(saveCommand);

		this.deleteAll();


		// The status field stays first, because clearEntries and onResult only touch items after
		// it.
		statusField = new TextField(super.uiFactory.get("Blog.my_blog"), Accounts.getInstance().account.loadStatus().text, 200, TextField.ANY);
		this.append(statusField);
	}


	/**
	 *
	 * @param cmd the command.
	 * @param  item the item the command was invoked on.
	 */
	public final void commandAction(final Command cmd, final Item item) {
		ScreenManager.getInstance().closeOverlay();

		// Link and number items created by FormTextConverter send their commands here.
		new ItemActionHandler().handle(item);
	}


	/**
	 *
	 * @param cmd the command
	 * @param d the screen where the command was invoked on
	 */
	public final void commandAction(final Command cmd, final Displayable d) {
		ScreenManager.getInstance().closeOverlay();

		if (cmd == saveCommand) {
			// An unchanged text does nothing: no post is sent and the screen stays open.
			if (statusField.getString() != null && !statusField.getString().equals(Accounts.getInstance().account.blogs.current.text)) {
				final TimestampedValue status = new TimestampedValue();
				status.text = statusField.getString();

				Accounts.getInstance().account.blogs.update(status);
				BlogService.getInstance().sendBlogPost(userName, status);
				Accounts.getInstance().account.saveStatus(status);

				statusField.setString(status.text);

				// FOREVER keeps the alert until dismissed; its DISMISS_COMMAND comes back here and
				// leads out of the screen.
				final Alert alert = new Alert(super.uiFactory.get("Blog.title"), super.uiFactory.get("Blog.updating"), null, AlertType.CONFIRMATION);
				alert.addCommand(Alert.DISMISS_COMMAND);
				alert.setCommandListener(this);
				alert.setTimeout(Alert.FOREVER);

				new DelayedTaskRunner(this).scheduleAfter(1500L);
				ScreenManager.getInstance().show(this, alert, true);

				return;
			}
		} else if (cmd == super.backCommand || cmd == Alert.DISMISS_COMMAND) {
			if (super.parentHandler != null) {
				super.parentHandler.goBack(null);
			} else {
				ScreenManager.getInstance().show(this, null);
			}

			return;
		} else if (super.currentNotice != null && cmd == super.currentNotice.action) {
			super.currentNotice.action.listener.handle(this, super.currentNotice);
			clearNotice();
		}
	}


	private void clearEntries() {
		int size;
		// Keeps item 0 and repeatedly deletes index 1; with size 4 it deletes three times, leaving
		// only the status field.
		if ((size = this.size()) > 1) {
			for (int i = 1; i < size; i++) {
				this.delete(1);
			}
		}
	}


	public final void show(final ScreenHandler parent, final Object param) {
		super.parentHandler = parent;

		clearEntries();

		statusField.setString(Accounts.getInstance().account.loadStatus().text);

		// After clearEntries only the status field remains, so this clears its item command
		// listener.
		for (int i = 0; i < this.size(); i++) this.get(i).setItemCommandListener(null);


		userName = Accounts.getInstance().account.getAccount("msn").userName;
		blogs = Accounts.getInstance().account.blogs;

		if (blogs != null) {
			appendMessage(super.uiFactory.get("Blog.loading"));

			BlogService.getInstance().requestBlogs(this, userName);
		}
		ScreenManager.getInstance().show(this, this, true);
	}

	private void appendMessage(final String message) {
		this.append(Strings.createPlainItem(message, true));
	}


	public final void onResult(final String blogId, final BlogResponse response) {
		// A result for another id leaves the list as it is and appends the error message after it.
		if (this.userName != null && blogId.equals(this.userName)) {
			clearEntries();

			if (response == null) {
				appendMessage(super.uiFactory.get("Blog.empty"));
			} else {
				if (response.getPosts().size() > 0) {
					for (final Enumeration e = response.getPosts().elements(); e.hasMoreElements();) {
						final ChangeLog log = (ChangeLog) e.nextElement();
						// Each change log gets a timestamp line, then its entries are appended at
						// the form's end with this as the item command listener.
						appendMessage(TextFormatter.formatTimestamp(log.latestTimestamp));
						for (final Enumeration e2 = log.entries.elements(); e2.hasMoreElements();) {
							final TimestampedValue t = (TimestampedValue) e2.nextElement();
							FormTextConverter.getInstance().appendText(t.text, this, this.size(), this);
						}
					}
				}
			}
		} else {
			appendMessage(super.uiFactory.get("Blog.error"));
		}
	}


	public final void onComplete() {
		// Rebuilds the form with just the status field, taken from blogs.current, followed by the
		// error message.
		this.deleteAll();
		statusField.setString(Accounts.getInstance().account.blogs.current.text);
		this.append(statusField);

		appendMessage(super.uiFactory.get("Blog.error"));
	}

	public final void showNotice(final Notice notice) {
		clearNotice();

		if (notice.type == 111) {
			// With NO_TICKER enabled the ticker is left untouched, but the notice command is still
			// added.
			if (!FeatureFlags.getInstance().isEnabled(FeatureFlags.NO_TICKER)) this.setTicker(new Ticker(notice.text));

			if (notice.action != null) {
				this.addCommand(notice.action);
				super.currentNotice = notice;
			}
		} else {
			if (!FeatureFlags.getInstance().isEnabled(FeatureFlags.NO_TICKER)) this.setTicker(null);
		}
	}

	public final void execute(final DelayedTaskRunner task) {
		// The runner is cancelled first; navigation only happens if ScreenManager still reports
		// this screen as current.
		task.cancel();

		if (ScreenManager.getInstance().current == this) {
			if (super.parentHandler != null) {
				super.parentHandler.goBack(null);
			} else {
				ScreenManager.getInstance().show(this, null);
			}

			return;
		}
	}
}
