package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import abbi.io.example.ExampleActivity;
import standin.BackendStandIn;

/**
 * Test support: the backend stand-in and the example host app that starts the SDK.
 * A test class that runs the SDK uses {@code @Config(application = ExampleApp.class)} and calls
 * {@link #standIn()} in its {@code @BeforeClass}, before Robolectric creates the app. Each test
 * class runs in its own JVM (see the pom), and the SDK keeps static state, so a class holds one
 * test that starts the SDK.
 */
public final class HostApp {

    private static BackendStandIn standIn;

    private HostApp() {
    }

    /**
     * The stand-in, listing only the given campaigns of the example app's data (none when no id is
     * given), so that campaigns of other jobs don't show over the screen a test looks at.
     */
    public static BackendStandIn standIn(long... campaigns) {
        return standIn().onlyCampaigns(campaigns.length == 0 ? new long[] {0} : campaigns);
    }

    /** The stand-in, started once per JVM on a free port, with the host app pointed at it. */
    public static synchronized BackendStandIn standIn() {
        if (standIn == null) {
            try {
                standIn = new BackendStandIn(new File("stubs/data")).onlyCampaigns(0).start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("standin.url", standIn.baseUrl());
            // Android always has a default handler; the SDK's crash handler passes crashes on to it.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            }
        }
        return standIn;
    }

    public static ActivityController<ExampleActivity> launch() {
        return Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /** Lets real time pass while the main looper runs what the SDK posts to it. */
    public static void runFor(long millis) {
        // The condition never holds, so this always runs the full time.
        await(() -> false, millis);
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, since the SDK's network work runs on real threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Advances the main looper by 50 ms before each check. The condition is checked at
            // least once, even with a zero timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up as a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits until the stand-in has received a request on the path whose body contains the text. */
    public static List<BackendStandIn.Received> awaitReceived(String path, String bodyContains, long timeoutMillis) {
        await(() -> !matching(path, bodyContains).isEmpty(), timeoutMillis);
        // Queried again after the wait. The result is empty when nothing matched in time.
        return matching(path, bodyContains);
    }

    private static List<BackendStandIn.Received> matching(String path, String bodyContains) {
        List<BackendStandIn.Received> result = standIn().received(path);
        // A body contains the empty string, so "" keeps every request on the path.
        result.removeIf(r -> !r.body.contains(bodyContains));
        return result;
    }
}
