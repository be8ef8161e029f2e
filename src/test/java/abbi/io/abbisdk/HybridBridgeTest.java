package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import abbi.io.example.ExampleApp;

/**
 * With the hybrid flag, a WebView on the host's screen gets the bridge: the SDK injects the
 * scripts the backend serves, and a page message through the "_WM" port reaches EventTracker.
 * Robolectric's WebView runs no script, so the page here is a WebView that records the scripts
 * and answers "isBridgeLoaded" as the page would: true once the scripts are in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class HybridBridgeTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    /**
     * Reads a served script relative to the working directory. Trimmed because the comparison with
     * the injected text is exact.
     */
    private static String served(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data/resources", name)), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void bridgeInjectsServedScriptsAndPageScreenReachesEventTracker() throws Exception {
        // The order is the one asserted below: utils, then web, then native.
        List<String> expected = Arrays.asList(served("bridge-utils.js"), served("bridge-web.js"), served("bridge-native.js"));
        List<String> injected = new ArrayList<>();
        ABBI.setFlag(1578);
        Activity activity = HostApp.launch().get();
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                // Scripts that start with "try{" are the SDK's probes, not served scripts.
                // Everything else counts as injected, and a probe other than isBridgeLoaded gets
                // no answer.
                if (!script.startsWith("try{")) {
                    injected.add(script);
                } else if (script.contains("isBridgeLoaded(")) {
                    // Answers "true" only once all three served scripts are in. It is posted, so
                    // the callback runs on a later main-looper turn, as a real page answers.
                    post(() -> callback.onReceiveValue(String.valueOf(injected.containsAll(expected))));
                }
            }
        };
        // The page has to be on the activity's screen for the SDK to find it.
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));

        // A created message port shows the bridge went past the load check.
        assertTrue(HostApp.await(() -> !shadowOf(page).getCreatedPorts().isEmpty(), 30000));
        // The served scripts must be the first three evaluated, in the served order.
        assertEquals(expected, injected.subList(0, 3));

        // The channel's two ports are entangled: posting on [1] delivers to [0], the SDK's end, as
        // a page message would.
        shadowOf(page).getCreatedPorts().get(0)[1].postMessage(
                new WebMessage("{\"handler\":\"onScreenChange\",\"data\":\"https://example.test/welcome\"}"));
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity|www|https%3A%2F%2Fexample.test%2Fwelcome\"", 15000).isEmpty());
    }
}
