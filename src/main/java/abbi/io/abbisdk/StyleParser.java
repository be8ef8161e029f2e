/*
 * Turns a JSON style object into a PromotionStyle. Each StyleProperty key, or that property's
 * declared default, is copied into a setter. A few values are converted on the way: a string flag
 * to a boolean, a content-mode string to an ImageView.ScaleType, and nested objects to
 * SwitchColors, ToggleColor and CtaIcon. All reads share one try block, so an exception partway
 * through is logged and the style comes back with only the fields set so far. The font size has
 * its own fallback, so a bad size cannot stop the properties after it.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.StyleProperty.*;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class StyleParser {
    public static PromotionStyle parseStyle(JSONObject object)
    {
        // The style is created before the try, so callers always get a non-null object. With a
        // null input the first read throws, the error is logged, and an unfilled style is
        // returned.
        PromotionStyle promotionStyle = new PromotionStyle();

        try {

            // optString returns the default when the key is missing. Each default is cast to the
            // type being read, so a default of another type throws and ends the parse there.
            promotionStyle.setEnabled(object.optString(SHOULD_SHOW_BACK_COVER.key, (String) SHOULD_SHOW_BACK_COVER.defaultValue));

            // Boolean.valueOf gives true only for "true" in any letter case. "1", "yes" or a
            // missing value give false.
            boolean hideCloseButton = Boolean.valueOf(object.optString(HIDE_CLOSE_BTN.key, (String) HIDE_CLOSE_BTN.defaultValue));
            promotionStyle.setHideCloseBtn(hideCloseButton);

            promotionStyle.setAccessibilityLabel(object.optString(H_ALIGN.key, (String) H_ALIGN.defaultValue));
            promotionStyle.setTextAlign(object.optString(V_ALIGN.key, (String) V_ALIGN.defaultValue));
            promotionStyle.setFontFamily(object.optString(H_ALIGN_ANCHOR.key, (String) H_ALIGN_ANCHOR.defaultValue));
            promotionStyle.setFontWeight(object.optString(V_ALIGN_ANCHOR.key, (String) V_ALIGN_ANCHOR.defaultValue));
            promotionStyle.setFontStyle(object.optString(H_ALIGN_OFFSET.key, (String) H_ALIGN_OFFSET.defaultValue));
            promotionStyle.setTextDecoration(object.optString(V_ALIGN_OFFSET.key, (String) V_ALIGN_OFFSET.defaultValue));

            promotionStyle.setTop(object.optString(TOP.key, (String) TOP.defaultValue));
            promotionStyle.setBottom(object.optString(BOTTOM.key, (String) BOTTOM.defaultValue));
            promotionStyle.setLeft(object.optString(LEFT.key, (String) LEFT.defaultValue));
            promotionStyle.setRight(object.optString(RIGHT.key, (String) RIGHT.defaultValue));

            // Opacity is applied only when the key is present, so otherwise PromotionStyle keeps
            // its own initial value. A present but non-numeric value reads as NaN.
            if (object.has(OPACITY.key)){
                promotionStyle.setOpacity(object.optDouble(OPACITY.key));
            }

            promotionStyle.setXPosition(object.optString(X.key, (String) X.defaultValue));
            promotionStyle.setYPosition(object.optString(Y.key, (String) Y.defaultValue));
            promotionStyle.setAspectRatio(object.optDouble(ASPECT_RATIO.key, (Double) ASPECT_RATIO.defaultValue));

            promotionStyle.setWidth(object.optString(WIDTH.key, (String) WIDTH.defaultValue));
            promotionStyle.setHeight(object.optString(HEIGHT.key, (String) HEIGHT.defaultValue));

            // COLOR is read with an empty fallback. Only when it is missing or empty is MAIN_COLOR
            // tried, so COLOR wins when both are present.
            String mainColor=object.optString(COLOR.key, object.optString(COLOR.key));
            if(mainColor == null||"".equals(mainColor)){
                mainColor=object.optString(MAIN_COLOR.key, object.optString(COLOR.key));
            }

            promotionStyle.setBackcoverColor(mainColor);

            promotionStyle.setTint(object.optString(BACKGROUND_COLOR.key, (String) BACKGROUND_COLOR.defaultValue));

            // The opacity is read first because it is passed together with the colour string in
            // one setter call.
            Double borderOpacity=object.optDouble(BORDER_OPACITY.key, (Double) BORDER_OPACITY.defaultValue);

            promotionStyle.setTextColor(object.optString(BORDER_COLOR.key, (String) BORDER_COLOR.defaultValue),borderOpacity);
            promotionStyle.setBorderWidth(object.optString(BORDER_WIDTH.key, (String) BORDER_WIDTH.defaultValue));

            promotionStyle.setCornerRadius(object.optString(BORDER_RADIUS.key, (String) BORDER_RADIUS.defaultValue));
            // optJSONObject returns null when the key is missing or holds a non-object, so this
            // setter and the later object setters may receive null.
            promotionStyle.setBorderRadius(object.optJSONObject(CORNER_RADIUS.key));

            // optBoolean accepts a JSON boolean or the strings "true" and "false" in any letter
            // case; anything else gives the default.
            promotionStyle.setHasBorder(object.optBoolean(BORDER.key, (Boolean) BORDER.defaultValue));

            // "font_size" takes precedence over the regular font size key
            String fontSize=object.optString("font_size");
            if(fontSize == null||"".equals(fontSize)){
                fontSize=object.optString(FONT_SIZE.key, (String) FONT_SIZE.defaultValue);
            }
            // A font size that setFontSize rejects falls back to "13". Without this inner catch
            // the outer one would skip every property read after this point.
            try{
                promotionStyle.setFontSize(fontSize, true);
            }catch (Exception e){
                promotionStyle.setFontSize("13", true);
            }


            promotionStyle.setMainColor(object.optString(FONT_FAMILY.key, (String) FONT_FAMILY.defaultValue));
            promotionStyle.setBorderColor(object.optString(FONT_WEIGHT.key, (String) FONT_WEIGHT.defaultValue));

            promotionStyle.setPlaceholderColor(object.optString(FONT_FAMILY_WEIGHT.key, (String) FONT_FAMILY_WEIGHT.defaultValue));

            promotionStyle.setBackgroundColor(object.optString(FONT_STYLE.key, (String) FONT_STYLE.defaultValue));
            promotionStyle.setColor(object.optString(TEXT_DECORATION.key, (String) TEXT_DECORATION.defaultValue));

            promotionStyle.setTextAlignment(object.optString(TEXT_ALIGNMENT.key, (String) TEXT_ALIGNMENT.defaultValue));

            // An unrecognised content mode becomes FIT_XY.
            promotionStyle.setScaleType(toScaleType(object.optString(CONTENT_MODE.key, (String) CONTENT_MODE.defaultValue)));
            promotionStyle.setAccessibilityHint(object.optString(BACKCOVER_COLOR.key, (String) BACKCOVER_COLOR.defaultValue));
            promotionStyle.setGravity(object.optString(BACKCOVER_OPACITY.key, (String) BACKCOVER_OPACITY.defaultValue));
            promotionStyle.setCtaText(object.optString(GRAVITY.key, (String) GRAVITY.defaultValue));

            // isNull is true both for a missing key and for an explicit JSON null, and both give a
            // Java null. Any other value is passed on as the raw JSON value, whatever its type.
            promotionStyle.setCtaColor(object.isNull(OFFSET_X.key) ? null : object.opt(OFFSET_X.key));
            promotionStyle.setCtaBackgroundColor(object.isNull(OFFSET_Y.key) ? null : object.opt(OFFSET_Y.key));

            promotionStyle.setTextGradient(object.optString(ACCESSIBILITY_LABEL.key, (String) ACCESSIBILITY_LABEL.defaultValue));
            promotionStyle.setTextShadow(object.optString(ACCESSIBILITY_HINT.key, (String) ACCESSIBILITY_HINT.defaultValue));

            // The nested objects are built only when present and of object type. Otherwise their
            // setters are not called, and the style keeps whatever it had.
            if (object.optJSONObject("shape") != null ) {
                promotionStyle.setSwitchColors(new SwitchColors(object.optJSONObject("shape")));
            }
            if (object.optJSONObject("divider") !=null) {
                promotionStyle.setBackCover(new ToggleColor(object.optJSONObject("divider")));
            }
            if (object.optJSONObject("icon") !=null) {
                promotionStyle.setCtaIcon(new CtaIcon(object.optJSONObject("icon")));
            }
            // optInt falls back to the default when the key is missing, and also turns numeric
            // strings into ints.
            promotionStyle.setPosition(object.optInt(TEXT_PADDING.key, (Integer) TEXT_PADDING.defaultValue));

            promotionStyle.setGradient(object.optString(PLACEHOLDER_COLOR.key, (String) PLACEHOLDER_COLOR.defaultValue));

            // Without an explicit default, optBoolean gives false when the key is missing.
            promotionStyle.setAnimated(object.optBoolean(STRIKE_THROUGH.key));


            promotionStyle.setBackgroundGradient(object.optJSONObject(GRADIENT.key));

            promotionStyle.setShadow(object.optJSONObject(SHADOW.key));

            promotionStyle.setBorderGradient(object.optJSONObject(TEXT_GRADIENT.key));
            promotionStyle.setBorderShadow(object.optJSONObject(TEXT_SHADOW.key));
            promotionStyle.setGradientOverlay(object.optJSONObject(BORDER_GRADIENT.key));

        } catch (Exception e) {
            Logger.logError("Could not parse view style : " + e.getLocalizedMessage());
        }

        return promotionStyle;
    }

    private static ImageView.ScaleType toScaleType(String contentMode) {
        // Matching is exact and case-sensitive. Empty, null or unknown values give FIT_XY, and
        // "scale_aspect_fill" maps to CENTER_CROP.
        if (!TextUtils.isEmpty(contentMode)) {
            switch (contentMode) {
                case "scale_to_fill":
                    return ImageView.ScaleType.FIT_XY;
                case "scale_aspect_fit":
                    return ImageView.ScaleType.CENTER_INSIDE;
                case "scale_aspect_fill":
                    return ImageView.ScaleType.CENTER_CROP;
                case "center":
                    return ImageView.ScaleType.CENTER;
            }
        }
        return ImageView.ScaleType.FIT_XY;
    }
}
