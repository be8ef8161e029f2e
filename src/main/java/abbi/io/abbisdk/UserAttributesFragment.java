/*
 * Shows the user's attributes as a list of key and value pairs: a "Public" header row followed by
 * each public attribute, then a "Private" header row followed by each extra attribute. onCreate
 * builds the container, loads the pairs (which also creates and adds the list view) and then
 * attaches an AttributeListAdapter. Any failure is logged and leaves the screen empty. When the
 * host is WMPromotionsActivity, it also sets the toolbar title.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Map;

public class UserAttributesFragment extends Fragment {

    private Context context;
    private @Nullable ListView listView;
    private @Nullable LinearLayout container;

    /**
     * Header rows are pairs with an empty value, and the adapter is given this same list.
     */
    private ArrayList<Pair<String, String>> items = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = getActivity();
            createContainer();
            // The list view is created inside loadAttributes, so initAdapter must come after it.
            loadAttributes();
            initAdapter();

            if (context instanceof WMPromotionsActivity){
                ((WMPromotionsActivity) context).setToolbarTitle("User Attributes");
            }
        } catch (Exception e){
            // An exception from any step skips the rest, including the toolbar title.
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        return this.container != null ? this.container : new View(getContext());
    }

    private void loadAttributes() {
        try {
            Map<String, Object> publicAttr = UserData.getInstance().getAttributes().getAttributesMap();
            Map<String, Object> privateAttr = UserData.getInstance().getAttributes().getExtraAttributes();

            items.add(new Pair<>("Public", ""));
            for (String key : publicAttr.keySet()) {
                // String.valueOf turns a null value into the text "null"; the order within each
                // group follows the map's key iteration.
                items.add(new Pair<>(key, String.valueOf(publicAttr.get(key))));
            }

            items.add(new Pair<>("Private", ""));
            for (String key : privateAttr.keySet()) {
                items.add(new Pair<>(key, String.valueOf(privateAttr.get(key))));
            }

            // Reached only when both maps load. If a lookup or loop throws, no list view is added
            // and initAdapter does nothing, though rows added before the failure stay in items.
            createListView();

        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    private void initAdapter() {
        final AttributeListAdapter listAdapter = new AttributeListAdapter(context, items);
        // listView is null when loading failed; the adapter is then built but never shown.
        if (listView != null) {
            listView.setAdapter(listAdapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
            listView.setDividerHeight(2);
        }

    }

    private void createContainer() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
    }

    private void createListView() {
        listView = new ListView(context);
        if (container != null) {
            container.addView(listView);
        }
    }
}
