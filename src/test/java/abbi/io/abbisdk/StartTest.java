/*
 * Launches the ExampleApp host and waits, one after another, for four requests: "apps" with a
 * "uid" in its body, English translations, "promotions" and a session_started event.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StartTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void startFetchesAppDefinitionTranslationsAndCampaigns() {
        HostApp.launch();
        // Each wait allows 10 seconds. The "uid" filter needs that text in the recorded request.
        assertFalse(HostApp.awaitReceived("apps", "\"uid\"", 10000).isEmpty());
        assertFalse(HostApp.awaitReceived("translations/en", "", 10000).isEmpty());
        assertFalse(HostApp.awaitReceived("promotions", "", 10000).isEmpty());
        assertFalse(HostApp.awaitReceived("events", "session_started", 10000).isEmpty());
    }
}
