/*
 * Binds PowerModeItem entries to rows, showing the title, the category, a green or red status
 * circle and a checkbox state taken from checkedStates. The view references, the sourceItems list,
 * row creation and the circle helper come from BaseItemAdapter.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PowerModeGoalAdapter extends BaseItemAdapter {

    public PowerModeGoalAdapter(Context context, List<PowerModeItem> items, HashMap<Long, Boolean> checkedStates) {
        super(context, items);
        this.checkedStates = checkedStates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only reused rows are searched by id; for a new row, the view fields keep whatever
        // createScreenRow or earlier calls left in them.
        if (convertView == null) {
            v = createScreenRow();
        } else {
            titleView = (TextView) v.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView = (TextView) v.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            imageView = (ImageView) v.findViewById(R.id.abbi_walk_power_mode_image_view);
            checkBox = (CheckBox) v.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }

        PowerModeItem item = sourceItems.get(position);
        if (titleView != null) {
            titleView.setText(item.getTitle());
        }

        if (typeView != null) {
            typeView.setText(item.getCategory());
        }

        if (imageView != null) {
            if(item.isSelected()) { //if selected is true = consumed = green = "#FF00EB97"
                imageView.setImageDrawable(createCircleDrawable("#FF00EB97"));
            } else {    //if selected is false = not consumed = red = "#FFFF6060"
                imageView.setImageDrawable(createCircleDrawable("#FFFF6060"));
            }
        }

        if (checkedStates != null && checkBox != null) {
            // The map is keyed by the numeric row id, e.g. "42" becomes 42L; a null or non-numeric
            // id throws NumberFormatException here. A missing key or null value unticks the box,
            // and the state is set on every pass, so a reused row never keeps the previous item's
            // tick.
            Long rowId = Long.parseLong(item.getRowId());
            // If there was a selection or deselection, make sure to check the cache
            if (checkedStates.containsKey(rowId) && checkedStates.get(rowId) != null &&
                    checkedStates.get(rowId).booleanValue())
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }

        return v;
    }
}
