/*
 * Holds a step animation's type, direction and duration read from JSON, defaulting missing keys to
 * 0, 0 and 300. The no-argument form leaves all three at 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class AnimationConfig {
    private int type;
    private int direction;
    private int duration;

    public AnimationConfig(JSONObject obj) {
        this.type = obj.optInt("type", 0);
        this.direction = obj.optInt("direction", 0);
        this.duration = obj.optInt("duration", 300);
    }

    public AnimationConfig() {
        this.type = 0;
    }

    public int getType() {
        return type;
    }
    public int getDirection() {
        return direction;
    }

}
