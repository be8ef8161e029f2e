/*
 * Renders a list of string pairs as either section headers or two-line attribute rows. getView
 * checks each pair's first value: "Public" or "Private" gives a bold header row showing that word,
 * and any other pair gives a row with the first value as a large title and the second as a smaller
 * line below it. Each row is built in code rather than inflated from a layout. The row builders
 * store the views they create in the adapter's fields, which getView then re-reads by id and
 * fills.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AttributeListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each pair is either a header marker (first is "Public" or "Private") or a title/value pair;
     * the list is read directly, so changes to it show after the list view refreshes.
     */
    private ArrayList<Pair<String,String>> items;

    /**
     * These fields hold the views of the most recently built row only; each getView call
     * overwrites them, so they are not tied to any position.
     */
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView typeView;
    @Nullable
    private TextView headerView;

    public AttributeListAdapter(Context context, ArrayList<Pair<String,String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int i) { return items.get(i); }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // row.first must be non-null because equals is called on it. The convert view passed in is
        // not reused; a new row is built on each call.
        Pair<String, String> row = items.get(i);
        View returnView;
        // The match is exact and case-sensitive, so "public" or "Private " take the attribute-row
        // branch.
        if (row.first.equals("Public") || row.first.equals("Private")) {
            returnView = createHeaderRow();
            headerView = (TextView) returnView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
            headerView.setText(row.first);
        } else {
            returnView = createPromotionRow();
            titleView  = (TextView) returnView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView   = (TextView) returnView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

            if (titleView != null)
                titleView.setText(row.first);

            if (typeView != null)
                typeView.setText(row.second);
        }

        return returnView;
    }

    /**
     * Create a promotion row.
     * @return RelativeLayout
     */
    private RelativeLayout createPromotionRow() {

        // The row gets 5dp vertical and 8dp horizontal padding, and the inner container adds
        // another 5dp on every side.
        int padding = DisplayUtils.dpToPx(5);
        int paddingInner = DisplayUtils.dpToPx(8);
        ViewGroup.LayoutParams layoutParams;

        RelativeLayout promotionRow = new RelativeLayout(context);
        // Blocking descendant focus keeps the row itself as the click target in the list.
        promotionRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        promotionRow.setPadding(paddingInner, padding, paddingInner,padding);

        LinearLayout promotionDataContainer = new LinearLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height sized to the two
        // text lines.
        layoutParams = new ViewGroup.LayoutParams(-1, -2);
        promotionDataContainer.setOrientation(LinearLayout.VERTICAL);
        promotionDataContainer.setPadding(padding, padding, padding, padding);
        promotionDataContainer.setLayoutParams(layoutParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        // getView looks up these ids with findViewById; if they changed, the lookups would return
        // null and the null checks there would leave the placeholder text.
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("User Attributes title");

        // Forcing left-to-right keeps the title's layout the same under right-to-left locales; any
        // failure is only logged and the row is still built.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }
        catch (Throwable e) {
            Logger.logError(e.getMessage());
        }

        titleView.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        titleView.setTextSize(20.0F);

        LinearLayout.LayoutParams titleViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleViewLP);

        titleView.setTextAppearance(context, 16973902);

        promotionDataContainer.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Half the base padding, by integer division, separates the value line from the title: if
        // padding is 13 pixels, the gap is 6.
        typeView.setPadding(0,padding/2,0,0);
        typeView.setText("User Attributes value");
        typeView.setTextColor(Color.parseColor(ThemeConfig.colorTranslucentSlate));
        typeView.setTextSize(12.0F);

        LinearLayout.LayoutParams typeViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
        typeView.setLayoutParams(typeViewLP);

        promotionDataContainer.addView(typeView);
        promotionRow.addView(promotionDataContainer);

        return promotionRow;
    }

    /**
     * Create a row for a header item.
     * @return TextView
     */
    private TextView createHeaderRow() {

        int padding = DisplayUtils.dpToPx(15);

        headerView = new TextView(context);
        // Placeholder text; getView replaces it with the pair's first value.
        headerView.setText("Public");
        headerView.setTextSize(ThemeConfig.defaultTextSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setTextColor(Color.BLACK);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));

        return headerView;
    }
}
