package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import abbi.io.example.ExampleApp;

/**
 * A smart walk-through (606) whose step is on a button that is not on screen yet and has
 * automation on: the step waits for the button, then the SDK taps it for the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class AutomationStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(606);
    }

    @Test
    public void stepWaitsForItsElementThenTapsItForTheUser() {
        Activity activity = Tour.launchAndTrigger(606, "tour-auto");
        // With no button on screen, no step impression may be recorded during this time.
        HostApp.runFor(3000);
        assertEquals(0, Tour.count("step_imp", 606, 1));

        AtomicInteger taps = new AtomicInteger();
        // The button appears only now, after the trigger. The waiting step must then show on it.
        Button later = Tour.addLaterButton(activity);
        later.setOnClickListener(v -> taps.incrementAndGet());
        assertTrue(Tour.await("step_imp", 606, 1, 1));
        // The SDK's tap must reach the host's own click listener exactly once.
        assertTrue(HostApp.await(() -> taps.get() == 1, 15000));
        assertTrue(Tour.await("step_clk", 606, 1, 1));
        // The recorded click must carry clk_reason 5.
        assertEquals(5, Tour.events("step_clk", 606).get(0).optInt("clk_reason"));
    }
}
