/*
 * Handles type 104 messages by changing the state of the buddy named in 77. Mode 105 sets state
 * 40. Mode 102 moves a buddy in state 40 to 39. Notifier is told about the buddy after any mode,
 * even when its state did not change.
 */
package unnamed;

/**
 * Type 104: a buddy was blocked (103 = 105) or allowed again (103 = 102).
 */
public final class BlockStateHandler implements MessageHandler {
    private final Logger log = Logger.getLogger(getClass().getName());

    public short getMessageType() {
        return 104;
    }

    public void dispatch(MsnService msn, Element root) {
        try {
            Buddy b = Notifier.getInstance().findBuddy(root.getChild((short) 77).getString());
            // A sender unknown to Notifier is ignored.
            if (b == null) return;
            int mode = root.getChild((short) 103).getInt();
            if (mode == 105) b.setState((byte) 40);
            else if (mode == 102 && b.state == 40) b.setState((byte) 39);
            Notifier.getInstance().updateBuddy(b);
        } catch (MessageException e) {
            log.error("dispatch:", e);
        }
    }
}
