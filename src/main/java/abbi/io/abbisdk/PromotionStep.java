/*
 * Builds one promotion step from JSON, writes it back to JSON, and offers lookups over its parts.
 * The constructor reads flat fields first. It then fills a component list and a canvas map keyed
 * by integer position, either from the versioned "components"/"canvas" objects or by converting a
 * legacy "style"/"widgets" layout. Each component points into the canvas through its canvas id. A
 * second constructor clones a step around captured data, copying the canvas and re-targeting the
 * single element. Helpers such as the text-widget and highlight lookups walk the components in
 * list order and resolve each one through the canvas.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-step routing, which is one next step id or, for step type 5, a map of next steps. It
 * also holds an optional automation config and a display state that cannot be changed through
 * setState once it reaches 2 or 3.
 */
public class PromotionStep extends WMPromotionObject { // Promotion Step data object
    /**
     * Elements keyed by the numeric form of their JSON key; only the one under elementId is
     * returned by getElement and written by toJson.
     */
    private HashMap<Long, StepElement> elements;
    /**
     * Key of the active element; the capture constructor leaves it at 0, which matches the 0L key
     * that constructor stores its element under.
     */
    private long elementId;
    private String filterView;
    private String viewId;
    private List<GuideElement> components = new ArrayList<>();
    /**
     * Layouts by canvas position; values of GuideElement.getCanvasId() index into this map.
     */
    private @NonNull HashMap<Integer, WidgetLayout> canvas = new HashMap<>();
    private String groupId;
    private String validation;
    @Nullable private String backcoverCta;
    @Nullable private String text;
    @Nullable private String filterId;
    @Nullable private String stepDisplayText;
    @Nullable private String connectedCls;

    /**
     * Filled only for step type 5; a value is null where the JSON gave -1 or something that is not
     * an integer.
     */
    private
    @Nullable
    HashMap<String, Integer> nextStepMap;
    /**
     * Null when the JSON had no next_step_id or gave -1; toJson prefers it over nextStepMap.
     */
    private
    @Nullable
    Integer nextStepId;
    private
    @Nullable
    TapConfig automation;
    private
    @Nullable
    AnimationConfig animation;
    private
    @Nullable
    JSONArray stepActions;
    private
    @Nullable
    WalkthroughElement captureData;
    /**
     * Cached result of resolving connectedCampaign, filled lazily by getCampaignLink.
     */
    private
    @Nullable
    PromotionLinkParser.ParsedLink campaignLink;
    private
    @Nullable
    String connectedCampaign;
    /**
     * -1 when absent from the JSON; in that case the constructor may derive 0 or 1 from the
     * tooltip flag.
     */
    private int stepType;
    private Integer stepUuid;

    private boolean hasTooltip;
    private boolean hasScroll = false;
    private boolean highlight;
    /**
     * -1 means no start point; hasStartPoint and toJson both ignore values below 0.
     */
    private Integer startPointSegmentId = -1;
    private
    @Nullable
    String startPointRepresentativeString;

    /**
     * Display state; 0 means not shown, and setState refuses changes once it is 2 or 3.
     */
    private int state;

