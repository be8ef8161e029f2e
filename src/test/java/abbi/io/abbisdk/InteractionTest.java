package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * Automatic interactions: a tap on the example's Continue button, dispatched to the window as the
 * system does, passes the window callback class and gives an interaction event, also after the
 * activity was paused and resumed (the callback is restored and hooked again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class InteractionTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void tapOnContinueGivesAnInteractionEvent() throws Exception {
        ActivityController<ExampleActivity> controller = HostApp.launch();
        // The screen event shows the SDK is running on this activity before the first tap.
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());

        tapContinue(controller.get());
        List<BackendStandIn.Received> interactions = HostApp.awaitReceived("events", "\"type\":\"interaction\"", 15000);
        // One tap must give exactly one interaction, not one per hook.
        assertEquals(1, interactions.size());
        JSONObject event = (JSONObject) interactions.get(0).data();
        assertEquals("BUTTON", event.getString("element"));
        assertEquals("Continue", event.getString("loc_label"));
        assertEquals("ExampleActivity", event.getString("to_view"));

        // A full pause/stop/start/resume cycle. The second tap counts only if the callback is
        // hooked again afterwards.
        controller.pause().stop().start().resume();
        tapContinue(controller.get());
        // A timeout of 0 reads what has arrived so far, and await polls that until a second
        // interaction shows. The assert after it requires exactly two, so a double hook fails.
        HostApp.await(() -> HostApp.awaitReceived("events", "\"type\":\"interaction\"", 0).size() > 1, 15000);
        assertEquals(2, HostApp.awaitReceived("events", "\"type\":\"interaction\"", 0).size());
    }

    private static void tapContinue(ExampleActivity activity) {
        // Finds the button by its content description, "continue".
        CampaignScreen.tap(Tour.described(activity, "continue"));
    }
}
