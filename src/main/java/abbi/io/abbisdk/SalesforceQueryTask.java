/*
 * Reads fields of the signed-in user through the Salesforce Android SDK, reached entirely by
 * reflection using class and method names. isReady succeeds once the SDK's client manager yields a
 * rest client. execute then builds a SOQL query for the requested names plus ID and sends it
 * synchronously on its own HandlerThread. It hands the first returned record to the callback. Each
 * reflective lookup by a descriptive name falls back to a one-letter name with the same signature
 * when the first lookup throws.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceQueryTask extends RetryingTask {

    public SalesforceQueryTask(String[] varsArray, FetchCallback callback) {
        super(varsArray, callback);
    }

    @Override
    protected boolean isReady() {
        // Any reflection error counts as not ready, so when the SDK is missing, RetryingTask keeps
        // polling, and each check logs, until its retries run out.
        boolean ready = false;

        try {
            Object restClient = getRestClient();
            ready = restClient != null;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return ready;
    }

    @Override
    public void execute() {
        // The query text, including the current user id lookup, is built on the calling thread
        // before the background thread starts.
        final String soql = buildSoql(names);

        // A new thread is started for every execute and quits once the request is done.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        // Run the request on a background thread
        Handler mHandler = new Handler(handlerThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request the query
                    Object request = buildRestRequest(soql);
                    Object restClient = getRestClient();

                    Method sendSyncMethod = null;
                    // If either the request or the client is null, no method is looked up, the
                    // response stays null, and the path ends in notifyFailure.
                    if (request != null && restClient != null) {
                        try {
                            // getMethod is given the request's runtime class as the parameter
                            // type, so the declared parameter must be exactly that class.
                            sendSyncMethod = restClient.getClass().getMethod("sendSync", request.getClass());
                        } catch (Exception e) {
                            sendSyncMethod = restClient.getClass().getMethod("b", request.getClass());
                        }
                    }

                    Object response = null;
                    if (sendSyncMethod != null) {
                        response = sendSyncMethod.invoke(restClient, request);
                    }

                    JSONObject jsonResponse = null;
                    if (response != null) {
                        try {
                            jsonResponse = (JSONObject) response.getClass().getMethod("asJSONObject").invoke(response);
                        } catch (Exception e) {
                            jsonResponse = (JSONObject) response.getClass().getMethod("d").invoke(response);
                        }
                    }

                    JSONArray records = null;
                    if (jsonResponse != null) {
                        records = jsonResponse.optJSONArray("records");
                    }

                    // Only the first record is passed on. An empty or absent records array,
                    // meaning no user matched the id, is reported as a failure.
                    if (records != null && records.length() > 0) {
                        JSONObject usr = records.getJSONObject(0);
                        notifySuccess(usr);
                    } else {
                        notifyFailure();
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    notifyFailure();
                } finally {
                    // Quitting in finally ends the thread after success, failure and exceptions
                    // alike.
                    handlerThread.quit();
                }
            }
        });
    }

    @Nullable
    private Object buildRestRequest(String soql) {
        // Returns null when the RestRequest class or both factory methods are unavailable. The API
        // version passed in may be empty; see getApiVersion.
        Object request = null;

        try {
            String apiVersion = getApiVersion();
            try {
                request = Class.forName("com.salesforce.androidsdk.rest.RestRequest")
                        .getMethod("getRequestForQuery", String.class, String.class)
                        .invoke(null, apiVersion, soql);
            } catch (Exception e) {
                request = Class.forName("com.salesforce.androidsdk.rest.RestRequest")
                        .getMethod("a", String.class, String.class)
                        .invoke(null, apiVersion, soql);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return request;
    }

    @NonNull
    private String getApiVersion() {
        // The version stays empty when both lookups fail. The current activity from SdkManager is
        // passed as the Context.
        String apiVersion = "";

        try {
            apiVersion = (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings")
                    .getMethod("getVersionNumber", Context.class)
                    .invoke(null, SdkManager.getInstance().getCurrentActivity());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            try {
                apiVersion = (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings")
                        .getMethod("a", Context.class)
                        .invoke(null, SdkManager.getInstance().getCurrentActivity());
            } catch (Exception e1) {
                Logger.logError(e1.getMessage());
            }
        }

        return apiVersion;
    }

    @Nullable
    private Object getRestClient() {
        // Returns null when the SDK manager, its client manager or the peeked rest client is
        // absent.
        Object restClient = null;

        try {
            Object mgr = getSdkManager();
            Object clientManager = null;
            if (mgr != null) {
                clientManager = mgr.getClass().getMethod("getClientManager").invoke(mgr);
            }
            if (clientManager != null) {
                try {
                    restClient = clientManager.getClass().getMethod("peekRestClient").invoke(clientManager);
                } catch (Exception e) {
                    restClient = clientManager.getClass().getMethod("d").invoke(clientManager);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return restClient;
    }

    @NonNull
    private String buildSoql(@NonNull String[] attrs) {
        // ID is always selected first, and any blank name or one equal to id in any case is
        // skipped so it is not listed twice. For example, names Email, id and an empty string with
        // user id ab'c give SELECT ID, Email FROM User WHERE id='ab\'c'.
        StringBuilder soqlBuilder = new StringBuilder("SELECT ID");

        for (String s : attrs) {
            if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("id")) {
                soqlBuilder.append(", ").append(s);
            }
        }
        // escape the id literal so it cannot break out of the quotes
        String userId = String.valueOf(getCurrentUserId());
        // A null id from getCurrentUserId has already become the text null through String.valueOf,
        // and that text is what gets quoted.
        soqlBuilder.append(" FROM User WHERE id='")
                .append(userId.replace("\\", "\\\\").replace("'", "\\'")).append("'");

        return soqlBuilder.toString();
    }

    @Nullable
    private String getCurrentUserId() {
        // Walks from the manager to the current user account and then to its user id. Returns null
        // when any step yields null or throws.
        String id = null;

        try {
            Object mgr = getSdkManager();
            if (mgr != null) {
                Object userAccMgr = mgr.getClass().getMethod("getUserAccountManager")
                        .invoke(mgr);
                Object userAcc = null;
                if (userAccMgr != null) {
                    try {
                        userAcc = userAccMgr.getClass().getMethod("getCurrentUser").invoke(userAccMgr);
                    } catch (Exception e) {
                        userAcc = userAccMgr.getClass().getMethod("c").invoke(userAccMgr);
                    }
                }
                if (userAcc != null) {
                    try {
                        id = (String) userAcc.getClass().getMethod("getUserId").invoke(userAcc);
                    } catch (Exception e) {
                        id = (String) userAcc.getClass().getMethod("v").invoke(userAcc);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return id;
    }

    @Nullable
    private Object getSdkManager() {
        Object salesforceSDKManagerInstance = null;

        try {
            // Class.forName throws when the Salesforce SDK is absent; that is logged and gives
            // null, which every caller treats as unavailable.
            Class sdkManagerClass = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            if (sdkManagerClass != null) {
                salesforceSDKManagerInstance = sdkManagerClass
                        .getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return salesforceSDKManagerInstance;
    }
}
