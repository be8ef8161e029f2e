/*
 * Chooses the Widget subclass for a JSON object by its "type" and, for groups, by its "groupType",
 * then builds it with the given timestamp. WidgetGroup calls back into this factory for each
 * child, so nested groups are built recursively.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class WidgetFactory {

    @Nullable
    public static Widget createWidget(@NonNull JSONObject json, long timestamp) {
        Widget widget = null;
        // optString gives an empty string for a missing type, which falls to the default branch
        // and yields a plain Widget.
        String widgetType = json.optString("type");
        if (widgetType != null) {

            switch (widgetType) {
                case "input":
                    // InputWidget is itself a group subtype, so an input may also hold child
                    // widgets.
                    widget = new InputWidget(json, timestamp);
                    break;
                case "group":
                    // A group with a missing or unknown groupType becomes a plain WidgetGroup.
                    String subType = json.optString("groupType");
                    if (subType != null) {
                        switch (subType) {
                            case "carousel":
                                widget = new CarouselWidget(json, timestamp);
                                break;
                            case "survey-item":
                                widget = new SurveyItemWidget(json, timestamp);
                                break;
                            case "onboarding-list-item":
                                widget = new DoneStyleWidget(json, timestamp);
                                break;
                            default:
                                widget = new WidgetGroup(json, timestamp);
                                break;
                        }
                    }
                    break;
                default:
                    widget = new Widget(json, timestamp);
                    break;
            }
        }
        return widget;
    }

}
