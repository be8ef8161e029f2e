/*
 * Walks the Power Mode App Info screen as a signed-in admin: the info rows, the user attributes
 * page and the Sync app row. An attribute set just before opening appears with its value. Syncing
 * closes the screen and sends a sync_app_assets Power Mode event and an integrate request.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
public class PowerModeAppInfoTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /** App info shows the app and SDK rows and the user's attributes, and its sync row integrates the app. */
    @Test
    public void appInfoShowsRowsAndAttributesAndSyncsTheApp() {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        // Set before the screen opens, so the attributes page has an entry to list.
        ABBI.setUserAttribute("plan", "gold");
        ActivityController<WMPromotionsActivity> info = PowerModeScreens.open(host, "App Info");
        View screen = info.get().getWindow().getDecorView();
        // The expected names and version texts are those of the example host and this SDK build.
        assertTrue(PowerModeScreens.texts(screen).containsAll(Arrays.asList("App Info", "App name", "Example host", "App version", "1.0", "SDK version", "2.10.5")));

        PowerModeScreens.click(screen, "User Attributes");
        assertTrue(PowerModeScreens.awaitText(info.get(), "gold"));
        assertTrue(PowerModeScreens.texts(screen).containsAll(Arrays.asList("Public", "plan", "Private")));
        // Back leaves the attributes page, and the 500 ms run lets the screen settle before the
        // next click.
        info.get().onBackPressed();
        HostApp.runFor(500);

        PowerModeScreens.click(screen, "Sync app");
        // Waits for the screen to close before the backend requests are checked.
        PowerModeScreens.closed(host, info);
        assertFalse(HostApp.awaitReceived("pm_events", "\"action\":\"sync_app_assets\"", 15000).isEmpty());
        // The integrate request's body must mention userfile.
        assertFalse(HostApp.awaitReceived("integrate", "userfile", 15000).isEmpty());
    }
}
