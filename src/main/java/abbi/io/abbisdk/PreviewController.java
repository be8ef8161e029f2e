/*
 * Runs the in-app preview and simulate modes for promotions. Menu, bus and PromotionManager
 * callbacks come in, a promotion is started through PromotionManager, and the shown screen
 * switches between loading, preview, step-search, overlay and empty screens. The usual path is
 * reloadCampaign fetching a fresh copy, then an optional AutoSteps dialog, then startPreview.
 * After that, onStepShown, onStepChanged and onStepNotFound update screens and highlights. The
 * methods share the fields promotion, currentStepIndex, autoPauseEnabled, eventCount, overlayView
 * and walkthroughView. Simulate mode saves the chosen promotion and goal ids, then relaunches the
 * app process.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PreviewController extends BaseScreen implements PreviewCallbacks, EventBus.Listener, SwtWalkthroughOverlay.Listener {

    /**
     * Promotion being previewed. It is replaced by the fetched copy in reloadCampaign and by the
     * repository copy when a single promotion is chosen. Many dialogs cast it to Walkthrough.
     */
    private WMPromotionObject promotion = null;
    /**
     * Count of onStepNotFound callbacks since the last onStepChanged or startPreview. The 20th one
     * opens the "Can't Find Step" dialog.
     */
    private int eventCount;
    private PromotionManager promotionManager = PromotionManager.getInstance();
    /**
     * Highlight currently attached for a highlighted step, or null when none is attached. Only
     * removeHighlight detaches it.
     */
    private HighlightView overlayView = null;
    /**
     * Labels of the menu last built by showPreviewMenu. The click handler reads the tapped label
     * from here, because which items appear varies.
     */
    private String[] menuItems;
    /**
     * Language name to translation URL, filled by fetchLanguages. The picker shows the keys and
     * looks the URL up from the tapped name.
     */
    private HashMap<String, String> languageMap;
    private String currentLanguage;
    /**
     * Zero-based step to start from, set by "Go to Step" or onGoToStep. Null means no explicit
     * step was chosen. The menu shows it plus one.
     */
    private Integer currentStepIndex = null;
    /**
     * Set by the AutoSteps dialog. startPreview copies it onto every step that has a target.
     */
    private boolean autoPauseEnabled = false;
    private String translationUrl;

    /**
     * Overlay used for SWT promotions. While it is shown, the overlay screen is used instead of
     * the preview screen.
     */
    private WalkthroughOverlay walkthroughView;

    /**
     * Empty controller with no promotion. openPromotionsList shows one while the promotions list
     * activity is open.
     */
    public PreviewController(ScreenContext context) { super(context); }

    /**
     * Starts straight at a given step without fetching. For SWT promotions the overlay is created
     * first, then targeting is applied and the walkthrough starts at stepIndex.
     */
    public PreviewController(ScreenContext context, Walkthrough _promotion, int stepIndex) {
        this(context);
        promotion = _promotion;

        if (promotion.isSWT()) {
            if (promotion != null) {
                walkthroughView = new SwtWalkthroughOverlay(AppSessionManager.getInstance().getCurrentActivity(),
                        promotion, this);
            }
        }

        // The cast goes back to the base promotion type, so the SDK listener receives this
        // promotion's id set.
        applyPromotionTargeting((WMPromotionObject)_promotion);
        setPromotionStep((Walkthrough)_promotion, stepIndex);
    }

    /**
     * Shows the loading screen, then fetches a fresh copy. Passing true lets the AutoSteps choice
     * (with Cancel) appear before the preview starts.
     */
    public PreviewController(ScreenContext context, Walkthrough _promotion) {
        super(context);
        promotion = _promotion;

        showScreen(ScreenFactory.loadingScreen());
        reloadCampaign(true);
    }

    @Override
    public void onShow() {
        // The bus registration below happens only when a container view exists. Without one, this
        // controller receives no bus events.
        super.onShow();

        if (getContainerView() != null) {
            screenContext.getEventBus().register(this);
            Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
            // While the promotions list activity is on top, the preview screen is not shown over
            // it.
            if (this.promotion != null && !(currentActivity instanceof WMPromotionsActivity)) {
                showScreen(ScreenFactory.previewScreen(null));
            }
        }

        // These values are cached so that a later refresh can refetch the same translations and
        // the language picker can mark the active language.
        currentLanguage = AppSessionManager.getInstance().getAppData().getCurrentLanguage();
        translationUrl = AppSessionManager.getInstance().getAppData().getTranslationUrl();
    }

    @Override
    public void onHide() {
        super.onHide();
        // The highlight is attached to the activity's views, so it is removed here before the
        // screen goes away.
        removeHighlight();

        // Re-applies the translation JSON kept in SecureStringStore, replacing translations
        // fetched for a language chosen during preview. When nothing is stored, translations are
        // left as they are.
        if (SecureStringStore.getInstance().getJson("TRANSLATION_DATA") != null) {
            TranslationManager.getInstance().setTranslations(SecureStringStore.getInstance().getJson("TRANSLATION_DATA"));
        }
    }

    //**************************************************************************************
    //Screen overrides and methods
    //**************************************************************************************
    private void removeHighlight() {
        // The null check and reset make repeated calls harmless. reloadCampaign, onStepChanged and
        // the touch listener may each call this.
        if (overlayView != null) {
            DisplayUtils.removeOverlay(overlayView);
            overlayView = null;
        }
    }

    @Override
    public void onMenuRequested() {
        // Nothing happens while the promotions list activity is in front, so the menu never opens
        // over it.
        super.onMenuRequested();
        Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();

        if(currentActivity instanceof WMPromotionsActivity) {
            return;
        }

        // An SWT promotion outside an in-app view gets the overlay, created lazily if no
        // constructor or startPreview made one. Every other case gets the native preview menu
        // dialog.
        if (promotion != null && promotion.getCls() == PromotionClass.SWT &&
                !DisplayUtils.isInAppView()) {
            showScreen(ScreenFactory.overlayScreen());
            if (walkthroughView == null) {
                walkthroughView = new SwtWalkthroughOverlay(AppSessionManager.getInstance().getCurrentActivity(),
                        promotion, this);
            }
            walkthroughView.show();
        } else {
            showPreviewMenu();
        }
    }

    @Override
    public void onStepInfoRequested() {
        // Acts only when PromotionManager's current promotion is a walkthrough. With none, or with
        // another promotion type, the screen is unchanged.
        super.onStepInfoRequested();
        WMPromotionObject promotionObject = PromotionManager.getInstance().getCurrent();
        if (promotionObject != null && promotionObject.isWalkthrough()) {
            Walkthrough walkthrough = (Walkthrough)promotionObject;

            // An analytics failure is only logged and does not stop the preview screen from being
            // shown.
            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("action", "wt_step_info");
                eventParams.put("promotion_id", promotionObject.getPromotionId());
                eventParams.put("promotion_revision_id", promotionObject.getPromotionRevisionId());
                eventParams.put("step_type", walkthrough.getCurrentStep().getType());
                eventParams.put("step_idx", walkthrough.getCurrentStepIndex());
                eventParams.put("origin", "preview");
                Analytics.getInstance().track("pm_action", screenContext, eventParams);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }

            // The walkthrough's current step position is passed as the step index.
            PreviewState screenState = new PreviewState(walkthrough, true, isNonSwtPromotion(walkthrough), false);
            screenState.setStepIndex(walkthrough.getCurrentStepIndex());
            showScreen(ScreenFactory.previewScreen(screenState));
        }
    }


    //**************************************************************************************
    //Promotion callback methods
    //**************************************************************************************

    @Override
    public void onWalkthroughStarted(Walkthrough walkthrough) { }

    @Override
    public void onWalkthroughFinished(Walkthrough walkthrough) { }

    /**
     * Escalates repeated failures to find a step. Hidden or optional steps only show the searching
     * screen and never open a dialog. Step type 6 opens the pending-capture dialog after 500 ms,
     * whatever the count. Other steps show the searching screen for counts 1 to 19. The 20th opens
     * "Can't Find Step", and later counts do nothing until a reset. Example: 25 misses in a row
     * open the dialog once, on the 20th.
     */
    @Override
    public void onStepNotFound(Walkthrough walkthrough, PromotionStep triggeredStep) {
        // The increment happens before the isActive check, so callbacks received while inactive
        // still count toward 20.
        eventCount++;

        if (isActive()) {
            if (triggeredStep.isHidden() || triggeredStep.isOptional()) {
                // While the SWT overlay is visible, it stays in front and no search screen
                // replaces it.
                if (walkthroughView == null || !walkthroughView.isShown()) {
                    showScreen(ScreenFactory.stepSearchScreen(true));
                }
            }
            else {
                if (triggeredStep.getType() == 6) {
                    // The delay runs on the main looper, so the dialog is built on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingCaptureDialog();
                        }
                    }, 500);
                }
                else if (eventCount < 20) {
                    if (walkthroughView == null || !walkthroughView.isShown()) {
                        showScreen(ScreenFactory.stepSearchScreen(true));
                    }
                } else if (eventCount == 20) {
                    if (walkthroughView == null || !walkthroughView.isShown()) {
                        // At the 20th miss the search screen is shown with false, then the dialog
                        // is opened on top of it.
                        showScreen(ScreenFactory.stepSearchScreen(false));
                    }

                    showStepNotFoundDialog();
                }
            }
        }
    }

    /**
     * Acts only when the walkthrough status is 0. A non-empty append value is passed to
     * setPostAction. A null or empty one makes this walkthrough current again instead.
     */
    @Override
    public void onPostAction(Walkthrough walkthrough, String append) {
        try {
            if (walkthrough.getStatus() == 0) {
                if (!TextUtils.isEmpty(append)) {
                    PromotionManager.getInstance().setPostAction(append, walkthrough);
                }
                else {
                    PromotionManager.getInstance().setCurrent(walkthrough);
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draws a HighlightView around the next step's target when that step has a target and is
     * highlighted. Steps without a highlight keep any earlier highlight. The target rect comes
     * from the rounded bounds of a web element frame, or from the native view's global visible
     * rect.
     */
    @Override
    public void onStepChanged(Walkthrough walkthrough, PromotionStep previousStep, PromotionStep nextStep, SwtTarget nextStepTarget) {
        // A successful step change resets the not-found counter, so escalation starts again from
        // zero for the new step.
        eventCount = 0;

        try {
            if (nextStep.hasTarget() && nextStep.isHighlighted()) {
                // Any earlier highlight is detached first, so at most one overlay is attached.
                removeHighlight();
                final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
                Rect rect = new Rect();

                if (nextStepTarget.isWebTarget()) {
                    nextStepTarget.getWebTarget().getElement().getFrame().getBounds().round(rect);
                } else {
                    nextStepTarget.getView().getGlobalVisibleRect(rect);
                }

                ViewGroup viewGroup;
                final boolean inAppView = DisplayUtils.isInAppView();

                // Inside an in-app view, the rect is shifted into the target view's window
                // coordinates, and the overlay is sized to that view. Example: global left 300
                // with the view at window x 100 gives left 200. Otherwise the overlay covers the
                // whole decor view in screen coordinates.
                if (inAppView) {
                    viewGroup = (ViewGroup) DisplayUtils.getCurrentContentView();
                    View findTargetView = DisplayUtils.findTargetView(nextStepTarget.getView());
                    int[] loc = new int[2];
                    findTargetView.getLocationInWindow(loc);
                    rect.left -= loc[0];
                    rect.right -= loc[0];
                    rect.top -= loc[1];
                    rect.bottom -= loc[1];
                    overlayView = new HighlightView(currentActivity, rect, findTargetView.getWidth(), findTargetView.getHeight(), null, true);
                    overlayView.setLayoutParams(new RelativeLayout.LayoutParams(findTargetView.getWidth(), findTargetView.getHeight()));
                } else {
                    viewGroup = (ViewGroup) DisplayUtils.getDecorView(currentActivity);
                    overlayView = new HighlightView(currentActivity, rect, viewGroup.getWidth(), viewGroup.getHeight(), null, true);
                }

                viewGroup.addView(overlayView);
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touches on the highlighted target pass through and dismiss the highlight; others are consumed
                        if (rect.contains((int) event.getRawX(), (int) event.getRawY()) || (inAppView && rect.contains((int) event.getX(), (int) event.getY()))) {
                            removeHighlight();
                            PromotionManager.getInstance().dismissCurrent();
                            return false;
                        }
                        return true;
                    }
                });
            }

        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public void onStepShown(Walkthrough walkthrough) {
        // The screen state is built now and is used by the posted runnable below.
        final PreviewState screenState = new PreviewState(walkthrough, false, isNonSwtPromotion(walkthrough), false);

        // The SWT overlay takes its highlight mode from the step that is now shown.
        if (walkthroughView != null && walkthroughView instanceof SwtWalkthroughOverlay) {
            ((SwtWalkthroughOverlay) walkthroughView).setHighlightMode(walkthrough.getCurrentStep().getHighlightMode());
        }

        // The search screen is shown at once. The final choice is posted to the main looper, so it
        // runs after this callback returns.
        if (walkthroughView == null || !walkthroughView.isShown()) {
            showScreen(ScreenFactory.stepSearchScreen(false));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // walkthroughView is read when the runnable runs, not when it was posted. The
                // overlay screen is used if the overlay is visible then, otherwise the preview
                // screen.
                showScreen(walkthroughView != null && walkthroughView.isShown() ? ScreenFactory.overlayScreen() : ScreenFactory.previewScreen(screenState));
            }
        });
    }

    /**
     * True only when the current promotion is a walkthrough that is not connected, and autoplay is
     * off or the walkthrough is not published. Example: autoplay on and published gives false;
     * autoplay on and unpublished gives true. Any exception gives false.
     */
    private boolean isEditAvailable() {
        try {
            WMPromotionObject currentPromotion = promotionManager.getCurrent();
            if (currentPromotion != null && currentPromotion.isWalkthrough()) {
                Walkthrough currentWT = (Walkthrough)currentPromotion;
                return (!currentWT.getPromotionEventsData().isConnected() && (!AppSessionManager.getInstance().getAppData().isAutoPlay() || !isPublishedWalkthrough()));
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * "Published" here means that PromotionManager's current promotion is a walkthrough that
     * reports isActive. Any exception gives false.
     */
    private boolean isPublishedWalkthrough() {
        try {
            WMPromotionObject currentPromotion = promotionManager.getCurrent();

            return ((currentPromotion != null && currentPromotion.isWalkthrough() && currentPromotion.isActive()));
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
            return false;
        }
    }


    //**************************************************************************************
    //Promotion preview methods
    //**************************************************************************************

    private void showPreviewMenu() {
        // The outer try keeps any failure while building or showing the menu from leaving this
        // method. The failure is only logged.
        try {
            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("action", "open_preview_menu");
                // Promotion type and edit availability are reported only when a promotion is set.
                // Edit availability is reported only for walkthroughs.
                if (promotion != null) {
                    eventParams.put("promotion_type", promotion.getCls().getTypeName());
                    if (promotion.isWalkthrough()) {
                        eventParams.put("wt_edit_available", isEditAvailable());
                    }
                }
                Analytics.getInstance().track("pm_action", screenContext, eventParams);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }

            Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);

            if(AppSessionManager.getInstance().getAppData().isMultiLanguage()) {
                // With multiple languages the menu gains "Change Language". The refresh label
                // shows the chosen step one-based, e.g. currentStepIndex 2 gives "Refresh Campaign
                // (step 3)".
                menuItems = new String[]{
                        "Edit Walk-Thru",
                        "Refresh Campaign" + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                        "Go to Step",
                        "Change Language",
                        "Preview Another Campaign",
                        "Stop Preview"};
            }else {
                menuItems = new String[]{
                        "Edit Walk-Thru",
                        "Refresh Campaign" + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                        "Go to Step",
                        "Preview Another Campaign",
                        "Stop Preview"};
            }

            // Without edit rights, both "Edit Walk-Thru" and "Go to Step" are dropped, leaving
            // three or four items.
            if (!isEditAvailable()) {
                if(AppSessionManager.getInstance().getAppData().isMultiLanguage()) {
                    menuItems = new String[]{
                            "Refresh Campaign" + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                            "Change Language",
                            "Preview Another Campaign",
                            "Stop Preview"};
                } else {
                    menuItems = new String[]{
                            "Refresh Campaign" + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                            "Preview Another Campaign",
                            "Stop Preview"};
                }
            }

            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The switch matches the label, not the index, because item positions
                        // differ between the four menu variants. The refresh label carries a
                        // variable step suffix, so the default branch matches it by prefix.
                        switch (menuItems[which]) {
                            case "Preview Another Campaign":
                                Logger.debug("showSelectAdminActionDialog - " + "Back to Campaigns");
                                backToCampaigns();
                                break;
                            case "Edit Walk-Thru":
                                try {
                                    JSONObject eventParams = new JSONObject();
                                    eventParams.put("action", "edit_wt");
                                    if (promotion != null && promotion.isWalkthrough()) {
                                        Walkthrough promotionWT = (Walkthrough) promotion;
                                        eventParams.put("promotion_id", promotionWT.getPromotionId());
                                        eventParams.put("promotion_revision_id", promotionWT.getPromotionRevisionId());
                                        eventParams.put("step_idx", promotionWT.getCurrentStepIndex());
                                        eventParams.put("origin", "preview_menu");
                                    }
                                    Analytics.getInstance().track("pm_action", screenContext, eventParams);
                                } catch (Exception ex) {
                                    Logger.error(ex.getMessage());
                                }

                                // The analytics call above always runs before editWalkthrough,
                                // even when the promotion is not a walkthrough and only the action
                                // is reported.
                                editWalkthrough();
                                break;
                            case "Go to Step":
                                showStartingStepDialog();
                                break;
                            case "Change Language":
                                Logger.debug("Change Language");
                                showLanguagePicker();
                                break;
                            case "Stop Preview":
                                stopPreview();
                                break;
                            default:
                                if (menuItems[which].startsWith("Refresh Campaign")) {
                                    Logger.debug("showSelectAdminActionDialog - " + "Refresh campaign");
                                    refreshLanguageAndCampaign();
                                }
                                break;
                        }

                        dialog.dismiss();
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The message comes from describePromotion, for example "Name" (3/10) for a
            // walkthrough on its third of ten steps.
            showDialog(builder, "Preview", describePromotion(promotion));
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Clears the preview, shows the campaigns screen, then fetches promotions and goals and opens
     * the list activity.
     */
    private void backToCampaigns() {
        clearPreview();
        showScreen(ScreenFactory.campaignsScreen());
        openPromotionsList();
    }

    /**
     * Analytics come first, while promotion still describes the stopped preview. The preview is
     * then cleared and an empty screen is shown.
     */
    private void stopPreview() {
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("action", "stop_preview");
            if (promotion != null) {
                eventParams.put("promotion_id", promotion.getPromotionId());
                eventParams.put("promotion_type", promotion.getCls().getTypeName());
                eventParams.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            Analytics.getInstance().track("pm_action", screenContext, eventParams);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        Logger.debug("Stop preview");
        clearPreview();
        showScreen(new EmptyScreen(screenContext));
    }

    /**
     * Refetches translations first when the app is multi-language and a translation URL is cached.
     * The campaign is reloaded on success, on failure and on an exception, so a refresh never
     * stops at the translation step.
     */
    private void refreshLanguageAndCampaign() {
        try {
            if (AppSessionManager.getInstance().getAppData().isMultiLanguage() && !TextUtils.isEmpty(translationUrl)) {
                EventTracker.getInstance().fetchTranslations(translationUrl, new PromotionCallback() {
                    @Override
                    public void onSuccess(JSONObject promotions, Map<String, List<String>> headers) {
                        Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (promotions != null) {
                            TranslationManager.getInstance().setTranslations(promotions);
                        }

                        // Passing true lets the AutoSteps dialog appear again, with its Cancel
                        // button.
                        reloadCampaign(true);
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        Logger.error("Fetching multi language map - httpCallCompletedWithError");
                        reloadCampaign(true);
                    }
                });
            } else {
                reloadCampaign(true);
            }
        } catch ( Exception ex ) {
            Logger.error("failed to get language anf refresh campaign");
            reloadCampaign(true);
        }
    }


    //**************************************************************************************
    //Promotion preview dialogs
    //**************************************************************************************
    private String describePromotion(WMPromotionObject promotion) {
        // Builds the quoted name, plus the one-based step and step count for walkthroughs.
        // Example: "Intro" at step index 1 of 4 gives "Intro" (2/4) with a trailing space. An
        // exception, such as a null promotion, is logged and the text built so far is returned.
        StringBuilder builder = new StringBuilder();
        builder.append("\"");
        try {
            builder.append(promotion.getName()).append("\"");
            if (promotion.isWalkthrough()) {
                Walkthrough walkthrough = (Walkthrough) promotion;
                builder
                        .append(" (")
                        .append(1 + walkthrough.getCurrentStepIndex())
                        .append("/")
                        .append(walkthrough.getStepCount())
                        .append(") ");
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return builder.toString();
    }

    private void showStartingStepDialog() {
        try {
            // Does nothing for promotions that are not walkthroughs.
            if (promotion instanceof Walkthrough) {
                Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();

                final NumberPicker picker = new NumberPicker(currentActivity);
                // The picker is one-based from 1 to the step count. The chosen value is turned
                // back into a zero-based index on OK.
                picker.setMaxValue(((Walkthrough)promotion).getStepCount());
                picker.setMinValue(1);
                picker.setWrapSelectorWheel(false);
                // Blocks keyboard editing, so a value can only be picked from the wheel.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                styleNumberPicker(picker);

                FrameLayout dialogLayout = new FrameLayout(currentActivity);
                dialogLayout.addView(picker, new FrameLayout.LayoutParams(
                        SdkUtils.parseDimension("width", "200px", 1),
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);

                builder.setView(dialogLayout);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Example: picking 4 stores index 3. Passing false reloads without the
                            // AutoSteps dialog, and startPreview then starts at that step.
                            currentStepIndex = picker.getValue() - 1;
                            reloadCampaign(false);
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Logger.error(ex.getMessage());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                showDialog(builder, "Go to Step", null);
            }
        } catch (Exception ex) {
            Logger.error("failed to createStartingStepDialog " + ex.getMessage());
        }
    }

    /**
     * Replaces the divider drawable with the accent color through reflection, then invalidates the
     * picker so it redraws.
     */
    private void styleNumberPicker(NumberPicker picker) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // Recolors the picker's private selection divider
                Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(picker, new ColorDrawable(Color.parseColor(UiConstants.ACCENT_COLOR)));
                picker.invalidate();
            } catch (Exception e) {
                Logger.error("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
            }
        }
    }


    //**************************************************************************************
    //Bus Events
    //**************************************************************************************

    @Override
    public void onBusEvent(String key, Bundle data) {
        // The base class handles the event first. The switch below is wrapped, so any exception
        // from bundle data or screens is only logged.
        super.onBusEvent(key, data);
        try {
            switch (key) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    try {
                        if (walkthroughView != null) {
                            // Configuration changes are forwarded to the overlay only while the
                            // previewed promotion is SWT.
                            if (promotion != null && promotion.getCls() == PromotionClass.SWT) {
                                walkthroughView.onConfigurationChanged();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    final long [] promotions = data.getLongArray("promotions");
                    final long [] goals = data.getLongArray("goals");
                    // Per the branches below, state 1 previews exactly one chosen promotion and
                    // state 2 starts simulate mode. Other states are ignored.
                    int state = data.getInt("state");

                    switch (state) {
                        case 1:
                            // The preview starts only for exactly one id and a registered SDK
                            // listener. Otherwise the event is dropped and the screen is
                            // unchanged.
                            if (promotions != null && promotions.length == 1 &&
                                    SdkNotifier.getInstance().getListener() != null) {
                                showScreen(ScreenFactory.loadingScreen());

                                Handler handler = new Handler(Looper.getMainLooper());
                                // After the loading screen has been shown for 500 ms, the
                                // repository copy replaces promotion. Then either the AutoSteps
                                // choice or the preview starts.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        promotion = PromotionRepository.getInstance().getPromotion(promotions[0]);

                                        try {
                                            JSONObject eventParams = new JSONObject();
                                            eventParams.put("action", "preview_selected");
                                            if (promotion != null) {
                                                eventParams.put("promotion_id", promotion.getPromotionId());
                                                eventParams.put("promotion_type", promotion.getCls().getTypeName());
                                                eventParams.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                            }
                                            Analytics.getInstance().track("pm_action", screenContext, eventParams);
                                        } catch (Exception ex) {
                                            Logger.error(ex.getMessage());
                                        }

                                        if (promotion.isCampaignHasAutoSteps()) {
                                            showAutoStepsDialog(false);
                                        } else {
                                            startPreview(promotion, false);
                                        }
                                    }
                                }, 500);
                            }
                            break;
                        case 2:
                            // new Handler() binds to the calling thread's looper, not necessarily
                            // the main one.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject eventParams = new JSONObject();
                                        eventParams.put("action", "start_simulate");
                                        eventParams.put("num_of_promotions", promotions.length);
                                        eventParams.put("num_of_available_promotions", PromotionRepository.getInstance().getPromotions().size());
                                        eventParams.put("num_of_goals", goals.length);
                                        eventParams.put("num_of_available_goals", PromotionRepository.getInstance().getGoals().size());
                                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                                    } catch (Exception ex) {
                                        Logger.error(ex.getMessage());
                                    }

                                    // Ids are saved comma-terminated, e.g. promotions 12 and 34
                                    // are stored as "12,34,".
                                    StringBuilder stringBuilder = new StringBuilder();
                                    if (promotions != null) {
                                        for (long promoId : promotions) {
                                            stringBuilder.append(promoId).append(",");
                                        }
                                    }

                                    saveSimulatedPromotions(stringBuilder.toString());

                                    stringBuilder = new StringBuilder();
                                    if (goals != null) {
                                        for (long goalId : goals) {
                                            stringBuilder.append(goalId).append(",");
                                        }
                                    }

                                    saveSimulatedGoals(stringBuilder.toString());
                                    // The simulate dialog opens only after both id lists have been
                                    // saved.
                                    simulateDialog();
                                }
                            }, 500);
                            break;
                        default:
                            break;
                    }

                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        int activityState = data.getInt("state");

                        JSONObject eventParams = new JSONObject();
                        // State 1 is reported as a preview-screen exit. Any other state is
                        // reported as a simulate-screen exit.
                        eventParams.put("action", (activityState == 1 ? "preview_screen_exit" : "simulate_screen_exit"));
                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }

                    showScreen(new EmptyScreen(screenContext));
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    // An id of 0 is ignored, and the screen is unchanged.
                    long promotionId = data.getLong("walkme.sdk.PROMOTION_ID");
                    if (promotionId != 0) {
                        WMPromotionObject appShoutOut = PromotionRepository.getInstance().getPromotion(promotionId);
                        if (appShoutOut != null && appShoutOut.isWalkthrough()) {
                            if (walkthroughView != null && walkthroughView instanceof SwtWalkthroughOverlay) {
                                if (appShoutOut instanceof Walkthrough) {
                                    ((SwtWalkthroughOverlay) walkthroughView).setHighlightMode(((Walkthrough) appShoutOut).getCurrentStep().getHighlightMode());
                                }
                            }

                            // Registering here routes the walkthrough's step callbacks to this
                            // controller, as startPreview does.
                            PromotionManager.getInstance().addListener(this);
                            Walkthrough walkthrough = (Walkthrough)appShoutOut;
                            final PreviewState screenState = new PreviewState(walkthrough, false, isNonSwtPromotion(walkthrough), true);
                            showScreen(walkthroughView != null && walkthroughView.isShown() ? ScreenFactory.overlayScreen() : ScreenFactory.previewScreen(screenState));
                        } else {
                            // A promotion that is missing or is not a walkthrough still gets the
                            // overlay or a preview screen with no state.
                            showScreen(walkthroughView != null && walkthroughView.isShown() ? ScreenFactory.overlayScreen() : ScreenFactory.previewScreen(null));
                        }

                        // Connected promotions are passed to the SWT overlay, whichever branch ran
                        // above.
                        if (appShoutOut != null && appShoutOut.getPromotionEventsData().isConnected() &&
                                walkthroughView != null && walkthroughView instanceof SwtWalkthroughOverlay) {
                            ((SwtWalkthroughOverlay) walkthroughView).setConnectedPromotion(appShoutOut);
                        }
                    }
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND": {
                    // A missing flag counts as foreground. Going to the background closes a
                    // visible overlay as the Back key would.
                    boolean isAppForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                    if (!isAppForeground) {
                        if (walkthroughView != null && walkthroughView.isShown()) {
                            walkthroughView.onBackPressed();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }


    //**************************************************************************************
    //Walkthrough methods
    //**************************************************************************************
    private void applyPromotionTargeting(WMPromotionObject promotion) {
        // Wraps the single id in a set and passes it to the SDK listener's addPromotion and then
        // removePromotion, in that order. With no listener registered, nothing happens.
        Set<Long> promotionsIds = new HashSet<>();
        promotionsIds.add(promotion.getPromotionId());
        if (SdkNotifier.getInstance().getListener() != null) {
            SdkNotifier.getInstance().getListener().addPromotion(promotion, promotionsIds);
            SdkNotifier.getInstance().getListener().removePromotion(promotion, promotionsIds);
        }
    }

    /**
     * Starts the walkthrough at the given index through PromotionManager and ignores whether the
     * start succeeded.
     */
    private void setPromotionStep(Walkthrough walkthrough, int stepIndex) {
        PromotionManager.getInstance().startWalkthrough(walkthrough, stepIndex);
    }

    /**
     * Creates a fresh SWT overlay and applies any chosen step to it, then resets the miss counter
     * and applies targeting. Targeted steps get the auto-pause choice. The promotion then starts,
     * with a fallback start if that fails, and the listener is registered before the screen is
     * chosen.
     */
    private void startPreview(WMPromotionObject promotion, boolean isSteps) {
        if (this.promotion.getCls() == PromotionClass.SWT) {
            try {
                walkthroughView = new SwtWalkthroughOverlay(
                        AppSessionManager.getInstance().getCurrentActivity(), promotion, this);

                if (currentStepIndex != null) {
                    ((SwtWalkthroughOverlay)walkthroughView).setStepIndex(currentStepIndex);
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        eventCount = 0;
        applyPromotionTargeting(promotion);

        if (promotion instanceof Walkthrough) {
            for (PromotionStep step : ((Walkthrough)this.promotion).getSteps()) {
                if (step.hasTarget()) {
                    step.setAutoPause(autoPauseEnabled);
                }
            }
        }

        Boolean isStartedPreview;

        // SWT walkthroughs always go through startWalkthrough, even with no chosen step. Other
        // walkthroughs do so only with an explicit step. Every other case uses startPromotion with
        // the promotion's flags.
        if (promotion instanceof Walkthrough && promotion.isSWT()) {
            isStartedPreview = PromotionManager.getInstance().startWalkthrough((Walkthrough) promotion, currentStepIndex);
        }
        else if (promotion instanceof Walkthrough && currentStepIndex != null) {
            isStartedPreview = PromotionManager.getInstance().startWalkthrough((Walkthrough) promotion, currentStepIndex);
        } else {
            isStartedPreview = PromotionManager.getInstance().startPromotion(promotion, promotion.getPromotionEventsData().getFlags());
        }

        PreviewState screenState = null;
        if (promotion.isWalkthrough()) {
            Walkthrough walkthrough =  (Walkthrough) promotion;

            // If the start reports failure, walkthroughs are forced to start anyway: SWT ones at
            // their last step index, others at step 0.
            if (!isStartedPreview) {
                if (walkthrough.isSWT()) {
                    PromotionManager.getInstance().startWalkthrough(walkthrough, walkthrough.getLastStepIndex());
                } else {
                    PromotionManager.getInstance().startWalkthrough(walkthrough, 0);
                }
            }

            screenState = new PreviewState(walkthrough, false, isNonSwtPromotion(walkthrough), isSteps);
            // The listener is registered only for walkthroughs, so step callbacks reach this
            // controller only for those.
            PromotionManager.getInstance().addListener(this);
        }

        showScreen(walkthroughView != null && walkthroughView.isShown() ? ScreenFactory.overlayScreen() : ScreenFactory.previewScreen(screenState));
    }

    /**
     * True only when the given walkthrough is non-null and non-SWT, and the previewed promotion is
     * either null or also non-SWT. Example: an SWT walkthrough gives false.
     */
    private boolean isNonSwtPromotion(Walkthrough walkthrough) {
        return walkthrough != null &&
                walkthrough.getCls() != PromotionClass.SWT &&
                (promotion == null || promotion.getCls() != PromotionClass.SWT);
    }

    private void reloadCampaign(final boolean isSteps) {
        // Without a screen context there is no session to fetch with, so nothing happens.
        if (screenContext == null) {
            return;
        }

        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("action", "refresh_campaign");
            if (promotion != null) {
                eventParams.put("promotion_id", promotion.getPromotionId());
                eventParams.put("promotion_type", promotion.getCls().getTypeName());
                eventParams.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            Analytics.getInstance().track("pm_action", screenContext, eventParams);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        // The current preview and its highlight are torn down before the fetch. They stay torn
        // down if the fetch fails.
        clearPreview();
        removeHighlight();

        PromotionService service = new PromotionService();
        showLoading();
        // Fetches only the previewed promotion's id, using the session's app id and secret.
        service.fetchPromotions(String.valueOf(promotion.getPromotionId()), screenContext.getSession().getAppId(), screenContext.getSession().getAppSecret(), new PromotionService.ListCallback() {
            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions) {
                hideLoading();

                // The fresh copy with the same id replaces both the repository entry and the
                // field. If none matches, the old object is kept.
                for (WMPromotionObject promotion : promotions) {
                    if (promotion.getPromotionId() == PreviewController.this.promotion.getPromotionId()) {
                        PromotionRepository.getInstance().updatePromotion(promotion);
                        PreviewController.this.promotion = promotion;
                        break;
                    }
                }

                // UI work is posted to the main looper. Inside the runnable, promotion refers to
                // the field, which is already updated. The AutoSteps dialog appears only when
                // isSteps is true and the campaign has auto steps.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (promotion.isCampaignHasAutoSteps() && isSteps) {
                            showAutoStepsDialog(true);
                        } else {
                            startPreview(promotion, true);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                hideLoading();
                // The loading indicator is hidden, and the preview stays cleared behind the error
                // dialog.
                showErrorDialog("Failed to get campaigns list");
            }
        });
    }

    private void showLanguagePicker() {
        try {
            final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);

            PromotionService languageService = new PromotionService();
            // Fetches the language list with the session's credentials. The dialog is then built
            // on the main looper.
            languageService.fetchLanguages(screenContext.getSession().getAppId(), screenContext.getSession().getAppSecret(), new PromotionService.LanguageCallback() {
                @Override
                public void onLanguagesLoaded(HashMap<String, String> languages) {
                    Handler transHandler = new Handler(Looper.getMainLooper());
                    transHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            languageMap = languages;

                            // Items follow the map's iteration order, so they are not sorted.
                            final SpannableString[] strings = new SpannableString[languageMap.size()];
                            int i = 0;
                            for (String key : languageMap.keySet()) {
                                strings[i] = new SpannableString(key);
                                // The cached current language is drawn in the accent color so the
                                // user can see which one is active.
                                if (key.equals(currentLanguage)) {
                                    strings[i].setSpan(new ForegroundColorSpan(Color.parseColor(UiConstants.ACCENT_COLOR)), 0, strings[i].length(), 33);
                                }
                                i += 1;
                            }

                            builder.setItems(strings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The tapped name selects the translation URL. Both values
                                        // are updated before the fetch finishes.
                                        translationUrl = languageMap.get(strings[which].toString());
                                        currentLanguage = strings[which].toString();
                                        EventTracker.getInstance().fetchTranslations(translationUrl, new PromotionCallback() {
                                            @Override
                                            public void onSuccess(JSONObject promotions, Map<String, List<String>> headers) {
                                                Logger.debug("Fetching multi language map - httpCallCompletedWithOk");

                                                if (promotions != null) {
                                                    TranslationManager.getInstance().setTranslations(promotions);
                                                }

                                                // After new translations are applied, the campaign
                                                // reloads without the AutoSteps dialog. On failure
                                                // only a log is written and there is no reload.
                                                reloadCampaign(false);
                                            }

                                            @Override
                                            public void onFailure(JSONObject json) {
                                                Logger.error("Fetching multi language map - httpCallCompletedWithError");
                                            }
                                        });
                                        // The dialog closes at once; it does not wait for the
                                        // translation fetch.
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        Logger.error(ex.getMessage());
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            showDialog(builder, "Change Language", null);
                        }
                    });
                }

                @Override
                public void onError() {
                    showErrorDialog("Failed to get languages");
                }
            });
        } catch (Exception ex) {
            Logger.error("");
        }
    }

    /**
     * Relaunches the app through a PendingIntent wrapping the launch intent with CLEAR_TOP. On
     * platform versions newer than P, a high-priority notification is posted that the user taps to
     * relaunch. On older ones an alarm fires about 100 ms later. The activity then finishes and
     * the process exits. With no activity, package manager or launch intent, nothing happens.
     */
    public void restartAppForSimulate(Activity currentActivity) {
        try {
            if (currentActivity != null) {
                PackageManager pm = currentActivity.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(currentActivity.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(currentActivity, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        // The notification channel is created before posting, so the notification
                        // has a channel to use.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            createSimulateChannel(currentActivity);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(currentActivity, "WalkMeSDK")
                                    .setSmallIcon(AppContextProvider.getContext().getApplicationInfo().icon)
                                    .setContentTitle("Start Simulate")
                                    .setContentText("Tap to open the app in Simulate mode")
                                    .setContentIntent(mPendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                            NotificationManagerCompat.from(currentActivity)
                                    .notify((int)(Math.random() * 1000), notificationBuilder.build());
                        }
                        else {
                            AlarmManager mgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        }

                        currentActivity.finish();
                        // exit ends the process, so nothing after this point runs on success.
                        Runtime.getRuntime().exit(0);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("Error reset app for simulate: " + ex.getMessage());
        }
    }

    private void createSimulateChannel(Activity currentActivity) {
        // Notification channels exist only from API O. The channel id matches the one given to the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "WMSimulate";
            String description = "Acme start simulate mode";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("WalkMeSDK", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void simulateDialog() {
        try {
            Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);
            // "Simulate as new user" saves a fresh random device id, then restarts after 150 ms.
            // "Simulate my past activity" restarts at once and keeps the current identity.
            builder.setItems(new String[] { "Simulate as new user",
                                            "Simulate my past activity" },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    try {
                                        JSONObject eventParams = new JSONObject();
                                        eventParams.put("action", "simulate_as_new_user");
                                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                                    } catch (Exception ex) {
                                        Logger.error(ex.getMessage());
                                    }

                                    Logger.debug("Simulate as new user");
                                    // Example form: "simulate_" followed by a random UUID string,
                                    // so each new-user simulation gets a different id.
                                    String deviceId = "simulate_" + UUID.randomUUID().toString();
                                    Storage.getInstance().putSDKString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", deviceId);

                                    Handler resetHandler = new Handler();
                                    resetHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            restartAppForSimulate(AppSessionManager.getInstance().getCurrentActivity());
                                        }
                                    }, 150);
                                    break;
                                case 1:
                                    try {
                                        JSONObject eventParams = new JSONObject();
                                        eventParams.put("action", "simulate_past_activity");
                                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                                    } catch (Exception ex) {
                                        Logger.error(ex.getMessage());
                                    }

                                    Logger.debug("Simulate my past activity");
                                    restartAppForSimulate(AppSessionManager.getInstance().getCurrentActivity());
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("action", "cancel_simulate");
                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }

                    // Cancelling removes both saved id lists and clears Storage, so no simulation
                    // state is left behind, then shows an empty screen.
                    Storage.getInstance().remove("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    Storage.getInstance().remove("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    Storage.getInstance().clear();
                    dialog.dismiss();
                    showScreen(new EmptyScreen(screenContext));
                }
            });
            showDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        } catch(Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Choosing an item sets autoPauseEnabled, reports the choice and starts the preview. Choice 0
     * plays automatically and choice 1 pauses.
     */
    private void showAutoStepsDialog(final boolean isSteps) {
        try {
            Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);
            builder.setItems(new String[] { "AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause" },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    autoPauseEnabled = false;
                                    break;
                                case 1:
                                    autoPauseEnabled = true;
                                    break;
                                default:
                                    break;
                            }

                            try {
                                JSONObject eventParams = new JSONObject();
                                eventParams.put("action", autoPauseEnabled ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                                eventParams.put("promotion_id", promotion.getPromotionId());
                                Analytics.getInstance().track("pm_action", screenContext, eventParams);
                            } catch (Exception ex) {
                                Logger.error(ex.getMessage());
                            }

                            dialog.dismiss();
                            // isSteps is passed on to startPreview and so to the preview screen
                            // state.
                            startPreview(promotion, isSteps);
                        }
                    });

            // Cancel is offered only when isSteps is true. From the single-promotion path (false),
            // an item must be picked.
            if (isSteps) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            showDialog(builder, "Choose AutoSteps preview mode", "");
        } catch(Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    private void saveSimulatedPromotions(String ids) {
        Storage.getInstance().putSDKString("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", ids);
    }

    private void saveSimulatedGoals(String ids) {
        Storage.getInstance().putSDKString("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", ids);
    }

    /**
     * Gates editing: a published walkthrough gets a warning first. A session not yet edit-locked
     * gets the caution dialog, which sets the lock. Otherwise the step options open directly.
     */
    private void editWalkthrough() {

        final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
        if (screenContext != null) {
            if (isPublishedWalkthrough()) {
                showPublishedDialog(currentActivity);
            } else if (!screenContext.getSession().isEditLocked()) {
                showEditCautionDialog(currentActivity);
            } else {
                showStepOptions(currentActivity);
            }
        } else {
            showStepOptions(currentActivity);
        }

    }

    /**
     * There is only a confirm button. Confirming locks the session, so later edits skip this
     * dialog, and then opens the step options.
     */
    private void showEditCautionDialog(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.DIALOG_THEME);
        builder.setTitle("Edit with Caution!");
        builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    screenContext.getSession().setEditLocked(true);
                    dialog.dismiss();
                    showStepOptions(context);
                } catch(Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        // All three edit dialogs are shown through a post to the main looper, so they are built
        // off the calling callback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * OK continues to the step options. Cancel only closes the dialog, so nothing is edited.
     */
    private void showPublishedDialog(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.DIALOG_THEME);
        builder.setTitle("This Walk-Thru is published.");
        builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    showStepOptions(context);
                } catch(Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch(Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    private void showStepOptions(Context context) {
        // With no current promotion there is nothing to edit. The cast below assumes the current
        // promotion is a walkthrough.
        if (promotionManager.getCurrent() == null) {
            return;
        }

        final int stepIndex = ((Walkthrough)promotionManager.getCurrent()).getCurrentStepIndex();

        // SWT walkthroughs skip the options and go straight to recapturing the current step.
        if (promotionManager.getCurrent().isSWT()) {
            recaptureStep(stepIndex);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.DIALOG_THEME);
            String[] items = new String[]{"Recapture step", "Add step before", "Add step after"};
            // Recapture is only offered when the current step is a walk-thru step
            if (!promotionManager.getCurrent().isCurrentStepWT()) {
                items = Arrays.copyOfRange(items, 1, items.length);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        int option = 0;
                        int step = stepIndex;
                        // Adding 1 maps the shorter list back onto the full list's cases. Example:
                        // with no recapture item, tapping "Add step before" gives which 0, then
                        // case 1, then option 2. "Add step after" on step 3 targets step 4 with
                        // option 3.
                        switch (promotionManager.getCurrent().isCurrentStepWT() ? which : which + 1) {
                            case 0:
                                Logger.debug("Recapture step");
                                option = 1;
                                break;
                            case 1:
                                Logger.debug("Add step before");
                                option = 2;
                                break;
                            case 2:
                                Logger.debug("Add step after");
                                step++;
                                option = 3;
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();

                        if (promotionManager.getCurrent().isSWT()) {
                            showScreen(new StepEditScreen(screenContext, (Walkthrough) promotion,
                                    stepIndex, stepIndex, 1));
                        } else {
                            showScreen(new StepEditScreen(screenContext, (Walkthrough) promotion,
                                    stepIndex, step, option));
                        }

                        // The edit screen is shown first, and the preview is cleared afterwards.
                        clearPreview();
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDialog(builder, "Edit", describePromotion(promotion));
                }
            });
        }
    }

    /**
     * Option 1 matches "Recapture step" in showStepOptions. The same index is passed as both
     * current step and target step.
     */
    private void recaptureStep(int stepIndex) {
        clearPreview();
        showScreen(new StepEditScreen(screenContext, (Walkthrough)promotion, stepIndex, stepIndex, 1));
    }

    private void showStepNotFoundDialog() {
        final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);
        // The title is one-based, so step index 4 is shown as "Can't Find Step - 5".
        final int stepIndex = ((Walkthrough)promotionManager.getCurrent()).getCurrentStepIndex();
        builder.setTitle("Can't Find Step - " + (stepIndex + 1));

        PromotionStep step = ((Walkthrough)promotionManager.getCurrent()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Screen: " + step.getScreenName() + "\nText: " + step.getSelector().getText());
        }

        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("action", "step_cant_be_found");
            if (promotion != null) {
                eventParams.put("promotion_id", promotion.getPromotionId());
                eventParams.put("promotion_type", promotion.getCls().getTypeName());
                eventParams.put("promotion_revision_id", promotion.getPromotionRevisionId());
                eventParams.put("wt_edit_available", isEditAvailable());
            }
            Analytics.getInstance().track("pm_action", screenContext, eventParams);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        // The edit button appears only when editing is available. It repeats the same published,
        // caution and options gating as editWalkthrough.
        if (isEditAvailable()) {
            builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("action", "edit_wt");
                        if (promotion != null && promotion.isWalkthrough()) {
                            Walkthrough promotionWT = (Walkthrough) promotion;
                            eventParams.put("promotion_id", promotionWT.getPromotionId());
                            eventParams.put("promotion_revision_id", promotionWT.getPromotionRevisionId());
                            eventParams.put("step_idx", promotionWT.getCurrentStepIndex());
                            eventParams.put("origin", "cant_find_step_dialog");
                        }
                        Analytics.getInstance().track("pm_action", screenContext, eventParams);
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }

                    if (screenContext != null) {
                        if (isPublishedWalkthrough()) {
                            showPublishedDialog(currentActivity);
                        } else if (!screenContext.getSession().isEditLocked()) {
                            showEditCautionDialog(currentActivity);
                        } else {
                            showStepOptions(currentActivity);
                        }
                    } else {
                        showStepOptions(currentActivity);
                    }
                }
            });
        }
        // The button has no action of its own, so tapping it only closes the dialog.
        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        showDialog(builder);
    }

    private void showPendingCaptureDialog() {
        final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);
        builder.setTitle("This Step is Pending Capture");

        // The message quotes the current step's selector text, and is skipped when there is no
        // current step.
        PromotionStep step = ((Walkthrough)promotionManager.getCurrent()).getCurrentStep();
        if (step != null) {
            builder.setMessage("Capture an element for the step with text <<" + step.getSelector().getText() + ">>");
        }

        if (isEditAvailable()) {
            // The step index is captured when the dialog is built, not when Capture is tapped.
            final Integer stepIndex = ((Walkthrough)promotionManager.getCurrent()).getCurrentStepIndex();
            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Opens the same recapture edit (option 1) on the pending step, then clears
                    // the preview.
                    showScreen(new StepEditScreen(screenContext,
                            (Walkthrough) promotion,
                            stepIndex,
                            stepIndex,
                            1));

                    clearPreview();
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        showDialog(builder);
    }

    /**
     * A title-only dialog whose single button closes it.
     */
    private void showErrorDialog(String msg) {
        final Activity currentActivity = AppSessionManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiConstants.DIALOG_THEME);

        builder.setTitle(msg);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    private void openPromotionsList() {
        if (screenContext == null) {
            return;
        }

        PromotionService service = new PromotionService();
        // A null id fetches every promotion. The list replaces the repository's contents before
        // the activity is opened.
        service.fetchPromotions(null, screenContext.getSession().getAppId(), screenContext.getSession().getAppSecret(), new PromotionService.ListCallback() {
            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions) {
                PromotionRepository.getInstance().setPromotions(promotions);

                Handler promotionsHandler = new Handler(Looper.getMainLooper());
                promotionsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = AppSessionManager.getInstance().getCurrentActivity();
                        Intent promotionsActivity = new Intent(context, WMPromotionsActivity.class);
                        // The list activity starts with state 1, and this controller is replaced
                        // by a fresh one with no promotion.
                        promotionsActivity.putExtra("activity_state", 1);
                        context.startActivity(promotionsActivity);
                        showScreen(new PreviewController(screenContext));
                    }
                });
            }

            @Override
            public void onError() {
                Handler promotionsHandler = new Handler(Looper.getMainLooper());
                promotionsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get campaigns");
                    }
                });
            }
        });

        // Goals are fetched in parallel with the promotions, with no set order between the two. A
        // goals error is ignored.
        service.fetchGoals(screenContext.getSession().getAppId(), screenContext.getSession().getAppSecret(), new PromotionService.GoalsCallback() {
            @Override
            public void onGoalsLoaded(ArrayList<Goal> goals) {
                PromotionRepository.getInstance().setGoals(goals);
            }

            @Override
            public void onError() {
            }
        });

    }

    @Override
    public void onOverlayClosed() {
        // Once the overlay closes, the preview screen is shown with no state. The check lets a
        // still-visible overlay keep the overlay screen.
        showScreen(walkthroughView != null && walkthroughView.isShown() ? ScreenFactory.overlayScreen() : ScreenFactory.previewScreen(null));
    }

    @Override
    public boolean onBackPressed() {
        // The Back key goes to a visible overlay first and counts as handled, so the base screen
        // sees Back only when there is no overlay.
        if (walkthroughView != null && walkthroughView.isShown()) {
            walkthroughView.onBackPressed();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onRefreshRequested() {
        // When PromotionManager's current promotion differs from the previewed one, the chosen
        // step is dropped so the refresh starts normally.
        if (promotion != null && PromotionManager.getInstance().getCurrent() != null && promotion.getPromotionId() != PromotionManager.getInstance().getCurrent().getPromotionId()) {
            currentStepIndex = null;
        }

        refreshLanguageAndCampaign();
    }

    @Override
    public void onStopRequested() {
        stopPreview();
    }

    @Override
    public void onGoToStep(final Integer stepIndex) {
        // The index is expected to be zero-based, as in the "Go to Step" dialog, and stays set for
        // later refreshes.
        currentStepIndex = stepIndex;
        refreshLanguageAndCampaign();
    }

    @Override
    public void onEditRequested(final Integer stepIndex) {
        // stepIndex is not used. Editing always works on PromotionManager's current step.
        editWalkthrough();
    }

    @Override
    public void onChangeLanguageRequested() {
        showLanguagePicker();
    }

    @Override
    public void onPreviewAnotherRequested() {
        backToCampaigns();
    }
}
