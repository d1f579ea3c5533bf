/*
 * Copies the given elements into its own vector when built, so later changes to the source vector
 * don't change it; items come back as Node in their original order.
 */
package unnamed;

import java.util.Vector;

/**
 * Read-only ordered snapshot of child elements.
 */
public final class ElementList {
    private final Vector items = new Vector();

    public ElementList(Vector elements) {
        for (int i = 0; i < elements.size(); i++) items.addElement(elements.elementAt(i));
    }

    public int size() {
        return items.size();
    }

    public Node get(int i) {
        return (Node) items.elementAt(i);
    }
}
