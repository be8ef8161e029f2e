/*
 * Launches the host and waits until the "greeting" resource is cached. It then applies configs by
 * hand, pointing at the same resource URL, and counts the fetches recorded under
 * "resources/greeting.txt". After version 1 the count is 1, and version 2 brings it to 2.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * The app definition's resources are fetched into preferences at start, and fetched again only
 * when their version changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RemoteConfigTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void resourcesAreFetchedIntoPreferencesByVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostApp.launch();
        // This allows up to 15 seconds for the fetch made at start to fill the cache.
        assertTrue(HostApp.await(() -> "Hello from the remote config".equals(ConfigManager.getCachedContent(app, "greeting")), 15000));

        String url = HostApp.standIn().baseUrl() + "resources/greeting.txt";
        ConfigManager.applyConfigs(app, new JSONObject().put("greeting", new JSONObject().put("version", 1).put("url", url)));
        // runFor gives any fetch started by applying version 1 a second to reach the server before
        // the count is read.
        HostApp.runFor(1000);
        assertEquals(1, HostApp.standIn().received("resources/greeting.txt").size());

        // A new version number with the same URL must cause one more fetch, so the wait is for a
        // count of 2.
        ConfigManager.applyConfigs(app, new JSONObject().put("greeting", new JSONObject().put("version", 2).put("url", url)));
        assertTrue(HostApp.await(() -> HostApp.standIn().received("resources/greeting.txt").size() == 2, 15000));
    }
}
