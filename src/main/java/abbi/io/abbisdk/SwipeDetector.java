/*
 * Decides whether a touch sequence over a target view is a swipe in a configured direction and, if
 * so, passes the listener a copy of the final event. A down event is stored and any move marks the
 * gesture. On up, the distance and speed since the stored down event are compared with thresholds
 * derived from the sensitivity. The listener and the view are held through weak references, so
 * this detector keeps neither alive.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Detects swipe gestures over a target view.
 * the minimum distance and velocity depend on the sensitivity setting.
 * touches outside the target view are passed to the listener right away.
 */
public class SwipeDetector {
    /**
     * Bounds for the thresholds: distance in dp and velocity in raw pixels per millisecond.
     * Sensitivity 0 picks the minimums and 100 the maximums.
     */
    private int minPx = 10;
    private int maxPx = 240;
    private float minVelocity = 0.5f;
    private float maxVelocity = 8.0f;
    private float velocityThreshold;
    private int distanceThreshold;
    private String direction;
    private WeakReference<SwipeListener> listener;
    private WeakReference<View> targetView;

    @Nullable
    private MotionEvent downEvent = null;

    private boolean moved = false;

    /**
     * Sensitivity is read as a percentage and is not clamped. For 50: normalSense is 0.5,
     * velocityThreshold = 0.5 + 0.5 × 7.5 = 4.25, and distanceThreshold = 10 + (int)(0.5 × 230) =
     * 125. A higher value therefore demands a longer or faster swipe.
     */
    public SwipeDetector(int sensitivity, String direction, View targetView, SwipeListener listener) {
        this.listener = new WeakReference<>(listener);
        this.targetView = new WeakReference<>(targetView);
        float normalSense = sensitivity / 100f;
        this.velocityThreshold = minVelocity + normalSense * (maxVelocity - minVelocity);
        this.distanceThreshold = minPx + (int)(normalSense * (maxPx - minPx));
        this.direction = direction;
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        try {
            // Once the target view has been garbage-collected, this check is skipped and every
            // touch goes through detection. An up event outside the view is forwarded instead of
            // being tested, and it also clears moved.
            if (this.targetView.get() != null && !isWithinView(this.targetView.get(), motionEvent)) {
                moved = false;
                if (listener.get() != null)
                    listener.get().onSwipe(MotionEvent.obtain(motionEvent));
                return;
            }

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A copy is kept because the system may recycle the original event after
                    // dispatch.
                    downEvent = MotionEvent.obtain(motionEvent);
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A down followed directly by an up is never reported, because moved stays
                    // false.
                    if (moved && downEvent != null) {
                        float distX = Math.abs(downEvent.getRawX() - motionEvent.getRawX());
                        // Velocity stays in raw pixels per millisecond, while the distances below
                        // are converted to dp. For example, 300 px in 100 ms gives 3.0.
                        float velocityX = distX / (motionEvent.getEventTime() - downEvent.getEventTime());
                        float distY = Math.abs(downEvent.getRawY() - motionEvent.getRawY());
                        float velocityY = distY / (motionEvent.getEventTime() - downEvent.getEventTime());
                        int distanceX = DisplayUtils.pxToDp((int)Math.abs(downEvent.getRawX() - motionEvent.getRawX()));
                        int distanceY = DisplayUtils.pxToDp((int)Math.abs(downEvent.getRawY() - motionEvent.getRawY()));

                        // Any one of the four measures exceeding its threshold is enough; the
                        // direction test then decides.
                        if ((velocityX > velocityThreshold || distanceX > distanceThreshold || velocityY > velocityThreshold || distanceY > distanceThreshold)
                                && listener.get() != null) {
                            boolean swipeTest = false;
                            // "left" needs the finger to end left of where it started and to have
                            // moved more horizontally than vertically in dp; the other sides
                            // mirror this. "any_side" accepts every qualifying gesture, and an
                            // unrecognised direction accepts none.
                            switch (direction) {
                                case "left":
                                    swipeTest = downEvent.getRawX() > motionEvent.getRawX() && distanceX > distanceY;
                                    break;
                                case "right":
                                    swipeTest = downEvent.getRawX() < motionEvent.getRawX() && distanceX > distanceY;
                                    break;
                                case "top":
                                    swipeTest = downEvent.getRawY() > motionEvent.getRawY() && distanceX < distanceY;
                                    break;
                                case "bottom":
                                    swipeTest = downEvent.getRawY() < motionEvent.getRawY() && distanceX < distanceY;
                                    break;
                                case "any_side":
                                    swipeTest = true;
                                    break;

                            }

                            if (swipeTest) {
                                listener.get().onSwipe(MotionEvent.obtain(motionEvent));
                            }
                        }
                    }

                    moved = false;
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Compares the view's visible rectangle in screen coordinates with the event's raw screen
     * coordinates; null, or any exception, counts as outside.
     */
    private boolean isWithinView(View targetView, MotionEvent event) {
        try {
            if (targetView == null) {
                return false;
            }

            //a WebView target accepts every touch
            if (targetView instanceof WebView) {
                return true;
            }

            Rect rect = new Rect();
            targetView.getGlobalVisibleRect(rect);
            return rect.contains((int) event.getRawX(), (int) event.getRawY());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return false;
    }

    public interface SwipeListener {
        void onSwipe(MotionEvent motionEvent);
    }

}
