/*
 * Pulls campaign parameters out of a deep link: the text after the "safestart/" marker is passed
 * to JsonUtils.decodeBase64ToJson, and url, promotion id, step id and an optional package are read
 * from the resulting JSON. Any exception, including a null link, is logged, and the fields keep
 * whatever values they already had.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class DeepLinkParser {
    @Nullable private String url;
    @Nullable private String promotionId;
    private int stepId;
    @Nullable private String ctaPackage;

    public DeepLinkParser(String link) {
        try {
            // With more than one marker, only the segment between the first and second marker is
            // used. A link without the marker leaves every field unset and stepId at 0.
            String[] result = link.split("safestart/");
            if (result.length > 1) {
                JSONObject json = JsonUtils.decodeBase64ToJson(result[1]);
                if (json != null) {
                    url = json.optString("url");
                    promotionId = json.optString("promotion_id");
                    stepId = json.optInt("step_id", -1);
                    // Stays empty unless the JSON flag is true and an Application is available. In
                    // that case the explicit package is used, or the app's own package name if the
                    // key is absent.
                    ctaPackage = "";

                    final Application application = ABBI.getApp();
                    if (json.optBoolean("ctaInternalPackageEnabled", false) && application != null) {

                        ctaPackage = json.optString("ctaInternalPackage", application.getPackageName());
                    }
                }
            }
        } catch (Exception exception) {

            Logger.logError("Error: %s",
                    exception.getMessage());
        }
    }

    @Nullable
    public String getUrl() {

        return url;
    }

    @Nullable
    public String getPromotionId() {

        return promotionId;
    }

    int getStepId() {
        return stepId;
    }

    @Nullable
    String getCtaPackage() {
        return ctaPackage;
    }
}
