package abbi.io.abbisdk;

/**
 * Holds a list of image resources to be used throughout the SDK.
 */
public class ImagePaths {

    /**
     * Both base paths are read once, when the class is first loaded, so every path below reflects
     * the asset URLs in effect at that moment; a later change of URL does not update them.
     */
    private static String resourceBasePath = AbbiApiClient.getSdkAssetsUrl();
    /**
     * Most fields in the first half of this class build on this alternate base, while the fields
     * from rateStar onward use resourceBasePath; moving a field between the two groups changes the
     * host it is fetched from.
     */
    private static String imageBasePath = AbbiApiClient.getSdkAssetsUrlAlt();

    /**
     * Images without an "android/<density>/" segment are shared across densities and are served
     * from the base folder directly.
     */
    public static String walkmeLogo = imageBasePath + "walkme_logo.png";
    /**
     * The density name is resolved at class load, so a density change later in the process does
     * not move these paths to another folder.
     */
    public static String walkmeLogoTitle = imageBasePath + "android/" + ViewUtils.getDensityName() + "/walkme_logo_title.png";
    public static String captureElement = imageBasePath + "capture_element.png";
    public static String previewIcon = imageBasePath + "preview_icon.png";
    public static String simulateIcon = imageBasePath + "simulate_icon.png";

    public static String close = imageBasePath + "android/" + ViewUtils.getDensityName() + "/close.png";
    public static String edit = imageBasePath + "android/" + ViewUtils.getDensityName() + "/edit.png";
    public static String info = imageBasePath + "android/" + ViewUtils.getDensityName() + "/info.png";
    public static String capturePlus = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_plus.png";
    public static String elementState = imageBasePath + "android/" + ViewUtils.getDensityName() + "/element_state.png";
    public static String checkmark = imageBasePath + "checkmark.png";
    public static String visible = imageBasePath + "android/" + ViewUtils.getDensityName() + "/visible.png";
    public static String invisible = imageBasePath + "android/" + ViewUtils.getDensityName() + "/invisible.png";
    public static String captureRegionMarker = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_region_marker.png";
    public static String captureRegionExpand = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_region_expand.png";
    public static String captureRegionNarrow = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_region_narrow.png";
    public static String airplaneBlue = imageBasePath + "airplane-blue.png";
    public static String airplaneWhite = imageBasePath + "airplane-white.png";
    public static String cancelWhite = imageBasePath + "android/" + ViewUtils.getDensityName() + "/cancel_white.png";
    public static String preciseIconActive = imageBasePath + "android/" + ViewUtils.getDensityName() + "/precise_icon_active.png";
    public static String preciseIconInactive = imageBasePath + "android/" + ViewUtils.getDensityName() + "/precise_icon_inactive.png";

    public static String captureRegionCancel = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_region_cancel.png";
    public static String captureRegionConfirm = imageBasePath + "android/" + ViewUtils.getDensityName() + "/capture_region_confirm.png";

    public static String stopCapture = imageBasePath + "android/" + ViewUtils.getDensityName() + "/stop_capture.png";
    public static String dockUp = imageBasePath + "android/" + ViewUtils.getDensityName() + "/dock_up.png";
    public static String dockDown = imageBasePath + "android/" + ViewUtils.getDensityName() + "/dock_down.png";
    public static String launcher = imageBasePath + "android/" + ViewUtils.getDensityName() + "/launcher.png";
    public static String shoutout = imageBasePath + "android/" + ViewUtils.getDensityName() + "/shoutout.png";
    public static String survey = imageBasePath + "android/" + ViewUtils.getDensityName() + "/survey.png";
    public static String walkthru = imageBasePath + "android/" + ViewUtils.getDensityName() + "/walkthru.png";
    public static String smartWalkthru = imageBasePath + "android/" + ViewUtils.getDensityName() + "/smart_walkthru.png";

    public static String filterList = imageBasePath + "android/" + ViewUtils.getDensityName() + "/ic_filter_list.png";
    public static String filterListActive = imageBasePath + "android/" + ViewUtils.getDensityName() + "/ic_filter_list_active.png";


    public static String arrowBack = imageBasePath + "arrow-back.png";
    public static String searchIcon = imageBasePath + "search-icon.png";

    /**
     * This value is a format template, not a ready path: the caller must fill the %d with
     * String.format, for example 3 gives ".../rate_3.png".
     */
    public static String rateStar = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/rate_%d.png";
    /**
     * This is the same kind of template as rateStar and selects the filled variant of the numbered
     * image.
     */
    public static String rateFill = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/rate_fill_%d.png";
    /**
     * This file sits directly under resourceBasePath with no density folder, unlike its
     * neighbours.
     */
    public static String closeX = resourceBasePath + "Xclose.png";

    public static String splitOutlined = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/split_outlined.png";
    public static String wtAutoStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_auto_step.png";
    public static String wtCapturePendingStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_capture_pending_step.png";
    public static String wtPendingStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_pending_step.png";
    public static String wtPopupStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_popup_step.png";
    public static String wtRecaptureStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_recapture_step.png";
    public static String wtStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_step.png";
    public static String wtWaitforStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_waitfor_step.png";
    public static String wtWdataStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/wt_wdata_step.png";

    /**
     * Unlike the other step icons, this one takes no "wt_" prefix.
     */
    public static String gotoStep = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/goto_step.png";

    public static String exitPreview = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/exit_preview.png";
    public static String refreshPreview = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/refresh_preview.png";
    public static String language = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/language.png";
    public static String previewAnother = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/preview_another.png";

    public static String pwmMore = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/pwm_more.png";
    public static String discardEdits = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/discard_edits.png";
    public static String saveEdits = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/save_edits.png";
    public static String editWt = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/edit_wt.png";
    public static String previewWt = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/preview_wt.png";
    public static String appInfo = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/app_info.png";
    public static String exitPowermode = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/exit_powermode.png";
    public static String capture = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/capture.png";
    public static String capturedItems = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/captured_items.png";
    public static String preview = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/preview.png";
    public static String simulate = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/simulate.png";


    /**
     * Each connected icon below has a matching "_bg" background entry further down.
     */
    public static String connectedLauncher = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_launcher.png";
    public static String connectedShoutout = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_shoutout.png";
    public static String connectedSurvey = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_survey.png";
    public static String connectedSwt = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_swt.png";
    public static String connectedWt = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_wt.png";
    public static String connectedShoutoutBg = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_shoutout_bg.png";
    public static String connectedWtBg = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_wt_bg.png";
    public static String connectedSwtBg = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_swt_bg.png";
    public static String connectedSurveyBg = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_survey_bg.png";
    public static String connectedLauncherBg = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/connected_launcher_bg.png";


    public static String navigateMode = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/navigate_mode.png";
    public static String navigate = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/navigate.png";
    public static String navigatingPwm = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/navigating_pwm.png";
    public static String capturingPwm = resourceBasePath + "android/" + ViewUtils.getDensityName() + "/capturing_pwm.png";

}
