/*
 * Shows a singleton settings menu built from registered ImageProvider items, each listed by its
 * title and image in ascending priority order. Selecting a row finds the first item whose title
 * matches and opens that item's screen with this menu as parent. Setting a LoginHandler adds a
 * login command that starts that handler's login; clearItems drops both the items and the handler.
 * Refreshes from the strings registry rebuild the title, the rows and the close command.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SettingsScreen extends List implements ScreenHandler, CommandListener, Refreshable {
    private final Logger log = Logger.getLogger(getClass().getName());
    private static SettingsScreen instance;
    private Command closeCommand;
    private Command loginCommand;
    private static final Strings strings = Strings.getInstance();
    /**
     * Registration order is kept here; display order comes from sortedItems.
     */
    private final Vector items = new Vector();
    private LoginHandler loginHandler;

    private SettingsScreen() {
        super("", List.IMPLICIT);
        log.setLevel((byte) 2);
        // The EXTENDED_FIT flag chooses truncated rows over wrapped ones.
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags.EXTENDED_FIT)) {
            this.setFitPolicy(List.TEXT_WRAP_OFF);
        } else {
            this.setFitPolicy(List.TEXT_WRAP_ON);
        }
        strings.register(this);
        this.setCommandListener(this);
        setupCommands();
    }

    public static synchronized SettingsScreen getInstance() {
        if (instance == null) {
            instance = new SettingsScreen();
        }
        return instance;
    }

    private void setupCommands() {
        this.setTitle(strings.get("settings"));
        rebuildItems();
        // The catch covers the first call, when closeCommand is still null. Later calls remove the
        // old command before adding a new one.
        try {
            this.removeCommand(this.closeCommand);
        } catch (NullPointerException e) {
        }
        this.setSelectCommand(List.SELECT_COMMAND);
        closeCommand = strings.getCommand(7);
        this.addCommand(closeCommand);
    }

    /**
     * Each addition redraws the whole list in priority order.
     */
    public final synchronized void addItem(ImageProvider item) {
        items.addElement(item);
        rebuildItems();
    }

    public final void setLoginHandler(LoginHandler handler) {
        // Once a LoginController is installed it stays until clearItems resets the handler; other
        // handlers are replaced along with the login command.
        if (this.loginHandler != null && this.loginHandler instanceof LoginController) {
            return;
        }
        try {
            // Any failure removing the old command, including when none was added yet, is ignored.
            this.removeCommand(loginCommand);
        } catch (Exception ex) {
        }
        this.loginHandler = handler;
        loginCommand = new Command(strings.get("LSL.login"), Command.OK, 6);
        this.addCommand(loginCommand);
    }

    public final void commandAction(Command c, Displayable source) {
        ScreenManager.getInstance().closeOverlay();
        if (c == List.SELECT_COMMAND) {
            int selection = this.getSelectedIndex();
            if (selection != -1) {
                boolean found = false;
                String selected;
                selected = this.getString(selection);
                ImageProvider item;
                String name;
                Enumeration e = items.elements();
                while (e.hasMoreElements() && !found) {
                    item = (ImageProvider)e.nextElement();
                    // Rows are matched by title text, so items with equal titles resolve to the
                    // first in registration order.
                    name = item.buildTitle();
                    if (selected.equals(name)) {
                        found = true;
                        item.getScreenHandler().show(this, null);
                    }
                }
            }
        } else if (c == closeCommand) {
            ScreenManager.getInstance().show(null, null);
        } else if (c == loginCommand) {
            loginHandler.startLogin();
        }
    }

    public final void show(ScreenHandler parent, Object argument) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public final void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public final void showNotice(Notice msg) {
    }

    public final boolean accept(boolean item) {
        return item;
    }

    public final Displayable asDisplayable() {
        return this;
    }

    public final void refresh() {
        setupCommands();
    }

    private void rebuildItems() {
        // All rows are removed first, so the list shows exactly the current items.
        this.deleteAll();
        Vector sorted = sortedItems();
        ImageProvider item;
        String name;
        Enumeration e = sorted.elements();
        while (e.hasMoreElements()) {
            item = (ImageProvider)e.nextElement();
            name = item.buildTitle();
            this.append(name, item.getImage());
        }
    }

    // Copies the items and bubble-sorts the copy by ascending priority.
    private Vector sortedItems() {
        Vector copy = new Vector();
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            copy.addElement(e.nextElement());
        }
        // pass counts completed passes; after each one the largest remaining priority has settled
        // at the end, so the inner loop stops pass elements earlier.
        long pass = 0L;
        boolean sorted;
        do {
            sorted = true;
            for (int j = 1; j < copy.size() - pass;
                 j++) {
                ImageProvider previous;
                ImageProvider item;
                item = (ImageProvider)copy.elementAt(j);
                previous = (ImageProvider)copy.elementAt(j - 1);
                // Strict comparison leaves equal priorities in registration order. Example with
                // priorities 3, 1, 2: the first pass gives 1, 3, 2 then 1, 2, 3; the second pass
                // checks only the first pair, finds no swap and ends.
                if (item.getPriority() < previous.getPriority()) {
                    Object swap = copy.elementAt(j);
                    copy.setElementAt(copy.elementAt(j - 1), j);
                    copy.setElementAt(swap, j - 1);
                    sorted = false;
                }
            }
            pass += 1L;
        } while (!sorted);
        return copy;
    }

    public final void clearItems() {
        if (log.debugEnabled) {
            log.debug("removes all elements: " + items.size());
        }
        // Only the backing items are cleared here; the visible rows stay until a later addItem or
        // refresh rebuilds them.
        items.removeAllElements();
        if (log.debugEnabled) {
            log.debug("+++removes all elements: " + items.size());
        }
        try {
            this.removeCommand(loginCommand);
        } catch (NullPointerException e) {
        }
        // Resetting the handler lets the next setLoginHandler install any handler, even after a
        // LoginController.
        loginHandler = null;
    }
}
