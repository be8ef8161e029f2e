/*
 * Runs sign-in for an account whose app is not yet integrated, under Robolectric with ExampleApp.
 * It then checks the requests held by HostApp.standIn() in order: first the integrate upload
 * carrying userfile, with no pm_events request yet, and then a pm_start pm_events request once the
 * bubble shows.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeIntegrationTest {

    @BeforeClass
    public static void standIn() {
        // @BeforeClass runs this once for the class, before its test.
        HostApp.standIn();
    }

    /** new-app-admin's app is not integrated yet: the app uploads its icon to the integration URL first. */
    @Test
    public void notIntegratedAppIsIntegratedBeforeTheMenu() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, "new-app-admin@example.com", "pm-pass-903");
        assertFalse(HostApp.awaitReceived("integrate", "userfile", 15000).isEmpty());
        // This check comes right after the upload is seen, so a pm_events request sent before
        // integration fails the test here.
        assertTrue(HostApp.standIn().received("pm_events").isEmpty());
        PowerModeDriver.awaitBubble(activity);
        assertFalse(HostApp.awaitReceived("pm_events", "\"type\":\"pm_start\"", 15000).isEmpty());
    }
}
