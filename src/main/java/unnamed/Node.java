package unnamed;

/**
 * One value of a Document: an Attribute or an Element.
 */
public interface Node {
    String getString() throws MessageException;

    int getInt() throws MessageException;

    long getLong() throws MessageException;
}
