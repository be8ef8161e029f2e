/*
 * Signs in with an account whose token expires, waits past its life and opens Preview, so a
 * protected request is refused. The test then confirms the Token Expired dialog and checks four
 * things: sign-in opens, the refused request carried x-abbi-key 901, pm_exit was recorded and the
 * bubble is gone.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeReLoginTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /** A request with an expired token gets HTTP 403: Power Mode exits and offers to sign in again. */
    @Test
    public void forbiddenRequestOffersReLogin() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, "brief-admin@example.com", "pm-pass-904");
        PowerModeDriver.awaitBubble(activity);
        // Runs 5000 ms, longer than the 4 s token life the token-expiry test states for this
        // account.
        HostApp.runFor(5000);
        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Preview");
        PowerModeDriver.awaitTitled("Token Expired").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PowerModeDriver.openSignIn(activity);
        assertTrue(HostApp.standIn().received("protected/promotions").get(0).body.contains("\"x-abbi-key\":\"901\""));
        assertTrue(HostApp.standIn().received("pm_events").stream().anyMatch(r -> r.body.contains("\"type\":\"pm_exit\"")));
        assertNull(PowerModeDriver.bubble(activity));
    }
}
