package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Static entry point for the SDK. Every method here only forwards to SdkCore and keeps no state of
 * its own.
 */
public class ABBI {
    /**
     * Interface definition for callbacks to be invoked when a WM campaign is presented or dismissed
     */
    public interface WMCampaignInfoListener {
        /**
         * Called when a campaign is presented on the device
         *
         * @param campaignInfo {@link WMCampaignInfo} object describing the campaign
         */
        void onCampaignPresented(WMCampaignInfo campaignInfo);

        /**
         * Called when a campaign is dismissed from the device
         *
         * @param campaignInfo {@link WMCampaignInfo} object describing the campaign
         */
        void onCampaignDismissed(WMCampaignInfo campaignInfo);
    }

    /**
     * Nullable because there may be no application yet, for example before setApp or a start call
     * has supplied one.
     */
    @Nullable
    public static Application getApp() {
        // SdkCore holds the value, so this returns the same object that setApp or a start call
        // gave it.
        return SdkCore.getApplication();
    }

    /**
     * Synchronized so that two concurrent calls cannot both see null and both set it. The first
     * context passed wins, and later calls are ignored while an application is held.
     */
    public synchronized static void setApp(Context context) {
        if (SdkCore.getApplication() == null) {
            SdkCore.setApplication(context);
        }
    }

    /**
     * Start the SDK after setting the necessary API key and API secret.
     *
     * @param apiKey    The Account ID for your solution
     * @param apiSecret The API secret for your solution (PRIVATE)
     * @param app       The application that the SDK will be running in
     */
    public static void start(String apiKey, String apiSecret, Application app) {
        // A null third argument does not compile without a cast, because it matches both this
        // Application overload and the Activity overload.
        SdkCore.startSdk(apiKey, apiSecret, app);
    }

    /**
     * Start the SDK after setting the necessary API key and API secret.
     *
     * @param apiKey    The Account ID for your solution
     * @param apiSecret The API secret for your solution (PRIVATE)
     * @param activity  The activity that the SDK will be running on
     */
    public static void start(String apiKey, String apiSecret, Activity activity) {
        SdkCore.startWithActivity(apiKey, apiSecret, activity);
    }

    /**
     * Start the SDK after applying the given flag.
     *
     * @param apiKey    The Account ID for your solution
     * @param apiSecret The API secret for your solution (PRIVATE)
     * @param flags     The flag to apply before starting
     * @param app       The application that the SDK will be running in
     */
    public static void start(String apiKey, String apiSecret, ABBIFlags flags, Application app) {
        // The flag is applied before the SDK starts so that startup already sees it. A null flags
        // argument throws NullPointerException here, before anything is started.
        SdkCore.handleDebugCode(flags.getValue());
        SdkCore.startSdk(apiKey, apiSecret, app);
    }

    /**
     * Start the SDK with an additional string value.
     *
     * @param apiKey    The Account ID for your solution
     * @param apiSecret The API secret for your solution (PRIVATE)
     * @param extra     Additional value passed to the SDK on start
     * @param app       The application that the SDK will be running in
     */
    public static void start(String apiKey, String apiSecret, String extra, Application app) {
        // A null extra does not compile without a cast, because it matches both this overload and
        // the ABBIFlags overload.
        SdkCore.startWithApplicationId(apiKey, apiSecret, extra, app);
    }

    /**
     * Start the SDK with the given options.
     *
     * @param options  The options that the ABBI SDK should start with.
     */
    public static void start(WMStartOptions options) {
        SdkCore.startWithOptions(options);
    }

    /**
     * Restart the SDK to start a new session.
     */
    public static void restart() {
        SdkCore.restart(true);
    }

    /**
     * Stop the SDK.
     */
    public static void stop() {
        SdkCore.stop();
    }

    /**
     * Use this method to add/edit a user property.
     *
     * @param key         Key name of the user property
     * @param value       Value for the key/property being set
     */
    public static void setUserAttribute(String key, @Nullable Object value) {
        SdkCore.setUserAttribute(key, value);
    }

