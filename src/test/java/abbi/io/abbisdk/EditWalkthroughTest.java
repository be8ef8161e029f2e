package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * Editing a walk-through from preview: the draft tour (campaign 1100, two steps) is previewed at
 * its second step, that step is recaptured on the host's title and the edits are saved; the
 * preview list then serves the edited content, its input widget included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class EditWalkthroughTest {

    /**
     * Runs once per class, so the backend serves only campaign 1100 before the host starts.
     */
    @BeforeClass
    public static void standIn() {
        HostApp.standIn(1100);
    }

    @Test
    public void recapturedSecondStepIsSavedAndServedToThePreview() throws Exception {
        ActivityController<ExampleActivity> host = PowerModeDriver.signedIn();
        ExampleActivity activity = host.get();
        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Preview");
        ActivityController<WMPromotionsActivity> list = CaptureDriver.started(host, WMPromotionsActivity.class);
        // The list row is found by promotion id, not by a fixed position; if 1100 is missing the
        // index is -1.
        shadowOf(CaptureDriver.find(list.get().getWindow().getDecorView(), ListView.class, null)).performItemClick(indexOfDraft());
        // Returns to the host, so the chosen draft previews over the host's own screen.
        CaptureDriver.back(host, list);

        CaptureDriver.chooseFromBubble(activity, "Go to Step");
        // The Go to Step dialog is recognised by its NumberPicker rather than by a title.
        AlertDialog goTo = PowerModeDriver.awaitDialog(d -> CaptureDriver.find(d.getWindow().getDecorView(), NumberPicker.class, null) != null);
        // Picker value 2 selects the second step, which the assertion below reads as step id 1.
        CaptureDriver.find(goTo.getWindow().getDecorView(), NumberPicker.class, null).setValue(2);
        goTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // draft() yields null for any other campaign or kind, so the wait holds until the runner
        // has the tour at its second step.
        assertTrue(HostApp.await(() -> draft(PromotionRunner.getInstance().getCurrentPromotion()) != null
                && draft(PromotionRunner.getInstance().getCurrentPromotion()).getCurrentStepId() == 1, 15000));

        CaptureDriver.chooseFromBubble(activity, "Edit Walk-Thru");
        // The caution dialog has to be confirmed before the edit menu offers Recapture step.
        PowerModeDriver.awaitTitled("Edit with Caution!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CaptureDriver.chooseItem("Recapture step");
        CaptureDriver.awaitLabel(activity, "Capture step");
        // Taps the host's title and keeps going until the session reports secure state, which
        // marks the capture as taken.
        CaptureDriver.tapFor(activity, CaptureDriver.hostView(activity, "Example host"), () -> SessionStateManager.getInstance().isSecureState());
        CaptureDriver.chooseFromBubble(activity, "Save all edits");
        CaptureDriver.saveAs("Save Edits", null);

        // editedPromotion may throw while the save is still in flight, so an exception counts as
        // not yet saved and polling goes on.
        assertTrue(HostApp.await(() -> {
            try {
                return HostApp.standIn().editedPromotion(CaptureDriver.APP, "1100") != null;
            } catch (Exception e) {
                return false;
            }
        }, 15000));
        // Runs the host for 1000 ms so the save finishes before Preview reloads.
        HostApp.runFor(1000);
        // Reopening Preview refetches the promotions, and the data store is null until they
        // arrive.
        PowerModeDriver.choose(PowerModeDriver.openMenu(activity), "Preview");
        assertTrue(HostApp.await(() -> SdkDataStore.getInstance().getPromotions() != null, 15000));
        PromotionSteps served = draft(SdkDataStore.getInstance().findPromotion(1100));
        assertEquals(2, served.getSteps().size());
        // Step 0 keeps its original target, while step 1 now points at the recaptured title.
        assertEquals("Continue", served.getSteps().get(0).getElement().getData().getText());
        assertEquals("Example host", served.getSteps().get(1).getElement().getData().getText());
        // The widget at index 1 of the first canvas must be the InputWidget, otherwise the cast
        // fails.
        assertEquals("text", ((InputWidget) served.getSteps().get(1).getCanvas().get(0).getWidgets().get(1)).getInputType());
    }

    /**
     * A linear search that returns the list position of campaign 1100, or -1.
     */
    private static int indexOfDraft() {
        List<WMPromotionObject> promotions = SdkDataStore.getInstance().getPromotions();
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).getPromotionId() == 1100) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the promotion only if it is campaign 1100 as a PromotionSteps, and null otherwise.
     */
    private static PromotionSteps draft(WMPromotionObject promotion) {
        return promotion instanceof PromotionSteps && promotion.getPromotionId() == 1100 ? (PromotionSteps) promotion : null;
    }
}
