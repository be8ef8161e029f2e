/*
 * Extends the item list adapter into an onboarding checklist. At construction it counts the
 * checklist items and asks GoalsManager which items' completion goals are already met. It records
 * a done flag per position and sends a goal event for each met item that has a uuid. It then
 * styles an optional percentage TextView and ProgressBar from the "progressBar" block of
 * itemStyle. When a row is created, a done row's CTA button is struck through, faded, and given a
 * done icon and accessibility label.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProgressItemAdapter extends ItemListAdapter {

    /**
     * The parent keeps these private, so this class holds its own copies of the same constructor
     * arguments for createItemViewHolder.
     */
    private Context context;
    private WMPromotionObject promotion;
    private List<Widget> items;
    private RelativeLayout.LayoutParams layoutParams;
    @Nullable
    private Cta.CtaListener listener;
    private List<Boolean> doneFlags;
    /**
     * totalCount, the number of "onboarding-list-item" groups, becomes the bar maximum.
     * completedCount, the number of items whose goal already matches, fills the bar and the
     * percentage.
     */
    private int totalCount = 0;
    private int completedCount = 0;

    public ProgressItemAdapter(@NonNull Context context, List<Widget> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, @Nullable Cta.CtaListener listener, @Nullable TextView textView, @Nullable ProgressBar progressBar, @NonNull JSONObject itemStyle) {
        super(context, items, promotion, layoutParams, listener);
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
        // Only the capacity is set here; flags are appended below, one per item, and an item
        // without a style is not done.
        this.doneFlags = new ArrayList<>(items.size());

        // Defaults apply when there is no "progressBar" block and for any key missing from it.
        String backgroundColorString = "#C2EDD1";
        String colorString = "#00A132";
        String heightString = "8px";
        String textColorString = "#000000";
        String fontSizeString = "16px";
        String fontFamilyString = "";
        try {
            // optJSONObject and optString fall back for absent keys, so a block with only "color"
            // still keeps the 8px height.
            JSONObject progressBarParams = itemStyle.optJSONObject("progressBar");
            if (progressBarParams != null) {
                backgroundColorString = progressBarParams.optString("background-color", backgroundColorString);
                colorString = progressBarParams.optString("color", colorString);
                heightString = progressBarParams.optString("height", heightString);
                JSONObject progressBarTextProperties = progressBarParams.optJSONObject("textProperties");
                if (progressBarTextProperties != null) {
                    textColorString = progressBarTextProperties.optString("color", textColorString);
                    fontSizeString = progressBarTextProperties.optString("font-size", fontSizeString);
                    fontFamilyString = progressBarTextProperties.optString("font-family", fontFamilyString);
                }
            }
        } catch (Exception ignore) {
            Logger.logError("failed to get progress Bar params " + ignore.getMessage());
        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {

                String type = null;
                // Only WidgetGroup items whose group type is exactly "onboarding-list-item" count
                // toward the total; plain widgets and other groups are skipped.
                if (items.get(i) instanceof WidgetGroup) {
                    if (((WidgetGroup) items.get(i)).getGroupType() != null) {
                        type = ((WidgetGroup) items.get(i)).getGroupType();
                    }
                }

                if (type != null) {
                    if (type.equals("onboarding-list-item")) {
                        totalCount = totalCount + 1;
                    }
                }

            }
        }

        if (items != null) {
            // Exactly one flag is appended per item, so doneFlags.add(i, ...) always inserts at
            // the end of the list.
            for (int i = 0; i < items.size(); i++) {

                JSONObject style = null;
                if (items.get(i) != null) {
                    if (items.get(i).getStyle() != null) {
                        style = items.get(i).getStyle();
                    }
                }

                if (style != null) {
                    String goal = style.optString("completionGoal", "");
                    // The item is done when GoalsManager reports at least one match for its
                    // "completionGoal" with the "any" argument; zero leaves it not done.
                    int withGoal = GoalsManager.getInstance().countMatchingAttributes(goal, "any", null, null, null);
                    if (withGoal > 0) {
                        this.doneFlags.add(i, true);
                        String uuid = null;
                        if (items.get(i) != null) {
                            if (items.get(i).getUuid() != null) {
                                uuid = items.get(i).getUuid();
                            }
                        }

                        if (uuid != null) {
                            // Runs in the constructor, so each new adapter over the same items
                            // sends these events again. An item with no uuid is still marked done,
                            // but no event is sent for it.
                            GoalsManager.getInstance().sendObGoalEvent(this.promotion.getPromotionId(), goal, uuid);
                        }
                        completedCount = completedCount + 1;
                    } else {
                        this.doneFlags.add(i, false);
                    }
                } else {
                    this.doneFlags.add(i, false);
                }

            }
        }


        // Apply styles to TextView
        if (textView != null) {
            // Runs after both loops because the percentage needs the final totalCount and
            // completedCount.
            setupCompletedText(context, textView, textColorString, fontSizeString, fontFamilyString);
        }

        // Apply styles to ProgressBar
        if (progressBar != null) {
            // Also after the loops, since the bar's maximum and progress come from the two counts;
            // the text view is passed so the bar can sit below it.
            styleProgressBar(progressBar, textView, backgroundColorString, colorString, heightString);
        }


    }

    @Override
    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built as in the parent. Because view types equal positions, the done styling below is
        // applied once per position and never carried to another item.
        View view = PromotionViewFactory2.createView(context, promotion, items.get(viewType), layoutParams, listener);


        // Styling applies only when the factory returned a RelativeLayout whose first child is a
        // CtaButton; other done rows are returned unchanged.
        if (doneFlags.get(viewType) && view instanceof RelativeLayout) {

            if (((RelativeLayout) view).getChildAt(0) instanceof CtaButton) {

                CtaButton ctaButton = (CtaButton) ((RelativeLayout) view).getChildAt(0);

                try {
                    CharSequence ctaText = ctaButton.getText();
                    // Wraps the current label so a strikethrough span can cover all of it.
                    SpannableString spannableString = new SpannableString(ctaText);
                    PromotionStyle stylee = ((DoneStyleWidget) items.get(viewType)).getDoneStyle();
                    if (items != null) {
                        if (items.get(viewType) instanceof DoneStyleWidget) {
                            // For a DoneStyleWidget, the line is drawn only when it has no done
                            // style or that style is animated.
                            if (stylee == null || stylee.isAnimated())
                                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    ctaButton.setText(spannableString);

                    DoneStyleWidget doneStyleWidget = null;
                    if (this.items != null) {
                        if (this.items.get(viewType) instanceof DoneStyleWidget) {
                            doneStyleWidget = (DoneStyleWidget) this.items.get(viewType);
                        }
                    }
                    // Done text keeps its colour but is faded, by 0.5 or by the done style's
                    // opacity, through DisplayUtils.withAlpha on the button's current text colour.
                    float op = 0.5f;
                    if (doneStyleWidget != null) {
                        if (doneStyleWidget.getDoneStyle() != null) {
                            if (doneStyleWidget.getDoneStyle().getOpacity() != null) {
                                op = doneStyleWidget.getDoneStyle().getOpacity();
                            }
                        }
                    }
                    int opactiy = DisplayUtils.withAlpha(ctaButton.getCurrentTextColor(), op);

                    ctaButton.setTextColor(opactiy);
                } catch (Exception ignore) {
                    // A failure is logged and skips the rest of the text styling, but the icon
                    // block below still runs.
                    Logger.logError("failed to get done params " + ignore.getMessage());
                }

                try {
                    // A group takes its icon settings from its first child widget's style, any
                    // other item from its own style; no "icon" object means no icon change.
                    JSONObject icon = null;
                    if (items != null) {
                        if (items.get(viewType) instanceof WidgetGroup) {
                            WidgetGroup widgetGroup = (WidgetGroup) items.get(viewType);
                            if (widgetGroup.getWidgets()!= null){
                                if (widgetGroup.getWidgets().size() > 0){
                                    // go down 1 more level
                                    if (widgetGroup.getWidgets().get(0).getStyle() != null) {
                                        icon = widgetGroup.getWidgets().get(0).getStyle().optJSONObject("icon");
                                    }
                                }
                            }
                        } else {
                            if (items.get(viewType) != null){
                                if (items.get(viewType).getStyle() != null){
                                    icon = items.get(viewType).getStyle().optJSONObject("icon") ;
                                }
                            }
                        }

                        if (icon != null) {
                            String newIcon = icon.optString("doneUrl");
                            // Loads the "doneUrl" image into the CTA button as its icon target.
                            ImageLoader.getInstance().loadIntoIconTarget(newIcon, ctaButton);

                            if (items.get(viewType) instanceof WidgetGroup) {
                                WidgetGroup widgetGroup = (WidgetGroup) items.get(viewType);
                                if (widgetGroup.getWidgets()!= null){
                                    if (widgetGroup.getWidgets().size() > 0){
                                        // Only groups get a done accessibility label. The first
                                        // child's translated "doneAccessibilityLabel" wins, the
                                        // icon's own value is the fallback, and an empty result
                                        // leaves the description unchanged.
                                        String accTranslated = LanguageTranslator.getInstance().translate(widgetGroup.getWidgets().get(0).getTranslatableFields(), "doneAccessibilityLabel");
                                        if (TextUtils.isEmpty(accTranslated)) {
                                            accTranslated = icon.optString("doneAccessibilityLabel");
                                        }
                                        if (!TextUtils.isEmpty(accTranslated)) {
                                            ctaButton.setContentDescription(accTranslated);
                                        }
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception ignore) {
                    Logger.logError("failed to get new img " + ignore.getMessage());
                }


            }
        }


        return new ItemViewHolder(view);

    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    private void setupCompletedText(@NonNull Context context, @NonNull TextView textView, String colorString, String fontSizeString, String fontFamilyString) {
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(textViewParams);
        // Shows 0% when totalCount is zero, that is when no item is an "onboarding-list-item".
        textView.setText("Completed " + (totalCount > 0 ? (completedCount * 100) / totalCount : 0) + "%");
        textView.setTextColor(Color.parseColor(colorString));
        // The font-size string is parsed by JsonUtils.parseDimension, converted with pxToDp and
        // applied in sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp((double) JsonUtils.parseDimension("fontSize", fontSizeString, 1)));
        try {
            // A font that fails to load is only logged, and the TextView keeps its current
            // typeface.
            if (!TextUtils.isEmpty(fontFamilyString)) {
                Typeface tf = FontCache.getInstance().loadTypeface(context, fontFamilyString);
                textView.setTypeface(tf);
            }
        } catch (Exception e) {
            Logger.logInfo("==ERR Failed to apply custom font [" + fontFamilyString + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    private void styleProgressBar(@NonNull ProgressBar progressBar, @Nullable TextView textView, String backgroundColorString, String color, String heightString) {
        // The bar spans the parent's width at the parsed height, and it sits below the text view
        // when one is given, using that view's id.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, JsonUtils.parseDimension("height", heightString, 1));
        if (textView != null) {
            progressBarParams.addRule(RelativeLayout.BELOW, textView.getId());
        }
        // The drawn bar is also stretched vertically by the parsed height over 14, so a value of
        // 28 draws it twice as tall.
        progressBar.setScaleY(JsonUtils.parseDimension("height", heightString, 1) / 14f);
        progressBar.setLayoutParams(progressBarParams);
        // The maximum is the checklist count, so 2 of 4 done fills half; ProgressBar clamps
        // progress to this maximum.
        progressBar.setMax(totalCount);
        // Requires a LayerDrawable with at least three layers. Layer 0 is recoloured outright with
        // SRC; layer 2 is tinted with SRC_IN, so only its drawn shape takes the fill colour.
        LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable layerDrawable1 = progressBarDrawable.getDrawable(0);
        Drawable layerDrawable2 = progressBarDrawable.getDrawable(2);
        layerDrawable1.setColorFilter(Color.parseColor(backgroundColorString), PorterDuff.Mode.SRC);
        layerDrawable2.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        // Adds to the bar's current progress; a new bar at 0 ends at completedCount.
        progressBar.incrementProgressBy(completedCount);
    }


}
