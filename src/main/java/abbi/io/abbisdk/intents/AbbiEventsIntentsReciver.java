/*
 * Broadcast receiver that turns external intents into tracked events. It parses the JSON string in
 * the "abbi.intent.data" extra and forwards only the four promo types to EventTracker. Other types
 * are ignored, and any failure, such as a missing extra, bad JSON or no "type" key, is caught and
 * logged.
 */
package abbi.io.abbisdk.intents;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.EventTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class AbbiEventsIntentsReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String eventData = intent.getStringExtra("abbi.intent.data");
            JSONObject jsonObjectData = new JSONObject(eventData);
            Logger.logDebug("===onReceive external intent event  : " + jsonObjectData);
            String eventType = jsonObjectData.getString("type");
            switch (eventType){
                case "promo_imp":
                case "promo_clk":
                case "promo_req":
                case "promo_req_failed":
                    // The type is uppercased with Locale.ROOT to form the enum name, e.g.
                    // "promo_req_failed" gives PROMO_REQ_FAILED, unaffected by device-locale
                    // casing rules.
                    EventTracker.getInstance().sendEvent(EventTracker.EventType.valueOf(eventType.toUpperCase(Locale.ROOT)), jsonObjectData);
                    break;
            }



        } catch (Exception e) {
            Logger.logError("===ERR Failed process Intent , err " + e.getLocalizedMessage());
        }
    }

}
