/*
 * Lists the data store's promotions, lets the user tick them, and reports picks to the host
 * activity, which must implement OnPromotionSelectedListener. The "state" argument picks the mode:
 * in state 1 a tap sends the tapped id to the host at once, and in state 2 it toggles the row's
 * check box. Both modes toggle the selections map and report its size to an optional count
 * listener. Search text and source filters are forwarded to the PromotionListAdapter, and a
 * power-user-mode broadcast re-runs refreshList on the main thread.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromotionListFragment extends Fragment implements BroadcastBus.BroadcastListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    /**
     * Defaults to 0 when no arguments are given, which matches neither click mode, so taps then
     * only toggle selections.
     */
    private int state;
    private @Nullable
    Context context;
    private @Nullable
    PromotionListAdapter adapter;
    private @Nullable
    ListView listView;
    private @Nullable
    TextView emptyView;
    private @Nullable
    ArrayList<WMPromotionObject> promotions;
    private @Nullable
    LinearLayout container;
    /**
     * Maps a promotion id to ticked. It is handed to the adapter, and ticked entries are removed
     * rather than set to false.
     */
    private HashMap<Long, Boolean> selections;
    private OnPromotionSelectedListener listener;
    private @Nullable
    PromotionPagerAdapter.OnCountChangedListener selectionListener;

    /**
     * The SearchableListFragment subclasses call onItemSelected and onItemChosen; this fragment
     * only calls onIdsSelected.
     */
    public interface OnPromotionSelectedListener extends Serializable {
        void onItemSelected(ElementListItem item);
        void onItemChosen(PowerModeItem item);
        void onIdsSelected(long[] ids);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        selections = new HashMap<>();
        if (SdkDataStore.getInstance().getPromotions() != null) {
            // Copies the store's list, so refreshList works on this copy and does not see later
            // changes to the store.
            promotions = new ArrayList<>(SdkDataStore.getInstance().getPromotions());
        }
        if (getArguments() != null) {
            state = getArguments().getInt("state");
        }

        createContainer();
        refreshList();
        createAdapter();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (OnPromotionSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            listener = (OnPromotionSelectedListener) activity;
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

    @NonNull
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
            // No promotions means no adapter was ever set, so there is nothing to map the position
            // to.
            if (promotions == null) {
                return;
            }
            final Long promotionId = promotions.get(position).getPromotionId();
            boolean checked;
            if (selections.containsKey(promotionId)) {
                boolean isChecked = selections.get(promotionId);
                if (isChecked) {
                    selections.remove(promotionId);
                } else {
                    selections.put(promotionId, true);
                }
                // Example: in state 2 the first tap on promotion 42 stores {42=true} and ticks its
                // box; a second tap removes 42 and unticks it.
                checked = !isChecked;
            } else {
                selections.put(promotionId, true);
                checked = true;
            }

            // state 1 reports the clicked promotion right away, state 2 toggles its check box
            if (state == 1) {
                long[] checkedIds = new long[1];
                checkedIds[0] = promotions.get(position).getPromotionId();
                listener.onIdsSelected(checkedIds);
            } else if (state == 2) {
                ((CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(checked);
            }


            if (selectionListener != null) {
                // Runs in both modes, so in state 1 the selections still toggle and the count is
                // still reported.
                selectionListener.onCountChanged(selections.size());
            }
        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true consumes the submit; filtering happens on each text change instead.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter == null) {
            return true;
        }
        // TextUtils.isEmpty treats null as empty, so the adapter never receives null.
        if (TextUtils.isEmpty(newText)) {
            adapter.filterByText("");
        } else {
            adapter.filterByText(newText);
        }
        return true;
    }

    @Override
    public void onBroadcast(@NonNull String action, Bundle extraData) {
        switch (action) {
            case "walkme.sdk.START_POWER_USER_MODE":
                // Posting to the main looper lets the view updates run on the UI thread, whatever
                // thread delivered the broadcast. Failures are logged, not thrown, and other
                // actions are ignored.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshList();
                        } catch (Exception e) {
                            Logger.logError("failed to setListContainerLayoutInFragment " + e.getMessage());
                        }
                    }
                });
                break;
        }
    }

    private void refreshList() {
        // Adds the empty view and list on the first call; later calls reuse them.
        if (listView == null) {
            createEmptyViewAndList();
        }
        // A missing or empty list shows the "No Campaigns" text in place of the list.
        if (promotions == null || promotions.isEmpty()) {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void createAdapter() {
        if (promotions != null) {
            // Not created when promotions is null, which leaves setFilter and onQueryTextChange as
            // no-ops.
            adapter = new PromotionListAdapter(getActivity(), promotions, state, selections);

            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
                listView.setDividerHeight(2);
                listView.setOnItemClickListener(itemClickListener);
                listView.setId(R.id.abbi_walk_power_mode_layout);
            }
        }
    }

    private void createContainer() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
    }

    private void createEmptyViewAndList() {
        emptyView = new TextView(context);
        emptyView.setText("\nNo Campaigns");
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor(ThemeConfig.colorGray));

        listView = new ListView(context);

        if (container != null) {
            // The empty view is added first, so it sits above the list in the vertical layout;
            // with no container, both views exist but are never shown.
            container.addView(emptyView);
            container.addView(listView);
        }
    }

    @NonNull
    public long[] getSelectedIds() {
        ArrayList<Long> checkedIds = new ArrayList<>();
        // Only true entries are returned, in the HashMap's iteration order.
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

    public void setSelectionListener(PromotionPagerAdapter.OnCountChangedListener listener) {
        selectionListener = listener;
    }

    public void setFilter(@NonNull ArrayList<String> allowedSources) {
        // Without an adapter the filter is dropped, not stored for later.
        if (adapter != null) {
            adapter.applyFilters(allowedSources);
        }
    }
}
