/*
 * Provides the invisible, fixed-size grid cell used at connector and blank positions: it holds the
 * Tag set for that cell and reports any tap to the step listener with no step attached.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

public class FlowConnectorView extends RelativeLayout implements View.OnClickListener {

    private StepView.StepListener listener;
    @Nullable
    private Tag currentObject;

    public FlowConnectorView(Context context, StepView.StepListener listener) {
        super(context);
        this.listener = listener;
        // Fixed cell size of 136 by 96 dp, converted to pixels.
        setLayoutParams(new LayoutParams(DisplayUtils.dpToPx(136), DisplayUtils.dpToPx(96)));
        setOnClickListener(this);
        // Fully transparent, but the view still receives clicks.
        setAlpha(0f);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Null because a connector cell carries no step.
            listener.onStepClicked(null);
        }
    }

    public void setCurrentObject(Tag tag) {
        currentObject = tag;
    }

    @Nullable
    public Tag getCurrentObject() {
        return currentObject;
    }
}
