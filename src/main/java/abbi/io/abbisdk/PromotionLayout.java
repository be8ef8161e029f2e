/*
 * Builds the container view for one promotion step. It applies the step's background style, sets
 * clickability, sets up drag handling for launcher promotions, and adds a child view for each
 * widget of every visible component. Widgets are found through each component's canvas id and
 * created by PromotionViewFactory2. The factory receives the call-to-action listener, which this
 * layout holds only weakly. Children are drawn clipped to a rounded rectangle that uses the
 * style's corner radius.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PromotionLayout extends RelativeLayout {

    /**
     * isLauncher, hasLauncherIcon and launcherView are all set in the constructor before any
     * widget is added, because addComponent reads them to attach the drag listener.
     */
    private boolean isLauncher;
    private boolean hasLauncherIcon;
    @Nullable
    private TouchDragHandler launcherView;
    /**
     * Pixel radius used to clip children in dispatchDraw. It stays 0 if applyStyle fails.
     */
    private int cornerRadius;

    @Nullable
    private WMPromotionObject promotion;

    @Nullable
    private WeakReference<Cta.CtaListener> ctaListener;

    public PromotionLayout(Context context, @Nullable PromotionStep promotion, @NonNull PromotionStyle properties, ViewGroup.LayoutParams layoutParams, @Nullable Cta.CtaListener ctaListener) {
        super(context);
        // The layout params must be set before applyStyle, which reads them back and casts them to
        // RelativeLayout.LayoutParams.
        setLayoutParams(layoutParams);
        this.promotion = promotion;
        this.ctaListener = new WeakReference<>(ctaListener);
        applyStyle(properties);
        setId(R.id.walk_me_promotion_builder_layout_id);
        final boolean isStep0Or1 = promotion != null && !promotion.isStepTypeZeroOrOne();
        final boolean isStep2 = promotion != null && promotion.isStepType2();
        setClickable(isStep0Or1 || isStep2);
        try {
            if (this.promotion != null) {
                isLauncher = this.promotion.getCls() == CampaignEnums.CampaignType.LAUNCHER;
                if (this.isLauncher) {
                    launcherView = new TouchDragHandler(context, this.promotion, this, ctaListener, properties);
                    // If the promotion is not a DraggableModal, this cast throws after
                    // launcherView has been created. The catch logs it and hasLauncherIcon stays
                    // false, so no child gets the drag listener.
                    hasLauncherIcon = ((DraggableModal) this.promotion).getDocking() != null;
                }
            }
        } catch (Exception e) {
            Logger.logError("Cant handle with launcher " + e.getMessage());
        }
        if (promotion != null && promotion.getComponents() != null) {
            for (GuideElement component : promotion.getComponents()) {
                // Hidden components are skipped. A canvas id with no WidgetLayout, or a layout
                // with no widgets, adds nothing.
                if (!component.isVisible()) {
                    continue;
                }
                final WidgetLayout widgetLayout = promotion.getCanvas().get(component.getCanvasId());
                if (widgetLayout != null && widgetLayout.getWidgets() != null) {
                    addComponents(widgetLayout.getWidgets());
                }
            }
        }

    }

    private void applyStyle(@NonNull PromotionStyle properties) {
        try {
            PromotionViewFactory2.applyBackground(this, (LayoutParams) getLayoutParams(), properties);
            cornerRadius = properties.getCornerRadius();
        } catch (Exception e) {
            Logger.printIfDebug(e);
        }
    }

    private void addComponents(@Nullable List<Widget> widgets) {
        if (widgets != null) {
            for (Widget widget : widgets) {
                addComponent(widget);
            }
        }
    }

    private void addComponent(@NonNull Widget widget) {
        try {
            if (promotion == null) {
                return;
            }
            widget.setTimestamp(promotion.getPromotionId());
            // The weak reference may have been cleared by now; the factory then receives a null
            // listener.
            final View view = PromotionViewFactory2.createView(getContext(), promotion, widget, (LayoutParams) getLayoutParams(), ctaListener != null ? ctaListener.get() : null);
            if (view != null) {
                // Dragging is attached to child views only when the launcher has a docking setting.
                if (this.isLauncher && hasLauncherIcon && launcherView != null) {
                    view.setOnTouchListener(launcherView);
                }
                addView(view);
            }
        } catch (Exception e) {
            Logger.printIfDebug(e);
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        final Path clipPath = new Path();
        // A new path is built on every draw from the current clip bounds, so a radius of 0 clips
        // to a plain rectangle.
        clipPath.addRoundRect(new RectF(canvas.getClipBounds()), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
