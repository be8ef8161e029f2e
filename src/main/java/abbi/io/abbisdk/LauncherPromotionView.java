/*
 * Builds the on-screen view for a launcher promotion. It parses the launcher's highlight-canvas
 * style and uses it to pick the background tint. It then adds a PromotionLayout as content, with
 * an optional shadow frame behind it, and starts the entry animation. Last, it repositions the
 * content from the launcher's offsets and docking mode. The color, shadow and positioning steps
 * each catch their own exceptions, so a bad value only costs a default color, the shadow or the
 * new placement.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class LauncherPromotionView extends PromotionView2 {
    public LauncherPromotionView(@NonNull Context context, @NonNull RelativeLayout.LayoutParams layoutParams, @NonNull WMPromotionObject promotion, Cta.CtaListener ctaNavigator) {
        super(context, layoutParams);
        // The cast requires a DraggableModal; any other promotion type throws ClassCastException
        // out of the constructor.
        DraggableModal launcher = (DraggableModal) promotion;

        PromotionStyle promotionViewStyle = null;
        JSONObject styleJson = launcher.getHighlightCanvasJson();
        if (styleJson != null) {
            promotionViewStyle = StyleParser.parseStyle(styleJson);
        }
        if (promotionViewStyle != null && promotionViewStyle.isEnabled()) {
            int color = ThemeConfig.translucentBlack;
            if (promotionViewStyle.getAccessibilityHint() != null) {
                try {
                    // The getAccessibilityHint string is parsed as a color and the getGravity
                    // string as an opacity; if either throws (bad color, null or non-numeric
                    // opacity), the parsed color is discarded too and translucent black is used.
                    color = Color.parseColor(promotionViewStyle.getAccessibilityHint());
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

        // With no style, nothing is added and no animation starts, leaving only the transparent
        // background.
        if (promotionViewStyle != null) {
            this.contentView = new PromotionLayout(context, launcher, promotionViewStyle, getLayoutParams(), ctaNavigator);

            // The shadow is added before contentView so it draws underneath it.
            try {
                if (promotionViewStyle.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory2.applyShadow(shadowView, layoutParams, promotionViewStyle);
                    addView(shadowView);
                }
            } catch (Exception e) {
                Logger.logError("failed to add shadow " + e.getMessage());
            }

            addView(contentView);

            // Runs before the layout params below are replaced, so the animation starts from the
            // content's original placement.
            animateIn(launcher.getAnimation());

            try {

                // Both offsets must be present; otherwise contentView keeps the params
                // PromotionLayout gave it.
                if (launcher.getOffsetX() != null && launcher.getOffsetY() != null) {
                    try {
                        int x = JsonUtils.percentToPx(launcher.getOffsetX(), "x");
                        int y = JsonUtils.percentToPx(launcher.getOffsetY(), "y");
                        // The style width is resolved against this view's own width and is used
                        // only for the right margin.
                        int width = JsonUtils.parseDimension("width", promotionViewStyle.getWidth(), getLayoutParams().width);
                        RelativeLayout.LayoutParams launcherLayoutParams = new RelativeLayout.LayoutParams(contentView.getLayoutParams());

                        // Horizontal docking uses y only as a top margin; x just picks the edge:
                        // right when positive, left when zero or negative.
                        if (launcher.getDocking() != null && launcher.getDocking().equals("horizontal")) {
                            launcherLayoutParams.topMargin = y;
                            if (x > 0) {
                                launcherLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                            } else {
                                launcherLayoutParams.addRule(ALIGN_PARENT_LEFT);
                            }
                        } else if (launcher.getDocking() != null && launcher.getDocking().equals("vertical")) {
                            launcherLayoutParams.leftMargin = x;
                            // Right margin is the screen width minus x minus width; for example
                            // 1080 - 100 - 600 = 380. A positive y docks to the bottom, otherwise
                            // no vertical rule is set.
                            launcherLayoutParams.rightMargin = DisplayUtils.getScreenSize().x - x - width;
                            if (y > 0) {
                                launcherLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                            }
                        } else {
                            // Any other docking value, or none, places the content at (x, y) with
                            // the same right-margin formula.
                            launcherLayoutParams.leftMargin = x;
                            launcherLayoutParams.topMargin = y;
                            launcherLayoutParams.rightMargin = DisplayUtils.getScreenSize().x - x - width;
                        }
                        contentView.setLayoutParams(launcherLayoutParams);

                    } catch (Exception e){
                        Logger.logError("failed to set view params " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }
}
