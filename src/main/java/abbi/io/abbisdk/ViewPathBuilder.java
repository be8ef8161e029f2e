package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Function responsibilities:
 * 1. Find the path of a given view
 * 2. Clean/simplify the path as needed for the end result
 * 3. Return the object to interested party
 */
public final class ViewPathBuilder extends WidgetClassResolver {

    @NonNull private final ElementDescription elementInfo;
    private List<ViewNode> pathNodes = new ArrayList<ViewNode>();

    /**
     * @param view the view whose path is built
     */
    public ViewPathBuilder(@NonNull View view, @NonNull Activity activity, boolean findListItem) {
        // construct own type of view identification object
        ViewNode mView = new ViewNode(view);
        // Index 0 of the path is always the target view; parents are appended going up.
        pathNodes.add(mView);

        // traverse the path and detect potential list item(s) within it's hierarchy
        int itemPosition = inspectParentView2(view);
        // keeps only the unique objects in the path. And resolve the index of the list in the path
        int listIndex;
        // Pruning runs after the walk, since it needs the whole path and the list position.
        if (findListItem)
            listIndex = pruneAndResolveIndex(mView, itemPosition);
        else
            listIndex = pruneSubPath();

        // Uses the pruned path: the fragment is found through its last node.
        Fragment fragment = findFragmentForActivity(activity);
        String text = DisplayUtils.getFirstText(new WeakReference<>(view));

        boolean isOnDialog = false;
        // The dialog flag comes from a tag set on the view elsewhere; without it the view counts
        // as not on a dialog.
        if(null != view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog)){
            isOnDialog = (Boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
        }
        elementInfo = new ElementDescription(activity, fragment, pathNodes, listIndex, itemPosition, text, isOnDialog);
    }

    /**
     * @return The constructed description of the view and its path
     */
    @NonNull
    public ElementDescription getElementInfo() {
        return elementInfo;
    }

    /**
     * Walks up the hierarchy, adding each parent to the path, and looks for a list
     * (AdapterView, RecyclerView or BottomNavigationView) holding the view.
     *
     * @param view the view whose parents are inspected
     * @return the position of the view inside the found list, or -1
     */
    private int inspectParentView2(View view) {
        ViewParent tempViewParent = view.getParent();
        if (!(tempViewParent instanceof ViewGroup)) {
            // no parent view group - the top of the hierarchy was reached
            return -1;
        }
        ViewGroup subRootView = (ViewGroup) tempViewParent;

        // Each parent node stores the index of the child the walk came from, which is how the
        // finder descends later.
        ViewNode mappedView = new ViewNode(subRootView, subRootView.indexOfChild(view));
        pathNodes.add(mappedView);

        if (subRootView instanceof AdapterView) {
            AdapterView adapterView = (AdapterView) subRootView;
            int position = adapterView.getPositionForView(view);
            // 10 marks an AdapterView, 20 a RecyclerView, 30 a BottomNavigationView; ViewFinder
            // handles only 10 and 20.
            mappedView.setListType(10);
            return resolveRecyclerPosition(position, mappedView, subRootView);
        }
        else if (getRecyclerViewClass().isAssignableFrom(subRootView.getClass())) {

            try {
                mappedView.setListType(20);
                int position = getRecyclerChildPosition(view, subRootView);
                Logger.logDebug("inspectParentView() position of view inside recycler-adapter: %s", position);
                return resolveRecyclerPosition(position, mappedView, subRootView);

            } catch (Exception e) {
                //Reflection errors
                Logger.logError("inspectParentView() reflection error: " + e.getMessage());
            }
        }
        else if (getBottomNavigationViewClass().isAssignableFrom(subRootView.getClass())) {
            mappedView.setListType(30);
            // Drops the target when it is not a BaselineLayout but its parent is, so the path
            // starts at the BaselineLayout.
            if (!pathNodes.get(0).getClassName().equals("android.support.design.internal.BaselineLayout") &&
                    pathNodes.get(1).getClassName().equals("android.support.design.internal.BaselineLayout")) {
                pathNodes.remove(0);
            }
            // For bottom navigation the child index in its parent stands in for the list position.
            return subRootView.indexOfChild(view);
        }
        // keep walking up
        return inspectParentView2(subRootView);

    }

