/*
 * Base for the power-mode list screens. It owns a white vertical container holding an empty-state
 * text and a list view, shows one or the other depending on whether items has entries, and
 * forwards search text to the adapter's filter. Subclasses fill items and call createContainer,
 * then refreshList, then create and attach their adapter, because the list view only exists after
 * refreshList. A power-user-mode broadcast re-runs refreshList on the main thread.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SearchableListFragment extends Fragment implements BroadcastBus.BroadcastListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    /**
     * Read from the "state" argument; stays 0 when the fragment has no arguments.
     */
    protected int state;

    protected Context context;
    protected @Nullable
    ListView listView;
    protected @Nullable
    TextView emptyView;
    protected @Nullable List<? extends PowerModeItem> items;
    protected @Nullable LinearLayout container;
    /**
     * Created at declaration, so subclasses that do not replace it still have a non-null map.
     */
    protected HashMap<Long, Boolean> selections = new HashMap<>();
    protected @Nullable PromotionListFragment.OnPromotionSelectedListener listener;
    protected @Nullable BaseItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            state = getArguments().getInt("state");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            if (TextUtils.isEmpty(newText)) {
                // TextUtils.isEmpty treats null as empty, so the adapter is never given null.
                adapter.filter("");
            } else {
                adapter.filter(newText);
            }
        }
        return true;
    }

    @Override
    public void onBroadcast(String action, Bundle extraData) {
        switch (action) {
            case "walkme.sdk.START_POWER_USER_MODE":
                // Posted to the main looper so that the view changes happen on the UI thread,
                // whichever thread delivered the broadcast.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
                break;
            default:
                break;
        }
    }

    protected void refreshList() {
        // The empty view and list are added to the container once; later refreshes reuse them
        // so the list keeps its adapter.
        if (listView == null || listView.getParent() != container) {
            setupViews();
        }
        // When there are items but no adapter yet, as during onCreate, the list is made visible
        // now and is filled once the subclass sets the adapter.
        if (items != null && !items.isEmpty()) {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void createContainer() {
        // Calling this again replaces the container; the next refreshList then rebuilds the views,
        // because the old list's parent no longer matches.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
    }

    protected void setupViews() {
        emptyView = new TextView(context);
        emptyView.setText("\nNothing here yet");
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor(ThemeConfig.colorGray));

        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
        listView.setDividerHeight(2);
        // Without a container, both views are created but never shown.
        if (container != null) {
            container.addView(emptyView);
            container.addView(listView);
        }
    }

}
