/*
 * Sends Power Mode analytics events to the stats server through one shared instance that is
 * created on first use. sendEvent starts from the user data JSON and adds the stored Power Mode
 * username, login time, session age, bubble position and event type. It then merges in any extra
 * fields and posts the result to the stats base URL plus "pm_events". The request's outcome is
 * only logged.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeEvents {

    @Nullable
    private static PowerModeEvents instance;
    @NonNull
    private AbbiApiClient apiClient;

    private PowerModeEvents() {
        apiClient = new AbbiApiClient();
    }

    @NonNull
    public static PowerModeEvents getInstance() {
        if (instance == null)
            instance = new PowerModeEvents();
        return instance;
    }

    public void sendEvent(String event, @NonNull ComponentHolder componentHolder, @Nullable JSONObject jsonObject) {
        // Events named in the excluded activities list are dropped, but only once app data is
        // present; before that, every event is sent.
        if (SdkManager.getInstance().getAppData() != null && SdkManager.getInstance().getExcludedActivities().contains(event))
            return;

        JSONObject payload = UserData.getInstance().toJson();

        try {
            String username = SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME");
            if(!TextUtils.isEmpty(username)) {
                payload.put("username", username);
            }

            payload.put("pm_login_ts", componentHolder.getTracker().getLoginTime());
            payload.put("pm_session_duration", componentHolder.getTracker().getSessionAge());
            Point bubblePoint = componentHolder.hasCache() ? componentHolder.getCache().getBubbleCenter() : null;
            if (bubblePoint != null) {
                payload.put("pm_bbl_pos_x", bubblePoint.x);
                payload.put("pm_bbl_pos_y", bubblePoint.y);
            }
            payload.put("type", event);

            // Caller fields are copied last, so a key such as "type" in jsonObject overwrites the
            // value set above.
            if (jsonObject != null) {
                for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    payload.put(key, jsonObject.opt(key));
                }
            }
        } catch (Exception e) {
            // A JSON error is logged and the request still goes out with whatever fields were
            // added before it.
            Logger.logError(e.toString());
        }

        String endpoint = apiClient.getStatsBaseUrl() + "pm_events";

        apiClient.sendPostToStats(payload, endpoint, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.logDebug("PowerMode event sent successfully");
            }

            @Override
            public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                Logger.logError("sendPowerModeEvent FAILED");
            }
        });

    }

}
