package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;

/** setLanguage restarts the SDK in the new language, whose translations it fetches and uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class LanguageTest {

    @BeforeClass
    public static void standIn() {
        HostApp.standIn(401);
    }

    @Test
    public void setLanguageFetchesAndUsesItsTranslations() throws Exception {
        HostApp.launch();
        assertFalse(HostApp.awaitReceived("promotions/401", "", 15000).isEmpty());

        ABBI.setLanguage("French");
        assertFalse(HostApp.awaitReceived("translations/fr", "", 15000).isEmpty());
        // A property in the keyed form translate reads: the title holds an object whose key names
        // the phrase to look up.
        JSONObject properties = new JSONObject().put("title", new JSONObject().put("key", "Continue"));
        // Polled, because the translations are applied some time after their request reaches the
        // backend.
        assertTrue(HostApp.await(() -> "Continuer".equals(LanguageTranslator.getInstance().translate(properties, "title")), 15000));
    }
}
