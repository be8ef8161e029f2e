/*
 * Stand-in for a class of the host's Salesforce Mobile SDK, which can't be had here (see
 * SalesforceSDKManager): the API version SalesforceQueryTask puts in its request.
 */
package com.salesforce.androidsdk.rest;

import android.content.Context;

public class ApiVersionStrings {

    public static String getVersionNumber(Context context) {
        // Always "v1.0" here, whatever the context.
        return "v1.0";
    }
}
