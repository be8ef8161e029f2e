package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by SdkManager.start for ACTION_CONFIGURATION_CHANGED. Passes each change (rotation,
 * locale, screen size) to the SDK's listeners through the broadcast bus.
 */
public class ConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("Configuration changed");
        // The event carries no data, so listeners learn only that the configuration changed, not
        // what changed.
        BroadcastBus.getInstance().dispatch(BroadcastBus.BUS_KEY_CONFIGURATION_CHANGED, null);
    }
}
