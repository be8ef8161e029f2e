package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class ViewFinder extends WidgetClassResolver {

    @NonNull private WeakReference<Activity> activityRef;
    private CampaignRecord searchData;
    private boolean allowScroll;
    private boolean scrollPending;
    @Nullable private View foundView;
    @Nullable private Fragment fragment;

    public ViewFinder(Activity activity, CampaignRecord data, boolean allowScroll) {
        this.activityRef = new WeakReference<>(activity);
        this.scrollPending = false;
        this.searchData = data;
        this.allowScroll = allowScroll;

        String DBGData = searchData.getData() != null ? searchData.getData().toString() : "";
        Logger.logVerbose("JsonToView() starting search for: %s", DBGData);

        try {
            // The search runs once, at construction; later calls to getFoundView only return this
            // result.
            foundView = findView();
        }
        catch (Exception e) {
            // Any exception in the search leaves foundView null, the same as not found.
            Logger.logError("JsonToView() error: %s", e.getMessage());
        }
    }

    /**
     * We want to make sure this is indeed the view we are looking for.
     * When a regex is provided, the whole identifier of the view has to match it.
     * Without a regex any non-null view is accepted.
     *
     * @param res - result View
     * @return true/false
     */
    private boolean isMatchingView(@Nullable View res) {
        if (res == null) {
            return false;
        }
        if (searchData.getFeFlags() != null && searchData.getFeFlags().getNativeRules() != null) {
            ElementFilter.NativeMatchRules rules = searchData.getFeFlags().getNativeRules();
            if (!TextUtils.isEmpty(rules.getTextMatchRegex())) {
                String res_name = DisplayUtils.getFirstText(new WeakReference<>(res));
                // matches() needs the whole identifier to fit the regex, not just a part of it; a
                // null identifier would throw.
                return Pattern.compile(rules.getTextMatchRegex())
                    .matcher(res_name).matches();
            }
        }
        return true;
    }

    /**
     * Getter
     *
     * @return the view we found
     */
    @Nullable
    public final View getFoundView() {
        return foundView;
    }

    /**
     * Path we are trying to match can be composed of list view element or a view from a hierarchy
     *
     * @return found view
     * @actions 1. check that activity and data exist (else return)
     * @actions 2. find the fragment, if exists
     * @actions 3. find the view object - to begin with verify it is in a list - else will walk the hierarchy
     * @actions 4. dive into list or hierarchy (in same order as stated above) and pass to is-matching for a final verdict
     */
    @Nullable
    private View findView() {

        if (null == activityRef.get()) {
            String DBGData = searchData.getData() != null ? searchData.getData().toString() : "";
            Logger.logDebug("calcFindView() stopped. activity reference returned null. data: %s", DBGData);
            return null;
        }
        ElementDescription mData = searchData.getData();
        if (mData == null || mData.getPath() == null || mData.getPath().isEmpty()) {
            String DBGData = mData != null ? mData.toString() : "";
            Logger.logDebug("calcFindView() stopped. wrapper is empty or null. data: %s", DBGData);
            return null;
        }

        // get the optional fragment
        fragment =  findFragment();

        // and only if we couldn't find it's instance - check that screens match. If we found the fragment -
        // we can assume this is our screen we are looking at. Then check if we ignore the screen, and lastly - check
        // that calculated activity and the one produced now by the wrapper are the same
        if ((fragment == null) &&
                (searchData.getFeFlags() == null || !searchData.getFeFlags().isIgnoreScreen()) &&
                !activityRef.get().getClass().getCanonicalName().equals(mData.getActivity())) {

            String DBGData = mData.toString();
            Logger.logWarn("calcFindView() View had no fragment/activity. data: %s", DBGData);
            return null;
        }

        View result;
        // if data holds a list view - walk down the list first, else - search hierarchy
        if (searchData.getData() != null && searchData.getData().hasIndexInPath()) {
            result = findViewOfList2();
        }
        else {
            result = findViewInHierarchy();
        }
        // Both search branches go through the regex check, so a non-matching view is reported as
        // not found.
        return isMatchingView(result) ? result : null;
    }

    /**
     * Searches for a fragment on current view stack
     *
     * @return optional fragment found
     */
    @Nullable
    private Fragment findFragment() {
        // let's try to find fragment
        if (this.searchData.getData() == null ||
            this.searchData.getData().getFragment() == null ||
            this.searchData.getData().getFragment().isEmpty() ||
            this.activityRef.get() instanceof FragmentActivity == false) {
            return null;
        }

        Class targFragment;
        try {
            targFragment = Class.forName(this.searchData.getData().getFragment());
        }
        catch (ClassNotFoundException e) {
            Logger.logError("calcFindView() failed to find fragment named %s. error: %s", this.searchData.getData().getFragment(), e.getMessage());
            return null;
        }

        List<Fragment> fragments = ((FragmentActivity) this.activityRef.get()).getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }

        for (Fragment fragHelper : fragments) {
            // isInstance also accepts subclasses of the named fragment class; the first match in
            // manager order wins.
            if (targFragment.isInstance(fragHelper)) {
                return  fragHelper;
            }
        }

        return null;
    }

    /**
     * Walk current view hierarchy to find the view described in the campaign
     *
     * @apiNote uses MappedViews to find the next view in hierarchy
     * @apiNote starts from the outermost located node -> down to single view using MappedView
     * @return Found view or null
     */
    @Nullable
    private View findViewInHierarchy() {
        final Activity activity = this.activityRef.get();
        if (null == activity || null == this.searchData.getData() || null == this.searchData.getData().getPath()) {
            return null;
        }
        // The last node of the path is the outermost one that can be located directly,
        // the first node is the target view itself
        int stopIndex = -1;
        int pathSize = this.searchData.getData().getPath().size();
        int highestIndex = pathSize - 1;

        // The last path node is the outermost one, so the search starts there and moves toward
        // index 0.
        ViewNode view = this.searchData.getData().getPath().get(highestIndex);

        // If we are looking for a view from a Dialog , we have to tell the search to go through the decorView
        view.setUseDecorView(this.searchData.getData().isOnDialog());
        // step 1 - locate the outermost node
        View targetView = view.findViewInActivityOrFragment(activity, fragment);
        // a single node path points straight at the target
        if (highestIndex == stopIndex+1) {
            return targetView;
        }
        // step 2 - walk down the hierarchy, each node holds the index of the child to descend into

        // start from the found view
        View subTargetView = targetView;

        // The loop stops before index 0, which is the target itself; each node gives the child
        // index to take from its parent.
        for (int i = highestIndex; i > stopIndex + 1; i--) {
            // load path node
            view = this.searchData.getData().getPath().get(i);
            // can we dive in? (it might not be a view group)
            if (subTargetView instanceof ViewGroup) {
                int index = view.getIndexOfChild();
                // getChildAt returns null for an index out of range, which ends the walk with null
                // on the next step.
                subTargetView = ((ViewGroup) subTargetView).getChildAt(index);
            } else {
                // For the current View in the tree we don't have children so let's end here...
                return subTargetView;
            }
        }

        return subTargetView;
    }

    /**
     * Search for a list view and once found search for an item child within it
     *
     * @return An item from a list?
     */
    @Nullable
    private View findViewOfList2() {
        ViewGroup listView = findListView();
        if (listView != null) {
            Logger.logDebug("findViewOfList() found list. diving in.");
            return findViewInList(listView);
        }
        String data = this.searchData.getData() != null ? this.searchData.getData().toString() : "";
        Logger.logDebug("findViewOfList() couldn't find list instance. data: %s", data);
        return null;
    }

    /**
     * Search for a list under current hierarchy
     *
     * @param viewGroup - list
     * @return found view from list
     */
    @Nullable
    private View findViewInList(@NonNull ViewGroup viewGroup) {
        View view = getItemViewForList(viewGroup);
        if (view == null) {
            ElementDescription elemDescription = this.searchData.getData();
            if (elemDescription != null) {
                Logger.logWarn("Couldn't find item at position %s inside of list. data: %s", elemDescription.getViewPositionInList(), elemDescription.toString());
            }
            else {
                Logger.logWarn("Couldn't find item at position inside of list. elementDescription is null");
            }
            return null;
        }
        return JsonUtils.findViewByPath(view, this.searchData.getData());
    }

    /**
     *
     * @param viewGroup - current view has been navigated to within list
     * @return A view from the list
     * @developer please keep in mind that Android lazy loads list view data objects. And might not have an item at index for a searched view
     */
    @Nullable
    private View getItemViewForList(@NonNull ViewGroup viewGroup) {
        ElementDescription elementDescription = this.searchData.getData();
        if (elementDescription == null || elementDescription.getPath() == null) {
            return null;
        }

        int index = elementDescription.getIndexOfListInPath();
        final ViewNode viewListWrapper = elementDescription.getPath().get(index);
        final int listType = viewListWrapper.getListType();
        View view;
        final int position = elementDescription.getViewPositionInList();
        switch (listType) {
            // 10 and 20 are the list types ViewPathBuilder sets for AdapterView and for a
            // RecyclerView.
            case 10:
                // The cast can throw if a type-10 node points at a non-AdapterView; the
                // constructor's catch takes it.
                view = findAdapterViewAtPosition((AdapterView)viewGroup, position);
                break;
            case 20:
                view = findViewAtPosition(viewGroup, position);
                break;
            default:
                //Not handled.
                Logger.logError("getItemAtPosition: not handled listType received: " + listType );
                view = null;
                break;
        }
        return view;
    }

    /**
     * Finds the item view of a RecyclerView at the given adapter position, using reflection.
     * When no view is there yet and scrolling is allowed, a scroll to the position is started.
     *
     * @param viewGroup Recycler view list holder
     * @param position  of the view to find
     * @return the view?
     */
    @Nullable
    private View findViewAtPosition(@NonNull ViewGroup viewGroup, int position) {
        View view = null;
        // NOTE: Reflection is used
        try {
            // Reflection keeps RecyclerView an optional dependency; getMethod only finds public
            // methods.
            Method method = viewGroup.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            method.setAccessible(true);
            //            ViewHolder
            Object itemHolder = method.invoke(viewGroup, position);
            if (itemHolder != null) {
                // lazy loaded: there might be no view at adapter position as we would expect it to be
                Field field = itemHolder.getClass().getField("itemView");
                if (field != null) {
                    final Object itemView = field.get(itemHolder);
                    view = (View) itemView;
                }
            }

            // Some views is recycler have no identifier and some might not be the same type of view as in stored path
            // If we have text to match - try to validate and fix the view to match
            ElementDescription elementDescription = this.searchData.getData();
            // Text fallback runs only if text matching is not switched off, a text was stored, and
            // the positional view is missing or shows other text.
            if ((this.searchData.getFeFlags() == null || this.searchData.getFeFlags().getNativeRules() == null || !this.searchData.getFeFlags().getNativeRules().isIgnoreText())
                && elementDescription !=  null && !TextUtils.isEmpty(elementDescription.getText()) && !DisplayUtils.containsText(view, elementDescription.getText())) {
                // let's search for a text match
                View temp = DisplayUtils.findViewByText(elementDescription.getText(), viewGroup);
                if (temp != null) {
                    view = temp;
                }
            }
            if (view != null) {
                return view;
            }

            // initiate a scroll to , and let next iteration try again
            if (allowScroll) {
                // The scroll is invoked right away on the calling thread, and null is still
                // returned; a later search finds the view once it is laid out.
                scrollToPosition(viewGroup, position);
            }

        } catch (Exception e) {
            // reflection errors. No need to print entire error body, only the message
            Logger.logError("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Makes the given recyclerview scroll to the position using Reflection.
     *
     * @param viewGroup The recyclerview
     * @param position  The position to scroll to.
     */
    private void scrollToPosition(@NonNull ViewGroup viewGroup, int position) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method smoothScroll = viewGroup.getClass().getMethod("smoothScrollToPosition", int.class);
        smoothScroll.setAccessible(true);
        // Exceptions from reflection here reach the caller's catch and are logged there.
        smoothScroll.invoke(viewGroup, position);
    }

    /**
     * Returns the encapsulated View in the AdapterView  in the given position.
     * By default we simply return an item "getItemAtPosition"
     * However in cases where the view at position is new (might happen when an item been removed and being restored to its exact position)
     * We want to search and match by text
     *
     * @param position wantedPosition
     * @return view stored in row of Adapter's data
     */
    @Nullable
    private View findAdapterViewAtPosition(@NonNull AdapterView adapterView, final int position) {
        View view = DisplayUtils.getAdapterChildAt(position, adapterView);

        // Try to match by text
        if ((this.searchData.getFeFlags() == null || this.searchData.getFeFlags().getNativeRules() == null || !this.searchData.getFeFlags().getNativeRules().isIgnoreText())
            && this.searchData.getData() != null && !TextUtils.isEmpty(this.searchData.getData().getText()) && !DisplayUtils.containsText(view, this.searchData.getData().getText())) {
            // let's search for a text match
            View temp = DisplayUtils.findViewByText(this.searchData.getData().getText(), adapterView);
            if (temp != null) {
                view = temp;
            }
        }
        if (view != null) {
            return view;
        }

        // Fall back to the selected item, if it is the one at the wanted position
        if (adapterView.getSelectedItemPosition()==position) {
            return adapterView.getSelectedView();
        }

        // No view for the position yet: force a scroll to that item and let the next search find it
        if (!scrollPending && allowScroll && this.activityRef.get() != null) {
            // making sure we have only one runnable at a time per list
            scrollPending = true;
            this.activityRef.get().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // AbsListView gets a smooth scroll; other AdapterViews such as spinners can
                    // only jump by selection.
                    if (adapterView instanceof AbsListView) {
                        ((AbsListView)adapterView).smoothScrollToPosition(position);
                    } else {
                        adapterView.setSelection(position);
                    }
                    scrollPending = false;
                }
            });
        }
        return null;
    }

    /**
     * Walks the list of path descriptors to find a ListView
     *
     * @return NULL or a ListView object
     */
    @Nullable
    private ViewGroup findListView() {
        final ElementDescription elementDescription = this.searchData.getData();
        if (elementDescription == null) {
            return null;
        }

        List<ViewNode> pathNodes = elementDescription.getPath();
        if (pathNodes == null) {
            return null;
        }

        // The node at the list index is first tried as a directly locatable view.
        ViewNode listWrapper = pathNodes.get(elementDescription.getIndexOfListInPath());
        if (listWrapper.isFound()) {
            listWrapper.setUseDecorView(elementDescription.isOnDialog());
            View potentialView = listWrapper.findViewInActivityOrFragment(this.activityRef.get(), fragment);
            if (potentialView instanceof ViewGroup) {
                return (ViewGroup)potentialView;
            }
        }

        //We didn't find the list view, there are cases (Spinner inside Dialog) when the dialog is impersonating as 1st view from root
        if (listWrapper.getClassName().endsWith("DropDownListView")) {
            try {
                listWrapper.setUseDecorView(true); // drop down is part of a dialog
                //Take a look using the path
                View potentialView = null;
                if (activityRef.get() != null)
                    potentialView = listWrapper.findViewInActivityOrFragment(activityRef.get(), fragment);

                if (potentialView != null) {
                    return (ViewGroup) potentialView;
                }

                //We couldn't find through the path. Let's look inside the drop down itself
                if (DisplayUtils.isPopupDecorVisible()) {
                    ViewGroup dropDownRoot = (ViewGroup) DisplayUtils.getFrontDialogView();
                    if (dropDownRoot != null) {
                        ViewGroup potentialDecView = (ViewGroup) dropDownRoot.getChildAt(0);
                        if (potentialDecView != null) {
                            //Now we have to borrow the path to find the exact layout inside the ListView on the drop down
                            List<ViewNode> targetPath = elementDescription.getPath();
                            if (targetPath != null) {
                                int startingIndex;

                                // When the list is the outermost node the walk starts at child 0;
                                // otherwise at the child index stored in the node just above the
                                // list.
                                startingIndex = (elementDescription.getIndexOfListInPath() == targetPath.size() - 1) ? 0 :
                                        targetPath.get(elementDescription.getIndexOfListInPath() + 1).getIndexOfChild();

                                // Each step reads the next child index from the current node,
                                // walking from the outermost node down to the list.
                                for (int i = targetPath.size() - 1; i >= elementDescription.getIndexOfListInPath(); i--) {
                                    // A child that is not a ViewGroup throws ClassCastException
                                    // here, which the catch below logs.
                                    potentialDecView = (ViewGroup) potentialDecView.getChildAt(startingIndex);
                                    ViewNode mView = targetPath.get(i);
                                    startingIndex = mView.getIndexOfChild();
                                }
                            }

                            if (potentialDecView != null) {
                                //Yet another cross-check
                                if (potentialDecView.getClass().toString().endsWith("DropDownListView")) {
                                    return potentialDecView;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }


        // otherwise walk down the path from its outermost node to the list
        int startingIndex = pathNodes.size()-1;


        View viewGroup = null;
        ViewNode mappedView = null;
        // Each directly locatable node restarts the walk from that view; other nodes descend by
        // their child index.
        for (int i = startingIndex; i > elementDescription.getIndexOfListInPath(); i--) {
            mappedView = pathNodes.get(i);
            if (mappedView.isFound()) {
                mappedView.setUseDecorView(elementDescription.isOnDialog());
                if (this.activityRef.get() != null) {
                    viewGroup = mappedView.findViewInActivity(this.activityRef.get());
                }
            }
            else if (viewGroup != null) {
                viewGroup = ((ViewGroup)viewGroup).getChildAt(mappedView.getIndexOfChild());
            }
        }

        if (mappedView != null && viewGroup != null) {
            // The last descent uses the child index of the node just above the list, which the
            // loop leaves unapplied.
            viewGroup = ((ViewGroup)viewGroup).getChildAt(mappedView.getIndexOfChild());
        }

        // The cast throws if the reached child is not a ViewGroup.
        return (ViewGroup) viewGroup;
    }
}