    /**
     * @param view An item(?) from a recycler?
     * @return The position of the item if it is a child in a recycler
     */
    private int getRecyclerChildPosition(View view, ViewGroup recycler) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (int) recycler.getClass().getMethod("getChildLayoutPosition", View.class).invoke(recycler, view);
    }

    /**
     * Decides whether the position inside the list can be used, or the walk up has to go on.
     *
     * @param position   position of the view inside the list
     * @param mappedView path node of the list
     * @param rootView   the list
     * @return the position, or -1
     */
    private int resolveRecyclerPosition(int position, @NonNull ViewNode mappedView, @NonNull ViewGroup rootView) {
        // Dropdown positions are taken as they are, even -1.
        if (rootView.getClass().toString().contains("DropDownListView")) {
            //Issues with the position on a DropDown ...
            return position;
        }
        else if (mappedView.isListItem() && position != -1 && mappedView.isFound()) {
            return position;
        }
        else if (!mappedView.isFound() && mappedView.isListItem()) {
            //Nope, that wasn't the list!
            // and just move deeper to find "more"
            return inspectParentView2(rootView);
        }
        return -1;
    }

    /**
     * Will attempt to keep unique objects in the Path
     *  1. Without a list means to find a view only
     *  2. With a list means to find a list item
     *
     * @param mappedView - the node of the view itself
     * @param listItem - position of the view inside a list, or -1
     */
    private int pruneAndResolveIndex(@NonNull ViewNode mappedView, int listItem) {
        // A directly locatable target with a list position still keeps the path to the list.
        if (mappedView.isFound()) {
            // if the view can be located directly and no list position was found - it is the only node needed
            if (-1 == listItem) {
                pathNodes.clear(); // remove all other views
                pathNodes.add(mappedView);
                return -1;
            }
            // continue and try to find the list - who is the last item.
        }

        else if (-1 == listItem) {
            // no list: keep the path only up to the first node that can be located directly
            int listIndex;
            int j;
            for (listIndex = 1, j = pathNodes.size(); listIndex < j; listIndex++) {
                mappedView = pathNodes.get(listIndex);
                if (mappedView.isFound()) {
                    // subList returns a view over the old list; later changes to pathNodes change
                    // that list too.
                    pathNodes = pathNodes.subList(0, listIndex + 1);
                    break;
                }
            }
            return -1;
        }

        return pruneSubPath();
    }

    /**
     * Traverse the path and cut it after the first found View obj that lies above a list holder
     *
     * @return index of the last list holder met on the way, or -1
     */
    private int pruneSubPath() {
        int lastListItem = -1;
        // Index 0 is the target, so a list holder is searched for from its parent up.
        for (int listIndex = 1, j = pathNodes.size(); listIndex < j; listIndex++) {
            ViewNode mappedView = pathNodes.get(listIndex);
            // 1st: check if we change the last list holder
            if (mappedView.isListItem()) {
                lastListItem = listIndex;
            }
            // 2nd: when an item is found and we already found a list to marker it to
            else if (lastListItem != -1 && mappedView.isFound()) {
                // Keeps the path through the first locatable node above the list, enough to locate
                // the list again.
                pathNodes = pathNodes.subList(0, listIndex + 1);
                return lastListItem;
            }
        }

        return lastListItem;
    }

    /**
     * Finds the first fragment of the activity in which the last node of the path can be located
     *
     * @return fragment or null
     */
    @Nullable
    private Fragment findFragmentForActivity(Activity activity) {

        if (activity instanceof FragmentActivity) {

            List<Fragment> fragments
                    = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();

            if (fragments != null && fragments.size() > 0) {
                // The last path node is the one located in each fragment; the first fragment in
                // manager order that holds it wins.
                ViewNode mappedView = pathNodes.get(pathNodes.size() - 1);
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.getView() != null
                            && mappedView.findViewInActivityOrFragment(activity, fragment) != null) {
                        return fragment;
                    }
                }
            }
        }

        return null;
    }
}
