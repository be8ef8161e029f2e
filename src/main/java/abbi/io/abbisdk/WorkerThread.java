/*
 * Runs posted Runnables one at a time, in posting order, on a background HandlerThread whose
 * Looper backs the Handler. post restarts the thread if it has died, and stop ends the looper.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A single persistent worker thread that runs posted tasks in order.
 */

public class WorkerThread {

    private final String name;
    private HandlerThread thread;
    private Handler handler;

    public WorkerThread(String name) {
        this.name = name;
        startThread();
    }

    private void startThread() {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable r) {
        // If the thread is no longer alive, a new thread and handler replace it so the task can
        // still run.
        if (!thread.isAlive()) {
            Logger.warn("HandlerThread of '%s' was dead. recreating.", name);
            startThread();
        }

        handler.post(r);
    }

    public void stop() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 17)
            thread.quitSafely();
        else
            thread.quit();
    }
}
