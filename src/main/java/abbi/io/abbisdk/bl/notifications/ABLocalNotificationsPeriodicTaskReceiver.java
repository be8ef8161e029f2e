/*
 * Runs a one-shot alarm loop that regularly hands stored promotion data to LocalNotificationMgr.
 * restartPeriodicTaskHeartBeat2 schedules one wakeup broadcast heartBeatIntervalMillis from now.
 * It does not schedule when the battery flag in the SDK preferences is false, or when a
 * FLAG_NO_CREATE lookup finds an existing PendingIntent. When that broadcast arrives, onReceive
 * calls doPeriodicTask2, which reads the promotions JSON and re-arms the alarm, or cancels it when
 * the JSON is empty. Battery low and okay broadcasts flip the shared flag and stop or restart the
 * loop; the background service also sets that flag when it starts the loop.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.AbbiLogger;
import abbi.io.abbisdk.LocalNotificationMgr;
import abbi.io.abbisdk.SdkConstants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

public class ABLocalNotificationsPeriodicTaskReceiver extends BroadcastReceiver {

    /**
     * Delay between heartbeats: 45 * 1000 = 45000 ms. The field is static, so a change affects the
     * next scheduling by every instance.
     */
    public static long heartBeatIntervalMillis = 45 * 1000;
    /**
     * Holds 0 before the first restart, then the wall-clock time of the latest restart, and -1
     * after doPeriodicTask2 stops the loop for lack of data.
     */
    public long lastHeartBeat = 0;

    public ABLocalNotificationsPeriodicTaskReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            AbbiLogger.logWithLevel("===ABLocalNotificationsPeriodicTaskReceiver : " + intent.getAction(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), 4);
            // Broadcasts with a null or empty action are ignored.
            if(intent.getAction() != null && !"".equals(intent.getAction())){

                SharedPreferences prefs = context.getSharedPreferences(SdkConstants.PREFS_NAME, 0);
                // Low battery clears the flag before cancelling. A heartbeat that still arrives
                // afterwards then fails the isBatteryOk check and does not re-arm.
                if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW)){
                    prefs.edit()
                            .putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", false)
                            .apply();

                    stopPeriodicTaskHeartBeat(context);

                }else if(intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)){
                    prefs.edit()
                            .putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true)
                            .apply();

                    restartPeriodicTaskHeartBeat2(context);

                }else if(intent.getAction().equals("abbi.io.app.PERIODIC_TASK_HEART_BEAT")){
                    doPeriodicTask2(context);
                }
            }
        }
        catch (Exception e){
            // Exceptions are logged at level 6 and not rethrown.
            AbbiLogger.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), 6);
        }
    }

    private void doPeriodicTask2(final Context context){
        try{
            SharedPreferences prefs = context.getSharedPreferences(SdkConstants.PREFS_NAME, 0);

            // A missing key falls back to "{}", which parses to an empty object and stops the loop
            // below.
            String jsonEventsArrayAsString = prefs.getString("abbi.io.local_notifications.promotions", "{}");
            // A malformed string throws here. The catch only logs, so no new alarm is set on this
            // path.
            JSONObject data = new JSONObject(jsonEventsArrayAsString);

            AbbiLogger.log("===ABLocalNotificationMgr : doPeriodicTask() , data size [" + data.length() + "]", LocalNotificationMgr.class.getName());

            // An empty object (no keys) marks the loop stopped with -1 and cancels the alarm.
            // Nothing polls again until restartPeriodicTaskHeartBeat2 is called from elsewhere.
            if(data == null || data.length() == 0){
                lastHeartBeat = -1;
                stopPeriodicTaskHeartBeat(context);
            }
            else{
                // The alarm is one-shot, not repeating, so each non-empty run must re-arm it after
                // handing the data on. Without the restart the loop ends here.
                LocalNotificationMgr.getInstance(context.getApplicationContext()).handlePromotions(data);

                restartPeriodicTaskHeartBeat2(context);
            }
        }
        catch (Exception e){
            AbbiLogger.logException(e);
            AbbiLogger.logWithLevel("==ERR Failed to onStartCommand.run " + e.getLocalizedMessage(), getClass().getName(), 6);
        }

    }

    public void restartPeriodicTaskHeartBeat2(Context context) {

        try{
            // Recorded even when the checks below schedule nothing.
            lastHeartBeat = System.currentTimeMillis();

            SharedPreferences prefs = context.getSharedPreferences(SdkConstants.PREFS_NAME, 0);
            // A missing flag counts as true, so the heartbeat runs until a low-battery broadcast
            // clears the flag.
            boolean isBatteryOk = prefs.getBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true);
            final Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only looks
            // one up. The lookup uses the intent before its action is set.
            boolean isAlarmUp = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_NO_CREATE) != null;
            AbbiLogger.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , isAlarmUp [" + isAlarmUp + "] , isBatteryOk [" + isBatteryOk + "]", LocalNotificationMgr.class.getName());

            if(isBatteryOk && !isAlarmUp){

                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // This action must match the one onReceive tests and the one
                // stopPeriodicTaskHeartBeat cancels, because intents that differ in action resolve
                // to different PendingIntents.
                intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");

                PendingIntent serviceIntent = PendingIntent
                        .getBroadcast(context, 0, intent, 0);

                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. set() fires once,
                // for example at the current elapsed time + 45000 ms.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + heartBeatIntervalMillis,
                        serviceIntent);

                AbbiLogger.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , alarm schedule !!", LocalNotificationMgr.class.getName());

            }

        }
        catch (Exception e){
            AbbiLogger.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), 6);
        }


    }

    /**
     * Rebuilds the same component, action and request code 0 as the scheduled alarm, so the
     * PendingIntent matches and cancel removes that alarm. Being static, it can be called without
     * a receiver instance.
     */
    public static void stopPeriodicTaskHeartBeat(Context context)
    {
        try{

            AbbiLogger.log("===ABLocalNotificationsPeriodicTaskReceiver : stop", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");

            PendingIntent serviceIntent = PendingIntent
                    .getBroadcast(context, 0,
                            intent, 0);

            mgr.cancel(serviceIntent);

        }
        catch (Exception e){
            AbbiLogger.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), 6);
        }

    }
}
