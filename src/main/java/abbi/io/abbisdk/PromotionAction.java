/*
 * Reads a promotion's action, type and call-to-action from the "action", "type" and "cta" keys of
 * a JSON object. It can write them back under the same keys, so toJson mirrors the constructor.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * An object describing an action that should happen upon performing
 * a promotion CTA.
 */
public class PromotionAction {
    @Nullable
    private String action;
    @Nullable
    private String type;
    @Nullable
    private String callToAction;

    /**
     * optString gives an empty string for a missing key, so an absent field becomes "" rather than
     * null. Any exception is only logged, which can leave the object partly filled.
     */
    public PromotionAction(@NonNull JSONObject json) {
        try {
            this.action = json.optString("action");
            this.type = json.optString("type");
            this.callToAction = json.optString("cta");
        } catch (Exception ex) {
            Logger.logError("WMPromotionsActionsObject "+ex.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("type", type);
            json.put("cta", callToAction);
        } catch (Exception ex) {
            Logger.logError("Exception: "+ex.getMessage());
        }
        return json;
    }

    @Nullable
    public String getAction() {
        return this.action;
    }

    @Nullable
    public String getType() {
        return this.type;
    }

    @Nullable
    public String getCallToAction() {
        return callToAction;
    }
}
