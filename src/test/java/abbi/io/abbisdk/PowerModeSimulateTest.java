/*
 * Signs in, opens Simulate, picks campaign 1000 and goal signed_up, submits from the toolbar and
 * chooses Simulate my past activity. A SecurityManager catches the process exit that this choice
 * triggers. The test then checks the exit status, the Start Simulate notification that opens
 * ExampleActivity, the pm_events counts and action, and the ids stored under SIMULATE_ENTRY. Those
 * ids must equal PowerModeSimulateStartTest.STORED_BY_SIMULATE, which the next-start test begins
 * from.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.security.Permission;
import java.util.Arrays;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeSimulateTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(1000, 1001);
    }

    /**
     * Simulate lists campaigns and goals; submitting the chosen ones stores their ids for the next
     * start (PowerModeSimulateStartTest starts from them) and asks how to restart; it then posts the
     * notification that opens the app again and ends the process.
     */
    @Test
    public void simulateStoresTheChosenIdsForTheNextStart() throws Exception {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ActivityController<WMPromotionsActivity> simulate = PowerModeScreens.open(host, "Simulate");
        View screen = simulate.get().getWindow().getDecorView();
        // Before any choice, both sections list all their entries, and the CAMPAIGNS and GOALS
        // headers show no count.
        assertTrue(PowerModeScreens.texts(screen).containsAll(Arrays.asList("CAMPAIGNS", "GOALS", "Release notes shout-out", "Welcome smart walk-thru", "signed_up", "Continue tapped")));

        PowerModeScreens.tapRow(screen, "Release notes shout-out");
        PowerModeScreens.tapRow(screen, "signed_up");
        // Each tapped row raises its section's header count, so one campaign and one goal give (1)
        // on both headers.
        assertTrue(PowerModeScreens.texts(screen).containsAll(Arrays.asList("CAMPAIGNS (1)", "GOALS (1)")));
        shadowOf(simulate.get()).clickMenuItem(R.id.abbi_walk_power_mode_simulate_toolbar_icon);
        PowerModeScreens.closed(host, simulate);
        // Starts at -1, so if exit is never called the assert against 0 fails instead of passing.
        int[] exitStatus = {-1};
        // The empty checkPermission lets every other check through; only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Simulate ends the process to restart the app; the test's JVM refuses that one exit.
                exitStatus[0] = status;
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            PowerModeScreens.choose("Simulate my past activity");
        } finally {
            // Reset in finally, so the refusing manager does not outlast this choice even when
            // choose throws.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        // get(0) expects Start Simulate to be the first notification posted in this run.
        Notification start = shadowOf(host.get().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Start Simulate", start.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ExampleActivity.class.getName(), shadowOf(start.contentIntent).getSavedIntent().getComponent().getClassName());

        assertFalse(HostApp.awaitReceived("pm_events", "\"num_of_promotions\":1,\"num_of_goals\":1", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("pm_events", "\"action\":\"simulate_past_activity\"", 15000).isEmpty());
        // Falls back to {} so that a missing entry fails at getString with a JSONException instead
        // of a null pointer.
        String stored = host.get().getSharedPreferences(SdkPreferences.defaultPrefsName, Context.MODE_PRIVATE).getString(PowerModeScreens.SIMULATE_ENTRY, "{}");
        JSONObject ids = new JSONObject(stored);
        JSONObject expected = new JSONObject(PowerModeSimulateStartTest.STORED_BY_SIMULATE);
        assertEquals(expected.getString("POWER_MODE_SIMULATE_PROMOTIONS"), ids.getString("POWER_MODE_SIMULATE_PROMOTIONS"));
        assertEquals(expected.getString("POWER_MODE_SIMULATE_GOALS_IDS"), ids.getString("POWER_MODE_SIMULATE_GOALS_IDS"));
    }
}
