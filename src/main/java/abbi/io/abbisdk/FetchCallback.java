/*
 * Receives a fetched JSON result, or a signal that fetching failed.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public interface FetchCallback {
    void onSuccess(JSONObject responseObj);
    void onFailure();
}
