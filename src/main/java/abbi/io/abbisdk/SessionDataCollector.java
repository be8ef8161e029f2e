package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "wd_vars" task: reads the named fields of the signed-in user from the host's Workday session.
 * Like SalesforceQueryTask, it reaches the host library only through reflection, so the app builds
 * without it; it is ready once the host has a current session.
 */
public class SessionDataCollector extends RetryingTask {

    private static final String SESSION_MANAGER_CLASS = "com.workday.mobile.session.SessionManager";

    public SessionDataCollector(String[] varsArray, FetchCallback callback) {
        super(varsArray, callback);
    }

    @Override
    protected boolean isReady() {
        return getSession() != null;
    }

    @Override
    protected void execute() {
        final String[] fields = buildFieldList(names);

        AsyncExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    Object session = getSession();
                    Object userFields = null;
                    if (session != null) {
                        userFields = session.getClass().getMethod("getUserFields", String[].class)
                                .invoke(session, (Object) fields);
                    }

                    // The "id" field is what the callback turns into the user id.
                    if (userFields instanceof Map && !((Map) userFields).isEmpty()) {
                        notifySuccess(new JSONObject((Map) userFields));
                    } else {
                        notifyFailure();
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    notifyFailure();
                }
            }
        });
    }

    /**
     * "id" first, then every other non-empty name, as SalesforceQueryTask builds its query.
     */
    @NonNull
    private String[] buildFieldList(@NonNull String[] attrs) {
        ArrayList<String> fields = new ArrayList<>();
        fields.add("id");
        for (String s : attrs) {
            if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("id")) {
                fields.add(s);
            }
        }
        return fields.toArray(new String[fields.size()]);
    }

    @Nullable
    private Object getSession() {
        Object session = null;

        try {
            Object manager = Class.forName(SESSION_MANAGER_CLASS).getMethod("getInstance").invoke(null);
            if (manager != null) {
                session = manager.getClass().getMethod("getCurrentSession").invoke(manager);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return session;
    }
}
