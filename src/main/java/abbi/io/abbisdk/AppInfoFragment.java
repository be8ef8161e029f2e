/*
 * Shows a read-only screen of app, device, user and session details plus a few action rows, all
 * built in code. onCreate builds a vertical root layout and fills a list of label/value pairs from
 * UserData, SessionInfo, the API client and SDK preferences. It then creates the ListView inside
 * that root and binds it to an AppInfoAdapter, with this fragment as the row listener.
 * onCreateView only hands back the prebuilt root. Row callbacks either toggle log tracking,
 * broadcast a send-logs or sync request and close the host activity, or push a user-attributes
 * fragment onto the back stack.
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
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AppInfoFragment extends Fragment implements AppInfoAdapter.RowActionListener {
    /**
     * Ordered label/value rows for the adapter; rows with empty values, such as the
     * user-attributes and separator rows, carry no data of their own.
     */
    private ArrayList<Pair<String, String>> infoItems = new ArrayList<>();
    @Nullable
    private LinearLayout rootLayout;
    /**
     * Set in onAttach and again from getActivity in onCreate; every view and the adapter are built
     * with it.
     */
    private Context context;
    @Nullable
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = getActivity();

            // Order matters: the root must exist before populateInfoItems, whose createListView
            // adds the ListView into it, and setupListView needs that ListView to attach the
            // adapter.
            createRootLayout();

            populateInfoItems();

            setupListView();

            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            // A failure at any step is only logged, so the screen may end up with just the root
            // layout or an unbound list.
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // rootLayout is null only when onCreate failed before createRootLayout; a blank View keeps
        // the return non-null.
        return rootLayout != null ? rootLayout : new View(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-set on resume so the title comes back when this fragment is visible again, for
            // example after the user-attributes fragment is popped.
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void populateInfoItems() {
        try {
            UserData userData = UserData.getInstance();

            infoItems.add(new Pair<>("App name", userData.getAppName()));
            infoItems.add(new Pair<>("App version", userData.getAppVersion()));
            infoItems.add(new Pair<>("SDK version", userData.getSdkVersion()));
            // The next three rows appear only when their condition holds, so row positions differ
            // between builds.
            if (Logger.isDebugEnabled()) {
                infoItems.add(new Pair<>("Logs Enabled", "True"));
            }
            if (SessionInfo.isSimulateMode()) {
                infoItems.add(new Pair<>("App Type Hybrid", "True"));
            }
            if (!AbbiApiClient.getEnvironment().equals("PRODUCTION")) {
                infoItems.add(new Pair<>("Environment", AbbiApiClient.getEnvironment()));
            }
            infoItems.add(new Pair<>("OS version", "Android " + userData.getOsVersion()));
            infoItems.add(new Pair<>("Device type", userData.getDeviceModel()));
            String network = userData.getNetwork();
            // Only the exact value "3G" is relabelled; any other network string is shown as
            // returned.
            if (network.equals("3G")) {
                network = "Cellular";
            }
            infoItems.add(new Pair<>("Network", network));
            infoItems.add(new Pair<>("Timezone", userData.getTimezone()));
            // TextUtils.isEmpty covers both null and an empty string, so no row is added when no
            // app user ID is set.
            if (!TextUtils.isEmpty(userData.getAppUserId()))
                infoItems.add(new Pair<>("App User ID", userData.getAppUserId()));
            infoItems.add(new Pair<>("Acme ID", userData.getUserId()));
            infoItems.add(new Pair<>("Session ID", userData.getSessionId()));
            infoItems.add(new Pair<>("Locale", userData.getLocale()));
            infoItems.add(new Pair<>("Content Language", userData.getLanguage()));
            infoItems.add(new Pair<>("App key", SessionInfo.getAppId()));
            infoItems.add(new Pair<>("Number of sessions", userData.getSessionCount()));
            infoItems.add(new Pair<>("User Attributes", ""));
            infoItems.add(new Pair<>("separator", ""));

            // The preference may be unset, giving null, which is treated like false and offers to
            // start tracking.
            Boolean debugFromPm = (Boolean) SdkPreferences.getInstance().getDefaultValue("WalkMeUser", "debug_from_pm");
            if (debugFromPm != null && debugFromPm) {
                infoItems.add(new Pair<>("Acme Logs", "Send tracked logs to Acme Support"));
            } else {
                infoItems.add(new Pair<>("Acme Logs", "Start Tracking SDK Logs"));
            }
            infoItems.add(new Pair<>("Sync app", "Sync app version assets"));

            // Because the ListView is created here, an exception in any earlier row leaves
            // listView null and setupListView then skips binding.
            createListView();
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    private void setupListView() {
        AppInfoAdapter adapter = new AppInfoAdapter(context, infoItems, this);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
            listView.setDividerHeight(2);
        }
    }

    private void createRootLayout() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(android.graphics.Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
    }

    private void createListView() {
        listView = new ListView(context);
        if (rootLayout != null) {
            rootLayout.addView(listView);
        }
    }


    @Override
    public void onSendLogsClicked() {
        // Clearing the flag first means the next build of this screen labels the logs row for
        // starting tracking again.
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "debug_from_pm", false);
        BroadcastBus.getInstance().dispatch("walkme.sdk.KEY_SEND_LOGS", null);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onTrackLogsClicked() {
        // Setting the flag makes the next build of this screen offer to send logs; the stored logs
        // are cleared before tracking starts.
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "debug_from_pm", true);
        Logger.clearLogs();
        ABBI.setFlag(1739);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onSyncClicked() {
        // Each action row ends by finishing the host activity; getActivity is null once the
        // fragment is detached, hence the check.
        BroadcastBus.getInstance().dispatch("walkme.sdk.KEY_SYNC_APP", null);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onUserAttributesClicked() {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                // Replacing the power-mode container and adding the transaction to the back stack
                // lets Back return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.abbi_walk_power_mode_main_activity_layout, new UserAttributesFragment(), "")
                        .addToBackStack(null)
                        .commit();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
