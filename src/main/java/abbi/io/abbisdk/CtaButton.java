/*
 * A centered button with no padding that holds call-to-action text and ids, passes its clicks to a
 * listener, and can draw a bitmap icon beside its label. A CtaIcon style supplies the icon's side,
 * size and horizontal insets. The style must be set before setIcon, or the icon is not drawn.
 * Disabling the button also dims it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class CtaButton extends AppCompatButton implements Cta, Enableable {


    @Nullable
    private String cta;
    private long ctaId;
    private long promotionId;
    @Nullable
    private CtaListener listener;

    @Nullable
    private Bitmap icon;
    @Nullable
    private CtaIcon style;

    public CtaButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs once, from the constructor. The click handler reads listener when the click happens, so
     * a listener set later still gets clicks. Clicks while it is null are dropped.
     */
    private void init() {
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCtaClicked(CtaButton.this);
                }
            }
        });
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        applyIcon();
    }

    /**
     * Does nothing until both icon and style are present. Any exception while building the
     * drawable is swallowed, and the previous compound drawables stay in place.
     */
    private void applyIcon() {
        try {
            if (!(icon == null || style == null)) {
                // Any direction other than "left" puts the icon after the text.
                final boolean isLeft = this.style.getDirection().equals("left");
                BitmapDrawable mIcon = new BitmapDrawable(getResources(), icon);
                final int size = DisplayUtils.dpToPx(style.getSize());
                final int left = DisplayUtils.dpToPx(style.getPaddingLeft());
                final int right = DisplayUtils.dpToPx(style.getPaddingRight());
                // Overriding the intrinsic size makes the icon box the styled size plus padding,
                // whatever the bitmap's own pixel size. For example, if dpToPx gives 48, 8 and 4,
                // the box is 60 wide and 48 tall.
                InsetDrawable drawable = new InsetDrawable(mIcon, left, 0, right, 0) {

                    @Override
                    public int getIntrinsicWidth() {
                        return size + left + right;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }

                };
                if (isLeft) {
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Only stores the style. It does not redraw an icon already set.
     */
    public void setStyle(CtaIcon style) {
        this.style = style;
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

    public void setCtaListener(CtaListener ctaListener) {
        this.listener = ctaListener;
    }

    /**
     * A disabled button is drawn at 40% opacity and an enabled one fully opaque.
     */
    @Override
    public void setIsEnabled(boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

}
