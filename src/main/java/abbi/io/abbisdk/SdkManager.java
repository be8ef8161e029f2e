/*
 * Process-wide singleton that follows activity lifecycles, loads the SDK configuration and starts
 * the campaign session. Started, not yet stopped activity instances are counted in a static depth;
 * when the count moves between 0 and 1, outside a configuration change, the session timer is told
 * the app went to the background or the foreground. A loaded configuration runs a chain of
 * callbacks: language map fetch, then promotions fetch, then a new session timer. The timer calls
 * back to switch crash reporting on and off. The installed uncaught-exception handler always hands
 * off to the handler captured at construction.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkManager implements SessionTracker.SessionListener, PromotionCloser.KeyboardToggleListener, Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    @Nullable
    private static volatile SdkManager instance = null;
    /**
     * Static, so it outlives stop and any instance. -1 means no start seen yet; the first start
     * lifts it to 0, then counts it, giving 1. A value of 0 means every counted activity has
     * stopped.
     */
    private static int sessionDepth = -1;
    @NonNull
    private SimpleArrayMap<String, Boolean> activityStates = new SimpleArrayMap<>();
    @Nullable
    private ActivityTracker tracker;
    /**
     * Weak, so a finished activity can still be collected. The reference object itself is never
     * null, though its referent may be.
     */
    @NonNull
    private WeakReference<Activity> currentActivity;
    @Nullable
    private PromotionManager promotions = null;
    @NonNull
    private BroadcastReceiver configReceiver = new ConfigReceiver();
    private boolean started = false;
    /**
     * True only between onSessionStarted and onSessionStopped. It controls whether crashes are
     * uploaded before the previous handler runs.
     */
    private boolean crashHandling = false;
    @Nullable
    private AdConfig appData;
    /**
     * Set from isChangingConfigurations on pause and cleared on the next resume. This keeps the
     * stop/start of a recreated activity from counting as a background or foreground change.
     */
    private boolean changingConfigs = false;
    /**
     * Captured once, in the constructor. Because of that, installing the handler again never makes
     * it chain to itself, and stop restores this same handler.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private boolean sessionExpired = false;
    @Nullable
    private RuleBasedGoalTracker campaignSession;
    /**
     * When false, loadAppData skips starting the session state manager.
     */
    private boolean cacheEnabled = true;
    @Nullable
    private SessionTracker sessionTimer = null;
    private static final Object lock = new Object();
    /**
     * Only stored and returned in the code shown.
     */
    @NonNull
    private List<String> excludedActivities = new ArrayList<>();

    /**
     * Runs on the first getInstance call. Any handler installed before that point becomes the one
     * all crashes are finally passed to.
     */
    private SdkManager() {
        this.currentActivity = new WeakReference<Activity>(null);
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        tracker = new ActivityTracker();
    }

    /**
     * A local copy reads the volatile field once on the fast path. The lock is taken only while
     * the instance is still null.
     */
    @NonNull
    public static SdkManager getInstance() {
        SdkManager localRef = instance;
        if (localRef == null) {
            synchronized (lock) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new SdkManager();
                }
            }
        }
        return localRef;
    }

    /**
     * Called from stop. A later start resumes tracking.
     */
    public void resetTracking() {
        if (tracker != null) {
            tracker.stopTracking2();
        }
    }

    /**
     * Marks the SDK started, listens for configuration changes and resumes activity tracking. If
     * no activity is held yet, it asks for the current one so that an SDK started after the first
     * activity is already running still counts it as started and resumed. A held activity is
     * tracked again, since a restart stopped tracking it.
     */
    public void start(@NonNull Application application) {
        Logger.logInfo("App Inspector Started");
        started = true;
        // Registers the receiver again on every start.
        application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        if (tracker != null) {
            tracker.resumeTracking();
        }
        try {
            if (currentActivity.get() == null) {
                setCurrentActivity(getCurrentActivity());
            } else if (tracker != null) {
                tracker.onActivityStarting(currentActivity.get());
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

    }

    /**
     * Accepts an activity only if its window already has a decor view or its AppCompat lifecycle
     * is at least CREATED. It then replays start and resume so the depth and tracker match an
     * activity whose callbacks were missed. A null or not-yet-created activity leaves
     * currentActivity unchanged.
     */
    public void setCurrentActivity(@Nullable Activity activity) {

        if (activity != null) {
            boolean viewMode = false, intentMode = false;
            if (activity.getWindow() != null) {
                viewMode = activity.getWindow().peekDecorView() != null;
            }
            if (activity instanceof AppCompatActivity) {
                intentMode = ((AppCompatActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED);
            }

            if (viewMode || intentMode) {
                currentActivity = new WeakReference<>(activity);
                onActivityStarted(activity);
                onActivityResumed(activity);
            }
        }
    }

    /**
     * The finally block makes sure the error always reaches the previous handler, or exits with
     * status 1 when there is none. This holds even if the upload or the one-second sleep throws.
     */
    private void handleUncaughtException(Thread thread, @NonNull Throwable error) {
        Logger.printIfDebug(error);
        Logger.logError("==ERR Failed to init handleUncaughtException " + error.getLocalizedMessage());
        try {
            if (crashHandling) {
                EventTracker.getInstance().sendErrorLog(thread, error);
            }
            Thread.sleep(1000);
        } catch (Exception ex) {
            // ignored; the default handler is invoked below in every case
        } finally {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, error);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * Replaces the process-wide default handler. stop puts back the handler captured at
     * construction.
     */
    public void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, @NonNull Throwable error) {
                handleUncaughtException(thread, error);
            }
        });
    }

    @Nullable
    public AdConfig getAppData() {
        return appData;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated : " + activity.getClass().getName());
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Logger.logInfo("onActivityDestroyed : " + activity.getClass().getName());
        // Destruction also ends tracking for the activity, which covers instances destroyed
        // without a normal stop.
        if (tracker != null) {
            tracker.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Logger.logInfo("onActivityStarted : " + activity.getClass().getName());
        try {
            // Identity hash, not class name, so a recreated or second instance of the same class
            // gets its own key.
            String acn = String.valueOf(System.identityHashCode(activity));

            // Checked before the increment. Example: depth 0 after every activity stopped; a new
            // start, not from a rotation, reports foreground, then depth becomes 1. From -1, the
            // first start reports nothing.
            if (sessionTimer != null && !changingConfigs && sessionDepth == 0) {
                sessionTimer.onAppBackgroundChanged(false);
            }

            if (sessionDepth < 0) {
                sessionDepth = 0;
            }
            // States are keyed per activity instance, so two live instances of one activity class
            // each have their own entry and each stop decrements the depth.
            activityStates.put(acn, true);
            sessionDepth++;
            Logger.logDebug("onActivityResumed-- sessionDepth :  " + sessionDepth + "");
            // The marker extra is put on the intent itself, so a deep link is handled once per
            // intent even when the activity restarts with it.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handleDeepLink(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception ex) {
            Logger.logError("cant handle with getIntent " + ex);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            String acn = String.valueOf(System.identityHashCode(activity));
            // Decrement only for an instance marked as started. This keeps the depth from dropping for
            // activities whose start was never seen.
            if (activityStates != null && activityStates.containsKey(acn) && activityStates.get(acn)) {
                sessionDepth--;
                activityStates.remove(acn);
            }
            Logger.logDebug("onActivityStopped-- sessionDepth : " + sessionDepth + "");
            // Reports background only when the depth reaches 0, the stop is not part of a
            // rotation, and the stopped activity matches the current one by toString. Example: A
            // is current, B starts (depth 2) and A stops (depth 1); B becomes current on resume
            // and its stop (depth 0) reports background.
            if (sessionTimer != null && !changingConfigs && sessionDepth == 0) {
                if (currentActivity.get() != null && activity.toString().equals(currentActivity.get().toString())) {
                    sessionTimer.onAppBackgroundChanged(true);
                }
            }
            Logger.logInfo("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception ex) {
            Logger.logError("Error: %s", ex.toString());
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        try {
            // Resume makes this the current activity and clears the screen-changed flag that pause
            // set.
            currentActivity = new WeakReference<>(activity);
            EventTracker.getInstance().setScreenChanged(false);
            // Activities of the ads class named in the literal are left out of tracking, though
            // they still count toward the depth.
            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
                if (tracker != null)
                    tracker.onActivityStarting(activity);
            }
            EventTracker.getInstance().sendViewTransition();
            // Cleared only after the recreated instance has resumed. Its start already ran while
            // the flag was still true.
            changingConfigs = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                PromotionCloser.register(currentActivity, this);
            }
        } catch (Exception ex) {
            Logger.logError("Error: %s", ex.toString());
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        try {
            // Uses the canonical class name here, whereas start and stop key by identity hash.
            String acn = activity.getClass().getCanonicalName();
            Logger.logDebug("onActivityPaused() for activity: %s", acn);
            EventTracker.getInstance().setScreenChanged(true);
            if (!"com.google.android.gms.ads.AdActivity".equals(acn)) {
                if (tracker != null)
                    tracker.onActivityEnding(activity);
            }
            // Read before the matching stop, so that stop and the new instance's start both see
            // it.
            changingConfigs = activity.isChangingConfigurations();
        } catch (Exception ex) {
            Logger.logError("Error: %s", ex.toString());
        }

    }

    @Nullable
    public Activity getCurrentActivity() {

        // On a miss it asks JsonUtils and caches the result, even a null one, in a fresh weak
        // reference.
        if (currentActivity.get() != null)
            return currentActivity.get();
        Activity activity = JsonUtils.getCurrentActivity();
        currentActivity = new WeakReference<>(activity);
        return activity;
    }


    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {
        Logger.logInfo("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    /**
     * Installs a new configuration. Any previous goal tracker has its sampling stopped before
     * being replaced. When loading from cache outside recovery state, stored promotions and
     * translations are used, no network fetch is made and the session timer starts. Otherwise the
     * chain is: translations, then promotions, then the session timer.
     */
    public void loadAppData(@NonNull AdConfig config, boolean loadFromCache) {
        appData = config;
        logAppData();
        // Runs before the goal tracker and fetches, and is skipped when the cache is disabled.
        if (cacheEnabled)
            SessionStateManager.getInstance().start();
        ImageLoader.getInstance().init();
        FontCache.getInstance().updateCacheName();
        // When the config has no actions, any previous goal tracker is kept as it is.
        if (appData.getActions() != null) {
            if (campaignSession != null) {
                campaignSession.stopSampling();
                campaignSession = null;
            }
            campaignSession = new RuleBasedGoalTracker(appData);
            new PluginDataSyncer().syncPluginData(appData.getActions(), appData.getAttributes());
        }

        // In recovery state the cached path is skipped even when asked for, and data is fetched
        // again.
        if (loadFromCache && !SessionStateManager.getInstance().isRecoveryState()) {
            try {
                JSONObject promo = SecureStorage.getInstance().getJson("PROMOTION_DATA");
                // With no cached promotions, no cached translations load either, but the timer
                // still starts and no fetch is made.
                if (promo != null) {
                    promotions = PromotionManager.getInstance();
                    JSONObject translate = SecureStorage.getInstance().getJson("TRANSLATION_DATA");
                    if (translate != null) {
                        LanguageTranslator.getInstance().loadTranslations(translate);
                    }
                    // The second argument is true on this cached path and false on the network
                    // path in fetchPromotions.
                    promotions.setPromoData2(promo, true);
                }
            } catch (Exception ex) {
                Logger.logError(ex.getLocalizedMessage());
            }
            startSessionTimer();
            return;
        }
        fetchLanguageMap();
    }

    /**
     * Both outcomes of the translation request, and an empty language id, continue to
     * fetchPromotions. Promotions are therefore requested on every non-cached load.
     */
    private void fetchLanguageMap() {
        String lmap = getLanguageId();
        if (!TextUtils.isEmpty(lmap)) {
            Logger.logInfo("Fetching multi language map");
            EventTracker.getInstance().getTranslations(lmap, new ResponseCallback() {
                @Override
                public void onSuccess(@Nullable JSONObject response, Map<String, List<String>> headers) {
                    Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                    if (response != null) {
                        promotions = PromotionManager.getInstance();
                        LanguageTranslator.getInstance().loadTranslations(response);
                        // Translations are saved only while the session state manager is not
                        // active.
                        if (!SessionStateManager.getInstance().isActive()) {
                            SecureStorage.getInstance().save("TRANSLATION_DATA", response.toString());
                        }

                    }

                    fetchPromotions();
                }

                @Override
                public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                    Logger.logError("Fetching multi language map - httpCallCompletedWithError");
                    fetchPromotions();
                }
            });
        } else {
            fetchPromotions();
        }
    }

    /**
     * Looks up the user's language in the config's language names first. Failing that, it uses the
     * locale entry, whose name also becomes the user's language. Example: language "fr" with names
     * {"fr":"12"} gives "12", stored as the language tag. optString yields an empty string for
     * missing keys, which the emptiness checks treat as not found. Returns null when
     * multi-language is off.
     */
    @Nullable
    private String getLanguageId() {
        String lmap = null;
        try {
            if (this.appData != null && appData.isMultiLanguage()) {
                String language = UserData.getInstance().getLanguage();
                if (!TextUtils.isEmpty(language)) {
                    JSONObject langNames = appData.getLangNames();
                    if (langNames != null)
                        lmap = langNames.optString(language);
                }
                if (TextUtils.isEmpty(lmap)) {
                    JSONObject locales = appData.getLocales();
                    if (locales != null) {
                        JSONObject locale = locales.optJSONObject(((UserData.getInstance().getLocale())));
                        if (locale != null) {
                            lmap = locale.optString("id");
                            language = locale.optString("name");
                            UserData.getInstance().setLanguage(language);
                        }
                    }
                }
                if (!TextUtils.isEmpty(lmap)) {
                    UserData.getInstance().setLanguageTag(lmap);
                }
            }

        } catch (Exception ex) {
            Logger.logError("failed to get language id " + ex.getMessage());
        }


        return lmap;
    }

    private void fetchPromotions() {
        Logger.logInfo("Fetching campaigns from server (getPromotions)");

        // Both success and failure end by starting a session timer, so the load chain always
        // finishes with one.
        EventTracker.getInstance().getPromotions(new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull JSONObject response, Map<String, List<String>> headers) {
                // Runs before the promotions are applied and catches its own errors, so a
                // malformed context never blocks them.
                showSimulateErrorDialog(response);
                PromotionRunner.getInstance();
                promotions = PromotionManager.getInstance();
                promotions.setPromoData2(response, false);
                startSessionTimer();
            }

            @Override
            public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                if (response == null)
                    response = new JSONObject();
                Logger.logError("httpCallCompletedWithError() promotion request went wrong. error: " + response.toString());
                // A failed fetch still reports completion to the snapshot of an existing promotion
                // manager.
                if (promotions != null) {
                    PromotionLoader snapshot = promotions.getPromoSnapshot();
                    if (snapshot != null)
                        snapshot.notifyDataFetched();
                }
                startSessionTimer();
            }
        });
    }

    /**
     * Builds a fresh timer each time and assigns it to the field. The goal tracker passed in is
     * the one current at the moment of the call.
     */
    private void startSessionTimer() {
        sessionTimer = new SessionTracker(SdkManager.this,
                SessionInfo.getFetchInterval(),
                appData != null ? appData.getFetchInterval() : 1800L,
                campaignSession);
        EventTracker.getInstance().onSessionStarted();
    }

    private void logAppData() {
        if (appData != null) {
            // getCaps is read without a null check. Missing cap keys print as Unknown.
            Logger.logInfo("App data loaded successfully:\n" +
                "Max impressions in a session: " + appData.getCaps().optString("max_session_imps", "Unknown") + "\n" +
                "Max impressions of trigger API in a session: " + appData.getCaps().optString("max_session_api_imps", "Unknown") + "\n" +
                "Max impressions of static campaigns in a session: " + appData.getCaps().optString("max_session_static_imps", "Unknown") + "\n" +
                "Power mode number of taps: " + appData.getNumOfTaps() + "\n" +
                "Power mode duration of tap: " + appData.getInterval() + "\n");
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Stops the timer before clearing it. It then resets tracking, drops the goal tracker and
     * current activity, and puts back the handler captured at construction.
     */
    public void stop() {

        if (sessionTimer != null) {
            sessionTimer.stopSession();
            sessionTimer = null;
        }

        started = false;
        resetTracking();
        campaignSession = null;
        currentActivity = new WeakReference<>(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    @Override
    public void onToggle(boolean isKeyboardShown) {
        setSessionExpired(isKeyboardShown);
    }

    public void setSessionExpired(boolean sessionExpired) {
        this.sessionExpired = sessionExpired;
    }

    public boolean isSessionExpired() {
        return sessionExpired;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Collects the msg of every promotion whose filter.pmode.status is FILTER as "- msg" followed
     * by two line separators, then dispatches them on the bus only if any were found. Example: two
     * such entries give a message of two lines, each followed by a blank line. A missing context
     * object is caught and logged by the outer catch. A failing entry ends the loop through the
     * inner catch, but messages already collected are still dispatched.
     */
    private void showSimulateErrorDialog(@NonNull JSONObject data) {
        try {
            JSONObject __ctx__ = data.optJSONObject("__ctx__");
            JSONObject promotions = __ctx__.optJSONObject("promotions");
            StringBuilder message = new StringBuilder();
            JSONArray names;

            try {
                names = promotions.names();
                if (names != null)
                    for (int i = 0; i < names.length(); i++) {
                        JSONObject filter = promotions.optJSONObject(((String) names.get(i))).optJSONObject("filter");
                        JSONObject pmods = filter.optJSONObject("pmode");

                        if (pmods != null) {
                            if (pmods.optString("status").equals("FILTER")) {
                                String campaignName = pmods.optString("msg");
                                message.append("- ").append(campaignName).append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                            }
                        }
                    }
            } catch (Exception ex) {
                Logger.printIfDebug(ex);
            }
            Logger.logDebug("simulate dialog \n" + message);
            if (message.length() != 0) {
                Bundle data1 = new Bundle();
                data1.putString("message", message.toString());
                BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", data1);
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Each of these getters falls back to a fixed default when no config is loaded: 5000 ms, 5
     * taps, then 5, 1000 and 10.
     */
    public int getPowerModeDurationMs() {
        return appData != null ? appData.getInterval() : 5000;
    }

    public int getPowerModeTaps() {
        return appData != null ? appData.getNumOfTaps() : 5;
    }

    public int getMaxSessionImps() {
        return appData == null ? 5 : appData.getOfflineDays();
    }

    public int getMaxStaticImps() {
        return appData == null ? 1000 : appData.getOfflineFiles();
    }

    public int getMaxApiImps() {
        return appData == null ? 10 : appData.getOfflineRecords();
    }

    /**
     * Appends and keeps duplicates.
     */
    public void addExcludedActivities(List<String> activities) {
        excludedActivities.addAll(activities);
    }

    /**
     * Returns the live list, so changes made by callers affect what this manager holds.
     */
    @NonNull
    public List<String> getExcludedActivities() {
        return excludedActivities;
    }

    /**
     * Stops sampling but keeps the tracker, which the next session timer built by
     * startSessionTimer still receives.
     */
    public void refreshSession() {
        if (campaignSession != null)
            campaignSession.stopSampling();
    }

    /**
     * Called by the session timer. From here on, crashes are uploaded before the previous handler
     * runs.
     */
    @Override
    public void onSessionStarted() {
        crashHandling = true;
    }

    /**
     * Clearing the current activity makes the next getCurrentActivity or start look it up again.
     */
    @Override
    public void onSessionStopped() {
        currentActivity = new WeakReference<>(null);
        crashHandling = false;
    }

}
