/*
 * Launches with only campaign 700 listed, then waits for the session and for the campaign to load.
 * It sends the goal profile_done with one attribute and checks the goal event, the onboarding item
 * event for 700 and the user attribute oblist_700 at 100.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * ABBI.sendGoal: the goal event, and the onboarding progress of campaign 700, whose onboarding
 * list item completes with the goal "profile_done".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class GoalTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(700);
    }

    @Test
    public void sendGoalPostsTheGoalAndTheOnboardingProgress() throws Exception {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
        // The goal is sent only after PromotionManager holds campaign 700, which the item event
        // below names.
        assertTrue(HostApp.await(() -> PromotionManager.getInstance().getPromo(700) != null, 15000));

        ABBI.sendGoal("profile_done", Collections.singletonMap("source", "settings"));

        List<BackendStandIn.Received> goals = HostApp.awaitReceived("events", "\"type\":\"goal\"", 15000);
        // Exactly one goal event is expected. The map passed to sendGoal comes back under
        // __attributes__, and trigger is API.
        assertEquals(1, goals.size());
        JSONObject goal = (JSONObject) goals.get(0).data();
        assertEquals("profile_done", goal.getString("goal_id"));
        assertEquals("API", goal.getString("trigger"));
        assertEquals("settings", goal.getJSONObject("__attributes__").getString("source"));

        List<BackendStandIn.Received> progress = HostApp.awaitReceived("events", "ob_itm_completed", 15000);
        assertEquals(1, progress.size());
        JSONObject item = (JSONObject) progress.get(0).data();
        // The item event carries both the campaign id and the goal that completed the item.
        assertEquals(700, item.getLong("promotion_id"));
        assertEquals("profile_done", item.getString("goal_id"));
        // The progress attribute is set after the item event, so it travels with the next event.
        ABBI.setScreenID("ProfileDone");
        assertFalse(HostApp.awaitReceived("users", "\"oblist_700\":100", 15000).isEmpty());
    }
}
