/*
 * One step of an element path: a view id, class name and child index, parsed from and written to
 * JSON under the same three keys. equals and hashCode both ignore the id, so two nodes match on
 * index and class name alone.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class PathNode {

    private static @NonNull String ID_KEY = "id";
    private static @NonNull String CLASS_NAME_KEY = "classsName";
    private static @NonNull String INDEX_KEY = "index";

    private int id;

    @Nullable
    private String className;

    private int index;

    public PathNode(int id, String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    public PathNode(@NonNull JSONObject json) {
        try {
            // A missing id or index becomes -1, and a missing class name becomes an empty string
            // rather than null.
            id = json.optInt(ID_KEY, -1);
            className = json.optString(CLASS_NAME_KEY);
            index = json.optInt(INDEX_KEY, -1);

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID_KEY, id);
            // A class name is left out only when the other constructor set it to null.
            if (className != null) {
                json.put(CLASS_NAME_KEY, className);
            }
            json.put(INDEX_KEY, index);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    public int getIndex() {
        return index;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    @Override
    public int hashCode() {
        return 31 * index + (className != null ? className.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PathNode)) {
            return false;
        }
        boolean equal = false;
        try {
            PathNode node = (PathNode) obj;

            // A node whose own class name is null never equals anything, not even itself.
            equal = node.getIndex() == getIndex() && getClassName() != null && getClassName().equals(node.getClassName());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return equal;
    }

    public int getId() {
        return id;
    }
}
