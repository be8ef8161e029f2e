/*
 * Launches the host and checks the first view_transition from "AB_START". It then stops and
 * restarts the activity to get one background and one foreground event. Finally it opens a second
 * activity and stops both, waiting for a second app_entered_bg.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/** Automatic analytics of the app's life: activity transition, background and foreground. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SessionTrackerTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void activityTransitionBackgroundAndForegroundAreSent() {
        ActivityController<ExampleActivity> controller = HostApp.launch();
        // The JSON fragment fixes the key order, to_view followed by from_view, as the sent event
        // must have it.
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\",\"from_view\":\"AB_START\"", 15000).isEmpty());

        // Pause comes before stop, as the Android lifecycle requires.
        controller.pause().stop();
        assertFalse(HostApp.awaitReceived("events", "\"type\":\"app_entered_bg\"", 15000).isEmpty());
        controller.restart().resume();
        assertFalse(HostApp.awaitReceived("events", "\"type\":\"app_entered_fg\"", 15000).isEmpty());

        // A second screen of the same activity class: the app is in the background once both stop.
        ActivityController<ExampleActivity> second = HostApp.launch();
        // The first controller stops while the second is still started. The wait then requires two
        // app_entered_bg events in all.
        controller.pause().stop();
        second.pause().stop();
        assertTrue(HostApp.await(() -> HostApp.awaitReceived("events", "\"type\":\"app_entered_bg\"", 0).size() == 2, 15000));
    }
}
