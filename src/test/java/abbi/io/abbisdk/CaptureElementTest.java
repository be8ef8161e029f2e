package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

    /**
     * Starts the backend once for the whole class, before any activity is built.
     */
    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void capturedContinueButtonIsStoredWithItsScreenshotAndListedInCapturedItems() throws Exception {
        ExampleActivity activity = PowerModeDriver.signedIn().get();
        CaptureDriver.capture(activity, "Capture Element", "Capturing Element");
        PreciseCaptureView layer = CaptureDriver.find(activity.getWindow().getDecorView(), PreciseCaptureView.class, null);
        // The layer exists at this screen size; the tap must wait until it shows, or the tap lands
        // on the host instead.
        assertTrue(HostApp.await(layer::isShown, 15000));
        // The layer looks up the view under the tap on its own thread and enables the bubble, which
        // confirms the pick. A tap whose lookup ran while the screen was being laid out again under
        // load picks nothing or a container, so it is made again until the button is picked.
        View button = CaptureDriver.hostView(activity, "Continue");
        // After three misses the test goes on, and fails later at the bubble or at what was saved.
        for (int attempt = 0; attempt < 3; attempt++) {
            CaptureDriver.tap(activity, button);
            if (HostApp.await(() -> CaptureDriver.bubbleEnabled(activity) && layer.getResult() != null
                    && layer.getResult().getCurrentView() == button, 5000)) {
                break;
            }
        }
        CaptureDriver.tapBubble(activity);
        CaptureDriver.saveAs("Save Element", "Continue button");

        // Elements are kept by id, so the only key is read rather than a known one.
        JSONObject elements = CaptureDriver.awaitCaptured(c -> c.optJSONObject("elements").length() == 1).getJSONObject("elements");
        JSONObject element = elements.getJSONObject(elements.keys().next());
        assertEquals("Continue button", element.getString("name"));
        JSONObject data = new JSONObject(element.getString("data"));
        assertEquals("Continue", data.getString("text"));
        assertEquals("continue", data.getString("accessibilityId"));
        assertEquals("ExampleActivity", data.getString("screen"));
        assertFalse(data.getBoolean("isOnDialog"));
        // Image "1" is the element's screenshot. It is uploaded apart from the data, so its
        // arrival is awaited.
        String image = element.getJSONObject("images").getString("1");
        assertTrue(HostApp.await(() -> HostApp.standIn().hasImage(image), 15000));

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Captured Items");
        assertTrue(HostApp.await(() -> {
            List<ElementListItem> items = SdkDataStore.getInstance().getStepList();
            // The list row must carry the same id the element was saved under, not only the same
            // title.
            return items != null && items.stream().anyMatch(i -> "Continue button".equals(i.getTitle()) && element.optString("id").equals(i.getRowId()));
        }, 15000));
    }
}
