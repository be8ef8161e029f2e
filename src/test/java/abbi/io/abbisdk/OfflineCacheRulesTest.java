package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The encrypted cache an offline start reads (SecureStorage over EventEncryptor). One method,
 * because SecureStorage keeps its cipher, and so its key, for the life of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineCacheRulesTest {

    private static final String DEFINITION = "{\"enabled\":true,\"__ctx__\":{\"caps\":{}}}";

    private static String stored() {
        return (String) SdkPreferences.getInstance().getDefaultValue(SdkPreferences.sdkPrefsName, "APP_DEF");
    }

    @Test
    public void cacheIsNoPlainTextReadsBackWithTheKeptKeyAndNotOnceChanged() throws Exception {
        SecureStorage.getInstance().save("APP_DEF", DEFINITION);

        assertFalse(stored().contains("__ctx__"));
        assertEquals(DEFINITION, SecureStorage.getInstance().getJson("APP_DEF").toString());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(DEFINITION, new EventEncryptor(app).decrypt(stored()));

        JSONObject sealed = new JSONObject(stored());
        String data = sealed.getString("data");
        sealed.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
        SdkPreferences.getInstance().putDefaultValue(SdkPreferences.sdkPrefsName, "APP_DEF", sealed.toString());
        assertNull(SecureStorage.getInstance().getJson("APP_DEF"));
    }
}
