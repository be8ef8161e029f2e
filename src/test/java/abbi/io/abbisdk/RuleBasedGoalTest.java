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

/**
 * The app definition's rule-based goals (app-users-goals.json): "plan_upgraded" is sent once
 * APP(plan) == 'pro' && VIEW(ExampleActivity) holds, with its attributes resolved at that time;
 * "pro_plan" has no attributes and is sent once APP(plan) == 'pro' holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RuleBasedGoalTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void ruleBasedGoalIsSentWhenItsExpressionTurnsTrue() throws Exception {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "view_transition", 15000).isEmpty());
        ABBI.setUserAttribute("plan", "pro");

        List<BackendStandIn.Received> goals = HostApp.awaitReceived("events", "\"goal_id\":\"plan_upgraded\"", 15000);
        assertEquals(1, goals.size());
        JSONObject goal = (JSONObject) goals.get(0).data();
        assertEquals("RBG", goal.getString("trigger"));
        JSONObject attributes = goal.getJSONObject("__attributes__");
        assertEquals("'pro'", attributes.getString("plan"));
        assertEquals("rules", attributes.getString("source"));
        assertEquals("pro", attributes.getJSONObject("users").getString("plan"));

        // "pro_plan" has no attributes: it is sent with the user attributes alone.
        goals = HostApp.awaitReceived("events", "\"goal_id\":\"pro_plan\"", 15000);
        assertEquals(1, goals.size());
        assertEquals("pro", ((JSONObject) goals.get(0).data()).getJSONObject("__attributes__").getJSONObject("users").getString("plan"));
    }
}