    /**
     * Use this method to add/edit multiple user properties in one go.
     *
     * @param userProperties Map of user properties to be added/edited
     */
    public static void setUserAttributes(Map<String, Object> userProperties) {
        SdkCore.setUserAttributes(userProperties);
    }

    /**
     * Use this method to add/edit a private user attribute.
     * @param key Key name of the user property
     * @param value Value for the key/property being set
     */
    public static void setPrivateUserAttribute(String key, Object value) {
        SdkCore.setPrivateUserAttribute(key, value);
    }

    /**
     * Use this method to add/edit multiple private user attributes in one go.
     * @param userProperties Map of private user attributes to be added/edited
     */
    public static void setPrivateUserAttributes(Map<String, Object> userProperties) {
        SdkCore.setPrivateUserAttributes(userProperties);
    }

    /**
     * Use this method to delete all private user attributes.
     */
    public static void clearPrivateUserAttributes() {
        SdkCore.clearPrivateAttributes();
    }

    /**
     * Send the goal that corresponds with the campaign
     *
     * @param goal       Name of the goal to be sent
     * @param attributes Any additional information that needs to be associated with the goal
     */
    public static void sendGoal(String goal, Map attributes) {
        // Every goal sent through this method carries the fixed "API" argument.
        SdkCore.sendGoal(goal, attributes, "API");
    }

    /**
     * Trigger the campaign corresponding with the view name provided.
     *
     * @param strViewName Name of the view that needs to be displayed
     */
    public static void trigger(String strViewName) {
        SdkCore.trigger(strViewName);
    }

    /**
     * Trigger a campaign together with a link.
     *
     * @param campaignId Identifier of the campaign
     * @param link       Link passed along with the trigger
     */
    public static void trigger(String campaignId, String link) {
        // Unlike the one-argument trigger, the first argument here is a campaign identifier, not a
        // view name.
        SdkCore.triggerWithLink(campaignId, link);
    }

    /**
     * Set flags to alter the behaviour of the SDK by passing in an integer value
     *
     * @param flag Integer value representative of the flags that need to be set
     */
    public static void setFlag(int flag) {
        // This is the same path start uses for an ABBIFlags value. Passing
        // ABBI_APP_HYBRID.getValue(), which is 1578, here is equivalent.
        SdkCore.handleDebugCode(flag);
    }

    /**
     * Sets listener to be informed when campaigns are shown/dismissed using the ABBI SDK
     *
     * @param listener Listener that will receive callbacks when campaigns are displayed and dismissed
     */
    public static void setCampaignInfoListener(WMCampaignInfoListener listener) {
        SdkCore.setCampaignInfoListener(listener);
    }

    /**
     * Sets the UserID for the current session.
     *
     * @param userId ID of the current user
     */
    public static void setUserId(String userId) {
        SdkCore.setUserId(userId);
    }

    /**
     * Set which events will be filtered before they are sent to the server
     *
     * @param eventsFilter List of event keys that will be filtered from being sent to the server
     */
    public static void setEventsFilter(List<String> eventsFilter) {
        SdkCore.setEventFilters(eventsFilter);
    }

    /**
     * Sets the screen id.
     *
     * @param screenId The identifier for the screen to be used in ABBI.
     */
    public static void setScreenID(String screenId) {
        SdkCore.setScreenId(screenId);
    }

    /**
     * Can be used to set the language to be used during a session.
     *
     * @param language The language used in this app using the ISO 639 (2-letter) specification.
     */
    public static void setLanguage(String language) {
        // The two-letter ISO 639 format is only documented. The value is passed on without any
        // check here.
        SdkCore.setLanguage(language);
    }

    /**
     * Immediately dismiss the campaign in presentation.
     */
    public static void dismissCampaign() {
        SdkCore.dismissCampaign();
    }

}
