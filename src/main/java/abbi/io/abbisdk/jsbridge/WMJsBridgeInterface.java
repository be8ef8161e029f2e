/*
 * Receives event messages from JavaScript running in a WebView and fans them out to registered
 * Java listeners. Messages arrive either as direct calls to the annotated handler methods or as a
 * JSON object given to handleMessage, which looks up a public method by its "handler" name and
 * invokes it reflectively with the optional "data" string. Element events are parsed into
 * ElementInfo using the WebView's window location and routed by element key to per-element
 * listeners. Screen events go to every screen listener and generic clicks to every click listener,
 * while app data messages are written into user attributes.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AdConfig;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.DataGetter;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ViewLocator;
import abbi.io.abbisdk.SdkManager;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WMJsBridgeInterface {

    /**
     * Log tag passed as the first argument to Logger.logError in the handlers.
     */
    private final String TAG = "WMJsBridgeInterface";
    /**
     * Listener lists keyed by element id; removeElementListener deletes an id's entry once its
     * list becomes empty.
     */
    private HashMap<String,ArrayList<ElementChangeListener>> mElementListeners = new HashMap<>();
    /**
     * Kept free of null and duplicate entries by addScreenListener, and notified in registration
     * order.
     */
    private ArrayList<ScreenListener> mScreenListeners = new ArrayList<>();
    private ArrayList<ElementClickListener> mClickListeners = new ArrayList<>();
    /**
     * Held weakly so the bridge does not keep the WebView alive; the reference is passed to
     * ViewLocator.getLocationInWindow on every element event, and the result goes into each
     * ElementInfo.
     */
    private WeakReference<WebView>       mWebView;

    /**
     * Visibility of a tracked element as reported to onScreenElementsChangedVisibility, where the
     * JavaScript numbers -1, 0 and 1 map to GONE, INVISIBLE and VISIBLE.
     */
    public static enum VisibilityState {
        VISIBLE(1),
        INVISIBLE(0),
        GONE(-1);

        private int code;

        private VisibilityState(int c) {
            code = c;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public WMJsBridgeInterface(WebView webview) {
        this.mWebView = new WeakReference<>(webview);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Handle message -> invoke the named handler method via reflection
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void handleMessage(JSONObject message) {
        // Any failure is caught below and only logged, including an unknown handler name, a wrong
        // argument count, or an exception thrown inside the handler, which invoke wraps.
        try {
            String handlerName = message.optString("handler");
            // The null fallback tells a missing "data" key apart from an empty string: a missing
            // key selects the no-argument overload, while "" is still passed as an argument.
            String argument  = message.optString("data", null);

            // An empty or missing handler name is ignored without logging.
            if ( !TextUtils.isEmpty(handlerName)) {
                if (argument != null) {
                    // getMethod only sees public methods and throws NoSuchMethodException rather
                    // than returning null when there is no one-String overload; for example
                    // {"handler":"onBridgeUnloaded","data":"x"} fails here and is logged.
                    Method method = this.getClass().getMethod(handlerName, String.class);
                    // This check stops messages from reaching other public methods such as
                    // addScreenListener or methods inherited from Object.
                    if ( method != null && isMessageHandler(method)) {
                        method.invoke(this, argument);
                    }
                } else {
                    // With no "data" key, only a public no-argument method can match.
                    Method method = this.getClass().getMethod(handlerName);
                    if (method != null && isMessageHandler(method)) {
                        method.invoke(this);
                    }
                }
            }
        }
        catch(Exception e) {
            Logger.logError(e.toString());
        }
    }

    private boolean isMessageHandler(Method method) {
        if (method.getDeclaringClass() == Object.class) {
            return false;
        }
        return method.isAnnotationPresent(JavascriptInterface.class)
                || "onBridgeUnloaded".equals(method.getName());
    }

    /**
     * The "onAppDataLoaded" responder return a list of key/value the bridge beacon found in the app
     * @param pairsOfAppData Data in JSON object format
     */
    @JavascriptInterface
    public void onAppDataLoaded(String pairsOfAppData){
        // Each JSON key is compared case-insensitively with every configured attribute's argument.
        // On a match, the value as a string is stored under the key as spelled in the JSON, as a
        // public or private attribute depending on isPublic. For example {"Plan":"gold"} with a
        // public attribute whose argument is "plan" calls setUserAttribute("Plan","gold"). Keys
        // that match no attribute are dropped, and nothing happens when there is no app data
        // config.
        try {
            AdConfig appDataModel = SdkManager.getInstance().getAppData();
            if (appDataModel != null) {
                ArrayList<DataGetter> attributes = appDataModel.getAttributes();
                JSONObject appData = new JSONObject(pairsOfAppData);
                Iterator<String> keys = appData.keys();
                // Set data for each one
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Get data in
                    for(DataGetter attribute: attributes) {
                        if ( attribute.getArgument() != null && attribute.getArgument().toLowerCase().equals(key.toLowerCase())) {
                            if ( attribute.isPublic()) {
                                ABBI.setUserAttribute(key, appData.optString(key));
                            } else {
                                ABBI.setPrivateUserAttribute(key, appData.optString(key));
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Malformed JSON, or an exception from the config or the attribute setters, is logged
            // with the raw payload; keys already handled before the failure stay set.
            Logger.logError(TAG, "FAILED onAppDataLoaded: " + pairsOfAppData);
        }
    }

    /**
     * The "onTrackElementChangedFrame" recieved from the JS bridge code when the iFrame
     * containing the element changed its frame.
     * @param elementDataStr - element data structure including frame and iFrame frame.
     */
    @JavascriptInterface
    public void onTrackElementChangedFrame(String elementDataStr) {
        try {
            // This handler and the four element handlers below share one pattern: parse the
            // payload with the WebView's current window location, look up listeners by the parsed
            // key, and pass the same ElementInfo instance to each listener.
            ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
            String elementId = elementInfo.getKey();
            // An element with no listeners yields null here, and the event is dropped.
            ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
            if (listeners != null) {
                for (ElementChangeListener listener : listeners) {
                    // Listeners must not add or remove element listeners on this bridge during the
                    // callback: the ArrayList iterator would then throw, the catch below logs it,
                    // and the remaining listeners miss the event.
                    listener.onElementChangedFrame(elementInfo);
                }
            }
        }
        catch (Exception e) {
            // Parsing failures also land here and are logged with the raw payload.
            Logger.logError(TAG, "FAILED onTrackElementChangedFrame: " + elementDataStr);
        }
    }

    /**
     * The "onTrackElementClicked" recieved from the JS bridge code when the tracked
     * element is clicked
     * @param elementDataStr - element data structure
     */
    @JavascriptInterface
    public void onTrackElementClicked(String elementDataStr) {
        try {
            ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
            String elementId = elementInfo.getKey();
            ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
            if (listeners != null) {
                for (ElementChangeListener listener : listeners) {
                    listener.onElementClicked(elementInfo);
                }
            }
        }
        catch (Exception e) {
            // Unlike the frame handler, this logs only the exception text, not the payload.
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * The "onTrackElementFocusOut" recieved from the JS bridge code when the element lose focus
     * the element
     * @param elementDataStr - element data structure
     */
    @JavascriptInterface
    public void onTrackElementFocusOut(String elementDataStr){
        try {
            ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
            String elementId = elementInfo.getKey();
            ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
            if (listeners != null && listeners.size() > 0) {
                for (ElementChangeListener listener : listeners) {
                    listener.onElementFocusOut(elementInfo);
                }
            }
        }
        catch (Exception e) {
            Logger.logError(TAG, "onTrackElementFocusOut: " + elementDataStr);
        }
    }

    /**
     * The "onTrackElementEditorAction" recieved from the JS bridge code on an editor action
     * of the element
     * @param elementDataStr - element data structure
     */
    @JavascriptInterface
    public void onTrackElementEditorAction(String elementDataStr){
        try {
            ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
            String elementId = elementInfo.getKey();
            ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
            if (listeners != null && listeners.size() > 0) {
                for (ElementChangeListener listener : listeners) {
                    listener.onElementEditorAction(elementInfo);
                }
            }
        }
        catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * The "onTrackElementChangedVisibility" recieved from the JS bridge code when element visibility
     * is changed
     * @param elementDataStr - element data structure
     */
    @JavascriptInterface
    public void onTrackElementChangedVisibility(String elementDataStr){
        try {
            ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
            String elementId = elementInfo.getKey();
            ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
            if (listeners != null && listeners.size() > 0) {
                for (ElementChangeListener listener : listeners) {
                    listener.onElementChangedVisibility(elementInfo);
                }
            }
        }
        catch (Exception e) {
            Logger.logError(TAG, "onTrackElementChangedVisibility: " + elementDataStr);
        }
    }

    /**
     * When the application screen changes, forwards the screen to all screen listeners
     * @param screenUrl - screen url
     */
    @JavascriptInterface
    public void onScreenChange(String screenUrl) {
        try {
            // Each screen listener gets the URL exactly as sent, with no null or empty check; a
            // listener that throws stops delivery to the listeners after it.
            for(ScreenListener screenListener: mScreenListeners) {
                screenListener.onScreenChanged(screenUrl);
            }
        }
        catch(Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * Visibility of all elements tracked at the screen, sent all in one call
     * @param elementsJson contains a json with a key for each element tracked at this screen
     * and its visibility as a number (-1 gone, 0 invisible, 1 visible; anything else is gone).
     */
    @JavascriptInterface
    public void onScreenElementsChangedVisibility(String elementsJson){
        try{
            // A fresh map is built on each call, and that same map instance is handed to every
            // listener, so a listener that modifies it changes what later listeners see.
            JSONObject json = new JSONObject(elementsJson);
            HashMap<String, VisibilityState> elements = new HashMap<>();
            Iterator<String> keys = json.keys();
            // set the key/value
            while(keys.hasNext()){
                String key = keys.next();
                // optInt falls back to 0 for a value that cannot be read as a number, so such a
                // key is reported INVISIBLE, while numbers other than -1, 0 and 1 stay GONE; for
                // example {"a":1,"b":5} gives a VISIBLE and b GONE.
                int newValue = json.optInt(key);
                VisibilityState state = VisibilityState.GONE;
                switch(newValue){
                    case -1:
                        state = VisibilityState.GONE;
                        break;
                    case 0:
                        state = VisibilityState.INVISIBLE;
                        break;
                    case 1:
                        state = VisibilityState.VISIBLE;
                        break;
                }
                elements.put(key, state);
            }
            for (ScreenListener screenListener: mScreenListeners) {
                screenListener.onScreenElementsVisibilityChanged(elements);
            }
        }
        catch(Exception e){
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * An element of the screen was clicked; forwards its id to all screen listeners
     * @param elementLocationId id of the clicked element, ignored when null
     */
    @JavascriptInterface
    public void onScreenElementClicked(String elementLocationId) {
        // A null id is dropped; there is no try/catch here, so an exception from a listener
        // propagates out of this method instead of being logged.
        if (elementLocationId == null) {
            return;
        }
        for(ScreenListener screenListener: mScreenListeners) {
            screenListener.onScreenElementClicked2(elementLocationId);
        }
    }

    /**
     * on Element Clicked
     * @param elementDataStr - element clikced info object as json
     */
    @JavascriptInterface
    public void onElementClicked(String elementDataStr){
        try {
            if ( mClickListeners != null) {
                // One ElementInfo is built per click and shared by all click listeners, and it is
                // built even when no click listener is registered.
                ElementInfo elementInfo = new ElementInfo(elementDataStr, ViewLocator.getLocationInWindow(mWebView));
                for ( ElementClickListener listener: mClickListeners) {
                    listener.onElementClicked(elementInfo);
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG,"onElementClicked: " + elementDataStr);
        }
    }

    /**
     * JS bridge unloaded from a screen
     */
    public void onBridgeUnloaded() {
        // Reached through handleMessage with {"handler":"onBridgeUnloaded"} and no "data"; it
        // lacks @JavascriptInterface, so isMessageHandler admits it by name.
        try {
            for(ScreenListener screenListener: mScreenListeners) {
                screenListener.onBridgeUnloaded2();
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface ElementClickListener {
        void onElementClicked(ElementInfo elementInfo);
    }

    /**
     * Notified of page-level events; registered through addScreenListener.
     */
    public interface ScreenListener {
        void onScreenChanged(String screenUrl);
        void onScreenElementsVisibilityChanged(HashMap<String, VisibilityState> elements);
        void onScreenElementClicked2(String id);
        /**
         * JS bridge unloaded from a screen
         */
        void onBridgeUnloaded2();
    }

    /**
     * Registered per element id through addElementListener; only events whose ElementInfo key
     * equals that id reach it.
     */
    public interface ElementChangeListener {
        void onElementChangedFrame(ElementInfo elementInfo);
        void onElementClicked(ElementInfo elementInfo);
        void onElementFocusOut(ElementInfo elementInfo);
        void onElementChangedVisibility(ElementInfo elementInfo);
        void onElementEditorAction(ElementInfo elementInfo);
    }

    /**
     * A null id or null listener is ignored. Duplicates are not checked, so a listener added twice
     * receives each event twice and needs two removals.
     */
    public void addElementListener(String elementId, ElementChangeListener elementChangeListener) {
        if (elementId == null || elementChangeListener == null) {

        } else if ( mElementListeners.get(elementId) != null) {
            mElementListeners.get(elementId).add(elementChangeListener);
        } else {
            // The first listener for an id creates the list through an anonymous ArrayList
            // subclass with an instance initializer, which also holds a reference to this bridge.
            mElementListeners.put(elementId, new ArrayList<ElementChangeListener>() {{add(elementChangeListener);}});
        }
    }

    /**
     * Removes one occurrence of the listener; a null id or an id with no list is ignored.
     */
    public void removeElementListener(@Nullable String elementId, ElementChangeListener elementChangeListener) {
        if (elementId != null && mElementListeners.get(elementId) != null) {
            mElementListeners.get(elementId).remove(elementChangeListener);
            // Dropping the emptied list makes getElementListenersCount return 0 and keeps unused
            // ids out of the map.
            if ( mElementListeners.get(elementId).size() == 0) {
                mElementListeners.remove(elementId);
            }
        }
    }

    /**
     * Returns 0 for any id without a list, including null, because HashMap accepts null lookups.
     */
    public int getElementListenersCount(String elementId) {
        ArrayList<ElementChangeListener> listeners = mElementListeners.get(elementId);
        return listeners != null ? listeners.size() : 0;
    }


    public void addScreenListener(ScreenListener screenListener) {
        // A null listener, or one already registered by equals, is ignored, so each listener is
        // notified at most once per event.
        if (screenListener == null || mScreenListeners.contains(screenListener)) {

        }
        else {
            mScreenListeners.add(screenListener);
        }
    }

    /**
     * Null is ignored, and removing a listener that was never registered does nothing.
     */
    public void removeScreenListener(ScreenListener screenListener) {
        if ( screenListener != null) {
            mScreenListeners.remove(screenListener);
        }
    }


    /**
     * Same rules as addScreenListener: null and duplicate listeners are skipped.
     */
    public void addClickListener(ElementClickListener elementClickListener) {
        if ( elementClickListener != null &&  !mClickListeners.contains(elementClickListener) ) {
            mClickListeners.add(elementClickListener);
        }
    }

    public void removeClickListener(ElementClickListener elementClickListener) {
        if ( elementClickListener != null) {
            mClickListeners.remove(elementClickListener);
        }
    }
}
