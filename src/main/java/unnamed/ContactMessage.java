package unnamed;

/**
 * An incoming chat message: the Buddy and the text.
 */
public final class ContactMessage {
    public Object contact;

    public String data;
}
