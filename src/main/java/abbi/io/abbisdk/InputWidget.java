/*
 * Survey input widget that adds an input type, placeholder, rating type and option-count bounds
 * read from JSON. It also holds the user's entered value at runtime. As a SurveyItemWidget it
 * carries the mandatory flag and any child widgets as well.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class InputWidget extends SurveyItemWidget {

    private String inputType;
    private String placeholder;
    private String ratingType;
    private int minOptions;
    private int maxOptions;

    /**
     * Can hold any type. It is set by callers through setValue and is never parsed from JSON.
     */
    @Nullable
    private Object value;

    public InputWidget(@NonNull JSONObject json, long timestamp) {
        super(json, timestamp);
        // Missing string keys become empty strings and missing counts become 0, through optString
        // and optInt.
        inputType = json.optString("inputType");
        placeholder = json.optString("placeholder");
        minOptions = json.optInt("minOptions");
        maxOptions = json.optInt("maxOptions");
        ratingType = json.optString("ratingType");
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        // The runtime value is not written, so only the configuration round-trips.
        JSONObject json = super.toJson();
        try {
            json.put("inputType", inputType);
            json.put("placeholder", placeholder);
            json.put("minOptions", minOptions);
            json.put("maxOptions", maxOptions);
            json.put("ratingType", ratingType);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public String getInputType() {
        return inputType;
    }

    public String getRatingType() {
        return ratingType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public int getMinOptions() {
        return minOptions;
    }

    public int getMaxOptions() {
        return maxOptions;
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
    }

    @Nullable
    public Object getValue() {
        return value;
    }
}
