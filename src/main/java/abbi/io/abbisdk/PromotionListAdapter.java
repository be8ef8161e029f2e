/*
 * Backs a ListView of promotion rows whose layout and bound fields depend on an integer display
 * mode, and narrows the shown items by free-text search and by type, publication and label
 * filters. getCount and getView read the list passed to the constructor, and searchFiltered and
 * categoryFiltered point at that same object. Each filter therefore clears and refills it in place
 * and then calls notifyDataSetChanged. allPromotions is a fixed copy that category filters start
 * from, and categoryBase is a copy of the latest category result that text search works from, so
 * applyFilters must run before filterByText for the two to combine. Rows are built in code, and
 * the views of the row being bound are held in fields.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PromotionListAdapter extends BaseAdapter {
    /**
     * Snapshot of the constructor's list; applyFilters starts from it in every branch.
     */
    private ArrayList<WMPromotionObject> allPromotions;
    /**
     * Alias of promotions; filterByText clears and refills it, which changes what getCount and
     * getView see.
     */
    private ArrayList<WMPromotionObject> searchFiltered;
    /**
     * Also an alias of promotions, rewritten in place by applyFilters.
     */
    private ArrayList<WMPromotionObject> categoryFiltered;
    private ArrayList<WMPromotionObject> promotions;
    /**
     * Copy of the last category-filter result, initially everything; text search draws only from
     * this, so a search never brings back items that the category filters removed.
     */
    private ArrayList<WMPromotionObject> categoryBase;

    private Context context;
    /**
     * Selects which row parts exist: checkboxes for 2 and 4, a show/recapture button for 6 and 7,
     * and no status icon or type line for 4; the type text is set only for 1 and 2.
     */
    private int displayMode;
    /**
     * Maps a promotion id to its checked flag; this class only reads it, and ids missing from it
     * show as unchecked.
     */
    private final HashMap<Long, Boolean> checkedStates;

    /**
     * Views of the row currently being bound, set by createRowLayout for a new row or looked up by
     * id on a recycled one, so they hold meaning only within one getView call.
     */
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView typeView;
    @Nullable
    private ImageView imageView;
    @Nullable
    private CheckBox checkBox;
    @Nullable
    private Button showButton;

    public PromotionListAdapter(Context context, ArrayList<WMPromotionObject> promotions, int displayMode, HashMap<Long, Boolean> checkedStates) {
        this.context = context;
        this.promotions = promotions;
        this.searchFiltered = promotions;
        this.categoryFiltered = promotions;
        this.allPromotions = new ArrayList<WMPromotionObject>(searchFiltered);
        this.categoryBase = new ArrayList<WMPromotionObject>(searchFiltered);
        this.displayMode = displayMode;
        this.checkedStates = checkedStates;
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are promotion ids, so the ListView's item id equals the key used in
        // checkedStates.
        return promotions.get(position).getPromotionId();
    }

    @Override
    public @Nullable
    View getView(int position, @Nullable View convertView, ViewGroup parent) {
        try {
            // A new row assigns its views to the fields while it is built; a recycled row has them
            // looked up by id, which yields null for parts this mode never creates.
            if (convertView == null) {
                convertView = createRowLayout();
            }else {
                titleView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                typeView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                imageView = (ImageView) convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
                checkBox = (CheckBox) convertView.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                showButton=(Button)convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
            }

            final WMPromotionObject promotion = promotions.get(position);
            if (promotion != null) {
                if (titleView != null) {
                    titleView.setText(promotion.getName());
                }
                // Mode 4 rows have no status icon or type line, so neither is bound.
                if (displayMode != 4) {
                    if ((displayMode == 2 || displayMode == 1) && promotion.getCls()!=null && typeView != null) {
                        typeView.setText(promotion.getCls().getDisplayName());
                    }
                    if (imageView != null) {
                        // Active and inactive promotions get status dots of different colours.
                        if (promotion.isActive()) {
                            imageView.setImageDrawable(createStatusDrawable("#FF00EB97"));
                        } else {
                            imageView.setImageDrawable(createStatusDrawable("#FFFF6060"));
                        }
                    }
                }
                if (checkBox != null && (displayMode == 2 || displayMode == 4)) {
                    // A missing entry means unchecked, so a recycled row never keeps a tick from
                    // its previous item.
                    Boolean isChecked = checkedStates.get(promotion.getPromotionId());
                    if (isChecked != null) {
                        checkBox.setChecked(isChecked);
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }
            // This sits outside the null check on promotion, so in modes 6 and 7 the button is
            // shown even for a null item.
            if (showButton != null &&
                    (displayMode == 6 || displayMode == 7)) {
                showButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // On failure the row is still returned, possibly only partly bound.
            Logger.logError("failed to getView "+e.getMessage());
        }
        return convertView;
    }

    public void filterByText(String newText) {
        // Matching is case-insensitive under the default locale: "Abc" becomes "abc" and matches a
        // name "My ABC tour"; the text is also matched against the id's digits, so "23" matches id
        // 1234.
        String text = newText.toLowerCase(Locale.getDefault());
        // Clearing searchFiltered empties the displayed list itself, because it is the same object
        // as promotions.
        searchFiltered.clear();
        // Empty text restores the whole current category result.
        if (text.length() == 0) {
            searchFiltered.addAll(categoryBase);
        } else {
            for (WMPromotionObject promotion : categoryBase) {
                // Grouped as (name non-null and contains the text) or (id contains the text), so a
                // promotion with a null name can still match by id.
                if (promotion.getName() != null && promotion.getName().toLowerCase(Locale.getDefault())
                        .contains(text) || String.valueOf(promotion.getPromotionId()).contains(text)) {
                    searchFiltered.add(promotion);
                }
            }
        }
        notifyDataSetChanged();
    }

    private GradientDrawable createStatusDrawable(String status) {
        GradientDrawable statusCircle = new GradientDrawable();
        statusCircle.setShape(GradientDrawable.OVAL);
        // The size is fixed at 23dp converted to pixels, so the dot keeps the same physical size
        // across densities.
        int px = DisplayUtils.dpToPx(23);
        statusCircle.setSize(px, px);
        statusCircle.setColor(Color.parseColor(status));
        return statusCircle;
    }

    @NonNull
    private RelativeLayout createRowLayout() {
        int padding = DisplayUtils.dpToPx(5);

        RelativeLayout relativeLayout = new RelativeLayout(context);

        // Blocking descendant focus, together with the non-focusable, non-clickable children
        // below, keeps taps going to the ListView item rather than to the checkbox or button.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(7, padding, 7, padding);

        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout linearLayout1 = new LinearLayout(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding2 = DisplayUtils.dpToPx(15);
        linearLayout1.setPadding(padding2, padding2, padding2, padding2);
        params1.gravity = Gravity.LEFT;
        params1.gravity = Gravity.CENTER;

        linearLayout1.setLayoutParams(params1);
        imageView = new ImageView(context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        linearLayout1.addView(imageView);

        LinearLayout linearLayout2 = new LinearLayout(context);
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setPadding(padding,0,padding,0);
        linearLayout2.setLayoutParams(params2);

        titleView = new TextView(context);

        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);

        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        // Placeholder text, overwritten in getView.
        titleView.setText("promotion title");
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            Logger.logError(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        titleView.setTextSize(20);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params);
        linearLayout2.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, padding / 2, 0, 0);
        typeView.setText("promotion type");
        typeView.setTextColor(Color.parseColor(ThemeConfig.colorTranslucentSlate));
        typeView.setTextSize(12);
        RelativeLayout.LayoutParams typeViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeViewLayoutParams);
        // Mode 4 leaves out both the type line and the icon container, so the row holds only the
        // title and checkbox.
        if (displayMode != 4) {
            linearLayout2.addView(typeView);
        }

        if (displayMode != 4) {
            listLayout.addView(linearLayout1);
        }
        listLayout.addView(linearLayout2);
        listLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // setLayoutDirection and setTextDirection exist only from API 17, and the rules placing
        // the text block left of the checkbox are added only on those versions.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                relativeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
            relativeLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
            params3.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            params3.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        }

        listLayout.setLayoutParams(params3);

        // params3 is already attached to listLayout, so setting the margin on the same object
        // after setLayoutParams still takes effect at layout.
        params3.setMargins(0, 0, padding, 0);
        relativeLayout.addView(listLayout);
        if (displayMode == 2 || displayMode == 4) {
            checkBox = new CheckBox(context);

            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            checkBox.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams boxlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            boxlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            boxlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            checkBox.setLayoutParams(boxlayoutParams);
            // The checkbox takes neither focus nor clicks; its checked state comes only from
            // checkedStates in getView.
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);

            // The first state set matches when state_checked is absent (the minus sign negates
            // it), the second when it is present, giving the silver tint unchecked and the azure
            // tint checked.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };

            int[] colors = new int[]{
                    Color.parseColor(ThemeConfig.colorSilver),
                    Color.parseColor(ThemeConfig.colorAzure),
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

            relativeLayout.addView(checkBox);
        }
        if (displayMode == 6 || displayMode == 7) {
            showButton = new Button(context);

            showButton.setBackgroundColor(Color.TRANSPARENT);
            showButton.setGravity(Gravity.CENTER);
            showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            showButton.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams boxlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            boxlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            boxlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            showButton.setLayoutParams(boxlayoutParams);
            showButton.setFocusable(false);
            showButton.setFocusableInTouchMode(false);
            showButton.setClickable(false);
            // Mode 6 labels the button "Recapture", mode 7 labels it "Show".
            if (displayMode == 6) {
                showButton.setText("Recapture");
            }else{
                showButton.setText("Show");
            }
            relativeLayout.addView(showButton);
        }

        return relativeLayout;
    }

    /**
     * Applies type, then publication, then label filters in sequence, each narrowing the previous
     * result, and an empty filter list restores every promotion. For ["Walk-Thru", "Published"],
     * type filtering keeps the walk-thrus, publication filtering keeps the active ones, and with
     * no label names selected that is the result.
     */
    public void applyFilters(@NonNull ArrayList<String> filters) {
        try {
            ArrayList<WMPromotionObject> typeFiltered = new ArrayList<>();
            ArrayList<WMPromotionObject> statusFiltered = new ArrayList<>();
            Set<WMPromotionObject> labelFiltered = new HashSet<>();
            // categoryFiltered is the displayed list, so this clear empties the screen until it is
            // refilled below.
            categoryFiltered.clear();
            if (filters.isEmpty()) {
                categoryFiltered.addAll(allPromotions);
            } else {
                // Type filtering runs only when at least one type name is selected; otherwise all
                // promotions pass to the next step.
                if (filters.contains("Smart Walk-Thru") || filters.contains("Walk-Thru")
                        || filters.contains("ShoutOut") || filters.contains("Launcher") || filters.contains("Survey")) {
                    typeFiltered.addAll(filterByClass(allPromotions, filters));
                } else {
                    typeFiltered.addAll(allPromotions);
                }

                if (filters.contains("Published") || filters.contains("Published by link") || filters.contains("Not Published")) {
                    statusFiltered.addAll(filterByPublication(typeFiltered, filters));
                } else {
                    statusFiltered.addAll(typeFiltered);
                }
                // A filter string counts as a label filter only when it equals the name of a label
                // in the data store's pending queue.
                ArrayList<BubbleLabel> bubbles = SdkDataStore.getInstance().getPendingQueue();
                if (!bubbles.isEmpty()) {
                    boolean isLabelFilterOn = false;
                    // Results for several selected labels are merged in a set, so a promotion
                    // carrying two selected labels is added once.
                    for (int i = 0; i < bubbles.size(); i++) {
                        if (filters.contains(bubbles.get(i).getName())) {
                            isLabelFilterOn = true;
                            labelFiltered.addAll(filterByLabel(statusFiltered, bubbles.get(i).getKey()));
                        }
                    }
                    if (!isLabelFilterOn) {
                        categoryFiltered.addAll(statusFiltered);
                    } else {
                        categoryFiltered.addAll(labelFiltered);
                    }
                } else {
                    categoryFiltered.addAll(statusFiltered);
                }

            }
            categoryBase.clear();
            // categoryBase becomes a fresh copy, so later in-place changes to the displayed list
            // by filterByText do not alter it.
            categoryBase = new ArrayList<>(categoryFiltered);
            notifyDataSetChanged();
        } catch (Exception e) {
            // Errors are only logged; the displayed list keeps whatever had been added before the
            // failure.
            Logger.logError("failed to filter campaigns "+e.getMessage());
        }
    }

    /**
     * A promotion with a null class is dropped whenever this runs, and both survey classes match
     * the single "Survey" filter.
     */
    @NonNull
    private ArrayList<WMPromotionObject> filterByClass(@NonNull ArrayList<WMPromotionObject> promotions, @NonNull ArrayList<String> filterType) {
        ArrayList<WMPromotionObject> filteredPromotions = new ArrayList<>();

        for (WMPromotionObject promotion : promotions) {
            if(promotion.getCls()!=null) {
                if (filterType.contains("Smart Walk-Thru") && (promotion.getCls().equals(CampaignEnums.CampaignType.SWT))) {
                    filteredPromotions.add(promotion);
                } else if (filterType.contains("Walk-Thru") && promotion.getCls().equals(CampaignEnums.CampaignType.WALKTHROUGH)) {
                    filteredPromotions.add(promotion);
                } else if (filterType.contains("ShoutOut") && promotion.getCls().equals(CampaignEnums.CampaignType.PROMOTION)) {
                    filteredPromotions.add(promotion);
                } else if (filterType.contains("Launcher") && promotion.getCls().equals(CampaignEnums.CampaignType.LAUNCHER)) {
                    filteredPromotions.add(promotion);
                } else if (filterType.contains("Survey") && (promotion.getCls().equals(CampaignEnums.CampaignType.NATIVE_SURVEY) || promotion.getCls().equals(CampaignEnums.CampaignType.SURVEY))) {
                    filteredPromotions.add(promotion);
                }
            }
        }
        return filteredPromotions;
    }

    /**
     * With both "Published" and "Not Published" selected, every promotion passes.
     */
    @NonNull
    private ArrayList<WMPromotionObject> filterByPublication(@NonNull ArrayList<WMPromotionObject> promotions, @NonNull ArrayList<String> filterType) {
        ArrayList<WMPromotionObject> filteredPromotions = new ArrayList<>();
        for (WMPromotionObject promotion : promotions) {
            if (filterType.contains("Published") && promotion.isActive()) {
                filteredPromotions.add(promotion);
            }else
            if (filterType.contains("Not Published") && !promotion.isActive()) {
                filteredPromotions.add(promotion);
            }
        }
        return filteredPromotions;
    }

    @NonNull
    private ArrayList<WMPromotionObject> filterByLabel(@NonNull ArrayList<WMPromotionObject> promotions, String filterType) {
        ArrayList<WMPromotionObject> filteredPromotions = new ArrayList<>();
        for (WMPromotionObject promotion : promotions) {
            // The label key is parsed as a long for each promotion; a non-numeric key throws
            // NumberFormatException, which applyFilters catches and logs.
            if (promotion.getLabels() != null && promotion.getLabels().contains(Long.parseLong(filterType))) {
                filteredPromotions.add(promotion);
            }
        }
        return filteredPromotions;
    }
}
