/*
 * Extends the parsed goal record with a rule expression and an attributes object read from the
 * same JSON. It adds an evaluated flag that starts false and changes only when a caller uses
 * setEvaluated.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A goal object carrying an expression and attributes for evaluation.
 */
public class RuleBasedGoal extends GoalRecord {
    @Nullable private String expression;
    @Nullable private JSONObject attributes;
    private boolean evaluated = false;

    /**
     * super(json) parses the shared goal fields first. attributes stays null when the key is
     * missing or is not a JSON object.
     */
    public RuleBasedGoal(@NonNull JSONObject json) {
        super(json);
        try {
            this.expression = json.optString("expression");
            this.attributes = json.optJSONObject("attributes");
        } catch (Exception ex) {
            Logger.logError("WMRuleBasedGoalObject "+ex.getMessage());
        }
    }

    @Nullable
    public JSONObject getAttributes() {
        return attributes;
    }

    public boolean isEvaluated() {
        return evaluated;
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    @Nullable
    public String getExpression() {
        return expression;
    }
}
