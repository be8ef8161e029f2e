/*
 * Keeps the SDK's endpoint settings in static fields shared by every instance, and sends HTTP
 * requests and multipart uploads against them. The static setters overwrite those shared URLs,
 * gateways and token. They should run before requests are made, because each request reads the
 * proxy gateway and auth token at the moment it is built. GET, POST and PUT wrap the URL in a
 * RequestTask, run it through AsyncExecutor and pass its callbacks on unchanged. The upload
 * methods write a bitmap or file to a temporary file and send it with a MultipartRequest;
 * integrateApp does this on the calling thread, the others on a new thread.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AbbiApiClient {

    /**
     * Label only: it is logged and returned by getEnvironment, while the host fields below hold
     * the URLs actually used.
     */
    @NonNull
    private static String environment = "PRODUCTION";
    /**
     * Every default and every value assigned to these URL fields ends with a slash ("/api/" or
     * "/sdk/").
     */
    @NonNull
    private static String statsBaseUrl = "https://stats.sdk-vendor.example/api/";
    @NonNull
    private static String rtApiBaseUrl = "https://rtapi.sdk-vendor.example/api/";
    @NonNull
    private static String dtApiBaseUrl = "https://dtapi.sdk-vendor.example/api/";
    @NonNull
    private static String sdkAssetsUrl = "https://assets.sdk-vendor.example/sdk/";
    /**
     * Always set together with sdkAssetsUrl, except in setSelfHostedUrl, which changes only
     * sdkAssetsUrl; after self-hosting the two can differ.
     */
    @NonNull
    private static String sdkAssetsUrlAlt = "https://assets.sdk-vendor.example/sdk/";
    /**
     * Null until setSelfHostedUrl runs; once set, it redirects getApiUrl and makes isSelfHosted
     * true.
     */
    @Nullable
    private static String selfHostedApiUrl;
    @Nullable
    private static String proxyGatewayUrl;
    @Nullable
    private static String authToken;
    /**
     * Read only by sendPostToStats. setProxyGatewayUrl overwrites it, so a separate stats gateway
     * must be set after the general one.
     */
    @Nullable
    private static String statsProxyGatewayUrl;


    @Nullable
    public String getProxyGatewayUrl() {
        return proxyGatewayUrl;
    }

    @NonNull
    public String getStatsBaseUrl() {
        return statsBaseUrl;
    }

    @NonNull
    public static String getSdkAssetsUrl() {
        return sdkAssetsUrl;
    }

    @NonNull
    public static String getSdkAssetsUrlAlt() {
        return sdkAssetsUrlAlt;
    }

    @NonNull
    public String getDtApiUrl() {
        return dtApiBaseUrl;
    }

    /**
     * The self-hosted URL wins when present; getRtApiUrl returns the real-time host regardless of
     * it.
     */
    @NonNull
    public String getApiUrl() {
        return selfHostedApiUrl == null ? rtApiBaseUrl : selfHostedApiUrl;
    }

    @NonNull
    public String getRtApiUrl() {
        return rtApiBaseUrl;
    }

    public boolean isSelfHosted() {
        return selfHostedApiUrl != null;
    }


    /**
     * The match is case-sensitive, and only "STAGING" and "QA" rewrite the hosts. Any other value,
     * "PRODUCTION" included, changes only the label and keeps whatever URLs are current. For
     * example, switching back from "QA" does not restore the defaults. Calling this after
     * setSelfHostedUrl replaces the self-hosted assets URL but not the self-hosted API URL.
     */
    public static void setEnvironment(@NonNull final String environment) {
        AbbiApiClient.environment = environment;
        Log.d("ABBISDK", "*** WORKING WITH " + environment + " !! ***");
        // Non-production environments use hosts prefixed with the environment name
        switch (environment) {
            case "STAGING":
            case "QA":
                statsBaseUrl = "https://ENV-stats.sdk-vendor.example/api/".replace("ENV", environment.toLowerCase());
                rtApiBaseUrl = "https://ENV-rtapi.sdk-vendor.example/api/".replace("ENV", environment.toLowerCase());
                dtApiBaseUrl = "https://ENV-dtapi.sdk-vendor.example/api/".replace("ENV", environment.toLowerCase());
                sdkAssetsUrl = "https://ENV-assets.sdk-vendor.example/sdk/".replace("ENV", environment.toLowerCase());
                sdkAssetsUrlAlt = "https://ENV-assets.sdk-vendor.example/sdk/".replace("ENV", environment.toLowerCase());
                break;
            default:
                break;
        }
    }

    public static void setSelfHostedUrl(@NonNull final String selfHostedUrl) {
        environment = "SELF-HOSTED";
        String baseUrl = selfHostedUrl;
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        selfHostedApiUrl = baseUrl + "api/";
        sdkAssetsUrl = baseUrl + "sdk/";
        Logger.logDebug("Started with SELF-HOSTED url: " + selfHostedApiUrl + " and Assets url: " + sdkAssetsUrl);
    }

    /**
     * Sets both gateways to the same value, so passing null clears the stats gateway as well.
     */
    public static void setProxyGatewayUrl(String gateway) {
        AbbiApiClient.proxyGatewayUrl = gateway;
        AbbiApiClient.statsProxyGatewayUrl = gateway;
        Logger.logDebug("Started with PROXY-GATEWAY url: " + proxyGatewayUrl);
    }

    public static void setStatsProxyGatewayUrl(String gateway) {
        AbbiApiClient.statsProxyGatewayUrl = gateway;
        Logger.logDebug("Started with only stats PROXY-GATEWAY url: " + statsProxyGatewayUrl);
    }

    @NonNull
    public static String getEnvironment() {
        return environment;
    }

    public static void setAuthToken(String authToken) {
        AbbiApiClient.authToken = authToken;
    }

    /**
     * Overrides the server hosts with the ones given in the configuration, where present.
     */
    public static void applyServerConfig(@NonNull final JSONObject config) {
        final String statsServer = config.optString("stats_server");
        if (!TextUtils.isEmpty(statsServer)) {
            statsBaseUrl = "https://" + statsServer + "/api/";
        }

        final String apiServer = config.optString("api_server");
        if (!TextUtils.isEmpty(apiServer)) {
            rtApiBaseUrl = "https://" + apiServer + "/api/";
        }

        final String appServer = config.optString("app_server");
        if (!TextUtils.isEmpty(appServer)) {
            dtApiBaseUrl = "https://" + appServer + "/api/";
        }

        // One "assets" entry sets both the primary and the alternate assets URL.
        final String assets = config.optString("assets");
        if (!TextUtils.isEmpty(assets)) {
            sdkAssetsUrl = "https://" + assets + "/sdk/";
            sdkAssetsUrlAlt = "https://" + assets + "/sdk/";
        }
    }

    /**
     * If the URL is malformed, or building or running the task throws, the error is only logged
     * and the callback is never called.
     */
    public void sendGet(@Nullable final JSONObject queryParams, final String url,
                        final boolean shouldCache, @NonNull final ResponseCallback callback) {
        try {
            URL urlObject = new URL(url);
            // Each request captures proxyGatewayUrl and authToken as they are at this moment, so
            // later setter calls do not affect requests already queued.
            AsyncExecutor.executeParallelAsyncTask(new RequestTask(urlObject,
                    proxyGatewayUrl, queryParams, RequestTask.HttpMethod.GET, shouldCache, authToken,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                            callback.onSuccess(data, headers);
                        }

                        @Override
                        public void onFailure(@Nullable JSONObject data, @Nullable Error error) {
                            callback.onFailure(data, error);
                        }
                    }));
        } catch (Exception e) {
            Logger.printIfDebug(e);
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "==ERR Failed do get http" + e.getLocalizedMessage());
        }
    }

    /**
     * Sends no body and never caches, through the general proxy gateway.
     */
    public void sendPostSimple(final String uri, @NonNull final ResponseCallback callback) {
        postRequest(null, uri, proxyGatewayUrl, false, callback);
    }

    public void sendPost(@Nullable final Object queryParams, final String url,
                         final boolean shouldCache, @NonNull final ResponseCallback callback) {
        postRequest(queryParams, url, proxyGatewayUrl, shouldCache, callback);
    }

    /**
     * Uses the stats gateway instead of the general one, and never caches.
     */
    public void sendPostToStats(@Nullable final Object queryParams, final String url,
                                @NonNull final ResponseCallback callback) {
        postRequest(queryParams, url, statsProxyGatewayUrl, false, callback);
    }

    /**
     * Sends a POST request through the given proxy gateway.
     */
    public void postRequest(@Nullable final Object queryParams, final String uri,
                            @Nullable final String proxyUrl, final boolean shouldCache,
                            @NonNull final ResponseCallback callback) {
        // The body may be any Object, unlike GET and PUT, which take a JSONObject. A URL error is
        // logged and the callback is not called.
        try {
            URL url = new URL(uri);
            AsyncExecutor.executeParallelAsyncTask(new RequestTask(url,
                    proxyUrl, queryParams, RequestTask.HttpMethod.POST, shouldCache, authToken,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                            callback.onSuccess(data, headers);
                        }

                        @Override
                        public void onFailure(@Nullable JSONObject error, @Nullable Error error2) {
                            callback.onFailure(error, error2);
                        }
                    }));
        } catch (Exception e) {
            Logger.printIfDebug(e);
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Always uncached and always through the general proxy gateway; errors are handled as in
     * sendGet.
     */
    public void sendPut(final JSONObject queryParams, final String uri, @NonNull final ResponseCallback callback) {
        try {
            URL url = new URL(uri);
            AsyncExecutor.executeParallelAsyncTask(new RequestTask(url,
                    proxyGatewayUrl, queryParams, RequestTask.HttpMethod.PUT, false, authToken,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                            callback.onSuccess(data, headers);
                        }

                        @Override
                        public void onFailure(@Nullable JSONObject error, @Nullable Error error2) {
                            callback.onFailure(error, error2);
                        }
                    }));
        } catch (Exception e) {
            Logger.printIfDebug(e);
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Runs the upload on the calling thread and blocks until the response is read. It returns
     * false at once when no Application is available.
     */
    public boolean integrateApp(String uploadUrl, @Nullable final String debugHeaderKey,
                                @Nullable final String debugHeaderValue) {
        final Application app = ABBI.getApp();
        if (app == null) {
            return false;
        }

        try {
            JSONObject fontNames = new JSONObject();
            fontNames.put("app", FontCache.getInstance().getFontNames(app));
            // The font list is sent as Base64 (NO_WRAP) of {"app": ...}, appended with "&", so
            // uploadUrl is expected to already hold a query string. If this step fails, the error
            // is logged and the upload goes ahead without fonts.
            uploadUrl = uploadUrl + "&fonts=" + Base64.encodeToString(fontNames.toString().getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception e) {
            Logger.logError("Err doIntegrateSDK :" + e.getLocalizedMessage());
        }
        // Despite the variable name, the image is the application's icon, converted to a Bitmap.
        final Bitmap screenshot = DisplayUtils.drawableToBitmap(app.getPackageManager().getApplicationIcon(app.getApplicationInfo()));

        OutputStream outputStream = null;
        FileOutputStream fileOutPutStream = null;
        File file;
        try {
            Logger.logDebug("=== ABBI App Integrating START");
            Logger.logDebug("=== ABBI UPLOAD ICON " + uploadUrl);
            // With a null suffix, createTempFile adds a random part and ".tmp" to the "icon.jpg"
            // prefix; the server receives the name given to writeFilePart instead.
            file = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());
            fileOutPutStream = new FileOutputStream(file);
            outputStream = new BufferedOutputStream(fileOutPutStream);
            // When the icon cannot be converted, the file stays empty and is still uploaded.
            if (screenshot != null) {
                screenshot.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            }
            MultipartRequest multipart = new MultipartRequest(uploadUrl, "UTF-8", debugHeaderKey, debugHeaderValue);
            multipart.writeFilePart("userfile", file, "screenshot.png");

            multipart.readResponseLines();
            Logger.logDebug("=== ABBI App Integrating Done");
            return true;
        } catch (Exception e) {
            Logger.logError("Failed to integrate: " + e.getLocalizedMessage());
            // An error message holding the response code 400 still counts as integrated
            try {
                // The exception message is read as a response code. "400" returns true, "500"
                // returns false, and a non-numeric or null message throws NumberFormatException,
                // which returns false.
                int resCode = Integer.parseInt(e.getMessage());
                return resCode == 400;
            } catch (Exception ignored) {
                return false;
            }
        } finally {
            // Both streams are closed whether the upload succeeded or failed. The temporary file
            // itself is not deleted here.
            try {
                if (fileOutPutStream != null)
                    fileOutPutStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                Logger.logError("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fire-and-forget: there is no callback, and failure only logs.
     */
    public void sendLogFile(String uploadUrl, @NonNull final File logFile,
                            @Nullable final String debugHeaderKey, @Nullable final String debugHeaderValue) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logDebug("=== ABBI SEND LOGS " + uploadUrl);
                    MultipartRequest multipart = new MultipartRequest(uploadUrl, "UTF-8", debugHeaderKey, debugHeaderValue);
                    multipart.writeFilePart("userfile", logFile, "logs.txt");
                    multipart.readResponseLines();
                    // Toast must be shown from a thread with a Looper, so it is posted to the main
                    // thread instead of being shown from this worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SdkCore.getApplication(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    Logger.logError("Failed to upload log file: " + e.getLocalizedMessage());
                } finally {
                    // The log file is deleted in finally, so it is removed whether or not the
                    // upload worked.
                    logFile.delete();
                }
            }
        }).start();
    }

    /**
     * Returns at once for a null bitmap. Otherwise it uploads on a new thread and never reports
     * the result to the caller.
     */
    public void uploadScreenshot(String uploadUrl,
                                 @Nullable final Bitmap screenshot, final String fileName,
                                 @Nullable final String debugHeaderKey, @Nullable final String debugHeaderValue) {
        if (screenshot == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Application app = ABBI.getApp();
                OutputStream outputStream = null;
                FileOutputStream fileOutPutStream = null;
                File file;
                try {
                    // With no Application available, the thread ends without doing anything or
                    // logging.
                    if (app != null) {
                        file = File.createTempFile("screenshot_" + fileName + ".jpg", null, app.getApplicationContext().getCacheDir());
                        fileOutPutStream = new FileOutputStream(file);
                        outputStream = new BufferedOutputStream(fileOutPutStream);
                        // Quality 40, a little lower than the 50 that integrateApp uses for the
                        // icon.
                        screenshot.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
                        // appendDeviceIds starts its query with "?", so uploadUrl must not already
                        // contain one.
                        String finalUrl = appendDeviceIds(uploadUrl);
                        MultipartRequest multipart = new MultipartRequest(finalUrl, "UTF-8", debugHeaderKey, debugHeaderValue);
                        multipart.writeFilePart("userfile", file, fileName + ".jpg");
                        multipart.readResponseLines();
                        Logger.logInfo("Screenshot sent!");
                    }
                } catch (Exception e) {
                    Logger.logError("Failed to upload image! " + e.getMessage());
                } finally {
                    try {
                        if (fileOutPutStream != null)
                            fileOutPutStream.close();
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        Logger.logError("Failed to close OutPutStream or FileOutputStream!");
                    }
                }

            }
        }).start();
    }

    private String appendDeviceIds(String url) {
        try {
            return url + "?did=" + UserData.getInstance().getDeviceModel() + "&osid=" + UserData.getInstance().getOsVersion();
        } catch (Exception e) {
            Logger.logError("failed to add data " + e.getMessage());
        }
        return url;
    }

}
