/*
 * Holds a Lifecycle listener alongside an arbitrary value in two public fields.
 */
package unnamed;

public final class Pair {
    public Lifecycle listener;
    public Object value;

    public Pair(Lifecycle listener, Object value) {
        this.listener = listener;
        this.value = value;
    }
}
