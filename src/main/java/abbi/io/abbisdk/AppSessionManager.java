/*
 * Tracks whether the app is in the foreground through Android activity lifecycle callbacks, and
 * turns that state into session starts and stops. A single instance registered by initialize keeps
 * a map of resumed flags keyed by activity class name and a static depth counter. A stop that
 * brings the depth to zero for the current activity marks the app as backgrounded and ends the
 * session. A resume at depth zero marks it foregrounded and opens a new session, unless a
 * configuration change is in progress. loadAppData stores the configuration, resets caches, starts
 * a session and loads promotions, either from local cache or from the server with translations
 * fetched first. A crash handler reports errors while a session is active and then passes them to
 * the handler it replaced.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session Manager that controls the life cycle of the sdk, binds to application lifecycle
 * methods.
 */
public class AppSessionManager implements ActivityWatcher.Listener,Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily inside the synchronized getInstance, so only one manager exists per process.
     */
    private static volatile AppSessionManager instance = null;
    /**
     * Held weakly so the manager never keeps a finished activity alive. stopSession sets the field
     * itself to null, and getCurrentActivity copes with that by looking the activity up again.
     */
    private WeakReference<Activity> currentActivity;
    private ServerClient serverClient;
    private ActivityTracker activityTracker;
    private PromotionManager promotionManager = null;
    private BroadcastReceiver configReceiver;
    /**
     * The app counts as backgrounded until a resume at depth zero calls setAppInBackground(false).
     */
    private boolean inBackground = true;
    private boolean initialized = false;
    /**
     * Set to true and false in the finally blocks of startSession and stopSession. The crash
     * handler and the background path read it.
     */
    private boolean sessionActive = false;
    private CampaignScheduler campaignScheduler;
    private EventTracker eventTracker;
    private AppData appData;
    private boolean debugMode = false;
    /**
     * Copied from isChangingConfigurations on each pause and cleared at the end of the next
     * resume. While it is true, a stop does not background the app and a resume does not start a
     * session, so a rotation keeps the same session.
     */
    private boolean changingConfigurations = false;
    /**
     * Captured in initialize. The crash handler chains to it and shutdown puts it back as the
     * default.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private boolean listenerReady = false;
    /**
     * Counts the activity classes that are currently resumed, with -1 meaning no resume seen yet.
     * Trace: first resume -1, skips the foreground check, is clamped to 0, then becomes 1. Leaving
     * the app goes 1 to 0 and backgrounds. Returning finds 0, foregrounds, then becomes 1.
     */
    private static int sessionDepth = -1;
    /**
     * Keyed by simple class name, so two live instances of one activity class count once. The
     * value stays true from resume until stop.
     */
    private SimpleArrayMap<String, Boolean> activityStates;
    /**
     * Grows with every addCustomTags call; duplicates are kept.
     */
    private List<String> customTags = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized AppSessionManager getInstance() {
        if (instance == null) {
            instance = new AppSessionManager();
        }

        return instance;
    }

    private AppSessionManager() {
        // Starts as an empty reference so currentActivity.get() can be called before any lifecycle
        // callback has run.
        currentActivity = new WeakReference<>(null);
    }

    public void startTracking() {
        // activityTracker is only created in initialize, so this needs initialize to have run
        // first.
        activityTracker.reset();
    }

    public void stopTracking() {
        activityTracker.reset();
    }



    /**
     * Initialize Session/Event Cores
     */
    public void initialize(String projectId,String appToken, Application application) {
        SdkLogger.info("App Inspector Started");

        serverClient = ServerClient.getInstance();
        // Captures whatever default handler is installed at this moment, so the crash handler can
        // chain to it and shutdown can restore it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        activityTracker = new ActivityTracker(ContextProvider.getContext());
        // Unregistering first means a repeated initialize leaves exactly one registration of these
        // callbacks.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
        initialized = true;
        PageInfoManager.getInstance().setPageInfo(projectId,appToken);
        // The null check keeps a second initialize from registering another receiver for
        // configuration changes.
        if (configReceiver == null) {
            configReceiver = new ConfigurationChangeReceiver();
            ContextProvider.getContext().registerReceiver(configReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        }
        // Created once and kept across re-initialize, so the per-class resumed flags stay in step
        // with the static depth.
        if (activityStates == null) {
            activityStates = new SimpleArrayMap<>();
        }

        // If an activity was already recorded, replays its resume so tracking starts without
        // waiting for the next lifecycle callback.
        if (currentActivity != null && currentActivity.get() != null) {
            onActivityResumed(currentActivity.get());
        }
    }

    /**
     * Reports the crash to the server while a session is active, then hands it to the previous handler
     * @param thread thread
     * @param exc exc
     */
    private void handleUncaughtException(Thread thread, Throwable exc) {
        SdkLogger.logException(exc);
        SdkLogger.error("==ERR Failed to init handleUncaughtException " + exc.getLocalizedMessage());
        try {
            // Crashes are reported only while a session is open; outside a session they are only
            // logged.
            if (sessionActive && serverClient != null) {
                serverClient.reportCrash(thread, exc);
            }
            // The one-second pause runs whether or not a report was sent, and it delays the
            // hand-off to the previous handler.
            Thread.sleep(1000);
        } catch (Exception ignored) {
            // the previous handler is still called in finally
        } finally {
            if (this.defaultExceptionHandler != null) {

                this.defaultExceptionHandler.uncaughtException(thread, exc);
            } else {

                // With no earlier handler to pass to, the process exits with status 1.
                System.exit(1);
            }

        }
    }

    /**
     * Installs the sdk's own exception handler
     */
    public void installExceptionHandler() {
        // Replaces the process-wide default handler. shutdown restores the one captured in
        // initialize.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exc) {
                handleUncaughtException(thread,exc);
            }
        });
    }


    public AppData getAppData() {
        return appData;
    }

    /**
     * Minimal Recommended Activity Lifecycle Methods Implementation
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        SdkLogger.info("onActivityCreated : "   + activity.getClass().getName());
        // Records the activity as current from creation, before it resumes.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SdkLogger.info("onActivityDestroyed : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        SdkLogger.info("onActivityStarted : " + activity.getClass().getName());
        try {
            // The extra is added after processing and marks the intent as handled, so starting the
            // same activity again does not process the same intent twice.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                IntentProcessor.process(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception ex) {
            // Failures reading the intent are logged and swallowed so lifecycle dispatch carries
            // on.
            SdkLogger.error("cant handle with getIntent " + ex);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String activityClassNameStopped = activity.getClass().getSimpleName();
            // Decrements only when this class is marked as resumed. A stop for a class never
            // counted, or already stopped, leaves the depth unchanged.
            if (activityStates != null && activityStates.containsKey(activityClassNameStopped) && activityStates.get(activityClassNameStopped)) {
                sessionDepth--;
                activityStates.put(activityClassNameStopped, false);
            }

            SdkLogger.debug("onActivityStopped-- sessionDepth : " + sessionDepth + "");

            if (!changingConfigurations) {
                // Example: A resumed (depth 1), B resumes (2, now current), A stops (1), the user
                // leaves and B stops (0, B is current), so the app is backgrounded. The activities
                // are compared by their toString values.
                if (sessionDepth == 0 && currentActivity.get() != null && activity.toString().equals(currentActivity.get().toString())) {
                    setAppInBackground(true);
                }
            }
            SdkLogger.info("onActivityStopped : " + activity.getClass().getName());

        } catch (Exception exc) {
            SdkLogger.errorFormat("Error: %s", exc.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            currentActivity = new WeakReference<>(activity);
            String activityClassNameResumed = activity.getClass().getSimpleName();
            String activityCanonicalName = activity.getClass().getCanonicalName();
            SdkLogger.debug("onActivityResumed -- sessionDepth :  " + sessionDepth + "");

            // Activities of this ad class are left out of the tracker but still count toward the
            // depth.
            if (!"com.google.android.gms.ads.AdActivity".equals(activityCanonicalName) && activityTracker != null) {
                activityTracker.onActivityResumed(activity);
            }

            if (!changingConfigurations && sessionDepth == 0) {

                setAppInBackground(false);
            }

            // Lifts the first-ever value of -1 to 0 only after the foreground check. The very
            // first resume therefore does not start a session; loadAppData's startSession opens
            // the first one.
            if (sessionDepth < 0) {
                sessionDepth = 0;
            }
            ServerClient.getInstance().setCurrentActivity(currentActivity.get());
            SdkBus.getInstance().post("walkme.sdk.ACTIVITY_RESUMED", null);

            // A class never seen gives null, and a stopped class gives false; both count as a new
            // resume, so the depth rises once per class per resume and stop cycle.
            Boolean alreadyResumed = activityStates.get(activityClassNameResumed);
            if (alreadyResumed == null || !alreadyResumed) {
                activityStates.put(activityClassNameResumed, true);
                sessionDepth++;
            }
            SdkLogger.debug("onActivityResumed-- sessionDepth :  " + sessionDepth + "");
            // Cleared after both checks, so a configuration change covers exactly one stop and
            // resume pair.
            changingConfigurations = false;

            // Register this manager as listener for the resumed activity
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // Registration with ActivityWatcher is skipped below API 16.
                ActivityWatcher.watch(currentActivity, this);
            }

        } catch (Exception exc) {
            SdkLogger.errorFormat("Error: %s", exc.toString());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String activityCanonicalName = activity.getClass().getCanonicalName();
            SdkLogger.debugFormat("onActivityPaused() for activity: %s", activityCanonicalName);

            SdkBus.getInstance().post("walkme.sdk.ACTIVITY_PAUSED", null);

            if (!"com.google.android.gms.ads.AdActivity".equals(activityCanonicalName) && activityTracker != null) {
                activityTracker.onActivityPaused(activity);
            }

            // Recorded so that the following stop and resume can tell whether this pause was part
            // of a configuration change.
            changingConfigurations = activity.isChangingConfigurations();

        } catch (Exception exc) {
            SdkLogger.errorFormat("Error: %s", exc.toString());
        }
    }

    public void setCurrentActivity(Activity activity){
        // A null argument is ignored, so a failed lookup never clears the activity already
        // recorded.
        if(activity!=null){
            currentActivity = new WeakReference<>(activity);
        }
    }

    public Activity getCurrentActivity() {
        // Falls back to SdkUtils when the reference was cleared or set to null by stopSession, and
        // stores the result when it is non-null.
        if ((currentActivity == null || currentActivity.get() == null)) {
            Activity activity = SdkUtils.getCurrentActivity();
            setCurrentActivity(activity);
            return activity;
        }

        return currentActivity.get();
    }

    /**
     * Reads the window manager's private mGlobal.mViews through reflection and adds one for each
     * root view whose tree holds a dialog title, starting from 1. Example: the activity window
     * plus two dialogs gives 3. If reflection fails, the count reached so far is returned.
     */
    public int getViewRootViewsCount() {
        int dialogsCount = 1;
        try {
            //reflection technique
            Object object = (ABBI.getApp()).getSystemService("window");
            Field fieldmGlobal = object.getClass().getDeclaredField("mGlobal");
            fieldmGlobal.setAccessible(true);
            Object mGlobal;
            mGlobal = fieldmGlobal.get(object);
            Field fieldmTemp = mGlobal.getClass().getDeclaredField("mViews");
            fieldmTemp.setAccessible(true);
            Object viewRoots = fieldmTemp.get(mGlobal);
            if (viewRoots == null) {
                return dialogsCount;
            } else {
                // The view list is accepted either as an array or as an ArrayList; any other type
                // leaves the count at 1.
                if (viewRoots instanceof Object[]) {
                    for (int i = 0; i < ((Object[]) viewRoots).length; i++) {
                        if (containsDialogTitle((View) ((Object[]) viewRoots)[i]) == true) {
                            dialogsCount++;
                        }
                    }
                } else if (viewRoots instanceof ArrayList<?>) {
                    for (int i = 0; i < ((ArrayList<View>) viewRoots).size(); i++) {
                        if (containsDialogTitle((View) ((ArrayList<View>) viewRoots).get(i)) == true) {
                            dialogsCount++;
                        }
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            SdkLogger.error("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            SdkLogger.error("===ERR IllegalAccessException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (Exception e) {
            SdkLogger.error("===ERR Exception on getViewRootViewsCount " + e.getLocalizedMessage());
        }
        return dialogsCount;
    }


    /**
     * Breadth-first search that tests only the descendants of the root, matching on the child's
     * toString text.
     */
    private boolean containsDialogTitle(View view) {
        //check whether this view tree contains a dialog title
        ArrayList<View> viewTree = new ArrayList<>();
        viewTree.add(view);
        do {
            // Removing from the front and appending children at the back gives the breadth-first
            // order.
            View viewObj = viewTree.remove(0);
            if (viewObj instanceof ViewGroup) {
                ViewGroup viewgroup = (ViewGroup) viewObj;
                for (int i = 0; i < viewgroup.getChildCount(); i++) {
                    View child = viewgroup.getChildAt(i);
                    if (child.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    }
                    viewTree.add(child);
                }
            }
        } while (viewTree.isEmpty() == false);
        return false;
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        SdkLogger.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    /**
     * Stores the app data, starts the session and loads promotions from cache or server
     *
     * @param appData app data
     */
    public void loadAppData(AppData appData, boolean cacheTranslation) {
        this.appData = appData;
        logAppDataLoaded();
        // Flags and caches are reset before the new campaigns and tracking config are set up, so
        // state from earlier app data is not reused.
        RuntimeFlags.getInstance().reset();
        ElementCache.getInstance().reset();
        RuleCache.getInstance().reset();
        // Without campaigns the scheduler keeps its earlier value, and refreshCampaigns does
        // nothing while it is null.
        if (this.appData.getCampaigns() != null) {
            campaignScheduler = new CampaignScheduler(appData);
            new CampaignLoader().load(appData.getCampaigns(), appData.getCampaignSettings());
        }

        if (this.appData.getTrackingConfig() != null) {
            eventTracker = new EventTracker(appData.getTrackingConfig());
        }

        // The session starts here whatever the lifecycle depth is.
        startSession();

        // The cache path applies cached translations before loading cached promotions and returns
        // without any server call. A load failure is logged.
        if (cacheTranslation && !RuntimeFlags.getInstance().isCacheDisabled()) {
            try {
                JSONObject promotionData = LocalCache.getInstance().getJson("PROMOTION_DATA");
                promotionManager = PromotionManager.getInstance();
                if (LocalCache.getInstance().getJson("TRANSLATION_DATA") != null) {
                    TranslationManager.getInstance().setTranslations(LocalCache.getInstance().getJson("TRANSLATION_DATA"));
                }
                promotionManager.loadPromotions(promotionData, true);

            } catch (Exception ex) {
                SdkLogger.error(ex.getLocalizedMessage());
            }

            return;
        }

        // Without the cache path, translations are fetched and then promotions, in that order.
        fetchMultiLanguageMap();
    }

    /**
     * Both callbacks go on to fetchPromotions, so a failed translation request never blocks
     * campaigns. A successful response is written to the cache unless cache writes are disabled,
     * and a later load with caching then uses it.
     */
    private void fetchMultiLanguageMap() {
        // If multi language enabled, fetch translations map before checking campaigns
        if (AppSessionManager.getInstance().getAppData().isMultiLanguageEnabled() && AppSessionManager.getInstance().getAppData().getMultilangUrl() != null) {
            SdkLogger.info("Fetching multi language map");
            serverClient.fetchTranslations(AppSessionManager.getInstance().getAppData().getMultilangUrl(), new HttpCallback() {
                @Override
                public void onCompletedWithOk(JSONObject response, Map<String, List<String>> headers) {
                    SdkLogger.debug("Fetching multi language map - httpCallCompletedWithOk");
                    if (response != null) {
                        promotionManager = PromotionManager.getInstance();
                        TranslationManager.getInstance().setTranslations(response);
                        if (!RuntimeFlags.getInstance().isCacheWriteDisabled()) {
                            LocalCache.getInstance().put("TRANSLATION_DATA", response.toString());
                        }

                    }

                    fetchPromotions();
                }

                @Override
                public void onCompletedWithError(JSONObject error) {
                    SdkLogger.error("Fetching multi language map - httpCallCompletedWithError");
                    fetchPromotions();
                }
            });

        } else {
            fetchPromotions();
        }
    }

    private void fetchPromotions() {
        SdkLogger.info("Fetching campaigns from server (getPromotions)");
        // On success, filtered campaigns are reported before the response is loaded with the
        // from-cache flag false. On failure, the campaign handler is told through onFetchFailed.
        serverClient.fetchPromotions(new HttpCallback() {
            @Override
            public void onCompletedWithOk(JSONObject response, Map<String, List<String>> headers) {
                reportFilteredCampaigns(response);
                promotionManager = PromotionManager.getInstance();
                promotionManager.loadPromotions(response, false);
            }

            @Override
            public void onCompletedWithError(JSONObject error) {
                if (error == null) {
                    // A null error is replaced with an empty object so the log line can call
                    // toString.
                    error = new JSONObject();
                }
                SdkLogger.error("httpCallCompletedWithError() promotion request went wrong. error: " + error.toString());
                promotionManager = PromotionManager.getInstance();

                promotionManager.getCampaignHandler().onFetchFailed();
            }
        });
    }

    private void logAppDataLoaded() {
        // optString with the "Unknown" default prints a placeholder instead of throwing when a
        // settings key is missing.
        SdkLogger.info("App data loaded successfully:\n" +
                "Max impressions in a session: " + appData.getSettings().optString("max_session_imps", "Unknown") + "\n" +
                "Max impressions of trigger API in a session: " + appData.getSettings().optString("max_session_api_imps", "Unknown") + "\n" +
                "Max impressions of static campaigns in a session: " + appData.getSettings().optString("max_session_static_imps", "Unknown") + "\n" +
                "Max impressions of happy moment campaigns in a session: " + appData.getSettings().optString("max_session_happy_moment_imps", "Unknown") + "\n" +
                "Power mode number of taps: " + appData.getNumOfTaps() + "\n" +
                "Power mode duration of tap: " + appData.getPowerModeIntervalMs() + "\n");
    }


    /**
     * Publish onBackground/onForegroundEvent
     *
     * @param inBackground boolean
     */
    private synchronized void setAppInBackground(boolean inBackground) {
        SdkLogger.debug("setAppInBackground");
        this.inBackground = inBackground;
        AppStateStore.getInstance().setInBackground(inBackground);
        if (inBackground) {
            if (sessionActive) {
                // The server is told the app went to the background before the session is stopped.
                ServerClient.getInstance().onAppBackground();
                stopSession();
            }
        } else {
            Bundle data = new Bundle();
            data.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            SdkBus.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", data);
            PageInfoManager.getInstance().refresh();
            startSession();
            ServerClient.getInstance().onAppForeground();
        }
    }

    /**
     * Ends the current session
     */

    private void stopSession() {
        // Posts the not-in-foreground event first, then stops tracking, drops the current activity
        // and stores the end time in epoch milliseconds. Errors and exceptions are logged, and
        // sessionActive is still set to false.
        Bundle data = new Bundle();
        data.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        SdkBus.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", data);

        SdkLogger.debug("stopSession");
        try {
            SessionTracker.getInstance().stop();
            currentActivity = null;
            ServerClient.getInstance().onSessionStopped();

            AppStateStore.getInstance().put(AppStateStore.DEFAULT_SCOPE, "user.last_session_end_ts", System.currentTimeMillis());

        } catch (Exception | Error exc) {
            SdkLogger.error("stopSession " + exc.getLocalizedMessage());
        } finally {
            sessionActive = false;
        }
    }

    private void startSession() {
        SdkLogger.debug("startSession");
        SdkLogger.debug("##### New Session #####");

        try {
            // serverClient is only set by initialize. Whatever the outcome, the finally block
            // marks the session as active.
            serverClient.onSessionStarted();
            SessionTracker.getInstance().start();
        } catch (Exception | Error exc) {
            SdkLogger.error("startSession " + exc.getLocalizedMessage());
        } finally {
            sessionActive = true;
        }
    }


    /**
     * @return true if sdk initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * sdk shutdown
     */
    public void shutdown() {
        // Stops the session, resets the tracker, drops the scheduler so refreshCampaigns becomes a
        // no-op, and restores the captured crash handler.
        stopSession();
        initialized = false;
        stopTracking();
        campaignScheduler = null;
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    /**
     * @param debugMode true if the sdk was initialized with debug
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * @return true is init with debug
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * @param listenerReady boolean
     */
    @Override
    public void setListenerReady(boolean listenerReady) {
        // Called through ActivityWatcher.Listener.
        this.listenerReady = listenerReady;
    }

    /**
     * @return true if the listener is ready
     */
    public boolean isListenerReady() {
        return listenerReady;
    }


    private void reportFilteredCampaigns(JSONObject response) {
        // Reads __ctx__.promotions from the response; this lookup sits outside the try block.
        JSONObject promotions = response.optJSONObject("__ctx__").optJSONObject("promotions");
        StringBuilder message = new StringBuilder();

        try {
            JSONArray campaignNames = promotions.names();
            if (campaignNames != null) {
                for (int i = 0; i < campaignNames.length(); i++) {
                    JSONObject campaignObj = promotions.optJSONObject((String) campaignNames.get(i));
                    JSONObject filterInfo = campaignObj.optJSONObject("filter").optJSONObject("pmode");

                    // Only campaigns whose filter.pmode.status is FILTER are collected. Example:
                    // two such campaigns a and b give "- a", two line separators, "- b", two line
                    // separators.
                    if (filterInfo != null && filterInfo.optString("status").equals("FILTER")) {
                        String campaignName = filterInfo.optString("msg");
                        message.append("- ");
                        message.append(campaignName);
                        message.append(System.getProperty("line.separator"));
                        message.append(System.getProperty("line.separator"));
                    }
                }
            }
        } catch (Exception exc) {
            SdkLogger.logException(exc);
        }

        SdkLogger.debug("simulate dialog \n" + message);
        // The bus event is posted only when at least one campaign was filtered.
        if (message.length() != 0) {
            Bundle data = new Bundle();
            data.putString("message", message.toString());

            SdkBus.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", data);
        }

    }

    // Power mode API
    public int getPowerModeTapDuration() {
        // Each power mode getter returns its fixed default until loadAppData has stored app data:
        // 5000, 5, 5, 1000 and 10 in order.
        if (appData != null)
            return appData.getPowerModeIntervalMs();
        return 5000;
    }

    public int getPowerModeTapCount() {
        if (appData != null)
            return appData.getNumOfTaps();
        return 5;
    }

    public int getPowerModeMinTaps() {
        if (appData == null)
            return 5;
        return appData.getOfflineDays();
    }

    public int getPowerModeResetDelay() {
        if (appData == null)
            return 1000;
        return appData.getOfflineFiles();
    }

    public int getPowerModeMaxTaps() {
        if (appData == null)
            return 10;
        return appData.getOfflineRecords();
    }

    // Tags API
    public void addCustomTags(List<String> list) {
        // Appends without deduplicating, so repeated calls can store the same tag more than once.
        customTags.addAll(list);
    }

    public List<String> getCustomTags() {
        // Returns the live list, so changes made by a caller change the stored tags.
        return customTags;
    }

    // Campaign API
    public void refreshCampaigns() {
        // The scheduler exists only after loadAppData with campaigns and before shutdown.
        if (campaignScheduler != null) {
            campaignScheduler.refresh();
        }
    }
}
