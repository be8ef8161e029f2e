/*
 * Starts, restarts and stops the SDK session, and queues most public API calls onto a serial
 * background executor so they run in submission order. Starting builds the single instance, which
 * registers for the data-fetched broadcast, then fetches the app definition online or falls back
 * to a stored copy. An enabled definition starts tracking and is saved for later offline use; a
 * disabled one tears tracking down. The static stopped flag, checked by most entry points, gates
 * everything after stop, and a campaign trigger that arrives before promotion data exists is held
 * until the data-fetched broadcast replays it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the broadcast listener only to replay a pending campaign trigger once app data has
 * been fetched.
 */
public class SdkCore implements BroadcastBus.BroadcastListener {
    /**
     * Set only inside startSdk's serial task. It stays non-null after stop, so stopped is what
     * lets a later start build a fresh instance.
     */
    @Nullable
    private static SdkCore instance = null;

    /**
     * volatile so the unsynchronized first read in getApplication sees a value written by another
     * thread.
     */
    @Nullable
    private static volatile Application application = null;
    /**
     * Created once on the first startSdk call. Its delegate is attached when the app definition is
     * enabled, and the field is cleared again when the definition is disabled.
     */
    @Nullable
    private static ActivityCallbackDelegate lifecycleCallbacks = null;
    /**
     * Guards only the reflection fallback in getApplication.
     */
    private static final Object lock = new Object();

    /**
     * Holds the latest trigger that arrived before promotion data loaded. A newer early trigger
     * overwrites an older one, so only one is replayed.
     */
    @Nullable
    private static String pendingTriggerKey;
    @Nullable
    private static String pendingTriggerLink;

    /**
     * Set by stop and cleared at the end of a successful startSdk task. While it is true, restart,
     * triggers, goals and most setters return without acting.
     */
    private static boolean stopped = false;

    /**
     * Called only from startSdk's serial task. It stores the application, records the key and
     * secret in SessionInfo and subscribes to the data-fetched broadcast.
     */
    public SdkCore(String apiKey, String appSecret, @NonNull Application application) {
        SdkCore.application = application;
        Log.i(ABBI.class.getName(), "ABBI_SDK | Started with SDK (v" + UserData.getInstance().getSdkVersion() + ") with app " + UserData.getInstance().getAppName() + " (v" + UserData.getInstance().getAppVersion() + ") with app key " + apiKey);
        SessionInfo.setIds(apiKey, appSecret);
        BroadcastBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED");
    }

    /**
     * Uses double-checked locking: a plain read first, then a second read under lock before the
     * reflection lookup, so the lookup runs at most once while it keeps succeeding. Returns null
     * if reflection fails.
     */
    @Nullable
    public static Application getApplication() {
        Application current = application;
        if (current == null) {
            try {
                synchronized (lock) {
                    current = application;
                    if (current == null) {
                        application = current = findApplicationByReflection();
                    }
                }
            } catch (Exception ex) {
                Logger.logInfo("Failed get APP from Reflection..");
            }
        }
        return current;
    }

    /**
     * Returns the field as it is, with no reflection fallback, so it can be null before start.
     */
    @Nullable
    public static Application getCachedApplication() {
        return application;
    }


    /**
     * Asks the framework's ActivityThread class for its current application through a static
     * method, invoked with no receiver.
     */
    @NonNull
    private static Application findApplicationByReflection() throws Exception {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        return (Application) activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
    }

    /**
     * The cast throws ClassCastException if the context is not an Application instance.
     */
    public static synchronized void setApplication(Context appContext) {
        application = (Application) appContext;
    }

    /**
     * Records the activity as current before starting, and uses the activity's own application.
     */
    public static void startWithActivity(@NonNull final String apiKey, @NonNull final String appSecret, @NonNull final Activity activity) {
        SdkManager.getInstance().setCurrentActivity(activity);
        startSdk(apiKey, appSecret, activity.getApplication());
    }

    /**
     * The self-hosted URL is set before startSdk queues the data fetch.
     */
    public static void startWithApplicationId(@NonNull final String appId, @NonNull final String appSecret, @NonNull final String selfHostedUrl, @NonNull Application application) {
        AbbiApiClient.setSelfHostedUrl(selfHostedUrl);
        startSdk(appId, appSecret, application);
    }

