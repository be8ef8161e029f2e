/*
 * Loads the current user's record from the Salesforce Mobile SDK, reaching every SDK class and
 * method by reflection by name. `load` builds a query for the requested fields plus the user id,
 * sends it synchronously on a new background thread, and passes the first returned record to
 * `handleResult`. When there are no records or an exception occurs, it calls `handleFailure`. Each
 * helper logs its own exceptions and returns null or an empty string, so a failed lookup surfaces
 * later as an exception in the runnable and ends in `handleFailure`.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceUserFetcher extends QueryTask {

    public SalesforceUserFetcher(String[] fields, TaskCallback callback){
        super(fields, callback);
    }

    @Override
    protected boolean hasRestClient() {
        Object client = null;
        try {
            client = getRestClient();
        }
        catch (Exception e) {
            Logger.log( e.getMessage());
        }
        return client!=null;
    }

    @Override
    public void load() {
        // The query, including the user-id lookup, is built on the caller's thread before the
        // background thread starts.
        final String query = buildUserQuery(fields);
        // A new thread is started on every load and quits once its query has been handled.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the request or client is null, the following `getClass` call throws, and
                    // the catch below turns that into `handleFailure`.
                    Object restRequest = createQueryRequest(query);
                    Object client = getRestClient();
                    // `getMethod` needs the exact parameter type, so `sendSync` is looked up by
                    // the request's runtime class.
                    Method sendSync = client.getClass().getMethod("sendSync", restRequest.getClass() );
                    Object response = sendSync.invoke(client, restRequest);

                    Method asJSONObject = response.getClass().getMethod("asJSONObject");
                    JSONObject responseJson = (JSONObject) asJSONObject.invoke(response);
                    JSONArray records = responseJson.optJSONArray("records");
                    // Only the first record is used; a missing or empty `records` array counts as
                    // a failure.
                    if(records!=null && records.length()>0) {
                        JSONObject userJson = records.getJSONObject(0);
                        SalesforceUserFetcher.this.handleResult(userJson);
                    }
                    else handleFailure();
                }
                catch (Exception e) {
                    Logger.log(e.getMessage());
                    handleFailure();
                }
                finally {
                    // The thread quits in `finally`, so it ends on success, on an empty result and
                    // on an exception alike.
                    handlerThread.quit();
                }
            }
        });
    }

    /**
     * Returns null when the request class or method cannot be found or the call fails.
     */
    private Object createQueryRequest(String query){
        Object restRequest = null;
        try {
            String apiVersion = getApiVersion();
            Class  restRequestClass = Class.forName("com.salesforce.androidsdk.rest.RestRequest");
            Method getRequestForQuery = restRequestClass.getMethod("getRequestForQuery", String.class, String.class );
            // `getRequestForQuery` is static, so the invoke target is null.
            restRequest = getRequestForQuery.invoke(null, apiVersion, query);

        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }
        return restRequest;
    }

    private String getApiVersion(){
        // Stays empty when the version lookup fails, and that empty value is still passed on to
        // the request.
        String apiVersion = "";
        try {
            Context context = AppSessionManager.getInstance().getCurrentActivity();
            Class apiClass = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
            Method getVersionNumber = apiClass.getMethod("getVersionNumber", Context.class);
            apiVersion = (String) getVersionNumber.invoke(null, context);
        }
        catch (Exception e) {
            Logger.log(e.getMessage());
        }
        return  apiVersion;
    }

    private Object getRestClient() {
        Object client = null;
        try {
            Object sdkManager = getSdkManager();
            Method getClientManager = sdkManager.getClass().getMethod("getClientManager");
            Object clientManager = getClientManager.invoke(sdkManager);
            Method peekRestClient = clientManager.getClass().getMethod("peekRestClient");
            client = peekRestClient.invoke(clientManager);
        }
        catch (Exception e) {
            Logger.log( e.getMessage());
        }
        return client;
    }

    /**
     * Example: fields {"Name", "id", "", "Email"} give "SELECT ID, Name, Email FROM User WHERE
     * id='…'"; ID is always first, and empty keys or "id" in any case are skipped. `attributes`
     * must not be null, and a null user id is written into the query as the text null.
     */
    private String buildUserQuery(String[] attributes){
        String query = "SELECT ID";
        for (String key: attributes){
            if(!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("id"))
                query += ", "+key;
        }
        query += " FROM User WHERE id='" + this.getUserId()+"'";
        return query;
    }

    private String getUserId(){
        String userId = null;
        try {
            Object sdkManager = getSdkManager();
            Method getUserAccountManager = sdkManager.getClass().getMethod("getUserAccountManager");
            Object uam = getUserAccountManager.invoke(sdkManager);
            Method getCurrentUser = uam.getClass().getMethod("getCurrentUser");
            Object usr =  getCurrentUser.invoke(uam);
            Method getUserId = usr.getClass().getMethod("getUserId");
            userId = (String)  getUserId.invoke(usr);
        }
        catch (Exception e) {
            Logger.log( e.getMessage());
        }
        return userId;
    }


    /**
     * `getInstance` is static; on failure this returns null, and callers then fail inside their
     * own try blocks.
     */
    private Object getSdkManager(){
        Object result = null;
        try {
            Class sdkManagerClass = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            Method getInstance = sdkManagerClass.getMethod("getInstance");
            result = getInstance.invoke(null);
        }
        catch (Exception e) {
            Logger.log( e.getMessage());
        }
        return result;
    }
}
