/*
 * Downloads one remote configuration document and stores it in a given SharedPreferences. fetch
 * runs ConfigFetchTask on the AsyncTask thread pool, and the task reads the URL body in the
 * background. Back on the main thread, the task hands a non-empty result to saveContent, which
 * writes url, version and content together.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfig {

    private final int version;
    private final String url;
    /**
     * Held weakly so a pending download does not keep the preferences alive; if the reference is
     * cleared before the result arrives, saveContent writes nothing.
     */
    private WeakReference<SharedPreferences> prefsRef = new WeakReference<>(null);

    protected RemoteConfig(JSONObject json) {
        // A missing "version" falls back to a fixed default. A missing "url" becomes an empty
        // string, which new URL rejects, so the fetch logs an error and saves nothing.
        version = json.optInt("version", -532);
        url = json.optString("url");
    }

    public void fetch(SharedPreferences prefs) {
        // Each call replaces the target preferences, so any fetch of this object still running
        // saves into the latest ones.
        prefsRef = new WeakReference<>(prefs);
        new ConfigFetchTask(RemoteConfig.this, this.url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void saveContent(String content) {
        // Content is saved even when empty; the fetch task skips this call when its result is empty.
        Logger.logDebug("sendPurchaseEvent Success: %s", content);

        if (prefsRef.get() != null) {
            SharedPreferences.Editor editor = prefsRef.get().edit();

            editor.putString("url", url);
            editor.putInt("version", version);
            editor.putString("content", content);
            editor.apply();
        }
    }

    public int getVersion() {
        return version;
    }

    static class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private RemoteConfig owner;

        ConfigFetchTask(RemoteConfig owner, String url) {
            this.url = url;
            this.owner = owner;
        }

        /**
         * Lines are joined with no separator because readLine drops line endings. Any exception or
         * a status other than 200 leaves the result empty, and the finally block disconnects and
         * closes the streams either way.
         */
        protected String fetchContent(Void... param) {
            HttpURLConnection urlConnection = null;
            InputStream stream = null;
            BufferedReader reader = null;
            StringBuilder content = new StringBuilder();

            try {
                if (url != null) {
                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == 200) {    // support only ok response
                        stream = new BufferedInputStream(urlConnection.getInputStream());
                        reader = new BufferedReader(new InputStreamReader(stream));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        stream.close();
                    }
                }
            } catch (Exception e) {
                Logger.logError("Failed to request data. error: %s", e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                try {
                    if (reader != null) reader.close();
                    if (stream != null) stream.close();
                } catch (Exception ex) {
                    // nothing to do here closing silently
                }
            }

            return content.toString();
        }

        /**
         * Runs on the main thread through onPostExecute; an empty result is logged and never
         * saved, so earlier cached content stays in place.
         */
        protected void onFetchResult(String content) {
            super.onPostExecute(content);
            if (content.isEmpty() && this.url != null) {
                Logger.logError("Url '%s' returned empty.", url);
            }

            if (!content.isEmpty()) owner.saveContent(content);
        }

        @Override
        protected void onPostExecute(String s) {
            onFetchResult(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchContent(voids);
        }
    }
}
