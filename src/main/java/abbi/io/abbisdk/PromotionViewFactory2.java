/*
 * Turns one promotion element into an Android view. createView parses the element's style and
 * switches on its type string. It builds a text view, a button, an image or GIF, a checkbox or
 * radio item, or a clickable rectangle, and it hands input and group elements to other factories.
 * It then wraps the result with a shadow container when the style has a shadow, and tags it. The
 * shared helpers read the parsed PromotionStyle: applyBackground builds a rounded, layered
 * background, and applyBounds turns the style's size and position into layout params inside the
 * promotion's own layout params. Every method is static and keeps no state; the promotion's layout
 * params are passed in as the parent box for all size math.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the views of promotion elements from their element data and style.
 */
public class PromotionViewFactory2 {

    /**
     * Returns the view for one element, or null. It returns null for the "mask" type, for any type
     * string not listed, for a url element that does not resolve to a PromotionStep, and for any
     * exception thrown while building. The style is parsed once and shared by the chosen branch
     * and the shadow wrapper. promotionLayout is the parent box that sizes, margins and gradients
     * are computed against.
     */
    @Nullable
    public static View createView(@NonNull Context context, WMPromotionObject promotionObject, Widget element,
                                  RelativeLayout.LayoutParams promotionLayout, @Nullable Cta.CtaListener promotionListener) {
        try {
            View v = null;
            // Used only by the image branch: applyBounds fills in its size and margins, and the
            // GIF or image view holds this same params object.
            RelativeLayout.LayoutParams viewMarginsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The parsed style drives every branch below and also the shadow wrap after the
            // switch.
            PromotionStyle style = StyleParser.parseStyle(element.getStyle());

            switch (element.getType()) {

                case "text":
                    TextView textView = new TextView(context);
                    populateTextView(context, textView, element, style, promotionObject, promotionLayout, promotionListener);
                    v = textView;
                    break;

                case "url":
                    // For a walkthrough, the container is swapped for its current step, so the
                    // PromotionView is built for that step alone. If the result is not a
                    // PromotionStep, v stays null and null is returned.
                    if (promotionObject.isWalkthrough()) {
                        promotionObject = ((PromotionSteps) promotionObject).getCurrentStep();
                    }
                    if (promotionObject instanceof PromotionStep) {
                        v = new PromotionView(context, (PromotionStep) promotionObject, style, element, promotionListener);
                        applyBackground(v, promotionLayout, style);
                    }
                    break;

                case "img":
                    String imageUrl = element.getUrl();
                    String customAccessibility = null;

                    // An accessibility label is only set when the style's getTextGradient value is
                    // non-empty. A translated "accessibilityLabel" is preferred, and the raw style
                    // value is the fallback.
                    if(!TextUtils.isEmpty(style.getTextGradient())){
                        customAccessibility = LanguageTranslator.getInstance().translate(element.getTranslatableFields(), "accessibilityLabel");

                        if(TextUtils.isEmpty(customAccessibility)){
                            customAccessibility = style.getTextGradient();
                        }
                    }
                    // URLs ending in "gif" are tried as a GifView first. If its construction or
                    // setup throws, the error is logged, v stays null, and the static image path
                    // below runs instead.
                    if (imageUrl.endsWith("gif")) {
                        try {
                            GifView gifView = new GifView(context, null, style, imageUrl);
                            gifView.setLayoutParams(viewMarginsParams);
                            applyBounds(gifView, viewMarginsParams, promotionLayout, style);

                            if (style != null) {
                                if (!TextUtils.isEmpty(customAccessibility)) {
                                    gifView.setContentDescription(customAccessibility);
                                    gifView.setFocusable(true);
                                }
                                gifView.setScaleType(style.getScaleType());
                                gifView.setAlpha(style.getOpacity() != null ? style.getOpacity().floatValue() : 1f);
                            }

                            v = gifView;
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }

                    // v is still null here either for a non-GIF URL or after a failed GIF attempt.
                    if (v == null) {
                        // createSizedImageView requests a scaled load at the style's size.
                        // applyBounds then writes size and margins into the params object the view
                        // already holds, so the view sees them without another setLayoutParams
                        // call.
                        CtaView imgView = createSizedImageView(context, viewMarginsParams, promotionLayout, imageUrl, style);
                        ((ImageView) imgView).setScaleType(style.getScaleType());
                        ((ImageView) imgView).setAlpha(style.getOpacity() != null ? style.getOpacity().floatValue() : 1f);
                        applyBounds(imgView, viewMarginsParams, promotionLayout, style);
                        if (!TextUtils.isEmpty(customAccessibility)) {
                            ((ImageView) imgView).setContentDescription(customAccessibility);
                            ((ImageView) imgView).setFocusable(true);
                        }
                        v = imgView;
                    }
                    break;

                case "btn":

                    CtaButton button = new CtaButton(context, null, 16974053);

                    // A translated "text" wins. The element's own text is used only when the
                    // translation is empty.
                    String text = LanguageTranslator.getInstance().translate(element.getTranslatableFields(), "text");
                    if(TextUtils.isEmpty(text)){
                        text = element.getText();
                    }

                    // Rich text brings its own spans, so the font and the bracketed resource
                    // lookup in resolveText are only applied to plain text.
                    if(element.getRichText() != null){

                        SpannableStringBuilder spannableStringBuilder = DeltaTextBuilder.buildText(element.getRichText(), promotionObject.getPromotionId(), promotionListener);
                        button.setText(spannableStringBuilder);
                    }else{

                        applyFont(context, button, style);
                        button.setText(resolveText(context, text.trim()));

                    }

                    // Shadow and gradient go on the text paint, so they affect the glyphs, not the
                    // button's background.
                    applyShadowAndGradient(button, promotionLayout, style);
                    applyGravity(button, style);

                    // The style's font size is treated as pixels, converted by pxToDp and applied
                    // as SP. A size of 0 leaves the button's default size.
                    if (style.getFontSize() != 0)
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp((int) style.getFontSize()));

                    // Text color comes from the getBackcoverColor value, trimmed before parsing.
                    // An unparsable value throws, and the outer catch in createView then returns
                    // null.
                    if (style.getBackcoverColor() != null)
                        button.setTextColor(Color.parseColor(style.getBackcoverColor().trim()));

                    // This sets both the background layers and, through applyBounds, the button's
                    // layout params.
                    applyBackground(button, promotionLayout, style);

                    // The icon is only used when its URL is non-empty. The content description
                    // joins the label and the resolved text with a space; for example, label
                    // "Next" and text "Go" give "Next Go".
                    if (style.getCtaIcon() != null && !TextUtils.isEmpty(style.getCtaIcon().getUrl())) {
                        button.setStyle(style.getCtaIcon());

                        String iconUrl = style.getCtaIcon().getUrl();
                        ImageLoader.getInstance().loadIntoIconTarget(iconUrl, button);

                        if(!TextUtils.isEmpty(style.getCtaIcon().getAccessibilityLabel())) {

                            String customAccessibility2 = LanguageTranslator.getInstance().translate(element.getTranslatableFields(), "accessibilityLabel");
                            if (TextUtils.isEmpty(customAccessibility2)) {
                                customAccessibility2 = style.getCtaIcon().getAccessibilityLabel();
                            }

                            button.setContentDescription(customAccessibility2 + " " + resolveText(context, text.trim()));
                        }
                    }

                    // CTA fields are only wired when the element has a CTA, and the listener is
                    // attached only when one was passed in.
                    if (!TextUtils.isEmpty(element.getCta())) {
                        button.setCta(element.getCta());
                        button.setCtaId(element.getCtaId());
                        button.setPromotionId(element.getTimestamp());
                        if (promotionListener != null) {
                            button.setCtaListener(promotionListener);
                        }
                    }
                    // Clearing the transformation method removes any transform such as all caps,
                    // so the text shows exactly as resolved. The paint flags are ORed in, so any
                    // underline set by applyFont is kept.
                    button.setTransformationMethod(null);
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    button.setFocusable(true);

                    // When the CTA is the submit action URI and the listener is a
                    // PromotionListener, the listener is handed the finished button.
                    if("abbi://submit".equals(element.getCta()) && promotionListener instanceof PromotionListener){
                        ((PromotionListener) promotionListener).onButtonReady(button);
                    }

                    v = button;
                    break;

                case "checkbox-item":
                    AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                    populateTextView(context, checkBox, element, style, promotionObject, promotionLayout, promotionListener);
                    // The choice icon is a square whose side is half of pxToDp of the font size,
                    // using integer division.
                    setButtonIcon(context, checkBox, android.R.attr.listChoiceIndicatorMultiple, DisplayUtils.pxToDp((int)style.getFontSize())/2);
                    v = checkBox;
                    break;

                case "radio-item":
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    populateTextView(context, radioButton, element, style, promotionObject, promotionLayout, promotionListener);
                    setButtonIcon(context, radioButton, android.R.attr.listChoiceIndicatorSingle, DisplayUtils.pxToDp((int)style.getFontSize())/2);
                    v = radioButton;
                    break;

                case "rect":
                    // A plain container that can carry a CTA. It only becomes clickable when a
                    // listener is supplied.
                    CtaRelativeLayout layout = new CtaRelativeLayout(context);
                    applyBackground(layout, promotionLayout, style);
                    if (!TextUtils.isEmpty(element.getCta())) {
                        layout.setCta(element.getCta());
                        layout.setCtaId(element.getCtaId());
                        layout.setPromotionId(element.getTimestamp());
                        if (promotionListener != null) {
                            layout.setClickable(true);
                            layout.setCtaListener(promotionListener);
                            // The app-wide accessibility setting is copied onto the view only when
                            // app data is available.
                            AdConfig appDefModel = SdkManager.getInstance().getAppData();
                            if (appDefModel != null) {
                                layout.setAppAccessibilityEnabled(appDefModel.isAccessibilityEnabled());
                            }
                        }

                        // A CTA equal to the "none" action string removes the container from focus
                        // and from accessibility. getCta is known to be non-empty here.
                        if (element.getCta().equals("abbi://none")) {
                            layout.setFocusable(false);
                            layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    // Same submit hand-off as for buttons, here with the container as the ready
                    // view.
                    if("abbi://submit".equals(element.getCta()) && promotionListener instanceof PromotionListener){
                        ((PromotionListener) promotionListener).onButtonReady(layout);
                    }

                    v = layout;
                    break;

                case "input":
                    // Input elements are built entirely by WidgetViewFactory with the same
                    // arguments.
                    v = WidgetViewFactory.createWidgetView(context, promotionObject, element, promotionLayout, promotionListener);
                    break;

                case "group":
                    // Group elements are built by ViewFactory, which receives the same promotion,
                    // element, parent box and listener.
                    v = ViewFactory.createView(context, promotionObject, element, promotionLayout, promotionListener);
                    break;

                case "mask":
                    // Returns before the shadow wrap and the tag, so no view is produced for
                    // masks.
                    return null;
            }

        if (v != null) {
            try {
                // With a shadow, a RelativeLayout wrapper holds a FrameLayout carrying the shadow
                // and then the view. Later children draw on top, so the shadow sits beneath the
                // element. A failure here is logged, and the unwrapped view is kept.
                if (style.getShadow() != null) {
                    RelativeLayout rl = new RelativeLayout(context);
                    rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    FrameLayout frameShadow = new FrameLayout(context);
                    applyShadow(frameShadow, promotionLayout, style);
                    rl.addView(frameShadow);
                    rl.addView(v);
                    v = rl;
                }
            } catch (Exception e) {
                Logger.logError("failed to add shadow " + e.getMessage());
            }
            // The fixed tag goes on whatever is returned, which is the wrapper when a shadow was
            // added.
            v.setTag("WALKME_VIEW");
        }
        return v;
        } catch (Exception e) {
            // Any exception from the branches or helpers ends here, and the method returns null.
            Logger.printIfDebug(e);
        }
        return null;
    }

    /**
     * Fills a TextView or a subclass; the text, checkbox and radio branches use it. Rich text is
     * shown as built spans. Plain text gets multi-line setup, a font, resource lookup, size and
     * color. Both paths then get the hint, shadow or gradient, gravity and paint flags.
     */
    public static void populateTextView(@NonNull Context context, TextView textView, Widget element, PromotionStyle style, WMPromotionObject promotionObject, RelativeLayout.LayoutParams promotionLayout, @Nullable Cta.CtaListener promotionListener) {

        if(element.getRichText() != null){
            SpannableStringBuilder spannableStringBuilder = DeltaTextBuilder.buildText(element.getRichText(), promotionObject.getPromotionId(), promotionListener);
            // applyBackground, called further down, sets its own RelativeLayout params on the view
            // afterwards.
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setText(spannableStringBuilder);

            //in order to handle links, this should be set
            try{
                // LinkMovementMethod is only installed when at least one ClickableSpan exists. If
                // the span scan throws, it is installed anyway, so links still respond.
                Object[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), Object.class);

                for(Object object: spans){
                    if(object instanceof ClickableSpan){
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }

            }catch (Exception e){
                Logger.logError("failed to get all the objectSpans " + e.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            applyBackground(textView, promotionLayout, style);
            textView.setFocusable(true);

        }else{


            // The text is centered and allowed to span multiple lines.
            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(1073741824);
            textView.setInputType(81);
            textView.setSingleLine(false);
            // setLines fixes both the minimum and maximum to 5, and the next call raises the
            // maximum to 10. The view therefore shows between 5 and 10 lines.
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);
            textView.setTextScaleX(1.0F);
            textView.setLineSpacing(0.0F, 1.0F);
            applyFont(context, textView, style);

            String text = LanguageTranslator.getInstance().translate(element.getTranslatableFields(), "text");
            if(TextUtils.isEmpty(text)){
                text = element.getText();
            }

            // Bracketed text such as "[title]" may be replaced by a string resource; see
            // resolveText.
            textView.setText(resolveText(context, text));

            // Unlike the button branch, the size is applied here even when the style's font size
            // is 0.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp((int) style.getFontSize()));

            String textColor = style.getBackcoverColor();

            // Color is only applied when the value is longer than 2 characters; for example "#fff"
            // is parsed, while "" or "ab" is skipped. A longer but invalid value throws out of
            // this method.
            if (textColor != null && textColor.length() > 2)
                textView.setTextColor(Color.parseColor(style.getBackcoverColor()));

            applyBackground(textView, promotionLayout, style);

            // This comes after applyBackground, so without a tint the view's background ends as a
            // transparent color drawable in place of what applyBackground set.
            if (style.getTint() == null) {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        // The hint is only set when the style's getTextShadow value is non-empty. A translated
        // "accessibilityHint" is preferred over that raw value.
        if (!TextUtils.isEmpty(style.getTextShadow())) {

            String accessibilityHint = LanguageTranslator.getInstance().translate(element.getTranslatableFields(), "accessibilityHint");

            if(TextUtils.isEmpty(accessibilityHint)){
                accessibilityHint = style.getTextShadow();
            }
            textView.setHint(accessibilityHint);
        }
        applyShadowAndGradient(textView, promotionLayout, style);
        applyGravity(textView, style);
        // The flags are ORed after applyFont, which may have replaced all paint flags with
        // underline only, so anti-aliasing and subpixel text are restored.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Applies the resolved typeface with the bold and italic flags from fontStyleFlags. When
     * resolveTypeface returns null, setTypeface applies the flags to the default font. Any failure
     * is logged, and the current font is kept.
     */
    private static void applyFont(Context context, TextView textView, PromotionStyle style) {
        String fontName = style.getMainColor(); // font-family specified in the style
        try {
            Typeface font = resolveTypeface(context, style);
            int fontStyle = fontStyleFlags(style); // 1=>bold 2=>italic 3=>bold/italic
            textView.setTypeface(font, fontStyle);
            // setPaintFlags here replaces every flag with underline alone; callers OR the
            // anti-alias and subpixel flags back in afterwards.
            if ("underline".equals(style.getColor())) {
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            Logger.logInfo("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when no font name is set or when loading fails, which callers treat as the
     * default font. Roboto with a weight maps to a system sans-serif family. Any other name goes
     * through FontCache.
     */
    @Nullable
    public static Typeface resolveTypeface(@NonNull Context context, @NonNull PromotionStyle style) {
        try {
            String fontName = style.getMainColor(); // font-family specified in the style
            //without a font name the default font is used
            if (TextUtils.isEmpty(fontName))
                return null;
            // The match ignores case, so "Roboto" and "ROBOTO" both take the weight path. The
            // weight comes from the getPlaceholderColor value.
            if (fontName.equalsIgnoreCase("roboto") && style.getPlaceholderColor() != null) {
                return resolveRobotoWeight(style.getPlaceholderColor());
            } else {
                return FontCache.getInstance().loadTypeface(context, fontName);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return null;
    }

    /**
     * Both effects are set on the TextView's paint, so the shadow and the gradient fill apply to
     * the glyphs. The gradient is sized from the style's width and height against promotionLayout.
     */
    private static void applyShadowAndGradient(TextView textView, RelativeLayout.LayoutParams promotionLayout, PromotionStyle style) {
        if (style.getBorderShadow() != null) {
            PromotionStyle.Shadow sh = style.getBorderShadow();
            textView.getPaint().setShadowLayer(sh.getBlurRadius(), sh.getOffsetX(), sh.getOffsetY(), sh.getColorValue());
        }
        if (style.getBorderGradient() != null) {
            // createGradient returns null on an unknown type or on failure; the paint shader is
            // then left unchanged.
            Shader shader = createGradient(promotionLayout, style, style.getBorderGradient());
            if (shader != null) {
                textView.getPaint().setShader(shader);
            }
        }
    }

    /**
     * Joins the two style values with an underscore and matches both orders. For example,
     * "bold_italic" or "italic_bold" gives BOLD_ITALIC. A null value concatenates as "null", so
     * "null_bold" falls to NORMAL, and "bold_bold" is NORMAL too.
     */
    private static int fontStyleFlags(PromotionStyle style) {
        switch (style.getBackgroundColor() + "_" + style.getBorderColor()) {
            case "none_bold":
            case "bold_none":
                return Typeface.BOLD;
            case "italic_none":
            case "none_italic":
                return Typeface.ITALIC;
            case "italic_bold":
            case "bold_italic":
                return Typeface.BOLD_ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }

    /**
     * Fills viewMarginsParams with the view's size and margins inside promotionLayout. Size comes
     * from the style, with measurement as the fallback. Margins come from the position values, the
     * edge anchors, and then an optional vertical and horizontal alignment. The method mutates the
     * params passed in.
     */
    private static void applyBounds(View imgView, RelativeLayout.LayoutParams viewMarginsParams, RelativeLayout.LayoutParams promotionLayout, PromotionStyle style) {

        // They stay 0 if parsing throws first, which makes the measured size take over below.
        int width = 0;
        int height = 0;
        int measuredWidth;
        int measuredHeight;

        try {

            // An "auto" width is the parsed height times the aspect ratio; a height of 100 with
            // ratio 1.5 gives a width of 150.
            if (style.getWidth().equals("auto")) {
                int parsedHeight = JsonUtils.parseDimension("height", style.getHeight(), promotionLayout.height);
                width = (int) (parsedHeight * style.getAspectRatio());
            } else {
                width = JsonUtils.parseDimension("width", style.getWidth(), promotionLayout.width);
            }

            // An "auto" height is the parsed width divided by the aspect ratio; a width of 300
            // with ratio 1.5 gives a height of 200.
            if (style.getHeight().equals("auto")) {
                int parsedWidth = JsonUtils.parseDimension("width", style.getWidth(), promotionLayout.width);
                height = (int) (parsedWidth / style.getAspectRatio());
            } else {
                height = JsonUtils.parseDimension("height", style.getHeight(), promotionLayout.height);
            }

            // Measures with no constraints to get the view's intrinsic size, which is used when
            // the style gives no positive size.
            imgView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredWidth = imgView.getMeasuredWidth();
            measuredHeight = imgView.getMeasuredHeight();
        }catch (Exception e){
            // On any failure above, the view's current laid-out size is used. That size is 0 for a
            // view not yet laid out.
            measuredWidth = imgView.getWidth();
            measuredHeight = imgView.getHeight();
        }


        // A positive style size wins over the measured one. The measured values are overwritten
        // with the final size, so the alignment math below uses it.
        if (width > 0) {
            viewMarginsParams.width = width;
            measuredWidth = width;
        } else {
            viewMarginsParams.width = measuredWidth;
        }

        if (height > 0) {
            viewMarginsParams.height = height;
            measuredHeight = height;
        } else {
            viewMarginsParams.height = measuredHeight;
        }
        // A negative getTop, getBottom, getLeft or getRight value means the anchor is unset; each
        // block below only runs for a value of 0 or more.
        int leftMargin = style.getXPosition();
        int topMargin = style.getYPosition();

        // Bottom anchoring with parent height 500, measured height 100 and bottom 20 gives top 500
        // - 100 + 20 = 420 when y is 0 or less. With y set to 30, it gives 500 - 30 + 20 = 490.
        if (style.getBottom() >= 0) {
            if (topMargin > 0) topMargin = promotionLayout.height - topMargin + style.getBottom();
            else topMargin = (promotionLayout.height - measuredHeight) + style.getBottom();
        }
        // A set top or left value replaces whatever the previous steps computed.
        if (style.getTop() >= 0) {
            topMargin = style.getTop();
        }

        if (style.getLeft() >= 0) {
            leftMargin = style.getLeft();
        }

        // With a right value, left becomes parent width minus left plus right; width 400, left 50
        // and right 10 give 360.
        if (style.getRight() >= 0) {
            leftMargin = promotionLayout.width - leftMargin + style.getRight();
        }

        // When all four alignment values are present, the margins restart from 0, so only the
        // alignment and its parsed offsets below position the view.
        if(style.getFontWeight() != null && style.getFontFamily() != null && style.getTextDecoration() != null && style.getFontStyle() != null){
            topMargin = 0;
            leftMargin = 0;
        }

        //vertical alignment inside the parent
        if (measuredHeight < promotionLayout.height) {
            // Vertical alignment only runs when the view is shorter than the parent. It reads
            // getFontWeight, falling back to getTextAlign. With parent 500 and view 100, "middle"
            // gives 250 - 50 = 200, "bottom" gives 400, and an unknown value leaves topMargin as
            // is.
            String textAlignment = style.getFontWeight() != null ? style.getFontWeight() : style.getTextAlign();
            boolean isTextAlignmentSet = true;
            if (textAlignment != null) {
                switch (textAlignment) {
                    case "bottom":
                        topMargin = promotionLayout.height - measuredHeight;
                        break;
                    case "top":
                        topMargin = 0;
                        break;
                    case "middle":
                        topMargin = (promotionLayout.height / 2) - (measuredHeight / 2);
                        break;
                    default:
                        isTextAlignmentSet = false;
                        break;
                }
                if(isTextAlignmentSet){
                    String yPos = style.getTextDecoration();
                    // The offset is getTextDecoration parsed against the parent height when
                    // getFontWeight is set, and the plain y position otherwise; "middle" with
                    // offset 10 ends at 210.
                    topMargin += style.getFontWeight() != null ? JsonUtils.parseDimension("y", yPos, promotionLayout.height) : style.getYPosition();
                }
            }
        }
        //horizontal alignment inside the parent
        if (measuredWidth < promotionLayout.width) {
            // Horizontal alignment mirrors the vertical one, reading getFontFamily with
            // getAccessibilityLabel as the fallback. With parent 400 and view 100, "center" gives
            // 150 and "right" gives 300, each then plus its offset.
            String font = style.getFontFamily() != null ? style.getFontFamily() : style.getAccessibilityLabel();
            boolean isFontSet = true;
            if (font != null) {
                switch (font) {

                    case "center":
                        leftMargin = (promotionLayout.width / 2) - (measuredWidth / 2);
                        break;
                    case "right":
                        leftMargin = promotionLayout.width - measuredWidth;
                        break;
                    case "left":
                        leftMargin = 0;
                        break;
                    default:
                        isFontSet = false;
                        break;
                }
                if(isFontSet){
                    String xPos = style.getFontStyle();
                    leftMargin += style.getFontFamily() != null ? JsonUtils.parseDimension("x", xPos, promotionLayout.width) : style.getXPosition();
                }
            }
        }
        // Left and top are clamped to at least 0. Right and bottom fill the rest of the parent
        // when it is larger, otherwise 0. For example, parent width 400, view width 100 and left
        // 50 give a right margin of 400 - 100 - 50 = 250.
        viewMarginsParams.setMargins(Math.max(leftMargin, 0), Math.max(topMargin, 0), promotionLayout.width > viewMarginsParams.width ? promotionLayout.width - viewMarginsParams.width - Math.max(leftMargin, 0) : 0, promotionLayout.height > viewMarginsParams.height ? promotionLayout.height - viewMarginsParams.height - Math.max(topMargin, 0) : 0);
    }

    /**
     * Resolves "[name]" to the app's string resource called name when it exists and is non-empty.
     * Otherwise it returns name without its brackets, so "[welcome]" becomes "welcome" when no
     * resource matches. Text without both brackets comes back unchanged. Any exception, for
     * example on null text, is logged and yields "".
     */
    private static String resolveText(Context context, String text) {
        String resourceName = text;
        try {
            // Every bracket is removed, not only the outer pair, so "[a[b]" looks up "ab".
            if (text.startsWith("[") && text.endsWith("]")) {
                resourceName = text.replace("[", "");
                resourceName = resourceName.replace("]", "");
                Resources res = context.getResources();
                int id = res.getIdentifier(resourceName, "string", context.getPackageName());
                if (id > 0) {
                    String resourceText = res.getString(id);
                    if (!"".equals(resourceText))
                        return resourceText;
                }
            }
        } catch (Exception e) {
            Logger.logError("txt: %s. error: %s", resourceName, e.getMessage());
            return "";
        }
        return resourceName;
    }

    /**
     * Loads the image at its natural size into a CtaView; createCloseButton uses it with fixed 80
     * by 80 params.
     */
    private static CtaView createImageView(Context context, ViewGroup.LayoutParams layoutParams, String url) {
        CtaView row = new CtaView(context, null);
        row.setLayoutParams(layoutParams);
        ImageLoader.getInstance().loadImage(url, row);
        return row;
    }

    /**
     * Computes the target size with the same "auto" rules as applyBounds and asks the loader for a
     * scaled image. Exceptions are not caught here and propagate to createView.
     */
    private static CtaView createSizedImageView(Context context, ViewGroup.LayoutParams layoutParams, RelativeLayout.LayoutParams promotionLayout, String url, PromotionStyle style) {
        CtaView row = new CtaView(context, style);
        row.setLayoutParams(layoutParams);
        int width, height;

        if (style.getWidth().equals("auto")) {
            int parsedHeight = JsonUtils.parseDimension("height", style.getHeight(), promotionLayout.height);
            width = (int) (parsedHeight * style.getAspectRatio());
        } else {
            width = JsonUtils.parseDimension("width", style.getWidth(), promotionLayout.width);
        }
        if (style.getHeight().equals("auto")) {
            int parsedWidth = JsonUtils.parseDimension("width", style.getWidth(), promotionLayout.width);
            height = (int) (parsedWidth / style.getAspectRatio());
        } else {
            height = JsonUtils.parseDimension("height", style.getHeight(), promotionLayout.height);
        }

        ImageLoader.getInstance().loadImageScaled(url, row, width, height);
        return row;
    }

    /**
     * Returns a new ARGB_8888 bitmap, wider and taller than the source by twice the border width.
     * The source is clipped to a rounded rectangle, and a stroked border is added when a width and
     * color are set. A null style means no border and square corners.
     */
    public static Bitmap roundCornersBitmap(Bitmap bitmap, PromotionStyle style) {

        int border = style != null ? style.getBorderWidth() : 0;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth()+ border*2, bitmap.getHeight() + border*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        // The clip area starts at the border offset, and the same rectangle is used as both the
        // source and destination of the copy.
        final Rect rect = new Rect(border, border, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // This opaque color only shapes the mask; SRC_IN then keeps the bitmap's pixels where the
        // mask was drawn.
        paint.setColor(color);

        float[] radius;

        // Radii come as 8 values, an x and y pair for each corner, each converted from dp to px;
        // without per-corner radii, one corner radius is repeated 8 times.
        if (style != null && style.getBorderRadius() != null) {
            radius = style.getBorderRadius().toFloatArray();

            for (int i = 0; i < radius.length; i++) {
                radius[i] = DisplayUtils.dpToPx((int) radius[i]);
            }
        } else {
            // A null style gives 0, so the corners stay square.
            float cornerRadius = style != null ? style.getCornerRadius() != 0 ? style.getCornerRadius() : 0 : 0;
            float radiusValue = DisplayUtils.dpToPx((int) cornerRadius);
            radius = new float[]{radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue};
        }

        Path path = new Path();
        path.addRoundRect(rectF, radius, Path.Direction.CW);
        canvas.drawPath(path,paint);

        // SRC_IN keeps the source only where the destination, the mask path, already has pixels,
        // which crops the bitmap to the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        //add border to the image
        if(style != null && style.getBorderWidth() > 0){

            int borderWEnhanced = style.getBorderWidth();
            //draw border
            Paint borderPaint = new Paint();
            // The stroke is centered on the same path, so half its width falls inside the clipped
            // image. It is only drawn when getTextColor is set.
            borderPaint.setStrokeWidth(borderWEnhanced);
            if(style.getTextColor() != null){ // borderWidth, borderColor
                borderPaint.setColor(style.getTextColor());
                borderPaint.setStrokeCap(Paint.Cap.ROUND);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setAntiAlias(true);
                rectF.top = rectF.top - border/2f;
                rectF.left = rectF.left - border/2f;
                rectF.bottom = rectF.bottom + border/2f;
                rectF.right = rectF.right + border/2f;
                canvas.drawPath(path,borderPaint);
            }
        }
        return output;
    }

    /**
     * Builds a LayerDrawable from a fill layer and a border layer and sets it as the view's
     * background. It always sets the view's layout params from applyBounds. When there is no
     * gradient, tint or border, the existing background is left as it is.
     */
    public static void applyBackground(View view, RelativeLayout.LayoutParams promotionLayout, PromotionStyle style) {
        float[] radius;
        List<Drawable> drawables = new ArrayList<>();
        ShapeDrawable mutableBackgoundShape = new ShapeDrawable(),
                mutableBorderShape = new ShapeDrawable();
        // Radii are used as given here, without the dp conversion applied in roundCornersBitmap.
        if (style.getBorderRadius() != null) {
            radius = style.getBorderRadius().toFloatArray();
        } else {
            float cornerRadius = style.getCornerRadius() != 0 ? style.getCornerRadius() : 0;
            radius = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        }

        mutableBackgoundShape.setShape(new RoundRectShape(radius, null, null));

        // A background gradient takes precedence over the tint. With neither, no fill layer is
        // added.
        if (style.getBackgroundGradient() != null) {
            Shader shader = createGradient(promotionLayout, style, style.getBackgroundGradient());
            if (shader != null) {
                mutableBackgoundShape.getPaint().setShader(shader);
            }
            drawables.add(mutableBackgoundShape);
        } else if (style.getTint() != null) {
            mutableBackgoundShape.getPaint().setColor(style.getTint());
            // With a tint, the plain background color set here is replaced by the layer drawable
            // at the end, because a fill layer is then always added.
            view.setBackgroundColor(style.getTint());
            drawables.add(mutableBackgoundShape);
        }

        int border = style.getBorderWidth();
        if (border > 0) {
            try {
                // The border layer is a stroke-only rounded rect. A gradient overlay takes
                // precedence over getTextColor for its paint.
                mutableBorderShape.setShape(new RoundRectShape(radius, null, radius));
                mutableBorderShape.getPaint().setStyle(Paint.Style.STROKE);
                mutableBorderShape.getPaint().setStrokeWidth(border);
                if (style.getGradientOverlay() != null) {
                    Shader shader = createGradient(promotionLayout, style, style.getGradientOverlay());
                    if (shader != null) {
                        mutableBorderShape.getPaint().setShader(shader);
                    }
                } else if (style.getTextColor() != null) {
                    mutableBorderShape.getPaint().setColor(style.getTextColor());
                }
                drawables.add(mutableBorderShape);
            } catch (Exception e) {
                // On failure, the border shape is reconfigured as a white stroke of the same
                // width.
                mutableBorderShape.setShape(new RoundRectShape(radius, null, radius));
                mutableBorderShape.getPaint().setStyle(Paint.Style.STROKE);
                mutableBorderShape.getPaint().setColor(Color.WHITE);
                mutableBorderShape.getPaint().setStrokeWidth(border);
            }
        }

        // Bounds are applied on every call, so this method also positions and sizes the view.
        RelativeLayout.LayoutParams viewMarginsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applyBounds(view, viewMarginsParams, promotionLayout, style);
        view.setLayoutParams(viewMarginsParams);

        if (drawables.size() > 0) {
            Drawable[] layers = drawables.toArray(new Drawable[drawables.size()]);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // Each layer is inset by half the border width. A border of 4 gives an inset of 2, and
            // the stroke, centered on the shape edge, then spans exactly the outer 4 pixels.
            int inset = border > 0 ? border / 2 : 0;
            for (int i = 0; i < layers.length; i++) {
                layerDrawable.setLayerInset(i, inset, inset, inset, inset);
            }

            DisplayUtils.setViewBackground(view, layerDrawable);
        }
    }

    /**
     * Sizes a view to hold a drop shadow around the element's bounds and gives it a transparent
     * rounded shape that casts the shadow. createView places this view behind the element inside
     * the shadow wrapper. Nothing happens when the style has no shadow.
     */
    public static void applyShadow(View view, RelativeLayout.LayoutParams promotionLayout, PromotionStyle style) {
        float[] radius;
        PromotionStyle.Shadow sh = style.getShadow();
        if (sh != null) {
            ShapeDrawable shape = new ShapeDrawable();
            if (style.getBorderRadius() != null) {
                radius = style.getBorderRadius().toFloatArray();
            } else {
                float cornerRadius = style.getCornerRadius() != 0 ? style.getCornerRadius() : 0;
                radius = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            }
            // The padding around the shape is 1.5 times the blur radius; a blur of 10 gives an
            // offset of 15.
            int offset = (int) (1.5 * sh.getBlurRadius());

            shape.setShape(new RoundRectShape(radius, null, null));
            // The fill is fully transparent, and the shadow layer uses the shadow's own color.
            shape.getPaint().setColor(0x00000000);
            shape.getPaint().setShadowLayer(sh.getBlurRadius(), sh.getOffsetX(), sh.getOffsetY(), sh.getColorValue());

            // Shadow layers on shapes are drawn under software rendering, hence the layer type.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            RelativeLayout.LayoutParams viewMarginsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            applyBounds(view, viewMarginsParams, promotionLayout, style);
            // The view grows by twice the offset plus the shadow shift; width 200, blur 10 and
            // shift x 4 give 200 + 30 + 4 = 234.
            viewMarginsParams.width = viewMarginsParams.width + 2 * offset + Math.abs(sh.getOffsetX());
            viewMarginsParams.height = viewMarginsParams.height + 2 * offset + Math.abs(sh.getOffsetY());
            // Margins move out by the offset, and by the shift on the side the shadow falls
            // toward. In the example, left shrinks by 15 and right by 19, so the shape stays
            // aligned with the element.
            viewMarginsParams.setMargins(viewMarginsParams.leftMargin - offset - (sh.getOffsetX() < 0 ? Math.abs(sh.getOffsetX()) : 0), viewMarginsParams.topMargin - offset - (sh.getOffsetY() < 0 ? Math.abs(sh.getOffsetY()) : 0), viewMarginsParams.rightMargin - offset - (sh.getOffsetX() > 0 ? Math.abs(sh.getOffsetX()) : 0), viewMarginsParams.bottomMargin - offset - (sh.getOffsetY() > 0 ? Math.abs(sh.getOffsetY()) : 0));
            view.setLayoutParams(viewMarginsParams);

            Drawable[] layers = {shape};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // The insets mirror the margin changes, so the shape keeps the element's size: 234 -
            // 15 - 19 = 200.
            int leftInset = offset + (sh.getOffsetX() < 0 ? Math.abs(sh.getOffsetX()) : 0);
            int topInset = offset + (sh.getOffsetY() < 0 ? Math.abs(sh.getOffsetY()) : 0);
            int rightInset = offset + (sh.getOffsetX() > 0 ? Math.abs(sh.getOffsetX()) : 0);
            int bottomInset = offset + (sh.getOffsetY() > 0 ? Math.abs(sh.getOffsetY()) : 0);

            layerDrawable.setLayerInset(0, leftInset, topInset, rightInset, bottomInset);
            DisplayUtils.setViewBackground(view, layerDrawable);
        }
    }

    /**
     * Builds the fixed 80 by 80 close image in the parent's top right corner, with 20 margins and
     * the close CTA. It is only clickable when a listener is given. It returns null if any step
     * throws.
     */
    @Nullable
    public static CtaView createCloseButton(@NonNull Context context, long promotionId, Cta.CtaListener ctaListener) {
        try {
            RelativeLayout.LayoutParams promotionLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            promotionLayout.topMargin = 20;
            promotionLayout.rightMargin = 20;
            promotionLayout.width = 80;
            promotionLayout.height = 80;
            promotionLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            CtaView imageView = createImageView(context, promotionLayout, ImagePaths.closeX);
            imageView.setCta("abbi://close");
            // The CTA id is fixed at -1, since the close button belongs to no element.
            imageView.setCtaId(-1L);
            imageView.setPromotionId(promotionId);
            imageView.setContentDescription("close");
            // The app-wide accessibility flag is copied over only when app data is available.
            AdConfig appDefModel = SdkManager.getInstance().getAppData();
            if (appDefModel != null) {
                imageView.setAppAccessibilityEnabled(appDefModel.isAccessibilityEnabled());
            }
            if (ctaListener != null) {
                imageView.setClickable(true);
                imageView.setCtaListener(ctaListener);
            }

            // Tagged like every view returned by createView.
            imageView.setTag("WALKME_VIEW");
            return imageView;
        } catch (Exception e) {
            Logger.logError("Failed creating 'X' button. message: %s. promotionId: %l. ", e.getMessage(), promotionId);
            return null;
        }
    }

    /**
     * Replaces a compound button's indicator with the platform drawable behind a theme attribute,
     * sized to a square of the given side. On failure the error is logged, and the default
     * indicator is kept.
     */
    private static void setButtonIcon(Context ctx, CompoundButton compoundButton, int attributeId, final int size) {

        try{
            TypedValue value = new TypedValue();
            // Resolves the theme attribute to a drawable resource id, which is then loaded from
            // the system resources because the attributes passed in come from android.R.
            ctx.getTheme().resolveAttribute(attributeId, value, true);
            int drawableId = value.resourceId;
            Drawable mask;

            // The theme-aware getDrawable overload exists only from Lollipop on, so older versions
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mask = Resources.getSystem().getDrawable(drawableId, ctx.getTheme());
            else
                mask = Resources.getSystem().getDrawable(drawableId);

            if(mask != null){
                // The wrapper reports the given size as its intrinsic width and height, which the
                // compound button uses to size the indicator.
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{mask}){
                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }
                };
                compoundButton.setButtonDrawable(layerDrawable);
            }
        }catch (Exception e){
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Sets gravity and padding from the style's text alignment. "left" and "right" get a padding,
     * converted from dp, on that side only, and zeros on the others. Anything else centers.
     * EditText only gets horizontal gravity, while other views are also centered vertically.
     */
    private static void applyGravity(TextView target, PromotionStyle style) {
        if (target != null && style != null) {
            switch (style.getTextAlignment()) {
                case "left":
                    // The two gravity constants use distinct bits, so adding them is the same as
                    // combining them with OR.
                    target.setGravity(target instanceof EditText ? Gravity.LEFT : Gravity.CENTER_VERTICAL + Gravity.LEFT);
                    target.setPadding(DisplayUtils.dpToPx(style.getPosition()), 0, 0, 0);
                    break;

                case "right":
                    target.setGravity(target instanceof EditText ? Gravity.RIGHT : Gravity.CENTER_VERTICAL + Gravity.RIGHT);
                    target.setPadding(0, 0, DisplayUtils.dpToPx(style.getPosition()), 0);
                    break;

                default:
                    target.setGravity(target instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
            }
        }
    }

    /**
     * Returns a linear or radial shader sized to the element, or null when the type or colors are
     * missing, the type is unknown, a radial gradient has no position, or anything throws.
     */
    @Nullable
    private static Shader createGradient(RelativeLayout.LayoutParams params, PromotionStyle style, PromotionStyle.Gradient gradient) {

        try{
            if (gradient.getType() != null && gradient.getColors() != null) {
                Shader shader = null;
                int colors[] = gradient.getColors();
                int width, height;

                // Width and height follow the same "auto" and aspect ratio rules as applyBounds.
                if (style.getWidth().equals("auto")) {
                    int parsedHeight = JsonUtils.parseDimension("height", style.getHeight(), params.height);
                    width = (int) (parsedHeight * style.getAspectRatio());
                } else {
                    width = JsonUtils.parseDimension("width", style.getWidth(), params.width);
                }
                if (style.getHeight().equals("auto")) {
                    int parsedWidth = JsonUtils.parseDimension("width", style.getWidth(), params.width);
                    height = (int) (parsedWidth / style.getAspectRatio());
                } else {
                    height = JsonUtils.parseDimension("height", style.getHeight(), params.height);
                }

                if (gradient.getType().equals("linear")) {
                    // getRotationPadding supplies start and end points for the angle inside the
                    // box, read as x0, y0, x1, y1. CLAMP repeats the edge colors beyond them.
                    int points[] = DisplayUtils.getRotationPadding(gradient.getAngle(), width, height);
                    shader = new LinearGradient(points[0], points[1], points[2], points[3], colors, null, Shader.TileMode.CLAMP);
                } else if (gradient.getType().equals("radial") && gradient.getPosition() != null) {
                    int points[] = DisplayUtils.getAnchorPoint(gradient.getPosition(), width, height);
                    // The radius is the smaller of the parsed width and height, parsed directly
                    // from the style values.
                    int radius = Math.min(JsonUtils.parseDimension("width", style.getWidth(), params.width), JsonUtils.parseDimension("height", style.getHeight(), params.height));
                    if (gradient.getPosition().equals("center")) {
                        shader = new RadialGradient(points[0], points[1], radius, colors, null, Shader.TileMode.CLAMP);
                    } else {
                        // Off-center anchors use 1.5 times that radius; a min side of 200 gives a
                        // radius of 300.
                        shader = new RadialGradient(points[0], points[1], (int) (radius * 1.5), colors, null, Shader.TileMode.CLAMP);
                    }
                }
                return shader;
            }
        }catch (Exception e){
            Logger.logError("failed to create gradient color " + e.getMessage());
       }

        return null;
    }

    /**
     * Maps a weight name to a system sans-serif family. The keys are case-sensitive, so "Bold" or
     * an unknown name falls back to plain "sans-serif". The map is rebuilt on each call. The
     * typeface is always NORMAL, and applyFont then applies the bold and italic flags on top.
     */
    private static Typeface resolveRobotoWeight(String weight) {
        final Map<String, String> map = new HashMap<String, String>() {
            {
                put("ultralight", "sans-serif-thin");
                put("thin", "sans-serif-thin");
                put("semibold", "sans-serif-medium");
                put("medium", "sans-serif-medium");
                put("light", "sans-serif-light");
                put("bold", "sans-serif-bold");
                put("heavy", "sans-serif-black");
                put("black", "sans-serif-black");
                put("regular", "sans-serif");
            }
        };

        String newTypefaceName = "sans-serif";
        if (map.containsKey(weight)) {
            newTypefaceName = (String) map.get(weight);
        }

        return Typeface.create(newTypefaceName, Typeface.NORMAL);
    }
}
