/*
 * Delivers named events with an optional Bundle to listeners through one process-wide instance.
 * register stores each listener weakly under its toString() value and adds that key to a list for
 * each event name. dispatch looks up the list for an event and delivers to each live listener
 * inside a Runnable given to AsyncExecutor.executeSerial. Listeners found collected during
 * delivery, and listeners passed to unregister, are removed from every event they subscribed to.
 * The listeners and subscriptions maps are shared state guarded by the instance's lock.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lightweight global event bus.
 * According to given event name and matching listeners list, all registered listeners are notified
 */
public class BroadcastBus {

    public static final String WALKME_SDK_PROMOTION_CALL_DISMISS = "walkme.sdk.PROMOTION_CALL_DISMISS";

    public static final String WALKME_SDK_BUS_KEY_JS_BRIDGE_LOADED = "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED";

    public static final String WALKME_SDK_IS_APP_FOREGROUND = "walkme.sdk.IS_APP_FOREGROUND";

    /**
     * The prefix that the SDK's own event keys share.
     */
    public static final String SDK_KEY_PREFIX = WALKME_SDK_IS_APP_FOREGROUND.substring(0, WALKME_SDK_IS_APP_FOREGROUND.lastIndexOf('.') + 1);

    /**
     * Built from the shared prefix, so it is everything up to and including the last dot of the
     * foreground key, followed by its own suffix.
     */
    public static final String BUS_KEY_CONFIGURATION_CHANGED = SDK_KEY_PREFIX + "BUS_KEY_CONFIGURATION_CHANGED";

    /**
     * Implementing this interface lets the class receive events dispatched through the bus
     */
    public interface BroadcastListener {
        /**
         * Callback for internal broadcast event handling
         */
        void onBroadcast(String action, Bundle data);
    }
    // weak-reference holder for object to avoid memory leaks
    static class ListenerEntry {
        /**
         * Kept so removeListener can find every subscription list that holds this listener's key.
         */
        @NonNull private final String[] eventNames;
        /**
         * Held weakly so the bus does not keep a listener alive; once it is collected, the next
         * dispatch that reaches it drops its entry.
         */
        @NonNull private WeakReference<BroadcastListener> listenerRef;

        ListenerEntry(@NonNull String[] eventNames, @NonNull BroadcastListener obj) {
            this.eventNames = eventNames;
            this.listenerRef = new WeakReference<>(obj);
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final BroadcastBus instance = new BroadcastBus();

    @NonNull
    public static BroadcastBus getInstance() {
        return instance;
    }

    /**
     * Maps a listener's toString() value to its entry; a second listener whose toString() is equal
     * replaces the first.
     */
    @NonNull private final Map<String, ListenerEntry> listeners = new HashMap<>();
    /**
     * Both maps are plain HashMaps read on the worker inside dispatch and changed by register and
     * unregister; all access holds this bus's lock.
     */
    @NonNull private final Map<String, List<String>> subscriptions = new HashMap<>();

    private BroadcastBus() {
    }

    /**
     * Dispatches broadcast event by name adding given data to it.
     */
    public void dispatch(@NonNull final String action, @Nullable final Bundle data) {
        // Only the list reference is taken under the lock; its keys are copied later inside the
        // Runnable, so a listener registered or removed in between is seen at delivery time.
        final List<String> actionSubscriptions;
        synchronized (this) {
            actionSubscriptions = subscriptions.get(action);
            if (actionSubscriptions == null || actionSubscriptions.isEmpty()) {
                return;
            }
        }

        // The try wraps the whole delivery loop, so an exception from one listener stops delivery
        // to the rest and skips the cleanup of collected listeners.
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> keysForRemoval = new ArrayList<>();
                    List<String> keys;
                    synchronized (BroadcastBus.this) {
                        keys = new ArrayList<>(actionSubscriptions);
                    }
                    for (String key : keys) {
                        ListenerEntry entry;
                        synchronized (BroadcastBus.this) {
                            entry = listeners.get(key);
                        }
                        if (entry != null) {
                            if (entry.listenerRef.get() != null) {
                                // A null payload is replaced by a new empty Bundle for each call,
                                // so listeners never receive null.
                                entry.listenerRef.get().onBroadcast(action, data != null ? data : new Bundle());
                            } else {
                                // The referent has been collected, so the key is queued for
                                // removal instead of being delivered to.
                                keysForRemoval.add(key);
                            }
                        }
                    }

                    // Cleanup runs after delivery; removeListener takes the bus lock for each key
                    // and drops it from every event that entry registered for.
                    for (String key : keysForRemoval) {
                        // remove subscriptions for all object events
                        removeListener(key);
                    }
                } catch (Exception e) {
                    Logger.logError("failed to call to onBroadcastEvent " + e.getMessage());
                }

            }
        });
    }

    /**
     * Registers custom listener for incoming broadcast events.
     */
    public synchronized void register(@NonNull BroadcastListener obj, @NonNull String... eventNames) {
        // With Object's default toString() the key is the class name plus hash code; registering
        // the same object again overwrites its entry with the new event names.
        String objKey = obj.toString();

        ListenerEntry entry = new ListenerEntry(eventNames, obj);
        listeners.put(objKey, entry);

        for (String eventName : eventNames) {
            List<String> actionSubscriptions = subscriptions.get(eventName);
            if (actionSubscriptions == null) {
                actionSubscriptions = new ArrayList<>();
                subscriptions.put(eventName, actionSubscriptions);
            }
            // Keeps a repeated event name, or a repeated registration, from adding the key twice
            // to one list.
            if (!actionSubscriptions.contains(objKey)) {
                actionSubscriptions.add(objKey);
            }
        }
    }

    public synchronized void unregister(@NonNull BroadcastListener obj) {
        try {
            String objKey = obj.toString();
            // An object that was never registered, or was already removed, is a no-op.
            if (!listeners.containsKey(objKey)) {
                return;
            }

            removeListener(objKey);
        } catch (Exception e) {
            Logger.logError("failed to unregister " + e.getMessage());
        }
    }

    /**
     * The lock is reentrant, so unregister, which already holds it, can call this; lists left
     * empty stay in the map, and dispatch returns early for them.
     */
    private synchronized void removeListener(@Nullable final String objKey) {
        if (objKey == null) {
            return;
        }

        try {
            ListenerEntry entry = listeners.remove(objKey);
            if (entry != null) {
                for (String action : entry.eventNames) {
                    List<String> actionSubscriptions = subscriptions.get(action);
                    if (actionSubscriptions != null) {
                        actionSubscriptions.remove(objKey);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }
}
