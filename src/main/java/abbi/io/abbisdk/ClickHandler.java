package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

public class ClickHandler {


    /**
     * Handles one CTA click. Any exception in the branch chain is caught and logged here, so a
     * failing action never reaches the caller and also skips onClickHandled.
     */
    public static void handleClick(long ctaId, @NonNull String clk, @NonNull WMPromotionObject promotion, @NonNull ClickCallback clickCallback) {
        // When no editing session is connected, the CTA is recorded in CtaManager before any
        // branch runs, so links that return early or fail below are still counted.
        if (!SessionStateManager.getInstance().isConnected()) {
            CtaManager.getInstance().markTriggered(promotion.getPromotionId(), clk);
        }

        try {
            PromotionManager.getInstance().setLauncherPromo(null);

            long currentPromotionId = promotion.getPromotionId();
            // The last CTA and its id are stored on the promotion before dispatch, so callbacks
            // and later handling can read which button was pressed.
            promotion.setLastCta(clk);
            promotion.setLastCtaId(ctaId);
            if (isSettingsAction(clk))

            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The package: URI points the details screen at this app; with no Application the
                // intent is sent without data.
                Application app = ABBI.getApp();
                if (app != null) {
                    intent.setData(Uri.parse("package:" + app.getPackageName()));
                }
                // Settings open only from a current activity; with none nothing is started, but
                // onClickHandled still runs.
                Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    currentActivity.startActivityForResult(intent, 0);
                }

            } else if (isPromotionLink(clk)) {
                // A link followed from a launcher keeps the LAUNCHER start mode; otherwise the
                // target is marked LINKED_PROMOTION.
                StepInfo.StartMode type = promotion.isLauncher() ? StepInfo.StartMode.LAUNCHER : StepInfo.StartMode.LINKED_PROMOTION;
                clickCallback.onLinkClicked(clk);
                // onLinkClicked runs before the link is followed, and the return means
                // onClickHandled is never called for promotion links.
                ClickHandler.linkPromotion(clk, type, currentPromotionId, promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
                return;
            } else if (isNextSlideAction(clk)) {
                Bundle args = new Bundle();
                // Slide moves are published as a broadcast with a Slide extra instead of a
                // callback, and are not reported as handled.
                args.putString("Slide", "Next");
                BroadcastBus.getInstance().dispatch("walkme.sdk.NAVIGATE_BUTTON_PRESSED", args);
                return;
            } else if (isPreviousSlideAction(clk)) {
                Bundle args = new Bundle();
                args.putString("Slide", "Previous");
                BroadcastBus.getInstance().dispatch("walkme.sdk.NAVIGATE_BUTTON_PRESSED", args);
                return;
            } else if (isSafeStartLink(clk)) {
                StepInfo.StartMode type = StepInfo.StartMode.SAFE_START;
                // Safe-start links are parsed as deep links and the target is stored as pending;
                // the click then falls through to onClickHandled.
                handlePendingPromotion(clk, type, currentPromotionId, promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
            } else if (isPrevStepAction(clk)) {
                clickCallback.onPrevStep();
                return;
            } else if (isStepAction(clk)) {
                clickCallback.onStep();
                return;

            } else if (isSubmitAction(clk)) {
                // do nothing
            } else if (isCloseAction(clk)) {
                // Close only forces the active keyboard shut here before onClickHandled is called.
                PromotionCloser.forceCloseActiveKeyboard();
            } else if (isNoneAction(clk)) {
                return;
            } else if (isCustomAction(clk)) {
                handleCustomAction(clk);
            } else if (isStatusAction(clk)) {
                // ok, maybe, never and cancel open nothing: onClickHandled has the status stored
            } else if (Uri.parse(clk.toLowerCase()) != null) {
                ClickHandler.openUrl(clk, null);
            } else {
                return;
            }
            // Reached only by branches that did not return, after their action has run.
            clickCallback.onClickHandled(clk);

        } catch (Exception e) {
            Logger.logError("Could not process clk. error: %s", e.getMessage());
        }


    }


    private static boolean isNoneAction(@NonNull String clk) {
        return clk.startsWith("abbi://none");
    }

    private static boolean isCloseAction(@NonNull String clk) {
        return clk.startsWith("abbi://close");
    }

    private static boolean isSettingsAction(@NonNull String clk) {
        return clk.startsWith("abbi://settings");
    }

    private static boolean isPrevStepAction(@NonNull String clk) {
        return clk.startsWith("abbi://wt/step/prev");
    }

    private static boolean isStepAction(@NonNull String clk) {
        return clk.startsWith("abbi://wt/step");
    }

    private static boolean isSubmitAction(@NonNull String clk) {
        return clk.startsWith("abbi://submit");
    }

    public static boolean isPromotionLink(@NonNull String clk) {
        return clk.startsWith("abbi://promotion");
    }

    public static boolean isSafeStartLink(@NonNull String clk) {
        return clk.startsWith("abbi://safestart");
    }

    static boolean isNextSlideAction(@NonNull String clk) {
        return clk.startsWith("abbi://nextSlide");
    }

    static boolean isPreviousSlideAction(@NonNull String clk) {
        return clk.startsWith("abbi://previousSlide");
    }

    static boolean isCustomAction(@NonNull String clk) {
        return clk.startsWith("abbi://custom");
    }

    private static boolean isStatusAction(@NonNull String clk) {
        return clk.matches("abbi://(ok|maybe|never|cancel)");
    }

