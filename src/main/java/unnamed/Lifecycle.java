package unnamed;

/**
 * A job run on the EventBus thread.
 */
public interface Lifecycle {
    void afterDelay(Object value);
}
