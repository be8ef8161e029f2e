package abbi.io.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import abbi.io.abbisdk.ABBI;
import standin.BackendStandIn;

/**
 * The start command: runs the example host app under Robolectric against the backend stand-in
 * for a number of seconds (system property "seconds", 20 by default), idling the main looper
 * while the SDK's threads work. It prints the SDK's log lines and what the stand-in received, and
 * saves a picture of the screen as target/example-screen.png. The property "campaigns" (ids,
 * comma separated) lists only those campaigns of the stand-in's data; "trigger" calls
 * ABBI.trigger with that key once the campaigns are in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    private static BackendStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The address actually in use is read back with baseUrl() below.
        standIn = new BackendStandIn(new File("stubs/data")).verbose(true).start(0);
        String campaigns = System.getProperty("campaigns", "");
        if (!campaigns.isEmpty()) {
            // Every id must parse as a long: "12,,3" or "12,x" throws NumberFormatException and no
            // run starts.
            standIn.onlyCampaigns(java.util.Arrays.stream(campaigns.split(",")).mapToLong(id -> Long.parseLong(id.trim())).toArray());
        }
        // This must be set before ExampleApp.onCreate reads it.
        System.setProperty("standin.url", standIn.baseUrl());
        // Sends android.util.Log lines, the SDK's included, to the console.
        ShadowLog.stream = System.out;
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void run() throws Exception {
        ABBI.setFlag(1739);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        long seconds = Long.getLong("seconds", 20);
        String trigger = System.getProperty("trigger");
        if (trigger != null) {
            // With 20 seconds and a trigger, the run idles 8 seconds, triggers, then idles 12;
            // with 5 seconds it idles 5, then 0.
            runFor(Math.min(8, seconds) * 1000);
            ABBI.trigger(trigger);
            seconds -= Math.min(8, seconds);
        }
        runFor(seconds * 1000);

        View root = controller.get().getWindow().getDecorView().getRootView();
        // createBitmap throws IllegalArgumentException if the root has not been laid out and has
        // width or height 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        File png = new File("target/example-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
        System.out.println("The stand-in received:");
        for (BackendStandIn.Received r : standIn.received("")) {
            System.out.println("  " + r);
        }
    }

    /** Lets real time pass while the main looper runs what the SDK posts to it. */
    static void runFor(long millis) throws InterruptedException {
        // Each pass advances Robolectric's main looper clock by 100 ms and sleeps 100 ms of real
        // time for the SDK's other threads; millis of 0 or less runs no pass.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
