/*
 * Shows a list of actions for one buddy, each label mapped in a table to the ScreenHandler that
 * opens when that label is selected, and passes the current buddy to that handler. Two lazily made
 * singletons exist, and the list-select one leaves out the add and unblock entries. buildMenu
 * fills the items, commands and table, and refresh runs it again. show records the parent and
 * buddy, commandAction dispatches by comparing command identity, and showNotice puts up a ticker
 * with an optional extra command that clearPendingMessage takes off again.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Menu of functions applied to a buddy.
 * 
 */
public final class BuddyMenu extends List implements ScreenHandler, CommandListener, Refreshable {

    private final Logger log = Logger.getLogger(getClass().getName());

    private static BuddyMenu instance;
    private static BuddyMenu secondaryInstance;
    private ScreenHandler parent;
    private Command backCommand;

    private Notice pendingMessage;
    private Command closeCommand;
    private Command cancelCommand;

    /**
     * Keyed by the displayed label text, because commandAction finds an action by reading the
     * selected item's string.
     */
    private Hashtable actions = new Hashtable();

    private Buddy contact;

    /**
     * Fixed at construction; true drops the add and unblock entries and switches the title key.
     */
    private boolean listSelectMode;

    private BuddyMenu(boolean listSelectMode) {
        super("", List.IMPLICIT);
        
        this.listSelectMode = listSelectMode;
        log.setLevel((byte) 3);
        
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags.EXTENDED_FIT)) {
            setFitPolicy(Choice.TEXT_WRAP_OFF);
        } else {
            setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        Strings.getInstance().register(this);
        ScreenManager.getInstance().register(this);

        setCommandListener(this);
        buildMenu();
    }

    /**
     * Synchronized so each mode gets exactly one instance, created on first request; the two modes
     * never share an instance.
     */
    public synchronized static BuddyMenu getInstance(boolean listSelectMode) {
        BuddyMenu instance;
        if (listSelectMode) {
            if (secondaryInstance == null) {
                secondaryInstance = new BuddyMenu(listSelectMode);
            }
            
            instance = secondaryInstance;
        } else {
            if (BuddyMenu.instance == null) {
                BuddyMenu.instance = new BuddyMenu(listSelectMode);
            }
            
            instance = BuddyMenu.instance;
        }

        return instance;
    }

    private void buildMenu() {
        Strings strings = Strings.getInstance();
        if (listSelectMode) {
            setTitle(strings.get("handle_buddy"));
        } else {
            setTitle(strings.get("handle_buddies"));
        }

        // Clearing the items first keeps a rebuild from appending a second copy of every entry.
        deleteAll();
        try {
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // may not be registered
        }

        // Selection in the implicit list reaches commandAction as SELECT_COMMAND, which is what
        // the select branch compares against.
        setSelectCommand(SELECT_COMMAND);

        String label = null;
        if (!listSelectMode) {
            label = strings.get("AddB.title");
            actions.put(label, AddBuddyAction.getInstance());
            append(label, null);
        }

        label = strings.get("CoBuL.block_title");
        actions.put(label, new ContactListScreen(1));
        append(label, null);

        if (!listSelectMode) {
            label = strings.get("CoBuL.unblock_title");
            actions.put(label, new ContactListScreen(2));
            append(label, null);
        }

        label = strings.get("CoBuL.remove_title");
        actions.put(label, new ContactListScreen(3));
        append(label, null);

        label = strings.get("CoBuL.edit_title");
        actions.put(label, new ContactListScreen(4));
        append(label, null);

        backCommand = strings.getCommand(2);
        addCommand(backCommand);
    }

    public void commandAction(Command cmd, Displayable d) {
        ScreenManager.getInstance().closeOverlay();

        if (cmd == SELECT_COMMAND) {
            int index = getSelectedIndex();
            // getSelectedIndex returns -1 on an empty list, so nothing is dispatched then.
            if (index != -1) {
                String label = getString(index);
                ScreenHandler action = (ScreenHandler) actions.get(label);
                // contact is null when show was not given a Buddy, and the action receives that
                // null.
                action.show(this, contact);
            }
        } else if (cmd == closeCommand) {
            // close the session
            SessionManager.getInstance().endSession();
        } else if (cmd == backCommand) {
            // display previous screen
            if (parent != null) {
                parent.goBack(null);
            } else {
                ScreenManager.getInstance().show(this, null);
            }
        } else if (cmd == cancelCommand) {
            ScreenManager.getInstance().show(this, null);
        } else if (pendingMessage != null && cmd == pendingMessage.action) {
            pendingMessage.action.listener.handle(this, pendingMessage);
            clearPendingMessage();
        }
    }

    /**
     * A null or non-Buddy argument clears contact but leaves the title as it was.
     */
    public void show(ScreenHandler parent, Object arg) {
        this.parent = parent;
        if (arg != null && arg instanceof Buddy) {
            this.contact = (Buddy) arg;
            this.setTitle(contact.displayName);
        } else {
            contact = null;
        }
        ScreenManager.getInstance().show(this, this, true);
    }

    public void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public void showNotice(Notice notice) {
        // Clearing first keeps at most one notice command attached.
        clearPendingMessage();
        // Only type 111 puts up a ticker; any other type removes the ticker, and its action is
        // never attached.
        if (notice.type == 111) {
            this.setTicker(new Ticker(notice.text));
            if (notice.action != null) {
                pendingMessage = notice;
                addCommand(pendingMessage.action);
            }
        } else {
            // reset the ticker
            this.setTicker(null);
        }
    }

    private void clearPendingMessage() {
        if (pendingMessage != null && pendingMessage.action != null) {
            removeCommand(pendingMessage.action);
        }
        pendingMessage = null;
    }

    public boolean accept(boolean forward) {
        return forward;
    }

    public Displayable asDisplayable() {
        return this;
    }

    public void refresh() {
        // force rebuild of list
        buildMenu();
    }
}
