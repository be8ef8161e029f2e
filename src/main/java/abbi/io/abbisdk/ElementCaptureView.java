/*
 * Power-mode screen that lets the user pick an on-screen element and passes it to the save screen.
 * On register it starts a CaptureElementMapper, installs this view as the cache's bubble-click and
 * precise-capture listener, and shows a "Capturing Element" bubble. The mapper reports a chosen
 * element through onElementReady, while open() captures the current step's element directly unless
 * capture is blocked. captureElement builds a CampaignRecord, either new or copied from the stored
 * step in recapture mode, may screenshot the element's bounds, and switches to an
 * EditSaveController.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementCaptureView extends BaseSdkView implements CaptureViewMapper.CaptureCallback, CaptureCallbacks {

    /**
     * Mapper whose callback is this view. It is started on register and on bubble collapse, and
     * stopped on expand and on unregister, where its callback is also cleared.
     */
    private CaptureViewMapper elementSelector;

    @Nullable
    private String elementKey;
    /**
     * When true, captureElement copies the stored step found by elementKey instead of creating a
     * new record.
     */
    private boolean reuseCapture = false;

    /**
     * Screenshots keyed by element key, or "1" when there is none. The whole map goes to the save
     * screen, and it keeps entries from earlier captures made by this view.
     */
    private HashMap<String /*Element Key*/, byte[] /*Screen Shot Data*/> screenshotBytes = new HashMap<String, byte[]>();

    public ElementCaptureView(ComponentHolder session) {
        super(session);
        elementSelector = new CaptureElementMapper(this);
    }

    public ElementCaptureView(ComponentHolder session, @Nullable String stepKey, boolean recapture) {
        super(session);
        this.elementSelector = new CaptureElementMapper(this);
        this.elementKey = stepKey;
        this.reuseCapture = recapture;
    }

    @Override
    public void register() {
        super.register();
        elementSelector.onStart();
        if (isSdkReady()) {
            sdkContext.getCache().setBubbleClickListener(this);
            sdkContext.getCache().setPreciseCaptureListener(this);
            runAction(BubbleStates.textState(false, "Capturing Element", true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        elementSelector.onStop();
        elementSelector.setCallback(null);
    }

    @Override
    public void open() {
        super.open();
        if (DisplayUtils.isCaptureBlocked()) {
            setActiveView(new PowerModeMenuAction(sdkContext));
        }
        else {
            StepNavigator result = sdkContext.getCache().getResult();
            // Captures only when the step exists and has either a native view or a web element
            // description; otherwise open() leaves things as they are.
            if (result != null && result.getCurrentStep() != null && (result.getCurrentView() != null || result.getCurrentStep().hasWebElemDesc())) {

                // Take element name and bounds from the current step.
                String name = "";
                RectF bounds = new RectF();
                if (result.getCurrentStep() != null && result.getCurrentStep().getWebElemDesc() != null) {
                    name = result.getCurrentStep().getWebElemDesc().getLabel();
                    bounds = result.getCurrentStep().getWebElemDesc().getFrame();
                }
                else {
                    name = result.getCurrentView() != null ? DisplayUtils.getViewName(result.getCurrentView()) : "";
                    bounds = result.getCurrentView() != null ? DisplayUtils.getViewRectOnScreen(result.getCurrentView()) : new RectF();
                }
                captureElement(result.getCurrentStep(), name, bounds);
            }
        }
    }

    /**
     * Element selection stops while the bubble is expanded and resumes when it collapses.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        runAction(BubbleStates.bubbleState(expanded));
        if (expanded) {
            elementSelector.onStop();
        }
        else {
            elementSelector.onStart();
        }
    }

    @Override
    public void close() {
        super.close();
        setActiveView(new PowerModeMenuAction(sdkContext));
    }

    @Override
    public void start() {
        runAction(BubbleStates.textState(true, "Capturing Element", true));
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

    /**
     * saveMode stays 0 for a new record and becomes 3 in recapture mode. In recapture mode, a
     * missing stored step makes this return with no view change, and the stored campaign's name
     * replaces the passed name.
     */
    private void captureElement(@NonNull ElementDescription element, @Nullable String elementName, RectF bounds) {
        CampaignRecord campaignRecord = null;
        int saveMode = 0;
        try {
            if (reuseCapture) {

                ElementListItem originalItem = SdkDataStore.getInstance().findStepById(elementKey);
                CampaignRecord originalCampaign = (elementKey != null && originalItem != null) ? originalItem.getElement() : null;

                if (originalCampaign != null) {
                    // recapture mode
                    saveMode = 3;

                    campaignRecord = new CampaignRecord(originalCampaign);
                    campaignRecord.setData(element);
                    elementName = campaignRecord.getName();
                } else {
                    return;
                }
            }
            else {
                campaignRecord = new CampaignRecord();
                campaignRecord.setData(element);
            }

            AdConfig appData = SdkManager.getInstance().getAppData();
            // A screenshot is taken unless the app data's screenshot mode is "off"; with no app
            // data, none is taken.
            if (appData != null && !appData.getScreenshotMode().equals("off")) {
                screenshotBytes.put(TextUtils.isEmpty(elementKey) ? "1" : elementKey, JsonUtils.takeScreenshot(bounds));
            }

            EditSaveController saveAction = new EditSaveController(sdkContext, element.toJson().toString(), elementName, saveMode, campaignRecord, screenshotBytes);
            setActiveView(saveAction);
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onElementReady(@Nullable ElementDescription elementInfo, View focusedView) {
        if (elementInfo == null) {
            return;
        }
        // Web elements are named by their label and native views by DisplayUtils; a null name
        // becomes "".
        String elementName = elementInfo.getWebElemDesc() != null ? elementInfo.getWebElemDesc().getLabel() : DisplayUtils.getViewName(focusedView);
        captureElement(elementInfo, elementName != null ? elementName : "", DisplayUtils.getViewRectOnScreen(focusedView));
    }

    @Override
    public void onDataReady(@Nullable ArrayList<WalkthroughElement> webElems, HashMap<String, byte[]> screenshots) {
    }

    /**
     * Shows "Couldn't Capture" for 1000 ms, then restores the capturing text. The delay runs on
     * the calling thread's looper.
     */
    @Override
    public void onCaptureFailed() {
        runAction(BubbleStates.textState(false, "Couldn't Capture", false));
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runAction(BubbleStates.textState(false, "Capturing Element", true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureStarted() {

    }

}
