/*
 * Opens Captured Items as a signed-in admin and checks its listing and its spotlight. Labels must
 * appear in a fixed order, with the current screen's elements before those of other screens, and
 * both stored screens must be named. Tapping the Continue button row closes the list and puts a
 * SpotlightView exactly over the host's button.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeCapturedItemsTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /** Captured items lists the stored elements by screen and the stored screens; a chosen element is spotlighted. */
    @Test
    public void capturedItemsListTheStoredElementsAndShowTheChosenOne() {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ActivityController<WMPromotionsActivity> items = PowerModeScreens.open(host, "Captured Items");
        View screen = items.get().getWindow().getDecorView();
        List<String> texts = PowerModeScreens.texts(screen);
        List<String> order = Arrays.asList("Current screen elements", "Continue button", "Your name field", "Other screen elements", "Settings save button");
        // Each label must follow the one before it. indexOf gives -1 for a missing label, so the
        // check that the earlier index is at least 0 and below the later one fails on either label
        // missing.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(order.get(i), texts.indexOf(order.get(i - 1)) >= 0 && texts.indexOf(order.get(i - 1)) < texts.indexOf(order.get(i)));
        }
        assertTrue(texts.containsAll(Arrays.asList("Example host screen", "Settings screen")));

        PowerModeScreens.tapRow(screen, "Continue button");
        PowerModeScreens.closed(host, items);
        View root = host.get().getWindow().getDecorView();
        // The spotlight appears some time after the list closes, so it is polled for.
        assertTrue(HostApp.await(() -> !PowerModeScreens.views(root, SpotlightView.class).isEmpty(), 15000));
        // The first Button found on the host screen is taken to be Continue.
        View button = PowerModeScreens.views(root, android.widget.Button.class).get(0);
        int[] at = new int[2];
        // Window coordinates are the same frame as the spotlight rect. For example, a button at
        // (16, 200) sized 300 by 48 must give Rect(16, 200, 316, 248).
        button.getLocationInWindow(at);
        assertEquals(new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()), PowerModeScreens.views(root, SpotlightView.class).get(0).getRect());
    }
}
