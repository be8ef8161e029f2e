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

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * Capture Element on a phone-sized screen: the precise-capture layer covers the host, a tap marks
 * the view under it, the bubble confirms, and the name dialog saves through the capture URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, qualifiers = "w400dp-h800dp")
public class CaptureElementTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void capturedContinueButtonIsStoredWithItsScreenshotAndListedInCapturedItems() throws Exception {
        ExampleActivity activity = PowerModeDriver.signedIn().get();
        CaptureDriver.capture(activity, "Capture Element", "Capturing Element");
        assertTrue(HostApp.await(() -> CaptureDriver.find(activity.getWindow().getDecorView(), PreciseCaptureView.class, null).isShown(), 15000));
        // The layer marks the view under the tap and enables the bubble, which confirms the pick; a
        // tap that came while the layer was still being set up under load is made again.
        for (int attempt = 0; attempt < 3; attempt++) {
            CaptureDriver.tap(activity, CaptureDriver.hostView(activity, "Continue"));
            if (HostApp.await(() -> CaptureDriver.bubbleEnabled(activity), 5000)) {
                break;
            }
        }
        CaptureDriver.tapBubble(activity);
        CaptureDriver.saveAs("Save Element", "Continue button");

        JSONObject elements = CaptureDriver.awaitCaptured(c -> c.optJSONObject("elements").length() == 1).getJSONObject("elements");
        JSONObject element = elements.getJSONObject(elements.keys().next());
        assertEquals("Continue button", element.getString("name"));
        JSONObject data = new JSONObject(element.getString("data"));
        assertEquals("Continue", data.getString("text"));
        assertEquals("continue", data.getString("accessibilityId"));
        assertEquals("ExampleActivity", data.getString("screen"));
        assertFalse(data.getBoolean("isOnDialog"));
        String image = element.getJSONObject("images").getString("1");
        assertTrue(HostApp.await(() -> HostApp.standIn().hasImage(image), 15000));

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Captured Items");
        assertTrue(HostApp.await(() -> {
            List<ElementListItem> items = SdkDataStore.getInstance().getStepList();
            return items != null && items.stream().anyMatch(i -> "Continue button".equals(i.getTitle()) && element.optString("id").equals(i.getRowId()));
        }, 15000));
    }
}
