/*
 * Holds the signed-in user's session: the token, account, role and SDK endpoints parsed from a
 * login response, plus the device id and a session key. parseLogin fills the fields, passes the
 * token to AbbiApiClient and saves the raw JSON under POWER_MODE_TOKEN. loadFromStorage and
 * clearStorage read and delete that entry, and TokenKeeper reads it when the app returns to the
 * foreground.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

public class UserSession {

    @Nullable
    private String captureUrl;
    @Nullable
    private String appId;
    @Nullable
    private String appUrl;
    @Nullable
    private String integrationUrl;
    /**
     * Login time as sent in the response; session age is measured separately from the device
     * clock.
     */
    private long loginTime;
    private boolean loaded = false;
    // used to track session duration
    private long loginElapsedBase;

    /**
     * Stays UNKNOWN until a login is parsed.
     */
    private UserRole role = UserRole.UNKNOWN;

    @Nullable
    private String token;
    @Nullable
    private String deviceId;
    @Nullable
    private String accountId;
    @Nullable
    private String sessionKey;

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    @Nullable
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    @Nullable
    public String getDeviceId() {
        // Fills the id from SessionInfo on first read and keeps it for later calls.
        if (this.deviceId == null) {
            this.deviceId = SessionInfo.getEncodedIds();
        }
        return this.deviceId;
    }

    @Nullable
    public String getToken() {
        return this.token;
    }

    @Nullable
    public String getCaptureUrl() {
        return this.captureUrl;
    }

    @Nullable
    public String getAccountId() {
        return this.accountId;
    }

    @Nullable
    public String getAppId() {
        return this.appId;
    }

    @Nullable
    public String getAppUrl() {
        return this.appUrl;
    }

    /**
     * Empty string instead of null when no integration URL was parsed.
     */
    @NonNull
    public String getIntegrationUrl() {
        return this.integrationUrl != null ? this.integrationUrl : "";
    }

    /**
     * Missing fields become empty strings through optString, except app_url and integration_url,
     * which stay null. getJSONObject throws when "user" is absent; the token is already set by
     * then, but role, SDK fields, login time and storage are skipped and the error is logged.
     */
    public void parseLogin(@NonNull JSONObject loginData) {
        try {

            this.token = loginData.optString("token");
            AbbiApiClient.setAuthToken(this.token);

            this.accountId = loginData.getJSONObject("user").optString("account_id");

            JSONObject user = loginData.getJSONObject("user");

            if (user != null) {
                this.role = this.parseRole(user.optString("role"));

                JSONObject sdk = user.optJSONObject("sdk");
                if (sdk != null) {
                    this.captureUrl = sdk.optString("capture_url");
                    this.appId = sdk.optString("app_id");
                    this.appUrl = sdk.optString("app_url", null);
                    this.integrationUrl = sdk.optString("integration_url", null);
                }
            }

            this.loginTime = loginData.optLong("login_time");
            // Device time at parse, the base for getSessionAge.
            this.loginElapsedBase = System.currentTimeMillis();

            this.saveToStorage(loginData);

        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    private void saveToStorage(@NonNull JSONObject loginData) {
        try {
            String loginDataStr = loginData.toString();
            // The raw response is stored only when it serializes to a non-empty string.
            if (!TextUtils.isEmpty(loginDataStr)) {
                SecureStorage.getInstance().save("POWER_MODE_TOKEN", loginDataStr);
            }

        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    @Nullable
    public JSONObject loadFromStorage() {
        try {
            return SecureStorage.getInstance().getJson("POWER_MODE_TOKEN");

        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
            return null;
        }
    }

    public void clearStorage() {
        try {
            SecureStorage.getInstance().delete("POWER_MODE_TOKEN");
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public long getLoginTime() {
        return this.loginTime;
    }

    /**
     * Milliseconds since parseLogin ran, by the device clock.
     */
    public long getSessionAge() {
        return System.currentTimeMillis() - this.loginElapsedBase;
    }

    public UserRole getRole() {
        return this.role;
    }

    /**
     * Only SUPER_ADMIN and CONTENT_EDITOR count; ADMIN and PUBLISHER return false.
     */
    public boolean isAdmin() {
        return this.role.equals(UserRole.SUPER_ADMIN) || this.role.equals(UserRole.CONTENT_EDITOR);
    }

    /**
     * Unrecognized role strings map to UNKNOWN.
     */
    @NonNull
    private UserRole parseRole(String roleStr) {
        switch (roleStr) {
            case "":
            case "superAdmin":
                return UserRole.SUPER_ADMIN;
            case "publisher":
                return UserRole.PUBLISHER;
            case "admin":
                return UserRole.ADMIN;
            case "contentEditor":
                return UserRole.CONTENT_EDITOR;
            default:
                return UserRole.UNKNOWN;
        }
    }

    /**
     * Each label mirrors the string parseRole matches for that role, except UNKNOWN, which no
     * string produces directly.
     */
    public enum UserRole {
        ADMIN("admin"), PUBLISHER("publisher"), CONTENT_EDITOR("contentEditor"), SUPER_ADMIN("superAdmin"), UNKNOWN("unknown");

        private final String label;

        private UserRole(String label) {
            this.label = label;
        }
    }

}
