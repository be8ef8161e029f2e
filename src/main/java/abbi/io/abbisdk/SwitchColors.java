/*
 * Holds the on and off colour strings of a switch, read from "on-color" and "off-color". A null
 * JSON object leaves both null.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class SwitchColors {

    @Nullable
    private String onColor;
    @Nullable
    private String offColor;

    public SwitchColors(JSONObject json) {
        if (json != null) {
            this.onColor = json.optString("on-color");
            this.offColor = json.optString("off-color");
        }
    }

    @Nullable
    public String getOnColor() {
        return onColor;
    }

    @Nullable
    public String getOffColor() {
        return offColor;
    }
}
