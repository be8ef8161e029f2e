package abbi.io.abbisdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;

/**
 * Test support for the Power Mode screens: signs in, chooses a menu item and runs the screen it
 * starts (WMPromotionsActivity) with the lifecycle Android gives it over the host screen.
 */
final class PowerModeScreens {

    /** The entry of SdkPreferences.defaultPrefsName where the SDK keeps what Simulate chose. */
    static final String SIMULATE_ENTRY = "WalkMeUser";

    private PowerModeScreens() {
    }


    /** Chooses the menu item and opens the screen it starts over the host. */
    static ActivityController<WMPromotionsActivity> open(ActivityController<ExampleActivity> host, String item) {
        PowerModeDriver.choose(PowerModeDriver.openMenu(host.get()), item);
        return started(host);
    }

    /** The screen the host was asked to start, created over the paused host. */
    static ActivityController<WMPromotionsActivity> started(ActivityController<ExampleActivity> host) {
        // An array, so the polling lambda can store the intent it finds.
        Intent[] next = new Intent[1];
        HostApp.await(() -> (next[0] = shadowOf(host.get()).getNextStartedActivity()) != null, 15000);
        assertNotNull("no screen was started", next[0]);
        // Follows Android's order: the host pauses, the new screen is created and resumed by
        // setup(), then the host stops.
        host.pause();
        ActivityController<WMPromotionsActivity> screen = Robolectric.buildActivity(WMPromotionsActivity.class, next[0]).setup();
        host.stop();
        HostApp.runFor(300);
        return screen;
    }

    /** Once the screen finishes, the host comes back to the front and the screen goes. */
    static void closed(ActivityController<ExampleActivity> host, ActivityController<WMPromotionsActivity> screen) {
        // The reverse order: the screen pauses, the host restarts and resumes, then the screen
        // stops and is destroyed.
        HostApp.await(() -> screen.get().isFinishing(), 15000);
        screen.pause();
        host.restart().resume();
        screen.stop().destroy();
        HostApp.runFor(300);
    }

    /** Waits for a showing list dialog offering the item, and chooses it. */
    static void choose(String item) {
        // Waits for a showing dialog whose items include this one. Dialogs without it are passed
        // over.
        android.app.AlertDialog dialog = PowerModeDriver.awaitDialog(d -> items(d).contains(item));
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(item));
        HostApp.runFor(300);
    }

    static List<String> items(android.app.AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        // A dialog with no item list yields an empty list instead of failing.
        for (CharSequence item : shadowOf(dialog).getItems() == null ? new CharSequence[0] : shadowOf(dialog).getItems()) {
            out.add(item.toString());
        }
        return out;
    }

    /** Waits until a view showing the text is on the activity's screen. */
    static boolean awaitText(android.app.Activity activity, String text) {
        return HostApp.await(() -> texts(activity.getWindow().getDecorView()).contains(text), 15000);
    }

    /** Clicks the shown view whose text is the given one, scrolling lists down to it if need be. */
    static void click(View root, String text) {
        // A text not yet shown is sought by scrolling every list to its last row, once. If it is
        // still missing, the loop below throws.
        if (!texts(root).contains(text)) {
            for (ListView list : views(root, ListView.class)) {
                list.setSelection(list.getCount() - 1);
            }
            HostApp.runFor(300);
        }
        for (TextView t : views(root, TextView.class)) {
            // Only an exact match on a shown view counts.
            if (t.isShown() && t.getText().toString().equals(text)) {
                View v = t;
                // The click goes to the nearest ancestor with a click listener, so a label inside
                // a clickable row clicks the row. If none has one, the topmost view is clicked.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                HostApp.runFor(300);
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** Taps the step of the preview panel's flow that shows the text: once shows it, twice goes to it. */
    static void tapStep(View root, String text, int times) {
        for (StepView step : views(root, StepView.class)) {
            if (texts(step).contains(text)) {
                for (int i = 0; i < times; i++) {
                    step.performClick();
                    HostApp.runFor(300);
                }
                return;
            }
        }
        throw new AssertionError("no step " + text);
    }

    /** Taps the Power Mode bubble on the host screen through the window callback. */
    static void tapBubble(android.app.Activity activity) {
        CaptureDriver.tap(activity, PowerModeDriver.awaitBubble(activity).getMainBubbleView());
    }

    /** Taps the row of a list showing the text, scrolling the lists to their top or end if need be. */
    static void tapRow(View root, String text) {
        // Three passes: as laid out, then scrolled to the first row, then to the last.
        for (int scroll = 0; scroll < 3; scroll++) {
            for (ListView list : views(root, ListView.class)) {
                if (scroll > 0) {
                    list.setSelection(scroll == 1 ? 0 : list.getCount() - 1);
                    HostApp.runFor(200);
                }
                for (int i = 0; i < list.getChildCount(); i++) {
                    // A prefix match, so a row whose text goes on past the given one still
                    // matches.
                    if (views(list.getChildAt(i), TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith(text))) {
                        // Child indexes count from the first visible row. For example, child 2
                        // with row 5 first is adapter position 7.
                        int position = list.getFirstVisiblePosition() + i;
                        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                        HostApp.runFor(200);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts shown under the view, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) {
            // isShown leaves out views that are hidden or have a hidden ancestor.
            if (t.isShown()) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    static <T> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(view, type, out);
        return out;
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        // Depth-first with the parent before its children, so results follow the view tree's
        // order.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
