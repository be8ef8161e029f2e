/*
 * Lists the data store's primary groups with a check box per row, and keeps the ticked row ids in
 * the inherited selections map. Each tap toggles the tapped row's entry, updates its check box and
 * reports the new count to an optional selection listener. getSelectedIds and getSelectedNames
 * read that map back out, and getSelectedNames also joins the ids to item titles. onCreate leaves
 * context and state to the base class, builds the container and list, and then creates the adapter
 * that is handed the same map.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectListFragment extends SearchableListFragment implements BroadcastBus.BroadcastListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    /**
     * Optional; set through setSelectionListener and checked for null before each count update.
     */
    private @Nullable
    PromotionPagerAdapter.OnCountChangedListener selectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = SdkDataStore.getInstance().getPrimaryGroups();
        createContainer();
        refreshList();
        setupAdapter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (PromotionListFragment.OnPromotionSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            listener = (PromotionListFragment.OnPromotionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        return this.container != null ? this.container : new View(getContext());
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long itemId;
            if (items != null && items.get(position) != null) {
                // Row ids are held as text, so a non-numeric one makes Long.parseLong throw
                // NumberFormatException; a missing item falls back to id 0.
                itemId = Long.parseLong(items.get(position).getRowId());
            } else {
                itemId = 0L;
            }

            boolean checked;
            // A ticked entry is removed rather than set to false, an unticked one becomes true,
            // and an absent one is added. Example: tapping row "7" twice gives {7=true} with count
            // 1, then {} with count 0.
            if (selections.containsKey(itemId)) {
                boolean isChecked = selections.get(itemId);
                if (isChecked) {
                    selections.remove(itemId);
                } else {
                    selections.put(itemId, true);
                }
                checked = !isChecked;
            } else {
                selections.put(itemId, true);
                checked = true;
            }

            ((CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(checked);
            if (selectionListener != null) {
                // The size counts every key in the map, which equals the ticked count as long as
                // no entry holds false.
                selectionListener.onCountChanged(selections.size());
            }

        }
    };

    private void setupAdapter() {
        if (items != null) {
            adapter = (new PowerModeGoalAdapter(context, (List<PowerModeItem>) items, selections));
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    public long[] getSelectedIds() {
        // Only true entries are kept, and their order follows the HashMap's iteration, not the
        // list order.
        ArrayList<Long> checkedIds = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : selections.entrySet()) {
            if (entry.getValue()) {
                checkedIds.add(entry.getKey());
            }
        }

        long[] ids = new long[checkedIds.size()];
        for (int i = 0; i < ids.length; i += 1) {
            ids[i] = checkedIds.get(i);
        }

        return ids;
    }

    public HashMap<Long, String> getSelectedNames() {
        HashMap<Long, String> names = new HashMap<>();
        // With duplicate row ids, the later item's title wins.
        if (items != null) {
            for (PowerModeItem item : items) {
                names.put(Long.parseLong(item.getRowId()), item.getTitle());
            }
        }

        HashMap<Long, String> results = new HashMap<>();
        for (Map.Entry<Long, Boolean> entry : selections.entrySet()) {
            if (entry.getValue()) {
                // A selected id with no matching item, such as the fallback 0, maps to a null
                // title.
                results.put(entry.getKey(), names.get(entry.getKey()));
            }
        }

        return results;
    }

    public void setSelectionListener(PromotionPagerAdapter.OnCountChangedListener listener) {
        selectionListener = listener;
    }
}
