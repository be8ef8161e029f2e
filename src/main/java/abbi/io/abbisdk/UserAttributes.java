/*
 * Holds a user's attribute values in memory, seeded at construction from the stored
 * SP_PUBLIC_ATTRIBUTE preferences section. Public setters write each value to three places: the
 * in-memory map, a pending map of values not yet sent, and the persisted section so a later
 * instance reloads them. attachAttributes drains the pending map into a copy of an outgoing JSON
 * payload. getAttribute reads from another preferences section when the key carries a dotted
 * prefix, and otherwise reads the in-memory map with a preferences fallback.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAttributes {

  @NonNull private final Map<String, Object> attributes = new HashMap<>();
  @NonNull private final Map<String, Object> pendingAttributes = new HashMap<>();
  @NonNull private final Map<String, Object> extraAttributes = new HashMap<>();

  @NonNull public static String publicAttributeKey = "SP_PUBLIC_ATTRIBUTE";
  @NonNull private static String preferencesName = "com.walkme.sp";

  public UserAttributes() {
    Map<String, ?> publicAttributeMap =SdkPreferences.getInstance().getUserSection(publicAttributeKey);
    if (publicAttributeMap != null) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("List of public user attributes:\n");
      for (String key : publicAttributeMap.keySet()) {
        stringBuilder.append("Key: ").append(key).append(" ; Value: ").append(publicAttributeMap.get(key)).append("\n");
        attributes.put(key, publicAttributeMap.get(key));
      }
      Logger.logInfo(stringBuilder.toString());
    }
  }

  /**
   * A dotted key such as "profile.age" reads "age" from the "profile" preferences section. An
   * undotted key is looked up in the map first; containsKey means a key stored with a null value
   * returns null and does not fall back to the "com.walkme.sp" section.
   */
  @Nullable
  public Object getAttribute(@NonNull String key) {
    try {
      int indexOfDot = key.indexOf(".");
      if (!TextUtils.isEmpty(key) && indexOfDot != -1) {
        String preferencesName = key.substring(0, indexOfDot);
        key = key.substring(indexOfDot + 1);
        return SdkPreferences.getInstance().getRawPrefValue(preferencesName, key);
      }
    } catch (Exception ex) {
      Logger.logError("failed to handle with user's attribute" + ex.getMessage());
    }
    return attributes.containsKey(key)
        ? attributes.get(key)
        : SdkPreferences.getInstance().getRawPrefValue(preferencesName, key);
  }

  public void setAttribute(String key, @Nullable Object value) {
    attributes.put(key, value);
    pendingAttributes.put(key, value);
    SdkPreferences.getInstance().putUserValue(publicAttributeKey, key, value);

  }

  /**
   * Updates memory only, so the value is never sent by attachAttributes and is not reloaded by a
   * new instance.
   */
  public void setLocalAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public void setAttributes(@NonNull Map<String, Object> attributes) {
    this.attributes.putAll(attributes);
    pendingAttributes.putAll(attributes);
    for (String key : attributes.keySet()) {
      SdkPreferences.getInstance().putUserValue(publicAttributeKey, key, attributes.get(key));
    }
  }

  /**
   * Returns the backing map itself, so callers' changes alter this object's state.
   */
  @NonNull
  public Map<String, Object> getExtraAttributes() {
    return extraAttributes;
  }

  @NonNull
  public Map<String, Object> getAttributesMap() {
    return attributes;
  }

  /**
   * Builds the copy from json's string form, so the caller's object is left unchanged. Returns
   * null when nothing is pending or when building fails. Pending values are cleared once they are
   * in the copy, so each value is sent in only one payload.
   */
  @Nullable
  public JSONObject attachAttributes(@NonNull JSONObject json) {
    JSONObject newJson = null;
    try {
      if (!pendingAttributes.isEmpty()){
        newJson = new JSONObject(json.toString());
        newJson.put("__attributes__", new JSONObject(pendingAttributes));
        pendingAttributes.clear();
        newJson.put("type", "users");
      }
    }catch (Exception ex){
      Logger.logError("failed to add to JSON " + ex.getMessage());
    }
    return newJson;
  }

  public boolean hasNoPendingAttributes(){
    return pendingAttributes.isEmpty();
  }
}
