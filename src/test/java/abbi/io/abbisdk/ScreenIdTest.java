/*
 * Waits for the first transition to ExampleActivity. It then calls ABBI.setScreenID with a name
 * containing parentheses and checks that exactly one view_transition is sent, from ExampleActivity
 * to the id with square brackets.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/** ABBI.setScreenID: a view transition from the activity's view to the screen id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ScreenIdTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void setScreenIdSendsAViewTransitionToIt() throws Exception {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());
        // The expected event has "Checkout[2]", so the parentheses in the given id are sent as
        // square brackets.
        ABBI.setScreenID("Checkout(2)");

        List<BackendStandIn.Received> transitions = HostApp.awaitReceived("events", "\"to_view\":\"Checkout[2]\"", 15000);
        assertEquals(1, transitions.size());
        // The recorded request data is read as a JSONObject to check the event's type and
        // from_view.
        JSONObject event = (JSONObject) transitions.get(0).data();
        assertEquals("view_transition", event.getString("type"));
        assertEquals("ExampleActivity", event.getString("from_view"));
    }
}
