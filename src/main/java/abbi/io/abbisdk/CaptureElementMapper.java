package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Capture mapper that creates a description of the touched element.
 */
public class CaptureElementMapper extends CaptureViewMapper implements CaptureViewsMapper.MappedViewTouchListener {

    /*
     * =================================== CONSTRUCTORS =========================================
     */

    public CaptureElementMapper(CaptureCallback callback) {
        super(callback);
    }

    /*
     * =============================== ANDROID LIFE-CYCLE ======================================
     */

    @Override
    public void onStart() {
        super.onStart();
        // Touches reach this mapper only between onStart and onStop.
        CaptureViewsMapper.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CaptureViewsMapper.getInstance().removeListener(this);
    }

    /*
     * ============================= TOUCH LISTENER METHODS ====================================
     */

    @Override
    public void onElementCaptured(View view, @Nullable ElementDescription element, int x, int y, boolean onDialog) {
        // Nothing to do here
    }

    @Override
    public boolean onMappedViewTouch2(View view, int eventX, int eventY, boolean onDialog) {
        try {

            // If this has already been tracked (e.g. when a catch-all view gets
            // touched, most probably its child view has already been tracked).
            if (view.getTag(captureTagKey) != null && (boolean) view.getTag(captureTagKey)) {
                showCaptureOverlay(eventX, eventY, view, false);
                // The touch is consumed on every path, even after a failure.
                return true;
            }
            createElementDescription(eventX, eventY, view);

        } catch (Exception ex) {
            Logger.logError("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", ex.getMessage());
        }
        /* Return true - if this view response to touch it should be on top (consumed
         * the event).
         */

        return true;
    }

    /*
     * ================================= DISMISSIBLE =======================================
     */

    @Override
    public void dismiss() {
        // Dismissing only unregisters the listener; any overlays already shown are left in place.
        onStop();
    }

    /*
     * ================================== INTERNAL METHODS ====================================
     */

    private void createElementDescription(int x, int y, final View view) {
        try {

            ViewDescriber.captureView(x, y, view, true, new ViewDescriber.CaptureCallback() {
                @Override
                public void onCaptured(@Nullable ElementDescription element) {
                    try {
                        if (element == null) {
                            // A null element is dropped quietly; neither onElementReady nor
                            // onCaptureFailed fires.
                            return; // un-capturable element
                        }

                        if (callback != null) {
                            callback.onElementReady(element, view);
                        }

                    } catch (Exception ex) {
                        Logger.logError(ex.toString());
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onCaptureFailed();
                    }
                }
            });

            // Notify callback that element capture started.
            if (callback != null) {
                callback.onCaptureStarted();
            }

        } catch (Exception ex) {
            Logger.logError("Exception while trying to create element description. error: %s", ex.getMessage());
        }
    }

    @Override
    void createElement(int x, int y, View view) {
        createElementDescription(x, y, view);
    }
}
