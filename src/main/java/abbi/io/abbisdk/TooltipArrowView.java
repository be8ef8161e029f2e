/*
 * Image view that shows the tooltip arrow. The constructor installs a TooltipOverlayDrawable as
 * its image and stores an 8 dp margin, converted to pixels, which getLayoutMargins returns for the
 * caller's layout.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TooltipArrowView extends AppCompatImageView {
    private int layoutMargin;

    public TooltipArrowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Drawable arrowDrawable = new TooltipOverlayDrawable(context);
        setImageDrawable(arrowDrawable);
        layoutMargin = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargin;
    }
}
