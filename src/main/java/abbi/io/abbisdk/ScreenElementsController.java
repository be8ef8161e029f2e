/*
 * Power-mode view that prepares the lists behind the promotions screen. Remote screens become
 * items, marked selected when they match the current view, and are stored as secondary groups;
 * remote element records are resolved one by one, some asynchronously through ElementFinder, into
 * current-screen and other-screen groups. pendingCount counts down as each element is resolved,
 * and when it reaches zero the groups are flattened with header rows into the step list and
 * WMPromotionsActivity is launched. Bus broadcasts switch the active view to recapture editing,
 * the action menu or an element view, the last two after logging a pm_action event.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ScreenElementsController extends BaseSdkView {

    /**
     * Elements still awaiting resolution: set to the list size in buildElementGroups, decremented
     * once per element in each branch of resolveElement, and the decrement that reaches zero
     * triggers arrangeElementGroups.
     */
    private int pendingCount;

    /**
     * Screens are stored before elements are grouped, so the secondary groups are in place before
     * the activity can launch; with no goals the launch happens inside this constructor. Any
     * exception is logged and construction still completes.
     */
    public ScreenElementsController(@NonNull ComponentHolder sdkContext, @NonNull List<CampaignRecord> goals, List<TrackingKeys> screensObject) {
        super(sdkContext);

        try {
            List<PowerModeItem> views = PowerModeItem.fromRemoteScreens(screensObject);

            highlightItems(views);

            List<ElementListItem> elements = PowerModeItem.fromRemoteGoals(goals);

            buildElementGroups(elements);

        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }


    @Override
    public void register() {
        super.register();

       // The bubble click listener and main bubble state are applied only when a session
       // controller exists.
       if (getSessionController() != null) {
           sdkContext.getCache().setBubbleClickListener(this);
           runAction(BubbleStates.mainBubbleState());
       }

    }

    @Override
    public void unregister() {

        super.unregister();
       
    }

    @Override
    public void onBroadcast(@NonNull String key, @NonNull Bundle data) {

        super.onBroadcast(key, data);

        try {
            switch (key) {

                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":

                    // getString returns null when the bundle has no screen entry, and that null is
                    // passed on to EditSaveController unchanged.
                    String screen = data.getString("screen");

                    // run the action
                    setActiveView(new EditSaveController(sdkContext, screen, null, 4, null, null));

                    break;

                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":

                    try {

                        JSONObject obj = new JSONObject();

                        obj.put("action", "close_captured_items");

                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, obj);

                    } catch (Exception ignored) {
                        Logger.logError(ignored.getMessage());

                    }

                    // show action menu.
                    setActiveView(new PowerModeMenuAction(sdkContext));

                    break;

                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":

                    // Tracking
                    try {

                        JSONObject obj = new JSONObject();

                        obj.put("action", "view_element");

                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, obj);

                    } catch (Exception ignored) {
                        Logger.logError(ignored.getMessage());

                    }

                    String element = data.getString("element");

                    setActiveView(new ElementViewAction(sdkContext, element));

                    break;
            }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Passes activity state 5 and whether the tracker reports an admin as the edit flag; nothing
     * is started when there is no current activity.
     */
    private void launchPromotionsActivity() {

        Context context = SdkManager.getInstance().getCurrentActivity();
        boolean allowEdit = sdkContext.getTracker().isAdmin();

        Intent manageIntent = new Intent(context, WMPromotionsActivity.class);
        manageIntent.putExtra("activity_state", 5);
        manageIntent.putExtra("is_allow_to_edit", allowEdit);

        if (context != null) {
            context.startActivity(manageIntent);
        }

    }

    /**
     * Marks each item whose category is the current view; a null list leaves the data store
     * untouched.
     */
    private void highlightItems(@Nullable List<PowerModeItem> items) {

        if (items != null) {

            for (int i = 0; i < items.size(); i++) {
                if (EventTracker.getInstance().isCurrentView(items.get(i).getCategory())) {
                    items.get(i).setSelected(true);
                }
            }

            SdkDataStore.getInstance().setSecondaryGroups(items);
        }

    }

    /**
     * Sorts the elements into current-screen and other-screen groups, then shows the list.
     *
     * @param elements elements to sort.
     */
    private void buildElementGroups(@Nullable List<ElementListItem> elements) {

        try {
            if (elements != null) {

                List<ElementListItem> currentScreen = new LinkedList<>();
                List<ElementListItem> otherScreens = new LinkedList<>();

                // size is captured before the loop, which runs once per original element even if
                // the list is later rebuilt.
                int size = elements.size();
                pendingCount = elements.size();

                if (pendingCount != 0) {

                    for (int i = 0; i < size; i++) {

                        resolveElement(elements.get(i), currentScreen, otherScreens, elements);

                    }

                } else {

                    // With no elements the groups are arranged at once, giving just the two header
                    // rows before the activity launches.
                    arrangeElementGroups(elements, currentScreen, otherScreens);

                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Clears and reuses the caller's elements list as the output, giving header, current-screen
     * items, header, other-screen items: three elements with one on the current screen yield five
     * rows. Header rows have no element and use row id "-1".
     */
    private void arrangeElementGroups(@NonNull List<ElementListItem> elements, List<ElementListItem> currentScreen, List<ElementListItem> otherScreens) {

        ElementListItem headerCurrent = new ElementListItem(null);
        elements.clear();
        headerCurrent.setRowId("-1");
        headerCurrent.setTitle("Current screen elements");

        elements.add(headerCurrent);
        elements.addAll(currentScreen);

        ElementListItem headerOthers = new ElementListItem(null);
        headerOthers.setRowId("-1");
        headerOthers.setTitle("Other screen elements");
        elements.add(headerOthers);
        elements.addAll(otherScreens);

        SdkDataStore.getInstance().setStepList(elements);

        launchPromotionsActivity();
    }

    /**
     * synchronized guards only the sync path; the findElementAsync callback changes pendingCount and
     * the lists outside this lock.
     */
    private synchronized void resolveElement(@NonNull final ElementListItem item, final List<ElementListItem> currentScreen, final List<ElementListItem> otherScreens, final List<ElementListItem> elements) {

        try {
            CampaignRecord record = item.getElement();

            // An element counts as current-screen only when it has a record and data whose screen
            // is the current view; anything else goes straight to the other-screen group.
            if (record != null && record.getData() != null && EventTracker.getInstance().isCurrentView(record.getData().getScreen())) {

                if (record.getData() != null && record.getData().isInput()) {

                    // Input elements are located asynchronously; the item is added to the
                    // current-screen group whether or not a state is found, and selected only when
                    // visible, so that group's order follows completion order.
                    ElementFinder.findElementAsync(record, false, new ElementFinder.ResultCallback() {
                        @Override
                        public void onResult(@Nullable ViewState state) {
                            if (state != null) {
                                if (state.isVisible()) {
                                    item.setSelected(true);
                                }

                                pendingCount--;
                                currentScreen.add(item);

                                if (pendingCount == 0) {
                                    arrangeElementGroups(elements, currentScreen, otherScreens);
                                }

                            } else {
                                pendingCount--;
                                currentScreen.add(item);

                                if (pendingCount == 0) {
                                    arrangeElementGroups(elements, currentScreen, otherScreens);
                                }
                            }

                        }
                    });

                } else {

                    if (item.getElement() != null) {

                        // Non-interactive elements are looked up synchronously on the current
                        // activity only to mark visible ones.
                        ViewState viewState = ElementFinder.findElement(new WeakReference<Activity>(SdkManager.getInstance().getCurrentActivity()), item.getElement(), false, true);
                        if (viewState != null && viewState.isVisible()) {
                            item.setSelected(true);
                        }
                    }


                    // Decrements and adds before checking for zero, so the last element is already
                    // in its group when arrangement runs.
                    pendingCount--;
                    currentScreen.add(item);

                    if (pendingCount == 0) {
                        arrangeElementGroups(elements, currentScreen, otherScreens);
                    }
                }
            } else {
                // Other-screen elements are never looked up and so are never marked selected.
                pendingCount--;
                otherScreens.add(item);
                if (pendingCount == 0) {
                    arrangeElementGroups(elements, currentScreen, otherScreens);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
