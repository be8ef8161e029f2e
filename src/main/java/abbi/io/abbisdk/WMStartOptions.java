package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines options for the SDK to use when starting
 */
public class WMStartOptions {
    /**
     * Each constructor sets the key, the secret and exactly one of mApp or mActivity. Every other
     * option stays at its default until set.
     */
    private String mAppKey;
    private String mAppSecret;
    /**
     * The application, activity and listener are held weakly, so this object never keeps them
     * alive. Their getters return null once they are collected.
     */
    @Nullable
    private WeakReference<Application> mApp;
    @Nullable
    private WeakReference<Activity> mActivity;
    @Nullable
    private String mProxyGatewayURL;
    /**
     * When setProxyGatewayMode is never called, the proxy gateway mode is ALL.
     */
    @NonNull
    private WMProxyOptionMode mProxyGatewayMode = WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL;
    @Nullable
    private String mSelfHostedURL;
    @Nullable
    private WeakReference<ABBI.WMCampaignInfoListener> mCampaignInfoListener;
    @Nullable
    private List<String> mEventFilters;
    /**
     * Boxed on purpose: null means "not set", which callers can tell apart from an explicit false
     * or zero. There is no way to reset these to null once set.
     */
    @Nullable
    private Boolean mIsAutomationEnabled = null;
    /**
     * A primitive, so it is false unless set.
     */
    private boolean mAcceptSelfSignedCertificate = false;
    @Nullable
    private Boolean mIsPowerModeEnabled = null;
    @Nullable
    private Long mSessionTimeout = null;
    @Nullable
    private String mLanguage;
    @Nullable
    private String mUserId;
    @Nullable
    private ABBIFlags mApplicationType;

    /**
     * Initialize an options object for the ABBI SDK
     *
     * @param apiKey       The ID of your solution
     * @param apiSecret    The API secret for your solution
     * @param application  The application running the ABBI SDK
     */
    public WMStartOptions(@NonNull String apiKey, @NonNull String apiSecret, @NonNull Application application) {
        mAppKey = apiKey;
        mAppSecret = apiSecret;
        // mActivity stays null, so getActivity always returns null for options built this way.
        mApp = new WeakReference<>(application);
    }

    /**
     * Sets the application type that the framework is running
     *
     * @param applicationType Framework the application is running in
     */

    public void setApplicationType(@NonNull ABBIFlags applicationType) {
        this.mApplicationType = applicationType;
    }

    /**
     * Gets the ABBI Flag for the application type
     * @return The application type, or null if not set
     */
    public @Nullable
    ABBIFlags getApplicationType() {
        return mApplicationType;
    }



    /**
     * Initialize an options object for the ABBI SDK
     *
     * @param apiKey    The ID of your solution
     * @param apiSecret The API secret for your solution
     * @param activity  The activity running the ABBI SDK
     */
    public WMStartOptions(@NonNull String apiKey, @NonNull String apiSecret, @NonNull Activity activity) {
        mAppKey = apiKey;
        mAppSecret = apiSecret;
        // mApp stays null, so getApp always returns null for options built this way.
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Return the API key for the current solution.
     *
     * @return The current API key
     */
    public String getAppKey() {
        return mAppKey;
    }

    /**
     * Return the API secret for the current solution.
     *
     * @return The current API secret
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Return the application object for the current solution.
     *
     * @return The application object for the current solution
     */
    public @Nullable
    Application getApp() {
        // Returns null if built from an Activity, or if the Application has been garbage
        // collected.
        if (mApp != null) {
            return mApp.get();
        }
        return null;
    }


    /**
     * Return the activity for the current solution.
     *
     * @return The activity for the current solution
     */
    public @Nullable
    Activity getActivity() {
        // Returns null if built from an Application, or if the Activity has been garbage
        // collected.
        if (mActivity != null) {
            return mActivity.get();
        }
        return null;
    }


    /**
     * Return the Proxy Gateway url (if set)
     *
     * @return The proxy gateway url
     */
    public @Nullable
    String getProxyGatewayURL() {
        return mProxyGatewayURL;
    }

    /**
     * Set the proxy gateway url for the SDK to use
     *
     * @param url URL to the gateway
     */
    public void setProxyGatewayURL(@NonNull String url) {
        mProxyGatewayURL = url;
    }

    /**
     * Set how the proxy gateway will be used
     *
     * @param proxyMode Mode to handle how the proxy gateway will be used
     */
    public void setProxyGatewayMode(@NonNull WMProxyOptionMode proxyMode) {
        mProxyGatewayMode = proxyMode;
    }

    /**
     * Returns the current state of the ProxyGateway Mode
     *
     * @return Current state of the ProxyGateway mode
     */
    public @NonNull
    WMProxyOptionMode getProxyGatewayMode() {
        return mProxyGatewayMode;
    }

    /**
     * Returns the self hosted server URL (if set)
     *
     * @return The self hosted server URL, or null
     */
    public @Nullable
    String getSelfHostedURL() {
        return mSelfHostedURL;
    }

    /**
     * Set the URL that the ABBI SDK must use as the server.
     *
     * @param url Set the url that the SDK will be using
     */
    public void setSelfHostedURL(@NonNull String url) {
        mSelfHostedURL = url;
    }


    /**
     * Gets the campaign info listener that receives callbacks when campaigns are shown/dismissed using the SDK
     *
     * @return Current object that will receive callbacks when campaigns are displayed and dismissed
     */
    public @Nullable
    ABBI.WMCampaignInfoListener getCampaignInfoListener() {
        if (mCampaignInfoListener != null) {
            return mCampaignInfoListener.get();
        }
        return null;
    }

    /**
     * Sets listener to be informed when campaigns are shown/dismissed using the ABBI SDK
     *
     * @param listener Listener that will receive callbacks when campaigns are displayed and dismissed
     */
    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener listener) {
        // Only a weak reference is kept. A listener the caller does not hold elsewhere, such as an
        // inline anonymous class, can be collected, and then the getter returns null. Passing null
        // also makes the getter return null.
        mCampaignInfoListener = new WeakReference<>(listener);
    }