    /**
     * Each option is applied only when present. The start call comes last, so settings such as
     * filters, language and user id are queued on the serial executor ahead of startSdk's task. On
     * a first start, setLanguage's restart finds no instance, so it only logs and the language is
     * simply stored. If both an app and an activity are given, the app wins; with neither, nothing
     * starts.
     */
    public static void startWithOptions(@NonNull WMStartOptions options) {

        if (options.getApplicationType() != null) {
            handleDebugCode(options.getApplicationType().getValue());
        }
        if (options.getCampaignInfoListener() != null) {
            setCampaignInfoListener(options.getCampaignInfoListener());
        }

        if (options.getEventFilters() != null) {
            setEventFilters(options.getEventFilters());
        }

        if (options.getSelfHostedURL() != null) {
            if (options.shouldAcceptSelfSignedCertificate()) {
                TrustAllManager.trustAllCertificates();
            }
            AbbiApiClient.setSelfHostedUrl(options.getSelfHostedURL());
        }

        if (options.getProxyGatewayURL() != null) {

            // Only the analytics mode sends the proxy URL to the stats channel; any other mode,
            // including null, sets the general proxy gateway.
            if (options.getProxyGatewayMode() == WMProxyOptionMode.WM_PROXY_OPTION_MODE_ANALYTICS) {
                AbbiApiClient.setStatsProxyGatewayUrl(options.getProxyGatewayURL());
            } else {
                AbbiApiClient.setProxyGatewayUrl(options.getProxyGatewayURL());
            }
        }

        if (options.getAutomationEnabled() != null) {
            SessionInfo.setDefaultMode(options.getAutomationEnabled());
        }

        if (options.isPowerModeEnabled() != null) {
            SdkManager.getInstance().setCacheEnabled(options.isPowerModeEnabled());
        }

        if (options.getSessionTimeout() != null) {
            // The timeout is divided by 1000 with integer division, for example 90500 becomes 90.
            SessionInfo.setFetchInterval(options.getSessionTimeout() / 1000);
        }

        if (!TextUtils.isEmpty(options.getLanguage())) {
            setLanguage(options.getLanguage());
        }

        if (!TextUtils.isEmpty(options.getUserId())) {
            setUserId(options.getUserId());
        }

        if (options.getApp() != null) {
            startSdk(options.getAppKey(), options.getAppSecret(), options.getApp());
        } else if (options.getActivity() != null) {
            startWithActivity(options.getAppKey(), options.getAppSecret(), options.getActivity());
        }
    }

