package unnamed;

/**
 * Handles one incoming root type of the IM service.
 */
public interface MessageHandler {
    short getMessageType();

    void dispatch(MsnService msn, Element root);
}
