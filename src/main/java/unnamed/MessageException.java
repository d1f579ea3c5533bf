package unnamed;

/**
 * Malformed or missing document data.
 */
public class MessageException extends Exception {
    public MessageException() {
        super();
    }

    public MessageException(String message) {
        super(message);
    }
}
