/*
 * Turns an incoming Intent's data URI into an SDK command on a background task. The URI is acted
 * on only when its scheme contains both a fixed marker and the current app id; the first path
 * segment then picks the action: restart, user attributes, goal, campaign trigger or user id.
 * Query parameters are gathered into a map for the attribute and goal calls. Every failure is
 * caught and logged, so nothing is thrown back to the caller.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {
    public static void handleDeepLink(final Intent intent) {
        try {
            // The URI is read on the calling thread; the Runnable captures it, together with the
            // intent, whose full data string is parsed later.
            final Uri uri = intent.getData();
            AsyncExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {
                    try {


                        if (uri != null) {
                            String scheme = uri.getScheme();
                            if (scheme != null) {
                                // Both substrings must appear, so a scheme that has the marker but
                                // a different app id falls through to the "not a link for this app
                                // key" log.
                                if (scheme.contains("com.walkme") && scheme.contains(SessionInfo.getAppId())) {
                                    List<String> segments = uri.getPathSegments();
                                    HashMap paramsMap = new HashMap<>();
                                    List<UrlQuerySanitizer.ParameterValuePair> paramsList = null;
                                    if (uri.getQuery() != null) {
                                        // The whole data string is parsed, and paramsList keeps
                                        // every pair in order. If a name repeats, the later pair
                                        // overwrites the earlier one in paramsMap.
                                        paramsList = new UrlQuerySanitizer(intent.getDataString()).getParameterList();
                                        for (int i = 0; i < paramsList.size(); i++) {
                                            paramsMap.put(paramsList.get(i).mParameter, paramsList.get(i).mValue);
                                        }
                                    }
                                    // A URI with no path segments makes get(0) throw. Actions that
                                    // read a second segment (send_goal, trigger_campaign,
                                    // set_user_id) also throw when it is absent. Both cases end in
                                    // the catch below.
                                    switch (segments.get(0)) {
                                        case "restart_sdk":
                                            Logger.logInfo("WMDeepLink - restart_sdk");

                                            SdkCore.restart(true);
                                            break;
                                        case "set_user_attribute":
                                            Logger.logInfo("WMDeepLink - set_user_attribute");

                                            ABBI.setUserAttributes(paramsMap);
                                            break;
                                        case "set_private_user_attribute":
                                            Logger.logInfo("WMDeepLink - set_private_user_attribute");

                                            ABBI.setPrivateUserAttributes(paramsMap);
                                            break;
                                        case "send_goal":
                                            Logger.logInfo("WMDeepLink - send_goal");

                                            // The second path segment is the goal name, and the
                                            // source is fixed to "API"; for example
                                            // /send_goal/signup?plan=pro sends goal "signup" with
                                            // {plan=pro}.
                                            SdkCore.sendGoal(segments.get(1), paramsMap, "API");
                                            break;
                                        case "trigger_campaign":
                                            Logger.logInfo("WMDeepLink - trigger_campaign");
                                            String eventKey = segments.get(1);
                                            // paramsList is null only when the URI has no query.
                                            // Otherwise only the first parameter's value is used
                                            // as the deep link, whatever its name.
                                            if (paramsList == null) {
                                                ABBI.trigger(eventKey);
                                            } else {
                                                ABBI.trigger(eventKey, paramsList.get(0).mValue);
                                            }
                                            break;
                                        case "set_user_id":
                                            Logger.logInfo("WMDeepLink - set_user_id");
                                            ABBI.setUserId(segments.get(1));
                                            break;
                                        default:
                                            Logger.logInfo("WMDeepLink - unknown action: " + segments.get(0));
                                            break;
                                    }
                                } else {
                                    Logger.logInfo("WMDeepLink - not a link for this app key: " + uri);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches parsing and dispatch errors raised on the background thread,
                        // which would otherwise be lost.
                        Logger.logError(e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Covers only reading the URI and scheduling the task, since the task itself runs
            // later.
            Logger.logError("Can't initialized deep link " + e);
        }
    }
}
