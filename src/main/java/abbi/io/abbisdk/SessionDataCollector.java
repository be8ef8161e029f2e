package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The "wd_vars" task: collects the named fields from the session data the SDK holds (the user,
 * device and session fields UserData sends with every request), for the callback to store as user
 * attributes. Like SalesforceQueryTask it waits until its source is ready: here, until a session
 * has started.
 */
public class SessionDataCollector extends RetryingTask {

    public SessionDataCollector(String[] varsArray, FetchCallback callback) {
        super(varsArray, callback);
    }

    @Override
    protected boolean isReady() {
        // Both null and an empty session id count as not ready, so the task waits until a session
        // has started.
        return !TextUtils.isEmpty(UserData.getInstance().getSessionId());
    }

    @Override
    protected void execute() {
        try {
            JSONObject session = UserData.getInstance().toJson();
            JSONObject fields = new JSONObject();
            // Names are matched ignoring case, as the callback matches them to the variables.
            for (String name : names) {
                Iterator<String> keys = session.keys();
                // The keys are read again for every name, and a null name matches nothing.
                while (name != null && keys.hasNext()) {
                    String key = keys.next();
                    if (key.equalsIgnoreCase(name)) {
                        // The field is stored under the spelling that was asked for, not the
                        // session's. If two session keys differ only by case, the later one wins.
                        fields.put(name, session.opt(key));
                    }
                }
            }
            // Having no names, or no name that matches, counts as a failure.
            if (fields.length() > 0) {
                notifySuccess(fields);
            } else {
                notifyFailure();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            notifyFailure();
        }
    }
}
