/*
 * Holds tap settings read from JSON: whether taps are enabled, a delay, and whether a ripple is
 * added. It also keeps an in-progress flag that lives only in memory and is left out of toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class TapConfig {
    private boolean enabled;
    private boolean inProgress;
    private boolean tapEffect; //when true - will add a ripple
    private int delay;

    /**
     * Missing keys give enabled and tapEffect false and delay 400. A null json throws inside the
     * try and leaves every field at its Java default, so delay is 0.
     */
    public TapConfig(JSONObject json) {
        try {
            enabled = json.optBoolean("enabled");
            delay = json.optInt("delay", 400);
            tapEffect = json.optBoolean("tap_effect");
            inProgress = false;
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isTapEffect() {
        return tapEffect;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            json.put("delay", delay);
            json.put("tap_effect", tapEffect);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }
}
