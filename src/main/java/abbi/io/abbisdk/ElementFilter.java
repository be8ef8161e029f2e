/*
 * Holds the element matching flags: an ignore-screen switch, optional web rules and optional
 * native rules. Each part is read from and written to JSON under fixed keys. The native rules keep
 * boxed, nullable values so that an unset value can be told apart from false. Their getters turn
 * unset values into false, "" or defaultMethod. merge fills the unset fields of a higher-priority
 * rule set from a lower-priority one.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class ElementFilter {

    /**
     * This is a mutable static shared by every rule set. getFeMethod falls back to it, and
     * ViewDescriber starts from it; 2 selects ViewDescriber's attribute-based branch.
     */
    public static int defaultMethod = 2;

    private boolean ignoreScreen;
    @Nullable
    private WebMatchRules webRules;
    @Nullable
    private NativeMatchRules nativeRules;

    public ElementFilter(@NonNull JSONObject flags) {
        this.ignoreScreen = flags.optBoolean("ignore_screen");
        // A missing or non-object "web" or "native" entry leaves that rule set null.
        this.webRules = flags.optJSONObject("web") != null ? new WebMatchRules(flags.optJSONObject("web")) : null;
        this.nativeRules = flags.optJSONObject("native") != null ? new NativeMatchRules(flags.optJSONObject("native")) : null;
    }

    public ElementFilter(@NonNull ElementFilter copy) {
        this.ignoreScreen = copy.isIgnoreScreen();
        this.webRules = copy.getWebRules() != null ? new WebMatchRules(copy.getWebRules()) : null;
        this.nativeRules = copy.getNativeRules() != null ? new NativeMatchRules(copy.getNativeRules()) : null;
    }

    public ElementFilter() {
        this.ignoreScreen = false;
        this.webRules = null;
        // The no-argument form sets every native value explicitly: the three ignore and match
        // flags false, no regex, and feMethod 2.
        this.nativeRules = new NativeMatchRules(false, null, false, false, false, 2);
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    @Nullable
    public WebMatchRules getWebRules() {
        return webRules;
    }

    @Nullable
    public NativeMatchRules getNativeRules() {
        return nativeRules;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ignore_screen", ignoreScreen);
            if (webRules != null) {
                json.put("web", webRules.toJson());
            }
            if (nativeRules != null) {
                json.put("native", nativeRules.toJson());
            }
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
        return json;
    }

    /**
     * Rules for matching elements on web views.
     */
    @SuppressWarnings("WeakerAccess")
    public static class WebMatchRules {

        private boolean ignoreText;
        private boolean identifyByText;
        private boolean ignoreId;

        public WebMatchRules(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public WebMatchRules(@NonNull JSONObject json) {
            this(json.optBoolean("IsIgnoreText")
                    , json.optBoolean("IsIdentifyByText")
                    , json.optBoolean("IsIgnoreId", true));
        }

        public WebMatchRules(@NonNull WebMatchRules copy) {
            this(copy.isIgnoreText()
                    , copy.isIdentifyByText()
                    , copy.isIgnoreId());
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        @NonNull
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("IsIgnoreText", ignoreText);
                json.put("IsIdentifyByText", identifyByText);
                json.put("IsIgnoreId", ignoreId);
            } catch (Exception e) {
                Logger.logError("Exception: " + e.getMessage());
            }
            return json;
        }
    }

    /**
     * Rules for matching native elements. Unset values can be filled from another rule set via merge.
     */
    @SuppressWarnings("WeakerAccess")
    public static class NativeMatchRules {

        @Nullable
        private Boolean ignoreId;
        @Nullable
        private Boolean matchAccessibilityId;
        @Nullable
        private Boolean ignoreText;
        @Nullable
        private Boolean ignoreClassName;
        @Nullable
        private String textMatchRegex;
        @Nullable
        private Integer feMethod;

        public NativeMatchRules(@Nullable Boolean isIgnoreText, @Nullable String textMatchRegex,
                                @Nullable Boolean isIgnoreId, @Nullable Boolean isMatchAccessibilityId,
                                @Nullable Boolean isIgnoreClassName, @Nullable Integer feMethod) {
            this.ignoreText = isIgnoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = isIgnoreId;
            this.matchAccessibilityId = isMatchAccessibilityId;
            this.ignoreClassName = isIgnoreClassName;
            this.feMethod = feMethod;
        }

        public NativeMatchRules(@NonNull JSONObject json) {
            // Each has() check keeps an absent key as null so that merge can fill it in later; a
            // present key that is not a boolean reads as false through optBoolean.
            this(json.has("ignore_text") ? json.optBoolean("ignore_text") : null
                    , json.has("text_match_regex") ?  json.optString("text_match_regex") : null
                    , json.has("ignore_id") ? json.optBoolean("ignore_id") : null
                    , json.has("match_accessibility_id") ? json.optBoolean("match_accessibility_id") : null
                    , json.has("ignore_class_name") ? json.optBoolean("ignore_class_name") : null
                    , json.has("fe_method") ? json.optInt("fe_method") : null);
        }

        public NativeMatchRules(@NonNull NativeMatchRules copy) {
            this(copy.ignoreText, copy.textMatchRegex, copy.ignoreId,
                    copy.matchAccessibilityId, copy.ignoreClassName, copy.feMethod);
        }

        /**
         * The high set is mutated and returned, while the low set is left unchanged. When only one
         * set is given, that set is returned as it is, and two nulls give null.
         */
        @Nullable
        public static NativeMatchRules merge(@Nullable NativeMatchRules nativeRulesLow, @Nullable NativeMatchRules nativeRulesHigh) {
            NativeMatchRules toRet;
            if (nativeRulesLow == null) {
                toRet = nativeRulesHigh;
            } else if (nativeRulesHigh == null) {
                toRet = nativeRulesLow;
            } else {
                // For example, if high has ignoreText null and low has ignoreText true, then high
                // ends with ignoreText true.
                nativeRulesHigh.mergeFrom(nativeRulesLow);
                toRet = nativeRulesHigh;
            }
            return toRet;
        }

        public void setIgnoreText(@Nullable Boolean ignoreText) {
            this.ignoreText = ignoreText;
        }

        private void mergeFrom(@NonNull NativeMatchRules fallbackRules) {
            // Values are read through the fallback's getters, so a field unset on both sides ends
            // up false, "" or defaultMethod rather than null. After a merge, no field of this set
            // is null.
            if (this.ignoreText == null) {
                this.ignoreText = fallbackRules.isIgnoreText();
            }
            if (this.textMatchRegex == null) {
                this.textMatchRegex = fallbackRules.getTextMatchRegex();
            }
            if (this.ignoreId == null) {
                this.ignoreId = fallbackRules.isIgnoreId();
            }
            if (this.matchAccessibilityId == null) {
                this.matchAccessibilityId = fallbackRules.isMatchAccessibilityId();
            }
            if (this.ignoreClassName == null) {
                this.ignoreClassName = fallbackRules.isIgnoreClassName();
            }
            if (this.feMethod == null) {
                this.feMethod = fallbackRules.getFeMethod();
            }
        }

        public boolean isIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean isMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public boolean isIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName: false;
        }

        public boolean isIgnoreText() {
            return ignoreText != null ? ignoreText : false;
        }

        @NonNull
        public String getTextMatchRegex() {
            return textMatchRegex != null ? textMatchRegex : "";
        }

        public int getFeMethod() {
            // defaultMethod is read at call time, so changing the static changes the result for
            // every rule set without a feMethod.
            return feMethod != null ? feMethod : ElementFilter.defaultMethod;
        }

        @NonNull
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("ignore_text", ignoreText);
                json.put("text_match_regex", textMatchRegex);
                json.put("ignore_id", ignoreId);
                json.put("match_accessibility_id", matchAccessibilityId);
                json.put("ignore_class_name", ignoreClassName);
                json.put("fe_method", feMethod);
            } catch (Exception e) {
                Logger.logError("Exception: " + e.getMessage());
            }
            return json;
        }
    }

}
