/*
 * Shows element items as either plain header rows or element rows with a visibility icon, a title
 * and a Show button. An item whose row id is "-1" is a header and shows its title as the header
 * text. Every other item gets an element row built by the base class, with its icon chosen from
 * the item's selected state. Each call builds a new row, whether or not a recycled view is passed
 * in, and any exception is logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ElementListAdapter extends BaseItemAdapter {

    @Nullable
    private TextView headerView;

    public ElementListAdapter(Context context, List<ElementListItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            if (view == null) {
                PowerModeItem item = sourceItems.get(i);

                // A row id of -1 marks a header row
                if (item.getRowId() != null && item.getRowId().equals("-1")) {
                    view = createHeaderRow();
                    headerView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getTitle());
                } else {
                    view = createElementRow();
                    titleView  = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = (ImageView) view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = (Button) view.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    // Selected items get the visible icon and all others the invisible one.
                    loadStateIcon(imageView, item.isSelected());
                    titleView.setText(item.getTitle());
                }

            } else {
                PowerModeItem item = sourceItems.get(i);

                if (item.getRowId() != null && item.getRowId().equals("-1")) {
                    view = createHeaderRow();
                    headerView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getTitle());
                } else {
                    view = createElementRow();
                    titleView  = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = (ImageView) view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = (Button) view.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    loadStateIcon(imageView, item.isSelected());
                    titleView.setText(item.getTitle());
                }
            }
        }
        catch (Exception ex) {
            // If building fails, the error is only logged and the method returns whatever view
            // held at that point, which can be the passed-in view or null.
            Logger.logError(ex.getMessage());
        }

        return view;
    }

    /**
     * Create a row for a header item.
     * @return TextView
     */
    private TextView createHeaderRow() {

        int padding = DisplayUtils.dpToPx(15);

        headerView = new TextView(context);
        // Placeholder text; getView replaces it with the header item's title.
        headerView.setText("Other screen elements");
        headerView.setTextSize(ThemeConfig.defaultTextSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(padding, padding, padding, padding);

        return headerView;
    }
}
