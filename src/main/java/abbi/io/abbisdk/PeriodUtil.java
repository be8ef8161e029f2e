/*
 * Decides when a promotion may be shown again, from the per-promotion status records and session
 * counts in SdkPreferences. computeNextDisplayTime picks a future time for a deferred promotion,
 * and isMaybeDue checks whether that time has come. isPeriodPassed checks a waiting period given
 * in days, weeks, months or sessions.
 */
package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PeriodUtil {
    public static Long computeNextDisplayTime() {

        int randomDaysToChooseFrom;
        AdConfig adConfig = SdkManager.getInstance().getAppData();
        // The configured interval is used only when the maybe type is days; any other
        // configuration falls back to a random day count.
        if (adConfig != null && adConfig.getMaybeType() != null && adConfig.getMaybeType().equals("days")) {
            randomDaysToChooseFrom = adConfig.getMaybeInterval();
        } else {
            randomDaysToChooseFrom = new Random().nextInt(5) + 1;  // choose from 1-5 days
        }


        Date nowDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        // Calendar adds whole days to now, and the result is returned in epoch milliseconds.
        calendar.add(Calendar.DATE, randomDaysToChooseFrom);
        Date futureDate = calendar.getTime();
        return futureDate.getTime();
    }

    public static boolean isMaybeDue(Long id) {
        StateRecord status = SdkPreferences.getInstance().getPromoStatuses().get(id);
        Long time = status != null ? status.getTime() : null;
        String promoState = status != null ? status.getState() : null;
        Long now = new Date().getTime();
        return (time != null && promoState != null && promoState.equals("abbi://maybe") && now >= time);
    }

    private static boolean hasPeriodPassed(Long timestamp, int periodCount, String unit) {
        Long now = new Date().getTime();
        // One hour in milliseconds, and months count as 30 days: 2 weeks adds 1000*3600*24*7*2 =
        // 1,209,600,000 ms. An unknown unit leaves goal at 0, which any current time passes.
        Long period = 1000L * 60 * 60;
        Long goal = 0L;

        switch (unit) {
            case "days":
                goal = timestamp + period * 24 * periodCount;
                break;

            case "weeks":
                goal = timestamp + period * 24 * 7 * periodCount;
                break;

            case "months":
                goal = timestamp + period * 24 * 30 * periodCount;
                break;
        }

        return now >= goal;
    }

    public static boolean isPeriodPassed(Long promoId, int periodCount, String unit) {
        try {
            if (toPeriodUnit(unit).equals("time")) {
                StateRecord state = SdkPreferences.getInstance().getPromoStatuses().get(promoId);
                Long timestamp = state != null ? state.getTime() : null;
                // With no stored timestamp the start is 0, so the period counts as passed.
                return hasPeriodPassed(timestamp != null ? timestamp : 0L, periodCount, unit);
            } else if (toPeriodUnit(unit).equals("session")) {
                Integer currentSessionCount = SdkPreferences.getInstance().getSessionCounts().get(promoId);
                // The period passes when no count is stored or the count exceeds periodCount; with
                // periodCount 3, a count of 4 is needed.
                return currentSessionCount == null || currentSessionCount > periodCount;
            }
        } catch (Exception ex) {
            Logger.logError("Failed to check if period passed " + ex.getMessage());
        }
        // Units that are neither time nor session count as passed, and so does any exception, such
        // as a null unit reaching the switch.
        return true;
    }

    private static String toPeriodUnit(String period) {
        switch (period) {
            case "days":
            case "weeks":
            case "months":
                return "time";
            case "sessions":
                return "session";
            default:
                return period;
        }
    }
}
