/*
 * Turns a server-supplied JSON definition into typed settings for the SDK, reading mostly from the
 * "app" object nested under "__ctx__". The JSON constructor sets defaults and then calls
 * parseDefinition, which hands the app object to one helper per section. Each helper writes its
 * own fields, and some also push settings straight into the EventTracker and AppSessionManager
 * singletons. Most helpers catch and log their own errors, so one bad section leaves the others
 * parsed, and callers then read the results through the getters.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application Definition
 */

@SuppressWarnings("squid:S1948")
public class AppDefinition extends JSONObject {

    /**
     * Null when built with the no-argument constructor, which parses nothing.
     */
    private final JSONObject definitionJson;
    private JSONObject contextJson; // context
    private JSONObject capabilities; // capabilities, limits
    private JSONArray actions; // general app
    private ArrayList<Attribute> attributes;
    private JSONObject elements; // app elements
    private JSONObject monitoring;
    private boolean enabled;
    /**
     * Held in milliseconds, while the JSON gives seconds; parsePowerMode converts.
     */
    private int powerModeIntervalMs;
    private int numOfTaps;
    /**
     * Holds the strings split from the user's goals, and stays empty when none are parsed.
     */
    private ArrayList userGoals;
    /**
     * These three offline limits stay 0 unless parseOfflineMode runs, which needs an "app" object.
     */
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    private boolean accessibilityEnabled ;
    private boolean requestAccessibilityFocus;
    private boolean customBalloonEnabled;
    private String maybeFrequencyType;
    private int maybeInterval;
    private boolean accountApprovalEnabled;
    private boolean multiLanguageEnabled;
    private FeFlags feFlags;
    private String multilangUrl;
    private String multilangName;
    private boolean captureSwt;

    //******************************************************************************************
    // CONSTRUCTORS
    //******************************************************************************************
    public AppDefinition() {
        // Defaults only: no JSON is read, so enabled stays false and the offline limits stay 0.
        userGoals = new ArrayList();
        capabilities = new JSONObject();
        actions = new JSONArray();
        attributes = new ArrayList<>();
        elements = new JSONObject();
        powerModeIntervalMs = 5000;
        numOfTaps = 5;
        monitoring = null;
        accessibilityEnabled = false;
        requestAccessibilityFocus = false;
        customBalloonEnabled = false;
        captureSwt = false;
        accountApprovalEnabled = false;
        multiLanguageEnabled = false;
        feFlags = null;
        definitionJson = null;
    }

    public AppDefinition(JSONObject definitionJson) {
        userGoals = new ArrayList();
        capabilities = new JSONObject();
        actions = new JSONArray();
        attributes = new ArrayList<>();
        elements = new JSONObject();
        powerModeIntervalMs = 5000;
        numOfTaps = 5;
        monitoring = null;
        accessibilityEnabled = false;
        requestAccessibilityFocus = false;
        customBalloonEnabled = false;
        captureSwt = false;
        accountApprovalEnabled = false;
        feFlags = null;
        multiLanguageEnabled = false;
        // Defaults must be set before parsing, since each helper only overwrites what its own
        // section supplies.
        this.definitionJson = definitionJson;
        parseDefinition();
    }


    //******************************************************************************************
    // METHODS
    //******************************************************************************************
    private void parseDefinition() {
        // Type code used when there is no "app" object or no "type" key; only 11 changes anything
        // in applyType.
        int type = 10;
        try {
            contextJson = this.definitionJson.optJSONObject("__ctx__");
            if (contextJson != null) {
                // optJSONObject yields null when "caps" is absent, and that null replaces the
                // empty default object.
                capabilities = contextJson.optJSONObject("caps");
                // app stuff
                JSONObject appJsonData = contextJson.optJSONObject("app");
                if (appJsonData != null) {
                    // A missing key leaves actions and elements null rather than empty.
                    actions = appJsonData.optJSONArray("actions");
                    elements = appJsonData.optJSONObject("elements");
                    type = appJsonData.optInt("type", 10);
                    parseAttributes(appJsonData);
                    parsePowerMode(appJsonData);
                    parseRuntimeConfig(appJsonData);
                    parseOfflineMode(appJsonData);
                    parseAccessibility(appJsonData);
                    parseCustomBalloon(appJsonData);
                    parseMaybeFrequency(appJsonData);
                    // multiLanguageEnabled is set here and read later by parseMultilang, so this
                    // call must run first.
                    parseAccountSettings(appJsonData);
                    parseFeFlags(appJsonData);
                    monitoring = appJsonData.optJSONObject("monitoring");
                    captureSwt = appJsonData.optBoolean("capture_swt");
                }
            } else { // no context: put default params for 'empty' fallback
                // The fallback keys go into the empty object from the constructor: imps_delta gets
                // 30 * 1000 = 30000, and max_session_imps gets 10.
                capabilities.put("imps_delta", 30 * 1000) // 30 sec
                        .put("max_session_imps", 10);
            }
            // Read from the top level, so it is set whether or not "__ctx__" exists; the default
            // is false.
            enabled = this.definitionJson.optBoolean("enabled", false);
            parseMultilang();
            // Runs after the app section so that debug mode follows the type read there, or the
            // default 10.
            applyType(type);
            parseUserGoals();
        } catch (Exception e) {
            Logger.error("=== ERR Failed parse app def model");
        }
    }

