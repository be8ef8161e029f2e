/*
 * Starts the local-notification heartbeat each time the service is started. onStartCommand sets
 * the battery-control flag to true in the SDK preferences, registers the application with ABBI,
 * asks the periodic task receiver to schedule its next alarm, and gets the NotificationScheduler
 * tied to that receiver. The receiver clears the same flag on low battery and reads it before
 * scheduling, so starting the service turns the heartbeat back on. The service is sticky and
 * cannot be bound.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AbbiLogger;
import abbi.io.abbisdk.NotificationScheduler;
import abbi.io.abbisdk.SdkConstants;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class ABLocalNotificationsBackgroundService extends Service {

    ABLocalNotificationsPeriodicTaskReceiver periodicTaskReceiver = new ABLocalNotificationsPeriodicTaskReceiver();
    NotificationScheduler notificationScheduler;

    private final long minimumDelay = (long)1;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        AbbiLogger.log("===ABLocalNotificationsBackgroundService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                SdkConstants.PREFS_NAME, 0);
        // The flag must be true before the restart call below, because
        // restartPeriodicTaskHeartBeat2 schedules nothing while it is false.
        prefs.edit()
                .putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true)
                .apply();

        // The scheduler below is built from the context returned by ABBI.getApp(), so the
        // application is registered first.
        ABBI.setApp(getApplication());
        periodicTaskReceiver.restartPeriodicTaskHeartBeat2(getApplication());
        notificationScheduler = NotificationScheduler.getInstance(ABBI.getApp().getApplicationContext(), periodicTaskReceiver);

        // START_STICKY asks the system to recreate the service if it is killed. The intent may
        // then be null, and this method only passes it on to super.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
