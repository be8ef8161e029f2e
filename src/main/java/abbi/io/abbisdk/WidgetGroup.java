/*
 * Widget that parses a "widgets" object of child widgets, keyed by index strings, into a list
 * built through WidgetFactory, and writes them back out. The subclasses in this package add their
 * own fields on top of this parse and of toJson.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetGroup extends Widget implements Cloneable {

    @Nullable
    private String groupType;

    @Nullable
    private List<Widget> widgets;


    public WidgetGroup(@NonNull JSONObject json, long timestamp) {
        super(json, timestamp);
        groupType = json.optString("groupType");
        JSONObject widgetsJson = json.optJSONObject("widgets");
        // A missing or empty widgets object leaves the list null, not empty, so callers must check
        // getWidgets for null.
        if (widgetsJson != null && widgetsJson.length() != 0) {

            widgets = new ArrayList<>();
            ArrayList<String> indices = new ArrayList<>();
            Iterator it = widgetsJson.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key != null) {
                    indices.add(key);
                }
            }
            // Keys are sorted with this comparator before the children are built, so list order
            // follows the comparator rather than the JSON object's key order.
            Collections.sort(indices, DisplayUtils.numericComparator());
            for (String index : indices) {
                try {
                    // A child that throws is logged and skipped, so later children move up one
                    // place.
                    widgets.add(WidgetFactory.createWidget(widgetsJson.getJSONObject(index), timestamp));
                } catch (Exception e) {
                    Logger.logError("Can't add widget object from JSON - " + e.getMessage());
                }
            }
        }
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (widgets != null) {
                JSONObject widgetsObj = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Children are renumbered from 0 in list order, so source keys such as "2" and
                    // "5" come back as "0" and "1".
                    widgetsObj.put(String.valueOf(i), widgets.get(i).toJson());
                }
                json.put("widgets", widgetsObj);
            }
            json.put("groupType", groupType);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    @Nullable
    public String getGroupType() {
        return groupType;
    }

    @Nullable
    public List<Widget> getWidgets() {
        return widgets;
    }

    /**
     * Shallow copy that keeps the subtype and its fields; the children are shared.
     */
    @NonNull
    public WidgetGroup copy() {
        try {
            return (WidgetGroup) clone();
        } catch (CloneNotSupportedException e) {
            // Turns the checked exception into an unchecked error, so callers of copy need no
            // handler.
            throw new AssertionError(e);
        }
    }
}
