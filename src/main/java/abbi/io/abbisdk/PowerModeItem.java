/*
 * Holds one Power Mode list entry (title, row id, category and a selected flag) and builds entry
 * lists from remote records. fromRemoteScreens and fromRemoteGoalEntries turn tracking keys and
 * goal records into PowerModeItem objects. fromRemoteGoals turns campaign records into
 * ElementListItem objects instead. Each factory returns a new LinkedList; on an exception it logs
 * the error and returns the entries built before it.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

public class PowerModeItem {

    /**
     * Defaults to the empty string and becomes null only through setTitle(null); category likewise
     * defaults to "".
     */
    @Nullable
    private String title = "";

    @Nullable
    private String rowId;

    /**
     * For goal entries this is the record's consumed flag, which PowerModeGoalAdapter draws as a
     * green circle when true and red when false.
     */
    private boolean selected;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    private String category = "";

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public String getRowId() {
        return rowId;
    }

    public void setRowId(@Nullable String rowId) {
        this.rowId = rowId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    public static List<ElementListItem> fromRemoteGoals(@NonNull List<CampaignRecord> goalsList) {
        List<ElementListItem> goalsMenu = new LinkedList<>();
        try {
            for (int i = 0; i < goalsList.size(); i++) {
                CampaignRecord campaignRecord = goalsList.get(i);
                ElementListItem powerModeItem = new ElementListItem(campaignRecord);
                String name = campaignRecord.getName();
                if (name != null) {
                    powerModeItem.setTitle(name);
                }

                String id = campaignRecord.getId();
                if (id != null) {
                    powerModeItem.setRowId(id);
                }

                powerModeItem.setSelected(false);
                goalsMenu.add(powerModeItem);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        return goalsMenu;
    }

    @NonNull
    public static List<PowerModeItem> fromRemoteScreens(@Nullable List<TrackingKeys> screensObjects) {
        List<PowerModeItem> screensMenu = new LinkedList<>();
        try {
            if (screensObjects != null && screensObjects.size() != 0) {
                for (int i = 0; i < screensObjects.size(); i++) {
                    TrackingKeys trackingKeys = screensObjects.get(i);
                    PowerModeItem powerModeItem = new PowerModeItem();
                    String rowId = trackingKeys.getTertiaryKey();
                    if (rowId != null) {
                        powerModeItem.setRowId(rowId);
                    }

                    String title = trackingKeys.getKey();
                    if (title != null) {
                        powerModeItem.setTitle(title);
                    }

                    String category = trackingKeys.getSecondaryKey();
                    if (category != null) {
                        powerModeItem.setCategory(category);
                    }

                    powerModeItem.setSelected(false);
                    screensMenu.add(powerModeItem);
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return screensMenu;
    }

    @NonNull
    public static List<PowerModeItem> fromRemoteGoalEntries(@Nullable List<GoalRecord> goalEntries) {
        List<PowerModeItem> goalEntryMenu = new LinkedList<>();
        try {
            if (goalEntries != null && goalEntries.size() != 0) {
                for (int i = 0; i < goalEntries.size(); i++) {
                    GoalRecord goalRecord = goalEntries.get(i);
                    PowerModeItem powerModeItem = new PowerModeItem();
                    String rowId = goalRecord.getId();
                    // Unlike the other factories, id and goal id are set even when null, so the
                    // title can become null here.
                    powerModeItem.setRowId(rowId);

                    String title = goalRecord.getGoalId();
                    powerModeItem.setTitle(title);

                    // Only the exact tag "RBG" counts as a rule based goal; a null tag or any
                    // other value, including "rbg", gives "API Goal".
                    String category = goalRecord.getTag() != null && goalRecord.getTag().equals("RBG") ? "Rule Based Goal" : "API Goal";
                    powerModeItem.setCategory(category);

                    powerModeItem.setSelected(goalRecord.isConsumed());
                    goalEntryMenu.add(powerModeItem);
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return goalEntryMenu;
    }
}