    public static void linkPromotion(@NonNull String clickType, StepInfo.StartMode triggerType, long currentPromotionId, String currentPromotionType) {

        // In secure state no linked promotion is presented at all.
        if (SessionStateManager.getInstance().isSecureState()) {
            Logger.logDebug("Do not handle linked promotion in edit state");
            return;
        }

        try {
            String[] links = clickType.split("promotion/");
            if (links.length > 1) {
                long linkedPromotionId = Long.valueOf(links[1]);
                WMPromotionObject promotion = PromotionManager.getInstance().getPromo(linkedPromotionId);

                // While connected, the promotion is looked up in SdkDataStore instead. This result
                // replaces the PromotionManager one even when the lookup finds nothing.
                if (SessionStateManager.getInstance().isConnected()) {
                    promotion = SdkDataStore.getInstance().findPromotion(linkedPromotionId);
                }

                if (promotion == null) {
                    Logger.logError("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
                } else {
                    Logger.logInfo("Campaign %s was linked from campaign %s", linkedPromotionId, currentPromotionId);
                    // Records which campaign and campaign type triggered the linked promotion, and
                    // advances its sequence id by one. PromotionTracker later reports these as
                    // triggering_campaign_id, triggering_campaign_type and sequence_id.
                    promotion.getPromotionEventsData().setTriggeringCampaignId(currentPromotionId);
                    promotion.getPromotionEventsData().setTriggeringCampaignType(currentPromotionType);
                    promotion.getPromotionEventsData().setSequenceId(promotion.getPromotionEventsData().getSequenceId() + 1);
                    // The keyboard is closed and the current campaign dismissed before the
                    // simulate flag is cleared and the linked promotion is presented in its place.
                    PromotionCloser.forceCloseActiveKeyboard();
                    PromotionRunner promotionRunner = PromotionRunner.getInstance();
                    promotionRunner.dismissCurrentCampaign();
                    PromotionManager.getInstance().setSimulateFlag(false);
                    promotionRunner.presentPromotion(promotion, triggerType);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private static void openUrl(@NonNull String clickType, @Nullable String ctaPackage) {
        // An empty link opens nothing; handleCustomAction relies on this when its JSON has no url.
        if (TextUtils.isEmpty(clickType)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(clickType));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // Application context rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A non-empty package restricts the intent to that app; null or empty lets the system
            // pick any handler.
            if (ctaPackage != null && !ctaPackage.isEmpty()) {
                intent.setPackage(ctaPackage);
            }

            Application app = ABBI.getApp();
            if (app != null) {
                app.startActivity(intent);
            }

        } catch (ActivityNotFoundException e) {
            Logger.logDebug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
            if (clickType.startsWith("market://")) {
                if (clickType.startsWith("market://details"))
                    clickType = clickType.replace("market://", "http://play.google.com/store/apps/");
                if (clickType.startsWith("market://search"))
                    clickType = clickType.replace("market://", "http://play.google.com/store/");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(clickType));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Application app = ABBI.getApp();
                if (app != null) {
                    app.startActivity(intent);
                }
            }
        }
    }


    public static void handlePendingPromotion(String clickType, StepInfo.StartMode triggerType, long currentPromotionId, String currentPromotionType) {
        try {
            // Only a link from which DeepLinkParser reads a promotion id does anything; any other
            // link is ignored without a log.
            DeepLinkParser parser = new DeepLinkParser(clickType);
            if (parser.getPromotionId() != null) {
                final String url = parser.getUrl();
                final String ctaPackage = parser.getCtaPackage();
                // The deep link's URL, if any, is opened first, limited to its CTA package when
                // one is given. Only afterwards is the promotion queued as pending, with the
                // triggering campaign and the parsed step id.
                if (!TextUtils.isEmpty(url)) {
                    openUrl(url, ctaPackage);
                }

                Logger.logInfo("Campaign %s was linked from campaign %s with deep link %s", parser.getPromotionId(), currentPromotionId, parser.getUrl());
                // A promotion id that is not a valid long makes parseLong throw after the URL was
                // already opened. The catch logs it, and no pending promotion is set.
                PromotionRunner.getInstance().setPendingPromotion(Long.parseLong(parser.getPromotionId()), triggerType, currentPromotionId, currentPromotionType, parser.getStepId());
            }
        } catch (Exception e) {
            Logger.logDebug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
        }
    }

    private static void handleCustomAction(@NonNull String clickType) {
        try {
            // The text after custom/ is decoded from Base64 into JSON, whose url key is the link
            // to open.
            String[] links = clickType.split("custom/");
            if (links.length > 1) {
                JSONObject customActionJson = JsonUtils.decodeBase64ToJson(links[1]);
                String ctaPackage = "";
                if (customActionJson != null) {

                    // When ctaInternalPackageEnabled is true, the URL is limited to
                    // ctaInternalPackage, or to this app's own package if that key is missing or
                    // empty. Without an Application the package stays empty and the intent is
                    // unrestricted.
                    if (customActionJson.optBoolean("ctaInternalPackageEnabled", false)) {
                        Application instance = ABBI.getApp();
                        if (instance != null) {
                            ctaPackage = customActionJson.optString("ctaInternalPackage", instance.getPackageName());
                            if (ctaPackage.isEmpty()) {
                                ctaPackage = instance.getPackageName();
                            }
                        }
                    }
                    openUrl(customActionJson.optString("url"), ctaPackage);
                }
            }
        } catch (Exception e) {
            Logger.logError("Error: %s", e.getMessage());
        }
    }


    /**
     * Reports click outcomes to the caller: onPrevStep and onStep for walkthrough step links,
     * onLinkClicked before a promotion link is followed, and onClickHandled after the other
     * actions that do not return early.
     */
    public interface ClickCallback {
        void onPrevStep();

        void onStep();

        void onLinkClicked(String clk);

        void onClickHandled(String clk);
    }
}