    private void parseMultilang() {
        try {
            // With multiLanguageEnabled false, the url and name stay null.
            if (definitionJson != null && multiLanguageEnabled) {
                JSONObject multilang = this.definitionJson.optJSONObject("multilang");
                if (multilang != null) {
                    multilangUrl = multilang.optString("url");
                    multilangName = multilang.optString("name");
                }
            }
        } catch (Exception ex) {
            Logger.error("");
        }
    }

    private void parseAttributes(JSONObject appJsonData) {
        try {
            ArrayList attributeList = new ArrayList<>();
            JSONArray ary = appJsonData.optJSONArray("attributes");
            // ary is null when the key is missing, and the resulting exception lands in the catch
            // below.
            for (int i = 0; i < ary.length(); i++) {
                JSONObject jo = ary.getJSONObject(i);
                attributeList.add(new Attribute(jo));
            }
            // Assigned only after every entry converts, so a bad entry never leaves a partial
            // list.
            attributes = attributeList;
        } catch (Exception ex) {
            // a missing or malformed attributes list keeps the previous list
        }
    }

    private void parseRuntimeConfig(JSONObject appJsonData) {
        try {
            JSONObject rtc = appJsonData.optJSONObject("runtime_config");
            if (rtc != null) {
                JSONObject events = rtc.optJSONObject("events");
                // Event tracking is toggled only when an "events" object exists, and it defaults
                // to enabled.
                if (events != null)
                    EventTracker.getInstance().setEnabled(events.optBoolean("enabled", true));

                JSONObject exception = rtc.optJSONObject("error_handling");
                // The exception handler is installed unless error_handling is present with enabled
                // set to false.
                if (exception == null || exception.optBoolean("enabled", true))
                    AppSessionManager.getInstance().installExceptionHandler();
                parseEventsToIgnore(rtc);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void parsePowerMode(JSONObject appJsonData) {
        JSONObject pm = appJsonData.optJSONObject("power_mode");
        if (pm != null) {
            int interval = pm.optInt("interval", -1);
            // Seconds become milliseconds: an interval of 3 gives 3000, while 0, a negative value
            // or a missing key falls back to 5000.
            powerModeIntervalMs = interval > 0 ? interval * 1000 : 5000;
            // Read only when power_mode exists; otherwise the constructor's 5 stays.
            numOfTaps = pm.optInt("num_of_taps", 5);
        }
    }

    private void parseOfflineMode(JSONObject appJsonData) {
        JSONObject offlineMode = appJsonData.optJSONObject("offline_mode");
        if (offlineMode == null) {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        } else {
            // When the section exists, a missing key gives 0 through optInt, not the defaults
            // above.
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        }
    }

    @SuppressWarnings("squid:S1192")
    private void parseUserGoals() {
        try {
            if (contextJson != null) {
                // getJSONObject and getString throw when their key is missing, so an absent user
                // or goals value ends in the catch and the list keeps its previous contents.
                JSONObject user = contextJson.getJSONObject("user");
                if (user != null) {
                    String goals = user.getString("goals");
                    if (goals != null) {
                        // The pipe is escaped because split takes a regex: "a|b|c" gives three
                        // goals, and trailing empty pieces, as in "a|b|", are dropped.
                        String[] arr = goals.split("\\|");
                        userGoals = new ArrayList<>(Arrays.asList(arr));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("=== ERR Failed to get user goals");
        }
    }

    private void applyType(int type) {
        switch (type) {
            case 11:
                // Type 11 switches the session manager into debug mode; any other value does
                // nothing.
                AppSessionManager.getInstance().setDebugMode(true);
                break;
            default:
                break;
        }
    }

    private void parseAccessibility(JSONObject appJsonData) {
        try {
            JSONObject object = appJsonData.optJSONObject("accessibility");
            if (object != null) {
                accessibilityEnabled = object.optBoolean("enabled", false);
                requestAccessibilityFocus = object.optBoolean("requestAccessibilityFocus", false);
            }

        } catch (Exception e) {
            Logger.error("parseAccessibility failed");
        }
    }

    private void parseCustomBalloon(JSONObject appJsonData) {
        try {
            JSONObject object = appJsonData.optJSONObject("custom_balloon");
            if (object != null) {
                customBalloonEnabled = object.optBoolean("enabled", false);
            }

        } catch (Exception e) {
            Logger.error("parseCustomBalloon failed");
        }
    }

    private void parseEventsToIgnore(JSONObject jo) {
        List<String> eventsToIgnore = new ArrayList<>();
        try {
            JSONArray array = jo.optJSONArray("filtered_sdk_events");
            // Tags are handed over only when the array is non-empty and every entry reads; a
            // failure mid-loop passes none.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    eventsToIgnore.add(array.getString(i));
                }
                AppSessionManager.getInstance().addCustomTags(eventsToIgnore);
            }
        } catch (Exception e) {
            Logger.error("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    private void parseMaybeFrequency(JSONObject appJsonData) {
        try {
            JSONObject object = appJsonData.optJSONObject("maybe_frequency");
            if (object != null) {
                maybeFrequencyType = object.optString("type");
                // optString gives "" for a missing type, so equals cannot hit null; for "random"
                // the interval is not read and keeps its previous value.
                if (!maybeFrequencyType.equals("random"))
                    maybeInterval = object.optInt("interval");
            }

        } catch (Exception e) {
            Logger.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseAccountSettings(JSONObject appJsonData) {
        try {
            JSONObject object = appJsonData.optJSONObject("account_settings");
            if (object != null) {
                // optBoolean without a default gives false for a missing key.
                accountApprovalEnabled = object.optBoolean("account_approval_enabled");
                multiLanguageEnabled = object.optBoolean("multi_language_enabled");
            }

        } catch (Exception e) {
            Logger.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseFeFlags(JSONObject appJsonData) {
        try {
            JSONObject object = appJsonData.optJSONObject("fe_flags");
            // The object is passed even when fe_flags is absent; feFlags is set only if
            // construction does not throw.
            FeFlags flags = new FeFlags(object);
            feFlags = flags;
        } catch (Exception e) {
            // flags stay unset when they cannot be parsed
        }
    }

    // getter
    public JSONObject getCapabilities() {
        return capabilities;
    }

    public JSONArray getActions() {
        return actions;
    }

    @SuppressWarnings("squid:S1192")
    public boolean hasTrackActivityCallback() {
        boolean result = false;
        try {
            // Returns true as soon as an action named "track_activity_callback" is found, and
            // false when actions is null or empty.
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    // A non-object entry throws and ends the scan with false, since a match breaks
                    // out before any later entry is read.
                    JSONObject action = actions.getJSONObject(i);
                    String actionName = action.optString("name");
                    if (!TextUtils.isEmpty(actionName) && actionName.equals("track_activity_callback")) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
        return result;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    public JSONObject getElements() {
        return elements;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ArrayList getUserGoals() {
        return userGoals;
    }

    public int getPowerModeIntervalMs() {
        return powerModeIntervalMs;
    }

    public int getNumOfTaps() {
        return numOfTaps;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public JSONObject getMonitoring() {
        return monitoring;
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public boolean isRequestAccessibilityFocus() {
        return requestAccessibilityFocus;
    }

    public boolean isCustomBalloonEnabled() {
        return customBalloonEnabled;
    }

    public String getMaybeFrequencyType() {
        return maybeFrequencyType;
    }

    public int getMaybeInterval() {
        return maybeInterval;
    }

    public boolean isAccountApprovalEnabled() {
        return accountApprovalEnabled;
    }

    public String getMultilangUrl() {
        return multilangUrl;
    }

    public String getMultilangName() {
        return multilangName;
    }

    public boolean isMultiLanguageEnabled() {
        return multiLanguageEnabled;
    }

    public FeFlags getFeFlags() {
        return feFlags;
    }

    public boolean isCaptureSwt() {
        return captureSwt;
    }
}
