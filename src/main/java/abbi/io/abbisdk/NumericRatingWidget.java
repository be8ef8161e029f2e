/*
 * Shows a range of integers as round tappable buttons and tracks the chosen one, acting as a
 * RatingWidget. layoutNumbers must run first to create the buttons, placing each button's number
 * in its tag. A click or setValue restyles every button so the chosen one is filled and the rest
 * outlined. Only a click reports the choice to the RatingBar listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class NumericRatingWidget extends LinearLayout implements RatingWidget, View.OnClickListener {

    private int selectedValue = -1;
    @Nullable private RatingBar.OnRatingBarChangeListener listener;
    /**
     * selectedColor outlines unselected buttons and colours the chosen button's text; textColor
     * colours unselected text and fills and outlines the chosen button.
     */
    private int selectedColor = 0xFFFFFFFF;
    private int textColor = 0xFF0000FF;
    private int strokeWidth = DisplayUtils.dpToPx(1);

    public NumericRatingWidget(Context context, PromotionStyle promotionStyle) {
        super(context);

        try {
            // The off colour goes to selectedColor and the on colour to textColor; an unparsable
            // colour is logged, and any value not yet replaced keeps its default.
            if (promotionStyle.getSwitchColors() != null) {
                SwitchColors switchColors = promotionStyle.getSwitchColors();
                if (!TextUtils.isEmpty(switchColors.getOffColor())) {
                    selectedColor = Color.parseColor(switchColors.getOffColor());
                }
                if (!TextUtils.isEmpty(switchColors.getOnColor())) {
                    textColor = Color.parseColor(switchColors.getOnColor());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void layoutNumbers(int start, int end, int width, int height) {
        try {
            int margin = DisplayUtils.dpToPx(4);
            int buttonSize;
            // Count of buttons: start 1 and end 10 give 10, which takes the two-row branch.
            int total = end + 1 - start;
            if (total < 7) {
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER);
                // Each button gets an equal share of the width less both margins, capped to fit
                // the height. If the margin works out to 8px, width 500 and five numbers give 100
                // - 16 = 84. An empty range divides by zero here, which is only logged.
                buttonSize = (width / total) - (margin * 2);
                if (buttonSize > height) {
                    buttonSize = height - (margin * 2);
                }
                addNumberButtons(start, end, buttonSize, margin, this);

            } else {
                setOrientation(VERTICAL);
                LinearLayout firstRow = new LinearLayout(getContext());
                firstRow.setOrientation(HORIZONTAL);
                firstRow.setGravity(Gravity.CENTER);
                firstRow.setLayoutParams(new LayoutParams(width, height / 2));

                // The first row takes the extra button for an odd count. 11 numbers from 0 give
                // perRow 6, so 0-5 go on top and 6-10 below, all sized for six across and half the
                // height.
                int extra = ((total % 2 == 0) ? 0 : 1);
                int perRow = (total / 2) + extra;
                buttonSize = (width / perRow) - (margin * 2);
                if (buttonSize > height / 2) {
                    buttonSize = (height / 2) - (margin * 2);
                }
                addNumberButtons(start, start + (perRow - 1), buttonSize, margin, firstRow);
                addView(firstRow);

                LinearLayout secondRow = new LinearLayout(getContext());
                secondRow.setOrientation(HORIZONTAL);
                secondRow.setGravity(Gravity.CENTER);
                secondRow.setLayoutParams(new LayoutParams(width, height / 2));

                addNumberButtons(start + perRow, end, buttonSize, margin, secondRow);
                addView(secondRow);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void addNumberButtons(int start, int end, int buttonSize, int margin, LinearLayout container) {
        for (int i = start; i <= end; i++) {
            Button numberButton = new Button(getContext());
            numberButton.setText(String.valueOf(i));
            LayoutParams buttonLayoutParams = new LayoutParams(buttonSize, buttonSize);
            buttonLayoutParams.setMargins(margin, margin, margin, margin);
            // The tag is the button's number, read back by updateButtonStyle and onClick.
            numberButton.setTag(i);
            numberButton.setOnClickListener(this);
            numberButton.setTextColor(textColor);
            // Text shrinks uniformly from its current size down to 10, in steps of 1, so longer
            // numbers fit the square.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(numberButton, 10, (int) numberButton.getTextSize(), 1, TypedValue.COMPLEX_UNIT_DIP);
            DisplayUtils.setViewBackground(numberButton, createBackground(Color.TRANSPARENT, selectedColor));
            container.addView(numberButton, buttonLayoutParams);
        }
    }


    @Override
    public void setValue(int value) {
        selectedValue = value;
        // Restyles only; unlike a click, it does not call the listener.
        setSelectedNumber(selectedValue);
    }


    @Override
    public int getValue() {
        return selectedValue;
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    private Drawable createBackground(int fill, int stroke) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(fill);
        gradientDrawable.setStroke(strokeWidth, stroke);
        return gradientDrawable;
    }

    private void setSelectedNumber(int number) {
        // Direct children are Buttons in the one-row layout and row LinearLayouts in the two-row
        // layout, so both shapes are walked.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                updateButtonStyle((Button) getChildAt(i), number);
            } else {
                LinearLayout line = (LinearLayout) getChildAt(i);
                for (int j = 0; j < line.getChildCount(); j++) {
                    updateButtonStyle((Button) line.getChildAt(j), number);
                }
            }
        }
    }

    private void updateButtonStyle(Button button, int number) {

        // The matching button is inverted: selectedColor text on a textColor fill and outline.
        // Every other button gets textColor text, a transparent fill and a selectedColor outline.
        button.setTextColor((int) button.getTag() != number ? textColor : selectedColor);
        DisplayUtils.setViewBackground(button, createBackground(((int) button.getTag() != number ? Color.TRANSPARENT : textColor), ((int) button.getTag() != number ? selectedColor : textColor)));
    }

    @Override
    public void onClick(View v) {
        try {
            selectedValue = (int) v.getTag();
            setSelectedNumber(selectedValue);
            if (listener != null) {
                // Sends a null RatingBar with fromUser false; RatingInput treats a null bar as a
                // made choice whatever the number.
                listener.onRatingChanged(null, selectedValue, false);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
