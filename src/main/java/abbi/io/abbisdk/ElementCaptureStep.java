/*
 * Records one element for a walkthrough being edited, then opens the step editor. A capture comes
 * either from the cached navigator result when the view opens, or from the mapper's onElementReady
 * callback, and both paths go to recordCapture, which builds a WalkthroughElement for a plain view
 * or a web element. For a smart walkthrough (isSWT) the step is saved through saveSwtStep and a
 * screenshot may be stored in snapshots; otherwise saveStep replaces or inserts it in the step
 * list. The snapshots map goes with each EditWalkthroughPresenter opened here, and the mapper
 * starts on register and bubble collapse and stops on unregister and expand.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ElementCaptureStep extends BaseSdkView implements CaptureViewMapper.CaptureCallback,BubbleController,CaptureCallbacks {


    /**
     * stepIndex is the step being edited, and editMode selects what a save does: in saveStep 1
     * replaces the step and 2 or 3 insert a new one, while saveSwtStep only stores anything for 1.
     */
    private int stepIndex = 0, editMode;
    /**
     * Position used by saveStep modes 2 and 3 for the new step.
     */
    private int insertIndex = 0;
    private PromotionSteps walkThru;
    private CaptureViewMapper controller;
    /**
     * Screenshot bytes keyed by the step index as a string.
     */
    private HashMap<String,byte[]> snapshots = new HashMap<>();

    @Override
    public void start() {
        runAction(BubbleStates.textState(true,"Capturing Element",true));
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void finish() {
    }

    public ElementCaptureStep(@NonNull ComponentHolder componentHolder,
                       PromotionSteps walkThru,
                       int index, int insertIndex,
                       int editMode,@Nullable HashMap<String,byte[]> mediaData) {
        super(componentHolder);
        controller = new CaptureElementMapper(this);
        this.stepIndex = index;
        this.insertIndex  = insertIndex;
        this.editMode = editMode;
        this.walkThru = walkThru;
        // A non-null mediaData map is used directly rather than copied, so screenshots put here
        // also appear in the caller's map.
        if(mediaData!=null)
            this.snapshots = mediaData;
    }

    @Override
    public void register() {
        super.register();
        // The mapper starts before the readiness check, so it runs even when the listeners below
        // are not installed.
        controller.onStart();
        if(isSdkReady()) {
            sdkContext.getCache().setBubbleClickListener((BubbleController) this);
            sdkContext.getCache().setPreciseCaptureListener((CaptureCallbacks) this);
            runAction(BubbleStates.textState(false,"Capture step",true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        controller.onStop();
        controller.setCallback(null);
    }

    @Override
    public void open() {
        super.open();
        // When capture is blocked the view goes back to the power mode menu instead of recording.
        if(DisplayUtils.isCaptureBlocked())
            setActiveView(new PowerModeMenuAction(sdkContext));
        else {
            // A precise selection already cached with both a step and a view is recorded at once;
            // otherwise nothing happens until the mapper reports an element.
            StepNavigator navigator = sdkContext.getCache().getResult();
            if (navigator != null && navigator.getCurrentStep()!=null && navigator.getCurrentView()!=null) {
                recordCapture(navigator.getCurrentStep(),navigator.getCurrentView());
            }

        }
    }

    @Override
    public void setExpanded(boolean value) {
        super.setExpanded(value);
        runAction(BubbleStates.bubbleState(value));
        // The mapper runs only while the bubble is collapsed.
        if(value) {
            controller.onStop();
        } else {
            controller.onStart();
        }
    }

    @Override
    public void close() {
        super.close();
        // With any edited steps the user returns to the editor at stepIndex; otherwise to the
        // preview.
        if(walkThru.countEditedSteps() > 0) {
            setActiveView(new EditWalkthroughPresenter(sdkContext, walkThru, stepIndex, false,snapshots));
        } else {
            setActiveView(new PreviewPresenter(sdkContext, walkThru, stepIndex));
        }
    }

    @Override
    public void onElementReady(@Nullable ElementDescription desc, View view) {

        // A WebView with a web element description is highlighted at the element's frame; every
        // other case uses the view's whole rectangle on screen.
        RectF r = view instanceof WebView ? (desc!=null && desc.getWebElemDesc()!=null ? desc.getWebElemDesc().getFrame(): DisplayUtils.getViewRectOnScreen(view)) : DisplayUtils.getViewRectOnScreen(view);
        showOverlay(r);
        removeOverlayDelayed(100);
        recordCapture(desc, view);
    }

    @Override
    public void onDataReady(@Nullable ArrayList<WalkthroughElement> steps, HashMap<String, byte[]> mediaDatas) {
    }

    @Override
    public void onCaptureFailed()
    {
        runAction(BubbleStates.textState(false,"Couldn't Capture",false));
        // The handler uses the calling thread's looper, so this must run on a thread that has one;
        // after 1000 ms the bubble goes back to the normal "Capture step" text.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runAction(BubbleStates.textState(false,"Capture step",true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureStarted()
    {

    }

    private void recordCapture(@Nullable ElementDescription desc, View view) {

        try {
            // Without a current activity the capture is dropped silently.
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            WalkthroughElement step;
            if (activity == null) {
                return;
            }
            // A WebView capture needs the web element description; without it the capture is
            // dropped rather than recording the whole WebView.
            if (view instanceof WebView) {
                if(desc == null)
                    return;
                ElementInfo webElemDesc = desc.getWebElemDesc();
                if(webElemDesc == null) {
                    return;
                }
                step = new WalkthroughElement((WebView) view, activity, webElemDesc, webElemDesc.getType(),
                        webElemDesc.getLabel());
            } else {
                step = new WalkthroughElement(view, activity);
            }
            String caption = DisplayUtils.getViewLabel(view);
            // Null or empty labels become "" so the caption is never null.
            if (TextUtils.isEmpty(caption))
                caption = "";
            boolean isPrivacyStepOnly =false;
            if(walkThru.isSWT()) {
                AdConfig adConfig = SdkManager.getInstance().getAppData();
                // A screenshot of the view's screen area is stored under stepIndex unless the
                // screenshot mode is "off" or no app config is loaded; a null screenshot leaves
                // any earlier entry in place.
                if (adConfig != null && !adConfig.getScreenshotMode().equals("off")) {
                byte[] screenshot = JsonUtils.takeScreenshot(DisplayUtils.getViewRectOnScreen(view));
                if(screenshot!=null)
                    snapshots.put(String.valueOf(stepIndex),screenshot);
                }
               // The returned flag is true only when a pending step became a promotion step, and
               // it is passed on to the editor.
               isPrivacyStepOnly =  saveSwtStep(step,stepIndex,editMode,caption);
                setActiveView(new EditWalkthroughPresenter(sdkContext, walkThru, stepIndex, isPrivacyStepOnly,snapshots));
            }
            else {
                // saveStep returns the index the editor should select, which depends on the mode
                // case taken.
                int selectedIndex = saveStep(step, insertIndex,editMode,caption);
                setActiveView(new EditWalkthroughPresenter(sdkContext, walkThru, selectedIndex, false,snapshots));
            }
        }
        catch (Exception ex)
        {
            // Any exception is only logged and no new view is opened.
            Logger.logError(ex.getLocalizedMessage());
        }
    }

    private boolean saveSwtStep(@NonNull WalkthroughElement step, Integer stepId, int mode, String caption) {
        boolean isPrivacyStepOnly = false;
        try {
            // Smart walkthrough steps are looked up by id; if stepIndex has no entry nothing is
            // saved and false is returned.
            HashMap<Integer,PromotionStep> steps = walkThru.getStepsById();

            PromotionStep oldStepCopy = steps.get(stepIndex);
            if(oldStepCopy==null)
                return false;

            // Mode 1 replaces an existing step, so the old swipe settings, action, skippable and
            // dismiss-on-any-tap flags are copied onto the new element.
            if (mode == 1)
                copyStepDetails(step, oldStepCopy);

            // The new step is built from the old one plus the captured element and caption; for
            // modes other than 1 it is built but never stored and no toast is shown.
            PromotionStep testStep = new PromotionStep(oldStepCopy, step, caption, mode);
            testStep.setState(mode);

            String toastMessage = null;
            switch (mode) {
                case 1:
                    // Both elements must exist or the entry is not replaced; here the values go
                    // onto the new step's element, and the action is taken as it is, without the
                    // pending check in copyStepDetails.
                    if (oldStepCopy.getElement() != null && testStep.getElement() != null) {
                        if (oldStepCopy.getElement().isSwipeAction()) {
                            testStep.getElement().setSwipeDirection(oldStepCopy.getElement().getSwipeDirection());
                            testStep.getElement().setSwipeSensitivity(oldStepCopy.getElement().getSwipeSensitivity());
                        }
                        testStep.getElement().setAction(oldStepCopy.getElement().getAction());
                        testStep.getElement().setSkippable(oldStepCopy.getElement().isSkippable());
                        testStep.getElement().setDismissOnAnyTap(oldStepCopy.getElement().isDismissOnAnyTap());
                        steps.put(stepId,testStep);
                        // A pending step becomes a promotion step of type 1 when it has a tooltip
                        // component and 0 otherwise; only this path reports the step as newly
                        // captured.
                        if (testStep.getCls() == CampaignEnums.CampaignType.PENDING) {
                            testStep.setCls(CampaignEnums.CampaignType.PROMOTION);
                            testStep.setStepType(testStep.hasTooltipComponent()
                                    ? 1
                                    : 0);
                            toastMessage = "Step captured";
                            isPrivacyStepOnly = true;
                        } else {
                            toastMessage = "Step Modified";
                        }
                    }
                    break;
            }

            // A null message, left when mode is not 1 or an element is missing, shows nothing.
            showToast(toastMessage);

        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }
        return isPrivacyStepOnly;
    }
    /**
     * Copies behaviour settings from the old step onto the new element; nothing happens if either
     * argument or the old element is null.
     */
    private void copyStepDetails(@Nullable WalkthroughElement step1,
                                 @Nullable PromotionStep step2) {
        if (step1 == null || step2 == null || step2.getElement() == null) {
            return;
        } // note step2 is older copy

        if (step2.getElement().isSwipeAction()) {
            step1.setSwipeDirection(step2.getElement().getSwipeDirection());
            step1.setSwipeSensitivity(step2.getElement().getSwipeSensitivity());
        }

        // The action is copied only when it is set and not "pending", so an unresolved action is
        // never carried over here.
        if (step2.getElement().getAction() != null && !step2.getElement().getAction().equals("pending")) {
            step1.setAction(step2.getElement().getAction());
        }

        step1.setSkippable(step2.getElement().isSkippable());
        step1.setDismissOnAnyTap(step2.getElement().isDismissOnAnyTap());
    }
    /**
     * Replaces or inserts a step in the regular step list, with stepIdx as the mode, and returns
     * the index the editor should select.
     */
    private int saveStep(@NonNull WalkthroughElement step, int index, int stepIdx,String caption) {
        try {
            List<PromotionStep> steps = walkThru.getSteps();
            // If no step in the list has type 0 or 1, the step at stepIndex is kept as the
            // template. An out-of-range stepIndex throws, which is caught below and leaves index
            // unchanged.
            PromotionStep oldStepCopy = steps.get(stepIndex);

            // treat previous step as 0th or first step
            if(!oldStepCopy.isStepTypeZeroOrOne()) {
                for(PromotionStep item : steps) {
                    if(item.isStepTypeZeroOrOne()) {
                        oldStepCopy = item;
                        break;
                    }
                }
            }

            if (stepIdx == 1)
                copyStepDetails(step, oldStepCopy);

            PromotionStep testStep = new PromotionStep(oldStepCopy, step, caption, stepIdx);
            testStep.setState(stepIdx);
            String toastMessage = null;
            switch (stepIdx) {
                case 1:
                    if (oldStepCopy.getElement() != null && testStep.getElement() != null) {
                        if (oldStepCopy.getElement().isSwipeAction()) {
                            testStep.getElement().setSwipeDirection(oldStepCopy.getElement().getSwipeDirection());
                            testStep.getElement().setSwipeSensitivity(oldStepCopy.getElement().getSwipeSensitivity());
                        }
                        testStep.getElement().setAction(oldStepCopy.getElement().getAction());
                        testStep.getElement().setSkippable(oldStepCopy.getElement().isSkippable());
                        testStep.getElement().setDismissOnAnyTap(oldStepCopy.getElement().isDismissOnAnyTap());

                        // Mode 1 overwrites the step at stepIndex in place and returns index as it
                        // was passed in.
                        steps.set(stepIndex, testStep);
                        toastMessage = "Step Modified";
                    }
                    break;
                case 2:
                    testStep.setAutomationEnabled(false);
                    // A negative position is clamped: index -1 inserts at the front and 0 is
                    // returned.
                    if (index < 0)
                        index = 0;
                    steps.add(index, testStep);
                    toastMessage = "Step Added";
                    break;
                case 3:
                    testStep.setAutomationEnabled(false);
                    // A position past the end appends. The returned index is one less than the
                    // given one: index 2 on a list of 4 inserts at position 2 and returns 1.
                    if (index > steps.size())
                        steps.add(testStep);
                    else
                        steps.add(index, testStep);
                    toastMessage = "Step Added";
                    index = index - 1;
                    break;
            }

            showToast(toastMessage);

        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());

        }
        // On an exception the returned index is whatever it held when the failure happened.
        return index;
    }

    private void showToast( @Nullable String text)
    {
        if(text != null) {
            Toast toast = Toast.makeText(SdkManager.getInstance().getCurrentActivity(), text, Toast.LENGTH_SHORT);
            // The toast is centred and raised by a sixth of the screen height, for example 320 on
            // a screen 1920 high.
            toast.setGravity(Gravity.CENTER, 0, -(DisplayUtils.getScreenSize().y / 6));
            toast.show();
        }
    }

}
