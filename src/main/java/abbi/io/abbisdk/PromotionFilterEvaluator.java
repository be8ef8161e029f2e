package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A single instance responsible for all functions relate to promotion & campaign conditions and filter
 */
public class PromotionFilterEvaluator {

    /**
     * Singleton instance
     */
    @Nullable
    private static PromotionFilterEvaluator instance = null;
    /**
     * Guards the double-checked lazy creation in getInstance. The instance field is not volatile.
     */
    private static final Object instanceLock = new Object();
    @Nullable
    private AppConfig promotionContext;

    /**
     * @return Singleton instance of PromotionFilterEvaluator class
     */
    @NonNull
    public static PromotionFilterEvaluator getInstance() {
        PromotionFilterEvaluator result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new PromotionFilterEvaluator();
                }
            }
        }
        return result;
    }

    /**
     * Set the app global context - all promotions & campaign contexts
     */
    public void setPromotionContext(AppConfig promotionContext) {
        this.promotionContext = promotionContext;
    }

    private PromotionFilterEvaluator() {
    }

    /**
     * @return true if the promotion has no filter expression or its expression evaluates to true,
     * false otherwise or on error
     */
    public boolean evaluateFilter(long promoId) {
        try {

            Logger.logVerboseWithCategory(Logger.LogTag.SEGMENTATION, String.format("Eval promotion expression: %s", promoId));

            JSONObject promoJson = getPromotionContextJson(promoId);
            // getPromotionContextJson returns an empty object on error. An empty object has no
            // filter and therefore evaluates to false.
            if (promoJson != null) {
                JSONObject filter = promoJson.optJSONObject("filter");

                // optJSONObject returns null when there is no "filter" key. A promotion without a
                // filter evaluates to true, while the empty object returned on error stays false.
                if (filter == null) {
                    return promoJson.length() > 0;
                }
                String expression = filter.optString("expression", null);
                if (TextUtils.isEmpty(expression)) {
                    return true;
                }

                return ExpressionEvaluator.evaluateExpression(ExpressionParser.expand(expression));
            } else {
                Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "failed to eval promotion: promoId is empty");
            }
            return false;

        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "evalPromotionFilter() error: %s", e.getMessage());
            return false;
        }
    }

    @NonNull
    public String parseStepExpression(@NonNull String expression) {
        String parsedExpression = "";
        try {
            Logger.logVerboseWithCategory(Logger.LogTag.SEGMENTATION, "Eval promotion expression");
            // replace functions from parsing process
            if (SessionStateManager.getInstance().isConnected()) {
                expression = replaceAppFunctions(expression);
            }
            parsedExpression = ExpressionParser.expand(expression);
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "parsedStepExpression() error: %s", e.getMessage());
        }
        return parsedExpression;
    }

    /**
     * Get promotion context json object from global context, or, if not set, from locally stored promotions context
     */
    private JSONObject getPromotionContextJson(long promotionId) {

        try {

            if (promotionContext == null) {
                // Builds the context from the stored preference string on first use and caches it,
                // so later setPromotionContext calls replace it.
                String localNotificationsCtx = (String) SdkPreferences.getInstance().getUserValue(SdkPreferences.sdkPrefsName, "abbi.io.local_notifications.ctx");
                // generate json object from string
                JSONObject localNotificationsCtxJson = new JSONObject(localNotificationsCtx);
                promotionContext = new AppConfig(localNotificationsCtxJson);
            }

            return promotionContext.getPromotionById(promotionId);

        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, "getPromotionContextJsonObject() error: %s", e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Replace abbi function for parsing process
     */
    @NonNull
    static String replaceAppFunctions(@NonNull String expression) {
        String result = expression;
        try {
            if (expression.contains("APP_PUBLIC")) {
                String expressionPattern = "APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(expressionPattern);
                Matcher matcher = pattern.matcher(expression);
                while (matcher.find()) {
                    // The matcher scans the original expression and rewrites result once per
                    // match, so each match replaces the first remaining occurrence.
                    result = result.replaceFirst(expressionPattern, "true");
                }
            }
            // Also true whenever APP_PUBLIC is present, but by this point those parts have already
            // become "true".
            if (expression.contains("APP")) {
                String expressionPattern = "APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(expressionPattern);
                Matcher matcher = pattern.matcher(expression);
                while (matcher.find()) {
                    result = result.replaceFirst(expressionPattern, "true");
                }
            }
            if (result.contains("GOAL_COUNT")) {
                // The lazy (.*?[0-9]+) stops at the end of the first number after the operator.
                String expressionPattern2 = "GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*?[0-9]+)";
                Pattern pattern = Pattern.compile(expressionPattern2);
                Matcher matcher = pattern.matcher(result.trim());
                while (matcher.find()) {
                    result = result.replaceFirst(expressionPattern2, "true");
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.SEGMENTATION, e.getMessage());
        }
        return result;
    }
}
