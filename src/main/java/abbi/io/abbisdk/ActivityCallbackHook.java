/*
 * Puts this object between an activity's window and the Window.Callback it had, so that window
 * events pass through here and go on to the saved callback of whichever root view is in front.
 * attachActivity and refreshHooks save the activity's own callback in callbackMap and install this
 * object. collectViews records, in hookedViews, the callback that each other root view carried.
 * Each callback method asks getActiveCallback for a target and returns false or null when there is
 * none. restoreActivity puts the recorded callbacks back and detachActivity drops the saved entry,
 * so restore has to run first.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ActivityCallbackHook implements Window.Callback {

    /**
     * Holds one entry per root view whose original callback was recorded. collectViews avoids
     * duplicates by comparing views, but attachActivity adds the decor view without that check.
     * Only restoreActivity empties the list.
     */
    private List<ViewHook> hookedViews = new ArrayList<>();

    /**
     * Holds the activity most recently passed to attachActivity, and getOriginalCallback looks up
     * that activity's saved callback. It starts with no referent, so lookups return null until an
     * attach.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Keys are fresh WeakReference objects, and WeakReference uses identity equality, so
     * saveCallback first removes any entry already held for the same activity.
     */
    private Map<WeakReference<Activity>, Window.Callback> callbackMap = new HashMap<>();

    /**
     * Being static, it is shared by every instance, and it guards only the check-and-install in
     * attachActivity.
     */
    private static final Object lock = new Object();

    /**
     * Pairs a root view with the Window.Callback it had before hooking, both held weakly. getView
     * and getCallback return null once the referent has been collected.
     */
    class ViewHook {

        private WeakReference<View> viewRef;

        @Nullable
        private WeakReference<Window.Callback> callbackRef;

        public ViewHook(@NonNull View view) {

            viewRef = new WeakReference<View>(view);

            Window.Callback originalCallback = DisplayUtils.getWindowCallback(view);

            // A view that already carries this hook must not record the hook as its original, or
            // restoreActivity would set the hook back onto that view. In that case the stored
            // reference holds null.
            if (originalCallback != null && originalCallback.equals(ActivityCallbackHook.this)) {
                // this is hooked view
                originalCallback = null;
            }

            callbackRef = new WeakReference<Window.Callback>(originalCallback);
        }

        @Nullable
        public Window.Callback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        @Nullable
        public View getView() {
            return viewRef.get();
        }

        /**
         * Refreshes the view reference and adopts the view's current callback as its original.
         * When that callback is this hook (compared by identity), the callback recorded earlier is
         * kept.
         */
        public void rebind(@NonNull View view) {

            viewRef = new WeakReference<View>(view);

            Window.Callback callback = DisplayUtils.getWindowCallback(view);

            if (callback != ActivityCallbackHook.this) {
                callbackRef = new WeakReference<Window.Callback>(callback);
            }
        }
    }

    /**
     * Records the activity as current, saves its existing window callback and installs this hook,
     * but only when the window exists and does not already carry the hook. If the decor view is
     * not created yet, the callback is saved but the hook is not installed, and a later
     * refreshHooks can install it. Any exception is logged and swallowed.
     */
    public void attachActivity(Activity activity) {
        try {

            this.activityRef = new WeakReference<Activity>(activity);

            if (activity.getWindow() != null &&
                    (activity.getWindow().getCallback() == null ||
                            !activity.getWindow().getCallback().equals(this))) {

                // The test is repeated inside the static lock so that two threads cannot both save
                // and install.
                synchronized (lock) {

                    if (activity.getWindow().getCallback() == null ||
                            !activity.getWindow().getCallback().equals(this)) {

                        // This has to happen before setCallback(this), otherwise the saved
                        // callback would be this hook itself.
                        saveCallback(activity, activity.getWindow().getCallback());

                        View decor = activity.getWindow().peekDecorView();

                        if (decor != null) {

                            // The ViewHook is built before setCallback runs, so it records the
                            // decor view's pre-hook callback rather than this hook.
                            this.hookedViews.add(new ViewHook(decor));

                            activity.getWindow().setCallback(this);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Logger.logError("failed to start " + ex.getMessage());
        }
    }

    /**
     * Drops the saved callback for this activity and also purges entries whose activity was
     * collected, but it leaves the window untouched. If it runs before restoreActivity,
     * findCallback returns null and the window is left with a null callback.
     */
    public void detachActivity(Activity activity) {
        removeCallbacks(activity);
    }

    /**
     * Each root view that still exists and has a recorded callback gets that callback back, and
     * then the list is emptied. The activity's window callback is replaced by the one saved for
     * it, which is null if nothing was saved.
     */
    public void restoreActivity(Activity activity) {

        try {

            for (ViewHook viewHook : this.hookedViews) {

                if (viewHook.getView() != null && viewHook.getCallback() != null) {
                    DisplayUtils.setWindowCallback(viewHook.getView(), viewHook.getCallback());
                }
            }

            // The list is cleared even of views that were collected or whose callback was null, so
            // a later collectViews starts from nothing.
            this.hookedViews.clear();

            if (activity != null && activity.getWindow().getCallback() != null
                    && activity.getWindow().getCallback().equals(this)) {

                // Uses the argument to find the saved callback.
                activity.getWindow().setCallback(findCallback(activity));
            }

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Nullable
    private Window.Callback getOriginalCallback() {
        // Uses activityRef rather than an argument, so after several attaches it answers only for
        // the last attached activity.
        Activity activity = activityRef.get();

        return findCallback(activity);
    }

    /**
     * When the frontmost root view is the attached activity's decor view, the activity's saved
     * callback wins. Otherwise the hooked views are scanned for the one equal to the front view.
     * The scan skips empty groups, and groups whose first child belongs to an activity without
     * window focus or with an inactive window. With no match, or on any exception, it falls back
     * to the saved callback, which may be null.
     */
    @Nullable
    private Window.Callback getActiveCallback() {

        try {
            View view = DisplayUtils.getFrontRootView();

            if (activityRef.get() != null &&
                    activityRef.get().getWindow() != null &&
                    activityRef.get().getWindow().peekDecorView() != null &&
                    activityRef.get().getWindow().peekDecorView().equals(view)) {

                return getOriginalCallback();
            }

            for (ViewHook viewHook : this.hookedViews) {

                View v = viewHook.getView();

                if (v instanceof ViewGroup) {

                    ViewGroup vg = (ViewGroup) v;

                    if (vg.getChildCount() == 0) {
                        // an empty root is skipped
                        continue;
                    }

                    if (vg.getChildCount() > 0) {
                        View child = vg.getChildAt(0);

                        // Only the first child's context is checked, so a root whose content has a
                        // non-activity context is never skipped by this test.
                        if (child.getContext() instanceof Activity) {

                            Activity activity = (Activity) child.getContext();

                            if (!activity.hasWindowFocus() ||
                                    (activity.getWindow() != null && !activity.getWindow().isActive())) {
                                // the activity UI is not active.
                                continue;
                            }
                        }
                    }
                }

                // A view whose recorded callback is null or collected is never chosen, even when
                // it is in front.
                if (v != null && viewHook.getCallback() != null && v.equals(view)) {
                    return viewHook.getCallback();
                }
            }

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return getOriginalCallback();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every forwarding method below follows this pattern: it picks a target afresh for each
        // call, forwards the call, and reports false (not handled) or null when there is no
        // target.
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchKeyEvent(event) : false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchKeyShortcutEvent(event) : false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchTouchEvent(event) : false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchTrackballEvent(event) : false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchGenericMotionEvent(event) : false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.dispatchPopulateAccessibilityEvent(event) : false;
    }

    @Nullable
    @Override
    public View onCreatePanelView(int featureId) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.onCreatePanelMenu(featureId, menu) : false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.onPreparePanel(featureId, view, menu) : false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.onMenuOpened(featureId, menu) : false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback callback = getActiveCallback();
        return callback != null ? callback.onMenuItemSelected(featureId, item) : false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onContentChanged();
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only this forward is wrapped, so an exception thrown by the target's focus handler is
        // logged instead of propagating.
        try {
            Window.Callback callback = getActiveCallback();

            if (callback != null) {
                callback.onWindowFocusChanged(hasFocus);
            }
        } catch (Exception ex) {
            Logger.logError("failed to handle with onWindowFocusChanged " + ex.getMessage());
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window.Callback callback = getActiveCallback();

        if (callback != null)
            callback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        Window.Callback callback = getActiveCallback();

        return callback != null ? callback.onSearchRequested() : false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        Window.Callback callback = getActiveCallback();

        return callback != null ? callback.onSearchRequested(searchEvent) : false;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Window.Callback cb = getActiveCallback();

        return cb != null ? cb.onWindowStartingActionMode(callback) : null;
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        Window.Callback cb = getActiveCallback();

        return cb != null ? cb.onWindowStartingActionMode(callback, type) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        Window.Callback callback = getActiveCallback();

        if (callback != null) {
            callback.onActionModeFinished(mode);
        }
    }

    /**
     * Records the callback of every current root view not tagged WALKME_VIEW. A view already in
     * hookedViews is rebound rather than added again. A new view is kept only if it has a non-null
     * callback other than this hook, so views without a callback are never tracked. Views that
     * have left the screen stay in the list until restoreActivity clears it.
     */
    private void collectViews() {

        List<View> currentViews = DisplayUtils.getRootViews();

        if (!currentViews.isEmpty()) {

            for (View v : currentViews) {

                // The tag is compared with equals against the string, so only a tag equal to
                // "WALKME_VIEW" is skipped.
                if (v.getTag() != null && v.getTag().equals("WALKME_VIEW")) {
                    continue;
                }

                boolean alreadyHooked = false;

                for (ViewHook viewHook : hookedViews) {

                    if (viewHook.getView() != null && viewHook.getView().equals(v)) {
                        // view is already hooked.
                        // make sure the view reference is actual.
                        viewHook.rebind(v);
                        alreadyHooked = true;
                        break;
                    }
                }

                if (!alreadyHooked) {

                    ViewHook newViewHook = new ViewHook(v);

                    if (newViewHook.getCallback() != null &&
                            newViewHook.getCallback() != this) {

                        // hook only views whose original callback is not this hook
                        this.hookedViews.add(newViewHook);
                    }
                }
            }
        }
    }

    /**
     * Rescans the root views, then reinstalls the hook if something replaced the activity's
     * callback since attach. The replacement is saved as the new original, so events keep reaching
     * it. Nothing changes on the window if no activity is attached or its callback is null.
     */
    public void refreshHooks() {

        try {

            collectViews();

            if (activityRef.get() != null && activityRef.get().getWindow() != null) {

                Window.Callback originalCallback = activityRef.get().getWindow().getCallback();

                if (originalCallback != null && !originalCallback.equals(this)) {
                    saveCallback(activityRef.get(), originalCallback);
                    activityRef.get().getWindow().setCallback(this);
                }
            }

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Scans the saved entries linearly and skips those whose activity was collected. saveCallback
     * is the only writer and keeps at most one live entry per activity, so at most one entry can
     * match. The result is null for a null activity, for no entry, or after an exception.
     */
    @Nullable
    private Window.Callback findCallback(@Nullable Activity activity) {

        if (activity == null) return null;

        Window.Callback callback = null;

        try {

            for (Map.Entry<WeakReference<Activity>, Window.Callback> entry : callbackMap.entrySet()) {

                if (entry.getKey().get() != null &&
                        entry.getKey().get().equals(activity)) {

                    callback = entry.getValue();
                }
            }

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return callback;
    }

    /**
     * Replaces the entry for this activity, and as a side effect purges entries whose activity was
     * collected.
     */
    private void saveCallback(@NonNull Activity activity, @NonNull Window.Callback callback) {
        try {
            removeCallbacks(activity);
            callbackMap.put(new WeakReference<Activity>(activity), callback);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Removes entries whose activity equals the argument, plus any whose referent was collected.
     * Removal goes through the iterator, so the map is not changed behind the loop.
     */
    private void removeCallbacks(@NonNull Activity activity) {

        try {

            for (Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> iterator = callbackMap.entrySet().iterator();
                 iterator.hasNext(); ) {

                Map.Entry<WeakReference<Activity>, Window.Callback> entry = iterator.next();

                if (entry.getKey().get() == null ||
                        entry.getKey().get().equals(activity)) {

                    iterator.remove();
                }
            }

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }
}
