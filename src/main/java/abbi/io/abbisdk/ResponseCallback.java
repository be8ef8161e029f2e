/*
 * Receives a request's outcome: JSON and headers on success, or optional JSON and error on
 * failure.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ResponseCallback {
    void onSuccess(JSONObject data, Map<String, List<String>> headers);
    void onFailure(@Nullable JSONObject data, @Nullable Error error);
}
