package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Tracks user sessions and triggers session-related actions.
 * Handles session state transitions, including backgrounding, reloading, and pausing sessions.
 * Also handles app background changes and notifies on state transitions.
 */
public class SessionTracker {

    /**
     * Stays -1 until the first pause, so a foreground change with no prior pause computes a gap of
     * about the whole epoch in seconds and always meets both thresholds.
     */
    private long lastPauseMillis = -1;
    private long minSessionGapSec;
    private long fetchThresholdSec;
    private boolean sessionActive;
    @Nullable
    private WeakReference<SessionListener> listenerRef;
    /**
     * Listener for receiving session start and stop events.
     */
    public interface SessionListener {
        void onSessionStarted();
        void onSessionStopped();
    }

    @Nullable
    private RuleBasedGoalTracker resetHandler;

    /**
     * Creates a session tracker that manages app session lifecycle events.
     * @param listener listener for sessions state
     * @param minSessionGapSec minimum time need to pass (in seconds) in order to start new session
     * @param fetchThresholdSec minimum time need to pass (in seconds) in order to make new fetch request
     */
    public SessionTracker(SessionListener listener, long minSessionGapSec, long fetchThresholdSec, @Nullable RuleBasedGoalTracker resetHandler) {
        // Held weakly, so a listener nobody else references can be collected and its callbacks
        // silently skipped; every call site checks get() before use.
        this.listenerRef = new WeakReference<SessionListener>(listener);
        this.minSessionGapSec = minSessionGapSec;
        this.fetchThresholdSec = fetchThresholdSec;
        this.sessionActive = true;
        this.resetHandler = resetHandler;
        // The constructor itself opens the first session, so the listener gets onSessionStarted
        // before the constructor returns.
        startSession();
    }

