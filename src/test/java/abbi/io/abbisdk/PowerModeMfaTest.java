package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class PowerModeMfaTest {

    @BeforeClass
    public static void standIn() {
        // No campaigns are served, because only sign-in is under test.
        HostApp.standIn();
    }

    /** mfa-admin answers "MFA=<Base64 of the code URL>"; a wrong code fails and offers the code again; the right one begins with zero. */
    @Test
    public void mfaCodeIsAskedAndChecked() {
        ExampleActivity activity = PowerModeDriver.start();
        PowerModeDriver.signIn(activity, "mfa-admin@example.com", "pm-pass-902");
        // This code is wrong for the account and leads to the failure dialog.
        PowerModeDriver.submit(PowerModeDriver.awaitTitled("Multi Factor Authentication"), "135799");
        AlertDialog failure = PowerModeDriver.awaitTitled("Failed to Login");
        assertEquals("Wrong MFA code", PowerModeDriver.message(failure));
        // Dismissing the failure dialog brings back the code prompt instead of ending the sign-in.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PowerModeDriver.submit(PowerModeDriver.awaitTitled("Multi Factor Authentication"), "024681");
        PowerModeDriver.awaitBubble(activity);
        // The pm_start event shows the session began after the code was accepted.
        assertFalse(HostApp.awaitReceived("pm_events", "\"type\":\"pm_start\"", 15000).isEmpty());
    }
}
