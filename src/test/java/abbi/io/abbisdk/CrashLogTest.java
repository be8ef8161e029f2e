package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * With error handling on in the app definition, an uncaught exception of the host app is posted
 * to logs and then handed on to the handler the process had before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CrashLogTest {

    private static final List<Throwable> hostHandled = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
        // As on a device, the process has a default handler before the SDK starts; the SDK chains
        // to it (without one it would end the process, here the test JVM).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> hostHandled.add(error));
    }

    @Test
    public void uncaughtExceptionIsPostedToLogs() throws Exception {
        HostApp.launch();
        // The session must have started before the crash, so the exception is thrown while the SDK
        // is running.
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());

        // The throw happens on a thread of its own and is never caught, so it goes to the default
        // handler.
        new Thread(() -> {
            throw new IllegalStateException("crash-7");
        }, "host-worker").start();

        List<BackendStandIn.Received> logs = HostApp.awaitReceived("logs", "crash-7", 15000);
        // Exactly one log is sent for the one crash.
        assertEquals(1, logs.size());
        JSONObject log = (JSONObject) logs.get(0).data();
        assertEquals("Error", log.getString("log_type"));
        assertEquals(IllegalStateException.class.getName(), log.getString("msg_type"));
        // The stack trace is sent as content. It names this class because the throw is in this
        // test's lambda.
        assertTrue(log.getString("msg_content").contains("CrashLogTest"));
        // Sending the log does not stop the crash from reaching the handler set in standIn().
        assertTrue(HostApp.await(() -> !hostHandled.isEmpty(), 15000));
        assertEquals("crash-7", hostHandled.get(0).getMessage());
    }
}
