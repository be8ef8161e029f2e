/*
 * Checks whether a promotion may still be shown this session against the caps in the app
 * configuration. Also detects the editing state, stores a seen timestamp, and resets carousel and
 * input widgets.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

public class PromotionLimits {

    /**
     * Returns false when no app configuration is loaded, and true when any step throws, for
     * example when the configuration has no caps object.
     */
    public static boolean isUnderSessionLimit(@NonNull WMPromotionObject promotion, @NonNull ImpressionSampler.SamplingState sessionCounts) {
        CampaignEnums.TriggerType triggerMode = promotion.getTrigger();
        StepInfo.StartMode triggerType = promotion.getPromotionEventsData().getStartMode();
        long sessionStaticTriggerCount = 0;

        try {
            // Only static triggers use the session-wide count; for any other trigger it stays 0,
            // so the first test below passes against its cap of 1.
            if (triggerMode == CampaignEnums.TriggerType.STATIC) {
                sessionStaticTriggerCount = sessionCounts.getCount();
            }
            int sessionPromotionDisplayCount = 0;
            if (sessionCounts.getImpressionsByPromotion().containsKey(promotion.getPromotionId())) {
                Integer value = sessionCounts.getImpressionsByPromotion().get(promotion.getPromotionId());
                sessionPromotionDisplayCount = value != null ? value : 0;
            }

            AdConfig adConfigData = SdkManager.getInstance().getAppData();
            if (adConfigData == null) {
                return false;
            }
            JSONObject limits = adConfigData.getCaps();

            long maxSessionStaticImps = 1;
            long maxSessionLifecyclesImps = 1;

            // Sets the per-promotion cap: trigger-API starts use max_session_api_imps (default
            // 100000), and other starts keep 1.
            if (triggerType == StepInfo.StartMode.TRIGGER_API) {
                maxSessionLifecyclesImps = limits.optInt("max_session_api_imps", 100000);
            }

            // Static triggers use max_session_static_imps (default 3) for both the session-wide
            // and the per-promotion cap, overriding the API cap. With cap 3, a session count of 2
            // and one display of this promotion pass, but a session count of 3 fails.
            if (triggerMode == CampaignEnums.TriggerType.STATIC) {
                maxSessionStaticImps = limits.optInt("max_session_static_imps", 3);
                maxSessionLifecyclesImps = maxSessionStaticImps;
            }

            return sessionStaticTriggerCount < maxSessionStaticImps && sessionPromotionDisplayCount < maxSessionLifecyclesImps;

        } catch (Exception ex) {
            Logger.logError("error for mPromotion type: %s. error: %s", promotion.getCls(), ex.getMessage());
        }
        return true;
    }


    /**
     * True only while an interstitial promotion is held and an editing session is connected.
     */
    public static boolean isEditingPromotion() {
        return (PromotionManager.getInstance().getInterstitialPromo() != null && SessionStateManager.getInstance().isConnected()
        );
    }

    public static void markSeen(@NonNull WMPromotionObject promotion) {
        long now = System.currentTimeMillis();
        // Stores the current time in milliseconds under the promotion id in the
        // ABBI_SDK_PROMOS_SEEN_TIMESTAMP store.
        SdkPreferences.getInstance().putUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotion.getPromotionId()), now);
    }

    /**
     * A single step resets its own widgets and a step group resets the widgets of every step;
     * other promotion types are left unchanged.
     */
    public static void resetWidgets(WMPromotionObject promotion) {
        try {
            if (promotion instanceof PromotionStep) {
                resetWidgetStates(((PromotionStep) promotion).getComponentWidgets());
            } else if (promotion instanceof PromotionSteps) {
                for (PromotionStep step : ((PromotionSteps) promotion).getSteps()) {
                    resetWidgetStates(step.getComponentWidgets());
                }
            }
        } catch (Exception ex) {
            Logger.logError("failed to getPromotion widgets " + ex.getMessage());
        }

    }

    private static void resetWidgetStates(@Nullable List<Widget> widgets) {
        try {
            if (widgets != null) {
                for (Widget widget : widgets) {
                    // Carousels go back to position 0 and inputs are emptied. Widgets of type
                    // group are cast to WidgetGroup and walked recursively, so nested widgets are
                    // reset too.
                    if (widget instanceof CarouselWidget) {
                        ((CarouselWidget) widget).setCurrentPosition(0);
                    }
                    if (widget instanceof InputWidget) {
                        ((InputWidget) widget).setValue("");
                    }
                    if (widget.getType().equals("group")) {
                        resetWidgetStates(((WidgetGroup) widget).getWidgets());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("failed to clean Widget State " + ex.getMessage());
        }
    }
}
