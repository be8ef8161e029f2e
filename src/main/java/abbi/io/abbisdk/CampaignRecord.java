/*
 * Holds one campaign's id, name, parsed element description and filter flags, built empty, from
 * two parts, from JSON or as a copy of another record. The JSON constructor and toJson mirror each
 * other: data travels as a JSON string and fe_flags as a nested object. Web rules from the flags
 * are applied to the description at load time.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

public class CampaignRecord {
    private @Nullable ElementDescription data;
    private @Nullable String name;
    private @Nullable String id;

    public CampaignRecord() {}

    public CampaignRecord(@Nullable ElementDescription data, @Nullable ElementFilter feFlags) {
        this.data = data;
        this.feFlags = feFlags;
    }

    /**
     * A parse failure is logged, not thrown. Fields set before it keep their values and later ones
     * stay null, so name and id, read first, survive a malformed data string.
     */
    public CampaignRecord(@NonNull JSONObject json) {
        try {
            String dataString = json.optString("data");
            JSONObject feFlagsString = json.optJSONObject("fe_flags");

            name = json.optString("name");
            id = json.optString("id");
            data = dataString == null || TextUtils.isEmpty(dataString) ?
                    null :
                    new ElementDescription(new JSONObject(dataString));
            feFlags = feFlagsString == null ? null : new ElementFilter(feFlagsString);

            // Web rules are applied only when both the description and the flags parsed and the
            // flags carry rules.
            if (data != null && feFlags != null && feFlags.getWebRules() != null) {
                data.applyWebRules(feFlags.getWebRules());
            }
        } catch (Exception err) {
            Logger.logError(err.getMessage());
        }
    }

    /**
     * Only null or empty fields are filled, so an id or name already set is never overwritten; a
     * key absent from json yields an empty string.
     */
    public void fillMissingFields(@NonNull JSONObject json) {
        if (TextUtils.isEmpty(id)) {
            id = json.optString("id");
        }
        if (TextUtils.isEmpty(name)) {
            name = json.optString("name");
        }
    }

    public CampaignRecord(@NonNull CampaignRecord record) {
        data = new ElementDescription(record.getData());
        name = record.getName();
        id = record.getId();
        feFlags = record.getFeFlags() != null ? new ElementFilter(record.getFeFlags()) : null;
    }

    public @Nullable ElementDescription getData() {
        return data;
    }

    public void setData(@Nullable ElementDescription data) {
        this.data = data;
    }

    private @Nullable ElementFilter feFlags;

    public @Nullable ElementFilter getFeFlags() {
        return feFlags;
    }

    public @Nullable String getName() {
        return name;
    }

    public @Nullable String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", id);
            result.put("name", name);
            if (data != null && data.toJson() != null) {
                // Stored as a string rather than a nested object, matching how the JSON
                // constructor reads data back.
                result.put("data", data.toJson().toString());
            }
            if (feFlags != null) {
                result.put("fe_flags", feFlags.toJson());
            }
        } catch (Exception ignored) {}

        return result;
    }
}
