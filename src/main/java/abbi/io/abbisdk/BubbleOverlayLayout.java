/*
 * Builds the floating row of bubbles and capture controls: a status bubble, the precise-capture
 * button bar, the main bubble, an edit badge and a navigate bubble. All of them are created hidden
 * in the constructor. On API 17 and later the layout direction is forced to left-to-right, so the
 * children always appear in the order they are added. The LevelChangeListener passed to the
 * constructor goes to PreciseCaptureButtons, whose expand and narrow buttons call it. The getters
 * expose each child so other code can show and update it, and nothing here changes visibility
 * after construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Layout that contains the main bubble, the secondary bubbles, the edit badge
 * and the precise capture buttons.
 */
public class BubbleOverlayLayout extends LinearLayout {

    /**
     * Created once in setMainLayout and never replaced, so the getters always return the same
     * instances.
     */
    private BubbleLayout mainBubble;
    private StatusBubbleView secondaryBubble;
    private TextView editBadge;
    private NavigateBubbleView navigateBubble;

    private PreciseCaptureButtons preciseButtons;
    private LevelChangeListener listener;

    /**
     * Called by the narrow button (onLevelDown) and the expand button (onLevelUp) of
     * PreciseCaptureButtons.
     */
    public interface LevelChangeListener {
        void onLevelUp();
        void onLevelDown();
    }

    public BubbleLayout getMainBubbleView() {
        return mainBubble;
    }

    public StatusBubbleView getSecondaryBubbleView() {
        return secondaryBubble;
    }

    public NavigateBubbleView getNavigateBubbleView() {
        return navigateBubble;
    }

    public TextView getEditWtBadge() {
        return editBadge;
    }

    public PreciseCaptureButtons getPreciseCaptureButtonsLayout() {
        return preciseButtons;
    }

    /**
     * The listener must be stored before setMainLayout runs, because PreciseCaptureButtons copies
     * it when it is built; a later change to this field would not reach the buttons.
     */
    public BubbleOverlayLayout(@NonNull Context context, LevelChangeListener levelListener) {
        super(context);
        this.listener = levelListener;
        setMainLayout(context);
    }

    private void setMainLayout(@NonNull Context context) {
        // The 45 dp secondary size is shared by the button bar, the status bubble and the navigate
        // bubble so the row lines up at one height.
        int mainBubbleSizeDp = 80;
        int secondaryBubbleSizeDp = 45;
        int horizontalMarginsDp = 10;

        mainBubble = new BubbleLayout(context, mainBubbleSizeDp, secondaryBubbleSizeDp, horizontalMarginsDp);
        // The edit badge's layout rule refers to this id.
        mainBubble.setId(R.id.abbi_walk_me_bubble_view);

        preciseButtons = new PreciseCaptureButtons(context, listener, secondaryBubbleSizeDp, horizontalMarginsDp);

        secondaryBubble = new StatusBubbleView(context, secondaryBubbleSizeDp, horizontalMarginsDp);
        secondaryBubble.setId(R.id.abbi_walk_me_secondary_bubble_view);

        editBadge = createEditBadge(context);

        navigateBubble = new NavigateBubbleView(context, secondaryBubbleSizeDp, horizontalMarginsDp);

        // Clipping is turned off so that elevation shadows, and any child drawn past the row's
        // edges, are not cut off.
        setClipToPadding(false);
        setClipChildren(false);
        setGravity(Gravity.CENTER_VERTICAL);

        // If this call fails, the error is only logged and construction continues.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            setClipToOutline(false);
        }

        // RelativeLayout rules take effect only under a RelativeLayout parent; they center the row
        // at the top, pushed down by the status bar height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.topMargin = DisplayUtils.getStatusBarHeight(context);
        setLayoutParams(layoutParams);

        // The order of the addView calls fixes the left-to-right order on screen.
        addView(secondaryBubble);
        addView(preciseButtons);
        addView(mainBubble);
        addView(editBadge);
        addView(navigateBubble);

        // Every child starts GONE and is shown later through the getters.
        mainBubble.setVisibility(GONE);
        secondaryBubble.setVisibility(GONE);
        preciseButtons.setVisibility(GONE);
        editBadge.setVisibility(GONE);
        navigateBubble.setVisibility(GONE);
    }

    /**
     * Builds a 25 dp square "!" label on a white background; the corner radius of 100 rounds the
     * square into a circle.
     */
    @NonNull
    private TextView createEditBadge(Context context) {
        TextView editBadge = new TextView(context);

        int editBadgeSize = DisplayUtils.dpToPx(25);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                editBadgeSize, editBadgeSize
        );
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
        layoutParams.setMargins(-DisplayUtils.dpToPx(20), DisplayUtils.dpToPx(4), 0, 0);
        editBadge.setText("!");
        editBadge.setGravity(Gravity.CENTER);
        editBadge.setTextSize(12);
        editBadge.setTextColor(Color.parseColor(ThemeConfig.colorMauve));
        editBadge.setTypeface(null, Typeface.BOLD);

        GradientDrawable backDrawable = new GradientDrawable();
        backDrawable.setCornerRadius(100);
        backDrawable.setColor(Color.WHITE);
        // setBackground exists only from API 16, so on older versions the badge has no white
        // circle.
        if (Build.VERSION.SDK_INT >= 16) {
            editBadge.setBackground(backDrawable);
        }

        // This elevation lifts the badge above siblings with lower elevation, such as the button
        // bar at 12.
        ViewCompat.setElevation(editBadge, 20f);

        editBadge.setLayoutParams(layoutParams);

        return editBadge;
    }
}
