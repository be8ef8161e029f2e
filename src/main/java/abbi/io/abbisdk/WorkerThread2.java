/*
 * Runs posted work on one named background HandlerThread that it creates itself and recreates
 * whenever the thread has died.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

/**
 * Executes Runnable process on another thread.
 * If coalesce is set, a post is skipped while the previous marker message is still queued.
 */
public class WorkerThread2 {

    @Nullable
    private HandlerThread thread;

    @Nullable
    private Handler handler;

    /**
     * Fixed once the constructor returns; it is set after startThread has already run through
     * this(name).
     */
    private boolean coalesce = false;

    private final String name;

    public WorkerThread2(String name) {
        this.name = name;
        startThread();
    }

    public WorkerThread2(String name, boolean coalesce) {
        this(name);
        this.coalesce = coalesce;
    }

    /**
     * If creation fails, handler can stay null, and post and postDelayed then do nothing.
     */
    private void startThread() {
        try {
            thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Exception ex) {
            Logger.logError("failed to init " + ex.getMessage());
        }
    }

    public void post(Runnable runnable) {
        if (thread != null && handler != null) {
            // Recreating replaces both the thread and the handler; messages queued on the old
            // handler are not carried over.
            if(!thread.isAlive()) {
                Logger.logWarn("HandlerThread of '%s' was dead. recreating.", name);
                startThread();
            }
            // The marker 999 carries no work and reaches the queue head only after the runnable
            // posted before it, so for post the skip lasts until that runnable has run.
            if (coalesce && handler.hasMessages(999))
                return;

            handler.post(runnable);
            if (coalesce)
                handler.sendEmptyMessage(999);
        }
    }

    public void postDelayed(Runnable runnable, int millis) {
        if (thread != null && handler != null) {
            if(!thread.isAlive()) {
                Logger.logWarn("HandlerThread of '%s' was dead. recreating.", name);
                startThread();
            }
            if (coalesce && handler.hasMessages(999))
                return;

            handler.postDelayed(runnable, millis);
            // The marker is sent at once rather than after millis, so it can be handled before the
            // delayed runnable runs, which ends the skip early.
            if (coalesce)
                handler.sendEmptyMessage(999);
        }
    }

    public void quit() {
        try {
            if (thread != null) {
                // quitSafely, used above API 17, lets messages that are already due run first,
                // while quit drops all pending messages; once the thread has ended, a later post
                // finds it dead and starts a new one.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                    thread.quitSafely();
                else
                    thread.quit();
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Nullable
    public Handler getHandler() {
        // Returns the current handler, which is replaced whenever post or postDelayed recreates
        // the thread.
        return this.handler;
    }
}