    /**
     * Handles app background state transitions and triggers appropriate session actions.
     * @param inBackground true if the app is in background, false if in foreground
     */
    public synchronized void onAppBackgroundChanged(boolean inBackground) {
        Logger.logDebug("setAppInBackground");

        SdkPreferences.getInstance().setAppInBackground(inBackground);

        if (inBackground) {
            // Pause only if session is still active
            if (sessionActive) {
                EventTracker.getInstance().onAppEnteredBg();
                pauseSession();
            }
        } else {
            sendForegroundState(true);
            EventTracker.getInstance().onAppEnteredFg();

            // Integer division truncates: a 59999 ms gap counts as 59 s, so a 60 s minimum is not
            // met.
            long timePassedSec = (System.currentTimeMillis() - lastPauseMillis) / 1000;
            // A new session needs both enough elapsed time and a session state manager that is
            // inactive or recovering; otherwise the paused session is resumed.
            if (timePassedSec >= this.minSessionGapSec &&
                    (!SessionStateManager.getInstance().isActive() || SessionStateManager.getInstance().isRecoveryState())) {

                // Strictly greater: with fetchThresholdSec 300, a gap of exactly 300 s restarts
                // without fetching.
                if (timePassedSec > this.fetchThresholdSec) {
                    Logger.logDebug("time passed: " + timePassedSec + " should fetch the data");
                    SdkCore.restart(false);
                } else {
                    Logger.logDebug("time passed: " + timePassedSec + " restart session without fetching the data");
                    // Runs off the calling thread, so this method returns before the session
                    // restarts and sessionActive may still be false meanwhile.
                    AsyncExecutor.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clean up current state and restart SDK with existing data
                                BroadcastBus.getInstance().dispatch(BroadcastBus.WALKME_SDK_PROMOTION_CALL_DISMISS, null);

                                UserData.reload();

                                EventTracker.getInstance().restart();
                                ElementStateTracker.reset();
                                if (resetHandler != null) {
                                    resetHandler.reload();
                                }

                                PromotionManager.getInstance().restartPromoData2();

                                // Stores the time of the last pause, not the current time, as the
                                // previous session's end.
                                SdkPreferences.getInstance().putUserValue(SdkPreferences.appPrefix, "user.last_session_end_ts", lastPauseMillis);

                                EventTracker.getInstance().onSessionStarted();

                                // Start a new session
                                startSession();
                            } catch (Exception e) {
                                Logger.logError("Failed to reset session " + e.getMessage());
                            }
                        }
                    });
                }
            } else {
                // Not enough time passed or session still active: resume the paused session
                resumeSession();
            }
        }
    }

    /** Emit broadcast with current foreground state */
    private void sendForegroundState(boolean isForeground) {
        Bundle b = new Bundle();
        b.putBoolean(BroadcastBus.WALKME_SDK_IS_APP_FOREGROUND, isForeground);
        BroadcastBus.getInstance().dispatch(BroadcastBus.WALKME_SDK_IS_APP_FOREGROUND, b);
    }

    /**
     * Pauses the current session and stops data sampling.
     * Suspends view tracking and sampling operations.
     */
    private void pauseSession() {
        sendForegroundState(false);

        Logger.logDebug("pauseSession");
        try {
            // Set before the calls that may throw, so the gap used on return to the foreground is
            // recorded even if stopping sampling fails.
            lastPauseMillis = System.currentTimeMillis();
            ImpressionSampler.getInstance().stopSampling();
            EventTracker.getInstance().refreshViewTracker();

        } catch (Exception | Error e) {
            Logger.logError("pauseSession " + e.getLocalizedMessage());
        } finally {
            // Listener notification and the state flag sit in finally, so they happen even when
            // the work above throws an Exception or Error.
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onSessionStopped();
            }
            sessionActive = false;
        }
    }

    /**
     * Resumes a paused session and reactivates data sampling.
     */
    private void resumeSession() {

        Logger.logDebug("session resumed");

        try {
            ImpressionSampler.getInstance().startSampling();
        } catch (Exception | Error e) {
            Logger.logError("startSession " + e.getLocalizedMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onSessionStarted();
            }
            sessionActive = true;
        }
    }

    /**
     * Stops the current session and terminates data sampling.
     * Performs cleanup operations and updates session state.
     */
    public void stopSession() {
        sendForegroundState(false);


        Logger.logDebug("stopSession");

        try {
            ImpressionSampler.getInstance().stopSampling();
            EventTracker.getInstance().restart();
            // Unlike the reload path, this records the stop time as the session end.
            SdkPreferences.getInstance().putUserValue(SdkPreferences.appPrefix, "user.last_session_end_ts", System.currentTimeMillis());
        } catch (Exception | Error e) {
            Logger.logError("stopSession " + e.getLocalizedMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onSessionStopped();
            }
            sessionActive = false;
        }
    }

    /**
     * Starts a new session and initializes data sampling.
     * Updates the session counter and begins tracking operations.
     */
    private void startSession() {
        Logger.logDebug("startSession");
        Logger.logDebug("##### New Session #####");
        try {
            updateSessionCounter();
            ImpressionSampler.getInstance().resetCounters();
            ImpressionSampler.getInstance().startSampling();
        } catch (Exception | Error e) {
            Logger.logError("startSession " + e.getLocalizedMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onSessionStarted();
            }
            sessionActive = true;
        }
    }

    /**
     * Updates the session counter based on the stored value, or on the promotion context if none is stored.
     */
    private void updateSessionCounter() {
        try {
            // Only a String value is incremented; a missing or non-String value falls back to the
            // session count from the promotion context, which may be null.
            Object sessionCounter = SdkPreferences.getInstance().getUserValue("WalkMeUser", "session_counter");
            String sessionCounterValue = null;
            if (sessionCounter instanceof String) {
                // A non-numeric string throws NumberFormatException, caught below, so neither the
                // user data nor the stored counter is updated.
                int sessionCounterInt = Integer.parseInt(((String) sessionCounter).trim());
                sessionCounterValue = Integer.toString(sessionCounterInt + 1);
            } else {
                PromotionLoader promoSnapshot = PromotionManager.getInstance().getPromoSnapshot();
                AppConfig appConfig = promoSnapshot != null ? promoSnapshot.getContext() : null;
                sessionCounterValue = appConfig != null ? appConfig.getSessionCount() : null;
            }
            UserData.getInstance().setSessionCount(sessionCounterValue);
            // May store null when neither the stored value nor the promotion context gives a
            // count.
            SdkPreferences.getInstance().putUserValue("WalkMeUser", "session_counter", sessionCounterValue);
        } catch (Exception e) {
            Logger.logError("failed to set session counter " + e.getMessage());
        }
    }
}
