/*
 * Android bound service that passes HTTP requests to a single HttpManager created with the service
 * and kept for its lifetime. A client binds, receives the LocalBinder, calls getService() to reach
 * this instance, then calls one of the three send methods. Each send method forwards its arguments
 * unchanged to the matching HttpManager method.
 */
package abbi.io.abbisdk.http;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;
import abbi.io.abbisdk.HttpRequestCallback;
import abbi.io.abbisdk.HttpManager;
import abbi.io.abbisdk.AbbiLogger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.URL;

import org.json.JSONObject;

public class ABHttpService extends Service {

    private String tag = "ABHttpService";
    private IBinder binder = new ABHttpService.LocalBinder();
    private HttpManager httpManager = new HttpManager();

    public ABHttpService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AbbiLogger.log("===ABHttpService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again after all have
        // unbound.
        return false;
    }

    public void sendRequest(URL url, JSONObject jsonObject,boolean postMethod, HttpRequestCallback httpRequestCallback) {


        this.httpManager.sendRequest(url, jsonObject, postMethod, httpRequestCallback);

    }

    public void sendRequestRetry(URL url, JSONObject jsonObject,boolean postMethod, HttpRequestCallback httpRequestCallback) {


        this.httpManager.sendRequestRetry(url, jsonObject, postMethod, httpRequestCallback);

    }

    public void sendRequestQueued(URL url, JSONObject jsonObject, boolean postMethod, HttpRequestCallback httpRequestCallback) {


        this.httpManager.sendRequestQueued(url, jsonObject, postMethod, httpRequestCallback);

    }

    /**
     * Hands out the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ABHttpService getService() {
            return ABHttpService.this;
        }
    }
}
