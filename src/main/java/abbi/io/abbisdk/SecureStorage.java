/*
 * Shared store for strings encrypted with an EventEncryptor and kept in the SDK's default
 * preferences: save encrypts and writes, getJson decrypts and parses a JSON object, delete removes
 * the entry. When the app config disables promotion caching, the promotion content, promotion data
 * and translation keys are neither written nor read. The cipher is built once, in the constructor,
 * from the current activity or else the application context; if neither exists then, save writes
 * null and reads return null for the life of the instance.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class SecureStorage {
    @Nullable
    private static SecureStorage instance;
    @Nullable
    private EventEncryptor cipher;

    @NonNull
    public static synchronized SecureStorage getInstance() {
        // Synchronized so concurrent first calls create a single instance and so a single cipher.
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }

    private SecureStorage() {
        if (resolveContext() != null) {
            cipher = new EventEncryptor(resolveContext());
        }
    }

    public void save(@NonNull String key, String value) {
        try {
            AdConfig conf = SdkManager.getInstance().getAppData();
            if (conf != null && conf.isDisablePromoCaching()
                    && (key.equals("PROMOTION_CONTENT") || key.equals("PROMOTION_DATA") || key.equals("TRANSLATION_DATA")))
                return;

            SdkPreferences.getInstance().putDefaultValue(SdkPreferences.sdkPrefsName, key, cipher == null ? null : cipher.encrypt(value));
        } catch (Exception e) {
            Logger.logError("save secured string " + key + e.getLocalizedMessage());
        }
    }

    @Nullable
    private String readSecured(String key) {
        try {
            String encryptedObject = (String) SdkPreferences.getInstance().getDefaultValue(SdkPreferences.sdkPrefsName, key);
            // A key never saved gives a null ciphertext that is passed to decrypt as is; any
            // exception, including a stored value that is not a String failing the cast, yields
            // null.
            return cipher == null ? null : cipher.decrypt(encryptedObject);
        } catch (Exception e) {
            Logger.logError("get secured string " + key + " " + e.getLocalizedMessage());
            return null;
        }
    }

    @Nullable
    public JSONObject getJson(@NonNull String key) {
        JSONObject result = null;
        try {
            AdConfig conf = SdkManager.getInstance().getAppData();
            if (conf != null && conf.isDisablePromoCaching()
                    && (key.equals("PROMOTION_CONTENT") || key.equals("PROMOTION_DATA") || key.equals("TRANSLATION_DATA")))
                return null;

            String dataStr = readSecured(key);
            if (dataStr != null) {
                // Plain text that is not a JSON object throws and is logged, leaving the result
                // null.
                result = new JSONObject(dataStr);
            }
        } catch (Exception e) {
            Logger.logError("getJsonFromFile " + e.getMessage());
        }

        return result;
    }

    @Nullable
    private Context resolveContext() {
        Context context = SdkManager.getInstance().getCurrentActivity();
        if (context == null) {
            Application application = ABBI.getApp();
            if (application != null) {
                context = application.getApplicationContext();
            }
        }

        return context;
    }

    public void delete(String key) {
        try {
            // Removal ignores the promotion-caching switch, so those keys can still be cleared.
            SdkPreferences.getInstance().removeDefaultValue(SdkPreferences.sdkPrefsName, key);
        } catch (Exception e) {
            Logger.logError("delete secured string " + key + e.getLocalizedMessage());
        }
    }
}
