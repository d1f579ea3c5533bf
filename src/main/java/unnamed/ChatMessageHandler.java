/*
 * Handles incoming chat records of type 92: finds the sending buddy from child 77, creating and
 * registering one if unknown, then passes the text in child 93 to that buddy's chat screen,
 * opening a new chat when none exists. Messages from blocked buddies are dropped.
 */
package unnamed;

public final class ChatMessageHandler implements MessageHandler {
    private final Logger log = Logger.getLogger(this.getClass().getName());

    public final short getMessageType() {
        return 92;
    }

    public final void dispatch(MsnService msn, Element message) {
        try {
            Node node = message.getChild((short) 77);
            Buddy buddy;
            
            if (node != null) {
                buddy = Notifier.getInstance().findBuddy(node.getString());
                if (buddy == null) {
                    if (log.errorEnabled) {
                        log.error("dispatch: Got message from a buddy who " +
                                  "isn't registered in BuddyService");
                    }
                    
                    // An unknown sender is added with state 36 so the message is still delivered
                    // rather than lost.
                    buddy = new Buddy();
                    buddy.email = node.getString();
                    buddy.setState((byte) 36);
                    Notifier.getInstance().addBuddy(buddy);
                }
                // State 40 is what the contact list sets on block, so messages from such buddies
                // are discarded.
                if (buddy.state != 40) {
                    // State 39, set on unblock, is moved to 36 on the next message and the change
                    // is passed to the Notifier.
                    if (buddy.state == 39) {
                        buddy.setState((byte) 36);
                        Notifier.getInstance().updateBuddy(buddy);
                    }
                    
                    ChatScreen chat;
                    // Look up the chat, creating it if missing.
                    chat = ChatManager.getInstance().findChat(buddy);
                    if (chat == null) {
                        chat = ChatManager.getInstance().createChat(msn,
                                      Accounts.getInstance().account, buddy);
                        // New chats get the service's nudge command, handled by the service
                        // itself.
                        chat.addCommandHandler(msn.nudgeCommand, msn);
                    }
                    // update the chat
                    chat.receive(
                                   message.getChild((short) 93).getString());
                }
            } else {
                if (log.errorEnabled) {
                    log.error("dispatch: No contact ID");
                }
            }
        } catch (MessageException ex) {
            if (log.errorEnabled) {
                log.error("dispatch:", ex);
            }
        }
    }
}
