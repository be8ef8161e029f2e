package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import abbi.io.example.ExampleApp;

/**
 * ABBI.trigger shows the campaign of its key (with a link, through the safe-start path that opens
 * the link too); an empty or unknown key shows nothing and the log says why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignTriggerTest {

    private static final long WAIT = 15000;

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(501, 502, 503, 504, 505);
    }

    @Test
    public void triggerKeyShowsItsCampaign() {
        ABBI.setFlag(1739);
        Activity activity = HostApp.launch().get();
        assertTrue(HostApp.await(() -> shown(activity, "Welcome to the example host") != null, WAIT));

        ABBI.trigger("");
        ABBI.trigger("no_such_key");
        // Polls until the unknown-key message appears; the empty-key message is then checked once,
        // without waiting.
        assertTrue(HostApp.await(() -> logged("Can't show campaign with key no_such_key because key does not exist"), WAIT));
        assertTrue(logged("Can't show campaign with empty trigger"));
        // Running for 2.5 s gives a wrongly triggered campaign time to replace the welcome one
        // before the check below.
        HostApp.runFor(2500);
        assertNotNull(shown(activity, "Welcome to the example host"));

        ABBI.trigger("example_help", "https://example.com/deep");
        assertTrue(HostApp.await(() -> shown(activity, "Got it") != null, WAIT));
        assertTrue(HostApp.await(() -> HostApp.standIn().received("events").stream().anyMatch(r -> r.body.contains("promo_imp")
                && r.body.contains("\"promotion_id\":505,") && r.body.contains("\"triggering_campaign_id\":\"example_help\"")), WAIT));
        // Robolectric records activities started on the application, so opening the link shows up
        // as the next started intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/deep", opened.getDataString());
        assertTrue(shown(activity, "Welcome to the example host") == null);
    }

    /**
     * True when any message captured by Robolectric's ShadowLog contains the text as a substring.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }
}
