/*
 * Catalogue of style keys, each paired with a default value. The defaults are of mixed types: most
 * are strings, but BORDER is a Boolean, BORDER_OPACITY and ASPECT_RATIO are Doubles, and
 * TEXT_PADDING is an Integer. Readers must check the type before casting. Null means the key has
 * no default.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

public enum StyleProperty {
    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),
    H_ALIGN_ANCHOR("hAlignAnchor", null),
    V_ALIGN_ANCHOR("vAlignAnchor", null),
    H_ALIGN_OFFSET("hAlignOffset", null),
    V_ALIGN_OFFSET("vAlignOffset", null),
    TOP("top", "0"),
    BOTTOM("bottom", "0"),
    LEFT("left", "0"),
    RIGHT("right", "0"),
    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BACKCOVER_COLOR("backcover_color", null),
    PLACEHOLDER_COLOR("placeholder-color", null),
    BACKCOVER_OPACITY("backcover_opacity", null),
    BORDER_COLOR("border-color", null),
    BORDER_WIDTH("border-width", "0"),
    BORDER_RADIUS("border-radius", "0"),
    BORDER_OPACITY("border-opacity", 1.0),
    CORNER_RADIUS("corner-radius", null),
    BORDER("border", true),
    X("x", "0px"),
    Y("y", "0px"),
    WIDTH("width", "0"),
    HEIGHT("height", "0"),
    OPACITY("opacity", null),
    TEXT_TRANSFORM("text-transform", "uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn", "true"),
    FONT_SIZE("font-size", "12px"),
    FONT_FAMILY("font-family", ""),
    FONT_WEIGHT("font-weight", "none"),
    FONT_FAMILY_WEIGHT("font-family-weight", "regular"),
    FONT_STYLE("font-style", "none"),
    TEXT_DECORATION("text-decoration", "none"),
    TEXT_ALIGNMENT("text-alignment", "center"),
    CONTENT_MODE("content_mode", "scale_to_fill"),
    GRAVITY("gravity", ""),
    OFFSET_X("offset_x", null),
    OFFSET_Y("offset_y", null),
    ASPECT_RATIO("aspectRatio", 1.0),
    ACCESSIBILITY_LABEL("accessibilityLabel", null),
    ACCESSIBILITY_HINT("accessibilityHint", null),
    TEXT_PADDING("text-padding", 0),
    STRIKE_THROUGH("strike_through", null),
    GRADIENT("gradient", null),
    SHADOW("shadow", null),
    TEXT_GRADIENT("text-gradient", null),
    TEXT_SHADOW("text-shadow", null),
    BORDER_GRADIENT("border-gradient", null);

    /**
     * The exact key as it is written. Keys mix hyphens, underscores and camel case, so they must
     * be matched as written.
     */
    public final String key;
    @Nullable
    public final Object defaultValue;

    StyleProperty(String key, @Nullable Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

}
