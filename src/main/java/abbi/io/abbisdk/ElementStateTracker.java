/*
 * Keeps visibility, seen, sticky and interaction state for campaign entries keyed by string.
 * updateStates loads entries from a JSON object into elementStates, re-runs page filtering and
 * starts a repeating poll on a dedicated worker, while onPageChanged builds filteredStates, the
 * entries that apply to the current page URL. Each poll either asks WebViewBridge to find an
 * entry's element or looks for a native view in the current activity, and sets the flags from the
 * result. Bridge visibility reports and touch or click events update the same CampaignState
 * objects. The singleton registers with BroadcastBus for the bridge-loaded event when it is
 * constructed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateTracker implements BroadcastBus.BroadcastListener, WMJsBridgeInterface.ScreenListener {

    /**
     * Every known entry by key, filled by updateStates; entries are updated in place, so the same
     * objects are shared with filteredStates.
     */
    private ConcurrentHashMap<String, CampaignState> elementStates;
    /**
     * The subset of elementStates for the current page; onPageChanged replaces it as a whole, and
     * while it is empty the poll and interaction handling do nothing.
     */
    private ConcurrentHashMap<String, CampaignState> filteredStates;
    private boolean jsBridgeLoaded = false;
    /**
     * Keys whose web element the bridge has found; the poll skips bridge lookups for them, and
     * only their visibility reports are applied. Cleared on a page change and on bridge load.
     */
    private HashSet<String> visibleKeys;
    /**
     * The poll and every posted Runnable in this class run on this worker.
     */
    private WorkerThread2 stateManager;
    @Nullable
    private Runnable pollTask;
    private boolean polling = false;
    /**
     * Delay in milliseconds between poll runs.
     */
    private int pollIntervalMs = 1000;
    @Nullable
    private String currentPageUrl;
    @Nullable
    private static ElementStateTracker instance;
    private static final Object instanceLock = new Object();

    @NonNull
    public static ElementStateTracker getInstance() {
        // The lock is taken only while no instance exists, and instance is read again inside it so
        // two threads do not both construct one.
        ElementStateTracker localInstance = instance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new ElementStateTracker();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * The old instance's worker is quit before a new instance, which registers with the bus and
     * starts its own worker, takes its place.
     */
    public static void reset() {
        if (instance != null) {
            instance.cancelPolling();
        }
        instance = new ElementStateTracker();
    }

    public static void destroy() {
        if (instance != null) {
            instance.cancelPolling();
            instance = null;
        }
    }

    private ElementStateTracker() {
        super();
        elementStates = new ConcurrentHashMap<>();
        filteredStates = new ConcurrentHashMap<>();
        visibleKeys = new HashSet<>();
        // Because registration happens here, jsBridgeLoaded turns true only through a
        // bridge-loaded broadcast dispatched after construction.
        BroadcastBus.getInstance().register(ElementStateTracker.this, BroadcastBus.WALKME_SDK_BUS_KEY_JS_BRIDGE_LOADED);
        stateManager = new WorkerThread2("WMElementStateManager");
    }

    private void schedulePolling() {
        if (!polling) {
            polling = true;

            pollTask = new Runnable() {
                @Override
                public void run() {
                    checkElementStates();

                    // reschedule while polling is still enabled
                    if (polling && pollTask != null) {
                        stateManager.postDelayed(pollTask, pollIntervalMs);
                    }
                }
            };

            // The first check runs one interval after scheduling, not at once.
            stateManager.postDelayed(pollTask, pollIntervalMs);
        }
    }

    /**
     * Clearing pollTask as well as the flag stops a run already in progress from posting itself
     * again; the worker is quit too, not only the poll.
     */
    public void cancelPolling() {
        polling = false;
        if (stateManager != null) {
            stateManager.quit();
        }
        pollTask = null;
    }

    public void onPageChanged(@Nullable final String url) {
        // A null URL, or the one already current, is ignored; updateStates clears currentPageUrl
        // first to force a refilter. currentPageUrl is set only inside the posted Runnable, so two
        // quick calls with the same new URL both post.
        if (url == null || url.equals(currentPageUrl)) {
            return;
        }

        stateManager.post(new Runnable() {
            @Override
            public void run() {
                try {
                    visibleKeys.clear();

                    ConcurrentHashMap<String, CampaignState> oldFilteredState = filteredStates;
                    // With no entries yet the previous filtered map is kept, so an empty
                    // elementStates never replaces it.
                    if (elementStates.size() > 0) {
                        filteredStates = filterStatesFor(url);
                    }

                    // Iterates the old filtered keys, so entries that only join the filter for
                    // this page are left untouched here.
                    for (String key : oldFilteredState.keySet()) {
                        CampaignState oldState = elementStates.get(key);
                        boolean isCampaignSlide = oldState != null && oldState.getCampaign() != null && oldState.getCampaign().getFeFlags() != null && oldState.getCampaign().getFeFlags().isIgnoreScreen();

                        // Entries that drop out of the new page's filter, and screen-independent
                        // entries, lose their sticky state; a visible one is turned not visible
                        // and marked seen.
                        if (oldState != null && (!filteredStates.containsKey(key) || isCampaignSlide)) {
                            if (oldState.isVisible()) {
                                oldState.setVisible(false);
                                oldState.setSeen(true);
                            }

                            // make sure the element does not stay in sticky state
                            // once it is no longer checked for the current page
                            oldState.setSticky(false);
                        }
                    }

                    currentPageUrl = url;
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Called only from pollTask on the worker. Entries whose state reports isDataActive go through
     * WebViewBridge; the rest are looked up as native views in the current activity.
     */
    private void checkElementStates() {
        if (!hasElements()) {
            return;
        }

        try {
            for (final String key : filteredStates.keySet()) {
                final CampaignState state = filteredStates.get(key);

                if (state == null || state.isDataActive()) {
                    // A lookup is sent only after the bridge has loaded and only while the key is
                    // not in visibleKeys, so a found element is not requested again until
                    // visibleKeys is cleared.
                    if (!visibleKeys.contains(key) && jsBridgeLoaded && state != null) {
                        WebViewBridge.getInstance().findSegmentedElement(key, state.getCampaign(), new WebViewBridge.ElementCallback() {
                            @Override
                            public void onElementFound(@Nullable CampaignRecord record) {
                                final CampaignState state = elementStates.get(key);
                                // The description is written into the elementStates entry, the
                                // same object held in filteredStates.
                                if (state != null && record != null && record.getData() != null && record.getData().getWebElemDesc() != null) { // update ElementDescription with WebElementDescription
                                    if (state.getData() != null) {
                                        state.getData().setWebElemDesc(record.getData().getWebElemDesc());
                                    }
                                    visibleKeys.add(key);
                                }
                            }

                            @Override
                            public void onElementNotFound() {
                                // do nothing as we awaiting it become found later
                            }
                        });
                    }
                    // A null entry also lands here and is skipped.
                    continue;
                }

                CampaignState filteredState = filteredStates.get(key);
                CampaignState s = elementStates.get(key);
                if (filteredState == null || s == null) {
                    continue;
                }

                ViewState viewState = ElementFinder.findElement(new WeakReference<>(SdkManager.getInstance().getCurrentActivity()), filteredState.getCampaign(), false, true);

                // A view found and reported visible sets visible true, and a view found otherwise
                // sets visible false.
                if (viewState != null && viewState.isVisible()) {
                    s.setVisible(true);
                    s.setSticky(true);
                } else if (viewState != null && viewState.getView() != null) {
                    s.setSticky(true);
                    if (s.isVisible()) {
                        s.setSeen(true);
                    }
                    s.setVisible(false);
                } else {
                    // No view found at all, so it loses sticky as well; for example an entry
                    // visible on the last poll whose view is now gone ends with seen true, visible
                    // false and sticky false.
                    if (s.isVisible()) {
                        s.setSeen(true);
                    }

                    s.setVisible(false);
                    s.setSticky(false);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    public void onViewInteracted(final WeakReference<View> viewRef, final int screenX, final int screenY) {
        // Checked on the caller's thread before posting, so nothing is queued when no entry
        // applies to the page or the view is gone.
        if (!hasElements() || viewRef.get() == null) {
            return;
        }

        stateManager.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A WebView is matched by capturing the element at the touch coordinates and
                    // comparing its path; other views are matched by looking up each enabled
                    // entry's view again.
                    if (viewRef.get() instanceof WebView) {
                        ViewDescriber.captureWebView(screenX, screenY, (WebView) viewRef.get(), new ViewDescriber.CaptureCallback() {
                            @Override
                            public void onCaptured(@Nullable ElementDescription element) {
                                if (element != null) {
                                    CampaignState foundState = findStateForElement(element);
                                    markInteracted(foundState);
                                }
                            }

                            @Override
                            public void onFailed() { }
                        });
                    } else {
                        CampaignState foundState = findStateForView(viewRef);
                        markInteracted(foundState);
                    }
                } catch (Exception e) {
                    Logger.logError("updateStateForInteractedView() exception at: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized so concurrent updates do not interleave; the refilter and polling happen only
     * when allStates is non-null, so a null payload changes nothing.
     */
    public synchronized void updateStates(@Nullable final List connectedKeys, @Nullable final JSONObject allStates, final int coordinatorVersion) {
        try {
            if (allStates != null) {
                Iterator<String> keys = allStates.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    JSONObject stateJson = allStates.optJSONObject(key);
                    CampaignState state = elementStates.get(key);

                    if (state == null) {
                        // A key seen for the first time is added, while known keys are updated in
                        // place so references held by filteredStates stay valid; the connected
                        // flag is true only when connectedKeys contains the key.
                        elementStates.put(key, new CampaignState(new CampaignRecord(stateJson), connectedKeys != null && connectedKeys.contains(key), coordinatorVersion));
                    } else {
                        state.update(coordinatorVersion, stateJson, connectedKeys != null && connectedKeys.contains(key));
                    }
                }

                // If no page has been seen yet, the saved URL is null and onPageChanged returns at
                // once, so filteredStates is not rebuilt by this call.
                String tempCurrentPageUrlholder = currentPageUrl;
                // set 'currentPageUrl' null to force update of filtered states
                currentPageUrl = null;
                onPageChanged(tempCurrentPageUrlholder);

                // The poll is started after the first non-null update and keeps running until
                // cancelPolling.
                if (!polling) {
                    schedulePolling();
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    @Nullable
    public CampaignState getState(String campaignId) {
        return elementStates.get(campaignId);
    }

    private boolean hasElements() {
        // Uses the filtered map, not elementStates, so entries for other pages do not count.
        return filteredStates.size() > 0;
    }

    @NonNull
    private ConcurrentHashMap<String, CampaignState> filterStatesFor(String url) {
        ConcurrentHashMap<String, CampaignState> result = new ConcurrentHashMap<>();

        for (String key : elementStates.keySet()) {
            CampaignState state = elementStates.get(key);
            if (state == null) {
                continue;
            }

            if (state.getData() == null) {
                continue;
            }

            String screen = state.getData().getScreen();
            // With url equal to page P, an entry whose screen is P and an entry with the
            // ignore-screen flag are kept; an entry whose screen is another page is dropped, and
            // one with a null or empty screen is kept by the branch below.
            if ((state.getCampaign().getFeFlags() != null && state.getCampaign().getFeFlags().isIgnoreScreen()) || (screen != null && screen.equals(url))) {
                result.put(key, state);
            } else {
                if (TextUtils.isEmpty(screen)) {
                    result.put(key, state);
                }
            }
        }

        return result;
    }

    @Nullable
    private CampaignState findStateForView(WeakReference<View> viewRef) {
        CampaignState result = null;
        // The map's iteration order is unspecified, so if several entries match, any one of them
        // may be returned.
        for (CampaignState state : filteredStates.values()) {
            if (viewRef.get() == null) {
                // A cleared view reference ends the search with no match.
                result = null;
                break;
            }

            if (!state.isEnabled()) {
                continue;
            }

            CampaignRecord campaignRecord = state.getCampaign();
            ViewState element = ElementFinder.findElement(new WeakReference<>(SdkManager.getInstance().getCurrentActivity()), campaignRecord, false, true);
            // Matches only entries whose element is found and reported visible, on the same view or
            // a related one.
            if (element != null && element.isVisible() && element.getView() != null && viewRef.get() != null && (element.getView().equals(viewRef.get()) || DisplayUtils.isDescendant(new WeakReference<>(element.getView()), viewRef))) {
                result = state;
                break;
            }
        }
        return result;
    }

    @Nullable
    private CampaignState findStateForElement(ElementDescription interactedElement) {
        CampaignState result = null;
        // Returns the first entry, in the map's unspecified order, whose description matches the
        // captured element's path.
        for (CampaignState state : filteredStates.values()) {
            ElementDescription data = state.getData();
            if (data != null && data.matchesPath(interactedElement)) {
                result = state;
                break;
            }
        }
        return result;
    }

    @Override
    public void onBroadcast(@NonNull String action, Bundle bundle) {
        // Subscribes to the bridge's screen reports, enables bridge lookups in the poll, and
        // clears visibleKeys so every entry the poll sends to the bridge is looked up again.
        if(action.equals(BroadcastBus.WALKME_SDK_BUS_KEY_JS_BRIDGE_LOADED)){
            WebViewBridge.getInstance().addScreenListener(ElementStateTracker.this);
            this.jsBridgeLoaded = true;
            visibleKeys.clear();
        }
    }

    @Override
    public void onScreenChanged(String id) {
    }

    @Override
    public void onScreenElementsVisibilityChanged(@Nullable final HashMap<String,
                                                  WMJsBridgeInterface.VisibilityState> visibilityMap) {
        if (visibilityMap == null) {
            return;
        }

        stateManager.post(new Runnable() {
            @Override
            public void run() {
                for (String k : visibilityMap.keySet()) {
                    // Reports for keys not in visibleKeys are ignored.
                    if (visibleKeys.contains(k) && visibilityMap.get(k) != null) {
                        WMJsBridgeInterface.VisibilityState visibilityState = visibilityMap.get(k);
                        CampaignState campaignState = elementStates.get(k);
                        if (campaignState == null) {
                            continue;
                        }

                        if (visibilityState == WMJsBridgeInterface.VisibilityState.VISIBLE) {
                            campaignState.setVisible(true);
                            campaignState.setSticky(true);
                        } else if (visibilityState == WMJsBridgeInterface.VisibilityState.INVISIBLE){
                            campaignState.setSticky(true);
                            if (campaignState.isVisible()) {
                                campaignState.setSeen(true);
                            }
                            campaignState.setVisible(false);
                        } else {
                            // Any state other than VISIBLE or INVISIBLE drops the key from
                            // visibleKeys, so the next poll asks the bridge to find it again.
                            visibleKeys.remove(k);
                            if (campaignState.isVisible()) {
                                campaignState.setSeen(true);
                            }
                            campaignState.setVisible(false);
                            campaignState.setSticky(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBridgeUnloaded2() {
    }

    /**
     * Sets triggered and dismissed on the matched entry; a null state, meaning nothing matched, is
     * ignored.
     */
    private void markInteracted(@Nullable CampaignState state) {
        if (state != null) {
            state.markTriggered();
            state.setDismissed(true);
        }
    }

    @Override
    public void onScreenElementClicked2(@Nullable final String key) {
        // Runs on the worker like the other state changes; a null or unknown key is ignored.
        stateManager.post(new Runnable() {
            @Override
            public void run() {
                if (key != null && elementStates.containsKey(key)) {
                    elementStates.get(key).markTriggered();
                    elementStates.get(key).setDismissed(true);
                }
            }
        });
    }
}
