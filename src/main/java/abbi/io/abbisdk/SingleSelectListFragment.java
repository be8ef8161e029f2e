/*
 * Lists the data store's steps. When a row with a usable row id is tapped, it passes that row's
 * ElementListItem to the host's onItemSelected. It follows the base class's order of container,
 * then refreshList, then adapter, and requires the host to implement the promotion listener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

public class SingleSelectListFragment extends SearchableListFragment implements BroadcastBus.BroadcastListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = SdkDataStore.getInstance().getStepList();
        createContainer();
        refreshList();
        setupList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (PromotionListFragment.OnPromotionSelectedListener) context;
        } catch (ClassCastException e) {
            // Attaching to a host that lacks the listener fails with a ClassCastException naming
            // the host.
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
        // Returns the container built in onCreate, or a blank View if it is missing.
        return this.container != null ? this.container : new View(getContext());
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (items != null) {
                // Every entry in items must be an ElementListItem, or this cast throws
                // ClassCastException on tap.
                ElementListItem item = (ElementListItem) items.get(position);
                if (listener != null) {
                    // Rows whose row id is null or "-1" are ignored, so no callback fires for
                    // them.
                    if (item.getRowId() != null && !item.getRowId().equals("-1")) {
                        listener.onItemSelected((ElementListItem) items.get(position));
                    }
                }
            }
        }
    };

    private void setupList() {
        if (items != null) {
            // The raw List cast lets the step list be handed to ElementListAdapter without a
            // generic check.
            adapter = new ElementListAdapter(context, (List) items);
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            // Clicks are handled whenever the list exists, with no editable flag as in
            // EditableListFragment.
            listView.setOnItemClickListener(itemClickListener);
        }

    }
}
