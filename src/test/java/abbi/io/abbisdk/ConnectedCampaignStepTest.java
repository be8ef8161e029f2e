/*
 * Starts the host with campaigns 605 and 602 and triggers 605. The test then follows step
 * impressions: 605's first step reports content type connected. After that, 602 reports a first
 * step whose trigger is connected, and its wait-step view appears on the activity.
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
 * A smart walk-through (605) whose one step is a connected campaign: it hands over to the pause
 * walk-through (602).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ConnectedCampaignStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(605, 602);
    }

    @Test
    public void connectedCampaignStepStartsTheLinkedCampaign() {
        Activity activity = Tour.launchAndTrigger(605, "tour-connect");
        assertTrue(Tour.await("step_imp", 605, 1, 1));
        assertEquals("connected", Tour.events("step_imp", 605).get(0).optString("content_type"));

        // Awaited only after 605's step impression, as 602 is started from that step.
        assertTrue(Tour.await("step_imp", 602, 1, 1));
        assertEquals("connected", Tour.events("step_imp", 602).get(0).optString("trigger"));
        assertTrue(HostApp.await(() -> Tour.find(activity, WaitStepPromotionView.class) != null, 15000));
    }
}
