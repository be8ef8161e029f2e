package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/**
 * Test support for the walk-through tests: the step events the stand-in received, taps on the
 * host's screen, and the views the SDK shows over it.
 */
final class Tour {

    private Tour() {
    }

    /** The events of the given type for the campaign, in the order the stand-in received them. */
    static List<JSONObject> events(String type, long campaignId) {
        // Events whose body is not JSON, or whose data is not an object, are skipped.
        List<JSONObject> result = new ArrayList<>();
        for (BackendStandIn.Received r : HostApp.standIn().received("events")) {
            Object data = r.data();
            if (data instanceof JSONObject && type.equals(((JSONObject) data).optString("type"))
                    && ((JSONObject) data).optLong("promotion_id") == campaignId) {
                result.add((JSONObject) data);
            }
        }
        return result;
    }

    /** How many events of the type the campaign sent for the step. */
    static int count(String type, long campaignId, int step) {
        int n = 0;
        for (JSONObject event : events(type, campaignId)) {
            // An event without step_idx counts as step -1, so it never matches a real step.
            if (event.optInt("step_idx", -1) == step) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the campaign has sent at least n events of the type for the step. */
    static boolean await(String type, long campaignId, int step, int n) {
        // Gives up after 15 seconds and returns false. It never throws.
        return HostApp.await(() -> count(type, campaignId, step) >= n, 15000);
    }

    /** Launches the host app, waits until the campaign is loaded, then triggers its key. */
    static Activity launchAndTrigger(long campaignId, String key) {
        Activity activity = HostApp.launch().get();
        // The result of the wait is ignored. If the campaign is not loaded within 15 seconds, the
        // trigger is still sent.
        HostApp.await(() -> PromotionManager.getInstance().getPromo(campaignId) != null, 15000);
        ABBI.trigger(key);
        return activity;
    }

    /**
     * The first view whose content description contains the text, ignoring case, or null. "title"
     * would also match a view described as "subtitle".
     */
    static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The last view showing the text, so an SDK view over the host's wins. */
    static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The first view of the class on the activity's window, or null. */
    static <T extends View> T find(Activity activity, Class<T> type) {
        return CaptureDriver.find(activity.getWindow().getDecorView(), type, null);
    }

    /**
     * The view's bounds in screen coordinates. A 200×40 view at (20, 100) gives (20, 100, 220,
     * 140).
     */
    static Rect onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** A finger tap at the view's centre, sent through the window as the user's would be. */
    static void tap(View view) {
        CampaignScreen.tap(view);
        // Runs the looper briefly so the SDK has handled the tap before the caller checks for
        // events.
        HostApp.runFor(100);
    }

    /** Adds a "Later" button under the example's field, as a host would show one later. */
    static Button addLaterButton(Activity activity) {
        // Throws a NullPointerException if no view is described as "title". The button goes into
        // the title's parent.
        Button later = new Button(activity);
        later.setText("Later");
        later.setContentDescription("later");
        ((ViewGroup) described(activity, "title").getParent()).addView(later);
        return later;
    }
}
