/*
 * The main implicit list shows the buddies of type 34 with their name or email, state and status
 * text. Its commands lead to buddy actions, chats, blogs, settings and sign-out. The single
 * instance registers with the strings, the screen manager and the Notifier, which calls it on each
 * buddy change. Every callback rebuilds the rows from the Notifier's current set. The rows vector
 * and the list entries are kept index-aligned, so a selected index maps straight to a Buddy. A
 * type-111 notice appears as a ticker, and its action is added as an extra command.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * The buddy list, and the way to everything else.
 */
public final class HomeScreen extends List implements ScreenHandler, CommandListener, BuddyListListener, Refreshable {
    private static HomeScreen instance;

    private final Strings strings = Strings.getInstance();
    private Vector rows = new Vector();
    private Command buddyCommand, buddiesCommand, myBlogCommand, blogsCommand, settingsCommand, closeCommand;
    private Notice pendingMessage;

    private HomeScreen() {
        super("", List.IMPLICIT);
        setCommandListener(this);
        strings.register(this);
        ScreenManager.getInstance().register(this);
        // Makes this screen the Notifier's only listener, replacing any earlier one.
        Notifier.getInstance().setListener(this);
        refresh();
    }

    public static synchronized HomeScreen getInstance() {
        if (instance == null) instance = new HomeScreen();
        return instance;
    }

    public void refresh() {
        setTitle(strings.get("GIM.title"));
        Command[] old = { buddyCommand, buddiesCommand, myBlogCommand, blogsCommand, settingsCommand, closeCommand };
        // The old[0] check skips removal on the first build, when no commands exist yet; all six
        // are created together, so the first one stands for all of them.
        for (int i = 0; i < old.length && old[0] != null; i++) removeCommand(old[i]);
        // Commands are recreated rather than relabelled, so labels follow the current strings.
        buddyCommand = new Command(strings.get("handle_buddy"), Command.ITEM, 2);
        buddiesCommand = new Command(strings.get("handle_buddies"), Command.SCREEN, 3);
        myBlogCommand = new Command(strings.get("Blog.my_title"), Command.SCREEN, 4);
        blogsCommand = new Command(strings.get("Blog.title"), Command.ITEM, 5);
        settingsCommand = new Command(strings.get("settings"), Command.SCREEN, 6);
        closeCommand = strings.getCommand(7);
        Command[] all = { buddyCommand, buddiesCommand, myBlogCommand, blogsCommand, settingsCommand, closeCommand };
        for (int i = 0; i < all.length; i++) addCommand(all[i]);
        // Rows are rebuilt last, after the title and commands are in place.
        rebuild();
    }

    private synchronized void rebuild() {
        // Taken before the rows are replaced, so the same buddy can stay selected after the
        // rebuild.
        Buddy selected = selected();
        // getByType returns a fresh vector, so rows stays stable while the Notifier changes its
        // own list.
        rows = Notifier.getInstance().getByType((byte) 34);
        deleteAll();
        for (Enumeration e = rows.elements(); e.hasMoreElements();) {
            Buddy b = (Buddy) e.nextElement();
            String status = b.status.current.text;
            // For example, display name Ann with status text Busy gives "Ann - <state text>:
            // Busy"; an empty status drops the colon part, and a null display name falls back to
            // the email.
            append((b.displayName != null ? b.displayName : b.email) + " - " + StatusText.textFor(b.state)
                    + (status.length() > 0 ? ": " + status : ""), null);
        }
        // Selection moves to the old buddy's new index only if that buddy is still among the rows.
        if (rows.contains(selected)) setSelectedIndex(rows.indexOf(selected), true);
    }

    /**
     * Synchronized with rebuild so the index and rows come from the same build; returns null when
     * nothing is selected or the index is out of range.
     */
    private synchronized Buddy selected() {
        int i = getSelectedIndex();
        return i >= 0 && i < rows.size() ? (Buddy) rows.elementAt(i) : null;
    }

    public void commandAction(Command c, Displayable d) {
        // Every command first dismisses any overlay, such as an error alert.
        ScreenManager.getInstance().closeOverlay();
        Buddy buddy = selected();
        // Selecting a row reuses the open chat with that buddy, or creates one on the msn service
        // with its nudge command.
        if (c == SELECT_COMMAND && buddy != null) {
            ChatScreen chat = ChatManager.getInstance().findChat(buddy);
            if (chat == null) {
                MsnService msn = (MsnService) ServiceRegistry.getInstance().get("msn");
                chat = ChatManager.getInstance().createChat(msn, Accounts.getInstance().account, buddy);
                chat.addCommandHandler(msn.nudgeCommand, msn);
            }
            chat.show(this, null);
        } else if (c == buddyCommand && buddy != null) {
            BuddyMenu.getInstance(true).show(this, buddy);
        } else if (c == buddiesCommand) {
            BuddyMenu.getInstance(false).show(this, null);
        } else if (c == myBlogCommand) {
            BlogScreen.getInstance().show(this, null);
        } else if (c == blogsCommand) {
            // Shows the blog posts of the selected buddy, or of the signed-in account when none is
            // selected.
            BlogPostsForm.getInstance().show(this, buddy != null ? (Object) buddy : Accounts.getInstance().account);
        } else if (c == settingsCommand) {
            SettingsScreen settings = SettingsScreen.getInstance();
            // The settings entries are rebuilt on each open: each registered service's item, then
            // the language, help and licence forms.
            settings.clearItems();
            for (Enumeration e = ServiceRegistry.getInstance().services.elements(); e.hasMoreElements();) {
                settings.addItem(((ServiceHandler) e.nextElement()).getSettingsItem());
            }
            settings.addItem(LanguageList.getInstance());
            settings.addItem(HelpForm.getInstance());
            settings.addItem(LicenseSettingsForm.getInstance());
            settings.show(this, null);
        } else if (c == closeCommand) {
            SessionManager.getInstance().endSession();
        } else if (pendingMessage != null && c == pendingMessage.action) {
            pendingMessage.action.listener.handle(this, pendingMessage);
        }
    }

    public void onBuddyAdded(Buddy buddy) {
        rebuild();
    }

    public void onBuddiesLoaded(Vector buddies) {
        rebuild();
    }

    public void onBuddyRemoved(Buddy buddy) {
        rebuild();
    }

    public void onRefresh() {
        rebuild();
    }

    public void onBuddyUpdated(Buddy buddy) {
        rebuild();
    }

    public void onBuddiesChanged(Vector buddies) {
        rebuild();
    }

    public void show(ScreenHandler parent, Object arg) {
        rebuild();
        // Passes itself as the parent, since it is the root screen.
        ScreenManager.getInstance().show(this, this, true);
    }

    public void goBack(Object arg) {
        // Going back to the home screen just shows it again and rebuilds the rows.
        show(null, arg);
    }

    public void showNotice(Notice notice) {
        // Only one notice command at a time: the previous one is removed before the new notice is
        // looked at.
        if (pendingMessage != null) removeCommand(pendingMessage.action);
        pendingMessage = null;
        // Any type other than 111 clears the ticker and leaves no action.
        setTicker(notice.type == 111 ? new Ticker(notice.text) : null);
        if (notice.type == 111 && notice.action != null) {
            pendingMessage = notice;
            addCommand(notice.action);
        }
    }

    public boolean accept(boolean close) {
        return close;
    }

    public Displayable asDisplayable() {
        return this;
    }
}
