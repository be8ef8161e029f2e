/*
 * Builds a full-screen panel laid out left to right as a translucent close bar and a white body
 * container, which holds a header (icon, title, subtitle, divider) and a bodyLayout below it for
 * subclasses to fill. show() attaches the panel to the current screen's root content view and
 * slides it in from the right; hide() slides it out, removes it and reports onDismissed only for
 * animated hides. The shown flag ties these together: a detach while shown is treated as a
 * dismissal, and show() clears the flag around its own removeView. View ids come from idCounter so
 * RelativeLayout rules can reference header pieces.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Base panel view that slides in horizontally over the current screen.
 */
public abstract class SlidePanelView extends LinearLayout {

    /**
     * Told after an animated hide has removed the panel; dismiss() and both close controls take
     * that path.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * True when the screen is wider than tall; set in the constructor and in
     * updateLayoutForOrientation, and read when sizing the header, icon and action bar.
     */
    protected boolean landscape;

    private DismissListener dismissListener;

    /**
     * Whether the panel should be on screen; set before attaching in show(), cleared first in
     * hide(), and read by the detach listener and isShown().
     */
    private boolean shown;

    @Nullable
    protected TextView titleView;
    @Nullable
    protected TextView subtitleView;
    @Nullable
    private ImageView iconView;
    @Nullable
    private View dividerView;
    @Nullable
    protected RelativeLayout headerLayout;
    @Nullable
    protected RelativeLayout bodyLayout;
    @Nullable
    protected LinearLayout actionsLayout;
    /**
     * Next view id, starting at 1; each view that others position against takes one and increments
     * it.
     */
    protected int idCounter = 1;
    @Nullable
    protected ImageButton closeButton;

    /**
     * Label, image key and click handler for one button built by createActionBar.
     */
    public static class ActionItem {
        private String label;
        private String iconKey;
        @Nullable
        private View.OnClickListener clickListener;

        public ActionItem(String label, String iconKey, @Nullable View.OnClickListener clickListener) {
            this.label = label;
            this.iconKey = iconKey;
            this.clickListener = clickListener;
        }

        public String getLabel() {
            return label;
        }

        public String getIconKey() {
            return iconKey;
        }

        @Nullable
        public View.OnClickListener getClickListener() {
            return clickListener;
        }
    }

