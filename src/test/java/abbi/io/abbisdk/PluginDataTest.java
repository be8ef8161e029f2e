package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.example.ExampleApp;
import standin.BackendStandIn;

/**
 * The app definition's "sf_vars" action (app-plugin.json) reads the signed-in user of the host's
 * Salesforce SDK (its stand-in, given a user record here) and sets the user id and the attributes
 * the definition names: Title public, Email private; Phone, not named, is left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PluginDataTest {

    @BeforeClass
    public static void standIn() throws Exception {
        HostApp.standIn();
        // Id becomes the uid, Title is a public attribute and Email a private one. Phone is not
        // named by the definition.
        SalesforceSDKManager.setUserRecord(new JSONObject().put("Id", "0058000001")
                .put("Title", "Engineer").put("Email", "ada@example.test").put("Phone", "555-0100"));
    }

    @Test
    public void sfVarsSetsUserIdAndAttributesFromTheSignedInUser() {
        HostApp.launch();
        // Attributes go out with the next event; a goal makes sure there is one after they are set.
        assertTrue(HostApp.await(() -> UserData.getInstance().getAttributes().getAttributesMap().containsKey("Title"), 30000));
        // 30 s above allows for the plugin action to run after start.
        ABBI.sendGoal("plugin_data_set", null);
        // Title is the only public attribute, so it opens the sent attributes.
        List<BackendStandIn.Received> users = HostApp.awaitReceived("users", "\"__attributes__\":{\"Title\":\"Engineer\"}", 15000);

        assertFalse(users.isEmpty());
        assertTrue(users.get(0).body.contains("\"uid\":\"0058000001\""));
        // The private attribute is kept on the device only.
        assertEquals("ada@example.test", UserData.getInstance().getAttributes().getExtraAttributes().get("Email"));
        // received("") returns every request. Neither the private value nor the unnamed one may
        // appear in any body.
        assertTrue(HostApp.standIn().received("").stream().noneMatch(r -> r.body.contains("ada@example.test") || r.body.contains("555-0100")));
    }
}
