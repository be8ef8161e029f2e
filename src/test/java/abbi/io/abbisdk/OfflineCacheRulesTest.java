/*
 * Checks the encrypted preference cache that SecureStorage writes. The stored value hides the
 * plain JSON, yet reads back through SecureStorage and through a new EventEncryptor, and it stops
 * reading once its ciphertext is altered. A second test saves eight keys at once from separate
 * threads, thirty rounds over, and checks that none is lost.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;

import java.util.concurrent.CyclicBarrier;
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

    /**
     * A minimal app definition; its __ctx__ marker shows whether plain text reached the
     * preferences.
     */
    private static final String DEFINITION = "{\"enabled\":true,\"__ctx__\":{\"caps\":{}}}";

    /**
     * Reads the raw stored string for APP_DEF straight from the SDK preferences, without
     * decryption.
     */
    private static String stored() {
        return (String) SdkPreferences.getInstance().getDefaultValue(SdkPreferences.sdkPrefsName, "APP_DEF");
    }

    @Test
    public void cacheIsNoPlainTextReadsBackWithTheKeptKeyAndNotOnceChanged() throws Exception {
        SecureStorage.getInstance().save("APP_DEF", DEFINITION);

        assertFalse(stored().contains("__ctx__"));
        assertEquals(DEFINITION, SecureStorage.getInstance().getJson("APP_DEF").toString());
        Application app = RuntimeEnvironment.getApplication();
        // A new EventEncryptor over the same application decrypts the value, so reading back does
        // not depend on the encryptor instance that wrote it.
        assertEquals(DEFINITION, new EventEncryptor(app).decrypt(stored()));

        // The stored value is a JSON envelope. Its data field is rewritten with the first
        // character changed (A becomes B, anything else becomes A), so it always differs from the
        // original.
        JSONObject sealed = new JSONObject(stored());
        String data = sealed.getString("data");
        sealed.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
        SdkPreferences.getInstance().putDefaultValue(SdkPreferences.sdkPrefsName, "APP_DEF", sealed.toString());
        // For the altered envelope, getJson yields null rather than any content.
        assertNull(SecureStorage.getInstance().getJson("APP_DEF"));
    }

    @Test
    public void cacheEntriesSavedAtOnceFromSeveralThreadsAllStay() throws Exception {
        for (int round = 0; round < 30; round++) {
            // The barrier releases all eight threads together so their saves overlap; thirty
            // rounds make a lost write more likely to show.
            CyclicBarrier together = new CyclicBarrier(8);
            Thread[] savers = new Thread[8];
            for (int i = 0; i < savers.length; i++) {
                final String key = "ENTRY_" + round + "_" + i;
                savers[i] = new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    SecureStorage.getInstance().save(key, DEFINITION);
                });
                savers[i].start();
            }
            for (Thread saver : savers) {
                // Joining before the reads ensures that every save has returned.
                saver.join();
            }
            for (int i = 0; i < savers.length; i++) {
                // The key doubles as the assertion message, so it names the missing entry.
                assertNotNull("ENTRY_" + round + "_" + i, SecureStorage.getInstance().getJson("ENTRY_" + round + "_" + i));
            }
        }
    }
}
