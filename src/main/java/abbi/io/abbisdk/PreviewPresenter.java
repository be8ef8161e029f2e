/*
 * Runs the in-app preview of a single campaign. It shows a preview menu, which is either a dialog
 * or a step panel for SWT campaigns, and starts the campaign through PromotionRunner. It reacts to
 * the walkthrough player's step events, bus broadcasts and panel callbacks by switching the bubble
 * between walkthrough, hidden and dismissed states. currentPromotion is the state nearly every
 * method reads: refreshCampaign replaces it with the server copy and then calls startPreview,
 * first asking for an AutoSteps mode when needed. attemptCount counts step changes since the last
 * transition and brings up the can't-find dialog at the twentieth. The language, go-to-step, edit
 * and simulate dialogs each end by refreshing the campaign, opening a capture view, swapping the
 * active view or restarting the app.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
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
import android.widget.Toast;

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

/**
 * Listens to the walkthrough player, the broadcast bus and the preview panel, so callbacks from
 * all three read and write the same fields. register makes it the bubble click listener, and
 * startPreview and the campaign-started broadcast make it PromotionRunner's walkthrough listener.
 */
public class PreviewPresenter extends BaseSdkView implements WalkthroughPlayer.WalkthroughListener, BroadcastBus.BroadcastListener,
    PreviewPanel.PreviewListener {
  /**
   * Campaign under preview. refreshCampaign replaces it with the fetched item whose id matches,
   * and a preview pick broadcast sets it from the store. While it is null, open shows the dialog
   * menu and the edit, step and capture dialogs return early.
   */
  @Nullable
  private WMPromotionObject currentPromotion = null;
  /**
   * Number of onStepChange calls since onStepTransition or startPreview last reset it to zero. It
   * is also the level stored in the snapshot that close builds. Exactly 20 brings up the
   * can't-find dialog. Above 20 no branch of onStepChange acts until the next reset.
   */
  private int attemptCount;

  /**
   * Holds the spotlight being drawn on top of the view
   */
  @Nullable
  private SpotlightView highlightOverlay = null;
  /**
   * Labels of the dialog menu now shown. The click handler matches on label text rather than
   * position, because the list has three to six entries depending on edit rights and
   * multi-language support.
   */
  @Nullable
  private String[] menuItems;
  /**
   * Language name to translation URL, filled by the language fetch in showLanguageDialog and
   * cleared by register.
   */
  @Nullable
  private HashMap<String, String> languages;
  /**
   * Language name highlighted in the language dialog. It is seeded from UserData in register and
   * replaced when the user picks another.
   */
  @Nullable
  private String selectedLanguage;
  /**
   * Zero-based step for the next startPreview to start from, where null means the campaign's
   * default start. The refresh menu label shows it one-based, e.g. 2 gives "Refresh Campaign (step
   * 3)".
   */
  @Nullable
  private Integer startingStep = null;
  /**
   * Set by the AutoSteps dialog and copied by startPreview into every automation-enabled step. It
   * keeps its value across later previews until the dialog is answered again.
   */
  private boolean autoStepPause = false;
  /**
   * Translation URL of the language last picked. refreshLanguageAndCampaign uses it ahead of
   * campaignId.
   */
  @Nullable
  private String languageUrl;
  /**
   * Language tag read from UserData in register. It is the translations lookup key when no
   * languageUrl has been picked.
   */
  @Nullable
  private String campaignId;
  /**
   * App data read in register. While it is null, editing, the Change Language item and the
   * translation fetch on refresh are all off.
   */
  @Nullable
  private AdConfig user;
  /**
   * Step panel, created only for SWT campaigns with a current activity. Whether it is shown
   * decides, in many callbacks, if the bubble is hidden or shows the walkthrough state.
   */
  @Nullable
  private SlidePanelView previewMenu;



  /**
   * Passes only the context to the base class. The campaign stays null until a pick broadcast or
   * another constructor sets it.
   */
  public PreviewPresenter(@NonNull ComponentHolder previewContext) {
    super(previewContext);


  }

  /**
   * Starts a known walkthrough at gotoStep right away, with no server refresh. The panel is built
   * only for SWT campaigns when an activity is in front. Linked promotions and action links are
   * loaded from stored content before the walkthrough starts.
   */
  public PreviewPresenter(@NonNull ComponentHolder previewContext, @NonNull PromotionSteps promo, int gotoStep) {
    this(previewContext);
    currentPromotion = promo;
    Activity previewActivity = SdkManager.getInstance().getCurrentActivity();
    if (promo.isSWT() && currentPromotion != null && previewActivity != null) {
      previewMenu = new PreviewPanel(previewActivity, currentPromotion, this, canEditWalkthrough());
    }
    loadPromotionContent(promo);
    setPromotionStep(promo, gotoStep);
  }

  public PreviewPresenter(@NonNull ComponentHolder previewContext, PromotionSteps promotion){
    super(previewContext);
    currentPromotion = promotion;
    // This constructor shows the preview bubble and at once starts a full refresh. That fetches
    // the promotion again and then starts the preview, with the auto-steps prompt if needed.
    runAction(BubbleStates.walkthroughState(null));
    refreshCampaign(true);
  }

  /**
   * Registers with the base class, then takes bubble clicks when a session controller exists and
   * reloads language settings from the app data.
   */
  @Override
  public void register() {
    super.register();
    if (getSessionController() != null) {
      sdkContext.getCache().setBubbleClickListener(this);
      final Activity activity = SdkManager.getInstance().getCurrentActivity();

      // While the campaign list activity is in front, the walkthrough bubble is not shown.
      if (currentPromotion != null && !(activity instanceof WMPromotionsActivity)) {
          runAction(BubbleStates.walkthroughState(null));
      }
    }
    // Read on every register, so edit rights and language options follow the current app data.
    user = SdkManager.getInstance()
                     .getAppData();

    if(user != null){
      // Language state is taken again from UserData, and the cached language map is dropped.
      selectedLanguage = UserData.getInstance().getLanguage();
      languages = null;
      campaignId = UserData.getInstance().getLanguageTag();
    }


  }

  /**
   * Unregisters, removes any spotlight and loads again the translations saved under
   * TRANSLATION_DATA, which replace those loaded for a language picked during preview.
   */
  @Override
  public void unregister() {
    super.unregister();
    clearSpotlight();
    JSONObject persisted = SecureStorage.getInstance()
                                        .getJson("TRANSLATION_DATA");
    if(persisted != null){
      LanguageTranslator.getInstance()
                        .loadTranslations(persisted);
    }
  }

  /**
   * Removes the spotlight from the decor view and drops the reference. It does nothing when no
   * spotlight exists, so callers need no check.
   */
  private void clearSpotlight() {
    if(highlightOverlay != null){
      DisplayUtils.removeViewFromDecor(highlightOverlay);
      highlightOverlay = null;
    }
  }



  /**
   * Called when the bubble is opened, after the base open. The dialog menu is used when there is
   * no campaign, when the campaign is not SWT, or when a full-screen root is shown. In every other
   * case the bubble is hidden and the SWT panel is shown, created on first use with the admin flag
   * as its edit right.
   */
  @Override
  public void open() {
    super.open();
    Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
    // Stops here while the campaign list activity is in front or no activity exists.
    if(currentActivity instanceof WMPromotionsActivity || currentActivity == null)
      return;
    if (currentPromotion == null || currentPromotion.getCls() != CampaignEnums.CampaignType.SWT || DisplayUtils.isFullScreenRootShown()){
      showPreviewMenu();
    } else {
      runAction(BubbleStates.hiddenState());

      if (previewMenu == null) {
        final boolean allowEdit = sdkContext.getUserSession().isAdmin();
        previewMenu = new PreviewPanel(currentActivity, currentPromotion, this, allowEdit);
      }
      previewMenu.show();
    }
  }

  @Override
  public void close() {
    super.close();
    // This reads the promotion currently playing in PromotionRunner, not currentPromotion. The
    // step analytics event and the bubble snapshot describe what is on screen.
    WMPromotionObject promotion = PromotionRunner.getInstance().getCurrentPromotion();
    // Only a playing walkthrough sends the step event and rebuilds the bubble snapshot. For any
    // other promotion the bubble stays as the base close left it.
    if (promotion != null && promotion.isWalkthrough()){
      final PromotionSteps promotionSteps = (PromotionSteps)promotion;
      try {

        JSONObject data = new JSONObject();
        data.put("action", "wt_step_info");
        data.put("promotion_id", promotion.getPromotionId());
        data.put("promotion_revision_id", promotion.getPromotionRevisionId());
        if (promotionSteps.getCurrentStep() != null) {
          data.put("step_type", promotionSteps.getCurrentStep()
                                              .getStepType());
        }
        data.put("step_idx", promotionSteps.getCurrentStepId());
        data.put("origin", "preview");

        PowerModeEvents.getInstance()
                       .sendEvent("pm_action", sdkContext, data);
      } catch (Exception e) {
        Logger.logError(e.getMessage());
      }
      // The snapshot's level is attemptCount, the number of step changes seen since the last
      // transition.
      ElementSnapshot elementSnapshot = new ElementSnapshot(promotionSteps, true, isNonSwtStep(promotionSteps), false);
      elementSnapshot.setLevel(attemptCount);
      runAction(BubbleStates.walkthroughState(elementSnapshot));
    }
  }

  /**
   * Start, skip and complete need no handling here. The step change, label, transition and played
   * callbacks below drive the preview.
   */
  @Override
  public void onStart(PromotionSteps promotionSteps) {

  }

  @Override
  public void onSkip(PromotionSteps promotionSteps) {

  }

  @Override
  public void onComplete(PromotionSteps promotionSteps) {

  }

  /**
   * Each call raises attemptCount, even when the session is not connected and nothing else runs.
   * Step types 3 and 4 always dismiss the bubble unless the panel is shown, whatever the count.
   */
  @Override
  public void onStepChange(PromotionSteps promotionSteps, @NonNull PromotionStep stepAfterChange) {
    attemptCount++;
    if (SessionStateManager.getInstance().isConnected()){
      if (stepAfterChange.isStepType3() || stepAfterChange.isStepType4()){
        if (previewMenu != null && previewMenu.isShown())
          return;
        runAction(BubbleStates.dismissState(true));
      }
      else if (stepAfterChange.getStepType() == 6) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            showPendingCaptureDialog();
          }
        }, 500);
      } else if (attemptCount < 20){
        if (previewMenu != null && previewMenu.isShown())
          return;
        runAction(BubbleStates.dismissState(true));
      }
      else if (attemptCount == 20) {
        if (previewMenu == null || !previewMenu.isShown()) {
          runAction(BubbleStates.dismissState(false));
        }
        showStepNotFoundDialog();
      }
    }
  }

  /**
   * Runs step post-actions only while countEditedSteps is zero. A non-empty label goes to
   * handleUrlAction, and an empty or null one runs the promotion's post actions. Any exception is
   * logged and swallowed.
   */
  @Override
  public void onStepLabel(@NonNull PromotionSteps steps, @Nullable String label) {
    try {
      if (steps.countEditedSteps() == 0) {
        if (!TextUtils.isEmpty(label)) {
          PromotionRunner.getInstance().handleUrlAction(label, steps);
        } else {
          PromotionRunner.getInstance().runPostActions((WMPromotionObject) steps);
        }
      }
    } catch (Exception e) {
      Logger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
    }
  }

  /**
   * On every transition the count is reset. For an incoming step with automation enabled but
   * paused, a spotlight is laid over the step's target, and tapping that target clears it and
   * calls resetWalkThrough.
   */
  @Override
  public void onStepTransition(PromotionSteps promotion,
                               PromotionStep outgoingStep,
                               @NonNull PromotionStep incomingStep, @Nullable ViewState viewState){
    final Activity activity = SdkManager.getInstance().getCurrentActivity();
    attemptCount = 0;
    // The counter is reset before this check, so it restarts at zero even when no view state or
    // activity is available.
    if (viewState == null || activity == null)
      return;

    try {
      if (incomingStep.isAutomationEnabled() && incomingStep.isAutomationPaused()) {
        Rect rect = new Rect();
        // An active view state takes the rect from its web element frame, rounded to whole pixels.
        // Otherwise the rect is the native view's global visible rect. If neither source is
        // present the rect stays empty.
        if (viewState.isActive()){
          CampaignRecord state = viewState.getState();
          if (state != null) {
            ElementDescription data = state.getData();
            if (data != null) {
              ElementInfo webElemDesc = data.getWebElemDesc();
              if (webElemDesc != null) {
                webElemDesc.getFrame()
                        .round(rect);
              }
            }
          }
        }else if (viewState.getView() != null){
          viewState.getView().getGlobalVisibleRect(rect);
        }

        final boolean isSplit = DisplayUtils.isFullScreenRootShown();
        final ViewGroup container;
        // In split screen the rect is shifted into the root container's frame. For example, a
        // target at left 500 inside a container at window x 400 ends at left 100. The overlay is
        // then sized to that container.
        if (isSplit && viewState.getView() != null) {
          container = (ViewGroup) DisplayUtils.getFrontRootView();
          View splitView = DisplayUtils.findRootContainer(viewState.getView());
          int[] offset = new int[2];
          splitView.getLocationInWindow(offset);
          rect.left -= offset[0];
          rect.right -= offset[0];
          rect.top -= offset[1];
          rect.bottom -= offset[1];

          highlightOverlay = new SpotlightView(activity, rect, splitView.getWidth(), splitView.getHeight(), null, true);

          highlightOverlay.setLayoutParams(new RelativeLayout.LayoutParams(splitView.getWidth(), splitView.getHeight()));

        } else {

          // Outside split screen the overlay covers the activity root view. No overlay is built
          // when that root is null.
          container = (ViewGroup) DisplayUtils.getActivityRootView(activity);
          if (container != null) {
            highlightOverlay = new SpotlightView(activity, rect, container.getWidth(), container.getHeight(), null, true);
          }
        }
        // Adding the view is posted to the main thread. The touch listener below is attached to
        // the same instance before that post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              if(container != null)
                container.addView(highlightOverlay);
            } catch (Exception e) {
              Logger.logError("failed to add view " + e.getMessage());
            }
          }
        });

        if (highlightOverlay != null){
          highlightOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
              // A touch inside the target clears the spotlight, resets the walkthrough and returns
              // false, so the touch goes on to the view beneath. Touches elsewhere are consumed.
              // In split screen local coordinates are tested as well, since the rect was shifted
              // into the container's frame.
              if (rect.contains((int) event.getRawX(), (int) event.getRawY())
                      ||(isSplit && rect.contains((int) event.getX(), (int) event.getY()))) {
                clearSpotlight();
                PromotionRunner.getInstance().resetWalkThrough();
                return false;
              }
              return true;
            }
          });

        }

      }
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  /**
   * When a step is played, the panel highlights that step by its uuid. The bubble is then
   * dismissed and afterwards set to the walkthrough state with a snapshot, or hidden while the
   * panel is shown.
   */
  @Override
  public void onStepPlayed(@NonNull PromotionSteps promotion) {
    ElementSnapshot elementSnapshot = new ElementSnapshot(promotion, false, isNonSwtStep(promotion), false);
    if (previewMenu != null && previewMenu instanceof PreviewPanel) {
      PromotionStep currentStep = promotion.getCurrentStep();
      if (currentStep != null) {
        ((PreviewPanel) previewMenu).selectItem(currentStep.getStepUuid());
      }
    }
    // The dismiss runs now and the new state is posted, so the state is applied after the current
    // main-thread work, including the dismiss.
    if (previewMenu == null || !previewMenu.isShown()) {
      runAction(BubbleStates.dismissState(false));
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        runAction(previewMenu == null || !previewMenu.isShown() ? BubbleStates.walkthroughState(elementSnapshot) : BubbleStates.hiddenState());
      }
    });



  }

  /**
   * Editing needs an admin, a walkthrough whose events data is not connected, and app data. It
   * also needs either approval disabled with a role other than content editor, or an inactive
   * walkthrough. Since && binds tighter than ||, a content editor may still edit an inactive
   * walkthrough. Any exception gives false.
   */
  private boolean isWalkthroughEditable() {
    try {
      final WMPromotionObject promotion = currentPromotion;
      return sdkContext.getUserSession().isAdmin() && promotion != null && promotion.isWalkthrough() &&
              !((PromotionSteps) promotion).getPromotionEventsData().isConnected() && user != null &&
              (!user.isAccountApprovalEnabled() && !sdkContext.getUserSession()
                                                              .getRole()
                                                              .equals(UserSession.UserRole.CONTENT_EDITOR) || !isWalkthroughActive());
    } catch (Exception e) {
      Logger.logError(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Applies the same rule as isWalkthroughEditable directly to currentPromotion. It sets the edit
   * flag passed to the SWT panel.
   */
  private boolean canEditWalkthrough() {
    try {
      return sdkContext.getUserSession()
                       .isAdmin() && currentPromotion != null && currentPromotion.isWalkthrough() &&
              !currentPromotion.getPromotionEventsData().isConnected() && user != null &&
              (!user.isAccountApprovalEnabled() && !sdkContext.getUserSession()
                                                              .getRole()
                                                              .equals(UserSession.UserRole.CONTENT_EDITOR) || !isPromotionActive());


    } catch (Exception e) {

      Logger.logError(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * True only for a walkthrough that is active. editWalkthrough then shows the published warning
   * before any edit.
   */
  private boolean isWalkthroughActive() {
    try {
      WMPromotionObject walkthrough = currentPromotion;
      return walkthrough != null && walkthrough.isWalkthrough() && walkthrough.isActive();
    } catch (Exception e) {
      Logger.logError(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Active-walkthrough test used inside canEditWalkthrough.
   */
  private boolean isPromotionActive() {
    try {
      return currentPromotion != null && currentPromotion.isWalkthrough() && currentPromotion.isActive();
    } catch (Exception e) {
      Logger.logError(e.getLocalizedMessage());
      return false;
    }
  }


  /**
   * Sends the menu-opened event, then builds the dialog items from two flags. Edit rights add Edit
   * Walk-Thru and Go to Step, and multi-language apps add Change Language. For example, both flags
   * give six items and neither gives three.
   */
  private void showPreviewMenu() {
    try {
      try {

        JSONObject data = new JSONObject();
        data.put("action", "open_preview_menu");
        if (currentPromotion != null) {
          data.put("promotion_type", currentPromotion.getCls() != null ? currentPromotion.getCls()
                                                                                          .getDisplayName() : "");
          if (currentPromotion.isWalkthrough()) {
            data.put("wt_edit_available", isWalkthroughEditable());
          }
        }
        PowerModeEvents.getInstance()
                       .sendEvent("pm_action", sdkContext, data);
      } catch (Exception e) {
        Logger.logError(e.getMessage());
      }
      final Activity activity = SdkManager.getInstance().getCurrentActivity();

      // The builder is made before the item list is chosen, and the list is fixed here only once
      // edit rights are known.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
      if(user != null && user.isMultiLanguage()) {
        menuItems = new String[]{"Edit Walk-Thru",
                                 "Refresh Campaign" + (startingStep != null ? (" (step " + (startingStep + 1) + ")") : ""),
                                 "Go to Step",
                                 "Change Language",
                                 "Preview Another Campaign",
                                 "Stop Preview"};
      } else {
        menuItems = new String[]{"Edit Walk-Thru",
                                 "Refresh Campaign" + (startingStep != null ? (" (step " + (startingStep + 1) + ")") : ""),
                                 "Go to Step",
                                 "Preview Another Campaign",
                                 "Stop Preview"};
      }
      // The editable check runs after the full list is built and replaces it with the shorter list
      // when editing is not allowed.
      if(!isWalkthroughEditable()){
        if (user != null && user.isMultiLanguage()) {
          menuItems = new String[]{
                  "Refresh Campaign" + (startingStep != null ? (" (step " + (startingStep + 1) + ")") : ""), "Change Language",
                  "Preview Another Campaign",
                  "Stop Preview"};
        } else {
          menuItems = new String[]{
                  "Refresh Campaign" + (startingStep != null ? (" (step " + (startingStep + 1) + ")") : ""),
                  "Preview Another Campaign",
                  "Stop Preview"};
        }
      }
      builder.setItems(
              menuItems,
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  try {
                    if (menuItems != null) {
                      // Matching on the label keeps each action tied to its text whatever position
                      // it takes in the shortened lists.
                      switch (menuItems[which]) {
                        case "Preview Another Campaign":
                          Logger.logDebug("showSelectAdminActionDialog - Back to Campaigns");
                          previewAnotherCampaign();
                          break;
                        case "Change Language":
                          Logger.logDebug(menuItems[which]);
                          showLanguageDialog();
                          break;
                        case "Go to Step":
                          showStartingStepDialog();
                          break;
                        case "Edit Walk-Thru":
                          try {
                            JSONObject data = new JSONObject();
                            data.put("action", "edit_wt");
                            WMPromotionObject promotion = currentPromotion;
                            if (promotion != null && promotion.isWalkthrough()) {
                              final PromotionSteps promotionSteps = (PromotionSteps) promotion;
                              data.put("promotion_id", promotionSteps.getPromotionId());
                              data.put("promotion_revision_id", promotionSteps.getPromotionRevisionId());
                              data.put("step_idx", promotionSteps.getCurrentStepId());
                              data.put("origin", "preview_menu");
                            }
                            PowerModeEvents.getInstance()
                                           .sendEvent("pm_action", sdkContext, data);
                          } catch (Exception e) {
                            Logger.logError(e.getMessage());
                          }
                          // The edit event is sent first. editWalkthrough then decides whether a
                          // published or first-edit warning comes before the step actions.
                          editWalkthrough();
                          break;
                        case "Stop Preview":
                          stopPreview();
                          break;
                        default:
                          // The refresh item may carry a " (step N)" suffix
                          if (menuItems[which].startsWith("Refresh Campaign")) {
                            Logger.logDebug("showSelectAdminActionDialog - Refresh campaign");
                            refreshLanguageAndCampaign();
                          }
                          break;
                      }
                    }
                    dialog.dismiss();
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                }
              }
      );

      builder.setNegativeButton(
              "Cancel",
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }
      );

      // The dialog title is the campaign name with its step position, e.g. "Tour" (3/7).
      showTitledDialog(builder, "Preview", currentPromotion != null ? buildCampaignTitle(currentPromotion) : "");
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  /**
   * Clears running campaigns, puts the bubble back in its main state and opens the campaign list
   * once campaigns are fetched.
   */
  private void previewAnotherCampaign() {
    dismissAllCampaigns();
    runAction(BubbleStates.mainBubbleState());
    showCampaignPicker();
  }

  /**
   * Sends the stop event with the campaign's id, type and revision, clears running campaigns and
   * makes the power mode menu the active view.
   */
  private void stopPreview() {
    try {
      JSONObject data = new JSONObject();
      data.put("action", "stop_preview");
      if (currentPromotion != null) {
        data.put("promotion_id", currentPromotion.getPromotionId());
        data.put("promotion_type", currentPromotion.getCls() != null ? currentPromotion.getCls()
                                                                                        .getDisplayName() : "");
        data.put("promotion_revision_id", currentPromotion.getPromotionRevisionId());
      }
      PowerModeEvents.getInstance()
                     .sendEvent("pm_action", sdkContext, data);
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    Logger.logDebug("Stop preview");
    dismissAllCampaigns();
    setActiveView(new PowerModeMenuAction(sdkContext));
  }

  /**
   * In multi-language apps that have a language URL or tag, translations are fetched first and the
   * campaign is refreshed on success or failure. Otherwise, or when starting the fetch throws, the
   * refresh runs at once. Every path calls refreshCampaign(true), so AutoSteps campaigns ask for a
   * mode again.
   */
  private void refreshLanguageAndCampaign() {
    try {
      if(user != null && user.isMultiLanguage() && ( !TextUtils.isEmpty(languageUrl) || !TextUtils.isEmpty(campaignId))) {
        final ResponseCallback languageCallback = new ResponseCallback() {

          @Override
          public void onSuccess(@Nullable JSONObject response, Map<String, List<String>> headers) {
            Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
            if (response != null) {
              LanguageTranslator.getInstance()
                                .loadTranslations(response);
            }

            refreshCampaign(true);
          }

          @Override
          public void onFailure(@Nullable JSONObject response, @Nullable Error error) {

            Logger.logError("Fetching multi language map - httpCallCompletedWithError");
            refreshCampaign(true);
          }
        };
        // A picked language URL is used ahead of the language tag from UserData.
        if (!TextUtils.isEmpty(languageUrl))
          EventTracker.getInstance()
                      .getAppLanguages(null, languageUrl, true, languageCallback);
        else if(!TextUtils.isEmpty(campaignId))
          EventTracker.getInstance().getTranslations(campaignId, languageCallback);
      }else {
        refreshCampaign(true);
      }
    } catch (Exception e) {
      Logger.logError("failed to get language anf refresh campaign");
      refreshCampaign(true);
    }
  }

  /**
   * Builds the quoted name plus a one-based step position for walkthroughs. For example, current
   * step id 2 of 7 gives "Tour" (3/7) with a trailing space. If reading a value throws, the text
   * built so far is returned.
   */
  @NonNull
  private String buildCampaignTitle(@NonNull WMPromotionObject promotion) {
    StringBuilder builder = new StringBuilder();
    builder.append("\"");

    try {
      builder.append(promotion.getName())
             .append("\"");
      if (promotion.isWalkthrough()) {
        PromotionSteps wt = (PromotionSteps) promotion;
        builder.append(" (")
               .append(wt.getCurrentStepId() + 1)
               .append("/")
               .append(wt.getStepCount())
               .append(") ");
      }
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    return builder.toString();
  }

  /**
   * Works only for walkthroughs while an activity exists. The picker offers 1 to the step count,
   * and OK stores the value zero-based, so picking 4 sets startingStep to 3. It then refreshes
   * with isRefresh false, which skips the AutoSteps prompt.
   */
  private void showStartingStepDialog() {
    try {
      if (!(currentPromotion instanceof PromotionSteps)) return;

      final Activity activity = SdkManager.getInstance()
                                          .getCurrentActivity();
      if (activity != null) {
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMaxValue(((PromotionSteps) currentPromotion).getStepCount());
        picker.setMinValue(1);
        // Without wrap the wheel stops at both ends. FOCUS_BLOCK_DESCENDANTS keeps the picker's
        // inner text field from taking focus, so the value is set only by scrolling.
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        tintNumberPicker(picker);

        FrameLayout frame = new FrameLayout(activity);
        // The picker is centred in a frame, 200px wide as read by parseDimension, with its natural
        // height.
        frame.addView(picker, new FrameLayout.LayoutParams(JsonUtils.parseDimension("width", "200px", 1), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setView(frame);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                  public void onClick(@NonNull DialogInterface dialog, int which) {
                    try {
                      startingStep = picker.getValue() - 1;
                      refreshCampaign(false);
                      dialog.dismiss();
                    } catch (Exception e) {
                      Logger.logError(e.getMessage());
                    }
                  }
                }
        );


        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                  public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }
        );

        showTitledDialog(builder, "Go to Step", null);

      }
    } catch (Exception ex) {
      Logger.logError("failed to createStartingStepDialog " + ex.getMessage());
    }
  }

  /**
   * Sets the picker's selection divider to the theme primary color by reflection on the platform's
   * private mSelectionDivider field. When the field is missing or blocked, the error is logged and
   * the default divider stays. The same set runs once per child view.
   */
  private void tintNumberPicker(@NonNull NumberPicker picker) {
    final int count = picker.getChildCount();

    for(int i = 0; i < count; i++){
      try{
        Field selectionDividerField = picker.getClass().getDeclaredField("mSelectionDivider");
        selectionDividerField.setAccessible(true);
        selectionDividerField.set(picker,new ColorDrawable(Color.parseColor(ThemeConfig.colorPrimary)));
        picker.invalidate();
      } catch (Exception e){
        Logger.logError("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
      }
    }
  }



  /**
   * Handles bus events after the base class has seen them: a campaign starting, the campaign list
   * closing, a rotation, a pick from the list and a foreground change. An exception in any branch
   * is logged.
   */
  @Override
  public void onBroadcast(@NonNull String key, @NonNull Bundle data) {
    super.onBroadcast(key, data);
    try {
      switch (key) {
        // A started campaign is looked up by id, and id 0 is ignored. For a walkthrough the panel
        // highlights its current step, this presenter becomes the runner's walkthrough listener,
        // and the bubble shows a snapshot built with its last flag true.
        case "walkme.sdk.KEY_SHOUTOUT_STARTED":
          final long promotionId = data.getLong("walkme.sdk.PROMOTION_ID");
          if (promotionId != 0) {
            final WMPromotionObject promotion = SdkDataStore.getInstance()
                                                              .findPromotion(promotionId);
            if (promotion != null && promotion.isWalkthrough()) {
              if(previewMenu != null && previewMenu instanceof PreviewPanel && promotion instanceof PromotionSteps){
                PromotionStep current = ((PromotionSteps) promotion).getCurrentStep();
                if(current != null){
                  ((PreviewPanel)previewMenu).selectItem(current.getStepUuid());
                }
              }
              PromotionRunner.getInstance().setWalkThroughListener(this);
              PromotionSteps wt = (PromotionSteps) promotion;
              ElementSnapshot elementSnapshot = new ElementSnapshot(wt, false, isNonSwtStep(wt), true);
              runAction(previewMenu == null || !previewMenu.isShown() ? BubbleStates.walkthroughState(elementSnapshot) : BubbleStates.hiddenState());
            } else {
              runAction(previewMenu == null || !previewMenu.isShown() ? BubbleStates.walkthroughState(null) : BubbleStates.hiddenState());
            }
            // A connected campaign is passed to the panel on the main thread.
            if(promotion != null && promotion.getPromotionEventsData().isConnected() && previewMenu != null && previewMenu instanceof PreviewPanel) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  try {
                    ((PreviewPanel) previewMenu).setConnectedPromotion(promotion);
                  } catch (Exception e) {
                    Logger.logError("failed to setConnectedPromotion " + e.getMessage());
                  }
                }
              });
            }
          }
          break;
        // State 1 logs a preview-screen exit and any other state a simulate-screen exit. Both
        // return to the power mode menu.
        case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
          try {
            int action = data.getInt("state");
            JSONObject eventData = new JSONObject();
            eventData.put("action", action == 1 ? "preview_screen_exit" : "simulate_screen_exit");
            PowerModeEvents.getInstance()
                           .sendEvent("pm_action", sdkContext, eventData);
          } catch (Exception e) {
            Logger.logError(e.getMessage());
          }
          setActiveView(new PowerModeMenuAction(sdkContext));
          break;
        // After a rotation the SWT panel is laid out again on the main thread.
        case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              try {
                if (previewMenu != null && currentPromotion != null && currentPromotion.getCls() == CampaignEnums.CampaignType.SWT) {
                  previewMenu.updateLayoutForOrientation();
                }
              } catch (Exception e) {
                Logger.logError(e.getMessage());
              }
            }
          });
          break;
        case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
          final long[] promotions = data.getLongArray("promotions");
          final long[] goals = data.getLongArray("goals");
          int action = data.getInt("state");
          switch (action) {
            // State 1 is a preview pick and needs exactly one chosen promotion and a loaded list.
            // The lookup runs 500 ms later so the preview bubble shows first.
            case 1:
              if (promotions != null && promotions.length == 1 && SdkDataStore.getInstance()
                                                                                .getPromotions() != null){
                runAction(BubbleStates.walkthroughState(null));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {

                    // The pick is resolved by id from the store. If it is not found, the selection
                    // event still goes out but nothing starts.
                    currentPromotion = SdkDataStore.getInstance()
                                                     .findPromotion(promotions[0]);
                    try {
                      JSONObject data = new JSONObject();
                      data.put("action", "preview_selected");
                      if (currentPromotion != null) {
                        data.put("promotion_id", currentPromotion.getPromotionId());
                        data.put("promotion_type", currentPromotion.getCls() != null ? currentPromotion.getCls()
                                                                                                        .getDisplayName() : "");
                        data.put("promotion_revision_id", currentPromotion.getPromotionRevisionId());
                      }
                      PowerModeEvents.getInstance()
                                     .sendEvent("pm_action", sdkContext, data);
                    } catch (Exception e) {
                      Logger.logError(e.getMessage());
                    }
                    if (currentPromotion != null) {
                      // An AutoSteps campaign asks for a mode first, and that dialog has no Cancel
                      // button because isRefresh is false.
                      if (currentPromotion.isCampaignHasAutoSteps()) {
                        showAutoStepsDialog(false);
                      } else {
                        startPreview(currentPromotion, false);
                      }
                    }
                  }
                }, 500);
              }
              break;
            case 2:
              // State 2 starts simulate mode. After 500 ms on the background executor the counts
              // are logged and the ids are saved as comma lists, e.g. ids 12 and 34 give "12,34,".
              // The simulate dialog is then shown.
              AsyncExecutor.executeParallelDelay(new Runnable() {
                @Override
                public void run() {
                  try {
                    final ArrayList<WMPromotionObject> availablePromotions = SdkDataStore.getInstance()
                                                                                           .getPromotions();
                    JSONObject data = new JSONObject();
                    data.put("action", "start_simulate");
                    data.put("num_of_available_promotions", availablePromotions != null ? availablePromotions.size() : 0);
                    if (promotions != null) {
                      data.put("num_of_promotions", promotions.length);
                    }
                    if (goals != null) {
                      data.put("num_of_goals", goals.length);
                    }
                    List goalsAvailable = SdkDataStore.getInstance()
                                                        .getPrimaryGroups();
                    if (goalsAvailable != null) {
                      data.put("num_of_available_goals", goalsAvailable.size());
                    }
                    PowerModeEvents.getInstance()
                                   .sendEvent("pm_action", sdkContext, data);
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                  StringBuilder promoBuilder = new StringBuilder();
                  if (promotions != null) {
                    for (long id : promotions) {
                      promoBuilder.append(id)
                                  .append(",");
                    }
                  }
                  savePromotionsSimulated(promoBuilder.toString());

                  StringBuilder goalsBuilder = new StringBuilder();
                  if (goals != null) {
                    for (final long id : goals) {
                      goalsBuilder.append(id)
                                  .append(",");
                    }
                  }

                  saveGoalsSimulated(goalsBuilder.toString());

                  // showSimulateDialog posts its own show to the main thread, so it can be called
                  // from this background runnable.
                  showSimulateDialog();
                }
              }, 500);
              break;
          }
          break;
        case "walkme.sdk.IS_APP_FOREGROUND":
          // A missing key counts as foreground. Going to the background dismisses the panel when
          // it is shown.
          final boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (!isForeground && previewMenu != null && previewMenu.isShown()){
                previewMenu.dismiss();
              }
            }
          });
        default:
          break;
      }
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  /**
   * Loads the linked promotions and action links of one promotion from content stored under
   * PROMOTION_CONTENT. The id set passed to both loads starts with the promotion's own id. Nothing
   * is loaded when no promotion loader snapshot exists.
   */
  private void loadPromotionContent(@NonNull WMPromotionObject promotion) {
    final Set ids = new HashSet<>();
    ids.add(promotion.getPromotionId());

    PromotionLoader promotionLoader = PromotionManager.getInstance()
                                                         .getPromoSnapshot();
    JSONObject data = SecureStorage.getInstance()
                                   .getJson("PROMOTION_CONTENT");
    if (promotionLoader != null) {
      promotionLoader.loadLinkedPromotions(promotion, ids, data);
      promotionLoader.loadActionLinks(promotion, ids, data);
    }
  }

  /**
   * Hands the walkthrough and step index straight to PromotionRunner.
   */
  private void setPromotionStep(PromotionSteps promotion, int stepIdx){
    PromotionRunner.getInstance()
            .startWalkThrough(promotion, stepIdx);
  }

  /**
   * Rebuilds the SWT panel, resets attemptCount, loads linked content, applies the AutoSteps
   * choice, starts the campaign and updates the bubble. reload is used only as the last flag of
   * the snapshot.
   */
  private void startPreview(@NonNull WMPromotionObject promotion, boolean reload) {
    Activity activity = SdkManager.getInstance().getCurrentActivity();
    // The SWT test reads currentPromotion rather than the argument. Every caller passes
    // currentPromotion, so both are the same object.
    if (activity != null && currentPromotion != null && currentPromotion.getCls() == CampaignEnums.CampaignType.SWT) {
      try {
        previewMenu = new PreviewPanel(activity, promotion, this, canEditWalkthrough());
        if (startingStep != null) {
          ((PreviewPanel)previewMenu).selectItem(startingStep);
        }
      } catch (Exception e) {
        Logger.logError(e.getMessage());
      }
    }

    attemptCount = 0;
    loadPromotionContent(promotion);

    // The pause choice is copied into every automation-enabled step, and steps without automation
    // are left unchanged.
    if (promotion instanceof PromotionSteps) {
      PromotionSteps promotionSteps = (PromotionSteps) this.currentPromotion;
      if (promotionSteps != null) {
        for (final PromotionStep step : promotionSteps.getSteps()) {
          if (step.isAutomationEnabled()) {
            step.setAutomationPaused(autoStepPause);
          }
        }
      }
    }

    boolean walkThroughStarted;
    // SWT walkthroughs always start through startWalkThrough, with startingStep even when it is
    // null. Other walkthroughs go through startWalkThrough only when a step was chosen. Everything
    // else is presented with the campaign's own start mode.
    if ((promotion instanceof PromotionSteps) && promotion.isSWT()) {
      walkThroughStarted = PromotionRunner.getInstance()
                                           .startWalkThrough((PromotionSteps) promotion, startingStep);
    } else if ((promotion instanceof PromotionSteps) && startingStep != null) {
      walkThroughStarted = PromotionRunner.getInstance()
                                           .startWalkThrough((PromotionSteps) promotion, startingStep);
    } else {
      walkThroughStarted = PromotionRunner.getInstance()
                                           .presentPromotion(promotion, promotion.getPromotionEventsData()
                                                                                 .getStartMode());
    }
    ElementSnapshot elementSnapshot = null;
    if (promotion.isWalkthrough() && promotion instanceof PromotionSteps) {
      final PromotionSteps wt = (PromotionSteps) promotion;
      // If that start reports failure, a walkthrough is started again at its initial step for SWT,
      // or at step 0 otherwise.
      if (!walkThroughStarted) {
        if (wt.isSWT()) {
          PromotionRunner.getInstance()
                          .startWalkThrough(wt, wt.getInitialStepId());
        } else {
          PromotionRunner.getInstance()
                          .startWalkThrough(wt, 0);
        }
      }
      elementSnapshot = new ElementSnapshot(wt, false, isNonSwtStep(wt), reload);
      PromotionRunner.getInstance()
              .setWalkThroughListener(this);
    }
    // The bubble is hidden while the panel is shown. Otherwise it shows the walkthrough state,
    // with a null snapshot for campaigns that are not walkthroughs.
    runAction(previewMenu == null || !previewMenu.isShown() ? BubbleStates.walkthroughState(elementSnapshot) : BubbleStates.hiddenState());
  }

  /**
   * True when neither the given walkthrough nor currentPromotion is SWT. A null argument gives
   * false.
   */
  private boolean isNonSwtStep(@Nullable PromotionSteps promotion){
    return promotion != null && promotion.getCls() != CampaignEnums.CampaignType.SWT
            && (currentPromotion == null || currentPromotion.getCls() != CampaignEnums.CampaignType.SWT);
  }

  /**
   * Sends the refresh event, clears campaigns and the spotlight, shows a loader and fetches the
   * current campaign by id, or with a null id when no campaign is set. After success or a non-403
   * error, isRefresh decides on the main thread whether an AutoSteps campaign asks for a mode or
   * starts directly.
   */
  private void refreshCampaign(final boolean isRefresh) {
    try {
      JSONObject data = new JSONObject();
      data.put("action", "refresh_campaign");
      if (currentPromotion != null) {
        data.put("promotion_id", currentPromotion.getPromotionId());
        data.put("promotion_type", currentPromotion.getCls() != null ? currentPromotion.getCls()
                                                                      .getDisplayName() : "");
        data.put("promotion_revision_id", currentPromotion.getPromotionRevisionId());
      }
      PowerModeEvents.getInstance()
                     .sendEvent("pm_action", sdkContext, data);
    } catch (final Exception e) {
      Logger.logError(e.getMessage());
    }
    dismissAllCampaigns();
    clearSpotlight();
    PromotionService service = new PromotionService();
    addLoaderFragment();
    service.getPromotions(currentPromotion != null ? String.valueOf(currentPromotion.getPromotionId()) : null, sdkContext
                   .getUserSession()
                   .getDeviceId(), sdkContext
                   .getUserSession()
                   .getToken(), new PromotionService.PromotionsCallback() {
      @Override
      public void onPromotionsLoaded(@NonNull ArrayList<WMPromotionObject> items) {
        removeLoaderFragment();
        for (final WMPromotionObject item : items) {
          // The first item with a matching id replaces both the store entry and currentPromotion.
          // If none matches, the old campaign is previewed again.
          if (currentPromotion != null && item.getPromotionId() == currentPromotion.getPromotionId()) {
            SdkDataStore.getInstance()
                          .updatePromotion(item);
            currentPromotion = item;
            break;
          }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (currentPromotion != null) {
              if (currentPromotion.isCampaignHasAutoSteps() && isRefresh) {
                showAutoStepsDialog(true);
              } else {
                startPreview(currentPromotion, true);
              }
            }
          }
        });

      }

      @Override
      public void onError(@Nullable Error error) {
        removeLoaderFragment();
        // An error whose message reads 403 only removes the loader. Any other error, or one
        // without a message, shows a toast and previews the cached campaign again.
        if ((error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403)) {
          Activity activity = SdkManager.getInstance()
                                        .getCurrentActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              public void run() {
                Toast.makeText(SdkCore.getApplication(), "Failed to refresh campaign", Toast.LENGTH_SHORT)
                     .show();
              }
            });
          }
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (currentPromotion != null) {
                if (currentPromotion.isCampaignHasAutoSteps() && isRefresh) {
                  showAutoStepsDialog(true);
                } else {
                  startPreview(currentPromotion, true);
                }
              }
            }
          });
        }
      }
    });
  }



  /**
   * Fetches the language map every time the dialog opens, then builds the list on the main thread
   * with the selected language in the theme primary color. Picking a language stores its name and
   * URL, loads its translations and refreshes the campaign without the AutoSteps prompt. A failed
   * translation fetch is only logged.
   */
  private void showLanguageDialog() {
    try {
      final Activity activity = SdkManager.getInstance().getCurrentActivity();
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
      PromotionService service = new PromotionService();
      service.getLanguages(sdkContext.getUserSession().getDeviceId(), sdkContext.getUserSession().getToken(), new PromotionService.LanguagesCallback() {
        @Override
        public void onLanguagesLoaded(HashMap<String, String> data) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              languages = data;
              // Items follow the HashMap key order, which is not sorted. The click handler maps a
              // position back to its name through this same array.
              final SpannableString[] agregatedList = new SpannableString[languages.size()];
              int i = 0;
              for (String key : languages.keySet()) {
                agregatedList[i] = new SpannableString(key);
                if (key.equals(selectedLanguage)) {
                  agregatedList[i].setSpan(new ForegroundColorSpan(Color.parseColor(ThemeConfig.colorPrimary)), 0, agregatedList[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i++;
              }
              builder.setItems(
                      agregatedList,
                      new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                          try {
                            if(languages != null){
                              languageUrl = languages.get(agregatedList[which].toString());
                              selectedLanguage = agregatedList[which].toString();
                              if(languageUrl != null){
                                EventTracker.getInstance().getAppLanguages(null, languageUrl, true, new ResponseCallback() {

                                  @Override
                                  public void onSuccess(@Nullable JSONObject response, Map<String, List<String>> headers) {
                                    Logger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                                    if (response != null) {
                                      LanguageTranslator.getInstance().loadTranslations(response);
                                    }
                                    refreshCampaign(false);
                                  }

                                  @Override
                                  public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                                    Logger.logError("Fetching multi language map - httpCallCompletedWithError");
                                  }
                                });
                              }
                            }
                            dialog.dismiss();
                          } catch (Exception e) {
                            Logger.logError(e.getMessage());
                          }
                        }
                      }
              );

              builder.setNegativeButton(
                      "Cancel",
                      new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                      }
              );

              showTitledDialog(builder, "Change Language", null);
            }
          });
        }

        @Override
        public void onError(@Nullable Error error) {
          // A 403 error shows nothing, and any other error shows an alert.
          if ((error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403)) {
            showError("Failed to get languages");
          }
        }
      });
    } catch (Exception e) {
        Logger.logError("");
    }
  }



  /**
   * Schedules a fresh launch of the app and then ends the process. Above API 28 the launch waits
   * for the user to tap a high-priority notification. On older versions an RTC alarm fires it 100
   * ms later. Nothing happens when the package has no launch intent.
   */
  private void restartAppForSimulate(@Nullable Activity activity) {
    try {
      if (activity != null) {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null) {
          Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
          if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending launch under the same request code;
            // a host targeting API 31 or above must also say the intent is immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT > 28) {
              createSimulateChannel(activity);
              Application app = SdkCore.getApplication();
              NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, "WalkMeSDK")
                      .setSmallIcon(app != null ? app.getApplicationInfo()
                                                     .icon : 0)
                      .setContentTitle("Start Simulate")
                      .setContentText("Tap to open the app in Simulate mode")
                      .setContentIntent(pendingIntent)
                      .setPriority(NotificationCompat.PRIORITY_HIGH);
              NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
              // Each notification gets a random id below 1000.
              notificationManager.notify((int) (Math.random() * 1000), mBuilder.build());
            } else {
              AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
              if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
              }
            }
            // The exit runs right after scheduling on both branches, so the launch starts the app
            // in a new process.
            Runtime.getRuntime()
                   .exit(0);
          }
        }
      }
    } catch (Exception e) {
      Logger.logError("Error reset app for simulate: " + e.getMessage());
    }
  }

  /**
   * Creates the high-importance channel that the restart notification is posted to. Channels exist
   * only from API 26, and creating one that already exists updates its name and description.
   */
  private void createSimulateChannel(@NonNull Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final String name = "WMSimulate";
      final String description = "walkMe start simulate mode";
      final NotificationChannel channel = new NotificationChannel("WalkMeSDK", name, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(description);
      NotificationManager systemService = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      if (systemService != null) {
        systemService.createNotificationChannel(channel);
      }
    }
  }

  /**
   * New user stores a fresh random device id prefixed simulate_ and restarts after 150 ms. Past
   * activity restarts at once. Cancel removes the saved promotion and goal ids and the goal names,
   * then returns to the power mode menu. The show is posted to the main thread, since the caller
   * runs on a background executor.
   */
  private void showSimulateDialog() {
    try {
      final Activity activity = SdkManager.getInstance().getCurrentActivity();
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
      builder.setItems(new String[]{
                      "Simulate as new user",
                      "Simulate my past activity"
              },
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  switch (which) {
                    case 0:
                      try {
                        JSONObject data = new JSONObject();
                        data.put("action", "simulate_as_new_user");
                        PowerModeEvents.getInstance()
                                       .sendEvent("pm_action", sdkContext, data);
                      } catch (Exception e) {
                        Logger.logError(e.getMessage());
                      }
                      Logger.logDebug("Simulate as new user");
                      String uuid = "simulate_" + UUID.randomUUID()
                                                      .toString();
                      SdkPreferences.getInstance()
                                     .putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", uuid);
                      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                          final Activity activity = SdkManager.getInstance().getCurrentActivity();
                          restartAppForSimulate(activity);
                        }
                      }, 150);
                      break;
                    case 1:
                      try {
                        JSONObject data = new JSONObject();
                        data.put("action", "simulate_past_activity");
                        PowerModeEvents.getInstance()
                                       .sendEvent("pm_action", sdkContext, data);
                      } catch (Exception e) {
                        Logger.logError(e.getMessage());
                      }
                      Logger.logDebug("Simulate my past activity");
                      final Activity activityRestart = SdkManager.getInstance().getCurrentActivity();
                      restartAppForSimulate(activityRestart);
                      break;
                  }
                  dialog.dismiss();
                }
              }
      );
      builder.setNegativeButton(
              "Cancel",
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  try {
                    JSONObject data = new JSONObject();
                    data.put("action", "cancel_simulate");
                    PowerModeEvents.getInstance()
                                   .sendEvent("pm_action", sdkContext, data);
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                  SdkPreferences.getInstance()
                                 .removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                  SdkPreferences.getInstance()
                                 .removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                  SdkPreferences.getInstance()
                                 .clearGoalNames();
                  dialog.dismiss();
                  setActiveView(new PowerModeMenuAction(sdkContext));
                }
              }
      );
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          showTitledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        }
      });
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  /**
   * Picking a mode sets autoStepPause, sends an event and starts the preview with isRefresh as its
   * reload flag. Cancel is offered only on refresh, so a first pick from the list has no Cancel
   * button.
   */
  private void showAutoStepsDialog(final boolean isRefresh) {
    try {
      final Activity activity = SdkManager.getInstance().getCurrentActivity();
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
      builder.setItems(new String[]{
                      "AutoSteps mode: Play automatically",
                      "AutoSteps mode: Auto pause"
              },
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  switch (which) {
                    case 0:
                      autoStepPause = false;
                      break;
                    case 1:
                      autoStepPause = true;
                      break;
                  }
                  try {
                    JSONObject data = new JSONObject();
                    data.put("action", autoStepPause ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                    if (currentPromotion != null) {
                      data.put("promotion_id", currentPromotion.getPromotionId());
                    }
                    PowerModeEvents.getInstance()
                                   .sendEvent("pm_action", sdkContext, data);
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                  dialog.dismiss();
                  if (currentPromotion != null) {
                    startPreview(currentPromotion, isRefresh);
                  }
                }
              }
      );

      if (isRefresh) {
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                  public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }
        );
      }

      showTitledDialog(builder, "Choose AutoSteps preview mode", "");
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  /**
   * Saves the comma-separated promotion ids, trailing comma included. Cancel in the simulate
   * dialog removes them.
   */
  private void savePromotionsSimulated(String promotions) {
    SdkPreferences.getInstance()
                   .putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
  }

  /**
   * Saves the comma-separated goal ids, removed again by Cancel in the simulate dialog.
   */
  private void saveGoalsSimulated(String goals) {
    SdkPreferences.getInstance()
                   .putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", goals);
  }

  /**
   * Chooses what comes before editing. An active walkthrough gets the published warning, a session
   * not yet marked loaded gets the caution warning, and otherwise the step actions open at once. A
   * null sdkContext skips both warnings.
   */
  private void editWalkthrough(){
    final Context context = SdkManager.getInstance().getCurrentActivity();
    if(context == null)
      return;
    if (sdkContext != null) {
      if (isWalkthroughActive())
        showPublishedWarning((Activity) context);
      else if(!sdkContext.getUserSession().isLoaded()){
        showEditWarning((Activity) context);
      } else{
        showStepActions((Activity) context);
      }
    } else {
      showStepActions((Activity) context);
    }
  }

  /**
   * Got it marks the session as loaded, so later edits skip this warning while that flag stays
   * set, then opens the step actions.
   */
  private void showEditWarning(final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
    builder.setTitle("Edit with Caution!");
    builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
    builder.setPositiveButton(
            "Got it",
            new DialogInterface.OnClickListener() {
              public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                  sdkContext.getUserSession().setLoaded(true);
                  dialog.dismiss();
                  showStepActions(context);
                } catch (Exception e) {
                  Logger.logError(e.getMessage());
                }
              }
            }
    );
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        showDialog(builder);
      }
    });
  }


  /**
   * OK goes on to the step actions, and Cancel ends the edit. It is shown on every edit of an
   * active walkthrough.
   */
  private void showPublishedWarning(final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
    builder.setTitle("This Walk-Thru is published.");
    builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
    builder.setPositiveButton(
            "OK",
            new DialogInterface.OnClickListener() {
              public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                  dialog.dismiss();
                  showStepActions(context);
                } catch (Exception e) {
                  Logger.logError(e.getMessage());
                }
              }
            }
    );

    builder.setNegativeButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
              public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                  dialog.dismiss();
                } catch (Exception e) {
                  Logger.logError(e.getMessage());
                }
              }
            }
    );
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        showDialog(builder);
      }
    });
  }

  /**
   * An SWT campaign goes straight to recapturing its current step. Others get Recapture, Add
   * before and Add after, with Recapture dropped when the current step is not WT. The step index
   * is read once, when the dialog opens.
   */
  private void showStepActions(final Context context) {
    final WMPromotionObject promotion = currentPromotion;
    if (promotion == null)
      return;
    final int stepIndex = ((PromotionSteps) promotion).getCurrentStepId();
    if (currentPromotion.isSWT()) {
      editStep(stepIndex);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
      String[] actions = new String[]{
              "Recapture step",
              "Add step before",
              "Add step after"
      };
      if (!currentPromotion.isCurrentStepWT()) {
        actions = Arrays.copyOfRange(actions, 1, actions.length);
      }
      builder.setItems(
              actions,
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  try {
                    int action = 0;
                    int index = stepIndex;
                    final WMPromotionObject promotion = currentPromotion;
                    if (promotion != null) {
                      // Without the recapture item the list starts one position later
                      final int selection = promotion.isCurrentStepWT() ? which : which + 1;
                      switch (selection) {
                        case 0:
                          Logger.logDebug("Recapture step");
                          action = 1;
                          break;
                        case 1:
                          Logger.logDebug("Add step before");
                          action = 2;
                          break;
                        case 2:
                          Logger.logDebug("Add step after");
                          // Add after targets the next index, so current step 2 gives index 3 with
                          // action 3. Recapture uses action 1 and add before uses action 2, both
                          // at the current index.
                          index = stepIndex + 1;
                          action = 3;
                          break;
                      }
                    }
                    dialog.dismiss();
                    if (currentPromotion != null) {
                      if (currentPromotion.isSWT()) {
                        setActiveView(new ElementCaptureStep(sdkContext, (PromotionSteps) currentPromotion, stepIndex, stepIndex, 1, null));
                      } else {
                        setActiveView(new ElementCaptureStep(sdkContext, (PromotionSteps) currentPromotion, stepIndex, index, action, null));
                      }
                      // Running campaigns are dismissed after the capture view becomes active.
                      dismissAllCampaigns();
                    }
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                }
              }
      );
      builder.setNegativeButton(
              "Cancel",
              new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }
      );
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          showTitledDialog(builder, "Edit", currentPromotion != null ?
                  buildCampaignTitle((WMPromotionObject) currentPromotion) : "");
        }
      });
    }
  }

  /**
   * Opens capture for the given step with action 1, using that step as both source and target
   * index.
   */
  private void editStep(int stepIndex) {
    if (currentPromotion != null) {
      dismissAllCampaigns();
      setActiveView(new ElementCaptureStep(sdkContext, (PromotionSteps) currentPromotion, stepIndex, stepIndex, 1, null));
    }
  }

  /**
   * The title shows the one-based step, e.g. id 4 gives "Can't Find Step - 5", and the message
   * gives the screen and element text when the step has an element. Editors get an edit button
   * that follows the same warning order as editWalkthrough. The other button does nothing beyond
   * closing.
   */
  private void showStepNotFoundDialog() {
    final Activity activity = SdkManager.getInstance().getCurrentActivity();
    if (activity == null || !(currentPromotion instanceof PromotionSteps))
      return;

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
    final int stepId = ((PromotionSteps) currentPromotion).getCurrentStepId();
    builder.setTitle("Can't Find Step - " + (stepId + 1));

    final PromotionStep step = ((PromotionSteps) currentPromotion).getCurrentStep();
    if (step != null && step.getElement() != null) {
      builder.setMessage("Screen: " + step.getFilterView() + "\n" + "Text: " + step.getElement().getData()
                                                                                   .getText());
    }
    try {
      JSONObject data = new JSONObject();
      data.put("action", "step_cant_be_found");
      if (currentPromotion != null) {
        data.put("promotion_id", currentPromotion.getPromotionId());
        data.put("promotion_type", currentPromotion.getCls() != null ? currentPromotion.getCls()
                                                                                        .getDisplayName() : "");
        data.put("promotion_revision_id", currentPromotion.getPromotionRevisionId());
        data.put("wt_edit_available", isWalkthroughEditable());
      }
      PowerModeEvents.getInstance()
                     .sendEvent("pm_action", sdkContext, data);
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    if (isWalkthroughEditable()) {
      builder.setPositiveButton(
              "Edit Walk-thru",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                  try {
                    JSONObject data = new JSONObject();
                    data.put("action", "edit_wt");
                    WMPromotionObject promotion = currentPromotion;
                    if (promotion != null && promotion.isWalkthrough()) {
                      final PromotionSteps promotionSteps = (PromotionSteps) promotion;
                      data.put("promotion_id", promotionSteps.getPromotionId());
                      data.put("promotion_revision_id", promotionSteps.getPromotionRevisionId());
                      data.put("step_idx", promotionSteps.getCurrentStepId());
                      data.put("origin", "cant_find_step_dialog");
                    }
                    PowerModeEvents.getInstance()
                                   .sendEvent("pm_action", sdkContext, data);
                  } catch (Exception e) {
                    Logger.logError(e.getMessage());
                  }
                  if (sdkContext != null) {
                    if (isWalkthroughActive())
                      showPublishedWarning(activity);
                    else if(!sdkContext.getUserSession().isLoaded()){
                      showEditWarning(activity);
                    } else{
                      showStepActions(activity);
                    }
                  } else {
                    showStepActions(activity);
                  }
                }
              }
      );
    }
    builder.setNegativeButton(
            "ok, got it",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            }
    );

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        showDialog(builder);
      }
    });
  }

  /**
   * Offers capture of a type 6 step's element. The Capture button appears only when the
   * walkthrough is editable and the user is an admin, and it opens capture of the current step at
   * its own index. It is called from a main-thread runnable, so the dialog is shown directly.
   */
  private void showPendingCaptureDialog() {
    final Activity activity = SdkManager.getInstance().getCurrentActivity();
    if (activity == null || !(currentPromotion instanceof PromotionSteps))
      return;

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
    builder.setTitle("This Step is Pending Capture");

    final PromotionStep step = ((PromotionSteps) currentPromotion).getCurrentStep();
    if (step != null) {
      builder.setMessage("Capture an element for the step with text <<" + step.getDisplayTextOrWidgetText() + ">>");
    }
    if (isWalkthroughEditable()) {
      final int stepIndex = ((PromotionSteps) currentPromotion).getCurrentStepId();
      if(sdkContext.getUserSession().isAdmin()) {
        builder.setPositiveButton(
                "Capture",
                new DialogInterface.OnClickListener() {
                  public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (currentPromotion != null) {
                      setActiveView(new ElementCaptureStep(sdkContext, (PromotionSteps) currentPromotion, stepIndex, stepIndex, 1, null));

                      dismissAllCampaigns();
                    }
                  }
                }
        );
      }
    }
    builder.setNegativeButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            }
    );

    showDialog(builder);
  }



  /**
   * Alert with a title and an OK button that closes it.
   */
  private void showError(String title) {
    Activity activity = SdkManager.getInstance().getCurrentActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
    builder.setTitle(title);
    builder.setNegativeButton(
            "OK",
            new DialogInterface.OnClickListener() {
              public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }
    );

    showDialog(builder);
  }

  /**
   * Fetches all campaigns into the store, then on the main thread opens the campaign list in state
   * 1 with the admin flag as its edit right. Labels are fetched in parallel. A 403 error shows
   * nothing, and any other error shows an alert.
   */
  private void showCampaignPicker(){
    if(sdkContext == null)
      return;
    PromotionService service = new PromotionService();
    service.getPromotions(null, sdkContext
                   .getUserSession()
                   .getDeviceId(), sdkContext
                   .getUserSession()
                   .getToken(), new PromotionService.PromotionsCallback() {
              @Override
              public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions) {
                SdkDataStore.getInstance().setPromotions(promotions);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    final Activity context = SdkManager.getInstance().getCurrentActivity();
                    final boolean allowEdit = sdkContext.getUserSession().isAdmin();
                    final Intent promotionsIntent = new Intent(context, WMPromotionsActivity.class);
                    promotionsIntent.putExtra("activity_state", 1);
                    promotionsIntent.putExtra("is_allow_to_edit", allowEdit);
                    if(context != null )
                      context.startActivity(promotionsIntent);
                    // The new presenter has no campaign; the pick broadcast from the list sets
                    // currentPromotion and starts the preview.
                    setActiveView(new PreviewPresenter(sdkContext));
                  }
                });


              }
            @Override
            public void onError(@Nullable Error error) {
              if ((error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    showError("Failed to get campaigns");
                  }
                });
              }
            }
          });
    service.getLabels(sdkContext.getUserSession().getDeviceId(), sdkContext.getUserSession().getToken(), new PromotionService.LabelsCallback() {
      @Override
      public void onLabelsLoaded(ArrayList<BubbleLabel> labels) {
        // Campaign labels, for the filter panel, are loaded alongside the campaigns; a failure is ignored.
        SdkDataStore.getInstance().setPendingQueue(labels);
      }

      @Override
      public void onFailure() {

      }
    });
  }

  /**
   * When the panel closes, the bubble goes back to the walkthrough state with no snapshot, unless
   * the panel is shown.
   */
  @Override
  public void onDismissed() {
    runAction(previewMenu == null || !previewMenu.isShown() ? BubbleStates.walkthroughState(null) : BubbleStates.hiddenState());
  }

  /**
   * A shown panel counts as an active campaign: it is hidden and true is returned. Otherwise the
   * base class answers.
   */
  @Override
  public boolean isCampaignActive() {
    if (previewMenu != null && previewMenu.isShown()) {
      previewMenu.hide(true);
      return true;
    }
    return super.isCampaignActive();
  }

  /**
   * The chosen start step is dropped when the runner is playing a campaign other than the one
   * under preview. The language and campaign are then refreshed.
   */
  @Override
  public void onRefreshCampaign() {
    PromotionRunner pm = PromotionRunner.getInstance();
    final WMPromotionObject activePromotion = pm.getCurrentPromotion();
    if (currentPromotion != null && (activePromotion != null && currentPromotion.getPromotionId() != activePromotion.getPromotionId())) {
      startingStep = null;
    }
    refreshLanguageAndCampaign();
  }

  @Override
  public void onStopPreview() {
    stopPreview();
  }

  /**
   * Selecting a step in the panel makes it the start step and restarts the preview through a
   * language refresh.
   */
  @Override
  public void onItemSelected(Integer stepId) {
    startingStep = stepId;
    refreshLanguageAndCampaign();
  }

  /**
   * stepId is not read; editWalkthrough works on the walkthrough's current step.
   */
  @Override
  public void onItemConfirmed(Integer stepId) {
    editWalkthrough();
  }

  /**
   * Resets the bubble as a dismiss would, then opens the language dialog.
   */
  @Override
  public void onChangeLanguage() {
    onDismissed();
    showLanguageDialog();
  }

  /**
   * Opens the campaign list through the same path as the dialog menu item.
   */
  @Override
  public void onPreviewAnother() {
    previewAnotherCampaign();
  }
}
