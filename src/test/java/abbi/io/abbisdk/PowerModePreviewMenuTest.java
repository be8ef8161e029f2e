/*
 * Signs in, previews campaign 1000 from the Preview list, then works the bubble's menu. Changing
 * the language to French must fetch translations/fr and campaign 1000 again and show the campaign
 * once more. Stop Preview must record a stop_preview pm_events request for 1000 and take the
 * campaign's text off the host. HostApp.standIn(1000, 1001) runs once for the class.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModePreviewMenuTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(1000, 1001);
    }

    /** A previewed shout-out's menu changes the language (translations from the languages list) and stops. */
    @Test
    public void previewMenuChangesLanguageAndStops() {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ActivityController<WMPromotionsActivity> list = PowerModeScreens.open(host, "Preview");
        PowerModeScreens.tapRow(list.get().getWindow().getDecorView(), "Release notes shout-out");
        // The list finishes itself after the tap; closed brings the host back to the front so the
        // previewed campaign can show on it.
        PowerModeScreens.closed(host, list);
        assertTrue(PowerModeScreens.awaitText(host.get(), "What is new in this release"));

        PowerModeScreens.tapBubble(host.get());
        PowerModeScreens.choose("Change Language");
        PowerModeScreens.choose("French");
        assertFalse(HostApp.awaitReceived("translations/fr", "", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("protected/promotions/1000", "", 15000).isEmpty());
        assertTrue(PowerModeScreens.awaitText(host.get(), "What is new in this release"));

        PowerModeScreens.tapBubble(host.get());
        PowerModeScreens.choose("Stop Preview");
        assertFalse(HostApp.awaitReceived("pm_events", "\"action\":\"stop_preview\",\"promotion_id\":1000", 15000).isEmpty());
        // Polls up to 15000 ms for the campaign's text to be gone from the host's window, instead
        // of checking only once.
        assertTrue(HostApp.await(() -> !PowerModeScreens.texts(host.get().getWindow().getDecorView()).contains("What is new in this release"), 15000));
        // Opening the menu again is the last step; the test expects this to succeed once the
        // preview has stopped.
        PowerModeDriver.openMenu(host.get());
    }
}
