/*
 * Holds the steps of a promotion parsed from JSON, in an ordered list and, when isSWT() is true,
 * also in a map keyed by step UUID. getCurrentStep resolves currentStepId against the map in SWT
 * mode and as a list position otherwise, and the current-step accessors build on it. The
 * constructor also reads the steps filter, start point, animation and context. It passes element
 * keys found in the filter and start point to ElementStateTracker. A spotlight target can be
 * attached, and its match against navigation views is worked out when it is set.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionSteps extends WMPromotionObject {

    /**
     * Every parsed step is here in JSON order. In SWT mode the map below holds the same step
     * objects, so a change made through one is seen through the other.
     */
    private List<PromotionStep> steps = new ArrayList<>();
    private HashMap<Integer, PromotionStep> stepsById = new HashMap<>();
    private Integer initialStepId;
    /**
     * In SWT mode this is a step UUID looked up in stepsById; otherwise it is a position in steps.
     */
    private int currentStepId;

    @Nullable
    private SpotlightTarget target;
    private boolean targetMatched;
    private JSONObject stepsFilter;
    private JSONObject startPoint;
    private JSONObject context;
    @Nullable
    private AnimationConfig animation;

    public PromotionSteps(@NonNull JSONObject json, int promotionType) {
        super(json);

        JSONArray stepsArray = json.optJSONArray("steps");
        if (stepsArray != null && stepsArray.length() != 0) {
            for (int i = 0; i < stepsArray.length(); i++) {
                try {
                    // Each step is parsed on its own. One that throws is logged and skipped, so
                    // the list positions of later steps shift down by one.
                    PromotionStep step = new PromotionStep(stepsArray.getJSONObject(i), promotionType, getPromotionId());
                    steps.add(step);
                    if (step.getStepUuid() != null && isSWT()) {
                        // Only steps with a UUID are mapped. A repeated UUID replaces the earlier
                        // step in the map, while both stay in the list.
                        stepsById.put(step.getStepUuid(), step);
                    }
                } catch (Exception e) {
                    Logger.logError("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }

        // A missing key gives 0, so initialStepId is never null after construction.
        initialStepId = json.optInt("initial_step_id");
        if (isSWT()) {
            // Outside SWT mode currentStepId stays 0, which getCurrentStep reads as the first list
            // entry.
            currentStepId = initialStepId;
        }
        stepsFilter = json.optJSONObject("steps_filter");
        startPoint = json.optJSONObject("start_point");
        // The "elements" object is applied once, with the keys of both the steps filter and the
        // start point: a second update would disconnect the keys only the first one holds.
        applyElements(json.optJSONObject("elements"), stepsFilter, startPoint);
        try {
            JSONObject animationJson = json.optJSONObject("animation");
            animation = animationJson != null ? new AnimationConfig(animationJson) : null;
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
        context = json.optJSONObject("context");
    }

    /**
     * Collects the interacted element keys from every value in the given objects and hands them,
     * with the elements object, to ElementStateTracker. Returns early when both objects are null.
     * Any failure is logged and no state is updated.
     */
    private void applyElements(@Nullable JSONObject elements, @Nullable JSONObject stepsFilter, @Nullable JSONObject startPoint) {
        // && binds tighter than ||, so this returns when elements is null or when both condition
        // objects are null.
        if (elements == null || stepsFilter == null && startPoint == null)
            return;
        List<String> keys = new ArrayList<>();
        try {
            for (JSONObject conditions : new JSONObject[]{stepsFilter, startPoint}) {
                // A null condition object gives an empty iterator, so the other object still
                // contributes keys. Each value is read as a string, nested objects included.
                Iterator<String> stringIterator = conditions != null ? conditions.keys() : new ArrayList<String>().iterator();
                while (stringIterator.hasNext()) {
                    keys.addAll(JsonUtils.extractInteractedElements(conditions.optString(stringIterator.next())));
                }
            }
            ElementStateTracker.getInstance().updateStates(keys, elements, 0);
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (isSWT() && stepsById != null) {
                JSONObject stepsObj = new JSONObject();
                int counter = 0;
                // Steps are numbered in HashMap iteration order, not by UUID. Each step is wrapped
                // twice under the same key, as {"0":{"0":{...}}}.
                for (Map.Entry<Integer, PromotionStep> entry : stepsById.entrySet()) {
                    JSONObject step = new JSONObject();
                    step.put(String.valueOf(counter), entry.getValue().toJson());
                    stepsObj.put(String.valueOf(counter), step);
                    counter++;
                }
                json.put("steps", stepsObj);
            } else if (steps != null) {
                JSONObject stepsJson = new JSONObject();
                for (int i = 0; i < steps.size(); i++) {
                    JSONObject step = new JSONObject();
                    step.put(String.valueOf(i), steps.get(i).toJson());
                    stepsJson.put(String.valueOf(i), step);
                }
                json.put("steps", stepsJson);
            }
            // Written in both modes, as 0 when the source JSON had none.
            json.put("initial_step_id", initialStepId);
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
        return json;
    }

    @NonNull
    public JSONObject toFullJson() {
        JSONObject json = new JSONObject();
        try {
            json = super.toJson();
            // The steps list is created at declaration and not reassigned in this class, so this
            // check passes and the result comes from buildStepsJson.
            if (steps != null || stepsById != null) {
                json = buildStepsJson();
            }
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
        return json;
    }


    @NonNull
    private JSONObject buildStepsJson() {
        JSONObject json = super.toJson();
        try {

            // Unlike toJson, steps go into a plain array with "version" 1. "style" is set to an
            // empty object on each pass, and initial_step_id is written only in SWT mode.
            if (isSWT() && stepsById != null) {
                JSONArray jsonSteps = new JSONArray();
                for (Map.Entry<Integer, PromotionStep> entry : stepsById.entrySet()) {
                    JSONObject stepJson = new JSONObject();
                    json.put("style", stepJson);
                    jsonSteps.put(entry.getValue().toJson());
                }
                json.put("steps", jsonSteps);
                json.put("version", 1);
                if (initialStepId != null) {
                    json.put("initial_step_id", initialStepId);
                }
            } else if (steps != null) {
                JSONArray jsonSteps = new JSONArray();
                for (int i = 0; i < steps.size(); i++) {
                    JSONObject stepJson = new JSONObject();
                    json.put("style", stepJson);
                    jsonSteps.put(steps.get(i).toJson());
                }
                json.put("steps", jsonSteps);
                json.put("version", 1);
            }
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
        return json;
    }

    public boolean isCurrentStepValid() {
        try {
            // Any exception from getCurrentStep, such as an out-of-range list position, counts as
            // not valid.
            return getCurrentStep() != null && getCurrentStep().getElement() != null && getCurrentStep().getElement().getData() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Nullable
    public PromotionStep getCurrentStep() {
        if (isSWT()) {
            return stepsById.get(currentStepId);
        }
        // Throws IndexOutOfBoundsException when currentStepId is not a valid position. The value
        // accessors below catch it.
        return steps.get(currentStepId);
    }

    private boolean computeTargetMatched() {
        try {
            boolean match = false;
            Class navigationView = getNavigationViewClass();
            Class navigationViewMenu = getNavigationMenuViewClass();
            // Both classes must resolve. The result is true only when the target's view has an
            // ancestor of either type.
            if (target != null && target.getView() != null && navigationViewMenu != null && navigationView != null) {
                match = DisplayUtils.findAncestorOfType(target.getView(), new Class[]{navigationViewMenu, navigationView}) != null ? true : false;
            }
            return match;
        } catch (Exception e) {
            return false;
        }
    }

    @Nullable
    private Class getNavigationViewClass() {
        Class navigationView = null;
        try {
            navigationView = Class.forName("android.support.design.widget.NavigationView");
        } catch (Exception e) {
            Logger.logError("Couldn't find AppBarLayout class. error: " + e.getMessage());
            // When the class cannot be loaded, TextView.class is returned instead, so
            // computeTargetMatched then searches for a TextView ancestor.
            navigationView = TextView.class;
        }
        return navigationView;
    }

    @Nullable
    private Class getNavigationMenuViewClass() {
        Class navigationMenu = null;
        try {
            navigationMenu = Class.forName("android.support.design.internal.NavigationMenuView");
        } catch (Exception e) {
            Logger.logError("Couldn't find AppBarLayout class. error: " + e.getMessage());
            navigationMenu = TextView.class;
        }
        return navigationMenu;
    }


    public int countEditedSteps() {
        int editStepCounter = 0;

        // Counts the steps whose isShown() is true. SWT mode counts map entries, so steps without
        // a UUID are not counted there.
        if (isSWT() && stepsById != null) {
            for (Map.Entry<Integer, PromotionStep> entry : stepsById.entrySet()) {
                if (entry.getValue().isShown()) {
                    editStepCounter++;
                    Logger.logDebug("step " + entry.getKey() + " was edited");
                }
            }
        } else if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isShown()) {
                    editStepCounter++;
                    Logger.logDebug("step " + i + " was edited");
                }
            }
        }
        return editStepCounter;
    }

    public void clearStepEdits() {
        // Only the list is walked. In SWT mode it holds the same objects as the map, so mapped
        // steps are reset too.
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isShown()) {
                    steps.get(i).reset();
                    Logger.logDebug("step " + i + " clear edit");
                }
            }
        }
    }

    public List<PromotionStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    public PromotionStep getStepAt(int index) {
        // Indexes the list by position, independent of currentStepId and of SWT mode.
        return steps.get(index);
    }

    @Nullable
    public PromotionStep getStepById(Integer stepId) {
        return stepsById.get(stepId);
    }

    public HashMap<Integer, PromotionStep> getStepsById() {
        return stepsById;
    }

    public int getCurrentStepId() {
        return currentStepId;
    }

    public void setCurrentStepId(int currentStepId) {
        this.currentStepId = currentStepId;
    }

    @Nullable
    public SpotlightTarget getTarget() {
        return target;
    }

    public void setTarget(SpotlightTarget target) {
        this.target = target;
        // Setting null keeps the previous targetMatched value instead of clearing it.
        if (this.target != null) {
            this.targetMatched = computeTargetMatched();
        }
    }

    @Nullable
    public ElementDescription getCurrentStepValue() {
        try {
            return getCurrentStep() != null && getCurrentStep().getElement() != null ? getCurrentStep().getElement().getData() : null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setCurrentStepValue(@Nullable ElementDescription value) {
        try {
            if (getCurrentStep() != null && getCurrentStep().getElement() != null) {
                getCurrentStep().getElement().setData(value);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.logError("" + e.getMessage());
        }
    }

    public boolean isTargetMatched() {
        return targetMatched;
    }

    public JSONObject getStepsFilter() {
        return stepsFilter;
    }

    public JSONObject getStartPoint() {
        return startPoint;
    }

    @Nullable
    public AnimationConfig getAnimation() {
        return animation;
    }

    public JSONObject getContext() {
        return context;
    }

    public Integer getInitialStepId() {
        return initialStepId;
    }
}
