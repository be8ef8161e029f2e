package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * A smart walk-through (607) whose first step, a positioned step on the host's later button, is
 * skippable: when the button goes away the walk-through moves on to the title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SkippableStepTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(607);
    }

    @Test
    public void skippableStepWhoseElementGoesAwayMovesOn() {
        Activity activity = HostApp.launch().get();
        Button later = Tour.addLaterButton(activity);
        // The trigger is sent only once campaign 607 is loaded.
        HostApp.await(() -> PromotionManager.getInstance().getPromo(607) != null, 15000);
        ABBI.trigger("tour-skip");
        assertTrue(Tour.await("step_imp", 607, 1, 1));
        assertTrue(HostApp.await(() -> Tour.find(activity, PositionedPromotionView.class) != null, 15000));

        ((ViewGroup) later.getParent()).removeView(later);
        // The skip is reported as a click on step 1, and then step 2, the title tooltip, is shown.
        assertTrue(Tour.await("step_clk", 607, 1, 1));
        assertTrue(Tour.await("step_imp", 607, 2, 1));
        assertTrue(HostApp.await(() -> Tour.find(activity, TooltipView2.class) != null, 15000));
    }
}
