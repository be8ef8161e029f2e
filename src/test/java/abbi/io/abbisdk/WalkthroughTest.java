package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * The static tour of the example's screen (campaign 600): a tooltip on the title, a positioned
 * step with a spotlight on the button, a tooltip on the field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class WalkthroughTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(600);
    }

    @Test
    public void tooltipPointsAtTitleStepsGoOnAndBackAndTheLastEndsTheTour() {
        Activity activity = HostApp.launch().get();
        View title = Tour.described(activity, "title");
        assertTrue(Tour.await("step_imp", 600, 1, 1));

        // The bubble sits right under the title ("gravity": "bottom"), across its centre.
        Rect anchor = Tour.onScreen(title);
        // Until the view with id 101 exists as a ViewGroup, the empty Rect fails the check, so
        // await keeps polling.
        assertTrue(HostApp.await(() -> {
            View bubble = activity.findViewById(101);
            Rect body = bubble instanceof ViewGroup ? Tour.onScreen(((ViewGroup) bubble).getChildAt(0)) : new Rect();
            // The bubble's first child must start exactly at the title's bottom edge and span the
            // title's horizontal centre.
            return body.top == anchor.bottom && body.left < anchor.centerX() && body.right > anchor.centerX();
        }, 15000));

        Tour.tap(title);
        assertTrue(Tour.await("step_imp", 600, 2, 1));
        assertTrue(HostApp.await(() -> Tour.withText(activity, "Back") != null, 15000));
        Tour.tap(Tour.withText(activity, "Back"));
        // A count of 2 for step 1 proves that Back showed step 1 again, rather than just hiding
        // step 2.
        assertTrue(Tour.await("step_imp", 600, 1, 2));
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) != null, 15000));
        Tour.tap(Tour.described(activity, "title"));
        assertTrue(Tour.await("step_imp", 600, 2, 2));
        assertTrue(HostApp.await(() -> Tour.withText(activity, "Next") != null, 15000));
        Tour.tap(Tour.withText(activity, "Next"));
        assertTrue(Tour.await("step_imp", 600, 3, 1));
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) != null, 15000));
        Tour.tap(Tour.described(activity, "name"));
        assertTrue(HostApp.await(() -> !Tour.events("promo_clk", 600).isEmpty(), 15000));
        assertEquals("abbi://ok", Tour.events("promo_clk", 600).get(0).optString("clk_type"));
        // The last step's tap must remove the tooltip, not only report the click.
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) == null, 15000));
        assertEquals(1, Tour.count("step_clk", 600, 3));
        assertNull(Tour.find(activity, PositionedPromotionView.class));
    }
}
