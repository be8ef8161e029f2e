/*
 * Signs into Power Mode as the admin user with a wrong password and checks three results: a dialog
 * titled "Failed to Login" shows the wrong-credentials message, the activity gets no Power Mode
 * bubble, and nothing is recorded under the "pm_events" path.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeWrongPasswordTest {

    @BeforeClass
    public static void standIn() {
        // Runs once, before any activity starts. The test later calls HostApp.standIn() again to
        // read the requests it has recorded.
        HostApp.standIn();
    }

    @Test
    public void wrongPasswordShowsTheError() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, PowerModeDriver.ADMIN, "not-the-password");
        AlertDialog failure = PowerModeDriver.awaitTitled("Failed to Login");
        assertEquals("Wrong user name or password", PowerModeDriver.message(failure));
        assertNull(PowerModeDriver.bubble(activity));
        // An empty "pm_events" list shows that the failed sign-in sent nothing on that path.
        assertTrue(HostApp.standIn().received("pm_events").isEmpty());
    }
}
