/*
 * Builds a map from rule names to Condition objects. NOT is defined inline as a one-operand
 * BaseRule; every other entry comes from a factory method on ProfileRule, SegmentRule,
 * JsonAttributeRule, EventRule or TimeRule. Each call returns a new map.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RuleRegistry {
    public static Map<String, Condition> createOperators() {
        // Keys are case-insensitive, so "not" or "view" find their entries, but "!" is part of the
        // key, so "!view" and "view" name different rules.
        return new TreeMap<String, Condition>(String.CASE_INSENSITIVE_ORDER) {
            {
                put("NOT", new BaseRule(1) {
                    @Override
                    @NonNull
                    public Integer combine(@NonNull List<Integer> operands) {
                        // On BaseRule's non-lazy path the operand is parsed with Integer.valueOf
                        // when evaluate runs, so "0" becomes "1", any other integer becomes "0",
                        // and a non-integer operand throws NumberFormatException.
                        return operands.get(0) == 0 ? 1 : 0;
                    }
                });
                put("ELEMENT_CURRENTLY_SHOWN", ProfileRule.createShownRule());
                put("ELEMENT_CURRENTLY_NOT_SHOWN", ProfileRule.createNotShownRule());
                put("ELEMENT_IS_EXISTS", ProfileRule.createStickyRule());
                put("ELEMENT_IS_NOT_EXISTS", ProfileRule.createNotStickyRule());
                put("ELEMENT_WAS_INTERACTED", ProfileRule.createDismissedRule());
                put("ELEMENT_WAS_NOT_INTERACTED", ProfileRule.createNotDismissedRule());
                put("ELEMENT_IS_INTERACTED", ProfileRule.createPendingRule());
                put("ELEMENT_WAS_SHOWN", ProfileRule.createSeenRule());
                put("ELEMENT_WAS_NOT_SHOWN", ProfileRule.createNotSeenRule());

                // The session rules come in pairs: shown and not shown, interacted and not
                // interacted, each for the current and the previous session.
                put("CAMPAIGN_WAS_SHOWN_IN_SESSION", SegmentRule.createPromoSeenAfterResetRule());
                put("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", SegmentRule.createPromoNotSeenAfterResetRule());
                put("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.createPromoSeenBeforeResetRule());
                put("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.createPromoNotSeenBeforeResetRule());
                put("CAMPAIGN_WAS_INTERACTED_IN_SESSION", SegmentRule.createCurrentSessionCtaRule());
                put("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", SegmentRule.createNoCurrentSessionCtaRule());
                put("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.createPreviousSessionCtaRule());
                put("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.createNoPreviousSessionCtaRule());

                put("GOAL_REACHED", JsonAttributeRule.createJsonAttributeRule());

                put("VISITED_VIEW", EventRule.createViewSeenBeforeRule());
                put("!VISITED_VIEW", EventRule.createViewNotSeenBeforeRule());
                put("VIEW", EventRule.createInViewRule());
                put("!VIEW", EventRule.createNotInViewRule());

                put("SCHEDULE", TimeRule.createWeeklyScheduleRule());
                put("TIME_METRIC", TimeRule.createDateRangeRule());
            }
        };
    }
}
