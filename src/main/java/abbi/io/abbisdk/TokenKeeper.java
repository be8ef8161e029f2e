/*
 * Each time the app returns to the foreground while a session is active, reads the login data that
 * UserSession saved under POWER_MODE_TOKEN and asks PromotionService whether its token is still
 * valid. A failed check is broadcast as BUS_KEY_TOKEN_EXPIRED. Listening starts in the
 * constructor.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

public class TokenKeeper implements BroadcastBus.BroadcastListener {

    public TokenKeeper() {
        BroadcastBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    @Override
    public void onBroadcast(String key, Bundle data) {
        if ("walkme.sdk.IS_APP_FOREGROUND".equals(key)) {
            try {
                // A null bundle or a storage error throws inside the try and is only logged.
                if (data.getBoolean("walkme.sdk.IS_APP_FOREGROUND") && SessionStateManager.getInstance().isActive()) {
                    JSONObject session = SecureStorage.getInstance().getJson("POWER_MODE_TOKEN");
                    if (session != null) {
                        this.checkTokenAlive(session.optString("token"));
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    private void checkTokenAlive(String token) {
        PromotionService promotionService = new PromotionService();
        promotionService.checkWhoAmI(new PromotionService.AuthCallback() {
            @Override
            public void onWhoAmISuccess() {
                Logger.logDebug("Token is alive!");
            }

            @Override
            public void onWhoAmIFailure() {
                // Dispatched with no data; nothing is removed from storage here.
                BroadcastBus.getInstance().dispatch("BUS_KEY_TOKEN_EXPIRED", null);
            }
        }, token);
    }
}
