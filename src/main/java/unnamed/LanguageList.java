/*
 * Lists every language in Strings.languages with the current one selected, and on picking a
 * different one shows a confirmation alert with a running gauge and enqueues itself on EventBus.
 * afterDelay then applies the chosen language, saves the accounts, waits about a second and a half
 * and returns to the parent. Picking the current language, or pressing back, returns at once.
 * rebuildList makes the items, back command and alert again and runs on refresh, while showNotice
 * handles a ticker and a one-shot notice command.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Displays available languages for setting locale.
 * 
 */
public final class LanguageList extends List implements ScreenHandler, ImageProvider, CommandListener, Refreshable, Lifecycle {
    private final Strings strings = Strings.getInstance();

    private ScreenHandler parent;
    private Command backCommand;
    private Language[] languages;
    private Alert confirmAlert;
    /**
     * Adding any command to an Alert removes its default dismiss command, so this unlabeled
     * command keeps the confirmation from offering a dismiss.
     */
    private Command confirmCommand = new Command("", Command.HELP, 1);
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Set when a different language is picked and read by afterDelay; it is not reset afterward.
     */
    private Language selectedLanguage;

    private Notice pendingMessage;

    private static LanguageList instance;

    private LanguageList() {
        super("", List.IMPLICIT);
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags.EXTENDED_FIT)) {
            setFitPolicy(Choice.TEXT_WRAP_OFF);
        } else {
            setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        
        setCommandListener(this);
        strings.register(this);
        ScreenManager.getInstance().register(this);
        rebuildList();
    }

    public synchronized static LanguageList getInstance() {
        if (instance == null) {
            instance = new LanguageList();
        }

        return instance;
    }

    private void rebuildList() {
        deleteAll();
        setTitle(buildTitle());

        // Kept so commandAction can map a selected name back to its Language.
        languages = strings.languages;
        Language current = strings.currentLanguage();
        for (int i = 0; i < languages.length; i++) {
            int index = append(languages[i].name, null);

            // draw cursor on current language
            if (current.code.equals(languages[i].code)) {
                // Matching is by code; if no code matches, no item is explicitly selected.
                this.setSelectedIndex(index, true);
            }
        }

        try {
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // may not be registered
        }

        setSelectCommand(SELECT_COMMAND);
        // The previous back command was removed above, so only this one stays attached.
        backCommand = strings.getCommand(2);
        this.addCommand(backCommand);

        // build confirmation alert
        confirmAlert =
                new Alert(strings.get("LS.title"), "", null, AlertType.CONFIRMATION);
        confirmAlert.addCommand(confirmCommand);
        // FOREVER keeps the alert up until another screen replaces it, here through the navigation
        // in afterDelay.
        confirmAlert.setTimeout(Alert.FOREVER);
        // An indeterminate, continuously running gauge serves as a busy indicator while the change
        // is applied.
        Gauge g = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        try {
            // If the indicator is refused, the alert is shown without one.
            confirmAlert.setIndicator(g);
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4 refuses every gauge here: its unset preferred size reads 0, not -1.
        }
    }

    public void show(ScreenHandler parent, Object arg) {
        this.parent = parent;
        ScreenManager.getInstance().show(this, this, true);
    }

    public void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public void showNotice(Notice notice) {
        clearPendingMessage();
        // Only type 111 shows a ticker; other types clear it and their action is not attached.
        if (notice.type == 111) {
            setTicker(new Ticker(notice.text));
            if (notice.action != null) {
                this.addCommand(notice.action);
                pendingMessage = notice;
            }
        } else {
            // reset the ticker
            setTicker(null);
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

    public String buildTitle() {
        return strings.get("LS.title");
    }

    public Image getImage() {
        // do nothing
        return null;
    }

    public int getPriority() {
        return 5;
    }

    public ScreenHandler getScreenHandler() {
        return this;
    }

    /**
     * Names, not codes, decide whether the pick differs: the current language's name goes back,
     * while another name is looked up in languages, remembered, confirmed with the alert, and this
     * list is enqueued on EventBus.
     */
    public void commandAction(Command cmd, Displayable d) {
        ScreenManager.getInstance().closeOverlay();

        if (cmd == SELECT_COMMAND) {
            // set selected language
            int index = getSelectedIndex();
            if (index != -1) {
                String languageName = getString(index);
                if (log.debugEnabled) {
                    log.debug((strings.currentLanguage().name) + ".equals(" + languageName);
                }
                if (!strings.currentLanguage().name.equals(languageName)) {
                    // if this is a new language run the confirmation
                    boolean found = false;
                    // found stops the loop at the first matching name; a name with no match does
                    // nothing.
                    for (int i = 0; i < languages.length && !found; i++) {
                        if (languageName.equals(languages[i].name)) {
                            selectedLanguage = languages[i];
                            confirmAlert.setString(strings.get("LS.chg_lang"));
                            ScreenManager.getInstance().showAlert(this, confirmAlert, this, true);
                            EventBus.getInstance().enqueue(this);
                            found = true;
                        }
                    }
                } else {
                    // the language selected is the current one, so just go back
                    if (parent != null) {
                        parent.goBack(null);
                    } else {
                        ScreenManager.getInstance().show(this, null);
                    }
                }
            }
        } else if (cmd == backCommand) {
            // display previous screen
            if (parent != null) {
                parent.goBack(null);
            } else {
                ScreenManager.getInstance().show(this, null);
            }
        } else if (pendingMessage != null && cmd == pendingMessage.action) {
            pendingMessage.action.listener.handle(this, pendingMessage);
            clearPendingMessage();
        }

        // After every command the cursor is put back on the current language, so a pick whose
        // change is still pending is not left highlighted.
        String current = strings.currentLanguage().name;
        for (int i = 0; i < size(); i++) {
            if (current.equals(getString(i))) {
                setSelectedIndex(i, true);
            } else {
                setSelectedIndex(i, false);
            }
        }
    }

    public void refresh() {
        rebuildList();
    }

    /**
     * The argument is ignored. With no selected language nothing is saved, but the wait and the
     * return still happen.
     */
    public void afterDelay(Object value) {
        if (selectedLanguage != null) {
            // persist new language
            strings.setLanguage(selectedLanguage);
            // save the account
            Accounts.getInstance().save();
        }

        try {
            // Blocks the calling thread for 1500 ms so the alert stays up; an interrupt only
            // shortens the wait.
            Thread.sleep(1500);
        } catch (InterruptedException iex) {
            // no big deal
        }

        // display previous screen
        if (parent != null) {
            parent.goBack(null);
        } else {
            ScreenManager.getInstance().show(this, null);
        }
    }
}
