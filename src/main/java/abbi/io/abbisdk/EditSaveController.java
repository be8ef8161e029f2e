package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last screen of a capture or a walk-through edit: asks for a name in a dialog, uploads the
 * screenshots and sends the result to the session's capture URL, then goes back to the menu.
 * Save modes: 0 element, 1 walk-through, 2 screen, 3 recaptured element, 4 recaptured screen,
 * 6 smart walk-through. An edited walk-through comes through the promotion constructor.
 */
public class EditSaveController extends BaseSdkView {

    /**
     * The captured element as JSON, the walk-through steps as a JSON array, or the id of a
     * recaptured screen; null for a new screen.
     */
    @Nullable
    private final String data;
    @Nullable
    private String name;
    private final int saveMode;
    @Nullable
    private final CampaignRecord record;
    /**
     * Screenshots by the key their capture gave them; each is uploaded and named in the payload.
     */
    @NonNull
    private final HashMap<String, byte[]> media;
    @Nullable
    private final PromotionSteps promotion;
    private final long promotionId;
    /**
     * The app screen the capture was made on.
     */
    @Nullable
    private final String screenName;

    public EditSaveController(@NonNull ComponentHolder sdkContext, @Nullable String data, @Nullable String name, int saveMode,
                              @Nullable CampaignRecord record, @Nullable HashMap<String, byte[]> media) {
        super(sdkContext);
        this.data = data;
        this.name = name;
        this.saveMode = saveMode;
        this.record = record;
        // A null map becomes an empty one, so register and save can always add to it and iterate
        // it.
        this.media = media != null ? media : new HashMap<String, byte[]>();
        this.promotion = null;
        this.promotionId = 0;
        // Read at construction, before the name dialog opens, so the payload names the screen the
        // capture was made on.
        this.screenName = EventTracker.getInstance().getCurrentView();
    }

    public EditSaveController(@NonNull ComponentHolder sdkContext, @Nullable String name, long promotionId,
                              @NonNull PromotionSteps promotion, @Nullable HashMap<String, byte[]> media) {
        super(sdkContext);
        this.data = null;
        this.name = name;
        // The mode is nominal here: getTitle, save and buildPayload all test promotion before they
        // look at the mode.
        this.saveMode = 1;
        this.record = null;
        this.media = media != null ? media : new HashMap<String, byte[]>();
        this.promotion = promotion;
        this.promotionId = promotionId;
        this.screenName = EventTracker.getInstance().getCurrentView();
    }

    @Override
    public void register() {
        super.register();
        // The bubble is hidden before the screenshot below is taken.
        runAction(BubbleStates.hiddenState());
        if (promotion == null && (saveMode == 2 || saveMode == 4)) {
            // A screen is shot now, before the name dialog covers it.
            Point size = DisplayUtils.getScreenSize();
            byte[] screenshot = JsonUtils.takeScreenshot(new RectF(0, 0, size.x, size.y));
            if (screenshot != null) {
                // Key "1" is the screen's one image; save maps it to its upload id under "images".
                media.put("1", screenshot);
            }
            if (name == null) {
                // A name passed in is kept; otherwise a recapture takes its listed title and a new
                // screen the current app screen, either of which may be null.
                name = saveMode == 4 ? findScreenTitle() : screenName;
            }
        }
        showNameDialog(null);
    }

    /**
     * A recaptured screen keeps the name it is listed under in the captured items.
     */
    @Nullable
    private String findScreenTitle() {
        if (SdkDataStore.getInstance().getSecondaryGroups() != null) {
            for (PowerModeItem item : SdkDataStore.getInstance().getSecondaryGroups()) {
                // On recapture data holds the row id; a null data never matches.
                if (item != null && data != null && data.equals(item.getRowId())) {
                    return item.getTitle();
                }
            }
        }
        return null;
    }