    /**
     * Builds the whole view tree once. The children are a close bar with weight 1 and a body
     * container with weight 6.5, so the bar takes 1/7.5, about 13%, of the width. Layout direction
     * is forced to left-to-right on API 17 and up, so the bar stays on the left in right-to-left
     * locales. Any exception is logged and leaves the later fields null, which is why users of
     * these fields check them.
     */
    public SlidePanelView(Context context, final DismissListener dismissListener) {
        super(context);
        this.dismissListener = dismissListener;
        setOrientation(HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        setTag("WALKME_VIEW");
        try {
            Point size = DisplayUtils.getScreenSize();
            landscape = size.x > size.y;
            addView(createCloseBar(context));
            headerLayout = createHeader(context);
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            RelativeLayout.LayoutParams dividerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(1));
            dividerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dividerParam.leftMargin = DisplayUtils.dpToPx(15);
            dividerParam.rightMargin = DisplayUtils.dpToPx(15);
            headerLayout.addView(dividerView, dividerParam);
            // False keeps the line showing; the new view is already VISIBLE, so this call finds
            // nothing to change.
            setDividerVisible(false);
            RelativeLayout bodyContainer = new RelativeLayout(context);
            bodyContainer.setBackgroundColor(Color.WHITE);
            LayoutParams bodyContainerParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            bodyContainerParams.weight = 6.5f;
            addView(bodyContainer, bodyContainerParams);
            bodyContainer.addView(headerLayout);
            bodyLayout = new RelativeLayout(context);
            bodyLayout.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Uses the header id set in createHeader so the body sits below the header.
            bodyLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bodyLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bodyLayoutParams.leftMargin = DisplayUtils.dpToPx(0);
            bodyLayoutParams.bottomMargin = DisplayUtils.dpToPx(1);
            bodyContainer.addView(bodyLayout, bodyLayoutParams);
            setClickable(true);
            // Base elevation; show() may raise it above the screen's highest view.
            ViewCompat.setElevation(this, 10);
            // Dismiss the panel when it gets detached while shown.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // hide() and show() clear shown before removing the view, so only a removal
                    // from elsewhere triggers dismiss here.
                    if (shown) {
                        dismiss();
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Detaches from any previous parent, then adds the panel to the root content view, sized to
     * that view without its navigation buttons and pushed down by the action bar height when the
     * activity has one. The slide animator starts at translationX equal to the screen width. If no
     * root view is found the panel is not added, but shown stays true.
     */
    public void show() {
        try {
            // Cleared while the view is taken out of its parent, so the detach caused by
            // removeView below does not count as a dismissal.
            shown = false;
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            shown = true;
            ViewGroup rootView = DisplayUtils.getRootContentView();
            if (rootView != null) {
                Activity activity = SdkManager.getInstance().getCurrentActivity();
                Point size = DisplayUtils.getViewSizeExcludingNavButtons(rootView);
                int margin = 0;
                if (JsonUtils.hasActionBar(activity)) {
                    margin = DisplayUtils.getActionBarHeight(activity) ;
                }
                ObjectAnimator showAnimator = createSlideAnimator(true);
                if (showAnimator != null) {
                    showAnimator.start();
                }
                // Keep the panel above the highest elevation found in the root view.
                float maxElevation = ViewLocator.getMaxElevation(rootView);
                // Raises the panel to one above the highest elevation found so it draws over the
                // screen's other views; it never lowers it.
                if (maxElevation > ViewCompat.getElevation(this)) {
                    ViewCompat.setElevation(this, Math.min(maxElevation + 1, Float.MAX_VALUE));
                }
                // A FrameLayout root on API 23 or lower gets FrameLayout params; otherwise
                // RelativeLayout params pinned to the top are used, with the same size and top
                // margin.
                if (rootView instanceof FrameLayout && Build.VERSION.SDK_INT <= 23) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.x, size.y);
                    layoutParams.topMargin = margin;
                    rootView.addView(this, layoutParams);
                } else {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.topMargin = margin;
                    rootView.addView(this, layoutParams);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Clears shown first, then slides the panel off to the right over 300 ms and removes it from
     * its parent when the animation ends. onDismissed fires only if the panel still had a parent
     * and animate is true, so hide(false) removes it silently. If no animator could be built the
     * panel stays attached.
     */
    public void hide(final boolean animate) {
        shown = false;
        try {
            ObjectAnimator hideAnimator = createSlideAnimator(false);
            if (hideAnimator != null) {
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(SlidePanelView.this);
                            if (animate && dismissListener != null) {
                                dismissListener.onDismissed();
                            }
                        }
                    }
                });
                hideAnimator.start();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void dismiss() {
        hide(true);
    }

    /**
     * Reports the shown flag rather than visibility in the view tree, so it turns false as soon as
     * hide() starts, before the slide-out ends.
     */
    @Override
    public boolean isShown() {
        return shown;
    }

    /**
     * Called from the base constructor through createHeader; the returned view gets a click
     * handler that runs an animated hide.
     */
    protected abstract ImageView createIcon(Context context);

    /**
     * Read once, in createHeader, for the title text.
     */
    protected abstract String getMainTitle();

    /**
     * Builds the left strip: 70% black over the screen with an X button 34 dp from the top that
     * runs an animated hide. This Button is a local, not the closeButton field, so
     * updateLayoutForOrientation does not move it.
     */
    @NonNull
    private RelativeLayout createCloseBar(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(DisplayUtils.withAlpha(Color.BLACK, 0.7f));
        layout.setId(idCounter++);
        Button closeButton = new Button(context);
        closeButton.setText("X");
        closeButton.setTextColor(Color.parseColor("#aabed2"));
        closeButton.setTextSize(20);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide(true);
            }
        });
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.topMargin = DisplayUtils.dpToPx(34);
        layout.addView(closeButton, buttonParams);
        return layout;
    }

    /**
     * Recomputes landscape and re-applies the sizes createHeader and createActionBar chose, so the
     * numbers must stay in step with theirs: header 96 dp tall in landscape and 200 dp in
     * portrait, icon centred vertically or 40 dp from the top, action bar 240 x 64 dp at the right
     * or full width and 72 dp at the bottom.
     */
    public void updateLayoutForOrientation() {
        Point size = DisplayUtils.getScreenSize();
        landscape = size.x > size.y;
        if (iconView != null) {
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(64), DisplayUtils.dpToPx(64));
            if (landscape) {
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                iconParams.topMargin = DisplayUtils.dpToPx(40);
            }
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.leftMargin = DisplayUtils.dpToPx(16);
            iconView.setLayoutParams(iconParams);
        }
        // The casts here rely on createHeader having given both closeButton and headerLayout
        // RelativeLayout params.
        if (closeButton != null) {
            ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).topMargin = DisplayUtils.dpToPx(landscape ? 6 : 24);
        }
        if (headerLayout != null) {
            ((RelativeLayout.LayoutParams) headerLayout.getLayoutParams()).height = DisplayUtils.dpToPx(landscape ? 96 : 200);
        }
        // Only the bar stored in actionsLayout is resized; createActionBar does not store its
        // result there.
        if (actionsLayout != null) {
            RelativeLayout.LayoutParams layoutParams;
            if (landscape) {
                layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(240), DisplayUtils.dpToPx(64));
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.rightMargin = DisplayUtils.dpToPx(48);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(72));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionsLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds the header: icon at the left, title to its right aligned with its top, and a
     * single-line ellipsized subtitle under the title. Ids from idCounter let RIGHT_OF, ALIGN_TOP
     * and BELOW find their anchors; the subtitle gets none since nothing is placed against it.
     * Tapping the icon runs an animated hide.
     */
    @NonNull
    private RelativeLayout createHeader(Context context) {
        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setId(idCounter++);
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(landscape ? 96 : 200));
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(64), DisplayUtils.dpToPx(64));
        if (landscape) {
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.topMargin = DisplayUtils.dpToPx(40);
        }
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.leftMargin = DisplayUtils.dpToPx(16);
        iconView = createIcon(context);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide(true);
            }
        });
        iconView.setId(idCounter++);
        headerLayout.addView(iconView, iconParams);

        titleView = new TextView(context);
        titleView.setId(idCounter++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        titleView.setText(getMainTitle());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(200), DisplayUtils.dpToPx(24));
        titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        titleParams.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        titleParams.leftMargin = DisplayUtils.dpToPx(5);
        headerLayout.addView(titleView, titleParams);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setTextSize(24);
        subtitleView.setTypeface(null, Typeface.BOLD);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);
        RelativeLayout.LayoutParams subTitleParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(200), DisplayUtils.dpToPx(40));
        subTitleParams.addRule(RelativeLayout.BELOW, titleView.getId());
        subTitleParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        headerLayout.addView(subtitleView, subTitleParams);
        // Starts hidden; the -9 dp right margin lets it reach slightly past the header's right
        // edge.
        closeButton = new ImageButton(context);
        closeButton.setVisibility(View.GONE);
        closeButton.setBackground(null);
        ImageLoader.getInstance().loadImage(ImagePaths.pwmMore, closeButton);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(66), DisplayUtils.dpToPx(66));
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuParams.topMargin = DisplayUtils.dpToPx(landscape ? 6 : 24);
        menuParams.rightMargin = DisplayUtils.dpToPx(-9);
        headerLayout.addView(closeButton, menuParams);
        return headerLayout;
    }

    /**
     * Animates translationX between the screen width and 0 over 300 ms: opening goes from the
     * width to 0, closing from 0 to the width, so on a 1080 px wide screen the panel enters from
     * an offset of 1080. Returns null after logging if it cannot be built.
     */
    private @Nullable ObjectAnimator createSlideAnimator(boolean open) {
        try {
            Point size = DisplayUtils.getScreenSize();
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(TRANSLATION_X, open ? size.x : 0, open ? 0 : size.x);
            ObjectAnimator slideAnimation = ObjectAnimator.ofPropertyValuesHolder(this, holder);
            slideAnimation.setDuration(300);
            slideAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            return slideAnimation;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * True hides the header's bottom line and lifts the header to elevation 20; false shows the
     * line and sets elevation 0. The comparison skips the update when the line already matches, so
     * a scroll listener can call this on every scroll step.
     */
    protected void setDividerVisible(boolean visible) {
        if (headerLayout == null || dividerView == null) {
            return;
        }
        try {
            if (visible != (dividerView.getVisibility() == INVISIBLE)) {
                dividerView.setVisibility(visible ? INVISIBLE : VISIBLE);
                ViewCompat.setElevation(headerLayout, visible ? 20 : 0);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * One cell of the action bar: a 24 dp icon 10 dp from the top, an 11 sp label 8 dp above the
     * bottom, and the whole cell as the tap target. Zero width with weight 1 makes all cells share
     * the bar's width equally; with a null listener a tap does nothing.
     */
    @NonNull
    private RelativeLayout createActionButton(Context context, String label, @NonNull String iconKey, @Nullable View.OnClickListener clickListener) {
        RelativeLayout buttonLayout = new RelativeLayout(context);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(Color.parseColor("#202225"));
        labelView.setTextSize(11);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(14));
        labelParams.bottomMargin = DisplayUtils.dpToPx(8);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayout.addView(labelView, labelParams);
        ImageView icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(24), DisplayUtils.dpToPx(24));
        iconParams.topMargin = DisplayUtils.dpToPx(10);
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLayout.addView(icon, iconParams);
        ImageLoader.getInstance().loadImage(iconKey, icon);
        buttonLayout.setOnClickListener(clickListener);
        LayoutParams buttonLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        buttonLayoutParams.weight = 1;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        return buttonLayout;
    }

    /**
     * Builds one button per item in list order and sizes the bar by orientation; an empty list
     * gives an empty bar. The bar is returned, not stored in actionsLayout.
     */
    @NonNull
    protected LinearLayout createActionBar(Context context, @NonNull List<ActionItem> actions) {
        LinearLayout actionsLayout = new LinearLayout(context);
        actionsLayout.setOrientation(HORIZONTAL);
        for (ActionItem action : actions) {
            actionsLayout.addView(createActionButton(context, action.getLabel(), action.getIconKey(), action.getClickListener()));
        }
        RelativeLayout.LayoutParams layoutParams;
        if (landscape) {
            layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(240), DisplayUtils.dpToPx(64));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = DisplayUtils.dpToPx(48);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(72));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionsLayout.setLayoutParams(layoutParams);
        return actionsLayout;
    }
}
