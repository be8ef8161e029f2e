/*
 * Holds one UI widget definition parsed from JSON, together with the time it was received, and can
 * serialize it back. The JSON constructor reads every value with opt methods, so missing keys give
 * empty strings, zero or null objects instead of exceptions. The copy constructor takes values
 * through the source's getters, so the style, rich text and translatable-field objects are shared
 * with the source, not duplicated. Only the text, CTA id, timestamp and translatable fields can
 * change after construction.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class Widget {

    private String url;
    private String uri;
    private String redirectDismissRegex;
    private String text;
    private String cta;
    private String type;
    private String elementId;
    private long ctaId;
    private long timestamp;
    private JSONObject style;
    @Nullable private JSONObject richText;
    @Nullable private String uuid;
    @Nullable private JSONObject translatableFields;

    public Widget(@NonNull JSONObject json, long timestamp) {
        this.style = json.optJSONObject("style");
        this.type = json.optString("type");
        this.elementId = json.optString("elementid");
        this.text = json.optString("text");
        this.url = json.optString("url");
        this.uri = json.optString("uri");
        this.redirectDismissRegex = json.optString("redirect_dismiss_regex");
        this.cta = json.optString("cta");
        this.ctaId = json.optLong("cta_id");
        // JsonUtils decodes the Base64 richtext value into JSON; the result may be null.
        this.richText = JsonUtils.decodeBase64ToJson(json.optString("richtext"));
        this.uuid = json.optString("uuid");
        this.translatableFields = json.optJSONObject("translatableFields");
        this.timestamp = timestamp;
    }

    public Widget(@NonNull Widget source) {
        style = source.getStyle();
        type= source.getType();
        elementId = source.getElementId();
        text = source.getText();
        url = source.getUrl();
        uri = source.getUri();
        redirectDismissRegex = source.getRedirectDismissRegex();
        cta = source.getCta();
        richText = source.getRichText();
        ctaId = source.getCtaId();
        timestamp = source.getTimestamp();
        translatableFields = source.getTranslatableFields();
    }

    @NonNull
    public JSONObject toJson() {
        // Null style or translatable fields are left out, because org.json's put with a null value
        // removes the key. The timestamp and uuid are not written.
        JSONObject json = new JSONObject();
        try {
            json.put("style", style);
            json.put("type", type);
            json.put("elementid", elementId);
            json.put("text" ,text);
            json.put("url" ,url);
            json.put("uri", uri);
            json.put("redirect_dismiss_regex", redirectDismissRegex);
            json.put("cta" ,cta);
            json.put("cta_id", ctaId);
            // Rich text is written back as Base64 text under the key rtf, and only when present.
            if (richText != null)
                json.put("rtf", JsonUtils.encodeBase64(richText.toString()));
            json.put("translatableFields",translatableFields);
        } catch (Exception e) {
            // A JSONException leaves a partly filled object, which is still returned.
            Logger.logError("Exception: " + e.getMessage());
        }
        return json;
    }


    public JSONObject getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public String getElementId() {
        return elementId;
    }

    public String getText() {
        return text;
    }

    @Nullable
    public JSONObject getRichText() {
        return richText;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public String getRedirectDismissRegex() {
        return redirectDismissRegex;
    }

    public String getCta() {
        return cta;
    }

    @Nullable
    public String getUuid() {
        return uuid;
    }

    public long getCtaId() {
        return ctaId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the receive time given to the constructor.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Nullable
    public JSONObject getTranslatableFields() {
        return translatableFields;
    }

    /**
     * After this call, toJson omits translatableFields and getTranslatableFields returns null.
     */
    public void clearTranslatableFields() {
        this.translatableFields = null;
    }
}
