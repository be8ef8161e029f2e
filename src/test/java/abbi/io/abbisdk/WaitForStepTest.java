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
 * A smart walk-through (601) of two wait-for steps: the first waits for the user's tap on the
 * Continue button (an element state kept by ElementStateTracker), the second for the third step's
 * element, a button the host shows later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class WaitForStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(601);
    }

    @Test
    public void waitForStepsHoldUntilTheTapAndTheElementThenTheTooltipStepPlays() {
        Activity activity = Tour.launchAndTrigger(601, "tour-wait");
        assertTrue(Tour.await("step_imp", 601, 1, 1));
        assertEquals("wait", Tour.events("step_imp", 601).get(0).optString("content_type"));
        // For 3 seconds with no tap, step 1 must stay open.
        HostApp.runFor(3000);
        assertEquals(0, Tour.count("step_clk", 601, 1));

        Tour.tap(Tour.described(activity, "continue"));
        assertTrue(Tour.await("step_clk", 601, 1, 1));
        assertTrue(Tour.await("step_imp", 601, 2, 1));
        HostApp.runFor(3000);
        assertEquals(0, Tour.count("step_clk", 601, 2));

        // No tap is made here. Step 2 completes only because the awaited element appears.
        Tour.addLaterButton(activity);
        assertTrue(Tour.await("step_clk", 601, 2, 1));
        assertTrue(Tour.await("step_imp", 601, 3, 1));
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) != null, 15000));
    }
}
