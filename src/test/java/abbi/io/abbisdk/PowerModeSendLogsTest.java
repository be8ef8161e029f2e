/*
 * Opens App Info twice through the Power Mode menu, first to start tracking the SDK's logs and
 * then to send them, with closed bringing the host back between the two. The test passes when a
 * request to apps/901/logs containing logs.txt is recorded and the latest toast shows the success
 * message.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeSendLogsTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /** App info starts tracking the SDK's logs, then sends them to the app's log URL with the admin's token. */
    @Test
    public void trackedLogsAreSentToTheAppLogUrl() {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ActivityController<WMPromotionsActivity> info = PowerModeScreens.open(host, "App Info");
        PowerModeScreens.click(info.get().getWindow().getDecorView(), "Start Tracking SDK Logs");
        // Each opening gets a fresh screen from open, because closed destroys the one before it.
        PowerModeScreens.closed(host, info);

        info = PowerModeScreens.open(host, "App Info");
        PowerModeScreens.click(info.get().getWindow().getDecorView(), "Send tracked logs to Acme Support");
        PowerModeScreens.closed(host, info);
        assertFalse(HostApp.awaitReceived("apps/901/logs", "logs.txt", 15000).isEmpty());
        // Waits for any toast to appear first and then compares its text, so a slow send fails on
        // the message and not on a null.
        HostApp.await(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals("Logs file was sent successfully", ShadowToast.getTextOfLatestToast());
    }
}
