/*
 * Keeps a local cache of remote configuration documents. applyConfigs compares each remote entry's
 * version with the versions held in one shared preferences file, then starts a RemoteConfig fetch
 * into that entry's own preferences file when needed. getCachedContent reads the saved content
 * back by id. Content arrives asynchronously, so getCachedContent can still return null right
 * after applyConfigs.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConfigManager {

    public static void applyConfigs(Context context, JSONObject remoteConfigs) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("WalkMeSDK_Manager", 0);
            SharedPreferences.Editor toUpdateSp = prefs.edit();
            Map<String, Integer> versions = (Map<String, Integer>) prefs.getAll();

            if (remoteConfigs != null) {
                Iterator<String> iterator = remoteConfigs.keys();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    Integer localVersion = versions.get(id);
                    RemoteConfig config = new RemoteConfig(remoteConfigs.getJSONObject(id));

                    // Example: stored 3 and remote 4 means a refetch and 4 is recorded; stored 4
                    // and remote 4 with no saved "content" still refetches.
                    boolean shouldUpdateLocalValue = localVersion == null || localVersion != config.getVersion();
                    boolean cacheDoesExists = context.getSharedPreferences("WalkMeSDK_" + id, 0).getString("content", null) != null;

                    if (shouldUpdateLocalValue || !cacheDoesExists) {
                        config.fetch(context.getSharedPreferences("WalkMeSDK_" + id, 0));
                        // The version is recorded when the fetch starts, not when it succeeds; a
                        // failed fetch leaves no content, so the missing-cache check retries it on
                        // the next call.
                        toUpdateSp.putInt(id, config.getVersion());
                    }
                }
            }

            // An exception inside the loop skips this apply, so no versions from this call are
            // stored, although fetches already started keep running.
            toUpdateSp.apply();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public @Nullable static String getCachedContent(Context context, String id) {
        SharedPreferences cp = context.getSharedPreferences("WalkMeSDK_" + id, 0);
        return cp.getString("content", null);
    }
}
