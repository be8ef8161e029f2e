/*
 * Stand-in for the host's Salesforce Mobile SDK, a host library that can't be had here: only the
 * classes and members that SalesforceQueryTask looks up by reflection. It answers the task's user
 * query from the one user record it is given (setUserRecord, by a test or the example app); with
 * no record there is no signed-in user, so no rest client.
 */
package com.salesforce.androidsdk.app;

import com.salesforce.androidsdk.rest.RestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesforceSDKManager {

    private static final SalesforceSDKManager instance = new SalesforceSDKManager();
    private static volatile JSONObject userRecord;

    public static SalesforceSDKManager getInstance() {
        return instance;
    }

    /** Stand-in only: the signed-in user's record, with its "Id"; null signs the user out. */
    public static void setUserRecord(JSONObject record) {
        userRecord = record;
    }

    public ClientManager getClientManager() {
        return new ClientManager();
    }

    public UserAccountManager getUserAccountManager() {
        return new UserAccountManager();
    }

    public static class ClientManager {
        public RestClient peekRestClient() {
            return userRecord == null ? null : new RestClient(userRecord);
        }
    }

    public static class RestClient {
        private static final Pattern QUERY = Pattern.compile("SELECT (.+) FROM User WHERE id='((?:[^'\\\\]|\\\\.)*)'", Pattern.CASE_INSENSITIVE);
        private final JSONObject record;

        RestClient(JSONObject record) {
            this.record = record;
        }

        /** Answers "SELECT f, ... FROM User WHERE id='x'": the record's fields named in it, when its Id is x. */
        public RestResponse sendSync(RestRequest request) throws JSONException {
            // Answered from the one record here, with no network call, unlike the Salesforce SDK,
            // which sends the request to the server. Any other query gets an empty records list.
            JSONArray records = new JSONArray();
            Matcher query = QUERY.matcher(request.getSoql());
            if (query.matches() && query.group(2).replaceAll("\\\\(.)", "$1").equals(record.optString("Id"))) {
                JSONObject row = new JSONObject();
                for (String field : query.group(1).split(",")) {
                    for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase(field.trim())) {
                            row.put(key, record.get(key));
                        }
                    }
                }
                records.put(row);
            }
            return new RestResponse(new JSONObject().put("records", records));
        }
    }

    public static class RestResponse {
        private final JSONObject json;

        RestResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject asJSONObject() {
            return json;
        }
    }

    public static class UserAccountManager {
        public UserAccount getCurrentUser() {
            JSONObject record = userRecord;
            return record == null ? null : new UserAccount(record.optString("Id"));
        }
    }

    public static class UserAccount {
        private final String userId;

        UserAccount(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
