/*
 * Window callback hook attached to each activity that turns touches, back presses and focus
 * changes into EventTracker events. The constructor's LayoutChangeTracker registers this object
 * with CaptureViewsMapper, so mapped touches arrive in onMappedViewTouch2. Pagers, adapter views
 * and web views report transitions or URLs; other views report a text change and a click. Raw
 * touches go to TouchListenerRegistry and a gesture recorder before normal dispatch.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class WalkMeWindowCallback extends ActivityCallbackHook implements CaptureViewsMapper.MappedViewTouchListener {

    private final TouchGestureTracker touchRecorder = new TouchGestureTracker();
    private LayoutChangeTracker layoutTracker;
    @Nullable
    private WeakReference<View> lastView;


    public WalkMeWindowCallback(UiRefreshListener uiTracker) {
        // The tracker registers this object weakly with CaptureViewsMapper, so the owner must keep
        // this callback referenced.
        layoutTracker = new LayoutChangeTracker(this, uiTracker);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        // The base hook is attached before the layout listener, whose attach also starts the first
        // view mapping.
        layoutTracker.attachLayoutListener(activity);
    }

    @Override
    public void restoreActivity(Activity activity) {
        super.restoreActivity(activity);
        layoutTracker.detachLayoutListener(activity);
    }

    @Override
    public void detachActivity(Activity activity) {
        super.detachActivity(activity);
    }

    @Override
    public boolean onMappedViewTouch2(View view, int x, int y, boolean isTouchDown) {
        Logger.logDebug("on mapped view touch");
        final WeakReference<View> viewRef = new WeakReference<>(view);
        try {
            boolean hasActivated = false;
            // These three kinds count as activated, which skips text and click reporting below.
            if (viewRef.get() instanceof ViewPager) {
                hasActivated = true;
                EventTracker.getInstance().sendTabbedViewTransition(((ViewPager) viewRef.get()).getCurrentItem());
            } else if (viewRef.get() instanceof AdapterView) {
                hasActivated = true;
                EventTracker.getInstance().sendListOrRecyclerViewTransition(((AdapterView) viewRef.get()).getSelectedItemPosition());
            } else if (viewRef.get() instanceof WebView) {
                hasActivated = true;
                Handler handler = new Handler(Looper.getMainLooper());
                // use handler to obtain it on ui thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be collected before the posted runnable runs, so the
                        // reference is checked again.
                        if (viewRef != null && viewRef.get() != null) {
                            String customData = ((WebView) viewRef.get()).getUrl();
                            EventTracker.getInstance().sendInteraction(EventTracker.ElementType.WEBVIEW, customData, "");
                        }
                    }
                });
            }

            // Called for every mapped touch, whatever kind of view it was.
            ElementStateTracker.getInstance().onViewInteracted(viewRef, x ,y);
            if (isTouchDown && !hasActivated) {
                reportTextChange(viewRef.get());
                reportViewClick(viewRef.get());
                Logger.logDebug("onMappedViewTouch() called. new current View: %s", EventTracker.getInstance().getCurrentView());
            }
        } catch (Exception ex) {
            Logger.logError("onMappedViewTouch() exception at: %s", ex.getMessage());
        }
        // Always false, so CaptureViewsMapper goes on to the app's saved listener.
        return false; // call previous user touch listener (if any)
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_UP is handled; ACTION_DOWN always passes to the base
        // callback.
        if (SdkManager.getInstance().isStarted() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // While the session is active and ready, back is consumed without sending any event.
            if(SessionStateManager.getInstance().isActiveAndReady()) {
                return true;
            }

            EventTracker.getInstance().sendViewTransition();
            // With an active promotion view, the press is broadcast and consumed, after the view
            // transition has been sent.
            if(PromotionRunner.getInstance().hasActiveView()) {
                BroadcastBus.getInstance().dispatch("walkme.sdk.BACK_BUTTON_PRESSED", null);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent) {
        // Registry, then recorder, then the base dispatch; recorder exceptions are caught so the
        // base dispatch still runs.
        TouchListenerRegistry.getInstance().dispatchTouchEvent(touchEvent);
        recordTouch(touchEvent);

        return super.dispatchTouchEvent(touchEvent);
    }

    private void recordTouch(MotionEvent touchEvent) {
        try {
            touchRecorder.onTouchEvent(touchEvent);
        } catch (Exception ex) {
            Logger.logError("dispatchTouchEvent() exception at: %s", ex.getMessage());
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (SdkManager.getInstance().isStarted()) {
            EventTracker.getInstance().sendViewTransition();
        }
        return super.onPreparePanel(featureId, view, menu);
    }


    /**
     * Text and button views report their first text and label; other views report their label and
     * simple class name.
     */
    private void reportViewClick(@Nullable View currentView) {
        if (currentView != null) {
            EventTracker.ElementType elementType = EventTracker.ElementType.fromView(currentView);
            String identifier = "";
            String customData = "";

            if (elementType == EventTracker.ElementType.TEXT || elementType == EventTracker.ElementType.BUTTON) {
                identifier = DisplayUtils.getFirstText(new WeakReference<View>(currentView));
                customData = DisplayUtils.getViewLabel(currentView);
            } else {
                identifier = DisplayUtils.getViewLabel(currentView);
                customData = currentView.getClass().getSimpleName();
            }
            EventTracker.getInstance().sendInteraction(elementType, identifier, customData);
        }
    }

    private void reportTextChange(@Nullable View currentView) {
        // Reports the text view just touched when it differs from the last touched view. lastView
        // is overwritten on every call, even with null.
        if (currentView != null && lastView != null && lastView.get() != null &&
                !lastView.get().equals(currentView) && EventTracker.ElementType.fromView(currentView) == EventTracker.ElementType.TEXT) {
            TextView txtView = (TextView) currentView;
            String txtId = DisplayUtils.getFirstText(new WeakReference<View>(txtView));
            String txt = DisplayUtils.getViewLabel(txtView);
            EventTracker.getInstance().sendInteraction(EventTracker.ElementType.TEXT, txtId, txt);
        }
        lastView = new WeakReference<View>(currentView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.logDebug("on window focus");
        // Losing focus triggers a remap and UI refresh; gaining focus sends a view transition only
        // if the SDK is started.
        if (!hasFocus) {
            layoutTracker.triggerUpdate();
        } else if (SdkManager.getInstance().isStarted()) {
            EventTracker.getInstance().sendViewTransition();
        }

        if (SdkManager.getInstance().getCurrentActivity() != null) {
            TouchListenerRegistry.getInstance().dispatchVisibilityChange(hasFocus);
        }
    }
}
