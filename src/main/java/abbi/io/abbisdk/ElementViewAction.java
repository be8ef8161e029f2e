/*
 * Keeps a spotlight overlay over one captured element in the current screen and offers a menu to
 * go back, re-capture, refresh or stop. Both constructors start a retry loop: scheduleRetry posts
 * retryTask to a main-thread handler, and each run calls loadElement for input elements or
 * captureElement for the rest. A visible match draws the overlay through showOverlay and ends the
 * loop with cancelRetry. A failed attempt goes to onLoadFailed, which reposts the task until
 * retriesLeft reaches zero. The fields rootView, overlayLayout and overlayAttached are shared
 * between drawing the overlay and removing it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ElementViewAction extends BaseSdkView {
    /**
     * Root view of the activity the overlay was last added to; showOverlay sets it and
     * removeOverlay removes the overlay from it.
     */
    private @Nullable ViewGroup rootView;
    /**
     * Replaced with a new layout on every showOverlay call, so removeOverlay only detaches the
     * most recent one.
     */
    private @Nullable RelativeLayout overlayLayout;
    /**
     * True from the moment an attach is posted until it runs, so a second showOverlay in that gap
     * does not post a second addView.
     */
    private boolean overlayAttached = false;
    /**
     * Step record found by id in SdkDataStore; refreshElement looks it up again after reloading
     * the step list.
     */
    private @Nullable ElementListItem element;
    /**
     * Attempts left in the current loop; scheduleRetry sets it to 6 and onLoadFailed counts it
     * down.
     */
    private int retriesLeft;
    /**
     * Descriptor that every attempt searches for; when it is null each attempt counts as a
     * failure.
     */
    private @Nullable CampaignRecord elementInfo;
    /**
     * Main-looper handler created by scheduleRetry; onLoadFailed reposts retryTask on it and
     * cancelRetry removes the task from it.
     */
    private @Nullable Handler handler;
    /**
     * Set to null by cancelRetry, which is how the loop is marked as stopped.
     */
    private @Nullable Runnable retryTask;

    /**
     * Finds the descriptor by step id; if no step has that id, element stays null and no search is
     * scheduled.
     */
    public ElementViewAction(@NonNull ComponentHolder sdkContext, String elementId) {
        super(sdkContext);
        element = SdkDataStore.getInstance().findStepById(elementId);
        if (element != null) {
            elementInfo = element.getElement();
            // overlayLayout is always null during construction, so the loop starts whenever the
            // step was found.
            if (overlayLayout == null || overlayLayout.getParent() == null) {
                scheduleRetry();
            }
        }
    }

    /**
     * Takes the descriptor directly and always schedules the search, even when elementInfo is
     * null; in that case each attempt fails at once until the retries run out.
     */
    public ElementViewAction(@NonNull ComponentHolder sdkContext, @Nullable CampaignRecord elementInfo) {
        super(sdkContext);
        this.elementInfo = elementInfo;
        if (overlayLayout == null || overlayLayout.getParent() == null) {
            scheduleRetry();
        }
    }

    @Override
    public void register() {
        super.register();
        // The bubble listener and searching badge are only set while a session controller exists.
        if (getSessionController() != null) {
            sdkContext.getCache().setBubbleClickListener(this);
            runAction(BubbleStates.badgeState(false, true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void open() {
        // Opening this view shows the element menu in place of any other dialog.
        super.open();
        showMenuDialog();
    }

    /**
     * Synchronous lookup in the current activity; a missing result or a view that isVisible()
     * reports false counts as one failed attempt.
     */
    private void captureElement() {
        try {
            if (elementInfo == null) {
                onLoadFailed();
                return;
            }
            // Searches the activity that is current at the time of the attempt, held through a
            // weak reference.
            ViewState element = ElementFinder.findElement(new WeakReference<>(SdkManager.getInstance().getCurrentActivity()), elementInfo, false, true);
            // Success needs isVisible() to be true; any other result spends one retry.
            if (element == null || element.getView() == null || !element.isVisible()) {
                onLoadFailed();
                return;
            }

            // Draws the spotlight at the view's window position before the loop is stopped.
            applyTextStyle(element.getView());

            // The badge change is posted to the main looper, so it runs after this attempt
            // returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runAction(BubbleStates.badgeState(false, false));
                }
            });
            cancelRetry();
        }
        catch(Exception e) {
            Logger.logError(e.toString());
            cancelRetry();
        }
    }

    /**
     * Asynchronous search used for descriptors whose data reports isInput(); the result arrives in
     * the callback, which either stops the loop or counts a failure.
     */
    private void loadElement() {
        if (elementInfo == null) {
            onLoadFailed();
            return;
        }

        ElementFinder.findElementAsync(elementInfo, false, new ElementFinder.ResultCallback() {
            @Override
            public void onResult(@Nullable ViewState elementState) {
                try {
                    if (elementState != null) {
                        CampaignRecord campaign = elementState.getState();
                        // Needs a state, its data and isVisible() true; anything else is a failed
                        // attempt.
                        if (campaign != null && campaign.getData() != null && elementState.isVisible()) {
                            // Stops the loop before the overlay is drawn, so a pending retry
                            // cannot start another search.
                            cancelRetry();
                            ElementDescription desc = campaign.getData();
                            ElementInfo info = desc.getWebElemDesc();

                            // Copies the found web description into this view's own descriptor, so
                            // later attempts and Re-Capture use the updated description.
                            if (elementInfo != null) {
                                ElementDescription elementDesc = elementInfo.getData();
                                if (elementDesc != null) {
                                    elementDesc.setWebElemDesc(info);
                                }
                            }

                            if (info != null) {
                                // The frame comes from the web description and relatedView is
                                // null, so showOverlay skips the container offset and only sizes
                                // the spotlight.
                                showOverlay(info.getFrame(), null);
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    runAction(BubbleStates.badgeState(false, false));
                                }
                            });
                            return;
                        }
                    }
                    onLoadFailed();
                }
                catch(Exception e) {
                    Logger.logError(e.toString());
                    onLoadFailed();
                }
            }
        });
    }

    /**
     * Logs an open-menu event, then shows a titled dialog whose choices all remove the overlay and
     * stop the loop.
     */
    private void showMenuDialog() {
        try {
            try {
                JSONObject data = new JSONObject();
                data.put("action", "open_element_view_menu");
                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
            }
            catch (Exception e) {
                Logger.logError(e.getMessage());
            }

            Activity activity = SdkManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);

            // The list depends on the admin flag, so positions shift; the click handler switches
            // on the label, not on `which`.
            final List<String> items = new ArrayList<>();
            items.add("Back to Items List");
            if (sdkContext.getTracker().isAdmin()) {
                items.add("Re-Capture");
            }
            items.add("Refresh Element");
            items.add("Stop Element View");

            builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    try {
                        // Removing the overlay first means every menu choice leaves the screen
                        // without a spotlight.
                        removeOverlay();
                        switch(items.get(which)) {
                            case "Back to Items List":
                                Logger.logDebug("showElementDialog - Back to Items List");
                                showElementList();
                                break;
                            case "Re-Capture":
                                if (elementInfo != null) {
                                    // Passes the same id to a capture view; the trailing true is
                                    // forwarded unchanged.
                                    setActiveView(new ElementCaptureView(sdkContext, elementInfo.getId(), true));
                                }
                                break;
                            case "Refresh Element":
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("action", "refresh_element");
                                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                                }
                                catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                }

                                // Puts the badge back into the searching state before
                                // refreshElement reloads the data and restarts the loop.
                                runAction(BubbleStates.badgeState(false, true));
                                refreshElement();
                                break;
                            case "Stop Element View":
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("action", "stop_element_view");
                                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                                }
                                catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                }

                                removeOverlay();
                                setActiveView(new PowerModeMenuAction(sdkContext));
                                break;
                            default:
                                break;
                        }

                        // Runs after every branch; the new loop that Refresh Element starts is
                        // only scheduled later, from refreshElement's service callback.
                        cancelRetry();
                        dialog.dismiss();
                    }
                    catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
            });

            // Cancel only closes the dialog, leaving the overlay and any pending retry as they
            // were.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // An empty title is used when there is no descriptor.
            showTitledDialog(builder, "Element", elementInfo != null ? elementInfo.getName() : "");
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Fetches the captured segmentations and passes them to a ScreenElementsController; an error
     * whose message is 403 ends silently, and any other error shows a message.
     */
    private void showElementList() {
        new PromotionService().getSegmentations(sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.SegmentationsCallback() {
            @Override
            public void onSegmentationsLoaded(@NonNull List<CampaignRecord> elements, List<TrackingKeys> trackers) {
                setActiveView(new ScreenElementsController(sdkContext, elements, trackers));
            }

            @Override
            public void onError(@Nullable Error error) {
                // A 403 error shows no dialog; other errors, including a null error or message, go
                // on to the message below.
                if (error != null && error.getMessage() != null && Integer.parseInt(error.getMessage()) == 403) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showMessage("Failed to get elements and screens list");
                    }
                });
            }
        });
    }

    /**
     * Converts the view to a window-space frame. For example, a 50x40 view at window position
     * (100,200) gives the frame (100,200,150,240).
     */
    private void applyTextStyle(@NonNull View visibleElement) {
        try {
            RectF frame = new RectF();

            int[] location = new int[2];
            visibleElement.getLocationInWindow(location);

            frame.set(location[0], location[1], location[0] + visibleElement.getWidth(), location[1] + visibleElement.getHeight());
            showOverlay(frame, visibleElement);
        }
        catch (Exception e) {}
    }

    /**
     * Builds a full-screen clickable layout holding a SpotlightView cut out at `frame`, then posts
     * its attachment to the activity root on the main looper. It returns early if there is no
     * activity or root.
     */
    private void showOverlay(@NonNull RectF frame, @Nullable View relatedView) {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }

            rootView = (ViewGroup) DisplayUtils.getActivityRootView(activity);
            if (rootView == null) {
                return;
            }

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setTag("WALKME_VIEW");
            overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Defaults to the root's size; the full-screen-root case below switches to the
            // container's size.
            int width = rootView.getWidth();
            int height = rootView.getHeight();

            boolean tabletLayout = DisplayUtils.isFullScreenRootShown();
            // In the full-screen-root case with a known view, the frame is moved into the
            // coordinates of the view's root container.
            if (tabletLayout && relatedView != null) {
                final View scrollable = DisplayUtils.findRootContainer(relatedView);
                int[] location = ViewLocator.getLocationInWindow(scrollable);

                // For example, frame (100,200,150,240) with the container at window (0,80) becomes
                // (100,120,150,160).
                frame.left = frame.left - location[0];
                frame.right = frame.right - location[0];
                frame.top = frame.top - location[1];
                frame.bottom = frame.bottom - location[1];
                width = scrollable.getWidth();
                height = scrollable.getHeight();
            }

            Rect rect = new Rect();
            // Rounds the float frame to whole pixels for the spotlight.
            frame.round(rect);

            final SpotlightView spotlight = new SpotlightView(activity, rect, width, height, null, true);

            if (tabletLayout) {
                // Only the full-screen-root case gives the spotlight an explicit size; otherwise
                // it keeps its default layout params.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                spotlight.setLayoutParams(lp);
            }

            overlayLayout.addView(spotlight);
            // A clickable overlay takes the touches meant for the screen underneath it.
            overlayLayout.setClickable(true);

            // overlayLayout was just created, so its parent is null; only the pending flag can
            // block the attach.
            if (overlayLayout.getParent() == null && !overlayAttached) {
                overlayAttached = true;
                final boolean finalTabletLayout = tabletLayout;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null) {
                            rootView.addView(overlayLayout);
                            spotlight.startAnimation();
                            // Clears the flag once the view is attached, so a later showOverlay
                            // can attach its own layout.
                            overlayAttached = false;

                            if (finalTabletLayout) {
                                // After attaching in the full-screen-root case, the cache's layers
                                // are refreshed as well.
                                sdkContext.getCache().refreshLayers();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e) {}
    }

    /**
     * Restarts the loop from scratch: a new handler, 6 attempts and a first run after 500 ms. If
     * every attempt fails, runs happen about 0.5, 1, 1.5, 2, 2.5 and 3 s later, and the sixth
     * failure brings retriesLeft to 0.
     */
    private synchronized void scheduleRetry() {
        handler = new Handler(Looper.getMainLooper());
        retriesLeft = 6;
        retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Input elements use the asynchronous finder; all others use the synchronous
                    // lookup in the current activity.
                    if (elementInfo != null && elementInfo.getData() != null && elementInfo.getData().isInput()) {
                        loadElement();
                    }
                    else {
                        captureElement();
                    }
                }
                catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        };
        handler.postDelayed(retryTask, 500);
    }

    /**
     * Removes the pending run and clears retryTask; calling it again does nothing.
     */
    private void cancelRetry() {
        if (retryTask == null) {
            return;
        }

        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        retryTask = null;
    }

    private void onLoadFailed() {
        // Each failure spends one attempt; the counter is tested with == 0, so it only ends the
        // loop on the step that reaches exactly zero.
        retriesLeft--;
        if (retriesLeft == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // After the last attempt the badge is set with its first flag on, instead of
                    // the searching or found state.
                    runAction(BubbleStates.badgeState(true, false));
                }
            });
            cancelRetry();
        }
        else if (handler != null) {
            // Otherwise the same task runs again after 500 ms.
            handler.postDelayed(retryTask, 500);
        }
    }

    /**
     * Reloads all segmentations, rebuilds the step list in SdkDataStore, finds this element again
     * by its id and restarts the retry loop; it shows a message if the element is gone.
     */
    private void refreshElement() {
        if (sdkContext == null) {
            return;
        }

        new PromotionService().getSegmentations(sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.SegmentationsCallback() {
            @Override
            public void onSegmentationsLoaded(@NonNull List<CampaignRecord> elements, List<TrackingKeys> trackers) {
                // Replaces the whole step list in SdkDataStore, not only this element.
                List stepList = PowerModeItem.fromRemoteGoals(elements);
                SdkDataStore.getInstance().setStepList(stepList);

                if (elementInfo != null) {
                    // Searches by the current descriptor's id; if elementInfo is null, the
                    // previous element is kept.
                    element = SdkDataStore.getInstance().findStepById(elementInfo.getId());
                }

                if (element != null) {
                    elementInfo = element.getElement();
                    // Resets the counter to 6, so a refresh always gets a full set of attempts.
                    scheduleRetry();
                }
                else {
                    showMessage("Element no longer available");
                }
            }

            @Override
            public void onError(@Nullable Error error) {
                // A null error or message also shows the message; only a 403 stays silent.
                if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403) {
                    showMessage("Element no longer available");
                }
            }
        });
    }

    private void removeOverlay() {
        // Removes the overlay only while it is attached; a layout whose attach is still pending is
        // not affected.
        if (rootView != null && overlayLayout != null && overlayLayout.getParent() != null) {
            rootView.removeView(overlayLayout);
        }
    }

    /**
     * Builds the dialog on the calling thread and posts only the showing of it to the main looper,
     * so it can be called from service callbacks.
     */
    private void showMessage(final String message) {
        final Activity activity = SdkManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setTitle(message);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }
}
