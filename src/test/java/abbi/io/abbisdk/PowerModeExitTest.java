/*
 * Signs in as the admin through the five-finger hold and picks Exit Power Mode from the bubble
 * menu. It checks that a pm_exit event reaches the backend and that the bubble disappears.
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
public class PowerModeExitTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void exitRecordsPmExitAndRemovesTheBubble() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, PowerModeDriver.ADMIN, PowerModeDriver.PASSWORD);
        // openMenu taps the bubble and waits for the list dialog that has the exit entry.
        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Exit Power Mode");
        assertFalse(HostApp.awaitReceived("pm_events", "\"type\":\"pm_exit\"", 15000).isEmpty());
        // bubble gives null once the overlay or its main bubble view is no longer shown.
        assertTrue(HostApp.await(() -> PowerModeDriver.bubble(activity) == null, 15000));
    }
}
