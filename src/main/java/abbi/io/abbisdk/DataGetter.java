package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Represents a data getter configuration read from JSON.
 */
public class DataGetter {

    @Nullable private String id;
    @Nullable private String getterExpression;
    @Nullable private String dataSource;

    /**
     * Creates a DataGetter from JSON.
     *
     * @param object JSON object containing getter configuration
     */
    public DataGetter(@NonNull JSONObject object) {
        try {
            // optString returns "" rather than null for a missing key, so these fields are
            // non-null after construction unless an exception intervenes.
            this.id = object.optString("_id");
            this.getterExpression = object.optString("getter");
            this.dataSource = object.optString("data_source");
        } catch (Exception e) {
            // Parsing errors are ignored
        }
    }

    /**
     * @return The unique identifier for this getter.
     */
    @Nullable
    public String getId() {
        return id;
    }

    /**
     * @return The getter expression.
     */
    @Nullable
    public String getGetterExpression() {
        return getterExpression;
    }

    /**
     * Extracts the argument from the getter expression.
     * For example, "USER(email)" returns "email".
     *
     * @return The argument inside the parentheses, or null if not found.
     */
    @Nullable
    public String getArgument() {
        try {
            // Non-greedy group: for "A(b)(c)" only "b" is returned, and "A()" yields an empty
            // string rather than null.
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            if (getterExpression == null) {
                return null;
            }

            Matcher matcher = pattern.matcher(getterExpression);
            // The pattern has one capture group, so groupCount() is 1 whenever find() succeeds.
            if (matcher.find() && matcher.groupCount() > 0) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            // Regex errors are ignored
        }
        return null;
    }

    /**
     * @return true if the getter expression starts with "APP_PUBLIC".
     */
    public boolean isPublic() {
        // A prefix check only, so "APP_PUBLIC_X(y)" also counts as public.
        return getterExpression != null && getterExpression.startsWith("APP_PUBLIC");
    }

    /**
     * @return The data source type.
     */
    @Nullable
    public String getDataSource() {
        return dataSource;
    }
}
