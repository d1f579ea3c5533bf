/*
 * Copies a Hashtable's values into a Vector in enumeration order for indexed access; get casts
 * each element to Node.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ValueList {
	private final Vector items = new Vector();

	public ValueList(final Hashtable input) {
		for (final Enumeration e = input.elements(); e.hasMoreElements();) this.items.addElement(e.nextElement());
	}

	public final int size() {
		return this.items.size();
	}

	public final Node get(final int i) {
		return (Node) this.items.elementAt(i);
	}
}
