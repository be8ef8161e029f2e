/*
 * Runs a walkthrough recording session from the floating bubble. The capture mapper reports each
 * picked element to onElementReady, which updates the caption and highlights the element, while
 * the precise-capture callbacks stop, reset and finish send power mode events, and finish hands
 * the selected view to the mapper as a captured element. Collected elements arrive in onDataReady,
 * which turns them into JSON and opens EditSaveController, or returns to the menu when there are
 * none. The flags stepCaptured, selectionPointerOn and paused carry state between these callbacks,
 * and smartWalkThru picks the bubble labels and the save mode.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkThruCaptureStep extends BaseSdkView implements CaptureViewMapper.CaptureCallback,BubbleController,CaptureCallbacks{

    private CaptureViewMapper captureController;
    /**
     * Latest element label shown in the bubble; never null.
     */
    private String caption = "";
    /**
     * Set while an approved precise selection is in use; it suppresses the overlay in
     * onElementReady until onCaptureStarted clears it.
     */
    private boolean selectionPointerOn = false;
    /**
     * Becomes true once an element is picked or approved, and is passed to every bubble state.
     */
    private boolean stepCaptured = false;
    /**
     * True while the bubble is expanded.
     */
    private boolean paused = false;
    /**
     * Chooses the "Smart Walk-Thru" labels and save mode 6 instead of 1.
     */
    private boolean smartWalkThru = false;
    public WalkThruCaptureStep(ComponentHolder componentHolder, boolean smartWalkThru) {
        super(componentHolder);

        captureController = new CaptureViewsMapper2(this);
        this.smartWalkThru = smartWalkThru;

    }

    @Override
    public void register() {
        super.register();
        captureController.onStart();
        if(isSdkReady()) {
            sdkContext.getCache().setBubbleClickListener((BubbleController) this);
            sdkContext.getCache().setPreciseCaptureListener((CaptureCallbacks) this);
            runAction(BubbleStates.captureState(stepCaptured,false, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",9,true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        captureController.onStop();
        captureController.setCallback(null);
    }

    @Override
    public void open() {
        super.open();
        // Tapping the bubble ends the capture: the mapper hands its steps to onDataReady. While
        // expanded the mapper is stopped, so this is skipped until the bubble collapses again.
        if(!paused)
            captureController.dismiss();
    }

    @Override
    public void setExpanded(boolean expanded) {

        super.setExpanded(expanded);
        paused = expanded;
        if(expanded) {
            runAction(BubbleStates.bubbleState(true));
            // The mapper stops while the bubble is expanded and restarts on collapse, after the
            // bubble shows the capture text again.
            captureController.onStop();
        } else {
            runAction(BubbleStates.captureState(stepCaptured,false, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",9,true));
            captureController.onStart();
        }
    }

    @Override
    public void close() {
        super.close();
        setActiveView(new PowerModeMenuAction(sdkContext));
    }

    @Override
    public void start() {
        runAction(BubbleStates.captureState(stepCaptured,false, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",11,true));
    }

    @Override
    public void stop()
    {
        try{
            JSONObject data = new JSONObject();
            // Reports the start of a precise capture; a failed event send is only logged and the
            // bubble still updates.
            data.put("action", "precise_started");
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
        } catch (Exception ex)
        {
            Logger.logError(ex.getMessage());
        }
        runAction(BubbleStates.captureState(stepCaptured,false, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",9,true));
    }

    @Override
    public void reset() {
        try{
            JSONObject data = new JSONObject();
            // Reports the precise capture as canceled, then redraws the bubble.
            data.put("action", "precise_canceled");
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
        } catch (Exception ex)
        {
            Logger.logError(ex.getMessage());
        }
        runAction(BubbleStates.captureState(stepCaptured,true, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",8,true));
    }

    @Override
    public void finish() {
        try {

            JSONObject data = new JSONObject();
            data.put("action", "approve_selection");
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
            stepCaptured = true;
            final StepNavigator stepNavigator = sdkContext.getCache().getResult();
            // x and y stay 0 for native views; they carry an offset only for web content.
            int x = 0, y = 0;
            // for web content, offset of the element's centre inside the WebView
            if(stepNavigator != null && stepNavigator.getCurrentView() instanceof WebView) {
                int[] loc = new int[2];
                View view = stepNavigator.getCurrentView();
                view.getLocationOnScreen(loc);
                ElementInfo webElemDesc = null;
                if(stepNavigator.getCurrentStep() != null && stepNavigator.getCurrentStep().getWebElemDesc() != null) {
                    webElemDesc = stepNavigator.getCurrentStep().getWebElemDesc();
                }
                if(webElemDesc != null) {
                    // Element centre on screen minus the WebView's screen position: a frame centre
                    // of (300, 800) with the WebView at (0, 200) gives (300, 600).
                    x = (int) webElemDesc.getFrame().centerX() - loc[0];
                    y = (int) webElemDesc.getFrame().centerY() - loc[1];
                }
            }
            // From here onElementReady skips its overlay and bubble update until onCaptureStarted
            // resets this.
            selectionPointerOn =true;

            runAction(BubbleStates.captureState(stepCaptured, true, "Interact within selection to continue", 10, true));

            // The element is handed over only when the cached result has a view; the event and
            // bubble update happen either way.
            if(stepNavigator != null && stepNavigator.getCurrentView() != null) {
                captureController.onElementCaptured(stepNavigator.getCurrentView(), stepNavigator.getCurrentStep(), x, y,
                        false);
            }

        }
        catch (Exception ex)
        {
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void onElementReady(@Nullable ElementDescription desc, View view) {
        try {

            JSONObject data = new JSONObject();
            data.put("action", "capture_step_simple");
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
        }
        catch (Exception ex)
        {
            Logger.logError(ex.getMessage());
        }

        stepCaptured = true;
        // Web elements use the description's text and other views their label; null becomes an
        // empty caption.
        String text = (desc != null && desc.hasWebElemDesc()) ? desc.getText() :
                DisplayUtils.getViewLabel(view);
        caption = text != null ? text : "";
        // While an approved selection is active the caption is still updated, but nothing is
        // drawn.
        if(!selectionPointerOn) {
            RectF r = view instanceof WebView ?
                    (desc != null && desc.getWebElemDesc() != null ?
                            desc.getWebElemDesc().getFrame() :
                            DisplayUtils.getViewRectOnScreen(view)) : DisplayUtils.getViewRectOnScreen(view);
            showOverlay(r);
            removeOverlayDelayed(50);
            runAction(BubbleStates.captureState(stepCaptured,true, caption,8,true));
        }
    }

    @Override
    public void onDataReady(@Nullable ArrayList<WalkthroughElement> steps, HashMap<String, byte[]> mediaDatas) {
        // With no collected elements there is nothing to save, so the session ends at the menu.
        if (steps == null || steps.size() == 0) {
            setActiveView(new PowerModeMenuAction(sdkContext));
            return;
        }
        JSONArray stepsJson = new JSONArray();
        for (WalkthroughElement step : steps) {
            try {
                // An element that fails to serialise is logged and left out, so the JSON can hold
                // fewer entries than the list.
                stepsJson.put(step.toJson());
            } catch (Exception ex) {
                Logger.logError(ex.toString());
            }
        }
        // The JSON string and media map go to the save screen with mode 6 for a smart walkthrough
        // and 1 otherwise.
        setActiveView(new EditSaveController(sdkContext, stepsJson.toString(),null, smartWalkThru ? 6:1,null,mediaDatas));
    }

    @Override
    public void onCaptureFailed() {

        runAction(BubbleStates.captureState(stepCaptured,true, "Couldn't Capture",8,false));
        // Posted on the calling thread's looper; after 1000 ms the bubble shows the normal
        // capturing label again, using stepCaptured as it is at that time.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runAction(BubbleStates.captureState(stepCaptured,true, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",8,true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureStarted()
    {
        // A new capture clears the approved-selection flag so onElementReady draws overlays again.
        selectionPointerOn = false;
        runAction(BubbleStates.captureState(stepCaptured,false, smartWalkThru ? "Capturing Smart Walk-Thru" :"Capturing Walk-Thru",9,true));
    }
}
