/*
 * Shows a row of tappable images that act as a rating control and reports the chosen value to an
 * optional rating-bar listener. Each image carries its rating as an Integer tag. A click or a
 * setValue call stores a raw tag value, and setSelectedImage then swaps the matching image to its
 * fill variant. For style 2 the stored value is the tag itself (2 or 4), while getValue and
 * setValue work in halves, so callers see 1 or 2.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class ImageRatingView extends LinearLayout implements RatingWidget, View.OnClickListener {
    /**
     * -1 means nothing is selected; for style 2 it holds the raw tag (2 or 4), not the reported
     * value.
     */
    private int value = -1;
    private int style;
    @Nullable
    private RatingBar.OnRatingBarChangeListener listener;

    public ImageRatingView(Context context, int style) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        this.style = style;

        int start = 1;
        int end = 5;
        int div = 1;

        // Style 2 shows only two images, tagged 2 and 4
        if (this.style == 2) {
            start = 2;
            end = 4;
            div = 2;
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // The default style steps 1..5 and gives five equal-weight images; style 2 steps 2, 4, so
        // its content descriptions read 1 and 2 (n/div).
        for (int n = start; n <= end; n += div) {
            ImageView mRatingImage = new ImageView(context);
            mRatingImage.setContentDescription(Integer.toString(n/div));
            String star = String.format(ImagePaths.rateStar, n);
            ImageLoader.getInstance().loadImage(star, mRatingImage);
            LayoutParams params = new LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.setMargins(5, 5, 5,5);
            if (this.style == 2) {
                params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DisplayUtils.dpToPx(16), 0, DisplayUtils.dpToPx(16), 0);
            }
            mRatingImage.setTag(n);
            mRatingImage.setOnClickListener(this);
            addView(mRatingImage, params);
            star = String.format(ImagePaths.rateFill, n);
            ImageLoader.getInstance().loadImage(star, null);
        }
    }

    /**
     * Only the image whose tag equals value gets the fill image, and every other image, lower ones
     * included, reverts to the plain star, so the selection is not cumulative.
     */
    private void setSelectedImage(int value) {
        for (int n = 0; n < this.getChildCount(); n++) {
            ImageView imageView = (ImageView) this.getChildAt(n);
            int num = (int) imageView.getTag();
            String star = String.format(num == value ? ImagePaths.rateFill : ImagePaths.rateStar, num);
            ImageLoader.getInstance().loadImage(star, imageView);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            this.value = (int) v.getTag();
            // The listener is told before the images change, with a null RatingBar and fromUser
            // false; getValue has already halved a style 2 tag by then.
            if (this.listener != null) {
                this.listener.onRatingChanged(null, getValue(), false);
            }
            setSelectedImage(this.value);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        if (this.style == 2) {
            // Maps the external value back to a tag; for example, setValue(2) stores 4 and fills
            // the image tagged 4.
            this.value *= 2;
        }
        setSelectedImage(this.value);
    }

    @Override
    public int getValue() {
        // -1 is passed through unhalved so that no selection stays -1; integer division would turn
        // -1/2 into 0.
        if (this.style == 2 && this.value != -1) {
            return this.value / 2;
        }
        return this.value;
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }
}
