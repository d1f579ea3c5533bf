/*
 * First set-up form: a welcome text with Next to the controller's step 2, a language list opened
 * with this form as parent, and back, which quits the app. buildForm can run again to relabel it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Set-up step 1: welcome, with the choice of language.
 */
public final class Step1Screen extends BaseScreen {
    private final LoginController listener;
    private final String step;
    private Command nextCommand;
    private Command languageCommand;

    public Step1Screen(LoginController listener, String step) {
        super("");
        this.listener = listener;
        this.step = step;
        uiFactory.register(this);
        setCommandListener(this);
        buildForm();
    }

    public void buildForm() {
        setTitle(uiFactory.get("WF.title") + " " + step);
        try {
            // Old commands go first so a relabelled form does not carry two of each.
            removeCommand(nextCommand);
            removeCommand(languageCommand);
            removeCommand(backCommand);
        } catch (NullPointerException e) {
            // first build
        }
        nextCommand = new Command(uiFactory.get("WF.next"), Command.OK, 4);
        addCommand(nextCommand);
        languageCommand = new Command(uiFactory.get("LS.title"), Command.ITEM, 10);
        addCommand(languageCommand);
        backCommand = uiFactory.getCommand(7);
        addCommand(backCommand);
        // Items are cleared so the welcome text is not appended twice.
        deleteAll();
        append(Strings.createPlainItem(uiFactory.get("WF.welcome"), false));
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().closeOverlay();
        if (c == nextCommand) listener.showStep2();
        else if (c == languageCommand) LanguageList.getInstance().show(this, null);
        else if (c == backCommand) SessionManager.getInstance().endSession();
    }
}
