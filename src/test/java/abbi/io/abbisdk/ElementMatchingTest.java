/*
 * Checks how ElementFinder.findElement and ViewPathUtils locate a host view from a stored element
 * description. Every test starts from the screen built in screen(): a vertical LinearLayout
 * holding a TextView, a Button and an EditText with a hint, each with a content description. The
 * helpers turn a class, text, accessibility id, view id and optional native rules into a version 2
 * StepElement, and find() returns the matched view or null. The main looper is idled after each
 * change to the views, before a search runs.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

/**
 * The rules by which a step's element description finds the host's view: what matches and what
 * does not. The screen is built like the example's: a title, a button and a field, made in code.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementMatchingTest {

    private Activity activity;
    private LinearLayout layout;
    private TextView title;
    private Button button;
    private EditText field;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = add(new TextView(activity), "Example host", "title");
        button = add(new Button(activity), "Continue", "continue");
        field = new EditText(activity);
        field.setHint("Your name");
        field.setContentDescription("name");
        layout.addView(field);
        activity.setContentView(layout);
        // Runs what setContentView left on the main looper, so the views are in the window's tree
        // before any test searches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content description set here is what the accessibility id rule compares. Views are
     * appended in call order, so the title, button and field sit at child indexes 0, 1 and 2.
     */
    private <T extends TextView> T add(T view, String text, String description) {
        view.setText(text);
        view.setContentDescription(description);
        layout.addView(view);
        return view;
    }

    /** A step element as the stored campaign holds it: data (a version 2 description) and flags. */
    private static StepElement element(String className, String text, String accessibilityId, int id, JSONObject nativeRules) throws Exception {
        // The description is stored as a JSON string under data. Tests pass -1 as the id when the
        // view id plays no part in the match.
        JSONObject data = new JSONObject().put("version", 2).put("class_name", className).put("text", text)
                .put("accessibilityId", accessibilityId).put("id", id);
        JSONObject json = new JSONObject().put("data", data.toString());
        // Rules go under fe_flags.native only when given, so a null argument yields an element
        // with no flags.
        if (nativeRules != null) {
            json.put("fe_flags", new JSONObject().put("native", nativeRules));
        }
        return new StepElement(json, "1");
    }

    private View find(CampaignRecord element) {
        // A null state means no view matched, and find reports that as null.
        ViewState state = ElementFinder.findElement(new WeakReference<>(activity), element, false, false);
        return state != null ? state.getView() : null;
    }

    @Test
    public void classAndTextFindTheViewButNotASubclassOrOtherText() throws Exception {
        assertSame(title, find(element("android.widget.TextView", "Example host", null, -1, null)));
        assertSame(button, find(element("android.widget.Button", "Continue", null, -1, null)));
        // A field's text is its hint.
        assertSame(field, find(element("android.widget.EditText", "Your name", null, -1, null)));
        // Class names are compared exactly: a TextView description with the text Continue does not
        // find the Button, though Button extends TextView.
        assertNull(find(element("android.widget.TextView", "Continue", null, -1, null)));
        assertNull(find(element("android.widget.TextView", "Another title", null, -1, null)));
    }

    @Test
    public void accessibilityIdRuleMatchesTheContentDescriptionAlone() throws Exception {
        JSONObject rule = new JSONObject().put("match_accessibility_id", true);
        // With match_accessibility_id set, the class and text stop mattering: an EditText
        // description with the text Other still finds the button through its content description.
        // The prefix continu fails, so the whole description must match.
        assertSame(button, find(element("android.widget.EditText", "Other", "continue", -1, rule)));
        assertNull(find(element("android.widget.Button", "Continue", "nowhere", -1, rule)));
        assertNull(find(element("android.widget.Button", "Continue", "continu", -1, rule)));
    }

    @Test
    public void idFindsTheViewWhateverItsTextButNotOfAnotherClass() throws Exception {
        // A matching id finds the button whatever the stored text (Renamed). A different class
        // still rejects it unless ignore_class_name is set.
        button.setId(0x7f0a0042);
        assertSame(button, find(element("android.widget.Button", "Renamed", null, 0x7f0a0042, null)));
        assertNull(find(element("android.widget.EditText", "Renamed", null, 0x7f0a0042, null)));
        JSONObject ignoreClass = new JSONObject().put("ignore_class_name", true);
        assertSame(button, find(element("android.widget.EditText", "Renamed", null, 0x7f0a0042, ignoreClass)));
    }

    @Test
    public void textRulesRegexMustMatchTheWholeTextAndIgnoreTextDropsIt() throws Exception {
        // The regex Cont.* covers the whole text Continue and overrides the stored text Old. Plain
        // Cont covers only a prefix and finds nothing.
        assertSame(button, find(element("android.widget.Button", "Old", null, -1, new JSONObject().put("text_match_regex", "Cont.*"))));
        assertNull(find(element("android.widget.Button", "Continue", null, -1, new JSONObject().put("text_match_regex", "Cont"))));
        // ignore_text drops the text check, leaving the class to pick the button, the only Button
        // on the screen.
        assertSame(button, find(element("android.widget.Button", "Old", null, -1, new JSONObject().put("ignore_text", true))));
    }

    @Test
    public void sameClassAndTextAreToldApartByTheNearestPath() throws Exception {
        // Two TextViews with the text Item: first is a direct child of layout, second sits inside
        // a FrameLayout, so class and text alone cannot tell them apart.
        FrameLayout box = new FrameLayout(activity);
        TextView first = new TextView(activity);
        first.setText("Item");
        TextView second = new TextView(activity);
        second.setText("Item");
        layout.addView(first);
        box.addView(second);
        layout.addView(box);
        shadowOf(Looper.getMainLooper()).idle();

        // The xpath built from a view decides which of the two is returned. The same data with the
        // other view's path picks the other view, here through a plain CampaignRecord.
        JSONObject data = new JSONObject().put("version", 2).put("class_name", "android.widget.TextView").put("text", "Item")
                .put("xpath", ViewPathUtils.buildViewPath(second).toJson());
        assertSame(second, find(new CampaignRecord(new JSONObject().put("data", data.toString()))));
        data.put("xpath", ViewPathUtils.buildViewPath(first).toJson());
        assertSame(first, find(new CampaignRecord(new JSONObject().put("data", data.toString()))));
    }

    @Test
    public void aViewThatIsNotShownIsFoundButNotVisible() throws Exception {
        StepElement element = element("android.widget.Button", "Continue", null, -1, null);
        // With true as the last argument the state reports visibility, and the shown button is
        // visible.
        assertTrue(ElementFinder.findElement(new WeakReference<>(activity), element, false, true).isVisible());
        // GONE keeps the button in the tree, so the finder still returns it but marks it not
        // visible.
        button.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        ViewState state = ElementFinder.findElement(new WeakReference<>(activity), element, false, true);
        assertSame(button, state.getView());
        assertFalse(state.isVisible());
    }

    @Test
    public void pathsFollowClassAndOrdinalOrChildIndexes() {
        // findViewByPath follows each view's class and its ordinal among siblings of that class;
        // findViewByIndexPath follows raw child indexes.
        ElementPath path = ViewPathUtils.buildViewPath(field);
        View root = activity.getWindow().getDecorView();
        assertSame(field, ViewPathUtils.findViewByPath(root, path));
        assertSame(field, ViewPathUtils.findViewByIndexPath(root, path));

        // A new view of another class before the field keeps the class path but moves the index path.
        layout.addView(new View(activity), 0);
        assertSame(field, ViewPathUtils.findViewByPath(root, path));
        // The plain View at index 0 moves the field from index 2 to 3 and the button to 2, so the
        // index path now lands on the button.
        assertSame(button, ViewPathUtils.findViewByIndexPath(root, path));
        // A second field before it moves the field's ordinal among its class.
        layout.addView(new EditText(activity), 0);
        // The inserted EditText is now the first EditText in the layout, so the class path returns
        // it instead of field.
        assertTrue(ViewPathUtils.findViewByPath(root, path) instanceof EditText);
        assertFalse(ViewPathUtils.findViewByPath(root, path) == field);
    }

    @Test
    public void versionOnePathsFindTheViewOnTheirActivityOnly() throws Exception {
        // Nodes run from the button up to the content frame; the indexes 1 and 0 are the button's
        // place in the layout and the layout's place in the content frame.
        JSONArray nodes = new JSONArray()
                .put(new JSONObject().put("indexOfChild", -1).put("viewClassCanonicalName", "android.widget.Button"))
                .put(new JSONObject().put("indexOfChild", 1).put("viewClassCanonicalName", "android.widget.LinearLayout"))
                .put(new JSONObject().put("indexOfChild", 0).put("id", android.R.id.content).put("idName", "content")
                        .put("viewClassCanonicalName", "android.widget.FrameLayout"));
        // The activity named here is the class the test screen runs, android.app.Activity.
        JSONObject data = new JSONObject().put("version", 1).put("activity", "android.app.Activity")
                .put("path", nodes).put("indexOfListInPath", -1);
        assertSame(button, find(new CampaignRecord(new JSONObject().put("data", data.toString()))));

        // Once another activity is named, the same path finds nothing. ignore_screen in fe_flags
        // lifts that check.
        data.put("activity", "abbi.io.example.ExampleActivity");
        assertNull(find(new CampaignRecord(new JSONObject().put("data", data.toString()))));
        JSONObject ignoreScreen = new JSONObject().put("ignore_screen", true);
        assertSame(button, find(new CampaignRecord(new JSONObject().put("data", data.toString()).put("fe_flags", ignoreScreen))));
    }

    @Test
    public void descriptionsEqualWhenTheirSetFieldsAgree() throws Exception {
        // A description without text equals this one, one with other text does not, and one
        // without index_on_parent does not either.
        ElementDescription button = new ElementDescription(new JSONObject().put("class_name", "android.widget.Button")
                .put("text", "Continue").put("index_on_parent", 1));
        assertTrue(button.equals(new ElementDescription(new JSONObject().put("class_name", "android.widget.Button").put("index_on_parent", 1))));
        assertFalse(button.equals(new ElementDescription(new JSONObject().put("class_name", "android.widget.Button").put("text", "Back").put("index_on_parent", 1))));
        assertFalse(button.equals(new ElementDescription(new JSONObject().put("class_name", "android.widget.Button").put("text", "Continue"))));
        // PathNode equality ignores the first argument (7 against 9) but not the last (1 against
        // 0).
        assertEquals(new PathNode(7, "android.widget.Button", 1), new PathNode(9, "android.widget.Button", 1));
        assertFalse(new PathNode(7, "android.widget.Button", 1).equals(new PathNode(7, "android.widget.Button", 0)));
    }
}
