/*
 * Gathers SDK analytics and sends them to a stats server: session, lifecycle, goal, interaction
 * and screen-transition events, plus a users record and error logs. It also fetches app, promotion
 * and translation data. A single shared instance keeps the navigation history (recent view and
 * action paths, per-view visit counts, previous and pending view). Each outgoing event gets that
 * history, the current mode and user data added to it. Events that fail to send are queued in an
 * offline cache. When a data-fetched broadcast arrives, the cache is drained one batch at a time
 * on a serial executor. Screen changes come from activity or list or tab callbacks, explicit
 * screen names and the JS bridge listener, and all of them end in handleViewTransition.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives bus broadcasts so it can drain the offline cache and attach itself to the JS bridge,
 * and receives screen callbacks from that bridge once attached.
 */
public class EventTracker implements BroadcastBus.BroadcastListener, WMJsBridgeInterface.ScreenListener
{
    /**
     * Each value's string is sent as the "type" field of an event payload and is also what
     * postEvent looks up in the excluded-activities list.
     */
    public enum EventType
    {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element"),
        OB_ITM_COMPLETED("ob_itm_completed"),
        PROMO_REQ("promo_req"),
        PROMO_REQ_FAILED("promo_req_failed");

        private final String value;

        EventType(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Internal enum used for composing the event label
     */
    public enum ElementType
    {
        /**
         * Each tag is wrapped in '@' by getTag and placed between the view checksum and the
         * element checksum of an interaction label.
         */
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String tag;

        ElementType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return '@' + tag + '@';
        }

        public static ElementType fromView(View view) {
            // Button is tested inside the TextView branch because an Android Button is a TextView
            // subclass, so a Button maps to BUTTON and other TextViews to TEXT; unmatched views
            // fall back to VIEW.
            if (view instanceof TextView) {
                if (view instanceof Button) {
                    return BUTTON;
                }
                return TEXT;
            } else if (view instanceof ImageView) {
                return IMAGE;
            } else if (view instanceof WebView) {
                return WEBVIEW;
            }
            return VIEW;
        }
    }

    /**
     * Guards the first creation of the singleton in getInstance.
     */
    private static final Object instanceLock = new Object();
    /**
     * Set only through setEnabled; while false, postEvent drops every event, but sendUsers and
     * sendErrorLog still send.
     */
    private boolean sdkEnabled = false;
    public AbbiApiClient eventManager;
    /**
     * Last 20 visited views, each named by the CRC32 of its full path, with seconds spent filled
     * in when the next transition happens.
     */
    private ArrayList<PathElement> viewPath;
    /**
     * Last 20 interactions, each labelled by createInteractionLabel and stamped with the session
     * duration at the moment of the interaction.
     */
    private ArrayList<PathElement> actionPath;
    /**
     * Visit count per full view path, read by isViewSeenBefore; the current view's own visit is
     * already counted.
     */
    private HashMap<String, Integer> viewCounts;
    private ScreenPathTracker viewTracker;

    /**
     * Path of the view left by the last transition; sent as from_view and prev_view.
     */
    @Nullable
    private String fromView;

    /**
     * Holds the full path captured just before the tracker is changed, so handleViewTransition can
     * tell whether the path really moved.
     */
    @Nullable
    private String toView;

    /**
     * Incremented per view added to viewPath and decremented when the oldest one is trimmed; reset
     * to 0 on session start and sent as views_cnt.
     */
    private int viewsCount;
    private OfflineEventCache offlineStore;
    /**
     * Number of consecutive resends of the current offline batch; shared across batches and reset
     * to 0 after any successful batch.
     */
    private int retryCount;
    @Nullable
    private static volatile EventTracker instance;

    /**
     * Holds whether a screen change is pending, so setScreenChanged broadcasts only when the flag
     * turns from false to true.
     */
    private AtomicBoolean screenChanged = new AtomicBoolean(false);

