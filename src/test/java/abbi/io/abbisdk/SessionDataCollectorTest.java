/*
 * Runs two collectors that share one callback, which appends the JSON text or "failure" to
 * results. results is read right after the calls with no wait, so the test relies on retry calling
 * back before it returns.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "wd_vars" task collects the named fields of the SDK's session data, matching names ignoring
 * case, and reports a failure when none of them is there.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDataCollectorTest {

    @Test
    public void collectsNamedSessionFieldsOrFails() throws Exception {
        // Sets the application before UserData's locale is read, both here and below.
        ABBI.setApp(RuntimeEnvironment.getApplication());
        List<Object> results = new ArrayList<>();
        FetchCallback callback = new FetchCallback() {
            @Override
            public void onSuccess(JSONObject fields) {
                results.add(fields.toString());
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };

        // "LOCALE" is found, while the empty name and "no_such_field" are left out. The first
        // result is therefore a JSON object whose only key is LOCALE.
        new SessionDataCollector(new String[] {"LOCALE", "", "no_such_field"}, callback).retry();
        // None of its names exists, so onFailure is called.
        new SessionDataCollector(new String[] {"no_such_field"}, callback).retry();

        String locale = UserData.getInstance().getLocale();
        assertTrue(locale != null && !locale.isEmpty());
        assertEquals(2, results.size());
        // The comparison is on JSON text, so key order and value format must match a one-key
        // object exactly.
        assertEquals(new JSONObject().put("LOCALE", locale).toString(), results.get(0));
        assertEquals("failure", results.get(1));
    }
}
