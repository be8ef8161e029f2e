/*
 * Stand-in for a class of the host's Salesforce Mobile SDK, which can't be had here (see
 * SalesforceSDKManager): the query request SalesforceQueryTask builds by reflection.
 */
package com.salesforce.androidsdk.rest;

public class RestRequest {

    private final String soql;

    private RestRequest(String soql) {
        this.soql = soql;
    }

    public static RestRequest getRequestForQuery(String apiVersion, String soql) {
        // The API version is ignored here; the Salesforce SDK puts it in the request path.
        return new RestRequest(soql);
    }

    /** Stand-in only: the query, for the stand-in's rest client to answer. */
    public String getSoql() {
        return soql;
    }
}
