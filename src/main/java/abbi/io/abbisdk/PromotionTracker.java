/*
 * Builds analytics payloads for promotion, step and slide impressions and clicks, and hands them
 * to EventTracker. Each track method fills its event-specific fields, then sendEvent or
 * dispatchEvent adds the promotion id, trigger, triggering campaign, revision and sequence id.
 * Click tracking also updates the stored promotion status, and incrementDisplayCount records
 * impressions. Both skip launcher, linked, trigger-API and connected-session promotions. Each
 * method catches its own exceptions, so tracking never throws to its caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

public class PromotionTracker {


    /**
     * Sends PROMO_IMP carrying only the common fields that sendEvent adds.
     */
    static void trackImpression(@NonNull WMPromotionObject promotion) {
        try {
            final JSONObject args = new JSONObject();
            sendEvent(promotion, args, EventTracker.EventType.PROMO_IMP);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }

    /**
     * The event is sent before the status update. A send failure is caught inside sendEvent, so
     * the status is still updated.
     */
    static void trackClick(@NonNull WMPromotionObject promotion, long ctaId, @NonNull String clickType) {
        try {
            final JSONObject args = new JSONObject();
            args.put("clk_type", clickType);
            args.put("cta_id", ctaId);
            sendEvent(promotion, args, EventTracker.EventType.PROMO_CLK);
            updateEventPromotions(promotion, clickType);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }

    /**
     * dispatchEvent adds no content type, play count or attributes, so they are set here; as a
     * PROMO_CLK the event is still sent through EventTracker.sendEvent.
     */
    static void trackWidgetClick(@NonNull PromotionSteps promotion, @NonNull String clickType) {
        try {
            final JSONObject args = new JSONObject();
            Map attributes = UserData.getInstance().getAttributes().getAttributesMap();

            args.put("clk_type", clickType);
            args.put("content_type", promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
            args.put("play_count", promotion.getPromotionCount());
            args.put("__attributes__", new JSONObject(attributes));

            dispatchEvent(promotion, args, EventTracker.EventType.PROMO_CLK);
            updateEventPromotions((WMPromotionObject) promotion, clickType);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }

    /**
     * Maps step type codes 0 to 7 to the names reported as content_type; any other code yields an
     * empty string.
     */
    private static String stepTypeName(int type) {
        String res = "";
        switch (type) {
            case 0:
                res = "Spotlight";
                break;
            case 1:
                res = "Balloon";
                break;
            case 2:
                res = "popup-step";
                break;
            case 3:
                res = "wait";
                break;
            case 4:
                res = "wm-data";
                break;
            case 5:
                res = "split";
                break;
            case 6:
                res = "pending";
                break;
            case 7:
                res = "connected";
                break;
        }
        return res;
    }

    static void trackStepImpression(@NonNull PromotionSteps promotionGroup, @NonNull PromotionStep step, @Nullable PromotionStep previousStep) {
        try {
            final JSONObject args = new JSONObject();

            // A step is identified by its uuid when present, otherwise by its position in the
            // group's step list (-1 when indexOf does not find it).
            args.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promotionGroup.getSteps().indexOf(step));
            if (previousStep != null) {
                // A previous step with a uuid reports -1 when it is the same object as the current
                // step, and its uuid otherwise; without a uuid, its list index is sent.
                args.put("prev_step_idx", previousStep.getStepUuid() != null ? (previousStep == step) ? -1 : previousStep.getStepUuid() : promotionGroup.getSteps().indexOf(previousStep));
            }
            args.put("content_type", stepTypeName(step.getStepType()));
            args.put("play_reason", step.getPromotionEventsData().getStepRole());
            args.put("play_count", step.getPromotionEventsData().getImpressionCount());

            dispatchEvent(promotionGroup, args, EventTracker.EventType.STEP_IMP);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }


    static void trackStepClick(@NonNull PromotionSteps promotionGroup, @Nullable PromotionStep step, @Nullable PromotionStep previousStep, int reason) {
        try {
            // Without a step nothing is sent.
            if (step == null) {
                return;
            }
            final JSONObject args = new JSONObject();
            // clk_type and cta_id come from the step's element and are left out when the step has
            // none.
            if (step.getElement() != null) {
                args.put("clk_type", step.getElement().getCta());
                args.put("cta_id", step.getElement().getCtaId());
            }
            args.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : promotionGroup.getSteps().indexOf(step));
            if (previousStep != null) {
                // Unlike trackStepImpression, a previous step identical to the current one still
                // reports its own uuid here.
                args.put("prev_step_idx", previousStep.getStepUuid() != null ? previousStep.getStepUuid() : promotionGroup.getSteps().indexOf(previousStep));
            }
            args.put("clk_reason", reason);
            args.put("content_type", stepTypeName(step.getStepType()));
            args.put("play_reason", step.getPromotionEventsData().getStepRole());
            args.put("play_count", step.getPromotionEventsData().getImpressionCount());
            dispatchEvent(promotionGroup, args, EventTracker.EventType.STEP_CLK);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }


    static void trackSlideImpression(@NonNull WMPromotionObject promotion, @Nullable Integer currentStepIndex, @Nullable Integer previousStepIndex, int currentSlideIndex, int previousSlideIndex, int playCount) {
        try {
            final JSONObject args = new JSONObject();

            // Step indices are added only for walkthroughs, with a null index sent as -1; slide
            // indices are always sent as given.
            if (promotion.isWalkthrough()) {
                int currentStepIdx = currentStepIndex != null ? currentStepIndex : -1;
                int previousStepIdx = previousStepIndex != null ? previousStepIndex : -1;

                args.put("step_idx", currentStepIdx);
                args.put("prev_step_idx", previousStepIdx);
            }

            args.put("sub_sequence_id", currentSlideIndex);
            args.put("prev_sub_sequence_id", previousSlideIndex);
            args.put("content_type", "slide");
            args.put("play_count", playCount);

            dispatchEvent(promotion, args, EventTracker.EventType.STEP_IMP);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }


    static void trackSlideClick(@NonNull WMPromotionObject promotion, @Nullable Integer currentStepIndex, @Nullable Integer previousStepIndex, int currentSlideIndex, int previousSlideIndex, int playCount) {
        try {
            final JSONObject args = new JSONObject();

            if (promotion.isWalkthrough()) {
                int currentStepIdx = currentStepIndex != null ? currentStepIndex : -1;
                int previousStepIdx = previousStepIndex != null ? previousStepIndex : -1;

                args.put("step_idx", currentStepIdx);
                args.put("prev_step_idx", previousStepIdx);
            }

            args.put("sub_sequence_id", currentSlideIndex);
            args.put("prev_sub_sequence_id", previousSlideIndex);
            // Every slide click shares this fixed clk_type. It goes out as STEP_CLK, which
            // dispatchEvent passes to recordEvent rather than sendEvent.
            args.put("clk_type", "abbi://SlideChanged");
            args.put("content_type", "slide");
            args.put("play_count", playCount);

            dispatchEvent(promotion, args, EventTracker.EventType.STEP_CLK);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }

    private static void updateEventPromotions(@NonNull WMPromotionObject promotion, @NonNull String clickType) {
        try {
            // Launcher promotions, connected sessions, and linked or trigger-API starts leave the
            // stored status untouched; only other starts change it.
            if (promotion.isLauncher() || SessionStateManager.getInstance().isConnected() || promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggerApi()) {
                Logger.logDebug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }
            long promotionId = promotion.getPromotionId();
            if (clickType.equals("abbi://maybe")) {
                SdkPreferences.getInstance().removeImpression(promotionId);
            }
            SdkPreferences.getInstance().updatePromoStatus(promotionId, clickType);
        } catch (Exception ex) {
            Logger.logError("Click type Event update FAILED , err %s", ex.getLocalizedMessage());
        }
    }

    public static void incrementDisplayCount(@NonNull WMPromotionObject promotion) {
        try {
            long promotionId = promotion.getPromotionId();
            // Uses the same exclusions as updateEventPromotions, so these starts neither count
            // impressions nor dismiss the promotion.
            if (promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggerApi() || promotion.isLauncher() || SessionStateManager.getInstance().isConnected()) {
                return;
            }
            Logger.logDebug("increment display count for promotion id = %s", promotionId);
            // The impression is stored and the promotion is dismissed through PromotionManager.
            // When it has a trigger, ImpressionSampler also records it by trigger type.
            SdkPreferences.getInstance().recordImpression(promotionId);
            PromotionManager.getInstance().dismissPromo(promotionId);

            if (promotion.getTrigger() != null) {
                ImpressionSampler.getInstance().recordImpression(promotionId, promotion.getTrigger());
            }

        } catch (Exception ex) {
            Logger.logError("failed to update Promotion counter " + ex.getMessage());
        }
    }

    private static void sendEvent(@NonNull WMPromotionObject promotion, @NonNull JSONObject args, EventTracker.EventType eventType) {
        try {
            Map attributes = UserData.getInstance().getAttributes().getAttributesMap();
            args.put("promotion_id", promotion.getPromotionId());
            args.put("trigger", promotion.getPromotionEventsData().getStartModeName());
            if (promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggerApi()) {
                // For trigger-API starts the triggering id is the API key. For linked starts it is
                // the triggering campaign id as a string, such as the one
                // ClickHandler.linkPromotion sets.
                args.put("triggering_campaign_id", (promotion.getPromotionEventsData().getStartMode() == StepInfo.StartMode.TRIGGER_API) ? promotion.getPromotionEventsData().getKey() : Long.toString(promotion.getPromotionEventsData().getTriggeringCampaignId()));
                args.put("triggering_campaign_type", promotion.getPromotionEventsData().getTriggeringCampaignType());
            }
            args.put("content_type", promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
            args.put("play_count", promotion.getPromotionCount());
            args.put("promotion_revision_id", promotion.getPromotionRevisionId());
            args.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());
            args.put("__attributes__", new JSONObject(attributes));
            EventTracker.getInstance().sendEvent(eventType, args);
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }

    private static void dispatchEvent(@NonNull WMPromotionObject promotion, @NonNull JSONObject args, EventTracker.EventType eventType) {
        try {
            args.put("promotion_id", promotion.getPromotionId());
            args.put("trigger", promotion.getPromotionEventsData().getStartModeName());
            if (promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggerApi()) {
                args.put("triggering_campaign_id", (promotion.getPromotionEventsData().getStartMode() == StepInfo.StartMode.TRIGGER_API) ? promotion.getPromotionEventsData().getKey() : Long.toString(promotion.getPromotionEventsData().getTriggeringCampaignId()));
                args.put("triggering_campaign_type", promotion.getPromotionEventsData().getTriggeringCampaignType());
            }
            args.put("promotion_revision_id", promotion.getPromotionRevisionId());
            args.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());

            // Only PROMO_CLK goes through EventTracker.sendEvent; STEP_IMP and STEP_CLK events
            // from this path go to recordEvent.
            if (eventType == EventTracker.EventType.PROMO_CLK) {
                EventTracker.getInstance().sendEvent(eventType, args);
            } else {
                EventTracker.getInstance().recordEvent(eventType, args);
            }
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
        }
    }
}
