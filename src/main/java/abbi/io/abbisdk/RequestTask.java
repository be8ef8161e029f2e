/*
 * Runs one HTTP call to the backend on an AsyncTask background thread and reports the outcome
 * through a ResponseCallback. doInBackground picks one of two request paths by the fallback flag.
 * Each path builds the connection, sends a JSON body for POST and PUT, reads the response text and
 * returns it, or returns null after recording error and responseJson in fields. handleResult then
 * turns that text into a JSONObject, retrying it as Base64 when parsing fails, and calls onSuccess
 * or onFailure. When a redirect url is given it replaces the target, and the replaced url is sent
 * in the WM-Origin-Url header by applyHeaders, so originUrl must be set before applyHeaders runs.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * entity class which
 * stands for http request for backend
 */
public class RequestTask extends AsyncTask<Void, Void, Void> {
    /**
     * target http url
     */
    @NonNull
    private URL targetUrl;

    /**
     * body json data
     */
    @Nullable
    private Object body;

    /**
     * http method
     */
    private HttpMethod method;

    /**
     * user request callback
     */
    private ResponseCallback callback;

    /**
     * static api key. will be shared over application
     */
    @Nullable
    private static String apiKey = null;

    /**
     * if enabled, the simple request path is used: error stream on failure and response headers on success
     */
    private boolean fallback;

    /**
     * contains and send WM-Origin-Url header
     */
    @Nullable
    private String originUrl;

    /**
     * contains and send next/redirect url.
     */
    @Nullable
    private String redirectUrl;

    /**
     * Sent as the "auth" request header only by performRequest and only when non-empty;
     * performRequestSimple never sends it.
     */
    @Nullable
    private String authToken;

    /**
     * Contains response Header of each request
     */
    private Map<String, List<String>> responseHeaders = new HashMap<>();

    /**
     * parsed body of a failed response
     */
    @Nullable
    private JSONObject responseJson = null;

    /**
     * error of a failed response, holds the http status code
     */
    @Nullable
    private Error error = null;

    /**
     * initializer
     *
     * @param targetUrl   target url
     * @param redirectUrl url used instead of the target url
     * @param jsonBody    body json
     * @param method      http method
     * @param fallback    fallback enabler
     * @param authToken   value of the "auth" header
     * @param callback    user result callback
     */
    protected RequestTask(@NonNull URL targetUrl, @Nullable String redirectUrl, @Nullable Object jsonBody, HttpMethod method, boolean fallback, @Nullable String authToken, ResponseCallback callback) {
        super();

        this.body = jsonBody;
        this.method = method;
        this.callback = callback;
        this.fallback = fallback;
        // targetUrl is not final: both request paths may overwrite it with the redirect url, so
        // later log lines show the url actually contacted.
        this.targetUrl = targetUrl;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;
    }

    /**
     * main operation of task
     * performs http requests and returns callback with "onFailure" or "onSuccess"
     */
    @Override
    @Nullable
    protected Void doInBackground(Void... params) {
        String result = null;

        try {
            // An exception escaping either request path leaves result null, so handleResult
            // reports onFailure with whatever error and responseJson had been recorded before the
            // throw.
            result = fallback ? performRequestSimple() : performRequest();
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }

        // handleResult is called from doInBackground rather than onPostExecute, so every callback
        // method runs on the background thread, not the main thread.
        handleResult(result);

        return null;
    }

