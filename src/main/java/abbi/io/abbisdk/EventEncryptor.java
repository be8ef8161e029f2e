package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cipher for what the SDK keeps on the device: SecureStorage values and OfflineEventCache batches.
 * AES-GCM with a 256-bit key that is made once per install and kept in the SDK's own preferences
 * file. Every encrypt call uses a fresh IV; the result is a JSON object holding the Base64 IV and
 * the Base64 ciphertext, which decrypt reads back.
 */
public class EventEncryptor {

    private static final String PREFS_NAME = SdkPreferences.sdkPrefsName + ".cipher";
    private static final String KEY_NAME = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the usual GCM IV length; 128 bits is the full tag size.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Shared by all instances, so two caches started together cannot each make a different key.
     */
    private static final Object keyLock = new Object();

    @NonNull
    private final Context context;
    @Nullable
    private SecretKey key;

    public EventEncryptor(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public String encrypt(@NonNull String plainText) throws JSONException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM must never reuse an IV under the same key, so each call draws a new one.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        // The result is the ciphertext with the 16-byte tag appended, so it is 16 bytes longer
        // than the UTF-8 input: 5 bytes in, 21 out.
        byte[] sealed = cipher.doFinal(plainText.getBytes(UTF_8));
        return new JSONObject()
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .toString();
    }

    /**
     * Throws when the text was not made by encrypt with this install's key, or was changed.
     */
    @NonNull
    public String decrypt(String cipherText) throws JSONException, GeneralSecurityException {
        JSONObject sealed = new JSONObject(cipherText);
        byte[] iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal checks the tag before returning, so changed text or a different key throws
        // instead of giving output.
        return new String(cipher.doFinal(Base64.decode(sealed.getString("data"), Base64.NO_WRAP)), UTF_8);
    }

    @NonNull
    private SecretKey getKey() throws GeneralSecurityException {
        synchronized (keyLock) {
            if (key == null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String stored = prefs.getString(KEY_NAME, null);
                if (stored == null) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                    // commit writes before returning, so the key is on disk before its first use;
                    // losing it would leave everything it sealed unreadable.
                    prefs.edit().putString(KEY_NAME, stored).commit();
                }
                // Kept on the instance, so the preferences are read only on the first call.
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
            return key;
        }
    }
}
