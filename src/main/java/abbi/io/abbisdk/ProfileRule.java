package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Profile rules take one argument, a profile id, and look up its CampaignState through
 * lookupProfile.
 */
public class ProfileRule extends BaseRule {

    public ProfileRule(){
        super(1);
    }

    @Override
    public @NonNull
    Integer combine(@NonNull List<Integer> subs) {
        return 0;
    }

    /**
     * Returns null when the tracker holds no state for the id; every rule below treats null as
     * "flag not set".
     */
    @Nullable
    protected CampaignState lookupProfile(String profileId) {
        return ElementStateTracker.getInstance().getState(profileId);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Creates a ProfileRule that checks if the profile is shown */
    public static ProfileRule createShownRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // An unknown profile counts as not shown, so this returns 0.
                        return (profile!=null && profile.isVisible()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    // Exceptions are only logged, and evaluation falls through to the default
                    // return below.
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile is not shown */
    public static ProfileRule createNotShownRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // Missing state counts as not shown, so the rule matches.
                        if(profile==null || !profile.isVisible()) return 1;
                        return 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // A missing argument or an exception defaults to a match, the opposite of the
                // shown rule's default.
                return 1;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile is sticky */
    public static ProfileRule createStickyRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // Returns 1 only when state exists and isSticky is true.
                        return (profile!=null && profile.isSticky()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile is not sticky */
    public static ProfileRule createNotStickyRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // An unknown profile is treated as not sticky.
                        if(profile==null || !profile.isSticky()) return 1;
                        return 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // The negated rule defaults to 1 on bad input or an error.
                return 1;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile has been dismissed */
    public static ProfileRule createDismissedRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // While connected, returns 1 before any lookup; the shown and sticky rules have
                // no such bypass.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // An unknown profile counts as not dismissed.
                        return (profile!=null && profile.isDismissed()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile has not been dismissed */
    public static ProfileRule createNotDismissedRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // Connected mode forces a match.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        return !(profile!=null && profile.isDismissed()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // A missing argument or an error defaults to a match.
                return 1;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile is in pending state */
    public static ProfileRule createPendingRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // consumePending is called only when state exists; its name suggests that
                        // evaluating this rule may change the pending flag, so the same rule may
                        // not give the same result twice.
                        return (profile!=null && profile.consumePending()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // There is no connected-mode bypass here.
                return 0;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile has been seen */
    public static ProfileRule createSeenRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // Connected mode forces a match.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        // An unknown profile counts as not seen.
                        return (profile!=null && profile.isSeen()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a ProfileRule that checks if the profile has not been seen */
    public static ProfileRule createNotSeenRule() {
        return new ProfileRule() {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                // Connected mode forces a match.
                if(SessionStateManager.getInstance().isConnected()) return 1;
                try {
                    if(arguments.size()>0 && arguments.get(0)!=null && arguments.get(0).getValue()!=null) {
                        CampaignState profile = lookupProfile(arguments.get(0).getValue());
                        return !(profile!=null && profile.isSeen()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                // A missing argument or an error defaults to a match.
                return 1;
            }
        };
    }


}
