/*
 * Shows one promotion step over the app and keeps it tied to an anchor view taken from the step's
 * target, or to a web element inside that anchor. The constructor registers every hook the view
 * needs: an attach-state listener and a pre-draw listener on the anchor, web element tracking, a
 * window touch listener, keyboard toggle events, optional takeover of the anchor's EditText
 * listeners, and a swipe detector. Triggers from those hooks end in notifyDismiss, which reports
 * the step element's CTA, or in dispatchPromotionEvent, which reports the CTA of a skippable WT
 * step or else calls closeListener. dismiss undoes the registrations, and subclasses supply touch
 * handling and how the view follows the anchor through onViewTouch, onAnchorMoved and
 * onSpotlightMoved.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public abstract class AbstractPromotionView extends PromotionView2 implements SwipeDetector.SwipeListener,
        WMJsBridgeInterface.ElementChangeListener, PromotionCloser.KeyboardToggleListener, View.OnTouchListener, ViewTreeObserver.OnPreDrawListener,
        TextView.OnEditorActionListener {

    /**
     * Must be a PromotionSteps: the constructor, applyBackground, notifyDismiss and isTouchInside
     * all cast it, and the constructor's cast is not inside a try.
     */
    protected WMPromotionObject promotion;
    @Nullable
    protected PromotionStyle style;
    @Nullable
    protected View anchorView;
    protected Cta.CtaListener listener;
    @Nullable
    protected WeakReference<PromotionLayout> contentRef;

    /**
     * Built only when there is an anchor and the step element is a swipe action;
     * onWindowTouchEvent feeds it, and dismiss drops it.
     */
    @Nullable
    protected SwipeDetector touchHandler = null;
    /**
     * Copied from the step element's isIgnoreScreen; it gates the EditText takeover and the enter,
     * focus-loss and keyboard-closed dismiss triggers.
     */
    protected boolean autoFocus = false;
    @Nullable
    protected SpotlightDrawable overlay;
    /**
     * Set once an editor action has dismissed the step, so a later focus loss or keyboard hide
     * does not call notifyDismiss a second time.
     */
    protected boolean editorActionFired = false;
    /**
     * Starts true and turns false only when the keyboard is shown, so onToggle treats a hide as a
     * trigger only after a show was seen.
     */
    protected boolean keyboardHidden = true;
    @NonNull
    protected int[] anchorLocation = new int[]{0, 0};

    /**
     * Listeners the EditText had before focusEditTextOnShow replaced them; dismiss puts them back.
     */
    @Nullable
    private WeakReference<TextView.OnEditorActionListener> savedEditorListener;
    @Nullable
    private WeakReference<View.OnFocusChangeListener> savedFocusListener;
    /**
     * Strong references to the same listeners, so the weak references above cannot be cleared
     * while this view is alive.
     */
    @Nullable
    private TextView.OnEditorActionListener heldEditorListener;
    @Nullable
    private View.OnFocusChangeListener heldFocusListener;

    /**
     * Web element being tracked through WebViewBridge; set only when the current step has a web
     * element description.
     */
    @Nullable
    protected ElementInfo spotlight;
    @Nullable
    private View.OnAttachStateChangeListener attachStateListener;
    @Nullable
    protected PromotionStep promotionDetails;

    /**
     * compactMode reflects isFullScreenRootShown at construction time; backgroundApplied becomes
     * true once the spotlight overlay is set and the background color is not transparent.
     */
    protected boolean compactMode, backgroundApplied;

    /**
     * Takes the window callback's touches and focus changes for this view, which cannot implement
     * TouchEventListener itself: its onTouchEvent would clash with View.onTouchEvent.
     */
    private final TouchListenerRegistry.TouchEventListener windowListener = new TouchListenerRegistry.TouchEventListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            onWindowTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            AbstractPromotionView.this.onVisibilityChanged(visible);
        }
    };

    public AbstractPromotionView(Context context, @NonNull RelativeLayout.LayoutParams params, @NonNull final WMPromotionObject promotion,
                                 final Cta.CtaListener aListener) {
        super(context, params);
        listener = aListener;
        this.promotion = promotion;
        // A promotion of any other type throws ClassCastException here.
        PromotionSteps pg = (PromotionSteps) promotion;
        if (pg.getTarget() != null) {
            anchorView = pg.getTarget().getView();
        }

        compactMode = DisplayUtils.isFullScreenRootShown();

        if (anchorView != null) {
            // Baseline for the first movement check in onPreDraw.
            anchorLocation = ViewLocator.getLocationOnScreen(anchorView);
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A detached anchor schedules dispatchPromotionEvent 50 ms later, on the
                    // anchor's own queue.
                    scheduleUpdate(v);
                }
            };
            anchorView.addOnAttachStateChangeListener(attachStateListener);
            // Makes onPreDraw run before every frame of the anchor's view tree until dismiss
            // removes it.
            anchorView.getViewTreeObserver().addOnPreDrawListener(this);

            // Any failure while looking up or tracking the web element is ignored, and spotlight
            // then stays null.
            try {

                if (pg.getCurrentStepValue() != null && pg.getCurrentStepValue().hasWebElemDesc()) {
                    spotlight = pg.getCurrentStepValue().getWebElemDesc();
                    WebViewBridge.getInstance().trackElement(spotlight, this);
                }
            } catch (Exception ignored) {

            }
        }

        // Routes window touches and visibility changes to onWindowTouchEvent and
        // onVisibilityChanged; dismiss removes it.
        TouchListenerRegistry.getInstance().addListener(windowListener);
        setOnTouchListener(this);

        style = null;
        promotionDetails = pg.getCurrentStep();

        if (promotionDetails != null) {
            JSONObject jStyle = promotionDetails.getHighlightCanvasJson();

            if (jStyle != null) {
                style = StyleParser.parseStyle(jStyle);
            }
            if (promotionDetails.getElement() != null) {
                autoFocus = promotionDetails.getElement().isIgnoreScreen();
            }

            // An animationConfig that is already set is kept; otherwise the step's animation is
            // used, falling back to the promotion's.
            if (animationConfig == null) {
                animationConfig = promotionDetails.getAnimation();

                if (animationConfig == null) {
                    animationConfig = pg.getAnimation();
                }
            }
        }

        // Set Accessibility Focus
        AdConfig appDef = SdkManager.getInstance().getAppData();
        boolean focusRequested;
        // An explicit flag on the promotion overrides the app-wide accessibility focus setting.
        if (promotion.getIsRequestAccessibilityFocus() != null) {
            focusRequested = promotion.getIsRequestAccessibilityFocus();
        } else {
            focusRequested = appDef != null && appDef.isAccessibilityFocus();
        }
        try {
            if (appDef != null && appDef.isAccessibilityEnabled() && focusRequested) {
                if (UserData.getInstance().getAccessibilityStatus().equals("enabled")) {
                    // Focus is skipped only when the current step is a WT step and autoFocus is
                    // on; in every other case the view takes focus and announces itself as
                    // focused.
                    if ((promotion.isCurrentStepWT() ? (PromotionSteps) promotion : null) == null || !autoFocus) {
                        setFocusable(true);
                        setFocusableInTouchMode(true);
                        requestFocus();
                        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        if (Build.VERSION.SDK_INT > 19)
                            setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }

            }
            // end Accessibility Focus
        } catch (Exception ex) {
            Logger.logError("can't requestfocus in accessibility" + ex.getMessage());
        }
        // For WT steps a ctaText of "top" in any case gives "top" alignment and any other
        // non-empty ctaText gives "bottom"; with no ctaText, "bottom" is used only if no alignment
        // was set.
        if (promotion.isCurrentStepWT()) {
            if (style != null) {
                if (!TextUtils.isEmpty(style.getCtaText())) {
                    style.setTextAlign(style.getCtaText().equalsIgnoreCase("top") ? "top" : "bottom");
                } else if (TextUtils.isEmpty(style.getTextAlign()))
                    style.setTextAlign("bottom");
            }
        }
        WeakReference<Activity> w = new WeakReference<>(SdkManager.getInstance().getCurrentActivity());
        // Registers this view for keyboard toggles, which arrive in onToggle; dismiss and nothing
        // else here unregisters it.
        PromotionCloser.register(w, this);
        if (autoFocus) {
            // May run with a null anchor; focusEditTextOnShow then finds no EditText or swallows
            // the error.
            focusEditTextOnShow(anchorView);
        }
        // A swipe detector needs an anchor to measure against, so swipe steps without one get
        // none.
        if (anchorView != null && promotionDetails != null && promotionDetails.getElement() != null &&
                promotionDetails.getElement().isSwipeAction()) {
            touchHandler = new SwipeDetector(promotionDetails.getElement().getSwipeSensitivity(),
                    promotionDetails.getElement().getSwipeDirection(), anchorView, this);
        }
    }


    /**
     * Posts to the main looper, so it can be called from any thread. The background defaults to
     * translucent black; the style's accessibility hint is parsed as a color and its gravity as an
     * alpha float, and if either parse fails the default remains. A spotlight overlay then
     * replaces the background, but only when there is a target and an enabled style.
     */
    protected void applyBackground(@Nullable final PromotionStyle style) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                int bg = ThemeConfig.translucentBlack;

                if (style != null && style.getAccessibilityHint() != null) {
                    try {
                        int color = Color.parseColor(style.getAccessibilityHint());
                        bg = DisplayUtils.withAlpha(color, Float.parseFloat(style.getGravity()));
                    } catch (Exception ex) {
                    }
                }

                setBackgroundColor(bg);

                if (promotion != null) {
                    SpotlightTarget target = ((PromotionSteps) promotion).getTarget();

                    if (target != null && style != null && style.isEnabled()) {
                        // The target is refreshed first when the current step is not valid, so the
                        // drawable is built from up-to-date target data.
                        if (!((PromotionSteps) promotion).isCurrentStepValid()) {
                            target.refresh();
                        }
                        overlay = new SpotlightDrawable(target, style);
                        DisplayUtils.setViewBackground(AbstractPromotionView.this, overlay);
                        backgroundApplied = bg != Color.TRANSPARENT;
                    }
                }
            }
        });

    }

    /**
     * Reports CTA id -1 with the cancel URI to the listener; it does not detach the view itself.
     */
    protected void removeFromParent() {
        if (listener != null) {
            listener.onCtaTracked(-1, "abbi://cancel", promotion.getPromotionId());
        }
    }

    /**
     * Can be reached from several triggers: editor action, focus loss, keyboard close and element
     * focus-out. The web element is untracked only while the current step is valid, touch handling
     * is dropped, and the step element's CTA is then reported. If there is no step element,
     * nothing is reported.
     */
    protected void notifyDismiss() {
        try {
            final PromotionSteps pg = (PromotionSteps) promotion;

            if (pg != null && pg.isCurrentStepValid() && spotlight != null) {
                WebViewBridge.getInstance().untrackElement(spotlight.getKey(), this);
            }

            setOnTouchListener(null);
        } catch (Exception ignored) {
        }

        if (listener != null) {
            StepElement element = (promotionDetails != null) ? promotionDetails.getElement() : null;

            if (element != null) {
                listener.onCtaTracked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
            }
        }
    }

    /**
     * Returns null when no style was parsed; otherwise the content carries a close button only
     * when the style asks for one.
     */
    @Nullable
    protected PromotionLayout createContentView(@NonNull Context ctx) {
        if (style == null) {
            return null;
        }
        PromotionLayout content = new PromotionLayout(ctx, promotionDetails, style, layoutParams, listener);

        if (style.isCloseBtnShown()) {
            content.addView(PromotionViewFactory2.createCloseButton(ctx, promotion.getPromotionId(), listener));
        }

        return content;
    }

    /**
     * Takes the first EditText found under the anchor. The keyboard is shown only when the step
     * element asks for input autofocus, but the EditText's editor and focus listeners are replaced
     * in every case, with the old ones saved for dismiss.
     */
    private void focusEditTextOnShow(@Nullable View anchorView) {
        try {
            View editText = DisplayUtils.findViewOfType(EditText.class, anchorView);

            if (editText instanceof EditText) {
                EditText edit = (EditText) editText;
                boolean showKeyboard = (promotion instanceof PromotionSteps && promotionDetails != null && promotionDetails.getElement() != null &&
                        promotionDetails.getElement().isInputAutoFocus());

                if (showKeyboard) {
                    edit.requestFocus();

                    // Uses the EditText's own context when it is an Activity, else the SDK's
                    // current activity.
                    Activity a = (edit.getContext() instanceof Activity) ? (Activity) edit.getContext() : SdkManager.getInstance().getCurrentActivity();

                    if (a != null) {
                        a.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                        Application app = SdkCore.getApplication();

                        if (app != null) {
                            InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (imm != null) {
                                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }

                // The listeners must be read before they are replaced below, or dismiss would have
                // nothing to restore.
                heldEditorListener = DisplayUtils.getOnEditorActionListener2(edit);
                heldFocusListener = DisplayUtils.getOnFocusChangeListener(edit);
                savedEditorListener = new WeakReference<>(heldEditorListener);
                savedFocusListener = new WeakReference<>(heldFocusListener);
                edit.setOnEditorActionListener(this);
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus loss dismisses only for autoFocus steps with a focus-lost trigger,
                        // and only if an editor action has not already done so.
                        if (!hasFocus && autoFocus && promotionDetails != null && promotionDetails.getElement() != null &&
                                promotionDetails.getElement().isFocusLostTrigger() && !editorActionFired) {
                            notifyDismiss();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When the host pauses with an anchor in place, the step is advanced or closed at once through
     * dispatchPromotionEvent.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (anchorView != null) {
            dispatchPromotionEvent();
        }
    }

    /**
     * Undoes the constructor's registrations after the superclass dismiss. The anchor listeners,
     * the EditText listener restore and the clearing of anchorView all happen only when the anchor
     * still has a view tree observer. Any Throwable is logged so that a partial teardown does not
     * propagate.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        try {
            TouchListenerRegistry.getInstance().removeListener(windowListener);
            touchHandler = null;

            if (spotlight != null) {
                WebViewBridge.getInstance().untrackElement(spotlight.getKey(), this);
                spotlight = null;
            }

            PromotionCloser.unregister(this);

            if (anchorView != null && anchorView.getViewTreeObserver() != null) {
                anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
                anchorView.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;

                if (autoFocus) {
                    View editText = DisplayUtils.findViewOfType(EditText.class, anchorView);

                    if (editText instanceof EditText) {
                        EditText edit = (EditText) editText;

                        // Restores the EditText's own listeners; the held fields keep these
                        // references from being cleared first.
                        edit.setOnEditorActionListener((savedEditorListener != null) ? savedEditorListener.get() : null);
                        edit.setOnFocusChangeListener((savedFocusListener != null) ? savedFocusListener.get() : null);
                    }
                }

                anchorView = null;
            }
        } catch (Throwable ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Unlike focusEditTextOnShow, this always focuses the EditText and requests the keyboard:
     * forced on tablets and implicit otherwise. It replaces only the editor listener and saves
     * nothing.
     */
    protected void focusEditText(@NonNull View target) {
        try {
            View editText = DisplayUtils.findViewOfType(EditText.class, target);

            if (editText instanceof EditText) {
                EditText edit = (EditText) editText;

                edit.requestFocus();
                edit.setOnEditorActionListener(this);
                Activity a = DisplayUtils.getActivityFromView(edit);

                if (a != null) {
                    a.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                }

                Application app = SdkCore.getApplication();

                if (app != null) {
                    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        if (DisplayUtils.isTablet(target.getContext())) {
                            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
                        } else {
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A keyboard hide dismisses the step only when a show was seen before, no editor action has
     * fired, autoFocus is on and the element has a keyboard-closed trigger. Any other toggle
     * records a show and fits the view's height to the visible window frame. Example: top 0,
     * bottom 2000 and a visible frame of 1200 give setBottom(1200).
     */
    @Override
    public void onToggle(boolean shown) {
        if (!keyboardHidden && !shown && !editorActionFired && autoFocus && promotionDetails != null &&
                promotionDetails.getElement() != null && promotionDetails.getElement().isKeyboardClosedTrigger()) {
            notifyDismiss();
            keyboardHidden = true;
        } else {
            if (shown) {
                keyboardHidden = false;
            }

            try {
                if (getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) getParent();
                    Rect visible = ViewLocator.getWindowVisibleDisplayFrame(parent);

                    if (getBottom() != getTop() + visible.height()) {
                        setBottom(getTop() + visible.height());
                        invalidate();
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }
    }

    /**
     * With autoFocus and an enter trigger, any action id dismisses the step; on tablets the
     * keyboard is first force-closed for done, next, go and search. Other editor actions mark the
     * keyboard as hidden. The saved original listener is always called afterwards, its result is
     * ignored, and the method returns false so the EditText's default handling still runs.
     */
    @Override
    public boolean onEditorAction(@NonNull TextView v, int actionId, @Nullable KeyEvent event) {
        try {
            if (autoFocus && promotionDetails != null && promotionDetails.getElement() != null && promotionDetails.getElement().isKeyboardEnterTrigger()) {
                if (DisplayUtils.isTablet(v.getContext()) && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    PromotionCloser.forceCloseKeyboard(v);
                }

                editorActionFired = true;
                notifyDismiss();
            } else {
                keyboardHidden = true;
            }
        } catch (Exception ignored) {
        }

        if (savedEditorListener != null && savedEditorListener.get() != null) {
            try {
                savedEditorListener.get().onEditorAction(v, actionId, event);
            } catch (Exception ex) {
                Logger.logError("failed to call onEditorAction " + ex.getMessage());
            }
        }

        return false;
    }

    /**
     * Runs before each frame and acts only when the anchor's screen position has changed. A
     * WebView anchor shifts the web element frame by the vertical change alone. A visible anchor
     * passes the delta to onAnchorMoved, so a move from (100,300) to (100,250) gives
     * onAnchorMoved(0,-50). A hidden anchor goes to onAnchorChanged. The method always returns
     * true, so drawing is never cancelled.
     */
    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView != null) {
                int[] newLoc = ViewLocator.getLocationOnScreen(anchorView);

                if (!Arrays.equals(anchorLocation, newLoc)) {
                    if (anchorView instanceof WebView) {

                        RectF newRect = (spotlight != null) ? spotlight.getFrame() : null;

                        if (newRect != null) {
                            newRect.offset(0, (newLoc[1] - anchorLocation[1]));
                            onSpotlightMoved(newRect);
                        }
                    } else if (ElementFinder.isVisible(anchorView)) {
                        onAnchorMoved(newLoc[0] - anchorLocation[0], newLoc[1] - anchorLocation[1]);
                    } else {
                        // A hidden anchor is left alone on swipe steps, whose gesture may be what
                        // moves it.
                        if (promotionDetails == null || promotionDetails.getElement() != null &&
                                !promotionDetails.getElement().isSwipeAction()) {
                            onAnchorChanged();
                        }
                    }

                    if (overlay != null) {
                        overlay.invalidateIfReady();
                    }

                    // Stored as a copy so the baseline is never the array the locator handed back.
                    anchorLocation = Arrays.copyOf(newLoc, newLoc.length);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return true;
    }

    @Override
    public void onElementClicked(ElementInfo element) {

    }

    @Override
    public void onElementEditorAction(ElementInfo element) {

    }

    /**
     * Only an input web element can dismiss on focus-out, and only with a focus-lost trigger and
     * no earlier editor action.
     */
    @Override
    public void onElementFocusOut(ElementInfo element) {
        if (spotlight != null && spotlight.isInput()) {
            if (promotionDetails != null && promotionDetails.getElement() != null && promotionDetails.getElement().isFocusLostTrigger() && !editorActionFired) {
                notifyDismiss();
            }
        }
    }

    /**
     * Only a change to GONE counts: tracking stops, a skippable WT step reports its CTA, and any
     * other step calls closeListener.
     */
    @Override
    public void onElementChangedVisibility(@Nullable ElementInfo element) {
        if (element != null && element.getVisibility() == View.GONE) {
            WebViewBridge.getInstance().untrackElement(element.getKey(), this);

            if (promotion != null && promotion.isCurrentStepWT() && promotionDetails != null &&
                    promotionDetails.getElement() != null && promotionDetails.getElement().isSkippable()) {
                StepElement curStepModel = promotionDetails.getElement();
                listener.onCtaTracked(curStepModel.getCtaId(), curStepModel.getCta(), promotion.getPromotionId());
            } else {
                if (closeListener != null) {
                    closeListener.onClosed();
                }
            }
        }
    }

    @Override
    public void onElementChangedFrame(ElementInfo element) {

    }

    /**
     * Coordinates are local or raw according to DisplayUtils.isWindowShifted. A WebView anchor is
     * hit-tested against the element frame, and any other anchor against its global visible rect.
     * Errors count as outside.
     */
    protected boolean isTouchInside(@NonNull MotionEvent event) {
        try {
            if (anchorView == null) {
                return false;
            }

            boolean useCoords = DisplayUtils.isWindowShifted();
            int x = (useCoords) ? (int) event.getX() : (int) event.getRawX();
            int y = (useCoords) ? (int) event.getY() : (int) event.getRawY();

            // If the current step has no web element, the check falls through to the anchor's
            // global visible rect.
            if (anchorView instanceof WebView) {
                ElementDescription currentStep = ((PromotionSteps) promotion).getCurrentStepValue();

                if (currentStep != null) {
                    ElementInfo element = currentStep.getWebElemDesc();

                    if (element != null) {
                        return element.getFrame().contains(x, y);
                    }
                }
            }

            Rect localRect = new Rect();

            anchorView.getGlobalVisibleRect(localRect);

            return localRect.contains(x, y);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Window touches reach the swipe detector only on swipe steps that built one.
     */
    protected void onWindowTouchEvent(MotionEvent event) {
        try {
            if (promotionDetails != null && promotionDetails.getElement() != null && promotionDetails.getElement().isSwipeAction() && touchHandler != null) {
                touchHandler.onTouchEvent(event);
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * On swipe steps, touches outside the anchor are consumed and touches inside pass through to
     * the app. On other steps, only ACTION_DOWN reaches the subclass; every other action is left
     * unconsumed.
     */
    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        try {
            if (promotionDetails != null && promotionDetails.getElement() != null && promotionDetails.getElement().isSwipeAction()) {
                return !isTouchInside(event);
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        return onViewTouch(v, event);
    }

    protected abstract boolean onViewTouch(View v, MotionEvent event);

    protected abstract void onAnchorMoved(int left, int top);

    protected abstract void onSpotlightMoved(RectF newRect);

    /**
     * Defers to dispatchPromotionEvent after 50 ms instead of redrawing around an anchor that
     * cannot be seen.
     */
    protected void onAnchorChanged() {
        scheduleUpdate(anchorView);
    }

    /**
     * Runs on a background executor and acts only for skippable step elements. The step counts as
     * passed when the anchor is gone, its window is GONE, this view has no parent, or
     * ElementFinder finds a state for the element with no view. In that case the events data is
     * marked shown and the element's CTA is reported.
     */
    public void onVisibilityChanged(boolean visible) {
        AsyncExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                StepElement element = (promotionDetails != null) ? promotionDetails.getElement() : null;

                if (element != null && element.isSkippable()) {
                    boolean isDismissOnTap = false;

                    if (anchorView == null || anchorView.getWindowVisibility() == View.GONE || getParent() == null) {
                        isDismissOnTap = true;
                    } else {
                        Activity activity = SdkManager.getInstance().getCurrentActivity();

                        if (activity != null) {
                            WeakReference<Activity> w = new WeakReference<>(activity);
                            ViewState state = ElementFinder.findElement(w, element, false, false);

                            if (state != null && state.getView() == null) {
                                isDismissOnTap = true;
                            }
                        }
                    }
                    if (isDismissOnTap) {
                        if (promotionDetails != null && listener != null) {
                            promotionDetails.getPromotionEventsData().markShown(true);
                            listener.onCtaTracked(element.getCtaId(), element.getCta(), promotion.getPromotionId());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSwipe(MotionEvent event) {

    }

    /**
     * A null view does nothing; otherwise dispatchPromotionEvent runs 50 ms later on that view's
     * message queue.
     */
    protected void scheduleUpdate(@Nullable View v) {
        if (v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatchPromotionEvent();
                }
            }, 50);
        }
    }

    /**
     * Skippable WT steps are advanced by reporting their CTA; every other step is closed through
     * closeListener. Exceptions are swallowed.
     */
    protected void dispatchPromotionEvent() {
        try {
            if (promotion != null && promotion.isCurrentStepWT() && promotionDetails != null &&
                    promotionDetails.getElement() != null && promotionDetails.getElement().isSkippable()) {
                StepElement curStepModel = promotionDetails.getElement();
                listener.onCtaTracked(curStepModel.getCtaId(), curStepModel.getCta(), promotion.getPromotionId());
            } else {
                if (closeListener != null) {
                    closeListener.onClosed();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
