/*
 * Builds one form input view from an InputWidget according to its input type: radio, checkbox,
 * text or rate. Each branch creates its container, styles it through
 * PromotionViewFactory2.applyBackground and sets mandatory and cta id. Radio and checkbox also
 * build each option with PromotionViewFactory2.createView and tint it from the style's switch
 * colors. A shared tail then attaches the widget, presets any value and tells a PromotionListener
 * the input was shown. A missing or unknown type returns null, and an exception is logged, after
 * which whatever resultView holds at that moment is returned.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WidgetViewFactory {

    @SuppressLint("RestrictedApi")
    @Nullable
    public static View createWidgetView(Context context, @NonNull WMPromotionObject promotion, Widget widget, RelativeLayout.LayoutParams layoutParams, @Nullable Cta.CtaListener ctaListener) {
        View resultView = null;
        // This cast sits outside the try, so a widget that is not an InputWidget throws
        // ClassCastException to the caller. A null widget fails inside the try instead, at
        // getStyle, and yields null.
        InputWidget formWidget = (InputWidget) widget;
        try {
            PromotionStyle style = StyleParser.parseStyle(formWidget.getStyle());
            // A null input type becomes "" because a switch on a null String throws; "" matches no
            // case and leaves resultView null.
            String type = formWidget.getInputType() != null ? formWidget.getInputType() : "";

            switch (type) {
                case "radio":
                    RadioInput radioInput = new RadioInput(context);
                    radioInput.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory2.applyBackground(radioInput, layoutParams, style);

                    if (formWidget.getWidgets() != null) {
                        for (Widget selector : formWidget.getWidgets()) {
                            // Each option must come back as an AppCompatRadioButton. Any other
                            // view type, or a bad color below, throws before resultView is set, so
                            // the whole widget yields null.
                            AppCompatRadioButton button = (AppCompatRadioButton) PromotionViewFactory2.createView(context, promotion, selector, (RelativeLayout.LayoutParams) radioInput.getLayoutParams(), ctaListener);
                            if (button != null) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                                // Only the margins are zeroed; the rest of the option's own layout
                                // params are kept.
                                params.setMargins(0, 0, 0, 0);
                                button.setLayoutParams(params);
                                button.setEnabled(true);

                                if (promotion.getDirection().equals("rtl")) {
                                    ViewCompat.setLayoutDirection(button, ViewCompat.LAYOUT_DIRECTION_RTL);
                                }

                                SwitchColors switchColors = style.getSwitchColors();
                                if (switchColors != null) {
                                    int onColor = !TextUtils.isEmpty(switchColors.getOnColor()) ? Color.parseColor(switchColors.getOnColor()) : Color.BLUE;
                                    int offColor = !TextUtils.isEmpty(switchColors.getOffColor()) ? Color.parseColor(switchColors.getOffColor()) : Color.WHITE;
                                    // A negated state attribute matches views without that state,
                                    // so the first entry pairs unchecked with offColor and the
                                    // second pairs checked with onColor. A missing on color
                                    // defaults to blue and a missing off color to white.
                                    button.setSupportButtonTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, new int[]{offColor, onColor}));
                                }

                                radioInput.addView(button);
                            }
                        }
                    }

                    radioInput.setMandatory(formWidget.isMandatory());
                    radioInput.setCtaId(formWidget.getCtaId());

                    resultView = radioInput;
                    break;

                case "checkbox":
                    CheckboxInput checkboxInput = new CheckboxInput(context);
                    checkboxInput.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory2.applyBackground(checkboxInput, layoutParams, style);

                    if (formWidget.getWidgets() != null) {
                        for (Widget selector : formWidget.getWidgets()) {
                            // Same rules as the radio branch, with each option required to be an
                            // AppCompatCheckBox.
                            AppCompatCheckBox checkBox = (AppCompatCheckBox) PromotionViewFactory2.createView(context, promotion, selector, (RelativeLayout.LayoutParams) checkboxInput.getLayoutParams(), ctaListener);
                            if (checkBox != null) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                checkBox.setLayoutParams(params);
                                checkBox.setEnabled(true);

                                if (promotion.getDirection().equals("rtl")) {
                                    ViewCompat.setLayoutDirection(checkBox, ViewCompat.LAYOUT_DIRECTION_RTL);
                                }

                                SwitchColors switchColors = style.getSwitchColors();
                                if (switchColors != null) {
                                    int onColor = !TextUtils.isEmpty(switchColors.getOnColor()) ? Color.parseColor(switchColors.getOnColor()) : Color.BLUE;
                                    int offColor = !TextUtils.isEmpty(switchColors.getOffColor()) ? Color.parseColor(switchColors.getOffColor()) : Color.WHITE;
                                    checkBox.setSupportButtonTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, new int[]{offColor, onColor}));
                                }

                                // Check boxes are added through addCheckBox rather than addView.
                                checkboxInput.addCheckBox(checkBox);
                            }
                        }
                    }

                    checkboxInput.setMandatory(formWidget.isMandatory());
                    checkboxInput.setCtaId(formWidget.getCtaId());

                    resultView = checkboxInput;
                    break;

                case "text":
                    TextInput textInput = new TextInput(context);
                    PromotionViewFactory2.applyBackground(textInput, layoutParams, style);
                    // Text content and text styling come from the same populateTextView used for
                    // other text views.
                    PromotionViewFactory2.populateTextView(context, textInput, formWidget, style, promotion, layoutParams, ctaListener);
                    textInput.setEnabled(true);
                    textInput.setFocusableInTouchMode(true);
                    textInput.setCtaId(formWidget.getCtaId());

                    // A hint is set only when a raw placeholder exists; the translated
                    // "placeholder" field wins unless it is empty.
                    if (!TextUtils.isEmpty(formWidget.getPlaceholder())) {
                        String hint = LanguageTranslator.getInstance().translate(formWidget.getTranslatableFields(), "placeholder");
                        textInput.setHint(!TextUtils.isEmpty(hint) ? hint : formWidget.getPlaceholder());
                    }

                    // The style's gradient field supplies the hint text color here; an unparsable
                    // value throws and the widget yields null.
                    if (!TextUtils.isEmpty(style.getGradient())) {
                        textInput.setHintTextColor(Color.parseColor(style.getGradient()));
                    }

                    textInput.setMandatory(formWidget.isMandatory());

                    resultView = textInput;
                    break;

                case "rate":
                    RatingInput ratingInput = new RatingInput(context);
                    PromotionViewFactory2.applyBackground(ratingInput, layoutParams, style);

                    // Width and height are converted from the style strings, with the container's
                    // current layout width and height passed to parseDimension, and then go to
                    // createRatingWidget together with the rating type and option range.
                    int width = JsonUtils.parseDimension("width", style.getWidth(), ratingInput.getLayoutParams().width);
                    int height = JsonUtils.parseDimension("height", style.getHeight(), ratingInput.getLayoutParams().height);
                    ratingInput.createRatingWidget(formWidget.getRatingType(), formWidget.getMinOptions(), formWidget.getMaxOptions(), width, height, style);

                    ratingInput.setMandatory(formWidget.isMandatory());
                    ratingInput.setCtaId(formWidget.getCtaId());

                    resultView = ratingInput;
                    break;
            }

            if (resultView != null) {
                // The cast relies on each of the four input classes being a FormInput.
                FormInput input = (FormInput) resultView;
                input.setWidget(formWidget);

                // setValue is called only when the widget carries a non-null value.
                if (formWidget.getValue() != null) {
                    input.setValue(formWidget.getValue());
                }

                // A plain CtaListener or a null listener gets no onViewShown call, since
                // instanceof is false for both.
                if (ctaListener instanceof PromotionListener) {
                    ((PromotionListener) ctaListener).onViewShown(input);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return resultView;
    }
}
