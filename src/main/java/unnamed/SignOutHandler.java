package unnamed;

/**
 * Type 95: the IM session ended; buddies go offline.
 */
public final class SignOutHandler implements MessageHandler {
    public short getMessageType() {
        return 95;
    }

    public void dispatch(MsnService msn, Element root) {
        msn.setSignedIn(false);
        MsnService.setBuddiesOffline();
    }
}
