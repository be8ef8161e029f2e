/*
 * Shows a white, pill-shaped horizontal bar of six image buttons for precise capture, all created
 * hidden. Two setters each show a subset chosen by an integer state. Keys starting with "level"
 * (expand and narrow) belong to setPreciseCaptureLevelsState, and the rest (x, active, greyed, v)
 * belong to setPreciseCaptureButtonsState. Each setter hides and shows only its own group and
 * leaves the other group alone. The level buttons call the LevelChangeListener given at
 * construction, while x, active and v call reset, stop and finish on the CaptureCallbacks set
 * through setPreciseCaptureListener. Neither setter ever hides the bar itself.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Control buttons for precise view capture.
 */
public class PreciseCaptureButtons extends LinearLayout {
    
    /**
     * The "level" prefix of these keys decides which setter controls a button, so the name of any
     * new key places it in a group.
     */
    @NonNull private static String levelUpKey = "levelUp";
    @NonNull private static String levelDownKey = "levelDown";
    @NonNull private static String startPreciseKey = "startPrecise";
    @NonNull private static String startPreciseGreyedKey = "startPreciseGreyed";
    @NonNull private static String xKey = "x";
    @NonNull private static String vKey = "v";

    /**
     * HashMap iteration order is unspecified, but the loops only set visibility or styling; the
     * on-screen order comes from the addView calls.
     */
    @NonNull private HashMap<String, ImageButton> buttons = new HashMap<>();

    /**
     * Null until setPreciseCaptureListener is called, and the null checks make clicks on x, active
     * and v do nothing until then.
     */
    @Nullable private CaptureCallbacks captureListener;
    @Nullable private BubbleOverlayLayout.LevelChangeListener listener;

    public PreciseCaptureButtons(@NonNull Context context, BubbleOverlayLayout.LevelChangeListener levelListener, int sizeDp, int horizontalMarginsDp) {
        super(context);

        int sizePx = DisplayUtils.dpToPx(sizeDp);

        this.listener = levelListener;
        // A bar that is not clickable does not consume touches that fall between or around the
        // buttons.
        this.setClickable(false);
        this.setFocusable(false);

        // The height is fixed at the button size, and the width wraps the buttons; GONE buttons
        // take no space, so the bar shrinks to fit the ones shown.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                sizePx
        );
        layoutParams.leftMargin = DisplayUtils.dpToPx(horizontalMarginsDp);
        layoutParams.rightMargin = DisplayUtils.dpToPx(horizontalMarginsDp);
        this.setLayoutParams(layoutParams);

        if (Build.VERSION.SDK_INT >= 17) {
            try {
                this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
        }

        this.setOrientation(LinearLayout.HORIZONTAL);

        ViewCompat.setElevation(this, 12f);

        GradientDrawable backDrawable = new GradientDrawable();
        // The large corner radius rounds the ends of the bar into a pill shape.
        backDrawable.setCornerRadius(100);
        backDrawable.setColor(Color.WHITE);
        DisplayUtils.setViewBackground(this, backDrawable);

        // One params object is shared by every button, so each is a sizePx square.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                sizePx, sizePx
        );

        ImageButton xButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.captureRegionCancel, xButton);
        xButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureListener != null) captureListener.reset();
            }
        });
        buttons.put(xKey, xButton);
        addView(xButton);

        ImageButton startPreciseButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.preciseIconActive, startPreciseButton);
        startPreciseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureListener != null) captureListener.stop();
            }
        });
        buttons.put(startPreciseKey, startPreciseButton);
        addView(startPreciseButton);

        ImageButton startPreciseGreyedButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.preciseIconInactive, startPreciseGreyedButton);
        // The greyed button has an empty handler, so it accepts clicks but does nothing.
        startPreciseGreyedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        buttons.put(startPreciseGreyedKey, startPreciseGreyedButton);
        addView(startPreciseGreyedButton);

        ImageButton levelDownButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.captureRegionNarrow, levelDownButton);
        levelDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLevelDown();
            }
        });
        buttons.put(levelDownKey, levelDownButton);
        addView(levelDownButton);

        ImageButton levelUpButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.captureRegionExpand, levelUpButton);
        levelUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLevelUp();
            }
        });
        buttons.put(levelUpKey, levelUpButton);
        addView(levelUpButton);

        ImageButton vButton = new ImageButton(context);
        ImageLoader.getInstance().loadImage(ImagePaths.captureRegionConfirm, vButton);
        vButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureListener != null) captureListener.finish();
            }
        });
        buttons.put(vKey, vButton);
        addView(vButton);

        // setBackgroundResource(0) removes the default ImageButton background so only the bar's
        // white shows behind the icons.
        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            entry.getValue().setScaleType(ImageView.ScaleType.CENTER);
            entry.getValue().setLayoutParams(buttonParams);
            entry.getValue().setBackgroundResource(0);
            entry.getValue().setVisibility(GONE);
        }
    }

    /**
     * Both level buttons are hidden first, then the state picks which to show: 5 shows expand, 6
     * shows both, 7 shows narrow, and any other value leaves both hidden.
     */
    public void setPreciseCaptureLevelsState(int state) {
        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            String key = entry.getKey();

            if (key.startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        // State 4 is the only value that does not make the bar visible, and it does not hide the
        // bar either.
        if (state != 4) {
            setVisibility(VISIBLE);
        }

        switch (state) {
            case 5:
                if (buttons.get(levelUpKey) != null) buttons.get(levelUpKey).setVisibility(VISIBLE);
                break;
            case 6:
                if (buttons.get(levelUpKey) != null) buttons.get(levelUpKey).setVisibility(VISIBLE);

                if (buttons.get(levelDownKey) != null) buttons.get(levelDownKey).setVisibility(VISIBLE);
                break;
            case 7:
                if (buttons.get(levelDownKey) != null) buttons.get(levelDownKey).setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * State 0 skips making the bar visible. All four non-level buttons are then hidden, and the
     * state shows a subset: 8 shows active, 9 shows greyed and x, 10 shows greyed, 11 shows x and
     * v; other values leave all four hidden.
     */
    public void setPreciseCaptureButtonsState(int state) {
        if (state != 0) {
            setVisibility(VISIBLE);
        }

        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            String key = entry.getKey();

            if (!key.startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        switch (state) {
            case 8:
                if (buttons.get(startPreciseKey) != null) buttons.get(startPreciseKey).setVisibility(VISIBLE);
                break;
            case 9:
                if (buttons.get(startPreciseGreyedKey) != null) buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);

                if (buttons.get(xKey) != null) buttons.get(xKey).setVisibility(VISIBLE);
                break;
            case 10:
                if (buttons.get(startPreciseGreyedKey) != null) buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
                break;
            case 11:
                if (buttons.get(xKey) != null) buttons.get(xKey).setVisibility(VISIBLE);

                if (buttons.get(vKey) != null) buttons.get(vKey).setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Passing null detaches the callbacks, so later clicks on x, active and v do nothing.
     */
    public void setPreciseCaptureListener(@Nullable CaptureCallbacks listener) {
        this.captureListener = listener;
    }
}
