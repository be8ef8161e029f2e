/*
 * Extends a promotion step with a drag docking value and a dismiss action read from the step JSON,
 * plus screen offsets that callers set afterwards.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class DraggableModal extends PromotionStep {

    private @Nullable String docking;

    private @Nullable String dismissAction;

    /**
     * Offsets stay null until a setter is called; no JSON value fills them.
     */
    private @Nullable Float offsetX = null;

    private @Nullable Float offsetY = null;

    public DraggableModal(@NonNull JSONObject obj, int index, long promotionId) {
        super(obj, index, promotionId);

        try {
            JSONObject draggable = obj.optJSONObject("draggable");

            if (draggable != null) {
                docking = draggable.optString("docking");
            }
        }
        catch (Exception err) {
            Logger.logError(err.getMessage());
        }

        // A separate try block, so a failure reading the draggable part does not stop the dismiss
        // action from loading; each field stays null when its object is absent.
        try {
            JSONObject dismissible = obj.optJSONObject("dismissible");

            if (dismissible != null) {
                dismissAction = dismissible.optString("action");
            }
        }
        catch (Exception err) {
            Logger.logError(err.getMessage());
        }
    }

    public @Nullable String getDocking() {
        return docking;
    }

    public @Nullable String getDismissAction() {
        return dismissAction;
    }

    public void setOffsetX(Float offsetX) {
        this.offsetX = offsetX;
    }

    public @Nullable Float getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(Float offsetY) {
        this.offsetY = offsetY;
    }

    public @Nullable Float getOffsetY() {
        return offsetY;
    }
}
