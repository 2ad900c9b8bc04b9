package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the main thread on one shared pool. Tasks post their own results back to the main
 * thread.
 */
public final class AsyncTaskRunner {

    /**
     * Background work. Implementations written against other names of the same step (run2,
     * execute) are reached through the defaults.
     */
    public interface AsyncTask extends Runnable {
        @Override
        default void run() {
            run2();
        }

        default void run2() {
            execute();
        }

        default void execute() {
        }
    }

    /** Background work named doInBackground. */
    public interface Task extends Runnable {
        void doInBackground();

        @Override
        default void run() {
            doInBackground();
        }
    }

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTaskRunner-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private AsyncTaskRunner() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void run(Runnable task) {
        EXECUTOR.execute(task);
    }

    /** As execute, with a Future to cancel the task or see whether it was cancelled. */
    public static Future<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
