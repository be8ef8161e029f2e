/*
 * Runs walk-through 604 until its first step, shown as a TooltipView2, is clicked through its
 * title. It then checks that the runner holds no current campaign and that no impression is
 * recorded for the second step.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * A smart walk-through (604) whose second step is still pending capture: reaching it ends the
 * walk-through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PendingStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(604);
    }

    @Test
    public void pendingStepEndsTheTour() {
        Activity activity = Tour.launchAndTrigger(604, "tour-pending");
        assertTrue(Tour.await("step_imp", 604, 1, 1));
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) != null, 15000));

        // The step is clicked through the view described as title.
        Tour.tap(Tour.described(activity, "title"));
        assertTrue(Tour.await("step_clk", 604, 1, 1));
        // The end shows as the runner dropping its current campaign instead of moving to the next
        // step.
        assertTrue(HostApp.await(() -> PromotionRunner.getInstance().getCurrentPromotion() == null, 15000));
        // Zero impressions for step 2 shows the pending step was never displayed.
        assertEquals(0, Tour.count("step_imp", 604, 2));
    }
}
