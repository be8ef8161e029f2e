/*
 * Shows a step tooltip next to an anchor view or a web element once the anchor stops moving. The
 * constructor starts a Timer that reads the anchor's screen position every 100 ms. After more than
 * 3 unchanged reads in a row, it posts to the main thread to run applyComponents and the entry
 * animation, then cancels itself. applyComponents sends tooltip components through
 * showComponentAt, prepareTooltip and showTooltip: pick the text widget, merge widget style over
 * canvas style, resolve the target bounds and open a Bubble. The Bubble controller kept in tooltip
 * is then moved, resized, hidden or destroyed by the touch, web-element, anchor and dismiss
 * callbacks.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TooltipView2 extends AbstractPromotionView implements Bubble.Listener {
    /**
     * In milliseconds. If the first read already matches the stored location, the count reaches 4
     * on the fourth read, so the tooltip shows 400 ms after construction at the earliest.
     */
    private static final int LOCATION_POLL_INTERVAL = 100;
    private static final int STABLE_THRESHOLD = 3;
    
    /**
     * Controller returned by Bubble.show; null before the bubble is shown and after dismiss.
     */
    @Nullable
    private Bubble.Controller tooltip;
    @Nullable
    private Timer pollTimer;
    
    /**
     * Arrow side of the bubble; TOP unless the style's CTA text names another side in
     * prepareTooltip.
     */
    private Bubble.ArrowSide position = Bubble.ArrowSide.TOP;
    /**
     * Written only from the timer task; it is reset to 0 on any movement.
     */
    private int stableCount = 0;

    public TooltipView2(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, Cta.CtaListener ctaListener) {
        super(context, layoutParams, promotion, ctaListener);
        
        setBackgroundColor(Color.TRANSPARENT);
        
        // The promotion must be a PromotionSteps. steps is captured by the timer task as the
        // fallback source of the animation.
        final PromotionSteps steps = (PromotionSteps) this.promotion;
        
        AdConfig appData = SdkManager.getInstance().getAppData();
        // With accessibility on, a click event reported for the anchor dismisses the tooltip, so
        // assistive-technology clicks behave like taps.
        if (appData != null && appData.isAccessibilityEnabled() && anchorView != null) {
            anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onPopulateAccessibilityEvent(View host, @NonNull AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        notifyDismiss();
                    }
                }
            });
        }
        
        // Wait until the anchor view stops moving before showing the tooltip
        pollTimer = new Timer();
        // The task runs on the Timer's own thread, so UI work is posted to the main looper. The
        // exceptions are caught because an uncaught one would end the Timer thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (anchorView == null) return;
                    
                    int[] loc = ViewLocator.getLocationOnScreen(anchorView);
                    // Compares this read with the previous one; any change starts the count again
                    // from zero.
                    boolean stable = loc[0] == anchorLocation[0] && loc[1] == anchorLocation[1];
                    stableCount = stable ? stableCount + 1 : 0;
                    
                    // Stores this read as the reference for the next poll.
                    anchorLocation[0] = loc[0];
                    anchorLocation[1] = loc[1];
                    
                    if (stableCount > STABLE_THRESHOLD) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                applyComponents();
                                // The step's own animation takes priority over the one set on the
                                // whole steps object.
                                animationConfig = promotionDetails != null && promotionDetails.getAnimation() != null ?
                                        promotionDetails.getAnimation() : steps.getAnimation();
                                animateIn(animationConfig);
                            }
                        });
                        // Cancelling here means the post above happens once; no further reads run.
                        stopPolling();
                    }
                } catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        }, LOCATION_POLL_INTERVAL, LOCATION_POLL_INTERVAL);
        
        // Raises this view above siblings left at the default translation Z.
        ViewCompat.setTranslationZ(this, 1);
    }

    @Override
    public void dispatchTouch(MotionEvent event) {
        // Touches are routed as if they had landed on the anchor view.
        onViewTouch(anchorView, event);
    }

    @Override
    protected boolean onViewTouch(@Nullable View v, MotionEvent e) {
        // Touches inside the tooltip return false so they are not consumed. With autoFocus the
        // anchor gets focus, but not when it is a WebView; without autoFocus the tooltip is
        // dismissed.
        if (isTouchInside(e)) {
            if (autoFocus) {
                if (anchorView != null && !(anchorView instanceof WebView)) {
                    focusEditText(anchorView);
                }
            } else {
                notifyDismiss();
            }
            return false;
        }
        
        // Touches outside are consumed only when a background mask was applied. The view is
        // removed first if the current step's element dismisses on any tap.
        PromotionStep currentStep = ((PromotionSteps) promotion).getCurrentStep();
        if (currentStep != null) {
            StepElement stepElement = currentStep.getElement();
            if (stepElement != null && stepElement.isDismissOnAnyTap()) {
                removeFromParent();
                return backgroundApplied;
            }
        }
        return backgroundApplied;
    }

    private void applyComponents() {
        try {
            if (promotionDetails == null) return;
            
            // Each component finds its canvas by canvas id, and components without a canvas are
            // skipped. An exception logs and skips the rest of the list.
            for (GuideElement component : promotionDetails.getComponents()) {
                int canvasId = component.getCanvasId();
                WidgetLayout canvas = promotionDetails.getCanvas().get(canvasId);
                if (canvas == null) continue;
                
                PromotionStyle tipStyle = StyleParser.parseStyle(canvas.getStyle());
                
                switch (component.getType()) {
                    // Tooltip components open the bubble; mask components apply the parsed canvas
                    // style as the background; other types are ignored.
                    case COMPONENT_TYPE_TOOLTIP:
                        showComponentAt(promotionDetails, canvasId);
                        break;
                    case COMPONENT_TYPE_MASK:
                        applyBackground(tipStyle);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private void showComponentAt(@NonNull PromotionStep promotionDetails, int canvasId) {
        PromotionLayout promotionLayout = null;
        Widget textElement = null;
        
        if (style != null) {
            style.setEnabled("false");
        }

        WidgetLayout stepWidgets = promotionDetails.getCanvas().get(canvasId);
        if (stepWidgets == null) return;
        
        AdConfig appData = SdkManager.getInstance().getAppData();
        // With a custom balloon, a content view is built and the first widget of type "text" is
        // chosen. The layout is passed on, so prepareTooltip reads no text from the widget.
        if (appData != null && appData.isCustomBalloon()) {
            promotionLayout = createContentView(getContext());

            if (stepWidgets.getWidgets() != null) {
                for (Widget element : stepWidgets.getWidgets()) {
                    if (element.getType().equals("text")) {
                        textElement = element;
                        break;
                    }
                }
            }
            prepareTooltip(stepWidgets.getStyle(), textElement, promotionLayout);
            return;
        }

        // Without a custom balloon, the first widget is used whatever its type, and no layout is
        // passed.
        if (stepWidgets.getWidgets() != null) {
            textElement = stepWidgets.getWidgets().get(0);
        }

        prepareTooltip(stepWidgets.getStyle(), textElement, promotionLayout);
    }

    private void prepareTooltip(final JSONObject json, @Nullable final Widget widget, @Nullable final PromotionLayout widgetLayout) {
        boolean useLayout = widgetLayout != null;
        String text = null;
        
        // Text is read only when no layout is used. The translated "text" field is preferred,
        // falling back to the widget's raw text when the translation is empty.
        if (!useLayout && widget != null) {
            text = LanguageTranslator.getInstance().translate(widget.getTranslatableFields(), "text");
            if (TextUtils.isEmpty(text)) {
                text = widget.getText();
            }
        }
        
        try {
            // The widget's style is primary, and the canvas JSON stands in for it when there is no
            // widget. Each value is then taken from the canvas style only when the widget's is 0
            // or null.
            PromotionStyle widgetStyle = StyleParser.parseStyle(widget != null ? widget.getStyle() : json);
            PromotionStyle canvasStyle = StyleParser.parseStyle(json);
            
            int tipCornerRadius = widgetStyle.getCornerRadius();
            if (tipCornerRadius == 0 && canvasStyle.getCornerRadius() != 0) {
                // A radius taken from the canvas is capped at 60, so a canvas radius of 80 gives
                // 60; a widget radius is used as is.
                tipCornerRadius = Math.min(canvasStyle.getCornerRadius(), 60);
            }

            double textSize = widgetStyle.getFontSize();
            if (textSize == 0 && canvasStyle.getFontSize() != 0) {
                textSize = canvasStyle.getFontSize();
            }
            
            Integer textColor = widgetStyle.getTint();
            if (textColor == null && canvasStyle.getTint() != null) {
                textColor = canvasStyle.getTint();
            }

            String backgroundColor = widgetStyle.getBackcoverColor();
            if (backgroundColor == null && canvasStyle.getBackcoverColor() != null) {
                backgroundColor = canvasStyle.getBackcoverColor();
            }

            if (style != null) {
                String ctaText = style.getCtaText();
                if (!TextUtils.isEmpty(ctaText)) {
                    // The CTA text names the arrow side, so "bottom" becomes BOTTOM. Any other
                    // name makes valueOf throw; the catch below logs it and no tooltip is shown.
                    position = Bubble.ArrowSide.valueOf(ctaText.toUpperCase(Locale.ROOT));
                }
            }

            PromotionStyle.Gradient gradient = widgetStyle.getBackgroundGradient();
            if (gradient == null && canvasStyle.getBackgroundGradient() != null) {
                gradient = canvasStyle.getBackgroundGradient();
            }

            PromotionStyle.Shadow shadow = widgetStyle.getShadow();
            if (shadow == null && canvasStyle.getShadow() != null) {
                shadow = canvasStyle.getShadow();
            }

            // Uses the widget's typeface first, then the canvas's.
            Typeface tipFont = PromotionViewFactory2.resolveTypeface(getContext(), widgetStyle);
            if (tipFont == null) {
                tipFont = PromotionViewFactory2.resolveTypeface(getContext(), canvasStyle);
            }

            // Screen size comes from the application's window manager. Without one the Point stays
            // at 0,0, so both dimensions are parsed against 0.
            WindowManager wm = null;
            Application currentApp = ABBI.getApp();
            if (currentApp != null && currentApp.getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
                wm = (WindowManager) currentApp.getSystemService(Context.WINDOW_SERVICE);
            }
            Point screenSize = wm != null ? JsonUtils.getScreenSize(wm) : new Point();

            // Width and height come from the canvas style only, with the screen width and height
            // passed as reference sizes.
            int itemWidth = JsonUtils.parseDimension("width", canvasStyle.getWidth(), screenSize.x);
            int itemHeight = JsonUtils.parseDimension("height", canvasStyle.getHeight(), screenSize.y);

            showTooltip(useLayout, text, tipCornerRadius, textColor, textSize, backgroundColor, widgetLayout, tipFont, 
                       style != null ? style.getCtaColor() : null, gradient, shadow, itemWidth, itemHeight);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private void showTooltip(final boolean useLayout, @Nullable final String text, final int cornerRadius, @Nullable final Integer textColor, final double textSize, @Nullable final String bgColor, @Nullable final PromotionLayout widgetLayout, @Nullable final Typeface fontFamily, @Nullable final Integer borderColor, @Nullable final PromotionStyle.Gradient gradient, @Nullable final PromotionStyle.Shadow shadow, final int width, final int height) {
        Activity activeActivity = SdkManager.getInstance().getCurrentActivity();
        // Without a current activity nothing is shown and tooltip stays null.
        if (activeActivity == null) return;

        PromotionSteps steps = (PromotionSteps) promotion;

        // The anchor view is preferred over the step target's view. A WebView is never used as the
        // anchor view, so for web content the bubble is placed by its bounds.
        View targetView = anchorView != null ? anchorView : (steps.getTarget() != null ? steps.getTarget().getView() : null);
        View stableTargetView = (targetView instanceof WebView) ? null : targetView;

        Rect stepBounds = null;

        // For a web element, the bounds are its reported frame rounded to pixels, or an empty Rect
        // when it has no frame. For a native view, they are the view's rectangle in the window.
        if (steps.getCurrentStepValue() != null && steps.getCurrentStepValue().hasWebElemDesc()) {
            ElementInfo elementInfo = steps.getCurrentStepValue().getWebElemDesc();
            RectF bounds = elementInfo != null ? elementInfo.getFrame() : null;
            stepBounds = new Rect();

            if (bounds != null) {
                bounds.round(stepBounds);
            }
        } else if (stableTargetView != null) {
            stepBounds = DisplayUtils.getViewRectInWindow(targetView);
        }

        // While a popup is shown, the bounds are recomputed from the global visible rect and moved
        // into the coordinates of the content view. The root view is used instead when an action
        // bar is present or no content view is found, with the activity's decor view as the last
        // resort. The bubble then follows bounds instead of the view. Example: a view top of 300
        // with the anchor at y 80 gives top 220.
        if (targetView != null && stepBounds != null && DisplayUtils.isPopupShown()) {
            targetView.getGlobalVisibleRect(stepBounds);

            Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                boolean hasActionBar = JsonUtils.hasActionBar(currentActivity);

                View anchor = null;
                View root = DisplayUtils.getFrontRootView();

                if (root != null && !hasActionBar) {
                    anchor = root.findViewById(android.R.id.content);
                }

                if (anchor == null) {
                    anchor = root;
                }

                if (anchor == null) {
                    root = currentActivity.getWindow().peekDecorView();
                    if (root != null) {
                        anchor = root.findViewById(android.R.id.content);
                    }
                }

                if (anchor != null) {
                    int[] loc = ViewLocator.getLocationInWindow(anchor);

                    stepBounds.left -= loc[0];
                    stepBounds.right -= loc[0];
                    stepBounds.top -= loc[1];
                    stepBounds.bottom -= loc[1];
                    stableTargetView = null;
                }
            }
        }

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            // Hide-on-tap comes from the current step's last component and defaults to true when
            // the step or its component list is null.
            boolean isHideOnTap = true;
            if (steps.getCurrentStep() != null && steps.getCurrentStep().getComponents() != null) {
                int componentIndex = steps.getCurrentStep().getComponents().size();
                GuideElement currentComponent = steps.getCurrentStep().getComponents().get(componentIndex - 1);

                isHideOnTap = currentComponent.isHideOnTap();
            }

            // The bubble takes no touches, animates over 300 ms and reports show and hide to this
            // view as its listener.
            tooltip = Bubble.show(activity, new Bubble.BubbleConfig(101)
                    .setAccessibleView(useLayout ? widgetLayout : null)
                    .setAnchor(stableTargetView, position, borderColor)
                    .setBounds(stepBounds)
                    .setTouchable(false)
                    .setHideOnTap(isHideOnTap)
                    .setTargetMatched(steps.isTargetMatched())
                    .setText(text)
                    .setTypeface(fontFamily)
                    .setCornerRadius(cornerRadius)
                    .setFontSize(textSize)
                    .setBackcoverColor(bgColor)
                    .setTint(textColor)
                    .setDuration(300L)
                    .setAnimated(true)
                    .setOffset(steps.getTarget() != null ? steps.getTarget().getOffset() : 0)
                    .setListener(this)
                    .setGradient(gradient)
                    .setShadow(shadow)
                    .setWidth(width)
                    .setHeight(height)
                    .build());
        }

        // Same priority as in the poll: the step's animation first, then the steps object's. The
        // field is read by the UI-thread update below.
        animationConfig = promotionDetails != null ? promotionDetails.getAnimation() : null;
        if (animationConfig == null) {
            animationConfig = steps.getAnimation();
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check covers the case where dismiss clears tooltip before this
                    // runnable runs.
                    if (tooltip != null) {
                        tooltip.update(TooltipView2.this, animationConfig);
                    }
                }
            });
        }
    }

    /**
     * Safe to call repeatedly; the timer task and dismiss both call it.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void dispatchPromotionEvent() {
        // Ends the whole running campaign through the runner, not only this view.
        PromotionRunner.getInstance().dismissCurrentCampaign();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onElementChangedFrame(@NonNull ElementInfo info) {
        super.onElementChangedFrame(info);
        // A moved web element moves the bubble with it, through its new frame.
        onSpotlightMoved(info.getFrame());
    }

    @Override
    public void onElementClicked(@NonNull ElementInfo elementInfo) {
        super.onElementClicked(elementInfo);

        // A click on a web element that is not an input: stop tracking the element and dismiss.
        if (spotlight != null && !spotlight.isInput()) {
            WebViewBridge.getInstance().untrackElement(elementInfo.getKey(), this);
            notifyDismiss();
        }
    }

    @Override
    public void onElementFocusOut(ElementInfo elementInfo) {
        super.onElementFocusOut(elementInfo);
    }

    @Override
    public void onElementEditorAction(ElementInfo elementInfo) {
        super.onElementEditorAction(elementInfo);

        // With an input spotlight and the element configured for a keyboard enter trigger, the
        // dismissal is recorded as an editor action. Otherwise it is only noted that the keyboard
        // was hidden.
        if (spotlight != null && promotionDetails != null && spotlight.isInput() && 
            promotionDetails.getElement() != null && promotionDetails.getElement().isKeyboardEnterTrigger()) {
            super.editorActionFired = true;
            notifyDismiss();
        } else {
            keyboardHidden = true;
        }
    }

    @Override
    public void onElementChangedVisibility(@Nullable ElementInfo elementInfo) {
        super.onElementChangedVisibility(elementInfo);
        // A null element or any visibility other than VISIBLE hides the bubble as INVISIBLE.
        setVisible(elementInfo != null && elementInfo.getVisibility() == View.VISIBLE);
    }

    private void setVisible(Boolean visible) {
        if (tooltip != null) {
            tooltip.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Polling stops first, so a pending poll cannot show the tooltip after dismissal. The
        // controller is hidden, destroyed and cleared, and failures are only logged.
        stopPolling();
        try {
            if (tooltip != null) {
                tooltip.hide();
                tooltip.destroy();
                tooltip = null;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    protected void onAnchorMoved(int left, int top) {
        if (tooltip != null) {
            // Moves the bubble to the anchor's new position; does nothing before the bubble
            // exists.
            tooltip.moveTo(left, top);
        }
    }

    @Override
    protected void onSpotlightMoved(@Nullable RectF spotRect) {
        if (spotRect == null) return;

        if (tooltip != null) {
            // Float edges are truncated, so a left of 10.7 becomes 10.
            tooltip.setBounds(new Rect((int) spotRect.left, (int) spotRect.top, (int) spotRect.right, (int) spotRect.bottom));
        }
    }
}
