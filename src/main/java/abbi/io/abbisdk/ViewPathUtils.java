/*
 * Turns a view into two paths from its topmost ViewGroup ancestor: class nodes with same-class
 * ordinals, and plain child indices. Either path can be walked back down from a root to find a
 * matching view.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to convert a unique {@link View} instance into a semi-persistent series of identifiers
 * that can be used to derive the same {@link View} after it was destroyed.
 */
public class ViewPathUtils {

    @NonNull
    public static ElementPath buildViewPath(@NonNull View clickedView) {
        List<PathNode> nodes = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        // The direct cast assumes the view's parent is a ViewGroup; a detached view yields no
        // nodes.
        ViewGroup parent = (ViewGroup) clickedView.getParent();
        View current = clickedView;
        String className;
        while (parent != null) {
            className = DisplayUtils.getClassName(current.getClass());
            int id = current.getId();
            int matchingSiblings = 0;
            // Counts earlier siblings with the same class name, ignoring case. For example,
            // children [TextView, Button, TextView*] give ordinal 1 for the starred view.
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == current) {
                    break;
                }
                if (DisplayUtils.getClassName(parent.getChildAt(i).getClass()) != null && DisplayUtils.getClassName(parent.getChildAt(i).getClass()).equalsIgnoreCase(className)) {
                    matchingSiblings++;
                }
            }
            nodes.add(0, new PathNode(id, className, matchingSiblings));
            index.add(0, parent.indexOfChild(current));
            // Stops once the parent's parent is not a ViewGroup, so the topmost group itself is
            // never a node; paths start at its children.
            if (parent.getParent() != null && (parent.getParent() instanceof ViewGroup)) {
                current = parent;
                parent = (ViewGroup) current.getParent();
            } else {
                break;
            }

        }

        return new ElementPath(nodes, index);
    }

    @Nullable
    public static View findViewByPath(View root, @Nullable ElementPath viewPath) {
        boolean failed = false;
        if (viewPath != null && viewPath.getNodes() != null && viewPath.getNodes().size() != 0) {
            View current = root;
            for (PathNode part : viewPath.getNodes()) {
                //find the next view in the path
                if (current instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) current;
                    int matches = 0;
                    failed = true;
                    for (int i = 0; i < parentView.getChildCount(); i++) {
                        View child = parentView.getChildAt(i);
                        // A child counts as a candidate when its class name matches, ignoring
                        // case, or when both its class name is null and the node's class name is
                        // empty.
                        if (matchesPathElement(child, part) || (DisplayUtils.getClassName(child.getClass()) != null && DisplayUtils.getClassName(child.getClass()).equalsIgnoreCase(part.getClassName()))) {
                            // The node's index is the ordinal among candidates, matching the
                            // same-class count made in buildViewPath.
                            if (matches == part.getIndex()) {
                                current = child;
                                failed = false;
                                break;
                            }
                            matches++;
                        }
                    }
                    if (failed) {
                        return null;
                    }
                }
            }
            return current;
        }
        return null;
    }

    private static boolean matchesPathElement(@NonNull View view, @NonNull PathNode pathNode) {
        return DisplayUtils.getClassName(view.getClass()) == null && TextUtils.isEmpty(pathNode.getClassName());
    }

    @Nullable
    public static View findViewByIndexPath(View root, @Nullable ElementPath viewPath) {
        if (viewPath != null && viewPath.getIndexPath() != null && viewPath.getIndexPath().size() != 0) {
            View current = root;
            for (Integer index : viewPath.getIndexPath()) {
                //find the next view in the path
                if (current instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) current;
                    // An index past the child count ends the walk with null rather than throwing.
                    if (index < parentView.getChildCount()){
                        current = parentView.getChildAt(index);
                    } else {
                        return null;
                    }
                }
            }
            return current;
        }
        return null;
    }
}
