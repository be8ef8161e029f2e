/*
 * Power-mode screen shown during a simulation. It shows an idle bubble, and on open() it offers a
 * menu to stop simulating or leave power mode; both choices first wipe the simulate preferences,
 * cached promotions and campaigns. Of the base class's registered keys, it also handles
 * segmentation errors, shown as a dialog, and reached goals, shown as a toast. Touch events go to
 * a MultiTouchDetector, whose hold callback switches to the login step.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class PowerModeSimulateView extends BaseSdkView implements MultiTouchDetector.HoldListener {

    /**
     * Receives every touch event through onTouchEvent and reports a hold back to this view.
     */
    private MultiTouchDetector gestureDetector;

    /**
     * Loaded once in the constructor. It stays null if loading throws or returns null, and then no
     * goal toast is ever shown.
     */
    @Nullable
    private HashMap<Long, String> goalNames;

    public PowerModeSimulateView(ComponentHolder session) {
        super(session);
        gestureDetector = new MultiTouchDetector(this);

        try {
            goalNames = SdkPreferences.getInstance().getGoalNames();
        }
        catch (Exception e){
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        // Only the bubble-click listener is installed here; the precise-capture listener is not
        // set by this view.
        if (getSessionController() != null) {
            sdkContext.getCache().setBubbleClickListener(this);
            runAction(BubbleStates.idleState());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void open() {
        super.open();
        showSimulateMenu();
    }

    /**
     * Either menu item clears the simulate state and dismisses campaigns before acting. Cancel
     * only closes the dialog.
     */
    private void showSimulateMenu() {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setTitle("Simulate");
        builder.setItems(new String[]{"Stop simulate", "Exit Power Mode"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    clearSimulateState();
                    dismissAllCampaigns();
                    // which is the index into the items array: 0 is "Stop simulate", 1 is "Exit
                    // Power Mode".
                    switch (which) {
                        case 0:
                            try {
                                JSONObject params = new JSONObject();
                                params.put("action", "stop_simulate");
                                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, params);
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                            Logger.logDebug("showSelectAdminActionDialog - Stop Simulate");

                            setActiveView(new PowerModeAction(sdkContext));

                            break;
                        case 1:
                            Logger.logDebug("showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                            break;
                    }
                    dialog.dismiss();
                }
                catch (Exception e){
                    Logger.logError(e.toString());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * clear cache and properties from canceled simulation
     */
    private void clearSimulateState() {

        PromotionLoader promoSnapshot = PromotionManager.getInstance().getPromoSnapshot();

        if (promoSnapshot != null)
            promoSnapshot.clearPromotions();

        // A non-null stored device id counts as a simulated device having been set.
        boolean containsTableName = SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID") != null;

        // clear the simulated device only when one was set
        if (containsTableName)
            SdkPreferences.getInstance().clearSimulatedDevice();

        // These keys are removed whether or not they were present.
        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        SdkPreferences.getInstance().clearGoalNames();
    }

    /**
     * The builder is prepared on the calling thread, but showing is posted to the main looper.
     */
    public void showSegmentationError(String message) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setTitle("Campaign Segmentation Failed");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Logger.logDebug("### simulate dialog show");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    private void showGoalReached(final String goalName) {
        // A toast appears only for a non-empty name that is one of the map's values; the Long keys
        // are not consulted.
        if (TextUtils.isEmpty(goalName) || goalNames == null) return;
        if (!goalNames.containsValue(goalName)) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkManager.getInstance().getCurrentActivity();
                    if(activity == null) return;
                    Toast toast = Toast.makeText(activity,"Reached Goal " + goalName, Toast.LENGTH_SHORT);
                    // Centered, then moved up by a sixth of the screen height. For example, a
                    // screen 1920 px tall gives a yOffset of -320.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -(DisplayUtils.getScreenSize().y / 6));
                    toast.show();
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onBroadcast(String key, Bundle data) {
        // super runs first, so configuration-change and token-expiry handling also apply to this
        // view.
        super.onBroadcast(key, data);

        if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(key)) {
            String msg = data.getString("message");
            showSegmentationError(msg);
        }
        else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(key)) {
            String goalName = data.getString("goalName");
            showGoalReached(goalName);
        }
    }

    // HoldListener methods
    @Override
    public void onHold() {
        // A detected hold leaves the simulation view for the login step.
        setActiveView(new LoginStep(sdkContext));
    }

    // TouchEventListener methods
    @Override
    public void onTouchEvent(MotionEvent event) {
        // Every touch is forwarded; the detector decides when a hold has happened.
        gestureDetector.handleTouchEvent(event);
    }


}
