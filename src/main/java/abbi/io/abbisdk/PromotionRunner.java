/*
 * Decides which campaign to show and keeps the on-screen presenters and the walkthrough player in
 * step with each other, through one process-wide instance. After startPolling, decideCampaign runs
 * on the decisionQueue thread about once a second, and bus broadcasts are re-posted to the same
 * queue so they never interleave with a decision pass. Each pass checks, in priority order:
 * fetched data, launchers, a deferred walkthrough, a running walkthrough, a pending promotion set
 * through setPendingPromotion, and finally the snapshot's static promotions. Walkthroughs are
 * driven by WalkthroughPlayer, which calls back through the listener methods here. Regular and
 * launcher promotions sit in two independent PromotionPresenter slots, and CTA callbacks from
 * those presenters are routed through ClickHandler. Main-thread handlers and AsyncExecutor tasks
 * posted from here also read and change the same fields.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PromotionRunner implements WalkthroughPlayer.WalkthroughListener, BroadcastBus.BroadcastListener, PromotionPresenter.PromotionCallback {

    /**
     * Guards the lazy creation in getInstance. Because instance is volatile, the double-checked
     * read sees a fully built object.
     */
    private static final Object lock = new Object();
    @Nullable private static volatile PromotionRunner instance;

    /**
     * Slot for the presenter of a regular promotion or walkthrough step. It is separate from
     * launcherView, so hiding one leaves the other on screen.
     */
    @Nullable private PromotionPresenter activeView;
    @Nullable private PromotionPresenter launcherView;
    @Nullable private WalkthroughPlayer walkThrough;
    @Nullable private ABBI.WMCampaignInfoListener campaignListener;
    /**
     * A walkthrough that startWalkThrough deferred because activeView was showing. decideCampaign
     * retries it on a later pass once activeView is null.
     */
    @Nullable private PromotionSteps pendingWalkthrough;
    @Nullable private String triggerData;

    @Nullable private WMPromotionObject currentPromotion;
    /**
     * Zero means nothing is pending, as tested by hasPendingPromotion. It is reset only after a
     * successful presentation or an exception in tryPresentPending.
     */
    private long pendingPromotionId;
    private long triggerSource;
    @Nullable private StepInfo.StartMode pendingTrigger;
    /**
     * Step to start the next walkthrough from. Null or a negative value means start normally. It
     * is read as a step id for SWT promotions and as a list index for the rest.
     */
    @Nullable private Integer pendingStepId = null;

    /**
     * Starts true, so decideCampaign returns at once until the data-fetched broadcast clears it.
     */
    private AtomicBoolean dataPending = new AtomicBoolean(true);
    /**
     * Set by the configuration-change broadcast. The next decision pass consumes it with a single
     * showPendingPromos call.
     */
    private boolean configChanged = false;
    /**
     * Id of the launcher that tryResumeWalkthrough last presented. Its filter is re-evaluated on
     * each pass while the launcher stays visible.
     */
    private long lastPromotionId;
    /**
     * Set just before a static non-walkthrough promotion is presented. While it is true,
     * tryPresentStatic presents nothing. A CTA, a screen change with an active view,
     * dismissCurrentCampaign or a failure in tryPresentPending clears it.
     */
    private boolean drawingPromotion = false;

    /**
     * The self-rescheduling poll task. Null means polling is off, and nulling it ends the loop
     * after the run in progress.
     */
    @Nullable private Runnable decideTask = null;
    @NonNull private WorkerThread2 decisionQueue;

    @NonNull
    public static PromotionRunner getInstance() {
        PromotionRunner local = instance;
        if (local == null) {
            synchronized (lock) {
                local = instance;
                if (local == null) {
                    local = instance = new PromotionRunner();
                }
            }
        }
        return local;
    }

    /**
     * The queue exists before the bus registration, so a broadcast always has a queue to post to.
     */
    private PromotionRunner() {

        decisionQueue = new WorkerThread2("PPD");
        registerBusEvents();
    }

    private void registerBusEvents() {
        BroadcastBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", "walkme.sdk.SCREEN_CHANGED", "walkme.sdk.PROMOTION_CALL_DISMISS");
    }

    /**
     * Synchronized, so two concurrent calls cannot start two loops. While decideTask is non-null,
     * the call does nothing.
     */
    public synchronized void startPolling() {

        if (decideTask == null) {

            decideTask = new Runnable() {
                @Override
                public void run() {
                    decideCampaign();
                    // This check is what stopPolling relies on: once decideTask is null, the next
                    // run is not scheduled. The delay counts from the end of each pass, so the
                    // period is 1000 ms plus the time decideCampaign takes.
                    if (null != decideTask) {
                        decisionQueue.postDelayed(decideTask, 1000);
                    }
                }
            };
            decisionQueue.post(decideTask);
        }
    }

    public void stopPolling() {

        // The task is cleared before the queue is quit, so a run already in progress sees null and
        // does not try to reschedule.
        decideTask = null;
        decisionQueue.quit();
    }

    /**
     * Marks the requested step, if any, as the selected step and then hands off to
     * startWalkThrough. It returns true whatever startWalkThrough returns, so decideCampaign
     * clears pendingWalkthrough after one attempt.
     */
    private boolean startWalkThroughAt(@NonNull final PromotionSteps promotion){

        if(pendingStepId != null && pendingStepId >= 0){

            // Example: with pendingStepId 3, an SWT promotion looks up the step whose id is 3,
            // while any other walkthrough takes the fourth step (index 3).
            PromotionStep step = promotion.isSWT() ? promotion.getStepById(pendingStepId) : promotion.getStepAt(pendingStepId);
            if (step != null) {
                step.getPromotionEventsData().setStepRole(StepInfo.StepRole.SELECTED_STEP);
            }
        }

        startWalkThrough(promotion, pendingStepId);
        return true;
    }



    /**
     * Returns false in three cases: when a regular view is showing, it dismisses that view and
     * parks the promotion in pendingWalkthrough for a later pass. When a player already exists,
     * the request is ignored. When the player throws, the player is discarded. Only a successful
     * start records the promotion as current.
     */
    public boolean startWalkThrough(PromotionSteps promotion, @Nullable Integer stepId) {

        try {

            if (activeView != null) {

                // dismissCurrentCampaign also stops and nulls any running player, so the deferred
                // start is not blocked by walkThrough on the next pass.
                dismissCurrentCampaign();
                pendingWalkthrough = promotion;
                return false;
            }
            if (walkThrough != null) return false;

            walkThrough = new WalkthroughPlayer(this);

            // check if start from specific step.
            if (stepId != null && stepId >=0){

                walkThrough.playWalkThroughFrom(promotion, stepId);
            } else {

                walkThrough.playWalkThrough(promotion);
            }

            currentPromotion = promotion;

            return true;

        } catch (Exception exception) {

            Logger.logError(" failed to start at step : " + stepId + " with error: " + exception.getMessage());
            walkThrough = null;

            return false;
        }
    }

    /**
     * Acts only when a launcher is on screen and the action is the close action. It removes the
     * launcher from the snapshot so tryResumeWalkthrough will not offer it again, clears the
     * interstitial, and hides the launcher. Errors are logged and not propagated.
     */
    private void handleLauncherClose(@NonNull String actionType, @NonNull WMPromotionObject promotion) {

        try {

            if (launcherView != null && actionType.equals("abbi://close")) {

                PromotionLoader snapshot = PromotionManager.getInstance().getPromoSnapshot();
                if (snapshot != null) {

                    snapshot.removeLauncherPromotion(promotion.getPromotionId());
                }
                PromotionManager.getInstance().clearInterstitialPromo();
                dismissLauncher();
            }

        } catch (Exception ex) {

            Logger.logError("Can't check If Need To Dismiss Launcher, error is: " + ex.getMessage());
        }
    }

    /**
     * Hides and releases the launcher slot. It does nothing when the slot is empty, so repeated
     * calls are harmless.
     */
    private void dismissLauncher() {

        if (launcherView != null) {

            launcherView.hide();
            launcherView = null;
        }
    }

    /**
     * Same pattern as dismissLauncher, for the regular slot.
     */
    private void dismissActiveView() {

        if (activeView != null) {

            activeView.hide();
            activeView = null;
        }
    }

    /**
     * Clears the regular slot, the current promotion, the drawing flag and the walkthrough player.
     * It leaves the launcher on screen.
     */
    public void dismissCurrentCampaign() {

        dismissActiveView();
        currentPromotion = null;
        drawingPromotion = false;

        if (walkThrough != null) {

            walkThrough.stop();
            walkThrough = null;
        }
    }

    public void clearPendingCampaign(){

        pendingWalkthrough = null;
    }

    /**
     * Tears down the current campaign first, then the pooled web views, then the launcher. A
     * failure at any step skips the remaining steps and is only logged.
     */
    public void destroyAll() {

        try {

            dismissCurrentCampaign();
            WebViewPool.getInstance().destroyAll();
            dismissLauncher();

        } catch (Exception e) {

            Logger.logError("failed to destroyAllCampaigns " + e.getMessage());
        }

    }

    @Override
    public void onBroadcast(@NonNull final String a, final Bundle bundle) {

        // Everything is posted to the decision queue so a broadcast is handled between decision
        // passes, never during one. The bundle is not read.
        decisionQueue.post(new Runnable() {
            @Override
            public void run() {

                Logger.logDebug("onBroadcastEvent() run() = called with key: %s", a);

                switch (a) {

                    case "walkme.sdk.PROMOTION_CALL_DISMISS":

                        dismissCurrentCampaign();
                        break;

                    case "walkme.sdk.DATA_FETCHED":

                        dataPending.set(false);
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":

                        Logger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");

                        configChanged = true;
                        dismissActiveView();
                        dismissLauncher();

                        // A running walkthrough redraws its current step after the views are
                        // hidden. With no walkthrough running, PromotionManager is told to mark
                        // its promotions pending, and the configChanged flag makes the next pass
                        // call showPendingPromos.
                        if (null != walkThrough) walkThrough.replayStep();
                        else PromotionManager.getInstance().markPending();

                        break;

                    case "walkme.sdk.SCREEN_CHANGED":

                        Logger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");

                        // The drawing flag is cleared only when an active view existed. The
                        // launcher is always hidden, and a running walkthrough is not stopped
                        // here.
                        if (activeView != null) {
                            activeView.pauseViews();
                            dismissActiveView();
                            drawingPromotion = false;
                        }

                        dismissLauncher();
                        break;

                    default:
                        Logger.logDebug("onBroadcastEvent() called with event: Events.DEFAULT");
                        break;
                }
            }
        });
    }

    /**
     * Runs on the decision queue once per poll, and each early return ends the pass. Launchers are
     * handled first on every pass, even while a walkthrough is playing. A deferred walkthrough
     * comes next, then a running player blocks everything below it. After that come a pending
     * promotion, then a one-shot refresh after a configuration change, and finally static
     * promotions.
     */
    @WorkerThread
    private void decideCampaign() {

        if (dataPending.get()) {

            Logger.logVerbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        tryResumeWalkthrough();

        // if there is a pending Walkthrough.
        if (pendingWalkthrough != null && activeView == null) {

            if (startWalkThroughAt(pendingWalkthrough)) {

                pendingWalkthrough = null;
            }
            return;
        }

        if (walkThrough != null) {

            try {

                Logger.logVerbose("decide() stopped. WalkThrough: " + walkThrough.getPromotionId() + " is running.");
            } catch (Exception e) {

                Logger.logError("" + e.getMessage());
            }
            return;
        }

        // On failure the pending id and step are kept, so the same promotion is retried on the
        // next pass. The pass then continues to the static promotions.
        if (activeView == null && hasPendingPromotion()) {

            boolean didPendingPresented = tryPresentPending();
            if (didPendingPresented) {

                pendingPromotionId = 0;
                pendingStepId = null;
                return;
            }
        }

        if (configChanged) {

            PromotionManager.getInstance().showPendingPromos();
            configChanged = false;
        }

        if (activeView == null) {

            tryPresentStatic();
        }
    }

    private boolean hasPendingPromotion() {

        return pendingPromotionId != 0;
    }

    /**
     * The promotion is looked up in PromotionManager. When the session is connected,
     * SdkDataStore's lookup replaces that result, even if it is null. A missing promotion or
     * trigger returns false and leaves the pending state intact. An exception clears the pending
     * id, step and drawing flag, so a failing id is not retried every second.
     */
    private boolean tryPresentPending() {

        try {

            if (pendingPromotionId == 0) return false;

            WMPromotionObject promotion = PromotionManager.getInstance().getPromo(pendingPromotionId);

            if (SessionStateManager.getInstance().isConnected()) {
                promotion = SdkDataStore.getInstance().findPromotion(pendingPromotionId);
            }

            if (promotion == null || pendingTrigger == null) {

                return false;
            }

            // Tags the promotion with the campaign that triggered it, as given to
            // setPendingPromotion, before it is presented.
            promotion.getPromotionEventsData().setTriggeringCampaignId(triggerSource);
            promotion.getPromotionEventsData().setTriggeringCampaignType(triggerData);

            return presentPromotion(promotion, pendingTrigger);

        } catch (Exception e) {

            Logger.logError("Error: " + e.getMessage());
            pendingPromotionId = 0;
            drawingPromotion = false;
            pendingStepId = null;
            return false;
        }
    }

    /**
     * Walks the snapshot's static list in order, skipping entries over their session cap or
     * failing their filter. The first entry that passes both checks ends the loop. If anything is
     * showing, the session has expired or a drawing is in progress, it returns without removing
     * that entry, and the entry is checked again on a later pass.
     */
    private void tryPresentStatic() {

        WMPromotionObject promotion;
        List<WMPromotionObject> staticPromotions;

        try {

            PromotionLoader snapshot = PromotionManager.getInstance().getPromoSnapshot();
            if (snapshot == null) {

                return;
            }

            staticPromotions = snapshot.getStaticPromotions();
            if (staticPromotions.isEmpty()) {

                return;
            }

            for (int i = 0; i < staticPromotions.size(); i++) {

                promotion = staticPromotions.get(i);
                boolean isUnderSessionLimit = PromotionLimits.isUnderSessionLimit(promotion, ImpressionSampler.getInstance().getState());
                if (!isUnderSessionLimit ) {

                    Logger.logDebug("tried to present campaign " + promotion.getPromotionId() + " but capping is not valid");
                    continue;
                }

                boolean isEvaluationOK = PromotionFilterEvaluator.getInstance().evaluateFilter(promotion.getPromotionId());
                if (!isEvaluationOK) {

                    Logger.logVerboseWithCategory(Logger.LogTag.SEGMENTATION, "tried to present campaign " + promotion.getPromotionId() + " but the evaluation is false");
                    continue;
                }

                boolean isSessionExpired = SdkManager.getInstance().isSessionExpired();

                // make sure that the keyboard is not displayed and nothing else is being presented right now
                if (activeView != null || isSessionExpired || drawingPromotion) {

                    Logger.logDebug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + isSessionExpired + " || mIsInProcessOfDrawingPromotion = " + drawingPromotion);
                    return;
                }

                // Removal happens before presenting, so each static entry is attempted at most
                // once per snapshot. A walkthrough with no steps, or with no first step index, is
                // dropped without playing.
                snapshot.removeStaticPromotion(promotion.getPromotionId());

                if (promotion.isWalkthrough()) {

                    PromotionSteps group = (PromotionSteps) promotion;

                    if (group.getStepCount() > 0 && WalkthroughPlayer.firstStepIndex(group, false) != null) {

                        startWalkThrough(group, null);
                    }

                } else {

                    // Set before presentPromotion, so if a later pass sees the flag it does not
                    // present a second static promotion while this one is being shown.
                    drawingPromotion = true;
                    presentPromotion(promotion, StepInfo.StartMode.STATIC);
                }

                return;
            }

        } catch (Exception e) {

            Logger.logError("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
    }

    /**
     * Manages the launcher slot despite its name. With the slot empty, editing mode re-presents
     * the stored interstitial with its recorded start mode, and otherwise the first launcher whose
     * filter passes is shown and its id remembered. With a launcher showing outside editing mode,
     * a failing filter on the remembered id locks promotions and hides the launcher. Exceptions
     * are swallowed.
     */
    private void tryResumeWalkthrough() {

        try {

            PromotionLoader snapshot = PromotionManager.getInstance().getPromoSnapshot();

            if(snapshot == null) return;

            List<WMPromotionObject> launchers = snapshot.getLauncherPromotions();
            // When connected, the pass continues even with no launchers, so the interstitial can
            // still be shown in editing mode.
            if (launchers.isEmpty() && !SessionStateManager.getInstance().isConnected()) {

                return;
            }

            if (launcherView == null) {

                if (PromotionLimits.isEditingPromotion()) {

                    WMPromotionObject interstitial = PromotionManager.getInstance().getInterstitialPromo();
                    if (interstitial != null) {

                        presentPromotion(interstitial, interstitial.getPromotionEventsData().getStartMode());
                    }
                    return;
                }

                for (int i = 0; i < launchers.size(); i++) {

                    WMPromotionObject promotion = launchers.get(i);

                    if (PromotionFilterEvaluator.getInstance().evaluateFilter(promotion.getPromotionId())) {

                        lastPromotionId = promotion.getPromotionId();
                        presentPromotion(promotion, StepInfo.StartMode.STATIC);
                        return;
                    }
                }

            } else if (!PromotionLimits.isEditingPromotion() && !PromotionFilterEvaluator.getInstance().evaluateFilter(lastPromotionId)) {

                PromotionManager.getInstance().setPromoLocked(true);
                dismissLauncher();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Only records the request; the next decision pass presents it through tryPresentPending. The
     * current campaign is always dismissed, which also stops any walkthrough, so the pending
     * promotion is not blocked by a running player.
     */
    public void setPendingPromotion(long id, StepInfo.StartMode trigger, long triggerSource, String triggerData, @Nullable Integer stepId) {

        this.pendingPromotionId = id;
        this.pendingTrigger = trigger;
        this.triggerSource = triggerSource;
        this.triggerData = triggerData;
        pendingStepId = stepId;

        // API triggered campaign while you are on other campaign there is a cancel effect.
        if (trigger == StepInfo.StartMode.TRIGGER_API && currentPromotion != null && !currentPromotion.isWalkthrough()) {

            PromotionTracker.trackClick(currentPromotion, -1L, "abbi://cancel");
        }

        dismissCurrentCampaign();
    }

    /**
     * Called by the player when a walkthrough starts. sendImpression sends at most one impression
     * per walkthrough object, and the presented notification is sent only when the session is not
     * connected.
     */
    @Override
    public void onStart(@NonNull PromotionSteps group) {

        sendImpression(group);

        if (!SessionStateManager.getInstance().isConnected()) {
            notifyPresented(group);
        }
    }

    @Override
    public void onSkip(PromotionSteps group) {

        if (!SessionStateManager.getInstance().isConnected()) {
            PromotionTracker.incrementDisplayCount(group);
        }
    }

    /**
     * While connected, completion leaves the current campaign in place, and nothing else happens.
     */
    @Override
    public void onComplete(@NonNull PromotionSteps group) {

        if (!SessionStateManager.getInstance().isConnected()) {
            dismissCurrentCampaign();
        }
    }

    @Override
    public void onStepChange(PromotionSteps target, PromotionStep step) {
    }

    /**
     * When not connected, it notifies the listener and then either follows the step's URL or runs
     * the promotion's post actions. The confirmation widget click is tracked in every case,
     * including after an exception.
     */
    @Override
    public void onStepLabel(@NonNull PromotionSteps group, @Nullable String url) {

        try {

            if (!SessionStateManager.getInstance().isConnected()) {

                notifyDismissed(group);

                if (!TextUtils.isEmpty(url)) {

                    handleUrlAction(url, group);

                } else {

                    runPostActions(group);
                }
            }
        } catch (Exception e) {

            Logger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
        }

        PromotionTracker.trackWidgetClick(group, "abbi://ok");
    }

    /**
     * With a view state, automated steps are tapped for the user. Other active states are shown
     * 300 ms later on the main thread. Otherwise the step is shown on its native view if one
     * exists. Every step with a view state has its impression count incremented and tracked, even
     * if showing it failed. Without a view state, only a step of type 2 is tracked and shown.
     */
    @Override
    public void onStepTransition(@NonNull PromotionSteps group, PromotionStep current, @NonNull PromotionStep target, @Nullable ViewState viewState) {

        if (viewState != null) {

            if (target.isAutomationEnabled()) {

                target.getPromotionEventsData().setStepRole(StepInfo.StepRole.AUTOMATE_STEP);
                highlightStepElement(group, target, viewState);

            } else {

                if(viewState.isActive()){
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {


                            showStep(group, viewState);
                        }
                    }, 300L);
                } else {


                    if(viewState.getView() != null){

                        playStepElement(group, viewState);
                    } else {

                        Logger.logError("onMoveFromStepToStepWithElement(): failed to play step !!!");
                    }
                }
            }

            target.getPromotionEventsData().setImpressionCount(target.getPromotionEventsData().getImpressionCount() + 1);

            PromotionTracker.trackStepImpression(group, target, current);

        } else {

            if(target.getStepType() == 2){

                PromotionTracker.trackStepImpression(group, target, current);
                showPromotion(group);
            }
        }
    }

    /**
     * Skipped entirely while automation is paused. After the step's automation delay, on the main
     * thread, the tap point is computed: the centre of the element frame for active states, or the
     * centre of the view's visible rectangle otherwise. It stays at (0,0) when neither is
     * available. The tap is then simulated, after a 600 ms ripple if the step enables it, and the
     * click is recorded with type 5 before the player advances.
     */
    private void highlightStepElement(@NonNull final PromotionSteps group, @NonNull final PromotionStep step, @NonNull final ViewState viewState) {

        if(step.isAutomationPaused() == false){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    try{

                        float x = 0;
                        float y = 0;

                        if(viewState.isActive()){
                            ElementDescription elementDetails = viewState.getState().getData();

                            if(elementDetails != null){
                                ElementInfo desc = elementDetails.getWebElemDesc();

                                if(desc != null){
                                    RectF bounds = desc.getFrame();
                                    if(bounds != null){

                                        x = bounds.centerX();
                                        y = bounds.centerY();
                                    }
                                }
                            }
                        } else {

                            Rect bounds = new Rect();

                            View view = viewState.getView();
                            if(view != null){
                                view.getGlobalVisibleRect(bounds);
                            }

                            // With a null view, the rectangle stays empty, so the tap lands at
                            // (0,0).
                            x = bounds.centerX();
                            y = bounds.centerY();
                        }

                        boolean isWeb = (step.getElement() != null && step.getElement().getData() != null && step.getElement().getData().hasWebElemDesc());
                        // Native elements are tapped through the front root view and web elements
                        // through the root content view. With neither available, nothing is tapped
                        // and the player does not advance.
                        View decorView = !isWeb ? DisplayUtils.getFrontRootView() : DisplayUtils.getRootContentView();
                        if (decorView != null) {

                            if (step.isTapEffectEnabled()) {
                                Activity activity = SdkManager.getInstance().getCurrentActivity();
                                if (activity != null) {

                                    final RippleView ripple = new RippleView(activity, (int) x, (int) y);
                                    // For a web element, the ripple is placed in the content view
                                    // and sized to the element's root container, so the point is
                                    // shifted into that container's coordinates. Example: a point
                                    // at (500, 900) with the container at (0, 200) in the window
                                    // gives (500, 700). The shifted values are also the ones
                                    // passed to the simulated touch below.
                                    if(isWeb == true && viewState.getView() != null){

                                        ViewGroup layout = DisplayUtils.getRootContentView();

                                        View view = DisplayUtils.findRootContainer(viewState.getView());
                                        int[] location = new int[2];
                                        view.getLocationInWindow(location);

                                        x -= location[0];
                                        y -= location[1];

                                        ripple.setCenter((int) x, (int) y);

                                        ripple.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));

                                        if(layout != null){

                                            layout.addView(ripple);
                                        }

                                    } else {
                                        DisplayUtils.addViewToDecor(activity, ripple, true);
                                    }
                                    ripple.startAnimation();

                                    final View view = decorView;
                                    final float finalX = x;
                                    final float finalY = y;
                                    // The ripple is removed, the touch simulated and the player
                                    // advanced together, once the 600 ms ripple animation window
                                    // has passed.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            DisplayUtils.removeViewFromDecor(ripple);

                                            TouchSimulator.simulateTouch(view, finalX, finalY);

                                            if(walkThrough != null){

                                                PromotionTracker.trackStepClick(group, step, walkThrough.getPreviousStep(), 5);

                                                walkThrough.advance();
                                            }
                                        }
                                    }, 600);
                                }
                            } else {
                                TouchSimulator.simulateTouch(decorView, x, y);

                                if (walkThrough != null) {

                                    PromotionTracker.trackStepClick(group, step, walkThrough.getPreviousStep(), 5);
                                    walkThrough.advance();
                                }
                            }
                        }



                    } catch (Exception e){

                        Logger.logError(e.getMessage());
                    }
                }
            }, step.getAutomationDelay());
        }
    }

    @Override
    public void onStepPlayed(PromotionSteps promotion) {

        Logger.logInfo("Trying to play promotion: " + promotion.getPromotionId() + ", step: " + promotion.getCurrentStepId());
    }

    /**
     * Moves the player forward one step. It does nothing when no walkthrough is running.
     */
    public void resetWalkThrough() {

        if (walkThrough != null){

            walkThrough.advance();
        }
    }

    /**
     * A spotlight target is set only when both the current activity and the view exist. The
     * element data and the show happen regardless. Exceptions are logged.
     */
    private void playStepElement(@NonNull PromotionSteps promo, @NonNull ViewState state) {

        try {

            View view = state.getView();
            ElementDescription elementInfo = state.getState().getData();

            Activity activity = SdkManager.getInstance().getCurrentActivity();

            if (activity != null && view != null) {

                promo.setTarget(new SpotlightTarget(activity, view));
            }

            promo.setCurrentStepValue(elementInfo);
            showPromotion(promo);

        } catch (Exception e) {

            Logger.logError(e.toString());
        }
    }

    /**
     * Launchers replace the launcher slot, and everything else replaces the regular slot. The
     * started broadcast and markSeen happen for every promotion. Impression and display count are
     * recorded here only for non-walkthroughs, because walkthroughs send their impression from
     * onStart.
     */
    private void showPromotion(@NonNull WMPromotionObject promotion) {


        if (promotion.isLauncher()) {

            dismissLauncher();

            launcherView = new PromotionPresenter(promotion, this);
            launcherView.show();

        } else {

            dismissActiveView();

            activeView = new PromotionPresenter(promotion, this);
            activeView.show();
        }

            Bundle bundle = new Bundle();
            bundle.putLong("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
            BroadcastBus.getInstance().dispatch("walkme.sdk.KEY_SHOUTOUT_STARTED", bundle);

            if (!promotion.isWalkthrough()) {

                sendImpression(promotion);
                PromotionTracker.incrementDisplayCount(promotion);
            }

            PromotionLimits.markSeen(promotion);
    }

    /**
     * Walkthroughs and launchers send at most one impression per object, using the object's sent
     * flag. Other promotions send one on every call. Failures are ignored.
     */
    private void sendImpression(@NonNull WMPromotionObject promotion){

        try {

            if (promotion.isWalkthrough() || promotion.isLauncher()) {

                if (promotion.wasImpressionSent()) return;
                promotion.setImpressionSent();
            }

            PromotionTracker.trackImpression(promotion);
        } catch (Exception e) {

        }
    }

    /**
     * The target gets the step data when the state carries an element description. A spotlight
     * with the element's frame is added only when that description also has element info and both
     * an activity and a view are present.
     */
    private void showStep(@NonNull PromotionSteps target, @NonNull ViewState state) {

        try {

            Activity activity = SdkManager.getInstance().getCurrentActivity();
            ElementDescription elementInfo = state.getState().getData();

            if (elementInfo != null) {

                target.setCurrentStepValue(elementInfo);

                ElementInfo elementDetails = elementInfo.getWebElemDesc();

                if (elementDetails != null && activity != null && state.getView() != null) {

                    target.setTarget(new SpotlightTarget(activity, state.getView(), elementDetails.getFrame()));
                }
            }

            showPromotion(target);

        } catch (Exception e) {

            Logger.logError(e.toString());
        }
    }

    /**
     * A promotion link dismisses the current campaign and links to the target. If the source has
     * no campaign type, nothing is linked, but the dismissal has already happened. A safe-start
     * link dismisses and routes through the pending-promotion path labelled as SWT. Any other URL
     * is ignored.
     */
    public void handleUrlAction(@NonNull String url, @NonNull WMPromotionObject promotion) {

        if (ClickHandler.isPromotionLink(url)) {

            dismissCurrentCampaign();

            CampaignEnums.CampaignType campaignType = promotion.getCls();
            if (campaignType != null) {

                ClickHandler.linkPromotion(url, StepInfo.StartMode.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), campaignType.getDisplayName());
            }

        } else if (ClickHandler.isSafeStartLink(url)) {

            dismissCurrentCampaign();

            ClickHandler.handlePendingPromotion(url, StepInfo.StartMode.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), CampaignEnums.CampaignType.SWT.getDisplayName());
        }
    }

    /**
     * Runs 500 ms later on an AsyncExecutor thread, not the decision queue. Every post action
     * whose action is SAFE_START and that has a CTA is passed to handleUrlAction. Afterwards, if
     * the running player belongs to this walkthrough, its reference is dropped so decideCampaign
     * stops treating a walkthrough as running.
     */
    public void runPostActions(@Nullable final WMPromotionObject promotion) {

        AsyncExecutor.executeParallelDelay(new Runnable() {
            @Override
            public void run() {
                try {

                    if (promotion != null) {

                        for (int i = 0; i < promotion.getActions().size(); i++) {

                            PromotionAction action = promotion.getActions().get(i);
                            if (action.getType() != null && action.getType().equals("post_action")) {

                                long promotionId = promotion.getPromotionId();
                                String actionTitle = action.getAction();

                                if (actionTitle != null && actionTitle.equals("SAFE_START")) {

                                    String ctaPostAction = action.getCallToAction();
                                    Logger.logInfo("Campaign %s has post action CTA %s", promotionId, ctaPostAction);
                                    if (ctaPostAction != null) {

                                        handleUrlAction(ctaPostAction, promotion);
                                    }
                                }
                            }
                        }

                        if (walkThrough != null && promotion.isWalkthrough() && promotion.getPromotionId() == walkThrough.getPromotionId()) {
                            walkThrough = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        }, 500L);
    }

    /**
     * Fires only with a listener registered, a non-null user JSON and a last CTA on the promotion.
     * The attribute maps are copied into new HashMaps before being handed to the listener.
     */
    private void notifyDismissed(@NonNull WMPromotionObject promotion) {

        if (campaignListener != null) {

            JSONObject attributes = UserData.getInstance().toJson();
            if (attributes != null && promotion.getLastCta() != null) {

                WMCampaignInfo info = new WMCampaignInfo(attributes, promotion.getLastCta(), String.valueOf(promotion.getLastCtaId()), String.valueOf(promotion.getPromotionId()), new HashMap(UserData.getInstance().getAttributes().getExtraAttributes()), new HashMap(UserData.getInstance().getAttributes().getAttributesMap()));
                campaignListener.onCampaignDismissed(info);
            }
        }
    }

    /**
     * Unlike notifyDismissed, this does not require the user JSON to be non-null, and it sends no
     * CTA fields.
     */
    private void notifyPresented(@NonNull WMPromotionObject promotion) {

        if (campaignListener != null) {

            JSONObject attributes = UserData.getInstance().toJson();

            WMCampaignInfo info = new WMCampaignInfo(attributes, null, null, String.valueOf(promotion.getPromotionId()), new HashMap(UserData.getInstance().getAttributes().getExtraAttributes()), new HashMap(UserData.getInstance().getAttributes().getAttributesMap()));
            campaignListener.onCampaignPresented(info);
        }
    }

    /**
     * Records the start mode first, so later tracking sees it. Walkthroughs return whether they
     * started. A launcher is stored as the interstitial. Any other promotion is stored with
     * setLauncherPromo and becomes the current promotion. Non-walkthroughs are then shown and
     * return true.
     */
    public boolean presentPromotion(@NonNull WMPromotionObject promotion, StepInfo.StartMode triggerType) {

        promotion.getPromotionEventsData().setStartMode(triggerType);

        if (promotion.isWalkthrough()) {

            boolean didStart = startWalkThroughAt((PromotionSteps) promotion);
            // A first-time walkthrough that was not started falls back to starting at index 0.
            if (!didStart && promotion.getPromotionEventsData().isFirstTime()) {

                didStart = startWalkThrough((PromotionSteps) promotion, 0);
            }

            return didStart;
        }

        if (promotion.isLauncher()) {

            PromotionManager.getInstance().setInterstitialPromo(promotion);

        } else {

            PromotionManager.getInstance().setLauncherPromo(promotion);
            this.currentPromotion = promotion;
        }

        if (!SessionStateManager.getInstance().isConnected()) {

            notifyPresented(promotion);
        }
        showPromotion(promotion);

        return true;
    }

    /**
     * Attaches only to the player that exists now. With no player, the listener is not kept, and a
     * later player will not receive it.
     */
    public void setWalkThroughListener(WalkthroughPlayer.WalkthroughListener listener) {

        if (walkThrough != null) {
            walkThrough.addListener(listener);
        }
    }

    @Nullable
    public WMPromotionObject getCurrentPromotion() {

        return this.currentPromotion;
    }

    @Override
    public void onShown() {

    }

    /**
     * Called when the user hits a CTA. It clears the drawing flag and resets widget state, then
     * ClickHandler resolves the CTA to one of the four callbacks below.
     */
    @Override
    public void onCtaTriggered(@NonNull final WMPromotionObject promotion, String cta, final long ctaId) {

        drawingPromotion = false;

        PromotionLimits.resetWidgets(promotion);

        ClickHandler.handleClick(ctaId, cta, promotion, new ClickHandler.ClickCallback() {
            @Override
            public void onPrevStep() {

                // Going back records a step click of type 0, hides the step's view and moves the
                // player back. Non-walkthroughs ignore this callback.
                if (promotion.isWalkthrough()) {

                    try {

                        if (walkThrough != null) {
                            PromotionTracker.trackStepClick((PromotionSteps) promotion, walkThrough.getCurrentStep(), walkThrough.getPreviousStep(), 0);
                        }
                    } catch (Exception e){
                    }

                    dismissActiveView();
                    if (walkThrough != null) {

                        walkThrough.goBack();
                    }
                }
            }

            @Override
            public void onStep() {

                if (promotion.isWalkthrough()) {

                    try {

                        if (walkThrough != null) {
                            PromotionSteps group = (PromotionSteps) promotion;
                            PromotionStep step = walkThrough.getCurrentStep();
                            if (step != null) {
                                // Type 1 is recorded when the step was already marked clicked,
                                // otherwise type 0. Tracking failures are ignored so the advance
                                // still happens.
                                int widgetType = step.getPromotionEventsData().isClicked() ? 1 : 0;
                                PromotionTracker.trackStepClick(group, step, walkThrough.getPreviousStep(), widgetType);
                            }
                        }
                    } catch (Exception e){
                    }

                    dismissActiveView();
                    if (walkThrough != null) {

                        walkThrough.advance();
                    }
                }
            }

            @Override
            public void onLinkClicked(@NonNull String action) {

                try {

                    if (promotion.isWalkthrough() && walkThrough != null) {
                        PromotionTracker.trackStepClick((PromotionSteps) promotion, walkThrough.getCurrentStep(), walkThrough.getPreviousStep(), 0);
                    }
                } catch (Exception e) {

                    Logger.logError("Failed to send Step Clk " + e.getMessage());
                }

                // A link keeps the walkthrough running and only hides the regular view. The
                // listener is notified only for shoutouts, native surveys and launchers.
                PromotionTracker.trackClick(promotion, ctaId, action);
                dismissActiveView();

                if (campaignListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher())) {
                    notifyDismissed(promotion);
                }
            }

            @Override
            public void onClickHandled(@NonNull String action) {

                try {

                    if (promotion.isWalkthrough() && walkThrough != null) {
                        PromotionTracker.trackStepClick((PromotionSteps) promotion, walkThrough.getCurrentStep(), walkThrough.getPreviousStep(), 0);
                    }
                } catch (Exception e) {

                    Logger.logError("Failed to send Step Clk " + e.getMessage());
                }

                if (launcherView != null) {
                    handleLauncherClose(action, promotion);
                }

                // Ends the whole current campaign, including any walkthrough. The launcher is
                // hidden only by the close action, through handleLauncherClose.
                dismissCurrentCampaign();
                PromotionTracker.trackClick(promotion, ctaId, action);

                PromotionLoader snapshot = PromotionManager.getInstance().getPromoSnapshot();
                // The never and maybe actions remove the promotion from the static list only when
                // this was not its first time. Otherwise it stays eligible for a later pass.
                if (snapshot != null && !promotion.getPromotionEventsData().isFirstTime()
                        && (action.equals("abbi://never") || action.equals("abbi://maybe"))) {
                    snapshot.removeStaticPromotion(promotion.getPromotionId());
                }

                if (campaignListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher())) {
                    notifyDismissed(promotion);
                }
            }
        });
    }

    public void setCampaignListener(ABBI.WMCampaignInfoListener listener) {

        this.campaignListener = listener;
    }

    public boolean hasActiveView() {

        return activeView != null;
    }

    /**
     * Step positions are indexes in the walkthrough's step list, and indexOf gives -1 for a step
     * not in the list. Both are null for non-walkthroughs or when no player is running.
     */
    public void trackStepShown(@NonNull WMPromotionObject promotion, final int slidesViewed, final int totalSlides, final int slidesSkipped){

        Integer currentActiveStep = null;
        Integer previousStep = null;

        if(promotion.isWalkthrough() == true) {

            PromotionSteps group = (PromotionSteps) promotion;

            if(walkThrough != null){

                currentActiveStep = group.getSteps().indexOf(walkThrough.getCurrentStep());
                previousStep = group.getSteps().indexOf(walkThrough.getPreviousStep());
            }
        }

        PromotionTracker.trackSlideImpression(promotion, currentActiveStep, previousStep, slidesViewed, totalSlides, slidesSkipped);
    }

    /**
     * Same step resolution as trackStepShown, but reported as a slide click rather than an
     * impression.
     */
    public void trackStepEnd(@NonNull WMPromotionObject promotion, final int slidesViewed, final int totalSlides, final int slidesSkipped){


        Integer currentActiveStep = null;
        Integer previousStep = null;

        if(promotion.isWalkthrough() == true) {

            PromotionSteps group = (PromotionSteps) promotion;

            if(walkThrough != null){

                currentActiveStep = group.getSteps().indexOf(walkThrough.getCurrentStep());
                previousStep = group.getSteps().indexOf(walkThrough.getPreviousStep());
            }
        }

        PromotionTracker.trackSlideClick(promotion, currentActiveStep, previousStep, slidesViewed, totalSlides, slidesSkipped);
    }

    public boolean hasLauncher(){

        return launcherView != null;
    }

    /**
     * When the presenter reports it was hidden, the slot is released and a running walkthrough
     * redraws its current step.
     */
    @Override
    public void onHidden() {

        dismissActiveView();
        if (walkThrough != null) {

            walkThrough.replayStep();
        }
    }
}
