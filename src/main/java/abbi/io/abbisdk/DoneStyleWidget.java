/*
 * Group widget that also parses an optional "doneStyle" object through StyleParser into a
 * PromotionStyle.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class DoneStyleWidget extends WidgetGroup {

    @Nullable
    private PromotionStyle doneStyle;

    public DoneStyleWidget(@NonNull JSONObject json, long timestamp) {
        super(json, timestamp);
        try {
            JSONObject done = json.optJSONObject("doneStyle");
            if (done != null) {
                // Left null when the key is absent or when parsing throws, because the exception
                // is only logged.
                doneStyle = StyleParser.parseStyle(done);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Nullable
    public PromotionStyle getDoneStyle() {
        return doneStyle;
    }
}