    /**
     * Gets the event filters currently set
     *
     * @return List of event keys that will be filtered from being sent to the server. Can be null
     */
    public @Nullable
    List<String> getEventFilters() {
        // Returns the internal copy itself, so changes made through this list do change the
        // options.
        return mEventFilters;
    }

    /**
     * Set which events will be filtered before they are sent to the server
     *
     * @param eventsFilters List of event keys that will be filtered from being sent to the server
     */
    public void setEventFilters(@NonNull List<String> eventsFilters) {
        // The list is copied, so later changes to the caller's list have no effect here. A null
        // argument throws NullPointerException.
        mEventFilters = new ArrayList<>(eventsFilters);
    }

    /**
     * Set whether the SDK will start in automation mode or not
     *
     * @param isAutomation Flag to say whether the SDK will start in automation mode or not
     */
    public void setAutomationEnabled(boolean isAutomation) {
        mIsAutomationEnabled = isAutomation;
    }

    /**
     * Returns the automation setting
     *
     * @return Flag to say whether the SDK will start in automation mode or not. Null when not set.
     */
    public @Nullable
    Boolean getAutomationEnabled() {
        return mIsAutomationEnabled;
    }

    /**
     * Set whether the SDK will accept self-signed certificates
     *
     * @param shouldAccept Flag to set whether self-signed certificates are accepted
     */
    public void setAcceptSelfSignedCertificate(boolean shouldAccept) {
        mAcceptSelfSignedCertificate = shouldAccept;
    }

    /**
     * Return if the SDK should accept self-signed certificates
     *
     * @return Flag for whether self-signed certificates are accepted
     */
    public boolean shouldAcceptSelfSignedCertificate() {
        return mAcceptSelfSignedCertificate;
    }

    /**
     * Set whether the session will be set up in Power Mode
     *
     * @param isPowerModeEnabled Flag to say whether the session will be in Power Mode
     */
    public void setPowerModeEnabled(boolean isPowerModeEnabled) {
        mIsPowerModeEnabled = isPowerModeEnabled;
    }

    /**
     * Returns if the session is set to be in Power Mode
     *
     * @return Flag for the SDK to be in Power Mode during a session. Null when not set.
     */
    public @Nullable
    Boolean isPowerModeEnabled() {
        return mIsPowerModeEnabled;
    }

    /**
     * Set the session timeout that the SDK will use.
     *
     * @param timeoutMillis The timeout time in milliseconds
     */
    public void setSessionTimeout(long timeoutMillis) {
        // The value is in milliseconds; for example, 30 minutes is 1800000. After this call the
        // getter never returns null.
        mSessionTimeout = timeoutMillis;
    }

    /**
     * Returns the timeout value set for the session
     *
     * @return Timeout length in milliseconds, or null if nothing is set
     */
    public @Nullable
    Long getSessionTimeout() {
        return mSessionTimeout;
    }

    /**
     * Getter for the language value
     *
     * @return The language value. Null if not set
     */
    public @Nullable
    String getLanguage() {
        return mLanguage;
    }

    /**
     * Can be used to set the language to be used during a session.
     *
     * @param language The language used in this app using the ISO 639 (2-letter) specification.
     */
    public void setLanguage(@NonNull String language) {
        mLanguage = language;
    }

    /**
     * Returns the user id set, or null if there is none set.
     *
     * @return UserId, or null
     */
    public @Nullable
    String getUserId() {
        return mUserId;
    }

    /**
     * Sets the UserID for the session
     *
     * @param userID ID of the current user
     */
    public void setUserId(@NonNull String userID) {
        mUserId = userID;
    }
}
