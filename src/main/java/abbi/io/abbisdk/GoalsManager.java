/*
 * Keeps a history of goal events as a JSONObject that maps each event name to an array of records
 * holding trigger, timestamp, session id and optional attribute data. The history is loaded from
 * SdkPreferences on construction and written back whole after each tracked event. trackEvent
 * reports the goal to EventTracker, appends and saves the record, then checks the onboarding goal
 * lists of the current promotion snapshot and records each element whose goal equals the event.
 * Onboarding progress lives as element-to-event entries in the same store and becomes a percentage
 * user attribute. Rule code reads the history through getGoals, getGoalCount and
 * countMatchingAttributes.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {

    /**
     * Store name shared by the goal history entry and the per-element onboarding entries.
     */
    @NonNull
    public static String goalsStoreName = "GOALS_MANAGER";
    @NonNull
    private static String goalsKey = "GOALS";
    @NonNull
    private static String timestampKey = "timestamp";
    @NonNull
    private static String sessionIdKey = "session_id";
    @NonNull
    private static String dataKey = "data";
    @NonNull
    private static String triggerKey = "trigger";
    /**
     * In-memory history; it stays null only if parsing the stored string threw, and then events
     * are neither appended nor saved and the queries return empty or 0.
     */
    @Nullable
    private JSONObject goals;
    private static final Object lock = new Object();
    @Nullable
    private static volatile GoalsManager instance;

    public GoalsManager() {
        // Only a String value is parsed, as the JSON written by saveGoals; anything else starts an
        // empty history.
        Object userString = SdkPreferences.getInstance().getUserValue(goalsStoreName, goalsKey);
        try {
            if(userString!=null && userString instanceof String) {
                this.goals = new JSONObject((String) userString);
            } else {
                this.goals = new JSONObject();
            }
        } catch (Exception e) {
            Logger.logError(""+e.getMessage());
        }
    }

    @NonNull
    public static GoalsManager getInstance() {
        // Double-checked creation under lock; instance is volatile.
        if(instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GoalsManager();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        // Dropping the singleton and rebuilding it at once reloads the goals from storage.
        instance = null;
        getInstance();
    }

    /** Stores a goal event and its attributes
     *
     * @param event is the string name of the event
     * @param attributes is a map representing the contextual attributes
     * @param trigger is the context in which the event took place
     */
    public synchronized void trackEvent(String event, @Nullable Map<String,Object> attributes, String trigger) {
        try {
            // Reported before the local record is built; if this call throws, the catch below
            // skips storing, saving and the onboarding checks.
            EventTracker.getInstance().sendGoalReached(event, attributes != null ? new JSONObject(attributes) : new JSONObject(), trigger);
            JSONObject goal = new JSONObject();
            goal.put(triggerKey, trigger);
            goal.put(timestampKey, System.currentTimeMillis());
            goal.put(sessionIdKey, UserData.getInstance().getSessionId());
            // Data stays null when attributes are absent or empty, and JSONObject.put with a null
            // value removes the key, so such records carry no data field.
            JSONObject data = null;
            if(attributes!=null && attributes.size()>0) {
                data = new JSONObject();
                for(String key: attributes.keySet()) {
                    data.put(key, attributes.get(key));
                }
            }
            goal.put(dataKey, data);
            if(this.goals!=null) {
                JSONArray events = new JSONArray();
                // The existing array is reused, so records accumulate in arrival order.
                if(this.goals.optJSONArray(event)!=null) {
                    events = this.goals.optJSONArray(event);
                }
                events.put(goal);
                this.goals.put(event, events);
            }
            // The whole history is re-serialized on every event, so the write grows with the
            // history.
            saveGoals();
            notifyObGoals(event);
        } catch (Exception e) {
            Logger.logError(""+e.getMessage());
        }

    }

    /**
     * Each onboarding goal list maps element id to goal event name and is keyed to its promotion
     * id; every element whose goal equals eventId is reported, so one event can complete several
     * elements across promotions.
     */
    private void notifyObGoals(String eventId) {
        try {
            PromotionLoader promotionLoader = PromotionManager.getInstance().getPromoSnapshot();
            if(promotionLoader!=null) {
                Map<Map<String,String>,Long> map =  promotionLoader.getOnBoardingGoalLists();
                for (Map<String,String> m : map.keySet()) {
                    Long promoId = map.get(m);
                    if(promoId!=null) {
                        if (m.containsValue(eventId)) {
                            for (String elementId : m.keySet()) {
                                if (m.get(elementId) != null && m.get(elementId).equals(eventId)) {
                                    sendObGoalEvent(promoId, eventId, elementId);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to add OB goal event " + e.getMessage());
        }
    }

    /**
     * get the onboarding goal percentage
     * @param promoId - onboarding promotion id
     * @return - int number presenting the percentage of goals reached for an onboarding promotion.
     */
    public int countPercentage(long promoId){
        try {
            PromotionLoader promotionLoader = PromotionManager.getInstance().getPromoSnapshot();
            if (promotionLoader != null) {
                Map<Map<String, String>,Long> map = promotionLoader.getOnBoardingGoalLists();
                for (Map<String, String> m : map.keySet()) {
                    // The map value is a Long; comparing it with the long promoId unboxes it, so
                    // this compares values.
                    if (map.get(m) != null && map.get(m) == promoId) {
                        int goalListLengthByPromoId = m.size();
                        SdkPreferences storage = SdkPreferences.getInstance();
                        int eventsAchievedcounter = 0;
                        for (String elementId : m.keySet()) {
                            // An element counts as achieved when any non-empty event name is
                            // stored for it.
                            String eventsAchievedListByPromoId = storage.getUserString(goalsStoreName, elementId);
                            if (!TextUtils.isEmpty(eventsAchievedListByPromoId)) {
                                eventsAchievedcounter += 1;
                            }
                        }
                        // E.g. 2 of 3 elements achieved gives 200/3 = 66.67, truncated to 66; an
                        // empty list gives 0/0 = NaN in float, which casts to 0.
                        return (int) ((eventsAchievedcounter * 100.0f) / goalListLengthByPromoId);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to countPercentage " + e.getMessage());
            return 0;
        }
        // Also reached when there is no snapshot or no goal list belongs to promoId.
        return 0;
    }


    /**
     * send event when goal of onboarding promotion is reached
     * @param promoId - onboarding promotion id
     * @param goalEvent - goal event achieved
     * @param elementId - id of onboarding slide
     */
    public void sendObGoalEvent(long promoId, String goalEvent, String elementId) {
        try {
            SdkPreferences storage = SdkPreferences.getInstance();
            if(storage!=null) {
                String goalAchieved = storage.getUserString(goalsStoreName, elementId);
                // Only a change in the stored event for this element triggers the attribute update
                // and completion report, so repeating the same goal is not reported twice.
                if (TextUtils.isEmpty(goalAchieved) || !goalAchieved.equals(goalEvent)) {
                    // Stored before countPercentage runs, so the new element is included in the
                    // percentage.
                    storage.putUserValue(goalsStoreName, elementId, goalEvent);
                    // The attribute name embeds the promotion id, e.g. promotion 42 gives
                    // oblist_42.
                    ABBI.setUserAttribute(String.format("oblist_%d", promoId), countPercentage(promoId));

                    EventTracker.getInstance().sendOnboardingCompleted(goalEvent, promoId, elementId);
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to send OB goal event "+e.getMessage());
        }

    }

    private void saveGoals() {
        try {
            if(this.goals!=null) {
                SdkPreferences storage = SdkPreferences.getInstance();
                if(storage!=null) storage.putUserValue(goalsStoreName, goalsKey, this.goals.toString());
            }
        } catch (Exception e) {
            Logger.logError(""+e.getMessage());
        }
    }

    public int getGoalCount(String event) {
        try {
            if(this.goals==null) return 0;
            JSONArray events = this.goals.optJSONArray(event);
            return events==null ? 0 : events.length();
        } catch (Exception e) {
            Logger.logError(""+e.getMessage());
            return 0;
        }
    }

    /**
     * Splits an event's history by session: inSession keeps records whose session_id equals the
     * current session id, otherwise it keeps the rest.
     */
    @NonNull
    public JSONArray getGoals(String event, boolean inSession) {
        JSONArray result = new JSONArray();
        try {
            if(goals!=null) {
                JSONArray goalArray = goals.optJSONArray(event);
                if(goalArray!=null) {
                    for(int i=0;i<goalArray.length();++i) {
                        // A non-object element throws ClassCastException; the catch then returns
                        // the matches collected so far.
                        JSONObject goal = (JSONObject) goalArray.get(i);
                        if(inSession) {
                            if(goal.optString(sessionIdKey).equals(UserData.getInstance().getSessionId())) result.put(goal);
                        } else {
                            if(!goal.optString(sessionIdKey).equals(UserData.getInstance().getSessionId())) result.put(goal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(""+e.getMessage());
        }
        return result;
    }

    /**
     * Counts the stored goal events of the given session scope whose attribute matches the condition;
     * without a condition, returns the number of goal events in that scope.
     */
    public int countMatchingAttributes(String goal, @NonNull String qualifiedSession,  @Nullable String attribute, @Nullable String op, @Nullable String value){
        int validGoalAtts = 0;
        try {
            String goalName = goal;
            String session = qualifiedSession;
            JSONArray goalsArray = new JSONArray();
            // An unrecognized scope leaves the empty array, so the count is 0; for any, an unknown
            // event gives a null array, and the exception from its length is caught, also
            // returning 0.
            switch (session) {
                case "current":
                    goalsArray = getGoals(goalName, true);
                    break;
                case "previous":
                    goalsArray = getGoals(goalName, false);
                    break;
                case "any":
                    if(goals!=null) {
                        goalsArray = goals.optJSONArray(goalName);
                    }
                    break;
                default:
                    break;
            }

            // Without a full condition every record in scope counts, with or without data.
            if(attribute==null || op==null || value==null) return goalsArray.length();

            for( int i=0; i < goalsArray.length(); ++i) {
                JSONObject goalAtts = (JSONObject) goalsArray.get(i);
                JSONObject cntValue = goalAtts.optJSONObject("data");
                // Events stored without data give a null here and are not counted.
                if (cntValue == null) continue;
                // Values compare as strings, so a numeric attribute 5 is read as "5".
                String propValue = cntValue.optString(attribute, "");
                if(!TextUtils.isEmpty(propValue)) {
                    if(op.equals("==") && propValue.equals(value)) {
                        validGoalAtts++;
                    } else if (op.equals("!=") && !propValue.equals(value)){
                        validGoalAtts++;
                    }
                    // Checked independently of the equality branch, e.g. attribute "7" with op >
                    // and value "5" counts once; if Integer.valueOf throws, the catch ends
                    // counting and returns the tally so far.
                    if(JsonUtils.isNumeric(propValue+"") && JsonUtils.isNumeric(value+"")) {
                        if (op.equals(">") && Integer.valueOf(propValue) > Integer.valueOf(value)) {
                            validGoalAtts++;
                        } else if(op.equals("<") && Integer.valueOf(propValue) < Integer.valueOf(value)) {
                            validGoalAtts++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to get validGoalAtts" + e.getMessage());
        }

        return validGoalAtts;
    }

}
