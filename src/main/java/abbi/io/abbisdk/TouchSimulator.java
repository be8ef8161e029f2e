/*
 * Fakes a tap by dispatching down, move and up events at one point straight into a view,
 * synchronously on the calling thread.
 */
package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchSimulator {
    public static void simulateTouch(View view, float x, float y) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for(int action : actions) {
            // Each event gets a fresh downTime and an eventTime 200 ms later, so the three events
            // do not share a start time.
            long downTime = SystemClock.uptimeMillis();
            long upTime = SystemClock.uptimeMillis() + 200;

            MotionEvent event = MotionEvent.obtain(
                    downTime,
                    upTime,
                    action,
                    x,
                    y,
                    0
            );

            view.dispatchTouchEvent(event);
        }
    }
}
