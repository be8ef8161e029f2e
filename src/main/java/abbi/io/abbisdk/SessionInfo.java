/*
 * Keeps process-wide static session state: the app and user ids, the simulate and default mode
 * flags, a fetch interval, and a cached Base64 form of the ids.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.util.Base64;

public class SessionInfo {

    /**
     * Both ids are "-1" until setIds is called.
     */
    private static String appId = "-1";
    private static String userId = "-1";
    @Nullable
    private static String encodedIds = null;
    private static boolean simulateMode = false;
    private static boolean defaultMode = true;
    private static long fetchInterval = 1800L;

    /**
     * Drops the cached encoding so the next getEncodedIds call encodes the new pair.
     */
    public static void setIds(String app, String user) {
        appId = app;
        userId = user;
        encodedIds = null;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getUserId() {
        return userId;

    }

    public static void setSimulateMode(boolean enable) {
        // AdConfig sets this to true for app type 11.
        simulateMode = enable;
    }

    public static boolean isSimulateMode() {
        return simulateMode;
    }

    public static void setDefaultMode(boolean enable) {
        defaultMode = enable;
    }

    public static boolean isDefaultMode() {
        return defaultMode;
    }

    public static void setFetchInterval(long value) {
        fetchInterval = value;
    }

    public static long getFetchInterval() {
        return fetchInterval;
    }

    @Nullable
    public static String getEncodedIds() {

        // Encodes "appId;userId" as UTF-8 and then as Base64 with no line breaks, so app "7" and
        // user "u" encode the string "7;u". The result is cached until setIds; if encoding fails
        // it stays null and the next call tries again.
        if (encodedIds == null) {
            try {
                final String str = getAppId() + ';' + getUserId();
                encodedIds = Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }
        return encodedIds;
    }

}
