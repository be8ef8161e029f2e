/*
 * Feeds each CTA form through ClickHandler.handleClick and joins the callbacks it fires into one
 * string. Each assertion can then name the branch taken: nothing, handled, step, previous step or
 * link. opened() pops intents started on the application one at a time, which also shows that
 * status CTAs start nothing. The settings CTA is instead read from the activity, which starts it
 * for a result. Slide CTAs fire no callback and are seen only through the broadcast listener.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.abbisdk.model.WMPromotionObject;

/** Each CTA of ClickHandler's grammar takes its own branch; only real links open with ACTION_VIEW. */
@RunWith(RobolectricTestRunner.class)
public class ClickGrammarTest {

    /**
     * Cleared at the start of every click, so each returned string holds only that CTA's
     * callbacks.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Written by the bus listener and read while HostApp.await polls, hence a copy-on-write list.
     */
    private final List<String> slides = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the Slide entry of each NAVIGATE_BUTTON_PRESSED broadcast; nextSlide then
     * previousSlide leave it as [Next, Previous].
     */
    private final BroadcastBus.BroadcastListener navigation = (action, data) -> slides.add(data.getString("Slide"));

    @Test
    public void eachCtaTakesItsBranch() throws Exception {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WMPromotionObject shoutOut = WMPromotionObject.promotionWithData(new JSONObject("{\"_id\":590,\"cls\":\"PROMOTION_BUILDER\",\"trigger\":1}"));
        BroadcastBus.getInstance().register(navigation, BroadcastBus.SDK_KEY_PREFIX + "NAVIGATE_BUTTON_PRESSED");

        assertEquals("", click(shoutOut, "abbi://none"));
        assertEquals("handled abbi://close", click(shoutOut, "abbi://close"));
        assertEquals("handled abbi://submit", click(shoutOut, "abbi://submit"));
        for (String status : new String[]{"abbi://ok", "abbi://maybe", "abbi://never", "abbi://cancel"}) {
            assertEquals("handled " + status, click(shoutOut, status));
            assertNull(status + " opens nothing", opened());
        }
        assertEquals("step", click(shoutOut, "abbi://wt/step/next"));
        assertEquals("previous step", click(shoutOut, "abbi://wt/step/prev"));
        // Slide CTAs fire no callback here; their broadcasts are awaited below rather than read at
        // once.
        assertEquals("", click(shoutOut, "abbi://nextSlide"));
        assertEquals("", click(shoutOut, "abbi://previousSlide"));
        assertTrue(HostApp.await(() -> slides.size() == 2, 5000));
        assertEquals("[Next, Previous]", slides.toString());
        // A promotion link goes to onLinkClicked with the whole CTA, not to onClickHandled.
        assertEquals("link abbi://promotion/591", click(shoutOut, "abbi://promotion/591"));

        assertEquals("handled https://example.com/page", click(shoutOut, "https://example.com/page"));
        Intent link = opened();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/page", link.getDataString());

        // The custom CTA carries Base64 JSON. Its url becomes the intent data, and with
        // ctaInternalPackageEnabled true, ctaInternalPackage becomes the intent's package.
        String custom = "{\"url\":\"https://example.com/custom\",\"ctaInternalPackageEnabled\":true,\"ctaInternalPackage\":\"com.example.other\"}";
        click(shoutOut, "abbi://custom/" + Base64.encodeToString(custom.getBytes("UTF-8"), Base64.NO_WRAP));
        Intent customLink = opened();
        assertEquals("https://example.com/custom", customLink.getDataString());
        assertEquals("com.example.other", customLink.getPackage());

        String safeStart = "{\"promotion_id\":592,\"url\":\"https://example.com/deep\"}";
        assertEquals("handled abbi://safestart/", click(shoutOut, "abbi://safestart/" + Base64.encodeToString(safeStart.getBytes("UTF-8"), Base64.NO_WRAP)).substring(0, 25));
        assertEquals("https://example.com/deep", opened().getDataString());

        assertEquals("handled abbi://settings", click(shoutOut, "abbi://settings"));
        // Settings is started from the activity for a result, so it is read from the activity's
        // shadow rather than through opened().
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    private String click(WMPromotionObject promotion, String cta) {
        calls.clear();
        ClickHandler.handleClick(7, cta, promotion, new ClickHandler.ClickCallback() {
            @Override
            public void onPrevStep() {
                calls.add("previous step");
            }

            @Override
            public void onStep() {
                calls.add("step");
            }

            @Override
            public void onLinkClicked(String clk) {
                calls.add("link " + clk);
            }

            @Override
            public void onClickHandled(String clk) {
                calls.add("handled " + clk);
            }
        });
        return String.join(", ", calls);
    }

    /**
     * Pops the next activity started on the application; null when nothing was started since the
     * last pop.
     */
    private static Intent opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
