/*
 * Shows buddies of type 34 in one of four modes fixed at construction and applies the chosen
 * action: mode 1 blocks, mode 2 unblocks, mode 3 allows the contact and calls addContactNotify
 * with false, and mode 4 opens the buddy editor. A show call without a Buddy puts up a loading row
 * and queues the screen on the EventBus; afterDelay then fills the rows filtered by mode. In modes
 * 1 to 3, picking a row or passing a Buddy to show opens a yes/no BuddyAlert whose commands return
 * to commandAction, which applies the action and goes back to the parent or home screen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class ContactListScreen extends List implements ScreenHandler, CommandListener, Refreshable, Lifecycle {
    private final Logger log = Logger.getLogger(getClass().getName());
    private Command backCommand;
    private Command cancelCommand;
    private Command homeCommand;
    private Command yesCommand;
    private Command noCommand;
    private ScreenHandler parentScreen;
    /**
     * Notice whose action command is currently attached to this screen; at most one is held.
     */
    private Notice pendingMessage;
    private int mode;
    /**
     * Buddies loaded by afterDelay; selections are matched against these by display name.
     */
    private Vector contacts = new Vector();
    private final Strings strings = Strings.getInstance();
    /**
     * List index of the loading row, or -1 before the first load.
     */
    private int loadingIndex = -1;

    public ContactListScreen(int mode) {
        super("", List.IMPLICIT);
        this.mode = mode;
        log.setLevel((byte) 3);
        setFitPolicy(List.TEXT_WRAP_OFF);
        Strings.getInstance().register(this);
        ScreenManager.getInstance().register(this);
        this.setCommandListener(this);
        setupCommands();
    }

    private void setupCommands() {
        switch(this.mode) {
           case 1:
               this.setTitle(this.strings.get("CoBuL.block_title"));
               break;
           case 2:
               this.setTitle(this.strings.get("CoBuL.unblock_title"));
               break;
           case 3:
               this.setTitle(this.strings.get("CoBuL.remove_title"));
               break;
           case 4:
               this.setTitle(this.strings.get("CoBuL.edit_title"));
               break;
        }
        // On the first call backCommand is still null and the resulting NullPointerException is
        // ignored; on refresh the old command is removed before a new one from strings is added.
        try {
            this.removeCommand(this.backCommand);
        } catch (NullPointerException e) {
        }
        this.setSelectCommand(List.SELECT_COMMAND);
        backCommand = strings.getCommand(2);
        this.addCommand(backCommand);
        // Yes and no commands are recreated on every refresh so their labels follow the current
        // strings.
        this.yesCommand = new Command(this.strings.get("yes"), Command.OK, 1);
        this.noCommand = new Command(this.strings.get("no"), Command.BACK, 16);
    }

    public final void commandAction(Command c, Displayable source) {
        int selection;
        ScreenManager.getInstance().closeOverlay();
        if (c == List.SELECT_COMMAND) {
            selection = this.getSelectedIndex();
            if (selection != -1) {
                boolean found = false;
                Buddy buddy;
                String name;
                Enumeration e = contacts.elements();
                String selected;
                // The selected row's text is compared with each contact's display name in load
                // order; when two contacts share a name, the first in contacts wins.
                selected = this.getString(selection);
                while (e.hasMoreElements() && !found) {
                    buddy = (Buddy)e.nextElement();
                    name = contactName(buddy);
                    if (selected.equals(name)) {
                        found = true;
                        Alert alert;
                        switch(this.mode) {
                           case 1:
                               alert = blockAlert(buddy);
                               if (parentScreen != null) {
                                   // The alert is shown over the parent screen when there is one,
                                   // otherwise over this list.
                                   ScreenManager.getInstance().showAlert(parentScreen, alert, parentScreen.asDisplayable(), true);
                               } else {
                                   ScreenManager.getInstance().showAlert(this, alert, this, true);
                               }
                               break;
                           case 2:
                               alert = unblockAlert(buddy);
                               if (parentScreen != null) {
                                   ScreenManager.getInstance().showAlert(parentScreen, alert, parentScreen.asDisplayable(), true);
                               } else {
                                   ScreenManager.getInstance().showAlert(this, alert, this, true);
                               }
                               break;
                           case 3:
                               alert = removeAlert(buddy);
                               if (parentScreen != null) {
                                   ScreenManager.getInstance().showAlert(parentScreen, alert, parentScreen.asDisplayable(), true);
                               } else {
                                   ScreenManager.getInstance().showAlert(this, alert, this, true);
                               }
                               break;
                           case 4:
                               Object[] param = new Object[2];
                               param[0] = buddy;
                               param[1] = BuddyMenu.getInstance(false);
                               // Edit mode skips the alert and opens the editor with the buddy and
                               // the menu from BuddyMenu.getInstance(false).
                               EditBuddyScreen.getInstance().show(this, param);
                               break;
                        }
                    }
                }
            }
        } else if (source instanceof BuddyAlert) {
            if (c == this.yesCommand) {
                Buddy b = ((BuddyAlert)source).buddy;
                switch(((BuddyAlert)source).action) {
                   case 1:
                       // Blocking sets state 40, which afterDelay and the chat handler both treat
                       // as blocked, then has the MSN service disallow the contact.
                       b.setState((byte) 40);
                       Notifier.getInstance().updateBuddy(b);
                       ((MsnService)ServiceRegistry.getInstance().get("msn")).setContactAllowed(b.email, false);
                       break;
                   case 2:
                       // Unblocking sets state 39 rather than 36; the chat handler moves it to 36
                       // when the next message arrives.
                       b.setState((byte) 39);
                       Notifier.getInstance().updateBuddy(b);
                       ((MsnService)ServiceRegistry.getInstance().get("msn")).setContactAllowed(b.email, true);
                       break;
                   case 3:
                       ((MsnService)ServiceRegistry.getInstance().get("msn")).setContactAllowed(b.email, true);
                       // A ContactException from addContactNotify is ignored, so the contact stays
                       // allowed even when the add fails.
                       try {
                           ((MsnService)ServiceRegistry.getInstance().get("msn")).addContactNotify(b.email, false);
                       } catch (ContactException ex) {
                       }
                       break;
                }
                // After a confirmed action, control returns to the parent, or to the home screen
                // when opened without one.
                if (parentScreen == null) {
                    ScreenManager.getInstance().show(null, null);
                } else {
                    parentScreen.goBack(null);
                }
            } else {
                if (c == this.noCommand) {
                    // Declining reopens this list through show with no argument, which reloads it
                    // from the Notifier.
                    show(parentScreen, null);
                }
            }
        }
        else if (c == homeCommand) {
            ScreenManager.getInstance().show(null, null);
        } else if (c == this.backCommand) {
            if (this.parentScreen != null) {
                parentScreen.goBack(null);
            } else {
                ScreenManager.getInstance().show(null, null);
            }
        } else if (c == cancelCommand) {
            ScreenManager.getInstance().show(this, null);
        } else if (pendingMessage != null && c == pendingMessage.action) {
            // The pending notice's own listener handles its command, after which the command is
            // removed and the notice dropped.
            pendingMessage.action.listener.handle(this, pendingMessage);
            clearPendingMessage();
        }
    }

    public final void show(ScreenHandler parent, Object argument) {
        this.parentScreen = parent;
        // A Buddy argument skips the list and goes straight to the alert or editor for that buddy;
        // the alert returns to the screen that was current when show was called.
        if (argument != null && argument instanceof Buddy) {
            Buddy b = (Buddy)argument;
            Alert alert = null;
            switch(this.mode) {
               case 1:
                   alert = blockAlert(b);
                   break;
               case 2:
                   alert = unblockAlert(b);
                   break;
               case 3:
                   alert = removeAlert(b);
                   break;
               case 4:
                   Object[] param = new Object[2];
                   param[0] = b;
                   // In edit mode the editor gets the current screen as its second parameter and
                   // the list's parent as its own parent.
                   param[1] = ScreenManager.getInstance().current;
                   EditBuddyScreen.getInstance().show(this.parentScreen, param);
                   break;
            }
            if (alert != null) {
                ScreenManager.getInstance().showAlert(this.parentScreen, alert, ScreenManager.getInstance().current.asDisplayable(), true);
            }
        } else {
            // Without a Buddy the list is rebuilt in two steps: the loading row is shown first,
            // and afterDelay replaces it.
            showLoading();
            ScreenManager.getInstance().show(this, this, true);
        }
    }

    public final void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public final void showNotice(Notice message) {
        clearPendingMessage();
        // Only notices of type 111 appear in the ticker and may add a command; any other type
        // clears the ticker, and the previous pending command is removed in both cases.
        if (message.type == 111) {
            this.setTicker(new Ticker(message.text));
            if (message.action != null) {
                pendingMessage = message;
                this.addCommand(pendingMessage.action);
            }
        } else {
            this.setTicker(null);
        }
    }

    private void clearPendingMessage() {
        if (pendingMessage != null && pendingMessage.action != null) {
            this.removeCommand(pendingMessage.action);
        }
        pendingMessage = null;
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

    private void showLoading() {
        this.deleteAll();
        loadingIndex = this.append(strings.get("loading"), null);
        // Queues this screen on the EventBus; the rows themselves are filled in afterDelay.
        EventBus.getInstance().enqueue(this);
    }

    private static String contactName(Buddy contact) {
        return contact.displayName;
    }

    public final void afterDelay(Object argument) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }
        contacts = Notifier.getInstance().getByType((byte) 34);
        Enumeration e = contacts.elements();
        // The loading row is deleted only when the list is non-empty and a loading index was
        // recorded, so the new rows are appended after its removal.
        if (this.size() > 0 && loadingIndex != -1) {
            this.delete(loadingIndex);
        }
        Buddy item;
        while (e.hasMoreElements()) {
            item = (Buddy)e.nextElement();
            // Mode 1 lists buddies not in state 40, mode 2 only those in state 40, and modes 3 and
            // 4 list every buddy of type 34.
            switch(this.mode) {
               case 1:
                   if (item.state != 40) {
                       this.append(contactName(item), null);
                   }
                   break;
               case 2:
                   if (item.state == 40) {
                       this.append(contactName(item), null);
                   }
                   break;
               case 3:
               case 4:
                   this.append(contactName(item), null);
                   break;
            }
        }
    }

    private Alert blockAlert(Buddy buddy) {
        Alert alert;
        String text;
        // The question is the localized message followed by the display name and email, in the
        // form message name (email)?
        text = this.strings.get("CoBuL.block_msg") + " " + buddy.displayName + " (" + buddy.email + ")?";
        // Action 1 on the BuddyAlert selects the block branch in commandAction; this screen
        // listens for the yes and no commands.
        alert = new BuddyAlert(this.strings.get("CoBuL.block_title"), text, null, AlertType.INFO, 1, buddy);
        alert.setCommandListener(this);
        alert.addCommand(this.yesCommand);
        alert.addCommand(this.noCommand);
        return alert;
    }

    private Alert unblockAlert(Buddy buddy) {
        Alert alert;
        String text;
        text = this.strings.get("CoBuL.unblock_msg") + " " +
                buddy.displayName + " (" + buddy.email + ")?";
        // Action 2 selects the unblock branch in commandAction.
        alert = new BuddyAlert(this.strings.get("CoBuL.unblock_title"), text,
                               null, AlertType.INFO, 2,
                               buddy);
        alert.setCommandListener(this);
        alert.addCommand(this.yesCommand);
        alert.addCommand(this.noCommand);
        return alert;
    }

    private Alert removeAlert(Buddy buddy) {
        Alert alert;
        String text;
        text = this.strings.get("CoBuL.remove_msg") + " " +
                buddy.displayName + " (" + buddy.email + ")?";
        // Action 3 selects the allow-and-add branch in commandAction.
        alert = new BuddyAlert(this.strings.get("CoBuL.remove_title"), text,
                               null, AlertType.INFO, 3,
                               buddy);
        alert.setCommandListener(this);
        alert.addCommand(this.yesCommand);
        alert.addCommand(this.noCommand);
        return alert;
    }
}
