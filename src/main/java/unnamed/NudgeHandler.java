/*
 * Handles root type 91: finds the sender by the string in attribute 77, opens or creates a chat
 * with them, adds the nudge text to it, then plays the sound and vibrates.
 */
package unnamed;

/**
 * Type 91: a buddy nudged us; shown in the chat with sound and vibration.
 */
public final class NudgeHandler implements MessageHandler {
    private final Logger log = Logger.getLogger(getClass().getName());

    public short getMessageType() {
        return 91;
    }

    public void dispatch(MsnService msn, Element root) {
        try {
            Buddy b = Notifier.getInstance().findBuddy(root.getChild((short) 77).getString());
            // Unknown senders and buddies in state 40 are ignored without any notice.
            if (b == null || b.state == 40) return;
            ChatScreen chat = ChatManager.getInstance().findChat(b);
            if (chat == null) {
                chat = ChatManager.getInstance().createChat(msn, Accounts.getInstance().account, b);
                // A new chat gets the same nudge command that the home screen adds.
                chat.addCommandHandler(msn.nudgeCommand, msn);
            }
            chat.receive(Strings.getInstance().get("GIM.nudge"));
            AlertManager.getInstance().playSound("nudge");
            AlertManager.getInstance().vibrateNudge();
        } catch (MessageException e) {
            // Malformed data is only logged, and nothing is shown to the user.
            log.error("dispatch:", e);
        }
    }
}
