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
 * A smart walk-through (601) starts at the step whose start condition holds: with the later
 * button already on screen it skips both waits and plays the tooltip step first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StartPointTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(601);
    }

    @Test
    public void startsAtTheStepWhoseStartConditionHolds() {
        Activity activity = HostApp.launch().get();
        // The button is on screen before the trigger, so the later step's start condition already
        // holds.
        Tour.addLaterButton(activity);
        HostApp.await(() -> PromotionManager.getInstance().getPromo(601) != null, 15000);
        ABBI.trigger("tour-wait");
        assertTrue(Tour.await("step_imp", 601, 3, 1));
        // Both waits are skipped, so neither step 1 nor step 2 is ever shown.
        assertEquals(0, Tour.count("step_imp", 601, 1));
        assertEquals(0, Tour.count("step_imp", 601, 2));
    }
}
