package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerModeSimulateStartTest.NextStartApp.class)
public class PowerModeSimulateStartTest {

    /** What Simulate leaves in the SDK's preferences for campaign 1000 and goal 1090 (see PowerModeSimulateTest). */
    static final String STORED_BY_SIMULATE = "{\"POWER_MODE_SIMULATE_PROMOTIONS\":\"1000,\",\"POWER_MODE_SIMULATE_GOALS_IDS\":\"1090,\"}";

    /** The host app started again after Simulate asked for the restart: its preferences hold the chosen ids. */
    public static class NextStartApp extends ExampleApp {
        @Override
        public void onCreate() {
            // Written with commit before super.onCreate runs, so the ids are stored before
            // anything started there reads them.
            getSharedPreferences(SdkPreferences.defaultPrefsName, Context.MODE_PRIVATE).edit().putString(PowerModeScreens.SIMULATE_ENTRY, STORED_BY_SIMULATE).commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(1000, 1001);
    }

    /**
     * The next start asks with x-abbi-pmode, gets and shows only the chosen campaign, counts the
     * chosen goal as reached, and offers to stop simulating.
     */
    @Test
    public void nextStartSimulatesOnlyTheChosenCampaign() throws Exception {
        ActivityController<ExampleActivity> host = HostApp.launch();
        // Only an apps request carrying x-abbi-pmode is taken. Its x-abbi-pmode field is Base64 of
        // the pmode JSON.
        BackendStandIn.Received apps = HostApp.awaitReceived("apps", "x-abbi-pmode", 15000).get(0);
        JSONObject pmode = new JSONObject(new String(Base64.decode(((JSONObject) apps.data()).getString("x-abbi-pmode"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // The stored "1000," and "1090," give one id each.
        assertEquals("[1000]", pmode.getJSONArray("promotion_ids").toString());
        assertEquals("[1090]", pmode.getJSONArray("action_ids").toString());
        assertFalse(HostApp.awaitReceived("promotions", "x-abbi-pmode", 15000).isEmpty());

        assertTrue(PowerModeScreens.awaitText(host.get(), "What is new in this release"));
        // Only one request matches promotions/, and it is the fetch of 1000, so no other campaign
        // is fetched.
        assertEquals(1, HostApp.standIn().received("promotions/").size());
        assertEquals(1, HostApp.standIn().received("promotions/1000").size());
        // The chosen goal is reported as reached under the name signed_up.
        assertFalse(HostApp.awaitReceived("events", "\"goals\":\"signed_up\"", 15000).isEmpty());

        PowerModeScreens.tapBubble(host.get());
        PowerModeScreens.choose("Stop simulate");
        // Stopping is recorded in pm_events with action stop_simulate.
        assertFalse(HostApp.awaitReceived("pm_events", "\"action\":\"stop_simulate\"", 15000).isEmpty());
    }
}
