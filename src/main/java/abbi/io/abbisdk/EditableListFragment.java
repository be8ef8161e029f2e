/*
 * Shows the data store's secondary groups in a list. When the "isAllowToEdit" argument is true,
 * tapping a row sends that item to the host activity. onCreate reads its arguments and builds the
 * container. It then lets the base class add the empty view and list, and only after that attaches
 * a RecaptureListAdapter, because setupList needs the list view that refreshList creates.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.List;

public class EditableListFragment extends SearchableListFragment implements BroadcastBus.BroadcastListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    /**
     * Read from the "isAllowToEdit" argument; it is passed to the adapter and also decides whether
     * row clicks are handled at all.
     */
    private boolean editable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        selections = new HashMap<>();
        items = SdkDataStore.getInstance().getSecondaryGroups();
        state = getArguments().getInt("state");
        editable = getArguments().getBoolean("isAllowToEdit");
        // The container must exist before refreshList, since setupViews adds the empty view and
        // list into it; with no container they would never be shown.
        createContainer();
        refreshList();
        setupList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // A host that does not implement the listener makes attach fail with a
            // ClassCastException naming the host.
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
        // onCreate runs before this and has already filled the container; a blank View is returned
        // only if it is missing.
        return this.container != null ? this.container : new View(getContext());
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null && items != null) {
                // position indexes items directly, so it must match the adapter's row order.
                listener.onItemChosen(items.get(position));
            }
        }
    };

    private void setupList() {
        if (items != null) {
            adapter = (new RecaptureListAdapter(context, (List<PowerModeItem>) items, editable));
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
            listView.setDividerHeight(2);
            if (editable) {
                listView.setOnItemClickListener(itemClickListener);
            }
        }

    }

}
