/*
 * Picks one promotion per group and returns every other grouped promotion so callers can exclude
 * them. Enabled promotions are first bucketed by each group id they list. Each group's choice then
 * comes from the stored group-to-promotion map, from a member that already has a saved status, or
 * at random. The updated map is written back to preferences.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExcludedPromotions {

    /**
     * A promotion listing several group ids lands in each of those buckets; promotions with no
     * groups array are left out entirely. Disabled ones are skipped unless the session is in
     * recovery state.
     */
    private static Map<String, List<JSONObject>> groupByGroupId(@NonNull List<JSONObject> promotions) {
        Map<String, List<JSONObject>> idToGroups = new HashMap<>();

        for (JSONObject promo : promotions) {
            // in recovery mode, everything is enabled
        	if (!SessionStateManager.getInstance().isRecoveryState() && !promo.optBoolean("enabled", false))
                continue;

            // An error reading one group id is logged and skips that promotion's remaining ids,
            // while buckets already filled for it stay.
            try {
                // Group all promotions from the same group together
                JSONArray groups = promo.optJSONArray("groups");
                if (groups != null) {
                    for (int i=0; i<groups.length(); i++) {
                        List<JSONObject> group = idToGroups.get(groups.getString(i));
                        if (group == null) group = new ArrayList<>();
                        group.add(promo);
                        idToGroups.put(groups.getString(i), group);
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
        return idToGroups;
    }

    /**
     * Returns the promotions to hide, not the ones to show; a promotion that loses in two groups
     * appears in the list twice.
     */
    public static List<JSONObject> selectPromotions(@NonNull List<JSONObject> promotions) {
        Map<String, List<JSONObject>> idToGroups = groupByGroupId(promotions);
        Map<String, String> selectedPromotions = SdkPreferences.getInstance().getGroupPromotions();
        List<JSONObject> filteredOut = new ArrayList<>();

        try {
            // Iterate through all groups
            for (String groupId : idToGroups.keySet()) {
                // Skip groups without a promotion list
                List<JSONObject> group = idToGroups.get(groupId);
                if (group == null) continue;

                // If this promo was already seen, continue to show it
                // Otherwise roll a random dice to choose from the promotions
                String selectedId = selectedPromotions.get(groupId);
                if (TextUtils.isEmpty(selectedId)) {
                    for (JSONObject promo : group) {
                        // Falls back to the first promotion in the group that already has a saved
                        // status, so one seen before keeps showing; this choice is not written to
                        // the stored map.
                        if (SdkPreferences.getInstance().getPromoStatus(promo.optLong("_id")) != null) {
                            selectedId = promo.optString("_id");
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(selectedId)) {
                        // For example, a group of ids 10, 11 and 12 with no stored choice might
                        // pick 11; the map then maps the group to 11, and 10 and 12 are returned.
                        selectedId = group.get(new Random().nextInt(group.size())).optString("_id");
                        selectedPromotions.put(groupId, selectedId);
                    }
                }

                // Filter out all other promotions
                StringBuilder ids = new StringBuilder();
                for (JSONObject promo : group) {
                    // Matching is by id string; if the stored id matches no promotion in the
                    // group, every promotion in it is filtered out.
                    if (promo.optString("_id").equals(selectedId)) {
                        continue;
                    }
                    ids.append(String.format("%s, ", promo.optString("_id")));
                    filteredOut.add(promo);
                }

                Logger.logDebug(String.format("Selected promotion: %s for group: %s. Filtering out promotions: %s", selectedId, groupId, ids.toString()));
            }

            // Skipped when any group throws, since the catch wraps the whole loop; the partly
            // filled list is still returned.
            SdkPreferences.getInstance().saveGroupPromotions(selectedPromotions);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return filteredOut;
    }
}
