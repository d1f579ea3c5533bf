/*
 * Wraps one received Document so listeners get it as a single event.
 */
package unnamed;

/**
 * One received document.
 */
public final class DataEvent {
    public final Document document;

    public DataEvent(Document document) {
        this.document = document;
    }
}
