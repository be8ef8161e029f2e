/*
 * Builds the power mode slide panel: a header action bar with APP INFO and EXIT POWER MODE, and a
 * body grid of two rows holding NEW CAPTURE, CAPTURED ITEMS, PREVIEW (or PREVIEW & EDIT) and
 * SIMULATE. Each clickable button first calls dismiss() and then forwards to the matching
 * PowerModeListener method when a listener is set. The editable flag is read while the grid is
 * built, so it decides once whether NEW CAPTURE is clickable and how the preview button is
 * labelled. The grid's size depends on the inherited landscape flag, and
 * updateLayoutForOrientation reapplies the same sizing rules used at construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PowerModeMenu extends SlidePanelView {
    /**
     * The two-row button grid, kept so updateLayoutForOrientation can swap its layout params; it
     * stays null if createCloseBar never ran.
     */
    private LinearLayout menuLayout;
    private PowerModeListener listener;
    /**
     * Read by createCloseBar, so it must be assigned before that call; changing it later does not
     * rebuild the buttons.
     */
    protected boolean editable;

    public PowerModeMenu(Context context, PowerModeListener listener, boolean editable){
        super(context, listener);
        // Requests all six button icons with no target view before any button is created;
        // createActionButton later asks for the same keys with real ImageViews.
        setupIcons();

        // Assigned after super(), but the click handlers read this field only when tapped, and
        // each one checks it for null.
        this.listener = listener;
        this.editable = editable;

        // Header actions; each handler dismisses the panel first and then notifies the listener.
        List<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem("APP INFO", ImagePaths.appInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onAppInfo();
            }
        }));
        actions.add(new ActionItem("EXIT POWER MODE", ImagePaths.exitPowermode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onExitPowerMode();
            }
        }));

        // actionsLayout is an inherited field, and it is attached only when the parent class has
        // created headerLayout.
        actionsLayout = createActionBar(context, actions);
        if(headerLayout != null)
            headerLayout.addView(actionsLayout);

        // The subtitle shows the app name from UserData, and is skipped when the parent has no
        // subtitle view.
        if(subtitleView != null)
            subtitleView.setText(UserData.getInstance().getAppName());

        // Must stay after the editable assignment, because createCloseBar reads that flag to
        // enable NEW CAPTURE and to label the preview button.
        createCloseBar(context);
    }

    private void setupIcons(){
        ImageLoader.getInstance().loadImage(ImagePaths.capture, null);
        ImageLoader.getInstance().loadImage(ImagePaths.capturedItems, null);
        ImageLoader.getInstance().loadImage(ImagePaths.preview, null);
        ImageLoader.getInstance().loadImage(ImagePaths.simulate, null);
        ImageLoader.getInstance().loadImage(ImagePaths.appInfo, null);
        ImageLoader.getInstance().loadImage(ImagePaths.exitPowermode, null);
    }

    private void createCloseBar(final Context context) {
        List<ActionItem> actions = new ArrayList<>();
        // When not editable the listener is null, so createActionButton draws this button at half
        // opacity and attaches no click handler.
        actions.add(new ActionItem("NEW CAPTURE", ImagePaths.capture, !editable ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onNewCapture();
            }
        }));
        actions.add(new ActionItem("CAPTURED ITEMS", ImagePaths.capturedItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onCapturedItems();
            }
        }));

        LinearLayout layoutTop = createButtonRow(context, actions);

        // The list can be reused because createButtonRow has already turned every item into a
        // view; the second row is built from the cleared list.
        actions.clear();
        String label = "PREVIEW";
        // For example, with editable true the label becomes "PREVIEW & EDIT"; otherwise it stays
        // "PREVIEW".
        if(editable)
            label += " & EDIT";

        actions.add(new ActionItem(label, ImagePaths.preview, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onPreview();
            }
        }));
        actions.add(new ActionItem("SIMULATE", ImagePaths.simulate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (PowerModeMenu.this.listener != null)
                    PowerModeMenu.this.listener.onSimulate();
            }
        }));

        LinearLayout layoutBottom = createButtonRow(context, actions);

        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        // SHOW_DIVIDER_MIDDLE draws this grey divider only between the two rows, not above or
        // below them.
        Drawable dividerDrawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        menuLayout.setDividerDrawable(dividerDrawable);
        menuLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        menuLayout.addView(layoutTop);
        menuLayout.addView(layoutBottom);

        RelativeLayout.LayoutParams params;
        // In landscape the grid fills bodyLayout minus 20dp top and bottom; in portrait its height
        // is 86% of the screen width, e.g. a 1080px-wide screen gives 928.8, truncated to 928px,
        // pinned to the top with a 36dp margin.
        if(landscape){
            params = new RelativeLayout.LayoutParams(-1, -1);
            params.topMargin = DisplayUtils.dpToPx(20);
            params.bottomMargin = DisplayUtils.dpToPx(20);
        } else {
            float size = DisplayUtils.getScreenSize().x * 0.86f;
            params = new RelativeLayout.LayoutParams(-1, (int) size);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            params.topMargin = DisplayUtils.dpToPx(36);
        }
        params.leftMargin = DisplayUtils.dpToPx(15);
        params.rightMargin = DisplayUtils.dpToPx(15);

        // The grid is attached only when the parent class provides bodyLayout; menuLayout is still
        // set either way.
        if(bodyLayout != null)
            bodyLayout.addView(menuLayout, params);
    }

    /**
     * Repeats the sizing rules of createCloseBar after the parent updates landscape; the two
     * blocks must be kept identical.
     */
    @Override
    public void updateLayoutForOrientation() {
        super.updateLayoutForOrientation();
        if(menuLayout != null){
            RelativeLayout.LayoutParams params;
            if(landscape){
                params = new RelativeLayout.LayoutParams(-1, -1);
                params.topMargin = DisplayUtils.dpToPx(20);
                params.bottomMargin = DisplayUtils.dpToPx(20);
            } else {
                float size = DisplayUtils.getScreenSize().x * 0.86f;
                params = new RelativeLayout.LayoutParams(-1, (int) size);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                params.topMargin = DisplayUtils.dpToPx(36);
            }
            params.leftMargin = DisplayUtils.dpToPx(15);
            params.rightMargin = DisplayUtils.dpToPx(15);
            menuLayout.setLayoutParams(params);
        }
    }

    /**
     * Each row gets height 0 with weight 1, so the two rows split the grid's height equally, and
     * the buttons inside split the width equally.
     */
    private LinearLayout createButtonRow(final Context context, List<ActionItem> actions) {
        LinearLayout layoutTop = new LinearLayout(context);
        layoutTop.setOrientation(LinearLayout.HORIZONTAL);

        for (ActionItem item : actions) {
            RelativeLayout actionButton = createActionButton(context, item.getLabel(), item.getIconKey(), item.getClickListener());
            layoutTop.addView(actionButton);
        }
        // Draws a grey divider only between neighbouring buttons in the row.
        Drawable dividerDrawable = new ColorDrawable(Color.parseColor("#7f7f7f"));
        layoutTop.setDividerDrawable(dividerDrawable);
        layoutTop.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0);
        params.weight = 1;
        layoutTop.setLayoutParams(params);
        return layoutTop;
    }

    /**
     * The outer container fills its share of the row, and a fixed 140x114dp inner box is centred
     * in it; only that inner box receives clicks.
     */
    private RelativeLayout createActionButton(Context context, String actionLabel, String iconKey, @Nullable View.OnClickListener listener){
        RelativeLayout container = new RelativeLayout(context);
        RelativeLayout actionButton = new RelativeLayout(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(140), DisplayUtils.dpToPx(114));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(actionButton, params);
        TextView labelView = new TextView(context);
        labelView.setText(actionLabel);
        labelView.setTextColor(Color.parseColor("#202225"));
        if (listener == null)
            labelView.setAlpha(0.5f);
        labelView.setTextSize(13);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        params = new RelativeLayout.LayoutParams(-1, -2);
        // The label sits 80dp from the top of the inner box, below the icon.
        params.topMargin = DisplayUtils.dpToPx(80);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        actionButton.addView(labelView, params);
        ImageView iconView = new ImageView(context);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.topMargin = DisplayUtils.dpToPx(26);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The icon is added to the outer container rather than to the inner box, positioned 26dp
        // from the top and centred horizontally.
        container.addView(iconView, params);

        ImageLoader.getInstance().loadImage(iconKey, iconView);
        if (listener == null)
            iconView.setAlpha(0.5f);

        if (listener != null)
            actionButton.setOnClickListener(listener);

        // Width 0 with weight 1 gives each button an equal share of the row's width; -1 makes it
        // fill the row's height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1);
        layoutParams.weight = 1;
        container.setLayoutParams(layoutParams);

        return container;
    }

    @Override
    protected ImageView createIcon(Context context){
        // Header badge: a logo image over an oval filled with the theme's primary colour, scaled
        // to fit inside without cropping.
        ImageView icon = JsonUtils.createImageView(DisplayUtils.dpToPx(1), ImagePaths.walkmeLogo, null, context);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor(ThemeConfig.colorPrimary));
        DisplayUtils.setViewBackground(icon, gradientDrawable);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    @Override
    protected String getMainTitle() {
        return "POWER MODE";
    }

    /**
     * Extends DismissListener so it can be handed to the parent class's constructor; each callback
     * matches one menu button.
     */
    public interface PowerModeListener extends DismissListener{
        void onAppInfo();
        void onExitPowerMode();
        void onNewCapture();
        void onCapturedItems();
        void onPreview();
        void onSimulate();
    }
}
