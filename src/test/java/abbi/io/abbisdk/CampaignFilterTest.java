package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.example.ExampleApp;

/**
 * Campaign 700 (stubs data) is filtered on APP(tier) == 'gold': it shows only once the user
 * attribute matches, and the campaign info it hands to the host carries the private attributes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignFilterTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(700);
    }

    @Test
    public void filteredCampaignShowsOnceItsAttributeMatches() {
        final List<WMCampaignInfo> presented = new CopyOnWriteArrayList<>();
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignPresented(WMCampaignInfo campaignInfo) {
                presented.add(campaignInfo);
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo campaignInfo) {
            }
        });
        HostApp.launch();
        // Waits for the campaign 700 request before any attribute is set.
        assertFalse(HostApp.awaitReceived("promotions/700", "", 15000).isEmpty());
        ABBI.setPrivateUserAttribute("email", "cleared-7@example.test");
        // Clearing after setting email leaves only member_no among the private attributes, as the
        // later equality check expects.
        ABBI.clearPrivateUserAttributes();
        ABBI.setPrivateUserAttributes(Collections.<String, Object>singletonMap("member_no", "M-700"));
        ABBI.setUserAttribute("tier", "silver");
        ABBI.setScreenID("Offers");
        assertFalse(HostApp.awaitReceived("users", "silver", 15000).isEmpty());
        // The runner polls every second: a few polls pass while the attribute does not match.
        HostApp.runFor(3000);
        assertTrue(presented.isEmpty());

        ABBI.setUserAttribute("tier", "gold");

        assertTrue(HostApp.await(() -> !presented.isEmpty(), 15000));
        WMCampaignInfo info = presented.get(0);
        assertEquals("700", info.getCampaignId());
        assertEquals("gold", info.getUserData().getUserAttributesMap().get("tier"));
        assertEquals(Collections.singletonMap("member_no", "M-700"), info.getUserData().getPrivateUserAttributes());
        assertFalse(HostApp.awaitReceived("events", "promo_imp", 15000).isEmpty());
        assertEquals(0, HostApp.awaitReceived("", "M-700", 0).size());
    }
}
