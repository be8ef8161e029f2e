/*
 * Turns a condition string into one with its placeholders replaced by literal values: APP_PUBLIC(
 * ) and APP( ) read user attributes, ABBI( ) reads device, session and user data, and GOAL_COUNT(
 * ) reads a goal's count. expand handles the kinds in that fixed order and replaces each match in
 * place, while the evaluate methods return the value of a single kind. Text values come back in
 * single quotes and numbers and booleans bare, and a placeholder that cannot be resolved becomes
 * an empty string.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Expression Parser takes different expressions:
 * 1. ABBI expressions
 * 2. APP expressions
 * 3. APP_PUBLIC expressions
 * 4. GOAL_COUNT expressions
 * and resolves them.
 *
 * Expression should be in the following format:
 * ABBI(<param>)
 * where <param> names the value to resolve
 *
 * Some expanders will add additional parameters to the end of the expression
 * that may care about the data that was extracted
 *
 */
public class ExpressionParser {

    /**
     * Each loop finds matches in the unmodified input but rewrites result with replaceFirst on the
     * same pattern, so the n-th match replaces what is by then the first remaining placeholder of
     * that kind. For example, "ABBI(osid) == '14' && APP(plan) == 'gold'" with OS version 14 and
     * plan gold becomes "'14' == '14' && 'gold' == 'gold'".
     */
    public static String expand(String expression) {
        String result = expression;

        if (expression.contains("APP_PUBLIC")) {
            // One level of nested parentheses is allowed, so a getSharedPreferences(...) argument
            // stays whole.
            String regex = "APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                String expandedAppPublic = resolveAppPublic(matcher.group());
                // Quoted because replaceFirst reads '$' and '\' in the replacement specially.
                result = result.replaceFirst(regex, Matcher.quoteReplacement(expandedAppPublic));
            }
        }

