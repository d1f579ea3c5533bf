/*
 * A document element that holds its attributes in a table keyed by short id, one per id, and its
 * child elements in the order they were added. It offers lookups, filtered snapshots of the
 * children and the byte count its payload takes when encoded.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An element: an id, attributes keyed by id and an ordered list of child elements.
 */
public final class Element extends TypedValue {
    private final Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();

    public Element(Document owner, short id) {
        super(owner, id);
    }

    /**
     * Always creates a fresh Attribute and replaces any existing one with that id, so each put
     * resets both the attribute's value and its kind.
     */
    private Attribute attribute(short id) {
        Attribute a = new Attribute(owner, id);
        attributes.put(new Short(id), a);
        return a;
    }

    /**
     * A null value removes the attribute.
     */
    public void put(short id, String value) {
        if (value == null) attributes.remove(new Short(id));
        else attribute(id).setString(value);
    }

    public void put(short id, int value) {
        attribute(id).setInt(value);
    }

    public void put(short id, long value) {
        attribute(id).setLong(value);
    }

    public void put(short id, byte[] value) {
        if (value == null) attributes.remove(new Short(id));
        else attribute(id).setBytes(value);
    }

    public void add(Element child) throws MessageException {
        // Rejects only null and the element itself; the same child may be added more than once.
        if (child == null || child == this) throw new MessageException("Invalid child: " + child);
        children.addElement(child);
    }

    /**
     * The attribute with that id, or null.
     */
    public Node getChild(short id) {
        return (Node) attributes.get(new Short(id));
    }

    /**
     * The first child element.
     */
    public Node getChild() throws MessageException {
        // Throws instead of returning null when there are no children.
        if (children.isEmpty()) throw new MessageException("No child element in " + type);
        return (Node) children.elementAt(0);
    }

    public ElementList getList(short id) {
        Vector list = new Vector();
        for (int i = 0; i < children.size(); i++) {
            // Keeps the matching children in child order; an id with no match gives an empty list.
            if (((Element) children.elementAt(i)).type == id) list.addElement(children.elementAt(i));
        }
        return new ElementList(list);
    }

    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    public ValueList getAttributes() {
        // The list is built from the whole table, so its order is the hashtable's enumeration
        // order, not insertion order.
        return new ValueList(attributes);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public ElementList getChildren() {
        // ElementList copies the vector, so children added later don't show up in a list already
        // returned.
        return new ElementList(children);
    }

    /**
     * The payload byte count, as DocumentCodec writes and parses it.
     */
    public int getDataLength() {
        int n = 0;
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            // An int or long attribute costs 3 bytes plus its length, any other attribute 7 plus
            // its length; for example, a 5-byte string attribute adds 12.
            n += (a.isInt || a.isLong) ? 3 + a.length : 7 + a.length;
        }
        for (int i = 0; i < children.size(); i++) {
            // Each child adds a 7-byte header plus its own payload, counted recursively; for
            // example, a child with one 4-byte int attribute adds 7 + (3 + 4) = 14.
            n += 7 + ((Element) children.elementAt(i)).getDataLength();
        }
        return n;
    }

    public void visit(NodeVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Renders as <type attrs>children</type>, with attributes in hashtable enumeration order.
        StringBuffer sb = new StringBuffer("<").append(type);
        for (Enumeration e = attributes.elements(); e.hasMoreElements();) sb.append(' ').append(e.nextElement());
        sb.append('>');
        for (int i = 0; i < children.size(); i++) sb.append(children.elementAt(i));
        return sb.append("</").append(type).append('>').toString();
    }
}
