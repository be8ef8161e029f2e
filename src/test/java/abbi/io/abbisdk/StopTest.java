/*
 * Drives ABBI.stop through two refusals and then a success, in one running session. A stop
 * straight after launch is refused by the 30-second rule. A stop once the app definition is 31
 * seconds old, but with Power Mode signed in, is refused too. Only after leaving Power Mode does
 * session_stopped reach the backend. The stages must run in this order, since each relies on the
 * state the previous one left. After the stop, a flag and a restart must neither turn on debug
 * logging nor fetch the app definition again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * ABBI.stop ends the session and leaves the SDK deaf to flags and restarts, but not within 30
 * seconds of the app definition's arrival, and not while Power Mode is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StopTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void stopEndsTheSessionOnceAllowed() throws Exception {
        ExampleActivity activity = HostApp.launch().get();
        // A running session must exist before the first stop, or the refusal message would prove
        // nothing.
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());

        ABBI.stop();
        assertTrue(StartPathSupport.logged("stop SDK is possible only after 30 seconds"));

        // Waits until the app definition is 31 seconds old, one past the limit, so only Power Mode
        // can block the next stop.
        assertTrue(StartPathSupport.awaitAppDefinitionAge(31));
        PowerModeDriver.signIn(activity, PowerModeDriver.ADMIN, PowerModeDriver.PASSWORD);
        PowerModeDriver.awaitBubble(activity);
        ABBI.stop();
        assertTrue(StartPathSupport.logged("Can't stop SDK when power mode is on"));
        // No recorded events request may carry session_stopped, which confirms the refused stop
        // sent nothing.
        assertTrue(HostApp.standIn().received("events").stream().noneMatch(r -> r.body.contains("session_stopped")));

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Exit Power Mode");
        assertTrue(HostApp.await(() -> PowerModeDriver.bubble(activity) == null, 15000));
        ABBI.stop();
        assertFalse(HostApp.awaitReceived("events", "session_stopped", 15000).isEmpty());

        ABBI.setFlag(1739);
        ABBI.restart();
        HostApp.runFor(2000);
        assertFalse(Logger.debugEnabled);
        // The single apps request is the one from launch; the restart after stop fetched nothing.
        assertEquals(1, HostApp.standIn().received("apps").size());
    }
}
