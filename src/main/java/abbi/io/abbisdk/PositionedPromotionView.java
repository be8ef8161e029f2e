/*
 * Shows a promotion step anchored near a target view. It builds its mask and content from the
 * step's canvas components, then slides or fades them in. The constructor adds the components,
 * picks the animation and animates in. When accessibility is enabled, an accessibility click on
 * the anchor dismisses the promotion. onGlobalLayout then runs on every layout pass of the content
 * view. It keeps the content below the status bar and pins input steps above the keyboard. It
 * swaps top and bottom alignment when the content would overlap the anchor, and unregisters itself
 * once a pass needs no further change. Touches, swipes and element frame changes lead to
 * dismissal, spotlight updates or removal.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class PositionedPromotionView extends AbstractPromotionView implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Stays true until onGlobalLayout has replayed the entry animation once, so later layout
     * passes never restart it.
     */
    private boolean adjustPending = true;

    public PositionedPromotionView(@NonNull Context context, @NonNull RelativeLayout.LayoutParams params, @NonNull WMPromotionObject promotionObject, Cta.CtaListener listener) {
        super(context, params, promotionObject, listener);

        PromotionSteps promotionSteps = (PromotionSteps) promotionObject;
        addComponents(context);


        // Animation from the promotion details wins when present; otherwise the steps' own
        // animation is used.
        animationConfig = promotionDetails != null && promotionDetails.getAnimation() != null ? promotionDetails.getAnimation() : promotionSteps.getAnimation();

        animateIn(animationConfig);

        try {
            AdConfig appData = SdkManager.getInstance().getAppData();
            // The delegate is installed only when there is an anchor and the app data enables
            // accessibility.
            if (anchorView != null && appData != null && appData.isAccessibilityEnabled()) {
                anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onPopulateAccessibilityEvent(View host, @NonNull AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(host, event);
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            notifyDismiss();
                        }
                    }
                });
            }
            // Raises the view's z so that, where elevation is supported, it draws above siblings
            // with a lower z.
            ViewCompat.setTranslationZ(this, 1);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onSwipe(@NonNull MotionEvent motionEvent) {
        // A swipe goes through the same inside/outside touch rules as a tap, with no source view.
        onViewTouch(null, motionEvent);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
    }

    private void addComponents(@NonNull Context context) {
        try {
            // Each component is matched to its canvas by id, and components without a canvas are
            // skipped. Returning when no content view can be created also abandons any components
            // that follow.
            if (promotionDetails == null) return;

            for (GuideElement component : promotionDetails.getComponents()) {
                int canvasId = component.getCanvasId();

                WidgetLayout wpLocation = promotionDetails.getCanvas().get(canvasId);
                if (wpLocation == null) continue;

                PromotionStyle componentStyle = StyleParser.parseStyle(wpLocation.getStyle());

                switch (component.getType()) {
                    case COMPONENT_TYPE_MASK:
                        applyBackground(componentStyle);
                        break;
                    case COMPONENT_TYPE_PROMOTION:
                        if (compactMode) {
                            break;
                        }
                        contentView = createContentView(context);
                        if (contentView == null) {
                            return;
                        }
                        contentRef = new WeakReference<>(contentView);
                        // This listener stays registered until a pass of onGlobalLayout decides no
                        // further repositioning is needed.
                        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

                        // The shadow is added before the content so it sits beneath it. A failure
                        // here is only logged, and the content is still added.
                        try {
                            if (style != null && style.getShadow() != null) {
                                shadowView = new FrameLayout(context);
                                PromotionViewFactory2.applyShadow(shadowView, layoutParams, style);
                                addView(shadowView);
                            }
                        } catch (Exception e) {
                            Logger.logError("failed to add shadow " + e.getMessage());
                        }

                        addView(contentView);
                        break;
                }

            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    @Override
    protected boolean onViewTouch(@Nullable View view, @NonNull MotionEvent event) {
        PromotionSteps steps = (PromotionSteps) promotion;

        // Inside the content, the checks run in order. Highlight promotions dismiss and consume
        // the touch. An invalid step with autoFocus only focuses the anchor's text field.
        // Otherwise the touch dismisses unless the current step is a valid input step. Inside
        // touches then return false so the touch passes through.
        if (isTouchInside(event)) {

            if (promotionDetails != null && promotionDetails.isHighlight()) {
                notifyDismiss();
                return true;
            }

            if (!steps.isCurrentStepValid() && autoFocus) {
                if (anchorView != null) {
                    focusEditText(anchorView);
                }
            } else if (!steps.isCurrentStepValid() || steps.getCurrentStepValue() == null || !steps.getCurrentStepValue().isInput()) {
                notifyDismiss();
            }
            return false;

        } else if (steps.getCurrentStep() != null && steps.getCurrentStep().getElement() != null && steps.getCurrentStep().getElement().isDismissOnAnyTap()) {
            removeFromParent();
            return style != null && style.isEnabled();
        }

        return style != null && style.isEnabled();
    }

    @Override
    public void onGlobalLayout() {

        try {
            if (contentRef == null || contentRef.get() == null) {
                return;
            }
            // offset of the parent's top beyond the status bar height
            int statusBarHeight = 0;
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity != null) {
                statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
                ViewParent parent = getParent();
                // When the parent is not a View, the window's content view gives the top edge
                // instead.
                View view = parent instanceof View ? (View) parent : activity.getWindow().findViewById(android.R.id.content);
                int top = view.getTop();
                // Example: parent top 100 with a status bar of 63 gives an offset of 37; a parent
                // top of 40 gives 0.
                statusBarHeight = top > statusBarHeight ? top - statusBarHeight : 0;
            }
            boolean done = true;
            PromotionSteps steps = (PromotionSteps) promotion;
            ElementDescription description = steps.getCurrentStepValue();

            // Because && binds tighter than ||, this matches either an input step or an anchor
            // containing an EditText. Clearing done keeps the listener alive so keyboard changes
            // keep re-positioning the content.
            if (description != null && description.isInput() || anchorView != null && DisplayUtils.findViewOfType(EditText.class, anchorView) != null) {

                if (style != null && !TextUtils.isEmpty(style.getTextAlign()) && style.getTextAlign().equals("bottom")) {
                    Rect visibleFrame = new Rect();
                    contentRef.get().getRootView().getWindowVisibleDisplayFrame(visibleFrame);
                    // Pins the content's bottom to the visible frame's bottom, which is the
                    // keyboard top. Example: frame 0..1200, height 300, offset 0 gives y = 900.
                    contentRef.get().setY(visibleFrame.bottom - visibleFrame.top - contentRef.get().getHeight() + statusBarHeight);
                }

                done = false;
            }
            Rect globalRect = new Rect();
            contentRef.get().getGlobalVisibleRect(globalRect);

            if (globalRect.top < 0) {
                contentRef.get().setY(statusBarHeight);
            }

            Rect anchorRect = new Rect();
            if (anchorView != null) {

                // A WebView anchor takes its rect from the current step's web element frame,
                // truncated to ints. Without an anchor the rect stays empty at 0,0,0,0.
                if (anchorView instanceof WebView) {
                    ElementDescription stepValue = ((PromotionSteps) promotion).getCurrentStepValue();
                    if (stepValue != null) {
                        ElementInfo webElemDesc = stepValue.getWebElemDesc();
                        if (webElemDesc != null) {
                            RectF frame = webElemDesc.getFrame();
                            if (frame != null) {
                                anchorRect = new Rect((int) frame.left, (int) frame.top, (int) frame.right, (int) frame.bottom);
                            }
                        }
                    }
                } else {
                    anchorView.getGlobalVisibleRect(anchorRect);
                }
            }
            boolean textNotCover = true;

            Rect visible = new Rect();
            contentRef.get().getRootView().getWindowVisibleDisplayFrame(visible);

            // Marks that the content fits neither above nor below the anchor. Example: height 400,
            // offset 0, anchor 300..900, visible bottom 1200: 400 > 300 and 1300 > 1200, so
            // flipping is skipped.
            if ((globalRect.height() + statusBarHeight) > anchorRect.top && (anchorRect.bottom + globalRect.height()) > visible.bottom) {
                textNotCover = false;
            }

            // These steps shift only the local rect into the visible frame and keep its size; the
            // view itself does not move. Example: left -20 and right 280 become 0 and 300.
            if (globalRect.left < 0) {
                globalRect.right -= globalRect.left;
                globalRect.left = 0;
            }
            if (globalRect.top < 0) {
                globalRect.bottom -= globalRect.top;
                globalRect.top = 0;
            }
            if (globalRect.right > visible.right) {
                globalRect.left -= globalRect.right - visible.right;
                globalRect.right = visible.right;
            }
            if (globalRect.bottom > visible.bottom) {
                globalRect.top -= globalRect.bottom - visible.bottom;
                globalRect.bottom = visible.bottom;
            }
            // intersect also replaces globalRect with the overlap. Flipping happens only when the
            // text decoration is empty or its parsed y value is 0.
            if (style != null && textNotCover && globalRect.intersect(anchorRect) &&
                    (TextUtils.isEmpty(style.getTextDecoration()) || JsonUtils.parseDimension("y", style.getTextDecoration(), 100) == 0)) {
                // Any non-empty alignment other than "top" becomes "top", while an empty alignment
                // or "top" becomes "bottom".
                String currentAlign = !TextUtils.isEmpty(style.getTextAlign()) && !style.getTextAlign().equals("top") ? "top" : "bottom";

                style.setTextAlign(currentAlign);
                style.setFontWeight(currentAlign);
                style.setCtaText(currentAlign);

                // A fresh content view is built from the updated style only to take its layout
                // params. Clearing done lets the next pass check the new position.
                PromotionLayout promotionLayout = createContentView(getContext());
                if (promotionLayout != null) {
                    contentRef.get().setLayoutParams(promotionLayout.getLayoutParams());
                }

                done = false;
            } else if (done || animationConfig != null && !ViewSlideAnimator.isSlideMode(animationConfig)) {
                if (adjustPending) {
                    adjustPending = false;
                    animateIn(animationConfig);
                }
            }

            if (done) {
                contentRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override public void onElementChangedFrame(@NonNull ElementInfo el) {
        super.onElementChangedFrame(el);
        try {
            if (overlay != null) overlay.updateSpotlight(el.getFrame());

            // Storing the new frame on the current step lets onGlobalLayout place a WebView
            // anchor's rect correctly.
            ElementDescription value = ((PromotionSteps) promotion).getCurrentStepValue();
            if (value != null) value.setWebElemDesc(el);
        } catch (Exception e){
            Logger.logError(e.toString());
        }
    }

    @Override public void onElementEditorAction(ElementInfo element) {
        super.onElementEditorAction(element);
        // Enter closes the step only for an input spotlight whose element is a keyboard-enter
        // trigger. In every other case the keyboard is only recorded as hidden.
        if (spotlight != null && promotionDetails != null && spotlight.isInput() && promotionDetails.getElement() != null && promotionDetails.getElement().isKeyboardEnterTrigger()) {
            editorActionFired = true;
            notifyDismiss();
        } else {
            keyboardHidden = true;
        }
    }

    @Override protected void onAnchorMoved(int x, int y) {
        if (overlay != null) overlay.invalidateIfReady();
    }

    @Override protected void onSpotlightMoved(@Nullable RectF rectF) {
        if (overlay != null) overlay.updateSpotlight(rectF);
    }
}
