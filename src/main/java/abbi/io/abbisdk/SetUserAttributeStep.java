/*
 * Applies a step's actions to the user's attributes. Each action of type set_user_attribute copies
 * every key of its attributes object, as a string, into the shared user attributes, and other
 * action types are ignored. It then reports success with no result, for example setting plan to
 * gold from {"type":"set_user_attribute","attributes":{"plan":"gold"}}.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetUserAttributeStep implements StepHandler {
    @Override
    public void handle(final PromotionStep step, StepRunner.StepCallback callback) {
        try {
            JSONArray stepActions = step.getStepActions();
            if (stepActions != null) {
                JSONObject action;
                for (int i = 0; i < stepActions.length(); i++) {
                    action = stepActions.getJSONObject(i);
                    switch (action.optString("type")) {
                        case "set_user_attribute":
                            JSONObject attributes = action.optJSONObject("attributes");
                            // A set_user_attribute action without an attributes object throws
                            // here. The catch then reports failure, but attributes set by earlier
                            // actions stay set.
                            Iterator keysIterator = attributes.keys();

                            while (keysIterator.hasNext()) {
                                String key = (String) keysIterator.next();
                                UserData.getInstance().getAttributes().setAttribute(key, attributes.optString(key));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            callback.onResult(null);

        } catch (Exception e) {
            Logger.logError("DataStep exception: " + e.getMessage());
            if (callback != null) {
                callback.onFail();
            }
        }
    }

    @Override
    public int getDelay() {
        // Zero attempts means StepRunner does not retry a failure.
        return 0;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
