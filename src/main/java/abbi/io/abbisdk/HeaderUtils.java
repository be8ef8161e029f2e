/*
 * Returns the first value stored under a header name, or null when the map is null, the name is
 * absent, or its list is empty.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class HeaderUtils {
    @Nullable
    public static String getFirstHeaderValue(@Nullable Map<String, List<String>> headers, String headerName) {
        if(headers != null && headers.get(headerName) != null && headers.get(headerName).size() > 0) {
            return headers.get(headerName).get(0);
        }

        return null;
    }
}
