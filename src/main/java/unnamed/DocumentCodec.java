/*
 * Reads and writes a binary tree of elements with typed attributes. parse checks a version byte,
 * skips one byte, and reads the root's short type and int payload length. parseElements then
 * consumes tagged records until that payload count reaches zero, recursing into nested elements
 * with their own lengths. write emits the same layout, with the root's element tag landing in the
 * byte that parse skips.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DocumentCodec {
	/**
	 * The number of bytes for an integer value inside the document.
	 */
	public static int INT_SIZE = 4;

	/**
	 * The number of bytes for an byte value inside the document.
	 */
	public static int BYTE_SIZE = 1;

	/**
	 * The number of bytes for an short value inside the document.
	 */
	public static int SHORT_SIZE = 2;


	public final Document parse(final InputStream in) throws IOException, MessageException {
		final Document doc = new Document();
		final DataInputStream data = new DataInputStream(in);
		final byte docVersion = data.readByte();


		// Only protocol version 2 is supported
		if (2 == docVersion) {
			// Document type, not used
			data.readByte();

			final Element root = doc.createElement(data.readShort());
			doc.setRoot(root);
			// This int bounds the whole root payload; bytes past it are not read.
			parseElements(data, doc, root, data.readInt());

			return doc;
		} else {
			throw new MessageException("Wrong protocol version, current version is '2'. Got version '" + docVersion + "'.");
		}
	}


	/**
	 * Each record is a byte tag and a short attribute id, followed by its value, and every byte
	 * consumed is subtracted from remainingPayloadBytes. Example: an int attribute uses 1 + 2 + 4
	 * = 7 bytes.
	 */
	private void parseElements(final DataInputStream data, final Document doc, final Element parent, int remainingPayloadBytes) throws IOException, MessageException {
		try {
			while (remainingPayloadBytes > 0) {
				final byte dataType = data.readByte();
				remainingPayloadBytes -= BYTE_SIZE;

				final short attributeId = data.readShort();
				remainingPayloadBytes -= SHORT_SIZE;

				switch (dataType) {
					case 90: { // element
						final Element element = doc.createElement(attributeId);
						parent.add(element);

						final int elementLength = data.readInt();
						remainingPayloadBytes -= INT_SIZE;

						// Lengths are checked against what is left of the enclosing payload, so a
						// child cannot claim bytes beyond its parent; negative lengths are
						// rejected.
						if (elementLength < 0 || elementLength > remainingPayloadBytes) {
							throw new MessageException("Invalid element length: " + elementLength);
						}

						parseElements(data, doc, element, elementLength);
						// The child's bytes were read by the recursive call, so its whole length
						// is subtracted here.
						remainingPayloadBytes -= elementLength;
						break;
					}

					case 87: { // string
						int strLength = data.readInt();
						remainingPayloadBytes -= INT_SIZE;

						if (strLength < 0 || strLength > remainingPayloadBytes) {
							throw new MessageException("Invalid string length: " + strLength);
						}

						final byte[] strBytes = readBytes(data, strLength);

						remainingPayloadBytes -= strLength;


						final ByteArrayInputStream bais = new ByteArrayInputStream(strBytes);
						// readUTF expects the bytes to start with their own two-byte length
						// followed by modified UTF-8, so strLength counts that prefix too.
						parent.put(attributeId, new DataInputStream(bais).readUTF());
						break;
					}

					case 89: { // int
						final int value = data.readInt();
						remainingPayloadBytes -= INT_SIZE;
						parent.put(attributeId, value);
						break;
					}

					case 91: { // long
						final long value = data.readLong();
						remainingPayloadBytes -= 8;
						parent.put(attributeId, value);
						break;
					}

					case 88: { // byte array
						int byteCount = data.readInt();
						remainingPayloadBytes -= INT_SIZE;

						if (byteCount < 0 || byteCount > remainingPayloadBytes) {
							throw new MessageException("Invalid byte array length: " + byteCount);
						}

						final byte[] bytes = readBytes(data, byteCount);

						remainingPayloadBytes -= byteCount;
						parent.put(attributeId, bytes);
						break;
					}

					default:
						throw new MessageException("Not a valid data type: " + dataType);
				}
			}
		} catch (final MessageException e) {
			// MessageException passes through unchanged; other exceptions are printed before being
			// rethrown.
			throw e;
		} catch (final Exception e) {
			System.out.println("******** DOCPARSERIMPL: " + e.getMessage());
			throw e;
		}
	}


	private static byte[] readBytes(final DataInputStream data, final int length) throws IOException {
		final byte[] buffer = new byte[4096];
		// Reads in chunks of at most 4096 bytes, looping because read may return fewer, so 10000
		// bytes need at least three reads. Reaching the end of the stream before length bytes
		// throws EOFException.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			final int n = data.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}


	public final void write(final Document doc, final OutputStream out) throws IOException, MessageException {
		final DataOutputStream output = new DataOutputStream(out);

		output.writeByte(2);

		if (doc.getRoot() != null) {
			writeElement(output, doc.getRoot());
		} else {
			throw new MessageException("Document has no root element");
		}
	}

	private void writeElement(final DataOutputStream out, final Element e) throws IOException, MessageException {
		out.writeByte(90);
		out.writeShort(e.getType());
		// parse uses this value as the payload count, so getDataLength must equal the bytes of the
		// attributes and children written below.
		out.writeInt(e.getDataLength());

		// Attributes are written before children, each in its list's order; an attribute with none
		// of the four flags set is skipped.
		if (e.hasAttributes()) {
			final ValueList attributes = e.getAttributes();
			final int max = attributes.size();
			for (int i = 0; i < max; i++) {
				final Attribute n;
				if ((n = (Attribute) attributes.get(i)).isInt) {
					out.writeByte(89);
					out.writeShort(n.type);
					out.writeInt(n.getInt());
				} else if (n.isLong) {
					out.writeByte(91);
					out.writeShort(n.type);
					out.writeLong(n.getLong());
				} else if (n.isBytes) {
					out.writeByte(88);
					out.writeShort(n.type);
					// For bytes and strings the written length is the attribute's length field,
					// followed by getBytes.
					out.writeInt(n.length);
					out.write(n.getBytes());
				} else if (n.isString) {
					out.writeByte(87);
					out.writeShort(n.type);
					out.writeInt(n.length);
					out.write(n.getBytes());
				}
			}
		}

		if (e.hasChildren()) {
			final ElementList elements = e.getChildren();
			final int max = elements.size();

			for (int i = 0; i < max; i++) {
				writeElement(out, (Element) elements.get(i));
			}
		}
	}
}
