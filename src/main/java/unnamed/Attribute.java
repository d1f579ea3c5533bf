/*
 * An attribute node holds one value: an int, a long, a byte array or a string. The is* flags tell
 * which kind it holds, and length gives its encoded size. Each setter clears all flags first, so
 * at most one flag is set at a time. Each getter checks its own flag and throws MessageException
 * on a mismatch.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One typed value with an id. A string keeps its writeUTF form, which is what goes on the wire.
 */
public final class Attribute extends TypedValue {
    public boolean isInt, isLong, isBytes, isString;

    /**
     * The encoded byte count: the writeUTF bytes for a string, including the two-byte prefix;
     * DocumentCodec.INT_SIZE for an int; 8 for a long; the array length for bytes.
     */
    public int length;

    private int intValue;
    private long longValue;
    private byte[] bytes;
    private String text;

    public Attribute(Document owner, short id) {
        super(owner, id);
    }

    private void clear() {
        isInt = isLong = isBytes = isString = false;
    }

    public void setString(String value) {
        clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // writeUTF puts a two-byte length in front, so "abc" encodes to 5 bytes and length
            // becomes 5. A string whose encoding exceeds 65535 bytes fails here and is rethrown as
            // IllegalArgumentException.
            new DataOutputStream(out).writeUTF(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The text and bytes are assigned only after encoding has succeeded.
        text = value;
        bytes = out.toByteArray();
        length = bytes.length;
        isString = true;
    }

    public void setInt(int value) {
        clear();
        intValue = value;
        length = DocumentCodec.INT_SIZE;
        isInt = true;
    }

    public void setLong(long value) {
        clear();
        longValue = value;
        length = 8;
        isLong = true;
    }

    public void setBytes(byte[] value) {
        clear();
        bytes = value;
        length = value.length;
        isBytes = true;
    }

    public String getString() throws MessageException {
        if (!isString) throw new MessageException("Not a string: " + type);
        return text;
    }

    public int getInt() throws MessageException {
        if (!isInt) throw new MessageException("Not an int: " + type);
        return intValue;
    }

    public long getLong() throws MessageException {
        if (!isLong) throw new MessageException("Not a long: " + type);
        return longValue;
    }

    public byte[] getBytes() throws MessageException {
        // A string also counts as bytes; getBytes then returns its writeUTF form, with the length
        // prefix.
        if (!isBytes && !isString) throw new MessageException("Not bytes: " + type);
        return bytes;
    }

    public void visit(NodeVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        if (isString) return type + "=\"" + text + "\"";
        if (isInt) return type + "=" + intValue;
        if (isLong) return type + "=" + longValue + "L";
        // A byte value, or an attribute with no value set, prints only its length.
        return type + "=[" + length + " bytes]";
    }
}
