package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple helper class to run a task after a fixed delay. Maintains a map of 
 * scheduled task and periodically checks for any task that is due for execution.
 * 
 *
 */
public final class DelayedTaskRunner {

    private Task target;
    
    private static Worker worker;
    private static boolean running;
    private static final Object lock = new Object();

    /**
     * Create a new instance. Instantiates a background worker if necessary.
     * 
     * @param target
     */
    public DelayedTaskRunner(Task target) {
        this.target = target;
        
        // All runners share one Worker and its thread. The first runner created starts them, and
        // later runners reuse them.
        synchronized(lock) {
            if (worker == null) {
                worker = new Worker(this);
            }
        }
    }

    /**
     * Schedule this instance's target task to execute after the specified 
     * delay.
     * 
     * @param delay
     */
    public final synchronized void scheduleAfter(long delay) {
        // Scheduling again replaces this runner's previous task, because pending tasks are keyed
        // by runner.
        worker.schedule(this, target, delay);
    }
    
    /**
     * Cancel this instance's target task.
     * 
     */
    public final synchronized void cancel() {
        // Cancellation is queued like scheduling and takes effect on the worker's next pass,
        // within about 500 ms.
        worker.cancel(this);
    }
    
    private static final class Worker implements Runnable {

        private final Hashtable pending;
        private final TaskQueue queue;
        private final Thread thread;
        private final DelayedTaskRunner owner;
        
        Worker(DelayedTaskRunner owner) {
            this.owner = owner;

            pending = new Hashtable();
            queue = new TaskQueue();
            
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Execute the specified task after the specified delay.
         * 
         * @param task
         * @param delay
         */
        public final void schedule(DelayedTaskRunner owner, Task task, long delay) {
            // queue the pending task
            PendingTask pt = new PendingTask(task, delay, owner);
            queue.add(pt);
        }
        
        /**
         * Cancel the task associated with this instance.
         * 
         * @param owner
         */
        public final void cancel(DelayedTaskRunner owner) {
            // a queued owner removes its pending task
            queue.add(owner);
        }
        
        /**
         * Polls every 500 ms, so a task runs somewhere between its delay and its delay plus about
         * 500 ms after scheduling. An interrupt or setRunning(false) ends the loop after the
         * current pass.
         */
        public final void run() {
            setRunning(true);
            while (isRunning()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException existingIgnored) {
                    setRunning(false);
                }
                while (!queue.isEmpty()) {
                    processNext();
                }

                // check for pending tasks that are due for execution
                long now = System.currentTimeMillis();
                for (Enumeration keys = pending.elements(); keys.hasMoreElements();) {
                    PendingTask pt = (PendingTask) keys.nextElement();
                    if (now > pt.dueTime) {
                        // A due task is queued again with the same delay before it runs, so it
                        // repeats every delay until it is cancelled.
                        this.schedule(pt.owner, pt.target, pt.delay);
                        pt.target.execute(pt.owner);
                    }
                }

                if (pending.size() == 0) {
                    processNext();
                }
            }
        }

        /**
         * pending is changed only here, on the worker thread; callers reach it through the queue.
         */
        private void processNext() {
            // queued tasks become pending, anything else cancels its owner's task
            Object next = queue.next();
            if (next instanceof PendingTask) {
                pending.put(((PendingTask) next).owner, next);
            } else {
                pending.remove(next);
            }
        }
    }

    /**
     * The flag is static and shared by every runner.
     */
    public static boolean setRunning(boolean running) {
        DelayedTaskRunner.running = running;
        return running;
    }

    public static boolean isRunning() {
        return running;
    }

    private final static class PendingTask {
        public Task target;
        public DelayedTaskRunner owner;
        public long delay;
        public long dueTime;

        PendingTask(Task target, long delay, DelayedTaskRunner owner) {
            this.target = target;
            this.delay = delay;
            this.owner = owner;
            this.dueTime = System.currentTimeMillis() + delay;
        }
    }
}
