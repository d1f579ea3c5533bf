/*
 * Handles incoming records of message type 98 by reading the sender ID from child 77 and showing
 * an AddedMeAlert for the msn service; parse failures are only logged.
 */
package unnamed;

public final class AddedMeHandler implements MessageHandler {
    private final Logger log = Logger.getLogger(this.getClass().getName());

    public final void dispatch(MsnService msn, Element message) {
        String senderId;
        try {
            senderId = message.getChild((short) 77).getString();
            (new AddedMeAlert(senderId, "msn")).show();
        } catch (MessageException ex) {
            if (log.errorEnabled) {
                log.error("dispatch:", ex);
            }
        }
    }

    public final short getMessageType() {
        return 98;
    }
}
