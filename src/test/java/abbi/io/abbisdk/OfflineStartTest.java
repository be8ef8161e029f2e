package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/**
 * With the backend unreachable, a start runs from what an earlier online start cached: the app
 * definition and the campaigns, and it opens a session of its own. Campaign 402 is listed, but its
 * content could not be fetched, so the cache lacks it; the load still completes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class OfflineStartTest {

    private final AtomicBoolean dataFetched = new AtomicBoolean();
    /**
     * Records the DATA_FETCHED broadcast that the offline start must still send.
     */
    private final BroadcastBus.BroadcastListener onDataFetched = (action, data) -> dataFetched.set(true);

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401, 402);
    }

    @Test
    public void startRunsFromTheCacheOfTheEarlierOnlineStart() {
        HostApp.launch();
        // Campaign 401's content must be cached before the stop, or the offline start has nothing
        // to load.
        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());
        assertTrue(HostApp.await(() -> {
            org.json.JSONObject content = SecureStorage.getInstance().getJson("PROMOTION_CONTENT");
            return content != null && content.has("401");
        }, 15000));
        assertTrue(StartPathSupport.awaitAppDefinitionAge(31));
        ABBI.stop();
        // Kept to tell the offline load apart by identity.
        PromotionLoader online = PromotionManager.getInstance().getPromoSnapshot();
        HostApp.standIn().stop();
        // Registered before the start so the broadcast cannot be missed.
        BroadcastBus.getInstance().register(onDataFetched, BroadcastBus.SDK_KEY_PREFIX + "DATA_FETCHED");

        ABBI.start(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, RuntimeEnvironment.getApplication());
        assertTrue(HostApp.await(() -> {
            PromotionLoader offline = PromotionManager.getInstance().getPromoSnapshot();
            // A new snapshot that has 401. The missing 402 must not block it.
            return offline != online && offline != null && offline.getPromotionById(401) != null;
        }, 15000));
        // "2": the offline start opened a session of its own after the online one.
        assertTrue(HostApp.await(() -> "2".equals(UserData.getInstance().getSessionCount()), 15000));
        // The load completes even though 402 is missing from the cache.
        assertTrue(HostApp.await(dataFetched::get, 15000));
    }
}
