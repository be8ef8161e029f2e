/*
 * Two factories build enabled time rules checked against the device clock: a priority-2 rule
 * testing whether now lies in a range of epoch milliseconds, and a priority-1 terminal rule
 * reading a 168-character weekly hour mask. Missing or malformed input, or any parse failure,
 * yields 0.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

public class TimeRule extends BaseRule {

    public TimeRule(int priority){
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

    /** Creates a TimeRule that checks if the date is between a date range */
    public static TimeRule createDateRangeRule() {
        return new TimeRule(2) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>1) {
                        String start = arguments.get(0).getValue();
                        String end = arguments.get(1).getValue();
                        if(start!=null && end!=null) {
                            long cntTime = System.currentTimeMillis();
                            // Both bounds are inclusive, e.g. start 1000 and end 2000 match any
                            // now from 1000 to 2000; a start after the end never matches.
                            if(cntTime >= Long.parseLong(start) && cntTime <= Long.parseLong(end)) return 1;
                            return 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }
        };
    }

    /** Creates a TimeRule that checks day of the week and the hour */
    public static TimeRule createWeeklyScheduleRule() {
        return new TimeRule(1) {
            @Override
            public @NonNull
            Integer compute(@NonNull List<Operators.Argument> arguments) {
                try {
                    if(arguments.size()>0) {
                        String exp = arguments.get(0).getValue();
                        // One character per hour of the week, 7 x 24 = 168; any other length
                        // returns 0.
                        if(exp!= null && exp.length()==168) {
                            Calendar calendar = Calendar.getInstance();
                            // DAY_OF_WEEK runs from 1 for Sunday to 7, so weekday is 0 for Sunday,
                            // and with HOUR_OF_DAY 0 to 23 the index spans 0 to 167 in local time;
                            // e.g. Tuesday 14:00 gives 2*24+14 = 62.
                            int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            Logger.logDebug("innerExp - " + exp);

                            Logger.logDebug("weekday*24 - " + weekday*24 );
                            Logger.logDebug("hour - " + hour);
                            Logger.logDebug("(exp.charAt((weekday*24)+hour))) - " + exp.charAt((weekday*24)+hour));

                            // Only the character '1' marks an active hour; any other character
                            // counts as inactive.
                            return (exp.charAt((weekday*24)+hour)) == '1' ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                return 0;
            }

            @Override
            public boolean isTerminal() {
                return true;
            }
        };
    }

}