        if (expression.contains("APP")) {
            // Lazy match, so the argument ends at the first closing parenthesis; APP_PUBLIC( ) is
            // not matched here because its "APP" is followed by an underscore, not a parenthesis.
            String regex = "APP\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                String expandedApp = resolveAppValue(matcher.group());
                result = result.replaceFirst(regex, Matcher.quoteReplacement(expandedApp));
            }
        }

        if (expression.contains("ABBI")) {
            String regex = "ABBI\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                String expandedAbbi = resolveAbbiValue(matcher.group());
                result = result.replaceFirst(regex, Matcher.quoteReplacement(expandedAbbi));
            }
        }

        // Unlike the kinds above, this test and the matcher run on the already expanded result.
        if (result.contains("GOAL_COUNT")) {
            String regex = "GOAL_COUNT\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(result.trim());
            while (matcher.find()) {
                String expandedGoalCount = evaluateGoalCount(matcher.group());
                result = result.replaceFirst(regex, expandedGoalCount);
            }
        }

        return result;
    }

    /**
     * Takes the text between the parenthesis after prefix and the last closing parenthesis; for
     * example ("ABBI", "ABBI(sessions_cnt)") starts at index 5 and yields "sessions_cnt". With no
     * ')' the substring call throws.
     */
    private static String extractArgument(String prefix, String expression) {
        return expression.substring(
                prefix.length() + 1,
                expression.lastIndexOf(')')
        );
    }

    /**
     * Appends whatever follows the last ')' in expression; for example result "5" with expression
     * "X(a) > 3" gives "5 > 3".
     */
    private static String appendSuffix(String result, String expression) {
        String suffixExpression = expression.substring(expression.lastIndexOf(')') + 1);

        return result + suffixExpression;
    }

    private static String resolveAppPublic(String expression) {
        String param = extractArgument("APP_PUBLIC", expression);

        return resolvePreferenceValue(param);
    }

    /**
     * Integer and Boolean attributes are returned bare and every other type quoted, so 3 gives 3
     * and "gold" gives 'gold'; unlike resolvePreferenceValue, a Long or Double is quoted here. A
     * missing or empty attribute gives an empty string.
     */
    private static String resolveAppValue(String expression) {
        String value = null;
        String expandedValue = "";
        try {
            String param = extractArgument("APP", expression);
            Object attribute = UserData.getInstance().getAttributes().getAttributesMap().get(param);
            if (attribute != null)
                value = attribute.toString();

            if (!TextUtils.isEmpty(value)) {
                if (attribute instanceof Integer || attribute instanceof Boolean) {
                    expandedValue = value;
                } else {
                    expandedValue = "'" + value + "'";
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        return expandedValue;
    }

    /**
     * String values are lower-cased and single-quoted, except that language keeps its case and
     * is_push_enabled is left unquoted; sessions_cnt, app_was_used, session_duration and
     * time_on_screen give bare numbers through appendSuffix. An unknown parameter gives an empty
     * string.
     */
    private static String resolveAbbiValue(String expression) {
        String expandedValue = "";
        String value = null;
        try {
            String param = extractArgument("ABBI", expression);
            switch (param) {
                case "locale":
                    value = UserData.getInstance().getLocale();
                    expandedValue = "'" + (value != null ? value : "").toLowerCase() + "'";
                    break;
                case "appvid":
                    expandedValue = "'" + UserData.getInstance().getAppVersion().toLowerCase() + "'";
                    break;
                case "app_user_id":
                    value = UserData.getInstance().getAppUserId();
                    expandedValue = "'" + (value != null ? value : "").toLowerCase() + "'";
                    break;
                case "osid":
                    expandedValue = "'" + UserData.getInstance().getOsVersion().toLowerCase() + "'";
                    break;
                case "did":
                    value = UserData.getInstance().getDeviceModel();
                    expandedValue = "'" + (value != null ? value : "").toLowerCase() + "'";
                    break;
                case "network":
                    value = UserData.getInstance().getNetwork();
                    // Getters without a null guard throw inside the try when they return null,
                    // which is logged and yields an empty string.
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "device_orientation":
                    value = UserData.getInstance().getOrientationName();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "is_biometric_enabled":
                    value = UserData.getInstance().getBiometricStatus();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "is_contacts_enabled":
                    value = UserData.getInstance().getContactsPermission();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "is_camera_enabled":
                    value = UserData.getInstance().getCameraPermission();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "is_location_enabled":
                    value = UserData.getInstance().getLocationPermission();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "is_push_enabled":
                    value = UserData.getInstance().getPushEnabled();
                    expandedValue = value.toLowerCase();
                    break;
                case "language":
                    value = UserData.getInstance().getLanguage();
                    expandedValue = "'" + (value != null ? value : "") + "'";
                    break;
                case "accessibility":
                    value = UserData.getInstance().getAccessibilityStatus();
                    expandedValue = "'" + value.toLowerCase() + "'";
                    break;
                case "sessions_cnt":
                    value = UserData.getInstance().getSessionCount();
                    expandedValue = appendSuffix((value != null ? value : ""), expression);
                    break;
                case "app_was_used":
                    expandedValue = appendSuffix(getTimeSinceLastSession(), expression);
                    break;
                case "session_duration":
                    expandedValue = appendSuffix(String.valueOf(UserData.getInstance().getSessionDuration()), expression);
                    break;
                case "time_on_screen":
                    expandedValue = appendSuffix(String.valueOf(EventTracker.getInstance().getViewDuration()), expression);
                    break;
            }
        } catch (Exception e) {
            Logger.logError("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
        }

        return expandedValue;
    }

    /**
     * Milliseconds since the stored end of the last session: with now at 10000 and a stored 4000
     * the result is "6000". A missing, empty or unparsable value gives "0".
     */
    private static String getTimeSinceLastSession() {
        String timeSinceLastSession = "0";
        try {
            Long now = System.currentTimeMillis();
            String lastSessionEnd = SdkPreferences.getInstance().getUserString(SdkPreferences.appPrefix, "user.last_session_end_ts");
            if (lastSessionEnd == null || lastSessionEnd.isEmpty()) return timeSinceLastSession;
            Long lastSessionEndMillis = Long.parseLong(lastSessionEnd);
            timeSinceLastSession = Long.toString(now - lastSessionEndMillis);
        } catch (Exception e) {
            timeSinceLastSession = "0";
        }

        return timeSinceLastSession;
    }

    /**
     * Turns getSharedPreferences("p", "k") into the lookup key "p.k"; any other argument is used
     * as the key unchanged. Numbers and booleans are returned bare, other values quoted, and any
     * exception gives an empty string.
     */
    private static String resolvePreferenceValue(String expression) {
        String value = null;
        String expandedValue = "";
        try {
            String prefAndKey = expression;

            if (expression.startsWith("getSharedPreferences")) {
                int commaIndex = expression.indexOf(',');
                // The preference name is the text between the first and last double quote before
                // the first comma, and the key the same between that comma and the first ')'.
                String openCurly = expression.substring(expression.indexOf('(') + 1, commaIndex);
                String pref = openCurly.substring(openCurly.indexOf('\"') + 1, openCurly.lastIndexOf('\"'));

                String closeCurly = expression.substring(commaIndex, expression.indexOf(')'));
                String key = closeCurly.substring(closeCurly.indexOf('\"') + 1, closeCurly.lastIndexOf('\"'));
                prefAndKey = pref + "." + key;
            }

            Object appAttribute = UserData.getInstance().getAttributes().getAttribute(prefAndKey);
            if (appAttribute != null)
                value = appAttribute.toString();

            if (!TextUtils.isEmpty(value)) {
                if (appAttribute instanceof Number || appAttribute instanceof Boolean)
                    expandedValue = value;
                else
                    expandedValue = "'" + value + "'";
            }
        } catch (Exception e) {
            Logger.logError("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            return "";
        }

        Logger.logDebug("ABBI Expression [" + expression + "], output : [" + expandedValue + "]");
        return expandedValue;
    }

    /**
     * Only the value of the last ABBI( ) match is kept, and an expression with none gives an empty
     * string; evaluateAppPublic and evaluateApp behave the same way for their kinds.
     */
    public static String evaluateAbbi(String expression) {
        String result = "";

        if (expression.contains("ABBI")) {
            String regex = "ABBI\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                result = resolveAbbiValue(matcher.group());
            }
        }
        return result;
    }

    public static String evaluateAppPublic(String expression) {
        String result = "";

        if (expression.contains("APP_PUBLIC")) {
            // Here the argument is any run without whitespace, greedy up to the last ')' before a
            // space, rather than the nesting rule used in expand.
            String regex = "APP_PUBLIC\\(([^\\s]+)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                result = resolveAppPublic(matcher.group());
            }
        }
        return result;
    }

    public static String evaluateApp(String expression) {
        String result = "";

        if (expression.contains("APP")) {
            String regex = "APP\\(([^\\s]+)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                result = resolveAppValue(matcher.group());
            }
        }
        return result;
    }

    /**
     * The count is -1 when the lookup throws, so the caller still gets a number; for example
     * "GOAL_COUNT(g1)" with a count of 3 gives "3".
     */
    protected static String evaluateGoalCount(String expression) {
        int goalCount = -1;
        try {
            String id = extractArgument("GOAL_COUNT", expression);
            goalCount = GoalsManager.getInstance().getGoalCount(id);
            return appendSuffix(String.valueOf(goalCount), expression);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return appendSuffix(String.valueOf(goalCount), expression);
        }
    }
}
