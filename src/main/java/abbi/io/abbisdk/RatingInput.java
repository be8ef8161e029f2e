/*
 * Turns one of several rating views into a form input. createRatingWidget picks the view by style
 * name, adds it, and registers this class as its change listener. Changes then arrive in
 * onRatingChanged, which marks the input answered, notifies the promotion listener and pushes the
 * current value to the attached InputWidget. The value itself lives in the rating view; only the
 * answered flag is kept here.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.lang.ref.WeakReference;

public class RatingInput extends LinearLayout implements FormInput, RatingBar.OnRatingBarChangeListener {

    @Nullable
    private RatingWidget ratingWidget;
    private boolean mandatory = false;
    private boolean checked = false;
    private long ctaId;

    @Nullable
    private WeakReference<InputWidget> widget;

    @Nullable
    private WeakReference<PromotionListener> listener;


    public RatingInput(Context context) {
        super(context);
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }


    public void createRatingWidget(String style, int min, int max, int width, int height, PromotionStyle promotionStyle) {
        switch (style) {
            case "stars": {
                PathRatingView pathRatingView = new PathRatingView(getContext(), promotionStyle);
                // Always five stars; min and max are not used for this style.
                pathRatingView.buildStars(5, width, height);
                ratingWidget = pathRatingView;
                addView((View) ratingWidget);
                break;
            }
            case "smileys": {
                ratingWidget = new ImageRatingView(getContext(), max);
                addView((View) ratingWidget, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

                break;
            }
            case "numeric": {
                NumericRatingWidget numberWidget = new NumericRatingWidget(getContext(), promotionStyle);
                ratingWidget = numberWidget;
                addView((View) ratingWidget, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

                // Numbers run from min to max inclusive, sized to the given width and height.
                numberWidget.layoutNumbers(min, max, width, height);
                break;
            }
        }

        // On a first call, an unknown style leaves ratingWidget null, so no listener is set and
        // getValue returns null.
        if (ratingWidget != null) {
            ratingWidget.setListener(this);
        }

    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(@Nullable Object value) {
        try {
            if (value == null) {
                return;
            }
            int ratingValue = Integer.parseInt(value.toString());
            // -1 stands for no rating and makes a mandatory input invalid; any other number counts
            // as answered. Non-numeric text is logged and ignored.
            checked = ratingValue != -1;

            if (ratingWidget != null) {
                ratingWidget.setValue(ratingValue);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    @Nullable
    public Object getValue() {

        if (ratingWidget != null) {
            // Boxes the view's int, so an unanswered numeric view returns -1 rather than null.
            return ratingWidget.getValue();
        }
        return null;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        return !mandatory || checked;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null bar, which NumericRatingWidget sends on a click, always counts as answered. A
        // real RatingBar needs a rating above 0, so 0 stars leaves a mandatory input invalid.
        checked = ratingBar == null || rating > 0;

        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onViewHidden(this);
        }

        if (widget != null && widget.get() != null) {
            widget.get().setValue(getValue());
        }
    }


    @Override
    public void setListener(PromotionListener listener) {

        this.listener = new WeakReference<PromotionListener>(listener);
    }

    @Override
    public String getType() {
        return "rate";
    }


    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
