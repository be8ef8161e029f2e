/*
 * Holds SDK-wide style values that other classes read directly: a version string, paddings in
 * pixels, a default text size, and colors stored as #RRGGBB or #AARRGGBB strings for
 * Color.parseColor. All fields except translucentBlack and alertDialogTheme are public and
 * mutable, so a change made at runtime is seen by every later reader.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

public class ThemeConfig {

  public static String sdkVersion = "1.4.1";

  /**
   * Converted from 4, 8 and 16 dp once, when ThemeConfig is initialized, so later changes in
   * dpToPx's result do not update them.
   */
  public static int smallPadding = DisplayUtils.dpToPx(4);
  public static int mediumPadding = DisplayUtils.dpToPx(8);
  public static int largePadding = DisplayUtils.dpToPx(16);

  public static int defaultTextSize = 15;

  public static String colorPrimary = "#338FFC";
  public static String colorError = "#d64518";
  public static String colorText = "#222222";
  public static String colorHint = "#c0c6d5";
  public static String colorGray = "#888888";
  public static String colorRedAlert = "#EF5350";

  /**
   * Stored as an ARGB int rather than a string: black at alpha 200 of 255, about 78% opaque.
   */
  public static final int translucentBlack = Color.argb(200, 0, 0, 0);

  public static String colorGreen = "#FF00B768";
  public static String colorMauve = "#be6e96";
  public static String colorPink = "#FFFF76A7";
  public static String colorLightGray = "#E5E5E5";
  public static String colorDeepBlue = "#FF0062D8";
  public static String colorBlue = "#FF0084FF";
  public static String colorSilver = "#cccccc";
  public static String colorAzure = "#FF0078FF";
  public static String colorTranslucentSlate = "#82333333";
  public static String colorDarkGray = "#FF333333";
  public static String colorShadow = "#4D000000";
  public static String colorFrost = "#f0ffffff";
  public static String colorRose = "#ff0960";
  public static String colorCharcoal = "#FF3B3B3B";
  public static String colorSlateGray = "#FF939393";
  public static String colorMidGray = "#969696";
  public static String colorBubblegum = "#FF7BB0";
  public static String colorYellow = "#FFEF00";
  public static String colorMint = "#FF1CD986";
  public static String colorNavy = "#0006ee";
  public static String colorPlum = "#FF6B0B3E";
  public static String colorWhite = "#FFFFFF";
  public static String colorGold = "#FFE235";
  public static String colorSteel = "#313131";
  public static String colorCobalt = "#FF0058CB";

  /**
   * Power Mode bubble backgrounds, one per bubble role, each dark enough for its white icon.
   */
  public static String MAIN_COLOR = "#1F6FD6";
  public static String ACTIVE_COLOR = "#00875A";
  public static String INACTIVE_COLOR = "#6E7A89";
  public static String DEFAULT_COLOR = "#37474F";
  public static String WARNING_TEXT_COLOR = "#B00020";
  public static String WARNING_BACKGROUND_COLOR = "#FFE082";

  /**
   * Style resource id of AppCompat's light alert dialog theme.
   */
  public static final int alertDialogTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;

}
