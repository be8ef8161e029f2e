/*
 * Describes one on-screen element, built from a JSON string: its key, label, type, visibility and
 * a descriptor JSON. It also holds a frame and a scroll-parent rectangle, converted from dp to
 * pixels and offset by the window position. The descriptor is merged with default matching flags,
 * and applyIgnoreOptions can later replace those flags and merge again. toJson and toKeyJson write
 * only the key and the descriptor back out.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementInfo {

    @Nullable
    private String key;

    @NonNull
    private RectF frame = new RectF();

    @Nullable
    private String description;

    @Nullable
    private String label;

    @Nullable
    private String type;

    private int visibility;

    @Nullable
    private RectF scrollParentRect;

    /**
     * Default matching flags merged into the descriptor. It is an instance field because
     * applyIgnoreOptions rewrites it per element.
     */
    private String defaultDescriptionJson = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";

    /**
     * The key parameter holds the whole element JSON. If that JSON fails to parse, the error is
     * only logged and every field keeps its default: an empty frame, nulls, and visibility 0.
     */
    public ElementInfo(String key, @Nullable int[] windowLocation) {
        try {
            JSONObject elemInfo = new JSONObject(key);
            this.key = elemInfo.optString("elemKey");
            this.frame = parseRect(elemInfo.optString("elemFrame"), windowLocation);
            this.scrollParentRect = parseRect(elemInfo.optString("scrollParentRect"), windowLocation);
            this.description = mergeJson(elemInfo.optString("elemDesc"), defaultDescriptionJson);
            JSONObject elemProps = elemInfo.optJSONObject("elemProps");
            if (elemProps != null) {
                this.label = elemProps.optString("label");
                this.type = elemProps.optString("type");
            }

            // A missing or unknown visibleState leaves visibility at 0, which equals View.VISIBLE.
            switch (elemInfo.optInt("visibleState")) {
                case -1:
                    visibility = View.GONE;
                    break;
                case 0:
                    visibility = View.INVISIBLE;
                    break;
                case 1:
                    visibility = View.VISIBLE;
                    break;
            }

        } catch (Exception e) {
            Logger.logDebug(e.toString());
        }
    }

    /**
     * Default values win, because each default key is put over any same key in the description.
     * For example, {"IsIgnoreId":false,"X":2} comes back with IsIgnoreId true and X kept. Empty or
     * unparsable input gives null.
     */
    @Nullable
    private static String mergeJson(@Nullable String description, String defaultJson) {
        if (TextUtils.isEmpty(description)) {
            return null;
        }
        try {
            JSONObject desc = new JSONObject(description);
            JSONObject defaultObj = new JSONObject(defaultJson);
            Iterator<String> defKeys = defaultObj.keys();
            while (defKeys.hasNext()) {
                String newKey = defKeys.next();
                desc.put(newKey, defaultObj.get(newKey));
            }
            return desc.toString();
        } catch (Exception e) {
            Logger.logDebug(e.toString());
        }
        return null;
    }

    /**
     * Example: "{10, 20, 100, 50}" becomes the tokens 10, 20, 100 and 50. Left is dpToPx(10) plus
     * windowLocation[0], and right is left plus dpToPx(100). Fractions are cut off before
     * conversion, so 10.7 counts as 10. Fewer than four tokens, or a bad number, gives an empty
     * RectF.
     */
    @NonNull
    public static RectF parseRect(@Nullable String rectValue, @Nullable int[] windowLocation) {
        try {
            if (rectValue == null || rectValue.isEmpty()) {
                return new RectF();
            }
            if (windowLocation == null) {
                windowLocation = new int[]{0, 0};
            }

            // x, y, width, height
            String[] rect = rectValue.replace("{", "").replace("}", "").replace(",", " ").replace("\"", "").trim().split("\\s+");
            int left = DisplayUtils.dpToPx((int) Float.parseFloat(rect[0])) + windowLocation[0];
            int top = DisplayUtils.dpToPx((int) Float.parseFloat(rect[1])) + windowLocation[1];
            int width = DisplayUtils.dpToPx((int) Float.parseFloat(rect[2]));
            int height = DisplayUtils.dpToPx((int) Float.parseFloat(rect[3]));
            return new RectF(left, top, left + width, top + height);
        } catch (Exception e) {
            return new RectF();
        }
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // A null description or key drops that entry, since JSONObject.put removes a key given
            // a null value. Empty strings are still written.
            json.put("elemDesc", this.description);
            json.put("elemKey", this.key);
            return json;
        } catch (Exception e) {
            Logger.logDebug(e.toString());
        }
        return null;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @NonNull
    public RectF getFrame() {
        return frame;
    }

    @NonNull
    public String getType() {
        return type != null ? type : "";
    }

    public boolean isInput() {
        return type != null && type.equals("input");
    }

    public int getVisibility() {
        return visibility;
    }

    public JSONObject toKeyJson() {
        JSONObject json = new JSONObject();
        try {
            // Unlike toJson, empty strings are left out too, so the result may be an empty object.
            if (!TextUtils.isEmpty(key)) {
                json.put("elemKey", key);
            }
            if (!TextUtils.isEmpty(description)) {
                json.put("elemDesc", description);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
        return json;
    }

    public void applyIgnoreOptions(@NonNull ElementFilter.WebMatchRules rules) {
        // The three flags come from the rules, while StepSensitivity and IgnorePosition stay 1.
        // Merging into the already merged description lets the new flags replace the old ones. A
        // null description stays null.
        defaultDescriptionJson = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}",
                rules.isIgnoreId(), rules.isIdentifyByText(), rules.isIgnoreText());
        description = mergeJson(description, defaultDescriptionJson);
    }
}
