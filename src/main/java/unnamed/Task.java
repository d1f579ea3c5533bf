package unnamed;

/**
 * What a DelayedTaskRunner runs.
 */
public interface Task {
    void execute(DelayedTaskRunner runner);
}
