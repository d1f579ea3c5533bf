package unnamed;

/**
 * One protocol document: a root element.
 */
public final class Document {
    private Element root;

    /**
     * The new element is not attached to anything.
     */
    public Element createElement(short id) {
        return new Element(this, id);
    }

    public void setRoot(Element root) {
        this.root = root;
    }

    public Element getRoot() {
        return root;
    }

    public String toString() {
        return root == null ? "<empty document>" : root.toString();
    }
}
