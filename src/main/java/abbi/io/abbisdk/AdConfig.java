/*
 * Turns the app-definition JSON fetched for the SDK into flat, typed settings, which are read once
 * in the constructor and exposed through getters. The constructor hands the raw object to parse,
 * which reads the __ctx__ section and calls one helper for each setting group in its app part.
 * Most helpers catch their own failures, so a bad section leaves that group at its field defaults
 * while the other groups still load. Several helpers also push values straight into SDK singletons
 * (event tracking, the exception handler, excluded events, simulate mode) instead of only storing
 * them. The order of helpers matters where one reads another's result, as parseLanguages does with
 * multiLanguage.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfig extends JSONObject {

    // raw data model
    @Nullable
    private final JSONObject root;
    // app ctx
    @Nullable
    private JSONObject ctx;
    // *** flat model ***
    private boolean enabled;
    /**
     * Holds goal id strings, filled by splitting the user's goals value on '|'; it stays empty
     * when the user section or its goals key is missing.
     */
    @NonNull
    private ArrayList goals = new ArrayList();
    /**
     * Replaced by the caps object of __ctx__ when that section exists, and is null there if caps
     * is absent; when there is no __ctx__ at all, this instance is kept and gets two default
     * limits.
     */
    private JSONObject caps = new JSONObject();
    private JSONArray actions = new JSONArray();
    @NonNull
    private ArrayList<DataGetter> attributes = new ArrayList<>();
    private ArrayList<ElementDescription> ignoredViews = new ArrayList<>();
    private JSONObject elements = new JSONObject();
    @Nullable
    private JSONObject monitoring = null;
    /**
     * Milliseconds; power_mode.interval arrives in seconds and is converted in parsePowerMode.
     */
    private int powerModeInterval = 5000;
    private int numOfTaps = 5;
    private String passwordVersion = "1";
    /**
     * The three offline limits start at 0 here, but parseOfflineMode sets them to 5, 1000 and 10
     * when offline_mode is absent, so 0 remains only when app data is never reached.
     */
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    private boolean accessibilityEnabled = false;
    private boolean accessibilityFocus = false;
    private boolean customBalloon = false;
    private boolean captureSwt = false;
    private boolean disablePromoCaching = false;
    private String screenshotMode = "off";
    @Nullable
    private String maybeType;
    private int maybeInterval;
    private boolean accountApprovalEnabled = false;
    private boolean multiLanguage = false;
    @Nullable
    private JSONObject langNames;
    @Nullable
    private JSONObject locales;
    @Nullable
    private ElementFilter feFlags = null;
    /**
     * Overwritten only when runtime_config is present, and the value is then read from the app
     * object's fetch_interval key, defaulting to 1800.
     */
    private long fetchInterval = 1800L;


    /**
     * Leaves root null and skips parse, so every field keeps its declared default; unlike a null
     * root passed to the other constructor, caps gets no default limits here.
     */
    public AdConfig() {
        this.root = null;
    }

    /**
     * Parses at once; a null root is accepted and yields a disabled config with the default caps.
     */
    public AdConfig(@Nullable JSONObject root) {
        this.root = root;
        parse();
    }

    private void parse() {

        // Type 10 is used when there is no app section; only 11 has an effect in applyType.
        int appType = 10;
        try {
            this.ctx = this.root != null ? this.root.optJSONObject("__ctx__") : null;
            if (this.ctx != null) {
                this.caps = this.ctx.optJSONObject("caps");

                JSONObject appData = this.ctx.optJSONObject("app");

                if (appData != null) {
                    actions = appData.optJSONArray("actions");
                    elements = appData.optJSONObject("elements");
                    appType = appData.optInt("type", 10);

                    // Each of these helpers reads its own key of app data and writes only its own
                    // fields, except where noted, so one malformed section doesn't stop the ones
                    // after it.
                    parseAttributes(appData);
                    parseCaptureConfig(appData);
                    parsePowerMode(appData);
                    parseRuntimeConfig(appData);
                    parseOfflineMode(appData);
                    parseAccessibility(appData);
                    parseCustomBalloon(appData);
                    parseMaybeFrequency(appData);
                    // Must run before parseLanguages below, which reads languages only when
                    // multiLanguage is already true.
                    parseAccountSettings(appData);
                    parseFeFlags(appData);
                    monitoring = appData.optJSONObject("monitoring");
                    captureSwt = appData.optBoolean("capture_swt");
                    screenshotMode = appData.optString("screenshotMode", "off");
                    disablePromoCaching = appData.optBoolean("disable_promo_caching", false);
                }
            } else {
                // Without __ctx__, caps becomes {imps_delta: 30000, max_session_imps: 10}.
                this.caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }

            // enabled is read from the root itself, not from __ctx__, and is false for a null root
            // or a missing key.
            this.enabled = this.root != null && this.root.optBoolean("enabled", false);

            parseLanguages();
            applyType(appType);
            // Runs last; it reads ctx, which is set at the top of parse.
            parseUserGoals();

        } catch (Exception ex) {
            // An exception here ends parse early, so the steps after the throwing line are skipped
            // and their fields keep their defaults.
            Logger.logError("=== ERR Failed parse app def model");
        }
    }

    private void parseLanguages() {
        try {
            if (this.root != null) {
                if (multiLanguage) {
                    JSONObject languages = this.root.optJSONObject("languages");
                    if (languages != null) {
                        langNames = languages.optJSONObject("lang_name");
                        locales = languages.optJSONObject("locales");
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to parse MultiLangData" + e.getMessage());
        }
    }

    private void parseCaptureConfig(JSONObject appData) {
        try {
            JSONObject captureConfig = appData.optJSONObject("capture_config");
            if (captureConfig != null) {

                // Each entry is a string holding JSON, which is parsed a second time into an
                // object; empty strings are skipped.
                JSONArray jsonArray = captureConfig.optJSONArray("ignored_views");
                if (jsonArray != null) {
                    // The catch wraps the whole loop, so one bad entry stops parsing but keeps the
                    // views already added.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String s = jsonArray.getString(i);
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject jo = new JSONObject(s);
                            ignoredViews.add(new ElementDescription(jo));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void parseAttributes(@NonNull JSONObject appData) {

        try {
            // Built in a local list and assigned only after every entry parses, so a missing
            // attributes array or a bad entry leaves the previous, empty list in place.
            ArrayList<DataGetter> list = new ArrayList<>();

            final JSONArray attributes = appData.optJSONArray("attributes");

            for (int i = 0; i < attributes.length(); i++) {
                JSONObject jo = attributes.getJSONObject(i);
                list.add(new DataGetter(jo));
            }

            this.attributes = list;
        } catch (Exception e) {
        }
    }

    private void parseRuntimeConfig(@NonNull JSONObject appData) {

        try {
            JSONObject runtimeConfig = appData.optJSONObject("runtime_config");
            if (runtimeConfig != null) {

                fetchInterval = appData.optLong("fetch_interval", 1800L);

                JSONObject events = runtimeConfig.optJSONObject("events");
                if (events != null) {
                    // Switches event tracking for the whole SDK; a missing enabled key counts as
                    // true.
                    EventTracker.getInstance().setEnabled(events.optBoolean("enabled", true));
                }

                JSONObject error_handling = runtimeConfig.optJSONObject("error_handling");

                // The handler is installed unless error_handling explicitly sets enabled to false;
                // a missing section counts as enabled.
                if (error_handling == null || error_handling.optBoolean("enabled", true)) {
                    SdkManager.getInstance().installExceptionHandler();
                }

                parseEventsToIgnore(runtimeConfig);
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    private void parsePowerMode(@NonNull JSONObject appData) {
        JSONObject powerMode = appData.optJSONObject("power_mode");
        if (powerMode != null) {
            int interval = powerMode.optInt("interval", -1);
            // For example, interval 3 gives 3000 ms, while 0, a negative value or a missing key
            // gives 5000.
            powerModeInterval = interval > 0 ? interval * 1000 : 5000;
            numOfTaps = powerMode.optInt("num_of_taps", 5);
            passwordVersion = powerMode.optString("password_version", "1");
        }
    }

    private void parseOfflineMode(@NonNull JSONObject appData) {
        JSONObject offlineMode = appData.optJSONObject("offline_mode");
        if (offlineMode == null) {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        } else {
            // When offline_mode exists, any missing key becomes 0 through optInt rather than the
            // defaults above.
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        }
    }

    private void parseUserGoals() {
        try {
            // getJSONObject and getString throw when user or goals is missing; the catch then
            // leaves goals empty.
            final JSONObject userCtx = this.ctx != null ? this.ctx.getJSONObject("user") : null;
            if (userCtx != null) {
                final String goalsStr = userCtx.getString("goals");
                if (goalsStr != null) {
                    // For example, "12|34|56" gives ["12", "34", "56"], and a string with no '|'
                    // gives a one-element list.
                    final String[] goalIds = goalsStr.split("\\|");
                    this.goals = new ArrayList<>(Arrays.asList(goalIds));
                }
            }
        } catch (Exception ex) {
            Logger.logError("=== ERR Failed to get user goals");
        }
    }

    private void applyType(int appType) {
        // Type 11 switches SessionInfo into simulate mode; no type switches it back off here.
        switch (appType) {

            case 11:
                SessionInfo.setSimulateMode(true);
                break;

            default:
                break;
        }
    }

    private void parseAccessibility(@NonNull JSONObject json) {
        try {
            final JSONObject accessibility = json.optJSONObject("accessibility");
            if (accessibility != null) {
                accessibilityEnabled = accessibility.optBoolean("enabled", false);
                accessibilityFocus = accessibility.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            Logger.logError("parseAccessibility failed");
        }
    }

    private void parseCustomBalloon(@NonNull JSONObject json) {
        try {
            final JSONObject customBalloonConfig = json.optJSONObject("custom_balloon");
            if (customBalloonConfig != null) {
                customBalloon = customBalloonConfig.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            Logger.logError("parseCustomBalloon failed");
        }
    }

    private void parseEventsToIgnore(@NonNull JSONObject json) {
        final List<String> names = new ArrayList<>();
        try {
            final JSONArray array = json.optJSONArray("filtered_sdk_events");
            // The names reach SdkManager only when the array is non-empty.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    names.add(array.getString(i));
                }
                SdkManager.getInstance().addExcludedActivities(names);
            }
        } catch (Exception e) {
            Logger.logError("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    private void parseMaybeFrequency(@NonNull JSONObject json) {
        try {
            final JSONObject maybeFrequency = json.optJSONObject("maybe_frequency");
            if (maybeFrequency != null) {
                // optString returns an empty string for a missing type, so maybeType is non-null
                // once maybe_frequency exists; the interval is read for every type except
                // "random", which leaves maybeInterval at 0.
                maybeType = maybeFrequency.optString("type");
                if (!maybeType.equals("random")) {
                    maybeInterval = maybeFrequency.optInt("interval");
                }
            }
        } catch (Exception e) {
            Logger.logError("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseAccountSettings(@NonNull JSONObject json) {
        try {
            final JSONObject accountSettings = json.optJSONObject("account_settings");
            if (accountSettings != null) {
                // Both flags default to false through optBoolean when their keys are missing.
                accountApprovalEnabled = accountSettings.optBoolean("account_approval_enabled");
                multiLanguage = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            Logger.logError("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private void parseFeFlags(@NonNull JSONObject json) {
        try {
            final JSONObject feFlagsJson = json.optJSONObject("fe_flags");
            // ElementFilter is built even when fe_flags is absent, receiving null; feFlags stays
            // null only when there is no app section or the constructor throws.
            feFlags = new ElementFilter(feFlagsJson);
        } catch (Exception ignored) {
        }
    }

    public JSONObject getCaps() {
        return this.caps;
    }

    public JSONArray getActions() {
        return actions;
    }

    /**
     * Scans actions for an entry named track_activity_callback; a null or empty array gives false,
     * and an entry that is not an object ends the scan with false.
     */
    public boolean hasActivityCallback() {
        try {
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject jo = actions.getJSONObject(i);
                    String name = jo.optString("name");
                    if (!TextUtils.isEmpty(name) && name.equals("track_activity_callback"))
                        return true;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return false;
    }

    @NonNull
    public ArrayList<DataGetter> getAttributes() {
        // Never null: either the initial empty list or a fully parsed one.
        return attributes;
    }

    public JSONObject getElements() {
        return elements;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NonNull
    public ArrayList getGoals() {
        // Contains Strings from the split goals value.
        return goals;
    }

    /**
     * Returns milliseconds, not the seconds found in the JSON.
     */
    public int getInterval() {
        return powerModeInterval;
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

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public boolean isAccessibilityFocus() {
        return accessibilityFocus;
    }

    public boolean isCustomBalloon() {
        return customBalloon;
    }

    @Nullable
    public String getMaybeType() {
        return maybeType;
    }

    public int getMaybeInterval() {
        return maybeInterval;
    }

    public boolean isAccountApprovalEnabled() {
        return accountApprovalEnabled;
    }

    @Nullable
    public JSONObject getLangNames() {
        // Null unless multi-language is enabled in account_settings and the root has a languages
        // section.
        return langNames;
    }

    @Nullable
    public JSONObject getLocales() {
        return locales;
    }

    public boolean isMultiLanguage() {
        return multiLanguage;
    }

    @Nullable
    public ElementFilter getFeFlags() {
        return feFlags;
    }

    public String getScreenshotMode() {
        return screenshotMode;
    }

    public boolean isDisablePromoCaching() {
        return disablePromoCaching;
    }

    public String getPasswordVersion() {
        return passwordVersion;
    }

    @NonNull
    public ArrayList<ElementDescription> getIgnoredViews() {
        return ignoredViews;
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

}
