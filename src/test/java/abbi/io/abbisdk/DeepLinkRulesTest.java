/*
 * Sends VIEW intents straight to DeepLinkHandler.handleDeepLink and checks the effect on UserData
 * or on the log. Before each test, the session ids set the app key to rules-app-key. link() builds
 * the matching scheme, and links with another key, another scheme or an unknown action must change
 * no attribute. Effects are observed by polling with HostApp.await rather than read at once.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * The rules of DeepLinkHandler, without a started SDK: what a link for this app key sets, and the
 * links it refuses (another app key, no SDK scheme, an unknown action), which it logs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRulesTest {

    private static final String APP_KEY = "rules-app-key";

    @Before
    public void setUp() {
        ABBI.setFlag(1739);
        // The handler matches links against this app key, so it is set again before every test.
        SessionInfo.setIds(APP_KEY, "u-1");
    }

    /** A link of the form the SDK answers: a scheme holding its marker and the app key. */
    static String link(String appKey, String action) {
        return "com." + BroadcastBus.SDK_KEY_PREFIX + appKey + ":///" + action;
    }

    private static void open(String link) {
        DeepLinkHandler.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Polls Robolectric's captured log for up to 15 seconds until any message contains the text.
     */
    private static boolean logged(String text) {
        return HostApp.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text)), 15000);
    }

    private static Map<String, Object> publicAttributes() {
        return UserData.getInstance().getAttributes().getAttributesMap();
    }

    private static Map<String, Object> privateAttributes() {
        return UserData.getInstance().getAttributes().getExtraAttributes();
    }

    @Test
    public void queryParametersBecomePublicOrPrivateAttributes() {
        open(link(APP_KEY, "set_user_attribute?plan=gold&tier=2"));
        assertTrue(HostApp.await(() -> publicAttributes().containsKey("tier"), 15000));
        open(link(APP_KEY, "set_private_user_attribute?pin=1234"));
        assertTrue(HostApp.await(() -> privateAttributes().containsKey("pin"), 15000));

        assertEquals("gold", publicAttributes().get("plan"));
        // Query values are stored as strings: tier=2 reads back as "2".
        assertEquals("2", publicAttributes().get("tier"));
        assertEquals("1234", privateAttributes().get("pin"));
        // Private attributes are kept apart: pin must not appear among the public ones.
        assertFalse(publicAttributes().containsKey("pin"));
    }

    @Test
    public void pathSegmentSetsUserId() {
        open(link(APP_KEY, "set_user_id/user-42"));
        assertTrue(HostApp.await(() -> "user-42".equals(UserData.getInstance().getUserId()), 15000));
    }

    @Test
    public void linkForAnotherAppKeyOrWithoutTheSdkSchemeIsRefused() {
        open(link("other-app-key", "set_user_attribute?refused=1"));
        // The refusal message echoes the link up to its ":///" part, built here by passing an
        // empty action.
        assertTrue(logged("not a link for this app key: " + link("other-app-key", "")));
        open("https://example.test/set_user_attribute?refused=2");
        // For a link without the SDK scheme, the logged part is the scheme and host up to the
        // first path slash.
        assertTrue(logged("not a link for this app key: https://example.test/"));
        // Checked once both refusals are logged, so neither link may have set the refused
        // attribute.
        assertFalse(publicAttributes().containsKey("refused"));
    }

    @Test
    public void unknownActionDoesNothingAndIsLogged() {
        open(link(APP_KEY, "open_door?refused=1"));
        assertTrue(logged("unknown action: open_door"));
        assertFalse(publicAttributes().containsKey("refused"));
    }
}
