/*
 * Sets flag 1111 before start and checks that the app request targets the staging origin. It
 * checks that the log line appears only after flag 1739. It then waits for the SDK to take over
 * the activity window's callback and checks that 8888 puts the activity back at once.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/** setFlag: 1111 selects the staging servers, 1739 turns the SDK's logs on, 8888 resets tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlagsTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void flagsSwitchServersLogsAndTracking() {
        Application app = RuntimeEnvironment.getApplication();
        ABBI.setFlag(1111);
        // Requests reach the local backend through the gateway, while Received.origin keeps the
        // staging address chosen by flag 1111.
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, app);
        ExampleActivity activity = HostApp.launch().get();

        List<BackendStandIn.Received> apps = HostApp.awaitReceived("apps", "", 15000);
        assertFalse(apps.isEmpty());
        assertEquals("https://staging-rtapi.sdk-vendor.example/api/apps", apps.get(0).origin);

        assertFalse(StartPathSupport.logged("ABBI_SDK | Logs enabled"));
        ABBI.setFlag(1739);
        assertTrue(StartPathSupport.logged("ABBI_SDK | Logs enabled"));

        // While the SDK tracks the screen, the window's callback is something other than the
        // activity. After 8888 it is the activity again, with no wait.
        assertTrue(HostApp.await(() -> activity.getWindow().getCallback() != activity, 15000));
        ABBI.setFlag(8888);
        assertSame(activity, activity.getWindow().getCallback());
    }
}
