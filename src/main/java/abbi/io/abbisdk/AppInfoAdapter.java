/*
 * Builds one list row view per name/value pair. Separator rows become a blank band; every other
 * row is a vertical layout with a title and, when the value is non-empty, a smaller value line
 * under it. Only the three action rows are enabled, drawn in the primary colour and given a click
 * handler that turns the row into a listener callback. Rows are recognised by their title string
 * alone, so renaming a title in the items list changes whether it acts.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the app info rows: name/value pairs shown as a title with its value underneath. The
 * rows "User Attributes", "Acme Logs" and "Sync app" are actions reported to the RowActionListener;
 * the "separator" row is a blank band between the info and the action rows.
 */
public class AppInfoAdapter extends BaseAdapter {

    private static final String USER_ATTRIBUTES_ROW = "User Attributes";
    private static final String SEPARATOR_ROW = "separator";
    private static final String LOGS_ROW = "Acme Logs";
    private static final String SYNC_ROW = "Sync app";
    /**
     * Only this exact value makes the logs row call onTrackLogsClicked; any other value, null
     * included, calls onSendLogsClicked.
     */
    private static final String TRACK_LOGS_VALUE = "Start Tracking SDK Logs";

    public interface RowActionListener {
        void onSendLogsClicked();

        void onTrackLogsClicked();

        void onSyncClicked();

        void onUserAttributesClicked();
    }

    private Context context;
    /**
     * Kept as given, not copied; getCount and getView read it on every call, and a row's position
     * is also its id.
     */
    private ArrayList<Pair<String, String>> items;
    /**
     * With no listener, action rows still look enabled and take clicks, but onRowClicked returns
     * without doing anything.
     */
    @Nullable
    private RowActionListener listener;

    public AppInfoAdapter(Context context, ArrayList<Pair<String, String>> items, @Nullable RowActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int i) { return items.get(i); }

    @Override
    public long getItemId(int i) { return i; }

    /**
     * Returning false makes the list ask isEnabled for each row, so separators and info rows
     * cannot be selected.
     */
    @Override
    public boolean areAllItemsEnabled() { return false; }

    /**
     * isActionRow calls equals on the constants, so a null title counts as not an action row
     * instead of throwing.
     */
    @Override
    public boolean isEnabled(int i) { return isActionRow(items.get(i).first); }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Pair<String, String> row = items.get(i);
        if (SEPARATOR_ROW.equals(row.first)) {
            View separator = new View(context);
            // AbsListView.LayoutParams is used because the band is a list row.
            separator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(24)));
            separator.setBackgroundColor(Color.parseColor("#f6f6f6"));
            return separator;
        }
        int padding = DisplayUtils.dpToPx(5);
        int paddingInner = DisplayUtils.dpToPx(8);
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        // The sides get the inner padding on top of the base one, while the top and bottom get
        // double the base.
        rowLayout.setPadding(paddingInner + padding, padding * 2, paddingInner + padding, padding * 2);

        TextView titleView = new TextView(context);
        titleView.setText(row.first);
        titleView.setTextSize(ThemeConfig.defaultTextSize);
        titleView.setTextColor(Color.parseColor(isActionRow(row.first) ? ThemeConfig.colorPrimary : ThemeConfig.colorDarkGray));
        rowLayout.addView(titleView);

        // A null or empty value both leave the row as a title only.
        if (!TextUtils.isEmpty(row.second)) {
            TextView valueView = new TextView(context);
            valueView.setText(row.second);
            valueView.setPadding(0, padding / 2, 0, 0);
            valueView.setTextSize(12.0F);
            valueView.setTextColor(Color.parseColor(ThemeConfig.colorTranslucentSlate));
            rowLayout.addView(valueView);
        }

        if (isActionRow(row.first)) {
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handles the pair this row was built from, not whatever sits at
                    // that position later.
                    onRowClicked(row);
                }
            });
        }
        return rowLayout;
    }

    private boolean isActionRow(String title) {
        return USER_ATTRIBUTES_ROW.equals(title) || LOGS_ROW.equals(title) || SYNC_ROW.equals(title);
    }

    private void onRowClicked(Pair<String, String> row) {
        if (listener == null) {
            return;
        }
        // A switch on a null String would throw, but only action rows get a click handler, so the
        // title here is one of the three constants.
        switch (row.first) {
            case USER_ATTRIBUTES_ROW:
                listener.onUserAttributesClicked();
                break;
            case LOGS_ROW:
                // The logs row offers to start tracking until tracking is on, then to send the logs.
                if (TRACK_LOGS_VALUE.equals(row.second)) {
                    listener.onTrackLogsClicked();
                } else {
                    listener.onSendLogsClicked();
                }
                break;
            case SYNC_ROW:
                listener.onSyncClicked();
                break;
        }
    }
}
