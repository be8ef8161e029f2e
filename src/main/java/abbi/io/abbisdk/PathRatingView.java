/*
 * A horizontal row of StarView outlines serves as a rating control whose stars fill up to the
 * tapped one. The constructor only picks the star color from the style's on-color. Stars exist
 * only after buildStars is called; setValue or a click then refreshes them, and a click also
 * notifies the listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class PathRatingView extends LinearLayout implements RatingWidget, View.OnClickListener {
    /**
     * Stays 0 when the style has no on-color or parsing fails, and is passed to every star built
     * afterwards.
     */
    private int color;
    private int value = -1;
    @Nullable
    private RatingBar.OnRatingBarChangeListener listener;

    public PathRatingView(Context context, @NonNull PromotionStyle style) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        try {
            if (style.getSwitchColors() != null) {
                SwitchColors colors = style.getSwitchColors();
                if (!TextUtils.isEmpty(colors.getOnColor())) {
                    color = Color.parseColor(colors.getOnColor());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void setValue(int n) {
        this.value = n;
        refreshStars();
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View v) {
        value = (int) v.getTag();
        refreshStars();
        if (listener != null) {
            // A click notifies the listener after the stars are refreshed, with fromUser true,
            // whereas setValue notifies no one.
            listener.onRatingChanged(null, value, true);
        }
    }

    public void buildStars(int nStars, int width, int baseSize) {
        int padding = DisplayUtils.dpToPx(4);
        setGravity(Gravity.CENTER);
        // Side of each square star: width is split across nStars and both margins are subtracted,
        // so nStars must be above zero. When that exceeds baseSize, baseSize minus the margins is
        // used instead; for example, width 1000, 5 stars and padding 8 give 184, which becomes 84
        // for baseSize 100.
        int maxWidth = width / nStars - padding * 2;
        if (maxWidth > baseSize) {
            maxWidth = baseSize - padding * 2;
        }

        for (int n = 1; n <= nStars; n++) {
            StarView star = new StarView(getContext(), color);
            star.setContentDescription(Integer.toString(n));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, maxWidth);
            params.setMargins(padding, padding, padding, padding);
            // The tag holds the 1-based rating that onClick reads back.
            star.setTag(n);
            star.setOnClickListener(this);
            addView(star, params);
        }
    }

    private void refreshStars() {
        // -1 means unset, so the stars keep their current look; otherwise every star tagged at or
        // below value is filled.
        if (value == -1) {
            return;
        }
        for (int n = 0; n < getChildCount(); n += 1) {
            StarView star = (StarView) getChildAt(n);
            star.setIsFilled((int) star.getTag() <= value);
        }
    }
}
