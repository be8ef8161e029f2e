/*
 * Icon settings for a call-to-action button, parsed from JSON: the side of the text it sits on,
 * the image URL, size, horizontal padding and an accessibility label.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CtaIcon {
    private String direction = "left";
    @Nullable
    private String url;
    private int size;
    private int paddingLeft;
    private int paddingRight;

    @Nullable
    private String accessibilityLabel;

    /**
     * A missing direction becomes "left" and missing numeric keys become 0. Size and padding stay
     * in dp here; CtaButton converts them to pixels.
     */
    public CtaIcon(@NonNull JSONObject json) {
        try {
            this.direction = json.optString("direction", "left");
            this.url = json.optString("url");
            this.size = json.optInt("size");
            this.paddingLeft = json.optInt("padding-left");
            this.paddingRight = json.optInt("padding-right");
            this.accessibilityLabel = json.optString("accessibilityLabel");
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    public String getDirection() {
        return direction;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    @Nullable
    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }
}
