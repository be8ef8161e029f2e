/*
 * Detects a hold made with a set number of fingers; SdkManager supplies the count and the hold
 * time once, at construction. A move event with exactly that many pointers arms a delayed
 * main-looper callback. A move with another count, or ACTION_UP, disarms it; otherwise onHold
 * runs.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

public class MultiTouchDetector {

    private final int requiredPointers;
    private final int holdDelayMs;
    /**
     * True while a callback is scheduled, so repeated moves don't re-arm it and the delay counts
     * from the first matching move.
     */
    private boolean pending = false;

    @Nullable
    private Handler handler;

    protected HoldListener listener;

    public MultiTouchDetector(HoldListener listener) {
        this.listener = listener;

        holdDelayMs = SdkManager.getInstance().getPowerModeDurationMs();
        requiredPointers = SdkManager.getInstance().getPowerModeTaps();
    }

    public void handleTouchEvent(MotionEvent event) {

        try {
            int touchedPoints = event.getPointerCount();

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Example: with 3 pointers and 2000 ms, moving three fingers starts the timer,
                    // and keeping them down 2 seconds fires onHold.
                    if (touchedPoints == requiredPointers && !pending) {
                        pending = true;
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onHoldTriggered();
                                } catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                }
                            }
                        }, holdDelayMs);
                    }

                    if (touchedPoints != requiredPointers && pending) {
                        pending = false;
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                    break;

                // Only the last finger to lift arrives as ACTION_UP; earlier lifts are pointer-up
                // actions that this switch ignores.
                case MotionEvent.ACTION_UP:
                    pending = false;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    break;
            }

        } catch (Exception e) {
            Logger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }

    private void onHoldTriggered() {
        pending = false;
        if (listener != null) {
            listener.onHold();
        }
    }

    public interface HoldListener {
        void onHold();
    }
}
