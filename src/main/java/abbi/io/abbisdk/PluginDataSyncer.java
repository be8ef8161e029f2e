/*
 * Starts fetches of plugin-defined user variables and copies the answers into the SDK's user id
 * and attributes. syncPluginData first collects the argument names of variables with an app_api or
 * null data source. It then starts one RetryingTask with a fresh callback for each experiment
 * entry named sf_vars or wd_vars. When a task succeeds, its callback maps response keys back onto
 * those variables, ignoring case, and stores the values through ABBI.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDataSyncer {

    /**
     * This is the last list passed to syncPluginData. Every callback reads it when it fires, not
     * when it was created, so a later sync call changes what earlier pending callbacks match
     * against.
     */
    @Nullable private ArrayList<DataGetter> pluginVars;

    public void syncPluginData(JSONArray experimentVars, ArrayList<DataGetter> pluginVars) {
        // Nothing is stored or started when either input is null or empty.
        if (pluginVars == null || pluginVars.size() <= 0 ||
                experimentVars == null || experimentVars.length() <= 0)
            return;

        this.pluginVars = pluginVars;

        try {
            String[] varsArray = getAppApiNames(pluginVars);
            // No task starts when no variable has a null or app_api data source.
            if (varsArray == null || varsArray.length == 0) return;

            for (int i = 0; i < experimentVars.length(); i++) {
                // Each entry's name picks the fetch task, so a repeated name such as two sf_vars
                // entries starts two fetches.
                String dataSource = experimentVars.getJSONObject(i).optString("name");
                if (dataSource == null) continue;
                RetryingTask retryingTask = null;
                FetchCallback callback = createCallback();

                switch (dataSource) {
                    case "sf_vars":
                        retryingTask = new SalesforceQueryTask(varsArray, callback);
                        break;
                    case "wd_vars":
                        retryingTask = new SessionDataCollector(varsArray, callback);
                        break;
                    default:
                        break;
                }

                if (retryingTask != null)
                    retryingTask.retry();

            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private FetchCallback createCallback() {
        return new FetchCallback() {
            @Override
            public void onSuccess(JSONObject responseJSON) {
                try {
                    Iterator<String> responseKeys = responseJSON.keys();
                    String keyName;
                    while (responseKeys.hasNext()) {
                        keyName = responseKeys.next();
                        // A key spelled id in any case sets the user id instead of an attribute.
                        // Any other key is compared with each variable's argument, and every match
                        // is stored under the argument's own spelling. For example, key EMAIL with
                        // argument Email sets attribute Email; the variable's public flag picks
                        // the setter.
                        if (keyName.equalsIgnoreCase("id")) {
                            ABBI.setUserId(responseJSON.optString(keyName));
                        } else {
                            if (pluginVars != null) {
                                for (DataGetter pluginVar : pluginVars) {
                                    if (pluginVar.getArgument() != null &&
                                            pluginVar.getArgument().toLowerCase().equals(keyName.toLowerCase())) {
                                        if (pluginVar.isPublic()) {
                                            ABBI.setUserAttribute(pluginVar.getArgument(), responseJSON.optString(keyName));
                                        } else {
                                            ABBI.setPrivateUserAttribute(pluginVar.getArgument(), responseJSON.optString(keyName));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                Logger.logError("WMPlugin data-fetching had failed");
            }
        };
    }

    /**
     * Variables with no data source count as app_api. Their arguments, which may be null, are
     * returned in list order.
     */
    private String[] getAppApiNames(ArrayList<DataGetter> pluginVars) {
        ArrayList<String> arrayList = new ArrayList<>();

        for (DataGetter dataGetter : pluginVars) {
            if (dataGetter.getDataSource() == null
                    || dataGetter.getDataSource().equals("app_api")) {
                arrayList.add(dataGetter.getArgument());
            }
        }

        return arrayList.toArray(new String[arrayList.size()]);
    }


}
