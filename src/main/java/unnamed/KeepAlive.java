package unnamed;

/**
 * Keep-alive: pings the gateway every "keep_alive" seconds (0 or unset: off), so an idle link
 * stays open and a dead one shows up.
 */
public final class KeepAlive implements Runnable {
    private static Thread thread;

    private final long interval;

    private KeepAlive(long interval) {
        this.interval = interval;
    }

    public static synchronized void start() {
        if (thread != null) return;
        long seconds = 0;
        try {
            seconds = Long.parseLong(AppConfig.getInstance().getProperty("keep_alive"));
        } catch (Exception e) {
            // off
        }
        if (seconds <= 0) return;
        thread = new Thread(new KeepAlive(seconds * 1000));
        thread.start();
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            if (Connection.getInstance().connected) Connection.getInstance().ping();
        }
    }
}
