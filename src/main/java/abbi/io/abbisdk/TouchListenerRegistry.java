/*
 * A process-wide singleton keeps a list of touch listeners with no duplicates. The window callback
 * calls the two dispatch methods. Each dispatch copies the list under the lock, then calls every
 * listener on that copy without holding the lock. A listener that throws is logged and skipped, so
 * the listeners after it still hear the event.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the touches and focus changes that the window callback sees to every registered listener.
 */
public class TouchListenerRegistry {

    public interface TouchEventListener {
        void onTouchEvent(MotionEvent event);

        void onVisibilityChanged(boolean visible);
    }

    private static final TouchListenerRegistry instance = new TouchListenerRegistry();

    /**
     * Guarded by this object's monitor: addListener, removeListener and snapshot are synchronized,
     * and the dispatch methods read the list only through snapshot.
     */
    private final List<TouchEventListener> listeners = new ArrayList<>();

    public static TouchListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Adding a listener that is already present does nothing, so each listener hears an event
     * once; presence is decided by equals.
     */
    public synchronized void addListener(@NonNull TouchEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(TouchEventListener listener) {
        listeners.remove(listener);
    }

    public void dispatchTouchEvent(MotionEvent event) {
        // A copy, so a listener may add or remove listeners while it is being called.
        for (TouchEventListener listener : snapshot()) {
            // Catching per listener keeps one failing listener from stopping delivery to the
            // listeners after it in the copy.
            try {
                listener.onTouchEvent(event);
            } catch (Exception e) {
                Logger.logError("dispatchTouchEvent listener failed: %s", e.getMessage());
            }
        }
    }

    public void dispatchVisibilityChange(boolean visible) {
        for (TouchEventListener listener : snapshot()) {
            try {
                listener.onVisibilityChanged(visible);
            } catch (Exception e) {
                Logger.logError("dispatchVisibilityChange listener failed: %s", e.getMessage());
            }
        }
    }

    /**
     * A new list taken under the lock, so later changes to the registry don't affect a dispatch
     * already under way.
     */
    private synchronized List<TouchEventListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
