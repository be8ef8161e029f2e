package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The Power Mode session context handed to every BaseSdkView. It is created by
 * SessionStateManager.start() and holds the signed-in user session and the overlay layers
 * (the "cache"), which are built on first use and released on exit.
 */
public class ComponentHolder {

    @NonNull
    private final UserSession userSession = new UserSession();

    /**
     * Volatile, so hasCache sees the latest value without taking the lock.
     */
    @Nullable
    private volatile OverlayController cache;

    public boolean hasCache() {
        // Not synchronized, so the answer can change right after it is returned.
        return cache != null;
    }

    /**
     * Builds the overlay layers on first use, so the bubble appears once a signed-in view asks
     * for it.
     */
    @NonNull
    public synchronized OverlayController getCache() {
        if (cache == null) {
            cache = new OverlayController();
        }
        return cache;
    }

    public synchronized void releaseCache() {
        // Safe to call again: a second call finds no cache and does nothing, and the next getCache
        // builds a fresh one.
        if (cache != null) {
            cache.removeLayers();
            BroadcastBus.getInstance().unregister(cache);
            cache = null;
        }
    }

    @NonNull
    public SessionStateManager getManager() {
        // Process-wide instances; every holder returns the same one.
        return SessionStateManager.getInstance();
    }

    @NonNull
    public BroadcastBus getEventBus() {
        return BroadcastBus.getInstance();
    }

    @NonNull
    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * The login data of the session: the same UserSession. Token: getToken; login JSON:
     * loadFromStorage / clearStorage / parseLogin; app ids and urls: getCaptureUrl, getAppId,
     * getAppUrl, getIntegrationUrl; key sent as x-abbi-key: setDeviceId / getDeviceId; MFA data:
     * setSessionKey / getSessionKey; edit rights: isAdmin; login time and age: getLoginTime /
     * getSessionAge.
     */
    @NonNull
    public UserSession getTracker() {
        // The same object as getUserSession and getPermissions, so a change made through one is
        // seen through the others.
        return userSession;
    }

    /**
     * Edit rights of the signed-in user (UserSession.isAdmin).
     */
    @NonNull
    public UserSession getPermissions() {
        return userSession;
    }
}
