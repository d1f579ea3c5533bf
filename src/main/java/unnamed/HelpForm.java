/*
 * Shows a help text and a command that opens an online help page for the current language, with
 * back and notice commands handled through fields it shares with BaseScreen. buildForm rebuilds
 * the title, commands and text, and as an ImageProvider it supplies no image and priority 11.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Display help information.
 * 
 */
public final class HelpForm extends BaseScreen implements ImageProvider {

    private static HelpForm instance;

    private Command helpCommand;

    public HelpForm() {
        super("");
        setCommandListener(this);
        uiFactory.register(this);
        ScreenManager.getInstance().register(this);
        buildForm();
    }

    public synchronized static HelpForm getInstance() {
        if (instance == null) {
            instance = new HelpForm();
        }

        return instance;
    }
    
    /**
     * On a rebuild the old back and help commands are removed before new ones are added; on the
     * first build they are null and the exception is caught.
     */
    public void buildForm() {
        setTitle(buildTitle());

        try {
            removeCommand(backCommand);
            removeCommand(helpCommand);
        } catch (NullPointerException e) {
            // may not be registered
        }

        backCommand = uiFactory.getCommand(2);
        this.addCommand(backCommand);

        // text
        deleteAll();
        append(Strings.createPlainItem(uiFactory.get("HelpF.info"), true));

        // help link
        helpCommand = new Command(uiFactory.get("HelpF.goto"), Command.OK, 4);
        addCommand(helpCommand);
    }

    /**
     * The help command builds a link whose lang parameter is the current language's code and
     * passes it to ItemActionHandler.
     */
    public void commandAction(Command cmd, Displayable d) {
        ScreenManager.getInstance().closeOverlay();

        if (cmd == helpCommand) {
            // open the help page for the current language
            new ItemActionHandler().handle(new LinkItem("http://www.app-support.example/help?lang="
                    + uiFactory.currentLanguage().code));
        } else if (cmd == backCommand) {
            // display previous screen
            if (parentHandler != null) {
                parentHandler.goBack(null);
            } else {
                ScreenManager.getInstance().show(this, null);
            }
        } else if (currentNotice != null && cmd == currentNotice.action) {
            // The notice's own listener runs, then clearNotice drops the notice so its command
            // fires once.
            currentNotice.action.listener.handle(this, currentNotice);
            clearNotice();
        }
    }

    public String buildTitle() {
        return uiFactory.get("HelpF.title");
    }

    public Image getImage() {
        // do nothing
        return null;
    }

    public int getPriority() {
        return 11;
    }

    public ScreenHandler getScreenHandler() {
        return this;
    }
}
