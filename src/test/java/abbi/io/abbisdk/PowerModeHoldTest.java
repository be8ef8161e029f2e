/*
 * Checks that a five-finger hold on the host screen brings up the Power Mode sign-in dialog.
 */
package abbi.io.abbisdk;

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
public class PowerModeHoldTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void fiveFingerHoldOpensSignIn() {
        ExampleActivity activity = PowerModeDriver.start();
        // openSignIn repeats the hold once if no dialog shows within 10 s.
        AlertDialog signIn = PowerModeDriver.openSignIn(activity);
        assertTrue(signIn.isShowing());
        // Nothing has reached auth, since the form was never submitted.
        assertTrue(HostApp.standIn().received("auth").isEmpty());
    }
}
