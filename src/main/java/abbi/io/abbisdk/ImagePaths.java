/*
 * Builds the URLs of the images the SDK uses as static fields, computed once when the class is
 * first loaded. Each path joins one of two asset base URLs from AbbiApiClient with a file name,
 * most of them under an "android/" folder for the screen's density bucket. Several fields use a
 * "%d" placeholder that callers must fill with a number.
 */
package abbi.io.abbisdk;

/**
 * Holds a list of image resources to be used throughout the SDK.
 */
public class ImagePaths {

    /**
     * Static fields are set in declaration order, so both bases must stay above every field that
     * uses them; moved below, they would still be null and each path would start with "null".
     */
    private static String resourceBasePath = AbbiApiClient.getSdkAssetsUrl();
    /**
     * Base for the fields from walkmeLogo through searchIcon; the rest use resourceBasePath.
     */
    private static String imageBasePath = AbbiApiClient.getSdkAssetsUrlAlt();

    /**
     * No separator is added when joining, so the base URL itself must end with any slash the path
     * needs.
     */
    public static String walkmeLogo = imageBasePath + "walkme_logo.png";
    /**
     * The density bucket is read once when the class initializes; a later change to the display
     * does not update these strings.
     */
    public static String walkmeLogoTitle = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/walkme_logo_title.png";
    /**
     * Paths without the "android/<bucket>/" segment are shared by all densities.
     */
    public static String captureElement = imageBasePath + "capture_element.png";
    public static String previewIcon = imageBasePath + "preview_icon.png";
    public static String simulateIcon = imageBasePath + "simulate_icon.png";

    /**
     * Density-specific form: base + "android/" + bucket + "/" + file name.
     */
    public static String close = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/close.png";
    public static String edit = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/edit.png";
    public static String info = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/info.png";
    public static String capturePlus = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_plus.png";
    public static String elementState = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/element_state.png";
    /**
     * Shared across densities like walkmeLogo.
     */
    public static String checkmark = imageBasePath + "checkmark.png";
    public static String visible = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/visible.png";
    public static String invisible = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/invisible.png";
    public static String captureRegionMarker = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_region_marker.png";
    public static String captureRegionExpand = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_region_expand.png";
    public static String captureRegionNarrow = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_region_narrow.png";
    /**
     * Uses hyphens in the file name, unlike the underscores of the density-specific files.
     */
    public static String airplaneBlue = imageBasePath + "airplane-blue.png";
    public static String airplaneWhite = imageBasePath + "airplane-white.png";
    /**
     * Density-specific; built from imageBasePath even though it sits among shared files.
     */
    public static String cancelWhite = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/cancel_white.png";
    /**
     * The active and inactive icons differ only in the file name, so both resolve under the same
     * bucket folder.
     */
    public static String preciseIconActive = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/precise_icon_active.png";
    public static String preciseIconInactive = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/precise_icon_inactive.png";

    /**
     * These two are built the same way as the other capture region paths above.
     */
    public static String captureRegionCancel = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_region_cancel.png";
    public static String captureRegionConfirm = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture_region_confirm.png";

    /**
     * Density-specific paths from imageBasePath, like the groups above.
     */
    public static String stopCapture = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/stop_capture.png";
    public static String dockUp = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/dock_up.png";
    public static String dockDown = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/dock_down.png";
    public static String launcher = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/launcher.png";
    public static String shoutout = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/shoutout.png";
    public static String survey = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/survey.png";
    public static String walkthru = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/walkthru.png";
    public static String smartWalkthru = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/smart_walkthru.png";

    /**
     * The active and plain forms share one folder and differ only in the file name suffix.
     */
    public static String filterList = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/ic_filter_list.png";
    public static String filterListActive = imageBasePath + "android/" + DisplayUtils.getDensityBucket() + "/ic_filter_list_active.png";


    /**
     * Shared across densities, with hyphenated file names.
     */
    public static String arrowBack = imageBasePath + "arrow-back.png";
    public static String searchIcon = imageBasePath + "search-icon.png";

    /**
     * Holds a "%d" placeholder, so it is a format pattern rather than a finished URL; for example,
     * String.format with 3 gives ".../rate_3.png".
     */
    public static String rateStar = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/rate_%d.png";
    /**
     * Same pattern as rateStar, with a "rate_fill_" prefix.
     */
    public static String rateFill = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/rate_fill_%d.png";
    /**
     * The only path from resourceBasePath without the density folder.
     */
    public static String closeX = resourceBasePath + "Xclose.png";

    /**
     * From here on, every density-specific path is built from resourceBasePath instead of
     * imageBasePath.
     */
    public static String splitOutlined = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/split_outlined.png";
    public static String wtAutoStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_auto_step.png";
    public static String wtCapturePendingStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_capture_pending_step.png";
    public static String wtPendingStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_pending_step.png";
    public static String wtPopupStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_popup_step.png";
    public static String wtRecaptureStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_recapture_step.png";
    public static String wtStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_step.png";
    public static String wtWaitforStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_waitfor_step.png";
    public static String wtWdataStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/wt_wdata_step.png";

    /**
     * Density-specific path from resourceBasePath.
     */
    public static String gotoStep = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/goto_step.png";

    /**
     * This group, and the ones after it, follow the same resourceBasePath + "android/" + bucket
     * layout.
     */
    public static String exitPreview = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/exit_preview.png";
    public static String refreshPreview = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/refresh_preview.png";
    public static String language = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/language.png";
    public static String previewAnother = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/preview_another.png";

    /**
     * These fields are public and not final, so other code can reassign them after class
     * initialization.
     */
    public static String pwmMore = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/pwm_more.png";
    public static String discardEdits = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/discard_edits.png";
    public static String saveEdits = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/save_edits.png";
    public static String editWt = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/edit_wt.png";
    public static String previewWt = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/preview_wt.png";
    public static String appInfo = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/app_info.png";
    public static String exitPowermode = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/exit_powermode.png";
    public static String capture = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capture.png";
    public static String capturedItems = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/captured_items.png";
    public static String preview = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/preview.png";
    public static String simulate = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/simulate.png";


    /**
     * Each connected path has a matching "_bg" path further down, built the same way.
     */
    public static String connectedLauncher = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_launcher.png";
    public static String connectedShoutout = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_shoutout.png";
    public static String connectedSurvey = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_survey.png";
    public static String connectedSwt = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_swt.png";
    public static String connectedWt = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_wt.png";
    /**
     * Background paths mirror the connected paths above, with a "_bg" suffix added.
     */
    public static String connectedShoutoutBg = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_shoutout_bg.png";
    public static String connectedWtBg = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_wt_bg.png";
    public static String connectedSwtBg = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_swt_bg.png";
    public static String connectedSurveyBg = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_survey_bg.png";
    public static String connectedLauncherBg = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/connected_launcher_bg.png";


    /**
     * The last group uses the same density-specific layout as the rest of the resourceBasePath
     * paths.
     */
    public static String navigateMode = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/navigate_mode.png";
    public static String navigate = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/navigate.png";
    public static String navigatingPwm = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/navigating_pwm.png";
    public static String capturingPwm = resourceBasePath + "android/" + DisplayUtils.getDensityBucket() + "/capturing_pwm.png";

}
