/*
 * Uses a plain Application, launches an activity first, and only then starts the SDK with that
 * activity. It checks that campaigns are fetched, that a transition to the running activity is
 * sent, and that ABBI.getApp returns the activity's application.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/** The Activity form, called from an activity that is already on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartWithActivityTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void startsTheSdkAndAdoptsTheRunningActivity() {
        ExampleActivity activity = HostApp.launch().get();
        // The gateway is set before start, so the requests from start reach the recording server
        // at this base URL.
        AbbiApiClient.setProxyGatewayUrl(HostApp.standIn().baseUrl());
        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, activity);

        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());
        // A transition to the activity that started before the SDK shows that the running activity
        // was adopted.
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());
        assertSame(activity.getApplication(), ABBI.getApp());
    }
}
