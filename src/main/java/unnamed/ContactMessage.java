package unnamed;

/**
 * An incoming chat message: the Buddy and the text.
 */
public final class ContactMessage {
    public Object buddy;

    public String text;
}
