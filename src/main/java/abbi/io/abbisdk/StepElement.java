/*
 * Parses the target element of one step from JSON, keeping its action, call-to-action, capture
 * position and interaction flags, and writes it back. Swipe sensitivity is stored inverted from
 * its JSON form. Swipe and input settings are written back only for the matching action. A copy
 * constructor duplicates an element, keeping the same fields, for separate editing.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

public class StepElement extends CampaignRecord { // Step Element data object
    private
    @Nullable
    String label;
    private
    @Nullable
    String type;
    private
    @Nullable
    String action;
    private
    @Nullable
    String cta;
    private
    @Nullable
    String capturePosition;
    private
    @Nullable
    String uuid;

    private int ctaId;
    private boolean isHybrid;
    private boolean inputAutoFocus;
    private boolean skippable;
    private boolean dismissOnAnyTap = false;
    private boolean ignoreScreen;
    /**
     * Stored as 100 minus the JSON value; toJson converts it back, and setSwipeSensitivity takes
     * the stored form.
     */
    private int swipeSensitivity;
    private String swipeDirection;
    /**
     * These next-step trigger flags default to true and change only when next_step_trigger is a
     * non-empty object.
     */
    private boolean keyboardClosedTrigger = true;
    private boolean focusLostTrigger = true;
    private boolean keyboardEnterTrigger = true;

    /**
     * The swipe direction default is set before the try and the id after it, so both hold even if
     * parsing throws partway.
     */
    public StepElement(@NonNull JSONObject element, String elementId) { // Create model from json
        super(element);
        this.swipeDirection = "any_side";
        try {
            this.label = element.optString("label");
            this.type = element.optString("type");
            this.action = element.optString("action");
            this.cta = element.optString("cta");
            // An empty or missing cta falls back to the default step CTA.
            if (TextUtils.isEmpty(cta)) this.cta = "abbi://wt/step";
            this.capturePosition = element.optString("capture_position");
            this.ctaId = element.optInt("cta_id");
            this.isHybrid = element.optBoolean("is_hybrid");
            this.inputAutoFocus = element.optBoolean("input_auto_focus", true);
            this.skippable = element.optBoolean("skippable", false);
            this.dismissOnAnyTap = element.optBoolean("dismiss_on_any_tap", false);
            this.ignoreScreen = element.optBoolean("ignore_screen", false);
            // Example: swipe_sensitivity 30 is stored as 70; a missing value gives 50, stored as
            // 50.
            this.swipeSensitivity = 100 - element.optInt("swipe_sensitivity", 50);
            this.swipeDirection = element.optString("swipe_direction", "any_side");
            this.uuid = element.optString("uuid");

            JSONObject nextStepTrigger = element.optJSONObject("next_step_trigger");
            if (nextStepTrigger != null && nextStepTrigger.length() != 0) {
                this.keyboardClosedTrigger = nextStepTrigger.optBoolean("keyboard_closed", true);
                this.focusLostTrigger = nextStepTrigger.optBoolean("focus_lost", true);
                this.keyboardEnterTrigger = nextStepTrigger.optBoolean("keyboard_enter_clicked", true);
            }
        } catch (Exception ex) {
            Logger.logError("Couldn't parse element object: " + ex.toString());
        }
        setId(elementId);
    }

    /**
     * Builds on the superclass JSON; any exception is logged and the partial object returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject element = new JSONObject();
        try {
            element = super.toJson();
            // Data is written as a JSON string, not as a nested object.
            element.put("data", (getData() != null) ? getData().toJson().toString() : null);
            element.put("label", getLabel());
            element.put("type", getType());
            element.put("action", getAction());
            if (isSwipeAction()) {
                element.put("swipe_direction", this.swipeDirection);
                // Converted back from the stored form and written as a string: stored 70 becomes
                // "30".
                element.put("swipe_sensitivity", Integer.toString(100 - this.swipeSensitivity));
            }
            // Trigger flags are written only for the input action, so reparsing the JSON of
            // another action gives them their default of true.
            if (isInputAction()) {
                JSONObject nextStepTrigger = new JSONObject();
                nextStepTrigger.put("keyboard_closed", this.keyboardClosedTrigger);
                nextStepTrigger.put("focus_lost", this.focusLostTrigger);
                nextStepTrigger.put("keyboard_enter_clicked", this.keyboardEnterTrigger);
                element.put("next_step_trigger", nextStepTrigger);
            }
            if (this.uuid != null)
                element.put("uuid", this.uuid);
            element.put("cta", getCta());
            element.put("capture_position", getCapturePosition());
            element.put("cta_id", getCtaId());
            element.put("elementid", getId());
            element.put("is_hybrid", isHybrid());
            element.put("input_auto_focus", isInputAutoFocus());
            element.put("skippable", isSkippable());
            element.put("dismiss_on_any_tap", isDismissOnAnyTap());
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return element;
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    @Nullable
    public String getType() {
        return this.type;
    }

    @Nullable
    public String getAction() {
        return this.action;
    }

    @Nullable
    public String getCta() {
        return this.cta;
    }

    @Nullable
    public String getCapturePosition() {
        return this.capturePosition;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean isHybrid() {
        return this.isHybrid;
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setAction(@Nullable String action) {
        this.action = action;
    }

    public void setSwipeDirection(String direction) {
        this.swipeDirection = direction;
    }

    public void setSwipeSensitivity(int sensitivity) {
        this.swipeSensitivity = sensitivity;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    /**
     * Exact, case-sensitive match on the action string; a null action gives false.
     */
    public boolean isInputAction() {
        return this.action != null && this.action.equals("input");
    }

    public boolean isSwipeAction() {
        return this.action != null && this.action.equals("swipe");
    }

    public boolean isSkippable() {
        return this.skippable;
    }

    public boolean isDismissOnAnyTap() {
        return this.dismissOnAnyTap;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public int getSwipeSensitivity() {
        return this.swipeSensitivity;
    }

    public String getSwipeDirection() {
        return this.swipeDirection;
    }

    public boolean isKeyboardClosedTrigger() {
        return this.keyboardClosedTrigger;
    }

    public boolean isFocusLostTrigger() {
        return this.focusLostTrigger;
    }

    public boolean isKeyboardEnterTrigger() {
        return this.keyboardEnterTrigger;
    }

    /**
     * Copies the fields of the given element one by one and applies the same cta default as the
     * JSON constructor.
     */
    public StepElement(@NonNull StepElement step) {
        super(step);
        this.label = step.getLabel();
        this.type = step.getType();
        this.action = step.getAction();
        this.cta = step.getCta();
        if (TextUtils.isEmpty(cta)) this.cta = "abbi://wt/step";
        this.capturePosition = step.getCapturePosition();
        this.ctaId = step.getCtaId();
        this.isHybrid = step.isHybrid();
        this.inputAutoFocus = step.isInputAutoFocus();
        this.skippable = step.isSkippable();
        this.ignoreScreen = step.isIgnoreScreen();
        this.keyboardClosedTrigger = step.isKeyboardClosedTrigger();
        this.focusLostTrigger = step.isFocusLostTrigger();
        this.keyboardEnterTrigger = step.isKeyboardEnterTrigger();
        this.swipeDirection = step.getSwipeDirection();
        this.swipeSensitivity = step.getSwipeSensitivity();
        this.uuid = step.uuid;
    }

    public boolean isIgnoreScreen() {
        return this.ignoreScreen;
    }
}
