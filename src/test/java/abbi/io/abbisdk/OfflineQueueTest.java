package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * Events that fail while the backend is down are queued, written encrypted when the app goes to
 * the background, and replayed as one batch on the next data fetch once the backend is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class OfflineQueueTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
        // A host app with a zero session timeout (WMStartOptions.setSessionTimeout): coming back
        // to the foreground starts a new session, which loads the campaign data again.
        SessionInfo.setFetchInterval(0);
    }

    @Test
    public void eventsQueuedWhileDownAreReplayedAfterwards() throws Exception {
        ActivityController<ExampleActivity> controller = HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());
        BackendStandIn standIn = HostApp.standIn();
        int port = URI.create(standIn.baseUrl()).getPort();
        standIn.stop();

        ABBI.sendGoal("sent_offline", null);
        // The goal count shows the SDK handled the goal before its send fails.
        assertTrue(HostApp.await(() -> GoalsManager.getInstance().getGoalCount("sent_offline") == 1, 15000));
        HostApp.runFor(1000); // the refused connection fails at once; the event is queued
        // Going to the background writes the queue and adds an app_entered_bg event, which also
        // fails and is queued.
        controller.pause().stop();
        HostApp.runFor(1000);
        // Brought back on the same port.
        standIn.start(port);
        // With a zero fetch interval, the resume starts a new session and a data fetch, which
        // replays the queue.
        controller.start().resume();

        List<BackendStandIn.Received> batches = HostApp.awaitReceived("events", "\"goal_id\":\"sent_offline\"", 15000);
        // The queue goes out as one batch, not one request per event.
        assertEquals(1, batches.size());
        JSONArray batch = (JSONArray) batches.get(0).data();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            // Every replayed event carries "offline" as "1".
            assertEquals("1", batch.getJSONObject(i).getString("offline"));
            types.add(batch.getJSONObject(i).getString("type"));
        }
        // Both queued events are in the batch. The message lists the types on failure.
        assertTrue(types.toString(), types.contains("goal") && types.contains("app_entered_bg"));
    }
}
