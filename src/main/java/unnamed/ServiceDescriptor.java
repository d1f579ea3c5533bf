package unnamed;

/**
 * What one service adds to the gateway login.
 */
public final class ServiceDescriptor {
    /**
     * The service's message type.
     */
    public byte id;

    public boolean disabled;

    /**
     * The profile element.
     */
    public Element payload;
}
