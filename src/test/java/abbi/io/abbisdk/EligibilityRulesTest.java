/*
 * Drives PromotionLoader's offline path with a campaign list from meta() and content stored by
 * load(), after seeding SdkPreferences with impressions, statuses and session counts. loaded()
 * then reports which ids of the test's own range survive. Each test uses a separate range of ids.
 * inSessionFrequencyRemovesOnlyItsOwnCampaign follows the loader's static list as campaigns are
 * removed. sessionStaticCap checks PromotionLimits against ImpressionSampler's session counts.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.model.WMPromotionObject;

/**
 * The rules that pick the campaigns of a session (caps, frequency, statuses, excluded campaigns of
 * a group) and the session's static cap, through the loader's offline path: the campaign list is
 * filtered and the selected campaigns are restored from the stored content.
 */
@RunWith(RobolectricTestRunner.class)
public class EligibilityRulesTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SdkPreferences prefs = SdkPreferences.getInstance();

    @Before
    public void app() {
        // The SDK gets the Robolectric application before each test, ahead of any loader or
        // storage call in it.
        ABBI.setApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void capsAndEnabled() throws Exception {
        // Worked case: 510 has two impressions against cap 2 and is dropped, 511 has one and
        // stays, 512 has cap -1 and stays despite two, 513 is disabled and dropped, and 514 stays
        // with a key in its content.
        prefs.recordImpression(510L);
        prefs.recordImpression(510L);
        prefs.recordImpression(511L);
        prefs.recordImpression(512L);
        prefs.recordImpression(512L);
        prefs.recordImpression(514L);
        PromotionLoader loader = load(meta(510).put("cap", 2), meta(511).put("cap", 2), meta(512).put("cap", -1),
                meta(513).put("enabled", false), meta(514).put("key", "api_key"));
        assertEquals("[511, 512, 514]", loaded(loader, 510, 514));
    }

    @Test
    public void statuses() throws Exception {
        // 520 (never) is dropped. 521 (maybe, set through updatePromoStatus) is dropped, while 522
        // (maybe, put straight into the map one second back) stays. 523 (ok) stays, and 524
        // (cancel, with an impression and no cap) is dropped.
        prefs.updatePromoStatus(520L, "abbi://never");
        prefs.updatePromoStatus(521L, "abbi://maybe");
        prefs.getPromoStatuses().put(522L, record("abbi://maybe", System.currentTimeMillis() - 1000));
        prefs.updatePromoStatus(523L, "abbi://ok");
        prefs.updatePromoStatus(524L, "abbi://cancel");
        prefs.recordImpression(524L);
        prefs.updatePromoStatus(524L, "abbi://cancel");
        PromotionLoader loader = load(meta(520).put("cap", 5), meta(521).put("cap", 5), meta(522).put("cap", 5),
                meta(523).put("cap", 5), meta(524));
        assertEquals("[522, 523]", loaded(loader, 520, 524));
    }

    @Test
    public void frequencyBetweenSessions() throws Exception {
        // 530 has an impression and a one-session gap, so it returns only after two session
        // increments. 531, last seen one day ago against a two-day gap, stays out, while 532, seen
        // three days ago, is kept every time.
        JSONObject everyOtherSession = new JSONObject("{\"betweenSessions\":{\"interval\":1,\"type\":\"sessions\"}}");
        JSONObject everyTwoDays = new JSONObject("{\"betweenSessions\":{\"interval\":2,\"type\":\"days\"}}");
        prefs.recordImpression(530L);
        prefs.getPromoStatuses().put(531L, record(null, System.currentTimeMillis() - DAY));
        prefs.getPromoStatuses().put(532L, record(null, System.currentTimeMillis() - 3 * DAY));
        JSONObject[] metas = {meta(530).put("cap", -1).put("frequency", everyOtherSession),
                meta(531).put("frequency", everyTwoDays), meta(532).put("frequency", everyTwoDays)};
        assertEquals("[532]", loaded(load(metas), 530, 532));

        prefs.incrementSessionCounters();
        assertEquals("[532]", loaded(load(metas), 530, 532));
        prefs.incrementSessionCounters();
        assertEquals("[530, 532]", loaded(load(metas), 530, 532));
    }

    @Test
    public void inSessionFrequencyRemovesOnlyItsOwnCampaign() throws Exception {
        JSONObject twiceASession = new JSONObject("{\"inSession\":{\"interval\":2,\"type\":\"impressions\"}}");
        // Priorities 3, 2 and 1 fix the list order 540, 541, 542. 540's first removal has no
        // effect until recordDisplay(540) counts a display. Each later removal takes only the
        // campaign it names, and 542's last CTA maybe does not keep it.
        PromotionLoader loader = load(meta(540).put("cap", -1).put("priority", 3).put("frequency", twiceASession),
                meta(541).put("cap", -1).put("priority", 2), meta(542).put("cap", -1).put("priority", 1));
        loader.getPromotionById(542).setLastCta("abbi://maybe");

        loader.removeStaticPromotion(540);
        assertEquals("[540, 541, 542]", ids(loader.getStaticPromotions()));
        loader.recordDisplay(540);
        loader.removeStaticPromotion(540);
        assertEquals("[541, 542]", ids(loader.getStaticPromotions()));
        loader.removeStaticPromotion(541);
        assertEquals("[542]", ids(loader.getStaticPromotions()));
        loader.removeStaticPromotion(542);
        assertEquals("[]", ids(loader.getStaticPromotions()));
    }

    @Test
    public void oneCampaignOfAGroupIsKept() throws Exception {
        JSONArray group = new JSONArray().put("group-a");
        JSONArray other = new JSONArray().put("group-b");
        // 550 and 551 share group-a and only one of them is kept. Of group-b, 553 with status ok
        // is kept and 552 is dropped, and 554, in no group, is kept.
        prefs.updatePromoStatus(553L, "abbi://ok");
        JSONObject[] metas = {meta(550).put("groups", group), meta(551).put("groups", group),
                meta(552).put("groups", other), meta(553).put("groups", other), meta(554)};
        String first = loaded(load(metas), 550, 554);
        assertTrue(first, first.equals("[550, 553, 554]") || first.equals("[551, 553, 554]"));
        // The reloads run only once the choice for group-a is stored, and each must return the
        // same list as the first load.
        assertTrue(HostApp.await(() -> prefs.getGroupPromotions().containsKey("group-a"), 5000));
        for (int i = 0; i < 3; i++) {
            assertEquals(first, loaded(load(metas), 550, 554));
        }
    }

    @Test
    public void sessionStaticCap() throws Exception {
        // With max_session_static_imps 2 and the sampler reset, zero and one static impressions
        // leave the campaign under the limit and two reach it. The impressions are of other ids
        // (561, 562), so the count is per session, not per campaign.
        SdkManager.getInstance().loadAppData(new AdConfig(new JSONObject("{\"__ctx__\":{\"caps\":{\"max_session_static_imps\":2}}}")), true);
        WMPromotionObject promotion = load(meta(560)).getPromotionById(560);
        ImpressionSampler sampler = ImpressionSampler.getInstance();
        sampler.resetCounters();
        assertTrue(PromotionLimits.isUnderSessionLimit(promotion, sampler.getState()));
        sampler.recordImpression(561, CampaignEnums.TriggerType.STATIC);
        assertTrue(PromotionLimits.isUnderSessionLimit(promotion, sampler.getState()));
        sampler.recordImpression(562, CampaignEnums.TriggerType.STATIC);
        assertFalse(PromotionLimits.isUnderSessionLimit(promotion, sampler.getState()));
    }

    private static JSONObject meta(long id) throws Exception {
        // The base every campaign shares; tests add cap, frequency, groups, key or priority to it.
        return new JSONObject().put("_id", id).put("enabled", true).put("trigger", 1).put("revision_id", "1");
    }

    private static StateRecord record(String state, long time) {
        StateRecord record = new StateRecord();
        record.setState(state);
        record.setTime(time);
        return record;
    }

    /** Builds the loader from the campaign list, with each campaign's content stored beforehand. */
    private static PromotionLoader load(JSONObject... metas) throws Exception {
        JSONObject content = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject meta : metas) {
            // Each meta is copied into the list, so the loader never holds the objects that tests
            // reuse across several loads.
            list.put(new JSONObject(meta.toString()));
            // Content is keyed by the id as a string, and putOpt leaves out frequency or key when
            // the meta has none.
            content.put(meta.optString("_id"), new JSONObject().put("cls", "PROMOTION_BUILDER").put("version", 1)
                    .putOpt("frequency", meta.optJSONObject("frequency")).putOpt("key", meta.optString("key", null)));
        }
        SecureStorage.getInstance().save("PROMOTION_CONTENT", content.toString());
        // The campaigns go under "*" beside an empty __ctx__, and the true argument takes the
        // offline path.
        PromotionLoader loader = new PromotionLoader(new JSONObject().put("__ctx__", new JSONObject()).put("*", list), true);
        assertNotNull(loader.getContext());
        return loader;
    }

    /**
     * Probes every id from from to to inclusive and lists the ones the loader holds, for example
     * [511, 512, 514].
     */
    private static String loaded(PromotionLoader loader, long from, long to) {
        List<Long> ids = new ArrayList<>();
        for (long id = from; id <= to; id++) {
            if (loader.getPromotionById(id) != null) {
                ids.add(id);
            }
        }
        return ids.toString();
    }

    /**
     * The ids keep the static list's order, which the in-session test compares.
     */
    private static String ids(List<WMPromotionObject> promotions) {
        List<Long> ids = new ArrayList<>();
        for (WMPromotionObject promotion : promotions) {
            ids.add(promotion.getPromotionId());
        }
        return ids.toString();
    }
}
