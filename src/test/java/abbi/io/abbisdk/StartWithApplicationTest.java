/*
 * Uses a plain Application, sets it on ABBI, points the proxy gateway at the recording server and
 * starts the SDK before any activity. An activity is launched afterwards, and its transition is
 * awaited along with the campaigns.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/** The Application form, called before any activity runs; the proxy gateway is the SDK's own setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartWithApplicationTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void startsTheSdkAndTracksTheActivitiesThatFollow() {
        Application app = RuntimeEnvironment.getApplication();
        // setApp and the gateway URL both come before start, so start uses this application and
        // base URL.
        ABBI.setApp(app);
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, app);
        // The activity is launched only after start, so its transition shows that activities are
        // tracked from then on.
        HostApp.launch();

        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());
        assertSame(app, ABBI.getApp());
    }
}
