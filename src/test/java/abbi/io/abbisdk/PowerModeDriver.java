package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import abbi.io.example.ExampleActivity;

/**
 * Test support for Power Mode: drives the host screen, the sign-in dialogs and the menu bubble as
 * an admin would, through the window callback and the dialogs the SDK builds. The admins are in
 * stubs/data/apps/example-app-key/admins.json.
 */
final class PowerModeDriver {

    /**
     * These must match an admin in admins.json.
     */
    static final String ADMIN = "admin@example.com";
    static final String PASSWORD = "pm-pass-901";

    private PowerModeDriver() {
    }

    /** Starts the host app and waits until the SDK has its app definition and session. */
    static ExampleActivity start() {
        ExampleActivity activity = HostApp.launch().get();
        // session_started is taken as the sign that the app definition and session are in.
        assertTrue(!HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
        return activity;
    }

    /** Starts the host app, signs in as the admin and waits for the menu bubble. */
    static ActivityController<ExampleActivity> signedIn() {
        ActivityController<ExampleActivity> host = HostApp.launch();
        // Power Mode sign-in waits for the same point as start().
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());
        PowerModeDriver.signIn(host.get(), PowerModeDriver.ADMIN, PowerModeDriver.PASSWORD);
        PowerModeDriver.awaitBubble(host.get());
        return host;
    }

    /** Puts the given number of fingers on the host screen and keeps them there. */
    static void hold(Activity activity, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers 40 px apart on one row, so each pointer is distinct. Ids run from 0 to
            // fingers - 1.
            coords[i].x = 40 + 40 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // Goes through the window callback, so it passes the SDK's hook as a system touch would.
        // Only ACTION_MOVE is sent, so the fingers stay down.
        activity.getWindow().getCallback().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The five-finger hold, then the sign-in dialog it opens. */
    static AlertDialog openSignIn(Activity activity) {
        // The sign-in dialog is known by two text fields and a LOGIN positive button.
        // contentEquals is used because getText returns a CharSequence.
        Predicate<AlertDialog> signIn = d -> fields(d).size() == 2 && "LOGIN".contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        hold(activity, 5);
        // The second hold is made only when no dialog showed within 10 s.
        if (!HostApp.await(() -> showing(signIn) != null, 10000)) {
            // Just after an exit, a hold made before Power Mode's idle view listens again is lost.
            hold(activity, 5);
        }
        return awaitDialog(signIn);
    }

    /** Types the values into the dialog's fields in order and taps its positive button. */
    static void submit(AlertDialog dialog, String... values) {
        List<EditText> fields = fields(dialog);
        // More values than fields throws. Fewer leaves the remaining fields as they are.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the dialog so callers can check what it shows after submitting.
     */
    static AlertDialog signIn(Activity activity, String user, String password) {
        AlertDialog dialog = openSignIn(activity);
        submit(dialog, user, password);
        return dialog;
    }

    /** Waits for a showing dialog with the given title. */
    static AlertDialog awaitTitled(String title) {
        // String.valueOf turns a null title into "null", which no expected title matches.
        return awaitDialog(d -> title.contentEquals(String.valueOf(shadowOf(d).getTitle())));
    }

    static AlertDialog awaitDialog(Predicate<AlertDialog> matches) {
        // The result is ignored. The lookup and assert after it give the failure message.
        HostApp.await(() -> showing(matches) != null, 15000);
        AlertDialog found = showing(matches);
        assertNotNull("expected dialog did not show", found);
        return found;
    }

    /** The latest dialog when it is a showing AlertDialog that matches, or null. */
    private static AlertDialog showing(Predicate<AlertDialog> matches) {
        // Only the latest dialog is checked, so a matching dialog behind another one is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && matches.test((AlertDialog) d) ? (AlertDialog) d : null;
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the item with the given label in a list dialog. */
    static void choose(AlertDialog dialog, String item) {
        // An item not in the list gives index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    /** The menu bubble on the host screen, or null when it is not there or not shown. */
    static BubbleOverlayLayout bubble(Activity activity) {
        BubbleOverlayLayout bubble = CaptureDriver.find(activity.getWindow().getDecorView(), BubbleOverlayLayout.class, null);
        // The overlay being present is not enough: it and its main bubble view must both be shown.
        return bubble != null && bubble.isShown() && bubble.getMainBubbleView().isShown() ? bubble : null;
    }

    static BubbleOverlayLayout awaitBubble(Activity activity) {
        HostApp.await(() -> bubble(activity) != null, 15000);
        assertNotNull("no menu bubble", bubble(activity));
        return bubble(activity);
    }

    /** Taps the menu bubble through the window callback and returns the menu it opens. */
    static AlertDialog openMenu(Activity activity) {
        // Through the window callback, like the touches in hold.
        CaptureDriver.tap(activity, awaitBubble(activity).getMainBubbleView());
        // The menu is known by its "Exit Power Mode" item. The null check skips dialogs without a
        // list.
        return awaitDialog(d -> shadowOf(d).getItems() != null && Arrays.asList(shadowOf(d).getItems()).contains("Exit Power Mode"));
    }

    private static List<EditText> fields(Dialog dialog) {
        // submit relies on this order: the user field first, then the password.
        return PowerModeScreens.views(dialog.getWindow().getDecorView(), EditText.class);
    }
}
