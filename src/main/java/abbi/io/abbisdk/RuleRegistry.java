package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RuleRegistry {
    /**
     * Builds a fresh map on each call. Keys compare case-insensitively, so "not" finds "NOT", and
     * two keys differing only in case would overwrite each other.
     */
    public static Map<String, Condition> createOperators() {
        return new TreeMap<String, Condition>(String.CASE_INSENSITIVE_ORDER) {
            {
                // Takes one operand. Only 0 counts as false, so 0 gives 1 and any other value,
                // e.g. 5, gives 0.
                put("NOT", new BaseRule(1) {
                    @Override
                    @NonNull
                    public Integer apply(@NonNull List<Integer> operands) {
                        return operands.get(0) == 0 ? 1 : 0;
                    }
                });
                put("ELEMENT_CURRENTLY_SHOWN", ProfileRule.elementCurrentlyShown());
                put("ELEMENT_CURRENTLY_NOT_SHOWN", ProfileRule.elementCurrentlyNotShown());
                put("ELEMENT_IS_EXISTS", ProfileRule.elementIsExists());
                put("ELEMENT_IS_NOT_EXISTS", ProfileRule.elementIsNotExists());
                put("ELEMENT_WAS_INTERACTED", ProfileRule.elementWasInteracted());
                put("ELEMENT_WAS_NOT_INTERACTED", ProfileRule.elementWasNotInteracted());
                put("ELEMENT_IS_INTERACTED", ProfileRule.elementIsInteracted());
                put("ELEMENT_WAS_SHOWN", ProfileRule.elementWasShown());
                put("ELEMENT_WAS_NOT_SHOWN", ProfileRule.elementWasNotShown());

                put("CAMPAIGN_WAS_SHOWN_IN_SESSION", SegmentRule.campaignWasShownInSession());
                put("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", SegmentRule.campaignWasNotShownInSession());
                put("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.campaignWasShownInPreviousSession());
                put("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.campaignWasNotShownInPreviousSession());
                put("CAMPAIGN_WAS_INTERACTED_IN_SESSION", SegmentRule.campaignWasInteractedInSession());
                put("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", SegmentRule.campaignWasNotInteractedInSession());
                put("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.campaignWasInteractedInPreviousSession());
                put("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.campaignWasNotInteractedInPreviousSession());

                put("GOAL_REACHED", JsonAttributeRule.goalReached());

                put("VISITED_VIEW", EventRule.visitedView());
                // The "!" forms are separate entries with their own rules, not NOT applied to the
                // plain name.
                put("!VISITED_VIEW", EventRule.notVisitedView());
                put("VIEW", EventRule.view());
                put("!VIEW", EventRule.notView());

                put("SCHEDULE", TimeRule.schedule());
                put("TIME_METRIC", TimeRule.timeMetric());
            }
        };
    }
}
