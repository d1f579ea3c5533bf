/*
 * Shows blog posts for one buddy or for the user's own profile in a single shared form, and pages
 * through them. show resets the form, takes the user name and any existing BlogResponse from the
 * passed object, and asks BlogService for 10 posts with this form as callback. onResult then
 * rebuilds the items and offers More only after a full page. clearItems keeps the leading spacer
 * item that buildForm adds when FORM_SPACER is enabled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class BlogPostsForm extends BaseScreen implements
		ItemCommandListener, ResultCallback {

	private static BlogPostsForm instance;

	private Command moreCommand;

	private BlogResponse postsResult;

	private String userName;

	private BlogPostsForm() {
		super("");
		this.uiFactory.register(this);
		this.setCommandListener(this);
		ScreenManager.getInstance().register(this);
		this.buildForm();
	}

	public static synchronized BlogPostsForm getInstance() {
		if (instance == null) {
			instance = new BlogPostsForm();
		}
		return instance;
	}

	public final void buildForm() {
		if (FeatureFlags.getInstance().isEnabled(FeatureFlags.FORM_SPACER)) {
			this.append(" ");
		}

		// Removal failures are ignored, so a rebuild always goes on to create fresh Back and More
		// commands.
		try {
			this.removeCommand(this.backCommand);
			this.removeCommand(this.moreCommand);
		} catch (NullPointerException e) {
		}
		this.backCommand = this.uiFactory
				.getCommand(2);
		this.addCommand(this.backCommand);
		// More is only added later, by onResult, when a full page arrives.
		this.moreCommand = new Command(this.uiFactory.get("Blog.more"),
				Command.OK, 4);

	}

	public final void commandAction(final Command command, final Item item) {
		ScreenManager.getInstance().closeOverlay();
		new ItemActionHandler().handle(item);
	}

	public final void commandAction(final Command command,
			final Displayable screen) {
		ScreenManager.getInstance().closeOverlay();
		if (command == this.backCommand) {
			if (this.parentHandler != null) {
				this.parentHandler.goBack(null);
				return;
			} else {
				ScreenManager.getInstance().show(this, null);
				return;
			}
		} else if (command == this.moreCommand) {
			if (this.postsResult != null) {
				final Vector posts = this.postsResult.getPosts();
				if (posts.size() > 0) {
					final ChangeLog lastPosts = (ChangeLog) posts.lastElement();
					if (lastPosts.entries.size() > 0) {
						this.clearItems();
						this.appendText(this.uiFactory.get("Blog.loading"));
						TimestampedValue value = (TimestampedValue) lastPosts.entries
								.lastElement();
						long v = value.timestamp;
						BlogService.getInstance().requestBlogsSince(this,
								this.userName, v);
					}
				}
				return;
			}
		} else if (this.currentNotice != null
				&& command == this.currentNotice.action) {
			this.currentNotice.action.listener.handle(this,
					this.currentNotice);
			this.clearNotice();
		}
	}

	private void appendText(String text) {
		this.append(Strings.createPlainItem(text, true));
	}

	/**
	 * Drops More whatever the outcome and returns the flag unchanged.
	 */
	public final boolean accept(final boolean result) {
		try {
			this.removeCommand(this.moreCommand);
		} catch (Exception npe) {
			// ignored
		}
		return result;
	}

	private void clearItems() {
		int offs = 0;
		if (FeatureFlags.getInstance().isEnabled(FeatureFlags.FORM_SPACER)) {
			offs = 1;
		}
		int c = this.size();
		if (c > offs) {
			// Deletes at index offs, c - offs times, while later items shift down into it; e.g.
			// with the spacer and 5 items, index 1 is deleted 4 times, leaving only the spacer.
			for (int i = 0; i < (c - offs); i++) {
				this.delete(offs);
			}
		}
	}

	public final void show(final ScreenHandler parent, final Object data) {
		this.parentHandler = parent;

		this.clearItems();
		for (int i = 0; i < this.size(); i++) {
			this.get(i).setItemCommandListener(null);
		}
		this.postsResult = null;
		// A Buddy supplies email and blogResponse. A UserProfile supplies the msn contact name, or
		// keeps the previous userName if there is none.
		if (data != null && data instanceof Buddy) {
			this.userName = ((Buddy) data).email;
			this.postsResult = ((Buddy) data).blogs;
			this.setTitle(this.uiFactory.get("Blog.title") + " " + ((Buddy) data).displayName);
		} else if (data != null && data instanceof UserProfile) {
			Account msn = ((UserProfile) data).getAccount("msn");
			if (msn != null) {
				this.userName = msn.userName;
			}
			this.postsResult = ((UserProfile) data).blogs;
			this.setTitle(this.uiFactory.get("Blog.title") + " " + ((UserProfile) data).userName);
		}
		// With null or any other data type, postsResult stays null, so no loading text is shown
		// and nothing is requested.
		if (this.postsResult != null) {
			this.appendText(this.uiFactory.get("Blog.loading"));
			BlogService.getInstance().requestBlogsWithCount(this, this.userName,
					10);
		}
		ScreenManager.getInstance().show(this, this, true);
	}

	public final void onResult(final String target, final BlogResponse data) {
		try {
			// More is removed first so that it remains only when this reply is a full page.
			this.removeCommand(this.moreCommand);
		} catch (Exception ex) {
			// ignored
		}

		// A reply for another user name, or one arriving when no name is set, shows the error
		// text. A null reply for the current user changes nothing.
		if (this.userName != null && target.equals(this.userName)) {
			if (data != null) {
				this.clearItems();
				if (data.getPosts().size() > 0) {
					int cntr = 0;
					for (final Enumeration en = data.getPosts().elements(); en
							.hasMoreElements();) {

						cntr += ((ChangeLog) en.nextElement()).entries.size();
					}
					if (this.logger.traceEnabled) {
						this.logger.trace("BlogTexts count: " + cntr);
					}
					// 10 is the count asked for in show. E.g. logs of 4, 4 and 2 entries add More,
					// while a total of 9 does not.
					if (cntr == 10) {
						this.addCommand(this.moreCommand);
					}
					// Each ChangeLog becomes a formatted latestTimestamp heading followed by its
					// entries, each converted and appended at the current end of the form.
					for (final Enumeration en = data.getPosts().elements(); en
							.hasMoreElements();) {
						final ChangeLog changeLog = (ChangeLog) en.nextElement();
						this
								.appendText(
										TextFormatter
												.formatTimestamp(changeLog.latestTimestamp));
						for (final Enumeration en1 = changeLog.entries
								.elements(); en1.hasMoreElements();) {
							final TimestampedValue text = (TimestampedValue) en1
									.nextElement();

							FormTextConverter.getInstance().appendText(text.text,
									this, this.size(), this);
						}

					}
					return;
				} else {
					this.appendText(this.uiFactory.get("Blog.empty"));
					return;
				}
			}
		} else {
			this.appendText(this.uiFactory.get("Blog.error"));
		}
	}

	public final void onComplete() {
		this.clearItems();
		this.appendText(this.uiFactory.get("Blog.error"));
	}

}
