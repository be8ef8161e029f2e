/*
 * Process-wide singleton that gathers device, app, session and user facts and serializes them
 * through toJson. The constructor registers for configuration-change broadcasts, which refresh
 * orientation. It starts the first session and reads or creates persisted user identity values.
 * initSessionState restarts the session clock, session id and index, and re-reads network,
 * biometric, notification, permission and accessibility state. identify switches to a different
 * app user and resets the creation time and attribute store.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements BroadcastBus.BroadcastListener {

  private String appVersion = "NO VERSION";
  private String osVersion = "-1";
  private String sdkVersion = "-1";
  /**
   * Reset to 0 by each initSessionState and otherwise changed only through setSessionIndex.
   */
  private int sessionIndex;
  private long sessionStartTime;
  private long adStartTime;

  /**
   * volatile so the double-checked locking in getInstance never hands out a partly built object to
   * another thread.
   */
  @Nullable private static volatile UserData instance;
  @Nullable private String sessionCount;
  @Nullable private String appUserId;
  @Nullable private String userId;
  @Nullable private String deviceModel;
  @Nullable private String orientation;
  @Nullable private String appName;
  @Nullable private String locale;
  @Nullable private String sessionId;
  @Nullable private String appSessionId;
  /**
   * Flags are kept as the strings "true"/"false" because toJson sends them as strings.
   */
  @NonNull private String newUser = "false";
  @NonNull private String pushEnabled = "false";
  private String timezone = "-1";
  @NonNull private String network = "NA";
  /**
   * Default is the checksum of "NA", so an unknown network is still reported in hashed form.
   */
  private String ssid = Crc32Util.checksum("NA");
  @Nullable private AdConfig currentAd;
  private long userCreationTs;
  @NonNull private UserAttributes attributes;
  @Nullable private String bundleId;
  @Nullable private String simulatedPowerMode;
  @NonNull private String cameraPermission = "false";
  @NonNull private String contactsPermission = "false";
  @NonNull private String locationPermission = "false";
  @NonNull private String installationId = "-1";
  private String sdkOrganization = "";
  @NonNull private String accessibilityStatus = "unknown";
  @NonNull private String biometricStatus = "not_supported";
  @Nullable private String language;
  @Nullable private String languageTag;

  private static final Object LOCK = new Object();

  /**
   * Reads the field into a local once, so the fast path needs a single volatile read; the second
   * check under LOCK stops two threads from both constructing.
   */
  @NonNull
  public static UserData getInstance() {
    UserData localInstance = instance;
    if (localInstance == null) {
      synchronized (LOCK) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new UserData();
        }
      }
    }
    return localInstance;
  }

  /**
   * Builds a new instance whose constructor runs again. That starts a new session, increments the
   * session counters and registers the new object on the broadcast bus.
   */
  public static void reload() {
    instance = null;
    getInstance();
  }

  public static void clearInstance() {
    instance = null;
  }

  /**
   * initSessionState runs first because it sets sessionStartTime, which is stored as
   * user_creation_ts on first run. Without an Application it returns early, leaving that time at
   * 0. Any exception skips the remaining steps and leaves the field defaults.
   */
  private UserData() {
    attributes = new UserAttributes();
    try {

      BroadcastBus.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
      initSessionState();
      appUserId = SdkPreferences.getInstance().getStoredUserId();
      Application app = ABBI.getApp();
      Context context =
          null != app
              ? app.getApplicationContext()
              : SdkManager.getInstance().getCurrentActivity();
      userId = SdkPreferences.getInstance().getDeviceId();
      // A simulated id from preferences replaces the real device id for the whole instance.
      String simulatedDeviceId = getSimulatedDeviceId();
      if (null != simulatedDeviceId) {
        userId = simulatedDeviceId;
      }
      appSessionId = UUID.randomUUID().toString();
      SdkPreferences.getInstance().incrementSessionCounters();
      // No stored installation_id means a first run: the user is marked new and a random id and
      // the creation time are persisted.
      if (SdkPreferences.getInstance().getUserValue("WalkMeUser", "installation_id") == null) {
        newUser = "true";
        SdkPreferences.getInstance().putUserValue("WalkMeUser", "installation_id", UUID.randomUUID().toString());
        SdkPreferences.getInstance()
            .putUserValue("WalkMeUser", "user_creation_ts", sessionStartTime);
      }
      String installId = (String) SdkPreferences.getInstance().getUserValue("WalkMeUser", "installation_id");
      if (null != installId) {
        installationId = installId;
      }
      Object creationTs = SdkPreferences.getInstance().getUserValue("WalkMeUser", "user_creation_ts");
      // A missing or non-Long stored value gives 0.
      userCreationTs = creationTs instanceof Long ? (long) creationTs : 0;
      sdkVersion = "2.10.5";
      deviceModel = Build.MODEL;
      osVersion = android.os.Build.VERSION.RELEASE;
      try {
        if (context != null) {
          appVersion =
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
      } catch (Exception e) {
        appVersion = "NO VERSION";
      }
      simulatedPowerMode = readPowerModeSimulation();
      if (context != null) {
        bundleId = context.getPackageName();
        appName = getAppLabel(context);
      }
      language = (String)SdkPreferences.getInstance().getUserValue("WalkMeUser", "language");
    } catch (Exception e) {
      Logger.logDebug("ABUserData error. message: %s", e.getMessage());
    }
  }

  @NonNull
  public UserAttributes getAttributes() {
    return attributes;
  }

  /**
   * org.json drops a key whose value is put as null, so unset fields such as locale or appn are
   * left out, not sent as null. The app_user_id key is sent only when it is non-empty and does not
   * start with "default_".
   */
  @NonNull
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("uid", userId);
      json.put("device_model", deviceModel);
      json.put("system_name", "Android");
      json.put("osid", osVersion);
      json.put("did", deviceModel);
      json.put("appvid", appVersion);
      json.put("appn", appName);
      json.put("dorien", orientation);
      json.put("locale", locale);
      json.put("sdk_ver", sdkVersion);
      json.put("session_id", sessionId);
      json.put("app_session_id", appSessionId);
      json.put("is_new_user", newUser);
      json.put("is_push_enabled", pushEnabled);
      json.put("user_creation_ts", userCreationTs + "");
      json.put("api_ver", ThemeConfig.sdkVersion);
      json.put("session_duration", String.valueOf(getSessionDuration()));
      json.put("network", network);
      json.put("ssid", getSsid());
      json.put("timezone", timezone);
      json.put("bundle_id", bundleId);
      json.put("client_ts",  Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
      json.put("is_camera_enabled", cameraPermission);
      json.put("is_contacts_enabled", contactsPermission);
      json.put("is_location_enabled", locationPermission);
      json.put("installation_id", installationId);
      json.put("wmSDKOrg", sdkOrganization);
      json.put("is_biometric_enabled", biometricStatus);
      if (!TextUtils.isEmpty(language)) {
        json.put("language", language);
      }
      if (!TextUtils.isEmpty(appUserId) && !appUserId.startsWith("default_")) {
        json.put("app_user_id", appUserId);
      }
    } catch (Exception e) {
      Logger.logDebug("parsing error. message: %s", e.getMessage());
    }
    return json;
  }

  public double getAdDuration() {
    // Seconds since setCurrentAd as a fraction, e.g. 1500 ms elapsed gives 1.5. The result is 0 if
    // no ad was ever set.
    return adStartTime > 0 ? (System.currentTimeMillis() - adStartTime) / (double) 1000 : 0;
  }

  public double getSessionDuration() {
    return sessionStartTime > 0
        ? (System.currentTimeMillis() - sessionStartTime) / (double) 1000
        : 0;
  }

  public int getSessionIndex() {
    return sessionIndex;
  }

  public void setSessionIndex(int sessionIndex) {
    this.sessionIndex = sessionIndex;
  }

  /**
   * Any orientation other than portrait, including undefined, is recorded as "LSL".
   */
  public void updateOrientation() {
    Application app = ABBI.getApp();
    if (null == app) {
      return;
    }
    Context appContext = app.getApplicationContext();
    if (appContext != null) {
      orientation =
              appContext.getResources().getConfiguration().orientation
                      == Configuration.ORIENTATION_PORTRAIT
                      ? "PRT_REG"
                      : "LSL";
    }
  }

  private void refreshNetworkIfAllowed(@NonNull Context context) {
    // We want to make sure we check if the app has access to the phone's network state by checking
    // if the app has ACCESS_NETWORK_STATE approved by the user before we try to get network state.
    if (JsonUtils.checkPermission2(context,  Manifest.permission.ACCESS_NETWORK_STATE)) {
      updateNetworkState(context);
    }
  }

  /**
   * WiFi stores the network's extra info with quotes stripped, then a CRC32 checksum if anything
   * is left. Mobile gives "3G" and no active network gives "OFFLINE". Other network types keep the
   * previous value. Only a WiFi connection with extra info updates ssid, so it otherwise keeps its
   * last value.
   */
  private void updateNetworkState(@NonNull Context context) {
    try {
      @SuppressLint("MissingPermission")
      ConnectivityManager connectivityManager =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      if (connectivityManager != null) {
        @SuppressLint("MissingPermission")
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
          if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            network = "WIFI";
            String tmpSsid = activeNetworkInfo.getExtraInfo();
            if (null != tmpSsid) {
              ssid = tmpSsid.replaceAll("\"", "");
              if (!TextUtils.isEmpty(ssid)) {
                ssid = Crc32Util.checksum(ssid);
              }
            }
          } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            network = "3G";
          }
        } else {
          network = "OFFLINE";
        }
      }
    }catch (Exception e){
      network = "NA";
      Logger.logError("Failed to Update Network State");
    }
  }
  private void refreshFingerprintIfAllowed(@NonNull Context context) {
    // We want to make sure we check the fingerprint state only if the app has
    // USE_FINGERPRINT or USE_BIOMETRIC permission approved by the user
    if (JsonUtils.checkPermission2(context,  Manifest.permission.USE_FINGERPRINT) || JsonUtils.checkPermission2(context,  Manifest.permission.USE_BIOMETRIC) ) {
      updateFingerprintState(context);
    }
  }
  /**
   * A device with enrolled fingerprints gives "enabled", and hardware with none enrolled gives
   * "disabled". In every other case, including API levels below M, the previous value (initially
   * "not_supported") is kept.
   */
  @SuppressLint("MissingPermission")
  private void updateFingerprintState(@NonNull Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        FingerprintManager fingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager != null) {
          if (fingerprintManager.hasEnrolledFingerprints()) {
            biometricStatus = "enabled";
          }
          else if(fingerprintManager.isHardwareDetected()){
            biometricStatus = "disabled";
          }
        }
      }
    } catch (Exception ex) {
      Logger.logError("Failed to check fingerprint state " + ex.getMessage());
    }
  }
  /**
   * Returns early without touching anything when there is no Application or context. Otherwise a
   * new session id, start time and zero index are set, then device state is re-read.
   */
  public void initSessionState() {
    Application app = ABBI.getApp();
    if (null == app) {
      return;
    }
    Context appContext = app.getApplicationContext();
    if (null == appContext) {
      return;
    }
    sessionStartTime = System.currentTimeMillis();
    CtaManager.getInstance().saveCtas();
    sessionId = UUID.randomUUID().toString();
    sessionIndex = 0;
    locale = Locale.getDefault().toString();
    refreshNetworkIfAllowed(appContext);
    refreshFingerprintIfAllowed(appContext);
    pushEnabled = readNotificationsEnabled(appContext);
    timezone = TimeZone.getDefault().getID();
    updateOrientation();
    updatePermissionStatuses(appContext);
    updateAccessibilityState(appContext);
  }

  @NonNull
  private String readNotificationsEnabled(Context context) {
    String enabled = "unknown";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        enabled =
            NotificationManagerCompat.from(context.getApplicationContext())
                    .areNotificationsEnabled()
                ? "true"
                : "false";
      }
    } catch (Exception e) {
      Logger.logError("failed to check if notifications enabled or disabled " + e.getMessage());
    }
    return enabled;
  }

  public void setSessionCount(@Nullable String sessionCount) {
    try {
      this.sessionCount = sessionCount;
      Logger.logInfo(
          "Current session count: " + this.sessionCount + ", Current session ID: " + sessionId);
    } catch (Exception e) {
      Logger.logError("failed to set Session counter " + e.getMessage());
    }
  }

  @Nullable
  public String getSessionCount() {
    return sessionCount;
  }

  @Nullable
  public String getUserId() {
    return userId;
  }

  @Nullable
  public String getAppName() {
    return appName;
  }

  @Nullable
  public String getLocale() {
    return locale;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  @Nullable
  public String getSessionId() {
    return sessionId;
  }

  public String getTimezone() {
    return timezone;
  }

  @NonNull
  public String getNetwork() {
    return network;
  }

  @NonNull
  public String getOrientationName() {
    // A null orientation reports "landscape".
    return orientation!= null && orientation.equals("PRT_REG") ? "portrait" : "landscape";
  }
  public void setSdkOrganization(String organization){
    sdkOrganization = organization;
  }

  public String getSsid() {
    return ssid;
  }

  @NonNull
  public String getPushEnabled() {
    return pushEnabled;
  }

  @NonNull
  public String getBiometricStatus() {
    return biometricStatus;
  }

  @NonNull
  private String checkPermissionStatus(@NonNull Context context, @NonNull String permissionName) {
    try {
      int permissionStatus = ContextCompat.checkSelfPermission(
        context, permissionName);

      switch (permissionStatus) {
        case PackageManager.PERMISSION_DENIED:
          return "not_approved";

        case PackageManager.PERMISSION_GRANTED:
          return "approved";

        default:
          return "unknown";
      }
    } catch (Exception ex) {
      Logger.logError(ex.getMessage());
      return "unknown";
    }
  }



  public void setCurrentAd(AdConfig currentAd) {
    // Restarts the ad timer on every call, even when currentAd is null.
    this.adStartTime = System.currentTimeMillis();
    this.currentAd = currentAd;
  }

  @Nullable
  public AdConfig getCurrentAd() {
    return currentAd;
  }

  public long getSessionStartTime() {
    return sessionStartTime;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public boolean hasActiveAd() {
    return currentAd != null && currentAd.hasActivityCallback();
  }

  /**
   * Runs only if either preference is present, and an absent one becomes an empty list. It returns
   * the encoded payload, or null when nothing is set or building fails.
   */
  @Nullable
  private String readPowerModeSimulation() {
    Object simulate_promotions =
        SdkPreferences.getInstance()
            .getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
    Object simulate_goals_ids =
        SdkPreferences.getInstance()
            .getDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
    if (simulate_promotions != null || simulate_goals_ids != null) {
      String promotions = "";
      if (simulate_promotions != null) {
        promotions = simulate_promotions.toString();
      }
      String actions = "";
      if (simulate_goals_ids != null) {
        actions = simulate_goals_ids.toString();
      }
      String result = buildSimulationPayload(promotions, actions);
      if (result != null) {
        Logger.logInfo(
            "====================== SIMULATE  MODE power mode ====================");
        SdkCore.handleDebugCode(1739);
        return result;
      }
    }
    return null;
  }

  @Nullable
  private String buildSimulationPayload(@NonNull String promotions, @NonNull String actions) {
    try {
      JSONObject json = new JSONObject();
      JSONArray arr_promotions = new JSONArray();
      if (!TextUtils.isEmpty(promotions)) {
        String[] promotionStringArray = promotions.split(",");
        Long[] promotionIds = new Long[promotionStringArray.length];
        for (int i = 0; i < promotionIds.length; i++) {
          promotionIds[i] = Long.valueOf(promotionStringArray[i]);
          arr_promotions.put(promotionIds[i]);
        }
      }
      JSONArray arr_actions = new JSONArray();
      if (!TextUtils.isEmpty(actions)) {
        String[] actionStringArray = actions.split(",");
        Long[] actionIds = new Long[actionStringArray.length];
        for (int i = 0; i < actionIds.length; i++) {
          actionIds[i] = Long.valueOf(actionStringArray[i]);
          arr_actions.put(actionIds[i]);
        }
      }

      json.put("action_ids", arr_actions);
      json.put("promotion_ids", arr_promotions);
      json.put("mode", "simulate");

      String value = json.toString();
      try {
        value = Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
      } catch (UnsupportedEncodingException e) {
        Logger.printIfDebug(e);
      }
      return value;
    } catch (Exception e1) {
      Logger.logDebug("parsing error. message: %s", e1.getMessage());
    }
    return null;
  }

  @Nullable
  public String getDeviceModel() {
    return deviceModel;
  }

  public String getOsVersion() {
    return osVersion;
  }

  @Nullable
  public String getAppUserId() {
    return appUserId;
  }

  /**
   * Ignored when a simulated device id is set, when userId is empty, or when it equals the current
   * app user id. Otherwise the new id replaces both ids and is persisted. The user is marked new,
   * and the session start and creation time are reset to now, which restarts getSessionDuration. A
   * new UserAttributes reloads stored public attributes but drops pending and local-only values.
   */
  public void identify(@NonNull String userId) {
    String simulatedDeviceId = getSimulatedDeviceId();
    if (TextUtils.isEmpty(simulatedDeviceId) && !TextUtils.isEmpty(userId)) {
      if (!userId.equals(appUserId)) {
        this.appUserId = userId;
        this.userId = userId;
        SdkPreferences.getInstance().setUserId(userId);
        this.newUser = "true";
        SdkPreferences.getInstance().putUserValue("WalkMeUser", "installation_id", installationId);
        this.sessionStartTime = System.currentTimeMillis();
        SdkPreferences.getInstance().putUserValue("WalkMeUser", "user_creation_ts", sessionStartTime);
        this.userCreationTs = sessionStartTime;
        attributes = new UserAttributes();
      }
      // else: it's the same userId, nothing changed
    }
    // else: SDK is configured using simulated device ID, identify() method is being ignored.
  }

  @NonNull
  public String getCameraPermission() {
    return cameraPermission;
  }

  @NonNull
  public String getContactsPermission() {
    return contactsPermission;
  }

  @NonNull
  public String getLocationPermission() {
    return locationPermission;
  }

  /**
   * Re-queries the accessibility services on each call whenever an application context is
   * available.
   */
  @NonNull
  public String getAccessibilityStatus() {
    Application app = ABBI.getApp();
    if (null != app ) {
      Context appContext = app.getApplicationContext();
      if(appContext != null){
        updateAccessibilityState(appContext);
      }
    }
    return accessibilityStatus;
  }

  /**
   * Only the configuration-changed key is acted on; the payload is ignored.
   */
  @Override
  public void onBroadcast(@NonNull String messageKey, Bundle payload) {
    try {
      Logger.logDebug("onBroadcastEvent() called with key: %s", messageKey);
      if (messageKey.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
        updateOrientation();
      }
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  private void updatePermissionStatuses(@NonNull Context context) {
    cameraPermission = checkPermissionStatus(context, Manifest.permission.CAMERA);
    contactsPermission = checkPermissionStatus(context, Manifest.permission.READ_CONTACTS);
    locationPermission = checkPermissionStatus(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @Nullable
  private String getSimulatedDeviceId() {
    try {
      return SdkPreferences.getInstance()
          .getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    return null;
  }

  /**
   * Reports "enabled" when any enabled service id contains either substring, and "disabled" when
   * none does. A null manager throws inside the try and is reported as "unknown".
   */
  private void updateAccessibilityState(@NonNull Context context) {
    try {
      AccessibilityManager accessibilityManager =
              (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      String talkBackServiceName = "TalkBackService";
      String selectToSpeakServiceName = "SelectToSpeakService";

      List<AccessibilityServiceInfo> serviceList =
              accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);

      for (AccessibilityServiceInfo service : serviceList) {
        if (service.getId().contains(talkBackServiceName) || service.getId().contains(selectToSpeakServiceName)) {
          accessibilityStatus = "enabled";
          return;
        }
      }
      accessibilityStatus = "disabled";
    } catch (Exception e) {
      Logger.logError("failed to check if accessibility is on");
      accessibilityStatus = "unknown";
    }
  }

  @Nullable
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @Nullable
  public String getLanguageTag() {
    return languageTag;
  }

  public void setLanguageTag(String languageTag) {
    this.languageTag = languageTag;
  }

  @Nullable
  private static String getAppLabel(@NonNull Context context) {
    try {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int stringId = applicationInfo.labelRes;
      return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    } catch (Exception ex){
      return null;
    }
  }

  @Nullable
  public String getSimulatedPowerMode() {
    return simulatedPowerMode;
  }
}
