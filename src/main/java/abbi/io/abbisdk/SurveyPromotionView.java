/*
 * Builds a survey overlay. It parses the step's highlight-canvas style and tints the background
 * from it: a color string plus an opacity, translucent black if parsing fails, and transparent
 * when the style is absent or disabled. It then adds a single PromotionView for the step. No entry
 * animation is started here.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SurveyPromotionView extends PromotionView2 {
    public SurveyPromotionView(Context context, @NonNull RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, Cta.CtaListener urlNavigator) {
        super(context, layoutParams);

        // The cast requires a PromotionStep; a null promotion passes the cast and yields a
        // transparent view with no content.
        PromotionStep step = (PromotionStep) promotion;
        PromotionStyle promotionViewStyle = null;
        if (step!=null) {
            JSONObject styleJson = step.getHighlightCanvasJson();
            if (styleJson != null) {
                promotionViewStyle = StyleParser.parseStyle(styleJson);
            }
        }
        if (promotionViewStyle != null && promotionViewStyle.isEnabled()) {
            int color = ThemeConfig.translucentBlack;
            if (promotionViewStyle.getAccessibilityHint() != null) {
                try {
                    color = Color.parseColor(promotionViewStyle.getAccessibilityHint());
                    // Any failure in either parse discards both values and falls back to
                    // translucent black.
                    float opacity = Float.parseFloat(promotionViewStyle.getGravity());
                    color = DisplayUtils.withAlpha(color, opacity);
                } catch (Exception e) {
                    color = ThemeConfig.translucentBlack;
                }
            }

            setBackgroundColor(color);
        } else {
            setBackgroundColor(Color.TRANSPARENT); // no mask between root content and panel
        }
        // The content view is added only when a style was parsed.
        if  (promotionViewStyle!=null){
            addView(new PromotionView(context, step, promotionViewStyle, null, urlNavigator));
        }
    }
}
