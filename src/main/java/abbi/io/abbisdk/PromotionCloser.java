/*
 * Watches soft-keyboard visibility and relays the app's foreground state to registered listeners.
 * For the keyboard, each registered listener gets its own instance, which hooks a global-layout
 * listener onto the current window's content view. Each layout pass measures the covered part of
 * the window off the main thread and notifies the listener on the main thread only when visibility
 * flips. The static maps hold one keyboard instance and one bus listener per listener, and
 * registering again replaces the earlier entry.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * listen to KeyBoard status
 */
@TargetApi(16)
public class PromotionCloser implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Cleared by removeListener, so a notification already posted to the main thread finds null
     * and is dropped.
     */
    @Nullable
    private KeyboardToggleListener listener;

    /**
     * First child of the watched content container; when its view is gone, layout passes reuse the
     * last static height.
     */
    @Nullable
    private WeakReference<View> viewRef;

    /**
     * Pixels per dp for the activity's display; stays 1 when no content container was found.
     */
    private float density = 1;

    /**
     * Shared by all instances: the last measured keyboard height in pixels.
     */
    private static int keyboardHeight2 = 0;

    /**
     * Null until the first layout pass, so that pass always notifies the listener of the initial
     * state.
     */
    @Nullable
    private AtomicBoolean isKeyboardOpen = null;

    @NonNull
    private static HashMap<KeyboardToggleListener, PromotionCloser> listeners = new HashMap<>();

    /**
     * Keyed by listener, each with the bus listener that hands it the app's foreground state.
     */
    @NonNull
    private static HashMap<CloseListener, BroadcastBus.BroadcastListener> closeListeners = new HashMap<>();

    @Override
    public void onGlobalLayout() {
        // Measurement runs on the serial executor, while the listener call is posted back to the
        // main looper.
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    if(viewRef != null && viewRef.get() != null) {
                        Rect r = ViewLocator.getWindowVisibleDisplayFrame(viewRef.get());
                        // Keyboard height is root view height minus visible frame height; for
                        // example a 2000 px root with a 1200 px frame at density 2.5 gives 800 px,
                        // or 320 dp, which counts as shown because it is above 200 dp.
                        keyboardHeight2 = viewRef.get().getRootView().getHeight() - (r.bottom - r.top);
                    }

                    float dpHeight = keyboardHeight2 / density;
                    final boolean keyboardShown = dpHeight > 200;

                    // Only a change in visibility, or the first measurement, reaches the listener;
                    // repeated layouts with the keyboard in the same state are ignored.
                    if(isKeyboardOpen == null || isKeyboardOpen.get() != keyboardShown) {
                        if (isKeyboardOpen == null) isKeyboardOpen = new AtomicBoolean(keyboardShown);
                        else isKeyboardOpen.set(keyboardShown);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (listener != null && isKeyboardOpen != null) {
                                        listener.onToggle(isKeyboardOpen.get());
                                    }
                                } catch (Exception e) {
                                    Logger.logError("failed to call to onToggleSoftKeyboard " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception e) { Logger.logError("failed to getWindowVisibleDisplayFrame " + e.getMessage()); }
            }
        });
    }

    public static int getKeyboardHeight() {
        return keyboardHeight2;
    }

    public static void register(@NonNull WeakReference<Activity> activity, KeyboardToggleListener listener) {
        Logger.logDebug("KeyboardUtils() add - KeyboardToggleListener");
        // Removing first keeps one instance per listener and detaches the old one from its view
        // tree; nothing is registered when the activity is already gone.
        unregister(listener);

        //check if activity != null
        if (activity.get() != null)
            listeners.put(listener, new PromotionCloser(activity.get(), listener));
    }

    public static void unregister(KeyboardToggleListener listener) {
        Logger.logDebug("KeyboardUtils() remove - KeyboardToggleListener");

        if(listeners.containsKey(listener)) {
            listeners.get(listener).removeListener();
            listeners.remove(listener);
        }
    }

    /**
     * Forgets the last measured keyboard height; the next layout pass measures it again.
     */
    public static void reset() {
        keyboardHeight2 = 0;
    }

    /**
     * Reports the app going to the background or coming back (the session tracker's foreground
     * broadcast) to the listener, on the main thread, until it is unregistered.
     */
    public static void register(@NonNull WeakReference<Activity> activity, @NonNull final CloseListener listener) {
        // Dropping an earlier bus listener for the same listener avoids duplicate callbacks.
        unregister(listener);
        BroadcastBus.BroadcastListener busListener = new BroadcastBus.BroadcastListener() {
            @Override
            public void onBroadcast(final String action, final Bundle data) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The foreground flag is read from the bundle under the action name and is
                        // true when missing.
                        listener.onAppStateChanged(data.getBoolean(action, true));
                    }
                });
            }
        };
        closeListeners.put(listener, busListener);
        BroadcastBus.getInstance().register(busListener, BroadcastBus.WALKME_SDK_IS_APP_FOREGROUND);
    }

    public static void unregister(@NonNull CloseListener listener) {
        BroadcastBus.BroadcastListener busListener = closeListeners.remove(listener);
        if (busListener != null) BroadcastBus.getInstance().unregister(busListener);
    }

    public static void forceCloseKeyboard(@NonNull View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) { Logger.logError("forceCloseKeyboard " + e.getMessage()); }
    }

    public static void forceCloseActiveKeyboard() {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if(activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                // With no focused view, a new View built on the activity supplies the window
                // token.
                if (view == null) view = new View(activity);
                if(imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) { Logger.logError("forceCloseKeyboard " + e.getMessage()); }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void removeListener() {
        Logger.logDebug("KeyboardUtils() remove - removeListener");

        listener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && viewRef != null && viewRef.get() != null && viewRef.get().getViewTreeObserver() != null)
            viewRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Watches the root one below the top when a popup is shown, otherwise the front root. Without
     * an action bar it looks for the android.R.id.content container in that root; with one, or
     * when that lookup finds nothing, the root itself is used, and the content view of the
     * activity's decor view is the last fallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public PromotionCloser(
            @NonNull Activity activity,
            @Nullable KeyboardToggleListener listener) {

        this.listener = listener;

        View rootView = DisplayUtils.getFrontRootView();

        if (DisplayUtils.isPopupShown()) {
            List<View> viewList = DisplayUtils.getRootViews();
            if (viewList.size() > 1)
                rootView = viewList.get(viewList.size() - 2); //return previous view
        }
        ViewGroup contentViewGroup = null;
        boolean hasActionBar = JsonUtils.hasActionBar(activity);

        if(rootView != null && !hasActionBar)
            contentViewGroup = (ViewGroup) rootView.findViewById(android.R.id.content);

        if (contentViewGroup == null)
            contentViewGroup = (ViewGroup) rootView;

        if (contentViewGroup == null) {
            View peekDecorView = activity.getWindow().peekDecorView(); //try to search from Activity
            if (peekDecorView != null)
                contentViewGroup = (ViewGroup) peekDecorView.findViewById(android.R.id.content);
        }

        // With no container or no children, no layout listener is added and this instance never
        // reports.
        if (contentViewGroup != null && contentViewGroup.getChildCount() > 0) {
            viewRef = new WeakReference<>(contentViewGroup.getChildAt(0));
            if (contentViewGroup.getViewTreeObserver() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                contentViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);

            density = activity.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Called on the main thread with the new visibility, once per change.
     */
    public interface KeyboardToggleListener {
        void onToggle(boolean isKeyboardShown);
    }

    public interface CloseListener {
        /**
         * Called on the main thread when the app goes to the background (false) or comes back.
         */
        void onAppStateChanged(boolean isForeground);
    }
}
