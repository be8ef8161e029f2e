/*
 * Starts the SDK with an app key whose definition is disabled and waits for its log that it can't
 * get data. It then launches the host screen and lets two seconds pass, and checks that the
 * backend received exactly one request in all.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/** An app definition whose "enabled" is false stops the SDK: no campaigns, no session, no tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DisabledAppTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void disabledAppFetchesNothingMoreAndTracksNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The gateway is set before ABBI.start so that every request, the first included, reaches
        // the local backend whose count is checked below.
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start("disabled-app-key", ExampleApp.APP_SECRET, app);

        assertTrue(HostApp.await(() -> StartPathSupport.logged("Can't get data because SDK is disabled"), 15000));
        HostApp.launch();
        HostApp.runFor(2000);
        assertEquals(1, HostApp.standIn().received("").size());
    }
}
