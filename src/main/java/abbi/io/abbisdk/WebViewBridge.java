/*
 * Singleton bridge between native code and the JavaScript in one WebView, which it holds weakly.
 * setWebView enables JavaScript settings on the main thread and starts a once-a-second poll on a
 * worker that asks the page whether the bridge is loaded. While it is not loaded, cached scripts
 * are injected. On the first true result a bus event is sent, a message channel or JS interface is
 * set up, and timers and logging are enabled. Page calls go through callJavascript, which
 * evaluates on the main looper and hands back the string result. Polling stops and the bridge is
 * torn down once the view is gone or detached.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebViewBridge {

    /**
     * Weak, so the bridge does not keep a WebView alive. Most uses re-check get() for null,
     * because the reference can clear between calls.
     */
    @Nullable
    private WeakReference<WebView> webViewRef;
    /**
     * Rebuilt for each new WebView in setWebView. It receives channel messages and holds the
     * element, screen and click listener registries.
     */
    @Nullable
    private WMJsBridgeInterface jsBridge;
    /**
     * Set optimistically by enableTimers, then overwritten with the page's answer. It is cleared
     * whenever scripts are injected, so timers are enabled again after a reload.
     */
    private boolean timersEnabled = false;
    /**
     * Latest answer from the isBridgeLoaded poll. The element lookups check it, and its
     * false-to-true change triggers the one-time setup.
     */
    private boolean bridgeLoaded = false;

    /**
     * Self-reposting poll step. stopPolling nulls it, so a pending callback will not schedule
     * another tick.
     */
    @Nullable
    private Runnable pollTask;

    /**
     * Worker that runs the poll ticks. startPolling creates it, and stopPolling quits and drops
     * it.
     */
    @Nullable
    private WorkerThread2 jsHandler;

    /**
     * Native end of the message channel on API 23 and later.
     */
    @Nullable
    private WebMessagePort messagePort;

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final WebViewBridge instance = new WebViewBridge();

    @NonNull
    public static WebViewBridge getInstance() {
        return instance;
    }

    public void setWebView(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }
        // Passing the same WebView again is ignored. A different view gets a new bridge, cleared
        // flags and a fresh setup.
        if (webViewRef == null || webView != webViewRef.get()) {
            webViewRef = new WeakReference<>(webView);
            jsBridge = new WMJsBridgeInterface(webView);
            bridgeLoaded = false;
            timersEnabled = false;
            setupWebView();
        }
    }

    /**
     * Drops the view and the bridge and stops polling. It does not call killBridge. WebMessagePort
     * only exists from API 23, hence the version check before closing it.
     */
    public void reset() {
        webViewRef = null;
        jsBridge = null;
        bridgeLoaded = false;
        timersEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (messagePort != null){
                messagePort.close();
                messagePort = null;
            }
        }
        stopPolling();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // WebView settings are changed on the main looper. Polling starts only after the settings
        // have been applied.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webViewRef == null || webViewRef.get() == null) {
                        return;
                    }
                    webViewRef.get().getSettings().setJavaScriptEnabled(true);
                    webViewRef.get().getSettings().setDomStorageEnabled(true);
                    webViewRef.get().getSettings().setBuiltInZoomControls(false);
                    webViewRef.get().getSettings().setAllowFileAccess(true);
                    webViewRef.get().getSettings().setAppCacheEnabled(true);
                    startPolling();
                } catch (Exception e) {
                    Logger.logError("failed to setupWebView " + e.getMessage());
                }
            }
        });
    }

    /**
     * On API 23 and later it builds a channel, keeps port 0 for incoming messages and sends port 1
     * to the page with the data "_WM". Older versions register jsBridge as a JavaScript interface
     * instead. It is called once per false-to-true change of bridgeLoaded.
     */
    @TargetApi(23)
    @SuppressLint("AddJavascriptInterface")
    private void setupMessageChannel(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Closes any previous port first, so only one channel is live at a time.
                if (messagePort != null){
                    messagePort.close();
                    messagePort = null;
                }

                if (webViewRef == null || webViewRef.get() == null){
                    return;
                }

                WebMessagePort[] webMessagePorts = webViewRef.get().createWebMessageChannel();
                messagePort = webMessagePorts[0];
                // Channel callbacks run on the poll worker when it exists, otherwise on a Handler
                // for the calling thread's looper.
                Handler mHandler = jsHandler != null && jsHandler.getHandler() != null ? jsHandler.getHandler()
                        : new Handler();
                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, @NonNull WebMessage message) {
                        if (message.getData() != null){
                            try {
                                // Each message's data must parse as a JSON object. Parse failures
                                // are logged and the message is dropped.
                                JSONObject data = new JSONObject(message.getData());
                                if (jsBridge != null) jsBridge.handleMessage(data);
                            }catch (Exception e){
                                Logger.logError(e.toString());
                            }
                        }
                    }
                }, mHandler);

                // Checked again because the weak reference can clear while the channel is being
                // set up.
                if (webViewRef == null || webViewRef.get() == null){
                    return;
                }

                webViewRef.get().postWebMessage(new WebMessage("_WM",
                        new WebMessagePort[] {webMessagePorts[1]}), Uri.EMPTY);
            } else {
                if (webViewRef != null && webViewRef.get() != null){
                    webViewRef.get().addJavascriptInterface(jsBridge, "WMJsBridgeInterface");
                }
            }
        }catch (Exception e){
            Logger.logError(e.toString());
        }
    }

    /**
     * The first tick is posted immediately. Each tick asks isBridgeLoaded and, only while the view
     * is still attached, reposts itself 1000 ms later. The loop therefore ends when the view is
     * gone or stopPolling has nulled the fields.
     */
    private void startPolling() {
        if (jsHandler == null) {
            jsHandler = new WorkerThread2("WMJsBridge");
        }
        pollTask = new Runnable() {
            @Override
            public void run() {
                checkBridgeLoaded(new ValueCallback<Boolean>() {
                    // A false result injects the scripts and clears timersEnabled. A true result
                    // while bridgeLoaded is still false sends the loaded event and sets up the
                    // channel once. A true result while already loaded adds nothing.
                    private void handleBridgeLoaded(Boolean loaded) {
                        if (!loaded) {
                            injectScripts();
                            timersEnabled = false;
                        } else if (!bridgeLoaded) {
                            BroadcastBus.getInstance().dispatch(
                                    "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                            setupMessageChannel();
                        }
                        // Stored after the branch, so the check above compares against the
                        // previous poll's value.
                        bridgeLoaded = loaded;
                        if (webViewRef == null || webViewRef.get() == null) {
                            // stop polling
                            stopPolling();
                            killBridge();
                        } else {
                            if (!ViewLocator.isAttachedToWindow(webViewRef.get())) {
                                //view is not visible anymore --> stop JS loop
                                stopPolling();
                                killBridge();
                            } else {
                                // After a reinjection timersEnabled is false, so the next true
                                // poll enables timers again and resends the debug flag.
                                if (!timersEnabled && loaded) {
                                    enableTimers();
                                    final boolean isDebugEnabled = Logger.isDebugEnabled();
                                    callJavascript("enableLogging", isDebugEnabled, null);
                                }
                                // keep on polling
                                if (jsHandler != null && pollTask != null) {
                                    // The repost happens only while both the worker and the task
                                    // are still set.
                                    jsHandler.postDelayed(pollTask, 1000);
                                }
                            }
                        }
                    }

                    @Override
                    public void onReceiveValue(Boolean value) {
                        handleBridgeLoaded(value);
                    }
                });
            }
        };

        if (jsHandler != null) {
            jsHandler.post(pollTask);
        }
    }

    /**
     * Quitting the worker ends any further ticks. A later startPolling creates a new worker.
     */
    private void stopPolling() {
        if (jsHandler != null) {
            jsHandler.quit();
        }
        jsHandler = null;
        pollTask = null;
    }

    /**
     * Reads four cached scripts by key, preferring the application context over the current
     * activity. It runs them on the WebView's own queue via post.
     */
    private void injectScripts() {
        try {
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            final Context context;

            Application app = ABBI.getApp();
            if (app != null) {
                context = app.getApplicationContext();
            } else {
                context = SdkManager.getInstance().getCurrentActivity();
            }

            if (context == null) {
                return;
            }

            final String utilsLib = ConfigManager.getCachedContent(context,
                    "wmm_js_utils_lib");
            final String appPlugin = ConfigManager.getCachedContent(context,
                    "wm_js_app_plugin");
            final String walkmeWeb = ConfigManager.getCachedContent(context,
                    "wm_js_walkme_web");
            final String nativeBridge = ConfigManager.getCachedContent(context,
                    "wm_js_native_bridge_android");

            webViewRef.get().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The utils library and the web script are both required. If either is
                        // empty or the literal text "null", nothing is injected.
                        if (TextUtils.isEmpty(walkmeWeb) || walkmeWeb.equals("null")
                                || TextUtils.isEmpty(utilsLib) || utilsLib.equals("null")) {
                            return;
                        }
                        if (webViewRef == null || webViewRef.get() == null){
                            return;
                        }

                        // Order matters: utils first, then the web script, then the optional
                        // plugin and native bridge. Each optional script is skipped when it is
                        // empty or "null".
                        DisplayUtils.runJavascript(webViewRef.get(), utilsLib);
                        DisplayUtils.runJavascript(webViewRef.get(), walkmeWeb);
                        if (!TextUtils.isEmpty(appPlugin) &&
                                !appPlugin.equals("null") && webViewRef.get() != null) {
                            DisplayUtils.runJavascript(webViewRef.get(), appPlugin);
                        }
                        if (!TextUtils.isEmpty(nativeBridge) &&
                                !nativeBridge.equals("null") && webViewRef.get() != null) {
                            DisplayUtils.runJavascript(webViewRef.get(), nativeBridge);
                        }
                    } catch (Exception e) {
                        Logger.logError("failed to handle with function run " + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            Logger.logError("failed to inject all scripts " + e.getMessage());
        }
    }

    /**
     * Wraps the call as try{ name(arg); }catch(e){} so a missing or throwing page function raises
     * no JavaScript error. For example, ("enableTimers", true) evaluates try{ enableTimers(true);
     * }catch(e){}. The callback gets the result string, or null when the view is gone or the call
     * throws.
     */
    private void callJavascript(
            final String functionName,
            @Nullable final Object argument,
            @Nullable final ValueCallback<String> callback
    ) {
        if (webViewRef != null && webViewRef.get() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webViewRef == null || webViewRef.get() == null) {
                            if (callback != null) {
                                callback.onReceiveValue(null);
                            }
                            return;
                        }

                        // On older versions only the function name is loaded as a javascript: URL.
                        // No argument is sent and the callback is not run.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                            // The argument is rendered with toString, so a JSONObject becomes an
                            // object literal and a Boolean becomes true or false.
                            final String script = String.format(
                                    "try{ %s(%s); }catch(e){}",
                                    functionName,
                                    argument != null ? argument.toString() : ""
                            );

                            webViewRef.get().evaluateJavascript(script, new ValueCallback<String>() {
                                    public void handleResult(final String result) {
                                        Logger.logDebug(functionName + " = " + result);
                                        if (callback != null) {
                                            callback.onReceiveValue(result);
                                        }
                                    }
                                    @Override
                                    public void onReceiveValue(String value) {
                                        handleResult(value);
                                    }
                            });

                        } else {
                            webViewRef.get().loadUrl("javascript:" + functionName);
                        }
                    } catch (Exception e) {
                        Logger.logError(e.toString());
                        if (callback != null) {
                            callback.onReceiveValue(null);
                        }
                    }
                }
            });
        } else if (callback != null) {
            // With no view at call time, the callback runs synchronously on the caller's thread.
            callback.onReceiveValue(null);
        }
    }

    /**
     * Sends the record's element description if it has one, plus the key and the scroll flag, to
     * the page's findElement. A non-empty result is parsed with the view's window location and
     * attached to the record.
     */
    public void findElement(
            final long elemKey,
            @NonNull final CampaignRecord record,
            final boolean scrollAllowed,
            @NonNull final ElementCallback callback
    ) {
        if (!bridgeLoaded) {
            callback.onElementNotFound();
            return;
        }

        JSONObject data = new JSONObject();
        try {
            if (record.getData() != null && record.getData().getWebElemDesc() != null) {
                data.put("elemDesc", record.getData().getWebElemDesc().getDescription());
            }
            // The key is sent as decimal text, so 42L becomes "42".
            data.put("elemKey", Long.toString(elemKey));
            data.put("scrollAllowed", scrollAllowed);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        callJavascript("findElement", data, new ValueCallback<String>() {
            public void handleResult(@NonNull final String result) {
                try {
                    // TextUtils.isEmpty also covers the null that callJavascript passes when the
                    // view is gone, so that case reports not found.
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(result,
                                ViewLocator.getLocationInWindow(webViewRef));
                        CampaignRecord rec = attachElement(record, elementInfo);
                        callback.onElementFound(rec);
                        Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "found Element: " + result);
                    } else {
                        callback.onElementNotFound();
                    }
                } catch (Exception e) {
                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.toString());
                }
            }

            @Override
            public void onReceiveValue(@NonNull String value) {
                handleResult(value);
            }
        });
    }

    /**
     * Pixel coordinates are converted with DisplayUtils.pxToDp before they are sent.
     */
    public void findElementForTouch(
            int x, int y,
            @NonNull final ElementCallback callback
    ) {
        if (!bridgeLoaded) {
            callback.onElementNotFound();
            return;
        }
        try {

            JSONObject data = new JSONObject();
            int scaledX = DisplayUtils.pxToDp(x);
            int scaledY = DisplayUtils.pxToDp(y);
            data.put("x", scaledX);
            data.put("y", scaledY);
            callJavascript("elementDescriptionForTouch", data, new ValueCallback<String>() {
                public void handleResult(@NonNull final String result) {
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(result,
                                ViewLocator.getLocationInWindow(webViewRef));
                        // A fresh record with an empty description gives attachElement a place to
                        // store the found element.
                        CampaignRecord record = new CampaignRecord();
                        record.setData(new ElementDescription());
                        CampaignRecord rec = attachElement(record, elementInfo);
                        callback.onElementFound(rec);
                    } else {
                        callback.onElementNotFound();
                    }

                    Logger.logDebug("elementDescriptionForTouch: " + result);
                }

                @Override
                public void onReceiveValue(@NonNull String value) {
                    handleResult(value);
                }
            });

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Walks one step up from the last captured element. A result without a hasParent field is
     * treated as having a parent.
     */
    public void findParentElement(
            @NonNull final StepNavigator.StepSource stepSource
    ) {
        if (!bridgeLoaded) {
            stepSource.onStepsExhausted();
            return;
        }
        try {
            callJavascript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
                public void handleResult(@NonNull final String result) {
                    try {
                        if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                            ElementInfo elementInfo = new ElementInfo(result, ViewLocator.getLocationInWindow(webViewRef));
                            JSONObject res = new JSONObject(result);
                            stepSource.onStep(elementInfo, res.optBoolean("hasParent", true));
                        } else {
                            stepSource.onStepsExhausted();
                        }
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }

                    Logger.logDebug("elementDescriptionForTouch: " + result);
                }

                @Override
                public void onReceiveValue(@NonNull String value) {
                    handleResult(value);
                }
            });

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Not gated on bridgeLoaded; the call is attempted whenever a view is present.
     */
    public void setCaptureClicks(final boolean captureClicks) {
        try {
            callJavascript("captureClicks", captureClicks, new ValueCallback<String>() {
                public void handleResult(String value) {
                    try {
                        Logger.logDebug("captureClicks set to " + captureClicks);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }

                @Override
                public void onReceiveValue(String value) {
                    handleResult(value);
                }
            });

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * The page is told to track a key only for its first listener. Later listeners for the same
     * key are only added natively. A null info or key does nothing.
     */
    public void trackElement(
            @Nullable ElementInfo elementInfo,
            @NonNull WMJsBridgeInterface.ElementChangeListener listener
    ) {
        if (!bridgeLoaded || jsBridge == null) {
            return;
        }

        try {

            if (elementInfo == null) {
                return;
            }

            String elementKey = elementInfo.getKey();
            if (elementKey != null) {
                // Counted before adding, so 0 means this listener is the first one for the key.
                if (jsBridge.getElementListenersCount(elementKey) == 0) {
                    callJavascript("trackElement", elementInfo.toJson(), null);
                }
                jsBridge.addElementListener(elementKey, listener);
            }

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    public void untrackElement(
            @Nullable String elementKey,
            @NonNull WMJsBridgeInterface.ElementChangeListener listener
    ) {
        if (!bridgeLoaded || jsBridge == null) {
            return;
        }
        try {

            // The listener is removed first. The page is told to stop tracking only when the last
            // listener for a non-null key is gone.
            jsBridge.removeElementListener(elementKey, listener);
            if (elementKey != null &&
                    jsBridge.getElementListenersCount(elementKey) == 0) {

                JSONObject data = new JSONObject();
                data.put("elemKey", elementKey);
                callJavascript("untrackElement", data, null);

            }

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Uses the same page function as findElement but marks the request as usedForSegmentation.
     * Only onElementFound is ever called; an unloaded bridge or an empty result produces no
     * callback.
     */
    public void findSegmentedElement(
            String elemKey,
            @NonNull final CampaignRecord campaignRecord,
            @NonNull final ElementCallback callback
    ){
        if (!bridgeLoaded) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            if (campaignRecord.getData() != null && campaignRecord.getData().getWebElemDesc() != null) {
                data.put("elemDesc", campaignRecord.getData().getWebElemDesc().getDescription());
            }
            data.put("elemKey", elemKey);
            data.put("usedForSegmentation", true);

            callJavascript("findElement", data, new ValueCallback<String>() {
                public void handleResult(@NonNull final String result) {
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        ElementInfo elementInfo = new ElementInfo(result,
                                ViewLocator.getLocationInWindow(webViewRef));
                        CampaignRecord rec = attachElement(campaignRecord, elementInfo);
                        callback.onElementFound(rec);
                        Logger.logDebug("found Element: " + result);
                    }
                }

                @Override
                public void onReceiveValue(@NonNull String value) {
                    handleResult(value);
                }
            });

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Listener calls are dropped while jsBridge is null. Listeners held by an old bridge stay with
     * it when setWebView builds a new one.
     */
    public void addScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (jsBridge != null) {
            jsBridge.addScreenListener(listener);
        }
    }

    public void removeScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (jsBridge != null) {
            jsBridge.removeScreenListener(listener);
        }
    }

    public void addClickListener(WMJsBridgeInterface.ElementClickListener listener) {
        if (jsBridge != null) {
            jsBridge.addClickListener(listener);
        }
    }

    public void removeClickListener(WMJsBridgeInterface.ElementClickListener listener) {
        if (jsBridge != null) {
            jsBridge.removeClickListener(listener);
        }
    }

    /**
     * The guard skips repeat calls while a request is pending.
     */
    private void enableTimers() {
        if (timersEnabled) { return; }
        timersEnabled = true;
        // try to enable timers in JS
        callJavascript("enableTimers", true, new ValueCallback<String>() {
            public void handleResult(@NonNull final String result) {
                try {
                    // Only the text "true" keeps the flag set, so the next poll retries otherwise.
                    // A null result throws in equals, and the catch clears the flag too.
                    timersEnabled = result.equals("true");
                } catch (Exception e) {
                    Logger.logError(e.toString());
                    timersEnabled = false;
                }
            }

            @Override
            public void onReceiveValue(@NonNull String value) {
                handleResult(value);
            }
        });
    }


    /**
     * Asks the page to tear down, then clears the weak reference and notifies jsBridge. If the
     * view is already gone, callJavascript runs this callback immediately with null, so the
     * cleanup still happens.
     */
    private void killBridge() {
        callJavascript("killBridge", null, new ValueCallback<String>() {
            public void handleResult(String value) {
                Logger.logDebug("killBridge: " + value);
                webViewRef = null;
                if (jsBridge != null) {
                    jsBridge.onBridgeUnloaded();
                }
            }
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }
        });
    }

    private void checkBridgeLoaded(@Nullable final ValueCallback<Boolean> callback) {
        callJavascript("isBridgeLoaded", null, new ValueCallback<String>() {
            public void handleResult(String value) {
                boolean result = false;
                // Boolean.parseBoolean yields true only for "true" in any letter case; null or any
                // other text counts as not loaded.
                if (!TextUtils.isEmpty(value)) {
                    result = Boolean.parseBoolean(value);
                }

                if (callback != null) {
                    callback.onReceiveValue(result);
                }
            }
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }
        });
    }

    /**
     * Applies the campaign's web ignore rules to the element and stores it as the record's web
     * element description. It returns the same, now modified, record, or null when either argument
     * is null.
     */
    @Nullable
    private CampaignRecord attachElement(
            @Nullable CampaignRecord campaignRecord,
            @Nullable ElementInfo elementInfo
    ) {
        if (campaignRecord == null || elementInfo == null) {
            return null;
        }

        if (campaignRecord.getFeFlags() != null && campaignRecord.getFeFlags().getWebRules() != null) {
            elementInfo.applyIgnoreOptions(campaignRecord.getFeFlags().getWebRules());
        }
        if (campaignRecord.getData() != null) {
            campaignRecord.getData().setWebElemDesc(elementInfo);
        }

        return campaignRecord;
    }

    public interface ElementCallback {

        void onElementFound(@Nullable CampaignRecord rec);

        void onElementNotFound();

    }

}