    /**
     * Double-checked locking: the volatile read avoids taking the lock once an instance exists,
     * and the second read under the lock stops two threads from both constructing one.
     */
    @NonNull
    public static EventTracker getInstance() {
        EventTracker result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new EventTracker();
                }
            }
        }
        return result;
    }

    public static void reset() {
        // Clearing the field first makes getInstance build a fresh tracker with a new client and
        // empty paths and counts.
        instance = null;
        getInstance();
    }

    private EventTracker() {
        init();
    }

    private void init() {
        // Rebuilds the client, paths, counts and view tracker; restart calls this too, so all
        // navigation history is dropped.
        eventManager = new AbbiApiClient();
        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();
        viewTracker = new ScreenPathTracker();
        // Counts the tracker's initial path as one visit, so isViewSeenBefore treats the starting
        // view as seen once.
        incrementViewCount(viewTracker.getFullPath());
        // Starts from_view as an empty string rather than null.
        fromView = "";
        viewsCount = 0;
        retryCount = 0;

        // Registers for the two bus keys handled in onBroadcast; the registration happens on every
        // init, so restart repeats it.
        BroadcastBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");

        // The offline cache is only created when missing, so queued events survive restart; its
        // three limits come from SdkManager at that moment.
        if (offlineStore == null) {
            initOfflineStore();
        }
    }

    private void initOfflineStore() {
        int maxSessionImps = SdkManager.getInstance().getMaxSessionImps();
        int maxStaticImps = SdkManager.getInstance().getMaxStaticImps();
        int maxApiImps = SdkManager.getInstance().getMaxApiImps();
        offlineStore = new OfflineEventCache(maxSessionImps, maxStaticImps, maxApiImps);
    }

    @Override
    public void onBroadcast(String key, @Nullable Bundle data) {
        // A data-fetched broadcast starts draining the offline cache; a bridge-loaded broadcast
        // subscribes this tracker to web page screen changes.
        switch (key) {
            case "walkme.sdk.DATA_FETCHED":
                sendStoredEvents();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                WebViewBridge.getInstance().addScreenListener(this);
                break;
            default:
                break;
        }
    }

    private void sendStoredEvents() {
        // Runs on the serial executor so batch reads never overlap; a read or send exception is
        // logged and ends this round of draining.
        AsyncExecutor.executeSerial(new Runnable()
        {
            @Override
            public void run() {
                try {
                    if (offlineStore != null) {
                        // A null batch means nothing is stored, which is what ends the chain
                        // started by the success callback below.
                        final JSONArray events = offlineStore.readOldestBatch();
                        if (events != null) {
                            sendEventBatch(events);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("failed to sendEventsStored "+e.getMessage());
                }
            }
        });
    }

    private void sendEventBatch(final JSONArray events) {
        // Drains the cache one batch at a time: success deletes the oldest file and schedules the
        // next read, so batches leave in order until none remain.
        eventManager.sendPostToStats(events, eventManager.getStatsBaseUrl() + "events", new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                offlineStore.deleteOldestFile();
                retryCount = 0;
                sendStoredEvents();
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                // Resends the same batch only when the failure carries a JSON body, at most 5
                // times in a row; with no body, or after the fifth retry, the batch stays stored
                // for the next data-fetched broadcast.
                if (json != null && retryCount < 5) {
                    retryCount++;
                    sendEventBatch(events);
                }
            }
        });
    }


    /**
     * Resets history through init and then records the fresh tracker's current view as the first
     * entry of viewPath.
     */
    public void restart() {
        init();
        addViewToPath();
    }

    public void refreshViewTracker() {
        // Replaces the tracker without clearing counts or paths, so the new tracker's path gets
        // one more visit added to any earlier count.
        viewTracker = new ScreenPathTracker();
        incrementViewCount(viewTracker.getFullPath());
    }

    /**
     * @return the current view
     */
    public String getCurrentView() {
        return viewTracker.getFullPath();
    }

    /**
     * Returns false for null or empty names and when comparing throws, so it answers true only for
     * an exact match with the current full path.
     */
    public boolean isCurrentView(@Nullable String viewName) {
        try {
            if (TextUtils.isEmpty(viewName)) {
                return false;
            }
            return viewName.equals(getCurrentView());
        } catch (Exception e) {
            Logger.logError("failed to check screen "+e.getMessage());

            return false;
        }
    }

    public AbbiApiClient getEventManager() {
        return eventManager;
    }

    /**
     * Increase the number of times we have been visiting this view
     *
     * @param viewName the name of the visited view
     */
    private void incrementViewCount(String viewName) {
        // A missing or non-positive count restarts at 1, otherwise it goes up by one; for example,
        // visiting "Main" three times leaves 3.
        Integer currentCount = viewCounts.get(viewName);
        if (currentCount == null || currentCount < 1) {
            viewCounts.put(viewName, 1);
        } else {
            viewCounts.put(viewName, (currentCount + 1));
        }
    }

    /* ========================================================================================== */
    /* Goal event */
    /* ========================================================================================== */

    public void sendGoalReached(final String goalName, @Nullable JSONObject attributes, final String trigger) {
        // In recovery state the goal is also broadcast under the simulate-goal key, before the
        // normal GOAL event is built and posted.
        try {
            if (SessionStateManager.getInstance().isRecoveryState()) {
                final Bundle data = new Bundle();
                data.putString("goalName", goalName);
                BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", data);
            }

            if (attributes == null) {
                attributes = new JSONObject();
            }
            // The goal fields are first gathered in their own object and then copied into a fresh
            // copy of the user JSON. The attributes object stays nested under "__attributes__",
            // while goal_id and trigger are copied as strings.
            final JSONObject goal = new JSONObject();
            goal.put("__attributes__", attributes);
            goal.put("goal_id", goalName);
            if (trigger != null)
                goal.put("trigger", trigger);

            // create a new object for all to avoid saving other attributes
            final JSONObject json = UserData.getInstance().toJson();

            for (Iterator<String> iter = goal.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (key.equals("__attributes__")) {
                    json.put("__attributes__", goal.optJSONObject("__attributes__"));

                } else {
                    // optString turns every non-attribute value into a string, with "-1" used as
                    // the fallback when a key has no value.
                    json.put(key, goal.optString(key, "-1"));
                }
            }

            postEvent(EventType.GOAL, json);

            // Recorded only after the event is posted, and only when UserData has a current ad.
            final AdConfig ad = UserData.getInstance().getCurrentAd();
            if (ad != null) {
                ad.getGoals().add(goalName);
            }

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * The revision id is sent as promotion_id and the item ID as goal_id; a JSON error is logged
     * and no event is posted.
     */
    public void sendOnboardingCompleted(String ID, Long revisionId, String trigger) {
        try {
            final JSONObject onboardingItem = new JSONObject();
            onboardingItem.put("promotion_id", revisionId);
            onboardingItem.put("goal_id", ID);
            onboardingItem.put("trigger", trigger);

            postEvent(EventType.OB_ITM_COMPLETED, onboardingItem);

        } catch (Exception e) {
            Logger.logError("failed to send OB event "+e.getMessage());
        }
    }

    public void onSessionStarted() {
        // Resets the view counter before posting, so the SESSION_STARTED event already carries
        // views_cnt 0, while the older viewPath entries are kept.
        viewsCount = 0;
        postEvent(EventType.SESSION_STARTED, null);
    }

    public void onSessionStopped() {
        postEvent(EventType.SESSION_STOPPED, null);
    }

    public void onAppEnteredBg() {
        postEvent(EventType.APP_ENTERED_BG, null);
    }

    public void onAppEnteredFg() {
        postEvent(EventType.APP_ENTERED_FG, null);
    }

    /**
     * sendEvent and recordEvent both call postEvent directly, so they share its enabled and
     * exclusion checks.
     */
    public void sendEvent(EventType event, JSONObject params) {
        postEvent(event, params);
    }

    public void recordEvent(EventType event, JSONObject params) {
        postEvent(event, params);
    }

    /**
     * Builds and sends one event, with the extra params added last. It is dropped when the SDK is
     * disabled, or when app data exists and its excluded-activities list contains the event's type
     * string.
     */
    @SuppressWarnings("WeakerAccess")
    private void postEvent(final EventType event, @Nullable JSONObject params) {
        final AdConfig ad = SdkManager.getInstance().getAppData();
        if (!sdkEnabled || (ad != null && SdkManager.getInstance().getExcludedActivities().contains(event.getValue()))) {
            return;
        }

        // create a new object for all to avoid saving other attributes
        final JSONObject payload = UserData.getInstance().toJson();
        try {
            // Mode checks run in a fixed order: connected wins over recovery, and recovery wins
            // over active. Only when none of them holds is the mode "player".
            if (SessionStateManager.getInstance().isConnected()) {
                payload.put("mode", "pm_preview");
            } else if (SessionStateManager.getInstance().isRecoveryState()) {
                payload.put("mode", "pm_simulate");
            } else if (SessionStateManager.getInstance().isActive()) {
                payload.put("mode", "pm");
            } else {
                payload.put("mode", "player");
            }
            payload.put("type", event.getValue());
            payload.put("to_view", viewTracker.getFullPath());
            payload.put("from_view", fromView);
            payload.put("views_cnt", viewsCount);
            // Both paths are encoded as "name:seconds" pairs separated by '|' and cut to 250
            // characters by getCodedPath.
            payload.put("path", getCodedPath(viewPath));
            payload.put("action_path", getCodedPath(actionPath));
            if (ad != null) {
                // Sends only the last 20 goals, joined with '|'.
                payload.put("goals", JsonUtils.joinLastItems(ad.getGoals(), 20, "|"));
            }
            // Seconds since the last transition, because updateTimeInView moves the session index
            // forward after each view change.
            payload.put("view_duration", getViewDuration());
            payload.put("offline", "0");
            payload.put("multi_lang", UserData.getInstance().getLanguage());
            if (params != null) {
                // Caller params are added last, so a param with the same key as a built-in field,
                // such as "type", replaces it.
                for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    payload.put(key, params.opt(key));
                }
            }
        } catch (Exception e) {
            // A failure while filling the payload is only logged, and the partly filled payload is
            // still sent.
            Logger.logError(e.toString());
        }
        eventManager.sendPostToStats(payload, eventManager.getStatsBaseUrl() + "events", new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logInfo("\"%s\" event was sent to server", event.getValue());

                // Going to background flushes the offline cache whether or not this event got
                // through, so the failed payload added just before is included.
                if (event == EventType.APP_ENTERED_BG) {
                    offlineStore.flush();
                }
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("Couldn't send \"%s\" event to server", event.getValue());
                // A failed event is queued as built, including its "offline" value of "0".
                offlineStore.addEvent(payload);

                if (event == EventType.APP_ENTERED_BG) {
                    offlineStore.flush();
                }
            }
        });

        // also send users event
        sendUsers(null);
    }

    /* ========================================================================================== */
    /* Users event */
    /* ========================================================================================== */

    public void sendUsers(@Nullable final ResponseCallback callback) {
        // create a new object for all to avoid saving other attributes
        final JSONObject userString = UserData.getInstance().toJson();
        try {
            // attachAttributes adds the user attributes to a fresh copy of the user JSON; a null
            // result, or "users" being excluded, skips the request.
            final JSONObject users = UserData.getInstance().getAttributes().attachAttributes(userString);
            if (users == null || SdkManager.getInstance().getExcludedActivities().contains("users")) {
                return;
            }

            eventManager.sendPostToStats(users, eventManager.getStatsBaseUrl() + "users", new ResponseCallback()
            {
                @Override
                public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                    Logger.logInfo("\"users\" event was sent to server (atts: %s)", UserData.getInstance().getAttributes().getAttributesMap());

                    if (callback != null) {
                        callback.onSuccess(json, headers);
                    }
                }

                @Override
                public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                    Logger.logError("send \"users\" FAILED");
                    // Queues the users payload offline and passes the failure on to the caller
                    // with a null body.
                    offlineStore.addEvent(users);
                    if (callback != null) {
                        callback.onFailure(null, error);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    public void sendErrorLog(final Thread thread, final Throwable throwable) {

        // create a new object for all to avoid saving other attributes
        JSONObject json = UserData.getInstance().toJson();
        try {
            // Every payload field is set inside one try, so a failure midway leaves later fields
            // unset but still sends what was set.
            json.put("thread", thread);
            json.put("log_type", "Error");
            json.put("msg_type", throwable.getClass().getName());
            json.put("msg_name", throwable.getMessage());
            json.put("view_duration", getViewDuration());
            final StringBuilder sb = new StringBuilder();

            // Joins at most the first 20 stack frames, each followed by "-->"; with three frames
            // a, b and c the text is "a-->b-->c-->".
            for (int i = 0; i < 20 && i < throwable.getStackTrace().length; i++) {
                sb.append(throwable.getStackTrace()[i]).append("-->");
            }

            json.put("msg_content", sb.toString());
            json.put("cur_view", viewTracker.getFullPath());
            json.put("prev_view", fromView);
            json.put("path", getCodedPath(viewPath));
            json.put("action_path", getCodedPath(actionPath));
        } catch (Exception e) {
            Logger.printIfDebug(e);
            Logger.logError("==ERR Failed to send error log " + throwable.getLocalizedMessage());
        }

        // Error logs go to the "logs" endpoint and are not queued offline when sending fails.
        eventManager.sendPostToStats(json, eventManager.getStatsBaseUrl() + "logs", new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logInfo("sendErrorLog Success");
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("sendErrorLog FAILED");
            }
        });
    }

    public void sendInteraction(ElementType type, @Nullable String identifier, @Nullable String text) {

        // Records the action before posting, so the INTERACTION event's own action_path already
        // ends with this interaction.
        addActionToPath(type, identifier);

        try {
            final JSONObject params = new JSONObject();
            params.put("element", type);
            // label is built from CRC32 checksums and the type tag, while loc_label carries the
            // visible text unchanged, which may be null.
            params.put("label", createInteractionLabel(type, identifier));
            params.put("loc_label", text);

            postEvent(EventType.INTERACTION, params);
        } catch (Exception e) {
            Logger.printIfDebug(e);
        }
    }

    public void sendViewTransition() {
        try {
            // Captures the path before refreshing, so handleViewTransition can compare old and new
            // and ignore a refresh that lands on the same view.
            toView = viewTracker.getFullPath();
            viewTracker.refreshCurrentPath();
            ElementStateTracker.getInstance().onPageChanged(viewTracker.getFullPath());
            handleViewTransition();
        } catch (Exception e) {
            Logger.logError("===ERR sendViewTransition" + e.getMessage());
        }
    }

    public void sendListOrRecyclerViewTransition(int position) {
        try {
            final Activity activity = SdkManager.getInstance().getCurrentActivity();
            // Same capture-then-update pattern as sendViewTransition, with the path computed from
            // the list position and the current activity.
            toView = viewTracker.getFullPath();
            viewTracker.setListViewPath(position, activity);
            handleViewTransition();
        } catch (Exception e) {
            Logger.logError("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    public void sendTabbedViewTransition(int position) {
        try {
            final Activity activity = SdkManager.getInstance().getCurrentActivity();
            // Same pattern as the list variant, with the path computed from the tab position.
            toView = viewTracker.getFullPath();
            viewTracker.setTabbedViewPath(position, activity);
            handleViewTransition();
        } catch (Exception e) {
            Logger.logError("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }

    /**
     * Synchronized so two transitions cannot interleave their updates to paths, counts and the
     * session index.
     */
    private synchronized void handleViewTransition() {

        try {
            // toView holds the path from before the change, so an equal current path means nothing
            // moved and no event, count or path entry is made.
            if (toView != null && toView.equals(viewTracker.getFullPath())) { // ignore same view
                return;
            }

            if (toView != null) {
                // With a null toView the earlier fromView is kept.
                fromView = toView;
            }

            ImpressionSampler.getInstance().markSessionStart();
            // Order matters: the outgoing view's time is stamped on the last path entry before the
            // new view is appended, and the event is posted before updateTimeInView resets the
            // clock, so its view_duration covers the view just left.
            updatePreviewTime();
            addViewToPath();
            if (viewTracker.getFullPath() != null) {
                incrementViewCount(viewTracker.getFullPath());
            }
            postEvent(EventType.VIEW_TRANSITION, null);
            updateTimeInView();
        } catch (Exception e) {
            Logger.logError("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /* ========================================================================================== */
    /* Get Promotions data methods */
    /* ========================================================================================== */

    public void getPromotions(final ResponseCallback callback) {

        // create a new object for all to avoid saving other attributes
        JSONObject json = UserData.getInstance().toJson();
        try {
            // Sends the simulated power mode with the request; if setting it fails, the request
            // still goes out without it.
            json.put("x-abbi-pmode", UserData.getInstance().getSimulatedPowerMode());
        } catch (Exception e) {
            Logger.logError("failed to set x-abbi-pmode "+e.getMessage());
        }

        String url = eventManager.getApiUrl() + "promotions";
        // Self-hosted setups use their own promotions endpoint on the same API base.
        if (eventManager.isSelfHosted()) {
            url = eventManager.getApiUrl() + "promotionsSelfHosted";
        }

        Logger.logDebug("getPromotions Event-manager");
        eventManager.sendPost(json, url, false, new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logInfo("getPromotions Success Event-manager");
                callback.onSuccess(json, headers);
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("getPromotions FAILED Event-manager");
                callback.onFailure(json, error);
            }
        });
    }

    public void getTranslations(@NonNull String locale, final ResponseCallback callback) {
        JSONObject json = UserData.getInstance().toJson();
        String url = eventManager.getApiUrl() + "translations/" + locale;
        // Reuses getAppLanguages with the user JSON as the body, posting to the locale's
        // translations endpoint without limiting it to the main server.
        getAppLanguages(json, url, false, callback);
    }

    /**
     * Thin wrapper that logs the result and passes the body and error straight on to the caller.
     */
    public void getAppLanguages(@Nullable final JSONObject json, String url, boolean sendOnlyToMainServer, final ResponseCallback callback) {
        eventManager.sendPost(json, url, sendOnlyToMainServer, new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logInfo("getAppLanguages Success Event-manager");
                callback.onSuccess(json, headers);
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("getAppLanguages FAILED Event-manager");
                callback.onFailure(json, error);
            }
        });
    }

    public void getIsSdkEnabled(final ResponseCallback callback) {

        // create a new object for all to avoid saving other attributes
        JSONObject json = UserData.getInstance().toJson();
        try {
            json.put("x-abbi-pmode", UserData.getInstance().getSimulatedPowerMode());
        } catch (Exception e) {
            Logger.logError("failed to set x-abbi-pmode "+e.getMessage());
        }
        try {
            // Any server config saved from an earlier "locations" redirect is applied before the
            // request, so this call goes to the redirected URLs.
            final String urlFromGdprConfig = SdkPreferences.getInstance().getUserString("APP_URL_REDIRECT_GDPR", "env");

            if (!TextUtils.isEmpty(urlFromGdprConfig)) {
                final JSONObject contentJsonObject = new JSONObject(urlFromGdprConfig);
                AbbiApiClient.applyServerConfig(contentJsonObject);
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }

        eventManager.sendPost(json, eventManager.getApiUrl() + "apps", false, new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logDebug("getIsSDKEnabled Success");

                // Two specific err codes are also printed to the Android log; in every case the
                // full body still goes to the caller's onSuccess.
                String errorCode = json.optString("err");
                if (errorCode != null) {
                    if (errorCode.equals("200814")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                        Logger.logError("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    } else if (errorCode.equals("090218")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                        Logger.logError("ABBI_SDK | Error | Application key not found");
                    }
                }

                callback.onSuccess(json, headers);
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("getIsSDKEnabled FAILED");
                try {
                    // With no body, the caller gets the failure. A body with "locations" is saved
                    // and applied, and the request is retried by calling this method again. A body
                    // without "locations" calls neither the callback nor a retry.
                    if (json == null) {
                        callback.onFailure(json, error);
                    } else if (json.optJSONObject("locations") != null) {
                        final JSONObject jsonUrls = json.optJSONObject("locations");
                        if (jsonUrls != null) {
                            SdkPreferences.getInstance().putUserValue("APP_URL_REDIRECT_GDPR", "env", jsonUrls.toString());
                            AbbiApiClient.applyServerConfig(jsonUrls);
                        }
                        getIsSdkEnabled(callback);
                    }
                } catch (Exception e) {
                    Logger.logError("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * The numeric id selects the endpoint and the revision id goes in the body.
     */
    public void getPromotion(long id, final String revisionId, final ResponseCallback callback) {

        // create a new object for all to avoid saving other attributes
        JSONObject json = UserData.getInstance().toJson();
        try {
            json.put("revision_id", revisionId);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        String url = eventManager.getApiUrl() + "promotions/" + id;
        eventManager.sendPost(json, url, false, new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                Logger.logDebug("getPromotions Success");

                try {
                    // The "content" field is Base64 text that decodes to UTF-8 JSON; that JSON
                    // becomes the promotion passed to the caller.
                    final String data = json.optString("content");
                    if (data == null) {
                        return;
                    }

                    byte[] results = Base64.decode(data.getBytes(), Base64.DEFAULT);
                    String decodedData = new String(results, "UTF-8");

                    final JSONObject promo = new JSONObject(decodedData);
                    // Adds the response's revision id and, when present, its steps_filter,
                    // start_point and elements objects to the decoded promotion.
                    promo.put("revision_id", json.optString("revision_id", "-1"));

                    JSONObject stepsFilter = json.optJSONObject("steps_filter");
                    if (stepsFilter != null) {
                        promo.put("steps_filter", stepsFilter);
                    }

                    JSONObject startPoint = json.optJSONObject("start_point");
                    if (startPoint != null) {
                        promo.put("start_point", startPoint);
                    }

                    JSONObject elements = json.optJSONObject("elements");
                    if (elements != null) {
                        promo.put("elements", elements);
                    }

                    callback.onSuccess(promo, headers);

                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    // A decode or parse failure is reported as a failure with the original
                    // response and no error object.
                    callback.onFailure(json, null);
                }
            }

            @Override
            public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                Logger.logError("getPromotions FAILED");
                callback.onFailure(json, error);
            }
        });
    }

    /* ========================================================================================== */
    /* Tracker private methods */
    /* ========================================================================================== */

    private void addActionToPath(ElementType type, @Nullable String identifier) {
        // Interactions without an identifier are not added to the path, though sendInteraction
        // still posts their event.
        if (identifier == null || identifier.isEmpty()) {
            return;
        }

        try {
            // Get user duration in app
            int duration = (int) UserData.getInstance().getSessionDuration();
            final PathElement element = new PathElement(createInteractionLabel(type, identifier), duration);
            actionPath.add(element);
            // Drops the oldest entry once the list passes 20, so at most 20 actions are kept.
            if (actionPath.size() > 20) {
                actionPath.remove(0);
            }
        } catch (Exception e) {
            Logger.logDebug("===ERR addActionToPath " + e.getLocalizedMessage());
        }
    }

    private void addViewToPath() {
        try {
            // Views with an empty path are not recorded and do not change viewsCount.
            if (viewTracker == null || TextUtils.isEmpty(viewTracker.getFullPath())) {
                return;
            }

            // Stored under the CRC32 of the full path with 0 seconds; updatePreviewTime fills in
            // the real seconds at the next transition.
            final PathElement element = new PathElement(Crc32Util.checksum(viewTracker.getFullPath()), 0);
            viewPath.add(element);
            viewsCount++;

            // keep only the last 20 views
            if (viewPath.size() > 20) {
                viewPath.remove(0);
                viewsCount--;
            }

        } catch (Exception e) {
            Logger.logError("===ERR addViewToPath " + e.getLocalizedMessage());
        }
    }

    public boolean isViewSeenBefore(String viewName) {
        if (TextUtils.isEmpty(viewName)) {
            return false;
        }
        // The current visit is already counted, so the current view needs a count above 1 to count
        // as seen before, while any other view needs only 1. For example, "Home" shown now with
        // count 1 gives false.
        boolean isViewName = viewName.equals(viewTracker.getFullPath());
        if (viewCounts.get(viewName) != null) {
            final Integer viewCount = viewCounts.get(viewName);
            if (viewCount != null) {
                return isViewName ? viewCount > 1 : viewCount >= 1;
            }
        }
        return false;
    }

    /**
     * Only an equality check against the current full path, with the result written to the debug
     * log.
     */
    public boolean isInView2(String viewName) {
        if (TextUtils.isEmpty(viewName)) {
            return false;
        }
        boolean isViewName = viewName.equals(viewTracker.getFullPath());
        Logger.logDebug(" Eval : isInView() mCurrentView [ " + viewTracker.getFullPath() + "] viewClassName [" + viewName +
                "] ==> isInCurrentView [" + isViewName + ']');
        return isViewName;
    }

    private void updatePreviewTime() {
        try {
            // An empty viewPath gives -1 here, and nothing is stamped.
            int lastItemIdx = viewPath.size() - 1;
            if (lastItemIdx == -1) {
                return;
            }

            int duration = getViewDuration();
            PathElement element = viewPath.get(lastItemIdx);
            element.setSecondsInElement(duration);
        } catch (Exception e) {
            Logger.logError("===ERR updatePreviewTime " + e.getLocalizedMessage());
        }
    }

    private String getCodedPath(ArrayList<PathElement> path) {
        int maxLength = 250;
        final StringBuilder result = new StringBuilder();
        try {
            // Builds "name:seconds|name:seconds|..." and removes the final '|'; two entries 123
            // with 4 s and 456 with 0 s give "123:4|456:0".
            for (int i = 0; i < path.size(); i++) {
                PathElement elem = path.get(i);
                result.append(elem.getElementName());
                result.append(':');
                result.append(elem.getSecondsInElement());
                result.append('|');
            }
            if (result.length() > 1) {
                result.setLength(result.length() - 1);
            }
        } catch (Exception e) {
            Logger.logError("Failed to getCodedUserPath" + e.getLocalizedMessage());
        }

        // Longer results are cut to their first 250 characters, which may split an entry.
        return result.length() > maxLength ? result.toString().substring(0, maxLength) : result.toString();
    }

    /**
     * Composes an interaction label to send it to the backend eg: '111@b@222'
     * <ul>
     * <li>view id (crc32 of viewPath)</li>
     * <li>element type tag (@b@)</li>
     * <li>element id (crc32 of identifier)</li>
     * </ul>
     */
    private String createInteractionLabel(ElementType eventType, @Nullable String identifier) {
        // A null path or a null identifier only leaves out that part; a null identifier on a
        // button gives "<viewcrc>@b@".
        StringBuilder eventLabel = new StringBuilder();

        try {
            if (viewTracker.getFullPath() != null) {
                eventLabel.append(Crc32Util.checksum(viewTracker.getFullPath()));
            }
            eventLabel.append(eventType.getTag());
            if (identifier != null) {
                eventLabel.append(Crc32Util.checksum(identifier));
            }
        } catch (Exception e) {
            Logger.logError("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage());
        }

        return eventLabel.toString();
    }

    private void updateTimeInView() {
        try {
            //Get user duration in app
            int sessionDuration = (int) UserData.getInstance().getSessionDuration();
            // Moves the session index to the current session duration, which is the starting point
            // getViewDuration subtracts from.
            UserData.getInstance().setSessionIndex(sessionDuration);
        } catch (Exception e) {
            Logger.logError("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    public int getViewDuration() {
        // Session seconds minus the index from the last transition; with a session of 120 and an
        // index of 90, the result is 30.
        return (int) UserData.getInstance().getSessionDuration() - UserData.getInstance().getSessionIndex();
    }

    /* ========================================================================================== */
    /* Promotions and view tracking */
    /* ========================================================================================== */

    public boolean isPromoSeenAfterReset(long promoID) {
        // Reads the stored time this promotion was last seen; a missing value gives false.
        final long sessionStartTime = UserData.getInstance().getSessionStartTime();
        final Long lastPromoSeenTimestamp = (Long) SdkPreferences.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoID));
        if (lastPromoSeenTimestamp != null) {
            // Only a time strictly after the session start counts, so a time equal to the start
            // makes both this check and isPromoSeenBeforeReset false.
            return lastPromoSeenTimestamp > sessionStartTime;
        }
        return false;
    }

    public boolean isPromoSeenBeforeReset(long promoID) {
        final long sessionStartTime = UserData.getInstance().getSessionStartTime();
        final Long lastPromoSeenTimestamp = (Long) SdkPreferences.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoID));

        if (lastPromoSeenTimestamp != null) {
            return lastPromoSeenTimestamp < sessionStartTime;
        }
        return false;
    }

    public void setTrackingOverride(Boolean override) {
        // Turns on or off whether the tracker's sub-path (the one set from the JS bridge) is part
        // of the full path.
        viewTracker.setUseSubPath(override);
    }

    /**
     * Dispatch an event if current screen was changed
     */
    public void setScreenChanged(boolean isScreenChange) {
        // compareAndSet(!x, x) changes the flag only when it currently holds the opposite value.
        // Setting true when it is already true returns false, so repeated calls broadcast once
        // until the flag is set false again.
        final boolean hasChanged = screenChanged.compareAndSet(!isScreenChange, isScreenChange);

        if (hasChanged && isScreenChange) {
            BroadcastBus.getInstance().dispatch("walkme.sdk.SCREEN_CHANGED", null);
        }
    }

    public void setCurrentScreen(@Nullable String screenName) {
        try {
            // isDifferent is true for null or a new name. isScreenChange is true only when a name
            // replaces an existing override.
            boolean isDifferent = (screenName == null || !screenName.equals(viewTracker.getOverridePath()));
            boolean isScreenChange = (screenName != null && viewTracker.getOverridePath() != null);

            // For example, replacing override "A" with "B" first sets the flag to true,
            // broadcasting if it was false, and the isDifferent step below then sets it back to
            // false.
            if (isScreenChange) {
                setScreenChanged(true);
            }
            // The old path is captured before the override changes, so handleViewTransition can
            // detect a change of path.
            toView = viewTracker.getFullPath();
            viewTracker.setOverridePath(screenName);

            ElementStateTracker.getInstance().onPageChanged(viewTracker.getFullPath());

            if (isDifferent) {
                // Clearing the override (null) sets the flag to true; a new non-null name sets it
                // to false.
                setScreenChanged(screenName == null);
            }
            handleViewTransition();

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onScreenChanged(String pageName) {
        // A null page name is ignored. Otherwise the name is URL-encoded, stored as the sub-path
        // with sub-path use switched on, and handled as a normal transition.
        if (pageName != null) {
            pageName = JsonUtils.encodeUrlPath(pageName);
            toView = viewTracker.getFullPath();
            viewTracker.setSubPath(pageName);
            viewTracker.setUseSubPath(true);
            ElementStateTracker.getInstance().onPageChanged(viewTracker.getFullPath());
            handleViewTransition();
        }
    }

    @Override
    public void onScreenElementClicked2(String className) {
    }

    @Override
    public void onBridgeUnloaded2() {
        // Records the full path, sub-path included, as the previous view before the sub-path is
        // cleared, and posts no transition event.
        fromView = viewTracker.getFullPath();
        viewTracker.setSubPath(null);
    }


    @Override
    public void onScreenElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.VisibilityState> screenElementsVisibility) {
    }

    /**
     * Only postEvent reads this flag.
     */
    public void setEnabled(boolean enabled) {
        this.sdkEnabled = enabled;
    }
}
