/*
 * Reads a carousel group's indicator and swipe settings from the optional "style" object, on top
 * of what WidgetGroup parses. It also keeps the current page position as runtime state that
 * callers set and read.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CarouselWidget extends WidgetGroup {

    private boolean showIndicators;
    private boolean enableSwipe;

    @Nullable
    private String indicatorColor;

    private int currentPosition = 0;

    public CarouselWidget(@NonNull JSONObject json, long timestamp) {
        super(json, timestamp);
        try {
            JSONObject style = json.optJSONObject("style");
            if (style != null) {
                JSONObject indicators = style.optJSONObject("indicators");
                if (indicators != null) {
                    showIndicators = indicators.optBoolean("show");
                    indicatorColor = indicators.optString("color");
                }
                // The default of true applies only when a style object exists. With no style at
                // all, enableSwipe keeps the field default false, as showIndicators does.
                enableSwipe = style.optBoolean("enableSwipe", true);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public boolean isShowIndicators() {
        return showIndicators;
    }

    public boolean isEnableSwipe() {
        return enableSwipe;
    }

    @Nullable
    public Integer getIndicatorColor() {
        // Returns null only when no indicators object was present. Otherwise the color text is
        // trimmed and parsed with full alpha.
        return indicatorColor != null ? DisplayUtils.parseColorWithAlpha(indicatorColor.trim(), 1F) : null;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