    /**
     * Components must be parsed before the step type is derived, because the derivation reads
     * hasTooltip, which parseComponents sets.
     */
    public PromotionStep(@NonNull JSONObject step, int promotionVersion, long promotionId) { // Create model from json
        super(step);
        elements = new HashMap<>();
        JSONObject elements = step.optJSONObject("elements");
        // Each key must parse as a long; a bad key or a value that is not an object is logged and
        // that element skipped, and the rest are kept.
        if (elements != null && elements.length() != 0) {
            for (Iterator<String> iter = elements.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    Long elementId = Long.valueOf(key);
                    this.elements.put(elementId, new StepElement(elements.getJSONObject(key), key));
                } catch (Exception ex) {
                    Logger.logError("Can't add element object from JSON - " + ex.getMessage());
                }
            }
        }
        this.elementId = step.optLong("elementid");
        this.filterView = step.optString("filter_view");
        this.viewId = step.optString("view_id");
        this.groupId = step.optString("group_id");
        this.validation = step.optString("validation");
        this.highlight = step.optBoolean("is_highlight", false);
        // A null fallback keeps these fields null when the key is missing, unlike the plain
        // optString calls above, which give an empty string.
        this.filterId = step.optString("filter_id", null);
        this.stepType = step.optInt("stepType", -1);
        this.stepActions = step.optJSONArray("step_actions");
        this.connectedCampaign = step.optString("connected_campaign", null);
        this.stepDisplayText = step.optString("stepDisplayText", null);
        this.connectedCls = step.optString("connectedCls", null);
        this.startPointSegmentId = step.optInt("startPointSegmentId", -1);
        this.startPointRepresentativeString = step.optString("startPointRepresentativeString", null);
        // Falls back to segmentDisplayName when text is missing or empty; for example text "" with
        // segmentDisplayName "Intro" gives "Intro".
        this.text = !TextUtils.isEmpty(step.optString("text")) ? step.optString("text") : step.optString("segmentDisplayName");
        JSONObject automationJson = step.optJSONObject("automation");
        this.automation = automationJson != null ? new TapConfig(automationJson) : null;

        // A zero promotion id leaves untouched the id set by the superclass from the JSON.
        if (promotionId != 0) this.mPromotionId = promotionId;
        // Version 1 and above use the components/canvas schema; version 0 or below is converted
        // from the legacy style/widgets schema.
        if (promotionVersion >= 1) {
            parseComponents(step); // Parse components
            parseCanvas(step); // Parse canvas
        } else {
            parseLegacyModel(step); // Parse model from previous version to new version
        }

        // Example: no stepType in the JSON, two elements and a tooltip component give 1; the same
        // without a tooltip gives 0; with no elements it stays -1.
        if (stepType == -1 && this.elements.size() > 0) stepType = this.hasTooltip ? 1 : 0;
        this.stepUuid = step.optInt("step_uuid");
        // Type 5 routes by a map of keys to step ids; every other type routes to a single step id.
        if (stepType == 5) {
            nextStepMap = new HashMap<>();
            parseNextStepMap(step);
        } else {
            nextStepId = step.optInt("next_step_id", -1);
            if (nextStepId == -1) nextStepId = null;
        }

