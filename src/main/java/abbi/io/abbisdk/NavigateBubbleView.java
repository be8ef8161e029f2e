/*
 * Draws a round white bubble that holds one centered image chosen by an integer state. setState
 * stores the state and puts the oval drawable behind the image. For state 2 or 3 it then loads an
 * icon through ImageLoader; for any other state it only logs an error and loads nothing.
 * isSecondary is true only for state 2. The LinearLayout params with side margins fit the bubble
 * into BubbleOverlayLayout's row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Round bubble view that shows an image depending on its state.
 */

public class NavigateBubbleView extends RelativeLayout {

    private GradientDrawable drawable;
    private ImageView image;

    /**
     * Holds 0 until setState is first called.
     */
    private int state;

    public NavigateBubbleView(Context context, int sizeDp, int horizontalMargins) {
        super(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = DisplayUtils.dpToPx(horizontalMargins);
        layoutParams.rightMargin = DisplayUtils.dpToPx(horizontalMargins);
        setLayoutParams(layoutParams);

        int sizePx = DisplayUtils.dpToPx(sizeDp);

        // Draw bubble as a round icon
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // The oval and the image share the size sizePx, so the circle exactly backs the image.
        drawable.setSize(sizePx, sizePx);
        drawable.setColor(Color.WHITE);

        image = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                sizePx, sizePx
        );
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // With 10 dp padding on every side and CENTER_INSIDE scaling, the icon stays inside the
        // circle.
        image.setCropToPadding(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = DisplayUtils.dpToPx(10);
        image.setPadding(padding, padding, padding, padding);
        image.setLayoutParams(imageParams);
        ViewCompat.setElevation(image, 12f);

        addView(image);
    }

    public void setState(int state) {
        this.state = state;

        String url = null;
        switch (state) {
            case 2:
                url = ImagePaths.navigate;
                break;
            case 3:
                url = ImagePaths.capture;
                break;
        }

        // The background is applied on every call, even when no image is loaded.
        DisplayUtils.setViewBackground(image, drawable);
        if (url != null) {
            ImageLoader.getInstance().loadImage(url, image);
        } else {
            Logger.logError("Failed to load secondary bubble image");
        }
    }

    public boolean isSecondary() {
        return state == 2;
    }

    public int getState() {
        return state;
    }

}
