/*
 * One factory builds a terminal, enabled rule whose first argument is a Base64-encoded JSON
 * condition on tracked goals. The rule decodes it and has GoalsManager count the goal's records in
 * the named session scope, optionally filtered by one attribute condition. It then compares that
 * count with the configured value through an Operators comparator. Any decode, parse or lookup
 * failure, or an unknown operator, yields 0.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAttributeRule extends BaseRule {

    public JsonAttributeRule(){
        super(1);
    }

    @Override
    public @NonNull
    Integer combine(List<Integer> subs) {
        return 0;
    }

    public static JsonAttributeRule createJsonAttributeRule() {
        return new JsonAttributeRule() {
            @Override
            public @NonNull
            Integer compute(List<Operators.Argument> arguments) {
                try {
                    String argument1 = arguments.get(0).getValue();
                    if(argument1!=null) {
                        JSONObject rootJson = JsonUtils.decodeBase64ToJson(argument1);
                        if(rootJson!=null) {
                            String goalName = rootJson.optString("name");
                            // The session field is passed as the scope; values other than current,
                            // previous or any make GoalsManager count nothing.
                            String inSession = rootJson.optString("session");
                            JSONArray innerJsonArray = rootJson.optJSONArray("attributes");
                            String outerOP = rootJson.optString("operator");
                            int validGoalsAtts = 0;
                            if(innerJsonArray!=null) {
                                // Only the first attribute condition is applied; any further
                                // entries in the array are ignored.
                                JSONObject conditionObj = (JSONObject)innerJsonArray.get(0);
                                String goalAtt = conditionObj.optString("key");
                                String innerOP = conditionObj.optString("operator");
                                String propValue = conditionObj.optString("value");
                                validGoalsAtts = GoalsManager.getInstance().countMatchingAttributes(goalName, inSession, goalAtt, innerOP, propValue);
                            } else {
                                // Without an attributes array the comparison uses the plain number
                                // of goal records in scope.
                                validGoalsAtts = GoalsManager.getInstance().countMatchingAttributes(goalName, inSession, null, null, null);
                            }
                            // A missing or non-numeric value makes parseInt throw, so the rule
                            // returns 0.
                            int indicator = Integer.parseInt(rootJson.optString("value"));
                            if (Operators.comparators.containsKey(outerOP)) {
                                // The configured value is passed first and the count second;
                                // the comparators take the right-hand operand first, so ">" with
                                // value 10 tests count > 10. Operand order matters for < and >.
                                return Operators.comparators.get(outerOP).evaluate(String.valueOf(indicator), String.valueOf(validGoalsAtts));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }

            @Override
            public boolean isTerminal() {
                return true;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
    }

}
