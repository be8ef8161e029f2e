/*
 * Uses a plain Application, so nothing starts the SDK until the test calls ABBI.start with a
 * server base URL. It then waits for the "apps" request, whose origin must be null, and for
 * requests on "promotionsSelfHosted" and "promotions/401".
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/** The String form: the SDK talks to the self-hosted server it is given, with no gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartSelfHostedTest {

    @BeforeClass
    public static void standIn() {
        // The 401 passed here is the same number as in the "promotions/401" path awaited below.
        HostApp.standIn(401);
    }

    @Test
    public void fetchesTheAppAndItsCampaignsFromTheSelfHostedServer() {
        Application app = RuntimeEnvironment.getApplication();
        // The base URL is passed to start itself, and no proxy gateway is set, unlike in the other
        // start forms.
        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, HostApp.standIn().baseUrl(), app);

        // An empty filter text matches any recorded request on the path.
        List<BackendStandIn.Received> apps = HostApp.awaitReceived("apps", "", 15000);
        assertFalse(apps.isEmpty());
        // The first "apps" request carries no origin value.
        assertNull(apps.get(0).origin);
        assertFalse(HostApp.awaitReceived("promotionsSelfHosted", "", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());
    }
}
