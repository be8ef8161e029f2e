/*
 * Checks that a simulated touch on a CtaRelativeLayout set to the close CTA reaches its listener
 * as exactly one onCtaClicked call, carrying the layout itself.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CtaRelativeLayoutTest {

    @Test
    public void simulatedTapReachesTheCtaListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtaRelativeLayout cta = new CtaRelativeLayout(activity);
        cta.setCta("abbi://close");
        final List<Cta> clicked = new ArrayList<>();
        // Only onCtaClicked records; the tracking, style and layout callbacks stay empty because
        // only the click is checked.
        cta.setCtaListener(new Cta.CtaListener() {
            @Override
            public void onCtaClicked(Cta c) {
                clicked.add(c);
            }

            @Override
            public void onCtaTracked(long nodeId, @Nullable String text, long promotionId) {
            }

            @Override
            public void onCtaStyleChanged(int x, Integer y, int promotionId) {
            }

            @Override
            public void onCtaLayoutChanged(int x, Integer y, int promotionId) {
            }
        });
        activity.setContentView(cta);

        // Point (1, 1) lies inside the layout, which is the activity's content view.
        TouchSimulator.simulateTouch(cta, 1, 1);
        // Idles the main looper so anything the touch posted runs before the click count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clicked.size());
        assertSame(cta, clicked.get(0));
    }
}
