package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignScreen.shown;
import static abbi.io.abbisdk.CampaignScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.CompoundButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import abbi.io.example.ExampleApp;

/**
 * The display loop shows each kind of campaign of the stand-in's data over the host's screen, one
 * static campaign after the other with the launcher beside them, and a CTA closes each; the
 * stand-in records an impression and a click for every one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignDisplayTest {

    private static final long WAIT = 15000;

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(501, 502, 503, 504, 505);
    }

    @Test
    public void eachKindShowsAndItsCtaClosesIt() throws Exception {
        Activity activity = HostApp.launch().get();

        // Shout-out (priority 4) and launcher.
        View close = awaitShown(activity, "Close");
        assertNotNull(awaitShown(activity, "Help"));
        assertSeen("promo_imp", 501);
        assertSeen("promo_imp", 504);
        tap(close);
        assertSeen("\"clk_type\":\"abbi:\\/\\/close\"", 501);
        assertTrue(HostApp.await(() -> shown(activity, "Welcome to the example host") == null, WAIT));
        assertEquals("abbi://close", SdkPreferences.getInstance().getPromoStatus(501L));

        // Native survey: a touch chooses a radio and a check-box answer; the answers become user
        // attributes.
        tap(awaitShown(activity, "Your answer"));
        CampaignScreen.type(activity, "Great");
        tap(shown(activity, "Yes"));
        tap(shown(activity, "Clear"));
        assertTrue(HostApp.await(() -> ((CompoundButton) shown(activity, "Yes")).isChecked() && ((CompoundButton) shown(activity, "Clear")).isChecked(), WAIT));
        tap(shown(activity, "Submit"));
        assertSeen("\"clk_type\":\"abbi:\\/\\/submit\"", 502);
        assertTrue(HostApp.await(() -> shown(activity, "Do you like the example host?") == null, WAIT));

        // Web survey: a web view on the page the stand-in serves; the back key cancels it.
        assertSeen("promo_imp", 503);
        assertFalse(HostApp.awaitReceived("events", "survey_502_7_text", WAIT).isEmpty());
        assertFalse(HostApp.awaitReceived("events", "\"survey_502_9_radio\":0", WAIT).isEmpty());
        assertFalse(HostApp.awaitReceived("events", "\"survey_502_10_checkbox\":\"false,true\"", WAIT).isEmpty());
        assertTrue(HostApp.await(() -> shown(activity, WebView.class) != null, WAIT));
        WebView web = shown(activity, WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<form>"));
        }
        // A page that asks for the camera and protected media gets protected media alone.
        String[] granted = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://survey.example.com/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}; }
            @Override public void grant(String[] resources) { granted[0] = String.join(",", resources); }
            @Override public void deny() { granted[0] = ""; }
        });
        assertEquals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, granted[0]);
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSeen("\"clk_type\":\"abbi:\\/\\/cancel\"", 503);
        assertTrue(HostApp.await(() -> !web.isShown(), WAIT));

        // Launcher: Help links to the campaign 505, whose Next turns its carousel and whose status
        // CTA closes it; X closes the launcher.
        tap(shown(activity, "Help"));
        tap(awaitShown(activity, "Next"));
        assertTrue(HostApp.await(() -> shown(activity, ViewPager.class).getCurrentItem() == 1, WAIT));
        tap(shown(activity, "Got it"));
        assertSeen("\"clk_type\":\"abbi:\\/\\/ok\"", 505);
        assertTrue(HostApp.await(() -> shown(activity, "Got it") == null, WAIT));
        assertEquals("abbi://ok", SdkPreferences.getInstance().getPromoStatus(505L));
        tap(shown(activity, "X"));
        assertSeen("\"clk_type\":\"abbi:\\/\\/close\"", 504);
        assertTrue(HostApp.await(() -> shown(activity, "Help") == null, WAIT));
    }

    private static View awaitShown(Activity activity, String text) {
        HostApp.await(() -> shown(activity, text) != null, WAIT);
        return shown(activity, text);
    }

    private static void assertSeen(String text, long promotionId) {
        assertTrue(text + " of " + promotionId, HostApp.await(() -> HostApp.standIn().received("events").stream()
                .anyMatch(r -> r.body.contains(text) && r.body.contains("\"promotion_id\":" + promotionId + ",")), WAIT));
    }
}
