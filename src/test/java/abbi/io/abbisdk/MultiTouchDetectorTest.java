/*
 * Drives MultiTouchDetector with synthetic multi-pointer events and counts how often its hold
 * callback runs. Robolectric's main looper stays paused, and time passes only through idle, so
 * each test decides exactly when the detector's delayed hold can come due.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The Power Mode entry gesture with the defaults (5 fingers, 5 s) that hold without an app definition. */
@RunWith(RobolectricTestRunner.class)
public class MultiTouchDetectorTest {

    private int holds;
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh detector and a
     * zeroed counter.
     */
    private final MultiTouchDetector detector = new MultiTouchDetector(() -> holds++);

    @Test
    public void holdFiresOnceAfterTheConfiguredTime() {
        detector.handleTouchEvent(fingers(5, MotionEvent.ACTION_MOVE));
        detector.handleTouchEvent(fingers(5, MotionEvent.ACTION_MOVE));
        // 4900 ms after the moves is still short of 5 s, so nothing has fired. The next 200 ms
        // reaches 5100 ms, and holds is then exactly 1, so the repeated move leaves a single
        // pending hold.
        idle(4900);
        assertEquals(0, holds);
        idle(200);
        assertEquals(1, holds);
    }

    @Test
    public void otherFingerCountOrLiftingCancels() {
        // Four fingers for 6 s never start a hold. Five fingers for 2 s followed by four cancel
        // it, so the next 6 s pass without a call. The last five-finger move is cut short by
        // ACTION_UP.
        detector.handleTouchEvent(fingers(4, MotionEvent.ACTION_MOVE));
        idle(6000);
        detector.handleTouchEvent(fingers(5, MotionEvent.ACTION_MOVE));
        idle(2000);
        detector.handleTouchEvent(fingers(4, MotionEvent.ACTION_MOVE));
        idle(6000);
        detector.handleTouchEvent(fingers(5, MotionEvent.ACTION_MOVE));
        idle(2000);
        detector.handleTouchEvent(fingers(1, MotionEvent.ACTION_UP));
        idle(6000);
        assertEquals(0, holds);
    }

    /**
     * Builds an event with count pointers, ids 0 to count-1, all at the origin, because position
     * plays no part in these tests.
     */
    private static MotionEvent fingers(int count, int action) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The remaining arguments carry no meta or button
        // state, unit precision, device 0, no edge flags, and source and flags 0.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due within it; the
        // assertions depend on the hold firing only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
