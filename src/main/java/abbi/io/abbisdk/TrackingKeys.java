/*
 * Holds a primary, secondary and tertiary tracking key as plain mutable strings. Each starts null,
 * and each getter returns what its setter last stored, with no validation.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

public class TrackingKeys {
    @Nullable private String key;
    @Nullable private String secondaryKey;
    @Nullable private String tertiaryKey;

    @Nullable
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Nullable
    public String getSecondaryKey() {
        return secondaryKey;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    @Nullable
    public String getTertiaryKey() {
        return tertiaryKey;
    }

    public void setTertiaryKey(String tertiaryKey) {
        this.tertiaryKey = tertiaryKey;
    }
}
