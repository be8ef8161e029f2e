/*
 * Keeps strings encrypted by `EncryptedPrefs` in `Storage`'s `SECURED_STORE` section, decrypting
 * them on read and optionally parsing them as JSON. Errors are logged and show up as a null result
 * or a write that did not happen.
 */
package abbi.io.abbisdk;

import android.content.Context;

import org.json.JSONObject;

/**
 *     Save, get or delete encrypted strings in storage
 */
public class SecureStringStore {

    private static SecureStringStore instance;

    /**
     * `synchronized` ensures concurrent first calls create only one instance, so the
     * `EncryptedPrefs` is built once with the context available at that moment.
     */
    public static synchronized SecureStringStore getInstance()
    {
        if (instance == null) {
            instance = new SecureStringStore();
        }
        return instance;
    }

    private SecureStringStore()  {
        storage = new EncryptedPrefs(getContext());
    }

    private EncryptedPrefs storage;

    public void saveString(String key, String value) {
        try {
            // If encryption or the write throws, the error is logged and nothing is stored.
            value = storage.encrypt(value);
            Storage.getInstance().writeValue(Storage.SECURED_STORE, key, value);
        }
        catch (Exception e) {
            Logger.log( "save secured string " + key + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null on any read or decryption error.
     */
    private String readString(String key) {
        String value = null;
        try {
            value = (String)Storage.getInstance().readValue(Storage.SECURED_STORE, key);
            value = storage.decrypt(value);
        }
        catch (Exception e) {
            Logger.log( "get secured string " + key+ " " + e.getLocalizedMessage());
            return null;
        }
        return value;
    }

    /**
     * Returns null when the key cannot be read or its text is not valid JSON.
     */
    public JSONObject  getJson(String key) {
        JSONObject jsonObject = null;
        try {
            String json = readString(key);
            if(json!=null)
                jsonObject = new JSONObject(json);
        }
        catch (Exception e) {
            Logger.log( "getJsonFromFile " + e.getMessage());
        }
        return jsonObject;
    }

    private Context getContext(){
        Context context = AppSessionManager.getInstance().getCurrentActivity();
        // Falls back to the application context when there is no current activity.
        if(context == null)context = ABBI.getApp().getApplicationContext();
        return context;
    }

    public void deleteString(String key ) {
        try {
            // Removes the stored value directly, with no decryption step.
            Storage.getInstance().remove(Storage.SECURED_STORE, key);
        }
        catch (Exception e) {
            Logger.log( "delete secured string " + key + e.getLocalizedMessage());
        }
    }
}
