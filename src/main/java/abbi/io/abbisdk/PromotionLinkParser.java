/*
 * Maps a safe-start or promotion link to the name of the promotion it points at and an icon path
 * chosen by that promotion's campaign type. The promotion is looked up in the SdkDataStore cache,
 * and the result is null when no id can be read from the link or the cache has no such promotion.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.CampaignEnums.CampaignType;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Helper class for resolving promotion and safe-start links to the cached promotion's name and icon.
 */

public class PromotionLinkParser {

    public static class ParsedLink {

        /**
         * Defaults to an empty string so getName does not return null.
         */
        private String name = "";
        @Nullable
        private String target;

        public ParsedLink(@Nullable String name, @Nullable String target) {
            if (name != null) {
                this.name = name;
            }
            this.target = target;
        }

        public String getName() {
            return name;
        }

        @Nullable
        public String getTarget() {
            return target;
        }
    }

    @Nullable
    public static ParsedLink resolvePromotionLink(@NonNull String promotionLink) {
        // -1 marks that no id was found in the link.
        long promotionId = -1;
        if (ClickHandler.isSafeStartLink(promotionLink)) {
            DeepLinkParser ssLink = new DeepLinkParser(promotionLink);
            if(!TextUtils.isEmpty(ssLink.getPromotionId())) {
                // The id must be numeric, otherwise Long.parseLong throws NumberFormatException to
                // the caller.
                promotionId = Long.parseLong(ssLink.getPromotionId());
            }
        } else if (ClickHandler.isPromotionLink(promotionLink)) {
            // The id is the text after the first promotion/ segment, so a link ending in
            // promotion/42 gives 42.
            String[] parts = promotionLink.split("promotion/");
            if (parts.length > 1) {
                promotionId = Long.parseLong(parts[1]);
            }
        }
        if (promotionId != -1) {
            WMPromotionObject promo = SdkDataStore.getInstance().findPromotion(promotionId);
            if (promo != null) {
                String iconSelected = null;
                CampaignType cls = promo.getCls();
                if (cls != null) {
                    // Native and standard surveys share one icon; other types, or no type, leave
                    // the target null.
                    switch (cls) {
                        case SWT:
                            iconSelected = ImagePaths.connectedSwt;
                            break;
                        case PROMOTION:
                            iconSelected = ImagePaths.connectedShoutout;
                            break;
                        case WALKTHROUGH:
                            iconSelected = ImagePaths.connectedWt;
                            break;
                        case NATIVE_SURVEY:
                        case SURVEY:
                            iconSelected = ImagePaths.connectedSurvey;
                            break;
                        case LAUNCHER:
                            iconSelected = ImagePaths.connectedLauncher;
                            break;
                        default:
                            break;
                    }
                }
                return new ParsedLink(promo.getName(), iconSelected);
            }
        }
        return null;
    }

}
