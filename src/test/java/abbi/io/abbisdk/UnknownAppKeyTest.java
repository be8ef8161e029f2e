/*
 * Starts the SDK with an app key that has no data folder on the local backend, which answers apps
 * with err 090218 and enabled false. The test checks that the key error is logged and that nothing
 * follows the first request.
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

/** An app key the backend does not know gets error 090218, and the SDK goes no further. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnknownAppKeyTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void unknownKeyIsReportedAndNothingMoreIsFetched() {
        Application app = RuntimeEnvironment.getApplication();
        // This must run before start, so that the SDK's very first request already reaches the
        // local server.
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start("no-such-app-key", ExampleApp.APP_SECRET, app);
        HostApp.launch();

        assertTrue(HostApp.await(() -> StartPathSupport.logged("ABBI_SDK | Error | Application key not found"), 15000));
        HostApp.runFor(2000);
        // An empty prefix matches every path, so exactly one request in total: the apps request.
        assertEquals(1, HostApp.standIn().received("").size());
    }
}
