/*
 * Mutable holder for the resolved style of one promotion element. Setters fill it from strings and
 * JSON objects, and the view-building code reads it. Positions, margins, font size, border width
 * and corner radius are parsed into numbers when set, while most colours stay as raw strings.
 * Tint, text colour and the nested gradient and shadow types turn colour strings into ints with an
 * alpha. The constructor captures the screen size once, and x and y positions are scaled against
 * it. Gradient, Shadow and CornerRadius wrap the matching JSON sub-objects.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionStyle {
    /**
     * Positions are stored as parsed ints. Width and height stay unparsed strings such as "0".
     */
    private int xPosition = 0, yPosition = 0;
    private String width = "0", height = "0";
    /**
     * Null here means getTint treats the tint as fully opaque.
     */
    @Nullable
    private Float opacity;
    private double fontSize = 0;
    @Nullable
    private String backgroundColor = null;
    @Nullable
    private String borderColor = null;
    @Nullable
    private String placeholderColor = null;
    @Nullable
    private String mainColor = null;
    @Nullable
    private String color = null;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    /**
     * Gates getBorderWidth: a parsed width is reported only while this flag is true.
     */
    private boolean hasBorder = false;
    @Nullable
    private String backcoverColor = null;
    @Nullable
    private String tint = null;
    /**
     * Stored as a colour int already combined with its opacity. It is null if parseColorWithAlpha
     * returns null.
     */
    @Nullable
    private Integer textColor = null;
    private int borderWidth = 0;
    private int cornerRadius = 0;
    private int left = 0;
    private int right = 0;
    private int bottom = 0;
    private boolean enabled;
    private int top = 0;
    @Nullable
    private String textAlign;
    @Nullable
    private String accessibilityLabel;
    private boolean hideCloseBtn;
    @Nullable
    private String accessibilityHint;
    @Nullable
    private String gravity;
    /**
     * Empty rather than null, unless setCtaText is passed null.
     */
    private String ctaText = "";
    @Nullable
    private String textGradient = null;
    @Nullable
    private String textShadow = null;
    @Nullable
    private Integer ctaColor;
    @Nullable
    private Integer ctaBackgroundColor;
    @Nullable
    private String fontFamily;
    @Nullable
    private String fontWeight;
    @Nullable
    private String fontStyle;
    @Nullable
    private String textDecoration;
    private double aspectRatio;
    @Nullable
    private CornerRadius borderRadius = null;
    @Nullable
    private String gradient = null;
    @Nullable
    private SwitchColors switchColors = null;
    @Nullable
    private ToggleColor backCover = null;
    /**
     * Defaults to "center", the same value as the default of StyleProperty.TEXT_ALIGNMENT.
     */
    private String textAlignment = "center";
    private int position;
    @Nullable
    private CtaIcon ctaIcon = null;
    private boolean animated;
    @Nullable
    private Gradient backgroundGradient = null;
    @Nullable
    private Shadow shadow = null;
    @Nullable
    private Gradient gradientOverlay = null;
    @Nullable
    private Gradient borderGradient = null;
    @Nullable
    private Shadow borderShadow = null;
    /**
     * Null when the app or its window service is unavailable. x and y positions then parse against
     * 1 instead of the screen size.
     */
    @Nullable
    private Point screenSize;

    /**
     * Reads the screen size from the app's WindowManager once for each instance. A failure is
     * logged and leaves screenSize null.
     */
    public PromotionStyle() {
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                Object wm = app.getSystemService(Context.WINDOW_SERVICE);
                if (wm instanceof WindowManager) {
                    screenSize = JsonUtils.getScreenSize((WindowManager) wm);
                }
            }
        } catch (Exception e) {
            Logger.logError("failed ro get screenSize " + e.getMessage());
        }
    }

    public int getXPosition() {
        return xPosition;
    }

    /**
     * Passes the screen width (or 1 without a screen size) as the reference size for the x value.
     * setYPosition does the same with the screen height.
     */
    public void setXPosition(String xPosition) {
        this.xPosition = JsonUtils.parseDimension("x", xPosition, screenSize != null ? screenSize.x : 1);
    }

    public void setYPosition(String yPosition) {
        this.yPosition = JsonUtils.parseDimension("y", yPosition, screenSize != null ? screenSize.y : 1);
    }

    public int getYPosition() {
        return yPosition;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(@NonNull String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(@NonNull String height) {
        this.height = height;
    }

    /**
     * Narrows the value to float. Null clears the opacity, so getTint falls back to 1.
     */
    public void setOpacity(@Nullable Double opacity) {
        this.opacity = opacity != null ? opacity.floatValue() : null;
    }

    @Nullable
    public Float getOpacity() {
        return opacity;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * With parseDimension false, the string must be a plain number: "12" gives 12.0, while "12px"
     * throws NumberFormatException to the caller. With it true, JsonUtils parses the string
     * against a reference size of 1.
     */
    public void setFontSize(String fontSize, boolean parseDimension) {
        if (parseDimension) {
            this.fontSize = JsonUtils.parseDimension("fontSize", fontSize, 1);
        } else {
            this.fontSize = Double.parseDouble(fontSize);
        }
    }

    @Nullable
    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    @Nullable
    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    @Nullable
    public String getPlaceholderColor() {
        return placeholderColor;
    }

    public void setPlaceholderColor(String placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    @Nullable
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    @Nullable
    public String getBackcoverColor() {
        return backcoverColor;
    }

    public void setBackcoverColor(String backcoverColor) {
        this.backcoverColor = backcoverColor;
    }

    /**
     * Parsed on every call from the stored tint string and the current opacity, so an opacity set
     * after the tint still takes effect.
     */
    @Nullable
    public Integer getTint() {
        return DisplayUtils.parseColorWithAlpha(tint, opacity != null ? opacity : 1f);
    }

    public void setTint(String tint) {
        this.tint = tint;
    }

    @Nullable
    public Integer getTextColor() {
        return textColor;
    }

    /**
     * Opacity is unboxed, so a null Double throws NullPointerException. Unlike the tint, this
     * colour is resolved when it is set.
     */
    public void setTextColor(String textColor, @NonNull Double opacity) {
        this.textColor = DisplayUtils.parseColorWithAlpha(textColor, opacity.floatValue());
    }

    /**
     * A stored width is hidden while hasBorder is false, so setHasBorder and setBorderWidth can be
     * called in either order.
     */
    public int getBorderWidth() {
        return hasBorder ? borderWidth : 0;
    }

    /**
     * Accepts "2" or "2px": the suffix is stripped, the number is read as dp and converted to
     * pixels. For example, "2px" gives dpToPx(2.0). A non-numeric string throws
     * NumberFormatException.
     */
    public void setBorderWidth(@NonNull String borderWidth) {
        final double parsed;
        if (borderWidth.endsWith("px")) {
            parsed = Double.parseDouble(borderWidth.replace("px", ""));
        } else {
            parsed = Double.parseDouble(borderWidth);
        }
        this.borderWidth = DisplayUtils.dpToPx(parsed);
    }

    public void setHasBorder(boolean border) {
        this.hasBorder = border;
    }

    public int getCornerRadius() {
        return this.cornerRadius;
    }

    /**
     * Parses the same way as setBorderWidth. PromotionLayout uses the pixel result to round its
     * clip.
     */
    public void setCornerRadius(@NonNull String cornerRadius) {
        if (cornerRadius.endsWith("px")) {
            cornerRadius = cornerRadius.replace("px", "");
        }
        this.cornerRadius = DisplayUtils.dpToPx(Double.parseDouble(cornerRadius));
    }

    /**
     * Top, bottom, left and right are parsed against a reference size of 1 rather than the screen
     * size.
     */
    public void setTop(String top) {
        this.top = JsonUtils.parseDimension("top", top, 1);
    }


    public void setBottom(String bottom) {
        this.bottom = JsonUtils.parseDimension("bottom", bottom, 1);
    }


    public void setLeft(String left) {
        this.left = JsonUtils.parseDimension("left", left, 1);
    }

    public void setRight(String right) {
        this.right = JsonUtils.parseDimension("right", right, 1);
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public int getBottom() {
        return bottom;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Null or any other text
     * gives false.
     */
    public void setEnabled(String enabled) {
        this.enabled = Boolean.parseBoolean(enabled);
    }

    public int getTop() {
        return top;
    }


    public int getLeft() {
        return left;
    }


    public int getRight() {
        return right;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    @Nullable
    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    @Nullable
    public String getTextAlign() {
        return this.textAlign;
    }

    public void setHideCloseBtn(boolean hideCloseBtn) {
        this.hideCloseBtn = hideCloseBtn;
    }

    /**
     * Returns the inverse of the stored hide flag, so the close button counts as shown until
     * setHideCloseBtn(true) is called.
     */
    public boolean isCloseBtnShown() {
        return !this.hideCloseBtn;
    }

    @Nullable
    public String getAccessibilityHint() {
        return accessibilityHint;
    }

    public void setAccessibilityHint(String accessibilityHint) {
        this.accessibilityHint = accessibilityHint;
    }

    @Nullable
    public String getGravity() {
        return gravity;
    }

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    @Nullable
    public CornerRadius getBorderRadius() {
        return borderRadius;
    }

    public void setTextGradient(String textGradient) {
        this.textGradient = textGradient;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setTextShadow(String textShadow) {
        this.textShadow = textShadow;
    }

    @Nullable
    public Integer getCtaColor() {
        return ctaColor;
    }

    public void setGradient(String gradient) {
        this.gradient = gradient;
    }

    /**
     * The argument must be an Integer or null; any other type throws ClassCastException.
     * setCtaBackgroundColor follows the same rule.
     */
    public void setCtaColor(@Nullable Object ctaColor) {
        this.ctaColor = ctaColor != null ? (Integer) ctaColor : null;
    }

    @Nullable
    public Integer getCtaBackgroundColor() {
        return ctaBackgroundColor;
    }

    public void setCtaBackgroundColor(@Nullable Object ctaBackgroundColor) {
        this.ctaBackgroundColor = ctaBackgroundColor != null ? (Integer) ctaBackgroundColor : null;
    }

    @Nullable
    public String getFontFamily() {
        return fontFamily;
    }

    @Nullable
    public String getFontWeight() {
        return fontWeight;
    }


    @Nullable
    public String getFontStyle() {
        return fontStyle;
    }

    @Nullable
    public String getTextDecoration() {
        return textDecoration;
    }


    @Nullable
    public String getTextGradient() {
        return textGradient;
    }


    @Nullable
    public String getTextShadow() {
        return textShadow;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    @Nullable
    public SwitchColors getSwitchColors() {
        return switchColors;
    }

    @Nullable
    public ToggleColor getBackCover() {
        return backCover;
    }

    @Nullable
    public String getGradient() {
        return gradient;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setCtaIcon(CtaIcon ctaIcon) {
        this.ctaIcon = ctaIcon;
    }

    @Nullable
    public CtaIcon getCtaIcon() {
        return ctaIcon;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Nullable
    public Gradient getBackgroundGradient() {
        return backgroundGradient;
    }

    /**
     * Each JSON setter wraps a non-null object in its parser type and clears the field on null.
     * Parsing errors are logged inside the nested constructors, which leaves their fields at
     * defaults.
     */
    public void setBackgroundGradient(@Nullable JSONObject gradient) {
        this.backgroundGradient = gradient != null ? new Gradient(gradient) : null;
    }

    @Nullable
    public Shadow getShadow() {
        return shadow;
    }

    public void setShadow(@Nullable JSONObject shadow) {
        this.shadow = shadow != null ? new Shadow(shadow) : null;
    }

    @Nullable
    public Gradient getBorderGradient() {
        return borderGradient;
    }

    public void setBorderGradient(@Nullable JSONObject gradient) {
        this.borderGradient = gradient != null ? new Gradient(gradient) : null;
    }

    @Nullable
    public Shadow getBorderShadow() {
        return borderShadow;
    }

    public void setBorderShadow(@Nullable JSONObject shadow) {
        this.borderShadow = shadow != null ? new Shadow(shadow) : null;
    }

    @Nullable
    public Gradient getGradientOverlay() {
        return gradientOverlay;
    }

    public void setGradientOverlay(@Nullable JSONObject gradientOverlay) {
        this.gradientOverlay = gradientOverlay != null ? new Gradient(gradientOverlay) : null;
    }

    public void setBorderRadius(@Nullable JSONObject radius) {
        this.borderRadius = radius != null ? new CornerRadius(radius) : null;
    }

    public void setSwitchColors(SwitchColors switchColors) {
        this.switchColors = switchColors;
    }

    public void setBackCover(ToggleColor backCover) {
        this.backCover = backCover;
    }


    /**
     * Gradient description from JSON. Type "linear" reads angle (90 if missing) and "radial" reads
     * position. Colours are read for any non-empty type, and the angle stays 0 for a radial
     * gradient.
     */
    public static class Gradient {
        @Nullable
        private String type;
        private int angle;
        @Nullable
        private String position;
        @Nullable
        private JSONArray colors;

        public Gradient(@NonNull JSONObject json) {
            try {
                this.type = json.optString("type");
                // With no type the whole object is ignored, so colors stays null and getColors
                // returns null.
                if (!TextUtils.isEmpty(type)) {
                    if (this.type.equals("linear")) {
                        this.angle = json.optInt("angle", 90);
                    } else if (this.type.equals("radial")) {
                        this.position = json.optString("position");
                    }
                    this.colors = json.optJSONArray("colors");
                }
            } catch (Exception e) {
                Logger.logError("" + e.getMessage());
            }
        }

        @Nullable
        public String getType() {
            return type;
        }

        public int getAngle() {
            return angle;
        }

        @Nullable
        public String getPosition() {
            return position;
        }

        /**
         * Builds a colour-int array the same length as the JSON array. Each entry should be an
         * object with "color" and an optional "opacity" (1 if missing). A non-object entry, or a
         * colour for which parseColorWithAlpha returns null, leaves 0 in that slot. For example,
         * [{"color":c,"opacity":0.5}, 7] gives [c at half alpha, 0]. Any exception returns null.
         */
        @Nullable
        public int[] getColors() {
            try {
                if (this.colors == null) return null;
                final int count = this.colors.length();
                int[] colorArr = new int[count];
                for (int i = 0; i < this.colors.length(); i++) {
                    final JSONObject colorString = this.colors.optJSONObject(i);
                    if (colorString != null) {
                        final Integer color = DisplayUtils.parseColorWithAlpha(colorString.optString("color"), Double.valueOf(colorString.optDouble("opacity", 1)).floatValue());
                        if (color != null) {
                            colorArr[i] = color;
                        }
                    }
                }
                return colorArr;
            } catch (Exception e) {
                Logger.logError("failed to get gradient colors array " + e.getMessage());
                return null;
            }
        }
    }


    /**
     * Drop shadow parsed from JSON. Every value keeps its zero or null default unless "show" is
     * true.
     */
    public static class Shadow {
        @Nullable
        private String color;
        private float angle;
        private int distance;
        private int radius;
        @Nullable
        private Float opacity;

        public Shadow(@NonNull JSONObject json) {
            try {
                if (json.optBoolean("show", false)) {
                    this.color = json.optString("color");
                    this.angle = Double.valueOf(json.optDouble("angle", 90)).floatValue();
                    this.radius = (int) json.optInt("radius", 10);
                    // A shown shadow never keeps a zero radius: 0 is raised to 1.
                    if (this.radius == 0) {
                        this.radius = 1;
                    }
                    this.distance = json.optInt("distance", 4);
                    this.opacity = Double.valueOf(json.optDouble("opacity", 0.2)).floatValue();
                    // An opacity of exactly 1 is lowered to 0.99. Other values, including ones
                    // above 1, are kept.
                    if (this.opacity == 1) {
                        this.opacity = 0.99f;
                    }
                }

            } catch (Exception e) {
                Logger.logError("" + e.getMessage());
            }
        }

        /**
         * Turns angle (degrees) and distance into an x offset. The product is truncated to int
         * before the dp conversion. For example, angle 45 and distance 4: the cosine gives 2.83,
         * which truncates to 2, then dpToPx(2).
         */
        public int getOffsetX() {
            double radians = angle * (Math.PI / 180);
            final int offsetX = (int) (Math.cos(radians) * distance);
            return DisplayUtils.dpToPx(offsetX);
        }

        /**
         * Same method with the sine for y. Angle 90 and distance 4 give 4 before conversion, while
         * the x offset for that angle is 0.
         */
        public int getOffsetY() {
            double radians = angle * (Math.PI / 180);
            final int offsetY = (int) (Math.sin(radians) * distance);
            return DisplayUtils.dpToPx(offsetY);
        }

        /**
         * Combines the colour string with the opacity, treating a null opacity as 1.
         */
        @Nullable
        public Integer getColorValue() {
            return DisplayUtils.parseColorWithAlpha(this.color, opacity != null ? opacity : 1f);
        }

        public int getBlurRadius() {
            return DisplayUtils.dpToPx(radius);
        }
    }


    /**
     * Per-corner radii read from the keys tl, tr, br and bl and converted from dp to pixels at
     * construction. A missing key gives 0.
     */
    public static class CornerRadius {
        private int bottomRight;
        private int bottomLeft;
        private int topLeft;
        private int topRight;

        public CornerRadius(@NonNull JSONObject json) {
            try {
                this.bottomLeft = DisplayUtils.dpToPx(json.optInt("bl"));
                this.bottomRight = DisplayUtils.dpToPx(json.optInt("br"));
                this.topLeft = DisplayUtils.dpToPx(json.optInt("tl"));
                this.topRight = DisplayUtils.dpToPx(json.optInt("tr"));
            } catch (Exception e) {
                Logger.logError("" + e.getMessage());
            }
        }

        /**
         * Returns eight values as x/y radius pairs in the order top-left, top-right, bottom-right,
         * bottom-left. This is the layout that Android's Path.addRoundRect and
         * GradientDrawable.setCornerRadii expect.
         */
        @NonNull
        public float[] toFloatArray() {
            return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        }
    }
}
