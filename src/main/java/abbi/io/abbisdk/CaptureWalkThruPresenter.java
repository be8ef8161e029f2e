/*
 * Runs a walk-thru capture session: it starts and stops the capture controller, listens to the
 * selection manager, and swaps status screens as selection and capture callbacks arrive. Shared
 * fields tie the callbacks together: `approved` is passed to every status screen, `selectionMade`
 * stops `captureStep` from moving the highlight until `resumeCapture` clears it, and `captionText`
 * keeps the last caption so it can be shown again. `paused` records the last `setPaused` value so
 * that `pause` only finishes a capture that is still running.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureWalkThruPresenter extends BaseScreen implements CaptureController.CaptureListener, PreciseListener, SelectionListener {

    public CaptureWalkThruPresenter(ScreenContext screenContext) {
        super(screenContext);
        // The controller gets this presenter as its listener, and `stop` later detaches it with
        // `setListener(null)`.
        captureController = new DefaultCaptureController(this);
    }

    private CaptureController captureController;
    /**
     * Set by `approveSelection` and cleared by `resumeCapture`; while true, `captureStep` leaves
     * the highlight and status screen alone.
     */
    private boolean selectionMade = false;
    /**
     * Null until the first `captureStep`, so `resumeCapture` may show a status screen with no
     * caption.
     */
    private String captionText;
    /**
     * Once set by an approval or a captured step, it is never reset here.
     */
    private boolean approved = false;
    private boolean paused = false;

    @Override
    public void start() {
        super.start();
        // Capture starts before the support check, so it runs even when no listeners are
        // registered and no status screen is shown.
        captureController.startCapture();
        if (isCaptureSupported()) {
            // The casts pick the `addListener` overload for each interface, so both registrations
            // happen, and `stop` removes them the same way.
            screenContext.getSelectionManager().addListener((PreciseListener) this);
            screenContext.getSelectionManager().addListener((SelectionListener) this);
            BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, true, "Capturing Walk-Thru", 8, true);
            showScreen(capturingScreen);
        }
    }

    @Override
    public void stop() {
        super.stop();
        captureController.stopCapture();
        // Clearing the listener after stopping means later controller callbacks no longer reach
        // this presenter.
        captureController.setListener(null);
        screenContext.getSelectionManager().removeListener((PreciseListener) this);
        screenContext.getSelectionManager().removeListener((SelectionListener) this);
    }

    @Override
    public void pause() {
        super.pause();
        // When paused, `setPaused(true)` has already stopped the capture, so `finishCapture` runs
        // only for a capture that is still active.
        if(!paused) {
            captureController.finishCapture();
        }
    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        this.paused = paused;
        // Each toggle pairs a screen with a controller call: pausing shows the paused screen and
        // stops capture, and resuming restores the capturing status and restarts it.
        if(paused) {
            showScreen(ScreenFactory.createPausedScreen());
            captureController.stopCapture();
        }
        else {
            BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, true, "Capturing Walk-Thru", 8, true);
            showScreen(capturingScreen);
            captureController.startCapture();
        }
    }

    @Override
    public void showEmptyState() {
        super.showEmptyState();
        BaseScreen emptyScreen = new EmptyScreen(screenContext);
        showScreen(emptyScreen);
    }

    @Override
    public void showPreciseHint() {
        BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, false, "Capturing Walk-Thru", 11, true);
        showScreen(capturingScreen);
    }

    @Override
    public void trackPreciseStarted(){
        try {
            // An analytics failure is only logged, so the status screen below is still shown.
            JSONObject payload = new JSONObject();
            payload.put("action", "precise_started");
            Analytics.getInstance().track("pm_action", screenContext, payload);
        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }

        BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, false, "Capturing Walk-Thru", 9, true);
        showScreen(capturingScreen);
    }

    @Override
    public void trackPreciseCanceled(){
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "precise_canceled");
            Analytics.getInstance().track("pm_action", screenContext, payload);
        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }

        BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, true, "Capturing Walk-Thru", 8, true);
        showScreen(capturingScreen);
    }

    @Override
    public void showCaptureFailed(){
        BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, true, "Couldn't Capture", 8, false);
        showScreen(capturingScreen);

        // Needs a thread with a Looper; after 1000 ms the failure notice is replaced by the normal
        // capturing status.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseScreen capturingScreen = ScreenFactory.createStatusScreen(approved, true, "Capturing Walk-Thru", 8, true);
                showScreen(capturingScreen);
            }
        }, 1000);
    }

    @Override
    public void approveSelection() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "approve_selection");
            Analytics.getInstance().track("pm_action", screenContext, payload);
        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }

        approved = true;
        // The view and selection are read before the screen changes and are passed to the
        // controller as they are.
        SelectionState ss = screenContext.getSelectionManager().getSelectionState();

        // for a WebView the selection centre is passed relative to the view's screen position
        int underLaySelectionX = 0;
        int underLaySelectionY = 0;
        if(ss.getView() instanceof WebView) {
            int[] location = new int[2];
            ss.getView().getLocationOnScreen(location);
            // Example: an element centred at (500, 900) inside a WebView placed at screen (0, 200)
            // gives offsets (500, 700); for other views both stay 0.
            underLaySelectionX = (int)ss.getSelection().getWebElement().getBounds().centerX() - location[0];
            underLaySelectionY = (int)ss.getSelection().getWebElement().getBounds().centerY() - location[1];
        }

        // Set before `captureSelection` so that a `captureStep` arriving later keeps the selection
        // screen instead of redrawing the highlight.
        selectionMade = true;
        BaseScreen selectionScreen = ScreenFactory.createStatusScreen(approved, true, "Interact within selection to continue", 10, true);
        showScreen(selectionScreen);
        captureController.captureSelection(ss.getView(), ss.getSelection(), underLaySelectionX, underLaySelectionY, false);
    }


    @Override
    public void captureStep(CaptureResult cr, final View view) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "capture_step_simple");
            Analytics.getInstance().track("pm_action", screenContext, payload);
        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }

        approved = true;
        // Falls back to the view's own text when there is no result or the result has no caption.
        captionText = cr != null && cr.hasCaption()? cr.getCaption() : DisplayUtils.getViewText(view);
        if(!selectionMade) {
            // For a WebView with a known web element, the element's bounds are used; otherwise the
            // whole view's bounds are used, padded by 50.
            setHighlightRect(view instanceof WebView && cr!=null && cr.getWebElement()!=null? cr.getWebElement().getBounds() : DisplayUtils.getViewBounds(view));
            setHighlightPadding(50);
            showScreen(ScreenFactory.createStatusScreen(approved, true, captionText, 8, true));
        }
    }

    @Override
    public void showCapturedSteps(ArrayList<CaptureStep> steps) {
        // A null or empty list shows the empty screen in place of the steps screen.
        if(steps==null || steps.size()==0) {
            BaseScreen emptyScreen = new EmptyScreen(screenContext);
            showScreen(emptyScreen);
            return;
        }

        JSONArray pathArray = new JSONArray();
        for(CaptureStep step: steps) {
            // A step whose `toJson` throws is logged and skipped, so the array can hold fewer
            // entries than `steps`.
            try {
                JSONObject wireData = step.toJson();
                pathArray.put(wireData);
            }
            catch (Exception e) {
                Logger.log(e.toString());
            }
        }

        StepsScreen stepScreen = new StepsScreen(screenContext, pathArray, null, 1, null);
        showScreen(stepScreen);

    }

    @Override
    public void resumeCapture() {
        // Clearing the flag lets the next `captureStep` move the highlight again.
        selectionMade = false;
        showScreen(ScreenFactory.createStatusScreen(approved, true, captionText, 8, true));
    }

}
