package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * Capture Smart Walk-Thru over a hybrid screen: a tap on a native view is a step; a tap on the
 * WebView turns on the page's click capture through the bridge, and the element the page reports
 * clicked is the next step. Robolectric's WebView runs no script, so the page here records the
 * scripts it is asked to run and answers as the bridge scripts would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CaptureSmartWalkThruTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void nativeTapAndWebClickAreSavedAsASmartWalkThru() throws Exception {
        ABBI.setFlag(1578);
        ExampleActivity activity = PowerModeDriver.signedIn().get();
        List<String> scripts = new ArrayList<>();
        // The page keeps every script it is asked to run, so the test can check that click capture
        // was switched on and off.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                // Answers are posted rather than given at once, so the SDK gets them later on the
                // main thread. Only the bridge check answers "true"; every other script answers
                // "null", and only when a callback was given.
                if (script.contains("isBridgeLoaded(")) {
                    post(() -> callback.onReceiveValue("true"));
                } else if (callback != null) {
                    post(() -> callback.onReceiveValue("null"));
                }
            }
        };
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        // A created port means the SDK saw the bridge as loaded and opened its message channel;
        // until then a tap on the page would not arm click capture.
        assertTrue(HostApp.await(() -> !shadowOf(page).getCreatedPorts().isEmpty(), 30000));

        CaptureDriver.capture(activity, "Capture Smart Walk-Thru", "Capturing Smart Walk-Thru");
        CaptureDriver.tap(activity, CaptureDriver.hostView(activity, "Continue"));
        // Robolectric lays a WebView out at 0x0, so the touch goes to the page itself.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The tap on the WebView must arm the page's click capture before a click is reported, or
        // the report is not taken as a step.
        assertTrue(HostApp.await(() -> scripts.stream().anyMatch(s -> s.contains("captureClicks(true)")), 15000));
        // elemDesc goes in as a JSON string and elemProps as an object. The step's label and
        // action come from elemProps, and "signup" appears only in elemKey.
        JSONObject clicked = new JSONObject().put("elemKey", "signup").put("elemFrame", "{10,20,100,40}")
                .put("elemDesc", new JSONObject().put("text", "Sign up").toString())
                .put("elemProps", new JSONObject().put("label", "Sign up").put("type", "click"));
        // Scripts run up to here are left out of the check below, so that only a
        // captureClicks(false) sent after the report counts.
        int armed = scripts.size();
        // The latest channel is the one in use. Posting on its second port plays the page's side
        // of the bridge.
        WebMessagePort[] channel = shadowOf(page).getCreatedPorts().get(shadowOf(page).getCreatedPorts().size() - 1);
        channel[1].postMessage(new WebMessage(new JSONObject()
                .put("handler", "onElementClicked").put("data", clicked.toString()).toString()));
        // The page's click capture is on only between the tap on the WebView and the click it reports.
        assertTrue(HostApp.await(() -> scripts.subList(armed, scripts.size()).stream().anyMatch(s -> s.contains("captureClicks(false)")), 15000));
        CaptureDriver.tapBubble(activity);
        CaptureDriver.saveAs("Save Smart Walk-Thru", "Hybrid tour");

        JSONObject walkThru = CaptureDriver.awaitCaptured(c -> c.optJSONArray("walkthroughs").length() == 1)
                .getJSONArray("walkthroughs").getJSONObject(0);
        assertEquals("SWT", walkThru.getString("type"));
        JSONArray steps = walkThru.getJSONArray("steps");
        // Steps are kept in tap order: the native tap first, then the web click.
        assertEquals(2, steps.length());
        assertFalse(steps.getJSONObject(0).getBoolean("is_hybrid"));
        assertEquals("Continue", steps.getJSONObject(0).getString("artifact_label"));
        JSONObject web = steps.getJSONObject(1);
        assertTrue(web.getBoolean("is_hybrid"));
        assertEquals("Sign up", web.getString("artifact_label"));
        assertEquals("click", web.getString("action"));
        assertTrue(new JSONObject(web.getString("artifact_data")).getString("webElemDesc").contains("signup"));
    }
}