    /**
     * The callback delegate is created on the calling thread, while everything else runs on the
     * serial executor. A second start while running returns early. A start after stop goes
     * through, because stopped is true.
     */
    public static void startSdk(@NonNull final String apiKey,@NonNull final String appSecret, @NonNull final Application application) {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ActivityCallbackDelegate(application);
        }
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {

                // The restriction lookup needs API 21. Any failure there is only logged and
                // startup continues.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        RestrictionsManager restrictionsManager = (RestrictionsManager) application.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
                        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                        // A managed "wmSDKDisabled" restriction aborts startup before any instance
                        // or fetch is created.
                        boolean sdkDisabled = appRestrictions.getBoolean("wmSDKDisabled", false);

                        if (sdkDisabled) {
                            return;
                        }
                        String wmSDKOrg = appRestrictions.getString("wmSDKOrg", null);
                        if (!TextUtils.isEmpty(wmSDKOrg)) {
                            SdkCore.setUserAttribute("wmSDKOrg", wmSDKOrg);
                            UserData.getInstance().setSdkOrganization(wmSDKOrg);
                        }
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }

                }
                // Skipped when already started and not stopped, so repeated start calls are
                // no-ops.
                if (instance != null && !stopped) {
                    return;
                }

                if (apiKey.isEmpty() || appSecret.isEmpty()) {
                    Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
                    return;
                }

                // Initialize SDK
                instance = new SdkCore(apiKey, appSecret, application);
                // Fetch app data from server
                fetchAppData();
                // Cleared only after the instance exists and the fetch has been issued. An early
                // return above leaves a stopped SDK stopped.
                stopped = false;
            }
        });
    }


    /**
     * Reset the SDK session
     *
     * @param enforceDelay - delay is applied on sdk start, this value ensure to also apply that against the restart
     */

    public static void restart(final boolean enforceDelay) {
        // Both guards run on the calling thread. The remaining checks run on the serial executor,
        // so they see the state left by earlier queued tasks.
        if (stopped) {
            return;
        }

        if (instance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
            return;
        }
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    // enforceDelay true means the restart is refused while getAdDuration is below
                    // 30. setLanguage passes false so a language change is never refused for this
                    // reason.
                    if (UserData.getInstance().getAdDuration() < 30 && enforceDelay) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 30 seconds from app start");
                        return;
                    }

                    // A session that is active and not in recovery blocks the restart, matching
                    // the check in triggerCampaignInternal.
                    if (SessionStateManager.getInstance().isActive() && !SessionStateManager.getInstance().isRecoveryState()) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
                        return;
                    }

                    Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");

                    // The current state is torn down before fetchAppData so the new definition
                    // loads into reset managers. The sampler is reset only after the fetch has
                    // been issued.
                    PromotionRunner.getInstance().dismissCurrentCampaign();
                    ImpressionSampler.getInstance().stopSampling();
                    SdkManager.getInstance().refreshSession();
                    SdkManager.getInstance().resetTracking();
                    LanguageTranslator.reset();
                    UserData.reload();
                    EventTracker.reset();
                    GoalsManager.reset();
                    PromotionManager.getInstance().clearPromoData();
                    SessionStateManager.getInstance().stop();
                    if (SessionInfo.isSimulateMode()) {
                        WebViewBridge.getInstance().reset();
                    }
                    ElementStateTracker.reset();

                    fetchAppData();
                    ImpressionSampler.getInstance().reset();

                } catch (Exception ex) {
                    Logger.logError("failed to restart abbi " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Stops the SDK
     */
    public static void stop() {
        // Runs synchronously on the caller's thread, unlike restart. Each refusal returns before
        // stopped is set, so the SDK keeps running.
        if (instance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }
        if (UserData.getInstance().getAdDuration() < 30) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | stop SDK is possible only after 30 seconds from app start");
            return;
        }

        try {
            if (SessionStateManager.getInstance().isActive()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop SDK when power mode is on");
                return;
            }
            Log.i(ABBI.class.getName(), "ABBI_SDK | Stopping SDK");
            // The tracker hears about the session ending before the campaign views and user data
            // are destroyed.
            EventTracker.getInstance().onSessionStopped();
            // Purge campaign view
            PromotionRunner.getInstance().destroyAll();
            UserData.clearInstance();
            // Reset session manager
            SessionStateManager.getInstance().stop();
            // Remove trackers
            ElementStateTracker.destroy();
            ImpressionSampler.getInstance().reset();

            SdkManager.getInstance().stop();
            if (lifecycleCallbacks != null) {
                lifecycleCallbacks.setDelegate(null);
            }
            // Marking stopped last means a failure part-way leaves stopped false, while debug
            // logging is switched off only on success.
            stopped = true;
            Logger.debugEnabled = false;

        } catch (Exception ex) {
            Logger.logError("ABBI_SDK | Failed to stop SDK " + ex.getMessage());
        }

    }


    /**
     * A success goes to the online path. A failure with no error body, meaning no server response,
     * falls back to the stored definition; a failure that has a body is only logged.
     */
    private static void fetchAppData() {
        try {
            EventTracker.getInstance().getIsSdkEnabled(new ResponseCallback() {
                @Override
                public void onSuccess(@NonNull JSONObject json, @NonNull Map<String, List<String>> headers) {
                    handleAppData(json, headers, false);
                }

                @Override
                public void onFailure(@Nullable JSONObject err, @Nullable Error error) {
                    Logger.logError("Offline mode, loading app data from file");
                    if (err == null) {
                        loadOfflineAppData();
                    }
                }
            });
        } catch (Exception ex) {
            Logger.logError("Failed. error: %s", ex.getMessage());
        }
    }

    /**
     * <p>Loads the app data saved in local storage.</p>
     * Called when {@code SdkTracker#getIsSdkEnabled} fails without a response.
     */
    private static void loadOfflineAppData() {
        // Reads the copy that cacheAppData saves under the same "APP_DEF" key. Nothing happens if
        // no copy is stored or the read fails.
        JSONObject json = null;
        try {
            json = SecureStorage.getInstance().getJson("APP_DEF");
        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }
        if (json != null) {
            handleAppData(json, null, true);
        }
    }


    /**
     * Resource configuration and debug flags sit in their own try blocks, so a failure there does
     * not stop the enabled or disabled handling below. The outer catch covers the AdConfig parse
     * and everything else.
     */
    private static void handleAppData(@NonNull final JSONObject json, @Nullable final Map<String, List<String>> headers, boolean isOfflineMode) {
        try {
            final AdConfig adModel = new AdConfig(json);
            UserData.getInstance().setCurrentAd(adModel);
            try {
                Application app = getApplication();
                if (app != null) {
                    ConfigManager.applyConfigs(app, json.getJSONObject("__ctx__").optJSONObject("resources"));
                }
            } catch (Exception e) {
                Logger.printIfDebug(e);
                Logger.logError("Failed to parse resources: %s", e.getMessage());

            }
            try {
                // Either the debug response header or the "debug_from_pm" preference turns logging
                // on through code 1739. In offline mode headers is null.
                if (HeaderUtils.getFirstHeaderValue(headers, "x-abbi-debug") != null) {
                    handleDebugCode(1739);
                }
                Boolean debugFlag = (Boolean) SdkPreferences.getInstance().getDefaultValue("WalkMeUser", "debug_from_pm");
                if (debugFlag != null && debugFlag) {
                    handleDebugCode(1739);
                }
            } catch (Exception e) {
                Logger.printIfDebug(e);
                Logger.logError("Failed to parse resources: %s", e.getMessage());

            }

            // If SDK is enabled for current app - begin gathering user/view data
            if (adModel.isEnabled()) {
                // The lifecycle delegate is attached before SdkManager starts, so activity events
                // reach it from then on.
                Application application = getApplication();
                if (application != null) {
                    if (lifecycleCallbacks != null) {
                        lifecycleCallbacks.setDelegate(SdkManager.getInstance());
                    }
                    SdkManager.getInstance().start(application);
                }

                Logger.logInfo("SDK is enabled. Start gathering data..");
                ResponseCallback usersHandler = new ResponseCallback() {
                    @Override
                    public void onSuccess(@Nullable JSONObject response, Map<String, List<String>> responseHeaders) {
                        cacheAppData(adModel, isOfflineMode, json);
                    }

                    @Override
                    public void onFailure(@Nullable JSONObject err, @Nullable Error error) {
                        cacheAppData(adModel, isOfflineMode, json);
                    }
                };


                // Send the 'users' request only if attributes are not initialized and it is not excluded

                if (UserData.getInstance().getAttributes().hasNoPendingAttributes() || SdkManager.getInstance().getExcludedActivities().contains("users")) {
                    usersHandler.onSuccess(json, null);
                } else {
                    EventTracker.getInstance().sendUsers(usersHandler);
                }
            }
            // SDK is disabled for current app - reset inspector
            else {
                // A disabled definition stops SdkManager and unregisters the lifecycle callbacks,
                // so the next startSdk creates new ones.
                SdkManager.getInstance().stop();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks = null;
                }
                if (json.getJSONObject("__ctx__") != null) {
                    Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                    Logger.logError("ABBI_SDK | Error | Can't get data because SDK is disabled");
                }

            }
        } catch (Exception ex) {
            Logger.logError("Failed. error: %s", ex.getMessage());
        }
    }

    /**
     * Loads the definition into SdkManager, then saves it for offline starts. An offline run
     * re-saves the same JSON it just read.
     */
    private static void cacheAppData(AdConfig adModel, boolean isOfflineMode, @NonNull JSONObject json) {
        // ignore network response anyway
        SdkManager.getInstance().loadAppData(adModel, isOfflineMode);
        // Save app data to local file, so offline mode can retrieve it
        SecureStorage.getInstance().save("APP_DEF", json.toString());
    }


    /**
     * Does nothing after stop. Each listed code triggers one action: logs on, tracking reset, QA
     * environment, simulate mode or staging environment. Any other code is ignored.
     */
    public static void handleDebugCode(int code) {
        if (stopped) {
            return;
        }

        switch (code) {
            case 1739:
                Logger.debugEnabled = true;
                Logger.logInfo("ABBI_SDK | Logs enabled");
                break;
            case 8888:
                SdkManager.getInstance().resetTracking();
                break;
            case 0:
                AbbiApiClient.setEnvironment("QA");
                break;
            case 1578:
                SessionInfo.setSimulateMode(true);
                break;
            case 1111:
                AbbiApiClient.setEnvironment("STAGING");
                break;
        }
    }

    /**
     * Runs on the serial executor, so it is applied after any earlier queued start or restart
     * task, and it is not blocked by stopped.
     */
    static void setUserAttribute(final String key, @Nullable final Object value) {

        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ABBI_SDK | User attribute was set\nKey = " + key + "\nValue = " + (value != null ? value.toString() : "null"));
                UserData.getInstance().getAttributes().setAttribute(key, value);
            }
        });
    }

    /**
     * A null map is only logged, and nothing is stored.
     */
    static void setUserAttributes(@Nullable final Map<String, Object> attributes) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ABBI_SDK | User attributes were set\nAttributes = " + (attributes != null ? attributes.toString() : "null"));
                if (attributes != null) {
                    UserData.getInstance().getAttributes().setAttributes(attributes);
                }
            }
        });

    }

    static void setPrivateUserAttribute(final String key, @Nullable final Object value) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // Writes straight into the extra attributes map without logging the value, unlike
                // setUserAttribute.
                UserData.getInstance().getAttributes().getExtraAttributes().put(key, value);
            }
        });

    }

    /**
     * Each key becomes its own queued task, so the values land one by one in the map's iteration
     * order. Only errors during iteration are caught here.
     */
    static void setPrivateUserAttributes(@NonNull final Map<String, Object> attributes) {
        try {
            for (String key : attributes.keySet()) {
                setPrivateUserAttribute(key, attributes.get(key));
            }
        } catch (Exception ex) {
            Logger.logError("Failed to setPrivateUserAttributes  , err " + ex.getLocalizedMessage());
        }
    }

    static void clearPrivateAttributes() {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData.getInstance().getAttributes().getExtraAttributes().clear();
                } catch (Exception ex) {
                    Logger.logError("Can't clearPrivateAttributes, err " + ex.getLocalizedMessage());
                }
            }
        });
    }

    public static void sendGoal(@Nullable final String goalName, @Nullable final Map goalAttributes, final String goalSource) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // stopped is checked when the task runs, not when it is queued, so a goal queued
                // just before stop is dropped.
                if (stopped) {
                    return;
                }

                if (goalName == null || goalName.isEmpty()) {
                    Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty goal");
                    Logger.logInfo("ABBI_SDK | Error | Can't send empty goal");

                    return;
                }
                Logger.logInfo("ABBI_SDK | Send goal with name: " + goalName);

                // A null attribute map is replaced by an empty one, so the goals manager always
                // receives a map.
                GoalsManager.getInstance().trackEvent(goalName, goalAttributes == null ? new HashMap() : goalAttributes, goalSource);
            }
        });
    }

    /**
     * stopped is checked on the caller's thread, before the task is queued.
     */
    public static void trigger(final String event) {
        if (stopped) {
            return;
        }

        triggerCampaignInternal(event, null);
    }

    public static void triggerWithLink(final String event, final String deepLink) {
        if (stopped) {
            return;
        }
        triggerCampaignInternal(event, deepLink);
    }

    static void setCampaignInfoListener(final ABBI.WMCampaignInfoListener listener) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Logger.logInfo("ABBI_SDK | Campaign info delegate was set");

                PromotionRunner.getInstance().setCampaignListener(listener);
            }
        });
    }

    static void setUserId(@NonNull final String id) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ABBI_SDK | User ID was set to: " + id);
                UserData.getInstance().identify(id);
            }
        });
    }

    /**
     * Exclusions are added before the stopped check, so filters still apply to a stopped SDK.
     */
    static void setEventFilters(final List<String> events) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {

                Logger.logInfo("ABBI_SDK | setEventsFilter : " + events);
                SdkManager.getInstance().addExcludedActivities(events);

                if (stopped) {
                    return;
                }
                Logger.logInfo("ABBI_SDK | setEventsFilter : " + events);
                SdkManager.getInstance().addExcludedActivities(events);
            }
        });
    }

    static void setScreenId(final String name) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }


                // Parentheses become square brackets, for example "Home(1)" becomes "Home[1]". A
                // null name stays null.
                String screenId = name != null ? name.replace("(", "[").replace(")", "]") : null;

                Logger.logInfo("ABBI_SDK | setScreenID : " + screenId);
                EventTracker.getInstance().setCurrentScreen(screenId);
            }
        });
    }

    static void setLanguage(final String language) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                Logger.logInfo("ABBI_SDK | setLanguage : " + language);
                String storedLanguage = UserData.getInstance().getLanguage();

                // Nothing changes when both values are empty or both strings are equal. For
                // example, stored null and new "" returns here, while stored "en" and new "fr"
                // stores "fr" and restarts.
                if ((TextUtils.isEmpty(language) && TextUtils.isEmpty(storedLanguage)) || (storedLanguage != null && storedLanguage.equals(language))) {
                    Logger.logDebug("setLanguage was called with the same language " + language);
                    return;
                }

                UserData.getInstance().setLanguage(language);
                SdkPreferences.getInstance().putUserValue("WalkMeUser", "language", language);

                // Restarts without the startup delay so the new language takes effect at once,
                // subject to restart's other guards.
                SdkCore.restart(false);
            }
        });

    }

    static void dismissCampaign() {
        if (stopped) {
            return;
        }

        Logger.logInfo("ABBI_SDK | dismissCampaign");

        // Stops the running campaign through the broadcast bus rather than calling the runner
        // directly.
        BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_STOP_CAMPAIGN", null);
    }

    private static void triggerCampaignInternal(final String event, @Nullable final String link) {
        AsyncExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ABBI_SDK | Triggered campaign with key: " + event);

                try {
                    if (!PromotionManager.getInstance().hasPromoData()) {
                        Logger.logDebug("Downloading Promotions, Can't show promotion yet");
                        pendingTriggerKey = event;
                        pendingTriggerLink = link;
                        return;
                    }
                    PromotionLoader bundle = PromotionManager.getInstance().getPromoSnapshot();

                    // An empty key and an active session not in recovery both end here with the
                    // same error log.
                    if (TextUtils.isEmpty(event) || (SessionStateManager.getInstance().isActive() && !SessionStateManager.getInstance().isRecoveryState())) {
                        Logger.logError("ABBI_SDK | Error | Can't show campaign with empty trigger");
                    } else if (bundle != null && bundle.getPromotionsByEventKey().containsKey(event)) {
                        List<WMPromotionObject> currentCampaignList = bundle.getPromotionsByEventKey().get(event);
                        if (currentCampaignList != null && !currentCampaignList.isEmpty()) {
                            if (!TextUtils.isEmpty(link)) {
                                Logger.logInfo("Campaign %s triggered with key %s with deep link %s", currentCampaignList.get(0).getPromotionId(), event, link);
                                JSONObject msg = new JSONObject().put("promotion_id", currentCampaignList.get(0).getPromotionId()).put("url", link);
                                String cmd = JsonUtils.encodeBase64(msg.toString());
                                ClickHandler.handlePendingPromotion("abbi://safestart/" + cmd, StepInfo.StartMode.TRIGGER_API, 0, "");
                            } else {
                                Logger.logInfo("Campaign %s triggered with key %s", currentCampaignList.get(0).getPromotionId(), event);
                                PromotionRunner.getInstance().setPendingPromotion(currentCampaignList.get(0).getPromotionId(), StepInfo.StartMode.TRIGGER_API, 0, "", null);
                            }
                        }
                    } else {
                        Logger.logError("ABBI_SDK | Error | Can't show campaign with key " + event + " because key does not exist");
                    }
                } catch (Exception e) {
                    Logger.logInfo("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + event);
                }

            }
        });

    }

    /**
     * Replays the stored trigger once and then clears it. The replay is queued with the values
     * passed as arguments, so clearing the fields right after does not affect it.
     */
    @Override
    public void onBroadcast(@NonNull String key, Bundle extras) {

        try {
            switch (key) {
                case "walkme.sdk.DATA_FETCHED":
                    if (pendingTriggerKey != null) {
                        triggerCampaignInternal(pendingTriggerKey, pendingTriggerLink);
                        pendingTriggerKey = null;
                        pendingTriggerLink = null;
                    }

                    break;
            }
        } catch (Exception e) {
            Logger.logError("error handle broadcast Event " + e);
        }
    }

}
