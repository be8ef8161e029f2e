/*
 * Drives a whole Walk-Thru capture after sign-in. It opens the capture menu, taps two host views,
 * taps the bubble to end the capture and saves the steps under a name. It then reads back what
 * HostApp.standIn() keeps for the app key. Steps keep tap order, and the recorded action depends
 * on the view: the button gives click, the text field gives input.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * Capture Walk-Thru on a small screen (no precise-capture layer): each tapped view of the host
 * becomes a step, the bubble ends the capture and the name dialog saves the steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CaptureWalkThruTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void twoTappedViewsAreSavedAsATwoStepWalkThru() throws Exception {
        ExampleActivity activity = PowerModeDriver.signedIn().get();
        CaptureDriver.capture(activity, "Capture Walk-Thru", "Capturing Walk-Thru");
        CaptureDriver.tap(activity, CaptureDriver.hostView(activity, "Continue"));
        // CaptureDriver.find also matches a hint, so the field is found by "Your name" even while
        // it holds no text.
        CaptureDriver.tap(activity, CaptureDriver.hostView(activity, "Your name"));
        CaptureDriver.tapBubble(activity);
        CaptureDriver.saveAs("Save Walk-Thru", "Two steps");

        // awaitCaptured polls until exactly one walk-through is kept, so a read made before the
        // save lands does not fail the test.
        JSONObject walkThru = CaptureDriver.awaitCaptured(c -> c.optJSONArray("walkthroughs").length() == 1)
                .getJSONArray("walkthroughs").getJSONObject(0);
        assertEquals("WALKTHROUGH", walkThru.getString("type"));
        assertEquals("Two steps", walkThru.getString("name"));
        JSONArray steps = walkThru.getJSONArray("steps");
        assertEquals(2, steps.length());
        assertEquals("click", steps.getJSONObject(0).getString("action"));
        assertEquals("Continue", new JSONObject(steps.getJSONObject(0).getString("artifact_data")).getString("text"));
        assertEquals("input", steps.getJSONObject(1).getString("action"));
        assertEquals("name", new JSONObject(steps.getJSONObject(1).getString("artifact_data")).getString("accessibilityId"));
        // Images are keyed by step number starting at 1, so "2" is the screenshot of the second
        // tap; it is polled for separately from the walk-through JSON.
        String second = walkThru.getJSONObject("images").getString("2");
        assertTrue(HostApp.await(() -> HostApp.standIn().hasImage(second), 15000));
    }
}
