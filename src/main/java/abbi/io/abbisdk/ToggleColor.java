/*
 * Back-cover colour and visibility. With a null JSON object the colour is ThemeConfig's light gray
 * and show is false; otherwise show defaults to true.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ToggleColor {

    private String color;
    private boolean show;

    public ToggleColor(JSONObject json) {
        this.color = ThemeConfig.colorLightGray;
        if (json != null) {
            this.show = json.optBoolean("show", true);
            this.color = json.optString("color", ThemeConfig.colorLightGray);
        }
    }

    public boolean isShow() {
        return show;
    }

    public String getColor() {
        return color;
    }
}
