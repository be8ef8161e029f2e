/*
 * Wraps a single label string that is set at construction and has no setter, as a subtype of
 * ConnectorDirection.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;

public class Tag  extends ConnectorDirection{

    @NonNull
    private String label;

    public Tag(@NonNull String label) {
        this.label = label;
    }

    @NonNull
    public String getLabel() {
        return label;
    }
}
