/*
 * Snapshot of device, app, session and user details read once from a JSON object, together with
 * the public and private user attribute maps supplied by the caller. The constructor is
 * package-private, so instances come from this package, for example from WMCampaignInfo.
 * Everything else is a plain getter over the stored values, and there are no setters.
 */
package abbi.io.abbisdk.info;

import java.util.Map;

import org.json.JSONObject;

public class WMUserData {

    private Map<String, Object> mPrivateUserAttributes;
    private Map<String, Object> mUserAttributesMap;

    private long     mUserCreationTimestamp;
    private double   mSessionDuration;
    private String   mDeviceVersion;
    private String   mDeviceId;
    private String   mDeviceModel;
    private String   mDeviceOrientation;
    private String   mAppVersion;
    private String   mAppName;
    private String   mLocale;
    private String   mSdkVer;
    private String   mSessionId;
    private String   mAppSessionId;
    private String   mIsNewUser;
    private String   mIsPushEnabled;
    private String   mTimezone;
    private String   mNetwork;
    private String   mSystemName;
    private String   mInstallationId;

    /**
     * Every JSON value is read with an opt call, so a missing key never throws: strings become "",
     * the timestamp 0 and the duration NaN. A null jsonData, however, fails on the first read.
     */
    WMUserData(JSONObject jsonData, Map<String, Object> mPrivateUserAttributes, Map<String, Object> userAttributesMap) {

        // Get from jsonData
        this.mDeviceId = jsonData.optString("uid");
        this.mDeviceModel = jsonData.optString("device_model");
        this.mSystemName = jsonData.optString("system_name");
        this.mDeviceVersion = jsonData.optString("osid");
        this.mDeviceModel = jsonData.optString("did");
        this.mAppVersion = jsonData.optString("appvid");
        this.mAppName = jsonData.optString("appn");
        this.mDeviceOrientation = jsonData.optString("dorien");
        this.mLocale = jsonData.optString("locale");
        this.mSdkVer = jsonData.optString("sdk_ver");
        this.mSessionId = jsonData.optString("session_id");
        this.mAppSessionId = jsonData.optString("app_session_id");
        // Kept as the raw string from the JSON rather than parsed as a boolean, so callers compare
        // the text themselves.
        this.mIsNewUser = jsonData.optString("is_new_user");
        this.mIsPushEnabled = jsonData.optString("is_push_enabled");
        // optLong also coerces numeric strings, so "42" becomes 42; a value that cannot be read as
        // a number gives 0.
        this.mUserCreationTimestamp = jsonData.optLong("user_creation_ts");
        // A missing or non-numeric duration is NaN, not 0, so test it with Double.isNaN.
        this.mSessionDuration = jsonData.optDouble("session_duration");
        this.mNetwork = jsonData.optString("network");
        this.mTimezone = jsonData.optString("timezone");
        this.mInstallationId = jsonData.optString("installation_id");
        // Not in jsonData
        this.mUserAttributesMap = userAttributesMap;
        this.mPrivateUserAttributes = mPrivateUserAttributes;
    }

    public Map<String, Object> getUserAttributesMap() {
        return mUserAttributesMap;
    }

    public Map<String, Object> getPrivateUserAttributes() {
        return mPrivateUserAttributes;
    }

    public long getUserCreationTimestamp() {
        return mUserCreationTimestamp;
    }

    public double getSessionDuration() {
        return mSessionDuration;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getSdkVer() {
        return mSdkVer;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getAppSessionId() {
        return mAppSessionId;
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    public String getIsNewUser() {
        return mIsNewUser;
    }

    public String getIsPushEnabled() {
        return mIsPushEnabled;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getSystemName() {
        return mSystemName;
    }
}
