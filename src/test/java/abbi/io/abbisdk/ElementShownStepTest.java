package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * A smart walk-through (608) whose wait-for step holds until ELEMENT_WAS_SHOWN(continue-button):
 * the Continue button, polled by ElementStateTracker, was shown and is then hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ElementShownStepTest {

    @BeforeClass
    public static void standIn() {
        // The backend serves only campaign 608.
        HostApp.standIn(608);
    }

    @Test
    public void aShownElementThatIsHiddenCountsAsShown() {
        Activity activity = Tour.launchAndTrigger(608, "tour-shown");
        assertTrue(Tour.await("step_imp", 608, 1, 1));
        // Three seconds with Continue still visible must send no step click, so being shown alone
        // does not finish the step.
        HostApp.runFor(3000);
        assertEquals(0, Tour.count("step_clk", 608, 1));

        // Hiding the button finishes the shown-then-hidden condition, and the step's click
        // follows.
        Tour.described(activity, "continue").setVisibility(View.GONE);
        assertTrue(Tour.await("step_clk", 608, 1, 1));
    }
}
