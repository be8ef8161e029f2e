/*
 * Edit-mode variant of the promotion panel: the header gets a two-button action bar for discarding
 * or saving edits, and the icon is a round mauve edit button. Both buttons first take the panel
 * down and then call the matching listener method.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PromotionEditView extends PromotionPanelView {

    /**
     * The same object as the listener given to the superclass, kept with its narrower type so that
     * the edit callbacks can be reached.
     */
    private EditActionListener listener2;
    public interface EditActionListener extends PromotionPanelListener{
        void onSaveEdits();
        void onDiscardEdits();
    }

    public PromotionEditView(Context context, WMPromotionObject promotion, final EditActionListener listener, boolean dismissOnAction){
        super(context, promotion, listener, dismissOnAction);
        listener2 = listener;
        List<ActionItem> editActions = new ArrayList<>();
        editActions.add(new ActionItem("DISCARD EDITS", ImagePaths.discardEdits, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard dismisses the panel, while save below calls hide(false) instead; in both
                // cases the callback runs after the panel is taken down.
                dismiss();
                if (listener2 != null){
                    listener2.onDiscardEdits();
                }
            }
        }));
        editActions.add(new ActionItem("SAVE ALL EDITS", ImagePaths.saveEdits, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
                if (listener2 != null){
                    listener2.onSaveEdits();
                }
            }
        }));
        actionsLayout = createActionBar(context, editActions);
        // The bar is added only when headerLayout has already been created by this point.
        if (headerLayout != null){
            headerLayout.addView(actionsLayout);
        }
    }

    @Override
    protected ImageView createIcon(Context context) {
        ImageView editBtn = JsonUtils.createImageView(DisplayUtils.dpToPx(1), ImagePaths.editWt, null, context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(ThemeConfig.colorMauve));
        DisplayUtils.setViewBackground(editBtn, background);
        // CENTER_INSIDE leaves the icon at its size unless it is larger than the view, in which
        // case it is shrunk to fit inside the oval.
        editBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return editBtn;
    }

    @Override
    protected String getMainTitle() {
        return "EDITING";
    }

    /**
     * Does nothing in edit mode.
     */
    @Override
    protected void showItemInfo(int index, @Nullable String extraData) {

    }

    @Override
    protected int getLayoutType() {
        return 1;
    }
}
