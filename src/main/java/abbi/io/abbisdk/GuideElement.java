/*
 * Holds one guide component: its id, type, canvas id, hide-on-tap flag and visibility, read from
 * JSON and written back. Visibility starts as true, can be changed through setVisible, and is read
 * from isVisible, but toJson does not write it.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class GuideElement {
    private long elementId;
    private ComponentType type;
    private int canvasId;
    private boolean hideOnTap;
    private boolean visible = true;

    public GuideElement(long elementId, ComponentType type, int canvasId, boolean hideOnTap) {
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap = hideOnTap;
    }

    public GuideElement(JSONObject elementJson) {
        elementId = elementJson.optLong("elementid");
        // A missing "type" key gives "" from optString, so parseType never receives null from this
        // constructor.
        type = parseType(elementJson.optString("type"));
        canvasId = elementJson.optInt("canvasid");
        hideOnTap = elementJson.optBoolean("hideOnTap");
        visible = elementJson.optBoolean("isVisible", true);
    }

    private ComponentType parseType(String type) {
        // Any unrecognised type string, including the empty one, becomes PROMOTION, the same
        // result as "promotion".
        switch (type) {
            case "tooltip":
                return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask":
                return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover":
                return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion":
                return ComponentType.COMPONENT_TYPE_PROMOTION;
            case "scroll":
                return ComponentType.COMPONENT_TYPE_SCROLL;
            default:
                return ComponentType.COMPONENT_TYPE_PROMOTION;
        }
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("elementid", elementId);
            // The type is written as its string value, which parseType maps back to the same
            // constant.
            root.put("type", type.getValue());
            root.put("canvasid", canvasId);
            root.put("hideOnTap", hideOnTap);
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
        return root;
    }

    public ComponentType getType() {
        return type;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public enum ComponentType {
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_SCROLL("scroll");

        private final String value;

        ComponentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
