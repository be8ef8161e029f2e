/*
 * Launches the host, waits for the first session_started, then calls ABBI.restart three times. The
 * first call comes too soon after the app definition and the second while Power Mode is on; each
 * is checked only through its log line. Only the third call, made after exiting Power Mode,
 * refetches "apps" and sends a second session_started.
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
 * ABBI.restart starts a new session with freshly fetched data and goes on tracking the screen,
 * but not within 30 seconds of the app definition's arrival, and not while Power Mode is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RestartTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void restartRefetchesAndStartsANewSessionOnceAllowed() throws Exception {
        ExampleActivity activity = HostApp.launch().get();
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());

        ABBI.restart();
        // StartPathSupport.logged searches the Robolectric log for this text.
        assertTrue(HostApp.await(() -> StartPathSupport.logged("Restart SDK is possible only after 30 seconds"), 15000));

        // The test waits until the app definition is 31 seconds old, one past the limit.
        // awaitAppDefinitionAge allows 31 × 1000 + 15000 = 46000 ms for this.
        assertTrue(StartPathSupport.awaitAppDefinitionAge(31));
        PowerModeDriver.signIn(activity, PowerModeDriver.ADMIN, PowerModeDriver.PASSWORD);
        PowerModeDriver.awaitBubble(activity);
        ABBI.restart();
        assertTrue(HostApp.await(() -> StartPathSupport.logged("Can't restart SDK when power mode is on"), 15000));
        // A single "apps" request shows that neither refused restart refetched the app definition.
        assertEquals(1, HostApp.standIn().received("apps").size());

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Exit Power Mode");
        assertTrue(HostApp.await(() -> PowerModeDriver.bubble(activity) == null, 15000));
        ABBI.restart();
        assertTrue(HostApp.await(() -> HostApp.standIn().received("apps").size() == 2, 15000));
        // A 0 wait makes awaitReceived a plain read, and the outer await polls it until two
        // session_started events are recorded.
        assertTrue(HostApp.await(() -> HostApp.awaitReceived("events", "session_started", 0).size() == 2, 15000));
        // The window callback is no longer the activity itself, which the test takes as screen
        // tracking still in place after the restart.
        assertTrue(activity.getWindow().getCallback() != activity);
    }
}
