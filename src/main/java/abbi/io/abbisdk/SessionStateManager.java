package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

/**
 * The Power Mode session state. start() is called when the app definition loads: it creates the
 * session context and starts the idle Power Mode view, which waits for the multi-touch hold.
 * Power Mode is active while an admin session has its overlay up, connected while the current
 * view drives a walk-through preview or edit, secure while a walk-through is being edited, and in
 * recovery while the simulate view restores a stored simulation.
 */
public class SessionStateManager {

    private static final SessionStateManager instance = new SessionStateManager();

    @Nullable
    private volatile ComponentHolder session;
    @Nullable
    private TokenKeeper tokenKeeper;
    @Nullable
    private volatile BaseSdkView currentView;

    public static SessionStateManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        // A second start() while a session exists keeps that session and its view.
        if (session != null) {
            return;
        }
        session = new ComponentHolder();
        tokenKeeper = new TokenKeeper();
        // The swap is posted, so the idle view registers later on the main thread, not within this
        // call.
        setCurrentView(new PowerModeAction(session));
    }

    public synchronized void stop() {
        if (currentView != null) {
            currentView.unregister();
            currentView = null;
        }
        if (session != null) {
            session.releaseCache();
            session = null;
        }
        if (tokenKeeper != null) {
            BroadcastBus.getInstance().unregister(tokenKeeper);
            tokenKeeper = null;
        }
    }

    /**
     * Swaps the Power Mode view on the main thread: the old view stops listening and the new one
     * registers.
     */
    public void setCurrentView(@Nullable final BaseSdkView view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The old view is unregistered and the field is set under the manager's lock,
                // which stop() also takes. register() runs after the lock is released.
                synchronized (SessionStateManager.this) {
                    if (currentView != null) {
                        currentView.unregister();
                    }
                    currentView = view;
                }
                if (view != null) {
                    view.register();
                }
            }
        });
    }

    public boolean isActive() {
        // The field is read once, so a stop() that clears it between the null check and hasCache()
        // cannot cause a null dereference.
        ComponentHolder holder = session;
        return holder != null && holder.hasCache();
    }

    public boolean isConnected() {
        // These states come only from the type of the current view. With no view, all three are
        // false.
        return currentView instanceof WalkthroughPlayer.WalkthroughListener;
    }

    public boolean isRecoveryState() {
        return currentView instanceof PowerModeSimulateView;
    }

    public boolean isSecureState() {
        return currentView instanceof EditWalkthroughPresenter;
    }

    public boolean isActiveAndReady() {
        // A view is set only after the posted swap runs, so this stays false until then, even
        // after start().
        return isActive() && currentView != null;
    }
}
