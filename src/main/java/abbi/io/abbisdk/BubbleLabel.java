/*
 * Holds a label key plus an optional name and color, both taken from a JSON object when one is
 * given.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Label key with optional name and color read from a JSON object.
 */
public class BubbleLabel {

    private String key;

    @Nullable
    private String name;

    @Nullable
    private String color;

    public BubbleLabel(@NonNull String key, @Nullable JSONObject labelObject) {
        this.key = key;
        if(labelObject != null) {
            // With a null object, name and color stay null; with an object, optString gives a
            // non-null string even for a missing key.
            this.name = labelObject.optString("name");
            this.color = labelObject.optString("color");
        }
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getColor() {
        return color;
    }
}
