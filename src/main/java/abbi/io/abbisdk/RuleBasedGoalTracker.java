/*
 * Sends goal events when server-defined rules become true. The constructor turns "send_goal"
 * actions from the AdConfig into RuleBasedGoal objects and registers the elements their
 * expressions mention with ElementStateTracker. If any goals exist, it starts a loop on a worker
 * thread that evaluates every expression about once per second. Foreground broadcasts restart that
 * loop and background broadcasts stop it. A goal fires only when its expression turns from false
 * to true, and its attributes are resolved from its own definitions or from the configured
 * attribute getters.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedGoalTracker implements BroadcastBus.BroadcastListener {

    private AdConfig dataSource;
    private @NonNull ArrayList<RuleBasedGoal> ruleGoals = new ArrayList<>();
    private WorkerThread2 sampler;
    private @Nullable Runnable sampleTask = null;
    /**
     * Pause in milliseconds between the end of one evaluation pass and the start of the next.
     */
    private int sampleIntervalMs = 1000;

    public RuleBasedGoalTracker(AdConfig dataSource) {
        // Registered before the rules load, so the tracker follows foreground changes even when it
        // has no goals yet.
        BroadcastBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
        this.dataSource = dataSource;
        loadRules();
        registerExpressions();

        sampler = new WorkerThread2("RuleBasedGoal");

        // Sampling starts here only when at least one goal was loaded; otherwise it first starts
        // on a foreground broadcast.
        if (!ruleGoals.isEmpty()) {
            startSampling();
        }
    }

    private void loadRules() {
        try {
            JSONArray actionsJson = dataSource.getActions();
            if (actionsJson != null) {
                for (int i = 0; i < actionsJson.length(); i++) {
                    JSONObject actionJson = actionsJson.getJSONObject(i);

                    // Only actions of type "send_goal" with a non-empty goal id become goals; an
                    // exception on any entry ends the loop but keeps the goals already added.
                    if (actionJson.optString("type").equals("send_goal") && !TextUtils.isEmpty(actionJson.optString("goal_id"))) {
                        RuleBasedGoal goal = new RuleBasedGoal(actionJson);
                        ruleGoals.add(goal);
                        Logger.logInfo("Start tracking rule-based goal from server: \nID: " + goal.getGoalId() + " ; Expression: " +
                                (goal.getExpression() != null ? goal.getExpression() : "") + " ; Atts: " +
                                (goal.getAttributes() != null ? goal.getAttributes() : ""
                                ));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("setRuleBaseArrayList, " + e.toString());
        }
    }

    private void registerExpressions() {
        List<String> expList = new ArrayList<>();
        // Reads all actions, not only goal ones; one without an expression just logs inside the
        // loop. A null array registers no expressions.
        JSONArray ruleGoals = dataSource.getActions();

        for (int i = 0; ruleGoals != null && i < ruleGoals.length(); i++) {
            try {
                expList.addAll(JsonUtils.extractInteractedElements(ruleGoals.getJSONObject(i).getString("expression")));
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        ElementStateTracker.getInstance().updateStates(expList, dataSource.getElements(), 0);
    }

    private void evaluateRules() {
        try {
            // Goals without an expression are skipped. An exception on one goal ends this pass for
            // the goals after it, and they are tried again on the next pass.
            for (RuleBasedGoal goal : ruleGoals) {
                String expr = goal.getExpression();
                if (expr == null) {
                    continue;
                }

                boolean isTrue = ExpressionEvaluator.evaluateExpression(ExpressionParser.expand(expr));
                processGoal(isTrue, goal);
            }
        } catch (Exception e) {
            Logger.logError( "evalExpr, " + e.toString());
        }
    }

    private void processGoal(Boolean isTrue ,@NonNull  RuleBasedGoal goal) {
        try {
            // Sending happens only on a rising edge. Example: passes that read true, true, false,
            // true send at the first and fourth pass, because each pass's result is stored below.
            if (!goal.isEvaluated() && isTrue){
                Map<String, Object> attr = buildAttributes(goal);
                Map<String, Object> user = UserData.getInstance().getAttributes().getAttributesMap();
                // A goal whose attributes fail to build is never sent but is still marked
                // evaluated; one without attributes is sent with the user attributes alone.
                if (attr != null) {
                    attr.put("users", user);
                    SdkCore.sendGoal(goal.getGoalId(), attr, "RBG");
                    String attributeMsg = attr.toString();

                    Logger.logDebug("Rule Base Goals Event Sent, goal-id:" +
                            goal.getGoalId() + " Attribute: " + attributeMsg);
                }
            }

            // Stored on every pass, false included, which re-arms the goal for its next true
            // result.
            goal.setEvaluated(isTrue);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }


    }

    private synchronized void startSampling() {
        try {
            // The null check keeps repeated foreground broadcasts from posting a second loop.
            if (sampleTask == null) {
                sampleTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateRules();
                            // The runnable re-posts itself only while sampleTask is set, so
                            // stopSampling clearing it ends the loop after the current pass.
                            if (sampleTask != null) {
                                sampler.postDelayed(sampleTask, sampleIntervalMs);
                            }
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                };

                sampler.post(sampleTask);
            }
        } catch (Exception e) {
            Logger.logError("failed to start sample " + e.getMessage());
        }
    }


    /**
     * Rebuilds the goal list and element registrations but does not start sampling; a tracker that
     * began with no goals starts evaluating only after a foreground broadcast.
     */
    public void reload() {
        ruleGoals.clear();
        loadRules();
        registerExpressions();
    }

    public void stopSampling() {
        try {
            sampleTask = null;
            sampler.quit();
        } catch (Exception e) {
            Logger.logError("failed to stop sample " + e.getMessage());
        }
    }

    @Override
    public void onBroadcast(@NonNull String event, @NonNull Bundle bundle) {
        Logger.logVerbose("onBroadcastEvent() called with key: %s", event);

        switch (event) {
            case "walkme.sdk.IS_APP_FOREGROUND": {
                // A bundle without the flag counts as foreground.
                if (bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
                    Logger.logDebug("foreground startSample");
                    startSampling();
                } else {
                    Logger.logDebug("background stopSampling");
                    stopSampling();
                }
                break;
            }
        }
    }

    @Nullable
    private HashMap<String, Object> buildAttributes(@NonNull final RuleBasedGoal goal) {
        try {
            if (goal.getAttributes() == null) {
                return new HashMap<>();
            }

            Iterator<String> iterator = goal.getAttributes().keys();
            HashMap<String, Object> attr = new HashMap();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = goal.getAttributes().getString(key);
                String resolvedValue = value;

                // APP_PUBLIC is tested before APP because any "APP_PUBLIC" value also starts with
                // "APP"; values with none of these prefixes are sent unchanged.
                if (value.startsWith("ABBI")){
                    resolvedValue = ExpressionParser.evaluateAbbi(String.valueOf(value));
                }else if (value.startsWith("APP_PUBLIC")){
                    resolvedValue = ExpressionParser.evaluateAppPublic(String.valueOf(value));
                }else if (value.startsWith("APP")){
                    resolvedValue = ExpressionParser.evaluateApp(String.valueOf(value));
                }else if (value.startsWith("$ATT")){
                    resolvedValue = resolveAttribute(value);
                }

                attr.put(key, resolvedValue);
            }

            return attr;
        } catch (Exception e) {
            Logger.logError(e.toString());
            // Null makes processGoal skip sending, so one failing attribute discards the whole
            // map.
            return null;
        }
    }

    @Nullable
    private String resolveAttribute(@NonNull final String value) {
        String resolvedValue = "";

        try {
            // The id is the text after the first underscore, e.g. "$ATT_12" gives "12"; a value
            // with no underscore throws and the method returns "".
            String id = value.split("_")[1];
            ArrayList<DataGetter> attributesList = dataSource.getAttributes();

            if (attributesList != null) {
                for (int i = 0; i < attributesList.size(); i++) {
                    DataGetter dataGetter = attributesList.get(i);
                    String attId = dataGetter.getId();
                    // A prefixed getter expression returns at the first match. A plain one is kept
                    // while the loop goes on, so a later getter with the same id overrides it, and
                    // no match leaves "".
                    if (attId != null && attId.equals(id)) {
                        String expression = dataGetter.getGetterExpression();
                        if (expression != null) {
                            if (expression.startsWith("ABBI")){
                                return ExpressionParser.evaluateAbbi(String.valueOf(expression));
                            }else if (expression.startsWith("APP_PUBLIC")){
                                return ExpressionParser.evaluateAppPublic(String.valueOf(expression));
                            }else if (expression.startsWith("APP")){
                                return ExpressionParser.evaluateApp(String.valueOf(expression));
                            }

                            resolvedValue = expression;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("stopSampling#run() error: " + e.getMessage());
        }

        return resolvedValue;
    }
}
