/*
 * Runs walk-through 602 from its trigger to its end on the host screen. It checks a step
 * impression with content type popup-step and a WaitStepPromotionView with a Got it button. It
 * then checks that tapping the button gives a step click, a campaign click and the removal of the
 * view.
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
 * A smart walk-through (602) of one pause step: an unanchored step the user closes with its
 * button, which ends the walk-through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PauseStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(602);
    }

    @Test
    public void pauseStepShowsItsContentAndItsButtonEndsTheTour() {
        Activity activity = Tour.launchAndTrigger(602, "tour-pause");
        assertTrue(Tour.await("step_imp", 602, 1, 1));
        // The first step_imp event for 602 reports the step as a popup.
        assertEquals("popup-step", Tour.events("step_imp", 602).get(0).optString("content_type"));
        // Both the view and its button text must be present before the tap, which otherwise could
        // miss.
        assertTrue(HostApp.await(() -> Tour.find(activity, WaitStepPromotionView.class) != null
                && Tour.withText(activity, "Got it") != null, 15000));

        // Tapping the button closes the step; the click events and the removal of the view are all
        // polled for.
        Tour.tap(Tour.withText(activity, "Got it"));
        assertTrue(Tour.await("step_clk", 602, 1, 1));
        assertTrue(HostApp.await(() -> !Tour.events("promo_clk", 602).isEmpty(), 15000));
        assertTrue(HostApp.await(() -> Tour.find(activity, WaitStepPromotionView.class) == null, 15000));
    }
}
