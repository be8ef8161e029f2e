/*
 * Power mode main menu: it shows either a choice dialog or, while a campaign is active, a slide-in
 * PowerModeMenu panel, and both lead to the same actions. The actions are capture, preview,
 * simulate, captured items, app info and exit. Preview and simulate first load promotions into
 * SdkDataStore; simulate then also loads goals before WMPromotionsActivity is opened with a state
 * number. Broadcasts rebuild the panel after a configuration change, report the closing of the
 * app-info screen, upload the log file, or start a resync. Almost every user action is reported
 * through logPmAction as a pm_action event.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeMenuAction extends BaseSdkView implements BroadcastBus.BroadcastListener, PowerModeMenu.PowerModeListener {
    /**
     * Panel built in the constructor or on first open; it is rebuilt on a configuration change and
     * hidden by the back key.
     */
    private @Nullable SlidePanelView menuView;

    /**
     * Builds the panel only when there is a current activity, with editing allowed for admins.
     */
    public PowerModeMenuAction(ComponentHolder sdkContext) {
        super(sdkContext);

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            boolean allowToEdit = sdkContext.getTracker().isAdmin();
            menuView = new PowerModeMenu(activity, this, allowToEdit);

            sdkContext.getCache().refreshLayers();
        }
    }

    @Override
    public void register() {
        // The bubble setup, cache cleanup and icon preloading below only happen while a session
        // controller exists.
        super.register();

        try {
            if (getSessionController() != null) {
                sdkContext.getCache().setBubbleClickListener(this);
                runAction(BubbleStates.mainBubbleState());

                // clean up cached data
                SdkDataStore.getInstance().setPromotions((ArrayList) null);
                ElementStateTracker.getInstance().cancelPolling();

                // cache icons
                ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.airplaneBlue, null);
                ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.airplaneWhite, null);
                ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.elementState, null);
                ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.capturePlus, null);
            }
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void open() {
        super.open();

        final Activity activity = SdkManager.getInstance().getCurrentActivity();
        // Does nothing over the promotions activity itself or when there is no activity.
        if (activity == null || activity instanceof WMPromotionsActivity) {
            return;
        }

        // With no active campaign the dialog is used; otherwise the bubble is hidden and the panel
        // is shown, creating it if needed.
        if (!isCampaignActive()) {
            showActionMenu(activity);
        }
        else {
            runAction(BubbleStates.hiddenState());
            if (menuView == null) {
                boolean allowToEdit = sdkContext.getTracker().isAdmin();
                menuView = new PowerModeMenu(activity, this, allowToEdit);
            }
            menuView.show();
        }
    }

    // Shows the action dialog for the admin

    private void showActionMenu(final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
            builder.setTitle("What would you like to do?");
            // The click switch relies on this order: the index in this array is the case number.
            final String albumItems[] = { "Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode" };
            builder.setItems(albumItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0:
                            Logger.logDebug("showSelectAdminActionDialog - Capture");
                            showCaptureMenu(context);
                            break;
                        case 1:
                            logPmAction("preview");
                            Logger.logDebug("showSelectAdminActionDialog - preview");
                            // 1 means preview and 2 means simulate; loadPromotions chooses what to
                            // open from this number.
                            loadPromotions(1);
                            break;
                        case 2:
                            logPmAction("simulate");
                            Logger.logDebug("showSelectAdminActionDialog - Simulate");
                            loadPromotions(2);
                            break;
                        case 3:
                            Logger.logDebug("showSelectAdminActionDialog - Captured Items");
                            showCapturedItems();
                            break;
                        case 4:
                            try {
                                logPmAction("app_info");
                                Logger.logDebug("showSelectAdminActionDialog - App Info");
                                boolean allowToEdit = sdkContext.getTracker().isAdmin();
                                Intent promotionsActivity = new Intent(context, WMPromotionsActivity.class);
                                // State 3 opens the app-info screen, the same as onAppInfo.
                                promotionsActivity.putExtra("activity_state", 3);
                                promotionsActivity.putExtra("is_allow_to_edit", allowToEdit);
                                context.startActivity(promotionsActivity);
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                            break;
                        case 5:
                            Logger.logDebug("showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                            break;
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "cancel_pm_menu");
                        // The origin value tells this cancel apart from the one in the capture
                        // menu.
                        data.put("origin", "idle");

                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                    }
                    catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        }
        catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    // Shows the capture menu

    private void showCaptureMenu(final Context context) {
        // Shows the capture types; each choice logs an event and passes a new capture view to
        // setActiveView.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
        builder.setTitle("Capture");
        final List<String> items = new ArrayList<>();
        items.add("Capture Screen");
        items.add("Capture Element");
        SdkManager.getInstance().getAppData();
        items.add("Capture Walk-Thru");
        items.add("Capture Smart Walk-Thru");

        builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The dialog is dismissed before the null check, so it closes even when
                    // nothing is started.
                    dialog.dismiss();
                    if (sdkContext == null) {
                        return;
                    }
                    switch(items.get(which)) {
                        case "Capture Screen":
                            logPmAction("capture_screen");
                            // Screen capture uses the edit/save controller with mode 2 and every
                            // other argument null.
                            setActiveView(new EditSaveController(sdkContext, null, null, 2, null, null));
                            break;
                        case "Capture Element":
                            logPmAction("capture_element");
                            setActiveView(new ElementCaptureView(sdkContext));
                            break;
                        case "Capture Walk-Thru":
                            logPmAction("capture_wt");
                            setActiveView(new WalkThruCaptureStep(sdkContext, false));
                            break;
                        case "Capture Smart Walk-Thru":
                            logPmAction("capture_wt");
                            // Both Walk-Thru choices log the same action; only the boolean passed
                            // to the step tells them apart.
                            setActiveView(new WalkThruCaptureStep(sdkContext, true));
                            break;
                    }
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("action", "cancel_pm_menu");
                    // Cancelling here reports capture_type as its origin.
                    data.put("origin", "capture_type");

                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }

    /**
     * Shows a message with a single OK button; errors while building it are only logged.
     */
    private void showInfoDialog(final String title) {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
            builder.setTitle(title);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    // Loads the promotions, then opens the preview or the simulation

    private void loadPromotions(final int state) {
        if (sdkContext == null) {
            return;
        }

        PromotionService service = new PromotionService();
        service.getPromotions(null, sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.PromotionsCallback() {
            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotionsList) {
                // Stores the promotions before the switch, so the activity opened next can read
                // them from SdkDataStore.
                SdkDataStore.getInstance().setPromotions(promotionsList);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Any state other than 2 opens the promotions activity in preview state 1.
                        if (state == 2) {
                            loadSimulation();
                        }
                        else {
                            openPromotionsActivity(1);
                        }
                    }
                });
            }

            @Override
            public void onError(@Nullable Error error) {
                // Only a 403 is silent; other errors show a message that depends on the requested
                // state.
                if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 2) {
                                showInfoDialog("Failed to get campaigns and goals list");
                            }
                            else {
                                showInfoDialog("Failed to get campaigns");
                            }
                        }
                    });
                }
            }
        });

        service.getLabels(sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.LabelsCallback() {
            @Override
            public void onLabelsLoaded(ArrayList<BubbleLabel> labelsList) {
                // Labels are stored as they arrive; a failure leaves the stored labels as they
                // were.
                SdkDataStore.getInstance().setPendingQueue(labelsList);
            }

            @Override
            public void onFailure() {}
        });
    }

    // Shows a list of captured items

    private void showCapturedItems() {
        // Loads captured elements and screens, then shows them; a load error other than 403 shows
        // a message.
        if (sdkContext == null) {
            return;
        }

        PromotionService service = new PromotionService();
        service.getSegmentations(sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.SegmentationsCallback() {
            @Override
            public void onSegmentationsLoaded(List<CampaignRecord> elements, List<TrackingKeys> trackers) {
                showElementsScreen(elements, trackers);
            }

            @Override
            public void onError(@Nullable Error error) {
                if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showInfoDialog("Failed to get elements and screens list");
                        }
                    });
                }
            }
        });
    }

    /**
     * Second step of simulate: it loads goals, converts them to items in SdkDataStore, then opens
     * the activity in state 2.
     */
    private void loadSimulation() {
        if (sdkContext != null) {
            PromotionService promotionService = new PromotionService();
            // Without an app id no request is made and nothing is shown.
            if (sdkContext.getTracker().getAppId() != null) {
                promotionService.getGoals(sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken(), new PromotionService.GoalsCallback() {
                    @Override
                    public void onGoalsLoaded(List<GoalRecord> goalEntries) {
                        List<PowerModeItem> itemList = PowerModeItem.fromRemoteGoalEntries(goalEntries);
                        SdkDataStore.getInstance().setPrimaryGroups(itemList);
                        // Called straight from the goals callback, unlike the promotions path,
                        // which posts to the main looper first.
                        openPromotionsActivity(2);
                    }

                    @Override
                    public void onError(@Nullable Error error) {
                        if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showInfoDialog("Failed to start Simulate");
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens WMPromotionsActivity with the given state and the admin flag, then hands control to a
     * PreviewPresenter; it does nothing without a current activity.
     */
    private void openPromotionsActivity(int state) {
        Context context = SdkManager.getInstance().getCurrentActivity();
        if (context != null) {
            boolean allowToEdit = sdkContext.getTracker().isAdmin();
            Intent promotionsActivity = new Intent(context, WMPromotionsActivity.class);
            promotionsActivity.putExtra("activity_state", state);
            promotionsActivity.putExtra("is_allow_to_edit", allowToEdit);

            context.startActivity(promotionsActivity);
            // The presenter becomes the active view right after the activity starts.
            setActiveView(new PreviewPresenter(sdkContext));
        }
    }

    // Shows the captured elements and screens

    private void showElementsScreen(List<CampaignRecord> elements, List<TrackingKeys> trackers) {
        // Shared by showCapturedItems and the captured-items path to open the element list screen.
        setActiveView(new ScreenElementsController(sdkContext, elements, trackers));
    }

    @Override
    public void onBroadcast(String key, Bundle data) {
        super.onBroadcast(key, data);

        switch(key) {
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // After a configuration change the panel is rebuilt only if one already existed,
                // so later opens use a view for the new configuration.
                if (menuView != null) {
                    try {
                        final Activity activity = SdkManager.getInstance().getCurrentActivity();
                        if (activity != null) {
                            boolean allowToEdit = sdkContext.getTracker().isAdmin();
                            menuView = new PowerModeMenu(activity, this, allowToEdit);
                        }
                    }
                    catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
                break;
            case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                // Only reports that the app-info screen was closed; the menu itself is not
                // changed.
                try {
                    JSONObject data1 = new JSONObject();
                    data1.put("action", "close_app_info");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data1);
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SEND_LOGS":
                logPmAction("send_logs");
                try {
                    final String appUrl = sdkContext.getTracker().getAppUrl();
                    if (appUrl != null) {
                        // Puts the route name into the URL template, adds the auth token, then
                        // adds each user data attribute as an encoded query pair. For example,
                        // "x/${ROUTE}" with token T and attribute name "a b" gives
                        // "x/logs?auth=T&name=a+b".
                        final String url = appUrl.replace("${ROUTE}", "logs");
                        final StringBuilder requestBuilder = new StringBuilder(String.format("%s?auth=%s", url, sdkContext.getTracker().getToken()));
                        JSONObject jsonObject = UserData.getInstance().toJson();
                        Iterator<String> keys = jsonObject.keys();
                        while(keys.hasNext()) {
                            final String attrName = keys.next();
                            // Values are URL-encoded as UTF-8; attribute names are appended as
                            // they are.
                            final String value = URLEncoder.encode(jsonObject.get(attrName).toString(), "utf-8");
                            requestBuilder.append(String.format("&%s=%s", attrName, value));
                        }
                        EventTracker.getInstance().getEventManager().sendLogFile(requestBuilder.toString(), Logger.getLogFile(), sdkContext.getTracker().getAppId(), sdkContext.getTracker().getToken());
                    }
                    else {
                        // Without an app URL nothing is sent and only an error is logged.
                        Logger.logError("No appUrl!");
                    }
                }
                catch (Exception e) {
                    Logger.logError("Error on sending logs " + e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SYNC_APP":
                logPmAction("sync_app_assets");

                try {
                    Handler syncAppHandler = new Handler(Looper.getMainLooper());
                    // The integration step starts after a one-second delay on the main looper.
                    syncAppHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setActiveView(new IntegrationStep(sdkContext, sdkContext.getTracker().getIntegrationUrl(), null));
                        }
                    }, 1000);
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                break;
        }
    }

    /**
     * Sends a pm_action event with the given action name; a failure is only logged, so the menu
     * action that called it still runs.
     */
    private void logPmAction(String actionName) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", actionName);
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public boolean handleBackPressed() {
        // When the panel is showing, back hides it and consumes the press; otherwise the base view
        // handles it.
        if (menuView != null && menuView.isShown()) {
            menuView.hide(true);
            return true;
        }

        return super.handleBackPressed();
    }

    @Override
    public void onAppInfo() {
        // Same intent as the App Info dialog choice, but reached from the panel and without a
        // switch to another view.
        logPmAction("app_info");

        final Context context = SdkManager.getInstance().getCurrentActivity();
        if (context != null) {
            boolean allowToEdit = sdkContext.getTracker().isAdmin();
            Intent promotionsActivity = new Intent(context, WMPromotionsActivity.class);
            promotionsActivity.putExtra("activity_state", 3);
            promotionsActivity.putExtra("is_allow_to_edit", allowToEdit);

            context.startActivity(promotionsActivity);
        }
    }

    @Override
    public void onExitPowerMode() {
        exitPowerMode();
    }

    @Override
    public void onNewCapture() {
        // Opening the capture menu from the panel needs a current activity to build the dialog.
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            showCaptureMenu(activity);
        }
    }

    @Override
    public void onCapturedItems() {
        showCapturedItems();
    }

    @Override
    public void onPreview() {
        // The panel's preview and simulate follow the same path as the dialog's choices 1 and 2.
        logPmAction("preview");
        loadPromotions(1);
    }

    @Override
    public void onSimulate() {
        logPmAction("simulate");
        loadPromotions(2);
    }

    @Override
    public void onDismissed() {
        // When the panel closes, the main bubble state that open hid is shown again.
        runAction(BubbleStates.mainBubbleState());
    }
}
