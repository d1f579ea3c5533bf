package unnamed;

/**
 * One document to send and its service type.
 */
public final class OutgoingMessage {
    public byte type;

    public Document body;
}