    private void showNameDialog(@Nullable String message) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        // With no activity no dialog is shown and the controller stays where it is.
        if (activity == null) {
            return;
        }
        final EditText nameInput = DialogBuilders.createInputField(name, "Name", InputType.TYPE_CLASS_TEXT);
        LinearLayout layout = new LinearLayout(activity);
        int padding = DisplayUtils.dpToPx(20);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(nameInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setView(layout);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Trimmed, so a name of only spaces counts as empty.
                name = nameInput.getText().toString().trim();
                // Nothing is saved without a name; the dialog asks again.
                if (TextUtils.isEmpty(name)) {
                    showNameDialog("A name is required");
                } else {
                    save();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling an edit goes back to the editor with the edits kept; a capture is
                // dropped.
                if (promotion != null) {
                    // The editor reopens on the step it was at, with the same screenshots.
                    setActiveView(new EditWalkthroughPresenter(sdkContext, promotion, promotion.getCurrentStepId(), false, media));
                } else {
                    setActiveView(new PowerModeMenuAction(sdkContext));
                }
            }
        });
        showTitledDialog(builder, getTitle(), message);
    }

    @NonNull
    private String getTitle() {
        if (promotion != null) {
            return "Save Edits";
        }
        switch (saveMode) {
            case 1:
                return "Save Walk-Thru";
            case 2:
                return "Save Screen";
            case 3:
                return "Re-Capture Element";
            case 4:
                return "Re-Capture Screen";
            case 6:
                return "Save Smart Walk-Thru";
            default:
                return "Save Element";
        }
    }

    private void save() {
        // The loader goes up before the uploads and is removed on every exit: success, the error
        // callback, or an exception.
        addLoaderFragment();
        try {
            PromotionService service = new PromotionService();
            String url = sdkContext.getTracker().getCaptureUrl();
            String auth = sdkContext.getTracker().getToken();

            JSONObject payload = buildPayload();
            // Each screenshot is uploaded under a new id, and the payload maps its key to that id.
            JSONObject images = new JSONObject();
            for (Map.Entry<String, byte[]> entry : media.entrySet()) {
                // A random id per upload, so each image gets its own id.
                String imageId = UUID.randomUUID().toString();
                service.uploadBytes(url, entry.getValue(), imageId, auth, entry.getKey());
                images.put(entry.getKey(), imageId);
            }
            payload.put("images", images);

            PromotionService.CaptureResultCallback callback = new PromotionService.CaptureResultCallback() {
                @Override
                public void onSuccess(@Nullable JSONObject response) {
                    // Posted to the main looper, as the callback may run on another thread and the
                    // loader, toast and view change need the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            removeLoaderFragment();
                            Toast.makeText(SdkManager.getInstance().getCurrentActivity(), "\"" + name + "\" saved", Toast.LENGTH_SHORT).show();
                            setActiveView(new PowerModeMenuAction(sdkContext));
                        }
                    });
                }

                @Override
                public void onError(@Nullable Error error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            removeLoaderFragment();
                            // The dialog comes back prefilled with the entered name, since name
                            // now holds it.
                            showNameDialog("Saving failed, please try again");
                        }
                    });
                }
            };

            // An edit, a recapture (modes 3 and 4) and a new capture (0, 1, 2, 6) each go to their
            // own request.
            if (promotion != null) {
                service.sendPromotionResult(url, payload, callback);
            } else if (saveMode == 3 || saveMode == 4) {
                service.sendReCaptureResult(url, payload, callback);
            } else {
                service.sendCaptureResult(url, payload, callback);
            }
        } catch (Exception e) {
            Logger.logError("failed to save: " + e.getMessage());
            removeLoaderFragment();
            showNameDialog("Saving failed, please try again");
        }
    }

    /**
     * An edited walk-through is sent as its full content, base64 encoded as promotions are
     * stored. A walk-through capture sends its steps, a screen the app screen it names (with the
     * stored id on recapture), and an element its record with the captured element as "data".
     */
    @NonNull
    private JSONObject buildPayload() throws JSONException {
        JSONObject payload;
        if (promotion != null) {
            payload = new JSONObject();
            payload.put("_id", promotionId);
            payload.put("revision_id", promotion.getPromotionRevisionId());
            payload.put("content", JsonUtils.encodeBase64(promotion.toFullJson().toString()));
        } else if (saveMode == 1 || saveMode == 6) {
            payload = new JSONObject();
            payload.put("category", "walkthrough");
            payload.put("type", (saveMode == 6 ? CampaignEnums.CampaignType.SWT : CampaignEnums.CampaignType.WALKTHROUGH).getLabel());
            // Here data must be the text of a JSON array, or the JSONException ends in save's
            // catch.
            payload.put("steps", new JSONArray(data));
        } else if (saveMode == 2 || saveMode == 4) {
            payload = new JSONObject();
            payload.put("category", "view");
            if (saveMode == 4) {
                payload.put("id", data);
            }
            payload.put("data", screenName);
        } else {
            // A recaptured element keeps the id and flags of its record.
            payload = record != null ? record.toJson() : new JSONObject();
            payload.put("category", "element");
            payload.put("data", data);
        }
        // Put last so it replaces any name the record's JSON already held.
        payload.put("name", name);
        return payload;
    }
}
