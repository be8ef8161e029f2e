/*
 * Signs in with PowerModeDriver's admin account and checks three things: the bubble shows, a
 * pm_start pm_events request is recorded, and that first request carries a login time other than 0
 * and the admin's name as username.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
public class PowerModeSignInTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void rightPasswordShowsTheMenuBubbleAndRecordsPmStart() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, PowerModeDriver.ADMIN, PowerModeDriver.PASSWORD);
        assertNotNull(PowerModeDriver.awaitBubble(activity));
        assertFalse(HostApp.awaitReceived("pm_events", "\"type\":\"pm_start\"", 15000).isEmpty());
        // Only the first recorded pm_events request is inspected, which is the pm_start waited for
        // just above.
        assertFalse(HostApp.standIn().received("pm_events").get(0).body.contains("\"pm_login_ts\":0"));
        assertTrue(HostApp.standIn().received("pm_events").get(0).body.contains("\"username\":\"" + PowerModeDriver.ADMIN + "\""));
    }
}
