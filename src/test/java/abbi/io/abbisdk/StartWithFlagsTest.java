/*
 * Uses a plain Application, points the proxy gateway at the recording server and starts the SDK
 * with the hybrid flag. It checks that simulate mode is on, then waits for the campaigns and a
 * session_started event.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/** The ABBIFlags form: the hybrid flag is applied, then the SDK starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartWithFlagsTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void appliesTheHybridFlagAndStartsTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, ABBIFlags.ABBI_APP_HYBRID, app);

        // The check comes right after start returns, with no wait, so the flag is already applied
        // by then.
        assertTrue(SessionInfo.isSimulateMode());
        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());
        // Each request wait allows up to 15 seconds.
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
    }
}
