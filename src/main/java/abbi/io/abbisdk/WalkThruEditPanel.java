/*
 * Builds a dimmed full-screen overlay with a white rounded card pinned to the bottom, holding a
 * bold title and a details text. bind fills both texts from an ElementSnapshot, and show and hide
 * change the panel's visibility. The editing flag makes the listener hear true once, when show
 * first turns editing on. It then hears false once, when hide or stopEditing turns it off, however
 * often these are called.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen panel with the details of the walk-through step on screen: its name, the step and
 * the edited steps. A tap outside the card closes it; the listener hears when editing starts and
 * stops.
 */
public class WalkThruEditPanel extends FrameLayout {

    public interface EditListener {
        void onEditToggled(boolean expanded);
    }

    /**
     * Called from show and stopEditing without a null check, so a non-null listener must be passed
     * before either runs.
     */
    private EditListener listener;
    private TextView title;
    private TextView details;
    /**
     * Changes only inside show and stopEditing, which keeps the listener's true and false calls
     * paired.
     */
    private boolean editing = false;

    public WalkThruEditPanel(@NonNull Context context, EditListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(ThemeConfig.translucentBlack);
        // A click on the dim backdrop hides the panel and so ends editing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // A clickable card consumes taps on itself, so they don't fall through to the backdrop's
        // hide.
        card.setClickable(true);
        card.setPadding(ThemeConfig.largePadding, ThemeConfig.largePadding, ThemeConfig.largePadding, ThemeConfig.largePadding);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(DisplayUtils.dpToPx(8));
        cardBg.setColor(Color.WHITE);
        DisplayUtils.setViewBackground(card, cardBg);
        // Full width and wrapped height, anchored to the bottom; the margins leave a largePadding
        // gap on the left, right and bottom.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        cardParams.setMargins(ThemeConfig.largePadding, 0, ThemeConfig.largePadding, ThemeConfig.largePadding);
        card.setLayoutParams(cardParams);

        title = new TextView(context);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor(ThemeConfig.colorText));
        card.addView(title);

        details = new TextView(context);
        details.setTextSize(ThemeConfig.defaultTextSize);
        details.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        details.setPadding(0, ThemeConfig.mediumPadding, 0, 0);
        card.addView(details);

        addView(card);
    }

    public void bind(@NonNull ElementSnapshot element) {
        title.setText(element.getName());
        StringBuilder text = new StringBuilder();
        // For example, min level 2, max level 5, depth 3 and a target give "Step 2 of 5", the
        // step-type line, then "Edited steps: 3"; without a target the step-type line is left out.
        text.append("Step ").append(element.getMinLevel()).append(" of ").append(element.getMaxLevel());
        if (element.getTarget() != null) {
            text.append("\nStep type: ").append(element.getTarget().getStepType());
        }
        text.append("\nEdited steps: ").append(element.getDepth());
        details.setText(text.toString());
    }

    public void show() {
        setVisibility(VISIBLE);
        if (!editing) {
            editing = true;
            listener.onEditToggled(true);
        }
    }

    public void hide() {
        setVisibility(GONE);
        // hide always calls stopEditing, so the listener hears false only if show had turned
        // editing on.
        stopEditing();
    }

    /**
     * Can be called alone to end editing while the panel stays visible.
     */
    public void stopEditing() {
        if (editing) {
            editing = false;
            listener.onEditToggled(false);
        }
    }

    public boolean isEditing() {
        return editing;
    }
}