        // An animation parse failure is logged and leaves animation null without failing the rest
        // of the step.
        try {
            JSONObject animationJson = step.optJSONObject("animation");
            this.animation = animationJson != null ? new AnimationConfig(animationJson) : null;
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    /**
     * Copies next_step_map into nextStepMap, keeping each key and storing null for a value of -1
     * or one that is not an integer; {"yes": 12, "no": -1} becomes yes→12, no→null. A missing map
     * leaves nextStepMap as it was.
     */
    private void parseNextStepMap(@NonNull JSONObject step) {
        try {
            JSONObject map = step.optJSONObject("next_step_map");
            if (map != null) {
                if (nextStepMap == null)
                    nextStepMap = new HashMap<>();

                for (Iterator<String> iter = map.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    int step_id = map.optInt(key, -1);
                    nextStepMap.put(key, step_id != -1 ? step_id : null);
                }
            }
        } catch (Exception e) {
            Logger.logError("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    /**
     * Appends components in the JSON object's key order and sets hasTooltip or hasScroll when such
     * a type appears; a component that fails to parse is logged and skipped.
     */
    private void parseComponents(@NonNull JSONObject step) { // Parse json components object to GuideElement models
        components = new ArrayList<>();
        JSONObject components = step.optJSONObject("components");
        if (components != null && components.length() != 0) {
            for (Iterator<String> iter = components.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    // Create the model
                    GuideElement component = new GuideElement(components.getJSONObject(key));
                    if (component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_TOOLTIP)
                        hasTooltip = true;
                    else if (component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_SCROLL) {
                        this.hasScroll = true;
                        // Hidden so getHighlightCanvasJson passes over it unless it is made
                        // visible again.
                        component.setVisible(false);
                    }
                    this.components.add(component);
                } catch (Exception ex) {
                    Logger.logError("Can't add component object from JSON - " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sorts keys numerically before building layouts, so each WidgetLayout is created in ascending
     * position order with its position passed in. A key that is not an integer throws and is
     * logged and skipped.
     */
    private void parseCanvas(@NonNull JSONObject step) { // Parse json canvas object to WidgetLayout models
        canvas = new HashMap<>();
        JSONObject canvas = step.optJSONObject("canvas");
        if (canvas != null && canvas.length() != 0) {
            ArrayList<String> sortedKeys = new ArrayList<>();
            for (Iterator<String> iter = canvas.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (key != null) sortedKeys.add(key);
            }
            // Numeric order keeps "10" after "2"; plain string order would put it first.
            Collections.sort(sortedKeys, DisplayUtils.numericComparator());

            for (String key : sortedKeys) {
                try {
                    WidgetLayout wLayout = new WidgetLayout(canvas.getJSONObject(key), getPromotionId(), Integer.parseInt(key));
                    this.canvas.put(Integer.valueOf(key), wLayout);
                } catch (Exception ex) {
                    Logger.logError("Can't add canvas object from JSON - " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Builds up to two components: an optional mask or backcover at canvas 0 when the style has a
     * backcover color, then the promotion component at the next position holding all widgets. Any
     * failure is logged and keeps whatever was added so far.
     */
    private void parseLegacyModel(@NonNull JSONObject step) { // Parse json (old model) to models (new model)
        try {
            components = new ArrayList<>();
            canvas = new HashMap<>();

            // Get the style object
            JSONObject style = step.optJSONObject("style");

            // parse the widgets
            List<Widget> widgets = new ArrayList<>();
            JSONObject jsonWidgets = step.optJSONObject("widgets");
            if (jsonWidgets != null && jsonWidgets.length() != 0) {
                ArrayList<String> sortedKeys = new ArrayList<>();
                for (Iterator<String> iter = jsonWidgets.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (key != null) sortedKeys.add(key);
                }
                Collections.sort(sortedKeys, DisplayUtils.numericComparator());

                for (String key : sortedKeys) {
                    try {
                        // Create the widget model
                        widgets.add(WidgetFactory.createWidget(jsonWidgets.getJSONObject(key), getPromotionId()));
                    } catch (Exception ex) {
                        Logger.logError("Can't add widget object from JSON - " + ex.getMessage());
                    }
                }
            }

            // Only the first widget in numeric key order can serve as the mask; it also stays in
            // the widget list passed to the promotion layout below.
            Widget maskWidget = widgets.isEmpty() ? null : widgets.get(0);
            // parse the style
            PromotionStyle promotionStyle = StyleParser.parseStyle(style);

            long elementId = 0l;
            WidgetLayout maskLayout = null;
            if (promotionStyle.getBackcoverColor() != null) {
                // Add the mask component (the offset for all of them is 0)
                GuideElement.ComponentType type;
                JSONObject maskInfo;
                // A first widget of type "mask" gives a mask component bound to this step's
                // element and styled by that widget; otherwise a backcover with an empty style and
                // element id 0 is used.
                if (maskWidget != null && maskWidget.getType().equals("mask")) {
                    elementId = this.elementId;
                    type = GuideElement.ComponentType.COMPONENT_TYPE_MASK;
                    maskInfo = maskWidget.getStyle();
                } else {
                    type = GuideElement.ComponentType.COMPONENT_TYPE_BACKCOVER;
                    maskInfo = new JSONObject();
                }
                maskLayout = new WidgetLayout(maskInfo, null, 0);
                GuideElement maskCompo = new GuideElement(elementId, type, 0, false);

                this.components.add(maskCompo);
                this.canvas.put(0, maskLayout);
            }

            // Add the main promotion as the next component
            elementId = this.elementId;
            // Example: a backcover color gives the mask at 0 and the promotion at 1; without one
            // the promotion sits alone at 0.
            int canvasPos = maskLayout == null ? 0 : 1;
            GuideElement compo = new GuideElement(elementId, GuideElement.ComponentType.COMPONENT_TYPE_PROMOTION, canvasPos, false);
            WidgetLayout layout = new WidgetLayout(style, widgets, 0);
            this.components.add(compo);
            this.canvas.put(canvasPos, layout);
            this.backcoverCta = step.optString("backcover_cta");
        } catch (Exception ex) {
            Logger.logError("Parse to new model failed with exception: " + ex.getMessage());
        }
    }

    /**
     * Starts from the superclass JSON and adds this step's fields. Any exception is logged and the
     * JSON built so far is returned, so a viewId that is not numeric stops every later field from
     * being written.
     */
    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject step = new JSONObject();
        try {
            step = super.toJson();
            if (!TextUtils.isEmpty(viewId)) step.put("view_id", Integer.valueOf(viewId));
            if (elements != null) {
                StepElement element = elements.get(elementId);
                if (element != null) step.put("elementid", element.getId());
            }
            step.put("type", 0);
            step.put("showEdit", false);
            // Width and height come from the last canvas entry, in the map's iteration order,
            // whose style has both non-empty; if none qualifies, both are omitted.
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                WidgetLayout layout = null;
                for (Map.Entry<Integer, WidgetLayout> entry : canvas.entrySet()) {
                    if (entry.getValue().getStyle() != null && !TextUtils.isEmpty(entry.getValue().getStyle().optString("width")) &&
                            !TextUtils.isEmpty(entry.getValue().getStyle().optString("height"))) {
                        layout = entry.getValue();
                    }
                }
                if (layout != null) {
                    step.put("width", layout.getStyle().optString("width"));
                    step.put("height", layout.getStyle().optString("height"));
                }
            }
            step.put("promotion_id", 0);
            step.put("stepType", stepType);
            step.put("is_highlight", this.highlight);
            if (this.filterView != null) step.put("filter_view", this.filterView);
            if (this.filterId != null) step.put("filter_id", this.filterId);
            // Written under segmentDisplayName, so on reparse the constructor picks it up through
            // its fallback unless a text key is also present.
            if (this.text != null) step.put("segmentDisplayName", this.text);
            if (this.elements != null) {
                StepElement element = elements.get(this.elementId);
                if (element != null) {
                    JSONObject elements = new JSONObject();
                    elements.put(element.getId(), element.toJson());
                    step.put("elements", elements);
                }
            }
            if (stepActions != null)
                step.put("step_actions", stepActions);
            // Components are keyed by list index ("0", "1", ...), not by their original JSON keys.
            if (components != null && !components.isEmpty()) {
                JSONObject jComponents = new JSONObject();
                for (int i = 0; i < components.size(); i++) {
                    jComponents.put(String.valueOf(i), components.get(i).toJson());
                }
                step.put("components", jComponents);
            }
            if (canvas != null) {
                JSONObject jCanvas = new JSONObject();
                for (Map.Entry<Integer, WidgetLayout> entry : canvas.entrySet()) {
                    WidgetLayout layout = entry.getValue();
                    jCanvas.put(String.valueOf(entry.getKey()), layout.toJson());
                }
                step.put("canvas", jCanvas);
            }
            if (captureData != null) step.put("capture_data", captureData.toJson());
            if (automation != null)
                step.put("automation", automation.toJson());
            step.put("step_uuid", stepUuid);
            // Only one routing form is written: the single next step id wins, and the map is
            // written only when there is no id.
            if (nextStepId != null) {
                step.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) {
                JSONObject map = new JSONObject();
                for (HashMap.Entry<String, Integer> entry : nextStepMap.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                step.put("next_step_map", map);
            }
            if (connectedCampaign != null) step.put("connected_campaign", connectedCampaign);
            if (stepDisplayText != null) step.put("stepDisplayText", stepDisplayText);
            if (connectedCls != null) step.put("connectedCls", connectedCls);
            if (startPointSegmentId > -1) step.put("startPointSegmentId", startPointSegmentId);
            if (startPointRepresentativeString != null)
                step.put("startPointRepresentativeString", startPointRepresentativeString);
        } catch (Exception ex) {
            Logger.logError("" + ex.getMessage());
        }
        return step;
    }

    /**
     * True for any state other than 0; reset makes it false again.
     */
    public boolean isShown() {
        return state != 0;
    }

    /**
     * Sets state directly, bypassing the lock that setState keeps on states 2 and 3.
     */
    public void reset() { // reset capture data and state
        this.captureData = null;
        state = 0;
    }

    /**
     * Clones a step for a new capture. captureAction 1 keeps the copied canvas texts and copies
     * the start point; any other value clears translatable widget fields and writes the given text
     * into the first text widget. The element is copied, updated from the capture, and stored
     * under key 0.
     */
    public PromotionStep(@NonNull PromotionStep step, @NonNull WalkthroughElement captureData, String text, int captureAction) {
        super();
        // Set the simple info from original step
        this.mCls = step.getCls();
        this.mTrigger = step.getTrigger();
        // The filter view comes from the view that is current now, not from the source step.
        this.filterView = EventTracker.getInstance().getCurrentView();
        this.viewId = step.getViewId();
        // Layouts are rebuilt through WidgetLayout's copy constructor before any edit below.
        this.canvas = copyCanvas(step.getCanvas());
        if (captureAction != 1) applyCanvasEffects(this.canvas);
        // The component list object is shared with the source step, so a change to one list shows
        // in the other.
        this.components = step.getComponents();
        this.groupId = step.getGroupId();
        this.validation = step.getValidation();
        this.mCap = step.getCap();
        this.hasTooltip = step.hasTooltipComponent();
        this.highlight = step.isHighlight();
        this.captureData = captureData;
        this.state = step.getState();

        this.elements = new HashMap<>();
        StepElement originalElem = step.getElement();
        if (originalElem != null) {
            StepElement elem = new StepElement(originalElem);

            // Set the new info from capture data
            elem.setCapturePosition(captureData.getPosition()); // The new capture position
            elem.setAction(captureData.getAction()); // The new action
            elem.setData(new ElementDescription(captureData.getElement()));

            // Key 0 matches elementId, which this constructor leaves at 0, so getElement finds
            // this element.
            this.elements.put(0L, elem);
        }

        // Runs after canvas and components are set, since it searches this step's own canvas,
        // which is now the copy.
        Widget widget = findTextWidget(); // Set the new widget text
        if (widget != null && captureAction != 1) widget.setText(text);
        if (captureAction == 1) {
            this.startPointSegmentId = step.startPointSegmentId;
            this.startPointRepresentativeString = step.startPointRepresentativeString;
        }
        this.stepType = step.getStepType();
        // Automation is rebuilt only when the source's is enabled, which also needs
        // SessionInfo.isDefaultMode(); otherwise this copy has none.
        if (step.isAutomationEnabled()) {
            try {
                JSONObject config = new JSONObject();
                config.put("enabled", true);
                config.put("delay", step.getAutomationDelay());
                config.put("paused", step.isAutomationPaused());
                config.put("tap_effect", step.isTapEffectEnabled());
                this.automation = new TapConfig(config);
            } catch (Exception ex) {
                Logger.logError("" + ex.getMessage());
            }
        }
        this.stepUuid = step.getStepUuid();
        this.nextStepId = step.getNextStepId();
        // Copied into a new HashMap so edits to this step's map do not change the source step's
        // map.
        if (step.getNextStepMap() != null) this.nextStepMap = new HashMap<>(step.getNextStepMap());
    }

    /**
     * Calls clearTranslatableFields on every widget of every layout in the given canvas; layouts
     * with no widget list are skipped.
     */
    private void applyCanvasEffects(@NonNull HashMap<Integer, WidgetLayout> editedCanvas) {
        for (Map.Entry<Integer, WidgetLayout> entry : editedCanvas.entrySet()) {
            if (entry.getValue().getWidgets() != null) {
                for (int j = 0; j < entry.getValue().getWidgets().size(); j++) {
                    entry.getValue().getWidgets().get(j).clearTranslatableFields();
                }
            }
        }
    }

    /**
     * Builds a new map whose layouts are each passed through WidgetLayout's copy constructor,
     * under the same keys.
     */
    @NonNull
    private HashMap<Integer, WidgetLayout> copyCanvas(@NonNull HashMap<Integer, WidgetLayout> canvasToCopy) {
        HashMap<Integer, WidgetLayout> newCanvas = new HashMap<>();
        for (Map.Entry<Integer, WidgetLayout> entry : canvasToCopy.entrySet()) {
            newCanvas.put(entry.getKey(), new WidgetLayout(entry.getValue()));
        }
        return newCanvas;
    }

    /**
     * Returns the first widget of type "text" with non-empty text. Tooltip and promotion
     * components are searched in list order, and each layout's widgets in order; returns null if
     * none matches.
     */
    @Nullable
    private Widget findTextWidget() {
        for (GuideElement component : getComponents()) {
            if (component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType()== GuideElement.ComponentType.COMPONENT_TYPE_PROMOTION) {
                int pos = component.getCanvasId();
                WidgetLayout layout = getCanvas().get(pos);
                if (layout != null) {
                    List<Widget> componentWidgets = layout.getWidgets();
                    if (componentWidgets != null) {
                        for (Widget wOriginal : componentWidgets) {
                            if (wOriginal.getType().equals("text") && !TextUtils.isEmpty(wOriginal.getText())) {
                                return wOriginal;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the widgets of the first promotion or tooltip component whose canvas position has a
     * layout; null when none matches, or the layout's own null list.
     */
    @Nullable
    public List<Widget> getComponentWidgets() {
        for (GuideElement component : components) {
            WidgetLayout layout = canvas.get(component.getCanvasId());
            if (layout != null && (component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_PROMOTION || component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_TOOLTIP)) {
                return layout.getWidgets();
            }
        }
        return null;
    }

    /**
     * Returns the style of the layout of the first visible promotion, tooltip or scroll component;
     * null when there is no such component or its position has no layout.
     */
    @Nullable
    public JSONObject getHighlightCanvasJson() {
        int key = -1;
        for (GuideElement component : components) {
            if ((component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_PROMOTION
                    || component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_TOOLTIP
                    || component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_SCROLL)
                    && component.isVisible()) {
                key = component.getCanvasId();
                break;
            }
        }
        WidgetLayout layout = canvas.get(key);
        return key != -1 && layout != null ? layout.getStyle() : null;
    }

    /**
     * Null when there are no elements or none is stored under elementId.
     */
    @Nullable
    public StepElement getElement() {
        return !this.elements.isEmpty() ? elements.get(this.elementId) : null;
    }

    public String getFilterView() {
        return this.filterView;
    }

    public String getViewId() {
        return this.viewId;
    }

    @NonNull
    public HashMap<Integer, WidgetLayout> getCanvas() {
        return this.canvas;
    }

    public List<GuideElement> getComponents() {
        return components;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean hasTooltipComponent() {
        return hasTooltip;
    }

    public boolean hasScrollComponent() {
        return hasScroll;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public int getState() {
        return this.state;
    }

    @Nullable
    public String getBackcoverCta() {
        return backcoverCta;
    }

    /**
     * Ignores the call once the state is 2 or 3; for example 1→2 succeeds, then 2→0 is ignored.
     * Only reset clears it.
     */
    public void setState(int newState) {
        if (this.state != 2 && this.state != 3)
            this.state = newState;
    }

    public int getStepType() {
        return this.stepType;
    }

    public void setStepType(int t) {
        this.stepType = t;
    }

    @Nullable
    public String getFilterId() {
        return this.filterId;
    }

    public boolean isStepType3() {
        return this.stepType == 3;
    }

    public boolean isStepType2() {
        return this.stepType == 2;
    }

    public boolean isStepType4() {
        return this.stepType == 4;
    }

    public boolean isStepType6() {
        return this.stepType == 6;
    }

    public boolean isStepTypeZeroOrOne() {
        return this.stepType == 0 || this.stepType == 1;
    }

    /**
     * Needs an automation config that is enabled and SessionInfo.isDefaultMode() returning true;
     * the paused and tap-effect getters below report false whenever this is false.
     */
    public boolean isAutomationEnabled() {
        return automation != null && automation.isEnabled() && SessionInfo.isDefaultMode();
    }

    public boolean isAutomationPaused() {
        if (!isAutomationEnabled()) return false;
        return automation != null && automation.isInProgress();
    }

    public boolean isTapEffectEnabled() {
        if (!isAutomationEnabled()) return false;
        return automation != null && automation.isTapEffect();
    }

    public void setAutomationPaused(boolean paused) {
        try {
            if (automation != null)
                automation.setInProgress(paused);
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    public int getAutomationDelay() {
        return automation != null ? automation.getDelay() : 0;
    }

    @Nullable
    public String getDisplayText() {
        return this.text;
    }

    @Nullable
    public AnimationConfig getAnimation() {
        return this.animation;
    }

    /**
     * Creates an automation config from an empty JSON object when none exists, so enabling works
     * on steps parsed without one.
     */
    public void setAutomationEnabled(boolean enabled) {
        try {
            if (automation == null)
                automation = new TapConfig(new JSONObject());
            automation.setEnabled(enabled);
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    @Nullable
    public JSONArray getStepActions() {
        return this.stepActions;
    }

    public Integer getStepUuid() {
        return this.stepUuid;
    }

    @Nullable
    public HashMap<String, Integer> getNextStepMap() {
        return this.nextStepMap;
    }

    @Nullable
    public Integer getNextStepId() {
        return this.nextStepId;
    }

    /**
     * Prefers a non-empty display text, otherwise the first non-empty text widget of a tooltip or
     * promotion component. Returns an empty string, not null, when neither is found or an
     * exception occurs.
     */
    @Nullable
    public String getDisplayTextOrWidgetText() {
        String text = "";
        try {
            if (!TextUtils.isEmpty(getDisplayText())) {
                return getDisplayText();
            } else {
                outer:
                for (GuideElement component : getComponents()) {
                    if (component.getType() == GuideElement.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType()== GuideElement.ComponentType.COMPONENT_TYPE_PROMOTION) {
                        int pos = component.getCanvasId();
                        WidgetLayout layout = getCanvas().get(pos);
                        if (layout != null) {
                            List<Widget> componentWidgets = layout.getWidgets();
                            if (componentWidgets != null) {
                                for (Widget widget: componentWidgets) {
                                    if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                                        text = widget.getText();
                                        break outer;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
        return text;
    }

    @Nullable
    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    /**
     * Resolves once and caches the result; a null result is not cached, so resolution is tried
     * again on the next call.
     */
    @Nullable
    public PromotionLinkParser.ParsedLink getCampaignLink() {
        if (campaignLink == null && connectedCampaign != null) campaignLink = PromotionLinkParser.resolvePromotionLink(connectedCampaign);
        return campaignLink;
    }

    /**
     * True only for a non-null id of 0 or more.
     */
    public boolean hasStartPoint() {
        return startPointSegmentId != null && startPointSegmentId > -1;
    }
}
