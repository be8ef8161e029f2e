/*
 * Runs the campaign preview panel, whose header shows one of two bars at a time: an action bar
 * with REFRESH CAMPAIGN and STOP PREVIEW, or a step info bar showing the current step number and
 * text. showItemInfo picks the bar, and createSlideAnimator detaches one bar and attaches the
 * other, also hiding the close button while the step bar is shown. The close button opens a popup
 * menu offering to preview another campaign or change the campaign language, and each choice is
 * forwarded to the PreviewListener after the panel is dismissed. The step bar's size and position
 * depend on the inherited landscape flag, both when it is built and in updateLayoutForOrientation.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PreviewPanel extends PromotionPanelView {

    @Nullable
    private TextView stepView;
    @Nullable
    private TextView textView;
    private RelativeLayout previewLayout;
    /**
     * Kept as a PreviewListener so the preview-specific callbacks can be called without a cast;
     * the handlers check it for null.
     */
    private PreviewListener listener3;
    @Nullable
    private PopupMenu popupMenu;
    /**
     * These icon views are never added to a layout; only their drawables are used as the popup
     * menu item icons.
     */
    private ImageView languageIcon;
    private ImageView campaignIcon;
    @Nullable
    private View divider;

    public PreviewPanel(@NonNull Context context, @NonNull WMPromotionObject promotionObject, PreviewListener listener, boolean landscape){
        super(context, promotionObject, listener, landscape);
        listener3 = listener;

        // REFRESH CAMPAIGN calls hide(true) and STOP PREVIEW calls hide(false), each before
        // notifying the listener.
        List<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem("REFRESH CAMPAIGN", ImagePaths.refreshPreview, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
                if (PreviewPanel.this.listener3 != null) {
                    PreviewPanel.this.listener3.onRefreshCampaign();
                }
            }
        }));

        actionItems.add(new ActionItem("STOP PREVIEW", ImagePaths.exitPreview, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
                if (PreviewPanel.this.listener3 != null) {
                    PreviewPanel.this.listener3.onStopPreview();
                }
            }
        }));
        actionsLayout = createActionBar(context, actionItems);
        // The step bar is built here but not attached; createSlideAnimator(false) then puts the
        // action bar in the header instead.
        previewLayout = createCloseBar(context);

        createSlideAnimator(false);
        // Installs the popup menu handler on the close button; it does nothing if the parent class
        // created no close button.
        updatePadding();
        languageIcon = new ImageView(context);
        campaignIcon = new ImageView(context);
        // Starts loading the two popup icons now, so their drawables can be read when the menu
        // opens.
        ImageLoader.getInstance().loadImage(ImagePaths.language, languageIcon);
        ImageLoader.getInstance().loadImage(ImagePaths.previewAnother, campaignIcon);
    }

    @Override
    public void updateLayoutForOrientation(){
        super.updateLayoutForOrientation();
        if(previewLayout != null) {
            RelativeLayout.LayoutParams params;
            // Landscape: a 240x64dp bar centred vertically, 48dp from the right edge; portrait: a
            // full-width 72dp bar along the bottom. Must match createCloseBar.
            if (landscape){
                params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(240), DisplayUtils.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = DisplayUtils.dpToPx(48);
            } else {
                params = new RelativeLayout.LayoutParams(-1, DisplayUtils.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            previewLayout.setLayoutParams(params);
        }
        if(divider != null)
            divider.setVisibility(landscape ? View.VISIBLE:View.INVISIBLE);
    }

    @NonNull
    private RelativeLayout createCloseBar(final Context context) {
        RelativeLayout previewLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params;
        // Same placement rules as updateLayoutForOrientation, applied when the bar is first built.
        if(landscape){
            params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(240), DisplayUtils.dpToPx(64));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = DisplayUtils.dpToPx(48);
        } else {
            params = new RelativeLayout.LayoutParams(-1, DisplayUtils.dpToPx(72));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        previewLayout.setLayoutParams(params);

        RelativeLayout leftLayout = new RelativeLayout(context);
        RelativeLayout rightLayout = new RelativeLayout(context);

        TextView stepLabel = new TextView(context);
        stepLabel.setText("STEP #:");
        stepLabel.setTextColor(Color.parseColor("#aabed2"));
        stepLabel.setTextSize(13);
        // Each view that another view is positioned against gets a fresh id from idCounter so the
        // RIGHT_OF and BELOW rules can find it.
        stepLabel.setId(idCounter ++);

        // The label column is 80dp wide with a 16dp left margin, and the value column of 200dp is
        // placed to its right.
        params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(80), -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = DisplayUtils.dpToPx(16);
        leftLayout.addView(stepLabel, params);

        TextView textLabel = new TextView(context);
        textLabel.setText("TEXT:");
        textLabel.setTextColor(Color.parseColor("#aabed2"));
        textLabel.setTextSize(13);
        textLabel.setId(idCounter ++);
        rightLayout.addView(textLabel, params);

        stepView = new TextView(context);
        stepView.setTextColor(Color.parseColor("#202225"));
        stepView.setTextSize(15);

        params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(200), -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.RIGHT_OF, stepLabel.getId());
        leftLayout.addView(stepView, params);

        textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#202225"));
        textView.setTextSize(15);

        params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(200), -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.RIGHT_OF, textLabel.getId());
        rightLayout.addView(textView, params);

        // Two 24dp rows with an 8dp gap, 56dp in total, which fits inside the 64dp landscape or
        // 72dp portrait bar.
        params = new RelativeLayout.LayoutParams(-1, DisplayUtils.dpToPx(24));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previewLayout.addView(leftLayout, params);
        // The id is set before the BELOW rule below reads it through getId().
        leftLayout.setId(idCounter++);

        params = new RelativeLayout.LayoutParams(-1, DisplayUtils.dpToPx(24));
        params.addRule(RelativeLayout.BELOW, leftLayout.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = DisplayUtils.dpToPx(8);
        previewLayout.addView(rightLayout, params);

        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#7f7f7f"));
        params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(1), -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        previewLayout.addView(divider, params);
        divider.setVisibility(landscape ? View.VISIBLE:View.INVISIBLE);

        return previewLayout;
    }


    /**
     * Nothing is written until the step bar exists, and each value view is written only if
     * present; the step number is formatted as a decimal integer.
     */
    private void setStepText(int step, String text){
        if(previewLayout == null)
            return;
        if(stepView != null)
            stepView.setText(String.format("%d", step));
        if(textView != null)
            textView.setText(text);
    }

    @Override
    public void onStepClicked(@Nullable Point step){
        super.onStepClicked(step);

    }

    @NonNull
    @Override
    protected ImageView createIcon(Context context){
        ImageView icon = JsonUtils.createImageView(DisplayUtils.dpToPx(1), ImagePaths.previewWt, null, context);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor(ThemeConfig.colorGreen));
        DisplayUtils.setViewBackground(icon, gradientDrawable);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    @NonNull
    @Override
    protected String getMainTitle() {
        return "PREVIEWING";
    }

    @Override
    public void show() {
        super.show();
        createSlideAnimator(false);
    }

    // Shows either the step info bar or the action bar in the header, removing the other one.
    private void createSlideAnimator(boolean uninitialized){

        // With true, the step bar is shown and the action bar removed; with false, the reverse.
        View showView = uninitialized ? previewLayout : actionsLayout;
        View hideView = uninitialized ? actionsLayout : previewLayout;

        // A view is removed only when it has a parent and added only when it has none, so repeated
        // calls neither fail on an already-parented child nor add a view twice.
        if(hideView != null && hideView.getParent() != null){
            ViewGroup parentView = (ViewGroup) hideView.getParent();
            parentView.removeView(hideView);
        }

        if(headerLayout != null && showView != null && showView.getParent() == null){
            headerLayout.addView(showView);
        }

        // The close button is hidden while the step bar is shown, so the popup menu is reachable
        // only from the action bar state.
        if(closeButton != null)
            closeButton.setVisibility(uninitialized ? View.INVISIBLE : View.VISIBLE);

    }

    private void updatePadding(){
        if (closeButton == null)
            return;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                try {
                    // Closes any popup still open from an earlier tap before building a new one.
                    if(popupMenu != null)
                        popupMenu.dismiss();

                    Context context = getContext();
                    // Wraps the context in an AppCompat Light theme so the support PopupMenu gets
                    // the theme it requires, whatever the host theme is.
                    final Resources.Theme theme = context.getResources().newTheme();
                    theme.applyStyle(R.style.Theme_AppCompat_Light, false);

                    popupMenu = new PopupMenu(new ContextThemeWrapper(context, theme), v);
                    // Item ids 0 and 1 are the values matched by the switch in the click handler
                    // below.
                    popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Preview Another Campaign").setIcon(campaignIcon.getDrawable());
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Change Campaign Language").setIcon(languageIcon.getDrawable());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(@NonNull MenuItem item) {
                            // The panel is dismissed only when a listener exists; the click is
                            // reported as handled in every case.
                            if (listener3 != null){
                                dismiss();
                                switch (item.getItemId()) {
                                    case 0:
                                        listener3.onPreviewAnother();
                                        break;
                                    case 1:
                                        listener3.onChangeLanguage();
                                        break;
                                }
                            }
                            return true;
                        }
                    });
                    // Makes the menu item icons visible through the hidden MenuBuilder setter.
                    if (popupMenu.getMenu() instanceof MenuBuilder){
                        try{
                            @SuppressLint("PrivateApi") Method m = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                            m.setAccessible(true);
                            m.invoke(popupMenu.getMenu(), true);
                        } catch (Exception e){
                            Logger.logError(e.getMessage());
                        }
                    }
                    popupMenu.show();
                } catch (Exception e) {
                    Logger.logError("failed to config menu " + e.getMessage());
                }
            }
        });

    }

    @Override
    protected void showItemInfo(int displayStep, @Nullable String text) {
        // A step of -1 or null text switches back to the action bar; e.g. showItemInfo(3, "Tap
        // here") shows "3" and "Tap here" and swaps in the step bar.
        if(displayStep == -1 || text == null){
            createSlideAnimator(false);
            return;
        }
        setStepText(displayStep, text);
        createSlideAnimator(true);
    }

    @Override
    protected int getLayoutType() {
        return 0;
    }

    /**
     * Hides the panel through the parent's hide(false) and also closes an open popup so it does
     * not outlive the panel.
     */
    @Override
    public void dismiss(){
        super.hide(false);
        if(popupMenu != null)
            popupMenu.dismiss();
    }

    /**
     * Adds the preview bar and popup menu callbacks to the PromotionPanelListener passed to the
     * parent class.
     */
    public interface PreviewListener extends PromotionPanelListener {
        void onRefreshCampaign();
        void onStopPreview();
        void onChangeLanguage();
        void onPreviewAnother();
    }
}
