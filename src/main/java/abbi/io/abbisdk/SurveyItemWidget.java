/*
 * Group widget carrying a mandatory flag, which it copies down to its input children and writes
 * back to JSON.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SurveyItemWidget extends WidgetGroup {

    private boolean mandatory;

    public SurveyItemWidget(JSONObject json, long timestamp) {
        super(json, timestamp);
        // Defaults to false when absent. The super constructor has already built the children, so
        // the flag can be pushed into each direct InputWidget child here. Deeper descendants are
        // not visited.
        mandatory = json.optBoolean("mandatory");
        if (getWidgets() != null) {
            for (Widget elementData : getWidgets()) {
                if (elementData instanceof InputWidget) {
                    ((InputWidget) elementData).setMandatory(mandatory);
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("mandatory", mandatory);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
