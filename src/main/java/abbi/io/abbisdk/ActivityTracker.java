/*
 * Relays activity lifecycle events to a WalkMeWindowCallback, which hooks the window and its
 * layout, and answers layout-driven UI refresh requests. The enabled flag gates starting and
 * ending an activity. Stopping an activity detaches it whether or not tracking is enabled. Refresh
 * calls reach refreshUi through the UiRefreshListener this object hands to the callback.
 */
package abbi.io.abbisdk;

import android.app.Activity;

public class ActivityTracker implements UiRefreshListener{

    private boolean enabled = true;
    private WalkMeWindowCallback layoutTracker;

    public ActivityTracker() {
        // Passing this as the UiRefreshListener means layout changes seen by the callback's
        // LayoutChangeTracker come back to refreshUi.
        this.layoutTracker = new WalkMeWindowCallback(this);
    }

    /**
     * Clears the flag first, then restores only the activity SdkManager reports as current, so
     * other started activities keep their hooks.
     */
    public void stopTracking2() {
        Logger.logDebug("stopTracking() called");
        enabled = false;
        if(layoutTracker != null) {
            Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
            if(currentActivity != null) {
                layoutTracker.restoreActivity(currentActivity);
            }
        }
    }

    public void resumeTracking() {
        // Only flips the flag; an activity that started while tracking was off stays unattached
        // until its next onActivityStarting.
        enabled = true;

    }

    public void onActivityStarting(Activity activity) {
        String className = activity.getClass().getCanonicalName();
        if(!enabled) {
            Logger.logVerbose("activityStarting() tracking for %s disabled.", className);
            return;
        }

        if(layoutTracker != null) {
            layoutTracker.attachActivity(activity);
        }

        Logger.logVerbose("activityStarting() called for %s", className);
    }

    public void onActivityEnding(Activity activity) {
        String className = activity.getClass().getCanonicalName();
        if(!enabled) {
            Logger.logDebug("activityEnding() tracking for %s disabled.", className);
            return;
        }

        Logger.logVerbose("activityEnding() called for %s", className);
        if(layoutTracker != null) {
            layoutTracker.restoreActivity(activity);
        }

    }

    /**
     * Not gated by enabled, so detaching still happens after stopTracking2.
     */
    public void onActivityStopped(Activity activity) {
        if(layoutTracker != null) {
            layoutTracker.detachActivity(activity);
        }
    }

    @Override
    public void refreshUi() {
        // Any exception is logged and swallowed, so a failed refresh never reaches the caller.
        try {
            if(SdkManager.getInstance().getCurrentActivity() == null) {
                Logger.logWarn("couldn't find instance of current activity. UI won't be updated.");
                return;
            }

            EventTracker.getInstance().sendViewTransition();
            // Hooks are refreshed only while UserData reports an active ad; the view transition is
            // sent either way.
            if(UserData.getInstance().hasActiveAd() && layoutTracker != null) {
                layoutTracker.refreshHooks();
            }
        } catch (Exception ex) {
            Logger.logError("something went wrong. error: %s", ex.getMessage());
        }

    }
}
