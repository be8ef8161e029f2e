/*
 * Signs in, opens Preview and checks that both campaigns from HostApp.standIn(1000, 1001) are
 * listed, then plays the walk-thru and steps its panel. With the request record cleared, tapping
 * the second step twice must cause exactly one fetch of campaign 1001 and replace the first step's
 * text with the second's.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModePreviewTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(1000, 1001);
    }

    /** Preview lists the stand-in's campaigns, plays the chosen walk-thru, and its panel goes to step 2. */
    @Test
    public void previewPlaysTheChosenCampaignAndGoesToAStep() {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ActivityController<WMPromotionsActivity> list = PowerModeScreens.open(host, "Preview");
        assertTrue(PowerModeScreens.texts(list.get().getWindow().getDecorView()).containsAll(Arrays.asList("Release notes shout-out", "Welcome smart walk-thru")));

        PowerModeScreens.tapRow(list.get().getWindow().getDecorView(), "Welcome smart walk-thru");
        PowerModeScreens.closed(host, list);
        assertTrue(PowerModeScreens.awaitText(host.get(), "Tap Continue to go on"));

        PowerModeScreens.tapBubble(host.get());
        // Clearing right before the step tap means the count below sees only requests the tap
        // caused, not the ones from starting the preview.
        HostApp.standIn().clearReceived();
        PowerModeScreens.tapStep(host.get().getWindow().getDecorView(), "Type your name here", 2);
        // Exactly one fetch is expected even though the step is tapped twice.
        assertEquals(1, HostApp.awaitReceived("protected/promotions/1001", "", 15000).size());
        assertTrue(PowerModeScreens.awaitText(host.get(), "Type your name here"));
        assertFalse(PowerModeScreens.texts(host.get().getWindow().getDecorView()).contains("Tap Continue to go on"));
    }
}
