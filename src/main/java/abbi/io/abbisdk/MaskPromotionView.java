/*
 * Builds a mask overlay for the current step of a step-based promotion. It parses the step's
 * highlight-canvas style and normalizes its text alignment. It then walks the step's components:
 * mask components choose the background tint, and promotion components add a PromotionLayout when
 * the step has no tooltip. hasMask lets the factory skip this view when no mask was found. Entry
 * animation uses the view's own config, else the step's, else the group's.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class MaskPromotionView extends PromotionView2 {

    /**
     * Set only when a mask component is seen; stays false with no current step, no style or no
     * components.
     */
    private boolean hasMask;

    public MaskPromotionView(Context context, final WMPromotionObject promotion, @NonNull RelativeLayout.LayoutParams layoutParams) {
        super(context, layoutParams);
        // background by default is transparent
        PromotionSteps promotionGroup = (PromotionSteps) promotion;
        PromotionStep step = promotionGroup.getCurrentStep();
        if (step!=null) {
            JSONObject styleJson = step.getHighlightCanvasJson();
            if (styleJson != null) {
                PromotionStyle promotionViewStyle = StyleParser.parseStyle(styleJson);
                // Non-empty CTA text overrides alignment: "top" in any case gives "top" and any
                // other value gives "bottom" (for example "TOP" becomes top, "middle" becomes
                // bottom); otherwise an empty alignment defaults to "bottom".
                if (!TextUtils.isEmpty(promotionViewStyle.getCtaText())) {
                    promotionViewStyle.setTextAlign(promotionViewStyle.getCtaText().equalsIgnoreCase("top") ? "top" : "bottom");
                } else if (TextUtils.isEmpty(promotionViewStyle.getTextAlign())){
                    promotionViewStyle.setTextAlign("bottom");
                }

                // With several mask components, the last one processed decides the color.
                int fingerColor = ThemeConfig.translucentBlack;

                if (step.getComponents() != null) {
                    for (GuideElement guideElement : step.getComponents()) {
                        int hash = guideElement.getCanvasId();
                        // The component's canvas id looks up its WidgetLayout; a missing entry or
                        // style gives a null style, and a mask then falls back to translucent
                        // black.
                        WidgetLayout widgetLayout = (WidgetLayout) step.getCanvas().get(hash);
                        PromotionStyle style = (widgetLayout != null && widgetLayout.getStyle() != null) ? StyleParser.parseStyle(widgetLayout.getStyle()) : null;

                        switch (guideElement.getType()){
                            case COMPONENT_TYPE_MASK:
                                hasMask = true;
                                if (style!=null && style.getAccessibilityHint()!=null){
                                    try {
                                        fingerColor = Color.parseColor(style.getAccessibilityHint());
                                        float opacity = Float.parseFloat(style.getGravity());
                                        fingerColor = DisplayUtils.withAlpha(fingerColor, opacity);
                                    } catch (Exception e){
                                        fingerColor = ThemeConfig.translucentBlack;
                                    }
                                } else {
                                    fingerColor = ThemeConfig.translucentBlack;
                                }
                                break;
                            // Each promotion component adds another layout, but contentView keeps
                            // only the last one.
                            case COMPONENT_TYPE_PROMOTION:
                                if (!step.hasTooltipComponent()) {
                                    // add the content view only when the step has no tooltip component
                                    this.contentView = new PromotionLayout(context, step, promotionViewStyle, this.layoutParams, null);
                                    addView(contentView);
                                }
                                break;
                        }
                    }
                }

                // Without a mask component no background color is set here.
                if (hasMask) {
                    setBackgroundColor(fingerColor);
                }

                // Falls back from the step's animation to the group's; a null result still goes to
                // animateIn.
                if (this.animationConfig == null) {
                    this.animationConfig = step.getAnimation();
                    if (this.animationConfig == null) {
                        this.animationConfig = promotionGroup.getAnimation();
                    }
                }

                animateIn(this.animationConfig);
            }
        }
    }

    /**
     * Read by the factory after construction to decide whether this view is returned at all.
     */
    public boolean hasMask(){
        return hasMask;
    }
}
