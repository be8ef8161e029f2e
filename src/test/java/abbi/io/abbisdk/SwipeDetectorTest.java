/*
 * Checks the swipe rule of SwipeDetector with two detectors, built with the same first argument
 * and target, that differ only in direction. One right-to-left drag is fed to both, and only the
 * left listener gets it. A short, slow drag then adds nothing to the left count. A single
 * touch-down outside the target reaches the right listener straight away, although that detector
 * never saw a swipe.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/** The swipe rule of swipe-action steps: direction, thresholds, and touches outside the target. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDetectorTest {

    @Test
    public void swipeFiresOnlyInItsDirectionAndOutsideTouchesPassThrough() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View target = new View(activity);
        activity.setContentView(target, new FrameLayout.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();

        List<MotionEvent> left = new ArrayList<>();
        List<MotionEvent> right = new ArrayList<>();
        // The detector holds its listener weakly, as the SDK's callers keep theirs.
        SwipeDetector.SwipeListener leftListener = left::add;
        SwipeDetector.SwipeListener rightListener = right::add;
        SwipeDetector leftSwipe = new SwipeDetector(50, "left", target, leftListener);
        SwipeDetector rightSwipe = new SwipeDetector(50, "right", target, rightListener);
        for (SwipeDetector detector : new SwipeDetector[]{leftSwipe, rightSwipe}) {
            // The same gesture goes to both detectors: down at x=290, up at x=10 a tenth of a
            // second later. That is 280 px leftward with only 10 px of vertical drift.
            detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 290, 150, 0));
            detector.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 155, 0));
            detector.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 160, 0));
        }
        assertEquals(1, left.size());
        assertEquals(0, right.size());

        // A short slow move is no swipe.
        leftSwipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // In total the finger moves just 10 px (100 to 90) over a full second, so left stays at 1.
        leftSwipe.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 95, 150, 0));
        leftSwipe.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 90, 150, 0));
        assertEquals(1, left.size());

        // The point (310,450) lies outside the 300x300 target, so this touch is handed on rather
        // than judged as a swipe.
        rightSwipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 310, 450, 0));
        assertEquals(1, right.size());
        // The fences keep both weakly held listeners reachable until every count has been read, so
        // a collection cannot silently drop events.
        Reference.reachabilityFence(leftListener);
        Reference.reachabilityFence(rightListener);
    }
}
