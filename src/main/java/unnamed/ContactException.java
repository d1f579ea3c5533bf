package unnamed;

/**
 * An invalid contact address.
 */
public final class ContactException extends Exception {
    public ContactException(String message) {
        super(message);
    }
}
