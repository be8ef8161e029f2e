/*
 * Shows a wait step that has no anchor. An optional tinted backdrop swallows every touch and
 * reports a back-cover CTA when pressed. When animating, content is added with an optional close
 * button and shadow. For skippable type-2 steps, a web bridge screen change ends the step. Pausing
 * or a screen change calls removeFromParent. That reports the step CTA for skippable steps and
 * otherwise notifies closeListener, and dismiss unregisters the bridge listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class WaitStepPromotionView extends PromotionView2 {

    protected PromotionStep promotion;
    @Nullable
    protected PromotionStyle component;
    protected Cta.CtaListener listener;
    @Nullable
    private WMJsBridgeInterface.ScreenListener bridgeListener;

    public WaitStepPromotionView(@NonNull Context context, RelativeLayout.LayoutParams layoutParams, @NonNull WMPromotionObject promotionObject, Cta.CtaListener ctaListener) {
        this(context, layoutParams, promotionObject, ctaListener, true);
    }

    public WaitStepPromotionView(@NonNull Context context, RelativeLayout.LayoutParams layoutParams, @NonNull WMPromotionObject promotionObject, Cta.CtaListener ctaListener, boolean shouldAnimate) {
        super(context, layoutParams);
        promotion = (PromotionStep) promotionObject;
        listener = ctaListener;

        component = null;
        // The component stays null when the step has no highlight canvas JSON, which leaves the
        // backdrop transparent and adds no content.
        JSONObject jsonObject = promotion.getHighlightCanvasJson();
        if (jsonObject != null) {
            component = StyleParser.parseStyle(jsonObject);
        }

        if (component != null && component.isEnabled()) {
            // The default backdrop is translucent black. When getAccessibilityHint holds a value,
            // it is parsed as the color and getGravity as its alpha, and any parse failure keeps
            // the default.
            int color = ThemeConfig.translucentBlack;
            if (component.getAccessibilityHint() != null) {
                try {
                    color = DisplayUtils.withAlpha(Color.parseColor(component.getAccessibilityHint()), Float.parseFloat(component.getGravity()));
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
            setBackgroundColor(color);
            final String touchUrl = TextUtils.isEmpty(promotion.getBackcoverCta()) ? "abbi://none" : promotion.getBackcoverCta();
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, @NonNull MotionEvent event) {
                    // Tracking fires only on ACTION_DOWN, with -1 as the CTA id. Returning true
                    // for every action keeps all touches from reaching views beneath the backdrop.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!touchUrl.equals("abbi://none") && listener != null) {
                            listener.onCtaTracked(-1l, touchUrl, promotionObject.getPromotionId());
                        }
                    }
                    return true;
                }
            });
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // With shouldAnimate false, no content or shadow is added and nothing animates in.
        if (shouldAnimate) {

            if (component != null) {
                contentView = new PromotionLayout(context, promotion, component, layoutParams, ctaListener);

                if (component.isCloseBtnShown()) {
                    CtaView ctaView = PromotionViewFactory2.createCloseButton(context, promotionObject.getPromotionId(), ctaListener);
                    contentView.addView(ctaView);
                }
            }

            try {
                if (component != null && component.getShadow() != null) {
                    // The shadow is added before the content so it draws beneath it, and a failure
                    // is only logged.
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory2.applyShadow(shadowView, this.layoutParams, component);
                    addView(shadowView);
                }
            } catch (Exception e) {
                Logger.logError("failed to add shadow " + e.getMessage());
            }

            addView(contentView);

            animateIn(promotion.getAnimation());
        }

        // Only skippable type-2 steps listen for screen changes, and the other bridge callbacks
        // are ignored.
        if (promotion.isStepType2() && promotion.getElement() != null && promotion.getElement().isSkippable()) {

            bridgeListener = new WMJsBridgeInterface.ScreenListener() {
                @Override
                public void onScreenChanged(String screenName) {
                    removeFromParent();
                }

                @Override
                public void onScreenElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.VisibilityState> list) {

                }

                @Override
                public void onScreenElementClicked2(String elementId) {
                }

                @Override
                public void onBridgeUnloaded2() {

                }
            };
            WebViewBridge.getInstance().addScreenListener(bridgeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing ends the step just as a screen change does.
        removeFromParent();
    }


    private void removeFromParent() {
        // Steps that are not type 2 produce no callback here.
        if (promotion != null && promotion.isStepType2()) {

            if (promotion.getElement() != null && promotion.getElement().isSkippable()) {
                // Skippable steps report the step's own CTA through the listener instead of
                // closing.
                StepElement stepElement = promotion.getElement();

                if (listener != null) {
                    // Marked as clicked before tracking, so the step click is reported as one not
                    // made on a button.
                    promotion.getPromotionEventsData().setClicked(true);

                    listener.onCtaTracked(stepElement.getCtaId(), "abbi://wt/step", promotion.getPromotionId());
                }
            } else {

                if (closeListener != null) {
                    closeListener.onClosed();
                }
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The listener is removed so bridge screen changes no longer reach a dismissed view.
        if (bridgeListener != null) {
            WebViewBridge.getInstance().removeScreenListener(bridgeListener);
        }
    }
}
