/*
 * Waits for session_started, sets a filter naming goal, then sends a goal followed by a screen id.
 * Once the AfterGoal screen event has arrived, it checks that no goal event was received.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import abbi.io.example.ExampleApp;

/** ABBI.setEventsFilter: events of a listed type are not sent, others still are. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class EventsFilterTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void filteredEventTypesAreNotSent() {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
        ABBI.setEventsFilter(Collections.singletonList("goal"));
        ABBI.sendGoal("filtered_goal", null);
        ABBI.setScreenID("AfterGoal");

        assertFalse(HostApp.awaitReceived("events", "AfterGoal", 15000).isEmpty());
        // A timeout of 0 checks only once, right after the later screen event has been seen.
        assertTrue(HostApp.awaitReceived("events", "\"type\":\"goal\"", 0).isEmpty());
    }
}
