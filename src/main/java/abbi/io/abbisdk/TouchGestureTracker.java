package abbi.io.abbisdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Helper class to help identify a quick user tap on the screen - i.e. if there wasn't an intention of scrolling or swiping etc..
 */
public class TouchGestureTracker {

    /**
     * Set once movement passes the touch slop and cleared on the next UP, so a moved gesture keeps
     * the fast delay until it ends.
     */
    private boolean isMoved = false;
    private int touchSlop;
    private float downY;
    private float downX;

    TouchGestureTracker() {
        Context context = SdkCore.getApplication();
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // Touch slop in pixels for this display; smaller deltas count as a tap.
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    /**
     * The only entry point of this class.
     * Will identify if the touch event was a regular (tap?) click or a swipe / scroll
     * This will be used to adjust sampling cycle time (in terms of delay)
     */
    void onTouchEvent(MotionEvent motionEvent) {
        final int actionMasked = motionEvent.getActionMasked();
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                // reset the delay on "down" of a new action and let the "MOVE" fix it
                ImpressionSampler.getInstance().clearDelay();
                break;

            case MotionEvent.ACTION_UP:
                // if no further movement - mean it was a tap and we can go back to start delay
                if (!isMoved) {
                    ImpressionSampler.getInstance().clearDelay();
                }
                else {
                    // Only reset here; the sampler delay is left as the MOVE events set it.
                    isMoved = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isMoved) {
                    // implicator of movement / swipe or scroll - set a faster cycle time
                    ImpressionSampler.getInstance().setDelayMs(2);
                    return;
                }
                // Deltas use raw screen coordinates while the DOWN point stores view-relative
                // ones, so they differ from the same point by the view's offset on screen.
                final float dx = getDeltaX(motionEvent);
                final float dy = getDeltaY(motionEvent);
                // Either axis alone is enough: with a slop of 24, a move of dx 30 and dy 2 counts
                // as a swipe.
                if (dx > touchSlop || dy > touchSlop)
                    // will indicate if we detected a scroll or a swipe
                    isMoved = true;

                break;
        }
    }

    /**
     * @return The delta between the X's of the down and this event (used to identify if a swipe has happened)
     */
    private float getDeltaX(MotionEvent event) {
        return Math.abs(event.getRawX() - downX);
    }

    /**
     * @return The delta between the Y's of the down and this event (used to identify if a swipe has happened)
     */
    private float getDeltaY(MotionEvent event) {
        return Math.abs(event.getRawY() - downY);
    }
}
