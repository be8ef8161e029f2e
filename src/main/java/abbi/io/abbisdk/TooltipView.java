/*
 * Builds a rounded text label in the error colour centred over a 12 px strip of the same colour.
 * setHighlighted turns both gray and back again, and setText changes only the wording.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TooltipView extends RelativeLayout {

    private GradientDrawable background;

    private TextView label;

    private View divider;

    public TooltipView(Context context)
    {
        super(context);

        // Height 12 is in raw pixels.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 12);

        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(ThemeConfig.colorError));

        divider.setLayoutParams(dividerParams);

        // The label's background is kept in a field so setHighlighted can recolour it without
        // setting it again.
        background = new GradientDrawable();
        background.setCornerRadius(8);
        background.setColor(Color.parseColor(ThemeConfig.colorError));

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        label = new TextView(context);
        label.setLayoutParams(labelParams);
        //noinspection deprecation
        DisplayUtils.setViewBackground(label, background);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // TextView reads this size as sp, while the padding below is in pixels.
        label.setTextSize(12);
        label.setPadding(25,0,25,0);
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);

        addView(divider);
        addView(label);
    }

    public void setText(String text) {
        label.setText(text);
    }

    /**
     * The strip and the label background always change together, gray when highlighted and the
     * error colour otherwise.
     */
    public void setHighlighted(boolean highlighted) {
        if (!highlighted) {
            divider.setBackgroundColor(Color.parseColor(ThemeConfig.colorError));
            background.setColor(Color.parseColor(ThemeConfig.colorError));
        }
        else {
            divider.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }
}
