package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignScreen.shown;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.example.ExampleApp;

/**
 * ABBI.dismissCampaign removes the campaign on screen, and the campaign listener hears it
 * presented and dismissed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignDismissTest {

    /**
     * Upper bound in milliseconds for each polled wait in this test.
     */
    private static final long WAIT = 15000;

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(501, 502, 503, 504, 505);
    }

    @Test
    public void dismissRemovesTheCampaignAndTheListenerHearsBoth() {
        // Records each callback as a plain string, so the waits below can match on campaign id and
        // CTA together.
        List<String> heard = new CopyOnWriteArrayList<>();
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignPresented(WMCampaignInfo info) {
                heard.add("presented " + info.getCampaignId());
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo info) {
                heard.add("dismissed " + info.getCampaignId() + " " + info.getCampaignCta());
            }
        });
        Activity activity = HostApp.launch().get();
        assertTrue(HostApp.await(() -> shown(activity, "Welcome to the example host") != null, WAIT));
        assertTrue(HostApp.await(() -> heard.contains("presented 501"), WAIT));

        ABBI.dismissCampaign();
        assertTrue(HostApp.await(() -> shown(activity, "Welcome to the example host") == null, WAIT));
        assertTrue(HostApp.await(() -> heard.contains("dismissed 501 abbi://cancel"), WAIT));
        // The JSON body escapes slashes, so the CTA is matched as abbi:\/\/cancel. The comma after
        // 501 keeps an id such as 5010 from matching.
        assertTrue(HostApp.await(() -> HostApp.standIn().received("events").stream().anyMatch(r -> r.body.contains("promo_clk")
                && r.body.contains("\"promotion_id\":501,") && r.body.contains("abbi:\\/\\/cancel")), WAIT));
        assertNotNull("the launcher stays", shown(activity, "Help"));
    }
}
