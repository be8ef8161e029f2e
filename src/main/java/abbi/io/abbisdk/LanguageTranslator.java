/*
 * Process-wide table from translation keys to translated strings. loadTranslations merges entries
 * from a JSON object into the table, overwriting equal keys and keeping others. translate reads
 * properties[key] as an object whose "key" field names the table entry. reset replaces the
 * instance, discarding everything loaded.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LanguageTranslator {
    @Nullable
    private static volatile LanguageTranslator instance = null;
    @NonNull
    private Map translations = new HashMap<>();

    /**
     * Created lazily on first use; reset sets the field to null and calls this again to make a
     * new, empty instance.
     */
    @NonNull
    public static LanguageTranslator getInstance() {
        if (instance == null) {
            instance = new LanguageTranslator();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
        LanguageTranslator.getInstance();
    }

    /**
     * For example, properties {"title":{"key":"t1"}} with a loaded entry t1 to Hello returns Hello
     * for key "title". A null properties object, a missing or non-object value, an empty "key"
     * field or an unknown key each give null.
     */
    @Nullable
    public String translate(@Nullable JSONObject properties, String key) {
        try {
            if (properties == null) {
                return null;
            }
            JSONObject translationJson = properties.optJSONObject(key);

            if (translationJson == null) {
                return null;
            }

            String translationKey = translationJson.optString("key");
            return lookup(translationKey);

        } catch (Exception ex) {
            Logger.logError("failed to translate" + ex.getMessage());
            return null;
        }
    }

    @Nullable
    private String lookup(String key) {
        if (!TextUtils.isEmpty(key) && !translations.isEmpty() && translations.containsKey(key)) {
            return (String) translations.get(key);
        }
        return null;
    }

    /**
     * Values are read with optString, so non-string values are stored as their string form.
     */
    public void loadTranslations(@NonNull JSONObject translations) {
        try {

            Iterator<String> keys = translations.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = translations.optString(key);
                this.translations.put(key, value);
            }
        } catch (Exception ex) {
            Logger.logError("Failed to create Language Map" + ex.getMessage());
        }
    }
}