    /**
     * parses the response and passes it to the callback
     */
    private void handleResult(@Nullable String result) {
        // Null means the request path failed; error holds the status code when one was recorded,
        // and responseJson is set by the simple path for non-2xx statuses and by the main path
        // only for a 301.
        if (result == null) {
            callback.onFailure(responseJson, error);
            return;
        }

        JSONObject eventJson;

        try {
            if (fallback) {
                // Handle the MFA case.
                if (result.contains("MFA")) {
                    JSONObject tempJason = new JSONObject();
                    // Splits on every "=", so for a body "MFA=abc" parts[0] is "MFA" and parts[1]
                    // is "abc"; text after a second "=" is dropped, and a body with no "=" makes
                    // parts[1] throw, which is caught below and leaves only the "mfa" key.
                    String parts[] = result.split("=");

                    try {
                        tempJason.put("mfa", parts[0]);
                        tempJason.put("b64", parts[1]);
                    } catch (Exception e) {
                        Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "parsing error. message: %s", e.getMessage());
                    }

                    eventJson = tempJason;
                } else {
                    // A non-MFA fallback body must be a JSON object; otherwise the outer catch
                    // retries it as Base64.
                    eventJson = new JSONObject(result);
                }
                // On this path responseHeaders holds the headers captured by performRequestSimple
                // for a 200 or 201; on the main path it stays the empty map created with the task.
                callback.onSuccess(eventJson, responseHeaders);
            } else {
                eventJson = new JSONObject(result);
                Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "Finished Request(" + method.getValue() + ") to " + targetUrl + " with JSON: " + eventJson.toString());
                callback.onSuccess(eventJson, responseHeaders);
            }
        }
        catch (Exception e) {
            try {
                Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), result);
                // The catch also receives any exception thrown from onSuccess above, not only
                // parse failures.
                byte[] base64EncodedJSON = Base64.decode(result.getBytes(), Base64.DEFAULT);
                String json = new String(base64EncodedJSON, "UTF-8");

                eventJson = new JSONObject(json);
                callback.onSuccess(eventJson, responseHeaders);
            }
            //double fails on parsing json, callback with "onFailure"
            catch (Exception b64E) {
                // Both parse attempts failed, so onFailure gets nulls instead of the recorded
                // error or responseJson.
                callback.onFailure(null, null);
            }
        }
    }

    /**
     * main process
     * returns null if fails to build request or response
     */
    @Nullable
    private String performRequest() {
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;
        String resultStr = null;
        InputStream in = null;
        JSONObject bodyJson = null;
        BufferedReader bufferedReader = null;
        try {
            StringBuilder getUrlB = new StringBuilder();
            // For GET the body is used only when it is a JSONObject, each key becoming a query
            // parameter; any other body, including null, leaves connection null so the method
            // returns null without sending anything.
            if (method == HttpMethod.GET) {
                if(body != null && body instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) body;

                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        if (getUrlB.length() == 0 && !targetUrl.toString().contains("?"))
                            getUrlB.append("?");
                        else
                            getUrlB.append("&");
                        String key = it.next();
                        try {
                            // URLEncoder turns spaces into "+", so those are rewritten as "%20"; a
                            // literal "+" in a value was already encoded as "%2B".
                            String encodedValue = URLEncoder.encode(jsonObject.get(key).toString(), "utf-8");
                            getUrlB.append(key).append("=").append(encodedValue.replace("+", "%20"));
                            // A session_id parameter is followed by a crc parameter computed by
                            // Crc32Util over the encoded value, a semicolon and the current time
                            // in milliseconds, so the checksum changes on every call.
                            if (key != null && key.equals("session_id"))
                                getUrlB.append("&").append("crc").append("=").append(Crc32Util.checksum(encodedValue + ";" + System.currentTimeMillis()));
                        } catch (Exception e) {
                            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "error when trying to decode: %s\nkey: %s", e.getMessage(), key);
                        }
                    }
                    String str2 = targetUrl.toString() + getUrlB.toString();
                    Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "HTTP " + method.getValue() + " : " + str2);
                    // These replacements act on the whole url, including the target part; after
                    // encoding, the query part holds no spaces or "+" of its own.
                    str2 = str2.replaceAll(" ", "%20");
                    str2 = str2.replaceAll("\\+", "%2B");

                    // With a redirect url, the built query url travels only in WM-Origin-Url and
                    // the connection goes to redirectUrl as given, without the query parameters.
                    if (redirectUrl != null) {
                        originUrl = str2;
                        str2 = redirectUrl;
                    }
                    connection = (HttpURLConnection) new URL(str2).openConnection();
                }
            } else {
                // For POST and PUT the original target is kept in originUrl and targetUrl itself
                // is replaced.
                if (redirectUrl != null) {
                    originUrl = targetUrl.toString();
                    targetUrl = new URL(redirectUrl);
                }
                connection = (HttpURLConnection) targetUrl.openConnection();
                connection.setDoOutput(true);
            }
            if (connection == null) {
                return null;
            }
            // Redirects are not followed, so a 3xx status reaches the status checks below instead
            // of being chased by the connection.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);

            // Request properties and the method can only be set before connect, so applyHeaders
            // and the extra headers must stay above it.
            applyHeaders(connection);

            if(!TextUtils.isEmpty(authToken)) {
                connection.setRequestProperty("auth", authToken);
            }
            // Asking for gzip explicitly turns off HttpURLConnection's transparent decompression,
            // which is why the stream is wrapped in GZIPInputStream when the response declares
            // that encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.connect();

            // The body is wrapped as {"data": body}, so {"a":1} is sent as {"data":{"a":1}}; with
            // a null body JSONObject.put removes the key and "{}" is sent.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                wr = new OutputStreamWriter(connection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("data", body);
                String bodyJSON = json.toString();
                wr.write(bodyJSON);
                wr.flush();
                wr.close();

                Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "HTTP " + method.getValue() + " URL: " + targetUrl + " JSON: " + bodyJSON);
            }

            // A 403 is treated as an expired token and broadcast on BroadcastBus, except for urls
            // containing "whoAmI", which fall through to the stream reading below.
            if (connection.getResponseCode() == 403 && !targetUrl.toString().contains("whoAmI")) {
                // token expired: notify listeners to log in again
                BroadcastBus.getInstance().dispatch("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                error = new Error(String.valueOf(connection.getResponseCode()));

                return null;
            }

            String contentEncodingGzip = connection.getContentEncoding();
            in = connection.getInputStream();

            if (contentEncodingGzip != null && contentEncodingGzip.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            if (in == null) {
                Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(connection.getResponseCode()));

                return null;
            }

            // A 204 yields null even though the call went through, so the callback receives
            // onFailure with error "204".
            if (connection.getResponseCode() == 204) {
                //no content
                Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "run() http result returned without content.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                in.close();

                return null;
            }

            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder result = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined into one line before
            // parsing.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            resultStr = result.toString();

            in.close();

            // getInputStream throws for 4xx and 5xx statuses, so this branch mostly sees 1xx and
            // 3xx codes; only a 301 body is kept in responseJson, and a non-JSON body throws into
            // the catch with error already set.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                error = new Error(String.valueOf(connection.getResponseCode()));
                String errorBody = resultStr;
                resultStr = null;
                bodyJson = new JSONObject(errorBody);
                Logger.logError("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                if (connection.getResponseCode() == 301) {
                    responseJson = bodyJson;
                }
                in.close();

                return null;
            }
        }
        //high-level exception, may fail on parsing data / json
        catch (Exception e) {
            // Failures from opening, writing or reading land here, often with error still unset,
            // so onFailure may receive a null error.
            Logger.printIfDebug(e);

            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", targetUrl, body, e.getMessage());
        } finally {
            // Streams may already be closed on the normal path; closing again is tolerated and any
            // exception is ignored.
            if(connection != null) {
                connection.disconnect();
            }
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    //ignore close fail
                }
            }
            if(wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    //ignore close fail
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //ignore close fail
                }

            }
        }
        return resultStr;
    }

    /**
     * Fallback path: unlike performRequest it applies redirectUrl for every method, sends GET
     * without query parameters, omits the auth and gzip headers, reads the error stream for any
     * status other than 200 and 201, and stores the response headers for onSuccess.
     */
    @Nullable
    private String performRequestSimple() {
        HttpURLConnection httpURLConnection = null;
        InputStream in = null;
        OutputStreamWriter wr = null;
        BufferedReader bufferedReader = null;
        String resultStr = null;

        try {
            if (redirectUrl != null) {
                originUrl = targetUrl.toString();
                targetUrl = new URL(redirectUrl);
            }
            if (method == HttpMethod.GET) {
                URL url = new URL(targetUrl.toString());
                httpURLConnection = (HttpURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) targetUrl.openConnection();
                httpURLConnection.setDoOutput(true);
            }

            // Here applyHeaders runs right after opening, before connect, as setting request
            // properties requires.
            applyHeaders(httpURLConnection);

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setDoInput(true);

            httpURLConnection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("data", body);
                String bodyJSON = json.toString();
                wr.write(bodyJSON);
                wr.flush();
                wr.close();
                if(body instanceof JSONObject && ((JSONObject) body).optString("password") != null) {
                    Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "HTTP " + method.getValue() + " URL: " + targetUrl);
                } else {
                    Logger.logDebugWithCategory(Logger.LogTag.NETWORK, "HTTP " + method.getValue() + " URL: " + targetUrl + " JSON: " + json);
                }
            }

            int responseCode = httpURLConnection.getResponseCode();

            // Only 200 and 201 count as success; for any other status the error stream is read so
            // its body can be parsed into responseJson.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                in = httpURLConnection.getInputStream();
            } else {
                in = httpURLConnection.getErrorStream();
            }

            // getErrorStream returns null when the server sent no error body, so onFailure then
            // carries only the status code.
            if (in == null) {
                Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(httpURLConnection.getResponseCode()));

                return null;
            }
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }

            resultStr = result.toString();

            in.close();

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK || httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                // getHeaderFields replaces the empty map from construction; it is keyed by header
                // name, with the status line under a null key.
                responseHeaders = httpURLConnection.getHeaderFields();
            } else {
                Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "run() http result didn't went well. result: %s. request stopped.", httpURLConnection.getResponseCode());
                try {
                    responseJson = new JSONObject(resultStr);
                } catch(Exception e) {
                    responseJson = new JSONObject("");
                }
                // The status code is kept as text, so a 404 becomes an Error with message "404".
                error = new Error(String.valueOf(httpURLConnection.getResponseCode()));
                in.close();

                return null;
            }
        }
        //high-level exception, may fail on parsing data / json
        catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", targetUrl, body, e.getMessage());
            try {
                responseJson = new JSONObject("");
            } catch (Exception ex) {
                Logger.logErrorWithCategory(Logger.LogTag.NETWORK, ex.getMessage());
            }
        } finally {
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    //ignore close fail
                }
            }
            if(wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    //ignore close fail
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //ignore close fail
                }
            }
        }
        return resultStr;
    }

    /**
     * helpers which applies http header for http connection
     *
     * @param httpURLConnection wrapped http url connection
     */
    private void applyHeaders(HttpURLConnection httpURLConnection) {
        // All settings share one try, so a failure stops the remaining ones, such as the method
        // and timeouts, without aborting the request.
        try {
            if (!TextUtils.isEmpty(originUrl)) {
                httpURLConnection.setRequestProperty("WM-Origin-Url", originUrl);
            }

            // apiKey is static and refreshed from SessionInfo on each request, so all tasks share
            // the latest value.
            apiKey = SessionInfo.getEncodedIds();

            httpURLConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            httpURLConnection.setRequestProperty("OS", "Android");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpURLConnection.setRequestMethod(method.getValue());

            // 30000 ms, so connecting and each read may wait up to 30 seconds before failing.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.NETWORK, "failed to add header " + e.getMessage());
        }
    }

    /**
     * Maps each supported verb to the exact string passed to setRequestMethod and written in log
     * lines.
     */
    public enum HttpMethod {
        GET("GET"), POST("POST"), PUT("PUT");

        private String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
