package unnamed;

/**
 * Runs queued jobs one by one on its own thread, so UI and connection callbacks don't block.
 */
public final class EventBus implements Runnable {
    private static EventBus instance;

    private final TaskQueue queue = new TaskQueue();

    private final Logger log = Logger.getLogger(getClass().getName());

    private EventBus() {
        new Thread(this).start();
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) instance = new EventBus();
        return instance;
    }

    public void enqueue(Lifecycle listener) {
        queue.add(new Pair(listener, null));
    }

    public void run() {
        while (true) {
            Pair pair = (Pair) queue.next();
            try {
                pair.listener.afterDelay(pair.value);
            } catch (Throwable t) {
                log.error("job failed", t);
            }
        }
    }
}
