/*
 * Fills SdkDataStore with three campaigns and two labels, opens WMPromotionsActivity on them, then
 * drives its filter drawer and toolbar search and reads back which campaign names the list shows.
 * Filters take effect when back closes the drawer, and search works inside the filtered set. A row
 * tap is observed through BroadcastBus, where the onChosen listener stores the reported ids in
 * chosen.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

/** The campaign list's filter panel (types, status, labels) and search, and what a tap then reports. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeListFilterTest {

    /**
     * The order matters: names(...) indexes into this list, and index i is the campaign with id
     * 1000 + i, so index 2 is id 1002.
     */
    private static final List<String> NAMES = Arrays.asList("Release notes shout-out", "Welcome smart walk-thru", "Onboarding tour");
    private WMPromotionsActivity screen;
    /**
     * Stays null until a tap is reported, which is the condition the second test's await polls
     * for.
     */
    private final AtomicReference<long[]> chosen = new AtomicReference<>();
    private final BroadcastBus.BroadcastListener onChosen = (key, data) -> chosen.set(data.getLongArray("promotions"));

    private static WMPromotionObject campaign(long id, String name, String cls, boolean published, long label) throws Exception {
        // Each campaign gets one label id and a Base64 (NO_WRAP) JSON content holding only cls.
        // The asserts expect WALKTHROUGH to count under Walk-Thru and enabled true to count as
        // Published.
        String content = Base64.encodeToString(new JSONObject().put("cls", cls).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        return PromotionService.toPromotionObject(new JSONObject().put("_id", id).put("name", name).put("enabled", published)
                .put("campaign_labels", new JSONArray().put(label)).put("content", content));
    }

    @Before
    public void previewList() throws Exception {
        SdkDataStore.getInstance().setPromotions(new ArrayList<>(Arrays.asList(
                campaign(1000, NAMES.get(0), "PROMOTION_BUILDER", false, 1081),
                campaign(1001, NAMES.get(1), "SWT", true, 1080),
                campaign(1002, NAMES.get(2), "WALKTHROUGH", false, 1080))));
        // Labels are keyed by the same ids as campaign_labels. Label 1080 sits on two campaigns,
        // which gives the row Onboarding (2).
        SdkDataStore.getInstance().setPendingQueue(new ArrayList<>(Arrays.asList(
                new BubbleLabel("1080", new JSONObject().put("name", "Onboarding").put("color", "#2E7D32")),
                new BubbleLabel("1081", new JSONObject().put("name", "Release notes").put("color", "#C62828")))));
        BroadcastBus.getInstance().register(onChosen, BroadcastBus.SDK_KEY_PREFIX + "BUS_KEY_PROMOTION_CHOSEN");
        // The screen is created only after the store is filled, so its first list already holds
        // all three campaigns.
        screen = Robolectric.buildActivity(WMPromotionsActivity.class, new Intent().putExtra("activity_state", 1)).setup().get();
        HostApp.runFor(300);
    }

    /** The campaigns the list shows (label filters keep no order). */
    private Set<String> shown() {
        View list = screen.findViewById(R.id.abbi_walk_power_mode_layout);
        // Only texts equal to a campaign name are kept, so headers, label chips and counts shown
        // in the rows are ignored.
        return PowerModeScreens.texts(list).stream().filter(NAMES::contains).collect(Collectors.toSet());
    }

    private static Set<String> names(int... indexes) {
        return Arrays.stream(indexes).mapToObj(NAMES::get).collect(Collectors.toSet());
    }

    /** Types in the toolbar's search field. */
    private void search(String text) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.abbi_walk_power_mode_searchtoolbar)).getMenu().findItem(123);
        // The search view exists only once the action view is expanded. The query is set without
        // submitting (false), and runFor then lets the list filter again.
        item.expandActionView();
        ((SearchBar) item.getActionView()).setQuery(text, false);
        HostApp.runFor(300);
    }

    /** Opens the filter panel, taps its rows and closes it, which applies the filters. */
    private void filter(String... rows) {
        shadowOf(screen).clickMenuItem(R.id.abbi_walk_power_mode_filter_toolbar_icon);
        settle();
        for (String row : rows) {
            PowerModeScreens.tapRow(screen.getWindow().getDecorView(), row);
        }
        screen.onBackPressed();
        settle();
    }

    /** Draws frames until the drawer's slide has settled. */
    private void settle() {
        // Drawing each frame onto a small bitmap is what moves the drawer's slide forward; 40
        // rounds of 30 ms cover about 1.2 s.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            HostApp.runFor(30);
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void filtersNarrowByLabelThenTypeAndStatusAndClear() {
        assertEquals(names(0, 1, 2), shown());
        // Traced through the data: Onboarding (label 1080) keeps ids 1001 and 1002. Adding
        // Walk-Thru keeps only 1002, the WALKTHROUGH one. Clear filters then Published leaves
        // 1001, the one enabled campaign.
        filter("Onboarding (2)");
        assertEquals(names(1, 2), shown());
        filter("Walk-Thru (1)");
        assertEquals(names(2), shown());
        filter("Clear filters", "Published (1)");
        assertEquals(names(1), shown());
        filter("Clear filters");
        assertEquals(names(0, 1, 2), shown());
    }

    @Test
    public void searchRunsWithinTheFilterAndATapReportsTheShownCampaign() {
        // Not Published keeps ids 1000 and 1002. TOUR matches only Onboarding tour, so case is
        // ignored. An empty query restores both, and the asserts expect the query 100 to show both
        // as well.
        filter("Not Published (2)");
        search("TOUR");
        assertEquals(names(2), shown());
        search("");
        assertEquals(names(0, 2), shown());
        search("100");
        assertEquals(names(0, 2), shown());
        // No assertion follows this search; the tap below must still find Onboarding tour's row
        // and report exactly id 1002.
        search("1002");

        PowerModeScreens.tapRow(screen.findViewById(R.id.abbi_walk_power_mode_layout), NAMES.get(2));
        HostApp.await(() -> chosen.get() != null, 5000);
        assertArrayEquals(new long[]{1002}, chosen.get());
    }
}
