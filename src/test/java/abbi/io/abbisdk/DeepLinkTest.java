package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleActivity;
import abbi.io.example.ExampleApp;

/**
 * The host's screen started with a deep link (as its intent filter would start it; here by an
 * explicit intent carrying the link) runs the link's action through the started SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class DeepLinkTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn();
    }

    private static void open(String appKey, String action) {
        Uri link = Uri.parse(DeepLinkRulesTest.link(appKey, action));
        // An explicit intent with ACTION_VIEW and the link as data, so the host screen gets the
        // link the way its intent filter would deliver it.
        Robolectric.buildActivity(ExampleActivity.class,
                new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), ExampleActivity.class)).setup();
    }

    @Test
    public void linkSetsAttributeAndSendsGoalAndLinkForAnotherAppKeyIsRefused() {
        HostApp.launch();
        // The SDK must have started its session before links are opened.
        assertFalse(HostApp.awaitReceived("events", "session_started", 30000).isEmpty());

        // The refused link goes first, so the checks at the end also cover every later send.
        open("other-app-key", "set_user_attribute?refused=1");
        open(ExampleApp.APP_KEY, "set_user_attribute?plan=gold");
        // The attribute goes out with the next event, here the goal.
        assertTrue(HostApp.await(() -> UserData.getInstance().getAttributes().getAttributesMap().containsKey("plan"), 15000));
        open(ExampleApp.APP_KEY, "send_goal/deep_link_goal");

        // The goal goes out first, and the user call with "plan" follows it.
        assertFalse(HostApp.awaitReceived("events", "\"goal_id\":\"deep_link_goal\"", 15000).isEmpty());
        assertFalse(HostApp.awaitReceived("users", "\"plan\":\"gold\"", 15000).isEmpty());
        // No user call, sent at any time, may carry the refused attribute.
        assertTrue(HostApp.standIn().received("users").stream().noneMatch(r -> r.body.contains("refused")));
        assertFalse(UserData.getInstance().getAttributes().getAttributesMap().containsKey("refused"));
    }
}
