/*
 * Holds one layout level made of a style JSON and an ordered list of widgets. The JSON constructor
 * reads widgets from an object keyed by strings, sorts the keys with
 * DisplayUtils.numericComparator and builds each widget through WidgetFactory. toJson writes the
 * widgets back keyed "0", "1" and so on by list index, so the original keys are renumbered but the
 * order is kept. The copy constructor shares the style and copies each widget.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetLayout {

    private JSONObject style;
    @Nullable
    private List<Widget> widgets;
    private int level;

    public WidgetLayout(JSONObject style, @Nullable List<Widget> widgets, int level) {
        this.style = style;
        this.widgets = widgets;
        this.level = level;
    }

    public WidgetLayout(JSONObject layoutJson, long templateId, int level) {
        this.level = level;
        this.style = layoutJson.optJSONObject("style");
        // The list is created before the early return, so a layout parsed from JSON always has a
        // non-null, possibly empty, widget list.
        this.widgets = new ArrayList<>();
        JSONObject widgetsJson = layoutJson.optJSONObject("widgets");
        if (widgetsJson == null || widgetsJson.length() == 0) {
            return;
        }
        List<String> keys = new ArrayList<>();
        Iterator<String> widgetsListIterator = widgetsJson.keys();
        while (widgetsListIterator.hasNext()) {
            String tmpKey = widgetsListIterator.next();
            if (tmpKey != null) {
                keys.add(tmpKey);
            }
        }
        Collections.sort(keys, DisplayUtils.numericComparator());
        for (String key : keys) {
            try {
                widgets.add(WidgetFactory.createWidget(widgetsJson.getJSONObject(key), templateId));
            } catch (Exception e) {
                Logger.logError("Can't add widget object from JSON - " + e.getMessage());
            }
        }
    }

    /**
     * Copies a layout: the style is shared and each widget is copied; a group keeps its subtype.
     */
    public WidgetLayout(WidgetLayout widgetLayout) {
        style = widgetLayout.getStyle();
        level = widgetLayout.level;
        // The copy always gets a non-null list, even when the source's list is null.
        widgets = new ArrayList<>();
        if (widgetLayout.getWidgets() != null) {
            for (int i = 0; i < widgetLayout.getWidgets().size(); i++) {
                Widget widgetElement = widgetLayout.getWidgets().get(i);
                widgets.add(widgetElement instanceof WidgetGroup ? ((WidgetGroup) widgetElement).copy() : new Widget(widgetElement));
            }
        }
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            // A null style is left out, because org.json drops keys whose value is null.
            root.put("style", style);
            if (widgets != null) {
                JSONObject widgets = new JSONObject();
                for (int i = 0; i < this.widgets.size(); i++) {
                    Widget widgetElement = this.widgets.get(i);
                    widgets.put(String.valueOf(i), widgetElement.toJson());
                }
                root.put("widgets", widgets);
            }
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
        return root;
    }


    /**
     * Gets the style JSON.
     * @return The style JSON.
     */
    public JSONObject getStyle() {
        return style;
    }

    /**
     * Gets the list of element data in the layout. Null if no widgets have been associated.
     * @return The list of element data or null.
     */
    @Nullable
    public List<Widget> getWidgets() {
        return widgets;
    }
}
