/*
 * Keeps one process-wide SamplingState that records the session start, the last impression time
 * and the time until which promotions are delayed. It also counts impressions, in total for static
 * campaigns and per promotion ID. startSampling and stopSampling only drive PromotionRunner's
 * polling; stopping also zeroes the three timestamps but keeps the counters, which only
 * resetCounters or reset clear. reset swaps in a new state object, so a state fetched earlier
 * through getState stops seeing updates.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class ImpressionSampler {

    private SamplingState state = new SamplingState();
    /**
     * Public and mutable; the sampler's own methods never read it.
     */
    public static long samplingIntervalMs = 43200000; // 12 hours in ms

    @NonNull
    public static ImpressionSampler getInstance() {
        return instance;
    }
    /**
     * Created eagerly when the class loads, so getInstance never returns null even though the
     * field appears below the getter.
     */
    private static final ImpressionSampler instance = new ImpressionSampler();

    private ImpressionSampler() {
    }

    /**
     * Resets sampler
     */
    public void reset() {
        state = new SamplingState();
    }

    public SamplingState getState() {
        return state;
    }

    /**
     * starts the actual polling loop via PromotionDecider
     */
    public void startSampling() {
        try {
            Logger.logDebug("startSampling() called.");
            // Errors are caught and logged at debug level, so a failed start never reaches the
            // caller.
            PromotionRunner.getInstance().startPolling();
        } catch (Exception e) {
            Logger.logDebug("startSampling#run() error: " + e.getMessage());
        }
    }

    /**
     * stops the polling loop via PromotionDecider
     */
    public void stopSampling() {
        try {
            PromotionRunner.getInstance().stopPolling();
            Logger.logDebug("stopSampling() called. Stopping PromotionDecider.");
            // Timestamps are zeroed here, while impressionCount and the per-promotion map are left
            // as they are.
            state.delayUntil = 0;
            state.sessionStart = 0;
            state.lastImpressionTime = 0;
        } catch (Exception e) {
            Logger.logError("stopSampling#run() error: " + e.getMessage());
        }
    }

    public void clearDelay() {
        // Sets delayUntil to the current time, ending the delay now, rather than to zero as
        // stopSampling does.
        setDelayMs(0);
    }

    public void setDelayMs(long delayMs) {
        // An absolute deadline: with delayMs 60000 at time T, delayUntil becomes T + 60000.
        state.delayUntil = System.currentTimeMillis() + delayMs;
    }

    public void recordImpression(long promotionId, CampaignEnums.TriggerType triggerType) {
        state.lastImpressionTime = System.currentTimeMillis();
        Logger.logVerbose("updateLastImpressionTimestamp() new timestamp: %s", state.lastImpressionTime);
        increaseImpressionCount(promotionId, triggerType);
    }

    /**
     * Only STATIC triggers raise the shared count, while every trigger type raises the
     * per-promotion count.
     */
    private void increaseImpressionCount(long promotionId, CampaignEnums.TriggerType triggerType) {
        // if static campaign, increase static impressions counter
        if (triggerType == CampaignEnums.TriggerType.STATIC) {
            state.impressionCount += 1;
            Logger.logVerbose("increaseImpressionsCounter() -- promotion : %d , static, increase capping. cap= %d", promotionId, state.impressionCount);
        }

        // set impressions counter by promotionId
        int impressions = 0;
        if (state.getImpressionsByPromotion().containsKey(promotionId)) {
            impressions = state.getImpressionsByPromotion().get(promotionId);
        }
        // A promotion missing from the map starts at 0, so its first impression stores 1 and its
        // second stores 2; the pre-increment stores the new value.
        state.getImpressionsByPromotion().put(promotionId, ++impressions);
    }

    /**
     * stores the session start timestamp
     */
    public void markSessionStart() {
        state.sessionStart = System.currentTimeMillis();
    }

    public void resetCounters() {
        state.impressionCount = 0;
        state.getImpressionsByPromotion().clear();
    }

    /**
     * Its fields are written directly by the enclosing sampler; only the per-promotion map and the
     * static count have public getters.
     */
    public static class SamplingState {
        /* impressionCount is the number of static impressions */
        private int impressionCount;

        /* timestamp of last impression */
        private long lastImpressionTime;
        /* timestamp of now + delay in ms */
        private long delayUntil;
        /* timestamp of session start */
        private long sessionStart;
        /* holds a mapping of impressions per promotion ID */
        @NonNull
        private Map<Long, Integer> impressionsByPromotion = new HashMap<>();

        private SamplingState() { }

        @NonNull
        public Map<Long, Integer> getImpressionsByPromotion() {
            return impressionsByPromotion;
        }

        public int getCount() {
            return impressionCount;
        }
    }
}
