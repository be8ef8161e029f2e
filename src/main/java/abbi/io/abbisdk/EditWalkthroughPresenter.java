/*
 * Runs an in-app walkthrough editing session. It starts a walkthrough at a chosen step, listens to
 * the runner's step callbacks, and switches a floating bubble between hidden, walkthrough and
 * dismiss states depending on whether the side editor panel is on screen. Edit commands come from
 * the panel's EditActionListener callbacks or, when no panel can be shown, from a dialog menu.
 * Both paths lead to capture, save, discard or preview flows that replace this presenter through
 * setActiveView. The shared state is the promotion being edited, the panel, a spotlight overlay
 * and the captured-resources map that each capture and save view receives.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class EditWalkthroughPresenter extends BaseSdkView implements WalkthroughPlayer.WalkthroughListener, PromotionEditView.EditActionListener {
    /**
     * The walkthrough being edited. Only the five-argument constructor sets it, so after the
     * one-argument constructor it stays null and most menu actions, dialogs and panel callbacks do
     * nothing.
     */
    @Nullable
    private PromotionSteps currentStep = null;
    /**
     * Counts step changes since the last played step. It drives the bubble state in
     * onStepChange and sets the snapshot level in close.
     */
    private int attemptCount = 0;
    /**
     * Spotlight added by onStepTransition over the target of a paused automated step.
     * dismissOverlay removes it and sets this back to null.
     */
    @Nullable
    private SpotlightView highlightOverlay = null;

    /**
     * Side panel listing the steps. It is built only for SWT promotions while an activity is
     * current, and rebuilt on configuration change. While it is shown the bubble is kept hidden.
     */
    @Nullable
    private SlidePanelView editorView;
    /**
     * Map passed unchanged to every ElementCaptureStep and EditSaveController, so captures made in
     * one view remain available to later views. The full constructor replaces this empty default
     * with the caller's map.
     */
    private HashMap<String, byte[]> capturedResources = new HashMap<>();

    public EditWalkthroughPresenter(ComponentHolder componentHolder) {
        super(componentHolder);
    }

    /**
     * The steps run in a set order: build the panel, load linked content, then start the
     * walkthrough. startStep also registers this presenter as the runner's listener, so editorView
     * is already assigned when step callbacks can begin.
     */
    public EditWalkthroughPresenter(ComponentHolder componentHolder,
                                    PromotionSteps promotionSteps,
                                    int selectedStepIdx,
                                    boolean showOptionsView,
                                    HashMap<String, byte[]> capturedResources) {
        this(componentHolder);
        currentStep = promotionSteps;

        this.capturedResources = capturedResources;
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        // Without an activity, or for a non-SWT promotion, editorView stays null and open() falls
        // back to the dialog menu.
        if (activity != null
                && promotionSteps.isSWT()
                && currentStep != null) {

            // Admin permission decides whether the panel sends events.
            boolean sendEvents = sdkContext.getPermissions().isAdmin();
            editorView = new PromotionEditView(activity, currentStep, this, sendEvents);
            // When the options view is requested, the chosen step is marked in the panel with
            // status 0 before the panel is ever shown.
            if (showOptionsView) {
                ((PromotionEditView)editorView).setItemStatus(Integer.valueOf(selectedStepIdx), 0);
            }

        }

        applyContent(promotionSteps);

        startStep(promotionSteps, selectedStepIdx);
    }

    @Override
    public void register() {
        // Nothing below runs without a session controller, so in that case no bus events or bubble
        // clicks reach this presenter.
        super.register();
        if (getSessionController() != null) {
            sdkContext.getEventBus().register(this);
            // Bubble taps reach open() and close() only through the cache's click listener.
            sdkContext.getCache().setBubbleClickListener(this);

            Activity activity = SdkManager.getInstance().getCurrentActivity();

            ElementSnapshot elementSnapshot = null;

            //We are in the walkthrough edit flow and not in a different activity (e.g. WMPromotionsActivity)
            if (currentStep != null && !(activity instanceof WMPromotionsActivity)) {
                // The snapshot comes from the runner's current promotion, and only when that
                // promotion is a walkthrough. If the panel can select the current step, the
                // snapshot is dropped so the bubble gets null and the panel marks the step
                // instead.
                WMPromotionObject promo = PromotionRunner.getInstance().getCurrentPromotion();
                if (promo != null && promo.isWalkthrough()) {
                    elementSnapshot = new ElementSnapshot((PromotionSteps)promo, false, true, false);
                }
                if (editorView != null && editorView instanceof PromotionEditView
                        && currentStep != null && currentStep.getCurrentStep() != null) {
                    ((PromotionEditView) editorView).selectItem(currentStep.getCurrentStep().getStepUuid());
                    elementSnapshot = null;
                }


                // A visible panel keeps the bubble hidden. Otherwise the bubble shows walkthrough
                // state with whatever snapshot is left, which may be null.
                runAction(editorView != null && editorView.isShown() ? BubbleStates.hiddenState() : BubbleStates.walkthroughState(elementSnapshot));
            }
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        dismissOverlay();
    }

    /**
     * Removes the spotlight from the decor view and clears the field. With no overlay it does
     * nothing, so every edit command calls it unconditionally.
     */
    private void dismissOverlay() {
        if (highlightOverlay != null) {
            DisplayUtils.removeViewFromDecor(highlightOverlay);
            highlightOverlay = null;
        }
    }

    @Override
    public void open() {
        super.open();


        // The editor panel takes priority. The dialog menu is only the fallback when there is no
        // panel or a popup or small window is in front of the screen.
        if (editorView != null && !DisplayUtils.isFullScreenRootShown()) {
            // The bubble is hidden before the panel appears, so the two are never on screen
            // together.
            runAction(BubbleStates.hiddenState());
            editorView.show();
        } else {
            showMenu();
        }

    }

    /**
     * For walkthrough promotions only, this reports a wt_step_info event with origin "edit" and
     * then returns the bubble to walkthrough state. For other promotions the bubble stays as
     * super.close left it.
     */
    @Override
    public void close() {
        super.close();

        WMPromotionObject promo = PromotionRunner.getInstance().getCurrentPromotion();

        if (promo != null && promo.isWalkthrough()) {
            PromotionSteps promotionSteps = (PromotionSteps) promo;
            // If building or sending the event fails, the error is only logged and the bubble
            // update below still runs.
            try {
                JSONObject data = new JSONObject();
                data.put("action", "wt_step_info");
                data.put("promotion_id", promo.getPromotionId());
                data.put("promotion_revision_id", promo.getPromotionRevisionId());
                // step_type is left out when the promotion has no current step, but step_idx is
                // always sent.
                if (promotionSteps.getCurrentStep() != null) {
                    data.put("step_type", promotionSteps.getCurrentStep().getStepType());
                }
                data.put("step_idx", promotionSteps.getCurrentStepId());
                data.put("origin", "edit");

                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }


            ElementSnapshot elementSnapshot = new ElementSnapshot(promotionSteps, true, false, false);
            // The level carries how many step changes have happened since the last played step.
            elementSnapshot.setLevel(attemptCount);

            runAction(editorView != null && editorView.isShown() ? BubbleStates.hiddenState() : BubbleStates.walkthroughState(elementSnapshot));
        }
    }

    /**
     * Loads linked promotions and action links for the promotion. The running-campaign set holds
     * only the promotion's own id, and the content comes from the stored PROMOTION_CONTENT JSON.
     * With no snapshot loader, nothing is loaded.
     */
    private void applyContent(WMPromotionObject promo) {
        Set<Long> runningCampaigns = new HashSet<>();
        runningCampaigns.add(promo.getPromotionId());
        PromotionLoader promotionLoader = PromotionManager.getInstance().getPromoSnapshot();
        JSONObject promotionContentJson = SecureStorage.getInstance().getJson("PROMOTION_CONTENT");
        if (promotionLoader != null) {
            promotionLoader.loadLinkedPromotions(promo, runningCampaigns, promotionContentJson);
            promotionLoader.loadActionLinks(promo, runningCampaigns, promotionContentJson);
        }
    }

    /**
     * The walkthrough is started before the listener is set. The boxed index is handed to the
     * runner as the first step to play.
     */
    private void startStep(PromotionSteps promotion, int index) {
        PromotionRunner.getInstance().startWalkThrough(promotion, Integer.valueOf(index));
        PromotionRunner.getInstance().setWalkThroughListener(this);
    }

    /**
     * Start, skip and complete need no handling here. The editing flow reacts only to step
     * changes, labels, transitions and plays.
     */
    @Override
    public void onStart(PromotionSteps promotion) {

    }

    @Override
    public void onSkip(PromotionSteps promotion) {

    }

    @Override
    public void onComplete(PromotionSteps promotion) {

    }

    /**
     * Advances the step-change counter and picks the bubble state. Example: changes 1 to 19 each
     * dismiss with true, the 20th dismisses with false and opens the missing-step dialog once, and
     * 21 onward do nothing until onStepPlayed resets the counter to 0.
     */
    @Override
    public void onStepChange(final PromotionSteps promotion, PromotionStep step) {
        // The count goes up before the readiness check, so changes that arrive while the SDK is
        // not ready still move toward the limit of 20.
        attemptCount += 1;
        if (!isSdkReady()) {
            return;
        }

        // Step types 3 and 4 always dismiss with true whatever the count, and never open either
        // dialog, though they still advance the counter.
        boolean showOverlay = step.isStepType3() || step.isStepType4();

        if ((showOverlay)) {
            runAction(BubbleStates.dismissState(true));

        } else {
            if (step.getStepType() == 6) { // a step of type 6 still awaits capture
                // The 500 ms delay runs on the main looper. The dialog looks up the current
                // activity only when it runs, so it uses whichever activity is in front at that
                // moment.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingCaptureDialog();
                    }
                }, 500);
            }


            if (attemptCount < 20 ) {
                if (editorView == null || !editorView.isShown()) {
                    runAction(BubbleStates.dismissState(true));
                }

            } else if (attemptCount == 20) {
                if (editorView == null || !editorView.isShown()) {
                    runAction(BubbleStates.dismissState(false));
                }

                showMissingStepDialog();

            }
        }
    }

    /**
     * Acts only while no step has been edited. A non-empty url is handed to the runner's URL
     * action, and otherwise the post actions run. Any edit suppresses both. Errors are logged.
     */
    @Override
    public void onStepLabel(final PromotionSteps promotion, @Nullable String url) {
        //check for other edits on the promotion
        try {
            if (promotion.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(url)) {
                    PromotionRunner.getInstance().handleUrlAction(url, promotion);
                } else {
                    PromotionRunner.getInstance().runPostActions((WMPromotionObject) currentStep);
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
        }

    }

    /**
     * Dismisses the bubble unless the panel is showing. For a step whose automation is both
     * enabled and paused, it then places a spotlight over the target that the user must tap to
     * continue.
     */
    @Override
    public void onStepTransition(PromotionSteps promotion,
                                 final PromotionStep prevStep,
                                 final PromotionStep actionStep,
                                 @Nullable final ViewState viewState) {


        if (editorView == null || !editorView.isShown()) {
            runAction(BubbleStates.dismissState(false));
        }

        try {
            // Returns unless automation is both enabled and paused, so steps that are not
            // automated, or are still running, never get an overlay.
            if (!actionStep.isAutomationEnabled() || !actionStep.isAutomationPaused()) {
                return;
            }

            final Activity activity = SdkManager.getInstance().getCurrentActivity();

            if (activity == null) {
                return;
            }

            final Rect bounds = new Rect();

            // For an active view state the bounds come from the web element's frame, rounded.
            // Otherwise they come from the view's global visible rect. If neither is available the
            // Rect stays empty, contains no point, and every touch on the overlay is consumed.
            if (viewState != null) {
                if (viewState.isActive()) {
                    if (viewState.getState().getData() != null && viewState.getState().getData().getWebElemDesc() != null && viewState.getState().getData().getWebElemDesc().getFrame() != null) {
                        viewState.getState().getData().getWebElemDesc().getFrame().round(bounds);
                    }
                }
                else if (viewState.getView() != null) {
                    viewState.getView().getGlobalVisibleRect(bounds);
                }
            }


            ViewGroup rootView = null;
            // A full-screen root such as a popup in front of the activity changes both the parent
            // of the overlay and the coordinate space of the bounds.
            final boolean useTarget = DisplayUtils.isFullScreenRootShown();

            // In this branch an overlay is built only when a target view exists, so a web-element
            // target with no view gets no spotlight here.
            if (useTarget) {
                if (viewState != null && viewState.getView() != null) {
                    rootView = (ViewGroup) DisplayUtils.getFrontRootView();

                    final View rootTarget = DisplayUtils.findRootContainer(viewState.getView());

                    int[] location = new int[2];
                    // Converts screen bounds to coordinates relative to the container. Example: a
                    // target at global left 300 inside a container at window x 100 ends up with
                    // left 200.
                    rootTarget.getLocationInWindow(location);
                    bounds.left -= location[0];
                    bounds.right -= location[0];
                    bounds.top -= location[1];
                    bounds.bottom -= location[1];

                    highlightOverlay = new SpotlightView(activity
                            , bounds
                            , rootTarget.getWidth()
                            , rootTarget.getHeight()
                            , null
                            , true);
                    // Sizes the overlay to the container it covers.
                    highlightOverlay.setLayoutParams(new RelativeLayout.LayoutParams(rootTarget.getWidth(),
                            rootTarget.getHeight()));
                }
            }
            else {

                // Without a front root, the overlay covers the activity root at the root's current
                // width and height.
                rootView = (ViewGroup) DisplayUtils.getActivityRootView(activity);

                if (rootView != null) {
                    highlightOverlay = new SpotlightView(activity
                            , bounds
                            , rootView.getWidth()
                            , rootView.getHeight()
                            , null
                            , true);
                }
            }

            // The overlay is attached only when both a parent and an overlay exist.
            if (rootView != null && highlightOverlay != null) {
                rootView.addView(highlightOverlay);
            }

            if (highlightOverlay != null) {
                highlightOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Raw coordinates match bounds kept in screen space. In target mode the
                        // bounds are container-relative, so local coordinates are tested as well.
                        // A hit removes the overlay, resets the walkthrough and returns false so
                        // the overlay does not consume the touch. A miss returns true, consuming
                        // the touch.
                        if (bounds.contains((int) event.getRawX(), (int) event.getRawY()) ||
                                (useTarget && bounds.contains((int) event.getX(), (int) event.getY()))) {

                            dismissOverlay();
                            PromotionRunner.getInstance().resetWalkThrough();

                            return false;

                        } else {
                            return true;
                        }
                    }
                });
            }



        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    @Override
    public void onStepPlayed(PromotionSteps promotion) {
        // A played step ends the run of unplayed changes, so the next missing-step dialog needs 20
        // fresh changes.
        attemptCount = 0;

        // As in register, the snapshot is dropped when the panel can select the played step, and
        // the bubble follows the panel's visibility.
        ElementSnapshot elementSnapshot = new ElementSnapshot(promotion, false, true, false);

        if (editorView != null && editorView instanceof PromotionEditView
                && promotion.getCurrentStep() != null) {
            ((PromotionEditView) editorView).selectItem(promotion.getCurrentStep().getStepUuid());
            elementSnapshot = null;
        }


        runAction(editorView != null && editorView.isShown() ? BubbleStates.hiddenState() : BubbleStates.walkthroughState(elementSnapshot));
    }

    @Override
    public void onBroadcast(String key, Bundle data) {
        super.onBroadcast(key, data);
        switch (key) {
            // After a configuration change the panel is rebuilt for the new activity and the
            // current step is selected again. The new panel replaces the old reference in
            // editorView.
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try{
                    Activity activity = SdkManager.getInstance().getCurrentActivity();
                    if (activity != null && currentStep != null
                            && currentStep.getCls() == CampaignEnums.CampaignType.SWT
                            && currentStep.getCurrentStep() != null) {
                        boolean sendEvents = sdkContext.getPermissions().isAdmin();

                        editorView = new PromotionEditView(activity, currentStep, EditWalkthroughPresenter.this, sendEvents);
                        ((PromotionEditView) editorView).selectItem(currentStep.getCurrentStep().getStepUuid());
                    }

                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                break;

            case "walkme.sdk.IS_APP_FOREGROUND":
                // If the extra is missing, the value defaults to true, so only an explicit
                // background signal closes the panel.
                final boolean foreground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);

                // Posted to the main looper because dismissing the panel touches views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //Hide the editor when the app goes to the background
                        if (!foreground) {
                            if (editorView != null && editorView.isShown()) {
                                editorView.dismiss();
                            }
                        }
                    }
                });
                break;
        }

    }
    /**
     * Sends save_edits and then hands control to EditSaveController, but only when the promotion
     * has a name. Failures are logged and leave this presenter active.
     */
    private void saveEdits() {
        sendAction("save_edits");

        try {
            if (currentStep != null && currentStep.getName() != null) {
                setActiveView(new EditSaveController(sdkContext, currentStep.getName(), currentStep.getPromotionId(), currentStep, capturedResources));
            }

        } catch (Exception e) {
            Logger.logError("Failed to save edits: %s", e.getMessage());
        }
    }

    /**
     * Sends a pm_action event. Without a current promotion only the action field is sent.
     * promotion_type is added only when the promotion has a class.
     */
    private void sendAction(String value) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", value);
            if (currentStep != null) {
                data.put("promotion_id", currentStep.getPromotionId());
                if (currentStep.getCls() != null) {
                    data.put("promotion_type", currentStep.getCls().getDisplayName());
                }
                data.put("promotion_revision_id", currentStep.getPromotionRevisionId());
                data.put("step_idx", currentStep.getCurrentStepId());
                data.put("num_of_edits", currentStep.countEditedSteps());
            }


            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    private void showMenu() {


        // With no current activity, no menu is shown.
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            showEditMenu(activity);
        }


    }

    /**
     * Builds the menu subtitle with a 1-based step position. Example: name "Intro", current step
     * id 1, step count 5 gives "Intro" in quotes followed by " (2/5) ". Errors are logged and the
     * partial text is returned.
     */
    private String describePromotion(WMPromotionObject promo) {
        StringBuilder builder  = new StringBuilder();

        builder.append("\"");
        try {
            if (promo.isWalkthrough()) {
                PromotionSteps runningStep = (PromotionSteps)promo;

                builder.append(promo.getName()).append("\"");
                builder.append(" (").append(1 + runningStep.getCurrentStepId()).append("/").append(runningStep.getStepCount()).append(") ");
            }

        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }


        return builder.toString();
    }

    private void showEditMenu(Context activity) {

        try {
            AlertDialog.Builder builder3 = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);

            // The step index is read once when the menu is built, and every option uses that value
            // even if the walkthrough moves on before a tap.
            final int index = currentStep != null ? currentStep.getCurrentStepId() : 0;


            final String[] actions = { "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"};

            String[] allowedOptions = actions;

            // When the current step is not a WT step, "Recapture step" is removed from the list.
            if (currentStep != null && !currentStep.isCurrentStepWT()) {
                allowedOptions = Arrays.copyOfRange(allowedOptions,  1, allowedOptions.length);
            }
            // Records whether the list was cut so tap positions can be mapped back to the full
            // list.
            final boolean shortened = allowedOptions.length < actions.length;

            builder3.setItems(allowedOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface theDialog, int optionId) {
                    final int selectedIndex = index;
                    final int afterIndex = index + 1;
                    final int beforeIndex = index;
                    int action = optionId;
                    if (shortened) {
                        // Example: in the shortened list, tapping position 0 ("Add step before")
                        // becomes action 1.
                        action += 1; //Without the recapture option the list starts at "Add step before"
                    }
                    // Capture modes 1, 2 and 3 mean recapture, add before and add after. Each gets
                    // the selected index and a target index. Example: at index 2, "before" targets
                    // 2 and "after" targets 3.
                    switch(action) {

                        case 0:
                            Logger.logDebug("Recapture step");
                            sendAction("recapture_step");

                            if (currentStep != null) {
                                setActiveView(new ElementCaptureStep(sdkContext, currentStep, selectedIndex, selectedIndex, 1, capturedResources ));
                            }

                            break;
                        case 1:
                            Logger.logDebug("Add step before");
                            sendAction("add_step_before");
                            if (currentStep != null) {
                                setActiveView(new ElementCaptureStep(sdkContext, currentStep, selectedIndex, beforeIndex, 2, capturedResources));
                            }

                            break;
                        case 2:
                            Logger.logDebug("Add step after");
                            sendAction("add_step_after");
                            if (currentStep != null) {
                                setActiveView(new ElementCaptureStep(sdkContext, currentStep, selectedIndex, afterIndex, 3, capturedResources));
                            }

                            break;
                        case 3:
                            Logger.logDebug("Save all edits");

                            saveEdits();
                            dismissAllCampaigns();
                            break;
                        case 4:
                            Logger.logDebug("Discard all edits");

                            dismissAllCampaigns();

                            showUnsavedEditsDialog();
                            break;
                        default:
                            break;
                    }

                    // Whatever was chosen, the dialog closes, campaigns are dismissed and the
                    // spotlight is removed.
                    theDialog.dismiss();
                    dismissAllCampaigns();

                    dismissOverlay();
                }

            });

            // Cancel only reports cancel_pm_menu with origin "edit" and closes the menu.
            builder3.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface theDialog, int id) {
                    {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("action", "cancel_pm_menu");
                            data.put("origin", "edit");

                            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                    theDialog.dismiss();
                }
            });

            // Shown on the main looper with the title "Edit" and the promotion subtitle. If there
            // is no current promotion when it runs, nothing appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (currentStep != null) {
                        showTitledDialog(builder3, "Edit", describePromotion((WMPromotionObject) currentStep));
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }


    }

    /**
     * Shown for a step of type 6. The message is added only when a current step exists. Only
     * admins get the Capture button, which recaptures the current index in mode 1.
     */
    private void showPendingCaptureDialog() {

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setTitle("This Step is Pending Capture");

        final PromotionSteps step = currentStep;
        final PromotionStep promotionObject = step != null ? step.getCurrentStep() : null;

        if (promotionObject!= null) {
            builder.setMessage("Capture an element for the step with text <<" + promotionObject.getDisplayText() + ">>");
        }

        final int index = step != null ? step.getCurrentStepId() : 0;


        if (sdkContext.getPermissions().isAdmin()) {

            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface thedlg, int id) {
                    thedlg.dismiss();
                    if (currentStep != null) {
                        setActiveView(new ElementCaptureStep(sdkContext, currentStep, index, index, 1, capturedResources));
                    }


                    dismissAllCampaigns();
                }
            });
        }
        // Cancel has no handler body. The standard AlertDialog button closes the dialog on its
        // own.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface thedlg, int id) {
            }
        });


        showDialog(builder);
    }

    /**
     * Shown when the 20th unplayed step change arrives. The title uses the 1-based index, and the
     * message gives the screen and text when the element has data. Admins can go straight to the
     * edit menu. Without an activity or a current promotion, nothing is shown.
     */
    private void showMissingStepDialog() {

        final Activity activity = SdkManager.getInstance().getCurrentActivity();

        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        PromotionSteps step = currentStep;

        if (step == null) {
            return;
        }

        final int index = step.getCurrentStepId();

        builder.setTitle("Can't Find Step - " + (index + 1));
        final PromotionStep promotionObject = step.getCurrentStep();

        if (promotionObject!= null && promotionObject.getElement() != null && promotionObject.getElement().getData() != null){
            String text = "Screen: " + promotionObject.getFilterView() + "\n" + "Text: " + promotionObject.getElement().getData().getText();
            builder.setMessage(text);
        }

        if (sdkContext.getPermissions().isAdmin()) {

            builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface thedlg, int id) {

                    showEditMenu(activity);
                }
            });
        }

        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface thedlg, int id) {
            }
        });


        showDialog(builder);

    }



    /**
     * Offers a choice between saving, which runs saveEdits, and discarding, which reports
     * discard_edits and switches to PreviewPresenter. The dialog is posted to the main looper.
     */
    private void showUnsavedEditsDialog() {
        final Activity activity = SdkManager.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");


        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface thedlg, int id) {
                saveEdits();
                thedlg.dismiss();
            }
        });

        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface thedlg, int id) {
                sendAction("discard_edits");
                if (currentStep != null) {
                    setActiveView(new PreviewPresenter(sdkContext, currentStep));
                }

                thedlg.dismiss();

            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });

    }


    /**
     * Handles discard from the panel the same way as menu option 4, and also removes the
     * spotlight.
     */
    @Override
    public void onDiscardEdits() {
        dismissAllCampaigns();
        showUnsavedEditsDialog();
        dismissOverlay();
    }

    /**
     * Handles save from the panel the same way as menu option 3, and also removes the spotlight.
     */
    @Override
    public void onSaveEdits() {
        saveEdits();
        dismissAllCampaigns();
        dismissOverlay();
    }

    /**
     * Once the panel is closed, the bubble returns to walkthrough state with no snapshot.
     */
    @Override
    public void onDismissed() {
        runAction(BubbleStates.walkthroughState(null));
    }

    /**
     * Picking a step in the panel clears running campaigns and the spotlight, restarts the
     * walkthrough at that index, and then marks the index in the panel.
     */
    @Override
    public void onItemSelected(Integer index) {
        dismissAllCampaigns();
        dismissOverlay();
        if (currentStep != null) {
            startStep(currentStep, index.intValue());
        }


        if (editorView != null && editorView instanceof PromotionEditView) {
            ((PromotionEditView) editorView).selectItem(index);
        }
    }

    /**
     * Confirming a step opens recapture (mode 1) at that index, with the same value as both
     * selected and target index.
     */
    @Override
    public void onItemConfirmed(Integer index) {
        dismissAllCampaigns();
        dismissOverlay();
        if (currentStep != null) {
            setActiveView(new ElementCaptureStep(sdkContext, currentStep, index.intValue(), index.intValue(), 1, capturedResources));
        }

    }

    /**
     * A visible panel is hidden and reported as an active campaign. Otherwise the base class
     * decides.
     */
    @Override
    public boolean isCampaignActive() {
        if (editorView != null && editorView.isShown()) {
            editorView.hide(true);
            return true;
        }

        return super.isCampaignActive();
    }
}
