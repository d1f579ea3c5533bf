/*
 * One conversation with a buddy: a text field for typing, with each sent or received line appended
 * below it as a plain item. The constructor registers the screen with the UI factory and the
 * ScreenManager, then builds the form. Sending goes through msn.sendChatMessage and echoes the
 * line under the own user name. Lines from the buddy arrive through receive. Commands the screen
 * does not own go to the one CommandHandler set by addCommandHandler.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * One conversation: the typed line on top, the messages under it.
 */
public final class ChatScreen extends BaseScreen {
    public final Buddy buddy;

    private final MsnService msn;
    private final UserProfile account;
    private TextField input;
    private Command sendCommand;
    private CommandHandler handler;

    public ChatScreen(MsnService msn, UserProfile account, Buddy buddy) {
        super("");
        this.msn = msn;
        this.account = account;
        this.buddy = buddy;
        uiFactory.register(this);
        setCommandListener(this);
        ScreenManager.getInstance().register(this);
        buildForm();
    }

    /**
     * Falls back to the email when no display name is known.
     */
    private String name() {
        return buddy.displayName != null ? buddy.displayName : buddy.email;
    }

    public void buildForm() {
        // The title shows the buddy's state at build time; it changes only when buildForm runs
        // again.
        setTitle(name() + " - " + StatusText.textFor(buddy.state));
        try {
            removeCommand(backCommand);
            removeCommand(sendCommand);
        } catch (NullPointerException e) {
            // first build
        }
        sendCommand = new Command(uiFactory.get("GIM.send"), Command.OK, 1);
        addCommand(sendCommand);
        backCommand = uiFactory.getCommand(2);
        addCommand(backCommand);
        // The input is created only once, so a rebuild keeps the typed text and the message items.
        if (input == null) {
            input = new TextField(null, "", 500, TextField.ANY);
            append(input);
        }
    }

    /**
     * A message of the buddy; the chat comes up if it is not on screen or on its way there.
     */
    public void receive(String text) {
        appendMessage(name() + ": " + text);
        ScreenHandler current = ScreenManager.getInstance().current;
        // The chat is shown over the current screen only when it is neither displayed nor already
        // the current handler; otherwise the line is just appended.
        if (!isShown() && current != this) show(current, null);
    }

    public void appendMessage(String text) {
        append(Strings.createPlainItem(text, true));
    }

    public void addCommandHandler(Command c, CommandHandler l) {
        addCommand(c);
        // Only one handler is kept; a second call replaces it, while both commands stay on the
        // screen.
        handler = l;
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().closeOverlay();
        if (c == sendCommand) {
            String text = input.getString();
            // An empty line is neither sent nor echoed.
            if (text.length() > 0) {
                msn.sendChatMessage(this, text);
                appendMessage(account.userName + ": " + text);
                input.setString("");
            }
        } else if (c == backCommand) {
            // Without a parent to go back to, the screen asks the ScreenManager to show itself.
            if (parentHandler != null) parentHandler.goBack(null);
            else ScreenManager.getInstance().show(this, null);
        } else if (currentNotice != null && c == currentNotice.action) {
            currentNotice.action.listener.handle(this, currentNotice);
            clearNotice();
        } else if (handler != null) {
            // Any other command, for example the nudge command added by ChatManager's caller, goes
            // to the handler together with this screen.
            handler.commandAction(c, this);
        }
    }
}
