/*
 * Wraps the supplied main layout in a DrawerLayout whose right-side drawer holds a ListView of
 * filter rows. The rows are built once, in the constructor, from promotion and pending-label
 * counts read from SdkDataStore. Taps toggle row names in selectedLabels, and closing the drawer
 * passes that list to the listener. The constructor must call buildItems before setupAdapter,
 * because the adapter receives the items list.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class FilterPanel {

    private DrawerLayout                        drawerLayout;
    private FilterListAdapter                   adapter;
    private ListView                            listView;
    /**
     * The first value is a row kind or a colour string; the second is display text ending in "
     * (n)", which the click handler cuts to get the row name.
     */
    private ArrayList<Pair<String, String>>     items;
    /**
     * The same list instance is passed to the adapter and to the listener, so every change made
     * here is visible to both.
     */
    private ArrayList<String>                   selectedLabels;
    private Context                             context;
    @Nullable
    private FilterListener                      listener;

    public FilterPanel(@NonNull Context context, LinearLayout mainLayout) {
        items   = new ArrayList<>();
        this.context = context;
        selectedLabels = new ArrayList<>();
        drawerLayout = new DrawerLayout(this.context);
        DrawerLayout.LayoutParams params;
        params  = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT);
        // Opens the drawer from the right edge; the same params object is later reused for the
        // list view and for the drawer container.
        params.gravity = Gravity.RIGHT;

        listView = new ListView(this.context);
        listView.setBackgroundColor(Color.WHITE);
        LinearLayout drawerLinearLayout = new LinearLayout(this.context);
        // Lets the drawer container consume touches instead of letting them reach the content
        // beneath it.
        drawerLinearLayout.setClickable(true);

        drawerLinearLayout.setLayoutParams(params);

        drawerLinearLayout.addView(listView, params);
        drawerLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // DrawerLayout treats its first child as the main content, so mainLayout has to be added
        // before the drawer.
        drawerLayout.addView(mainLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        drawerLayout.addView(drawerLinearLayout, params);
        // drawerListener is a field initializer, so it is already assigned when the constructor
        // body runs.
        drawerLayout.addDrawerListener(drawerListener);
        buildItems();
        setupAdapter();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    private void buildItems() {
        // Row order matters: index 0 must be the "Clear filters" button, because the click handler
        // treats position 0 as clear.
        try {
            items.add(new Pair<>("Button", "Clear filters"));
            items.add(new Pair<>("Title", "Campaign Types"));
            int[] counts = countPromotions();
            items.add(new Pair<>("WalkThru", "Walk-Thru (" + counts[0]  + ")"));
            items.add(new Pair<>("ShoutOut", "ShoutOut (" + counts[1] + ")"));
            items.add(new Pair<>("Launcher", "Launcher (" + counts[2]    + ")"));
            items.add(new Pair<>("Survey", "Survey (" + counts[3] + ")"));
            // The Smart Walk-Thru row appears only when its count is above zero, so the positions
            // of all later rows depend on the data.
            if (counts[4] > 0) {
                items.add(new Pair<>("SWT", "Smart Walk-Thru (" + counts[4] + ")"));
            }

            items.add(new Pair<>("Title", "Campaign Status"));
            items.add(new Pair<>("#FF00EB97", "Published (" + counts[5] + ")"));
            items.add(new Pair<>("#FFFF6060", "Not Published (" + counts[6] + ")"));

            ArrayList<BubbleLabel>  pendingQueue = SdkDataStore.getInstance().getPendingQueue();

            if (!pendingQueue.isEmpty()) {
                // Label i in the queue, its count labelsCount[i] and its row all share the same
                // order. If countLabels throws, the catch below runs before the "Custom Labels"
                // title is added, so the whole section is left out.
                int[] labelsCount = countLabels(pendingQueue);
                items.add(new Pair<>("Title", "Custom Labels"));

                for (int i = 0; i < pendingQueue.size(); i++) {
                    items.add(new Pair<>(pendingQueue.get(i).getColor(), pendingQueue.get(i).getName() + " (" + labelsCount[i] + ")"));
                }
            }
        }catch (Exception e){
            // Any failure leaves items holding only the rows added before the exception.
            Logger.logError(e.getLocalizedMessage());
        }
    }

    private void setupAdapter() {

        adapter = new FilterListAdapter(context, items, selectedLabels);
        // The same click handler is set on both the adapter and the list view.
        adapter.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    // Counts: 0 walk-thru, 1 shout-out, 2 launcher, 3 survey, 4 smart walk-thru, 5 published, 6 not published
    @NonNull
    private int[] countPromotions() {
        ArrayList<WMPromotionObject>  promotions = SdkDataStore.getInstance().getPromotions();

        if (promotions == null) {
            // With no promotion list, every count row still appears and shows (0).
            return new int[]{0, 0, 0, 0, 0, 0, 0};
        }

        int[] items = new int[7];
        for (WMPromotionObject promotion: promotions) {
            if (promotion != null) {

                if (promotion.isActive()) {
                    items[5]++;
                } else {
                    items[6]++;
                }

                if (promotion.getCls() != null) {
                    switch (promotion.getCls()) {
                        case WALKTHROUGH:
                            items[0]++;
                            break;
                        case PROMOTION:
                            items[1]++;
                            break;
                        case LAUNCHER:
                            items[2]++;
                            break;
                        case SURVEY:
                        case NATIVE_SURVEY:
                            items[3]++;
                            break;
                        case SWT:
                            items[4]++;
                            break;
                    }
                }
            }
        }

        return items;
    }

    @NonNull
    private int[] countLabels(@NonNull ArrayList<BubbleLabel>  pendingQueue ) {

        // Sized to the queue and filled with zeros, so a null promotion list gives 0 for every
        // label.
        int[]       labCount = new int[pendingQueue.size()];
        ArrayList<WMPromotionObject> promotions = SdkDataStore.getInstance().getPromotions();

        if (promotions == null) {
            return labCount;
        }

        for (WMPromotionObject promotion: promotions) {
            for (int j = 0; j < pendingQueue.size(); j ++) {
                if (promotion.getLabels() != null && promotion.getLabels().contains(Long.parseLong(pendingQueue.get(j).getKey()))) {

                    labCount[j]++;
                }
            }
        }

        return labCount;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @NonNull
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent,
                                @NonNull View v, int position, long id) {

            try {
                // Position 0 is the clear button: it empties the selection and unchecks only the
                // checkboxes of the rows currently shown as children of the ListView.
                if (position == 0) {
                    selectedLabels.clear();
                    int childCount = listView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        if (listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                            ((CheckBox) listView.getChildAt(i).
                                    findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(false);
                        }
                    }

                    adapter.updateButtonColor();

                } else if (v.findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                    // Cuts the display text at the space before "(": for "Survey (3)", indexOf
                    // gives 7 and substring(0, 6) gives "Survey".
                    String  itemKey = items.get(position).second.substring(0, items.get(position).second.indexOf("(") - 1);
                    boolean isChecked;

                    // Each tap flips the row: a name that is already selected is removed, and any
                    // other name is added.
                    if (selectedLabels.contains(itemKey)) {

                        selectedLabels.remove(itemKey);
                        isChecked = false;

                    } else {

                        isChecked = true;
                        selectedLabels.add(itemKey);
                    }

                    ((CheckBox) v.
                            findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(isChecked);

                    adapter.updateButtonColor();
                }
            } catch (Exception e) {
                // Failures while handling a click are logged and leave the selection as it was at
                // the point of failure.
                Logger.logError("failed to handle with itemClicked " + e.getMessage());
            }
        }
    };
    @NonNull
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {

        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {

            // The listener hears about changes only when the drawer closes, and it receives the
            // live list, not a copy.
            if (listener != null) {
                listener.onFiltersChanged(selectedLabels);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };

    /**
     * Implemented by callers that want the selected row names each time the drawer closes.
     */
    public interface FilterListener {
        void onFiltersChanged(ArrayList<String> selectedLabels);
    }
}
