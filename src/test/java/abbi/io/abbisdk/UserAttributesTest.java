/*
 * Sets the user id, one attribute, an attribute map, a private attribute and a screen id after the
 * session has started. It then reads the first users request whose body contains "seats". That
 * request must hold app_user_id and every public attribute, including plan set earlier, under
 * __attributes__. The private email must appear neither there nor in the body of any recorded
 * request.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/** setUserId, setUserAttribute(s) and setPrivateUserAttribute: what reaches the stats users endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class UserAttributesTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    @Test
    public void publicAttributesAndUserIdReachUsersPrivateOnesNever() throws Exception {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("events", "session_started", 15000).isEmpty());

        ABBI.setUserId("user-7");
        ABBI.setUserAttribute("plan", "basic");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("seats", 3);
        attributes.put("tier", "silver");
        ABBI.setUserAttributes(attributes);
        ABBI.setPrivateUserAttribute("email", "private-7@example.test");
        ABBI.setScreenID("Profile");

        // Filtering on the quoted key picks a users request sent after setUserAttributes; get(0)
        // is the first of them.
        List<BackendStandIn.Received> users = HostApp.awaitReceived("users", "\"seats\"", 15000);
        assertFalse(users.isEmpty());
        JSONObject data = (JSONObject) users.get(0).data();
        assertEquals("user-7", data.getString("app_user_id"));
        JSONObject sent = data.getJSONObject("__attributes__");
        assertEquals("basic", sent.getString("plan"));
        assertEquals("silver", sent.getString("tier"));
        assertEquals(3, sent.getInt("seats"));
        assertFalse(sent.has("email"));
        // A timeout of 0 checks at once, over every path, that no recorded body holds the private
        // email.
        assertEquals(0, HostApp.awaitReceived("", "private-7@", 0).size());
    }
}
