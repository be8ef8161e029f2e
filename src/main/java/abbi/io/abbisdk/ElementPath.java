/*
 * Represents an element's place in a view hierarchy as a list of PathNode entries plus a separate
 * list of integer indexes, readable from and writable to JSON. equals compares the nodes pair by
 * pair, and setCompareIndex switches how each pair is judged. toPathString and getDepth work from
 * the index list only.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementPath {

    private List<PathNode> nodes = new ArrayList<>();
    private List<Integer> indexPath = new ArrayList<>();
    private boolean compareIndex;

    public ElementPath(List<PathNode> nodes, List<Integer> indexPath) {
        // The given lists are stored as they are, so later changes by the caller show through.
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    public ElementPath(@NonNull JSONObject json) {
        try {
            JSONArray nodes = json.optJSONArray("nodes");
            if (nodes != null) {
                for (int i = 0; i < nodes.length(); i++) {
                    JSONObject node = nodes.optJSONObject(i);
                    if (node != null) {
                        this.nodes.add(new PathNode(node));
                    }
                }
            }
            JSONArray indexPath = json.optJSONArray("indexPath");
            if (indexPath != null) {
                for (int i = 0; i < indexPath.length(); i++) {
                    // A non-numeric entry becomes 0 through optInt rather than being skipped.
                    int path = indexPath.optInt(i);
                    this.indexPath.add(path);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Empty lists are omitted, and the JSON constructor then leaves them empty, so the
            // round trip holds.
            if (!nodes.isEmpty()) {
                JSONArray nodes = new JSONArray();
                for (PathNode node : this.nodes) {
                    nodes.put(node.toJson());
                }
                json.put("nodes", nodes);
            }
            if (!indexPath.isEmpty()) {
                JSONArray indexPath = new JSONArray();
                for (Integer path : this.indexPath) {
                    indexPath.put(path);
                }
                json.put("indexPath", indexPath);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json;
    }

    @NonNull
    @SuppressLint("DefaultLocale")
    public String toPathString() {
        StringBuilder builder = new StringBuilder();
        for (Integer path : indexPath) {
            // For indexes [0, 3, 1] this builds "/0/3/1". An empty index list gives an empty
            // string.
            builder.append(String.format("/%d", path));
        }
        return builder.toString();
    }

    public int getDepth() {
        return indexPath.size();
    }

    @Override
    public int hashCode() {
        // Based on the node count, which equals() always requires to match, so equal paths share a
        // hash bucket.
        return nodes.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementPath)) {
            return false;
        }

        List<PathNode> nodes = ((ElementPath) obj).getNodes();
        if (nodes.size() != getNodes().size()) {
            return false;
        }

        for (int i = 0; i < nodes.size(); i++) {
            // With compareIndex off, a pair matches only if PathNode.equals holds: same index and
            // same non-null class name. With it on, equal indexes match without the class name
            // being checked. Differing indexes then reach PathNode.equals, which fails on the
            // index.
            if (!compareIndex || this.nodes.get(i).getIndex() != nodes.get(i).getIndex()) {
                if (!nodes.get(i).equals(this.nodes.get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    public List<PathNode> getNodes() {
        return nodes;
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    public void setCompareIndex(boolean compareIndex) {
        this.compareIndex = compareIndex;
    }
}
