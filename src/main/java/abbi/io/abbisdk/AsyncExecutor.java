/*
 * Runs background work on three shared static pools: a bounded thread pool for parallel tasks, a
 * five-thread scheduler for delayed tasks, and AsyncTask's default executor for serial work.
 * Parallel work the bounded pool rejects is logged and handed to the serial path, so it still
 * runs. Each entry point catches and logs its own exceptions instead of throwing to the caller.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor {

    private static int queueCapacity = 128;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Holds at most queueCapacity (128) tasks; while it has room the pool stays at its core size,
     * and threads up to the maximum are added only once it is full.
     */
    private static final BlockingQueue<Runnable> workQueue;

    static {
        workQueue = new LinkedBlockingQueue<>(queueCapacity);
    }

    /**
     * Numbers threads from 1 with a counter shared by all of them; the AtomicInteger keeps numbers
     * unique when threads are created at the same time.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "WalkMe AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Called on the submitting thread when the queue is full and the maximum number of threads are
     * busy; the task then goes to the serial path.
     */
    private static RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Logger.logError("Task " + r.toString() + " rejected from " + executor.toString() + " - running serial instead");
            executeSerial(r);
        }
    };

    /**
     * Core size is 5 on more than four processors, otherwise 2, and the maximum is twice the
     * processor count plus one; for example 4 processors give core 2 and maximum 9, with idle
     * threads ending after 30 seconds.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            ((cpuCount > 4) ? 5 : 2),
            ((cpuCount * 2) + 1),
            30L,
            TimeUnit.SECONDS,
            workQueue,
            threadFactory,
            rejectionHandler
    );

    private static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);

    public static void executeSerial(Runnable runnable) {
        try {
            AsyncTask.execute(runnable);
        } catch (Exception e) {
            Logger.logError("failed to executeSerial " + e.getMessage());
        }
    }

    public static void executeParallel(Runnable runnable) {
        try {
            // Lets even core threads end after the 30-second keep-alive, so an idle pool holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            executor.execute(runnable);
        } catch (RejectedExecutionException r) {
            Logger.logWarn("failed to executeParallel, try to execute Serial " + r.getMessage());
            executeSerial(runnable);
        } catch (Exception e) {
            Logger.logError("failed to executeParallel " + e.getMessage());
        }
    }

    /**
     * Delay is in milliseconds; at most five delayed tasks run at once on the scheduler.
     */
    public static void executeParallelDelay(Runnable runnable, long delay) {
        try {
            scheduledExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.logError("failed to executeParallelDelay " + e.getMessage());
        }
    }

    /**
     * An AsyncTask can be executed only once; a second call throws, which lands in the catch and
     * is only logged.
     */
    public static void executeParallelAsyncTask(AsyncTask<Void, Void, Void> task) {
        try {
            executor.allowCoreThreadTimeOut(true);
            task.executeOnExecutor(executor);
        } catch (Exception e) {
            Logger.logError("failed to executeParallelAsyncTask " + e.getMessage());
        }
    }

}
