/*
 * Shows a round coloured badge with an icon for a feedback state. The constructor builds a square
 * icon view sized in dp, centres it, and gives the badge horizontal margins. setState chooses the
 * oval's colour, the icon padding and the icon image for the state, then asks the image loader to
 * load the image into the icon view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class StatusBubbleView extends RelativeLayout {

    private GradientDrawable background;

    private ImageView icon;

    private int state;

    public StatusBubbleView(Context context, int progressBubbleSize, int marginHorizontal) {
        super(context);
        // LinearLayout parameters, so the margins apply only when the parent is a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = DisplayUtils.dpToPx(marginHorizontal);
        layoutParams.rightMargin = DisplayUtils.dpToPx(marginHorizontal);
        setLayoutParams(layoutParams);

        int size = DisplayUtils.dpToPx(progressBubbleSize);

        // The oval is kept in a field so setState can recolour it later.
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setSize(size, size);

        icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);

        // Elevation 12 is given in pixels, not dp.
        ViewCompat.setElevation(icon, 12);

        addView(icon);
    }

    public void setState(int feedbackState) {
        state = feedbackState;
        String iconPath = null;

        // Only states 2, 3 and 4 are handled. Any other state keeps the previous colour and
        // padding, loads no icon and logs an error. State 2 does not reset padding left over from
        // an earlier 3 or 4.
        switch (state) {
            case 2:
                background.setColor(Color.parseColor(ThemeConfig.colorRedAlert));
                iconPath = ImagePaths.cancelWhite;
                break;
            case 3:
                int padding1 = DisplayUtils.dpToPx(7);
                icon.setPadding(DisplayUtils.dpToPx(5), padding1, padding1, padding1);
                background.setColor(Color.parseColor(ThemeConfig.colorGreen));
                iconPath = ImagePaths.info;
                break;
            case 4:
                int padding2 = DisplayUtils.dpToPx(7);
                icon.setPadding(DisplayUtils.dpToPx(5), padding2, padding2, padding2);
                background.setColor(Color.parseColor(ThemeConfig.colorMauve));
                iconPath = ImagePaths.info;
                break;
        }

        //noinspection deprecation
        DisplayUtils.setViewBackground(icon, background);

        if (iconPath != null) {
            ImageLoader.getInstance().loadImage(iconPath, icon);
        } else {
            Logger.logError("Failed to load secondary bubble image");
        }
    }

    public int getState() {
        return state;
    }
}
