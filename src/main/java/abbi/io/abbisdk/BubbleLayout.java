package abbi.io.abbisdk;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The main Power Mode bubble: a round view whose icon follows its state. The background colour is
 * set by the bubble states, the icon by setMainBubbleState.
 */
public class BubbleLayout extends RelativeLayout {

    private ImageView icon;

    /**
     * Sizes and margins are in dp: the bubble is mainSizeDp square and its icon iconSizeDp square.
     */
    public BubbleLayout(Context context, int mainSizeDp, int iconSizeDp, int horizontalMarginsDp) {
        super(context);

        int sizePx = DisplayUtils.dpToPx(mainSizeDp);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
        // The margins are left and right only; 56 dp at density 2 gives a 112 px square.
        layoutParams.leftMargin = DisplayUtils.dpToPx(horizontalMarginsDp);
        layoutParams.rightMargin = DisplayUtils.dpToPx(horizontalMarginsDp);
        setLayoutParams(layoutParams);

        int iconPx = DisplayUtils.dpToPx(iconSizeDp);
        icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconPx, iconPx);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);
        // CENTER_INSIDE shrinks an icon that is too large but never enlarges a small one.
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The elevation is in pixels, and ViewCompat applies it only from API 21.
        ViewCompat.setElevation(this, 12f);

        addView(icon);
    }

    /**
     * States 0 to 10 as the bubble states use them: 0 menu, 1 dismissed or warning, 2 and 3
     * capturing, 4 walk-through preview, 5 simulate, 6 pinned, 7 walk-through edits, 8 badge,
     * 9 capture paused, 10 navigating.
     */
    public void setMainBubbleState(int state) {
        // Any state outside 0 to 10 leaves iconPath null, so an error is logged and the icon keeps
        // its previous image.
        String iconPath = null;

        switch (state) {
            case 0:
                iconPath = ImagePaths.pwmMore;
                break;
            case 1:
                iconPath = ImagePaths.close;
                break;
            case 2:
                iconPath = ImagePaths.stopCapture;
                break;
            case 3:
                iconPath = ImagePaths.captureElement;
                break;
            case 4:
                iconPath = ImagePaths.previewIcon;
                break;
            case 5:
                iconPath = ImagePaths.simulateIcon;
                break;
            case 6:
                iconPath = ImagePaths.navigateMode;
                break;
            case 7:
                iconPath = ImagePaths.edit;
                break;
            case 8:
                iconPath = ImagePaths.checkmark;
                break;
            case 9:
                iconPath = ImagePaths.capturingPwm;
                break;
            case 10:
                iconPath = ImagePaths.navigatingPwm;
                break;
        }

        if (iconPath != null) {
            ImageLoader.getInstance().loadImage(iconPath, icon);
        } else {
            Logger.logError("Failed to load main bubble image");
        }
    }
}
