/*
 * Plain holder for a goal: goal id and id read from JSON or set later, a consumed flag, and a tag
 * that only its setter fills.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class GoalRecord {

    private @Nullable String goalId;
    private @Nullable String id;
    /**
     * Starts false; neither constructor sets it.
     */
    private boolean consumed = false;
    private @Nullable String tag;

    /**
     * Missing keys give empty strings, not null.
     */
    GoalRecord(@NonNull JSONObject goal) {
        goalId = goal.optString("goal_id");
        id = goal.optString("id");
    }

    public GoalRecord(){}

    public @Nullable String getGoalId() {
        return goalId;
    }

    public @Nullable String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public @Nullable String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
