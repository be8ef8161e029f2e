/*
 * Describes views with ViewDescriber.describeView(view, false) and checks what each capture
 * records. Before each test a fresh activity gets a bare LinearLayout as content and is reported
 * to SdkManager as created. Each test adds its views to that layout and describes one of them. The
 * cases are a labelled button, resource ids kept or dropped, an item inside a ListView, a view
 * tagged as being on a dialog, and captureView's two callback outcomes: a native view and a
 * WebView.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * What a capture records for a view (ViewDescriber, element method 2, no app definition loaded):
 * the screen's activity, the view's text, accessibility id, class, resource id and name, place
 * among its siblings, path from the window, the list it sits in, and whether it is on a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDescriberTest {

    /**
     * These are rebuilt before every test, so views added in one test never shift the sibling
     * indexes of another.
     */
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // The SDK learns its current activity from the lifecycle callbacks it registers.
        SdkManager.getInstance().onActivityCreated(activity, null);
    }

    @Test
    public void buttonIsDescribedByItsTextLabelClassPlaceAndPath() {
        layout.addView(new TextView(activity));
        Button button = new Button(activity);
        button.setText("Continue");
        button.setContentDescription("continue");
        layout.addView(button);

        ElementDescription element = ViewDescriber.describeView(button, false);
        assertEquals(2, element.getVersion());
        assertEquals(activity.getClass().getCanonicalName(), element.getActivity());
        assertEquals("Continue", element.getText());
        assertEquals("continue", element.getAccessibilityId());
        assertEquals("android.widget.Button", element.getClassName());
        // The button has no id set, so NO_ID is expected. Its index is 1 because the TextView
        // added first holds 0.
        assertEquals(View.NO_ID, element.getId());
        assertEquals(1, element.getIndexOnParent());
        assertFalse(element.isOnDialog());
        assertNull(element.getListDesc());
        // The last index-path entry is the view's own place among its siblings, again 1. The node
        // list and index path hold one entry for each level from the window.
        assertEquals(Integer.valueOf(1), element.getXpath().getIndexPath().get(element.getXpath().getIndexPath().size() - 1));
        assertEquals(element.getXpath().getNodes().size(), element.getXpath().getIndexPath().size());
    }

    @Test
    public void resourceIdIsKeptWithItsNameButIdsBelow100AreDropped() {
        TextView named = new TextView(activity);
        named.setId(android.R.id.text1);
        TextView numbered = new TextView(activity);
        // A framework resource id is kept together with its entry name, text1. The small id 42 is
        // below 100 and comes back as NO_ID.
        numbered.setId(42);
        layout.addView(named);
        layout.addView(numbered);

        ElementDescription withName = ViewDescriber.describeView(named, false);
        assertEquals(android.R.id.text1, withName.getId());
        assertEquals("text1", withName.getIdName());
        assertEquals(View.NO_ID, ViewDescriber.describeView(numbered, false).getId());
    }

    @Test
    public void itemOfAListRecordsTheListAndItsPosition() {
        ListView list = new ListView(activity);
        list.setContentDescription("choices");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("one", "two", "three")));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        // Measuring and laying out by hand makes the ListView create its item views. Without this,
        // getChildAt(2) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 600);

        // The third child is position 2 of the adapter, whose text is "three".
        ElementDescription element = ViewDescriber.describeView(list.getChildAt(2), false);
        assertEquals("three", element.getText());
        assertEquals(2, element.getViewPositionInList());
        // The list description is taken from the enclosing ListView: its content description and
        // its class.
        assertEquals("choices", element.getListDesc().getAccessibilityId());
        assertEquals("android.widget.ListView", element.getListDesc().getClassName());
    }

    @Test
    public void viewMappedOnADialogIsRecordedAsOnADialog() {
        TextView text = new TextView(activity);
        text.setText("Sure?");
        layout.addView(text);
        // Only this tag marks the view as on a dialog; no dialog window is involved.
        text.setTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog, true);

        assertTrue(ViewDescriber.describeView(text, false).isOnDialog());
    }

    @Test
    public void captureReportsANativeViewAtOnceAndAWebViewWithoutBridgeAsFailed() {
        Button button = new Button(activity);
        button.setText("Go");
        layout.addView(button);
        WebView web = new WebView(activity);
        layout.addView(web);
        ElementDescription[] captured = new ElementDescription[1];
        boolean[] failed = new boolean[1];
        ViewDescriber.CaptureCallback callback = new ViewDescriber.CaptureCallback() {
            @Override
            public void onCaptured(ElementDescription element) {
                captured[0] = element;
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        };

        // The result is asserted right after the call with no looper run, so a native view is
        // reported synchronously.
        ViewDescriber.captureView(10, 10, button, false, callback);
        assertEquals("Go", captured[0].getText());
        assertFalse(failed[0]);
        // Clearing the slot lets the next check prove that the WebView capture never called
        // onCaptured.
        captured[0] = null;
        ViewDescriber.captureView(10, 10, web, false, callback);
        assertNull(captured[0]);
        assertTrue(failed[0]);
    }
}
