/*
 * Singleton store for SDK identity and per-promotion counters on top of Android SharedPreferences.
 * Data is nested: a prefs file named by the user id, or by defaultPrefsName, holds string entries
 * that are JSON objects, and map-valued fields inside those are themselves JSON strings. The
 * constructor migrates older files once, resolves the user and device ids, then loads promotion
 * statuses, impression counts and session counters into in-memory maps. Public methods update
 * those maps at once and persist them through saveToPrefsAsync, while other sections are read from
 * storage on each call.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class SdkPreferences {
    public static @NonNull String appPrefix = "io.abbi.app";
    public static @NonNull String sdkPrefsName = "io.abbi.abbisdk";
    /**
     * Evaluates to io.abbi.abbisdk.default and names the file for values shared across users; user
     * values live in a file named by userId.
     */
    public static @NonNull String defaultPrefsName = sdkPrefsName + ".default";

    private @Nullable static SdkPreferences instance = null;
    /**
     * Set only by the constructor when an Application is available; while it is null, the id
     * methods do nothing and getStoredUserId returns null.
     */
    private @Nullable static SharedPreferences prefs = null;
    private @Nullable String userId;
    private @Nullable String deviceId;

    /**
     * Maps keyed by promotion id; they are the working copy and are written back whole on every
     * change.
     */
    private Map<Long, StateRecord> promoStatusMap;
    private Map<Long, Integer> impressionCounts;
    private Map<Long, Integer> sessionCounts;

    private SdkPreferences() {
        Application app = ABBI.getApp();
        if (app != null) {
            prefs = app.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        }

        promoStatusMap = new HashMap<>();
        impressionCounts = new HashMap<>();
        sessionCounts = new HashMap<>();

        // Order matters: migration may write uuid and deviceId, which initUserId and initDeviceId
        // read, and the three loads read from the file named by userId, so they must follow
        // initUserId.
        migrateOldPreferences();
        initUserId();
        initDeviceId();
        loadPromoStatuses();
        loadImpressionCounts();
        loadSessionCounters();
    }

    private static final Object instanceLock = new Object();

    /**
     * Checks the field once without locking, then again under instanceLock before constructing;
     * setUserId clears instance so the next call builds a fresh object from storage.
     */
    public static @NonNull SdkPreferences getInstance() {
        SdkPreferences value = instance;

        if (value == null) {
            synchronized (instanceLock) {
                value = instance;
                if (value == null) {
                    instance = value = new SdkPreferences();
                }
            }
        }

        return value;
    }

    public @Nullable String getStoredUserId() {
        // Returns an empty string when no user id was ever stored, null only when prefs is
        // unavailable.
        return prefs != null ? prefs.getString("userId", "") : null;
    }

    public @Nullable String getDeviceId() {
        return deviceId;
    }

    /**
     * Migrates old preference files into the new SharedPreferences structure.
     *  This method is automatically called in the class constructor.
     *  The migration is performed only while the new preferences file is empty.
     */
    private void migrateOldPreferences() {
        try {
            // The uuid write below makes the default file non-empty, so later constructions skip
            // this block.
            if (prefs != null && prefs.getAll().isEmpty()) {
                // no prefs yet. let's migrate
                String appUserId = "";
                Application app = ABBI.getApp();

                if (app != null) {
                    appUserId = app.getSharedPreferences("WalkMeUser", Context.MODE_PRIVATE).getString("APP_USER_ID", "");
                }

                SharedPreferences.Editor editor = prefs.edit();
                // No earlier user id: generate default_ plus a random UUID and also store it as
                // deviceId.
                if (TextUtils.isEmpty(appUserId)) {
                    appUserId = "default_" + UUID.randomUUID().toString();
                    editor.putString("deviceId", appUserId);
                }

                // Setting userId here matters because putUserValue below writes into the file
                // named by it.
                userId = appUserId;
                editor.putString("uuid", userId);
                editor.apply();

                // moving to new name
                ArrayList<String> spsNames = new ArrayList<>(Arrays.asList(
                        sdkPrefsName,
                        "WalkMeUser",
                        UserAttributes.publicAttributeKey,
                        appPrefix,
                        "APP_URL_REDIRECT_GDPR",
                        "ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
                        CtaManager.STORE_NAME,
                        "OFFLINE_MODE_SP_NAME",
                        appPrefix + ".fonts.cache",
                        appPrefix + ".assets.cache",
                        GoalsManager.goalsStoreName

                ));

                ArrayList<String> simulateKeys = new ArrayList<String>(Arrays.asList(
                        "POWER_MODE_SIMULATE_PROMOTIONS",
                        "POWER_MODE_SIMULATE_GOALS_IDS",
                        "POWER_MODE_SIMULATE_GOALS_NAMES",
                        "POWER_MODE_SIMULATE_DEVICE_ID",
                        "debug_from_pm",
                        "POWER_MODE_USERNAME"
                ));
                ArrayList<String> sdkKeys = new ArrayList<String>(Arrays.asList(
                        "APP_DEF",
                        "PROMOTION_DATA",
                        "PROMOTION_CONTENT",
                        "POWER_MODE_TOKEN"
                ));


                // Each old file's entries are copied one by one into a JSON section keyed by that
                // file's name. simulateKeys found in their file and sdkKeys found in the file
                // named sdkPrefsName go to the default file; everything else goes to the user
                // file. For example, APP_DEF from the sdkPrefsName file ends up in the default
                // file, section sdkPrefsName, field APP_DEF.
                for (String spName: spsNames) {
                    Map<String, ?> section = getAllPrefs(spName);

                    if (section != null && !section.isEmpty()) {
                        for (String key: section.keySet()) {
                            if ((spName.equals("WalkMeUser") && simulateKeys.contains(key)) ||
                                    (spName.equals(SdkPreferences.sdkPrefsName) && sdkKeys.contains(key))) {
                                putDefaultValue(spName, key, section.get(key));
                            } else {
                                putUserValue(spName, key, section.get(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Any failure stops the remaining copies; the uuid already applied stays.
            Logger.logError("failed to copy old sp to new sp " + error.getMessage());
        }
    }

    private void initUserId() {
        if (prefs != null) {
            // Priority: a simulated device id in the default section, then a stored userId, then
            // the uuid from migration, else a new random id saved as both uuid and deviceId. The
            // simulated id is used without being saved as userId.
            if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                userId = getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            } else if (prefs.contains("userId")) {
                userId = prefs.getString("userId", "");
            } else if (prefs.contains("uuid")) {
                userId = prefs.getString("uuid", "");
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                userId = "default_" + UUID.randomUUID().toString();
                editor.putString("uuid", userId);
                editor.putString("deviceId", userId);
                editor.apply();
            }
        }
    }

    private void initDeviceId() {
        try {
            if (prefs != null) {
                // Prefers the explicit user id, then deviceId, then the platform ANDROID_ID; once
                // setUserId has stored a value, the next construction reports it as the device id.
                if (prefs.contains("userId")) {
                    deviceId = prefs.getString("userId", "");
                } else if (prefs.contains("deviceId")) {
                    deviceId = prefs.getString("deviceId", "");
                } else {
                    Application app = ABBI.getApp();
                    if (app != null) {
                        deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("failed to update device id " + ex.getMessage());
        }
    }

    public void setUserId(@NonNull String newUserId) {
        try{
            // Ignored while a simulated device id is set, when newUserId is empty, or when it
            // equals the current id.
            if (prefs != null && TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                if (!TextUtils.isEmpty(newUserId)) {
                    if (!newUserId.equals(userId)) {
                        Logger.logDebug("set new user id " + newUserId);
                        SharedPreferences.Editor editor = prefs.edit();
                        String oldUserId = prefs.getString("userId", "");
                        editor.putString("userId", newUserId);
                        editor.apply();

                        // First real id: string entries in the file named by the current id are
                        // copied into the file for the new id, and userId switches in place. Any
                        // later change instead drops the singleton and restarts the SDK, so all
                        // state reloads from the new file.
                        if (TextUtils.isEmpty(oldUserId)) {
                            Application app = ABBI.getApp();
                            if (app != null) {
                                copyPreferences(app.getSharedPreferences(userId, Context.MODE_PRIVATE),
                                        app.getSharedPreferences(newUserId, Context.MODE_PRIVATE));
                            }

                            userId = newUserId;
                        } else {
                            // allow creating a new instance when the SDK restarts
                            instance = null;
                            // we got a new userId -> re-setup sdk
                            SdkCore.restart(false);
                        }
                    }
                }
            }
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    /**
     * Copies only String values. Every entry this class writes is a JSON string, so all of those
     * carry over; entries of any other type are skipped.
     */
    private void copyPreferences(@NonNull SharedPreferences from, @NonNull SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        Set<? extends Map.Entry<String, ?>> allData = from.getAll().entrySet();
        for (Map.Entry<String, ?> entry : allData) {
            Object object = entry.getValue();
            String key = entry.getKey();
            if (object instanceof String) {
                editor.putString(key, (String) object);
            }
        }
        editor.apply();
    }

    public void updatePromoStatus(Long promoId, @NonNull String promoStatus) {
        StateRecord obj = new StateRecord();

        obj.setState(promoStatus);
        // The maybe state stores PeriodUtil.computeNextDisplayTime() rather than the current time,
        // so the meaning of the time field depends on the state.
        if (promoStatus.equals("abbi://maybe")) {
            obj.setTime(PeriodUtil.computeNextDisplayTime());
        } else {
            obj.setTime(new Date().getTime());
        }
        // Replaces any earlier record for the promotion, then persists the whole map.
        promoStatusMap.put(promoId, obj);
        Logger.logDebug("Shared Preferences key updated promotionId: "+promoId + " promoStatus : "+obj);
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOS", promoStatusMap);
    }

    public void recordImpression(Long promoId) {
        // A missing count reads as 0, so the first impression stores 1.
        int impressions = getImpressionCount(promoId);
        impressionCounts.put(promoId, impressions + 1);
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressionCounts);
        // The status record is then replaced by one holding only the current time with no state
        // set, and the session counter restarts at 0.
        recordPromoTimestamp(promoId);
        resetSessionCounter(promoId);
    }

    public void removeImpression(Long promoId) {
        int impressions = getImpressionCount(promoId);
        int newImpressionsValue = 0;
        // Floors at zero: 3 becomes 2, 0 stays 0. Timestamps and session counters are left alone.
        if (impressions > 0) {
            newImpressionsValue = impressions - 1;
        }
        impressionCounts.put(promoId, newImpressionsValue);
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressionCounts);
    }

    public void incrementSessionCounters() {
        // Only promotions already in sessionCounts advance, that is those loaded from storage or
        // reset by recordImpression. A put on an existing key does not change the map's structure,
        // so writing while iterating keySet is allowed.
        for (Long promoId : sessionCounts.keySet()){
            int currentSessionValue = sessionCounts.get(promoId) != null ? sessionCounts.get(promoId) : 0;
            sessionCounts.put(promoId, currentSessionValue + 1);
        }
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounts);
    }

    private void recordPromoTimestamp(Long promoId) {
        StateRecord obj = new StateRecord();

        obj.setTime((new Date()).getTime());
        promoStatusMap.put(promoId, obj);
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOS", promoStatusMap);
    }

    /**
     * Sessions therefore count from each promotion's latest impression.
     */
    private void resetSessionCounter(Long promoId) {
        sessionCounts.put(promoId, 0);
        saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounts);
    }

    /**
     * Returns the live map; changes made through it alter the cache but reach storage only when a
     * later update saves the map.
     */
    public Map<Long, StateRecord> getPromoStatuses() {
        return promoStatusMap;
    }

    public Map<Long, Integer> getSessionCounts() {
        return sessionCounts;
    }

    /**
     * Read-modify-write of one nested field, handed as a Runnable to AsyncExecutor.executeSerial.
     * It reads section spKey from file spName, starts from the JSON already stored under key,
     * overlays every map entry and writes the section back as a string. Entries removed from the
     * map stay on disk, since only overlaying happens.
     */
    public void saveToPrefsAsync(@Nullable String spName, String spKey, @NonNull String key, @Nullable Map valueToWrite) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    // check if from-section exist, else create one
                    JSONObject spObject = readJsonFromPrefs(spName, spKey) != null ? readJsonFromPrefs(spName, spKey) : new JSONObject();
                    JSONObject objectToWrite = new JSONObject();

                    try {
                        if (spObject != null && spObject.opt(key) != null) {
                            // The inner value is stored as a string and reparsed here; a malformed
                            // one is logged and replaced by an empty object.
                            objectToWrite = new JSONObject(spObject.opt(key).toString());
                        }
                    } catch (Exception err) {
                        Logger.logError("failed to create json " + err.getMessage());
                    }

                    Application app = ABBI.getApp();

                    if (app != null) {
                        // get shared preferences
                        SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sp.edit();

                        if (valueToWrite != null) {
                            // Each record becomes its own JSON string under its id, so promos {42:
                            // record} store ABBI_SDK_PROMOS as the string of {"42": record JSON
                            // string}, the form loadPromoStatuses reads back.
                            if (key.equals("ABBI_SDK_PROMOS")) {
                                // in this case data is "StateRecord" object so need to convert to json first.
                                for (Object id : valueToWrite.keySet()) {
                                    if (valueToWrite.get(id) instanceof StateRecord) {
                                        objectToWrite.put(id.toString(), ((StateRecord) valueToWrite.get(id)).toJson().toString());
                                    }

                                }
                            } else {
                                for (Object id : valueToWrite.keySet()) {
                                    objectToWrite.put(id.toString(), valueToWrite.get(id));
                                }
                            }
                            if (spObject != null) {
                                spObject.put(key, objectToWrite.toString());
                                prefsEditor.putString(spKey, spObject.toString());
                            }
                        } else {
                            // case that we want to clear the saved data
                            if (spObject != null) {
                                // Removes key from the section, since org.json drops a key put
                                // with a null value.
                                spObject.put(key, null);
                                prefsEditor.putString(spKey, spObject.toString());
                            }
                        }

                        // commit to shared preferences
                        prefsEditor.apply();
                    }
                } catch (Exception error) {
                    Logger.logError(" key: " + key + " spKey: " + spKey + " objectToWrite: " + valueToWrite + error.getMessage());
                }
            }
        });
    }

    private @Nullable JSONObject readJsonFromPrefs(@Nullable String spName, String spKey) {
        // Returns null when spName is null or the file lacks spKey. It returns an empty object
        // when the value is not a string, the Application is missing or the string fails to parse,
        // since a failed assignment leaves the initial empty object.
        if (spName == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        String string;
        try {
            Application app = ABBI.getApp();

            if (app != null) {
                SharedPreferences sharedPreferences = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

                if (sharedPreferences.contains(spKey)) {
                    Object object = sharedPreferences.getAll().get(spKey);

                    if (object instanceof String) {
                        string = (String) object;
                        jsonObject = new JSONObject(string);
                    } else {
                        jsonObject = new JSONObject();
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Reads field key of the sdkPrefsName section in the current user's file and parses it, since
     * that field holds a JSON string; null when absent, empty or unparsable.
     */
    private @Nullable JSONObject loadJsonSection(String key) {
        try {
            // check for key
            JSONObject sp = readJsonFromPrefs(userId, SdkPreferences.sdkPrefsName);
            if (sp == null) return null;
            // read data from key in from-section
            String jsonString = sp.optString(key, "");

            return !TextUtils.isEmpty(jsonString) ? new JSONObject(jsonString) : null;

        } catch (Exception err) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
            return null;
        }
    }

    private void loadPromoStatuses() {
        try
        {
            JSONObject dataInJson = loadJsonSection("ABBI_SDK_PROMOS");

            if (dataInJson != null) {
                // iterate keys
                Iterator<String> it = dataInJson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Non-string values are skipped; a key that is not a number makes Long.valueOf
                    // throw, ending the loop with the remaining entries unloaded.
                    if (dataInJson.opt(key) instanceof String) {
                        JSONObject object = new JSONObject(dataInJson.opt(key).toString());
                        StateRecord state = new StateRecord();
                        state.fromJson(object);

                        promoStatusMap.put(Long.valueOf(key), state);
                    }
                }
            }
        } catch (Exception err) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    private void loadImpressionCounts() {
        try
        {
            JSONObject dataInJson = loadJsonSection("ABBI_SDK_PROMOTIONS_IMPRESSION");

            if (dataInJson != null) {
                // iterate keys
                Iterator<String> it = dataInJson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Only Integer values are kept; other types are skipped.
                    if (dataInJson.opt(key) instanceof Integer) {
                        impressionCounts.put(Long.valueOf(key), (Integer) dataInJson.opt(key));
                    }
                }
            }
        } catch (Exception err) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    private void loadSessionCounters() {
        try {
            JSONObject dataInJson = loadJsonSection("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");

            if (dataInJson != null) {
                // iterate keys
                Iterator<String> it = dataInJson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (dataInJson.opt(key) instanceof Integer) {
                        sessionCounts.put(Long.valueOf(key), (Integer) dataInJson.opt(key));
                    }
                }
            }
        } catch (Exception err) {
            Logger.logError(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    /**
     * Read from storage on every call rather than cached; keeps only string values and returns an
     * empty map when the section is missing or unreadable.
     */
    public Map<String, String> getGroupPromotions() {
        Map<String, String> result = new HashMap<>();

        try {
            JSONObject dataInJson = loadJsonSection("ABBI_SDK_PROMOTION_FOR_GROUP");

            if (dataInJson != null) {
                // iterate keys
                Iterator<String> iterator = dataInJson.keys();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (dataInJson.opt(next) instanceof String) {
                        result.put(next, dataInJson.optString(next));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return result;
    }

    /**
     * Reads simulated goal names from the default file's sdkPrefsName section. It returns an empty
     * map when none are stored and null when any step throws, for example on a non-numeric id key.
     */
    public @Nullable HashMap<Long, String> getGoalNames() {
        try {
            JSONObject jsonObject = null;
            HashMap<Long, String> result = new HashMap<>();
            JSONObject defaultObject = readJsonFromPrefs(defaultPrefsName, sdkPrefsName);

            if (defaultObject != null) {
                String goalsNames = defaultObject.optString("POWER_MODE_SIMULATE_GOALS_NAMES", "");
                jsonObject = !TextUtils.isEmpty(goalsNames) ? new JSONObject(goalsNames) : null;
            }

            if (jsonObject != null) {
                // iterate keys
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (jsonObject.opt(next) instanceof String) {
                        result.put(Long.valueOf(next), (String) jsonObject.opt(next));
                    }
                }
            }

            return result;
        }
        catch(Exception e){
            Logger.logError(e.getMessage());
        }

        return null;
    }

    /**
     * Null when the promotion has no record.
     */
    public @Nullable String getPromoStatus(Long promoId) {
        String status = null;

        if (promoStatusMap.containsKey(promoId)) {
            status = promoStatusMap.get(promoId).getState();
        }
        return status;
    }

    public int getImpressionCount(Long promoId) {
        int impressions = 0;
        if (impressionCounts.containsKey(promoId)){
            impressions = impressionCounts.get(promoId);
        }
        return impressions;
    }

    public void setAppInBackground(boolean isInBackground) {
        try {
            // Written on the caller's thread through putJsonValue into the user file's
            // sdkPrefsName section, unlike the counters.
            putUserValue(sdkPrefsName, "APP_IN_BACKGROUND", isInBackground);
        } catch (Exception e) {
            Logger.logError("Failed to write data to shared preferences");
        }
    }

    public void saveGroupPromotions(Map<String, String> groupPromotions) {
        try {
            saveToPrefsAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTION_FOR_GROUP" , groupPromotions);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void putUserValue(String spKey, String key, @Nullable Object objectToWrite) {
        putJsonValue(userId, spKey, key, objectToWrite);
    }

    public void putDefaultValue(String spKey, String key, @Nullable Object objectToWrite) {
        putJsonValue(defaultPrefsName, spKey, key, objectToWrite);
    }

    /**
     * Synchronized read-modify-write of one field in section spKey of file spName, run on the
     * caller's thread. A null objectToWrite removes the field, because org.json drops null puts;
     * removeDefaultValue relies on this.
     */
    private synchronized void putJsonValue(@Nullable String spName, String spKey, String key, @Nullable Object objectToWrite) {
        try {
            // check if from-section exist, else create one
            JSONObject spObject = readJsonFromPrefs(spName, spKey) != null ? readJsonFromPrefs(spName, spKey) : new JSONObject();
            Application app = ABBI.getApp();
            if (app != null) {
                // get shared preferences
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

                if (spObject != null) {
                    spObject.put(key, objectToWrite);
                    // commit objectToWrite to shared preferences
                    sp.edit().putString(spKey, spObject.toString()).apply();
                }
            }
        } catch (Exception error) {
            Logger.logError("something went wrong. spName: %s. key: %s. value: %s error: %s", spKey, key, objectToWrite, error.getMessage());
        }
    }

    /**
     * Removes a whole raw entry, meaning an entire JSON section when key is a section name; a null
     * spName targets the current user's file.
     */
    public void removeValue(@Nullable String spName, String key){
        try{
            String name;
            if (spName != null) {
                name = spName;
            } else {
                name = userId;
            }
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(key);
                editor.apply();
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

    }

    /**
     * Raw contents of a prefs file, used by migration; null when no Application is available or
     * the read fails.
     */
    private @Nullable Map<String, ?> getAllPrefs(String spName) {
        try {
            Application app = ABBI.getApp();
            if (app == null) {
                return null;
            }
            SharedPreferences sharedPreferences = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
            return sharedPreferences != null ? sharedPreferences.getAll() : null;
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return null;
    }

    /**
     * Flattens one section of the user file into a map; nested sections come back as strings, not
     * parsed. Null when the section is absent.
     */
    public @Nullable Map<String, ?> getUserSection(String key) {
        try {
            Map<String, Object> result = new HashMap<>();
            JSONObject object = readJsonFromPrefs(userId, key);

            if (object == null) return null;
            Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
                String next = iterator.next();
                result.put(next, object.opt(next));
            }

            return result;
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        return null;
    }

    public @Nullable Object getUserValue(String spKey, String key) {
        return getJsonValue(userId, spKey, key);
    }

    public @Nullable Object getDefaultValue(String spKey, String key) {
        return getJsonValue(defaultPrefsName, spKey, key);
    }

    /**
     * Reads a raw entry without JSON parsing; null when absent.
     */
    public @Nullable Object getRawPrefValue(String spName, String key) {
        try {
            Application app = ABBI.getApp();
            if (app == null) {
                return null;
            }
            SharedPreferences sharedPreferences = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getAll().get(key);
            }
        } catch (Exception ex) {
            Logger.logError(String.format("Failed to get object : %s : %s , %s ", spName, key, ex.getMessage()));
        }

        return null;
    }

    private @Nullable Object getJsonValue(@Nullable String spName, String spKey, String key) {
        try {
            // check for current data
            JSONObject spObject = readJsonFromPrefs(spName, spKey);

            // A field whose string form is empty counts as missing, so an empty string value
            // returns null rather than "".
            return spObject != null && !TextUtils.isEmpty(spObject.optString(key)) ? spObject.opt(key) : null;
        } catch (Exception ex) {
            Logger.logError(String.format("Failed to get object : %s : %s , %s ", spKey, key, ex.getMessage()));
        }

        return null;
    }

    public @Nullable String getUserString(String spKey, String key){
        return readStringFromJson(userId, spKey, key);
    }

    public @Nullable String getDefaultString(String spKey, String key) {
        return readStringFromJson(defaultPrefsName, spKey, key);
    }

    private @Nullable String readStringFromJson(@Nullable String spName, String spKey, String key) {
        try {
            // check for current data
            JSONObject spObject = readJsonFromPrefs(spName, spKey);

            // Non-string fields come back in string form, for example true as "true"; an empty or
            // missing field gives null.
            return spObject != null && !TextUtils.isEmpty(spObject.optString(key)) ? spObject.optString(key) : null;
        } catch (Exception ex) {
            Logger.logError(String.format("Failed to get String : %s : %s , %s ", spName, key, ex.getMessage()));
        }

        return null;
    }

    public void removeDefaultValue(String spKey, String key) {
        try {
            putDefaultValue(spKey, key, null);
        } catch (Exception e) {
            Logger.logError(String.format("Failed to remove String : %s : %s , %s ", spKey, key, e.getMessage()));
        }
    }

    /**
     * Removes the field that getGoalNames reads.
     */
    public void clearGoalNames() {
        try {
            removeDefaultValue(SdkPreferences.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
        } catch (Exception err) {
            Logger.logError(err.getMessage());
        }
    }

    public void clearSimulatedDevice(){
        // Clears the file named by the simulated device id, then reruns initUserId to choose the
        // user id again by its usual priority.
        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))){
            try{
                Application app = ABBI.getApp();
                if (app != null) {
                    SharedPreferences.Editor editor = app.getSharedPreferences(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();

                    initUserId();
                }
            }
            catch (Exception err) {
                Logger.logError("failed to clean simulate sp " + err.getMessage());

            }

        }
    }
}
