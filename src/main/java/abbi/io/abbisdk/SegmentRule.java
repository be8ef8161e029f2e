/*
 * Factories build enabled segment rules of two kinds: promotion reset rules at priority 1, which
 * ask EventTracker whether a promotion id was seen after or before a reset, and action rules at
 * priority 2, which ask CtaManager whether any listed action for a promotion fired in the current
 * or previous session. Every rule returns 1 outright while SessionStateManager reports a
 * connection. None of these bodies catches exceptions, so a non-numeric id, a short argument list
 * or a list without a closing bracket throws out of compute to the caller.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;

public class SegmentRule extends BaseRule {

    /**
     * The factories pick the priority: 1 for reset rules, 2 for action rules.
     */
    public SegmentRule(int priority){
        super(priority);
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

    /** Creates a SegmentRule that checks if a promo was seen after a reset */
    public static SegmentRule createPromoSeenAfterResetRule() {
        return new SegmentRule(1) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // The connection check runs before argument validation, so even a missing id
                // matches while connected.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                    // A non-numeric id makes parseLong throw NumberFormatException, which nothing
                    // here catches.
                    long promoId = Long.parseLong(arguments.get(0).getValue());
                    if( EventTracker.getInstance().isPromoSeenAfterReset(promoId)) return 1;
                    return 0;
                } else return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if a promo was NOT seen after a reset */
    public static SegmentRule createPromoNotSeenAfterResetRule() {
        return new SegmentRule(1) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                    long promoId = Long.parseLong(arguments.get(0).getValue());
                    // A missing id still returns 0 below, so this negated rule matches only when a
                    // valid id is given.
                    if( EventTracker.getInstance().isPromoSeenAfterReset(promoId)) return 0;
                    return 1;
                } else return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if a promo was seen before a reset */
    public static SegmentRule createPromoSeenBeforeResetRule() {
        return new SegmentRule(1) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // Same shape as the after-reset pair, but it queries the before-reset history.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                    long promoId = Long.parseLong(arguments.get(0).getValue());
                    if( EventTracker.getInstance().isPromoSeenBeforeReset(promoId)) return 1;
                    return 0;
                } else return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if a promo was NOT seen before a reset */
    public static SegmentRule createPromoNotSeenBeforeResetRule() {
        return new SegmentRule(1) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                    long promoId = Long.parseLong(arguments.get(0).getValue());
                    if( EventTracker.getInstance().isPromoSeenBeforeReset(promoId)) return 0;
                    return 1;
                } else return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if an action was executed in the current session */
    public static SegmentRule createCurrentSessionCtaRule() {
        return new SegmentRule(2) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                // Expects two arguments, a promotion id and a bracketed comma-separated action
                // list; fewer arguments throw IndexOutOfBoundsException.
                String promoId = arguments.get(0).getValue();
                String list = arguments.get(1).getValue();
                if(!TextUtils.isEmpty(list) && !TextUtils.isEmpty(promoId) ) {
                    // Keeps the text between the first [ and the last ], e.g. "[a,b]" becomes
                    // "a,b"; without a ] lastIndexOf gives -1 and substring throws.
                    list = list.substring(list.indexOf('[') + 1,list.lastIndexOf(']'));
                    for(String val : list.split(",") ) {
                        if(!TextUtils.isEmpty(val)) {
                            // Each action is looked up as "promoId,action", e.g. promotion 7 with
                            // action buy gives "7,buy"; elements are not trimmed, so "[a, b]"
                            // looks up " b" with its leading space, and the first hit returns 1.
                            if(CtaManager.getInstance().isTriggeredThisSession(String.format("%s,%s", promoId, val))) {
                                return 1;
                            }
                        }
                    }
                }
                return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if an action was not executed in the current session */
    public static SegmentRule createNoCurrentSessionCtaRule() {
        return new SegmentRule(2) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                String promoId = arguments.get(0).getValue();
                String list = arguments.get(1).getValue();
                if(!TextUtils.isEmpty(list) && !TextUtils.isEmpty(promoId) ) {
                    list = list.substring(list.indexOf('[') + 1,list.lastIndexOf(']'));
                    for(String val : list.split(",") ) {
                        // Returns 0 as soon as any listed action fired or an element is empty;
                        // "[]" splits into one empty element and gives 0, while an empty list or
                        // id skips the loop and returns 1.
                        if(TextUtils.isEmpty(val) || CtaManager.getInstance().isTriggeredThisSession(String.format("%s,%s", promoId, val))) {
                            return 0;
                        }
                    }
                }
                return 1;
            }
        };
    }

    /** Creates a SegmentRule that checks if an action was executed in the previous session */
    public static SegmentRule createPreviousSessionCtaRule() {
        return new SegmentRule(2) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                String promoId = arguments.get(0).getValue();
                String list = arguments.get(1).getValue();
                if(!TextUtils.isEmpty(list) && !TextUtils.isEmpty(promoId) ) {
                    list = list.substring(list.indexOf('[') + 1,list.lastIndexOf(']'));
                    for(String val : list.split(",") ) {
                        if(!TextUtils.isEmpty(val)) {
                            // Same parsing as the current-session rule; only the CtaManager query
                            // differs.
                            if(CtaManager.getInstance().isTriggeredPreviousSession(String.format("%s,%s", promoId, val))) {
                                return 1;
                            }
                        }
                    }
                }
                return 0;
            }
        };
    }

    /** Creates a SegmentRule that checks if an action was NOT executed in the previous session */
    public static SegmentRule createNoPreviousSessionCtaRule() {
        return new SegmentRule(2) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                if(SessionStateManager.getInstance().isConnected()) return 1;
                String promoId = arguments.get(0).getValue();
                String list = arguments.get(1).getValue();
                if(!TextUtils.isEmpty(list) && !TextUtils.isEmpty(promoId) ) {
                    list = list.substring(list.indexOf('[') + 1,list.lastIndexOf(']'));
                    for(String val : list.split(",") ) {
                        // Negation of the previous-session rule with the same empty-element
                        // handling as its current-session counterpart.
                        if(TextUtils.isEmpty(val) || CtaManager.getInstance().isTriggeredPreviousSession(String.format("%s,%s", promoId, val))) {
                            return 0;
                        }
                    }
                }
                return 1;
            }
        };
    }


}
