package abbi.io.abbisdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import abbi.io.example.ExampleActivity;

/**
 * Test support for capture and edit: taps on the host's views and the bubble, the capture menu,
 * the name dialog that ends every save, and the Power Mode screens the SDK starts (the test runs
 * their lifecycle, as Robolectric starts no activity by itself).
 */
final class CaptureDriver {

    /**
     * The app key under which awaitCaptured reads what was captured.
     */
    static final String APP = "example-app-key";

    private CaptureDriver() {
    }


    /** Menu, then "Capture", then the kind of capture; waits for the label the capture shows, if any. */
    static void capture(Activity activity, String kind, String label) {
        // The menu that opens after "Capture" carries the same title, so it is awaited by that
        // title before the kind is chosen.
        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Capture");
        PowerModeDriver.choose(PowerModeDriver.awaitTitled("Capture"), kind);
        if (label != null) {
            awaitLabel(activity, label);
        }
    }

    /** Waits until the SDK's label over the host shows the text. */
    static void awaitLabel(Activity activity, String text) {
        // The label must be shown, not just attached, and hold a TextView with exactly this text
        // (or hint).
        assertTrue("no label " + text, HostApp.await(() -> {
            TooltipView label = find(activity.getWindow().getDecorView(), TooltipView.class, null);
            return label != null && label.isShown() && find(label, TextView.class, text) != null;
        }, 15000));
    }

    /** A down and an up at the view's centre, through the window callback. */
    static void tap(Activity activity, View view) {
        assertNotNull("nothing to tap", view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // These are window coordinates of the centre: a 100x40 view at (20, 300) is tapped at (70,
        // 320).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events go through the window callback rather than the view, so they take the path a
        // real touch takes. Both share one down time, and the up follows 50 ms later.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work posted in answer to the tap run before the caller goes on.
        HostApp.runFor(500);
    }

    /** Taps the view and waits until the condition holds. */
    static void tapFor(Activity activity, View view, BooleanSupplier done) {
        tap(activity, view);
        assertTrue("the tap took no effect", HostApp.await(done, 15000));
    }

    /** Whether the name dialog with the given title shows. */
    static boolean nameDialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, so a name dialog under a newer one does not count.
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), TextView.class, title) != null
                && find(d.getWindow().getDecorView(), EditText.class, null) != null;
    }

    /** Whether the bubble is shown and takes taps. */
    static boolean bubbleEnabled(Activity activity) {
        // bubble(activity) gives null while no bubble is shown, so it is checked before the view
        // is read.
        return PowerModeDriver.bubble(activity) != null && PowerModeDriver.bubble(activity).getMainBubbleView().isEnabled();
    }

    /** Taps the bubble once it is shown and takes taps. */
    static void tapBubble(Activity activity) {
        assertTrue("bubble takes no taps", HostApp.await(() -> bubbleEnabled(activity), 15000));
        tap(activity, PowerModeDriver.bubble(activity).getMainBubbleView());
    }

    /**
     * Taps the bubble and chooses the item in the menu it opens; taps again when a state change
     * under way took the tap before the menu came.
     */
    static void chooseFromBubble(Activity activity, String item) {
        // At most three taps. If the menu still has not come, chooseItem waits for it once more.
        for (int attempt = 0; attempt < 3; attempt++) {
            tapBubble(activity);
            if (HostApp.await(() -> menuWith(item) != null, 5000)) {
                break;
            }
        }
        chooseItem(item);
    }

    private static AlertDialog menuWith(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is an AlertDialog with a list. Items being null is checked
        // before asList is called.
        return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getItems() != null
                && Arrays.asList(shadowOf((AlertDialog) d).getItems()).contains(item) ? (AlertDialog) d : null;
    }

    /** The first view of the type under root whose text (or hint) is the given one; any text when null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A view of another kind than TextView matches on its type alone, whatever the text. A
        // TextView matches on its text or its hint.
        if (type.isInstance(root) && (text == null || !(root instanceof TextView)
                || text.contentEquals(((TextView) root).getText()) || text.contentEquals(String.valueOf(((TextView) root).getHint())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            // Depth-first, parent before children, in child order, so the first match in that walk
            // wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View hostView(Activity activity, String text) {
        // Only the host's content is searched, so views the SDK adds over the decor view are never
        // returned.
        return find(activity.findViewById(android.R.id.content), TextView.class, text);
    }

    /** Waits for a list dialog holding the item and taps it. */
    static void chooseItem(String item) {
        PowerModeDriver.choose(PowerModeDriver.awaitDialog(d -> shadowOf(d).getItems() != null
                && Arrays.asList(shadowOf(d).getItems()).contains(item)), item);
    }

    /** Waits for the name dialog with the given title, types the name (unless null) and saves. */
    static void saveAs(String title, String name) {
        // The name dialog is told apart from other dialogs by its "Save" positive button and by
        // the title text it holds.
        AlertDialog dialog = PowerModeDriver.awaitDialog(d -> d.getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "Save".contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                && find(d.getWindow().getDecorView(), TextView.class, title) != null);
        if (name != null) {
            // The first EditText in the dialog takes the name. With null, whatever it already
            // holds is saved.
            find(dialog.getWindow().getDecorView(), EditText.class, null).setText(name);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the screen the SDK started over the host, which pauses meanwhile. */
    static <T extends Activity> ActivityController<T> started(ActivityController<ExampleActivity> host, Class<T> type) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is kept in the array the
        // moment it is seen. The timeout is checked by the assert below.
        HostApp.await(() -> (next[0] = shadowOf(host.get()).getNextStartedActivity()) != null, 15000);
        assertNotNull("no screen started", next[0]);
        // The host is paused before the new screen is set up, in the order the platform uses when
        // one activity starts another.
        host.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next[0]).setup();
        HostApp.runFor(1000);
        return screen;
    }

    /** After the started screen finished itself: ends it and brings the host back. */
    static void back(ActivityController<ExampleActivity> host, ActivityController<? extends Activity> screen) {
        // The screen is ended before the host resumes, so the host never runs while the screen is
        // still resumed.
        screen.pause().stop().destroy();
        host.resume();
        HostApp.runFor(1000);
    }

    /** Waits until what the stand-in keeps for the app matches. */
    static JSONObject awaitCaptured(Predicate<JSONObject> matches) {
        JSONObject[] captured = new JSONObject[1];
        HostApp.await(() -> {
            try {
                // Reading may throw while nothing is kept yet; that counts as "not yet". If the
                // wait times out, the last value read is returned even when it does not match, and
                // the caller's asserts fail on it.
                captured[0] = HostApp.standIn().captured(APP);
                return captured[0] != null && matches.test(captured[0]);
            } catch (Exception e) {
                return false;
            }
        }, 15000);
        assertNotNull("nothing captured", captured[0]);
        return captured[0];
    }
}
