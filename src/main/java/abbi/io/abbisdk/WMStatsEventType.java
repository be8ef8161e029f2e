/*
 * Holds the string names of statistics event types as constants; SOURCE retention drops the
 * annotation from compiled classes, but the constants stay usable.
 */
package abbi.io.abbisdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for specifying event types when creating statistics event
 */

@Retention(RetentionPolicy.SOURCE)
public @interface WMStatsEventType {
    /**
     * Fields like these are implicitly public static final compile-time constants, so referencing
     * code inlines the string values.
     */
    String SESSION_STARTED = "session_started";
    String SESSION_STOPPED = "session_stopped";
    String APP_ENTERED_FG = "app_entered_fg";
    String APP_ENTERED_BG = "app_entered_bg";
    String PROMO_IMP = "promo_imp";
    String PROMO_CLK = "promo_clk";
    String STEP_IMP = "step_imp";
    String STEP_CLK = "step_clk";
    String INTERACTION = "interaction";
    String GOAL = "goal";
    String VIEW_TRANSITION = "view_transition";
    String MONITORING_VIEW = "monitoring_view";
    String MONITORING_ELEMENT = "monitoring_element";
    String USERS = "users";
}
