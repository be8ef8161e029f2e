package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * Automatic interactions: a tap on the example's Continue button, dispatched to the window as the
 * system does, passes the window callback class and gives an interaction event, also after the
 * activity was paused and resumed (the callback is restored and hooked again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class InteractionTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void tapOnContinueGivesAnInteractionEvent() throws Exception {
        ActivityController<ExampleActivity> controller = HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "\"to_view\":\"ExampleActivity\"", 15000).isEmpty());

        tapContinue(controller.get());
        List<BackendStandIn.Received> interactions = HostApp.awaitReceived("events", "\"type\":\"interaction\"", 15000);
        assertEquals(1, interactions.size());
        JSONObject event = (JSONObject) interactions.get(0).data();
        assertEquals("BUTTON", event.getString("element"));
        assertEquals("Continue", event.getString("loc_label"));
        assertEquals("ExampleActivity", event.getString("to_view"));

        controller.pause().stop().start().resume();
        tapContinue(controller.get());
        HostApp.await(() -> HostApp.awaitReceived("events", "\"type\":\"interaction\"", 0).size() > 1, 15000);
        assertEquals(2, HostApp.awaitReceived("events", "\"type\":\"interaction\"", 0).size());
    }

    private static void tapContinue(ExampleActivity activity) {
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, "continue", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + found.get(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
    }
}
