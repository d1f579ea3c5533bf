/*
 * Base Node that stores a type code and the owning Document, while every value getter and setter
 * and getChild throw MessageException, getRef and getContainer return null, and isNull and
 * isEditable return false. Subclasses override only the operations their type supports and must
 * supply visit. getType is final, so the reported type is always the public type field.
 */
package unnamed;

public abstract class TypedValue implements Node {
    public short type;
    public Document owner;

    public TypedValue(Document owner, short type) {
        this.owner = owner;
        this.type = type;
    }

    public void setValue(Node value) throws MessageException {
        throw new MessageException();
    }
    
    public ValueList getRef() {
        return null;
    }

    public final short getType() {
        return type;
    }

    public ElementList getContainer() {
        return null;
    }

    public boolean isNull() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public void setString(String value) throws MessageException {
        throw new MessageException();
    }

    public void setBytes(byte[] value) throws MessageException {
        throw new MessageException();
    }

    public void setInt(int value) throws MessageException {
        throw new MessageException();
    }

    public void setLong(long value) throws MessageException {
        throw new MessageException();
    }

    public String getString() throws MessageException {
        throw new MessageException();
    }

    public byte[] getBytes() throws MessageException {
        throw new MessageException();
    }

    public int getInt() throws MessageException {
        throw new MessageException();
    }

    public long getLong() throws MessageException {
        throw new MessageException();
    }

    public Node getChild() throws MessageException {
        throw new MessageException();
    }

    public abstract void visit(NodeVisitor visitor);
}
