/*
 * Factories build terminal, enabled rules that answer 1 or 0 for the view name in the first
 * argument, asking EventTracker either whether that view was seen before or whether it is the
 * current view. The seen-before pair returns 1 outright while SessionStateManager reports a
 * connection; the in-view pair has no such bypass. A missing argument, a null value or a thrown
 * exception gives 0, including for the negated rules.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.List;

public class EventRule extends BaseRule {

    /**
     * Priority is fixed at 1 for every event rule.
     */
    public EventRule(){
        super(1);
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    @Override
    public @NonNull
    Integer combine(List<Integer> subs) {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Creates a EventRule that checks if the viewEvent is seen before */
    public static EventRule createViewSeenBeforeRule() {
        return new EventRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // While connected the rule matches before any history lookup or argument check.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0).getValue()!=null) {
                        if(EventTracker.getInstance().isViewSeenBefore(arguments.get(0).getValue())) return 1;
                        return 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a EventRule that checks if the viewEvent has not been seen before */
    public static EventRule createViewNotSeenBeforeRule() {
        return new EventRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0).getValue()!=null) {
                        // Inverse of the seen-before result; because of the connection bypass
                        // above, both this and the seen rule return 1 while connected.
                        if(EventTracker.getInstance().isViewSeenBefore(arguments.get(0).getValue())) return 0;
                        return 1;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // Without a usable view name this returns 0, not 1, so the negated rule does not
                // match by default.
                return 0;
            }
        };
    }

    /** Creates a EventRule that checks if the user is in view */
    public static EventRule createInViewRule() {
        return new EventRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // Unlike the seen-before rules, there is no connection bypass here.
                try {
                    if(arguments.size()>0 && arguments.get(0).getValue()!=null) {
                        if(EventTracker.getInstance().isInView2(arguments.get(0).getValue())) return 1;
                        return 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a EventRule that checks if the user has left view */
    public static EventRule createNotInViewRule() {
        return new EventRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0).getValue()!=null) {
                        if(EventTracker.getInstance().isInView2(arguments.get(0).getValue())) return 0;
                        return 1;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // As with the not-seen rule, a missing view name gives 0 here.
                return 0;
            }
        };
    }



}
