/*
 * Power mode entry step: register either jumps straight to the simulate view when simulation data
 * is stored, or checks the stored login token with the service. A successful check posts
 * handleLinkedPromotions on the main looper with the stored login data. A failed check, or no
 * stored data, releases the cache and clears storage. A multi-touch hold at any time switches to
 * the login step.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.json.JSONObject;

public class PowerModeAction extends BaseSdkView implements PromotionService.AuthCallback, MultiTouchDetector.HoldListener {
    /**
     * Receives every touch event and calls onHold when it detects a hold.
     */
    private MultiTouchDetector touchDetector = new MultiTouchDetector(this);

    public PowerModeAction(ComponentHolder sdkContext) {
        super(sdkContext);
    }

    @Override
    public void register() {
        super.register();

        try {
            if (sdkContext != null) {
                Object gotPromotions = SdkPreferences.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                Object gotGoalIds = SdkPreferences.getInstance().getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                // Either stored value is enough to skip the login check and go to simulation.
                if (gotPromotions == null && gotGoalIds == null) {
                    requestSimulation(this);
                }
                else {
                    setActiveView(new PowerModeSimulateView(sdkContext));
                }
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
    public void onTouchEvent(MotionEvent event) {
        // All touches go to the detector; this view does not act on them in any other way.
        touchDetector.handleTouchEvent(event);
    }

    @Override
    public void onHold() {
        setActiveView(new LoginStep(sdkContext));
    }

    @Override
    public void onWhoAmISuccess() {
        // The service callback may not run on the main thread, so the promotion handling is posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sdkContext != null) {
                    handleLinkedPromotions(sdkContext.getTracker().loadFromStorage());
                }
            }
        });
    }

    @Override
    public void onWhoAmIFailure() {
        // Releases the cache and clears stored login data, so the next register goes through the
        // login check again.
        if (sdkContext != null) {
            sdkContext.releaseCache();
            sdkContext.getTracker().clearStorage();
        }
    }

    /**
     * Sends the stored token to the who-am-I check; with no stored data it reports failure right
     * away without a request.
     */
    private void requestSimulation(PromotionService.AuthCallback callback) {
        if (sdkContext != null) {
            final JSONObject data = sdkContext.getTracker().loadFromStorage();
            if (data != null) {
                PromotionService promotionService = new PromotionService();
                promotionService.checkWhoAmI(callback, data.optString("token"));
            }
            else {
                if (callback != null)
                    callback.onWhoAmIFailure();
            }
        }
    }
}
