package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * A smart walk-through (603) that sets a user attribute, then splits on it: the "yes" branch
 * (step 3) plays, the "no" branch (step 4) does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SplitStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(603);
    }

    @Test
    public void setAttributeStepFeedsTheSplitWhichTakesTheYesBranch() {
        Tour.launchAndTrigger(603, "tour-split");
        // The set-attribute step sends tour_choice to users before the split reads it.
        assertFalse(HostApp.awaitReceived("users", "tour_choice", 15000).isEmpty());
        assertTrue(Tour.await("step_imp", 603, 3, 1));
        // Steps 1 and 2 are each shown once on the way to the split.
        assertEquals(1, Tour.count("step_imp", 603, 1));
        assertEquals(1, Tour.count("step_imp", 603, 2));
        // The "no" branch is never shown.
        assertEquals(0, Tour.count("step_imp", 603, 4));
    }
}
