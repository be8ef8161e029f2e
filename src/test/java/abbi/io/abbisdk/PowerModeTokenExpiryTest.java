/*
 * Launches the host, waits for session_started, signs in with the short-lived account and lets
 * 5000 ms pass so its token expires. Taking the activity through the background and back must then
 * send a whoAmI request, record pm_exit, remove the bubble and leave sign-in reachable.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeTokenExpiryTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /** brief-admin's tokens live 4 s; coming back to the foreground re-checks the token with whoAmI. */
    @Test
    public void expiredTokenGoesBackToSignIn() {
        ActivityController<ExampleActivity> host = HostApp.launch();
        ExampleActivity activity = host.get();
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
        PowerModeDriver.signIn(activity, "brief-admin@example.com", "pm-pass-904");
        PowerModeDriver.awaitBubble(activity);
        HostApp.runFor(5000);
        // The host goes through pause and stop before restart, following Android's lifecycle order
        // for a return to the foreground.
        host.pause().stop();
        host.restart().start().resume();
        assertFalse(HostApp.awaitReceived("private/whoAmI/", "", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("pm_events", "\"type\":\"pm_exit\"", 15000).isEmpty());
        assertTrue(HostApp.await(() -> PowerModeDriver.bubble(activity) == null, 15000));
        PowerModeDriver.openSignIn(activity);
    }
}
