/*
 * Drives a signed-in host through CaptureDriver and PowerModeDriver. Each saved state is read back
 * through an awaitCaptured predicate that waits for the change the step should make. The element
 * id and the screen's first image come from the first two captures. They serve as keys when the
 * recaptures are checked. The helpers list and rowOf turn those ids into list positions on the
 * captured-items pager.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * The save modes of a capture and of a recapture from the captured items: an element (mode 0) and
 * a screen (mode 2) are captured, then the element is recaptured on another view (mode 3) and the
 * screen shot again (mode 4); each recapture replaces the stored item under its id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RecaptureTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void elementAndScreenAreCapturedThenRecapturedUnderTheirIds() throws Exception {
        // The controller is kept, not just its activity, so that CaptureDriver.started and back
        // can move between the host and the items activity.
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ExampleActivity activity = host.get();
        CaptureDriver.capture(activity, "Capture Element", "Capturing Element");
        CaptureDriver.tapFor(activity, CaptureDriver.hostView(activity, "Continue"), () -> CaptureDriver.nameDialog("Save Element"));
        CaptureDriver.saveAs("Save Element", "Continue button");
        // The element capture must be stored before the screen capture starts, so the test waits
        // for exactly one element.
        CaptureDriver.awaitCaptured(c -> c.optJSONObject("elements").length() == 1);
        CaptureDriver.capture(activity, "Capture Screen", null);
        // The screen is saved with no name. The checks below show that its name and data both
        // default to the activity's simple name.
        CaptureDriver.saveAs("Save Screen", null);
        JSONObject captured = CaptureDriver.awaitCaptured(c -> c.optJSONArray("views").length() == 1);
        // Only one element exists at this point, so the first key is its id.
        String elementId = captured.getJSONObject("elements").keys().next();
        JSONObject screen = captured.getJSONArray("views").getJSONObject(0);
        assertEquals("ExampleActivity", screen.getString("name"));
        assertEquals("ExampleActivity", screen.getString("data"));
        // The screen's image under key "1" is kept so the recapture can be detected later by
        // comparison.
        String firstShot = screen.getJSONObject("images").getString("1");

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Captured Items");
        ActivityController<WMPromotionsActivity> items = CaptureDriver.started(host, WMPromotionsActivity.class);
        // The row index is the id's position in SdkDataStore's step list, and it is clicked on the
        // elements page, which is page 0.
        shadowOf(list(items, 0)).performItemClick(rowOf(SdkDataStore.getInstance().getStepList(), elementId));
        // The test returns from the items activity to the host before using the bubble.
        CaptureDriver.back(host, items);
        CaptureDriver.chooseFromBubble(activity, "Re-Capture");
        CaptureDriver.awaitLabel(activity, "Capturing Element");
        // A different view is tapped this time, so the recaptured data can be told apart from the
        // first capture.
        CaptureDriver.tapFor(activity, CaptureDriver.hostView(activity, "Example host"), () -> CaptureDriver.nameDialog("Re-Capture Element"));
        CaptureDriver.saveAs("Re-Capture Element", null);
        // The wait ends once the stored data under the same element id mentions "Example host",
        // which proves the recapture replaced it.
        JSONObject elements = CaptureDriver.awaitCaptured(c -> c.optJSONObject("elements").optJSONObject(elementId).optString("data").contains("Example host"))
                .getJSONObject("elements");
        // The element count stays 1. Because saveAs passed null, the name from the first save,
        // "Continue button", is kept.
        assertEquals(1, elements.length());
        assertEquals("Continue button", elements.getJSONObject(elementId).getString("name"));

        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Captured Items");
        items = CaptureDriver.started(host, WMPromotionsActivity.class);
        // Page 1 of the pager holds the screens. runFor gives the pager a second to build that
        // page before list reads it.
        CaptureDriver.find(items.get().getWindow().getDecorView(), ViewPager.class, null).setCurrentItem(1);
        HostApp.runFor(1000);
        ListView screens = list(items, 1);
        int row = 0;
        // The loop scans from row 0 and compares each adapter item id, as a string, with the
        // captured screen's id.
        while (!screen.getString("id").equals(String.valueOf(screens.getAdapter().getItemId(row)))) {
            row++;
        }
        shadowOf(screens).performItemClick(row);
        CaptureDriver.back(host, items);
        // No capture call comes before this save: picking the screen row and going back leads
        // straight to the re-capture dialog.
        CaptureDriver.saveAs("Re-Capture Screen", null);
        // The wait ends once image "1" of the first view differs from the first shot.
        JSONObject views = CaptureDriver.awaitCaptured(c -> !c.optJSONArray("views").optJSONObject(0).optJSONObject("images").optString("1").equals(firstShot));
        assertEquals(1, views.getJSONArray("views").length());
        // There is still one view, under the same id and name, so the new image replaced the old
        // one.
        assertEquals(screen.getString("id"), views.getJSONArray("views").getJSONObject(0).getString("id"));
        assertEquals("ExampleActivity", views.getJSONArray("views").getJSONObject(0).getString("name"));
    }

    /** The list of the pager's page (0 elements, 1 screens). */
    private static ListView list(ActivityController<WMPromotionsActivity> items, int page) {
        // Only the pager's current child views are searched, so the page asked for must already be
        // built.
        ViewPager pager = CaptureDriver.find(items.get().getWindow().getDecorView(), ViewPager.class, null);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ListView list = CaptureDriver.find(child, ListView.class, null);
            // Page 0 wants a list whose first item is an ElementListItem, and any other page wants
            // one whose first item is not. For example, page 1 with an ElementListItem first gives
            // (false) == (true), so that list is skipped.
            if (list != null && list.getAdapter() != null && (page == 0) == (list.getAdapter().getItem(0) instanceof ElementListItem)) {
                return list;
            }
        }
        // This is reached when no pager child holds a list that matches the page.
        throw new AssertionError("no list on page " + page);
    }

    /**
     * Does a linear search and returns the first index whose getRowId equals id. It throws
     * AssertionError when no row matches.
     */
    private static int rowOf(List<ElementListItem> rows, String id) {
        for (int i = 0; i < rows.size(); i++) {
            if (id.equals(rows.get(i).getRowId())) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }
}
