/*
 * Records walkthrough steps from the user's touches on native views and WebView content, and keeps
 * a screenshot for each step. Touches arrive through onMappedViewTouch2 and onElementCaptured once
 * onStart has registered this object with CaptureViewsMapper. A WebView touch instead arms
 * WebViewBridge, so onElementClicked receives the page element later. Each step is appended to
 * capturedSteps, and its screenshot is stored under the list size right after the append, which
 * keeps the two collections aligned by position. Some paths also draw a spotlight overlay over the
 * captured view, and dismiss hands both collections to the callback.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CaptureViewsMapper2 extends CaptureViewMapper implements CaptureViewsMapper.MappedViewTouchListener, WMJsBridgeInterface.ElementClickListener, View.OnTouchListener {

    /**
     * Steps in capture order; a step's screenshot key is its one-based position, so the third
     * step's image sits under "3".
     */
    @NonNull
    private final ArrayList<WalkthroughElement> capturedSteps = new ArrayList<>();
    /**
     * Screenshots keyed by step number as a string; a step has no entry when screenshot mode is
     * "off" or taking the screenshot failed.
     */
    @NonNull
    private final HashMap<String, byte[]> screenshots;

    /**
     * Overlay attached by showOverlay, kept so dismissOverlay and removeOverlay detach that same
     * instance.
     */
    @Nullable
    private RelativeLayout overlayLayout2;
    /**
     * Spotlight area of the overlay; its bounds decide whether a touch on the overlay passes
     * through.
     */
    @Nullable
    private SpotlightTarget overlayInfo;
    @Nullable
    private WeakReference<ViewGroup> overlayParentRef;

    /**
     * Activity current at construction, held weakly; the helpers fall back to SdkManager's current
     * activity once it is gone.
     */
    private WeakReference<Activity> activityRef;
    /**
     * WebView whose touch armed the JS bridge; onElementClicked drops the click when this is null
     * or its view is gone.
     */
    @Nullable
    private WeakReference<WebView> webViewRef = null;
    /**
     * View tag key whose Boolean value marks a view as being inside a dialog.
     */
    private final int onDialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;


    public CaptureViewsMapper2(CaptureCallback callback) {
        super(callback);
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        activityRef = new WeakReference<>(activity);

        screenshots = new HashMap<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        CaptureViewsMapper.getInstance().addListener(this);
    }

    /**
     * Undoes onStart: the overlay is detached without notifying the callback, bridge capture is
     * switched off, and this object stops receiving mapped-view events.
     */
    @Override
    public void onStop() {
        super.onStop();

        removeOverlay();
        onStopOverlays();

        disableCapture();

        CaptureViewsMapper.getInstance().removeListener(this);

    }

    /**
     * Entry for an element chosen elsewhere: a WebView goes through captureHybridStep with the
     * overlay shown, and any other view is stored with a synchronous screenshot and then
     * spotlighted.
     */
    @Override
    public void onElementCaptured(View view, @Nullable ElementDescription step, int id, int coordinatedIndex, boolean clicked) {

        if (view instanceof WebView) {
            captureHybridStep(step, (WebView) view, true);
            return;
        }

        Logger.logWarn("onMappedViewTouch() current activity returned null.");
        captureElement(view, true);
        showOverlay(view, null);
    }

    @Override
    public void dismiss() {
        onStopOverlays();

        if (this.callback != null) {
            this.callback.onDataReady(this.capturedSteps, this.screenshots);
        }
    }

    @Override
    protected void onStopOverlays() {
        super.onStopOverlays();
    }


    /**
     * Returns true only for a view tagged as on a dialog, after showing the capture overlay; every
     * other path returns false. The dialog decision comes from the view tag, not from the
     * isOnDialog argument.
     */
    @Override
    public boolean onMappedViewTouch2(@NonNull View mappedView, int touchLocationX, int touchLocationY, boolean isOnDialog) {
        Object tag = mappedView.getTag(this.onDialogTagKey);

        // A missing tag counts as not on a dialog; the value is read a second time and unboxed, so
        // it must be a Boolean.
        if (tag != null && (Boolean) mappedView.getTag(this.onDialogTagKey)) {
            showCaptureOverlay(touchLocationX, touchLocationY, mappedView, true);
            return true;
        }

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity == null) {
            Logger.logWarn("onMappedViewTouch() current activity returned null.");
            return false;
        }

        // A WebView touch only arms the JS bridge; the step is recorded later in onElementClicked,
        // once the page reports the element that was clicked.
        if (mappedView instanceof WebView) {
            this.webViewRef = new WeakReference<>((WebView) mappedView);
            enableCapture();
            return false;
        } else {
            // Cleared so a late onElementClicked for an earlier WebView finds no target and is
            // dropped.
            this.webViewRef = null;
        }

        // The step is stored here, and captureElement(..., false) below only notifies the
        // callback, so the step is not added twice.
        try {
            WalkthroughElement step = new WalkthroughElement(mappedView, activity);
            this.capturedSteps.add(step);
            final RectF bounds = DisplayUtils.getViewRectOnScreen(mappedView);
            // The key is fixed before the post: with two steps already stored the new one gets
            // "3", even if another step is added before the runnable runs.
            final String key = Integer.toString(this.capturedSteps.size());

            AdConfig appDef = SdkManager.getInstance().getAppData();
            if (appDef != null && !appDef.getScreenshotMode().equals("off")) {
                // The screenshot is deferred to the main looper and may land after this method
                // returns; a failure leaves no entry for that key.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            screenshots.put(key, JsonUtils.takeScreenshot(bounds));
                        } catch (Exception e) {
                            Logger.logError("failed to take a screenshot " + e.getMessage());
                        }
                    }
                });

            }

            captureElement(mappedView, false);

        } catch (Exception e) {
            Logger.logError("message: " + e.getMessage());
        }


        return false;
    }

    /**
     * With noHistory true the view becomes a new step plus a synchronous screenshot; with false
     * nothing is stored and only onElementReady runs. Either way, a missing activity returns
     * before the callback.
     */
    private void captureElement(View view, boolean noHistory) {
        Activity currentActivity = this.activityRef.get() != null ? this.activityRef.get() : SdkManager.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        try {
            if (noHistory) {
                WalkthroughElement element = new WalkthroughElement(view, currentActivity);
                this.capturedSteps.add(element);
                AdConfig appDef = SdkManager.getInstance().getAppData();
                if (appDef != null && !appDef.getScreenshotMode().equals("off")) {
                    this.screenshots.put(Integer.toString(this.capturedSteps.size()), JsonUtils.takeScreenshot(DisplayUtils.getViewRectOnScreen(view)));
                }
            }

            if (this.callback != null) {
                callback.onElementReady(null, view);
            }

        } catch (Exception e) {
            Logger.logError("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }

    }

    /**
     * Stores a web element as a step on the given WebView. A null step does nothing; a step
     * without a web element description, or with no activity, is not stored but is still reported
     * to the callback.
     */
    private void captureHybridStep(@Nullable ElementDescription step, @NonNull WebView webview, boolean showOverlay) {
        if (step == null) {
            return;
        }

        try {

            // Prefers the WebView's own context when it is an Activity, otherwise the SDK's
            // current activity.
            Activity activity = webview.getContext() instanceof Activity && webview.getContext() != null ? (Activity) webview.getContext() : SdkManager.getInstance().getCurrentActivity();

            ElementInfo elementInfo = step.getWebElemDesc();

            if (elementInfo != null && activity != null) {

                WalkthroughElement hybridStep = new WalkthroughElement(webview, activity, elementInfo, elementInfo.getType(), elementInfo.getLabel());
                capturedSteps.add(hybridStep);

                AdConfig appDef = SdkManager.getInstance().getAppData();
                if (appDef != null && !appDef.getScreenshotMode().equals("off")) {
                    // The screenshot covers the element frame reported by the page, not the whole
                    // WebView.
                    screenshots.put(Integer.toString(capturedSteps.size()), JsonUtils.takeScreenshot(elementInfo.getFrame()));
                }

                if (showOverlay) {
                    showOverlay(webview, elementInfo.getFrame());
                }
            }

            if (callback != null) {
                callback.onElementReady(step, webview);
            }

        } catch (Exception e) {
            Logger.logError("Can't handle new hybrid step: " + e.getMessage());
        }

    }

    /**
     * Draws a full-size RelativeLayout with a spotlight over the view, or over frame when one is
     * given for a web element inside the WebView. Capture is disabled first so page clicks are not
     * recorded while the overlay is up; with no current activity nothing else happens.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showOverlay(@NonNull final View mappedView, @Nullable RectF frame) {
        disableCapture();

        final Activity currentActivity = SdkManager.getInstance().getCurrentActivity();

        if (currentActivity == null) {
            return;
        }

        int[] viewLocation = new int[2];
        mappedView.getLocationInWindow(viewLocation);
        SpotlightDrawable spotlightDrawable;

        if (frame == null) {
            this.overlayInfo = new SpotlightTarget(currentActivity, mappedView);
        } else {
            this.overlayInfo = new SpotlightTarget(currentActivity, mappedView, frame);
        }

        spotlightDrawable = new SpotlightDrawable(this.overlayInfo);

        // create the overlay layout for the dialog
        this.overlayLayout2 = new RelativeLayout(currentActivity);
        this.overlayLayout2.setTag("WALKME_VIEW");

        // The parent must be stored before buildLayoutParams runs, because that method reuses it
        // instead of looking it up again.
        this.overlayParentRef = new WeakReference<>(findOverlayParent());
        this.overlayLayout2.setLayoutParams(buildLayoutParams());


        DisplayUtils.setViewBackground(this.overlayLayout2, spotlightDrawable);
        this.overlayLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, @NonNull MotionEvent event) {
                boolean tag = false;
                // A touch inside the spotlight removes the overlay, marks the event so
                // CaptureViewsMapper ignores it, and returns false so it reaches the view
                // underneath; a touch anywhere else returns true and is consumed.
                if (overlayInfo != null && overlayInfo.getBounds().contains(event.getX(), event.getY())) {
                    tag = true;
                    dismissOverlay();
                    CaptureViewsMapper.getInstance().markIgnoredEvent(event);
                }
                return !tag;
            }
        });


        // Without a parent the overlay is built but never attached.
        if (this.overlayParentRef.get() != null) {
            this.overlayParentRef.get().addView(this.overlayLayout2);
        }
    }

    /**
     * Detaches the overlay and tells the callback that capture has started again.
     */
    private void dismissOverlay() {
        if (this.overlayParentRef != null && this.overlayParentRef.get() != null) {
            this.overlayParentRef.get().removeView(overlayLayout2);
        }

        if (this.callback != null) {
            this.callback.onCaptureStarted();
        }
    }

    /**
     * Removal for onStop that, unlike dismissOverlay, does not notify the callback.
     */
    private void removeOverlay() {
        if (this.overlayParentRef != null && this.overlayParentRef.get() != null && this.overlayLayout2 != null) {
            this.overlayParentRef.get().removeView(overlayLayout2);
        }
    }

    /**
     * Never consumes a touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Capture path that stores the view as a new step with its screenshot.
     */
    @Override
    void createElement(int touchLocationX, int touchLocationY, View mappedView) {
        captureElement(mappedView, true);
    }

    /**
     * Wraps the element the JS bridge reports after a WebView touch with the activity class name
     * and any web rules from the app data, stores it without an overlay, and switches capture off
     * again. A null element or a lost WebView only switches capture off.
     */
    @Override
    public void onElementClicked(@Nullable ElementInfo elementInfo) {
        if (elementInfo == null || this.webViewRef == null || this.webViewRef.get() == null) {
            disableCapture();
            return;
        }

        ElementDescription ed = new ElementDescription();
        ed.setWebElemDesc(elementInfo);

        if (this.activityRef.get() != null) {
            ed.setActivity(this.activityRef.get().getClass().getCanonicalName());
        }

        // The app definition's web rules are applied before the step is stored.
        AdConfig appData = SdkManager.getInstance().getAppData();
        if (appData != null && appData.getFeFlags() != null && appData.getFeFlags().getWebRules() != null) {
            ed.applyWebRules(appData.getFeFlags().getWebRules());
        }

        captureHybridStep(ed, this.webViewRef.get(), false);
        disableCapture();
    }

    /**
     * Picks where the overlay is attached: the content frame when the activity has no action bar,
     * otherwise the front root view itself. Returns null when there is no activity or root view,
     * or when a lookup throws.
     */
    @Nullable
    private ViewGroup findOverlayParent() {
        try {
            View decorView = DisplayUtils.getFrontRootView();
            Activity activity = this.activityRef.get() != null ? this.activityRef.get() : SdkManager.getInstance().getCurrentActivity();

            if (activity != null) {
                boolean isActionBarExist = JsonUtils.hasActionBar(activity);
                if (decorView != null && !isActionBarExist) {
                    return (ViewGroup) decorView.findViewById(android.R.id.content);
                }
                if (decorView != null) {
                    return (ViewGroup) decorView;
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Sizes the overlay to the parent minus the navigation buttons and moves it below any action
     * bar. Example: a 1080x1920 area with a 168 px action bar gives 1080x1920 with topMargin 168,
     * or 1080x2088 with no margin on a FrameLayout parent at API 23 or lower.
     */
    @NonNull
    private ViewGroup.LayoutParams buildLayoutParams() {
        Activity currentActivity = this.activityRef.get() != null ? this.activityRef.get() : SdkManager.getInstance().getCurrentActivity();
        View decorView = DisplayUtils.getFrontRootView();
        boolean isActionBarExist = JsonUtils.hasActionBar(currentActivity);
        ViewGroup parent;

        if (this.overlayParentRef != null && this.overlayParentRef.get() != null) {
            parent = this.overlayParentRef.get();
        } else {
            parent = findOverlayParent();
        }

        // Falls back to the root view; the cast assumes it is a ViewGroup.
        if (parent == null) {
            parent = (ViewGroup) decorView;
        }

        Point screen = DisplayUtils.getViewSizeExcludingNavButtons(parent);

        int topMargin;
        if (isActionBarExist) {
            topMargin = DisplayUtils.getActionBarHeight(currentActivity);
        } else {
            topMargin = 0;
        }

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(screen.x, screen.y);

        // FrameLayout parents on API 23 and below get the offset added to the height instead of a top margin
        if (!(parent instanceof FrameLayout) || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ((RelativeLayout.LayoutParams) params).topMargin = topMargin;
        } else {
            params = new RelativeLayout.LayoutParams(screen.x, screen.y + topMargin);
        }

        return params;
    }

    /**
     * Registers for bridge clicks before turning click capture on; disableCapture undoes both
     * steps in reverse order.
     */
    private void enableCapture() {
        WebViewBridge.getInstance().addClickListener(this);
        WebViewBridge.getInstance().setCaptureClicks(true);
    }

    private void disableCapture() {
        WebViewBridge.getInstance().setCaptureClicks(false);
        WebViewBridge.getInstance().removeClickListener(this);
    }
}
