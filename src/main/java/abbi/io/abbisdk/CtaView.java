/*
 * Holds the ids and text of one CTA and hands the view itself to the CtaListener, so the listener
 * can read them back through the Cta getters. There are two routes to the listener: the click
 * listener set in the constructor and the accessibility hook. Both report the same view, and
 * neither does anything while no listener is set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Clickable CTA image. Clicks, and accessibility clicks when enabled, are forwarded to the
 * listener. With a style, a loaded bitmap gets the style's rounded corners and border.
 */
public class CtaView extends AppCompatImageView implements Cta {

    private long ctaId;
    private long promotionId;
    @Nullable
    private String cta;
    @Nullable
    private CtaListener listener;
    /**
     * Starts false, so accessibility clicks are reported only after
     * setAppAccessibilityEnabled(true).
     */
    private boolean appAccessibilityEnabled;
    @Nullable
    private final PromotionStyle style;

    public CtaView(Context context, @Nullable PromotionStyle style) {
        super(context);
        this.style = style;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the click happens, so a listener set after construction
                // still receives clicks.
                if (listener != null) {
                    listener.onCtaClicked(CtaView.this);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        // Rounding needs both a style and a bitmap; a null bitmap or a missing style reaches the
        // image view unchanged.
        super.setImageBitmap(style != null && bitmap != null ? PromotionViewFactory2.roundCornersBitmap(bitmap, style) : bitmap);
    }

    @Override
    @Nullable
    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setCtaListener(CtaListener listener) {
        this.listener = listener;
    }

    public void setAppAccessibilityEnabled(boolean enabled) {
        this.appAccessibilityEnabled = enabled;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // super runs first, so the event is still filled in as usual before the click check.
        super.dispatchPopulateAccessibilityEvent(event);
        // As in CtaRelativeLayout: with app accessibility enabled, an accessibility click is a
        // CTA click.
        if (appAccessibilityEnabled
                && listener != null
                && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            // Reached only on API levels above N, so from 25 up, and only for click events.
            listener.onCtaClicked(this);
            return true;
        }
        return false;
    }
}
