package unnamed;

/**
 * One service's result in the login reply.
 */
public final class ServiceEntry {
    public byte type;

    public Element element;
}
